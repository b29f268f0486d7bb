/*
 * Draws the main menu over a background drawable and turns taps on its text labels into dialog
 * requests on the hosting Activity. On each size change, initMenu rebuilds the label table from
 * resource arrays at the current scale. updateButtonsState then enables the auto-saved-game label
 * only while the auto-save file exists. onTouchEvent hit-tests the labels, keeps the pressed index
 * in touched for highlighting, and on release shows the dialog whose id is that index. onDraw
 * reads the same table, so it relies on onSizeChanged having built btnInfos.
 */
package com.welvavik.preferance;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.welvavik.util.CrashSystem;
import com.welvavik.util.FileUtil;

public class PrefMenuView extends BgView {
	/**
	 * Each constant is both a slot in btnInfos and in the resource arrays, and the dialog id
	 * handed to the Activity. Indexes 1, 6 and 7 have no name here but still take slots.
	 */
	private static final int MENU_FIRST = 0;
	public static final int MENU_NEW_GAME = MENU_FIRST;
	public static final int MENU_LOAD_AUTO_SAVED_GAME = MENU_FIRST + 2;
	public static final int MENU_LOAD_GAME = MENU_FIRST + 3;
	public static final int MENU_DELETE_GAME = MENU_FIRST + 4;
	public static final int MENU_SETTINGS = MENU_FIRST + 5;
	public static final int MENU_EXIT = MENU_FIRST + 8;
	private static final int MENU_LAST = MENU_EXIT;

	private static final int mHeaderTextSize = 32;
	private static final int mMenuTextSize = 15;

	private int prev_touched = -1;
	private int touched = -1;
	private String mHeaderText;
	private MenuButtonInfo[] btnInfos;

	private final Paint mPaint;

	public PrefMenuView(Context context) {
		super(context);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setTypeface(Typeface.SERIF);
		mPaint.setShadowLayer(1.0f, 2.0f, 1.0f, 0x80FFFFFF);
	}

	@Override
	protected Drawable getDrawableBg() {
		return getResources().getDrawable(R.drawable.bg_menu);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		initMenu();
		updateButtonsState();
	}

	private void initMenu() {
		Resources resources = getResources();
		mHeaderText = resources.getString(R.string.app_name).toUpperCase();
		// MENU_LAST + 1 gives 9 slots, so menu_buttons and menu_visibles need at least 9 entries
		// and menu_coordinates at least 18.
		btnInfos = new MenuButtonInfo[MENU_LAST + 1];
		String[] btnTexts = resources.getStringArray(R.array.menu_buttons);
		int[] btnCoordinates = resources.getIntArray(R.array.menu_coordinates);
		int[] btnVisibilities = resources.getIntArray(R.array.menu_visibles);

		// The text size is set before the loop because each MenuButtonInfo measures its width and
		// height with mPaint.
		mPaint.setTextSize(mMenuTextSize * getRatio());
		for (int i = MENU_FIRST; i <= MENU_LAST; i++) {
			if (btnVisibilities[i] != 0) {
				// координаты кнопки i хранятся парами (x, y)
				btnInfos[i] = new MenuButtonInfo(btnTexts[i],
						btnCoordinates[i * 2], btnCoordinates[i * 2 + 1]);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		updateButtonsState();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		updateButtonsState();
	}

	public void updateButtonsState() {
		// Returns early when the view is unattached or hidden, when initMenu has not run, or when
		// the auto-save label is hidden. It is called on attach, on visibility change and on size
		// change, so whichever of these comes last does the work.
		if (getParent() == null || getVisibility() != View.VISIBLE
				|| btnInfos == null || btnInfos[MENU_LOAD_AUTO_SAVED_GAME] == null) {
			return;
		}

		boolean enable = FileUtil
				.fileExists(getContext(), FileUtil.STORAGE_PRIVATE, PrefGameView.XML_AUTO_SAVED, PrefGameView.XML_EXT);
		if (btnInfos[PrefMenuView.MENU_LOAD_AUTO_SAVED_GAME] != null
				&& btnInfos[MENU_LOAD_AUTO_SAVED_GAME].enabled != enable) {
			btnInfos[MENU_LOAD_AUTO_SAVED_GAME].enabled = enable;
			invalidate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((Activity) getContext()).showDialog(MENU_EXIT);
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Reset on every event, so moving off all labels or releasing clears the highlight.
		touched = -1;
		for (int i = MENU_FIRST; i <= MENU_LAST; i++) {
			// The break means that if hit areas overlap, the lowest index wins.
			if (btnInfos[i] != null && btnInfos[i].enabled && btnInfos[i].InTouch(x, y)) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					CrashSystem.logD("\"" + btnInfos[i].text
							+ "\" button clicked");

					if (i == MENU_LOAD_GAME || i == MENU_DELETE_GAME) // Для того
																		// чтобы
																		// диалоги
																		// всегда
																		// создавались
																		// новые.
						((Activity) getContext()).removeDialog(i);
					((Activity) getContext()).showDialog(i);
				} else {
					touched = i;
				}
				break;
			}
		}
		if (touched != prev_touched) {
			prev_touched = touched;
			invalidate();
		}
		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mPaint.setTextSize(mHeaderTextSize * getRatio());
		mPaint.setColor(0xFFC6C19B);
		// The header is centred on scaled x 388 by subtracting half its measured width. Its
		// baseline sits half a text height below scaled y 35.
		canvas.drawText(
				mHeaderText,
				getScaleableX(388)
						- (int) (mPaint.measureText(mHeaderText) / 2f),
				getScaleableY(35) + (int) (mPaint.getTextSize() / 2f), mPaint);

		mPaint.setTextSize(mMenuTextSize * getRatio());
		for (int i = MENU_FIRST; i <= MENU_LAST; i++) {
			if (btnInfos[i] != null) {
				// Disabled labels get a colour whose alpha byte is zero, so they do not show.
				mPaint.setColor(btnInfos[i].enabled ? ((touched == i) ? 0xFFF29724
						: 0xFFC6C19B) : 0x00000AAA);
				canvas.drawText(btnInfos[i].text, btnInfos[i].left, btnInfos[i].top + btnInfos[i].height, mPaint);
			}
		}
	}

	private class MenuButtonInfo {
		boolean enabled = true;
		final String text;
		final int width, height;
		final long left, top; // относительно экрана
		final int h_sens = 15; // амплитуда чувствительности по вертикали

		MenuButtonInfo(String text, int x, int y) {
			this.text = text;
			width = (int) mPaint.measureText(text);
			height = (int) mPaint.getTextSize();
			// x and y are the label centre, so left and top come from half the measured size, e.g.
			// scaled x 400 and width 120 give left 340.
			left = getScaleableX(x) - width / 2L;
			top = getScaleableY(y) - height / 2L;
		}

		boolean InTouch(float x, float y) {
			boolean x1 = x >= left;
			boolean x2 = x <= left + width;
			boolean y1 = y >= (top - h_sens);
			// Example: top 100 and height 20 accept y from 85 to 135, while x must lie exactly
			// within left to left + width.
			boolean y2 = y <= (top + height + h_sens);
			return x1 & x2 & y1 & y2;
		}
	}
}
