// Stand-in for the Facebook SDK's Response: what a stand-in Request answered, and its error
// (null on success).
package com.facebook;

/**
 * Holds the error only as text, with no getError or graph object as in the SDK.
 */
public class Response {

	private final String error;

	Response(String error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return "Response{error=" + error + "}";
	}
}
