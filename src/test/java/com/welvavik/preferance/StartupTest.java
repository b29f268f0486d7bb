/*
 * Robolectric tests of what the app shows from launch to leaving: the menu and About on a first
 * run, About or What's new followed by an offer to continue an autosave, exit confirmation,
 * leaving a game by Back and continuing it, the end-of-game menu, and pausing. Most tests drive
 * PreferanceActivity through Table, which seeds preferences, taps, idles the main looper in 100 ms
 * steps and reads the latest dialog. Dialogs are checked only after idling, since the startup ones
 * appear after posted work runs.
 */
package com.welvavik.preferance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartupTest {
    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void firstRunStartsToTheMenuAndShowsAbout() {
        // Table.preferences() is not called, so no version is stored and the app sees a first run.
        final PreferanceActivity activity = Robolectric.buildActivity(PreferanceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        final ViewGroup changer = (ViewGroup) activity.findViewById(android.R.id.content);
        // The content view's first child holds the screens, and the menu is its first child.
        final View menu = ((ViewGroup) changer.getChildAt(0)).getChildAt(0);
        assertTrue(menu instanceof PrefMenuView);
        assertEquals(View.VISIBLE, menu.getVisibility());

        final AlertDialog about = Table.dialog();
        assertTrue(about.isShowing());
        // Reads the title view the dialog actually lays out, found by the platform's alertTitle id
        // looked up at runtime.
        final TextView title = about.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
        assertEquals("Preferans 2.0.0", title.getText().toString());
    }

    @Test
    public void aboutOrWhatsNewThenTheAutosaveOffer() throws Exception {
        final SharedPreferences sp = Table.preferences();
        // An autosave must exist for the continue offer to follow the startup dialog.
        new SavedGame("NEW_DEAL").writeAutosave();

        // A first run: About, which stores the version, then the offer to continue.
        sp.edit().remove("app_version").commit();
        Table table = new Table();
        table.idle(600);
        assertEquals("Preferans 2.0.0", title(Table.dialog()));
        // Showing About must store the current version string.
        assertEquals("2.0.0", sp.getString("app_version", ""));
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.idle(600);
        assertEquals("Continue the last game?", shadowOf(Table.dialog()).getMessage().toString());
        // The activity is torn down before the next Table starts another in the same test.
        table.controller.pause().stop().destroy();

        // A run after the version changed: What's new, then the offer.
        sp.edit().putString("app_version", "1.9.7").commit();
        table = new Table();
        table.idle(600);
        assertEquals("What's new in Preferans 2.0.0", title(Table.dialog()));
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.idle(600);
        assertEquals("Continue the last game?", shadowOf(Table.dialog()).getMessage().toString());
        table.controller.pause().stop().destroy();

        // Once a game has started, the pending offer is dropped.
        table = new Table();
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        table.idle(1000);
        assertFalse(Table.dialog().isShowing());
    }

    @Test
    public void exitAsksFirst() {
        Table.preferences();
        final Table table = new Table();
        table.tapMenu(PrefMenuView.MENU_EXIT);
        assertEquals("Exit the game?", shadowOf(Table.dialog()).getMessage().toString());
        // The negative answer keeps the activity running.
        Table.click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(table.activity.isFinishing());

        // Back on the menu asks the same; once asked, no startup dialog follows.
        table.pressBack();
        final AlertDialog exit = Table.dialog();
        assertEquals("Exit the game?", shadowOf(exit).getMessage().toString());
        assertFalse(table.activity.isFinishing());
        // A second later the exit dialog is still the latest and showing, so no startup dialog
        // replaced it.
        table.idle(1000);
        assertTrue(exit == Table.dialog() && exit.isShowing());
        Table.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(table.activity.isFinishing());
    }

    @Test
    public void aGameLeftByBackIsContinuedFromTheMenu() {
        Table.preferences();
        final Table table = new Table();
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        table.waitFor(() -> table.orderView(MarketView.class) != null);
        // The first card is kept to check that continuing restores the same deal.
        final int firstCard = table.hand(0).getCardView(0).getCardValue();

        table.pressBack();
        assertEquals("Break the game and go back to the menu?", shadowOf(Table.dialog()).getMessage().toString());
        Table.click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(table.game() != null && !table.activity.isFinishing());
        table.pressBack();
        Table.click(DialogInterface.BUTTON_POSITIVE);
        // Time for the return to the menu, which must leave an autosave behind.
        table.idle(1500);
        assertTrue(SavedGame.autosave().exists());
        assertNull(table.game());
        assertEquals(View.VISIBLE, table.menu().getVisibility());

        table.tapMenu(PrefMenuView.MENU_LOAD_AUTO_SAVED_GAME);
        table.waitFor(() -> table.orderView(MarketView.class) != null);
        assertEquals(firstCard, table.hand(0).getCardView(0).getCardValue());
    }

    @Test
    public void theEndOfGameMenuLeadsBackToTheMenu() throws Exception {
        // A saved game in its GAME_OVER state with empty deals, so the end-of-game menu is what
        // the table shows.
        final SavedGame saved = new SavedGame("GAME_OVER").deal(new int[0][], new int[0][]);
        final Table table = Table.continueGame(saved);
        table.waitFor(() -> table.orderView(EndGameMenu.class) != null);
        Table.button(table.orderView(EndGameMenu.class), EndGameMenu.BTN_MAIN_MENU).performClick();
        table.idle(1500);
        assertNull(table.game());
        // Leaving through the end-of-game menu removes the autosave.
        assertFalse(SavedGame.autosave().exists());
    }

    @Test
    public void pausingHoldsTheGameAndResumingGoesOn() {
        Table.preferences();
        final Table table = new Table();
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        table.waitFor(() -> table.game() != null && table.hand(0).cardCount() > 0);
        table.controller.pause();
        final int cards = table.hand(0).cardCount();
        // Pausing mid-deal: fewer than ten cards have arrived and the autosave is written.
        assertTrue(cards < 10);
        assertTrue(SavedGame.autosave().exists());
        table.idle(3000);
        // Three idle seconds while paused leave the card count unchanged; only resuming completes
        // the deal to ten.
        assertEquals(cards, table.hand(0).cardCount());
        table.controller.resume();
        table.waitFor(() -> table.hand(0).cardCount() == 10);
    }
}
