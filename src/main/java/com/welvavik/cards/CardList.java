/*
 * Holds the cards of one pile or hand in a fixed-size array and gives the game logic moving,
 * sorting, shuffling and suit lookups. Cards pass between lists through move, which pops from this
 * list and pushes onto the destination one card at a time while updating each card's list id.
 * Mutations mark the list changed and notify the handler, but a disable counter lets move merge
 * its many pops and pushes into one notification per list. remember and restore keep a snapshot;
 * once restored, the list refuses shuffle, sort, move and push until clear or assign resets it,
 * and it reports its face side.
 */
package com.welvavik.cards;

import com.welvavik.preferance.GameHandler;
import com.welvavik.preferance.PrefGameLogicBase;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Random;

/**
 * Fixed-capacity list. Slots below mCurrentSize hold cards; the rest are null. Changes are posted
 * to the handler as MESSAGE_CARDLIST_CHANGED with the list id.
 */
public class CardList {
    /**
     * move clamps any count above cardCount, so passing this moves the whole list.
     */
    public static final int ALL_DECK = Integer.MAX_VALUE;

    public static final int CARDLIST_DECK = 0;
    public static final int CARDLIST_PLAYER_ME = 1;
    public static final int CARDLIST_COMMUNITY = 4;

    public static final int CARDLIST_TYPE_DECK = 0;
    public static final int CARDLIST_TYPE_PLAYER = 1;
    public static final int CARDLIST_TYPE_BATTLE = 2;

    private int mCurrentSize = 0;

    /**
     * Nesting counter; notifications are held while it is above zero.
     */
    private int mDisableChanged = 0;
    /**
     * Pending flag, so a notification held back while disabled is sent once the counter returns to
     * zero.
     */
    private boolean mChanged;

    private int mCardListId;
    private Card[] mList;
    /**
     * Snapshot taken by remember; dropped by clear and assign.
     */
    private Card[] mListCopy;
    /**
     * True after restore; blocks shuffle, sort, move, pop and push until clear or assign.
     */
    private boolean mRestored = false;

    private int mSide;

    public Object mCardsInfo;

    /**
     * Weak, so the list does not keep the handler alive; notifications stop once it is gone.
     */
    private final WeakReference<GameHandler> wrCallbackHandler;

    public CardList(int cardListId, int numCards, GameHandler handler) {
        mCardListId = cardListId;
        mList = new Card[numCards];
        wrCallbackHandler = new WeakReference<>(handler);
    }

    public int cardCount() {
        return mCurrentSize;
    }

    public int getCardListId() {
        return mCardListId;
    }

    public Card getCard(int i) {
        // Slots at or past mCurrentSize hold null, so indexes are checked against the size, not
        // the capacity.
        return ((i >= 0) && (i < mCurrentSize)) ? mList[i] : null;
    }

    public int length() {
        return mList.length;
    }

    public int getSuit(int i) {
        return ((i >= 0) && (i < mCurrentSize)) ? mList[i].getSuit() : -1;
    }

    public int getCardValue(int i) {
        return ((i >= 0) && (i < mCurrentSize)) ? mList[i].getValue() : -1;
    }

    public int getQualityValue(int i) {
        return ((i >= 0) && (i < mCurrentSize)) ? mList[i].getQualityValue() : -1;
    }

    public int indexOf(int cardValue) {
        for (int i = 0; i < mCurrentSize; i++)
            if (mList[i].getValue() == cardValue)
                return i;

        return -1;
    }

    /**
     * Returns the first card whose value lies in the suit's range, from suit*SUIT_SIZE up to but
     * not including (suit+1)*SUIT_SIZE, whatever the order of the list; suits outside 0 to 3 give
     * -1.
     */
    public int getStartIndex(int suit) {
        final int numValuesPerSuit = PrefGameLogicBase.SUIT_SIZE;
        if ((suit >= 0) && (suit < 4)) {
            int from = suit * numValuesPerSuit;
            int to = from + numValuesPerSuit;
            for (int i = 0; i < mCurrentSize; i++) {
                int cardValue = mList[i].getValue();
                if ((cardValue >= from) && (cardValue < to))
                    return i;
            }
        }
        return -1;
    }

    // Get the next index in the card list for the same suit.
    public int getNextIndex(int theIndex) {
        // Compares only the neighbouring slot, so it finds same-suit cards only when suits are
        // grouped together, as sort leaves them.
        if ((theIndex >= 0) && (theIndex < (mCurrentSize - 1))) {
            int next = theIndex + 1;
            return (mList[theIndex].getSuit() == mList[next].getSuit()) ? next : -1;
        }
        return -1;
    }

