/*
 * Serves the login page, the login and logout endpoints, and the index or gateway page of the
 * factory test tool. All of them read or replace the static state on FactoryTestApplication. After
 * UserService reports success, login reads the user back from factoryInfo. Index checks the token
 * against that user and renders the products of one type. Logout swaps in fresh FactoryInfo and
 * GatewayTestInfo objects, but it is refused while a test is running, so this controller never
 * resets that state mid-test.
 */
package me.welvelor.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import me.welvelor.FactoryTestApplication;
import me.welvelor.db.DataBase;
import me.welvelor.domain.FactoryInfo;
import me.welvelor.domain.ProductInfo;
import me.welvelor.domain.ServiceStatus;
import me.welvelor.domain.gateway.GatewayTestInfo;
import me.welvelor.service.UserService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LoginController {
    private static final Log log = LogFactory.getLog(LoginController.class);
    @Autowired
    private UserService userService;

    @RequestMapping(value = {"/"})
    public String login() {
        return "login";
    }

    @RequestMapping("index")
    public String index(Model model, @RequestParam @NotNull String token,
                        @RequestParam @NotNull String username, @RequestParam String type) {

        // With no logged-in user the browser goes back to the root page; a wrong token or an empty
        // stored username sends it to /login instead.
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            log.warn("return to login");
            return "redirect:/";
        } else if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken()) || FactoryTestApplication.factoryInfo.getUser().getUsername().equals("")) {
            return "redirect:/login";
        }

        Map<String, ProductInfo> product = FactoryTestApplication.factoryInfo.getProduct();
        Map<String, Object> allInfo = new HashMap<>();
        Map<String, ProductInfo> products = new HashMap<>();
        List<String> modelNames = new LinkedList<>();
        // Keeps only products whose productType equals the requested type, e.g. type "GATEWAY"
        // keeps just those products. allInfo maps each kept model name to its ota and prodCmd and
        // is later serialised to JSON for the page.
        for (Map.Entry<String, ProductInfo> entry : product.entrySet()) {
            ProductInfo productInfo = entry.getValue();
            if (productInfo.getProductType().equals(type)) {
                modelNames.add(entry.getKey());
                products.put(entry.getKey(), productInfo);
                Map<String, Object> modelInfo = new HashMap<>();
                modelInfo.put("ota", productInfo.getOta());
                modelInfo.put("prodCmd", productInfo.getProdCmd());
                // Set inside the loop, so isServiceWork reaches the model only when at least one
                // product matches the type.
                model.addAttribute("isServiceWork", FactoryTestApplication.isServiceWork);
                allInfo.put(entry.getKey(), modelInfo);
            }
        }

        model.addAttribute("username", username);
        // The test status attributes are added only while a test is running. testOta and bv depend
        // on an OTA being present, and tf is true only when disableFactoryTest is 0.
        if (FactoryTestApplication.isServiceWork) {
            ServiceStatus serviceStatus = FactoryTestApplication.serviceStatus;
            model.addAttribute("testGpio", serviceStatus.getTestCase().contains("gpio"));
            model.addAttribute("testUart", serviceStatus.getTestCase().contains("uart"));
            if (serviceStatus.getOta() != null) {
                model.addAttribute("testOta", true);
            } else {
                model.addAttribute("testOta", false);
            }
            if (serviceStatus.getProductTestParam() != null) {
                model.addAttribute("testProduct", true);
            } else {
                model.addAttribute("testProduct", false);
            }
            if (serviceStatus.getDisableFactoryTest() == 0) {
                model.addAttribute("tf", true);
            } else {
                model.addAttribute("tf", false);
            }
            if (serviceStatus.getOta() != null) {
                model.addAttribute("bv", serviceStatus.getOta().getBinVer());
            }
            model.addAttribute("modal", serviceStatus.getModelName());
        }
        model.addAttribute("modalName", modelNames);
        model.addAttribute("products", products);
        try {
            model.addAttribute("allInfo", new ObjectMapper().writeValueAsString(allInfo));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return "error";
        }

        // Only the exact string GATEWAY selects the gateway view, which also receives the shared
        // gatewayTestInfo.
        if (type.equals("GATEWAY")) {
            model.addAttribute("gatewayTestInfo", FactoryTestApplication.gatewayTestInfo);
            return "gateway";
        }
        return "index";
    }

    @RequestMapping(value = "/login", method = RequestMethod.POST)
    @ResponseBody
    public String getInfo(@RequestParam String username, @RequestParam String password) {
        // Any result other than "success" goes back to the client as is; on success the response
        // body is the stored user's token.
        String result = userService.userLogin(username, password);
        if (result.equals("success")) {
            // createDataBase runs with the user's pid on every successful login; a true result
            // only adds a warning, and the token is returned either way.
            if(DataBase.createDataBase(FactoryTestApplication.factoryInfo.getUser().getPid())) {
                log.warn("new user or delete database!");
                return FactoryTestApplication.factoryInfo.getUser().getToken();
            }
            return FactoryTestApplication.factoryInfo.getUser().getToken();
        } else {
            return result;
        }
    }

    @RequestMapping(value = "/logout", method = RequestMethod.GET)
    @ResponseBody
    public String logout() {
        // Logout is blocked while either a device test or a gateway test is running.
        if (FactoryTestApplication.isServiceWork || FactoryTestApplication.gatewayTestInfo.isGatewayTest()) {
            log.error("user log out wrong . test is not stop !");
            return "error";
        }
        log.error("factory test stop!");
        // Replacing the objects drops the logged-in user, so every token check fails until the
        // next login; OID is cleared too.
        FactoryTestApplication.factoryInfo = new FactoryInfo();
        FactoryTestApplication.gatewayTestInfo = new GatewayTestInfo();
        FactoryTestApplication.OID = null;
        return "success";
    }

    @RequestMapping(value = "/updateInfo", method = RequestMethod.GET)
    @ResponseBody
    public Object updateInfo() {
        // Returns the product map held by the current factoryInfo, which Spring serialises as the
        // response body.
        return FactoryTestApplication.factoryInfo.getProduct();
    }

    @RequestMapping("/test")
    public String testPage() {
        return "test";
    }
}
