/*
 * Passes a bare "command issued" signal through a private SharedPreferences file.
 * Sender.notifyCommand writes a new integer under a key named by a string resource. Each Receiver
 * registered on that file hears the change through its preference listener and forwards the stored
 * number to its CommandListener. A Receiver delivers nothing until registerReceiver has been
 * called, and it stops once unregisterReceiver removes its listener.
 */
package com.belnebex.imglivewp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * IPC
 */
@SuppressWarnings("WeakerAccess")
public class CommandNotify {

    private static final String TAG = "command-notify";
    private static final boolean DEBUG = false;

    /**
     * Sender and Receiver both open the file through this method, so they always share the same
     * file name and mode.
     */
    private static SharedPreferences getCommandNotificationPreferences(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.res_prefs_command_notification_name),
                Context.MODE_PRIVATE);
    }

    public static class Receiver {

        private final String mPrefKey;
        private CommandListener mCommandListener;

        /**
         * Kept in a field because SharedPreferences holds its change listeners only weakly; a
         * listener created inline at registration could be collected and stop firing.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangedListener;

        public Receiver(Context context) {

            mPrefKey = context.getString(R.string.res_pref_key_command_seq);
            mPrefChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    onCommandNotificationPrefsChanged(sharedPreferences, key);
                }
            };
        }

        public void registerReceiver(Context context, CommandListener commandListener) {
            mCommandListener = commandListener;
            getCommandNotificationPreferences(context)
                    .registerOnSharedPreferenceChangeListener(mPrefChangedListener);
        }

        public void unregisterReceiver(Context context) {
            getCommandNotificationPreferences(context)
                    .unregisterOnSharedPreferenceChangeListener(mPrefChangedListener);
        }

        private void onCommandNotificationPrefsChanged(SharedPreferences prefs, String key) {

            // Changes to any other entry in the same file are ignored.
            if (!TextUtils.equals(mPrefKey, key)) {
                return;
            }

            // Reads -1 if the entry has been removed.
            int commandSeq = prefs.getInt(key, -1);
            // A change before registerReceiver, or after a null listener was passed, is dropped.
            if (mCommandListener != null) {
                mCommandListener.onCommandReceived(commandSeq);
            }
        }
    }

    public interface CommandListener {
        void onCommandReceived(int commandSeq);
    }

    public static class Sender {

        /**
         * Holds only the last number this process wrote; notifyCommand recomputes it from the
         * stored value on each call.
         */
        private static int commandSeq = 0;

        private Sender() {
        }

        @SuppressLint("CommitPrefEdits")
        public static void notifyCommand(Context context) {
            SharedPreferences prefs = getCommandNotificationPreferences(context);
            String key = context.getString(R.string.res_pref_key_command_seq);

            // One past the stored value, so the entry changes even when an earlier process left a
            // value that this one's count would repeat; rewriting an equal value would not notify.
            commandSeq = prefs.getInt(key, 0) + 1;
            // commit writes synchronously, so the new value is stored by the time this method
            // returns.
            prefs.edit().putInt(key, commandSeq).commit();
        }
    }
}
