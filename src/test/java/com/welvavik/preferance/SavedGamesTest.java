/*
 * Tests saving, loading, deleting and autosaving games from the menu and the table, and the
 * storage permission behind them. Saved games are .xml files in a folder named after the package
 * on external storage. Tests write files there with SavedGame, work the dialogs through
 * Table.click and list item clicks, and check the files, toasts and table state that result. The
 * last test loads one saved game per phase of a deal and checks that play goes on from each.
 */
package com.welvavik.preferance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SavedGamesTest {
    private File mFolder;

    @Before
    public void storage() {
        // Each test starts with storage mounted; the permission test unmounts it for one step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mFolder = new File(Environment.getExternalStorageDirectory(), "com.welvavik.preferance");
        Table.preferences();
    }

    @Test
    public void aGameInProgressIsSavedAndLoadedBack() throws Exception {
        // With the permission granted up front, the menu opens its dialogs without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mFolder.mkdirs();
        // Written as b and then a, so an a-before-b list shows that the dialog sorts the names.
        new SavedGame("NEW_DEAL").write(new File(mFolder, "b.xml"));
        new SavedGame("NEW_DEAL").write(new File(mFolder, "a.xml"));
        // This name is stored before the game starts and is changed before loading, to show that
        // the loaded game keeps the name it was saved with.
        Table.preferences().edit().putString("player_name", "Kim").commit();
        final Table table = new Table();
        table.tapMenu(PrefMenuView.MENU_NEW_GAME);
        table.waitFor(() -> table.orderView(MarketView.class) != null);
        // The first card identifies this deal after it is loaded back.
        final int firstCard = table.hand(0).getCardView(0).getCardValue();

        // The save dialog lists the saved games, sorted, above the name field; a tap on one fills it.
        table.game().findViewById(R.id.btnSave).performClick();
        table.idle(100);
        final AlertDialog save = Table.dialog();
        final ListView list = save.getListView();
        assertEquals("a", list.getItemAtPosition(0));
        assertEquals("b", list.getItemAtPosition(1));
        // Tapping the second entry puts its name, without .xml, in the name field.
        shadowOf(list).performItemClick(1);
        final EditText name = save.findViewById(R.id.filename_edit);
        assertEquals("b", name.getText().toString());

        // An existing name asks before it is overwritten.
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.idle(100);
        // b.xml exists, so a second dialog asks before overwriting; the negative button declines.
        assertTrue(Table.dialog() != save && Table.dialog().isShowing());
        Table.click(DialogInterface.BUTTON_NEGATIVE);

        // An empty name is refused; a new one is written, and the toast names it.
        table.game().findViewById(R.id.btnSave).performClick();
        table.idle(100);
        Table.click(DialogInterface.BUTTON_POSITIVE);
        // The dialog opens again with an empty field, and saving is refused with a toast.
        assertEquals("Enter the game's name", ShadowToast.getTextOfLatestToast());
        table.game().findViewById(R.id.btnSave).performClick();
        table.idle(100);
        ((EditText) Table.dialog().findViewById(R.id.filename_edit)).setText("mine");
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.idle(100);
        assertTrue(new File(mFolder, "mine.xml").exists());
        assertEquals("Game \"mine\" saved", ShadowToast.getTextOfLatestToast());

        // Back to the menu, then Load game: the saved game goes on in the market, with the name it
        // was saved with.
        Table.preferences().edit().putString("player_name", "Lee").commit();
        // Back, confirmed with the positive button, leaves the table for the menu, where no game
        // is shown.
        table.game().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        table.idle(100);
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.idle(2000);
        assertEquals(null, table.game());
        table.tapMenu(PrefMenuView.MENU_LOAD_GAME);
        final AlertDialog load = Table.dialog();
        // The sorted list is a, b, mine, so the new game is at index 2.
        assertEquals("mine", load.getListView().getItemAtPosition(2));
        shadowOf(load.getListView()).performItemClick(2);
        table.idle(3000);
        table.waitFor(() -> table.orderView(MarketView.class) != null);
        assertEquals(firstCard, table.hand(0).getCardView(0).getCardValue());
        // The caption shows the name stored at save time, not the one set just before loading.
        assertEquals("Kim", caption(table, R.id.player_caption_me));
    }

    @Test
    public void loadingRefusesFilesThatAreNoSavedGame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mFolder.mkdirs();
        Table table = new Table();
        table.tapMenu(PrefMenuView.MENU_LOAD_GAME);
        // With an empty folder no list opens, only the toast.
        assertEquals("No saved games", ShadowToast.getTextOfLatestToast());

        final SavedGame wrongVersion = new SavedGame("NEW_DEAL");
        wrongVersion.version = "two";
        // In the trick phase the hands hold 2, 1 and 1 cards, a file the loader refuses.
        final SavedGame cardsOutOfPhase = new SavedGame("GAME_TRICKS").deal(new int[][]{{1, 2}, {3}, {4}}, new int[0][]);
        // Renaming the bullet tag leaves a file with a tag the loader does not know.
        final String unknownTag = new SavedGame("NEW_DEAL").xml().replace("<bullet>20</bullet>", "<score>20</score>");
        wrongVersion.write(new File(mFolder, "a.xml"));
        cardsOutOfPhase.write(new File(mFolder, "b.xml"));
        Files.write(new File(mFolder, "c.xml").toPath(), unknownTag.getBytes());
        // The list is sorted a, b, c, so item i is file i and name is its letter; each refused
        // file stays on disk.
        for (int i = 0; i < 3; i++) {
            table.tapMenu(PrefMenuView.MENU_LOAD_GAME);
            shadowOf(Table.dialog().getListView()).performItemClick(i);
            table.idle(500);
            final String name = "abc".substring(i, i + 1);
            assertEquals("\"" + name + "\" is not a saved game", ShadowToast.getTextOfLatestToast());
            assertTrue(new File(mFolder, name + ".xml").exists());
        }

        // A broken autosave is deleted.
        table.controller.pause().stop().destroy();
        wrongVersion.writeAutosave();
        table = new Table();
        table.idle(600);
        // The positive button accepts continuing the autosave, which fails to load, and the file
        // is deleted.
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.idle(1000);
        assertFalse(SavedGame.autosave().exists());
    }

    @Test
    public void theAutosaveIsWrittenOnPauseAndOfferedAtTheNextStart() throws Exception {
        final Table first = new Table();
        // With no autosave, loading it leaves the menu, and no game is shown.
        first.tapMenu(PrefMenuView.MENU_LOAD_AUTO_SAVED_GAME);
        first.idle(1000);
        assertEquals(null, first.game());

        first.tapMenu(PrefMenuView.MENU_NEW_GAME);
        first.waitFor(() -> first.orderView(MarketView.class) != null);
        final int firstCard = first.hand(0).getCardView(0).getCardValue();
        // Pausing and stopping the activity writes the autosave before it is destroyed.
        first.controller.pause().stop();
        assertTrue(SavedGame.autosave().exists());
        first.controller.destroy();

        final Table table = new Table();
        table.idle(600);
        assertEquals("Continue the last game?", shadowOf(Table.dialog()).getMessage().toString());
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.waitFor(() -> table.orderView(MarketView.class) != null);
        // The same first card shows that the autosaved deal, not a new one, was loaded.
        assertEquals(firstCard, table.hand(0).getCardView(0).getCardValue());
    }

    @Test
    public void chosenGamesAreDeletedAfterConfirmation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mFolder.mkdirs();
        for (String name : new String[]{"a", "b", "c"})
            new SavedGame("NEW_DEAL").write(new File(mFolder, name + ".xml"));
        final Table table = new Table();

        table.tapMenu(PrefMenuView.MENU_DELETE_GAME);
        // Confirming with nothing chosen gives a message dialog, closed with its positive button.
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.idle(100);
        assertEquals("No game is chosen.", shadowOf(Table.dialog()).getMessage().toString());
        Table.click(DialogInterface.BUTTON_POSITIVE);

        table.tapMenu(PrefMenuView.MENU_DELETE_GAME);
        // Items 0 and 2 are a and c; b stays unchosen.
        shadowOf(Table.dialog().getListView()).performItemClick(0);
        shadowOf(Table.dialog().getListView()).performItemClick(2);
        Table.click(DialogInterface.BUTTON_POSITIVE);
        table.idle(100);
        // The question lists each chosen name on its own tab-indented line.
        assertEquals("Delete these games?\n\ta\n\tc\n", shadowOf(Table.dialog()).getMessage().toString());
        Table.click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(mFolder, "a.xml").exists());
        assertTrue(new File(mFolder, "b.xml").exists());
        assertFalse(new File(mFolder, "c.xml").exists());
        assertEquals("Games deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageAndItsPermission() throws Exception {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        mFolder.mkdirs();
        new SavedGame("NEW_DEAL").write(new File(mFolder, "a.xml"));
        final Table table = new Table();
        // The shadow records permission requests and started activities for the checks below.
        final org.robolectric.shadows.ShadowActivity activity = shadowOf(table.activity);

        // With storage removed, the toast answers before any permission request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        table.tapMenu(PrefMenuView.MENU_LOAD_GAME);
        assertEquals("Storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Asked with the dialog id as request code; a grant opens that dialog.
        table.tapMenu(PrefMenuView.MENU_LOAD_GAME);
        // The request code is the dialog's id, so the permission result knows which dialog to
        // open.
        assertEquals(PreferanceActivity.DIALOG_LOAD_GAME, activity.getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // 0 is PERMISSION_GRANTED; the granted result opens the load dialog at once.
        table.activity.onRequestPermissionsResult(PreferanceActivity.DIALOG_LOAD_GAME, new String[]{permission}, new int[]{0});
        assertEquals("a", Table.dialog().getListView().getItemAtPosition(0));
        Table.dialog().dismiss();

        // A refusal that the system will not ask again is remembered: the next try explains and
        // opens the app's settings, and coming back with the permission opens the load dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        table.tapMenu(PrefMenuView.MENU_DELETE_GAME);
        // -1 is PERMISSION_DENIED, delivered for the delete dialog.
        table.activity.onRequestPermissionsResult(PreferanceActivity.DIALOG_DELETE_GAME, new String[]{permission}, new int[]{-1});
        table.tapMenu(PrefMenuView.MENU_DELETE_GAME);
        assertEquals("Permission needed", shadowOf(Table.dialog()).getTitle().toString());
        Table.click(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the app's details settings screen for a result.
        final android.content.Intent settings = activity.getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Returning from that screen, now with the permission, delivers result code 0 for the same
        // intent.
        activity.receiveResult(settings, 0, null);
        assertEquals("a", Table.dialog().getListView().getItemAtPosition(0));
    }

    /**
     * Together with TALON these hands use each of the 32 card values once, so deal adds no
     * remembered cards.
     */
    private static final int[] ME = {24, 25, 26, 27, 28, 29, 30, 31, 22, 23};
    private static final int[] WEST = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    private static final int[] EAST = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    private static final int[] TALON = {20, 21};

    /**
     * True when any of the player's cards is enabled, the sign that he is to play or discard.
     */
    private static boolean anyCardEnabled(Table table) {
        for (int i = 0; i < table.hand(0).cardCount(); i++)
            if (table.hand(0).getCardView(i).isEnabled())
                return true;
        return false;
    }

    private static String caption(Table table, int id) {
        return ((android.widget.TextView) table.game().findViewById(id)).getText().toString();
    }

    @Test
    public void eachPhaseOfADealLoadsBackAndPlaysOn() throws Exception {
        // Bidding: the player's market is shown again, and after his pass West bids.
        SavedGame saved = new SavedGame("MARKET").deal(new int[][]{ME, WEST, EAST, TALON}, new int[0][]);
        final Table bidding = Table.continueGame(saved);
        bidding.waitFor(() -> bidding.orderView(MarketView.class) != null);
        // The saved market is shown to the player first, with its pass button.
        assertEquals("Pass x1", Table.button(bidding.orderView(MarketView.class), MarketView.BTN_PASS).getText().toString());
        Table.button(bidding.orderView(MarketView.class), MarketView.BTN_PASS).performClick();
        // West's caption gains the "West: " prefix once West has bid.
        bidding.waitFor(() -> caption(bidding, R.id.player_caption_west).startsWith("West: "));

        // The talon, turned up for the player as declarer, comes to his hand on a touch.
        saved = new SavedGame("MARKET").set("game_flag", 4).deal(new int[][]{ME, WEST, EAST, TALON}, new int[0][]);
        saved.contract[0] = 1;
        saved.contract[1] = saved.contract[2] = 0;
        final Table talon = Table.continueGame(saved);
        assertEquals(1, talon.hand(3).getCardView(0).getSide());
        talon.touchTable();
        // The two talon cards join the ten: 12 cards, and some of them become enabled.
        talon.waitFor(() -> talon.hand(0).cardCount() == 12 && anyCardEnabled(talon));

        // The discard: two cards dragged away, then the game is named on the market.
        final int[] twelve = {24, 25, 26, 27, 28, 29, 30, 31, 22, 23, 20, 21};
        saved = new SavedGame("DEMOLITION").deal(new int[][]{twelve, WEST, EAST}, new int[0][]);
        saved.contract[0] = 1;
        saved.contract[1] = saved.contract[2] = 0;
        final Table discard = Table.continueGame(saved);
        discard.waitFor(() -> anyCardEnabled(discard));
        // Index 10 is dragged twice: after the first drag the hand holds 11 cards and index 10 is
        // its last.
        Table.drag(discard.hand(0).getCardView(10));
        discard.waitFor(() -> discard.hand(0).cardCount() == 11);
        Table.drag(discard.hand(0).getCardView(10));
        discard.waitFor(() -> discard.orderView(MarketView.class) != null);

        // Naming: the order market, where the discard can be taken back and made again.
        saved = new SavedGame("GAME_ORDER").deal(new int[][]{ME, WEST, EAST, TALON}, new int[0][]);
        saved.contract[0] = 1;
        saved.contract[1] = saved.contract[2] = 0;
        final Table naming = Table.continueGame(saved);
        naming.waitFor(() -> naming.orderView(MarketView.class) != null);
        // Taking the discard back returns the two cards, so the hand holds 12 again.
        Table.button(naming.orderView(MarketView.class), MarketView.BTN_RETURN_FLOP).performClick();
        naming.waitFor(() -> naming.hand(0).cardCount() == 12 && anyCardEnabled(naming));

        // Pass or whist, asked of the player after East's seven of spades.
        saved = new SavedGame("PASS_WHIST").deal(new int[][]{ME, WEST, EAST}, new int[0][]);
        saved.contract[2] = 6;
        saved.contract[0] = saved.contract[1] = 0;
        final Table passWhist = Table.continueGame(saved);
        passWhist.waitFor(() -> passWhist.orderView(PassWhistView.class) != null);
        // Button 1 is whist, as the caption then shows.
        Table.button(passWhist.orderView(PassWhistView.class), 1).performClick();
        passWhist.waitFor(() -> caption(passWhist, R.id.player_caption_me).equals("You: Whist"));

        // A finished deal shows every hand; a touch deals the next one.
        saved = new SavedGame("GAME_TRICKS").set("game_flag", 2).deal(new int[0][], new int[0][]);
        saved.contract[0] = 1;
        saved.contract[1] = saved.contract[2] = 0;
        saved.passWhist[1] = saved.passWhist[2] = 1;
        saved.tricks[0] = 6;
        saved.tricks[1] = 2;
        saved.tricks[2] = 2;
        final Table finished = Table.continueGame(saved);
        // West's ten face-up cards can only come from the remembered list.
        assertEquals(10, finished.hand(1).cardCount());
        assertEquals(1, finished.hand(1).getCardView(0).getSide());
        finished.touchTable();
        // The hands are cleared first, and then the next deal gives the player ten cards.
        finished.waitFor(() -> finished.hand(1).cardCount() == 0);
        finished.waitFor(() -> finished.hand(0).cardCount() == 10);
    }
}
