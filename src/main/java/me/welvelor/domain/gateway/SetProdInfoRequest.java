/*
 * Request subtype whose params field carries a DevPriKey alongside the inherited id and action.
 */
package me.welvelor.domain.gateway;

import lombok.Data;

@Data
public class SetProdInfoRequest extends Request {
	private DevPriKey params;
}
