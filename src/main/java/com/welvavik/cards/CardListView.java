package com.welvavik.cards;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welvavik.util.CrashSystem;

/**
 * A row or stack of card views placed on a GameView. It draws nothing itself; its layout params
 * act as a template from which updatePosition derives each card's params.
 */
public class CardListView extends View
{
	public static final int ORIENTATION_DECK = 0;
	public static final int ORIENTATION_HORIZONTAL = 1;
	public static final int ORIENTATION_VERTICAL = 2;

	/**
	 * Number of occupied slots. mList has a fixed capacity set at construction, and elsewhere only
	 * slots below this count are read.
	 */
	private int mCurrentSize = 0;
	private CardView[] mList;
	private int mCardListId;
	private int mSide;
	private int mVisibility = GONE;
	private GameView.LayoutParams mLayoutParams;
	private int mClosedSpacing;	//расстояние между соседними картами для закрытой стороны
	private int	mOpenedSpacing;	//расстояние между соседними картами для открытой стороны
	private int mOrientation;                //ориентация расположения карт в списке

	private OnLayoutListener mOnLayoutListener;
	
	public static interface OnLayoutListener
	{
		void onLayout(boolean changed, int left, int top, int right, int bottom);
	}

	public CardListView( Context context, int cardListId, int listMaxSize )
	{
		super(context, null);
		mCardListId = cardListId;
		mList = new CardView[listMaxSize];
	}

	public CardListView(Context context,AttributeSet set)
	{
		super(context,set);
	}

	public int getCardListId()
	{
		return mCardListId;
	}
	
	public int cardCount()
	{
		return mCurrentSize;
	}

	/**
	 * Инициализация списка заданными видами карт
	 * @param list массив видов карт, его длина должна совпадать с размером списка
	 */
	public void init(CardView[] list)
	{

		// A length mismatch is logged and the call does nothing, so the previous contents and
		// count stay.
		if ( mList.length != list.length )
		{
			CrashSystem.logD("PrefGame",
					   String.format("Неверная инициализация CardListView, длинна колоды = %d",
									mList.length ) );
			return;
		}
		// After init every slot counts as occupied.
		mCurrentSize = mList.length;
		System.arraycopy( list, 0, mList, /*dstPos=*/0, mCurrentSize);
	}

	public void updateList( CardList list, CardView[] cardViewArray )
	{
		// The source list must have the same capacity as this view; otherwise nothing changes.
		if (list == null || list.length() != mList.length) {
			return;
		}
		// All slots are rewritten, including those past the card count, but getCardView and the
		// layout loops only reach the first cardCount entries.
		mCurrentSize = list.cardCount();
		for ( int i = 0;  i < list.length();  i++ )
		{
			Card card = list.getCard(i);
			// cardViewArray is indexed by card value, so it must hold a view for every value the
			// list can contain.
			CardView cardView = (card == null)? null : cardViewArray[card.getValue()];
			mList[i] = cardView;
			if ( cardView != null )
			{
				cardView.setSide( list.getSide() );
				cardView.mBringToFrontOnTouch = card.mBringToFrontOnTouch;
				cardView.setEnabled(card.mTouchSensitive);
			}
		}
	}

	public CardView getCardView(int pos)
	{
		if ( pos >= 0 && pos < mCurrentSize )
			return mList[pos];
		else
			return null;
	}

	public int getSpacing()
	{
		// The back side uses the closed spacing; any other side uses the opened spacing.
		return (mSide == Card.CARD_BACK)? mClosedSpacing : mOpenedSpacing;
	}

	@Override
	public int getVisibility()
	{
		return mVisibility;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// The base View always gets the new value, but the cards are only updated when it differs
		// from the cached one.
		super.setVisibility(visibility);
		
		if ( mVisibility == visibility )
			return;
		
		mVisibility = visibility;
		
		for ( int i = 0; i < mCurrentSize; i++ )
		{
			if ( mList[i] != null )
				mList[i].setVisibility(mVisibility);
		}
	}

	public int getSide()
	{
		return mSide;
	}

	public void setSide( int newSide )
	{
		mSide = newSide;

		for ( int i=0; i<mCurrentSize; i++ )
		{
			if ( mList[i] != null )
				mList[i].setSide(mSide);
		}

		// Spacing depends on the side, so positions are recomputed.
		updatePosition();
	}

