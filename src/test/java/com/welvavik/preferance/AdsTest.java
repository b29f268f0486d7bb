/*
 * Robolectric tests of the ads in a landscape 800x480 setup. They cover the consent form shown at
 * the first ad and again from settings, and the npa extra that a banner request carries after a
 * non-personalized choice. They also check when a full-screen ad comes: before a new game and
 * before every third deal. Two more cases are a load failure reported in a dialog while the game
 * goes on, and the layout a loaded banner produces. Each test drives a Table, moves time with idle
 * and waitFor, and reads the open dialog through Table.dialog().
 */
package com.welvavik.preferance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AdsTest {
    /** Chooses an option of the consent form by its text. */
    private static void choose(String option) {
        // Every list item whose text equals the option is clicked.
        final ListView options = Table.dialog().getListView();
        for (int i = 0; i < options.getCount(); i++)
            if (option.equals(options.getItemAtPosition(i)))
                shadowOf(options).performItemClick(i);
        // Idling the main looper lets the click's listener run before the caller asserts on its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AdView banner(Table table) {
        // table.game() is null while no game is on screen, so callers check it before calling
        // this.
        return table.game().findViewById(R.id.adView);
    }

    @Test
    public void theConsentFormAtTheFirstAdAndTheRequestsThatFollowTheChoice() {
        final Context app = RuntimeEnvironment.getApplication();
        // Only app_version is written here, not Table.preferences(), and the first assertion
        // expects the consent form to be open after the 600 ms idle.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_version", "2.0.0").commit();
        final Table table = new Table();
        table.idle(600);
        assertTrue(Table.dialog().isShowing());
        choose("Non-personalized ads");
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());

        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        table.waitFor(() -> table.game() != null && banner(table).getLastRequest() != null);
        // The wait above polls until the banner has made a request; a non-personalized choice must
        // reach it as npa = "1" in the AdMobAdapter extras.
        assertEquals("1", banner(table).getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // The settings entry forces the form, and its summary follows the choice.
        table.game().gameFinish(true);
        table.idle(1500);
        final SettingsActivity settings = SettingsTest.openSettings(table).get();
        final android.preference.Preference consent = SettingsTest.preference(settings, "ad_consent");
        // The summary shows the choice already made at the first ad, read from the same consent
        // state.
        assertEquals("Non-personalized ads", consent.getSummary().toString());
        SettingsTest.tap(settings, "ad_consent");
        choose("Personalized ads");
        // The same Preference object is read again after the choice, so its summary is updated in
        // place.
        assertEquals("Personalized ads", consent.getSummary().toString());
    }

    @Test
    public void anAdBeforeANewGameAndBeforeEveryThirdDeal() {
        Table.preferences();
        final Table table = new Table();
        table.idle(600);
        // With closesAds false the ad stays open, and the game screen must not appear yet; set
        // back to true, the ad closes and the deal goes on.
        table.closesAds = false;
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        table.idle(2000);
        assertTrue(table.adShowing());
        assertNull(table.game());
        table.closesAds = true;
        table.waitFor(() -> table.game() != null && table.hand(0).cardCount() == 10);

        // Deals one and two go without an ad; the third waits until one is closed.
        table.closesAds = false;
        // deals counts deals begun, starting at 1 for the one on the table; it goes up when
        // fingerPlayer turns from -1 back to a player. For example, deal 1 ends (-1) and deal 2
        // starts (2); deal 2 ends (-1), the ad shows and no dealer follows, so the loop stops at
        // 2.
        int deals = 1;
        boolean collected = false;
        for (int i = 0; i < 3000 && !table.adShowing(); i++) {
            table.play();
            table.idle(200);
            if (table.fingerPlayer() == -1)
                collected = true;
            else if (collected) {
                collected = false;
                deals++;
            }
        }
        assertTrue(table.adShowing());
        assertEquals(2, deals);
        // While the ad stays open, the third deal must not start: after 3 s there is still no
        // dealer and the player holds no cards.
        table.idle(3000);
        assertEquals(-1, table.fingerPlayer());
        assertEquals(0, table.hand(0).cardCount());
        table.closesAds = true;
        table.waitFor(() -> table.hand(0).cardCount() == 10);
    }

    @Test
    public void aConsentFailureIsShownWhenTheNextAdIsDueAndTheGameGoesOn() {
        Table.preferences();
        final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the ad cannot load, and the failure appears as the Ad error
        // dialog on the menu's New game.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final Table table = new Table();
        table.idle(600);
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        assertEquals("Ad error", shadowOf(Table.dialog()).getTitle().toString());
        assertEquals("The ad could not be loaded: No network connection", shadowOf(Table.dialog()).getMessage().toString());
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.waitFor(() -> table.game() != null);

        // The first deal is due an ad too: the error shows again, and Back closes it as well.
        table.waitFor(() -> Table.dialog().isShowing());
        assertEquals("Ad error", shadowOf(Table.dialog()).getTitle().toString());
        // The deal waits while the error is open: the player's hand is still empty.
        assertEquals(0, table.hand(0).cardCount());
        Table.dialog().onBackPressed();
        table.waitFor(() -> table.hand(0).cardCount() == 10);
    }

    @Test
    public void theLoadedBannerLiftsTheButtonsAndTheLowerTrickCards() {
        Table.preferences();
        final Table table = new Table();
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        // A child in the banner is the sign that it has loaded; the extra idle lets the layout
        // settle.
        table.waitFor(() -> table.game() != null && banner(table).getChildCount() > 0);
        table.idle(1000);
        final View buttons = table.game().findViewById(R.id.btnContainer);
        // RelativeLayout rules are an int array indexed by verb; ABOVE holding adContainer's id
        // and ALIGN_PARENT_BOTTOM holding 0 mean the buttons moved off the bottom edge to sit over
        // the ad.
        assertEquals(R.id.adContainer, ((RelativeLayout.LayoutParams) buttons.getLayoutParams()).getRules()[RelativeLayout.ABOVE]);
        assertEquals(0, ((RelativeLayout.LayoutParams) buttons.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        // Only battle views 0 and 3 are checked, the lower trick cards of the test's name.
        for (int player : new int[]{0, 3})
            assertEquals(R.id.adContainer, ((RelativeLayout.LayoutParams) table.game().mCardListBattleView[player].getLayoutParams()).getRules()[RelativeLayout.ABOVE]);
        // The laid-out pixels confirm that the buttons end at or above the ad container's top.
        assertTrue(buttons.getBottom() <= table.game().findViewById(R.id.adContainer).getTop());
    }
}
