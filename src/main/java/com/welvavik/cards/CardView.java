/*
 * A card view that shows either a face or a back drawable from a GameView and turns a vertical
 * drag into a move command. One touch gesture is tracked in fields set on ACTION_DOWN. The card
 * slides by changing its bottom or top margin. On release it either snaps back or, if dragged past
 * a third of its height, asks a PrefGameView parent to move it. Cards flagged to come forward on
 * touch skip the drag, and performClick raises them instead.
 */
package com.welvavik.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.welvavik.preferance.PrefGameView;

public class CardView extends View
{
	private int cardValue = -1;
	private int mSide;
	
	public boolean mBringToFrontOnTouch = false;

	private Drawable mCardFace;
	private Drawable mCardBack;
	
	public CardView(Context context)
	{
		super(context);
	}
	
	/**
	 * The face is fetched through setCardValue and then again unconditionally, because
	 * setCardValue returns early when the value is unchanged, as it is for -1; setSide then
	 * applies the background for the default side.
	 */
	public CardView( GameView view, int cardValue )
	{
		super(view.getContext());

		setCardValue(view, cardValue );
		
		mCardFace = view.getCardFace(cardValue);
		mCardBack = view.getCardBack();
		
		setSide(mSide);
	}

	public int getCardValue()
	{
		return cardValue;
	}

	protected void setCardValue( GameView view, int newValue )
	{
		if ( cardValue == newValue )
			return;

		cardValue = newValue;
		mCardFace = view.getCardFace( cardValue );

		if(mSide == Card.CARD_FACE)
		{
			this.setBackground(mCardFace);
		}
	}

	public int getSide()
	{
		return mSide;
	}

	public void setSide(int newSide)
	{
		mSide = newSide;
		this.setBackground( (mSide == Card.CARD_BACK)? mCardBack : mCardFace );
	}

	/**
	 * Gesture state written on ACTION_DOWN and read by later MOVE and UP events: the starting raw
	 * Y, the drag threshold, the half-width of the snap band, the direction, and the margins to
	 * restore.
	 */
	private float touchY;
	private int moveDistance;
	private int direction;
	private int anchor;
	public static final int MOVE_UNKNOWN =0;
	public static final int MOVE_UP = 1;
	public static final int MOVE_DOWN = 2;
	private int topMargin;
	private int bottomMargin;
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if ( mBringToFrontOnTouch )
			return performClick();

		if ( !isEnabled() )
			return false;

		ViewGroup.LayoutParams params = this.getLayoutParams();
		if ( !(params instanceof RelativeLayout.LayoutParams) )
			return false;
		
		RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams) params;
		
		// Raw screen Y is used because the view itself moves as its margins change, which would
		// skew view-relative coordinates.
		float motionY = event.getRawY();
		boolean performClick = false;
	 	
	 	switch(event.getAction())
	 	{
 		    case MotionEvent.ACTION_DOWN:	    		
	    		touchY = motionY;
	    		
	    		// A card held by its bottom margin drags upward and one held by its top margin
	    		// drags downward; with both margins zero, the move events are refused.
	    		if(clp.bottomMargin !=0)
	    		direction = MOVE_UP;
	    		else if(clp.topMargin !=0)
	    		direction = MOVE_DOWN;
	    		else
	    		direction=MOVE_UNKNOWN;
	    		
	    		topMargin = clp.topMargin;
	    		bottomMargin = clp.bottomMargin;
	    		moveDistance = this.getHeight()/3;
	    		anchor = this.getHeight()/10;
	    		
			break;
	 	    case MotionEvent.ACTION_UP:
		    	
	 	    	switch(direction){
	 	    		
	 	    	case MOVE_UP:
	 	    		int newBottomMargin = clp.bottomMargin;
	 	    		
	 	    		// The release counts only when the margin is strictly beyond original plus
	 	    		// moveDistance, so a card resting in the snap band returns; with a height of
	 	    		// 90 the drag must exceed 39 pixels.
	 	    		if(newBottomMargin > (bottomMargin+moveDistance))
	 	    		{
	 	    			performClick = true;
		            }
	 	    		else
	 	    		{
	 	    			clp.bottomMargin= bottomMargin;
	 					this.requestLayout();
	 	    		}
	 	    		break;
	 	    	case MOVE_DOWN:
	 	    		int newTopMargin = clp.topMargin;
		    		
	 	    		if(newTopMargin > (topMargin+moveDistance)){
		    			performClick = true;
		            }
		    		else{
		    			clp.topMargin = topMargin;
						this.requestLayout();
		    		}
	 	    		break;
	 	    	}
	 	    	
	 		    		
	 		break;
	 	   case MotionEvent.ACTION_MOVE:
		    	
		    	switch (direction)
		    	{
		    	case MOVE_UNKNOWN:
		    		return false;
		    	case MOVE_UP:
		    		
		    		if(motionY < touchY)
		    		{
		    			// Within anchor of moveDistance the margin snaps to exactly moveDistance:
		    			// with a height of 90, moveDistance is 30 and anchor is 9, so any drag
		    			// from 21 to 39 pixels gives original plus 30.
		    			if(motionY > touchY - moveDistance + anchor
		    				|| motionY < touchY - moveDistance - anchor)
		    			{
		    				clp.bottomMargin = (bottomMargin) + (int)(touchY - motionY);
		    			}
		    			else
		    			{	//в зоне привязки карта фиксируется на расстоянии moveDistance
		    				clp.bottomMargin = bottomMargin + moveDistance;
		    			}
					}
		    		else
		    		{
		    			clp.bottomMargin = bottomMargin;
		    		}
		    		
			    	break;
		    	case MOVE_DOWN:
		    		
		    		if(motionY > touchY)
			    		{
			    			if(motionY < touchY + moveDistance - anchor
			    				|| motionY > touchY + moveDistance + anchor)
			    			{
			    				clp.topMargin = (topMargin) +(int)( motionY-touchY);
			    			}
			    			else
			    			{	//в зоне привязки карта фиксируется на расстоянии moveDistance
			    				clp.topMargin = topMargin + moveDistance;
			    			}
						}
			    		else
			    		{
			    			clp.topMargin = topMargin;
			    		
			    		}
		    		break;
		    	}
		    	
	 	    	this.requestLayout();
	 	    	break;
	 	}
	 	
	 	if ( performClick )
	 	{
	 		ViewParent parent = getParent();
	 		
	 		if ( parent instanceof PrefGameView )
	 		{
	 			((PrefGameView)parent).commandCardMove(this);
	 		}
	 	}
	 	
	 	return true;
	}

	@Override
	public boolean performClick()
	{
		super.performClick();

		if ( mBringToFrontOnTouch )
			this.bringToFront();

		return true;
	}
}
