/*
 * Response subtype that declares no fields or behaviour of its own.
 */
package me.welvelor.domain.gateway;

public class GetProdInfoResponse extends Response {
}
