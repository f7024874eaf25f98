/*
 * Exposes the HTTP endpoints used during a factory test run. The operator starts and stops a run
 * and uploads the firmware file, each step guarded by the logged-in user's token. The endpoints
 * keyed by devTid fetch test parameters, post results and download the firmware. Whether a run is
 * active comes from the shared static isServiceWork flag. The current run's settings come from
 * FactoryTestApplication.serviceStatus, which stopTest replaces.
 */
package me.welvelor.controller.device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import me.welvelor.FactoryTestApplication;
import me.welvelor.domain.ServiceStatus;
import me.welvelor.service.DeviceTestService;
import me.welvelor.service.DownloadAndUploadService;
import me.welvelor.utils.ErrorResponse;
import me.welvelor.utils.Response;
import me.welvelor.vo.GetTestResultRequest;
import me.welvelor.vo.StartTestRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class DeviceTestController {
    private Log log = LogFactory.getLog(DeviceTestController.class);
    private DeviceTestService deviceTestService;
    private DownloadAndUploadService downloadAndUploadService;

    @Autowired
    public DeviceTestController(DeviceTestService deviceTestService, DownloadAndUploadService downloadAndUploadService) {
        this.deviceTestService = deviceTestService;
        this.downloadAndUploadService = downloadAndUploadService;
    }

    @RequestMapping(value = "/factoryTest/getFactoryTestInfo", method = RequestMethod.GET)
    public Object getFactoryTestInfo(@RequestParam String devTid, @RequestParam String binVer,
                                     @RequestParam(required = false) String binType, @RequestParam int msgId, HttpServletResponse response) {
        // Test info is served only while a run is active; outside a run, or when the service
        // returns null, the caller gets an ErrorResponse.
        if (FactoryTestApplication.isServiceWork) {
            Response getFactoryTestInfoResponse = deviceTestService.getTestInfo(devTid, binVer, binType, msgId);
            if (getFactoryTestInfoResponse == null) {
                return new ErrorResponse();
            }
            return getFactoryTestInfoResponse;
        }
        return new ErrorResponse();
    }

    @RequestMapping(value = "/factoryTest/postTestResult", method = RequestMethod.POST)
    public Object postTestResult(@RequestBody GetTestResultRequest getTestResultRequest) {
        // Results go to the service without an isServiceWork check here; a null service result
        // becomes an ErrorResponse.
        Response getTestResultResponse = deviceTestService.getResult(getTestResultRequest);
        if (getTestResultResponse == null) {
            return new ErrorResponse();
        }
        return getTestResultResponse;
    }

    @RequestMapping(value = "/startTest", method = RequestMethod.POST)
    public Object startTest(@RequestBody StartTestRequest startTestRequest, @RequestParam String token) {
        // Same guard as stopTest and uploadBinFile: no stored user gives notLogin, and a token
        // that differs from the stored one gives noPower.
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }

        if (FactoryTestApplication.isServiceWork) {
            log.error("factory test is already started !");
            return "error";
        } else if (deviceTestService.startTest(startTestRequest)) {
            log.info(FactoryTestApplication.factoryInfo.getUser().getUsername() + ":start test ! modal name:" + FactoryTestApplication.serviceStatus.getModelName());
            FactoryTestApplication.OID = System.currentTimeMillis();
            return "success";
        }
        log.error("factory test start failed with unknown !");
        return "error";
    }

    @RequestMapping(value = "/stopTest", method = RequestMethod.GET)
    public Object stopTest(@RequestParam String token) {
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }

        if (!FactoryTestApplication.isServiceWork) {
            log.error("factory test is already end!");
            return "error";
        }
        // Clearing the flag and then swapping in a new ServiceStatus means later requests see no
        // active run, and the previous run's model, OTA and test cases are discarded.
        FactoryTestApplication.isServiceWork = false;
        FactoryTestApplication.serviceStatus = new ServiceStatus();
        log.info("factory test end !");
        return "success";
    }

    @RequestMapping(value = "/uploadBinFile", method = RequestMethod.POST)
    @ResponseBody
    public String uploadBinFile(@RequestParam("binFile") MultipartFile binFile, @RequestParam String token) {
        // This check also covers a null factoryInfo, which the other endpoints do not test for.
        if (FactoryTestApplication.factoryInfo == null || FactoryTestApplication.factoryInfo.getUser() == null) {
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }
        // Uploads are accepted only while no run is active, so the firmware cannot change under a
        // running test.
        if (FactoryTestApplication.isServiceWork) {
            log.error("update file failed,reason test is not start");
            return "error";
        } else if (downloadAndUploadService.uploadBinFile(binFile)) {
            return "success";
        }
        return "error";
    }

    @RequestMapping(value = "/downloadBinFile", method = RequestMethod.GET)
    public void downloadBinFile(HttpServletResponse response) {
        // Without an active run the method returns with no body written.
        if (!FactoryTestApplication.isServiceWork) {
            log.error("产测未开始");
            return;
        }
        InputStream inputStream = null;
        OutputStream toClient = null;
        try {
            // The file is looked up by the current run's file name; a null result ends the request
            // with nothing written.
            File file = downloadAndUploadService.downLoadBinFile(FactoryTestApplication.serviceStatus.getFileName());
            if (file == null) {
                log.error("文件不存在");
                return;
            }
            inputStream = new BufferedInputStream(new FileInputStream(file));
            // The whole file is held in memory and read with a single call into a buffer sized by
            // available().
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // reset clears anything already buffered before the download headers are added. The
            // attachment name is the OTA's MD5 followed by .bin, e.g. abc123.bin when the MD5 is
            // abc123.
            response.reset();
            response.addHeader("Content-Disposition", "attachment;filename=" + new String((FactoryTestApplication.serviceStatus.getOta().getMD5() + ".bin").getBytes()));
            response.addHeader("Content-Length", "" + file.length());
            toClient = new BufferedOutputStream(response.getOutputStream());
            response.setContentType("application/octet-stream;charset=utf-8");
            toClient.write(buffer);
            toClient.flush();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // Each stream is closed in its own try, so a failure closing the input does not stop
            // the output from being closed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (toClient != null) {
                    toClient.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
