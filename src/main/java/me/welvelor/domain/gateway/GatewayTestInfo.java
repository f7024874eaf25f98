/*
 * Mutable gateway test state: the burn-in flag, device private keys, QR code result and cloud
 * session flag.
 */
package me.welvelor.domain.gateway;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class GatewayTestInfo {

	// 网关烧入测试标识
	private boolean gatewayTest = false;

	// 经过网关下发的设备私钥信息
	private List<DevicePrivateKey> devicePrivateKeys = new ArrayList<>();

	// 下发二维码的信息
	private QRCodeResult qrCodeResult = QRCodeResult.NORMAL;

	// 维护和云端的连接信息
	private boolean session = false;

	public GatewayTestInfo() {
		super();
	}

	// 拷贝构造函数
	public GatewayTestInfo(GatewayTestInfo gatewayTestInfo) {
		this.gatewayTest = gatewayTestInfo.isGatewayTest();
		// The list is shared rather than duplicated, so keys added through either object show in
		// both.
		this.devicePrivateKeys = gatewayTestInfo.getDevicePrivateKeys();
		this.qrCodeResult = gatewayTestInfo.getQrCodeResult();
		this.session = gatewayTestInfo.isSession();
	}
}
