/*
 * A TextView whose background is a filled rounded-rectangle ShapeDrawable. The radius and colour
 * are kept in fields, so either setter can rebuild or recolour that shape.
 */
package com.welvavik.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings({"UnusedMethods", "deprecation"})
public class RoundedTextView extends TextView {

	private float mRadius = 0;
	private int bgColor = Color.BLACK;

	public RoundedTextView(Context context) {
		super(context);
	}

	public RoundedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	public void setRadius(float radius) {
		mRadius = radius;
		// RoundRectShape takes an x and a y radius for each of the four corners, hence eight equal
		// values. The null inset gives a solid shape.
		float[] outerRadius = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
		ShapeDrawable backgroundShape = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
		backgroundShape.getPaint().setColor(bgColor);
		setBackground(backgroundShape);
	}

	public int getBackgroundColor() {
		return bgColor;
	}

	@Override
	public void setBackgroundColor(int color) {
		if (bgColor==color){
			return;
		}
		bgColor = color;
		Drawable drawable = getBackground();
		// If the background has been replaced by something other than a ShapeDrawable, setRadius
		// rebuilds the shape first, so the cast below holds.
		if (!(drawable instanceof ShapeDrawable)) {
			setRadius(mRadius);
			drawable = getBackground();
		}
		((ShapeDrawable) drawable).getPaint().setColor(bgColor);
		invalidate();
	}
}
