/*
 * Draws a background drawable scaled to fit inside the view with its aspect ratio kept, centred
 * with black bars on the spare sides. On each size change it computes the scale and offset and
 * renders the drawable once into a bitmap. onDraw then draws that bitmap, and the getters let
 * other code map drawable coordinates onto the screen.
 */
package com.welvavik.preferance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.welvavik.cards.GameView;

public abstract class BgView extends View {
    private Bitmap bg_bmp;
    private float ratio;
    private int bg_left, bg_top, bg_width, bg_height;

    protected abstract Drawable getDrawableBg();

    public BgView(Context context) {
        super (context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setLayoutParams(GameView.FillParentLayoutParams);
    }

    public float getRatio() { return ratio;	}
    public int getBgLeft() { return bg_left; }
    public int getBgTop() { return bg_top; }
    public int getBgWidth() { return bg_width; }
    public int getBgHeight() { return bg_height; }

    /**
     * Maps a coordinate in the drawable's intrinsic pixels to view pixels; with ratio 1.35 and
     * bg_left 0, x = 100 becomes 135.
     */
    int getScaleableX(final int x){ return Math.round(ratio * x) + bg_left; }
    int getScaleableY(final int y){ return Math.round(ratio * y) + bg_top; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        final Drawable drawable = getDrawableBg();

        // The drawable needs a positive intrinsic width and height for the aspect ratio below to
        // make sense.
        final int intrinsic_w = drawable.getIntrinsicWidth();
        final int intrinsic_h = drawable.getIntrinsicHeight();

        final float corrected = (float) intrinsic_w / intrinsic_h;

        final float screen = (float) w / h;

        // Example: an 800x480 drawable (1.667) in a 1080x1920 view (0.5625) is relatively wider,
        // so ratio is 1.35, height is round(1080/1.667) = 648 and top is (1920-648)/2 = 636.
        if (corrected > screen) {
            ratio = w / (float) intrinsic_w;
            bg_left = 0;
            bg_width = w;
            bg_height = Math.round(bg_width / corrected);
            bg_top = (h - bg_height) / 2;
        } else {
            ratio = h / (float) intrinsic_h;
            bg_top = 0;
            bg_height = h;
            bg_width = Math.round(bg_height * corrected);
            bg_left = (w - bg_width) / 2;
        }

        bg_bmp = DrawableToBitmap(drawable, bg_width, bg_height);
    }

    private static Bitmap DrawableToBitmap (final Drawable src,  int destWidth, int destHeight){
        Bitmap result = Bitmap.createBitmap (destWidth, destHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas (result);
        src.setBounds(0, 0, destWidth, destHeight);
        src.draw(canvas);

        return result;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // bg_bmp is set only by onSizeChanged, so drawing relies on a size pass having run first.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bg_bmp, bg_left, bg_top, null);
    }
}
