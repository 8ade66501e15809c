/*
 * Replacement for the outside colour picker dialog (stubs/), written from how the app calls it:
 * three labelled sliders set red, green and blue, a sample shows the colour, and OK reports it
 * through the listener and closes the dialog. Back or cancel closes it without a report.
 */
package dronjo.products.dronjonail;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The three sliders, each ranging from 0 to 255, hold the only colour state: every slider change
 * repaints the sample from getColor, and OK hands that same value to the listener given at
 * construction.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final OnColorChangedListener mListener;
    private final SeekBar[] mBars = new SeekBar[3];
    private final View mSample;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        mSample = new View(context);
        root.addView(mSample, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
        String[] labels = {"Red", "Green", "Blue"};
        for (int i = 0; i < mBars.length; i++) {
            TextView label = new TextView(context);
            label.setText(labels[i]);
            root.addView(label);
            mBars[i] = new SeekBar(context);
            mBars[i].setMax(255);
            mBars[i].setOnSeekBarChangeListener(this);
            root.addView(mBars[i], new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.colorChanged(getColor());
                dismiss();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
        initialize(initialColor);
    }

    /**
     * Sets the sliders and the sample to the given colour.
     */
    public void initialize(int color) {
        mBars[0].setProgress(Color.red(color));
        mBars[1].setProgress(Color.green(color));
        mBars[2].setProgress(Color.blue(color));
        mSample.setBackgroundColor(getColor());
    }

    private int getColor() {
        return Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mSample.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
