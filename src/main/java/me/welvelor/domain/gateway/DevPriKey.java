/*
 * Serializable holder for a device's prodKey, devTid and devPriKey, with Lombok-generated
 * accessors.
 */
package me.welvelor.domain.gateway;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class DevPriKey implements Serializable {

	private String prodKey;

	private String devTid;

	private String devPriKey;

	/**
	 * Copies only these three fields; batch, serial, bindKey, result and code are dropped.
	 */
	public DevPriKey(DevicePrivateKey devicePrivateKey) {
		this.prodKey = devicePrivateKey.getProdKey();
		this.devPriKey = devicePrivateKey.getDevPriKey();
		this.devTid = devicePrivateKey.getDevTid();
	}
}
