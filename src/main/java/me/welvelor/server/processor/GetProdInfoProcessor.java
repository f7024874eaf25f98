/*
 * Answers a getProdInfo request and registers the first gateway that asks as the one under test.
 * The reply echoes msgId, adds "Resp" to the action, and carries code 200 when no session was
 * registered, else 400. On success the session gets a random "flag" attribute. The handler and
 * SetProdInfoRespProcessor later compare that flag to recognise this gateway.
 */
package me.welvelor.server.processor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.util.UUID;

import me.welvelor.FactoryTestApplication;
import me.welvelor.domain.gateway.GetProdInfoRequest;
import me.welvelor.domain.gateway.GetProdInfoResponse;
import me.welvelor.utils.IobufferUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.session.IoSession;
import org.springframework.stereotype.Component;

@Component
public class GetProdInfoProcessor {
    private final Log log = LogFactory.getLog(this.getClass());
    private final ObjectMapper objectMapper = new ObjectMapper();

    // 产品信息请求
    public void processor(IoSession session, GetProdInfoRequest request) {

        GetProdInfoResponse response = new GetProdInfoResponse();
        response.setMsgId(request.getMsgId());
        response.setAction(request.getAction() + "Resp");

        if (FactoryTestApplication.session == null) {
            response.setCode(200);
            // The flag is a random UUID with its dashes removed, leaving 32 hex characters.
            session.setAttribute("flag", UUID.randomUUID().toString().replace("-", ""));
            FactoryTestApplication.session = session;
            FactoryTestApplication.gatewayTestInfo.setSession(true);
            log.info("this is testing ip: " +
                    ((InetSocketAddress) session.getRemoteAddress()).getAddress().getHostAddress());
        } else {
            response.setCode(400);
        }

        try {
            session.write(IobufferUtil.StringToIoBuffer(objectMapper.writeValueAsString(response)));
        } catch (JsonProcessingException ignore) {
            log.error("GetProdInfoProcessor fail");
        }
    }
}
