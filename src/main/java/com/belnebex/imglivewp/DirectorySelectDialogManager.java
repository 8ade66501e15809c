/*
 * Shows a dialog for browsing directories that lists subdirectories and image files (by
 * extension), then reports the chosen directory or a cancel to a listener. createDialog builds the
 * ListView, adapter and history list and must run before initialize, which puts a start directory
 * in the history and fills the list. The last entry of mHistory is always the directory on screen.
 * Item clicks push a directory, the Back key pops one, and refresh rebuilds the title and rows
 * from the last entry.
 */
package com.belnebex.imglivewp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Show directory/file select dialog.
 */
public class DirectorySelectDialogManager implements AdapterView.OnItemClickListener, View.OnKeyListener {

	public interface OnDirectorySelectListner {
		void onDirectorySelect(File file);
		void onCancel();
	}

	/**
	 * Lowercase extensions without the dot; the filter lowercases each name before comparing, so
	 * "PHOTO.JPG" matches "jpg".
	 */
	final static List<String> DISPLAY_FILE_EXTENSIONS;

	static {
		final List<String> exts = new LinkedList<String>();
		exts.add("jpg");
		exts.add("jpeg");
		exts.add("png");
		exts.add("gif");
		DISPLAY_FILE_EXTENSIONS = Collections.unmodifiableList(exts);
	}

	/**
	 * Uses plain String.compareTo, so sorting is case-sensitive ("Zoo" sorts before "apple"), and
	 * directories and files are mixed in one order.
	 */
	final static Comparator<File> FILE_NAME_COMPARATOR = new Comparator<File>() {

		@Override
		public int compare(File lhs, File rhs) {
			return lhs.getName().compareTo(rhs.getName());
		}
	};

	/**
	 * Accepts every directory, and any file whose text after the last dot is a listed extension; a
	 * name with no dot is rejected, and "a.tar.png" yields "png" and is kept.
	 */
	private final static FileFilter DIR_OR_NAME_FILE_FILTER = new FileFilter() {

		@Override
		public boolean accept(File file) {
			boolean result;
			if (file.isDirectory()) {
				result = true;
			} else {
				final int point = file.getName().lastIndexOf('.');
				if (point < 0) {
					result = false;
				} else {
					final String ext = file.getName().substring(point + 1).toLowerCase(Locale.US);
					result = DISPLAY_FILE_EXTENSIONS.contains(ext);
				}
			}
			return result;
		}
	};

	private Activity mActivity;
	protected OnDirectorySelectListner mOnDirectorySelectListener;

	public DirectorySelectDialogManager setOnDirectorySelectListner(OnDirectorySelectListner listener) {
		mOnDirectorySelectListener = listener;
		return this;
	}

	private ListView mLvDirectories;
	private List<File> mFiles;
	private FileArrayAdapter mAdapter;
	/**
	 * Navigation stack whose last element is the shown directory; going up to the parent also
	 * pushes, so Back retraces the visited path instead of climbing.
	 */
	protected LinkedList<File> mHistory;
	private AlertDialog mDialog;

	/**
	 * CTOR.
	 *
	 * @param context for create dialog. Typically it's an activity object.
	 * @param listener user action result listener.
	 */
	public DirectorySelectDialogManager(Activity context, OnDirectorySelectListner listener) {
		super();
		this.mActivity = context;
		this.mOnDirectorySelectListener = listener;
	}

