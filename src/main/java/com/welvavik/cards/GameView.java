/*
 * Card-table layout that prepares card images and extended layout parameters for card views. The
 * constructor draws the back drawable into a bitmap with rounded corners. It keeps the face sheet
 * drawable, split into a grid with SUIT_SIZE columns and one row per suit. Each getCardFace call
 * crops one cell into a fresh rounded bitmap. The nested LayoutParams turns rule rows into
 * RelativeLayout rules and margins, and it can offset margins by half the parent's size.
 */
package com.welvavik.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvavik.preferance.PrefGameLogicBase;

public abstract class GameView extends RelativeLayout
{

    private static final int CARD_BORDER_COLOR = 0xfff0f0d0;
    private static final int CLOSED_CARD_SPACING = 25;
    private static final int OPENED_CARD_SPACING = 32;

	protected int mClosedCardSpacing = CLOSED_CARD_SPACING;
	protected int mOpenedCardSpacing = OPENED_CARD_SPACING;
	
	/**
	 * Card size comes from the back image's intrinsic size, and CardListView also uses it as each
	 * card's layout size.
	 */
	protected int mCardHeight;
	protected int mCardWidth;

	private int mFaceWidth;
    private int mFaceHeight;
	private Drawable mCardBack;
	private Drawable mCardFaces;

	public GameView( Context context, int backResourseId, int facesResourseId )
	{
		super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);

        setLayoutParams( FillParentLayoutParams );

        setKeepScreenOn(true);

        Resources res = getResources();

        mCardBack = res.getDrawable(backResourseId);
        mCardWidth = mCardBack.getIntrinsicWidth();
	    mCardHeight = mCardBack.getIntrinsicHeight();
		
		// The back is redrawn into its own bitmap so that roundCard can cut its corners; the
		// rounded bitmap then replaces the original drawable.
		Bitmap newImage = Bitmap.createBitmap( mCardWidth, mCardHeight, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( newImage );
		
		mCardBack.setBounds( 0, 0, mCardWidth, mCardHeight );
		mCardBack.draw(canvas);
        roundCard(canvas);
		
		mCardBack = new BitmapDrawable( res, newImage);
		
		mCardFaces = res.getDrawable( facesResourseId );
		
		mFaceWidth = mCardFaces.getIntrinsicWidth();
	    mFaceHeight = mCardFaces.getIntrinsicHeight();
		mCardFaces.setBounds(0, 0, mFaceWidth, mFaceHeight);
		
		// Face cell size: the sheet width is divided by SUIT_SIZE columns and its height by one
		// row per entry of mSuits.
		mFaceWidth = mFaceWidth / PrefGameLogicBase.SUIT_SIZE;
		mFaceHeight = mFaceHeight / PrefGameLogicBase.mSuits.length;
	}
	
	public int getCardWidth()
	{
		return mCardWidth;
	}
	
	public int getCardHeight()
	{
		return mCardHeight;
	}
	
	public Drawable getCardBack()
	{
		return mCardBack;
	}
	
	public Drawable getCardFace( int cardValue )
	{
		// Values outside the full deck give null, and no bitmap is made.
		if ( cardValue  < 0 || cardValue >= PrefGameLogicBase.FULL_DECK_SIZE )
			return null;

		Bitmap newImage = Bitmap.createBitmap( mFaceWidth, mFaceHeight,
											   Bitmap.Config.ARGB_8888 );
		Canvas faceCanvas = new Canvas( newImage );
		faceCanvas.save();
		// Shifting the canvas moves the wanted cell to its origin, so only that cell falls inside
		// the cell-sized bitmap; if SUIT_SIZE were 8, value 10 would take column 2 and row 1.
		faceCanvas.translate(-(cardValue%PrefGameLogicBase.SUIT_SIZE)*mFaceWidth, -(float)(cardValue/PrefGameLogicBase.SUIT_SIZE)*mFaceHeight);
		mCardFaces.draw(faceCanvas);
		faceCanvas.restore();

        roundCard(faceCanvas);

		return new BitmapDrawable(getResources(), newImage);
	}

    private void roundCard(Canvas canvas)
    {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // The radius is min(w, h) divided by a tenth of h: for a 100 by 150 card it is 100 / 15,
        // about 6.7.
        float cornerRadius = Math.min(w, h)/( h / 10f );

        Bitmap roundBitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
        Canvas c = new Canvas( roundBitmap );

        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        RectF rect = new RectF( 0, 0, w, h );
        c.drawRoundRect( rect, cornerRadius, cornerRadius, paint );

        Paint clipPaint = new Paint();
        // DST_IN keeps the canvas pixels only where the rounded-rectangle mask is opaque, so the
        // corners outside it turn transparent; the same rect is then stroked as a border.
        clipPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );
        canvas.drawBitmap( roundBitmap, 0, 0, clipPaint );

