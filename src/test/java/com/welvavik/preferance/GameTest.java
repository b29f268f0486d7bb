/*
 * End-to-end tests of the game screen. One test starts a game from the menu and follows a deal
 * from the sorted hand, through the market and play, to the score sheet, the next deal and the
 * autosave. The other loads a saved position where the player alone whists a contract of East's,
 * picks the open game and answers who plays the hands. Both drive a Table and poll its state with
 * waitFor and idle.
 */
package com.welvavik.preferance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class GameTest {
    @Test
    public void aWholeDealFromTheMenu() {
        Table.preferences();
        final Table table = new Table();
        table.bids = true;
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        // The hand turns face up, sorted by suit.
        table.waitFor(() -> table.game() != null && table.hand(0).cardCount() == 10 && table.hand(0).getCardView(0).getSide() == 1);
        final int[] suitOrder = {1, 2, 3, 0};   // spades, diamonds, clubs, hearts
        for (int i = 1; i < 10; i++)
            assertTrue(suitOrder[table.hand(0).getCardView(i - 1).getCardValue() / 8] <= suitOrder[table.hand(0).getCardView(i).getCardValue() / 8]);
        assertEquals("You", ((TextView) table.game().findViewById(R.id.player_caption_me)).getText().toString());

        // The first market: its view button shows the other market and keeps that choice.
        table.waitFor(() -> table.orderView(MarketView.class) != null);
        Table.button(table.orderView(MarketView.class), MarketView.BTN_CHANGE_VIEW).performClick();
        table.waitFor(() -> table.orderView(MarketViewCompact.class) != null);
        // The choice of view is stored in the market_view preference, so it holds for later
        // markets.
        assertEquals("Compact", PreferenceManager.getDefaultSharedPreferences(table.activity).getString("market_view", ""));

        // At most 600 rounds of play, each with a 200 ms idle, before the deal must be scored.
        for (int i = 0; i < 600 && !table.scored(); i++) {
            table.play();
            table.idle(200);
        }
        assertTrue(table.scored());

        // The score sheet is shown at the end of the deal, and a tap closes it.
        table.idle(1500);
        final AlertDialog sheetDialog = Table.dialog();
        // The BulletView is the first child of the dialog's decor view; clicking it is the tap
        // that closes the dialog.
        final BulletView sheet = (BulletView) ((ViewGroup) sheetDialog.getWindow().getDecorView()).getChildAt(0);
        assertTrue(sheetDialog.isShowing());
        sheet.performClick();
        assertTrue(!sheetDialog.isShowing());

        // All hands are shown; a touch starts the next deal with the next dealer, after the
        // autosave.
        assertEquals(1, table.hand(1).getCardView(0).getSide());
        final int dealer = table.fingerPlayer();
        table.touchTable();
        // Waiting first for -1, while no one deals, keeps the old dealer from being read; the deal
        // then moves one seat, for example 2 → (2 + 1) % 3 = 0.
        table.waitFor(() -> table.fingerPlayer() == -1);
        table.waitFor(() -> table.fingerPlayer() != -1);
        assertEquals((dealer + 1) % 3, table.fingerPlayer());
        assertTrue(SavedGame.autosave().exists());

        // The table's score sheet button shows the sheet again.
        table.game().findViewById(R.id.btnBullet).performClick();
        table.idle(100);
        assertTrue(Table.dialog().isShowing());
        // The sheet view kept from the first showing has a parent again.
        assertNotNull(sheet.getParent());
    }

    @Test
    public void theLoneWhisterPlaysOpenAndIsAskedWhoPlaysTheHands() throws Exception {
        Table.preferences().edit().putString("light_game_mode", "Ask").commit();
        // The player holds cards 22..31, East declares contract 6 and the player whists while West
        // passes, so the player is the only whister.
        final SavedGame saved = new SavedGame("DARK_LIGHT").deal(new int[][]{
                {24, 25, 26, 27, 28, 29, 30, 31, 22, 23}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
                {10, 11, 12, 13, 14, 15, 16, 17, 18, 19}}, new int[0][]);
        saved.contract[2] = 6;
        saved.contract[0] = saved.contract[1] = 0;
        saved.passWhist[0] = 1;
        saved.passWhist[1] = 0;
        final Table table = Table.continueGame(saved);
        table.waitFor(() -> table.orderView(DarkLightView.class) != null);
        // LIGHT picks the open game; the query about who plays the hands follows, and West's cards
        // turn face up.
        Table.button(table.orderView(DarkLightView.class), PrefGameLogicBase.LIGHT).performClick();
        table.waitFor(() -> table.orderView(WhoQueryView.class) != null);
        table.waitFor(() -> table.hand(1).getCardView(0).getSide() == 1);
        Table.button(table.orderView(WhoQueryView.class), 0).performClick();
        // After answer 0, the player's first card becomes playable and the deal goes on.
        table.waitFor(() -> table.hand(0).getCardView(0).isEnabled());
    }
}
