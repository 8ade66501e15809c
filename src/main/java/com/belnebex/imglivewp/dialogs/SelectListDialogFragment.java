/*
 * Shows a single-choice list dialog built from an array of label strings and reports the choice to
 * the hosting activity. show builds the list items, configures them through
 * AlertDialogFragment.Decorator, stores the caller's dialog type in the fragment arguments and
 * displays the fragment. onClick reads that type back and passes it with the result to the
 * activity, which must implement ItemSelectCallback.
 */
package com.belnebex.imglivewp.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.util.ArrayList;

public class SelectListDialogFragment extends AlertDialogFragment {
	
	public static SelectListDialogFragment show(FragmentActivity parent, int dialogType, String[] labelValues, int checkedItem, int titleResId) {
		@SuppressWarnings("serial")
		ArrayList<LabelValueItem> items = LabelValueItem.createList(labelValues, new LabelValueItem.ItemCreator<String>() {

			@Override
			public LabelValueItem create(int index, String label) {
				return new LabelValueItem(index, label);
			}
			
		});
		
		AlertDialogFragment.Decorator dec = new AlertDialogFragment.Decorator();
		dec.setTitle(titleResId).setCancelable(true).setNegativeText(0);
		dec.setLabelValueItems(items).setChoiceMode(ListView.CHOICE_MODE_SINGLE).setCheckedItem(checkedItem);
		// Stored in the arguments so onClick can tell the activity which of its dialogs produced
		// the answer.
		dec.args().putInt("dialog_type", dialogType);
		
		SelectListDialogFragment f = (SelectListDialogFragment) dec.decorate(new SelectListDialogFragment());
		f.show(parent.getSupportFragmentManager());
		
		return f;
	}	
	
	/**
	 * The positive button reports a value of 0, and which == 0 reports the value of the item at
	 * whichItem. Any other button returns without calling back and without dismissing here.
	 */
	@Override
	protected void onClick(DialogInterface dialog, int which) {
		int value;
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			value = 0;
			break;
			
		case 0:
			value = items.get(whichItem).value;
			break;
			
		default:
			return;
		}
		
		((ItemSelectCallback)getActivity()).onItemSelect(which, getArguments().getInt("dialog_type"), value);
		dialog.dismiss();
	}
	
	public interface ItemSelectCallback {
		void onItemSelect(int which, int dialogType, int value);
	}
}
