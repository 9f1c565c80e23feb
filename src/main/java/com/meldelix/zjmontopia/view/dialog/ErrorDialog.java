/*
 * A title-less dialog built on R.layout.dialog_error. The two setters write into its txtTitle and
 * txtMessage views, so they work as soon as the constructor returns.
 */
package com.meldelix.zjmontopia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.meldelix.zjmontopia.R;

/**
 * Shows an error's title and message with the btnReload button, whose click the caller sets.
 */
public class ErrorDialog extends Dialog {
	public ErrorDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_error);
	}

	public void setErrorTitle(String title) {
		((TextView) findViewById(R.id.txtTitle)).setText(title);
	}

	public void setErrorMessage(String message) {
		((TextView) findViewById(R.id.txtMessage)).setText(message);
	}
}
