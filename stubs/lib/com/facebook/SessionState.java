// Stand-in for the Facebook SDK's SessionState: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's OPENED_TOKEN_UPDATED state.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