	/**
	 * <p>Устанавливает позицию и ориентацию списка карт на игровом поле задаваемых в массиве <code>layoutRules</code></p>
	 * <p>Массив <code>layoutRules</code> состоит из наборов данных описывающих положение карты и вида:<br>
	 * 		[[codeName1, ...], [codeName2, ...], ...]<br>
	 * 		где codeName: 	LAYOUT_WIDTH, LAYOUT_HEIGHT,<br>
	 * 						LAYOUT_LEFT_MARGIN, LAYOUT_TOP_MARGIN, LAYOUT_RIGHT_MARGIN, LAYOUT_BOTTOM_MARGIN,<br>
	 * 						[ALIGN_PARENT_LEFT, ALIGN_PARENT_TOP, ALIGN_PARENT_RIGHT, ALIGN_PARENT_BOTTOM],<br>
	 * 						[ALIGN_PARENT_CENTER_LEFT, ALIGN_PARENT_CENTER_TOP, ALIGN_PARENT_CENTER_RIGHT, ALIGN_PARENT_CENTER_BOTTOM], ...<br>
	 * 		и пехвый элемент набора всегда является вышеуказанным codeName<br>
	 * 		и последующие элементы набора (не всегда могут быть) - это int-параметры<br>
	 * 	Например: 	<code>[[GameView.LAYOUT_WIDTH, 50], [GameView.LAYOUT_HEIGHT, 80], [GameView.LAYOUT_TOP_MARGIN, 50],
	 * 				[GameView.LAYOUT_LEFT_MARGIN, 100], [RelativeLayout.ALIGN_PARENT_LEFT, 1], [GameView.ALIGN_PARENT_CENTER_TOP]]</code><br>
	 * 	Дополнительно об использоровании codeName: 	<br>
	 * 		1) GameView.LAYOUT_... - задают отступы карты {LAYOUT_LEFT, LAYOUT_TOP, LAYOUT_RIGHT, LAYOUT_BOTTOM}_MARGIN
	 * 			и ее размеры {LAYOUT}_{WIDTH, HEIGHT}<br>
	 * 		2) RelativeLayout.ALIGN_PARENT_... 	- используются в карте в более обычном своем применении,
	 * 			связанном с границами игрового поля<br>
	 * 		3) GameView.ALIGN_PARENT_CENTER_... - задают центр игрового поля по соответсвующей стороне.
	 * 			Используется в данном методе для связывания отступа со сторонами игрового поля<br>
	 * 		Если codeName из групп 2 и 3 одновременно, то их действие суммируется
	 * </p>
	 * 
	 * @param gameView игровое поле данного списка карт {@link GameView}
	 * @param layoutRules массив данных описывающих положение списка
	 * @param closedSpacing расстояние между картами лежащими рубашками вверх
	 * @param openedSpacing расстояние между картами лежащими лицом вверх
	 * @param orientation {@link #ORIENTATION_DECK}, {@link #ORIENTATION_HORIZONTAL} или {@link #ORIENTATION_VERTICAL}
	 * 			ориентация списка карт
	 */
	public void setPosition(GameView gameView, int[][] layoutRules,
							int closedSpacing, int openedSpacing, int orientation )
	{
		if ( orientation < 0 || orientation > ORIENTATION_VERTICAL )
			throw new IllegalArgumentException("must be one of ORIENTATION_DECK, ORIENTATION_HORIZONTAL, ORIENTATION_VERTICAL");
		
		mClosedSpacing = closedSpacing;
		mOpenedSpacing = openedSpacing;
		mOrientation = orientation;
		
		// Must run before updatePosition, which returns early while no template params exist.
		createLayoutParams(gameView, layoutRules);
		updatePosition();
	}

	/**
	 * Устанавливает позицию и ориентацию списка карт на игровом поле задаваемых в {@link GameView.LayoutParams}
	 * @param layoutParams параметры расположения списка
	 * @see #setPosition(GameView, int[][], int, int, int)
	 */
	public void setPosition( GameView.LayoutParams layoutParams )
	{
		mLayoutParams = layoutParams;
		setLayoutParams(mLayoutParams);
		// Deck orientation gives every card identical params, so the cards overlap exactly.
		mOrientation = ORIENTATION_DECK;
		this.updatePosition();
	}

	private void createLayoutParams(GameView gameView, int[][] params)
	{
		GameView.LayoutParams p = new GameView.LayoutParams(params, gameView);
		// The card size from the game view replaces any LAYOUT_WIDTH or LAYOUT_HEIGHT given in the
		// rules.
		p.width = gameView.getCardWidth();
		p.height = gameView.getCardHeight();
		
		mLayoutParams = p;
		setLayoutParams(mLayoutParams);
	}
	
	public void setOnLayoutListener( OnLayoutListener listener )
	{
		mOnLayoutListener = listener;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if ( mOnLayoutListener != null ) {
			mOnLayoutListener.onLayout(changed, left, top, right, bottom);
		}
	}

	public void updatePosition()
	{
		if ( mLayoutParams == null )
			return;

		int spacing = getSpacing();

		for ( int i=0; i<mCurrentSize; i++ )
		{
			CardView card = mList[i];
			card.setVisibility(mVisibility);

			GameView.LayoutParams cardParams;
			// The RelativeLayout.LayoutParams copy constructor exists only from API 19. On earlier
			// versions the MarginLayoutParams path copies the rules by hand.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				cardParams = new GameView.LayoutParams(mLayoutParams);
			else
				cardParams= new GameView.LayoutParams((ViewGroup.MarginLayoutParams) mLayoutParams);

			int[] rules = cardParams.getRules();

			switch ( mOrientation )
			{
				case ORIENTATION_DECK:
				{
					break;
				}
				case ORIENTATION_HORIZONTAL:
				{	//при выравнивании по правому краю карты раскладываются от правого края, иначе вправо от левого
					// A nonzero right margin on its own also counts as right alignment. Example
					// with 3 cards and spacing 32: right margins grow by 64, 32 and 0 from first
					// to last; otherwise left margins grow by 0, 32 and 64.
					if ( (cardParams.alignParentCenterRight || rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0) || cardParams.rightMargin != 0 )
						cardParams.rightMargin += (mCurrentSize-i-1)*spacing;
					else
						cardParams.leftMargin += i*spacing;
					break;
				}
				case ORIENTATION_VERTICAL:
				{	//при выравнивании по нижнему краю карты раскладываются от нижнего края, иначе вниз от верхнего
					if ( (cardParams.alignParentCenterBottom || rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0) || cardParams.bottomMargin != 0 )
						cardParams.bottomMargin += (mCurrentSize-i-1)*spacing;
					else
						cardParams.topMargin += i*spacing;
					break;
				}
			}
			card.setLayoutParams( cardParams );
			// Called in list order, so each later card is drawn over the earlier ones.
			card.bringToFront();
		}
	}
	
	public int getFirstCardLeft()
	{
		// With no cards the view's own edges are returned.
		return ( mCurrentSize > 0 )? mList[0].getLeft() : getLeft();
	}
	
	public int getLastCardRight()
	{
		return ( mCurrentSize > 0 )? mList[mCurrentSize-1].getRight() : getRight();
	}

}
