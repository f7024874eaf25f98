/*
 * Drives the factory test HTTP API end to end. An operator logs in and starts a round with
 * /startTest. Devices then call the /factoryTest endpoints to authenticate, fetch an OTA or their
 * test orders, and post results. The operator reads the rows back through /getAllDevInfo,
 * /getHistory and the download endpoints. The running round shapes every later device answer, so
 * each test starts one before any device call it expects to succeed, and checks refusals both
 * before and during a round.
 */
package me.welvelor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.ResponseEntity;
import org.springframework.util.DigestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.assertj.core.api.Assertions.assertThat;

public class FactoryTestTest extends ServerTestSupport {
    /**
     * prodKey the server hands out with SmartPlug-S1 orders and reports in its status. A result
     * posted under another key is recorded against the model owning that key.
     */
    static final String PLUG_KEY = "3f1c5a9e7b2d4c6f8a0e1b3d5c7f9a21";
    /**
     * Code the device sends to getAuthentication; the code WRONG gets the 400 error body instead.
     */
    private static final String CODE = "LINE2CODE";

    /** A round with the gpio test only and no OTA. */
    static Map<String, Object> round(String modelName) {
        Map<String, Object> request = new HashMap<>();
        request.put("modelName", modelName);
        // With testFlag 0 the orders carry disableFactoryTest 0. A result with disableFactoryTest
        // 0 and no failed case then ends at status 4.
        request.put("testFlag", 0);
        // gpio must be present: startAndStopRefusals removes this key and the start is refused
        // with error.
        request.put("gpio", true);
        request.put("uart", false);
        request.put("product", false);
        // With ota false, the device's first getFactoryTestInfo call already returns its orders,
        // with no ota block.
        request.put("ota", false);
        return request;
    }

    /**
     * Builds a postTestResult body. The action must be postTestResult or the server answers 400,
     * and msgId and devTid are echoed in the reply. Success always lists gpio, so the outcome
     * turns on the failed list, disableFactoryTest and prodKey, as
     * theResultSetsPassedOrFailedByTheRoundsRules checks case by case.
     */
    private static Map<String, Object> result(String devTid, String prodKey, int disableFactoryTest, List<String> failed) {
        Map<String, Object> result = new HashMap<>();
        result.put("action", "postTestResult");
        result.put("msgId", 9);
        result.put("devTid", devTid);
        result.put("prodKey", prodKey);
        // History queries by binVer 1.0.2 find the rows posted with this body.
        result.put("binVer", "1.0.2");
        result.put("disableFactoryTest", disableFactoryTest);
        result.put("testCaseSuccess", singletonList("gpio"));
        result.put("testCaseFailed", failed);
        result.put("testCaseLog", "log");
        return result;
    }

    /**
     * Reads page 1 of /getAllDevInfo filtered by status and returns its data array of row maps.
     * The filters all, success, fail and programing are accepted; any other gives the plain body
     * error.
     */
    private List<Object> rows(String token, String status) throws Exception {
        return (List<Object>) map(get("/getAllDevInfo/1?status=" + status + "&token=" + token)).get("data");
    }

    /**
     * Returns the status of the first row in the all list with this devTid. Optional.get throws
     * NoSuchElementException when no row has it, which fails the test.
     */
    private Object statusOf(String token, String devTid) throws Exception {
        return rows(token, "all").stream().map(row -> (Map<String, Object>) row)
                .filter(row -> row.get("devTid").equals(devTid)).findFirst().get().get("status");
    }

    /**
     * Posts a multipart form with the bytes as binFile plus the token. Overriding getFilename
     * gives the part a file name, which a plain ByteArrayResource does not supply. The server
     * therefore sees name as the uploaded file's name.
     */
    private String upload(String token, String name, byte[] content) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("binFile", new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        form.add("token", token);
        return http.postForObject("/uploadBinFile", form, String.class);
    }

