/*
 * Base for the bidding panel. Slot 0 is pass, slots 1 to 25 are numbered contracts in groups of
 * five per trick count, and 26 to 29 are special buttons. Static helpers convert between trick
 * counts, suit indices and contract numbers, and rank contracts. Instances enable, show and colour
 * buttons from the current minimum contract. Subclasses choose the layout, and labels come from a
 * shared static market_buttons array.
 */
package com.welvavik.preferance;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.welvavik.cards.OrderView;

public abstract class MarketView extends OrderView {

    static final int BTN_PASS = 0;
    static final int BTN_SIX = 1;

    static final int BTN_MISERE_NONFLOP = 28;
    static final int BTN_MISERE = 27;
    static final int BTN_RETURN_FLOP = 26;
    static final int BTN_CHANGE_VIEW = 29;

    private final int COLOR_DISABLED ;
    public static final int COLOR_BLACK = Color.BLACK;
    private static final int COLOR_RED = Color.RED;
    private static final int COLOR_BLUE = Color.BLUE;

    private static String[] BTN_TEXTS;
    /**
     * mSuits maps a position within a five-contract group to a suit index; mSuit2Contract maps
     * back from the suit to that position plus one.
     */
    public static final int[] mSuits = { 3, 1, 0, 2 };
    private static final int[] mSuit2Contract = { 3, 2, 4, 1 };

    private int mPassPrice;

    public MarketView(Context context) {
        super(context);
        COLOR_DISABLED = getResources().getColor(R.color.text_color_disabled);
    }

    public static String getButtonText (Context context, int position){
        if (BTN_TEXTS == null)
            getBtnTexts(context);
        return position < 0 || position >= BTN_TEXTS.length ? "" : BTN_TEXTS[position];
    }

    private static String[] getBtnTexts(final Context context) {
        return BTN_TEXTS = context.getResources().getStringArray(R.array.market_buttons);
    }

    @Override
    protected String[] getBtnTexts(){
        return BTN_TEXTS == null ? getBtnTexts(getContext()) : BTN_TEXTS;
    }

    @Override
    public String getButtonText (int position){
        // Appends the pass price to the pass label, such as " x2" for a price of 2; other slots
        // are unchanged.
        String btnText = super.getButtonText(position);
        if (position == BTN_PASS && mPassPrice > 0)
            btnText += " x" + mPassPrice;
        return btnText;
    }

    public void setPassPrice(int passPrice) {
        mPassPrice = passPrice;
        // Assumes the pass button exists, so the subclass layout must have created slot 0.
        getButton(BTN_PASS).setText(getButtonText(BTN_PASS));
    }

    public static int getContractOnTricks(int tricks, int suit) {
        if (tricks >= 6 &&
           (suit < 0 || suit >= mSuits.length))
            throw new RuntimeException("Bad suit");
        if (tricks > 10)
            throw new RuntimeException("Bad tricks count");
        // Below six tricks the result is 0 (pass) whatever the suit. Example: 7 tricks with suit 2
        // gives 5*(7-6) + mSuit2Contract[2] = 5 + 4 = 9.
        return tricks < 6 ?
                0 :
                    5*(tricks-6) + mSuit2Contract[suit];
    }

    public static int getSuitForContract(int contract) {
        if (contract < 0  || contract > BTN_MISERE_NONFLOP)
            throw new RuntimeException(String.format("Market: bad contract (%d)", contract));
        // Java's remainder keeps the sign, so contract 0 becomes (0-1)%5 = -1 and counts as pass;
        // contract 9 gives position 3 and suit mSuits[3] = 2.
        if (contract < BTN_MISERE)
            contract = (contract - 1) % 5;
        // index 4 is no-trump, -1 is pass, 27 and above are misere contracts
        return contract == 4 ||
               contract == -1 ||
               contract >= BTN_MISERE ?
                                -1 :
                                mSuits[contract];
    }

    /**
     * A disabled existing button is always grey; a missing or enabled one falls back to its
     * contract colour.
     */
    int getButtonColor (final int btnPos){
        final Button btn = getButton(btnPos);
        if (btn != null && !btn.isEnabled())
            return COLOR_DISABLED;

        return getEnabledButtonColor(btnPos);
    }

    public static int getEnabledButtonColor(final int contract) {
        if (contract < BTN_SIX || contract >= BTN_RETURN_FLOP)
            return COLOR_BLACK;

        // Example: contract 9 is position 3, suit 2, and so red; contract 5 is position 4 and gets
        // blue from the default branch.
        final int suitIndex = (contract - 1) % 5;
        switch (suitIndex < 4 ? mSuits[suitIndex] : 4) {
            case 1:
            case 3:
                return COLOR_BLACK;

            case 0:
            case 2:
                return COLOR_RED;

            default:
                return COLOR_BLUE;
        }
    }

    void setButtonColor (TextView view, int btnID){
        view.setTextColor(getButtonColor(btnID));
    }

    void setButtonColor (int btnID){
        Button btn = getButton(btnID);
        if (btn != null)
            setButtonColor(btn, btnID);
    }

    /**
     * Misere is offered before any main contract while minContract is below 16, or in flop mode
     * once the main contract is already a misere. Non-flop misere is enabled only outside flop
     * mode, below 21, with no main contract or a plain misere. Flop mode swaps pass and non-flop
     * misere for the return button.
     */
    public void setMinContract (final int minContract, final int mainContract, final boolean isFlop){
        enableButton (BTN_MISERE, minContract < 16 && mainContract == -1 ||
                                  isFlop && mainContract >= BTN_MISERE);

        if (!isFlop)
            enableButton(BTN_MISERE_NONFLOP, minContract < 21 &&
                                                (mainContract == -1 || mainContract == BTN_MISERE));

        showButton(BTN_MISERE_NONFLOP, !isFlop);
        showButton(BTN_PASS, !isFlop);
        showButton(BTN_RETURN_FLOP, isFlop);
    }

    @Override
    protected void enableButton(int position, boolean enabled) {
        super.enableButton(position, enabled);
        // Recolouring after each enable change keeps the label colour in step with the state.
        setButtonColor(position);
    }

    /**
     * Returns 1 when currentContract ranks above contractBase, -1 when below and 0 when equal.
     * Numbered contracts rank by number and misere ranks between 15 and 16: compare(27, 18) is -1,
     * compare(27, 10) is 1 and compare(16, 27) is 1.
     */
    public static int compare (int currentContract, int contractBase) {
        if (currentContract == contractBase)
            return 0;

        if (currentContract > contractBase)
            return currentContract == BTN_MISERE ?
                    contractBase >= 16 ?
                            -1 :
                            1 :
                1;

        return contractBase == BTN_MISERE ?
                currentContract >= 16 ?
                        1 :
                        -1 :
                -1;
    }
}
