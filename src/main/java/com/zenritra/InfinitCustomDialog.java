/*
 * Builds a one-button alert whose layout and views are looked up by resource name at run time, so
 * they come from the host app's package. The Builder creates the dialog up front and each setter
 * writes straight into its views, so create only hands back that same instance.
 */
package com.zenritra;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * The SDK's alert: a title, a message and one button, over the layout zenritra_custom_dialog.
 */
public class InfinitCustomDialog extends Dialog {

	public InfinitCustomDialog(Context context) {
		super(context);
		// Must come before setContentView, because the platform refuses window features once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(context.getResources().getIdentifier("zenritra_custom_dialog", "layout", context.getPackageName()));
	}

	private TextView view(String name) {
		return (TextView) findViewById(getContext().getResources().getIdentifier(name, "id", getContext().getPackageName()));
	}

	public static class Builder {

		private final InfinitCustomDialog dialog;

		public Builder(Context context) {
			dialog = new InfinitCustomDialog(context);
		}

		public Builder setTitle(String title) {
			dialog.view("zenritra_dialog_title").setText(title);
			return this;
		}

		public Builder setMessage(String message) {
			dialog.view("zenritra_dialog_message").setText(message);
			return this;
		}

		public Builder setPositiveButton(String text, final DialogInterface.OnClickListener listener) {
			TextView button = dialog.view("zenritra_dialog_button");
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes the dialog itself, so the listener can dismiss it.
					listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			return this;
		}

		public InfinitCustomDialog create() {
			return dialog;
		}
	}
}