    @Test
    public void aDeviceIsAuthenticatedGetsItsOtaThenItsOrdersAndPostsItsResult() throws Exception {
        String token = loginOperator();
        Map<String, Object> request = round("SmartPlug-S1");
        // product true with a testCase adds productTest to the orders and passes the testCase as
        // productTestParam. ota with otaType 1 and binVer 1.0.2 makes a device that reports
        // another version get an OTA block first.
        request.put("product", true);
        request.put("testCase", "power=1");
        request.put("ota", true);
        request.put("otaType", 1);
        request.put("binVer", "1.0.2");
        assertThat(postJson("/startTest?token=" + token, request)).isEqualTo("success");
        // Starting a round sets the static OID on the application.
        assertThat(FactoryTestApplication.OID).isNotNull();

        // The right code echoes msgId and devTid and creates the device's row with status 1.
        assertThat(map(get("/factoryTest/getAuthentication?devTid=DEV001&msgId=1&code=" + CODE)))
                .containsEntry("msgId", 1).containsEntry("devTid", "DEV001");
        assertThat(statusOf(token, "DEV001")).isEqualTo(1);

        // The device reports 1.0.1, not the round's 1.0.2, so it gets the OTA block and no
        // testCase, and its status moves from 1 to 2.
        Map<String, Object> ota = map(get("/factoryTest/getFactoryTestInfo?devTid=DEV001&binVer=1.0.1&binType=A&msgId=2"));
        assertThat((Map<String, Object>) ota.get("ota")).containsEntry("binVer", "1.0.2").containsEntry("md5", "9e107d9d372bb6826bd81d3542a419d6");
        assertThat(ota.get("testCase")).isNull();
        assertThat(statusOf(token, "DEV001")).isEqualTo(2);

        // Now reporting 1.0.2, the device gets no OTA block. Its orders list gpio then
        // productTest, with the round's prodKey and weChatId, and the status moves to 3.
        Map<String, Object> orders = map(get("/factoryTest/getFactoryTestInfo?devTid=DEV001&binVer=1.0.2&binType=A&msgId=3"));
        assertThat(orders.get("ota")).isNull();
        assertThat(orders).containsEntry("testCase", Arrays.asList("gpio", "productTest")).containsEntry("productTestParam", "power=1")
                .containsEntry("prodKey", PLUG_KEY).containsEntry("weChatId", "gh_plug_s1");
        assertThat(statusOf(token, "DEV001")).isEqualTo(3);

        // In this testFlag 0 round, a result with no failed case and disableFactoryTest 0 sets
        // status 4. Compare the 5 and 6 of the testFlag 1 round below.
        assertThat(map(postJson("/factoryTest/postTestResult", result("DEV001", PLUG_KEY, 0, emptyList()))))
                .containsEntry("msgId", 9).containsEntry("devTid", "DEV001");
        assertThat(statusOf(token, "DEV001")).isEqualTo(4);
    }

    @Test
    public void theDeviceApiRefuses() throws Exception {
        String token = loginOperator();
        // A wrong code, and any device call made before a round, both get the ErrorResponse body.
        assertThat(get("/factoryTest/getAuthentication?devTid=DEV001&msgId=1&code=WRONG")).isEqualTo("{\"code\":400}");
        assertThat(get("/factoryTest/getFactoryTestInfo?devTid=DEV001&binVer=1.0.2&msgId=2")).as("no round").isEqualTo("{\"code\":400}");

        assertThat(postJson("/startTest?token=" + token, round("SmartPlug-S1"))).isEqualTo("success");
        // An empty devTid or an empty binVer is refused even while a round runs, as is a body
        // whose action is not postTestResult.
        assertThat(get("/factoryTest/getFactoryTestInfo?devTid=&binVer=1.0.2&msgId=2")).isEqualTo("{\"code\":400}");
        assertThat(get("/factoryTest/getFactoryTestInfo?devTid=DEV001&binVer=&msgId=2")).isEqualTo("{\"code\":400}");
        Map<String, Object> wrongAction = result("DEV001", PLUG_KEY, 0, emptyList());
        wrongAction.put("action", "other");
        assertThat(postJson("/factoryTest/postTestResult", wrongAction)).isEqualTo("{\"code\":400}");
        // None of the refused calls left a row behind.
        assertThat(rows(token, "all")).isEmpty();
    }

