/*
 * Edits a preference stored as the string "pages,from,to" through a dialog with three number
 * fields. onSetInitialValue loads or persists the string, onCreateDialogView fills the fields from
 * it, and onDialogClosed clamps the fields, then saves them if the change listener accepts. The
 * static getPageValues parses the string for the dialog and for other callers.
 */
package com.belnebex.imglivewp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class PagesDialogPreference extends DialogPreference {

	private EditText mEtPages, mEtPageFrom, mEtPageTo;
	private String mPreferenceValue = "";

	public PagesDialogPreference(Context cxt, AttributeSet attrs) {
		super(cxt, attrs);
	}

	public PagesDialogPreference(Context cxt, AttributeSet attrs, int defStyle) {
		super(cxt, attrs, defStyle);
	}


	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {

		return a.getString(index);
	}


	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

		if (restoreValue) {
			mPreferenceValue = getPersistedString(mPreferenceValue);
		} else {
			// defaultValue comes from onGetDefaultValue, which reads the XML string attribute.
			mPreferenceValue = (String)defaultValue;
			persistString(mPreferenceValue);
		}

	}


	@Override
	protected View onCreateDialogView() {

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rootView = inflater.inflate(R.layout.pages_dialog, null);

		mEtPages = (EditText)rootView.findViewById(R.id.etPages);
		mEtPageFrom = (EditText)rootView.findViewById(R.id.etPageFrom);
		mEtPageTo = (EditText)rootView.findViewById(R.id.etPageTo);

		// An empty or unset value shows as 1, 1, 1 in the fields.
		if (TextUtils.isEmpty(mPreferenceValue)) mPreferenceValue = "1,1,1";
		prefValueToView(mPreferenceValue);


		return rootView;
	}

	public int[] getPageValues() {

		return getPageValues(mPreferenceValue);

	}

	private void prefValueToView(String value) {

		int[] values = getPageValues(value);

		mEtPages.setText(Integer.toString(values[0]));
		mEtPageFrom.setText(Integer.toString(values[1]));
		mEtPageTo.setText(Integer.toString(values[2]));



	}

	public static int[] getPageValues(String value) {

		// Missing, empty or non-numeric fields stay 1, and fields after the third are ignored. For
		// example, "5,,x,9" gives [5,1,1]. Numbers are not clamped here, so "3,0,9" gives [3,0,9].
		String[] strArray = value.split(",");
		int[] values = {1, 1, 1};

		for(int i=0; i<strArray.length && i<3; i++) {
			int num = 1; //最小

			if(!TextUtils.isEmpty(strArray[i])) {
				try {
					num = Integer.parseInt(strArray[i]);
				} catch (NumberFormatException e) {

				}
			}

			values[i] = num;
		}

		return values;
	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {

			//ビュー上の値を、設定値のフォーマットに直す
			String value = viewToPrefValue();
			// When the listener returns false, the edit is dropped and the previous value stays
			// stored.
			if (callChangeListener(value)) {
				mPreferenceValue = value;
				persistString(mPreferenceValue);
			}

		}
		super.onDialogClosed(positiveResult);

	}


	private String viewToPrefValue() {
		String[] strArray = {
				mEtPages.getText().toString(),
				mEtPageFrom.getText().toString(),
				mEtPageTo.getText().toString()};
		int[] values = new int[3];

		for(int i=0; i<values.length; i++) {
			int num = 1; //最小

			if(!TextUtils.isEmpty(strArray[i])) {
				try {
					num = Integer.parseInt(strArray[i]);
				} catch (NumberFormatException e) {
				}
			}
			values[i] = num;
		}

		//1を下限とする
		values[0] = Math.max(1, values[0]);

		// from and to are kept between 1 and pages. For example, fields 4, 0 and 9 become "4,1,4".
		for(int i=1; i<=2; i++) {
			//1を下限とする
			values[i] = Math.max(1, values[i]);
			//pagesを上限とする
			values[i] = Math.min(values[0], values[i]);
		}

		return values[0] + "," + values[1]  + "," + values[2] ;
	}

}
