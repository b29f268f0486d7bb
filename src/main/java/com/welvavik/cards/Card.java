/*
 * A playing card held as one integer value; value / 8 gives the suit and value % 8 the rank within
 * it, e.g. 19 is suit 2, rank 3, and -1 gives -1 for both.
 */
package com.welvavik.cards;

public class Card {
    public static final int CARD_BACK = 0;
    public static final int CARD_FACE = 1;

    /**
     * Set by CardList when the card enters a list and reset to -1 when it is popped.
     */
    int mCardListId = -1;
    private int mValue;
    public boolean mTouchSensitive;
    public boolean mBringToFrontOnTouch;

    public Card(int cardValue) {
        mValue = cardValue;
    }

    public int getValue() {
        return mValue;
    }

    // Eight card values per suit.
    public int getSuit() {
        return (mValue != -1) ? (mValue / 8) : -1;
    }

    public int getQualityValue() {
        return (mValue != -1) ? (mValue % 8) : -1;
    }
}