    @Test
    public void theResultSetsPassedOrFailedByTheRoundsRules() throws Exception {
        String token = loginOperator();
        Map<String, Object> request = round("SmartPlug-S1");
        // With testFlag 1, the orders carry disableFactoryTest 1. PASS reports disableFactoryTest
        // 1, no failed case and the round's prodKey, and gets 5. FAILED, FLAG and OTHER each break
        // one of these three and get 6.
        request.put("testFlag", 1);
        assertThat(postJson("/startTest?token=" + token, request)).isEqualTo("success");
        // Without OTA, the first getFactoryTestInfo already returns the orders: only gpio, since
        // product is false.
        assertThat(map(get("/factoryTest/getFactoryTestInfo?devTid=X&binVer=1.0.2&msgId=2"))).as("no OTA: orders")
                .containsEntry("testCase", singletonList("gpio")).containsEntry("disableFactoryTest", 1);

        postJson("/factoryTest/postTestResult", result("PASS", PLUG_KEY, 1, emptyList()));
        postJson("/factoryTest/postTestResult", result("FAILED", PLUG_KEY, 1, singletonList("gpio")));
        postJson("/factoryTest/postTestResult", result("FLAG", PLUG_KEY, 0, emptyList()));
        // A result under another prodKey fails, and its row names the model of that key,
        // SmartPlug-S2, not the round's model.
        postJson("/factoryTest/postTestResult", result("OTHER", "7d2e4f6a8c0b1d3e5f7a9c1e3b5d7f02", 1, emptyList()));
        assertThat(statusOf(token, "PASS")).isEqualTo(5);
        assertThat(statusOf(token, "FAILED")).isEqualTo(6);
        assertThat(statusOf(token, "FLAG")).isEqualTo(6);
        assertThat(statusOf(token, "OTHER")).isEqualTo(6);
        Map<String, Object> other = (Map<String, Object>) rows(token, "fail").stream()
                .filter(row -> ((Map<String, Object>) row).get("devTid").equals("OTHER")).findFirst().get();
        assertThat(other).as("the model of the other prodKey").containsEntry("model", "SmartPlug-S2");

        // Five rows in all: PASS is the one success, FAILED, FLAG and OTHER are the three fails,
        // and device X, which only fetched its orders, is the one programing.
        assertThat(rows(token, "success")).hasSize(1);
        assertThat(rows(token, "fail")).hasSize(3);
        assertThat(rows(token, "programing")).hasSize(1);
        // count totals all rows and isStart reports the running round; an unknown status filter
        // gives the plain body error.
        assertThat(map(get("/getAllDevInfo/1?status=all&token=" + token))).containsEntry("count", 5).containsEntry("isStart", true);
        assertThat(get("/getAllDevInfo/1?status=bogus&token=" + token)).isEqualTo("error");
    }

    @Test
    public void startAndStopRefusals() throws Exception {
        // Before any login the server answers notLogin to any token; once someone is logged in, a
        // wrong token gets noPower instead.
        assertThat(postJson("/startTest?token=x", round("SmartPlug-S1"))).isEqualTo("notLogin");
        String token = loginOperator();
        assertThat(postJson("/startTest?token=x", round("SmartPlug-S1"))).isEqualTo("noPower");
        // Without a round, getAllDevInfo answers notTest, while stopTest and downLoadNowTestResult
        // answer error.
        assertThat(get("/getAllDevInfo/1?token=" + token)).isEqualTo("notTest");
        assertThat(get("/stopTest?token=" + token)).isEqualTo("error");
        assertThat(get("/downLoadNowTestResult?token=" + token)).isEqualTo("error");

        // Each malformed start is refused with error: no gpio key, OTA without binVer, a model the
        // product list lacks, and otaType 2 naming a file not stored in binFile.
        Map<String, Object> noGpio = round("SmartPlug-S1");
        noGpio.remove("gpio");
        assertThat(postJson("/startTest?token=" + token, noGpio)).isEqualTo("error");
        Map<String, Object> otaWithoutVersion = round("SmartPlug-S1");
        otaWithoutVersion.put("ota", true);
        otaWithoutVersion.put("otaType", 1);
        assertThat(postJson("/startTest?token=" + token, otaWithoutVersion)).isEqualTo("error");
        assertThat(postJson("/startTest?token=" + token, round("NoSuchModel"))).isEqualTo("error");
        Map<String, Object> missingFile = round("SmartPlug-S1");
        missingFile.put("ota", true);
        missingFile.put("otaType", 2);
        missingFile.put("binVer", "9.9.9");
        missingFile.put("fileName", "missing.bin");
        assertThat(postJson("/startTest?token=" + token, missingFile)).isEqualTo("error");
        // None of the refused starts set isServiceWork.
        assertThat(FactoryTestApplication.isServiceWork).isFalse();

        assertThat(postJson("/startTest?token=" + token, round("SmartPlug-S1"))).isEqualTo("success");
        // A second start while a round runs is refused, and getServerStatus still shows the first
        // round's model and prodKey.
        assertThat(postJson("/startTest?token=" + token, round("SmartPlug-S2"))).isEqualTo("error");
        assertThat(map(get("/getServerStatus?token=" + token))).containsEntry("modelName", "SmartPlug-S1").containsEntry("prodKey", PLUG_KEY);
        assertThat(get("/downLoadNowTestResult?token=" + token)).isEqualTo("success");
        assertThat(get("/stopTest?token=" + token)).isEqualTo("success");
        // After stopTest the status reports modelName null.
        assertThat(map(get("/getServerStatus?token=" + token))).containsEntry("modelName", null);
    }

