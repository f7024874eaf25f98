/*
 * Starts a MINA NIO TCP listener on port 9999 that logs traffic and hands every session event to
 * the injected MinaTimeServerHandler. It is a Runnable, so whoever starts it picks the thread that
 * performs the bind. Sessions get a 4056-byte read buffer and report reader-idle after 30 seconds
 * without data.
 */
package me.welvelor.server;

import java.io.IOException;
import java.net.InetSocketAddress;

import me.welvelor.server.handler.MinaTimeServerHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MinaTimeServer implements Runnable {
    private final Log log = LogFactory.getLog(this.getClass());

    @Autowired
    private MinaTimeServerHandler minaTimeServerHandler;

    @Override
    public void run() {

        // 创建服务端监控
        IoAcceptor acceptor = new NioSocketAcceptor();
        // 重启时端口可能仍处于TIME_WAIT
        ((NioSocketAcceptor) acceptor).setReuseAddress(true);

        // 设置读取数据的缓冲区大小
        acceptor.getSessionConfig().setReadBufferSize(4056);

        // 读取通道30秒内无数据进入空闲状态
        acceptor.getSessionConfig().setReaderIdleTime(30);

        // The logging filter records each session event before the handler sees it.
        acceptor.getFilterChain().addLast("logger", new LoggingFilter());

        // 绑定逻辑处理器
        acceptor.setHandler(minaTimeServerHandler);

        try {
            // 设置端口号
            int PORT = 9999;
            // A bind failure is only logged; run then returns with no listener open and no
            // exception raised.
            acceptor.bind(new InetSocketAddress(PORT));
            log.info("start server success,port :" + PORT);
        } catch (IOException e) {
            log.error("start server fail");
        }
    }
}