    /**
     * Same range test as getStartIndex, scanning from the end, so it finds the last card of the
     * suit in array order.
     */
    public int getLastIndex(int suit) {
        int numValuesPerSuit = PrefGameLogicBase.SUIT_SIZE;
        if ((suit >= 0) && (suit < 4)) {
            int from = suit * numValuesPerSuit;
            int to = from + numValuesPerSuit;
            for (int i = mCurrentSize - 1; i >= 0; i--) {
                int cardValue = mList[i].getValue();
                if ((cardValue >= from) && (cardValue < to))
                    return i;
            }
        }
        return -1;
    }

    /**
     * If the cardList contains the suit to find, get the lowest card of that suit that is greater than the given card;
     * If not, go through the trump suit to find a card that beats the given card;
     * If no such card is found, return -1.
     * The suit of the given card must be either the suit to find or the trump.
     */
    public int getLeastOfGreatIndex(int suitToFind, int cardToBeat, int trumpSuit) {
        // The scans stop at the first suit card not above cardToBeat, so they rely on each suit
        // being held in descending order, as sort arranges it. E.g. suit cards held as 15, 13, 10
        // with 12 to beat: index moves to 15, then 13, then 10 stops the loop, so 13's slot is
        // returned.
        int suitOfCardToBeat = cardToBeat / PrefGameLogicBase.SUIT_SIZE;
        int startIndex = getStartIndex(suitToFind);
        if (suitOfCardToBeat != suitToFind) {
            if (suitOfCardToBeat != trumpSuit)
                throw new RuntimeException("Invalid argument: the suit of cardValue is not the trump.");
            if (startIndex != -1) {
                // The card to beat is a trump, but the current player has to
                // follow the suit to find and can not beat it.
                return -1;
            }
        }

        int index = -1;
        if (startIndex != -1) {
            // Search in the suit to find, and return the smallest card above the card to beat.
            // Note: If no such card found, return last found card, which is -1.
            int numValuesPerSuit = PrefGameLogicBase.SUIT_SIZE;
            int from = suitToFind * numValuesPerSuit;
            int to = from + numValuesPerSuit;
            for (int i = startIndex; i < mCurrentSize; i++) {
                int cardValue = mList[i].getValue();
                if ((cardValue >= from) && (cardValue < to)) {
                    if (cardValue <= cardToBeat)
                        break;
                    index = i;
                }
            }
        } else if (suitToFind != trumpSuit && trumpSuit != -1) {
            if (suitOfCardToBeat != trumpSuit) {
                // Current player has no card of the suit to find.
                // Any trump card of this player beats the card in question.
                return getLastIndex(trumpSuit);
            } else {
                // This is already a trump. Try to find the smallest larger card than the card to beat.
                startIndex = getStartIndex(trumpSuit);
                if (startIndex == -1)
                    return -1;

                // Try to find a larger trumps.
                int numValuesPerSuit = PrefGameLogicBase.SUIT_SIZE;
                int from = trumpSuit * numValuesPerSuit;
                int to = from + numValuesPerSuit;
                for (int i = startIndex; i < mCurrentSize; i++) {
                    int cardValue = mList[i].getValue();
                    if ((cardValue >= from) && (cardValue < to)) {
                        if (cardValue <= cardToBeat)
                            break;
                        index = i;
                    }
                }
            }
        }

        return index;
    }

    /**
     * Compares the size against the array capacity given to the constructor.
     */
    public boolean isFull() {
        return mCurrentSize == mList.length;
    }

    /**
     * Three passes of random swaps over the filled slots; a restored list keeps its order.
     */
    public void shuffle() {
        if (mRestored || mCurrentSize == 0)
            return;

        Random generator = new Random();
        for (int m = 0; m < 3; m++) {
            for (int i = 0; i < mCurrentSize; i++) {
                int index = generator.nextInt(mCurrentSize);
                Card temp = mList[i];
                mList[i] = mList[index];
                mList[index] = temp;
            }
        }
    }

