package me.welvelor.service;

import java.util.Map;

import me.welvelor.domain.DeviceStatus;
import me.welvelor.domain.ProductInfo;
import me.welvelor.utils.Response;
import me.welvelor.vo.GetTestResultRequest;
import me.welvelor.vo.StartTestRequest;

/**
 * Service for factory-test devices: gives out test or OTA info, records progress and results, and
 * loads product definitions.
 */
public interface DeviceTestService {
    /**
     * 获取厂测信息
     * @param devTid
     * @param binVer
     * @param binType
     * @param msgId
     * @return
     */

    Response getTestInfo(String devTid, String binVer, String binType, int msgId);

    /**
     * 获取测试报告
     * @param getTestResultRequest 报告信息
     * @return
     */
    Response getResult(GetTestResultRequest getTestResultRequest);

    /**
     * 更新产测信息
     * @param deviceStatus 设备信息
     * @param status 设备状态，仅在设备信息中的状态为0时使用
     */
    void updateDevInfo(DeviceStatus deviceStatus, int status);

    /**
     * Returns products keyed as in jsonMap, each with its protocol fetched using token; null if
     * any step fails.
     */
    Map<String, ProductInfo> getFactoryInfo(Map<String, Object> jsonMap, String token);

    /**
     * 开始下一轮测试
     * @param startTestRequest
     * @return
     */
    boolean startTest(StartTestRequest startTestRequest);
}
