/*
 * Shows one horizontal row of buttons labelled from the dark_face_buttons string array. The array
 * is loaded once into a static field shared by all instances and by the static label lookup.
 */
package com.welvavik.preferance;

import android.content.Context;

import com.welvavik.cards.OrderView;

public class DarkLightView extends OrderView {

    private static String[] BTN_TEXTS;

    public DarkLightView(Context context) {
        super(context);

        createButtonsHorizontal();
     }

    /**
     * Gives a label without needing an instance; it loads the array on first use and returns an
     * empty string for positions out of range.
     */
    public static String getButtonText (Context context, int position){
        if (BTN_TEXTS == null)
            getBtnTexts(context);
        return position < 0 || position >= BTN_TEXTS.length ? "" : BTN_TEXTS[position];
    }

    private static String[] getBtnTexts(final Context context) {
        return BTN_TEXTS = context.getResources().getStringArray(R.array.dark_face_buttons);
    }

    @Override
    protected String[] getBtnTexts(){
        return BTN_TEXTS == null ? getBtnTexts(getContext()) : BTN_TEXTS;
    }
}
