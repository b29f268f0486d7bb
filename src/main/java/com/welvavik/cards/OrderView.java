/*
 * Builds a rounded, padded table panel of buttons whose labels come from a subclass-supplied
 * string array, and each button's id is its index in that array. The constructor sizes the button
 * array from getBtnTexts(). A subclass constructor then lays the buttons out in one row, or one
 * per row, through setButton. Click listeners, visibility and enabled state are all addressed by
 * that same index. createOrderView instantiates a subclass by reflection and can attach it to a
 * parent.
 */
package com.welvavik.cards;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.welvavik.preferance.R;

import java.lang.reflect.Constructor;

public abstract class OrderView extends TableLayout {

    /**
     * Lets an owner react to layout size changes, which onSizeChanged below forwards.
     */
    interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private final float mScale;
    private final int mTextSize;
    protected final String[] mBtnTexts;

    /**
     * Slots are filled lazily by setButton, so an entry stays null until a layout step creates it;
     * its length always equals mBtnTexts.length.
     */
    protected final Button[] mButtons;
    /**
     * Holds the last listener given to the all-buttons setter, so subclasses can forward clicks
     * from views that are not in mButtons.
     */
    protected View.OnClickListener mOnClickListener;
    private OnSizeChangedListener mOnSizeChangedListener;

    /**
     * Called from the OrderView constructor before subclass instance fields are assigned, so
     * implementations should rely only on static state or the Context.
     */
    protected abstract String[] getBtnTexts();

    public OrderView(Context context) {
        super(context);

        int hpad = getResources().getDimensionPixelOffset(
                R.dimen.button_padding_horizontal_material);
        int vpad = getResources().getDimensionPixelOffset(
                R.dimen.button_padding_vertical_material);
        setPadding(hpad, vpad, hpad, vpad);

        int color = getResources().getColor(
                                    R.color.game_dialog_color_background);
        float radius = getResources().getDimension(R.dimen.dialog_corner_radius);
        float radii[] = {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shape.getPaint().setColor(color);
        setBackground(shape);

        // The label count fixes the number of button slots for the view's lifetime.
        mBtnTexts = getBtnTexts();
        mButtons = new Button[mBtnTexts.length];
        // Scale is screen height over 480 px; for example, a 960 px tall display gives 2.0 and a
        // text size of 48 px.
        mScale = context.getResources().getDisplayMetrics().heightPixels / 480.f;
        mTextSize = (int)(24.f * mScale);
    }

    public void removeFromParent(){
        final ViewParent parent = getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup)parent).removeView(this);

        // Done after detaching; it drops the buttons' references to the handler and also resets
        // mOnClickListener.
        setOnButtonClickListener(null);
    }

    public float getScale (){
        return mScale;
    }

    protected void createButtonsHorizontal(){
        final TableRow trButtons = new TableRow(getContext());
        addView(trButtons);

        for (int i = 0; i < mButtons.length; ++i)
            setButton (i, trButtons, 1);
    }

    protected void createButtonsVertical(){
        for (int i = 0; i < mButtons.length; ++i){
            final TableRow trButtons = new TableRow(getContext());
            addView(trButtons);
            setButton (i, trButtons, 1);
        }
    }

    public int getButtonsLength() { return mButtons.length; }

    public String getButtonText (int position){
        // A position out of range yields an empty label rather than an exception; MarketView
        // overrides this to add the pass price.
        return position < 0 || position >= mBtnTexts.length ? "" : mBtnTexts[position];
    }

    protected Button getButton (int position){
        return position < 0 || position >= mButtons.length ? null : mButtons[position];
    }

    /**
     * Creates the button only on the first call for a slot. A later call for the same slot ignores
     * tRow and only refreshes span and text. The id set here is the slot index, which click
     * handlers use to tell buttons apart.
     */
    protected Button setButton (final int btnID, final TableRow tRow, int colSpan){
        Button btn = mButtons[btnID];
        if (btn == null){
            btn = new Button (getContext(), null, android.R.attr.buttonStyleSmall);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            tRow.addView(btn);
            mButtons[btnID] = btn;
            btn.setId(btnID);
        }

        // Span is applied only above 1; setSpan casts the layout params, which works because the
        // button was already added to a TableRow.
        if (colSpan > 1) {
            setSpan (btn, colSpan);
        }

        btn.setText(getButtonText(btnID));

        return btn;
    }

    private void setSpan(final Button btn, final int colSpan) {
        final TableRow.LayoutParams params = (TableRow.LayoutParams) btn.getLayoutParams();
        params.span = colSpan;
    }

    /**
     * Unlike the array-wide setter, this does not update mOnClickListener, and it silently ignores
     * positions out of range or not yet created.
     */
    public void setOnButtonClickListener (int position, View.OnClickListener onClickListener){
        if (position >= 0 && position < mButtons.length){
            Button btn = mButtons[position];
            if (btn != null)
                btn.setOnClickListener(onClickListener);
        }
    }

    public void setOnButtonClickListener (View.OnClickListener onClickListener){
        mOnClickListener = onClickListener;

        for (Button btn: mButtons)
            if (btn != null)
                btn.setOnClickListener(onClickListener);
    }

    /**
     * These methods index mButtons directly, so the position must be in range and its button
     * already created, or an exception is thrown.
     */
    public void hideButton (int position){
        mButtons[position].setVisibility(View.GONE);
    }

    public void showButton (int position){
        mButtons[position].setVisibility(View.VISIBLE);
    }

    protected void showButton (int position, boolean yes){
        mButtons[position].setVisibility(yes ? View.VISIBLE: View.GONE);
    }

    protected void enableButton(int position, boolean enabled) {
        final Button btn = mButtons[position];
        btn.setEnabled (enabled);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        if (mOnSizeChangedListener != null)
            mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
    }

    public void setOnSizeChangedListener(final OnSizeChangedListener onSizeChangedListener) {
        mOnSizeChangedListener = onSizeChangedListener;
    }

    /**
     * Looks up a constructor on cls that takes exactly a Context. Any failure in lookup,
     * construction or attachment is printed and yields null, so callers must check the result.
     * bringToFront keeps the new panel above siblings already in the parent.
     */
    public static OrderView createOrderView(final Class<? extends OrderView> cls,
                                          final Context context,
                                          final ViewGroup.LayoutParams lParam,
                                          final ViewGroup vParent){
        OrderView result = null;
        try {
            final Constructor<? extends OrderView> constructor = cls.getDeclaredConstructor(Context.class);
            result = constructor.newInstance(context);
            if (lParam != null)
                result.setLayoutParams(lParam);
            if (vParent != null) {
                vParent.addView(result);
                result.bringToFront();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
