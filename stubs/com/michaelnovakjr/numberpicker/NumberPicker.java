// Stand-in for the third-party NumberPicker widget, which no registry here serves: increment and
// decrement buttons above and below a text field that shows the current number, or its text when
// the range was given texts; each is as wide as the picker.
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {
    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private final Button mDecrement;
    private final Button mIncrement;
    private final EditText mText;
    private OnChangedListener mListener;
    private int mStart = 0;
    private int mEnd = 100;
    private int mCurrent = 0;
    private String[] mDisplayedValues;
    private boolean mWrap = true;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mDecrement = new Button(context);
        mDecrement.setText("-");
        // A tap moves the number by one in this stub; the widget also keeps stepping while a
        // button is held down.
        mDecrement.setOnClickListener(view -> changeCurrent(mCurrent - 1));
        mText = new EditText(context);
        mText.setId(R.id.numpicker_input);
        mText.setGravity(Gravity.CENTER);
        // The field takes no typed input in this stub, unlike the widget, where the user can type
        // a number.
        mText.setInputType(InputType.TYPE_NULL);
        mIncrement = new Button(context);
        mIncrement.setText("+");
        mIncrement.setOnClickListener(view -> changeCurrent(mCurrent + 1));
        addView(mIncrement, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mDecrement, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateView();
    }

    public void setOnChangeListener(OnChangedListener listener) {
        mListener = listener;
    }

    public void setWrap(boolean wrap) {
        mWrap = wrap;
    }

    public void setRange(int start, int end) {
        setRange(start, end, null);
    }

    public void setRange(int start, int end, String[] displayedValues) {
        mStart = start;
        mEnd = end;
        mDisplayedValues = displayedValues;
        mCurrent = Math.max(start, Math.min(end, mCurrent));
        updateView();
    }

    public void setCurrent(int current) {
        mCurrent = Math.max(mStart, Math.min(mEnd, current));
        updateView();
    }

    public int getCurrent() {
        return mCurrent;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDecrement.setEnabled(enabled);
        mIncrement.setEnabled(enabled);
        mText.setEnabled(enabled);
    }

    private void changeCurrent(int current) {
        if (current > mEnd)
            current = mWrap ? mStart : mEnd;
        else if (current < mStart)
            current = mWrap ? mEnd : mStart;
        final int previous = mCurrent;
        mCurrent = current;
        updateView();
        if (mListener != null && previous != current)
            mListener.onChanged(this, previous, current);
    }

    private void updateView() {
        final int index = mCurrent - mStart;
        mText.setText(mDisplayedValues != null && index >= 0 && index < mDisplayedValues.length
                ? mDisplayedValues[index] : Integer.toString(mCurrent));
    }
}
