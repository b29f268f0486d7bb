// Stand-in for the NumberPicker widget's preference: a dialog with a NumberPicker over the range
// given by startRange and endRange, keeping the chosen number as an int.
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a NumberPicker dialog over the styled range (default 0 to 100) and, on a confirmed choice
 * the change listener accepts, stores the number as an int preference.
 */
public class NumberPickerPreference extends DialogPreference {
    private final int mStartRange;
    private final int mEndRange;
    private int mValue;
    private NumberPicker mPicker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        mStartRange = a.getInt(R.styleable.NumberPickerPreference_startRange, 0);
        mEndRange = a.getInt(R.styleable.NumberPickerPreference_endRange, 100);
        a.recycle();
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new NumberPicker(getContext());
        mPicker.setRange(mStartRange, mEndRange);
        mPicker.setCurrent(mValue);
        return mPicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult && callChangeListener(mPicker.getCurrent())) {
            mValue = mPicker.getCurrent();
            persistInt(mValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, mStartRange);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        mValue = restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue;
        if (!restoreValue)
            persistInt(mValue);
    }
}
