/*
 * Runs the card-game screen. It creates the card, card-list, caption, pointer-finger, ad and
 * button child views, sizes them in onSizeChanged and run, and forwards touches and card moves to
 * a PrefGameLogicSimple through postMessage. The logic reports back through PrefGameViewHandler,
 * which holds the view weakly and dispatches each message code to an onCommand or on handler that
 * updates captions, toasts and order dialogs. Game state is written to XML by saveGame and read
 * back by onLoadGame. loadGame only records the file and posts MESSAGE_LOAD_GAME; nested tag
 * handlers fill mLoadGameCards, which goes to dealSavedCards when the document ends.
 */
package com.welvavik.preferance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavik.ads.AdContainer;
import com.welvavik.cards.Card;
import com.welvavik.cards.CardList;
import com.welvavik.cards.CardListView;
import com.welvavik.cards.CardView;
import com.welvavik.cards.GameView;
import com.welvavik.cards.OrderView;
import com.welvavik.util.CrashSystem;
import com.welvavik.util.FileUtil;
import com.welvavik.util.RoundedTextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class PrefGameView extends GameView implements Runnable {

    /**
     * One CardView per deck card, indexed by the card number given to its constructor.
     * onCardListChanged hands this whole array to a list view so it can pick the views for the
     * cards it holds.
     */
    private final CardView mCardViews[] = new CardView[PrefGameLogicBase.FULL_DECK_SIZE];
    private AdContainer mAdContainer;
    private LinearLayout mButtonContainer;
    private ImageView mButtonSave;
    private ImageView mButtonBullet;

    /**
     * One view per logic card list, at the same index as mLogic.mCardListFull. The deck, player
     * and battle arrays below are filled from slices of this array in initViews.
     */
    private final CardListView mCardListFullView[] = new CardListView[PrefGameLogicBase.CARDLIST_COUNT];
    /**
     * Player hand views, indexed by player number plus the entry at PLAYER_COMMUNITY. They are
     * filled by System.arraycopy from mCardListFullView, so each entry is the same object as a
     * full-list entry.
     */
    final CardListView mCardListPlayerView[] = new CardListView[PrefGameLogicBase.PLAYERS + 1];
    /**
     * Battle (table) views, filled from mCardListFullView in the same way; run gives each index
     * its own position around the centre line.
     */
    final CardListView mCardListBattleView[] = new CardListView[PrefGameLogicBase.PLAYERS + 1];
    private CardListView mCardListDeckView;

    /**
     * Stays null until the PREF_PLAYER_NAME setting is applied or a loaded file supplies name
     * attributes. setPlayerCaption draws nothing for a player whose name is still null.
     */
    private final String mPlayerNames[] = new String[PrefGameLogicBase.PLAYERS];
    private final RoundedTextView mPlayerCaptionViews[] = new RoundedTextView[PrefGameLogicBase.PLAYERS];
    /**
     * The handler keeps only a weak reference back to this view, so queued logic messages do not
     * hold the view in memory.
     */
    private final PrefGameViewHandler mHandler = new PrefGameViewHandler(this);
    private final PrefGameLogicSimple mLogic;
    private Toast mToast;
    private BulletView mBulletView;
    /**
     * Cards read during a load, indexed as [player root
     * tag][CARDS_REMEMBERED..CARDS_ON_HANDS][card value strings]. It is allocated at
     * START_DOCUMENT, passed to dealSavedCards at END_DOCUMENT and set back to null on every exit
     * path.
     */
    private String[][][] mLoadGameCards;
    /**
     * Storage type and file name recorded by loadGame and read later by onLoadGame when
     * MESSAGE_LOAD_GAME arrives.
     */
    private int mStorage;
    private String mGamename;
    private boolean mShowPoolIncResult;
    /**
     * Set by gameFinish and cleared by run. While set, onKeyDown no longer opens the break-game
     * dialog.
     */
    private boolean flagBack;
    private OnLoadedListener mOnLoadedListener;
    private ImageView mFinger;
    /**
     * Index into MARKET_VIEW_CLASSES. It comes from the PREF_MARKET_VIEW value index and is
     * advanced by changeMarketViewPreference.
     */
    private int mMarketViewType;
    /**
     * Pool size. It is saved under the "bullet" tag and copied into the BulletView whenever that
     * view exists or is created.
     */
    private int mBullet;

    private RelativeLayout.LayoutParams mCenterLayoutParams;
    /**
     * View-local message codes. They are not handled by name in handleMessage, so they reach
     * onCommandDefault through its default branch. The width code is only named in
     * commandToString.
     */
    private static final int MESSAGE_AD_WIDTH_CHANGED = 10000;
    private static final int MESSAGE_AD_HEIGHT_CHANGED = 10001;

    /**
     * File name used in private storage for automatic saves. pause, gameFinish and
     * onClearRemembered write it; gameFinish deletes it once the game is over, and onLoadGame
     * deletes it when it is not a valid saved game.
     */
    public static final String XML_AUTO_SAVED = "autosaved";
    private static final String ATTR_VERSION = "version";
    public static final String XML_EXT = ".xml";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_LAST = "last";
    /**
     * Separates card values inside card tags and values inside bullet tags, both when writing and
     * when splitting on load.
     */
    private static final String DELIMITER = ",";
    private static final String PARSER_TAG = "PrefOpenGameParser";
    private static final int STANDART_MARGIN = 10;

    /**
     * Indexes into mPlayerChildTags. The first three name card lists and CARDS_TAG_COUNT sizes the
     * second dimension of mLoadGameCards. Index 3 is cards_count, and PLAYER_CONTRACT and
     * PLAYER_PASS_WHIST are indexes 4 and 5.
     */
    private static final int CARDS_REMEMBERED = 0;
    private static final int CARDS_IN_BATTLE = 1;           // на столе
    private static final int CARDS_ON_HANDS = 2;            // оставшиеся на руках
    private static final int CARDS_TAG_COUNT = 3;

    /**
     * Pseudo variable id that stands for mBullet in mVariableIds. The view stores it itself rather
     * than in the logic.
     */
    private static final int VAR_BULLET = 50;
    /**
     * Inclusive range of variable ids that isBadPreferencesValue checks against settings entries.
     * Id k maps to VAR_TO_PREFERENCES[k - VAR_PREFERENCES_FROM]; for example, id 9 maps to index
     * 0, PREF_PASSES_PROGRESSION.
     */
    private static final int VAR_PREFERENCES_FROM = 9;
    private static final int VAR_PREFERENCES_TO = 16;
    private static final int VAR_TAGS_MIN_VALUE = 50;
    /**
     * Index of the only entry in mRootTag. Both saveGame and the root handler switch on it.
     */
    private static final int ROOT_TAG = 0;
    private static final int PLAYER_CONTRACT = 4;
    private static final int PLAYER_PASS_WHIST = 5;

    // Коды для LayoutListener
    private static final int HANDLER_BUTTON_SAVE_CLICK_LISTENER = 0;
    /**
     * Listener codes consumed by setListener. resume installs every code from 0 through
     * HANDLER_LAST_LISTENER, so a new code must stay inside that range or HANDLER_LAST_LISTENER
     * must move.
     */
    private static final int HANDLER_BUTTON_BULLET_CLICK_LISTENER = 1;
    private static final int HANDLER_PLAYER_ME_LAYOUT_LISTENER = 2;
    private static final int HANDLER_AD_CONTAINER_SIZE_CHANGED_LISTENER = 3;
    private static final int HANDLER_LAST_LISTENER = HANDLER_AD_CONTAINER_SIZE_CHANGED_LISTENER;

    private static final String[] mRootTag = {
            "preferance_game"
    };

    /**
     * XML tag names for the saved variables, paired by position with mVariableIds. saveGame writes
     * them in this order and the variable handler maps a tag back through the same index, so both
     * arrays must keep the same length and order.
     */
    private static final String[] mVariableTags = {
            "bullet",
            "first_passes",
            "deal_shift",
            "first_player",
            "light_player",
            "current_pass",
            "current_pass_price",
            "command",
            "game_flag",
            "passes_progress",
            "passes_exit",
            "passes_transition",
            "whist_type",
            "whist_return",
            "whist_responsibility",
            "game_6_spades",
            "game_10"
    };

    private static final int mVariableIds[] = new int[]{
            VAR_BULLET,
            PrefGameLogicBase.VAR_PASSES_BEFORE_RINGS,
            PrefGameLogicBase.VAR_DEAL_SHIFT,
            PrefGameLogicBase.VAR_FIRST_PLAYER,
            PrefGameLogicBase.VAR_LIGHT_PLAYER,
            PrefGameLogicBase.VAR_CURRENT_PASS,
            PrefGameLogicBase.VAR_CURRENT_PASS_PRICE,
            PrefGameLogicBase.VAR_COMMAND,
            PrefGameLogicBase.VAR_GAME_FLAG,
            PrefGameLogicBase.VAR_PASSES_PROGRESS,
            PrefGameLogicBase.VAR_PASSES_EXIT,
            PrefGameLogicBase.VAR_PASSES_TRANSITION,
            PrefGameLogicBase.VAR_WHIST_TYPE,
            PrefGameLogicBase.VAR_WHIST_RETURN,
            PrefGameLogicBase.VAR_WHIST_RESPONSIBILITY,
            PrefGameLogicBase.VAR_GAME_6_SPADES,
            PrefGameLogicBase.VAR_GAME_10,
    };
    /**
     * Entry k is the settings list used to validate variable id VAR_PREFERENCES_FROM + k when a
     * file is loaded.
     */
    private static final int VAR_TO_PREFERENCES[] = {
            SettingsActivity.PREF_PASSES_PROGRESSION,
            SettingsActivity.PREF_PASSES_EXIT,
            SettingsActivity.PREF_PASSES_TRANSITION,
            SettingsActivity.PREF_WHIST_TYPE,
            SettingsActivity.PREF_WHIST_RETURN,
            SettingsActivity.PREF_WHIST_RESPONSIBILITY,
            SettingsActivity.PREF_GAME_6_SPADES,
            SettingsActivity.PREF_GAME_10,
    };

    /**
     * Variable tags that are still accepted in loaded files. XMLObsoleteTagHandler skips them and
     * their content.
     */
    private static final String[] mObsoleteVarTags = {
            "extended_errors",
            "declarer",
    };

    /**
     * Child tags written under each player root tag. Their positions define the CARDS_* and
     * PLAYER_* index constants above.
     */
    private static final String[] mPlayerChildTags = {
            "cards_remembered",
            "cards_in_battle",
            "cards_on_hands",
            "cards_count",
            "contract",
            "pass_whist",
    };

    /**
     * Card-level tags that are still accepted on load and skipped.
     */
    private static final String[] mObsoleteCardTags = {
            "cards_side"
    };

    // Координаты подписей игроков
    private static final int playerCaptionsCoord[][][] = {
            {{LAYOUT_LEFT_MARGIN, STANDART_MARGIN}, {RelativeLayout.ABOVE, STANDART_MARGIN, R.id.card_list_player_me}},
            {{LAYOUT_LEFT_MARGIN, STANDART_MARGIN}, {LAYOUT_TOP_MARGIN, STANDART_MARGIN}},
            {{LAYOUT_RIGHT_MARGIN, STANDART_MARGIN}, {LAYOUT_TOP_MARGIN, STANDART_MARGIN}, {RelativeLayout.ALIGN_PARENT_RIGHT}}
    };
    /**
     * View ids of the captions, by player index. initViews assigns them so that rules such as
     * BELOW player_caption_west in cardsPlayerCoord and fingerCoord can resolve.
     */
    private static final int captions_ids[] = new int[]{
            R.id.player_caption_me,
            R.id.player_caption_west,
            R.id.player_caption_east
    };
    // Координаты карт игроков
    private static final int cardsPlayerCoord[][][] = {
            {{LAYOUT_LEFT_MARGIN, STANDART_MARGIN}, {LAYOUT_BOTTOM_MARGIN, STANDART_MARGIN}, {RelativeLayout.ALIGN_PARENT_BOTTOM}},
            {{LAYOUT_LEFT_MARGIN, STANDART_MARGIN}, {RelativeLayout.BELOW, STANDART_MARGIN, R.id.player_caption_west}},
            {{LAYOUT_RIGHT_MARGIN, STANDART_MARGIN}, {RelativeLayout.BELOW, STANDART_MARGIN, R.id.player_caption_east}, {RelativeLayout.ALIGN_PARENT_RIGHT}},
            {{LAYOUT_RIGHT_MARGIN, STANDART_MARGIN}, {RelativeLayout.BELOW, STANDART_MARGIN, R.id.card_list_player_east}, {RelativeLayout.ALIGN_PARENT_RIGHT}}
    };
    /**
     * Placement of the deck: margins from the left and top, and the two ALIGN_PARENT_CENTER rules
     * from GameView.
     */
    private static final int cardsDeckCoord[][] = {
            {LAYOUT_LEFT_MARGIN, STANDART_MARGIN},
            {LAYOUT_TOP_MARGIN, STANDART_MARGIN},
            {ALIGN_PARENT_CENTER_LEFT},
            {ALIGN_PARENT_CENTER_TOP}
    };

    /**
     * Ids for the first mCardListFullView entries, so other layout rules can refer to them. Any
     * list beyond this array gets no id and is set face up instead.
     */
    private static final int cards_ids[] = new int[]{
            R.id.card_list_deck,
            R.id.card_list_player_me,
            R.id.card_list_player_west,
            R.id.card_list_player_east,
            R.id.card_list_player_community
    };

    // Координаты пальца, показывающего первого ходящего игрока
    private static final int fingerCoord[][][] = {
            {{RelativeLayout.RIGHT_OF, STANDART_MARGIN, R.id.player_caption_me}, {RelativeLayout.ABOVE, STANDART_MARGIN, R.id.card_list_player_me}},
            {{RelativeLayout.RIGHT_OF, STANDART_MARGIN, R.id.player_caption_west}, {LAYOUT_TOP_MARGIN, STANDART_MARGIN}},
            {{RelativeLayout.LEFT_OF, STANDART_MARGIN, R.id.player_caption_east}, {LAYOUT_TOP_MARGIN, STANDART_MARGIN}}
    };
    /**
     * Finger image per player, used together with fingerCoord at the same index.
     */
    private static final int fingerSrc[] = new int[]{
            R.drawable.icon_finger_left,
            R.drawable.icon_finger_left,
            R.drawable.icon_finger_right
    };

    // Команды, при которых в подписи игроков выводится заказанный контракт
    private static final int showContractInCaptionIfCommandIs[] = new int[]{
            PrefGameLogicBase.COMMAND_MARKET,
            PrefGameLogicBase.COMMAND_GAME_PASSES,
            PrefGameLogicBase.COMMAND_TAKE_FLOP
    };

    // Команды, при которых виден прикуп
    private static final int visibleCommunityIfCommandIs[] = new int[]{
            PrefGameLogicBase.COMMAND_NEW_DEAL,
            PrefGameLogicBase.COMMAND_DEAL,
            PrefGameLogicBase.COMMAND_DEAL_COMMUNITY,
            PrefGameLogicBase.COMMAND_MARKET,
            PrefGameLogicBase.COMMAND_GAME_PASSES,
            PrefGameLogicBase.COMMAND_TAKE_FLOP,
            PrefGameLogicBase.COMMAND_DEMOLITION,
            PrefGameLogicBase.COMMAND_GAME_ORDER
    };

    /**
     * Settings that afterLoad applies again after a load. Game-rule variables are left out because
     * the loaded file has already set them.
     */
    private static final int OPEN_INIT_VARS[] = {
            SettingsActivity.PREF_POOL_SHOW_INC_RESULT,
            SettingsActivity.PREF_LIGHT_GAME_MODE,
            SettingsActivity.PREF_MISERE_MODE,
            SettingsActivity.PREF_MARKET_VIEW,
            SettingsActivity.PREF_AUTO_COMPLETE_TIMEOUT,
    };

    /**
     * Maps a settings id, used as the array index, to a logic variable; -1 marks settings that
     * have no logic variable. setVariable reads it only for the settings in its last switch, so
     * each position must match the numeric value of its settings id.
     */
    private static final int PREF_RES_KEY_2_LOGIC_VARIABLE[] = {
            -1, -1, -1, -1, -1, -1,
            PrefGameLogicBase.VAR_PASSES_BEFORE_RINGS,
            PrefGameLogicBase.VAR_PASSES_PROGRESS,
            PrefGameLogicBase.VAR_PASSES_EXIT,
            PrefGameLogicBase.VAR_PASSES_TRANSITION,
            PrefGameLogicBase.VAR_WHIST_TYPE,
            PrefGameLogicBase.VAR_WHIST_RETURN,
            PrefGameLogicBase.VAR_WHIST_RESPONSIBILITY,
            PrefGameLogicBase.VAR_GAME_6_SPADES,
            PrefGameLogicBase.VAR_GAME_10,
            PrefGameLogicBase.VAR_LIGHT_GAME_MODE,
            PrefGameLogicBase.VAR_MISERE_MODE,
            -1,
            -1,
            PrefGameLogicBase.VAR_AUTO_COMPLETE_TIMEOUT,
    };

    /**
     * Battle lists whose vertical anchor depends on the ad or button container.
     * MESSAGE_AD_HEIGHT_CHANGED re-anchors only these.
     */
    private static final int battle_player[] = new int[]{
            PrefGameLogicBase.PLAYER_ME,
            PrefGameLogicBase.PLAYER_COMMUNITY
    };

    /**
     * Market layouts, indexed by mMarketViewType. Their order must match the entries of the
     * PREF_MARKET_VIEW setting, because the value index selects the class.
     */
    private final static Class<?> MARKET_VIEW_CLASSES[] = {
            MarketViewFull.class,
            MarketViewCompact.class,
    };

    /**
     * Passes the card back and card sheet drawables to GameView. The logic is built with this
     * view's handler before initViews runs, and all further traffic goes through messages.
     */
    public PrefGameView(Context context) {
        super(context, R.drawable.card_back, R.drawable.cards);

        setBackgroundResource(R.drawable.background);
        mLogic = new PrefGameLogicSimple(mHandler);
        CrashSystem.logD(CrashSystem.getObjectId(mLogic) + " created");
        initViews();
    }

    /**
     * Stops the logic when the view leaves the window, so it does not keep posting to a detached
     * view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mLogic.terminate();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates every child once, in a fixed order: cards, card lists, captions, finger, then the ad
     * and button containers. Because children added later are drawn above earlier ones, the
     * containers start on top of the cards.
     */
    private void initViews() {
        for (int i = 0; i < mCardViews.length; i++) {
            CardView card = new CardView(this, i);
            card.setVisibility(View.GONE);
            card.setEnabled(false);
            mCardViews[i] = card;
            this.addView(card);
        }
        {
            // Each list view gets its capacity from PrefGameLogicBase.cardListSize at the same
            // index as the logic list it mirrors.
            for (int i = 0; i < mCardListFullView.length; i++) {
                CardListView cardListView = new CardListView(getContext(), i, PrefGameLogicBase.cardListSize[i]);
                cardListView.setVisibility(View.VISIBLE);
                if (i < cards_ids.length) {
                    cardListView.setId(cards_ids[i]);
                } else {
                    cardListView.setSide(Card.CARD_FACE);
                }
                this.addView(cardListView);
                mCardListFullView[i] = cardListView;
            }
        }
        // Колода
        mCardListDeckView = mCardListFullView[0];
        // Карты, находящиеся на руках
        System.arraycopy(mCardListFullView, PrefGameLogicBase.getListId(CardList.CARDLIST_TYPE_PLAYER, PrefGameLogicBase.PLAYER_ME),
                mCardListPlayerView, 0, mCardListPlayerView.length);
        // Карты, находящиеся в бою
        System.arraycopy(mCardListFullView, PrefGameLogicBase.getListId(CardList.CARDLIST_TYPE_BATTLE, PrefGameLogicBase.PLAYER_ME),
                mCardListBattleView, 0, mCardListBattleView.length);

        // Captions must exist before their ids are set, and addPlayerCaptions creates them only on
        // the first call.
        addPlayerCaptions();
        for (int i = 0; i < mPlayerCaptionViews.length; i++)
            mPlayerCaptionViews[i].setId(captions_ids[i]);
        {
            mFinger = new ImageView(getContext());
            this.addView(mFinger);
        }

        {
            // Shared by the pass/whist, dark/light, who-query and end-game order views, all of
            // which are centred in this layout.
            mCenterLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            mCenterLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mCenterLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        // Рекламный контейнер и контейнер кнопок
        {
            // The cast requires that the view was built with an Activity context. The same holds
            // for the dialog calls further down.
            final LayoutInflater layoutInflater = ((Activity) getContext()).getLayoutInflater();

            RelativeLayout.LayoutParams lp;
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Inflated with attachToRoot false and added by hand, so the bottom-right rules set
            // just above are the ones used.
            mAdContainer = (AdContainer) layoutInflater.inflate(R.layout.ad_layout, this, false);
            mAdContainer.setLayoutParams(lp);
            addView(mAdContainer);

            // The button container starts in the same bottom-right corner as the ad container.
            // MESSAGE_AD_HEIGHT_CHANGED moves it above the ad once the ad has a height.
            lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mButtonContainer = (LinearLayout) layoutInflater.inflate(R.layout.button_container, this, false);
            mButtonContainer.setLayoutParams(lp);
            mButtonSave = mButtonContainer.findViewById(R.id.btnSave);
            mButtonBullet = mButtonContainer.findViewById(R.id.btnBullet);
            addView(mButtonContainer);
        }

    }

    /**
     * Saves the game automatically only when the view is shown and the logic has moved past
     * COMMAND_INIT, so an unstarted game does not overwrite the saved file. It then removes the
     * listeners that resume installs again and pauses the ad container and the logic.
     */
    public void pause() {
        if (getVisibility() == VISIBLE && mLogic.getCommand() != PrefGameLogicBase.COMMAND_INIT)
            saveGame(FileUtil.STORAGE_PRIVATE, XML_AUTO_SAVED);
        mButtonSave.setOnClickListener(null);
        mButtonBullet.setOnClickListener(null);
        {
            mCardListPlayerView[PrefGameLogicBase.PLAYER_ME].setOnLayoutListener(null);
        }
        if (mAdContainer != null) {
            mAdContainer.pause();
            mAdContainer.setOnSizeChangedListener(null);
        }
        mLogic.pause();
    }

    /**
     * Installs every listener code, then resumes the ad container and the logic. This undoes each
     * step of pause.
     */
    public void resume() {
        for (int i = 0; i <= HANDLER_LAST_LISTENER; i++) {
            setListener(i);
        }
        if (mAdContainer != null) {
            mAdContainer.resume();
        }
        mLogic.resume();
    }

    /**
     * Lays out the deck, hands and battle cards from the sizes computed in onSizeChanged, then
     * starts the logic. The logic therefore runs only after every list view has its position.
     */
    @Override
    public void run() {
        flagBack = false;
        // Установим размеры и расположение колоды
        mCardListDeckView.setPosition(this, cardsDeckCoord, 1, 1, CardListView.ORIENTATION_HORIZONTAL);
        // Установим размеры и расположение карт игроков
        for (int i = 0; i < mCardListPlayerView.length; i++)
            mCardListPlayerView[i].setPosition(this, cardsPlayerCoord[i], mClosedCardSpacing, mOpenedCardSpacing, CardListView.ORIENTATION_HORIZONTAL);

        // Установим размеры и расположение карт в бою
        final int center_x = getWidth() / 2;
        // With a width of 1200 and a height of 720, onSizeChanged gives cards 150 wide, so
        // center_x is 600 and the spacing is (600 - 20 - 300) / 3 = 93. The battle cards then sit
        // at left margins 693, 600, 786 and 879 for indexes 0 to 3.
        final int battleCardSpacing = (center_x - STANDART_MARGIN * 2 - getCardWidth() * 2) / 3;
        // Indexes 0 and 3 are anchored above the ad container once it has a real height, and above
        // the button container otherwise, so these cards are not covered by the bottom-right
        // controls.
        int btnContainerId = mAdContainer.getRealHeight() > 0 ? R.id.adContainer : R.id.btnContainer;
        for (int i = 0; i < mCardListBattleView.length; i++) {
            final GameView.LayoutParams layoutParams = new GameView.LayoutParams(getCardWidth(), getCardHeight());
            switch (i) {
                case 0:
                    layoutParams.leftMargin = center_x + battleCardSpacing;
                    layoutParams.bottomMargin = STANDART_MARGIN;
                    layoutParams.addRule(RelativeLayout.ABOVE, btnContainerId);
                    break;
                case 1:
                    layoutParams.leftMargin = center_x;
                    layoutParams.topMargin = STANDART_MARGIN;
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.card_list_player_east);
                    break;
                case 2:
                    layoutParams.leftMargin = center_x + 2 * battleCardSpacing;
                    layoutParams.topMargin = STANDART_MARGIN;
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.card_list_player_east);
                    break;
                case 3:
                    layoutParams.leftMargin = center_x + 3 * battleCardSpacing;
                    layoutParams.bottomMargin = STANDART_MARGIN;
                    layoutParams.addRule(RelativeLayout.ABOVE, btnContainerId);
                    break;
            }
            mCardListBattleView[i].setPosition(layoutParams);
        }

        // Handing control to the logic last means that its first card-list messages already find
        // positioned views.
        mLogic.run();
    }

    public void setOnNewDealListener(PrefGameLogicBase.OnNewDealListener newDealListener) {
        mLogic.setOnNewDealListener(newDealListener);
    }

    /**
     * Installs one listener, chosen by a HANDLER_* code. pause clears the same listeners.
     */
    private void setListener(int viewID) {
        switch (viewID) {
            case HANDLER_BUTTON_SAVE_CLICK_LISTENER:
                // removeDialog first, so the Activity builds the save dialog again instead of
                // showing its cached copy.
                mButtonSave.setOnClickListener(view -> {
                    ((Activity) getContext()).removeDialog(PreferanceActivity.DIALOG_SAVE_GAME);
                    ((Activity) getContext()).showDialog(PreferanceActivity.DIALOG_SAVE_GAME);
                });
                break;
            case HANDLER_BUTTON_BULLET_CLICK_LISTENER:
                // Posts MESSAGE_SHOW_BULLET to this view's own handler, which opens the pool in
                // onShowBulletView.
                mButtonBullet.setOnClickListener(view -> mHandler.postMessage(PrefGameLogicBase.MESSAGE_SHOW_BULLET, -1, -1, 0));
                break;
            case HANDLER_PLAYER_ME_LAYOUT_LISTENER:
                // Each layout of the player's own hand lifts the ad and button containers back
                // above the cards, since re-laid cards could otherwise cover them.
                mCardListPlayerView[PrefGameLogicBase.PLAYER_ME].setOnLayoutListener(
                        (v, left, top, right, bottom) -> {
                            mAdContainer.bringToFront();
                            mButtonContainer.bringToFront();
                        });
                break;
            case HANDLER_AD_CONTAINER_SIZE_CHANGED_LISTENER:
                if (mAdContainer != null) {
                    mAdContainer.setOnSizeChangedListener(
                            (w, h, oldw, oldh) -> {
                                final int adContHeight = mAdContainer.getRealHeight();
                                if (adContHeight != oldh)
                                    mHandler.postMessage(MESSAGE_AD_HEIGHT_CHANGED, adContHeight, oldh, 0);
                            });
                }
                break;
        }
    }

    /**
     * Creates each caption on the first call only; later calls just refresh the text. Captions
     * start hidden and are shown when names are applied or a game has been loaded.
     */
    private void addPlayerCaptions() {
        for (int i = 0; i < playerCaptionsCoord.length; i++) {
            if (mPlayerCaptionViews[i] == null) {
                RoundedTextView captionView = new RoundedTextView(getContext());
                captionView.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                captionView.setRadius(getResources().getDimension(R.dimen.player_caption_corner_radius));
                captionView.setBackgroundColor(getResources().getColor(R.color.player_caption_color_background));
                captionView.setTextColor(Color.BLACK);
                captionView.setPadding(15, 0, 15, 0);
                captionView.setLayoutParams(new LayoutParams(playerCaptionsCoord[i], this));
                captionView.setVisibility(View.GONE);
                addView(captionView);
                mPlayerCaptionViews[i] = captionView;
            }
            setPlayerCaption(i, false);
        }
    }

    /**
     * Refreshes every caption. The contract part is requested only for players whose contract is
     * not NO_VALUE.
     */
    private void setPlayerCaptions() {
        for (int i = 0; i < PrefGameLogicBase.PLAYERS; i++) {
            setPlayerCaption(i, mLogic.getContract(i) != PrefGameLogicBase.NO_VALUE);
        }
    }

    /**
     * Builds the text shown after the player's name. The contract is shown for the declarer, or
     * for anyone while the command is in showContractInCaptionIfCommandIs; otherwise, during
     * COMMAND_PASS_WHIST and COMMAND_GAME_TRICKS, the pass/whist choice is shown. When the
     * player's trick count is 0 the text gets a ": " prefix, except in toasts. When it is
     * positive, only the declarer keeps the contract, in parentheses, and ": value" follows.
     * Example: a declarer with 3 gets " (contract): 3"; another player with 2 gets ": 2".
     */
    private SpannableStringBuilder getPlayerCaptionBuilder(final int player, final boolean showContract, final boolean toast) {
        // The trick count drives both the prefix choice below and the ": value" suffix.
        int value = mLogic.getVariable(PrefGameLogicBase.VAR_PLAYER_TRICK_COUNT, player);
        SpannableStringBuilder contractStr = new SpannableStringBuilder();
        if (showContract) {
            if (player == mLogic.getDeclarer() || mLogic.getFlagForCommand(showContractInCaptionIfCommandIs)) {
                final int contract = mLogic.getContract(player);
                contractStr = new SpannableStringBuilder(MarketView.getButtonText(getContext(), contract));
                contractStr.setSpan(
                        new ForegroundColorSpan(MarketView.getEnabledButtonColor(contract)),
                        0, contractStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                final int command = mLogic.getCommand();
                if (command == PrefGameLogicBase.COMMAND_PASS_WHIST || command == PrefGameLogicBase.COMMAND_GAME_TRICKS) {
                    contractStr = new SpannableStringBuilder(PassWhistView.getButtonText(getContext(), mLogic.getVariable(PrefGameLogicBase.VAR_PASS_WHIST, player)));
                }
            }
            if (contractStr.length() > 0) {
                if (value == 0) {
                    if (!toast)
                        contractStr.insert(0, ": ");
                } else {
                    if (player == mLogic.getDeclarer())
                        contractStr.insert(0, " (").append(")");
                    else
                        contractStr.clear();
                }
            }
        }
        // Added after any contract text. When the count is 0, nothing is added and only the
        // contract text, if any, remains.
        if (value > 0)
            contractStr.append(": ").append(Integer.toString(value));
        return contractStr;
    }

    /**
     * Places the player's name in front of the text built by getPlayerCaptionBuilder. Does nothing
     * while the name is still null.
     */
    private void setPlayerCaption(final int player, final boolean showContract) {
        String playerStr = mPlayerNames[player];

        if (playerStr == null)
            return;

        SpannableStringBuilder captionBuilder = getPlayerCaptionBuilder(player, showContract, false);
        captionBuilder.insert(0, playerStr);
        mPlayerCaptionViews[player].setText(captionBuilder);
    }

    /**
     * The toast shows the text built in toast mode, without the ": " prefix and without the name.
     * The caption then gets the same text with "name: " in front, for example "name: contract" for
     * a player who has no tricks yet.
     */
    private void showPlayerContract(final int player) {
        hideToast();
        final SpannableStringBuilder builder = getPlayerCaptionBuilder(player, true, true);
        showToast(player, builder);
        if (mPlayerNames[player] != null)
            builder.insert(0, ": ").insert(0, mPlayerNames[player]);
        mPlayerCaptionViews[player].setText(builder);
    }

    /**
     * Only the three players show the finger; any other value, such as the -1 sent for
     * MESSAGE_CARDS_COLLECTED, hides it.
     */
    private void setFirstPlayer(final int firstPlayer) {
        if (firstPlayer == PrefGameLogicBase.PLAYER_ME || firstPlayer == PrefGameLogicBase.PLAYER_WEST
                || firstPlayer == PrefGameLogicBase.PLAYER_EAST) {
            mFinger.setImageResource(fingerSrc[firstPlayer]);
            // Placement rules come from fingerCoord for that player, so the finger sits beside the
            // player's caption.
            final LayoutParams layoutParams = new LayoutParams(fingerCoord[firstPlayer], this);
            mFinger.setLayoutParams(layoutParams);
            mFinger.setVisibility(View.VISIBLE);
            mFinger.bringToFront();
        } else
            mFinger.setVisibility(View.GONE);
    }

    /**
     * Cancels the current toast and drops the reference, so that only one toast is on screen at a
     * time.
     */
    private void hideToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    /**
     * Position -1 leaves the system's default toast placement.
     */
    private void showCommonToast(final int stringId, final Object... args) {
        showToast(-1, getResources().getString(stringId), args);
    }

    /**
     * Formats plain Strings with args. Other CharSequence values, such as the spannable captions,
     * are shown unchanged so their colour spans survive. A pos of 0 or more places the toast next
     * to that player's hand.
     */
    private void showToast(final int pos, CharSequence text, final Object... args) {
        hideToast();
        if (text instanceof String)
            text = String.format((String) text, args);
        mToast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        // Цвет сообщения
        {
            // The default toast background is tinted with the app colour and the message text is
            // set to black.
            final View toastView = mToast.getView();
            final Drawable drawable = toastView.getBackground();
            if (drawable != null)
                drawable.setColorFilter(getResources().getColor(R.color.toast_color_background), PorterDuff.Mode.SRC_IN);
            final TextView messageView = toastView.findViewById(android.R.id.message);
            messageView.setTextColor(Color.BLACK);
        }

        if (pos > -1) {
            int gravity;
            int x;
            int y;

            final CardListView cardListView = mCardListPlayerView[pos];
            // The offset is 1.5 times the hand's card spacing; a spacing of 20 gives 30 px.
            final int spacing = (int) (cardListView.getSpacing() * 1.5);

            switch (pos) {
                case PrefGameLogicBase.PLAYER_ME:
                    // With BOTTOM gravity, y counts up from the view's bottom edge, so getHeight()
                    // - getBottom() puts the toast just above the player's own hand. x is the
                    // middle of that hand.
                    gravity = Gravity.BOTTOM | Gravity.START;
                    x = (cardListView.getFirstCardLeft() + cardListView.getLastCardRight()) / 2;
                    y = getHeight() - cardListView.getBottom() + spacing;
                    break;
                case PrefGameLogicBase.PLAYER_WEST:
                    gravity = Gravity.START | Gravity.TOP;
                    x = cardListView.getFirstCardLeft() + spacing;
                    y = cardListView.getTop() + spacing;
                    break;
                default:
                    // With END gravity, x counts in from the right edge. The toast is therefore
                    // measured from the right end of the east hand.
                    gravity = Gravity.END | Gravity.TOP;
                    x = getWidth() - cardListView.getLastCardRight() + spacing;
                    y = cardListView.getTop() + spacing;
                    break;
            }
            mToast.setGravity(gravity, x, y);
        }
        mToast.show();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Card height is a third of the height left after four margins, and the width keeps a 2:3
        // ratio. For h = 720 and w = 1200 this gives a height of 226 and a width of 150, a closed
        // spacing of (1200 - 30 - 300) / 20 = 43 and an opened spacing of (600 - 20 - 150) / 9 =
        // 47.
        mCardHeight = (h - 4 * STANDART_MARGIN) / 3;
        mCardWidth = (int) (mCardHeight * (2.0 / 3));
        mClosedCardSpacing = (w - 3 * STANDART_MARGIN - mCardWidth * 2) / 20;
        mOpenedCardSpacing = ((w / 2) - STANDART_MARGIN * 2 - mCardWidth) / 9;
    }

    /**
     * Consumes every key. Back opens the break dialog unless gameFinish has already run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !flagBack)
            ((Activity) getContext()).showDialog(PreferanceActivity.DIALOG_BREAK_GAME);
        return true;
    }

    /**
     * Ends the session. The automatic save is deleted once the game is over, and written otherwise
     * so the game can be resumed. The logic is then terminated and the cached pool view dropped.
     * Only when exitFlag is set does the Activity pop this view.
     */
    public void gameFinish(final boolean exitFlag) {
        flagBack = true;
        hideToast();
        if (mLogic.getGameOver())
            deleteGame(FileUtil.STORAGE_PRIVATE, XML_AUTO_SAVED);
        else
            saveGame(FileUtil.STORAGE_PRIVATE, XML_AUTO_SAVED);
        mLogic.terminate();
        mBulletView = null;
        if (exitFlag)
            ((PreferanceActivity) getContext()).PopView();
    }

    /**
     * Consumes all touches; a release counts as a click, which posts MESSAGE_TOUCH_EVENT to
     * the logic.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /**
     * Every click, wherever it lands, becomes MESSAGE_TOUCH_EVENT for the logic. Cards and lists
     * are not told apart here.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        mLogic.postMessage(PrefGameLogicBase.MESSAGE_TOUCH_EVENT, -1, -1, 0);
        return true;
    }

    /**
     * Sends the moved card's value as arg2. arg1 stays -1.
     */
    public void commandCardMove(CardView card) {
        mLogic.postMessage(PrefGameLogicBase.MESSAGE_CARD_MOVE, -1, card.getCardValue(), 0);
    }

    /**
     * Reports whether a loaded variable value is out of range for its setting. Ids outside
     * VAR_PREFERENCES_FROM..VAR_PREFERENCES_TO always pass, and negative values in the range
     * always fail. Otherwise the value must be a valid entry index: for id 12 with a three-entry
     * setting, 0 to 2 pass and 3 fails.
     */
    private boolean isBadPreferencesValue(int varId, int value) {
        if (varId < VAR_PREFERENCES_FROM || varId > VAR_PREFERENCES_TO)
            return false;
        int pref_value_index = varId - VAR_PREFERENCES_FROM;
        if (pref_value_index >= VAR_TO_PREFERENCES.length || value < 0)
            return true;
        int preferenceId = VAR_TO_PREFERENCES[pref_value_index];
        final String key = SettingsActivity.getKey(getResources(), preferenceId);
        final String entries[] = SettingsActivity.getItems(getResources(), key);
        return (entries == null || value >= entries.length);
    }

    private void onPlayerTrickChanged(final int player) {
        setPlayerCaption(player, true);
    }


    /**
     * Applies one setting, identified by settings id, in three passes. The first pass turns list
     * settings into a value index and a string, falling back to the defaults. The second pass
     * computes the two derived settings. The third pass stores the result in the view or in the
     * logic.
     */
    private void setVariable(SharedPreferences sharedPreferences, final int variableId) {
        final String key = SettingsActivity.getKey(getResources(), variableId);
        String strValue;
        int value = -1;

        switch (variableId) {
            case SettingsActivity.PREF_POOL_SIZE:
            case SettingsActivity.PREF_PASSES_BEFORE_RINGS:
            case SettingsActivity.PREF_PASSES_PROGRESSION:
            case SettingsActivity.PREF_PASSES_EXIT:
            case SettingsActivity.PREF_PASSES_TRANSITION:
            case SettingsActivity.PREF_WHIST_TYPE:
            case SettingsActivity.PREF_WHIST_RETURN:
            case SettingsActivity.PREF_WHIST_RESPONSIBILITY:
            case SettingsActivity.PREF_GAME_6_SPADES:
            case SettingsActivity.PREF_GAME_10:
            case SettingsActivity.PREF_LIGHT_GAME_MODE:
            case SettingsActivity.PREF_MISERE_MODE:
            case SettingsActivity.PREF_MARKET_VIEW:
                strValue = sharedPreferences.getString(key, "");
                value = SettingsActivity.getValueIndex(getResources(), key, strValue);
                // An unknown stored string, or a null one, falls back to both the default index
                // and the default string, so the later parseInt and index uses always get a value
                // from the settings resources.
                if (strValue == null || value == SettingsActivity.PREF_NO_INDEX) {
                    value = SettingsActivity.getDefaultIndex(getResources(), key);
                    strValue = SettingsActivity.getDefaultValue(getResources(), key);
                }
                break;
            default:
                strValue = "";
                break;
        }
        switch (variableId) {
            case SettingsActivity.PREF_PASSES_BEFORE_RINGS:
                // The rings count counts only while the PREF_PASSES_BEFORE switch is on; otherwise
                // it is 0. For example, with the switch on and the string "3", the logic gets 3.
                value = sharedPreferences.getBoolean(SettingsActivity.getKey(getResources(), SettingsActivity.PREF_PASSES_BEFORE), false) ? Integer.parseInt(strValue) : 0;
                break;
            case SettingsActivity.PREF_AUTO_COMPLETE_TIMEOUT:
                // The timeout is stored in seconds and passed to the logic in milliseconds; 0
                // disables it. If the feature is on but the stored value is 0, the default index
                // is used as the seconds, so 2 seconds gives 2000.
                boolean useIncPrice = sharedPreferences.getBoolean(SettingsActivity.getKey(getResources(), SettingsActivity.PREF_AUTO_COMPLETE), false);
                if (useIncPrice)
                    value = 1000 * sharedPreferences.getInt(key, 0);
                else
                    value = 0;
                if (useIncPrice && value == 0) {
                    value = 1000 * SettingsActivity.getDefaultIndex(getResources(), key);
                }
                break;
        }

        switch (variableId) {
            case SettingsActivity.PREF_PLAYER_NAME:
                final Resources res = getResources();
                // West and east names are read from preference keys equal to the player root tag
                // names, with localized default names.
                mPlayerNames[0] = sharedPreferences.getString(key, res.getString(R.string.player_me));
                mPlayerNames[1] = sharedPreferences.getString(PrefGameLogicBase.mPlayerRootTags[1], res.getString(R.string.player_west));
                mPlayerNames[2] = sharedPreferences.getString(PrefGameLogicBase.mPlayerRootTags[2], res.getString(R.string.player_east));
                for (RoundedTextView textView : mPlayerCaptionViews)
                    textView.setVisibility(View.VISIBLE);
                // Captions become visible here and are redrawn with the new names.
                setPlayerCaptions();
                break;
            case SettingsActivity.PREF_POOL_SIZE:
                setBullet(Integer.parseInt(strValue));
                break;
            case SettingsActivity.PREF_POOL_SHOW_INC_RESULT:
                mShowPoolIncResult = sharedPreferences.getBoolean(key, true);
                if (mBulletView != null)
                    mBulletView.setShowIncResult(mShowPoolIncResult);
                break;
            case SettingsActivity.PREF_MARKET_VIEW:
                mMarketViewType = value;
                break;
            case SettingsActivity.PREF_PASSES_BEFORE_RINGS:
            case SettingsActivity.PREF_PASSES_PROGRESSION:
            case SettingsActivity.PREF_PASSES_EXIT:
            case SettingsActivity.PREF_PASSES_TRANSITION:
            case SettingsActivity.PREF_WHIST_TYPE:
            case SettingsActivity.PREF_WHIST_RETURN:
            case SettingsActivity.PREF_WHIST_RESPONSIBILITY:
            case SettingsActivity.PREF_GAME_6_SPADES:
            case SettingsActivity.PREF_GAME_10:
            case SettingsActivity.PREF_LIGHT_GAME_MODE:
            case SettingsActivity.PREF_MISERE_MODE:
            case SettingsActivity.PREF_AUTO_COMPLETE_TIMEOUT:
                // The logic variable comes from PREF_RES_KEY_2_LOGIC_VARIABLE at the settings id,
                // so only ids with a non-negative entry may reach this branch.
                mLogic.updateVariable(PREF_RES_KEY_2_LOGIC_VARIABLE[variableId], value);
                break;
        }
    }

    /**
     * Handles the message codes that handleMessage does not handle by name, including the
     * view-local ad codes. Any other code is ignored.
     */
    protected void onCommandDefault(int command, int subCommand) {
        switch (command) {
            case PrefGameLogicBase.MESSAGE_CARDS_COLLECTED:
                // Collecting the cards hides the finger, because -1 is not a player, shows the
                // deck again and refreshes the captions.
                setFirstPlayer(-1);
                setPlayerCaptions();
                mCardListDeckView.setVisibility(View.VISIBLE);
                break;
            case PrefGameLogicBase.MESSAGE_PLAYER_TRICK_CHANGED:
                onPlayerTrickChanged(subCommand);
                break;
            case PrefGameLogicBase.MESSAGE_FIRST_PLAYER_CHANGED:
                setFirstPlayer(subCommand);

                // During COMMAND_GAME_PASSES, the captions are refreshed again once exactly one
                // card is left in the community list.
                if (mLogic.getCommand() == PrefGameLogicBase.COMMAND_GAME_PASSES
                        && mLogic.mCardListPlayer[PrefGameLogicBase.PLAYER_COMMUNITY].cardCount() == 1)
                    setPlayerCaptions();
                break;
            case MESSAGE_AD_HEIGHT_CHANGED:
                // subCommand carries the new ad height. A positive height moves the button
                // container from the bottom edge to just above the ad.
                if (subCommand > 0) {
                    final RelativeLayout.LayoutParams paramsBtn = (RelativeLayout.LayoutParams) mButtonContainer.getLayoutParams();
                    paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    paramsBtn.addRule(RelativeLayout.ABOVE, R.id.adContainer);
                }

                // Re-anchors the bottom battle lists above whichever container is now lowest, then
                // applies the new rules.
                for (int i : battle_player) {
                    final GameView.LayoutParams params = (LayoutParams) mCardListBattleView[i].getLayoutParams();
                    if (subCommand > 0)
                        params.addRule(RelativeLayout.ABOVE, R.id.adContainer);
                    else
                        params.addRule(RelativeLayout.ABOVE, R.id.btnContainer);
                    mCardListBattleView[i].updatePosition();
                }
                break;
        }
    }

    /**
     * Tries the logic's names first; an empty string from it means the code is not one of its own.
     * Unknown codes also give "", and the saved-game loader treats that as an invalid command.
     */
    public static String commandToString(int command) {
        String result = PrefGameLogicBase.commandToString(command);
        if (!result.isEmpty())
            return result;
        switch (command) {
            case PrefGameLogicBase.MESSAGE_AUTO_COMPLETE_SET_TIMEOUT:
                return "MESSAGE_AUTO_COMPLETE_SET_TIMEOUT";
            case MESSAGE_AD_WIDTH_CHANGED:
                return "MESSAGE_AD_WIDTH_CHANGED";
            case MESSAGE_AD_HEIGHT_CHANGED:
                return "MESSAGE_AD_HEIGHT_CHANGED";
        }
        return "";
    }

    /**
     * Applies every setting, from id 0 to PREF_RES_KEY_IDS.length - 1, and then shows the save and
     * pool buttons.
     */
    private void onCommandInit() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        for (int i = 0; i < SettingsActivity.PREF_RES_KEY_IDS.length; i++) {
            setVariable(sharedPreferences, i);
        }
        mButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the deck once the cards have been dealt.
     */
    private void onAfterDeal() {
        mCardListDeckView.setVisibility(View.GONE);

        // Служебное сообщение
        final int varPasses = mLogic.getVariable(PrefGameLogicBase.VAR_PASSES_BEFORE_RINGS);
        // With passes before rings enabled, the toast shows the configured count and the current
        // pass counted from 1. A count of 3 at pass 0 shows 3 and 1, and the singular string is
        // used when the count is 1.
        if (varPasses > 0)
            Toast.makeText(getContext(),
                    String.format(
                            (String) getResources().getText(varPasses == 1 ? R.string.toast_passes_1ring : R.string.toast_passes_rings),
                            varPasses,
                            1 + mLogic.getVariable(PrefGameLogicBase.VAR_CURRENT_PASS)
                    ),
                    Toast.LENGTH_SHORT
            ).show();
    }

    /**
     * A new deal shows the deck and the community list again, in case afterLoad or onAfterDeal hid
     * them.
     */
    private void onCommandNewDeal() {
        mCardListDeckView.setVisibility(View.VISIBLE);
        mCardListPlayerView[PrefGameLogicBase.PLAYER_COMMUNITY].setVisibility(View.VISIBLE);
    }

    /**
     * Opens the bidding only on the local player's turn, and only if that player has not already
     * passed.
     */
    private void onCommandMarket(final int player) {
        if (player == PrefGameLogicBase.PLAYER_ME && mLogic.getContract(player) != PrefGameLogicBase.PASS) {
            showMarket(false);
        }
    }

    /**
     * Lifts the first community card on the table above neighbouring cards when it is the local
     * player's turn.
     */
    private void onCommandGamePasses(final int player) {
        if (player == PrefGameLogicBase.PLAYER_ME) {
            final CardView card = mCardListBattleView[PrefGameLogicBase.PLAYER_COMMUNITY].getCardView(0);
            if (card != null)
                card.bringToFront();
        }
    }

    private void onCommandTakeFlop(final int player) {
        if (player == PrefGameLogicBase.PLAYER_ME) {
            showCommonToast(R.string.toast_demolition_2_cards);
        }
    }

    /**
     * Captions are refreshed unless it is the local player's turn with no remaining count
     * (NO_VALUE).
     */
    private void onCommandDemolition(final int player, final int remainCardsCount) {
        if (player != PrefGameLogicBase.PLAYER_ME || remainCardsCount != PrefGameLogicBase.NO_VALUE)
            setPlayerCaptions();

    }

    /**
     * The declarer picks the final contract in order mode, unless the contract is MISERE_NONFLOP.
     */
    private void onCommandGameOrder() {
        final int declarer = mLogic.getDeclarer();

        if (declarer == PrefGameLogicBase.PLAYER_ME && mLogic.getContract(declarer) != PrefGameLogicBase.MISERE_NONFLOP)
            showMarket(true);
    }

    /**
     * NO_INDEX means that no choice is needed. PASS asks the local player through a PassWhistView
     * and shows other players' stored choices directly. The trick values only show a toast:
     * TRICKS_SIX shows one message and TRICKS_TEN to TRICKS_TEN + 4 show the other.
     */
    private void onCommandPassWhist(final int player, final int value) {
        switch (value) {
            case PrefGameLogicBase.NO_INDEX:
                return;
            case PrefGameLogicBase.PASS:
                if (player == PrefGameLogicBase.PLAYER_ME) {
                    final OrderView orderView = OrderView.createOrderView(PassWhistView.class, getContext(), mCenterLayoutParams, this);
                    orderView.setOnButtonClickListener(
                            button -> {
                                orderView.removeFromParent();
                                setPassWhist(PrefGameLogicBase.PLAYER_ME, button.getId());
                            });
                } else
                    setPassWhist(player, mLogic.getVariable(PrefGameLogicBase.VAR_PASS_WHIST, player));
                return;
            case PrefGameLogicBase.TRICKS_SIX:
            case PrefGameLogicBase.TRICKS_TEN:
            case PrefGameLogicBase.TRICKS_TEN + 1:
            case PrefGameLogicBase.TRICKS_TEN + 2:
            case PrefGameLogicBase.TRICKS_TEN + 3:
            case PrefGameLogicBase.TRICKS_TEN + 4:
                showCommonToast(value == PrefGameLogicBase.TRICKS_SIX ? R.string.toast_stalingrad : R.string.toast_game10_check);
                return;
        }
    }

    /**
     * The local player chooses in a DarkLightView; for other players the logic's stored choice is
     * shown as a toast next to their hand.
     */
    private void onCommandDarkLight(final int player) {
        if (player == PrefGameLogicBase.PLAYER_ME) {
            final OrderView orderView = OrderView.createOrderView(DarkLightView.class, getContext(), mCenterLayoutParams, this);
            orderView.setOnButtonClickListener(
                    button -> {
                        orderView.removeFromParent();
                        setDarkLight(PrefGameLogicBase.PLAYER_ME, button.getId());
                    });
        } else {
            setDarkLight(player, mLogic.getDarkLight(player));
        }
    }

    /**
     * The query dialog opens either when no player has been chosen yet in
     * PREF_LIGHT_GAME_MODE_QUERY mode, or when the asking player is not the declarer. After a
     * choice, the current command is reposted so the logic carries on with it.
     */
    private void onWhoQuery(final int player) {
        if ((mLogic.getWhoPlayer() == PrefGameLogicBase.NO_PLAYER
                && mLogic.getVariable(PrefGameLogicBase.VAR_LIGHT_GAME_MODE) == PrefGameLogicBase.PREF_LIGHT_GAME_MODE_QUERY)
                || player != mLogic.getDeclarer()) {
            final OrderView orderView = OrderView.createOrderView(WhoQueryView.class, getContext(), mCenterLayoutParams, this);
            orderView.setOnButtonClickListener(
                    button -> {
                        orderView.removeFromParent();
                        mLogic.setWhoPlayer(button.getId());
                        mLogic.repostCurrentCommand(-1, 0);
                    });
        }
    }

    /**
     * Hides the save and pool buttons and opens the end-game menu. Showing the pool keeps the menu
     * open; the other buttons close it and finish the game, leaving the Activity only for
     * BTN_MAIN_MENU. BTN_START_GAME then asks the Activity for a new game.
     */
    private void onCommandGameOver() {
        mButtonContainer.setVisibility(View.GONE);
        final OrderView orderView = OrderView.createOrderView(EndGameMenu.class, getContext(),
                mCenterLayoutParams, this
        );
        orderView.setOnButtonClickListener(
                button -> {
                    final int actionItem = button.getId();
                    if (actionItem == EndGameMenu.BTN_SHOW_BULLET)
                        onShowBulletView();
                    else {
                        orderView.removeFromParent();
                        gameFinish(actionItem == EndGameMenu.BTN_MAIN_MENU);
                        if (actionItem == EndGameMenu.BTN_START_GAME)
                            ((Activity) getContext()).showDialog(PreferanceActivity.NO_DIALOG_NEW_GAME);
                    }
                }
        );
    }

    /**
     * Writes the automatic save whenever the logic reports that remembered cards were cleared.
     */
    private void onClearRemembered() {
        saveGame(FileUtil.STORAGE_PRIVATE, XML_AUTO_SAVED);
    }

    /**
     * Uses the platform's status_bar_height dimension when it exists, otherwise 25 dp. At a
     * density of 2.0 that fallback is 50 px.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        } else {
            result = (int) Math.ceil(25 * getResources().getDisplayMetrics().density);  //DPs
        }
        return result;
    }

    /**
     * Shows an empty AlertDialog first so its window and decor view exist, then replaces the decor
     * content with the shared BulletView. A tap on the pool closes the dialog and detaches the
     * pool again, so the same view can be reused next time.
     */
    private void onShowBulletView() {
        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.show();
        final BulletView bulletView = getBulletView();
        final Window window = alertDialog.getWindow();
        if (window == null) {
            alertDialog.dismiss();
            return;
        }
        // 95% of this view's width, and its height less two status-bar heights.
        window.setLayout((int) (this.getWidth() * 0.95f), this.getHeight() - getStatusBarHeight() * 2);
        final ViewGroup decorView = (ViewGroup) window.getDecorView();
        decorView.removeAllViews();
        // Detaches the pool from any earlier parent, since a view can have only one parent.
        bulletView.removeFromParent();
        decorView.addView(bulletView);
        bulletView.setOnClickListener(view -> {
            bulletView.removeFromParent();
            alertDialog.dismiss();
        });
    }

    /**
     * Rebuilds one list view from the logic list at the same index, reusing views from mCardViews.
     * Indexes outside the view array are ignored.
     */
    private void onCardListChanged(int lists_index) {
        if (lists_index >= 0 && lists_index < mCardListFullView.length) {
            final CardListView cardListView = mCardListFullView[lists_index];
            cardListView.updateList(mLogic.mCardListFull[lists_index], mCardViews);
            cardListView.updatePosition();
        }
    }

    private void onContractChanged(int player) {
        showPlayerContract(player);
    }

    public void postMessage(int msg, int arg1, int arg2, long delayMillis) {
        mLogic.postMessage(msg, arg1, arg2, delayMillis);
    }

    /**
     * Receives the logic's messages on behalf of the view, and also gives the logic access to the
     * pool view and to saving through the bulletable interface.
     */
    private static class PrefGameViewHandler extends GameHandler implements PrefGameLogicBase.bulletable {
        private final WeakReference<PrefGameView> wrPrefGameView;

        PrefGameViewHandler(PrefGameView view) {
            wrPrefGameView = new WeakReference<>(view);
        }

        @Override
        public BulletView getBulletView() {
            final PrefGameView view = wrPrefGameView.get();
            return view == null ? null : view.getBulletView();
        }

        @Override
        public void saveGame(int storageType, String name) {
            final PrefGameView view = wrPrefGameView.get();
            if (view == null)
                return;
            view.saveGame(storageType, name);
        }

        @Override
        public void handleMessage(Message msg) {
            // Lets GameHandler handle the message first.
            super.handleMessage(msg);

            PrefGameView view = wrPrefGameView.get();
            if (view == null) {
                // Once the view has been collected, every pending message is dropped, since none
                // of them can be delivered.
                removeCallbacksAndMessages(null);
                return;
            }

            switch (msg.what) {
                case PrefGameLogicBase.MESSAGE_CARDLIST_CHANGED:
                    view.onCardListChanged(msg.arg1);
                    break;
                case PrefGameLogicBase.COMMAND_INIT:
                    view.onCommandInit();
                    break;
                case PrefGameLogicBase.MESSAGE_AFTER_DEAL:
                    view.onAfterDeal();
                    break;
                case PrefGameLogicBase.COMMAND_NEW_DEAL:
                    view.onCommandNewDeal();
                    break;
                case PrefGameLogicBase.COMMAND_MARKET:
                    view.onCommandMarket(msg.arg1);
                    break;
                case PrefGameLogicBase.COMMAND_TAKE_FLOP:
                    view.onCommandTakeFlop(msg.arg1);
                    break;
                case PrefGameLogicBase.COMMAND_DEMOLITION:
                    view.onCommandDemolition(msg.arg1, msg.arg2);
                    break;
                case PrefGameLogicBase.COMMAND_GAME_ORDER:
                    view.onCommandGameOrder();
                    break;
                case PrefGameLogicBase.COMMAND_GAME_PASSES:
                    view.onCommandGamePasses(msg.arg1);
                    break;
                case PrefGameLogicBase.COMMAND_PASS_WHIST:
                    view.onCommandPassWhist(msg.arg1, msg.arg2);
                    break;
                case PrefGameLogicBase.COMMAND_DARK_LIGHT:
                    view.onCommandDarkLight(msg.arg1);
                    break;
                case PrefGameLogicBase.MESSAGE_CONTRACT_CHANGED:
                    view.onContractChanged(msg.arg1);
                    break;
                case PrefGameLogicBase.MESSAGE_WHO_QUERY:
                    view.onWhoQuery(msg.arg1);
                    break;
                case PrefGameLogicBase.MESSAGE_CLEAR_REMEMBERED:
                    view.onClearRemembered();
                    break;
                case PrefGameLogicBase.COMMAND_GAME_OVER:
                    view.onCommandGameOver();
                    break;
                case PrefGameLogicBase.MESSAGE_LOAD_GAME:
                    view.onLoadGame();
                    break;
                case PrefGameLogicBase.MESSAGE_AFTER_LOAD:
                    view.afterLoad();
                    break;
                case PrefGameLogicBase.MESSAGE_SHOW_BULLET:
                    view.onShowBulletView();
                    break;
                default:
                    view.onCommandDefault(msg.what, msg.arg1);
                    break;
            }
        }
    }


    // ==========================   Для сохранения и загрузки игры ============================
    private File getFile(int storageType, String name) {
        // Every save, delete and load file path goes through here and gets the ".xml" extension.
        return FileUtil.getFile(getContext(), storageType, name, XML_EXT);
    }

    /**
     * Writes the root tag with a version, each variable tag, and then one block per player root
     * tag with its card lists, trick count, contract, pass/whist and pool entries. On an
     * IOException the error is logged and shown in a toast.
     */
    public void saveGame(final int storageType, final String name) {
        XmlSerializer xmlSerializer = Xml.newSerializer();

        try {
            BufferedWriter os = new BufferedWriter(new FileWriter(getFile(storageType, name)));
            xmlSerializer.setOutput(os);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.text("\n");
            int index = ROOT_TAG;
            xmlSerializer.startTag("", mRootTag[index]);
            // A game that was loaded keeps the version of its file. A new game is stamped with the
            // installed package version.
            xmlSerializer.attribute("", ATTR_VERSION, mLogic.mLoadedGameVersion == PrefGameLogicBase.NO_INDEX ? PreferanceActivity.getPackageVersion(getContext()) : PreferanceActivity.versionCodeToVersionName(mLogic.mLoadedGameVersion));
            xmlSerializer.text("\n");
            // Общие переменные
            {
                for (index = 0; index < mVariableTags.length; index++) {
                    int var_id = mVariableIds[index];
                    xmlSerializer.startTag("", mVariableTags[index]);
                    // Stays 0 for VAR_COMMAND, because that tag is written as text on the next
                    // lines.
                    int value = 0;
                    switch (var_id) {
                        case VAR_BULLET:
                            value = mBullet;
                            break;
                        case PrefGameLogicBase.VAR_PASSES_BEFORE_RINGS:
                        case PrefGameLogicBase.VAR_DEAL_SHIFT:
                        case PrefGameLogicBase.VAR_FIRST_PLAYER:
                        case PrefGameLogicBase.VAR_LIGHT_PLAYER:
                        case PrefGameLogicBase.VAR_CURRENT_PASS:
                        case PrefGameLogicBase.VAR_CURRENT_PASS_PRICE:
                        case PrefGameLogicBase.VAR_GAME_FLAG:
                        case PrefGameLogicBase.VAR_PASSES_PROGRESS:
                        case PrefGameLogicBase.VAR_PASSES_EXIT:
                        case PrefGameLogicBase.VAR_PASSES_TRANSITION:
                        case PrefGameLogicBase.VAR_WHIST_TYPE:
                        case PrefGameLogicBase.VAR_WHIST_RETURN:
                        case PrefGameLogicBase.VAR_WHIST_RESPONSIBILITY:
                        case PrefGameLogicBase.VAR_GAME_6_SPADES:
                        case PrefGameLogicBase.VAR_GAME_10:
                            value = mLogic.getVariable(var_id);
                            break;
                    }
                    // VAR_COMMAND is written as its name from commandToString, not as a number;
                    // the loader maps it back with stringToCommand.
                    xmlSerializer.text(var_id == PrefGameLogicBase.VAR_COMMAND ? commandToString(mLogic.getCommand()) : String.valueOf(value));
                    xmlSerializer.endTag("", mVariableTags[index]);
                    xmlSerializer.text("\n");
                }
            }

            // Протоколы игроков
            {
                // Also covers root tags beyond PLAYERS, such as the community list. These get no
                // name attribute and no pool entries.
                for (index = 0; index < PrefGameLogicBase.mPlayerRootTags.length; index++) {
                    xmlSerializer.startTag("", PrefGameLogicBase.mPlayerRootTags[index]);
                    if (index < PrefGameLogicBase.PLAYERS && mPlayerNames[index] != null)
                        xmlSerializer.attribute("", ATTR_NAME, mPlayerNames[index]);

                    xmlSerializer.text("\n");
                    CardList cardList = mLogic.mCardListPlayer[index];
                    for (int card_tag_id = 0; card_tag_id < mPlayerChildTags.length; card_tag_id++) {
                        int cardListSize = 0;
                        Card cards[] = null;
                        switch (card_tag_id) {
                            case CARDS_REMEMBERED:
                                // getListCopy may return null, in which case the size stays 0.
                                cards = cardList.getListCopy();
                                if (cards != null)
                                    cardListSize = cards.length;
                                break;
                            case CARDS_IN_BATTLE: // на столе
                                cards = mLogic.mCardListBattle[index].getList();
                                cardListSize = mLogic.mCardListBattle[index].cardCount();
                                break;
                            case CARDS_ON_HANDS: // оставшиеся на руках
                                cards = cardList.getList();
                                // While FLAG_CLEAR_REMEMBERED is set, the hand is written as an
                                // empty list.
                                cardListSize = mLogic.isFlag(PrefGameLogicBase.FLAG_CLEAR_REMEMBERED) ? 0 : cardList.cardCount();
                                break;
                        }

                        // For the community list, only tags with a non-null card array are
                        // written. Because the count, contract and pass/whist tags never set
                        // cards, they are left out for it.
                        if (index == PrefGameLogicBase.PLAYER_COMMUNITY && cards == null)
                            continue;
                        xmlSerializer.startTag("", mPlayerChildTags[card_tag_id]);
                        // Tag 3 is cards_count and holds the player's trick count.
                        if (card_tag_id == 3) { // для "cards_count"
                            xmlSerializer.text(Integer.toString(mLogic.getVariable(PrefGameLogicBase.VAR_PLAYER_TRICK_COUNT, index)));
                        } else if (card_tag_id == PLAYER_CONTRACT) {
                            xmlSerializer.text(Integer.toString(mLogic.getVariable(PrefGameLogicBase.VAR_PLAYER_CONTRACT, index)));
                        } else if (card_tag_id == PLAYER_PASS_WHIST) {
                            xmlSerializer.text(Integer.toString(mLogic.getVariable(PrefGameLogicBase.VAR_PASS_WHIST, index)));
                        } else {
                            // Card values are joined with DELIMITER, for example "3,17,25". An
                            // empty list writes an empty tag.
                            for (int i = 0; i < cardListSize; i++) {
                                xmlSerializer.text(Integer.toString(cards[i].getValue()));
                                if (i < cardListSize - 1)
                                    xmlSerializer.text(DELIMITER);
                            }
                        }

                        xmlSerializer.endTag("", mPlayerChildTags[card_tag_id]);
                        xmlSerializer.text("\n");
                    }

                    if (index < PrefGameLogicBase.PLAYERS) {
                        // Записи пули
                        for (int i = 0; i < BulletView.BULLET_TAGS; i++) {
                            if (index == i)
                                continue;
                            xmlSerializer.startTag("", BulletView.mBulletTags[i]);
                            if (mBulletView != null) {
                                if (!mBulletView.getLast(index, i).equals(""))
                                    xmlSerializer.attribute("", ATTR_LAST, "1");
                                String tagText = mBulletView.getValues(index, i, DELIMITER);
                                if (!tagText.equals(""))
                                    xmlSerializer.text(tagText);
                            }
                            xmlSerializer.endTag("", BulletView.mBulletTags[i]);
                            xmlSerializer.text("\n");
                        }
                    }

                    xmlSerializer.endTag("", PrefGameLogicBase.mPlayerRootTags[index]);
                    xmlSerializer.text("\n");
                }
            }
            xmlSerializer.endTag("", mRootTag[ROOT_TAG]);
            xmlSerializer.text("\n");
            xmlSerializer.endDocument();
            // Flushed before closing so the buffered XML reaches the file.
            os.flush();
            os.close();
            CrashSystem.log(Log.INFO, String.format("Game saved to file \"%s\":", name));
        } catch (IOException e) {
            CrashSystem.logException(e);
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the result of File.delete, which is false when no file was deleted.
     */
    public boolean deleteGame(final int storageType, final String name) {
        return getFile(storageType, name).delete();
    }

    /**
     * Only records what to load and posts MESSAGE_LOAD_GAME. Parsing happens later in onLoadGame,
     * and the listener is called from there.
     */
    public void loadGame(final int storageType, final String name, OnLoadedListener onLoadedListener) {
        mStorage = storageType;
        mGamename = name;
        mOnLoadedListener = onLoadedListener;
        mLogic.postMessage(PrefGameLogicBase.MESSAGE_LOAD_GAME, -1, -1, 0);
    }

    /**
     * Runs after the logic reports a finished load. It restores the deck, caption and community
     * visibility from the loaded command, then applies the display settings that the file does not
     * hold.
     */
    private void afterLoad() {
        mCardListDeckView.setVisibility(View.GONE);
        switch (mLogic.getCommand()) {
            // COMMAND_DEMOLITION shows a toast and then falls through to the caption update shared
            // with the cases below.
            case PrefGameLogicBase.COMMAND_DEMOLITION:
                // The message depends on how many community cards are left: the two-card text when
                // none remain, the one-card text otherwise.
                showCommonToast(mLogic.mCardListPlayer[PrefGameLogicBase.PLAYER_COMMUNITY].cardCount() == 0 ? R.string.toast_demolition_2_cards : R.string.toast_demolition_1_card);
            case PrefGameLogicBase.COMMAND_MARKET:
            case PrefGameLogicBase.COMMAND_TAKE_FLOP:
            case PrefGameLogicBase.COMMAND_GAME_ORDER:
            case PrefGameLogicBase.COMMAND_PASS_WHIST:
            case PrefGameLogicBase.COMMAND_DARK_LIGHT:
            case PrefGameLogicBase.COMMAND_GAME_TRICKS:
            case PrefGameLogicBase.COMMAND_GAME_MISERE:
                setPlayerCaptions();
                break;
            case PrefGameLogicBase.COMMAND_NEW_DEAL:
            case PrefGameLogicBase.COMMAND_DEAL:
            case PrefGameLogicBase.COMMAND_DEAL_COMMUNITY:
                // Commands from before or during the deal show the deck again; afterLoad hid it
                // above.
                mCardListDeckView.setVisibility(View.VISIBLE);
                break;
        }
        for (RoundedTextView textView : mPlayerCaptionViews)
            textView.setVisibility(View.VISIBLE);
        // The community list is shown when FLAG_CLEAR_REMEMBERED is set or when the command is in
        // visibleCommunityIfCommandIs.
        mCardListPlayerView[PrefGameLogicBase.PLAYER_COMMUNITY].setVisibility(mLogic.isFlag(PrefGameLogicBase.FLAG_CLEAR_REMEMBERED) || mLogic.getFlagForCommand(visibleCommunityIfCommandIs) ? View.VISIBLE : View.GONE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Only OPEN_INIT_VARS are applied, so the game rules read from the file are not replaced
        // by current settings.
        for (final int varId : OPEN_INIT_VARS) // для информирования логики о переменных
            setVariable(sharedPreferences, varId);
    }

    /**
     * Runs on the view handler when MESSAGE_LOAD_GAME arrives. The file is opened twice: once only
     * to log its content, then for parsing. Success returns right after onLoadedGame; every failure
     * path ends with onLoadError below.
     */
    private void onLoadGame() {
        mCardListDeckView.setVisibility(View.GONE);
        BufferedReader gameReader = null;
        try {
            CrashSystem.log(Log.INFO, String.format("Loading Game File \"%s\":", mGamename));
            try (BufferedReader logReader = new BufferedReader(new FileReader(getFile(mStorage, mGamename)))) {
                CrashSystem.logD(logReader);
            }
            CrashSystem.logD("");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(gameReader = new BufferedReader(new FileReader(getFile(mStorage, mGamename))));
            int eventType = xpp.getEventType();
            logParser(xpp, eventType);
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Parses the whole root element, including its children. If the first tag
                        // is not the root tag, the file is rejected.
                        if (parseNext(xpp, mRootTag, new XMLRootTagHandler(xpp), null))
                            break;
                        throw new FileIsNotSavedGameException("Ошибка разбора корневого тега");
                    case XmlPullParser.START_DOCUMENT:
                        // Allocates empty slots for every player root tag and card-list kind;
                        // lists whose tags are missing stay null.
                        mLoadGameCards = new String[PrefGameLogicBase.mPlayerRootTags.length][CARDS_TAG_COUNT][];
                        break;
                    case XmlPullParser.TEXT:
                        // Only whitespace may appear outside the root element.
                        if (!xpp.isWhitespace())
                            throw new FileIsNotSavedGameException("Недопустимое появление текста");
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        // The cards are dealt from the parsed strings only after every tag has
                        // been read, so the variables and contracts are already set in the logic.
                        // The pool totals are then recalculated.
                        mLogic.dealSavedCards(mLoadGameCards);
                        if (mBulletView != null)
                            mBulletView.calcResult(false);
                        mLoadGameCards = null;
                        mGamename = null;
                        if (mOnLoadedListener != null) {
                            mOnLoadedListener.onLoadedGame();
                            mOnLoadedListener = null;
                        }
                        return;
                }
                // Advances the outer loop. After the root handler returns, this reaches the
                // trailing text and the end of the document.
                eventType = next(xpp);
            }
        } catch (FileNotFoundException fe) {
            CrashSystem.logException(fe);
            showCommonToast(R.string.toast_game_not_found, mGamename);
        } catch (FileIsNotSavedGameException ie) {
            CrashSystem.logException(ie);
            showToast(-1, String.format(getResources().getString(R.string.toast_game_isnt_saved_game), mGamename));
            // A broken automatic save is deleted so that the next attempt does not hit the same
            // file again. Other files are kept.
            if (mStorage == FileUtil.STORAGE_PRIVATE && mGamename.equals(XML_AUTO_SAVED))
                deleteGame(FileUtil.STORAGE_PRIVATE, XML_AUTO_SAVED);
        } catch (Throwable err) {
            CrashSystem.logException(err);
            showToast(-1, err.getMessage());
        } finally {
            // Closed after a load, whether it succeeds or fails.
            if (gameReader != null)
                try { gameReader.close(); } catch (IOException ignored) { }
        }
        // Reached only after an error; the success path returned earlier.
        mLoadGameCards = null;
        if (mOnLoadedListener != null) {
            mOnLoadedListener.onLoadError();
            mOnLoadedListener = null;
        }
    }

    /**
     * Advances the parser and passes each event to logParser.
     */
    private int next(XmlPullParser xpp) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        logParser(xpp, eventType);
        return eventType;
    }

    /**
     * Reads sibling elements whose names are in mTags, case-insensitively, and hands each to
     * handler.handle with its index. It returns false at the first start tag not in mTags, leaving
     * the parser on that tag so the caller can try another list. It returns the last result when
     * the parent's end tag is reached. quality[0] counts matched tags so that callers can tell
     * whether a pass made progress.
     */
    private boolean parseNext(XmlPullParser xpp, String[] mTags, XMLTagHandler handler, int[] quality) throws XmlPullParserException, IOException, FileIsNotSavedGameException {
        boolean result = false;
        for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = next(xpp)) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = xpp.getName();
                    result = false;
                    for (int tag_id = 0; tag_id < mTags.length; tag_id++) {
                        if (name.equalsIgnoreCase(mTags[tag_id])) {
                            if (quality != null)
                                quality[0]++;
                            // A handler leaves the parser on its element's end tag; the loop's
                            // next(xpp) then moves past it.
                            if (handler.handle(tag_id))
                                result = true;
                            break;
                        }
                    }
                    if (!result)
                        return false;
                    break;
                case XmlPullParser.END_TAG:
                    return result;
                case XmlPullParser.TEXT:
                    if (!xpp.isWhitespace())
                        throw new FileIsNotSavedGameException("Недопустимое появление текста");
                    break;
            }
        }
        return result;
    }

    @SuppressWarnings("UnusedParameters")
    private void logParser(XmlPullParser xpp, int event_type) {
    }

    /**
     * Base tag handler. handle records the tag name for checkEndTag and returns false, so a
     * handler that only calls super rejects the tag.
     */
    private class XMLTagHandler {
        final XmlPullParser mParser;
        private String mTagName;

        XMLTagHandler(XmlPullParser parser) {
            mParser = parser;
        }

        boolean handle(int tag_id) throws XmlPullParserException, IOException, FileIsNotSavedGameException {
            mTagName = mParser.getName();
            return false;
        }

        /**
         * Requires the parser to sit on the end tag of the element this handler started with.
         * Anything else means the element had more content than expected.
         */
        void checkEndTag() throws XmlPullParserException, FileIsNotSavedGameException {
            int eventType = mParser.getEventType();
            if (eventType != XmlPullParser.END_TAG || !mTagName.equals(mParser.getName()))
                throw new FileIsNotSavedGameException("Ожидается закрывающий тег");
        }

        /**
         * Skips at most one whitespace text event, such as the newline that saveGame writes after
         * a start tag.
         */
        int nextSkipWhitespaces() throws XmlPullParserException, IOException {
            int e_type = next(mParser);
            if (e_type == XmlPullParser.TEXT && mParser.isWhitespace())
                e_type = next(mParser);
            return e_type;
        }
    }

    // Обработчик корневого тега
    private class XMLRootTagHandler extends XMLTagHandler {

        XMLRootTagHandler(XmlPullParser parser) {
            super(parser);
        }

        /**
         * Requires a version attribute that converts to a version code other than -1, and stores
         * it in the logic before the children are read. It then cycles through the variable,
         * obsolete and player tag lists until one pass reaches the root's end tag with a
         * successful result.
         */
        @Override
        boolean handle(int tag_id) throws XmlPullParserException, IOException, FileIsNotSavedGameException {
            super.handle(tag_id);
            String strVersion = mParser.getAttributeValue("", ATTR_VERSION);
            if (strVersion == null)
                throw new FileIsNotSavedGameException("Missing game version attribute");
            mLogic.mLoadedGameVersion = PreferanceActivity.versionNameToVersionCode(strVersion);
            if (mLogic.mLoadedGameVersion == -1)
                throw new FileIsNotSavedGameException(strVersion + " is not valid game version");
            // Moves past the root start tag so that parseNext begins at its first child.
            next(mParser);
            switch (tag_id) {
                case ROOT_TAG:
                    XMLVariableTagHandler varTagHandler = new XMLVariableTagHandler(mParser);
                    XMLObsoleteTagHandler obsoleteTagHandler = new XMLObsoleteTagHandler(mParser);
                    XMLPlayerTagHandler playerTagHandler = new XMLPlayerTagHandler(mParser);

                    while (true) {
                        int flag[] = new int[]{0};
                        if (parseNext(mParser, mVariableTags, varTagHandler, flag))
                            return true;
                        if (parseNext(mParser, mObsoleteVarTags, obsoleteTagHandler, flag))
                            return true;
                        if (parseNext(mParser, PrefGameLogicBase.mPlayerRootTags, playerTagHandler, flag))
                            return true;
                        // If a full pass over the three lists matched no tag, the current tag
                        // belongs to none of them, and the error below names it.
                        if (flag[0] == 0)
                            break;
                    }
            }
            throw new FileIsNotSavedGameException("Неверный тег " + mParser.getName());
        }
    }

    // Обработчик игрока
    private class XMLPlayerTagHandler extends XMLTagHandler {

        XMLPlayerTagHandler(XmlPullParser parser) {
            super(parser);
        }

        /**
         * Stores the name attribute only for real players, so the community tag leaves
         * mPlayerNames alone. A player element must contain at least one child element.
         */
        @Override
        boolean handle(int tag_id) throws XmlPullParserException, IOException, FileIsNotSavedGameException {
            super.handle(tag_id);
            if (tag_id < PrefGameLogicBase.PLAYERS) // Устанавливаем имя, кроме прикупа
                mPlayerNames[tag_id] = mParser.getAttributeValue("", ATTR_NAME);
            int eventType = nextSkipWhitespaces();
            if (eventType != XmlPullParser.START_TAG || !parseNextInternal(tag_id))
                throw new FileIsNotSavedGameException("Ошибка разбора тега игрока");
            return true;
        }

        /**
         * Cycles through the card tags, the pool tags (only for real players) and the obsolete
         * card tags until the player's end tag closes a successful pass. It returns false when a
         * pass matches nothing.
         */
        private boolean parseNextInternal(int tag_id) throws FileIsNotSavedGameException, XmlPullParserException, IOException {
            XMLCardTagHandler cardTagHandler = new XMLCardTagHandler(mParser, tag_id);
            XMLBulletTagHandler bulletTagHandler = tag_id < PrefGameLogicBase.PLAYERS ? new XMLBulletTagHandler(mParser, tag_id) : null;
            XMLObsoleteTagHandler obsoleteTagHandler = new XMLObsoleteTagHandler(mParser);
            while (true) {
                int flag[] = new int[]{0};
                if (parseNext(mParser, mPlayerChildTags, cardTagHandler, flag))
                    return true;
                if (bulletTagHandler != null && parseNext(mParser, BulletView.mBulletTags, bulletTagHandler, flag))
                    return true;
                if (parseNext(mParser, mObsoleteCardTags, obsoleteTagHandler, flag))
                    return true;
                if (flag[0] == 0)
                    break;
            }
            return false;
        }
    }

    // Обработчик переменной
    private class XMLVariableTagHandler extends XMLTagHandler {

        XMLVariableTagHandler(XmlPullParser parser) {
            super(parser);
        }

        /**
         * Reads the single text value. VAR_COMMAND is read by name through stringToCommand; every
         * other value must parse as an integer, otherwise a NumberFormatException ends the load
         * through the generic catch in onLoadGame. The value is passed to the logic or to
         * setBullet before the range checks below.
         */
        @Override
        boolean handle(int tag_id) throws XmlPullParserException, IOException, FileIsNotSavedGameException {
            super.handle(tag_id);
            int e_type = next(mParser);
            if (e_type != XmlPullParser.TEXT)
                throw new FileIsNotSavedGameException("Ожидается текстовое значение тега");
            String text = mParser.getText();

            int value;
            int var_id = mVariableIds[tag_id];
            if (var_id == PrefGameLogicBase.VAR_COMMAND) {
                value = PrefGameLogicBase.stringToCommand(text);
            } else
                value = Integer.parseInt(text);
            switch (var_id) {
                case VAR_BULLET:
                    setBullet(value);
                    break;
                case PrefGameLogicBase.VAR_PASSES_BEFORE_RINGS:
                case PrefGameLogicBase.VAR_DEAL_SHIFT:
                case PrefGameLogicBase.VAR_FIRST_PLAYER:
                case PrefGameLogicBase.VAR_LIGHT_PLAYER:
                case PrefGameLogicBase.VAR_CURRENT_PASS:
                case PrefGameLogicBase.VAR_CURRENT_PASS_PRICE:
                case PrefGameLogicBase.VAR_GAME_FLAG:
                case PrefGameLogicBase.VAR_PASSES_PROGRESS:
                case PrefGameLogicBase.VAR_PASSES_EXIT:
                case PrefGameLogicBase.VAR_PASSES_TRANSITION:
                case PrefGameLogicBase.VAR_WHIST_TYPE:
                case PrefGameLogicBase.VAR_WHIST_RETURN:
                case PrefGameLogicBase.VAR_WHIST_RESPONSIBILITY:
                case PrefGameLogicBase.VAR_GAME_6_SPADES:
                case PrefGameLogicBase.VAR_GAME_10:
                    mLogic.setVariable(var_id, value);
                    break;
                case PrefGameLogicBase.VAR_COMMAND:
                    if (value == -1)
                        throw new FileIsNotSavedGameException("Неизвестная команда");
                    mLogic.setVariable(var_id, value);
                    break;
            }
            // Deal shift and first player must be valid player indexes. The light player may also
            // be -1. The pool size must be positive, and settings-backed values must be valid
            // entry indexes.
            if (var_id == PrefGameLogicBase.VAR_DEAL_SHIFT || var_id == PrefGameLogicBase.VAR_FIRST_PLAYER) {
                if (value < 0 || value >= PrefGameLogicBase.PLAYERS)
                    throw new FileIsNotSavedGameException("Недопустимое значение тега " + mVariableTags[tag_id]);
            } else if (var_id == PrefGameLogicBase.VAR_LIGHT_PLAYER) {
                if (value < -1 || value >= PrefGameLogicBase.PLAYERS)
                    throw new FileIsNotSavedGameException("Недопустимое значение тега " + mVariableTags[tag_id]);
            } else if (var_id == VAR_BULLET) {
                if (value <= 0)
                    throw new FileIsNotSavedGameException("Недопустимое значение тега " + mVariableTags[tag_id]);
            } else if (isBadPreferencesValue(var_id, value)) {
                throw new FileIsNotSavedGameException("Недопустимое значение тега " + mVariableTags[tag_id]);
            }
            next(mParser);
            checkEndTag();
            return true;
        }
    }

    // Обработчик тега устаревшей версии
    private class XMLObsoleteTagHandler extends XMLTagHandler {

        XMLObsoleteTagHandler(XmlPullParser parser) {
            super(parser);
        }

        /**
         * Skips an obsolete element and everything inside it. Nested elements are skipped
         * recursively by a second handler of the same kind, and text is ignored. Stops at the end
         * tag that closes the element.
         */
        @Override
        boolean handle(int tag_id) throws XmlPullParserException, IOException, FileIsNotSavedGameException {
            super.handle(tag_id);
            XMLObsoleteTagHandler handler = null;
            int ev;
            do {
                ev = next(mParser);
                if (ev == XmlPullParser.START_TAG) { // Ignore
                    if (handler == null)
                        handler = new XMLObsoleteTagHandler(mParser);
                    if (!handler.handle(0))
                        return false;
                }
            } while (ev != XmlPullParser.END_TAG);
            checkEndTag();
            return true;
        }
    }

    // Обработчик тега карт
    private class XMLCardTagHandler extends XMLTagHandler {
        private final int mPlayer;

        XMLCardTagHandler(XmlPullParser parser, int player) {
            super(parser);
            mPlayer = player;
        }

        /**
         * An element with no text is an empty list or value and must be closed at once. Card tags
         * are kept as split strings for dealSavedCards, so "3,17,25" becomes {"3", "17", "25"}.
         * The count, contract and pass/whist tags are sent to the logic directly.
         */
        @Override
        boolean handle(int tag_id) throws XmlPullParserException, IOException, FileIsNotSavedGameException {
            super.handle(tag_id);
            int e_type = next(mParser);
            if (e_type != XmlPullParser.TEXT) {
                checkEndTag();
                return true; // пустой тег
            }
            switch (tag_id) {
                case CARDS_REMEMBERED:
                case CARDS_IN_BATTLE:
                case CARDS_ON_HANDS:
                    mLoadGameCards[mPlayer][tag_id] = TextUtils.split(mParser.getText(), DELIMITER);
                    break;
                case 3: // "cards_count"
                    mLogic.setVariable(PrefGameLogicBase.VAR_PLAYER_TRICK_COUNT, mPlayer, Integer.parseInt(mParser.getText()));
                    break;
                case PLAYER_CONTRACT:
                    mLogic.setContract(mPlayer, Integer.parseInt(mParser.getText()));
                    break;
                case PLAYER_PASS_WHIST:
                    mLogic.setPassWhist(mPlayer, Integer.parseInt(mParser.getText()));
                    break;
            }
            next(mParser);
            checkEndTag();
            return true;
        }
    }

    private class XMLBulletTagHandler extends XMLTagHandler {
        private final int mPlayer;

        XMLBulletTagHandler(XmlPullParser parser, int player) {
            super(parser);
            mPlayer = player;
        }

        /**
         * An element is marked active when its last attribute is present, non-empty and not "0".
         * getBulletView creates the pool view if needed, so loading always fills a pool, even one
         * never shown before.
         */
        @Override
        boolean handle(int tag_id) throws XmlPullParserException, IOException, FileIsNotSavedGameException {
            super.handle(tag_id);
            String last = mParser.getAttributeValue("", ATTR_LAST);
            boolean is_active = last != null && !last.isEmpty() && !last.equals("0");
            int e_type = next(mParser);
            if (e_type == XmlPullParser.TEXT) {
                getBulletView().setValues(mPlayer, tag_id, mParser.getText(), DELIMITER, is_active);
                next(mParser);
            }
            checkEndTag();
            return true;
        }
    }

    /**
     * Called by onLoadGame after the parse: onLoadedGame on success and onLoadError on any
     * failure. The listener is cleared after it is called.
     */
    public interface OnLoadedListener {
        void onLoadedGame();

        void onLoadError();
    }

    /**
     * Keeps the pool size and passes it on only when the pool view already exists; getBulletView
     * copies it in when the view is created.
     */
    private void setBullet(int bullet) {
        mBullet = bullet;
        if (mBulletView != null)
            mBulletView.setBullet(mBullet);
    }

    /**
     * Creates the pool view lazily with the current pool size and display setting. gameFinish sets
     * it back to null, so the next game starts with a new view.
     */
    public BulletView getBulletView() {
        if (mBulletView == null) {
            mBulletView = new BulletView(getContext());
            mBulletView.setBullet(mBullet);
            mBulletView.setShowIncResult(mShowPoolIncResult);
        }
        return mBulletView;
    }

    @SuppressWarnings("unchecked")
    private MarketView createMarketView() {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The margin grows with screen density: at a density of 2.0 it is 10 + 10 = 20 px, and at
        // 1.5 it is 10 + 5 = 15 px.
        final int margin = STANDART_MARGIN + (int) ((getResources().getDisplayMetrics().density - 1) * STANDART_MARGIN);
        // The compact layout sits just above the local player's hand; the full layout hangs from
        // the top margin.
        if (mMarketViewType != PrefGameLogicBase.PREF_MARKET_VIEW_FULL) {
            params.addRule(RelativeLayout.ABOVE, R.id.card_list_player_me);
            params.bottomMargin = margin;
        } else {
            params.topMargin = margin;
        }
        MarketView orderView = (MarketView) OrderView.createOrderView((Class<? extends OrderView>) MARKET_VIEW_CLASSES[mMarketViewType], getContext(),
                params, this
        );
        orderView.setOnButtonClickListener(
                button -> {
                    orderView.removeFromParent();
                    final int contract = button.getId();
                    CrashSystem.logD(String.format("Market button id=%d (%s) clicked", contract, orderView.getButtonText(contract)));
                    // BTN_CHANGE_VIEW switches to the next market layout and reposts the command so
                    // the market appears again in that form.
                    if (contract == MarketView.BTN_CHANGE_VIEW) {
                        changeMarketViewPreference();
                        mLogic.repostCurrentCommand(-1, 0);
                    } else
                        mLogic.setContract(PrefGameLogicBase.PLAYER_ME, contract);
                });
        return orderView;
    }

    /**
     * Advances to the next market layout, wrapping to 0 past the last entry: with two entries,
     * index 1 becomes 0. The chosen entry string is saved as the setting so the choice is kept.
     */
    private void changeMarketViewPreference() {
        final String key = SettingsActivity.getKey(getResources(), SettingsActivity.PREF_MARKET_VIEW);
        final String[] entries = SettingsActivity.getItems(getResources(), key);
        mMarketViewType++;
        if (entries == null || mMarketViewType >= entries.length)
            mMarketViewType = 0;
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString(key, entries == null ? "" : entries[mMarketViewType]);
        editor.apply();
    }

    /**
     * Opens the market limited to the contracts the logic allows. In bidding mode, the pass price
     * is shown only while no player holds a contract above 0; otherwise 0 is passed.
     */
    private void showMarket(final boolean order) {
        MarketView marketView = createMarketView();
        marketView.setMinContract(
                mLogic.getMinContract(PrefGameLogicBase.PLAYER_ME, order),
                mLogic.getContract(PrefGameLogicBase.PLAYER_ME),
                order
        );
        if (!order) {
            int firstPassPrice = mLogic.getVariable(PrefGameLogicBase.VAR_CURRENT_PASS_PRICE);
            for (int player = 0; player < PrefGameLogicBase.PLAYERS; player++)
                if (mLogic.getContract(player) > 0) {
                    firstPassPrice = 0;
                    break;
                }
            marketView.setPassPrice(firstPassPrice);
        }
    }

    /**
     * Only the local player's choice is stored here, because the logic already holds the others.
     * The choice is then shown in a toast and in the caption.
     */
    private void setPassWhist(final int player, final int value) {
        if (player == PrefGameLogicBase.PLAYER_ME)
            mLogic.setPassWhist(PrefGameLogicBase.PLAYER_ME, value);
        showPlayerContract(player);
    }

    /**
     * Stores the choice in the logic for any player and shows it as a toast next to that player's
     * hand.
     */
    private void setDarkLight(final int player, final int value) {
        mLogic.setDarkLight(player, value);
        showToast(player, DarkLightView.getButtonText(getContext(), value));
    }
}
