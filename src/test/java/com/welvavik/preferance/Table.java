package com.welvavik.preferance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.ads.AdActivity;
import com.welvavik.cards.CardListView;
import com.welvavik.cards.CardView;
import com.welvavik.cards.OrderView;
import com.welvavik.util.UI_Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Drives PreferanceActivity as a user does: taps, drags and waits, and closes the ads it shows. */
class Table {
    final ActivityController<PreferanceActivity> controller;
    final PreferanceActivity activity;
    int adsShown;
    /** Whether the user dismisses an interstitial as soon as it shows. */
    boolean closesAds = true;

    /** The host's part: a run after the first (version stored) with consent given. */
    static SharedPreferences preferences() {
        final Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("consent_stand_in", 0).edit().putString("consent_status", "PERSONALIZED").commit();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putString("app_version", PreferanceActivity.getPackageVersion(app)).commit();
        return sp;
    }

    Table() {
        // A phone is in touch mode once the user has touched it.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(PreferanceActivity.class).setup();
        activity = controller.get();
        idle(100);
    }

    void idle(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            closeAd();
        }
    }

    /** Waits, as a user does, until the table shows what the condition asks for. */
    void waitFor(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            idle(100);
        if (!condition.getAsBoolean()) {
            // The game's own log tells what the table did instead.
            for (ShadowLog.LogItem item : ShadowLog.getLogs())
                System.out.println(item.tag + ": " + item.msg);
            throw new AssertionError("the table never showed what was waited for");
        }
    }

    /** All three players have played to the trick. */
    boolean trickComplete() {
        for (int p = 0; p < 3; p++)
            if (game().mCardListBattleView[p].cardCount() == 0)
                return false;
        return true;
    }

    /** The player the finger points at, from the caption it is laid out beside; -1 while hidden. */
    int fingerPlayer() {
        final ImageView finger = (ImageView) UI_Util.findViewByClass(game(), ImageView.class);
        if (finger.getVisibility() != View.VISIBLE)
            return -1;
        final int[] rules = ((android.widget.RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules();
        final int caption = rules[android.widget.RelativeLayout.RIGHT_OF] != 0 ? rules[android.widget.RelativeLayout.RIGHT_OF] : rules[android.widget.RelativeLayout.LEFT_OF];
        return caption == R.id.player_caption_me ? 0 : caption == R.id.player_caption_west ? 1 : 2;
    }

    /** Something is written on the score sheet. */
    boolean scored() {
        final BulletView sheet = game().getBulletView();
        for (int p = 0; p < 3; p++)
            for (int field = 0; field < BulletView.BULLET_FIELDS; field++)
                if (field != p && sheet.getValue(p, field) != 0)
                    return true;
        return false;
    }

    /** An interstitial was started and waits to be seen. */
    boolean adShowing() {
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return intent != null && intent.getComponent() != null
                && AdActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    /** Shows and dismisses an interstitial that the app started. */
    void closeAd() {
        if (closesAds && adShowing()) {
            final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            adsShown++;
            final ActivityController<AdActivity> ad = Robolectric.buildActivity(AdActivity.class, intent).setup();
            ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
            ad.pause().stop().destroy();
        }
    }

    /** Starts the app over a saved game as its autosave and answers yes to continuing it. */
    static Table continueGame(SavedGame game) throws java.io.IOException {
        preferences();
        game.writeAutosave();
        final Table table = new Table();
        table.idle(600);
        click(android.content.DialogInterface.BUTTON_POSITIVE);
        table.idle(2000);
        return table;
    }

    /** Whether the player bids (once; later he passes) and whists, or always passes. */
    boolean bids;
    private boolean mBid;

    /** One choice as a user makes it: a button of what the table asks, a card, or a touch. */
    void play() {
        final MarketView market = orderView(MarketView.class);
        if (market != null) {
            final boolean ordering = button(market, MarketView.BTN_RETURN_FLOP).getVisibility() == View.VISIBLE;
            if (!ordering && (mBid || !bids)) {
                button(market, MarketView.BTN_PASS).performClick();
            } else if (market instanceof MarketViewCompact) {
                mBid = true;
                UI_Util.findViewByClass(market, EditText.class).performClick();
            } else {
                mBid = true;
                for (int contract = 1; contract <= 25; contract++)
                    if (button(market, contract).isEnabled()) {
                        button(market, contract).performClick();
                        return;
                    }
                button(market, MarketView.BTN_PASS).performClick();
            }
            return;
        }
        final PassWhistView passWhist = orderView(PassWhistView.class);
        final OrderView other = passWhist != null ? passWhist : orderView(OrderView.class);
        if (other != null) {
            button(other, passWhist != null && bids ? 1 : 0).performClick();
            return;
        }
        // The game may give the user another hand to play, as a defender's against a misere.
        for (int player = 0; player < PrefGameLogicBase.PLAYERS; player++)
            for (int i = 0; i < hand(player).cardCount(); i++) {
                final CardView card = hand(player).getCardView(i);
                if (card.isEnabled()) {
                    drag(card);
                    return;
                }
            }
        touchTable();
    }

    /** The dialog shown last. */
    static android.app.AlertDialog dialog() {
        return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the dialog shown last, and lets its answer run. */
    static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases Back. The key-up goes to the window in front: a dialog that the key-down opened. */
    void pressBack() {
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        final android.app.Dialog front = dialog();
        final android.view.Window window = front != null && front.isShowing() ? front.getWindow() : activity.getWindow();
        window.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    PrefMenuView menu() {
        return (PrefMenuView) changer().getChildAt(0);
    }

    ViewGroup changer() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    PrefGameView game() {
        final View view = changer().getChildAt(1);
        return view instanceof PrefGameView ? (PrefGameView) view : null;
    }

    static void tap(View view, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps a menu item where PrefMenuView draws it. */
    void tapMenu(int item) {
        final int[] xy = activity.getResources().getIntArray(R.array.menu_coordinates);
        final PrefMenuView menu = menu();
        tap(menu, menu.getScaleableX(xy[item * 2]), menu.getScaleableY(xy[item * 2 + 1]));
        idle(100);
    }

    void touchTable() {
        tap(game(), 5, game().getHeight() / 2f);
    }

    <T extends OrderView> T orderView(Class<T> cls) {
        final PrefGameView game = game();
        for (int i = 0; game != null && i < game.getChildCount(); i++)
            if (cls.isInstance(game.getChildAt(i)))
                return cls.cast(game.getChildAt(i));
        return null;
    }

    static Button button(OrderView view, int id) {
        return (Button) view.findViewById(id);
    }

    CardListView hand(int player) {
        return game().mCardListPlayerView[player];
    }

    /**
     * Drags a card away from its hand's edge of the table, as far as playing it takes: up from the
     * bottom, down from the top.
     */
    static void drag(CardView card) {
        final long t = SystemClock.uptimeMillis();
        final float y = 400;
        final float distance = card.getHeight() / 3f + card.getHeight() / 10f + 5;
        final float to = ((android.widget.RelativeLayout.LayoutParams) card.getLayoutParams()).bottomMargin != 0 ? y - distance : y + distance;
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, to, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 10, to, 0));
    }
}
