/*
 * An AlertDialog with a fluent Builder that collects a title, a message and up to two buttons,
 * then applies them in create. A button is added only when its text is non-null, so a listener
 * given with null text is ignored. Non-null text with a null listener still adds a button, and
 * that button simply dismisses the dialog.
 */
package com.velririx.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 标准提示对话框
 */
public class StandardAlertDialog extends AlertDialog {

	/**
	 * Protected, so instances come from Builder.create or from a subclass.
	 */
	protected StandardAlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private CharSequence mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;
		private CharSequence mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public StandardAlertDialog create() {
			// Each call to create makes a new dialog, so one Builder can produce several.
			StandardAlertDialog dialog = new StandardAlertDialog(mContext);
			// Title and message are applied even when they are null.
			dialog.setTitle(mTitle);
			dialog.setMessage(mMessage);
			if (mPositiveText != null)
				dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
			if (mNegativeText != null)
				dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
			return dialog;
		}
	}
}
