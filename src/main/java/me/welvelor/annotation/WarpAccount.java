/*
 * Plain holder for the caller's identity as built by DetailAccountArgumentResolver: the principal
 * name, the pid taken from the token's isolation value, and the client type.
 */
package me.welvelor.annotation;

import me.welvelor.domain.ClientType;

public class WarpAccount {
	private String principal;
	private String pid;
	private ClientType clientType;

	public String getPrincipal() {
		return principal;
	}
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public ClientType getClientType() {
		return clientType;
	}
	public void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}
}
