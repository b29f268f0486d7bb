/*
 * A horizontal OrderView whose button labels come from the who_query_buttons array, cached once in
 * a static field shared by all instances and by getButtonText. getButtonText returns an empty
 * string for an out-of-range index.
 */
package com.welvavik.preferance;

import android.content.Context;

import com.welvavik.cards.OrderView;

public class WhoQueryView extends OrderView {
	private static String[] BTN_TEXTS;
	public WhoQueryView(Context context) {
		super(context);
		createButtonsHorizontal();
	}

	public static String getButtonText(Context context, int index) {
		if (BTN_TEXTS == null)
			getBtnTexts(context);
		return index < 0 || index >= BTN_TEXTS.length ? "" : BTN_TEXTS[index];
	}

	private static String[] getBtnTexts(Context context) {
		BTN_TEXTS = context.getResources().getStringArray(R.array.who_query_buttons);
		return BTN_TEXTS;
	}

	@Override
	protected String[] getBtnTexts() {
		return BTN_TEXTS != null ? BTN_TEXTS : getBtnTexts(getContext());
	}
}
