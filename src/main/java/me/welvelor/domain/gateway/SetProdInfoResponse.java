/*
 * Response subtype adding a DevPriKey to the inherited id, action and code.
 */
package me.welvelor.domain.gateway;

import lombok.Data;

@Data
public class SetProdInfoResponse extends Response {
	// 网关写入的设备私钥
	private DevPriKey devPriKey;
}
