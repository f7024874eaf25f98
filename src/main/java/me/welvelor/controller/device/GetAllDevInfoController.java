/*
 * Provides read endpoints over the production-test records in DataBase, scoped to the logged-in
 * user's pid. It covers paged listing by status, history search by date, firmware version or
 * model, service and factory status, and a CSV download streamed into the servlet response. Most
 * endpoints first check FactoryTestApplication.factoryInfo for a logged-in user and a matching
 * token. Several also need FactoryTestApplication.OID to be set, which is how they tell whether a
 * test has been run. Results are returned as the DataBase objects themselves, or as short status
 * strings such as "notLogin", "noPower", "notTest" and "error".
 */
package me.welvelor.controller.device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import me.welvelor.FactoryTestApplication;
import me.welvelor.db.DataBase;
import me.welvelor.utils.CSVUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GetAllDevInfoController {
    /**
     * A single static logger shared by every request handled by this controller.
     */
    private static final Log log = LogFactory.getLog(GetAllDevInfoController.class);

    /**
     * The page path segment goes through Integer.parseInt, so a non-numeric page throws
     * NumberFormatException rather than returning "error".
     */
    @RequestMapping(value = "/getAllDevInfo/{page}", method = RequestMethod.GET)
    public Object getAllDevInfo(@PathVariable String page, @RequestParam(defaultValue = "all") String status, @RequestParam String token) {
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            log.warn("get test info wrong . reaseon: not login");
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }
        // OID is only checked for null; the queries below receive the pid and page, not the OID.
        if (FactoryTestApplication.OID == null) {
            log.warn("get test info wrong . reaseon: not test");
            return "notTest";
        }
        // status defaults to "all". For example, status=fail with page "2" calls
        // queryByOIDAndPageFail(pid, 2), and an unknown value is logged and answered with "error".
        switch (status) {
            case "programing":
                return DataBase.queryByOIDAndPagePrograming(FactoryTestApplication.factoryInfo.getUser().getPid(), Integer.parseInt(page));
            case "fail":
                return DataBase.queryByOIDAndPageFail(FactoryTestApplication.factoryInfo.getUser().getPid(), Integer.parseInt(page));
            case "success":
                return DataBase.queryByOIDAndPageSuccess(FactoryTestApplication.factoryInfo.getUser().getPid(), Integer.parseInt(page));
            case "all":
                return DataBase.queryByOIDAndPage(FactoryTestApplication.factoryInfo.getUser().getPid(), Integer.parseInt(page));
            default:
                log.error("get test info failed .reason: unknown data type");
                return "error";
        }
    }

    /**
     * No login or token check; the shared factory info object is returned for serialization as it
     * stands.
     */
    @RequestMapping(value = "/getFactoryInfo", method = RequestMethod.GET)
    public Object getFactoryInfo() {
        log.info("out put factory info");
        return FactoryTestApplication.factoryInfo;
    }

    /**
     * Produces no file itself; it only reports "success" when OID is set and "error" otherwise.
     */
    @RequestMapping(value = "/downLoadNowTestResult", method = RequestMethod.GET)
    public Object downLoadNowTestResult(@RequestParam String token) {
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            log.error("download recent test result failed . reason:user not login");
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }
        if (FactoryTestApplication.OID != null) {
            return "success";
        }
        return "error";
    }

    @RequestMapping(value = "/getServerStatus", method = RequestMethod.GET)
    public Object getServerStatus(@RequestParam String token) {
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            log.error("download recent test result failed . reason:user not login");
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }
        log.info("out put service status");
        // Returns the shared service status object as it stands.
        return FactoryTestApplication.serviceStatus;
    }

    /**
     * page stays a string and is passed to DataBase unparsed, defaulting to "1"; type "modal"
     * searches by model name.
     */
    @RequestMapping(value = "/getHistory", method = RequestMethod.POST)
    public Object getHistory(@RequestParam String type, @RequestParam String data, @RequestParam(defaultValue = "1") String page,@RequestParam String token) {
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            log.error("download recent test result failed . reason:user not login");
            return "notLogin";
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return "noPower";
        }
        if (FactoryTestApplication.OID == null) {
            return "notTest";
        }
        switch (type) {
            case "date":
                return DataBase.queryByTime(data, FactoryTestApplication.factoryInfo.getUser().getPid(), page);
            case "binVer":
                return DataBase.queryByBinVer(FactoryTestApplication.factoryInfo.getUser().getPid(), data, page);
            case "modal":
                return DataBase.queryByModelName(FactoryTestApplication.factoryInfo.getUser().getPid(), data, page);
            default:
                return "error";
        }
    }

    /**
     * Writes straight to the servlet response; when the login or token check fails it returns with
     * nothing written.
     */
    @RequestMapping(value = "/downLoadHistory", method = RequestMethod.GET)
    public void downLoadHistory(@RequestParam String type, @RequestParam String data, HttpServletResponse response,@RequestParam String token) {
        if (FactoryTestApplication.factoryInfo.getUser() == null) {
            log.error("download recent test result failed . reason:user not login");
            return ;
        }
        if (!token.equals(FactoryTestApplication.factoryInfo.getUser().getToken())) {
            return ;
        }
        // Stays null for an unknown type, and in that case no file is produced.
        List<Object> historyList = null;
        switch (type) {
            case "date":
                // The search types pass page "0" instead of a caller page and take the "data"
                // entry of the returned map as the row list.
                historyList = (List<Object>)DataBase.queryByTime(data, FactoryTestApplication.factoryInfo.getUser().getPid(), "0").get("data");
                break;
            case "binVer":
                historyList = (List<Object>)DataBase.queryByBinVer(FactoryTestApplication.factoryInfo.getUser().getPid(), data, "0").get("data");
                break;
            case "modal":
                historyList = (List<Object>)DataBase.queryByModelName(FactoryTestApplication.factoryInfo.getUser().getPid(), data, "0").get("data");
                break;
            // "now" and "all" return row lists directly and, unlike the listing endpoints, do not
            // require OID.
            case "now":
                historyList = DataBase.queryByOID(FactoryTestApplication.factoryInfo.getUser().getPid());
                break;
            case "all":
                historyList = DataBase.queryALL(FactoryTestApplication.factoryInfo.getUser().getPid());
                break;
            default:
                break;
        }
        if (historyList != null) {
            try {
                // LinkedHashMap keeps insertion order, so the six columns (device ID, product
                // name, retest allowed, version, result, update time) appear as keys "1" to "6".
                LinkedHashMap<String, String> header = new LinkedHashMap<>();
                header.put("1", "设备ID");
                header.put("2", "产品名");
                header.put("3", "是否允许再次产测");
                header.put("4", "版本号");
                header.put("5", "结果");
                header.put("6", "更新时间");
                // The CSV is written under "excel/", using the current service status model name;
                // a null file means nothing is sent.
                File file = CSVUtils.createCSVFile(historyList, header, "excel/", FactoryTestApplication.serviceStatus.getModelName());
                if (file != null) {
                    InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                    // The whole file is read into one buffer whose size comes from available().
                    byte[] buffer = new byte[inputStream.available()];
                    inputStream.read(buffer);
                    inputStream.close();
                    // Resetting clears any headers and buffered output before the attachment
                    // headers are set.
                    response.reset();
                    //setting the Content-Disposition
                    response.addHeader("Content-Disposition", "attachment;filename=" + new String(file.getName().getBytes()));
                    // Content-Length comes from the file on disk, which matches the buffer that is
                    // written.
                    response.addHeader("Content-Length", "" + file.length());
                    OutputStream toClient = new BufferedOutputStream(response.getOutputStream());
                    response.setContentType("application/octet-stream;charset=utf-8");
                    toClient.write(buffer);
                    toClient.flush();
                    toClient.close();
                    // The generated file is deleted only after it has been fully written and the
                    // stream closed.
                    file.delete();
                    //删除生成的文件
                    log.info("download history info.");
                }
            } catch (Exception e) {
                // Any failure is only logged; the client receives whatever was written before the
                // exception.
                log.error(e.getMessage(), e);
            }
        }
    }

}
