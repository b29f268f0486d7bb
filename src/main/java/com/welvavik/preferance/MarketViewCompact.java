/*
 * Compact bidding panel that picks contracts 1 to 25 on a NumberPicker instead of separate
 * buttons. Pass, misere and the other special slots come from an inflated layout. Tapping the
 * picker's text reports the selected contract as the view id to the shared click listener,
 * matching the ids the buttons carry. setMinContract narrows the picker to the contracts still
 * allowed and recolours its text.
 */
package com.welvavik.preferance;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

import com.michaelnovakjr.numberpicker.NumberPicker;

import java.util.Arrays;

public class MarketViewCompact extends MarketView implements NumberPicker.OnChangedListener {

    private static final int STANDART_MARGIN = 15;
    private final NumberPicker mBtnContracts;
    private final EditText mText;

    public MarketViewCompact(final Context context) {
        super(context);

        final TableRow trButtons = new TableRow(getContext());
        addView(trButtons);

        mBtnContracts = new NumberPicker(context);
        mBtnContracts.setWrap(false);

        trButtons.addView(mBtnContracts);

        mText = mBtnContracts.findViewById(R.id.numpicker_input);
        mText.setFocusable(false);
        mText.setOnClickListener(view -> {
            // The id is overwritten with the picker's current value on each click, so handlers see
            // a contract number such as 9, just as for buttons; only the listener set for all
            // buttons is reached.
            view.setId(mBtnContracts.getCurrent());
            if (mOnClickListener != null)
                mOnClickListener.onClick(view);
        });

        mBtnContracts.setOnChangeListener(this);

        final TableRow.LayoutParams params = (TableRow.LayoutParams) mBtnContracts.getLayoutParams();
        // Width comes from the label of contract 25 plus 150 px of margin.
        params.width = (int)mText.getPaint().measureText(mBtnTexts[25]) + STANDART_MARGIN * 10;
        params.gravity = Gravity.CENTER_VERTICAL;
        mBtnContracts.setLayoutParams(params);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.market_layout, trButtons, true);

        setButton(BTN_RETURN_FLOP,  R.id.btnReturnFlop);
        setButton(BTN_CHANGE_VIEW,  R.id.btnChangeView);
        setButton(BTN_MISERE,       R.id.btnMisere);
        setButton(BTN_MISERE_NONFLOP,  R.id.btnMisereNonFlop);
        setButton(BTN_PASS,         R.id.btnPass);
    }

    @Override
    public void onChanged(final NumberPicker picker, final int oldVal, final int newVal) {
        // Slots 1 to 25 hold no Button here, so getButtonColor falls back to the contract colour
        // for newVal.
        setButtonColor(mText, newVal);
    }

    private void setButton(final int btnID, final int resID){
        View view = findViewById(resID);
        // A slot whose layout view is missing or not a Button stays null.
        mButtons[btnID] = view instanceof Button ? (Button)view : null;
        if (mButtons[btnID] != null){
            Button btn = mButtons[btnID];
            btn.setText(mBtnTexts[btnID]);
            btn.setId(btnID);
        }
    }

    @Override
    protected Button setButton (int position, TableRow tRow, int colSpan){
        // Any call to the row-based builder throws, so slots in this view are filled only from the
        // inflated layout.
        throw new RuntimeException();
    }

    @Override
    public void setMinContract (final int minContract, final int mainContract, final boolean isFlop){
        super.setMinContract(minContract, mainContract, isFlop);

        mBtnContracts.setEnabled(minContract < BTN_RETURN_FLOP);

        // Example: minContract 7 gives the labels of contracts 7 to 25 and a range from 7 to 25
        // starting at 7. At 26 or above, the picker is disabled and shows only the label of
        // contract 1.
        final String[] contracts = minContract < BTN_RETURN_FLOP ?
                Arrays.copyOfRange(mBtnTexts, minContract, BTN_RETURN_FLOP) :
                new String[] { mBtnTexts[BTN_SIX] } ;

        final int current = minContract < BTN_RETURN_FLOP ?
                minContract :
                BTN_SIX;

        mBtnContracts.setRange(current, 25, contracts);

        mBtnContracts.setCurrent(current);

        // Called directly so the input text colour follows the new current value.
        onChanged(mBtnContracts, current, current);
    }
}