    @Test
    public void anUploadedFirmwareIsHandedToTheDevices() throws Exception {
        String token = loginOperator();
        byte[] firmware = "firmware 2.1.0 for the S2".getBytes();
        // The upload is stored byte for byte as binFile/<name>, relative to the working directory.
        assertThat(upload(token, "s2.bin", firmware)).isEqualTo("success");
        assertThat(Files.readAllBytes(new File("binFile/s2.bin").toPath())).isEqualTo(firmware);
        // With no round running, /downloadBinFile returns no body.
        assertThat(get("/downloadBinFile")).as("no round").isNull();

        Map<String, Object> request = round("SmartPlug-S2");
        request.put("ota", true);
        // otaType 2 serves the uploaded file named by fileName; type is compared with the binType
        // the device reports.
        request.put("otaType", 2);
        request.put("binVer", "2.1.0");
        request.put("type", "B");
        request.put("fileName", "s2.bin");
        assertThat(postJson("/startTest?token=" + token, request)).isEqualTo("success");
        // Uploads are refused while a round runs.
        assertThat(upload(token, "other.bin", firmware)).as("while a round runs").isEqualTo("error");

        // The device reports 2.0.0, not 2.1.0, so it gets the OTA block. Its md5 and size come
        // from the stored file: this 25-character ASCII string gives size 25.
        Map<String, Object> ota = (Map<String, Object>) map(get("/factoryTest/getFactoryTestInfo?devTid=D&binVer=2.0.0&binType=B&msgId=1")).get("ota");
        String md5 = DigestUtils.md5DigestAsHex(firmware);
        assertThat(ota).containsEntry("md5", md5).containsEntry("size", firmware.length).containsEntry("binVer", "2.1.0");
        // Fetching binUrl returns the uploaded bytes, with a Content-Disposition that names the
        // file by its md5 plus .bin.
        ResponseEntity<byte[]> download = http.getForEntity((String) ota.get("binUrl"), byte[].class);
        assertThat(download.getBody()).isEqualTo(firmware);
        assertThat(download.getHeaders().getFirst("Content-Disposition")).endsWith("filename=" + md5 + ".bin");
    }

    @Test
    public void uploadRefusals() {
        String token = loginOperator();
        // A wrong token gets noPower. The rest are refused with error: a name not ending in .bin,
        // the bare name bin, empty content, 10485760 bytes of content, and a name that leads out
        // of binFile.
        assertThat(upload("x", "a.bin", new byte[1])).isEqualTo("noPower");
        assertThat(upload(token, "a.txt", new byte[1])).isEqualTo("error");
        assertThat(upload(token, "bin", new byte[1])).isEqualTo("error");
        assertThat(upload(token, "a.bin", new byte[0])).isEqualTo("error");
        assertThat(upload(token, "a.bin", new byte[10 * 1024 * 1024])).isEqualTo("error");
        assertThat(upload(token, "../a.bin", new byte[1])).isEqualTo("error");
        // No refused upload wrote a.bin, either inside binFile or in the working directory.
        assertThat(new File("binFile/a.bin")).doesNotExist();
        assertThat(new File("a.bin")).doesNotExist();
    }

