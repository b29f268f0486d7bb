/*
 * Robolectric tests of the settings screen, reached through the main menu as a user opens it.
 * openSettings replays the intent the menu tap started, preference finds an entry by key, and tap
 * clicks the list row holding that preference object. Each test first seeds shared preferences
 * through Table. The tests check defaults and summaries, the replacement of a stored value the
 * list does not hold, and that a new game, its autosave, auto-complete and all-pass rings follow
 * the stored choices. Helpers idle the main looper after acting, so dialogs and posted work are in
 * place before assertions.
 */
package com.welvavik.preferance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavik.util.UI_Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest {
    /** Opens the settings from the menu, as the user does. */
    static ActivityController<SettingsActivity> openSettings(Table table) {
        table.tapMenu(PrefMenuView.MENU_SETTINGS);
        // The menu tap only records the intent on the shadow application; taking it here consumes
        // it, and the settings activity is built from that exact intent.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Work posted during setup is still queued; idling runs it so the screen is complete
        // before callers query it.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * findPreference gives null for a key no preference has, which the first test's null checks
     * rely on.
     */
    @SuppressWarnings("deprecation")
    static Preference preference(SettingsActivity settings, String key) {
        return settings.getPreferenceScreen().findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    static void tap(SettingsActivity settings, String key) {
        final android.widget.ListView list = settings.getListView();
        // Rows are matched by identity with the Preference object, not by key or title; if no row
        // holds it, nothing is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference(settings, key))
                shadowOf(list).performItemClick(i);
        // Idling lets the click's dialog show, so Table.dialog() returns it afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String summary(SettingsActivity settings, String key) {
        final CharSequence summary = preference(settings, key).getSummary();
        // A preference without a summary gives null, which passes through so assertEquals compares
        // it instead of throwing.
        return summary == null ? null : summary.toString();
    }

    @Test
    public void theScreenFillsInDefaultsAndShowsEachValue() {
        // Only consent and the current version are seeded, leaving every setting unset, so the
        // values checked below are the screen's defaults.
        Table.preferences();
        final SettingsActivity settings = openSettings(new Table()).get();
        final String[] keys = {"player_name", "pool_size", "show_increment_of_result", "passes_before_game",
                "passes_before_rings", "passes_progression", "passes_exit", "passes_transition", "whist_type",
                "whist_return", "whist_responsibility", "game_6_spades", "game_10", "light_game_mode", "misere_mode",
                "market_view", "auto_complete", "auto_complete_timeout", "ad_consent", "about", "new_version"};
        // The key is the assertion message, so a failure names the missing preference.
        for (String key : keys)
            assertTrue(key, preference(settings, key) != null);

        assertEquals("20", ((ListPreference) preference(settings, "pool_size")).getValue());
        assertEquals("20", summary(settings, "pool_size"));
        assertEquals("1, 2, 3, 3", summary(settings, "passes_progression"));
        assertEquals("Stalingrad", summary(settings, "game_6_spades"));
        assertEquals("Full", summary(settings, "market_view"));
        assertFalse(((CheckBoxPreference) preference(settings, "auto_complete")).isChecked());
        assertEquals("3 s", summary(settings, "auto_complete_timeout"));
        assertEquals("Personalized ads", summary(settings, "ad_consent"));

        // About and What's new are titled with the app's name and version.
        tap(settings, "about");
        // Table.dialog() is the latest dialog, the one this tap opened; both titles carry the app
        // name and version.
        assertEquals("Preferans 2.0.0", shadowOf(Table.dialog()).getTitle().toString());
        tap(settings, "new_version");
        assertEquals("All changes of Preferans 2.0.0", shadowOf(Table.dialog()).getTitle().toString());
    }

    @Test
    public void summariesFollowChangesAndUnknownValuesAreReplaced() {
        // Written before the screen opens, this value is not one the list offers; opening the
        // screen must replace it with Greedy.
        Table.preferences().edit().putString("whist_type", "Polite").commit();
        final SettingsActivity settings = openSettings(new Table()).get();
        assertEquals("Greedy", ((ListPreference) preference(settings, "whist_type")).getValue());

        ((ListPreference) preference(settings, "whist_type")).setValue("Gentleman");
        // Setting the value in code, not through the dialog, must still refresh the summary.
        assertEquals("Gentleman", summary(settings, "whist_type"));
    }

    @Test
    public void aGameFollowsTheSettings() throws Exception {
        Table.preferences();
        final Table table = new Table();
        final ActivityController<SettingsActivity> settings = openSettings(table);
        // The editor comes from the preference's own SharedPreferences, the store the game reads
        // too, and all four values are committed together.
        final SharedPreferences.Editor editor = preference(settings.get(), "pool_size").getSharedPreferences().edit();
        editor.putString("player_name", "Kim").putString("pool_size", "10").putString("market_view", "Compact")
                .putString("whist_type", "Gentleman").commit();
        // The settings activity is torn down before the new game is started from the same Table's
        // menu.
        settings.pause().stop().destroy();

        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        // Ten cards in the user's hand marks the deal as finished.
        table.waitFor(() -> table.game() != null && table.hand(0).cardCount() == 10);
        assertEquals("Kim", ((TextView) table.game().findViewById(R.id.player_caption_me)).getText().toString());
        // The pool size stored as the string "10" is read back from the score sheet as the integer
        // 10.
        assertEquals(10, table.game().getBulletView().getBullet());
        table.waitFor(() -> table.orderView(MarketView.class) != null);
        // The "Compact" market view must pick MarketViewCompact as the bidding panel.
        assertTrue(table.orderView(MarketView.class) instanceof MarketViewCompact);
        // The contract field is wide enough to show the contract whole.
        final EditText contract = (EditText) UI_Util.findViewByClass(table.orderView(MarketView.class), EditText.class);
        // The rendered text width must fit the field's inner width: its width less total left and
        // right padding.
        assertTrue(contract.getPaint().measureText(contract.getText().toString()) <= contract.getWidth() - contract.getTotalPaddingLeft() - contract.getTotalPaddingRight());
        // Pausing writes the autosave, which is then read whole as text.
        table.controller.pause();
        final String saved = new String(Files.readAllBytes(SavedGame.autosave().toPath()));
        // Gentleman must be stored in the saved game as whist type 1.
        assertTrue(saved.contains("<whist_type>1</whist_type>"));
    }

    @Test
    public void theAutoCompleteCountdownGathersTheTrick() throws Exception {
        // The timeout is stored as an int, and a timeout of 1 keeps the wait short.
        Table.preferences().edit().putBoolean("auto_complete", true).putInt("auto_complete_timeout", 1).commit();
        // Each player holds one card; with 5, 2 and 2 tricks already taken, nine tricks of a
        // ten-card hand are done.
        final SavedGame saved = new SavedGame("GAME_TRICKS").deal(new int[][]{{31}, {9}, {19}}, new int[0][]);
        saved.contract[0] = 1;
        saved.contract[1] = saved.contract[2] = 0;
        saved.passWhist[1] = saved.passWhist[2] = 1;
        saved.tricks[0] = 5;
        saved.tricks[1] = saved.tricks[2] = 2;
        final Table table = Table.continueGame(saved);
        // Dragging the user's only card is the sole input; the rest of the trick and its gathering
        // must follow on their own.
        Table.drag(table.hand(0).getCardView(0));
        // scored() reads the score sheet, so the wait ends only once the deal's result is written.
        table.waitFor(table::scored);
    }

    @Test
    public void ringsOfAllPassRoundsOpenTheGame() {
        Table.preferences().edit().putBoolean("passes_before_game", true).putString("passes_before_rings", "2").commit();
        final Table table = new Table();
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        // The toast naming the first all-pass round shows the game started with rings.
        table.waitFor(() -> "2 rings of all-pass rounds: pass 1".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Play has begun once the user's first card is playable or the fourth battle view holds a
        // card.
        table.waitFor(() -> table.hand(0).getCardView(0).isEnabled() || table.game().mCardListBattleView[3].cardCount() > 0);
        // No bidding panel is shown during these rounds.
        assertEquals(null, table.orderView(MarketView.class));
    }
}