    /**
     * Orders the hand in place: trumps first, then the suits in the order listed in routeSuits,
     * with higher values first within a suit. Two cards of suits that are both absent from
     * routeSuits are left as they are. A change is posted even when nothing moved, but not for a
     * restored list.
     */
    public void sort(int[] routeSuits, int trumpSuit) {
        if (mRestored)
            return;
        for (int i = 0; i < mCurrentSize - 1; i++) {
            Card greaterCard = mList[i];
            int greaterSuit = greaterCard.getSuit();
            // j starts at i, so the first comparison is the card with itself and never swaps.
            for (int j = i; j < mCurrentSize; j++) {
                Card currentCard = mList[j];
                int currentSuit = currentCard.getSuit();
                boolean swap = false;
                if (greaterSuit == currentSuit) {
                    if (greaterCard.getValue() < currentCard.getValue())
                        swap = true;
                } else if (greaterSuit == trumpSuit)
                    ; // greater is larger
                else if (currentSuit == trumpSuit)
                    swap = true;
                else {
                    // Whichever suit appears first in routeSuits ranks higher; the comparison
                    // stops at the first match.
                    for (int st : routeSuits) {
                        if (greaterSuit == st)
                            break;
                        if (currentSuit == st) {
                            swap = true;
                            break;
                        }
                    }
                }

                if (swap) {
                    mList[i] = currentCard;
                    mList[j] = greaterCard;
                    greaterCard = currentCard;
                    greaterSuit = currentSuit;
                }
            }
        }
        changed();
    }

    /**
     * An empty list returns at once, so its snapshot and restored state are left as they were.
     */
    public void clear() {
        if (mCurrentSize == 0)
            return;
        mCurrentSize = 0;
        // A fresh array of the same capacity, so references held by getList callers are not
        // emptied.
        mList = new Card[mList.length];
        mListCopy = null;
        mRestored = false;
        changed();
    }

    /**
     * Takes the given cards in order and claims them for this list; an input longer than the
     * capacity makes arraycopy throw.
     */
    public void assign(Card[] cardsToAssign) {
        mCurrentSize = cardsToAssign.length;
        System.arraycopy(cardsToAssign, 0, mList, 0, mCurrentSize);
        // Trailing nulls are trimmed from the size, e.g. {a, b, null} gives a size of 2.
        while((mCurrentSize > 0) && mList[mCurrentSize - 1] == null)
            --mCurrentSize;
        Arrays.fill(mList, mCurrentSize, mList.length, null);
        for (int i = 0; i < mCurrentSize; i++)
            mList[i].mCardListId = mCardListId;
        mListCopy = null;
        mRestored = false;
        changed();
    }

    public void move(CardList destCardList, int numCards) {
        move(destCardList, -1, numCards);
    }

    /**
     * A negative start counts from the end: with 5 cards and numCards 2, a start of -1 gives 3 and
     * moves the last two, while -2 gives 2. If the result is below 0 the count shrinks, e.g. 3
     * cards, count 3, start -2 gives -1, so 2 cards from index 0.
     */
    public void move(CardList destCardList, int startFromIndex, int numCards) {
        if (mRestored || numCards <= 0)
            return;

        if (numCards > mCurrentSize)
            numCards = mCurrentSize;
        if (startFromIndex < 0) {
            startFromIndex = startFromIndex + mCurrentSize - numCards + 1;
            if (startFromIndex < 0) {
                numCards += startFromIndex;
                startFromIndex = 0;
            }
        }

        // Throws when nothing valid is left to move or the destination is null.
        if ((startFromIndex >= mCurrentSize) || (numCards <= 0) || (destCardList == null))
            throw new RuntimeException(String.format("Invalid argument(s): mCurrentSize=%d, start=%d, count=%d%s",
                    mCurrentSize, startFromIndex, numCards, (destCardList == null) ? ", dest=null" : ""));
        // Clamps a count that runs past the end, e.g. start 3 with count 4 in a list of 5 moves 2.
        if (mCurrentSize < (startFromIndex + numCards))
            numCards = mCurrentSize - startFromIndex;
        if (numCards == 0)
            return;

        // Both lists hold their notifications, so the whole move sends at most one message per
        // list, from the finally block.
        DisableChanged();
        destCardList.DisableChanged();
        try {
            for (int i = 0; i < numCards; i++) {
                // A card is taken only while the destination can hold it, so none is lost.
                if (destCardList.mRestored || destCardList.isFull())
                    break;
                // Popping the same index each time works because later cards shift down; they
                // arrive at the destination's end in their original order.
                Card card = pop(startFromIndex);
                if (!destCardList.push(card))
                    break;
            }
        } finally {
            EnableChanged();
            destCardList.EnableChanged();
        }
    }

