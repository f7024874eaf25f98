/*
 * Replies to a gateway heartbeat with the same msgId, the action suffixed with "Resp" and code
 * 200, so "heartbeat" comes back as "heartbeatResp". It changes no shared state and works for any
 * session, registered or not.
 */
package me.welvelor.server.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import me.welvelor.domain.gateway.HeartBeatRequest;
import me.welvelor.domain.gateway.HeartBeatResponse;
import me.welvelor.utils.IobufferUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.session.IoSession;
import org.springframework.stereotype.Component;

@Component
public class HeartBeatProcessor {
    private final Log log = LogFactory.getLog(this.getClass());
    private final ObjectMapper objectMapper = new ObjectMapper();

    // 心跳请求
    public void processor(IoSession session, HeartBeatRequest request) {

        HeartBeatResponse response = new HeartBeatResponse();
        response.setMsgId(request.getMsgId());
        response.setAction(request.getAction() + "Resp");
        response.setCode(200);
        try {
            session.write(IobufferUtil.StringToIoBuffer(objectMapper.writeValueAsString(response)));
        } catch (JsonProcessingException ignore) {
            log.error("HeartBeatProcessor fail");
        }
    }
}
