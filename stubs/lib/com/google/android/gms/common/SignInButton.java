// Stand-in for Google Play services' SignInButton: a plain button with a Google+ sign-in label;
// the screen sets its click listener.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lacks the library's setSize and setColorScheme.
		if (getText().length() == 0)
			setText("Google+");
	}
}
