/*
 * Lombok reply holding the message id, the action and a numeric result code.
 */
package me.welvelor.domain.gateway;

import lombok.Data;

@Data
public class Response {
	private int msgId;

	private String action;

	private int code;
}
