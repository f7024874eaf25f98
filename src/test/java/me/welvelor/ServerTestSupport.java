package me.welvelor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import me.welvelor.domain.FactoryInfo;
import me.welvelor.domain.ServiceStatus;
import me.welvelor.domain.gateway.GatewayTestInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Runs the application, with MINA on 9999, against the Hekr cloud stand-in (stubs/HekrCloud.java) started on port 18090.
 * Each test begins logged out, with no test round and with empty dataBase/ and binFile/ (in target/, the tests' folder).
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = FactoryTestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "hekr.uaa.url=http://127.0.0.1:18090/", "hekr.console.url=http://127.0.0.1:18090", "factory.device.code=LINE2CODE",
        "factory.bin.url=http://127.0.0.1:${local.server.port}/downloadBinFile"})
public abstract class ServerTestSupport {
    // The operator's pid; it also names the database file dataBase/01234567890.db.
    protected static final String OPERATOR_PID = "01234567890";
    protected static final ObjectMapper JSON = new ObjectMapper();
    // Static so that the cloud process starts once per JVM and is shared by all test classes; a
    // shutdown hook ends it.
    private static Process cloud;

    @Autowired
    protected TestRestTemplate http;

    @BeforeClass
    public static void startCloud() throws Exception {
        if (cloud != null) {
            return;
        }
        // basedir defaults to ".." because the tests run in target/.
        String stubs = System.getProperty("basedir", "..") + "/stubs";
        // The java launcher runs HekrCloud.java straight from its source file, with the port and
        // data folder as arguments.
        cloud = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", stubs + "/HekrCloud.java", "18090", stubs + "/hekr-cloud")
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::destroy));
        // Polls every 200 ms for up to 60 s until port 18090 accepts; rethrows the connect error
        // on timeout or once the process has died.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket ignored = new Socket("127.0.0.1", 18090)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !cloud.isAlive()) throw e;
            }
        }
    }

    @Before
    public void loggedOut() {
        if (FactoryTestApplication.session != null) {
            FactoryTestApplication.session.closeNow();
        }
        FactoryTestApplication.session = null;
        FactoryTestApplication.factoryInfo = new FactoryInfo();
        FactoryTestApplication.gatewayTestInfo = new GatewayTestInfo();
        FactoryTestApplication.serviceStatus = new ServiceStatus();
        FactoryTestApplication.isServiceWork = false;
        FactoryTestApplication.OID = null;
        // Deleting dataBase/ and binFile/ makes every test see a first login and no uploaded
        // files.
        FileSystemUtils.deleteRecursively(new File("dataBase"));
        FileSystemUtils.deleteRecursively(new File("binFile"));
    }

    protected String login(String username, String password) {
        return post("/login", "username", username, "password", password);
    }

    protected String loginOperator() {
        return login("operator", "factory123");
    }

    /** A form POST: the answer's body. */
    protected String post(String url, String... nameValues) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            form.add(nameValues[i], nameValues[i + 1]);
        }
        return http.postForObject(url, form, String.class);
    }

    protected String postJson(String url, Object body) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is serialized here with Jackson and sent as application/json.
        return http.postForObject(url, new HttpEntity<>(JSON.writeValueAsString(body), headers), String.class);
    }

    protected String get(String url) {
        return http.getForObject(url, String.class);
    }

    protected Map<String, Object> map(String json) throws IOException {
        // Jackson reads small JSON numbers as Integer, so containsEntry("count", 5) compares
        // equal.
        return JSON.readValue(json, Map.class);
    }

    protected List<Object> list(String json) throws IOException {
        return JSON.readValue(json, List.class);
    }
}
