/*
 * Draws a score sheet as a View: a rounded background, a central circle showing the bullet number,
 * and grid lines splitting the area into fields per player. Each [player][field] cell is a
 * TextLines that keeps numbers as text items and flows them along straight paths that calcCoord
 * rebuilds from the view size in onSizeChanged; items added before paths exist are placed as
 * addLine adds them. Callers fill cells through addValue or setValues, read them through getValue,
 * getValues and getLast, and call calcResult to turn mountain, bullet and cross fields into totals
 * on the diagonal [i][i] cells. One shared Paint does all measuring and drawing.
 */
package com.welvavik.preferance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BulletView extends View {

    /**
     * Tags share indices with fields: the first three are cross fields that calcResult indexes by
     * player, then mountain (3), bullet (4) and previous result (5). Indices below BULLET_FIELDS
     * have text lines; the previous result is kept in mPrevResult.
     */
    public static final String[] mBulletTags = new String[] { "vist_me", "vist_west", "vist_east", "mountain", "bullet", "prev_result" };
    public static final int BULLET_TAGS = mBulletTags.length;
    public static final int PLAYER_MOUNTAIN = 3;
    public static final int PLAYER_BULLET = 4;
    public static final int PLAYER_PREV_RESULT = 5;
    public static final int BULLET_FIELDS = 5;

    private static final int DEFAULT_RADIUS = 20;
    /**
     * In dp; init scales it by display density and rounds, so 3 at density 2.0 becomes 6 px.
     */
    private static final int DEFAULT_MARGIN = 3;
    private static final int DEFAULT_COLOR = 0xFFC68642;
    private static final int DEFAULT_COLOR_FOR_LAST = 0xFF0000FF;
    private static final int DEFAULT_TOTAL_POSITIVE_COLOR = 0xFF00C000;
    private static final int DEFAULT_TOTAL_NEGATIVE_COLOR = 0xFFFF0000;
    private static final int DEFAULT_BG_COLOR = 0xF0F0F0D0;

    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;

    /**
     * Path direction of a TextLine; each TextLines gets its player index as orientation, so player
     * 0 writes left to right, player 1 top to bottom, player 2 bottom to top.
     */
    private static final int LeftToRight = 0;
    private static final int TopToBottom = 1;
    private static final int BottomToTop = 2;

    private int mTextColor;
    private int mTextColorForLast;
    private int mTotalPositiveColor;
    private int mTotalNegativeColor;
    private int mBgColor;
    private int mMargin;
    private int mBullet       = 0;
    private boolean mShowIncResult;

    private int mGridColor;
    /**
     * Indexed [player][field]; cell [i][i] is player i's total line rather than a cross field.
     */
    private TextLines[][] mTextLines;
    /**
     * mResult holds totals from the latest calcResult; mPrevResult holds the totals from before
     * the last saving call, or values restored by setValues.
     */
    private final int[]   mResult = new int[PrefGameLogicBase.PLAYERS], mPrevResult = new int[PrefGameLogicBase.PLAYERS];

    private float     mTextSize;
    private float     mRadius;
    private float     mTextSizePix;
    private boolean   mInited = false;
    private boolean   mIsFirstDeal;

    private Paint     mPaint;
    private RectF     mRectF;
    private int       w, h;
    private float     x0, y0, x1, x2, y1, y2;
    private float     x3, x4, y34, y56, x5, x6, y7;
    private float     r;

    public BulletView(Context context) {
        super(context);
        init(null);
    }

    public BulletView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BulletView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Order matters: the text appearance sets the size that the textSize attribute falls back to;
     * mTextLines is built after those setTextSize calls, which skip re-measuring while it is null;
     * mInited comes last so setRadius, reached through setBackgroundColor, skips calcCoord before
     * any size exists.
     */
    private void init(AttributeSet attrs) {
        final Context context = getContext();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        setTextAppearance(context, android.R.style.TextAppearance_Large);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BulletView);

        mTextColor = a.getColor(R.styleable.BulletView_android_textColor, DEFAULT_COLOR);
        mGridColor = a.getColor(R.styleable.BulletView_gridColor, DEFAULT_COLOR);
        mPaint.setTypeface(getTypeface(a.getString(R.styleable.BulletView_android_typeface)));
        mRadius = a.getFloat(R.styleable.BulletView_radius, DEFAULT_RADIUS);
        setTextSize(a.getFloat(R.styleable.BulletView_android_textSize, mPaint.getTextSize()));
        int bgColor = a.getColor(R.styleable.BulletView_android_background, DEFAULT_BG_COLOR);
        if (getBackground() == null) {
            setBackgroundColor(bgColor);
        } else {
            mBgColor = bgColor;
        }
        mTextColorForLast = a.getColor(R.styleable.BulletView_textColorForLast, DEFAULT_COLOR_FOR_LAST);
        mTotalPositiveColor = a.getColor(R.styleable.BulletView_totalPositiveColor, DEFAULT_TOTAL_POSITIVE_COLOR);
        mTotalNegativeColor = a.getColor(R.styleable.BulletView_totalNegativeColor, DEFAULT_TOTAL_NEGATIVE_COLOR);
        int margin = a.getInteger(R.styleable.BulletView_margin, DEFAULT_MARGIN);
        mMargin = Math.round(margin * getResources().getDisplayMetrics().density);

        mTextLines = new TextLines[PrefGameLogicBase.PLAYERS][BULLET_FIELDS];
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            for (int j = 0; j < BULLET_FIELDS; j++) {
                String bullet_str;
                // The last field gets the bullet string, so its items can carry the over-marker;
                // an empty string turns the marker off.
                bullet_str = j == BULLET_FIELDS - 1 ? String.valueOf(mBullet) : "";
                mTextLines[i][j] = new TextLines(i, bullet_str);
                mTextLines[i][j].setTotalFlag(i == j);
            }
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);

        a.recycle();

        mIsFirstDeal = true;
        mInited = true;
    }

    /**
     * Recognises "sans-serif" and "monospace"; null or any other string yields serif, replacing
     * the typeface from the text appearance.
     */
    private Typeface getTypeface(String fontFamily) {
        if (fontFamily != null) {
            if (fontFamily.equals("sans-serif")) {
                return Typeface.SANS_SERIF;
            } else if (fontFamily.equals("monospace")) {
                return Typeface.MONOSPACE;
            }
        }
        return Typeface.SERIF;
    }

    public void removeFromParent() {
        ViewParent view = getParent();
        if (view instanceof ViewGroup) {
            ((ViewGroup)view).removeView(this);
        }
    }

    public int getBullet() {
        return mBullet;
    }

    /**
     * Each bullet field re-measures and re-places its items, since which item gets the over-marker
     * depends on this text; no invalidate is issued.
     */
    public void setBullet(int bullet) {
        if (mBullet != bullet) {
            mBullet = bullet;
            for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
                mTextLines[i][BULLET_FIELDS - 1].setBullet(String.valueOf(bullet));
            }
        }
    }

    public void setShowIncResult(boolean showIncResult) {
        if (mShowIncResult != showIncResult) {
            mShowIncResult = showIncResult;
            setTextLinesIncResult();
        }
    }
    private void setTextAppearance(Context context, int resid) {
        TypedArray appearance = context.obtainStyledAttributes(resid, R.styleable.BulletView);

        int ts = appearance.getDimensionPixelSize(R.styleable.BulletView_android_textSize, 0);
        if (ts != 0) {
            setTextSize(ts);
        }

        int typefaceIndex, styleIndex;
        typefaceIndex = appearance.getInt(R.styleable.BulletView_android_typeface, -1);
        styleIndex = appearance.getInt(R.styleable.BulletView_android_textStyle, -1);

        setTypefaceByIndex(typefaceIndex, styleIndex);
        appearance.recycle();
    }

    private void setTypefaceByIndex(int typefaceIndex, int styleIndex) {
        Typeface tf = null;
        switch (typefaceIndex) {
            case SANS:
                tf = Typeface.SANS_SERIF;
                break;

            case SERIF:
                tf = Typeface.SERIF;
                break;

            case MONOSPACE:
                tf = Typeface.MONOSPACE;
                break;
        }
        setTypeface(tf, styleIndex);
    }

    /**
     * A positive style picks a typeface of that style, then fakes what the font lacks: bold via
     * fake-bold, italic via a -0.25 skew. Otherwise both fakes are cleared and tf is set as given.
     */
    private void setTypeface(Typeface tf, int style) {
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }

            mPaint.setTypeface(tf);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            // Requested bits the font lacks: style 3 (bold italic) on a font of style 1 gives 2,
            // so only the skew is applied.
            int need = style & ~typefaceStyle;
            mPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            mPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            mPaint.setFakeBoldText(false);
            mPaint.setTextSkewX(0);
            mPaint.setTypeface(tf);
        }
    }

    /**
     * Rebuilds every path from w and h. Example w 600, h 900: centre (300, 300), r 90, alpha 2,
     * text size 75, y34 615, x3 142.5, x4 457.5, y56 690, x5 105, x6 495, y7 397.5. Items are
     * kept; addLine re-places them on the new paths.
     */
    private void calcCoord() {
        // A new layout replaces the text lines of the previous one.
        for (TextLines[] playerLines : mTextLines)
            for (TextLines fieldLines : playerLines)
                fieldLines.mLinesCount = 0;
        // определим основные координаты
        // x0, y0 - координаты центра
        x0 = w / 2f;
        y0 = h / 3f;
        r = h / 10f; // радиус окружности

        // Slope of the line from a bottom corner to the centre, as rise per unit of x: at x0 it
        // has risen h - y0.
        final float alpha = (h - y0) / x0; // угол альфа = tg
        // первый столбик
        // x1, y1 - координаты пересечения поля с окружностью
        setTextSize(r * 5 / 6);
        float d = (float)Math.sqrt(x0 * x0 + (h - y0) * (h - y0));
        // x1 lies r short of the centre along that diagonal, where it meets the circle; in the
        // example d ≈ 670.8 and x1 ≈ 259.8.
        x1 = (d - r) / d * x0;
        y1 = x1 * alpha;
        // Nearer root of the diagonal meeting the corner arc of radius mRadius; with mRadius 20
        // and alpha 2: 20 * (3 - 2) / 5 = 4.
        x2 = mRadius * (alpha + 1 - (float)Math.sqrt(alpha * 2)) / (alpha * alpha + 1);
        y2 = x2 * alpha;

        // второй
        float top = h - y0 - r - mTextSizePix;
        // Puts the inner horizontal line about halfway down the room below the circle; example top
        // 435 gives floor(2.9) = 2 rows, so y34 = 390 + 75 + 150 = 615.
        int rows = (int)Math.floor(top / 2 / mTextSizePix);
        y34 = y0 + r + mTextSizePix + rows * mTextSizePix;
        x3 = (h - y34) / alpha;
        x4 = w - x3;

        // третий и четвертый
        y56 = y34 + mTextSizePix;
        x5 = (h - y56) / alpha;
        x6 = w - x5;

        // пятый
        y7 = (h + y56) / 4;

        // разместим надписи на границе поля
        // первый столбец
        TextLines textLines = mTextLines[0][0];
        // Player 0's total line: one row just below the circle, inset to the diagonals at that
        // height.
        rows = (int)(y0 + r);
        int cols = (int)((h - rows) / alpha);
        textLines.addLine(cols, rows + (int)mTextSizePix - mMargin, w - 2 * cols);

        top = y34 - y0 - r;
        // Mountain rows fill the space down to the inner box; example (225 - 75) / 75 = 2 rows,
        // each narrowed to the diagonals at its height.
        rows = Math.round((top - mTextSizePix) / mTextSizePix);
        TextLines mtXLines = mTextLines[0][PLAYER_MOUNTAIN];
        mtXLines.setLinesCount(rows);
        for (int y = 1; y <= rows; y++) {
            int iy = (int)(y0 + r + y * mTextSizePix);
            cols = (int)((h - iy) / alpha);
            mtXLines.addLine(cols, iy + (int)mTextSizePix - mMargin, w - 2*cols);
        }

        // второй столбец
        textLines = mTextLines[0][PLAYER_BULLET];
        textLines.addLine((int)x3, (int)y56 - mMargin, (int)(x4 - x3));

        // третий и четвертый
        rows = (int)((h - y56) / mTextSizePix);
        // Player 0's fields 1 and 2 share the rows below y56, left and right of the centre line.
        TextLines mt3Lines = mTextLines[0][1];
        TextLines mt4Lines = mTextLines[0][2];
        mt3Lines.setLinesCount(rows);
        mt4Lines.setLinesCount(rows);

        for (int row = 0; row < rows; row++) {
            int iy = (int)(y56 + row * mTextSizePix);
            cols = (int)((h - iy) / alpha);
            mt3Lines.addLine(cols, iy + (int)mTextSizePix - mMargin, (int)x0 - cols - mMargin);
            mt4Lines.addLine((int)x0 + mMargin, iy + (int)mTextSizePix - mMargin, (int)x0 - cols - mMargin);
        }

        // разместим надписи - перевернуть надо
        TextLines mt1Lines = mTextLines[1][1];
        // Total lines of players 1 and 2 run beside the centre line from the top to just above the
        // circle; player 2's starts at its lower end because it writes upward.
        TextLines mt2Lines = mTextLines[2][2];
        int ix = (int)(x0 - mTextSizePix + mMargin);
        int y = (int)(y0 - r - mMargin);
        mt1Lines.addLine(ix, mMargin, y - mMargin);
        mt2Lines.addLine(w - ix, y, y - mMargin);

        // Mountain columns between x3 and the centre line, one fewer than fit; example (300 -
        // 142.5) / 75 = 2.1 gives 1.
        rows = (int) ((x0 - x3) / mTextSizePix) - 1;
        TextLines mt1XLines = mTextLines[1][PLAYER_MOUNTAIN];
        TextLines mt2XLines = mTextLines[2][PLAYER_MOUNTAIN];
        mt1XLines.setLinesCount(rows);
        mt2XLines.setLinesCount(rows);
        for (int col = 0; col < rows; col++) {
            // ix is the column's distance from the centre; within r the column ends at the
            // circle's top, otherwise at the diagonal.
            ix = (int) (x0 - x3 - mTextSizePix * (rows - col));
            cols = (int) x0 - ix;
            if (ix < r) {
                y = (int) (y0 - Math.sqrt(r * r - ix * ix) - mMargin);
            } else {
                y = h - (int) (cols * alpha);
            }
            // Moves the baseline one text width into the column: glyphs rise to the right of
            // player 1's downward path and to the left of player 2's upward one.
            ix = cols - ((int)mTextSizePix - mMargin);
            mt1XLines.addLine(ix, mMargin, y - mMargin);
            mt2XLines.addLine(w - ix, y, y - mMargin);
        }

        mt1Lines = mTextLines[1][PLAYER_BULLET];
        mt2Lines = mTextLines[2][PLAYER_BULLET];
        // Sideways bullet fields sit just outside the inner box, from the top edge to the diagonal
        // at x3, which is height y34.
        cols = h - (int)(x3 * alpha);
        ix = (int)(x3 - mTextSizePix);
        mt1Lines.addLine(ix, mMargin, cols - mMargin);
        mt2Lines.addLine((int)(x4 + mTextSizePix), (int)y34, cols - mMargin);

        // третий
        rows = (int)(x5 / mTextSizePix);
        // Columns outside the outer box are split at y7: player 1's field 2 above and field 0
        // below down to the diagonal; mirrored, player 2's field 0 rises from the diagonal to y7
        // and field 1 above it.
        mt1Lines = mTextLines[1][2];
        mt2Lines = mTextLines[1][0];
        mt3Lines = mTextLines[2][0];
        mt4Lines = mTextLines[2][1];

        for (int row = 0; row < rows; row++) {
            ix = (int)x5 - (int)(row * mTextSizePix);
            cols = h - (int)(ix * alpha);
            ix = ix - ((int)mTextSizePix - mMargin);
            mt1Lines.addLine(ix, mMargin, (int)y7 - mMargin);
            mt2Lines.addLine(ix, (int)y7 + mMargin, cols - (int)y7 - mMargin);
            mt3Lines.addLine(w - ix, cols, cols - (int)y7 - mMargin);
            mt4Lines.addLine(w - ix, (int)y7 - mMargin, (int)y7 - mMargin);
        }
    }

    /**
     * Stores the new size and rebuilds the border rectangle, inset one pixel right and bottom, and
     * every text path.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mRectF = new RectF(0, 0, w - 1, h - 1);

        this.w = w;
        this.h = h;

        calcCoord();
    }

    /**
     * Rounded rectangle with all eight corner radii equal, painted in mBgColor; the layout is
     * recomputed only after init.
     */
    private void setRadius(float radius) {
        mRadius = radius;
        float[] outerR = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(mBgColor);
        setBackground(drawable);

        if (!mInited) return;
        calcCoord();
    }

    /**
     * Items are re-measured with their delimiters and re-placed. When called from calcCoord after
     * line counts are zeroed, reallocate places nothing and addLine does the placing.
     */
    private void setTextSize(float textSize) {
        if (mTextSize == textSize) return;
        mTextSize = textSize;

        mPaint.setTextSize(mTextSize);
        mTextSizePix = mPaint.getTextSize();

        if (mTextLines == null) return;
        boolean changed = false;
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            for (int f = 0; f < BULLET_FIELDS; f++) {
                TextLines textItems = mTextLines[i][f];
                if (textItems != null) {
                    for (int j = 0; j < textItems.mItemsCount; j++) {
                        final TextItem item = textItems.mItems[j];
                        item.mSize = mPaint.measureText(textItems.addDelimiter(item.mText));
                        changed = true;
                    }
                    textItems.reallocate();
                }
            }
        }
        if (changed) {
            invalidate();
        }
    }

    /**
     * A background that is not a ShapeDrawable, or none, is first replaced by the rounded one from
     * setRadius, then recoloured.
     */
    public void setBackgroundColor(int color) {
        if (mBgColor == color) return;
        mBgColor = color;

        Drawable back = getBackground();
        if (!(back instanceof ShapeDrawable)) {
            setRadius(mRadius);
            back = getBackground();
        }

        ShapeDrawable drawable = (ShapeDrawable)back;
        drawable.getPaint().setColor(mBgColor);
        invalidate();
    }

    public int getValue(int bullet, int field) {
        TextLines textLines = mTextLines[bullet][field];
        return textLines == null ? 0 : textLines.mValue;
    }

    /**
     * Appends the new running value as another item: adding 4, 2 and 3 to an empty cell shows 4,
     * 6, 9.
     */
    public void addValue(int bullet, int field, int value) {
        TextLines textLines = mTextLines[bullet][field];
        if (textLines != null) {
            textLines.setValue(textLines.mValue + value);
        }
    }

    /**
     * Joins item texts with glue, without delimiters or markers; the previous result comes from
     * mPrevResult since it has no text line.
     */
    public String getValues(int bullet, int field, String glue) {
        if (field == PLAYER_PREV_RESULT) {
            return Integer.toString(mPrevResult[bullet]);
        }
        StringBuilder sb = new StringBuilder();
        TextLines textItems = mTextLines[bullet][field];
        if (textItems != null) {
            for (int j = 0; j < textItems.mItemsCount; j++) {
                sb.append(textItems.mItems[j].mText);
                if (j < textItems.mItemsCount - 1) {
                    sb.append(glue);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Inverse of getValues: "4,6,9" with glue "," gives items 4 and 6, then value 9. The last
     * piece goes through Integer.parseInt; a previous result must be one piece, and a nonzero one
     * ends the first deal.
     */
    public void setValues(int bullet, int field, String str, String glue, boolean last) throws FileIsNotSavedGameException {
        String[] values = TextUtils.split(str, glue);
        if (field == PLAYER_PREV_RESULT) {
            if (values.length != 1) {
                throw new FileIsNotSavedGameException("Неверное значение предыдущего результата игры");
            }
            mPrevResult[bullet] = Integer.parseInt(values[0]);
            if (mPrevResult[bullet] != 0) {
                mIsFirstDeal = false;
            }
        } else {
            TextLines textLines = mTextLines[bullet][field];
            if (textLines == null) return;
            textLines.setLastFlagDefault(false);
            for (int j = 0; j < values.length; j++) {
                String value = values[j];
                if (j == values.length - 1) {
                    if (last) textLines.setLastFlagDefault(true);
                    textLines.setValue(Integer.parseInt(value));
                } else {
                    textLines.addText(value);
                }
            }
        }
    }

    /**
     * First item marked last in the cell, or an empty string when none is or the field is the
     * previous result.
     */
    public String getLast(int bullet, int field) {
        if (field < PLAYER_PREV_RESULT) {
            TextLines textLines = mTextLines[bullet][field];
            if (textLines != null) {
                for (int j = 0; j < textLines.mItemsCount; j++) {
                    if (textLines.mItems[j].last) {
                        return textLines.mItems[j].mText;
                    }
                }
            }
        }
        return "";
    }

    public void clearLastFlag() {
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            for (int f = 0; f < BULLET_FIELDS; f++) {
                TextLines textItems = mTextLines[i][f];
                if (textItems != null) {
                    textItems.clearLastFlag();
                }
            }
        }
    }

    public void setLastFlagDefault(boolean lastFlag) {
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            for (int f = 0; f < BULLET_FIELDS; f++) {
                TextLines textItems = mTextLines[i][f];
                if (textItems != null) {
                    textItems.setLastFlagDefault(lastFlag);
                }
            }
        }
    }

    /**
     * Each player's score m is (mountain + bullet - own bullet field) * 10; the result is the
     * average minus m, truncated toward zero and balanced, plus cross-field differences with the
     * next two players. Totals are written only when some result is positive; with save, old
     * results move to mPrevResult first.
     */
    public void calcResult(boolean save) {
        boolean hasBallance = false;
        int one = -1, m;
        final int[] single = new int[PrefGameLogicBase.PLAYERS];
        double total = 0;
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            m = (getValue(i, PLAYER_MOUNTAIN) + mBullet - getValue(i, PLAYER_BULLET)) * 10;
            single[i] = m;
            total += m;
        }
        total /= PrefGameLogicBase.PLAYERS;
        final int[] c = new int[2];
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            if (save) {
                mPrevResult[i] = mResult[i];
            }
            // Example: scores 0, 0, 20 average 6.67, giving 6.67, 6.67 and -13.33, truncated to 6,
            // 6, -13, which sum to -1.
            mResult[i] = new BigDecimal(total - single[i]).setScale(0, RoundingMode.DOWN).intValue();
            // Counts results whose last digit exceeds 5 by sign (c[0] negative, c[1] positive) and
            // remembers the last player without one.
            if (Math.abs(mResult[i]) % 10 > 5) {
                m = mResult[i] < 0 ? 0 : 1;
                c[m]++;
            } else {
                one = i;
            }
        }
        // Two such results of one sign move the remembered player one step toward zero: in the
        // example the 6s trigger it and -13 becomes -12, summing to 0.
        for (int cc : c) {
            if (cc == 2) {
                mResult[one] += mResult[one] < 0 ? 1 : -1;
                break;
            }
        }
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            int j = i;
            for (int k = 0; k < 2; k++) {
                // Visits the other two players, adding what i wrote against each minus what each
                // wrote against i.
                j = PrefGameLogicBase.getNextPlayer(j);
                mResult[i] += getValue(i, j) - getValue(j, i);
            }
            if (mResult[i] > 0) {
                hasBallance = true;
            }
        }
        if (hasBallance) {
            for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
                mTextLines[i][i].setValue(mResult[i]);
            }
        }
        if (mIsFirstDeal && save) {
            for (int p: mPrevResult) {
                if (p != 0) {
                    mIsFirstDeal = false;
                    break;
                }
            }
        }
        setTextLinesIncResult();
    }

    /**
     * The increment is the second item on each total line, replaced by each call and removed while
     * hidden. The total draw shows only items 0 and 1.
     */
    private void setTextLinesIncResult() {
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            // Result minus previous result: 25 after 10 shows " (+15)".
            mTextLines[i][i].setIncResult(mResult[i] - mPrevResult[i], mShowIncResult && !mIsFirstDeal);
        }
    }

    /**
     * Drawn over the background from super.draw: border and circle, the bullet number centred in
     * the circle at r*5/4, grid lines at calcCoord's points, then each cell's text at mTextSize.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        mPaint.setColor(mGridColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        canvas.drawRoundRect(mRectF, mRadius, mRadius, mPaint);
        mPaint.setStrokeWidth(2);
        canvas.drawCircle(x0, y0, r, mPaint);

        mPaint.setColor(mTextColor);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(r * 5f / 4f);
        mPaint.setTextAlign(Paint.Align.CENTER);
        String text = Integer.toString(mBullet);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float vpos = y0 - (fm.ascent + fm.descent) / 2;

        canvas.drawText(text, x0, vpos, mPaint);

        // draw values on fields
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setColor(mGridColor);
        // Diagonals from the rounded corners to the circle; y1 and y2 are heights above the
        // bottom, so they are flipped here.
        canvas.drawLine(x1, h - y1, x2, h - y2, mPaint);
        canvas.drawLine(w - x1, h - y1, w - x2, h - y2, mPaint);
        canvas.drawLine(x0, 0, x0, y0 - r, mPaint);

        canvas.drawLine(x3, 0, x3, y34, mPaint);
        canvas.drawLine(x3, y34, x4, y34, mPaint);
        canvas.drawLine(x4, 0, x4, y34, mPaint);

        canvas.drawLine(x5, 0, x5, y56, mPaint);
        canvas.drawLine(x5, y56, x6, y56, mPaint);
        canvas.drawLine(x6, 0, x6, y56, mPaint);

        canvas.drawLine(0, y7, x5, y7, mPaint);
        canvas.drawLine(x6, y7, w, y7, mPaint);

        canvas.drawLine(x0, y56, x0, h, mPaint);

        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            for (int j = 0; j < BULLET_FIELDS; j++) {
                if (mTextLines[i][j] != null) {
                    mTextLines[i][j].draw(canvas);
                }
            }
        }
    }

    private class TextItem {
        String mText;
        float mSize;
        int line = -1;
        boolean last = false;

        int index;
    }

    /**
     * Straight path of length width from the given point; from is its first item (-1 when none),
     * occupied the summed integer widths of its items.
     */
    private class TextLine {
        final int width;
        int from = -1;
        int occupied = 0;
        final Path path;

        TextLine(int x, int y, int w, int orientation) {
            width = w;
            path = new Path();
            path.moveTo(x, y);
            switch (orientation) {
                case LeftToRight:
                    path.lineTo(x + w, y);
                    break;

                case TopToBottom:
                    path.lineTo(x, y + w);
                    break;

                case BottomToTop:
                    path.lineTo(x, y - w);
                    break;
            }
        }
    }

    private class TextLines {
        private TextItem[] mItems;
        private TextLine[] mLines;

        private int mItemsCount = 0;
        private int mLine = 0;
        private int mLinesCount = 0;
        private int mValue = 0;
        private int mIncValue = 0;
        private boolean mIsTotal = false;
        private boolean mLastFlag = false;

        private static final int INIT_COUNT = 8;
        private static final String csBulletOver = ">>>";
        private static final String csPoints = "...";
        private static final char csDelimiter = '.';
        private final int mOrientation;
        private String mBullet;

        TextLines(int orientation, String aBullet) {
            mOrientation = orientation;
            mBullet = aBullet;
            mItems = new TextItem[INIT_COUNT];
        }

        void setLinesCount(int linesCount) {
            if (mLinesCount == 0) {
                mLines = new TextLine[linesCount];
            } else {
                growLines(linesCount - mLines.length);
            }
        }

        void setBullet(String bullet) {
            if (!mBullet.equals(bullet)) {
                mBullet = bullet;
                // A non-empty bullet ends total status, so the line delimits and wraps like an
                // ordinary one.
                if (!bullet.isEmpty()) mIsTotal = false;
                // The ">>>" suffix follows the bullet, so every width is measured again.
                for (int j = 0; j < mItemsCount; j++)
                    mItems[j].mSize = mPaint.measureText(addDelimiter(mItems[j].mText));
                reallocate();
            }
        }

        void setTotalFlag(boolean isTotal) {
            mIsTotal = isTotal;
            if (isTotal) {
                setBullet("");
                mLastFlag = false;
            }
        }

        void setLastFlagDefault(boolean lastFlag) {
            if (!mIsTotal) {
                mLastFlag = lastFlag;
            }
        }

        void clearLastFlag() {
            if (mItemsCount > 0) {
                mItems[mItemsCount - 1].last = false;
            }
        }

        /**
         * Ordinary items get '.', and an item equal to a non-empty bullet also gets '>>>': with
         * bullet "10", "10" gives "10.>>>" and "7" gives "7."; total lines get nothing.
         */
        private String addDelimiter(final String text) {
            return text + (mIsTotal ? "" : (csDelimiter + (mBullet.isEmpty() ? "" : text.equals(mBullet) ? csBulletOver : "")));
        }

        /**
         * Measures with the delimiter, copies the current last flag and, when lines exist, places
         * the item from mLine on.
         */
        private void addText(String text) {
            if (mItemsCount == mItems.length) {
                growItems();
            }
            TextItem item = new TextItem();
            item.mText = text;
            item.mSize = mPaint.measureText(addDelimiter(text));
            item.index = mItemsCount;
            item.last = mLastFlag;
            mItems[mItemsCount++] = item;

            // размещаем на поле
            if (mLinesCount != 0) {
                allocate(item);
            }
        }

        void addLine(int x, int y, int w) {
            if (mLines == null || mLinesCount >= mLines.length) {
                growLines(1);
            }
            mLines[mLinesCount++] = new TextLine(x, y, w, mOrientation);
            if (mLines[0].from != 0 && mItemsCount > 0) {
                reallocate();
            }
        }

        private void reallocate() {
            mLine = 0;
            for (int i = 0; i < mLinesCount; i++) {
                mLines[i].from = -1;
                mLines[i].occupied = 0;
            }
            if (mLinesCount > 0 && mItemsCount > 0) {
                allocate(mItems[0]);
            }
        }

        private void allocate(TextItem item) {
            TextLine textLine = mLines[mLine];
            while (true) {
                if (mIsTotal || textLine.occupied + item.mSize < textLine.width) {
                    if (textLine.occupied == 0) {
                        textLine.from = item.index;
                    }
                    textLine.occupied += (int) item.mSize;
                    // пометим, что уже записали это значение
                    item.line = mLine;
                    if (item.index >= mItemsCount - 1) {
                        // записали все значения
                        return;
                    }
                    item = mItems[item.index + 1];
                } else if (mLine < mLinesCount - 1) {
                    // не влезло - переходим на следующую линию
                    textLine = mLines[++mLine];
                } else {
                    break;
                }
            }
            // места не хватило и на последней линии: записываем туда все оставшиеся значения
            while (true) {
                if (textLine.occupied == 0) {
                    textLine.from = item.index;
                }
                textLine.occupied += (int) item.mSize;
                item.line = mLine;
                if (item.index >= mItemsCount - 1) {
                    break;
                }
                item = mItems[item.index + 1];
            }
            // переполненные линии разгружаем, перенося первые значения на предыдущую линию
            int line = mLine;
            while (true) {
                if (textLine.occupied <= textLine.width) {
                    // вместились - проверяем предыдущую линию
                    if (--line < 0) {
                        return;
                    }
                    textLine = mLines[line];
                    continue;
                }
                if (textLine.from + 1 == mItemsCount) {
                    // осталось единственное значение - оставляем как есть
                    return;
                }
                TextItem currItem = mItems[textLine.from++];
                textLine.occupied -= (int) currItem.mSize;
                final int prevLine = line - 1;

                currItem.line = prevLine;
                if (line > 0) {
                    mLines[prevLine].occupied += (int) currItem.mSize;
                } else if (textLine.from == 1) {
                    // на первой линии первые значения скрываются - оставляем место под точки
                    textLine.occupied += (int) mPaint.measureText(csPoints);
                }
            }
        }

        void draw(Canvas canvas) {
            if (mLinesCount <= 0) return;

            if (mIsTotal) {
                TextLine line = mLines[0];
                int notLast = 1, f = 0;
                if (line.from != f) return;
                String out = mItems[f++].mText + (mItemsCount>notLast ? mItems[f++].mText : "");
                float w = mPaint.measureText(out);
                float dx = (line.width - w) / 2;
                if (dx < 0) {
                    // Example: 80 px of text on a 60 px line draws at scale 0.75 from the line
                    // start; the scale is reset after drawing.
                    float sx = line.width / w;
                    mPaint.setTextScaleX(sx);
                    dx = 0;
                }
                mPaint.setColor(mValue >= 0 ? mTotalPositiveColor : mTotalNegativeColor);
                if (mItemsCount == 1 || (mValue >= 0 && mIncValue >= 0) || (mValue < 0 && mIncValue < 0)) {
                    canvas.drawTextOnPath(out, line.path, dx, 0, mPaint);
                } else {
                    String outAll = mItems[0].mText;
                    canvas.drawTextOnPath(outAll, line.path, dx, 0, mPaint);
                    mPaint.setColor(mIncValue >= 0 ? mTotalPositiveColor : mTotalNegativeColor);
                    canvas.drawTextOnPath(mItems[1].mText, line.path, dx + mPaint.measureText(outAll), 0, mPaint);
                }
                mPaint.setTextScaleX(1);
            } else {
                for (int l = 0; l < mLinesCount; l++) {
                    TextLine line = mLines[l];
                    int f = line.from;
                    if (f < 0) return;
                    StringBuilder sb = new StringBuilder();
                    // сгруппируем значения
                    if (l == 0 && f > 0) {
                        // для первой линии нужно показать точки, если не вывели все значения
                        sb.append(csPoints);
                    }
                    mPaint.setColor(mTextColor);
                    while (f < mItemsCount && mItems[f].line == l ) {
                        if (mItems[f].last) break;
                        sb.append(addDelimiter(mItems[f++].mText));
                    }
                    canvas.drawTextOnPath(sb.toString(), line.path, 0,0, mPaint);

                    if (f < mItemsCount && mItems[f].line == l && mItems[f].last) {
                        sb = new StringBuilder(addDelimiter(mItems[f].mText));
                        mPaint.setColor(mTextColorForLast);
                        canvas.drawTextOnPath(sb.toString(), line.path, line.occupied - mItems[f].mSize, 0, mPaint);
                    }
                }
            }
        }

        /**
         * Does nothing for total lines. Others grow by 8 while at most 8 long, by 16 up to 64,
         * then by a quarter: 8, 16, 32, 48, 64, 80, 100.
         */
        private void growItems() {
            if (mIsTotal) return;
            int size = INIT_COUNT;
            if (mItems.length > 4*16) {
                size = mItems.length/4;
            } else if (mItems.length > INIT_COUNT) {
                size = 2 * INIT_COUNT;
            }
            TextItem[] new_array = new TextItem[mItems.length + size];
            System.arraycopy(mItems, 0, new_array, 0, mItemsCount);
            mItems = new_array;
        }

        private void growLines(int size) {
            if (size < 0) return;
            if (mLinesCount == 0) {
                mLines = new TextLine[size];
            } else {
                TextLine[] new_array = new TextLine[mLines.length + size];
                System.arraycopy(mLines, 0, new_array, 0, mLinesCount);
                mLines = new_array;
            }
        }

        /**
         * Total lines drop their items first, showing the new value alone; others append it to
         * their history.
         */
        void setValue(int value) {
            if (mIsTotal) clearValues();
            mValue = value;
            addText(Integer.toString(value));
        }

        void setIncResult(int value, boolean shown) {
            if (!mIsTotal) return;
            // The value keeps at most one increment after it: the latest, and only while shown.
            if (mItemsCount > 1) {
                mItemsCount = 1;
                reallocate();
            }
            if (!shown) return;
            mIncValue = value;
            // 15 gives " (+15)", -3 gives " (-3)", 0 gives " (0)".
            String s = " (" + (value > 0 ? "+" : "") + value + ")";
            addText(s);
        }

        void clearValues() {
            mValue = mIncValue = 0;
            mItems = new TextItem[INIT_COUNT];
            mItemsCount = 0;
            mLine = 0;
            if (mLines == null) return;
            for (TextLine i : mLines) {
                i.from = -1;
                i.occupied = 0;
            }
        }
    }
}