    @Test
    public void otaGivenInTheRequest() throws Exception {
        String token = loginOperator();
        Map<String, Object> request = round("SmartPlug-S2");
        request.put("ota", true);
        // otaType 3 takes md5, binUrl and size straight from the request, with no stored file.
        request.put("otaType", 3);
        request.put("binVer", "2.2.0");
        request.put("type", "B");
        request.put("md5", "0123456789abcdef0123456789abcdef");
        request.put("binUrl", "http://ota.devicecloud.example/s2-2.2.0.bin");
        request.put("size", 4096);
        assertThat(postJson("/startTest?token=" + token, request)).isEqualTo("success");
        // The device reports the round's own binVer 2.2.0 but binType A rather than B, and still
        // gets the OTA block built from the request.
        assertThat((Map<String, Object>) map(get("/factoryTest/getFactoryTestInfo?devTid=D&binVer=2.2.0&binType=A&msgId=1")).get("ota"))
                .as("another binType").containsEntry("binUrl", "http://ota.devicecloud.example/s2-2.2.0.bin").containsEntry("size", 4096);
    }

    @Test
    public void historyIsQueriedAndDownloaded() throws Exception {
        String token = loginOperator();
        // getHistory is a form post and answers notTest when no round runs.
        assertThat(post("/getHistory", "type", "binVer", "data", "1.0.2", "token", token)).isEqualTo("notTest");
        assertThat(postJson("/startTest?token=" + token, round("SmartPlug-S1"))).isEqualTo("success");
        postJson("/factoryTest/postTestResult", result("DEV001", PLUG_KEY, 0, emptyList()));
        postJson("/factoryTest/postTestResult", result("DEV002", PLUG_KEY, 0, singletonList("gpio")));

        // A date query takes from&to in yyyy-MM-dd. Today's range finds both results, and a range
        // in 2001 finds none.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertThat(map(post("/getHistory", "type", "date", "data", today + "&" + today, "token", token))).containsEntry("count", 2);
        assertThat(map(post("/getHistory", "type", "date", "data", "2001-01-01&2001-12-31", "token", token))).containsEntry("count", 0);
        // binVer 1.0.2 matches both results; page is an accepted optional form field.
        assertThat(map(post("/getHistory", "type", "binVer", "data", "1.0.2", "page", "1", "token", token))).containsEntry("count", 2);
        // Type modal filters by model name, and SmartPlug-S2 has no rows here. An unknown type
        // gives error.
        assertThat(map(post("/getHistory", "type", "modal", "data", "SmartPlug-S2", "token", token))).containsEntry("count", 0);
        assertThat(post("/getHistory", "type", "bogus", "data", "x", "token", token)).isEqualTo("error");

        // downLoadHistory returns CSV named after data: a header row, then one row per device with
        // devTid, model, disableFactoryTest, binVer, status and date. The split accepts either
        // CRLF or LF line ends.
        ResponseEntity<byte[]> csv = http.getForEntity("/downLoadHistory?type=modal&data=SmartPlug-S1&token=" + token, byte[].class);
        assertThat(csv.getHeaders().getFirst("Content-Disposition")).endsWith("filename=SmartPlug-S1.csv");
        String[] lines = new String(csv.getBody(), "UTF-8").split("\r?\n");
        assertThat(lines[0]).isEqualTo("设备ID,产品名,是否允许再次产测,版本号,结果,更新时间");
        assertThat(lines).hasSize(3);
        // DEV001 passed this testFlag 0 round with status 4; DEV002, with gpio failed, got 6.
        assertThat(lines[1]).isEqualTo("DEV001,SmartPlug-S1,0,1.0.2,4," + today);
        assertThat(lines[2]).startsWith("DEV002,SmartPlug-S1,0,1.0.2,6,");
        // Type now exports the current round's rows, with data left empty.
        assertThat(new String(http.getForEntity("/downLoadHistory?type=now&data=&token=" + token, byte[].class).getBody(), "UTF-8"))
                .contains("DEV001").contains("DEV002");
    }
}