    /**
     * Returns the values of the last numNextCards cards in array order, for example "3,17,30".
     * Returns null when restored, when empty or when the count is not positive.
     */
    public String nextCardsToString(int numNextCards) {
        if (mRestored || numNextCards <= 0 || mCurrentSize == 0)
            return null;

        if (numNextCards > mCurrentSize)
            numNextCards = mCurrentSize;
        // E.g. 5 cards and numNextCards 2 gives idx 3, so slots 3 and 4 are joined.
        int idx = mCurrentSize - numNextCards;
        if (idx < 0)
            idx = 0;
        StringBuilder sb = new StringBuilder(Integer.toString(mList[idx].getValue()));
        while(++idx < mCurrentSize)
            sb.append(",").append(mList[idx].getValue());
        return sb.toString();
    }

    /**
     * Shifts the later cards down one slot, nulls the freed last slot and returns null for a bad
     * index or a restored list.
     */
    private Card pop(int index) {
        if (mRestored || index < 0 || index >= mCurrentSize)
            return null;
        Card card = mList[index];
        card.mCardListId = -1;
        System.arraycopy(mList, index + 1, mList, index, mCurrentSize - index - 1);
        --mCurrentSize;
        mList[mCurrentSize] = null;
        changed();
        return card;
    }

    /**
     * Appends after the last card; returns false when the list is restored or full or the card is
     * null, so move stops without losing a card.
     */
    private boolean push(Card card) {
        if (mRestored || card == null)
            return false;

        int emptySlot = mCurrentSize;
        if (emptySlot == mList.length)
            return false;

        card.mCardListId = mCardListId;
        ++mCurrentSize;
        mList[emptySlot] = card;
        changed();
        return true;
    }

    /**
     * Copies only the references, so changes to a card's own fields also appear in the snapshot.
     */
    public void remember() {
        mListCopy = new Card[mCurrentSize];
        System.arraycopy(mList, 0, mListCopy, 0, mCurrentSize);
    }

    /**
     * Works only on an empty list that has a snapshot, and leaves the list restored until clear or
     * assign.
     */
    public void restore() {
        if (mCurrentSize == 0 && mListCopy != null) {
            mCurrentSize = mListCopy.length;
            System.arraycopy(mListCopy, 0, mList, 0, mCurrentSize);
            mRestored = true;
            changed();
        }
    }

    public int getSide() {
        // A restored list always reports CARD_FACE, whatever side was set.
        return mRestored ? Card.CARD_FACE : mSide;
    }

    /**
     * Setting the same side again posts nothing.
     */
    public void setSide(int side) {
        if (mSide == side)
            return;
        mSide = side;
        changed();
    }

    /**
     * A targetSuit of -1 applies to every card; returns whether any card matched, which is also
     * when a change is posted.
     */
    public boolean setTouchSensitive(int targetSuit, boolean allowed) {
        boolean changed = false;
        for (int i = 0; i < mCurrentSize; i++) {
            if (targetSuit == -1 || targetSuit == mList[i].getSuit()) {
                mList[i].mTouchSensitive = allowed;
                changed = true;
            }
        }
        if (changed)
            changed();
        return changed;
    }

    /**
     * Returns the backing array itself, null slots past cardCount included; clear and assign
     * replace or rewrite it.
     */
    public Card[] getList() {
        return mList;
    }

    public Card[] getListCopy() {
        return mListCopy;
    }

    private void DisableChanged() {
        ++mDisableChanged;
    }

    /**
     * Extra enables without a matching disable are ignored, so the counter never goes below zero.
     */
    private void EnableChanged() {
        if (mDisableChanged <= 0)
            return;

        if (--mDisableChanged == 0)
            fireEventChanged();
    }

    /**
     * Public calls must be paired like the private ones, or notifications stay held.
     */
    public void EnableChanged(boolean enable) {
        if (enable)
            EnableChanged();
        else
            DisableChanged();
    }

    private void changed() {
        mChanged = true;
        fireEventChanged();
    }

    /**
     * Posts the list id as the first argument; if the handler is gone, mChanged stays set and the
     * change is reported on a later fire.
     */
    private void fireEventChanged() {
        if (mDisableChanged > 0 || !mChanged)
            return;

        GameHandler callbackHandler = wrCallbackHandler.get();
        if (callbackHandler == null)
            return;

        callbackHandler.postMessage(PrefGameLogicBase.MESSAGE_CARDLIST_CHANGED, mCardListId, 0, 0);
        mChanged = false;
    }
}