	/**
	 * 実際のダイアログを作成する。
	 *
	 * @return created dialog object.
	 */
	public AlertDialog createDialog() {
		mLvDirectories = new ListView(mActivity);
		mFiles = new ArrayList<File>();
		mAdapter = new FileArrayAdapter(mActivity, R.layout.directory_dialog_item, mFiles);
		mHistory = new LinkedList<File>();
		mLvDirectories.setAdapter(mAdapter);
		mLvDirectories.setOnItemClickListener(this);
		mLvDirectories.setOnKeyListener(this);
		// The placeholder title is replaced by refresh with the current absolute path.
		mDialog = new AlertDialog.Builder(mActivity)
			.setTitle("dummy")
			.setView(mLvDirectories)
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override public void onClick(final DialogInterface dialog, int which) {
					mOnDirectorySelectListener.onCancel();
					dialog.cancel();
				}
			})
			.setPositiveButton(R.string.msg_dlg_select_dir_here, new DialogInterface.OnClickListener() {

				@Override public void onClick(final DialogInterface dialog, int which) {
					// Reports the directory being listed, i.e. the last history entry, not a
					// clicked row; initialize must have added an entry first.
					mOnDirectorySelectListener.onDirectorySelect(mHistory.getLast());
				}
			})
			.create();
		return mDialog;
	}

	/**
	 * インスタンスの初期化を行う。
	 *
	 * createDialog()を呼び出した後に、このメソッドを呼び出すこと。
	 *
	 * @param startPath first directory path. If path is directory, set to start directory.
	 *  If path is file, select parent directory, If start directory is invalid, use Environment.getExternalStorageDirectory
	 */
	public void initialize(String startPath) {
		// Null or empty path, or one that does not exist, falls back to external storage; a file
		// becomes its parent, and a parentless relative name gives null and also falls back.
		File dir = TextUtils.isEmpty(startPath) ? null : new File(startPath);
		if (dir != null) {
			if (!dir.exists()) {
				dir = null;
			} else if (!dir.isDirectory()) {
				dir = dir.getParentFile();
			}
		}
		if (dir == null) {
			dir = Environment.getExternalStorageDirectory();
		}

		// Clearing makes initialize reusable; pressing Back on this single entry empties the stack
		// and cancels the dialog.
		mHistory.clear();
		mHistory.add(dir);
		refresh();
	}

	/**
	 * Update ListView.
	 * Current path as HISTORY.LAST.
	 */
	private void refresh() {
		final File currentDir = mHistory.getLast();
		mDialog.setTitle(currentDir.getAbsolutePath());
		mAdapter.clear();
		// A ".." row sits at position 0 whenever a parent exists; onItemClick depends on that
		// position.
		if (currentDir.getParentFile() != null) {
			mAdapter.add(new File(currentDir, ".."));
		}
		// listFiles returns null for an unreadable directory, leaving only the ".." row.
		final File[] files = currentDir.listFiles(DIR_OR_NAME_FILE_FILTER);
		if (files != null) {
			Arrays.sort(files, FILE_NAME_COMPARATOR);
			for (final File file : files) {
				mAdapter.add(file);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final File file = (File) parent.getItemAtPosition(position);
		final File currentDir = mHistory.getLast();
		// Position 0 means ".." only when a parent exists, the same test refresh uses to add that
		// row.
		if (currentDir.getParentFile() != null && position == 0) {
			mHistory.add(currentDir.getParentFile());
		} else if (!file.isDirectory()) {
			return ;
		} else {
			mHistory.add(file);
		}
		refresh();
	}

	// This class handles some keys for ListView.
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acts only on Back key-up and consumes it; other events return false so the list handles
		// them.
		if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_BACK == keyCode) {
			mHistory.removeLast();
			if (mHistory.isEmpty()) {
				mOnDirectorySelectListener.onCancel();
				mDialog.dismiss();
			} else {
				refresh();
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * ListViewに設定するアダプタ。
	 */
	private static class FileArrayAdapter extends ArrayAdapter<File> {

		/**
		 * Row layout; it must contain a TextView with id tvDirectoryName.
		 */
		private int resourceId;

		public FileArrayAdapter(Context context, int resource, List<File> objects) {
			super(context, resource, objects);
			resourceId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final File item = getItem(position);
			View itemView = (convertView != null) ? convertView :
				((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resourceId, null);
			final TextView tv = (TextView) itemView.findViewById(R.id.tvDirectoryName);
			// ".." is shown as "../", and directories get a trailing slash, e.g. "DCIM/".
			if (item.getName().equalsIgnoreCase("..")) {
				tv.setText("../");
			} else {
				String name = item.getName();
				if (item.isDirectory()) name += "/";
				tv.setText(name);
			}
			return itemView;
		}
	}
}
