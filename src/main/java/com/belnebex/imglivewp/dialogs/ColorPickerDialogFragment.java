/*
 * Wraps the imported ColorPickerDialog in a DialogFragment. show stores the starting colour in the
 * arguments, makes the caller the target fragment and shows the dialog under the given tag.
 * onCreateDialog builds the picker from that colour and passes each colour it reports, together
 * with the fragment's tag, to the target.
 */
package com.belnebex.imglivewp.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import dronjo.products.dronjonail.ColorPickerDialog;

/**
 * Colour picker dialog whose confirmed colour goes to the fragment that opened it, with the tag it
 * was opened with.
 */
public class ColorPickerDialogFragment extends DialogFragment {

	private static final String ARG_COLOR = "color";

	public static ColorPickerDialogFragment show(Fragment parent, String tag, int color) {
		Bundle args = new Bundle();
		args.putInt(ARG_COLOR, color);
		ColorPickerDialogFragment f = new ColorPickerDialogFragment();
		f.setArguments(args);
		// The target is cast to ColorSelectedCallback when a colour is reported, so the parent
		// must implement that interface.
		f.setTargetFragment(parent, 0);
		f.show(parent.getFragmentManager(), tag);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new ColorPickerDialog(getActivity(), new ColorPickerDialog.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				((ColorSelectedCallback) getTargetFragment()).colorSelected(color, getTag());
			}
		}, getArguments().getInt(ARG_COLOR));
	}

	/**
	 * The tag argument lets one parent tell several colour dialogs apart.
	 */
	public interface ColorSelectedCallback {
		void colorSelected(int color, String tag);
	}
}
