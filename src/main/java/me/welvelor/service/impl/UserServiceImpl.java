/*
 * Logs a user in against the remote login service and, on the first successful login, loads that
 * user's factory-test products into the shared FactoryTestApplication.factoryInfo. Once a user is
 * stored, later logins must resolve to the same pid, so the service stays bound to one account.
 * Product loading goes through DeviceTestService.getFactoryInfo, and getPid resolves the pid for a
 * token. The result is one of the status strings declared on UserService, and any exception is
 * reported as failure.
 */
package me.welvelor.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import me.welvelor.FactoryTestApplication;
import me.welvelor.domain.FactoryInfo;
import me.welvelor.domain.ProductInfo;
import me.welvelor.domain.User;
import me.welvelor.dto.GetPIDRsp;
import me.welvelor.service.DeviceTestService;
import me.welvelor.service.UserService;
import me.welvelor.utils.GetValue;
import me.welvelor.utils.HttpTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class UserServiceImpl implements UserService {
    private static final Log log = LogFactory.getLog(UserServiceImpl.class);

    @Autowired
    private DeviceTestService deviceTestService;

    @Autowired
    private Environment environment;

    @Autowired
    private RestTemplate restTemplate;

    @Override
    public String userLogin(String username, String password) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            FactoryInfo factoryInfo = FactoryTestApplication.factoryInfo;
            // A stored user means products are already loaded, so this path only checks the
            // credentials and the pid.
            if (factoryInfo.getUser() != null) {
                Map<String, String> map = new HashMap<>();
                map.put("Accept","application/json");
                map.put("Content-Type","application/json");
                String url = environment.getProperty("hekr.uaa.url")+"login";
                Map<String, String> data = new HashMap<>();
                data.put("username",username);
                data.put("password",password);
                data.put("pid","00000000000");
                data.put("clientType","WEB");
                // A response equal to the string error is treated as rejected credentials.
                String back = HttpTool.httpConnect(url, new ObjectMapper().writeValueAsString(data),map,"POST");
                if (!back.equals("error")){
                    String pid = getPid(GetValue.getAccessToken(back));
                    // A different account, or a null pid, is refused with wrongPID even if its
                    // credentials are valid.
                    if (pid != null && pid.equals(FactoryTestApplication.factoryInfo.getUser().getPid())){
                        log.info("user:"+username+" login success");
                        return "success";
                    }else {
                        log.warn("user:"+username+" login failed.reason: wrong pid!");
                        return "wrongPID";
                    }
                }else {
                    log.warn("user:"+username+" login failed.reason: wrong username or password!");
                    return "wrongUserNameOrPassword";
                }
            } else {
                Map<String, String> map = new HashMap<>();
                map.put("Accept","application/json");
                map.put("Content-Type","application/json");
                String url = environment.getProperty("hekr.uaa.url")+"login";
                Map<String, String> data = new HashMap<>();
                data.put("username",username);
                data.put("password",password);
                data.put("pid","00000000000");
                data.put("clientType","WEB");
                String back = HttpTool.httpConnect(url, new ObjectMapper().writeValueAsString(data),map,"POST");
                // First login: the token is taken from the login answer, and the pid is fetched
                // with it before products are requested.
                if (!back.equals("error")) {
                    User user = new User();
                    user.setUsername(username);
                    user.setPassword(password);
                    user.setToken(GetValue.getAccessToken(back));
                    user.setPid(getPid(user.getToken()));
                    HttpHeaders headers  = new HttpHeaders();
                    headers.set("Authorization", "Bearer "+user.getToken());
                    HttpEntity entity = new HttpEntity(headers);
                    // Factory test info is requested from the configured console URL with the new
                    // token as bearer.
                    HttpEntity<String> response =restTemplate
                            .exchange(environment.getProperty("hekr.console.url")+"/external/getFactoryTestInfo",
                                    HttpMethod.GET, entity, String.class);
                    if(response.getBody() != null) {
                        Map<String, Object> productInfo = objectMapper.readValue(response.getBody(), Map.class);
                        // null here means fetching or parsing some product failed; factoryInfo is
                        // left without a user, so the next login takes this first-login path
                        // again.
                        Map<String, ProductInfo> products = deviceTestService.getFactoryInfo(productInfo,user.getToken());
                        if(products==null){
                            return "noInfo";
                        }
                        // User and products are stored on the shared object only after all
                        // products have loaded, so this path never stores a user without products.
                        factoryInfo.setUser(user);
                        factoryInfo.setProduct(products);
                        FactoryTestApplication.factoryInfo = factoryInfo;
                        log.info("user:" + username + " login success");
                        return "success";
                    }else{
                        log.warn("user:"+username+" login failed.reason: no factory info!");
                        // An empty body resets factoryInfo to a fresh object, dropping any earlier
                        // partial state.
                        FactoryTestApplication.factoryInfo = new FactoryInfo();
                        return "noInfo";
                    }
                }else {
                    log.warn("user:" + username + " login failed.reason: username or password is wrong!");
                    return "wrongUserNameOrPassword";
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed pid or console request, ends in failure.
            log.error(e);
            log.error("user:"+username+" login failed.reason: 500!");
            return "failure";
        }
    }

    /**
     * Asks the console for the pid of the account that owns the token, sending the token as a
     * bearer token.
     */
    private String getPid(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer "+token);
        headers.set("Accept","application/json");
        HttpEntity entity = new HttpEntity(headers);
        ResponseEntity<GetPIDRsp> responseEntity = restTemplate.exchange(
                environment.getProperty("hekr.console.url")+"/api/v1/pid",
                HttpMethod.GET, entity, GetPIDRsp.class);
        return responseEntity.getBody().getPid();
    }
}
