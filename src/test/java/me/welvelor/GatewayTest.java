/*
 * Exercises the gateway key-writing test over HTTP and raw TCP. After /startGatewayTest, a gateway
 * opens a socket to port 9999 and claims the single session with getProdInfo, while a scanner on a
 * second socket sends decoded QR lines. Scanning a known devTid makes the server push setProdInfo
 * with that device's private key to the session's link. The gateway's reply code then marks the
 * key and closes that link. Results are read through /getGatewayTestResult or straight from
 * FactoryTestApplication.gatewayTestInfo, which await polls because scanner lines get no reply.
 */
package me.welvelor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import me.welvelor.domain.gateway.GatewayTestResult;
import me.welvelor.domain.gateway.QRCodeResult;

import org.junit.After;
import org.junit.Test;

import static org.assertj.core.api.Assertions.assertThat;

public class GatewayTest extends ServerTestSupport {
    /**
     * Gateway product key; LoginTest reuses it to start a gateway test.
     */
    static final String PROD_KEY = "c8a6e4b2d0f1e3c5a7b9d1f3e5a7c903";
    /**
     * Keys of batch 20261201 at serials 1, 2 and 3.
     */
    private static final String KEY1 = "ESP_2M_A0B1C2D3E401";
    private static final String KEY2 = "ESP_2M_A0B1C2D3E402";
    private static final String KEY3 = "ESP_2M_A0B1C2D3E403";

    /**
     * Set by startTest or by a test itself; JUnit makes a new instance for each test method, so
     * these start out null.
     */
    private String token;
    private Link gateway;
    private Link scanner;

    /** A TCP link to the server on port 9999, as a gateway or a scanner makes it. */
    private static class Link implements AutoCloseable {
        private final Socket socket;

        Link() throws IOException {
            socket = new Socket("127.0.0.1", 9999);
            // Reads time out after 5000 ms, so a reply that never comes throws
            // SocketTimeoutException rather than hanging the test.
            socket.setSoTimeout(5000);
        }

