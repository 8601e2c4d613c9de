// Stand-in for the Facebook SDK's LoginButton: a plain button with a Facebook label; the screen
// sets its click listener and opens the Session itself.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The SDK's button switches its label with the session; this one keeps it.
		if (getText().length() == 0)
			setText("Facebook");
	}
}
