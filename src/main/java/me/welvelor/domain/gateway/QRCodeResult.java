/*
 * Outcomes of issuing a QR code; GatewayTestInfo starts each instance at NORMAL.
 */
package me.welvelor.domain.gateway;

public enum QRCodeResult {
	NORMAL, REPEAT, NONEXISTENCE, FAILURE, WRITE_ERROR;
}
