/*
 * Full bidding grid of five rows, each holding five consecutive contract buttons and then one
 * special button. Row 0 is contracts 1 to 5 plus return, and row 4 is 21 to 25 plus pass. Each
 * button is coloured as it is created.
 */
package com.welvavik.preferance;

import android.content.Context;
import android.widget.Button;
import android.widget.TableRow;

public class MarketViewFull extends MarketView {

    public MarketViewFull(Context context) {
        super(context);

        for (int i = 0; i <= 4; ++i) {
            final TableRow trButtons = new TableRow(getContext());
            addView(trButtons);

            for (int k = 0; k < 5; ++k)
                setButton(i*5+k+1, trButtons, 1);

            switch (i) {
                case 0:
                    setButton(BTN_RETURN_FLOP,  trButtons, 1);
                    break;

                case 1:
                    setButton(BTN_CHANGE_VIEW,  trButtons, 1);
                    break;

                case 2:
                    setButton(BTN_MISERE,       trButtons, 1);
                    break;

                case 3:
                    setButton(BTN_MISERE_NONFLOP,  trButtons, 1);
                    break;

                case 4:
                    setButton(BTN_PASS,         trButtons, 1);
                    break;
            }
        }
    }
    @Override
    protected Button setButton (int btnId, TableRow tRow, int colSpan){
        Button btn = super.setButton(btnId, tRow, colSpan);
        setButtonColor (btn, btnId);
        return  btn;
    }

    @Override
    public void setMinContract (final int minContract, final int mainContract, final boolean isFlop){
        // Contracts below minContract are disabled first; for example, minContract 7 disables 1 to
        // 6. All contracts are disabled once the main contract is 26 or above, and the base class
        // then sets misere state and visibility.
        for (int i = 1; i < BTN_RETURN_FLOP; ++i)
            enableButton(i, i >= minContract && mainContract < BTN_RETURN_FLOP);

        super.setMinContract(minContract, mainContract, isFlop);
    }
}
