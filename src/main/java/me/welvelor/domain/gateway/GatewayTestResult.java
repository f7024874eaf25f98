/*
 * Possible outcomes of a gateway test.
 */
package me.welvelor.domain.gateway;

public enum GatewayTestResult {
	TESTING,    //网关测试中
	FAILURE,     //网关测试失败
	WRITEERROR,   //数据写入错误，连接不上云端
	SUCCESS,    //网关测试成功
	NO_TEST;     //未进行测试

	/**
	 * Matches by constant name, so "SUCCESS" gives SUCCESS, an unknown string gives null, and a
	 * null argument throws NullPointerException.
	 */
	public static GatewayTestResult getGatewayTestResult(String result) {
		for (GatewayTestResult gtr : GatewayTestResult.values()) {
			if (result.equals(gtr.toString())) {
				return gtr;
			}
		}
		return null;
	}
}
