// Stand-in for the Facebook SDK 3 login button: a plain button. Facebook sign-in is not rebuilt
// here, so pressing it opens no session.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
    }

    /** No session opens, so the permissions are never asked for. */
    public void setReadPermissions(String... permissions) {
    }
}
