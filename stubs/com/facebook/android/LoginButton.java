// Stand-in for the old Facebook Android SDK (not available here). Sign-in succeeds at once with a token of its own; Graph API calls go to https://graph.facebook.com, which the stand-in server answers.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final Facebook facebook, final String[] permissions) {
		setText(facebook.isSessionValid() ? "Log out" : "Log in");
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (facebook.isSessionValid()) {
					SessionEvents.onLogoutBegin();
					facebook.logout(activity);
					setText("Log in");
					SessionEvents.onLogoutFinish();
				} else {
					facebook.authorize(activity, permissions, new Facebook.DialogListener() {
						public void onComplete(Bundle values) {
							setText("Log out");
							SessionEvents.onLoginSuccess();
						}
					});
				}
			}
		});
	}
}