        paint.setStyle( Paint.Style.STROKE );
        paint.setColor( CARD_BORDER_COLOR );
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

    }




    /**
     * Rule codes for the int[][] constructor are negative so that they stay apart from
     * RelativeLayout's own verb constants, which are zero or more.
     */
    public static final int LAYOUT_WIDTH = -1;
	public static final int LAYOUT_HEIGHT	 = -2;
	public static final int LAYOUT_LEFT_MARGIN = -3;
	public static final int LAYOUT_TOP_MARGIN = -4;
	public static final int LAYOUT_RIGHT_MARGIN = -5;
	public static final int LAYOUT_BOTTOM_MARGIN = -6;
	public static final int ALIGN_PARENT_CENTER_LEFT = -7;
	public static final int ALIGN_PARENT_CENTER_TOP = -8;
	public static final int ALIGN_PARENT_CENTER_RIGHT = -9;
	public static final int ALIGN_PARENT_CENTER_BOTTOM = -10;

	public static final ViewGroup.LayoutParams FillParentLayoutParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
	
	public static class LayoutParams extends RelativeLayout.LayoutParams
	{
		/**
		 * These flags are set by the ALIGN_PARENT_CENTER_* codes; each one adds half the parent's
		 * width or height to the matching margin.
		 */
		boolean alignParentCenterLeft 		 = false;
		boolean alignParentCenterTop 		 = false;
		boolean alignParentCenterRight 		 = false;
		boolean alignParentCenterBottom 	 = false;
		
		public LayoutParams(int w, int h)
		{
			super(w, h);
		}
		
		/**
		 * Copies the margins, then each RelativeLayout rule by index, then alignWithParent, and
		 * also the center flags when the source is a GameView.LayoutParams.
		 */
		LayoutParams(MarginLayoutParams source)
		{
			super(source);
			
			if ( source instanceof RelativeLayout.LayoutParams )
			{
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) source;
				
				int[] sourceRules = rlp.getRules();
				
				for ( int rule = 0; rule < sourceRules.length; rule++ )
					super.addRule( rule, sourceRules[rule] );
				
				super.getRules();
				
				this.alignWithParent = rlp.alignWithParent;
				
				if ( source instanceof LayoutParams )
				{
					LayoutParams lp = (LayoutParams) source;
					copy_this_LayoutParams(lp);
				}
			}
		}
		
		LayoutParams(LayoutParams source)
		{
			super(source);
			copy_this_LayoutParams(source);
		}
		
		public LayoutParams(int[][] layoutRules, View parent)
		{
			super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Each row starts with its code; a later row that sets the same margin replaces the
			// earlier value.
			for ( int[] rule : layoutRules )
			{
				switch(rule[0])
				{
				case LAYOUT_WIDTH:
					super.width = rule[1];
					break;
				case LAYOUT_HEIGHT:
					super.height = rule[1];
					break;
				case LAYOUT_LEFT_MARGIN:
					super.leftMargin = rule[1];
					break;
				case LAYOUT_TOP_MARGIN:
					super.topMargin = rule[1];
					break;
				case LAYOUT_RIGHT_MARGIN:
					super.rightMargin = rule[1];
					break;
				case LAYOUT_BOTTOM_MARGIN:
					super.bottomMargin = rule[1];
					break;
				case ALIGN_PARENT_CENTER_LEFT:
					alignParentCenterLeft = true;
					break;
				case ALIGN_PARENT_CENTER_TOP:
					alignParentCenterTop = true;
					break;
				case ALIGN_PARENT_CENTER_RIGHT:
					alignParentCenterRight = true;
					break;
				case ALIGN_PARENT_CENTER_BOTTOM:
					alignParentCenterBottom = true;
					break;
				//правила привязки к виду: [правило, отступ, id вида]
				case RelativeLayout.LEFT_OF:
				case RelativeLayout.ALIGN_RIGHT:
					super.addRule(rule[0], rule[2]);
					super.rightMargin = rule[1];
					break;
				case RelativeLayout.RIGHT_OF:
				case RelativeLayout.ALIGN_LEFT:
					super.addRule(rule[0], rule[2]);
					super.leftMargin = rule[1];
					break;
				case RelativeLayout.ABOVE:
				case RelativeLayout.ALIGN_BOTTOM:
					super.addRule(rule[0], rule[2]);
					super.bottomMargin = rule[1];
					break;
				case RelativeLayout.BELOW:
				case RelativeLayout.ALIGN_TOP:
					super.addRule(rule[0], rule[2]);
					super.topMargin = rule[1];
					break;
				default:
					// Any other code is added as a plain verb, so a second entry such as the 1 in
					// [ALIGN_PARENT_LEFT, 1] is ignored; the parent-edge and centering verbs also
					// set alignWithParent.
					if ( rule[0] >= RelativeLayout.ALIGN_PARENT_LEFT && rule[0] <= RelativeLayout.ALIGN_PARENT_BOTTOM
						|| rule[0] == RelativeLayout.CENTER_IN_PARENT )
					{	//выравнивание по родителю
						alignWithParent = true;
					}
					
					super.addRule(rule[0]);
					break;
				}
			}

			// Center offsets are applied after all rows, so they add to the explicit margins: with
			// an 800 by 480 parent, ALIGN_PARENT_CENTER_TOP and a top margin of 50 give 290. A
			// parent that has not been laid out yet has size 0 and adds nothing.
			if ( parent != null )
			{
				int xO = parent.getWidth()/2;
				int yO = parent.getHeight()/2;
				
				if ( alignParentCenterLeft )
					super.leftMargin += xO;
				if ( alignParentCenterTop )
					super.topMargin += yO;
				if ( alignParentCenterRight )
					super.rightMargin += xO;
				if ( alignParentCenterBottom )
					super.bottomMargin += yO;
			}
		}
		
		private void copy_this_LayoutParams(LayoutParams source)
		{
			alignParentCenterLeft		= source.alignParentCenterLeft;
			alignParentCenterTop		= source.alignParentCenterTop;
			alignParentCenterRight		= source.alignParentCenterRight;
			alignParentCenterBottom		= source.alignParentCenterBottom;
		}
	}
}
