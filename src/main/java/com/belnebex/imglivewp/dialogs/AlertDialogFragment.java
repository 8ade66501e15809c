package com.belnebex.imglivewp.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Dialog fragment that builds an AlertDialog from the arguments a Decorator has set. Subclasses
 * give a custom view through getAlertDialogView and receive buttons and list picks in onClick.
 */
public class AlertDialogFragment extends DialogFragment {

	private static final String TAG = "alert-dialog";

	private static final String ARG_TITLE = "title";
	private static final String ARG_CANCELABLE = "cancelable";
	private static final String ARG_POSITIVE_TEXT = "positive_text";
	private static final String ARG_NEGATIVE_TEXT = "negative_text";
	private static final String ARG_ITEMS = "items";
	private static final String ARG_CHOICE_MODE = "choice_mode";
	private static final String ARG_CHECKED_ITEM = "checked_item";

	/** The list rows, or null when the dialog has no list. */
	protected ArrayList<LabelValueItem> items;
	/** The row last picked, or the checked row until one is picked; -1 for none. */
	protected int whichItem = -1;

	/**
	 * Collects the dialog's settings in an arguments Bundle. A text id of 0 means the default OK or
	 * Cancel label; a button never set is not shown.
	 */
	public static class Decorator {
		private final Bundle mArgs = new Bundle();

		public Decorator setTitle(int titleResId) {
			mArgs.putInt(ARG_TITLE, titleResId);
			return this;
		}

		public Decorator setCancelable(boolean cancelable) {
			mArgs.putBoolean(ARG_CANCELABLE, cancelable);
			return this;
		}

		public Decorator setPositiveText(int textResId) {
			mArgs.putInt(ARG_POSITIVE_TEXT, textResId);
			return this;
		}

		public Decorator setNegativeText(int textResId) {
			mArgs.putInt(ARG_NEGATIVE_TEXT, textResId);
			return this;
		}

		public Decorator setLabelValueItems(ArrayList<LabelValueItem> items) {
			mArgs.putSerializable(ARG_ITEMS, items);
			return this;
		}

		public Decorator setChoiceMode(int choiceMode) {
			mArgs.putInt(ARG_CHOICE_MODE, choiceMode);
			return this;
		}

		public Decorator setCheckedItem(int checkedItem) {
			mArgs.putInt(ARG_CHECKED_ITEM, checkedItem);
			return this;
		}

		public Bundle args() {
			return mArgs;
		}

		public AlertDialogFragment decorate(AlertDialogFragment fragment) {
			fragment.setArguments(mArgs);
			return fragment;
		}
	}

	public void show(FragmentManager manager) {
		show(manager, TAG);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialogFragment.this.onClick(dialog, which);
			}
		};

		if (args.getInt(ARG_TITLE) != 0) {
			builder.setTitle(args.getInt(ARG_TITLE));
		}
		setCancelable(args.getBoolean(ARG_CANCELABLE, true));
		if (args.containsKey(ARG_POSITIVE_TEXT)) {
			int textResId = args.getInt(ARG_POSITIVE_TEXT);
			builder.setPositiveButton(textResId != 0 ? textResId : android.R.string.ok, listener);
		}
		if (args.containsKey(ARG_NEGATIVE_TEXT)) {
			int textResId = args.getInt(ARG_NEGATIVE_TEXT);
			builder.setNegativeButton(textResId != 0 ? textResId : android.R.string.cancel, listener);
		}

		items = (ArrayList<LabelValueItem>) args.getSerializable(ARG_ITEMS);
		if (items != null) {
			String[] labels = new String[items.size()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = items.get(i).label;
			}
			whichItem = args.getInt(ARG_CHECKED_ITEM, -1);
			// A picked row reaches onClick as which == 0, with whichItem set to the row, so that
			// it can't be taken for a button.
			DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					whichItem = which;
					AlertDialogFragment.this.onClick(dialog, 0);
				}
			};
			if (args.getInt(ARG_CHOICE_MODE) == ListView.CHOICE_MODE_SINGLE) {
				builder.setSingleChoiceItems(labels, whichItem, itemListener);
			} else {
				builder.setItems(labels, itemListener);
			}
		}

		View view = getAlertDialogView();
		if (view != null) {
			builder.setView(view);
		}
		return builder.create();
	}

	/**
	 * The dialog's custom view, or null for none.
	 */
	protected View getAlertDialogView() {
		return null;
	}

	/**
	 * A button (DialogInterface.BUTTON_*) or, as 0, a list row picked. Buttons dismiss the dialog
	 * themselves.
	 */
	protected void onClick(DialogInterface dialog, int which) {
	}
}
