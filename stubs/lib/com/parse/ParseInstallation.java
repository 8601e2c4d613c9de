// Stand-in for Parse's ParseInstallation: the one current installation; there is no Parse server,
// so saving it sends nothing.
package com.parse;

public class ParseInstallation {

	private static ParseInstallation current;

	private ParseInstallation() {
	}

	public static synchronized ParseInstallation getCurrentInstallation() {
		if (current == null)
			current = new ParseInstallation();
		return current;
	}

	public void saveInBackground() {
		/* nothing remote to save to */
	}
}
