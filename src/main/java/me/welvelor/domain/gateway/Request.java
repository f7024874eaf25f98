/*
 * Lombok base message carrying a numeric message id and an action string.
 */
package me.welvelor.domain.gateway;

import lombok.Data;

@Data
public class Request {
	private int msgId;

	private String action;
}