        void send(String message) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(message.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next message, or null once the server has closed the link. */
        String read() throws IOException {
            byte[] buffer = new byte[4096];
            // Takes the bytes of a single read, up to 4096, as one message; a return of -1 means
            // the server closed the link.
            int n = socket.getInputStream().read(buffer);
            return n < 0 ? null : new String(buffer, 0, n, StandardCharsets.UTF_8);
        }

        String ask(String message) throws IOException {
            send(message);
            return read();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * The gateway link must claim the session with getProdInfo and get code 200 before any scan,
     * since setProdInfo is pushed to the session's link.
     */
    private void startTest() throws IOException {
        token = loginOperator();
        assertThat(post("/startGatewayTest", "prodKey", PROD_KEY, "batch", "20261201", "token", token)).isEqualTo("success");
        gateway = new Link();
        assertThat(gateway.ask("{\"msgId\":1,\"action\":\"getProdInfo\"}")).isEqualTo("{\"msgId\":1,\"action\":\"getProdInfoResp\",\"code\":200}");
        scanner = new Link();
    }

    private void scan(String devTid) throws IOException {
        // The devTid travels inside a bind URL and the line ends with CRLF; the scanner gets no
        // answer.
        scanner.send("vgdecoderesult=http://www.devicecloud.example?action=bind&devTid=" + devTid + "&bindKey=b&&devicenumber=1\r\n");
    }

    /**
     * Builds the gateway's reply to setProdInfo, carrying the given code and the prodKey, devTid
     * and devPriKey it wrote.
     */
    private static String setProdInfoResp(String devTid, String devPriKey, int code) {
        return "{\"msgId\":0,\"action\":\"setProdInfoResp\",\"code\":" + code + ",\"devPriKey\":{\"prodKey\":\"" + PROD_KEY
                + "\",\"devTid\":\"" + devTid + "\",\"devPriKey\":\"" + devPriKey + "\"}}";
    }

    private Map<String, Object> result() throws IOException {
        return map(get("/getGatewayTestResult?prodKey=" + PROD_KEY + "&batch=20261201&token=" + token));
    }

    /**
     * Returns the result string of the entry for devTid, or null when none matches. Each call is a
     * fresh GET, and reading the result resets flags such as session and qrCodeResult.
     */
    private String resultOf(String devTid) throws IOException {
        for (Object key : (List<Object>) result().get("devicePrivateKeys")) {
            if (((Map<String, Object>) key).get("devTid").equals(devTid)) return (String) ((Map<String, Object>) key).get("result");
        }
        return null;
    }

    /**
     * Polls every 50 ms; the assertion fails on the first check made after 5000 ms while the
     * condition is still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertThat(System.currentTimeMillis()).as("waited in vain").isLessThan(end);
        }
    }

    @After
    public void closeLinks() throws IOException {
        if (gateway != null) gateway.close();
        if (scanner != null) scanner.close();
    }

    @Test
    public void batchesAndKeysComeFromTheCloudOnceAndThenFromTheTable() throws Exception {
        // The first requests fetch batches and keys from the cloud for the logged-in account. The
        // keys go into that account's table: another account finds none, yet the operator sees all
        // three again afterwards. New keys start as NO_TEST with code 0.
        token = loginOperator();
        assertThat(list(get("/getDeviceBatch?productId=2001&token=" + token))).containsExactly("20261201");
        List<Object> keys = list(get("/getDevicePrivateKey?prodKey=" + PROD_KEY + "&batch=20261201&token=" + token));
        assertThat(keys).hasSize(3);
        assertThat((Map<String, Object>) keys.get(0)).containsEntry("serial", 1).containsEntry("devTid", KEY1)
                .containsEntry("devPriKey", "5b8f2d1e9c4a7f3b6e0d8c2a1f5e9b71").containsEntry("result", "NO_TEST").containsEntry("code", 0);

        assertThat(get("/logout")).isEqualTo("success");
        String otherToken = login("other", "other123");
        assertThat(list(get("/getDevicePrivateKey?prodKey=" + PROD_KEY + "&batch=20261201&token=" + otherToken)))
                .as("another account's cloud has none").isEmpty();
        get("/logout");
        assertThat(list(get("/getDevicePrivateKey?prodKey=" + PROD_KEY + "&batch=20261201&token=" + loginOperator())))
                .as("the operator's table keeps them").hasSize(3);
    }

    @Test
    public void startRefusals() {
        // Without a login, each endpoint answers notLogin. After a login a wrong token gets
        // noPower, even for reads of keys already in the table.
        assertThat(post("/startGatewayTest", "prodKey", PROD_KEY, "batch", "20261201", "token", "x")).isEqualTo("notLogin");
        assertThat(get("/getDevicePrivateKey?prodKey=" + PROD_KEY + "&batch=20261201&token=x")).isEqualTo("notLogin");
        assertThat(get("/getGatewayTestResult?prodKey=" + PROD_KEY + "&batch=20261201&token=x")).isEqualTo("notLogin");
        token = loginOperator();
        assertThat(post("/startGatewayTest", "prodKey", PROD_KEY, "batch", "20261201", "token", "x")).isEqualTo("noPower");
        assertThat(post("/startGatewayTest", "prodKey", PROD_KEY, "batch", "20261201", "token", token)).isEqualTo("success");
        // A second start while the test runs is refused. stopGatewayTest takes no token and allows
        // a new start.
        assertThat(post("/startGatewayTest", "prodKey", PROD_KEY, "batch", "20261201", "token", token)).isEqualTo("error");
        assertThat(get("/getDevicePrivateKey?prodKey=" + PROD_KEY + "&batch=20261201&token=x")).as("keys in the table").isEqualTo("noPower");
        assertThat(get("/getGatewayTestResult?prodKey=" + PROD_KEY + "&batch=20261201&token=x")).isEqualTo("noPower");
        assertThat(post("/stopGatewayTest")).isEqualTo("success");
        assertThat(post("/startGatewayTest", "prodKey", PROD_KEY, "batch", "20261201", "token", token)).isEqualTo("success");
    }

    @Test
    public void aScannedDeviceGetsItsKeyThroughTheGateway() throws Exception {
        startTest();
        Link second = new Link();
        // Only one link holds the session: a second getProdInfo gets code 400.
        assertThat(second.ask("{\"msgId\":1,\"action\":\"getProdInfo\"}")).as("the session is taken").contains("\"code\":400");
        second.close();
        assertThat(gateway.ask("{\"msgId\":2,\"action\":\"heartbeat\"}")).isEqualTo("{\"msgId\":2,\"action\":\"heartbeatResp\",\"code\":200}");

        // Scanning KEY2 pushes setProdInfo with msgId 0 and its key, and marks the key TESTING.
        scan(KEY2);
        assertThat(gateway.read()).isEqualTo("{\"msgId\":0,\"action\":\"setProdInfo\",\"params\":{\"prodKey\":\"" + PROD_KEY
                + "\",\"devTid\":\"" + KEY2 + "\",\"devPriKey\":\"8e3a6c9f1b4d7e2a5c8f0b3e6d9a1c42\"}}");
        // session is reported once: a read returns true and resets it, so the next read shows
        // false.
        assertThat(result()).containsEntry("gatewayTest", true).containsEntry("session", true);
        assertThat(result()).as("session reset by the last read").containsEntry("session", false);
        assertThat(resultOf(KEY2)).isEqualTo("TESTING");

        // A 200 reply marks the key SUCCESS with code 200 and the server closes the gateway link.
        // The list then puts this entry first.
        gateway.send(setProdInfoResp(KEY2, "8e3a6c9f1b4d7e2a5c8f0b3e6d9a1c42", 200));
        assertThat(gateway.read()).as("the gateway session is closed").isNull();
        assertThat((Map<String, Object>) ((List<Object>) result().get("devicePrivateKeys")).get(0)).as("sorted by result")
                .containsEntry("devTid", KEY2).containsEntry("result", "SUCCESS").containsEntry("code", 200);

        // A new link must claim the session again. Scanning a key already marked SUCCESS gives
        // qrCodeResult REPEAT instead of a push, and the read after that shows NORMAL.
        gateway = new Link();
        gateway.ask("{\"msgId\":1,\"action\":\"getProdInfo\"}");
        scan(KEY2);
        await(() -> FactoryTestApplication.gatewayTestInfo.getQrCodeResult() == QRCodeResult.REPEAT);
        assertThat(result()).containsEntry("qrCodeResult", "REPEAT");
        assertThat(result()).containsEntry("qrCodeResult", "NORMAL");

        scan(KEY1);
        gateway.read();
        // A 400 reply marks the key FAILURE and again closes the gateway link.
        gateway.send(setProdInfoResp(KEY1, "5b8f2d1e9c4a7f3b6e0d8c2a1f5e9b71", 400));
        assertThat(gateway.read()).isNull();
        assertThat(resultOf(KEY1)).isEqualTo("FAILURE");
    }

    @Test
    public void scannerLinesThatGiveNoKey() throws Exception {
        startTest();
        // An unknown devTid sets NONEXISTENCE. The result() call in between resets qrCodeResult,
        // so the second await sees the change to FAILURE caused by a line with no device code.
        scan("ESP_UNKNOWN");
        await(() -> FactoryTestApplication.gatewayTestInfo.getQrCodeResult() == QRCodeResult.NONEXISTENCE);
        result();
        scanner.send("vgdecoderesult=not a device code\r\n");
        await(() -> FactoryTestApplication.gatewayTestInfo.getQrCodeResult() == QRCodeResult.FAILURE);
    }

    @Test
    public void aKeyThatIsNotBeingTestedIsCleared() throws Exception {
        startTest();
        // A setProdInfoResp for a key that was never pushed makes the server answer clearProdInfo;
        // after a clearProdInfoResp with 200 the QR result is WRITE_ERROR.
        assertThat(gateway.ask(setProdInfoResp(KEY3, "2c7e1a4f8b3d6c9e0a5f2b8d1e4c7a93", 200)))
                .isEqualTo("{\"msgId\":0,\"action\":\"clearProdInfo\"}");
        gateway.send("{\"msgId\":0,\"action\":\"clearProdInfoResp\",\"code\":200}");
        await(() -> FactoryTestApplication.gatewayTestInfo.getQrCodeResult() == QRCodeResult.WRITE_ERROR);

        // Answering KEY3's push with clearProdInfoResp code 500 marks the key WRITEERROR with code
        // 500, and that entry comes first in the list.
        scan(KEY3);
        gateway.read();
        gateway.send("{\"msgId\":0,\"action\":\"clearProdInfoResp\",\"code\":500}");
        await(() -> FactoryTestApplication.gatewayTestInfo.getDevicePrivateKeys().stream()
                .anyMatch(key -> key.getDevTid().equals(KEY3) && key.getResult() == GatewayTestResult.WRITEERROR));
        assertThat(resultOf(KEY3)).isEqualTo("WRITEERROR");
        Map<String, Object> key3 = (Map<String, Object>) ((List<Object>) result().get("devicePrivateKeys")).get(0);
        assertThat(key3).containsEntry("devTid", KEY3).containsEntry("code", 500);
    }

    @Test
    public void badMessagesCloseTheLink() throws Exception {
        token = loginOperator();
        // Outside a gateway test, the server closes a new link without any reply.
        try (Link outside = new Link()) {
            outside.send("{\"msgId\":1,\"action\":\"getProdInfo\"}");
            assertThat(outside.read()).as("outside a gateway test").isNull();
        }
        startTest();
        try (Link bad = new Link()) {
            // An unknown action or a body that is not JSON gets the plain text this is bad action,
            // and then the link is closed.
            assertThat(bad.ask("{\"msgId\":3,\"action\":\"reboot\"}")).isEqualTo("this is bad action");
            assertThat(bad.read()).isNull();
        }
        try (Link bad = new Link()) {
            assertThat(bad.ask("not json")).isEqualTo("this is bad action");
            assertThat(bad.read()).isNull();
        }
        // Stopping clears the static session, and the result reports gatewayTest false.
        assertThat(post("/stopGatewayTest")).isEqualTo("success");
        assertThat(FactoryTestApplication.session).isNull();
        assertThat(result()).containsEntry("gatewayTest", false);
    }
}
