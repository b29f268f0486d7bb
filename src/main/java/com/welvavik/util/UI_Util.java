/*
 * View-tree helpers plus a restyling pass for AlertDialogs before Lollipop. findViewByClass
 * searches depth-first for the first descendant of a class, and findViewByChildIndex follows a
 * path of child indexes. correctAlertDialogAPI16 walks the dialog's decor view by fixed child
 * positions to clear backgrounds, reskin the title divider and resize the buttons.
 */
package com.welvavik.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welvavik.preferance.R;

public class UI_Util {

	/**
	 * Pre-order search: each child is tested before its own subtree, and the root group itself is
	 * never tested. Returns null when nothing matches.
	 */
	public static View findViewByClass(ViewGroup viewGroup, Class<?> clazz) {
		View childView;
		ViewGroup childViewGroup;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			childView = viewGroup.getChildAt(i);
			if (clazz.isInstance(childView)) {
				return childView;
			} else {
				if (childView instanceof ViewGroup) {
					childViewGroup = (ViewGroup) childView;
					View foundView = findViewByClass(childViewGroup, clazz);
					if (foundView != null) {
						return foundView;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Each index selects a child of the previous result. For example, {0, 2} returns the third
	 * child of the first child. An index past the child count, or a step below a non-group view,
	 * returns null, and so does an empty array.
	 */
	public static View findViewByChildIndex(ViewGroup viewGroup, int[] childIndexes) {
		ViewGroup v = viewGroup;
		View foundView = null;
		for (int childIndex : childIndexes) {
			if ((v != null) && (childIndex < v.getChildCount())) {
				foundView = v.getChildAt(childIndex);
				if (foundView instanceof ViewGroup) {
					v = (ViewGroup) foundView;
				} else {
					v = null;
				}
			} else {
				return null;
			}
		}
		return foundView;
	}

	/**
	 * Коррекция внешнего вида диалогового окна производится только для API < 21.
	 * C 5.0 API по умолчанию соответствует стандарту Material Design
	 */
	public static void correctAlertDialogAPI16(Dialog dialog) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			Window dialogWindow = alertDialog.getWindow();
			if (dialogWindow == null) {
				return;
			}
			ViewGroup dialogDecorView = (ViewGroup) dialogWindow.getDecorView();
			Resources resources = dialogDecorView.getResources();
			// The casts and child positions expect the pre-Lollipop dialog nesting of decor, root,
			// container, then content panels.
			ViewGroup dialogRoot = (ViewGroup) dialogDecorView.getChildAt(0);
			dialogRoot.setBackgroundColor(Color.TRANSPARENT);

			ViewGroup dialogContainer = (ViewGroup) dialogRoot.getChildAt(0);
			dialogContainer.setBackground(resources.getDrawable(R.drawable.dialog_background_material));

			ViewGroup dialogContent = (ViewGroup) dialogContainer.getChildAt(0);
			dialogContent.setBackgroundColor(Color.TRANSPARENT);

			for (int i = 0; i < dialogContent.getChildCount(); i++) {
				View view = dialogContent.getChildAt(i);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setPadding(0, 0, 0, 0);
			}

			// The divider is looked up first by its framework id. Failing that, the last child of
			// the first panel is used, but only when its class is exactly View.
			View viewTitleTopLine = dialogContent.findViewById(resources.getIdentifier("titleDividerNoCustom", "id", "android"));
			if (viewTitleTopLine == null) {
				ViewGroup titleView = (ViewGroup) dialogContent.getChildAt(0);
				viewTitleTopLine = titleView.getChildAt(titleView.getChildCount() - 1);
				if ((viewTitleTopLine != null) && (viewTitleTopLine.getClass() != View.class)) {
					viewTitleTopLine = null; // Проверка, что мы нашли ту View, которую нужно заменить
				}
			}
			if (viewTitleTopLine != null) {
				viewTitleTopLine.setBackground(resources.getDrawable(R.drawable.horizontal_line));
			}

			// The first Button found locates the button bar. Every Button in that same parent then
			// gets the material padding, a text size in pixels and wrap-content LinearLayout
			// params.
			View view = UI_Util.findViewByClass(dialogDecorView, Button.class);
			if (view != null) {
				ViewGroup buttonParent = (ViewGroup) view.getParent();
				int buttonPaddingHoriz = resources.getDimensionPixelOffset(R.dimen.button_padding_horizontal_material);
				int buttonPaddingVert = resources.getDimensionPixelOffset(R.dimen.button_padding_vertical_material);
				float buttonTextSize = resources.getDimension(R.dimen.dialog_button_text_size);
				for (int i = 0; i < buttonParent.getChildCount(); i++) {
					view = buttonParent.getChildAt(i);
					if (view instanceof Button) {
						Button button = (Button) view;
						button.setPadding(buttonPaddingHoriz, buttonPaddingVert, buttonPaddingHoriz, buttonPaddingVert);
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
						button.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}
			}
		}
	}
}
