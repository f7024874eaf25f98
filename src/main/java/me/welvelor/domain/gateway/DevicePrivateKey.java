/*
 * Lombok data holder for one device's keys, batch and serial, and its gateway test result.
 */
package me.welvelor.domain.gateway;

import lombok.Data;

@Data
public class DevicePrivateKey {
	private String batch;

	private Integer serial;

	private String prodKey;

	private String devTid;

	private String devPriKey;

	/**
	 * 绑定秘钥
*/
	private String bindKey;

	private GatewayTestResult result;

	private Integer code;
}
