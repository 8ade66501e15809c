/*
 * Shows an info dialog with an OK button. It fills AlertDialogFragment's Decorator with a title
 * and cancel flag, and stores a header and body under its own argument keys. getAlertDialogView
 * then reads those back into a padded TextView, which becomes the dialog's custom view.
 */
package com.belnebex.imglivewp.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a header and a body text under a title, with an OK button.
 */
public class InfoDialogFragment extends AlertDialogFragment {

	private static final String ARG_HEADER = "header";
	private static final String ARG_BODY = "body";

	public static InfoDialogFragment show(FragmentActivity parent, int titleResId, String header, String body) {
		Decorator dec = new Decorator();
		// A positive text id of 0 still adds the button, but with the platform's default OK label.
		dec.setTitle(titleResId).setCancelable(true).setPositiveText(0);
		dec.args().putString(ARG_HEADER, header);
		dec.args().putString(ARG_BODY, body);

		InfoDialogFragment f = (InfoDialogFragment) dec.decorate(new InfoDialogFragment());
		f.show(parent.getSupportFragmentManager());
		return f;
	}

	@Override
	protected View getAlertDialogView() {
		Bundle args = getArguments();
		TextView tv = new TextView(getActivity());
		// Converts 16dp to pixels; at density 2.0 this gives 32 px of padding on every side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		tv.setPadding(padding, padding, padding, padding);
		// The header and body are joined by one blank line.
		tv.setText(args.getString(ARG_HEADER) + "\n\n" + args.getString(ARG_BODY));
		return tv;
	}
}
