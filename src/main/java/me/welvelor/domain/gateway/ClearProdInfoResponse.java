/*
 * Response subtype with no fields of its own, whose instances all compare equal to one another.
 */
package me.welvelor.domain.gateway;

public class ClearProdInfoResponse extends Response {


	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ClearProdInfoResponse)) {
			return false;
		}
		final ClearProdInfoResponse other = (ClearProdInfoResponse) o;
		// Asking the other side to confirm keeps equality symmetric if a subclass narrows
		// canEqual.
		if (!other.canEqual(this)) {
			return false;
		}
		return true;
	}

	@Override
	protected boolean canEqual(final Object other) {
		return other instanceof ClearProdInfoResponse;
	}

	@Override
	public int hashCode() {
		// A constant hash fits equals, which treats any two instances as equal.
		return 1;
	}

	@Override
	public String toString() {
		return "ClearProdInfoResponse()";
	}
}
