/*
 * Contract for checking a device's access code and returning a response.
 */
package me.welvelor.service;

import me.welvelor.utils.Response;

public interface JudgeIsFactoryRouterService {
    Response isDevice(String devTid, int msgId, String code);
}
