/*
 * Checks login, session handling and page rendering against the running server. The root serves
 * the login form, and a first login loads the product list and creates the account's SQLite file
 * under dataBase. Only one pid can be logged in at a time. Bad tokens to /index are redirected,
 * logout is refused while a factory round or gateway test runs, and an unreachable cloud URL makes
 * login answer failure.
 */
package me.welvelor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import static java.util.Collections.singletonMap;
import static org.assertj.core.api.Assertions.assertThat;

public class LoginTest extends ServerTestSupport {
    /**
     * The live environment, so a test can push a property source that overrides the cloud URL.
     */
    @Autowired
    private ConfigurableEnvironment environment;
    /**
     * The embedded server's port, needed to build absolute URLs for the RestTemplate that does not
     * follow redirects.
     */
    @LocalServerPort
    private int port;

    @Test
    public void rootGivesTheLoginForm() {
        assertThat(get("/")).contains("<form id=\"login\"").contains("name=\"password\"").contains("/login");
    }

    @Test
    public void firstLoginLoadsTheProductsAndCreatesTheAccountsDatabase() throws Exception {
        String token = loginOperator();
        // A token is 32 lowercase hex characters.
        assertThat(token).matches("[0-9a-f]{32}");

        // updateInfo maps each model to its ota versions and prodCmd entries; these three models
        // are the only keys.
        Map<String, Object> products = map(get("/updateInfo"));
        assertThat(products).containsOnlyKeys("SmartPlug-S1", "SmartPlug-S2", "Gateway-G1");
        Map<String, Object> plug = (Map<String, Object>) products.get("SmartPlug-S1");
        assertThat((Map<String, Object>) plug.get("ota")).containsOnlyKeys("1.0.1", "1.0.2");
        Map<String, Object> setPower = (Map<String, Object>) ((Map<String, Object>) plug.get("prodCmd")).get("setPower");
        assertThat(setPower).containsEntry("cmd", 2).containsEntry("frameType", 2);
        assertThat(((Map<String, Object>) ((Map<String, Object>) map(get("/updateInfo")).get("SmartPlug-S2")).get("prodCmd")))
                .as("TRANSPARENT48 frame types").containsKey("reportDevStatus");
        assertThat(get("/getFactoryInfo")).contains("\"pid\":\"" + OPERATOR_PID + "\"").contains("\"token\":\"" + token + "\"");

        List<String> tables = new LinkedList<>();
        // Opens the account's SQLite file directly; the file is named after OPERATOR_PID under
        // dataBase.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:dataBase/" + OPERATOR_PID + ".db");
             ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        assertThat(tables).contains("history", "devicePrivateKey");
    }

    @Test
    public void loginRefusals() {
        assertThat(login("operator", "wrong")).isEqualTo("wrongUserNameOrPassword");
        assertThat(login("nobody", "factory123")).isEqualTo("wrongUserNameOrPassword");

        String token = loginOperator();
        // While operator is logged in, an account with another pid is refused with wrongPID, and
        // logging in the same account again returns the same token.
        assertThat(login("other", "other123")).as("another pid while one is logged in").isEqualTo("wrongPID");
        assertThat(login("operator", "wrong")).isEqualTo("wrongUserNameOrPassword");
        assertThat(loginOperator()).as("the same account again").isEqualTo(token);

        // addFirst gives this source precedence, pointing the cloud URL at port 1 where nothing
        // answers. The finally removes it so later logins reach the cloud again.
        environment.getPropertySources().addFirst(new MapPropertySource("cloudDown", singletonMap("hekr.uaa.url", "http://127.0.0.1:1/")));
        try {
            assertThat(loginOperator()).as("the cloud can't be reached").isEqualTo("failure");
        } finally {
            environment.getPropertySources().remove("cloudDown");
        }
    }

    @Test
    public void indexShowsTheModelsOfTheProductType() {
        // Turning off redirect following lets the test read each redirect's Location header.
        RestTemplate noRedirects = new RestTemplate(new SimpleClientHttpRequestFactory() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                super.prepareConnection(connection, httpMethod);
                connection.setInstanceFollowRedirects(false);
            }
        });
        String wrongToken = "http://127.0.0.1:" + port + "/index?token=x&username=operator&type=SOCKET";
        // A bad token is redirected to / before any login and to /login after one.
        assertThat(noRedirects.getForEntity(wrongToken, String.class).getHeaders().getLocation().getPath()).as("before login").isEqualTo("/");

        String token = loginOperator();
        assertThat(noRedirects.getForEntity(wrongToken, String.class).getHeaders().getLocation().getPath()).isEqualTo("/login");

        // Type SOCKET lists the plug models but not the gateway, along with the round status and
        // the versions. Type GATEWAY renders the gateway page instead.
        String index = get("/index?token=" + token + "&username=operator&type=SOCKET");
        assertThat(index).contains("<option value=\"SmartPlug-S1\">").contains("<option value=\"SmartPlug-S2\">")
                .doesNotContain("Gateway-G1").contains("No round running.").contains("1.0.2");

        String gateway = get("/index?token=" + token + "&username=operator&type=GATEWAY");
        assertThat(gateway).contains("Gateway burn-in test").contains("Gateway-G1").doesNotContain("SmartPlug-S1");
    }

    @Test
    public void logoutEndsTheSessionUnlessATestRuns() throws Exception {
        String token = loginOperator();
        assertThat(postJson("/startTest?token=" + token, FactoryTestTest.round("SmartPlug-S1"))).isEqualTo("success");
        // Logout answers error while a factory round runs, and again while a gateway test runs.
        assertThat(get("/logout")).isEqualTo("error");
        assertThat(get("/stopTest?token=" + token)).isEqualTo("success");
        assertThat(post("/startGatewayTest", "prodKey", GatewayTest.PROD_KEY, "batch", "20261201", "token", token)).isEqualTo("success");
        assertThat(get("/logout")).isEqualTo("error");
        post("/stopGatewayTest");

        assertThat(get("/logout")).isEqualTo("success");
        // After logout, getFactoryInfo reports a null user and product. Another account can then
        // log in and gets its own database file, named by its pid.
        assertThat(get("/getFactoryInfo")).isEqualTo("{\"user\":null,\"product\":null}");
        assertThat(login("other", "other123")).as("another account after logout").matches("[0-9a-f]{32}");
        assertThat(new File("dataBase/09876543210.db")).exists();
    }

    @Test
    public void testPage() {
        // The test page links the device endpoints.
        assertThat(get("/test")).contains("/factoryTest/getAuthentication").contains("/factoryTest/postTestResult");
    }
}
