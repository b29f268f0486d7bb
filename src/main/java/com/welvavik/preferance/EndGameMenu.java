/*
 * Stacks the end_game_buttons labels vertically, one button per row, loaded once into a static
 * array. The BTN_ constants are slot indices, which also become the button ids seen by click
 * handlers.
 */
package com.welvavik.preferance;

import android.content.Context;

import com.welvavik.cards.OrderView;

public class EndGameMenu extends OrderView {

    public static final int BTN_SHOW_BULLET = 0;
    public static final int BTN_MAIN_MENU = 1;
    public static final int BTN_START_GAME = 2;

    private static String[] BTN_TEXTS;

    public EndGameMenu(Context context) {
        super(context);

        createButtonsVertical();
    }

    private static String[] getBtnTexts(final Context context) {
        return BTN_TEXTS = context.getResources().getStringArray(R.array.end_game_buttons);
    }

    @Override
    protected String[] getBtnTexts(){
        return BTN_TEXTS == null ? getBtnTexts(getContext()) : BTN_TEXTS;
    }
}
