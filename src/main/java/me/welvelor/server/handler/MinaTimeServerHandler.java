/*
 * Receives text messages from TCP sessions and routes them. In gateway-test mode, scan payloads
 * (those containing "vgdecoderesult=") go to SetProdInfoProcessor. JSON messages are dispatched by
 * their "action" field to the matching processor. Unknown or unparseable input gets "this is bad
 * action" and the session closes once the reply is flushed. The static
 * FactoryTestApplication.session marks the single gateway under test, and sessionClosed clears it
 * when the closing session's "flag" attribute matches.
 */
package me.welvelor.server.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import me.welvelor.FactoryTestApplication;
import me.welvelor.domain.gateway.ClearProdInfoResponse;
import me.welvelor.domain.gateway.GetProdInfoRequest;
import me.welvelor.domain.gateway.HeartBeatRequest;
import me.welvelor.domain.gateway.SetProdInfoResponse;
import me.welvelor.server.processor.ClearProdInfoRespProcessor;
import me.welvelor.server.processor.GetProdInfoProcessor;
import me.welvelor.server.processor.HeartBeatProcessor;
import me.welvelor.server.processor.SetProdInfoProcessor;
import me.welvelor.server.processor.SetProdInfoRespProcessor;
import me.welvelor.utils.IobufferUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;

@ControllerAdvice
public class MinaTimeServerHandler extends IoHandlerAdapter {
    // 获得Log实例
    private static Log log = LogFactory.getLog(MinaTimeServerHandler.class);
    @Autowired
    private GetProdInfoProcessor getProdInfoProcessor;
    @Autowired
    private SetProdInfoProcessor setProdInfoProcessor;
    @Autowired
    private SetProdInfoRespProcessor setProdInfoRespProcessor;
    @Autowired
    private ClearProdInfoRespProcessor clearProdInfoRespProcessor;
    @Autowired
    private HeartBeatProcessor heartBeatProcessor;
    /**
     * Each message is parsed twice: first as a generic Map to read the action, then as the
     * concrete request class.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    // 异常触发
    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // Exceptions are only printed; the session stays open.
        cause.printStackTrace();
    }

    // 接收到消息触发执行
    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        // The text is trimmed before any check, so surrounding whitespace or line endings do not
        // affect the substring tests or JSON parsing.
        String result = IobufferUtil.IoBufferToString((IoBuffer) message).trim();
        log.info(result);
        // 是否是网关测试
        if (FactoryTestApplication.gatewayTestInfo.isGatewayTest()) {
            // A scan payload is matched anywhere in the text and gets no reply on this session.
            if(result.contains("vgdecoderesult=")) {
                setProdInfoProcessor.processor(result);
            } else {
                try {
                    Map objectMap = objectMapper.readValue(result, Map.class);
                    // 判断如果没有action 则默认 this is bad action
                    Object action = objectMap.getOrDefault("action","badAction");
                    // 客户端 行为动作的判断
                    switch (action.toString()) {
                        case "getProdInfo":
                            getProdInfoProcessor.processor(session, objectMapper.readValue(result,GetProdInfoRequest.class));
                            break;
                        case "setProdInfoResp":
                            setProdInfoRespProcessor.processor(session, objectMapper.readValue(result,SetProdInfoResponse.class));
                            break;
                        case "clearProdInfoResp":
                            clearProdInfoRespProcessor.processor(objectMapper.readValue(result,ClearProdInfoResponse.class));
                            break;
                        case "heartbeat":
                            heartBeatProcessor.processor(session, objectMapper.readValue(result,HeartBeatRequest.class));
                            break;
                        default:
                            session.write(IobufferUtil.StringToIoBuffer("this is bad action"));
                            session.closeOnFlush();
                    }
                } catch (Exception e) {
                    log.error(e);
                    session.write(IobufferUtil.StringToIoBuffer("this is bad action"));
                    session.closeOnFlush();
                }
            }
        } else if (!result.contains("vgdecoderesult=")) {
            // 处理只接收扫到的二维码
            session.closeNow();
        }
    }

    // 读取空闲的处理
    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Reader-idle fires after the 30 seconds set on the acceptor; other idle kinds are
        // ignored.
        if (status == IdleStatus.READER_IDLE) {
            log.info("More than 30 seconds didn't receive the client data, close links to the client");
            // Closes at once without waiting for pending writes, which then runs sessionClosed
            // below.
            session.close(true);
        }
    }

    // 链接关闭时候
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        // The global gateway session is cleared only when the closing session carries the same
        // "flag" stored by GetProdInfoProcessor. Closing any other connection leaves the
        // registered gateway in place.
        if(FactoryTestApplication.session!=null && session.getAttribute("flag") != null) {
            if (FactoryTestApplication.session.getAttribute("flag").equals(session.getAttribute("flag"))) {
                FactoryTestApplication.session = null;
            }
        }
    }
}
