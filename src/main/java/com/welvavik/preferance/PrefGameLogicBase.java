/*
 * Runs a three-player Preference card game, with a fourth "community" slot for the two-card kitty,
 * as a state machine driven by Android messages. Every step is a command or message posted through
 * the inner CommandHandler, which dispatches it to an on* method, then forwards the same message
 * to the outer GameHandler, and finally promotes mNextCommand to mCommand. A deal runs INIT →
 * NEW_DEAL → DEAL/DEAL_COMMUNITY → MARKET. From there play goes either to GAME_PASSES, or through
 * TAKE_FLOP → DEMOLITION → GAME_ORDER → PASS_WHIST → DARK_LIGHT into GAME_TRICKS or GAME_MISERE.
 * Scoring into the BulletView and the remembered-hands display close the deal. Card lists,
 * contracts, pass/whist answers, trick counts and a bit set of waiting flags are shared by all
 * steps, and subclasses supply the computer players' decisions through the abstract hooks. A saved
 * game is rebuilt by setVariable calls and dealSavedCards, then resumed by run().
 */
package com.welvavik.preferance;

import android.os.Message;
import android.os.SystemClock;

import com.welvavik.cards.Card;
import com.welvavik.cards.CardList;
import com.welvavik.util.CrashSystem;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * As a Runnable, run() either resumes a game rebuilt by dealSavedCards or starts a fresh one by
 * posting COMMAND_INIT.
 */
public abstract class PrefGameLogicBase implements Runnable {

    /**
     * CARD_FORCE gives each rank one bit from 1 to 128, so 256 is larger than the force of any
     * single card.
     */
    public final static int MAX_CARD_FORCE = 256;
    public static final int SUIT_SIZE = 8;
    public static final int CARD_SEVEN = 0;
    /**
     * Ranks are indexed 0..7 inside a suit of SUIT_SIZE cards, so the ace is index 7.
     */
    public static final int CARD_ACE = CARD_SEVEN+7;

    public static final int DIAMONDS = 0;
    public static final int CLUBS = DIAMONDS+1;
    public static final int HEARTS = CLUBS+1;
    public static final int SPADES = HEARTS+1;
    public static final int NO_TRUMP = SPADES+1;

    /**
     * Contracts are coded as (tricks - 6) * BIDS_ON_TRICK_GAME + 1 + offset, giving five codes per
     * trick level. For example, eight tricks start at 1 + 2*5 = 11, and codes 21..25 are the
     * ten-trick bids.
     */
    public static final int MIN_TRICKS = 6;
    public static final int TRICKS_SIX = 1;
    public static final int TRICKS_SEVEN = TRICKS_SIX+5;
    public static final int TRICKS_EIGHT = TRICKS_SEVEN+5;
    public static final int TRICKS_NINE = TRICKS_EIGHT+5;
    public static final int TRICKS_TEN = TRICKS_NINE+5;
    public static final int MAX_TRICKS = 10;
    /**
     * Code 26 lies past every trick bid and doubles as RETURN_FLOP. MISERE (27) and MISERE_NONFLOP
     * (28) sit above it, so "contract >= MISERE" tests for any misere.
     */
    public static final int TRICKS_BAD = TRICKS_TEN+5;
    public static final int MISERE = TRICKS_BAD+1;
    public static final int MISERE_NONFLOP = MISERE+1;
    public static final int MAX_CONTRACT = MISERE_NONFLOP;

	public static final int PASS = 0;
    public static final int WHIST = 1;
    /**
     * Within one trick level, setContract maps contract % 5 values 1..4 to MarketView.mSuits[0..3]
     * and a remainder of 0 to no trump. For example, 10 % 5 == 0 makes contract 10 a no-trump
     * seven.
     */
    public static final int BIDS_ON_TRICK_GAME = 5;
    /**
     * setContract treats this value from the declarer as a request to take the kitty, not as a
     * bid.
     */
    public static final int RETURN_FLOP = TRICKS_BAD;

    public static final int PLAYERS = 3;
    /**
     * Index 3 addresses the kitty in the four-element mCardListPlayer and mCardListBattle arrays
     * and in mPlayerRootTags. Loops over PLAYERS stop before it.
     */
    public static final int PLAYER_COMMUNITY = 3;
    public static final int PLAYER_ME = 0;
    public static final int PLAYER_WEST = 1;
    public static final int PLAYER_EAST = 2;
    public static final int PLAYER_DECLARER_FOR_DEFENDER = 3;
    public static final int NO_PLAYER = -1;
    public static final int NO_INDEX = -1;
    public static final int NO_ID = -1;
    public static final int NO_VALUE = -1;

    /**
     * These tags index the second dimension of the saved-card array read by dealSavedCards: the
     * hand as dealt, the card on the table, and the cards still held.
     */
    public static final int CARDS_TAG_COUNT = 3;
    public static final int CARDS_REMEMBERED = 0;
    public static final int CARDS_IN_BATTLE = 1;
    public static final int CARDS_ON_HANDS = 2;

    /**
     * These ids are accepted by getVariable, setVariable and updateVariable. The three per-player
     * ids (contract, trick count, pass/whist) need the index overloads.
     */
    public static final int VAR_PASSES_BEFORE_RINGS = 1;
    public static final int VAR_DEAL_SHIFT = 2;
    public static final int VAR_FIRST_PLAYER = 3;
    public static final int VAR_LIGHT_PLAYER = 4;
    public static final int VAR_CURRENT_PASS = 5;
    public static final int VAR_CURRENT_PASS_PRICE = 6;
    public static final int VAR_COMMAND = 7;
    public static final int VAR_GAME_FLAG = 8;
    public static final int VAR_PASSES_PROGRESS = 9;
    public static final int VAR_PASSES_EXIT = 10;
    public static final int VAR_PASSES_TRANSITION = 11;
    public static final int VAR_WHIST_TYPE = 12;
    public static final int VAR_WHIST_RETURN = 13;
    public static final int VAR_WHIST_RESPONSIBILITY = 14;
    public static final int VAR_GAME_6_SPADES = 15;
    public static final int VAR_GAME_10 = 16;
    public static final int VAR_PLAYER_CONTRACT = 17;
    public static final int VAR_PLAYER_TRICK_COUNT = 18;
    public static final int VAR_PASS_WHIST = 19;
    public static final int VAR_LIGHT_GAME_MODE = 20;
    public static final int VAR_MISERE_MODE = 21;
    public static final int VAR_AUTO_COMPLETE_TIMEOUT = 22;
    public static final int VAR_LOGIC_MAX_VALUE = VAR_AUTO_COMPLETE_TIMEOUT;

	/**
	 * These select how incCurrentPassPrice grows the passes price, named after the price sequence:
	 * for example, 1248 doubles the price each time and 1244 stops doubling at 4.
	 */
	public static final int PREF_PASSES_PROGRESS_1111 = 0;
	public static final int PREF_PASSES_PROGRESS_1222 = 1;
	public static final int PREF_PASSES_PROGRESS_1233 = 2;
	public static final int PREF_PASSES_PROGRESS_1234 = 3;
	public static final int PREF_PASSES_PROGRESS_1244 = 4;
	public static final int PREF_PASSES_PROGRESS_1248 = 5;

	private static final int PREF_PASSES_START_PRICE = 1;

    /**
     * These are read by getMinContract. For the first three values, the lowest bid after passes is
     * min(mCurrentPass, value) levels above six. For 6786 it is mCurrentPass % 3 levels above six,
     * so the floor returns to six every third passes game.
     */
    public static final int PREF_PASSES_EXIT_6666 = 0;
    public static final int PREF_PASSES_EXIT_6777 = 1;
    public static final int PREF_PASSES_EXIT_6788 = 2;
    public static final int PREF_PASSES_EXIT_6786 = 3;

	/**
	 * Read by clearRemembered. SLIDING moves the dealer after every deal. REP3TIMES keeps the same
	 * dealer during passes until mCurrentPass is a multiple of three.
	 */
	public static final int PREF_PASSES_TRANSIT_SLIDING = 0;
	public static final int PREF_PASSES_TRANSIT_REP3TIMES = 1;

    public static final int PREF_WHIST_TYPE_GREEDY = 0;
    public static final int PREF_WHIST_TYPE_GENTLEMAN = 1;

    public static final int PREF_WHIST_RESPONSIBILITY_BOTH = 0;
    public static final int PREF_WHIST_RETURN_67 = 1;

    public static final int PREF_MISERE_MODE_HUMAN = 0;
    public static final int PREF_MISERE_MODE_QUERY = 2;

    public static final int PREF_GAME_6_SPADES_STALINGRAD = 1;
    public static final int PREF_GAME_10_CHECK = 0;

    public static final int PREF_LIGHT_GAME_MODE_WHISTER = 0;
    public static final int PREF_LIGHT_GAME_MODE_HUMAN = 1;
    public static final int PREF_LIGHT_GAME_MODE_HIMSELF = 3;
    public static final int PREF_LIGHT_GAME_MODE_QUERY = 4;

    /**
     * These are single bits in mGameFlags. BATTLE_FIELD, REMEMBERED and TAKE_FLOP each mark a
     * pause that ends on a touch or auto-complete timeout. GAME_INITING is held only while the
     * outer handler processes INIT or LOAD_GAME, which is when setVariable is allowed. LOADED_GAME
     * tells run() that dealSavedCards prepared the state.
     */
    protected static final int FLAG_CLEAR_BATTLE_FIELD = 1;
    protected static final int FLAG_CLEAR_REMEMBERED = 1 << 1;
    protected static final int FLAG_TAKE_FLOP = 1 << 2;
    protected static final int FLAG_GAME_INITING = 1 << 3;
    protected static final int FLAG_LOADED_GAME = 1 << 4;
    private static final int FLAG_MAX_BIT = FLAG_LOADED_GAME;

    private static final boolean SHOW_ALL_CARDS_DEBUG = false;

    public static final int STANDART = 0;
    public static final int STALINGRAD = 1;
    public static final int ANDROID = 1;
    public static final int HUMAN = 0;
    public static final int PREF_MARKET_VIEW_FULL = 0;
    public static final int PREF_MARKET_VIEW_COMPACT = 1;

    /**
     * FULL_DECK_SIZE is derived from the length of this array: 4 suits * 8 ranks = 32 cards.
     */
    public final static int[] mSuits = new int[]{HEARTS, DIAMONDS, CLUBS, SPADES};
    /**
     * This is the suit order passed to CardList.sort when hands are arranged after the deal, after
     * taking the kitty and after the trump is known.
     */
    private final static int[] mSuitsOrderDefault = new int[]{SPADES, DIAMONDS, CLUBS, HEARTS};

    public final static int FULL_DECK_SIZE = mSuits.length* SUIT_SIZE;

    public final static int[] CARD_FORCE = new int[]{1, 2, 4, 8, 16, 32, 64, 128};

    /**
     * Values up to COMMAND_LAST are treated by CommandHandler as game states and are stored in
     * mCommand. Each value also indexes mCommands, so the names must stay in the same order.
     */
    public static final int COMMAND_INIT = 0;
    public static final int COMMAND_NEW_DEAL = 1;
    public static final int COMMAND_DEAL = 2;
    public static final int COMMAND_DEAL_COMMUNITY = 3;
    public static final int COMMAND_MARKET = 4;
    public static final int COMMAND_GAME_PASSES = 5;
    public static final int COMMAND_TAKE_FLOP = 6;
    public static final int COMMAND_DEMOLITION = 7;
    public static final int COMMAND_GAME_ORDER = 8;
    public static final int COMMAND_PASS_WHIST = 9;
    public static final int COMMAND_DARK_LIGHT = 10;
    public static final int COMMAND_GAME_TRICKS = 11;
    public static final int COMMAND_GAME_MISERE = 12;
    public static final int COMMAND_GAME_OVER = 13;
    private static final int COMMAND_LAST = COMMAND_GAME_OVER;

    /**
     * commandToString and stringToCommand look names up by position here, so each entry's index
     * must equal its command constant.
     */
    private static final String[] mCommands = new String[]{
            "INIT",
            "NEW_DEAL",
            "DEAL",
            "DEAL_COMMUNITY",
            "MARKET",
            "GAME_PASSES",
            "TAKE_FLOP",
            "DEMOLITION",
            "GAME_ORDER",
            "PASS_WHIST",
            "DARK_LIGHT",
            "GAME_TRICKS",
            "GAME_MISER",
            "GAME_OVER"
    };

    /**
     * Starting messages at 500 keeps them above COMMAND_LAST, so handleMessage never mistakes a
     * message for a new game state.
     */
    private static final int MESSAGE_FIRST = 500;

    public static final int MESSAGE_CARDLIST_CHANGED = MESSAGE_FIRST;
    public static final int MESSAGE_NEW_DEAL_AFTER_WAIT = MESSAGE_FIRST+1;
    public static final int MESSAGE_AFTER_DEAL = MESSAGE_FIRST+2;
    public static final int MESSAGE_LOAD_GAME = MESSAGE_FIRST+3;
    public static final int MESSAGE_AFTER_LOAD = MESSAGE_FIRST+4;
    public static final int MESSAGE_FIRST_PLAYER_CHANGED = MESSAGE_FIRST+5;
    public static final int MESSAGE_CONTRACT_CHANGED = MESSAGE_FIRST+6;
    public static final int MESSAGE_PLAYER_TRICK_CHANGED = MESSAGE_FIRST+7;
    public static final int MESSAGE_SHOW_CARDS = MESSAGE_FIRST+8;
    public static final int MESSAGE_WHO_QUERY = MESSAGE_FIRST+9;
    public static final int MESSAGE_CARD_MOVE = MESSAGE_FIRST+10;
    public static final int MESSAGE_CARDS_COLLECTED = MESSAGE_FIRST+11;
    public static final int MESSAGE_TOUCH_EVENT = MESSAGE_FIRST+12;
    public static final int MESSAGE_CLEAR_BATTLE_FIELD = MESSAGE_FIRST+13;
    public static final int MESSAGE_AUTO_COMPLETE_SET_TIMEOUT = MESSAGE_FIRST+14;
    public static final int MESSAGE_AUTO_COMPLETE_FINISHED = MESSAGE_FIRST+15;
    public static final int MESSAGE_SHOW_REMEMBERED = MESSAGE_FIRST+16;
    public static final int MESSAGE_CLEAR_REMEMBERED = MESSAGE_FIRST+17;
    public static final int MESSAGE_SHOW_BULLET = MESSAGE_FIRST+18;

    /**
     * These are indexed by (message - MESSAGE_FIRST) in commandToString, which adds the "MESSAGE_"
     * prefix.
     */
    private static final String[] mMessages = new String[]{
            "CARDLIST_CHANGED",
            "NEW_DEAL_AFTER_WAIT",
            "AFTER_DEAL",
            "LOAD_GAME",
            "AFTER_LOAD",
            "FIRST_PLAYER_CHANGED",
            "CONTRACT_CHANGED",
            "PLAYER_TRICK_CHANGED",
            "SHOW_CARDS",
            "WHO_QUERY",
            "CARD_MOVE",
            "CARDS_COLLECTED",
            "TOUCH_EVENT",
            "CLEAR_BATTLE_FIELD",
            "AUTO_COMPLETE_SET_TIMEOUT",
            "AUTO_COMPLETE_FINISHED",
            "SHOW_REMEMBERED",
            "CLEAR_REMEMBERED",
            "SHOW_BULLET"
    };

    /**
     * Maps a position in mCardListFull to its list type: 0 is the deck, 1..4 are hands, 5..8 are
     * table (battle) lists, and anything else gives -1.
     */
    private static int getCardListType(int index) {
    	if (index < 0) return -1;
    	if (index == 0) return CardList.CARDLIST_TYPE_DECK;
    	else if (index-4 <= 0) return CardList.CARDLIST_TYPE_PLAYER;
    	else if (index-8 <= 0) return CardList.CARDLIST_TYPE_BATTLE;
    	else return -1;
    }

    /**
     * Hands and battle lists repeat the player order every four slots. For example, index 6 gives
     * (6-1) % 4 = 1, the west battle list, and index 4 gives 3, the kitty hand. Index 0 and
     * indexes at or past CARDLIST_COUNT give NO_PLAYER.
     */
    public static int getCardListPlayer(int index) {
    	if (index <= 0 || index >= CARDLIST_COUNT) return NO_PLAYER;
    	else return (index-1) % 4;
    }

    /**
     * Delays in milliseconds. The auto-complete timer ticks at INTERVAL_1SECOND, ordinary moves
     * wait INTERVAL_GAME, and each dealt pair waits INTERVAL_DEAL.
     */
    public static final long INTERVAL_IMMEDIATE = 0;
    public static final long INTERVAL_1SECOND = 1000;
    public static final long INTERVAL_GAME = 500;	//milliseconds
    public static final long INTERVAL_DEAL = 50;	//milliseconds

    /**
     * This is the state currently being handled. CommandHandler sets it before dispatch and
     * overwrites it with mNextCommand afterwards, so it only changes outside that window during
     * loading.
     */
    private int mCommand = COMMAND_INIT;

    protected int mCurrentPass;
    protected int mCurrentPassPrice;
    /**
     * During dealing this holds the next deal index instead of a player, because run() reposts the
     * current command with it as arg1.
     */
    protected int mCurrentPlayer;
    protected int mWhoPlayer;
    protected int mDeclarer;
    protected int mDeclarerBid;
    protected int mDefenderBids, mDefenderBid;	//TRICKS_SIX = 4, TRICKS_SEVEN = 2, others = 1
    protected int mDealShift;
    protected int mFirstPlayer;
    protected int mLightPlayer;
    private int mPassesBeforeRings;
    private int mPassesProgress;
    private int mPassesExit;
    private int mPassesTransition;
    private int mWhistType;
    private int mWhistReturn;
    private int mWhistResponsibility;
    private int mGame6Spades, mGame10;
    /**
     * On* handlers set this to the state the game moves to. CommandHandler copies it into mCommand
     * after the outer handler has seen the message.
     */
    private int mNextCommand;

    protected int mStartSuit;
    protected int mTrump;
    /**
     * Written as a side effect of whoseTrick: the value of the card currently winning the trick.
     */
    protected int mWhoseValue;

    /**
     * All three arrays are indexed by player 0..2. collectCards resets contracts and pass/whist
     * answers to NO_VALUE ("not yet said") and trick counts to 0 at each new deal.
     */
    protected final int[] mPlayerTrickCount = new int[PLAYERS];
    protected final int[] mContracts = new int[PLAYERS];
    protected final int[] mPassWhist = new int[PLAYERS];

    private int mMisereMode;
    private int mLightGameMode;

    private int mAutoCompleteTimeout;
    /**
     * Absolute SystemClock.uptimeMillis() deadline set by startAutoCompleteTimeout and compared on
     * each MESSAGE_AUTO_COMPLETE_SET_TIMEOUT tick.
     */
    private long mUptimeMillis;

    private int mGameFlags;

    private final CommandHandler mHandler;

    /**
     * The same 32 Card objects are reused for every deal. initCards hands all of them to the deck,
     * and the other lists only pass them around.
     */
    private final Card[] mCards = new Card[FULL_DECK_SIZE];

    /**
     * dealSavedCards compares this against GAME_VERSION_10907 when checking FLAG_CLEAR_REMEMBERED.
     * The handler resets it to NO_INDEX as soon as a command is dispatched.
     */
    protected int mLoadedGameVersion = NO_INDEX;

    /**
     * Held weakly so that registering a listener does not keep it alive. onCommandNewDeal reads it
     * through get().
     */
    private WeakReference<OnNewDealListener>	wrOnNewDealListener;
    private boolean mGameOver;

    public static final int NO_SUIT = -1;

    public static final int LIGHT = 1;

    /**
     * This also sizes the demolition array in onCommandDemolition, so the number of discards
     * follows the kitty size.
     */
    public static int CARDLIST_COMMUNITY_SIZE = 2;

    public static final int CARDLIST_COUNT = 1 + 4 + 4;

    /**
     * Capacities for the nine lists: the full deck, three hands of 12 (ten dealt cards plus the
     * two kitty cards taken by a declarer), a two-card kitty, and four one-card table slots.
     */
    public final static int[] cardListSize = new int[]{FULL_DECK_SIZE,
            12, 12, 12,
            CARDLIST_COMMUNITY_SIZE, 1, 1, 1, 1};

    /**
     * Layout: index 0 deck, 1..4 hands (me, west, east, kitty), 5..8 table slots in the same
     * player order.
     */
    final CardList[] mCardListFull = new CardList[CARDLIST_COUNT];

    final CardList mCardListDeck;

    public final static int DEAL_COUNT=2;

    /**
     * After nine pairs have gone to players, the kitty gets its pair. Fifteen pairs in all
     * (DEAL_INDEX_LAST) give 30 cards, ten per player, and with the kitty's two that is the full
     * 32.
     */
    public final static int DEAL_INDEX_COMMUNITY = 9;

    private final static int DEAL_INDEX_LAST = 15;

    /**
     * These hold the same CardList objects as slots 1..4 and 5..8 of mCardListFull, so moves made
     * through either array act on the same lists.
     */
    final CardList[] mCardListPlayer = new CardList[PLAYERS+1];
    final CardList[] mCardListBattle = new CardList[PLAYERS+1];

    /**
     * Indexed by player including the kitty. dealSavedCards uses its length to loop over all four
     * hands.
     */
    public static final String[] mPlayerRootTags = new String[]{"player_me", "player_west", "player_east", "community"};

    public PrefGameLogicBase(GameHandler handler) {
        // Every post goes through this CommandHandler first. It keeps only a weak reference to
        // this object and to the outer handler.
        mHandler = new CommandHandler(this, handler);

        for (int i=0; i < mCardListFull.length; ++i) {
            mCardListFull[i] = new CardList(i, cardListSize[i], handler);
        }
        mCardListDeck = mCardListFull[0];

        // With the mapping documented on getListId, this finds slot 1 for hands and slot 5 for
        // battle lists, and copies four consecutive references from each.
        int cardListShift = getListId(CardList.CARDLIST_TYPE_PLAYER, PLAYER_ME);
        System.arraycopy(mCardListFull, cardListShift, mCardListPlayer, 0, mCardListPlayer.length);
        cardListShift = getListId(CardList.CARDLIST_TYPE_BATTLE, PLAYER_ME);
        System.arraycopy(mCardListFull, cardListShift, mCardListBattle, 0, mCardListBattle.length);

        for (int i=0; i < mCards.length; ++i) {
            mCards[i] = new Card(i);
        }

        CrashSystem.logD("mCardListDeck (" + CrashSystem.getObjectId(mCardListDeck) + ") created");
        CrashSystem.logD("mCardListPlayer (" + CrashSystem.getObjectId(mCardListPlayer) + ") created");
        CrashSystem.logD("mCardListBattle (" + CrashSystem.getObjectId(mCardListBattle) + ") created");
    }

    /**
     * CARDLIST_TYPE_PLAYER maps to 1 + player and CARDLIST_TYPE_BATTLE to 5 + player.
     */
    static int getListId(int cardListType, int player) {
        // Example: a battle list for east gives (2-1)*4 + 1 + 2 = 7. Unknown types give NO_INDEX.
        switch (cardListType) {
            case CardList.CARDLIST_TYPE_DECK: return 0;
            case CardList.CARDLIST_TYPE_PLAYER:
            case CardList.CARDLIST_TYPE_BATTLE: return (cardListType-1)*4+1+player;
        }
        return NO_INDEX;
    }

    static void checkPlayer(int player) {
        if (player < 0 || player >= PLAYERS) {
            throw new RuntimeException("Player index out of bounds");
        }
    }

    static void checkDeckIndex(int deckIndex) {
        // Unlike checkPlayer, this accepts index 3, so the kitty's lists pass the check.
        if (deckIndex < 0 || deckIndex > PLAYER_COMMUNITY) {
            throw new RuntimeException("Deck index out of bounds");
        }
    }

    /**
     * Called by onCommandGameTricks right after the declarer plays a card in an open game (a light
     * player exists) or a misere.
     */
    abstract void declarerChoiceNotify();

    abstract int getCardOnMiser(int player);

    /**
     * The returned value is posted back as arg2 and used by onCommandGamePasses as an index into
     * that player's hand, not as a card value.
     */
    abstract int getCardOnPasses(int player);

    abstract int getCardOnTricks(int player);

    /**
     * Fills the array (CARDLIST_COMMUNITY_SIZE entries) with card values. onCommandDemolition
     * looks each one up with indexOf and throws if a value is not in the declarer's hand.
     */
    abstract void getDemolitionOnMiserGame(int[] demolition);

    abstract void getDemolitionOnTrickGame(int[] demolition);

    /**
     * isTouch is false when called from the bidding (onCommandMarket) and true when the declarer
     * orders the final game (onCommandGameOrder).
     */
    abstract int getMarketContract(int player, boolean isTouch);

    abstract int getPassWhist(int player);

    @Override
    public void run() {
        // A game saved after it ended resumes with mGameOver already set, which clearRemembered
        // uses to choose COMMAND_GAME_OVER.
        mGameOver = mCommand == COMMAND_GAME_OVER;
        mHandler.restart();
        // FLAG_LOADED_GAME is set only at the end of a successful dealSavedCards, so a fresh start
        // and a failed load both take the else branch.
        if (isFlag(FLAG_LOADED_GAME)) {
            resetFlag(FLAG_LOADED_GAME);
            // Calling handleMessage directly runs AFTER_LOAD, including the forward to the outer
            // handler, before any queued command. This way the loaded cards are shown before play
            // resumes.
            mHandler.handleMessage(mHandler.obtainMessage(MESSAGE_AFTER_LOAD, -1, -1));
            // calcDefenderParams fills mDeclarerBid and the defender quotas that calcResult needs;
            // loading does not restore them. When FLAG_CLEAR_REMEMBERED is set the deal is already
            // scored, so this is skipped.
            if (mCommand == COMMAND_GAME_TRICKS && !isFlag(FLAG_CLEAR_REMEMBERED)) {
                calcDefenderParams();
            }
            // Any of these flags means the game is paused waiting for a touch or timeout.
            // Reposting the command here would skip that pause.
            if (!isFlag(FLAG_CLEAR_BATTLE_FIELD | FLAG_CLEAR_REMEMBERED | FLAG_TAKE_FLOP)) {
                // When the kitty is to lead a passes trick, arg2 = 0 makes onCommandGamePasses
                // play the kitty's first card at once. NO_INDEX instead asks the current player to
                // choose.
                int arg2Repost = mCommand == COMMAND_GAME_PASSES && mCurrentPlayer == PLAYER_COMMUNITY
                        ?
                        0 : NO_INDEX;
                mHandler.postMessage(mCommand, mCurrentPlayer, arg2Repost, INTERVAL_GAME);
            }
            setFirstPlayerEvent(mFirstPlayer);
            // Restarts the auto-complete countdown that would have been running when the game was
            // saved during one of these pauses.
            if (isFlag(FLAG_CLEAR_BATTLE_FIELD | FLAG_TAKE_FLOP)) {
                startAutoCompleteTimeout();
            }
        } else {
            mNextCommand = COMMAND_INIT;
            mHandler.postMessage(COMMAND_INIT, NO_INDEX, NO_INDEX, INTERVAL_IMMEDIATE);
        }
    }

    private void showMyCards() {
        // Turns the human player's hand face up after a short deal-speed delay.
        mHandler.postMessage(MESSAGE_SHOW_CARDS, PLAYER_ME, Card.CARD_FACE, INTERVAL_DEAL);
    }

    public void pause() {
        mHandler.pause();
    }

    public void resume() {
        mHandler.resume();
    }

    public void terminate() {
        clearGame(false);
        mHandler.terminate();
    }


    public void postMessage(int command, int player, int arg2, long delayMillis) {
        // For MARKET, arg2 is replaced by the player's current contract so the outer handler
        // receives it. For dealing commands, the string of the next two deck cards is attached as
        // msg.obj and shown by logCommand.
        if (command != COMMAND_DEAL && command != COMMAND_DEAL_COMMUNITY) {
            if (command == COMMAND_MARKET && player >= 0 && player < PLAYERS) {
                arg2 = mContracts[player];
            }
            mHandler.postMessage(command, player, arg2, delayMillis);
        } else {
            mHandler.postMessage(command, player, arg2, player > NO_PLAYER ? mCardListDeck.nextCardsToString(DEAL_COUNT) : null, delayMillis);
        }
    }

    /**
     * MESSAGE_CARD_MOVE uses this to replay the current state with a chosen hand index as arg2.
     */
    public void repostCurrentCommand(int arg2, long delayMillis) {
        mHandler.postMessage(mCommand, mCurrentPlayer, arg2, delayMillis);
    }

    public int getCommand() {return mCommand;}

    public int getDeclarer() {return mDeclarer;}

    /**
     * Rebuilds all card lists from saved card numbers, indexed [player][CARDS_* tag], on top of
     * variables already restored through setVariable. It checks that cards, contracts and flags
     * agree with the saved command. It may also advance mCommand to the state the cards show. On
     * success it sets FLAG_LOADED_GAME for run(), and any inconsistency throws
     * FileIsNotSavedGameException.
     */
    public void dealSavedCards(String[][][] playersCardsNumbers) throws FileIsNotSavedGameException {

        // Change events stay off while lists are rebuilt and are enabled again after all cards are
        // placed.
        setCardListEnableChanged(false);
        initCards();
        mWhoPlayer = NO_PLAYER;

        boolean newDealNeeds = mCommand == COMMAND_INIT || mCommand == COMMAND_NEW_DEAL;
        boolean dealAfterMarket = mCommand == COMMAND_DEAL || mCommand == COMMAND_DEAL_COMMUNITY;

        // Nothing has been dealt in these states, so the saved cards are ignored and the load
        // restarts the deal.
        if (newDealNeeds) {
            mNextCommand = COMMAND_NEW_DEAL;
            mCommand = COMMAND_NEW_DEAL;
            mCurrentPlayer = NO_PLAYER;
            mDeclarer = NO_PLAYER;
        } else {
            // While dealing, only cards on hand exist, so the loop starts at CARDS_ON_HANDS.
            // Otherwise the tag order matters: first the dealt hand is taken from the deck, then
            // the table card is moved out of it, and last the played cards not in the held list go
            // back to the deck.
            for (int pt = dealAfterMarket ? CARDS_ON_HANDS : CARDS_REMEMBERED; pt < CARDS_TAG_COUNT; ++pt) {
                for (int player = 0; player < mPlayerRootTags.length; ++player) {
                    CardList cardList = mCardListPlayer[player];
                    String[] cardNumbers = playersCardsNumbers[player][pt];
                    if (mCommand == COMMAND_DEAL || mCommand == COMMAND_DEAL_COMMUNITY) {
                        if (cardNumbers != null && pt == CARDS_ON_HANDS) {
                            // Cards are dealt in pairs, so an odd count cannot come from a real
                            // deal. For example, 5 % 2 = 1 throws.
                            if (cardNumbers.length % DEAL_COUNT > 0) {
                                throw new FileIsNotSavedGameException("Неверное количество карт при раздаче у игрока ", player);
                            }
                            for (String sCard : cardNumbers) {
                                int cardIndex = mCardListDeck.indexOf(Integer.parseInt(sCard));
                                if (cardIndex == -1 || cardList.isFull()) {
                                    throw new FileIsNotSavedGameException("Неверный набор карт у игрока ", player);
                                }
                                mCardListDeck.move(cardList, cardIndex, 1);
                            }
                        }
                    } else {
                        switch (pt) {
                            case CARDS_REMEMBERED:
                                if (cardNumbers != null) {
                                    for (String sCard : cardNumbers) {
                                        int cardIndex = mCardListDeck.indexOf(Integer.parseInt(sCard));
                                        if (cardIndex <= NO_INDEX || cardList.isFull()) {
                                            throw new FileIsNotSavedGameException("Неверный первоначальный набор карт у игрока ", player);
                                        }
                                        mCardListDeck.move(cardList, cardIndex, 1);
                                    }
                                }
                                // The snapshot of the dealt hand is what onShowRemembered restores
                                // at the end of the deal. It is taken even when the saved list is
                                // empty.
                                cardList.remember();
                                break;
                            case CARDS_IN_BATTLE:
                                if (cardNumbers != null) {
                                    for (String sCard : cardNumbers) {
                                        int cardIndex = cardList.indexOf(Integer.parseInt(sCard));
                                        if (cardIndex == -1 || mCardListBattle[player].isFull()) {
                                            throw new FileIsNotSavedGameException("Неверная карта на кону у игрока ", player);
                                        }
                                        cardList.move(mCardListBattle[player], cardIndex, 1);
                                    }
                                }
                                break;
                            case CARDS_ON_HANDS:
                                // The deal is already finished, so the held cards are dropped and
                                // the remembered hand is shown face up, as onShowRemembered would
                                // have left it.
                                if (isFlag(FLAG_CLEAR_REMEMBERED)) {
                                    cardList.move(mCardListDeck, Integer.MAX_VALUE);
                                    cardList.restore();
                                    cardList.setSide(Card.CARD_FACE);
                                } else {
                                    // Marks the hand positions that are still held. Unmarked
                                    // positions are cards already played and are sent back to the
                                    // deck, going from the highest index down so each removal
                                    // leaves the lower indexes unchanged.
                                    boolean[] cardsUsed = new boolean[cardList.cardCount()];
                                    if (cardNumbers != null) {
                                        for (String sCard : cardNumbers) {
                                            int cardIndex = cardList.indexOf(Integer.parseInt(sCard));
                                            if (cardIndex == -1) {
                                                throw new FileIsNotSavedGameException("Неверный набор карт у игрока ", player);
                                            }
                                            cardsUsed[cardIndex] = true;
                                        }
                                    }
                                    for (int i=cardsUsed.length-1; i >= 0; --i) {
                                        if (!cardsUsed[i]) {
                                            cardList.move(mCardListDeck, i, 1);
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }

        setCardListEnableChanged(true);

        // During passes the kitty leads and sets the suit to follow. Otherwise the lead card is
        // the first player's table card, and an empty table gives NO_SUIT.
        CardList communityCardList = mCardListBattle[PLAYER_COMMUNITY];
        if (communityCardList.cardCount() > 0) {
            mStartSuit = communityCardList.getSuit(0);
        } else {
            CardList firstPlayerCardList = mCardListBattle[mFirstPlayer];
            mStartSuit = firstPlayerCardList.cardCount() > 0 ? firstPlayerCardList.getSuit(0) : NO_SUIT;
        }

        // These states come after bidding, so every contract must already be set. The exception is
        // GAME_PASSES before the compulsory pass rounds are done (mPassesBeforeRings != 0).
        boolean beforeGameInfoNeeds = false;
        if (mCommand == COMMAND_GAME_PASSES && mPassesBeforeRings == 0 || mCommand == COMMAND_GAME_TRICKS || mCommand == COMMAND_GAME_MISERE) {
            beforeGameInfoNeeds = true;
        }
        // playersData stays true only while no flag other than FLAG_GAME_INITING is set and each
        // player checked so far looks untouched: no contract, no pass/whist, zero tricks, empty
        // hand. If it survives all three players, the save is treated as a fresh deal.
        boolean playersData = beforeGameInfoNeeds && (mGameFlags & ~FLAG_GAME_INITING) == 0;
        for (int player = 0; player < PLAYERS; ++player) {
            if (playersData) {
                playersData = mContracts[player] == NO_VALUE && mPassWhist[player] == NO_VALUE && mPlayerTrickCount[player] == 0 && mCardListPlayer[player].cardCount() == 0;
            }
            // A contract is rejected if it is below NO_VALUE, equals RETURN_FLOP, is above
            // MISERE_NONFLOP, or is unset in a post-bidding state that is not a fresh deal. During
            // GAME_PASSES an unset contract is only logged, and later players are no longer
            // required to have one.
            if (mContracts[player] < NO_VALUE || mContracts[player] == RETURN_FLOP || mContracts[player] > MAX_CONTRACT || mContracts[player] == NO_VALUE && beforeGameInfoNeeds && !playersData) {
                String message = String.format("Недопустимый контракт (%d) у игрока %S", mContracts[player], mPlayerRootTags[player]);
                if (mContracts[player] != NO_VALUE || mCommand != COMMAND_GAME_PASSES) {
                    throw new FileIsNotSavedGameException(message);
                } else {
                    CrashSystem.logException(new FileIsNotSavedGameException("Проигнорировано: " + message));
                    beforeGameInfoNeeds = false;
                }
            }
        }
        if (playersData) {
            mNextCommand = COMMAND_NEW_DEAL;
            mCommand = COMMAND_NEW_DEAL;
        }

        // getNextMarketPlayer also recomputes mDeclarer from the contracts, so the declarer is
        // derived rather than loaded. States before bidding or after the game simply clear it.
        int nextMarketPlayer = NO_PLAYER;
        if (mCommand == COMMAND_NEW_DEAL || mCommand == COMMAND_DEAL || mCommand == COMMAND_DEAL_COMMUNITY || mCommand == COMMAND_GAME_OVER) {
            mDeclarer = NO_PLAYER;
        } else {
            nextMarketPlayer = getNextMarketPlayer();
        }
        mTrump = mDeclarer == NO_PLAYER ? NO_SUIT : MarketView.getSuitForContract(mContracts[mDeclarer]);

        // FLAG_TAKE_FLOP is only valid while MARKET is paused for the kitty. A saved TAKE_FLOP
        // state with the flag is turned back into that paused MARKET, and run() then waits for a
        // touch or timeout before posting TAKE_FLOP.
        if (isFlag(FLAG_TAKE_FLOP) && mCommand != COMMAND_MARKET) {
            if (mCommand == COMMAND_TAKE_FLOP) {
                mNextCommand = COMMAND_MARKET;
                mCommand = COMMAND_MARKET;
            } else {
                throw new FileIsNotSavedGameException("Установленный флаг FLAG_TAKE_FLOP может быть только при команде MARKET");
            }
        }
        // A TAKE_FLOP state saved without the flag gets it here, so run() waits instead of
        // reposting the command.
        if (mCommand == COMMAND_TAKE_FLOP) {
            setFlag(FLAG_TAKE_FLOP);
        }

        if (isFlag(FLAG_CLEAR_REMEMBERED)) {
            if (mCommand != COMMAND_GAME_PASSES && mCommand != COMMAND_GAME_TRICKS && mCommand != COMMAND_GAME_MISERE
                    && (mLoadedGameVersion > PreferanceActivity.GAME_VERSION_10907 || (mCommand != COMMAND_NEW_DEAL && mCommand != COMMAND_GAME_OVER))) {
                CrashSystem.logException(new FileIsNotSavedGameException(
                        "Проигнорировано: Неверное появление флага FLAG_CLEAR_REMEMBERED на команде "
                                + commandToString(mCommand)));
            }
        }

        // A trick waiting to be cleared must have a card from every player on the table.
        if (isFlag(FLAG_CLEAR_BATTLE_FIELD)) {
            for (int i =0; i < PLAYERS; ++i) {
                if (mCardListBattle[i].cardCount() == 0) {
                    throw new FileIsNotSavedGameException(
                            "При установленном флаге FLAG_CLEAR_BATTLE_FIELD " +
                                    "не все игроки сделали свой ход");
                }
            }
        } else {
            switch (mCommand) {
                case COMMAND_NEW_DEAL:
                case COMMAND_DEAL:
                case COMMAND_DEAL_COMMUNITY:
                    // The saved data lists only the dealt cards, so the undealt remainder is
                    // shuffled before the deal continues.
                    mCardListDeck.shuffle();
                    // Rebuilds how many pairs were dealt. The dealer-shift player receives first,
                    // so each following player holds the same count or two fewer, and once one
                    // holds fewer, all later ones must too. Example with mDealShift 0 and hands
                    // 6,6,4: roundCount = 3 + 3 + 2 = 8, so deal index 8 (player 2) continues.
                    int cardCount = mCardListPlayer[mDealShift].cardCount();
                    int roundCount = cardCount / 2;
                    int kittyCardCount = 0;
                    for (int player = 1; player < PLAYERS; ++player) {
                        int nextPlayer = (mDealShift+player) % PLAYERS;
                        int nextCardCount = mCardListPlayer[nextPlayer].cardCount();
                        if (kittyCardCount == 0) {
                            if (nextCardCount < cardCount) {
                                kittyCardCount =  DEAL_COUNT;
                            }
                        }
                        if (nextCardCount + kittyCardCount != cardCount) {
                            throw new FileIsNotSavedGameException("Неверное количество розданных карт у игрока ", nextPlayer);
                        }
                        roundCount += nextCardCount / 2;
                    }
                    int kittyRoundCount = mCardListPlayer[PLAYER_COMMUNITY].cardCount();
                    // Nine pairs dealt with an empty kitty means the kitty's pair comes next. The
                    // reverse case, DEAL_COMMUNITY with the kitty already filled, resumes ordinary
                    // dealing.
                    if (mCommand == COMMAND_DEAL && roundCount == DEAL_INDEX_COMMUNITY && kittyRoundCount == 0) {
                        mNextCommand = COMMAND_DEAL_COMMUNITY;
                        mCommand = COMMAND_DEAL_COMMUNITY;
                    } else if (mCommand == COMMAND_DEAL_COMMUNITY && roundCount == DEAL_INDEX_COMMUNITY && kittyRoundCount > 0) {
                        mNextCommand = COMMAND_DEAL;
                        mCommand = COMMAND_DEAL;
                    } else if (roundCount < DEAL_INDEX_COMMUNITY && kittyRoundCount > 0 || roundCount > DEAL_INDEX_COMMUNITY && kittyRoundCount < 2 || mCommand == COMMAND_DEAL_COMMUNITY && roundCount != DEAL_INDEX_COMMUNITY) {
                        throw new FileIsNotSavedGameException("Несвоевременная раздача карт в прикуп");
                    }
                    // run() reposts the dealing command with this as arg1, which onCommandDeal
                    // reads as the deal index.
                    mCurrentPlayer = roundCount;
                    break;
                case COMMAND_MARKET:
                    // Bidding resumes at the next bidder. If bidding is over with nobody declaring
                    // and no kitty pending, the deal becomes a passes game led by the kitty.
                    mCurrentPlayer = nextMarketPlayer;
                    if (mCurrentPlayer == NO_PLAYER && !isFlag(FLAG_TAKE_FLOP)) {
                        mNextCommand = COMMAND_GAME_PASSES;
                        mCommand = COMMAND_GAME_PASSES;
                        mCurrentPlayer = PLAYER_COMMUNITY;
                    }
                    break;
                case COMMAND_DEMOLITION:
                    // A full kitty means both discards are made, so only the final contract is
                    // missing.
                    if (mCardListPlayer[PLAYER_COMMUNITY].isFull()) {
                        mNextCommand = COMMAND_GAME_ORDER;
                        mCommand = COMMAND_GAME_ORDER;
                    }
                    mCurrentPlayer = mDeclarer;
                    break;
                case COMMAND_GAME_ORDER:
                    // setContract empties the kitty once the final contract is ordered. An empty
                    // kitty therefore means the order was made, and afterGameOrder(false) sets the
                    // next state without posting.
                    if (mCardListPlayer[PLAYER_COMMUNITY].cardCount() == 0) {
                        afterGameOrder(false);
                        mCommand = mNextCommand;
                    }
                    mCurrentPlayer = mDeclarer;
                    break;
                case COMMAND_PASS_WHIST: {
                    if (mDeclarer < 0 || mDeclarer > 2) {
                        final String message = "При опросе пас/вист отсутствует играющий";
                        throw new FileIsNotSavedGameException(message);
                    }
                    int contract = mContracts[mDeclarer];
                    if (contract <= PASS || contract >= RETURN_FLOP) {
                        final String message = "При опросе пас/вист играющим назначен неверный контракт";
                        throw new FileIsNotSavedGameException(message);
                    }
                    if (contract >= TRICKS_TEN && mGame10 == PREF_GAME_10_CHECK) {
                        final String message = "При игре 10 взяток и включенной опции \"10-я проверяется\" опрос пас/вист неуместен";
                        throw new FileIsNotSavedGameException(message);
                    }
                    // Walks both defenders in turn order. The first unanswered one becomes
                    // current, and loading stops here with the load flag set and the question
                    // still open.
                    mCurrentPlayer = getNextPlayer(mDeclarer);
                    final int passCount = 2;
                    int whistCount = 0;
                    for (int i = 0; i < passCount; ++i) {
                        int passWhist = mPassWhist[mCurrentPlayer];
                        if (passWhist == NO_VALUE) {
                            setFlag(FLAG_LOADED_GAME);
                            return;
                        } else if (passWhist == WHIST) {
                            whistCount++;
                        } else if (passWhist != PASS) {
                            throw new FileIsNotSavedGameException("Неверное значение пас/вист для игрока ", mCurrentPlayer);
                        }
                        mCurrentPlayer = getNextPlayer(mCurrentPlayer);
                    }
                    mCurrentPlayer = getNextPlayer(mDeclarer);
                    // With the 6-7 return rule, a contract below eight with no whists asks the
                    // first defender again, so the game stays in PASS_WHIST. In every other case
                    // the answers are complete and afterPassWhist(false) advances the state.
                    if (contract >= TRICKS_EIGHT || mWhistReturn != PREF_WHIST_RETURN_67 || whistCount > 0) {
                        afterPassWhist(false);
                        mCommand = mNextCommand;
                    }
                    break;
                }
                case COMMAND_DARK_LIGHT: {
                    final int passCount = 2;
                    int player = getNextPlayer(mDeclarer);
                    int whistCount = 0;
                    for (int i = 0; i < passCount; ++i) {
                        int passWhist = mPassWhist[player];
                        if (passWhist == PASS || passWhist == WHIST) {
                            // PASS and WHIST are 0 and 1, so the sum counts whisters. Exactly one
                            // must have whisted, and that defender becomes the current player who
                            // chooses dark or light.
                            whistCount += passWhist;
                            if (passWhist == WHIST) {
                                mCurrentPlayer = player;
                            }
                        } else {
                            final String message = "При опросе в темную/светлую имеется игрок, который еще не сказал пас/вист";
                            throw new FileIsNotSavedGameException(message);
                        }
                        player = getNextPlayer(player);
                    }
                    if (whistCount != WHIST) {
                        final String message = "При опросе в темную/светлую должен один перед этим пасануть, а другой вистануть";
                        throw new FileIsNotSavedGameException(message);
                    }
                    break;
                }
                case COMMAND_GAME_PASSES:
                case COMMAND_GAME_TRICKS:
                case COMMAND_GAME_MISERE: {
                    int battlePlayer;
                    int playerHandCount = 0;
                    boolean onBattleField = false;
                    boolean communityMove = false;
                    // While the kitty still leads passes tricks, each player holds 8 more cards
                    // than the kitty. Example: kitty holding 1 means the players hold 9 each, and
                    // the check then covers all three players after the kitty.
                    if (mCommand == COMMAND_GAME_PASSES) {
                        playerHandCount = mCardListPlayer[PLAYER_COMMUNITY].cardCount();
                        onBattleField = mCardListBattle[PLAYER_COMMUNITY].cardCount() > 0;
                        if (onBattleField || playerHandCount > 0) {
                            playerHandCount += 8;
                            mCurrentPlayer = PLAYER_COMMUNITY;
                            communityMove = true;
                        }
                    }
                    if (communityMove) {
                        battlePlayer = mFirstPlayer;
                    } else {
                        battlePlayer = mFirstPlayer;
                        playerHandCount = mCardListPlayer[battlePlayer].cardCount();
                        onBattleField = mCardListBattle[battlePlayer].cardCount() > 0;
                        mCurrentPlayer = battlePlayer;
                        battlePlayer = getNextPlayer(mCurrentPlayer);
                    }
                    for (int i = 0; i < (communityMove ? 1 : 0) + PLAYERS - 1; ++i) {
                        int hands = mCardListPlayer[battlePlayer].cardCount();
                        boolean battle = mCardListBattle[battlePlayer].cardCount() > 0;
                        // Going round from the leader, players who already played must hold the
                        // expected count and have a table card. The first player without a table
                        // card is the current one, and everyone after must hold one card more and
                        // have none on the table.
                        if (onBattleField && !battle) {
                            mCurrentPlayer = battlePlayer;
                            ++playerHandCount;
                            onBattleField = false;
                        }
                        if (hands != playerHandCount || battle != onBattleField) {
                            throw new FileIsNotSavedGameException("Неверное количество карт на руках разных игроков");
                        }
                        battlePlayer = getNextPlayer(battlePlayer);
                    }
                    if (mCommand == COMMAND_GAME_TRICKS) {
                        for (int i = 0; i < PLAYERS; ++i) {
                            // In a trick game each defender must have answered pass or whist, and
                            // an open-handed (light) defender must be the one who passed.
                            if (i != mDeclarer && mPassWhist[i] == NO_VALUE || mLightPlayer > NO_PLAYER && mLightPlayer < PLAYERS && mPassWhist[mLightPlayer] != PASS) {
                                throw new FileIsNotSavedGameException("Неверное значение пас/вист игрока ", i);
                            }
                        }
                    }
                    // No table cards and empty hands mean the last trick was cleared, so the game
                    // resumes at the remembered-hands display.
                    if (!onBattleField && playerHandCount == 0) {
                        setFlag(FLAG_CLEAR_REMEMBERED);
                    }
                    break;
                }
            }
        }
        setFlag(FLAG_LOADED_GAME);
    }

    /**
     * Unknown ids, including the per-player ones asked for without an index, give NO_VALUE.
     */
    public int getVariable(int varId) {
        switch (varId) {
            case VAR_PASSES_BEFORE_RINGS: return mPassesBeforeRings;
            case VAR_DEAL_SHIFT: return mDealShift;
            case VAR_FIRST_PLAYER: return mFirstPlayer;
            case VAR_LIGHT_PLAYER: return mLightPlayer;
            case VAR_CURRENT_PASS: return mCurrentPass;
            case VAR_CURRENT_PASS_PRICE: return mCurrentPassPrice;
            case VAR_COMMAND: return mCommand;
            case VAR_GAME_FLAG: return mGameFlags;
            case VAR_PASSES_PROGRESS: return mPassesProgress;
            case VAR_MISERE_MODE: return mMisereMode;
            case VAR_LIGHT_GAME_MODE: return mLightGameMode;
            case VAR_PASSES_EXIT: return mPassesExit;
            case VAR_PASSES_TRANSITION: return mPassesTransition;
            case VAR_AUTO_COMPLETE_TIMEOUT: return mAutoCompleteTimeout;
            case VAR_WHIST_TYPE: return mWhistType;
            case VAR_WHIST_RETURN: return mWhistReturn;
            case VAR_WHIST_RESPONSIBILITY: return mWhistResponsibility;
            case VAR_GAME_6_SPADES: return mGame6Spades;
            case VAR_GAME_10: return mGame10;
        }
        return NO_VALUE;
    }

    public int getVariable(int varId, int index) {
        // An index outside 0..2 falls back to the scalar lookup, which gives NO_VALUE for
        // per-player ids.
        if (index >= 0 && index < PLAYERS) {
            switch (varId) {
                case VAR_PLAYER_CONTRACT: return mContracts[index];
                case VAR_PASS_WHIST: return mPassWhist[index];
                case VAR_PLAYER_TRICK_COUNT: return mPlayerTrickCount[index];
            }
        }
        return getVariable(varId);
    }

    private void wrongOperationAtThisTime(int varId) {
        throw new RuntimeException("Неверная операция (" + varId + ") или недопустима в данный момент!");
    }

    public boolean setVariable(int varId, int value) {
        boolean result = true;
        // Only allowed while FLAG_GAME_INITING is set, which CommandHandler does just while the
        // outer handler handles INIT or LOAD_GAME. At any other time this throws.
        if (!isFlag(FLAG_GAME_INITING)) {
            wrongOperationAtThisTime(varId);
        }
        switch (varId) {
            case VAR_PASSES_BEFORE_RINGS: mPassesBeforeRings = value; break;
            case VAR_DEAL_SHIFT: mDealShift = value; break;
            case VAR_FIRST_PLAYER: mFirstPlayer = value; break;
            case VAR_LIGHT_PLAYER: mLightPlayer = value; break;
            case VAR_CURRENT_PASS: mCurrentPass = value; break;
            case VAR_CURRENT_PASS_PRICE: mCurrentPassPrice = value; break;
            // Both fields are set, so the loaded command survives CommandHandler's copy of
            // mNextCommand into mCommand.
            case VAR_COMMAND: mNextCommand = value; mCommand = value; break;
            // Only the three pause flags are replaced. FLAG_GAME_INITING and FLAG_LOADED_GAME keep
            // their current bits.
            case VAR_GAME_FLAG: setFlag(FLAG_CLEAR_BATTLE_FIELD | FLAG_CLEAR_REMEMBERED | FLAG_TAKE_FLOP, value); break;
            case VAR_PASSES_PROGRESS: mPassesProgress = value; break;
            case VAR_PASSES_TRANSITION: mPassesTransition = value; break;
            case VAR_PASSES_EXIT: mPassesExit = value; break;
            case VAR_WHIST_TYPE: mWhistType = value; break;
            case VAR_WHIST_RETURN: mWhistReturn = value; break;
            case VAR_WHIST_RESPONSIBILITY: mWhistResponsibility = value; break;
            case VAR_GAME_6_SPADES: mGame6Spades = value; break;
            case VAR_GAME_10: mGame10 = value; break;
            default: wrongOperationAtThisTime(varId); result = false;
        }
        return result;
    }

    public boolean setVariable(int varId, int index, int value) {
        if (index < 0 || index >= PLAYERS || !isFlag(FLAG_GAME_INITING)) {
            wrongOperationAtThisTime(varId);
        }
        // Only the trick count is stored per player here, and it also fires
        // MESSAGE_PLAYER_TRICK_CHANGED. Other ids are passed on without the index.
        switch (varId) {
            case VAR_PLAYER_TRICK_COUNT:
                setPlayerTrickCountEvent(index, value);
                break;
            default: return setVariable(varId, value);
        }
        return true;
    }

    public boolean updateVariable(int varId, int value) {
        // These three settings can change at any time, for example from a settings screen. Every
        // other id goes through setVariable and its loading-time check.
        switch (varId) {
            case VAR_LIGHT_GAME_MODE:
                mLightGameMode = value;
                CrashSystem.logD("Set mLightGameMode=" + value);
                return true;
            case VAR_MISERE_MODE:
                mMisereMode = value;
                CrashSystem.logD("Set mMisereMode=" + value);
                return true;
            case VAR_AUTO_COMPLETE_TIMEOUT:
                mAutoCompleteTimeout = value;
                CrashSystem.logD("Set mAutoCompleteTimeout=" + value);
                return true;
        }
        return setVariable(varId, value);
    }

    private void setFirstPlayerEvent(int player) {
        mFirstPlayer = player;
        // The message is posted with no delay so the display of who leads follows the field.
        mHandler.postMessage(MESSAGE_FIRST_PLAYER_CHANGED, player, NO_VALUE, INTERVAL_IMMEDIATE);
    }

    private void setPlayerTrickCountEvent(int player, int trickCount) {
        mPlayerTrickCount[player] = trickCount;
        mHandler.postMessage(MESSAGE_PLAYER_TRICK_CHANGED, player, trickCount, INTERVAL_IMMEDIATE);
    }

    /**
     * Stores a defender's pass or whist and advances the question. During loading, or for a player
     * who is not the one being asked, the value is only stored.
     */
    public void setPassWhist(int player, int passWhist) {
        int oldPw = mPassWhist[player];
        mPassWhist[player] = passWhist;

        if (isFlag(FLAG_GAME_INITING) || player != mCurrentPlayer) {
            return;
        }

        mCurrentPlayer = getNextPlayer(mCurrentPlayer);
        // The question ends when the turn returns to the declarer, or under the 6-7 return rule
        // when the first defender changes an earlier PASS. Example: contract 6 (a seven) with both
        // passing goes back to the declarer, so afterPassWhist re-asks the first defender. A
        // second pass from him ends the question.
        if (mCurrentPlayer == mDeclarer
                || (mWhistReturn == PREF_WHIST_RETURN_67
                && mContracts[mDeclarer] < TRICKS_EIGHT && player == getNextPlayer(mDeclarer) && oldPw == PASS)) {
            afterPassWhist(true);
        }
        // If afterPassWhist did not choose a later state, the next defender is asked.
        if (mNextCommand == COMMAND_PASS_WHIST) {
            postMessage(COMMAND_PASS_WHIST, mCurrentPlayer, -1, INTERVAL_GAME);
        }
    }

    /**
     * Counts whisters among the two defenders and chooses the next state. useEasyCommand false
     * (from loading) only updates the state without posting anything.
     */
    private void afterPassWhist(boolean useEasyCommand) {
        int whistCount = 0;
        int whistPlayer = NO_INDEX;
        for (int i = 1; i < PLAYERS; ++i) {
            int p = (mDeclarer + i) % PLAYERS;
            if (mPassWhist[p] == WHIST) {
                ++whistCount;
                whistPlayer = p;
            }
        }
        if (whistCount == 0) {
            // No whists under the 6-7 return rule, with the turn back at the declarer, gives the
            // first defender one more chance. mNextCommand stays PASS_WHIST, so setPassWhist asks
            // him again.
            if (mCurrentPlayer == mDeclarer && mWhistReturn == PREF_WHIST_RETURN_67 && mContracts[mDeclarer] < TRICKS_EIGHT) {
                mCurrentPlayer = getNextPlayer(mDeclarer);
            } else {
                onGameBefore(useEasyCommand);
            }
        } else if (whistCount == 1) {
            mNextCommand = COMMAND_DARK_LIGHT;
            if (useEasyCommand) {
                postMessage(mNextCommand, whistPlayer, -1, INTERVAL_GAME);
            }
        } else {
            onGameBefore(useEasyCommand);
        }
    }

    public void setDarkLight(int player, int darkLight) {
        // Playing light opens the hand of the other defender, the one who passed. Either way the
        // card play starts next.
        if (darkLight == LIGHT) mLightPlayer = getSecondDefender(player);
        onGameBefore(true);
    }

    /**
     * This command does no engine work. The outer handler receives it after this dispatch.
     */
    private void onCommandDarkLight() {
    }


    public int getWhoPlayer() {return mWhoPlayer;}

    public void setWhoPlayer(int whoPlayer) {
        mWhoPlayer = whoPlayer;
    }

    public int getContract(int player) {
        return player >= 0 && player < mContracts.length ?
                mContracts[player] : NO_VALUE;
    }

    /**
     * Gives the lowest contract a player may bid (game false) or order (game true). The floor
     * starts at a level set by the passes exit rule, and the three contracts are then checked
     * starting with this player's own. Example with exit 6666: west, not the first bidder, after
     * me bid 6 and east passed. The floor starts at 1, and me's 6 raises it to 6 + 1 = 7.
     */
    public int getMinContract(int player, boolean game) {

        int passesLow;
        switch (mPassesExit) {
            case PREF_PASSES_EXIT_6666:
            case PREF_PASSES_EXIT_6777:
            case PREF_PASSES_EXIT_6788:
                passesLow = Math.min(mCurrentPass, mPassesExit);
                break;
            case PREF_PASSES_EXIT_6786:
                // For 6786, the floor cycles with the passes count. Example: mCurrentPass 4 gives
                // 4 % 3 = 1, so the floor is 1*5 + 1 = 6, the seven level.
                passesLow = mCurrentPass % PLAYERS;
                break;
            default:
                throw new RuntimeException("Недопустимое значение параметра выхода из распасов!");
        }
        int minContract = passesLow * BIDS_ON_TRICK_GAME + TRICKS_SIX;
        // The first bidder, or anyone ordering the final game, may match the current bid. Everyone
        // else must bid at least one code higher.
        int contractIncrement = game || player == mDealShift ? 0 : 1;

        for (int i = 0; i < PLAYERS; ++i) {
            int contract = mContracts[player];
            if (contract >= minContract && contract < TRICKS_BAD) {
                // The player's own bid (i == 0) never has to be topped. An opponent's trick bid
                // raises the floor to one above it.
                minContract = contract+(i == 0 ? 0 : contractIncrement);
            }
            if (i == 0 && contract >= MISERE && minContract < contract) {
                minContract = contract;
            }
            // Misere interplay: a misere can only top a bid below nine, and a non-flop misere a
            // bid below ten. Otherwise the floor moves past them. A standing misere or non-flop
            // misere raises the trick floor to nine or ten.
            if (i > 0 && minContract == MISERE && contract >= TRICKS_NINE
                    && contract < MISERE) {
                minContract = MISERE_NONFLOP;
            }
            if (i > 0 && minContract == MISERE_NONFLOP && contract >= TRICKS_TEN
                    && contract < MISERE) {
                minContract = TRICKS_BAD;
            }
            if (i > 0 && minContract >= MISERE && contract >= minContract) {
                minContract = contract+contractIncrement;
            }
            if (contract == MISERE && minContract < TRICKS_NINE) {
                minContract = TRICKS_NINE;
            }
            if (contract == MISERE_NONFLOP && minContract < TRICKS_TEN) {
                minContract = TRICKS_TEN;
            }
            player = getNextPlayer(player);
        }

        return minContract;
    }

    public void setContract(int player, int contract) {
        // mPlayerRootTags is indexed by player before any check, so the player must be 0..3.
        CrashSystem.logD(String.format("setContract(%S, %d)", mPlayerRootTags[player], contract));

        if (isFlag(FLAG_GAME_INITING)) {
        	mContracts[player] = contract;
            return;
        }

        // Only the player whose turn it is may bid. Other calls are logged and dropped.
        if (player != mCurrentPlayer) {
            CrashSystem.logRuntimeException("player != mCurrentPlayer: last call of setContract ignored");
            return;
        }

        // The first RETURN_FLOP request sets FLAG_TAKE_FLOP and posts TAKE_FLOP. A repeated
        // request while the flag is still set does nothing.
        if (contract == RETURN_FLOP) {
            if (!isFlag(FLAG_TAKE_FLOP)) {
                setFlag(FLAG_TAKE_FLOP);
                mNextCommand = COMMAND_TAKE_FLOP;
                postMessage(COMMAND_TAKE_FLOP, mDeclarer, -1, INTERVAL_IMMEDIATE);
            }
        } else {
            int minContract = getMinContract(player, true);
            // Only a declarer's final order below the floor is rejected. Market bids are stored as
            // given.
            if (mDeclarer == player && contract < minContract) {
                CrashSystem.logRuntimeException(String.format("Проигнорировано, setContract: неверный контракт %d при минимально допустимом %d", contract, minContract));
            } else {
                mContracts[player] = contract;
                mHandler.postMessage(MESSAGE_CONTRACT_CHANGED, player, contract, INTERVAL_IMMEDIATE);
                switch (mCommand) {
                    case COMMAND_MARKET:
                        postMarketCommand(getNextMarketPlayer(), INTERVAL_GAME);
                        break;
                    case COMMAND_GAME_ORDER:
                        int declarerContract = mContracts[mDeclarer];
                        if (declarerContract != MISERE && declarerContract != MISERE_NONFLOP) {
                            // Example: contract 8 gives 8 % 5 = 3, so the trump is
                            // MarketView.mSuits[2]. Contract 10 gives a remainder of 0, so there
                            // is no trump.
                            mTrump = mContracts[mDeclarer] % BIDS_ON_TRICK_GAME == 0 ?
                                    NO_SUIT :
                                    MarketView.mSuits[mContracts[mDeclarer] %
                                            BIDS_ON_TRICK_GAME - 1];
                            if (mTrump != NO_SUIT) {
                                for (int i = 0; i < PLAYERS; ++i) {
                                    mCardListPlayer[i].sort(mSuitsOrderDefault, mTrump);
                                    // Hands are re-sorted with the trump and remembered again, so
                                    // the end-of-deal display shows the sorted order.
                                    mCardListPlayer[i].remember();
                                }
                            }
                        } else {
                            mTrump = NO_SUIT;
                        }
                        afterGameOrder(true);
                        // The two discards leave play. dealSavedCards relies on this empty kitty
                        // to tell that the order was made.
                        mCardListPlayer[PLAYER_COMMUNITY].move(mCardListDeck, Integer.MAX_VALUE);
                }
            }
        }
    }

    /**
     * Turn order is 0 → 1 → 2 → 0; the kitty is never returned.
     */
    static int getNextPlayer(int player) {return (player+1) % PLAYERS;}

    private void afterGameOrder(boolean useEasyCommand) {
        int contract = mContracts[mDeclarer];
        // A misere has no pass/whist question, so play starts at once.
        if (contract == MISERE || contract == MISERE_NONFLOP) {
            onGameBefore(useEasyCommand);
        } else {
            mCurrentPlayer = getNextPlayer(mDeclarer);
            mNextCommand = COMMAND_PASS_WHIST;
            if (useEasyCommand) {
                postMessage(COMMAND_PASS_WHIST, mCurrentPlayer, -1, INTERVAL_GAME);
            }
        }
    }

    /**
     * Returns the next bidder, or NO_PLAYER when bidding is over. As a side effect it sets
     * mDeclarer to the winning bidder, or NO_PLAYER while bidding continues or everyone passed.
     */
    private int getNextMarketPlayer() {
        mDeclarer = NO_PLAYER;
        int player = mFirstPlayer;
        int bidCount = 0;
        int max = NO_VALUE;
        int maxPlayer = NO_PLAYER;

        for (int i = 0; i < PLAYERS; ++i) {
            // Bids are read starting from the first player. The first player with no contract has
            // not bid yet and is next.
            if (mContracts[player] == NO_VALUE) {
                return player;
            } else if (mContracts[player] != PASS) {
                ++bidCount;
                if (MarketView.compare(max, mContracts[player]) < 0) {
                    max = mContracts[player];
                    maxPlayer = player;
                }
            }
            player = getNextPlayer(player);
        }
        // Fewer than two active bids ends the auction: the single remaining bidder declares, and
        // if all passed mDeclarer stays NO_PLAYER.
        if (bidCount < 2) {
            mDeclarer = maxPlayer;
            return NO_PLAYER;
        } else {
            // The turn goes to the player after the highest bidder, skipping one who already
            // passed. Example: bids me 1, west 6, east PASS, with west ranked higher. After west
            // comes east, who passed, so me bids next.
            player = getNextPlayer(maxPlayer);
            if (mContracts[player] == PASS) {
                player = getNextPlayer(player);
            }
            return player;
        }
    }

    private void postMarketCommand(int nextPlayer, long delayMillis) {
        if (nextPlayer == NO_PLAYER) {
            if (mDeclarer == NO_PLAYER) {
                mCurrentPlayer = PLAYER_COMMUNITY;
                mNextCommand = COMMAND_GAME_PASSES;
                postMessage(COMMAND_GAME_PASSES, PLAYER_COMMUNITY, 0, INTERVAL_GAME);
            } else {
                // A declared game ends the series of passes games, so the pass counter and price
                // go back to their start.
                mCurrentPass = 0;
                mCurrentPassPrice = PREF_PASSES_START_PRICE;
                mCurrentPlayer = mDeclarer;
                // A non-flop misere skips the kitty. Any other declarer first sees the kitty face
                // up, and the SHOW_CARDS handler starts the auto-complete wait because
                // FLAG_TAKE_FLOP is set.
                if (mContracts[mDeclarer] == MISERE_NONFLOP) {
                    mNextCommand = COMMAND_GAME_ORDER;
                    postMessage(COMMAND_GAME_ORDER, NO_PLAYER, NO_VALUE, INTERVAL_GAME);
                } else {
                    setFlag(FLAG_TAKE_FLOP);
                    postMessage(MESSAGE_SHOW_CARDS, PLAYER_COMMUNITY, Card.CARD_FACE, INTERVAL_GAME);
                }
            }
        } else {
            mCurrentPlayer = nextPlayer;
            postMessage(COMMAND_MARKET, nextPlayer, NO_VALUE, delayMillis);
        }
    }

    /**
     * Counts defenders who did not pass and works out what they must take. Example: contract 3
     * gives (3-1)/5 + 6 = 6 tricks, so defenders owe 4 in total, 4 for a lone whister or 2 each
     * for two. A seven gives 2 in total, and higher bids give 1 each.
     */
    int calcDefenderParams() {
        int defenderCount = 0;
        int player = mDeclarer;
        for (int i=1; i < PLAYERS; ++i) {
            player = getNextPlayer(player);
            if (mPassWhist[player] != PASS) {
                ++defenderCount;
            }
        }
        mDeclarerBid = ((mContracts[mDeclarer] - 1) / BIDS_ON_TRICK_GAME) + MIN_TRICKS;
        // No whisters, or a checked ten-trick game, leaves the defenders no obligation.
        if (defenderCount == 0 || mDeclarerBid == MAX_TRICKS && mGame10 == PREF_GAME_10_CHECK) {
            mDefenderBids = 0;
            mDefenderBid = 0;
        } else {
            switch (mDeclarerBid) {
                case MIN_TRICKS:
                    mDefenderBids = 4;
                    mDefenderBid = mDefenderBids / defenderCount;
                    break;
                case MIN_TRICKS + 1:
                    mDefenderBids = 2;
                    mDefenderBid = mDefenderBids / defenderCount;
                    break;
                default:
                    mDefenderBids = 1; mDefenderBid = 1; break;
            }
        }
        return defenderCount;
    }

    int getSecondDefender(int player) {
        // Returns the non-declarer other than player, trying the next seat and skipping the
        // declarer. The declarer has no second defender, so passing the declarer throws.
        if (player == mDeclarer) {
            throw new RuntimeException(String.format("Declarer (%d) can't be a Defender at same time!", mDeclarer));
        }
        int secondDefender = getNextPlayer(player);
        if (secondDefender == mDeclarer) {
            secondDefender = getNextPlayer(secondDefender);
        }
        return secondDefender;
    }

    /**
     * Finds the winner of the cards on the table so far, starting from the leader and stopping at
     * the first empty slot. An empty lead gives -1. A trump beats a non-trump top card, after
     * which only a higher trump wins.
     */
    public int whoseTrick() {
        int topSuit = mCardListBattle[mFirstPlayer].getSuit(0);
        if (topSuit == NO_SUIT) return -1;
        mWhoseValue = mCardListBattle[mFirstPlayer].getCardValue(0);
        int whoseTrick = mFirstPlayer;
        for (int i = 1; i < PLAYERS; ++i) {
            int player = (mFirstPlayer + i) % PLAYERS;
            int suit = mCardListBattle[player].getSuit(0);
            if (suit == NO_SUIT) break;
            int value = mCardListBattle[player].getCardValue(0);
            if (suit == topSuit && value > mWhoseValue ||
                    suit != topSuit && suit == mTrump) {
                mWhoseValue = value;
                topSuit = suit;
                whoseTrick = player;
            }
        }
        return whoseTrick;
    }

    public int getWhoseValue() {
        return mWhoseValue;
    }

    private void setCardListEnableChanged(boolean changed) {
        for (CardList cardList : mCardListFull) {
            cardList.EnableChanged(changed);
        }
    }

    private void initCards() {
        // Resets every list for a new deal: the deck gets all 32 cards, other lists are emptied,
        // and table slots face up while hands and deck face down.
        for (int i=0; i < mCardListFull.length; ++i) {
        	CardList cardList = mCardListFull[i];
        	int cardListType = getCardListType(i);
        	// The card still on a table slot loses its bring-to-front behaviour before the slot is
        	// emptied.
        	if (cardListType == CardList.CARDLIST_TYPE_BATTLE) {
        		Card card = cardList.getCard(0);
        		if (card != null) {
        			card.mBringToFrontOnTouch = false;
        		}
        	}
            if (i == 0) {
        		cardList.assign(mCards);
        	} else {
        		cardList.clear();
        	}
            cardList.setSide(cardListType == CardList.CARDLIST_TYPE_BATTLE ? Card.CARD_FACE : Card.CARD_BACK);
        }
        clearCardsInfo();
    }

    /**
     * Wipes every per-deal value, including all flags, so nothing from the finished deal carries
     * into the next one. Change events are off while the cards are gathered.
     */
    private void collectCards() {
        setCardListEnableChanged(false);
        initCards();
        mStartSuit = NO_SUIT;
        mTrump = NO_SUIT;
        mDeclarer = NO_PLAYER;
        mLightPlayer = NO_PLAYER;
        mWhoPlayer = NO_PLAYER;
        mGameFlags = 0;
        for (int i=0; i < PLAYERS; ++i) {
            mContracts[i] = NO_VALUE;
            mPassWhist[i] = NO_VALUE;
            mPlayerTrickCount[i] = 0;
        }
        setCardListEnableChanged(true);
        mHandler.postMessage(MESSAGE_CARDS_COLLECTED, NO_INDEX, NO_INDEX, INTERVAL_IMMEDIATE);
    }

    protected void onCommandInit() {
        mCurrentPass = 0;
        mCurrentPassPrice = PREF_PASSES_START_PRICE;
        // The random dealer is advanced once more by clearRemembered because mCurrentPass is 0, so
        // play starts one seat after this draw.
        mDealShift = (new Random()).nextInt(PLAYERS);
        // clearRemembered collects the cards, shuffles and posts NEW_DEAL (or GAME_OVER), starting
        // the first deal.
        clearRemembered();
    }

    public void clearGame(boolean immediate) {
        mCommand = COMMAND_INIT;
        if (immediate) {
            // With immediate false only the state is reset; the cards stay where they are until
            // the next collectCards.
            collectCards();
        }
        mGameOver = false;
    }

    boolean getGameOver() {
        return mGameOver;
    }

    private void startAutoCompleteTimeout() {
        // A timeout of 0 or less turns auto-completion off, so the game waits for a touch. Ticks
        // start one second later in onCommandDefault.
        if (mAutoCompleteTimeout > 0) {
            mUptimeMillis = SystemClock.uptimeMillis() + mAutoCompleteTimeout;
            mHandler.postMessage(MESSAGE_AUTO_COMPLETE_SET_TIMEOUT, NO_INDEX, NO_INDEX, INTERVAL_1SECOND);
        }
    }

    private void setFlag(int flag) {
        // Only bits that were not already set are logged.
        CommandHandler.logFlag(this, true, ~mGameFlags & flag);
        mGameFlags |= flag;
    }

    // Replaces the bits selected by mask with the given flags
    private void setFlag(int mask, int flags) {
        // Logs bits of the mask that are cleared and bits that become set, then replaces the
        // masked bits.
        CommandHandler.logFlag(this, false, mGameFlags & ~flags & mask);
        CommandHandler.logFlag(this, true, ~mGameFlags & flags & mask);
        mGameFlags = ~mask & mGameFlags | flags;
    }

    private void setFlag(int flag, boolean set) {
        if (set) {
            setFlag(flag);
        } else {
            resetFlag(flag);
        }
    }

    private void resetFlag(int flag) {
        CommandHandler.logFlag(this, false, mGameFlags & flag);
        mGameFlags &= ~flag;
    }

    boolean isFlag(int flag) {
        return (flag & mGameFlags) != 0;
    }

    boolean getFlagForCommand(int[] commands) {
        for (int command : commands) {
            if (command == mCommand) {
                return true;
            }
        }
        return false;
    }

    public void setOnNewDealListener(OnNewDealListener listener) {
        wrOnNewDealListener = new WeakReference<OnNewDealListener>(listener);
    }

    private void incCurrentPassPrice() {
        // Example for 1233: 1 → 2 → 3 → 3. For 1244: 1 → 2 → 4 → 4. 1111 keeps the start price.
        switch (mPassesProgress) {
            case PREF_PASSES_PROGRESS_1111:
                mCurrentPassPrice = PREF_PASSES_START_PRICE;
                break;
            case PREF_PASSES_PROGRESS_1222:
                if (mCurrentPassPrice < 2) ++mCurrentPassPrice;
                break;
            case PREF_PASSES_PROGRESS_1233:
                if (mCurrentPassPrice < 3) ++mCurrentPassPrice;
                break;
            case PREF_PASSES_PROGRESS_1234:
                ++mCurrentPassPrice;
                break;
            case PREF_PASSES_PROGRESS_1244:
                if (mCurrentPassPrice < 4) mCurrentPassPrice *= 2;
                break;
            case PREF_PASSES_PROGRESS_1248:
                mCurrentPassPrice *= 2;
                break;
        }
    }

    void clearCardsInfo() {
        for (int i = 0; i <= PLAYER_COMMUNITY; ++i) {
            CardList cardList = mCardListPlayer[i];
            if (cardList != null) {
                // Clears the per-hand info on hands and kitty; onCommandGameOrder and
                // onCommandGameOver call this between deal phases.
                cardList.mCardsInfo = null;
            }
        }
    }

    public BulletView getBulletView() {
        return mHandler.getBulletView();
    }

    // Bullet columns: 0..2 whists against a player, 3 mountain, 4 bullet
    private void writeToBullet(int player, int target, int value) {
        BulletView bulletView = getBulletView();
        if (bulletView == null) {
            return;
        }
        int bullet = bulletView.getBullet();
        int overflow = Math.max(0, bulletView.getValue(target, BulletView.PLAYER_BULLET) + value - bullet);
        int written = value - overflow;
        if (written > 0) {
            bulletView.addValue(target, BulletView.PLAYER_BULLET, written);
            if (target != player) {
                bulletView.addValue(player, target, written * 10);
            }
        }
        // Overflow goes to the other unfinished player with the highest bullet. Ties go to the
        // lower mountain, and an exact tie splits half of it. If nobody can take it, it is taken
        // off the player's mountain and the game ends.
        if (overflow > 0) {
            int bestPlayer = NO_PLAYER;
            int bestValue = NO_VALUE;
            for (int p = 0; p < PLAYERS; ++p) {
                if (p != player) {
                    int bulletValue = bulletView.getValue(p, BulletView.PLAYER_BULLET);
                    if (bulletValue > bestValue && bulletValue < bullet) {
                        bestPlayer = p;
                        bestValue = bulletValue;
                    } else if (bulletValue == bestValue) {
                        int mountain = bulletView.getValue(p, BulletView.PLAYER_MOUNTAIN);
                        int bestMountain = bulletView.getValue(bestPlayer, BulletView.PLAYER_MOUNTAIN);
                        if (mountain < bestMountain) {
                            bestPlayer = p;
                        } else if (mountain == bestMountain) {
                            int half = overflow / 2;
                            if (bulletValue + half < bullet) {
                                overflow -= half;
                                writeToBullet(player, p, half);
                            }
                        }
                    }
                }
            }
            if (bestPlayer != NO_PLAYER) {
                writeToBullet(player, bestPlayer, overflow);
            } else {
                bulletView.addValue(player, BulletView.PLAYER_MOUNTAIN, -overflow);
                mGameOver = true;
            }
        }
        // After writing to one's own bullet, the game ends when every bullet has reached the
        // bullet size.
        if (player == target && !mGameOver) {
            for (int p = 0; p < PLAYERS; ++p) {
                if (bulletView.getValue(p, BulletView.PLAYER_BULLET) < bullet) {
                    return;
                }
            }
            mGameOver = true;
        }
    }

    private void calcResult() {
        BulletView bulletView = getBulletView();
        if (bulletView == null) {
            return;
        }
        bulletView.setLastFlagDefault(true);
        bulletView.clearLastFlag();
        switch (mCommand) {
            // Each trick taken in passes costs the current price on the mountain. A player with no
            // tricks writes the price to his own bullet instead.
            case COMMAND_GAME_PASSES: {
                for (int player = 0; player < PLAYERS; ++player) {
                    int penalty = mPlayerTrickCount[player] * mCurrentPassPrice;
                    if (penalty > 0) {
                        bulletView.addValue(player, BulletView.PLAYER_MOUNTAIN, penalty);
                    } else {
                        writeToBullet(player, player, mCurrentPassPrice);
                    }
                }
                // During the compulsory rounds (three deals per ring) the price grows every third
                // passes game. After them the ring count and price reset. With no rings left the
                // price grows after every passes game.
                if (mCurrentPass <= mPassesBeforeRings * 3 - 1) {
                    if (mCurrentPass % 3 == 0) {
                        incCurrentPassPrice();
                    }
                } else if (mPassesBeforeRings > 0) {
                    mPassesBeforeRings = 0;
                    mCurrentPass = 0;
                    mCurrentPassPrice = PREF_PASSES_START_PRICE;
                } else {
                    incCurrentPassPrice();
                }
                break;
            }
            case COMMAND_GAME_TRICKS: {
                if (mContracts[mDeclarer] >= RETURN_FLOP) {
                    throw new RuntimeException(String.format("Bad contract (%d)", mContracts[mDeclarer]));
                }
                // The trick price is 2 for a six, 4 for a seven, 6 for an eight, 8 for a nine and
                // 10 for a ten.
                int price = mDeclarerBid * 2 - 10;
                int declarerTricks = mPlayerTrickCount[mDeclarer];
                boolean isCheckGame10 = isCheckGame10();
                // With no whisters nobody played the deal out, so the declarer is scored as having
                // made the bid.
                if (declarerTricks == 0 && mDefenderBid == 0 && !isCheckGame10) {
                    declarerTricks = mDeclarerBid;
                }
                for (int player = 0; player < PLAYERS; ++player) {
                    int column = mDeclarer;
                    int tricks;
                    int amount;
                    if (player == mDeclarer) {
                        if (declarerTricks >= mDeclarerBid) {
                            writeToBullet(player, player, price);
                            continue;
                        }
                        // Each trick short goes on the declarer's mountain. Example: a seven
                        // (price 4) taking 6 tricks costs 4.
                        tricks = mDeclarerBid - declarerTricks;
                        amount = tricks * price;
                        column = BulletView.PLAYER_MOUNTAIN;
                    } else if (declarerTricks < mDeclarerBid) {
                        // A whister scores his own tricks plus the declarer's undertricks as
                        // whists. Example: 3 tricks against a failed seven gives (3 + 1) * 4 = 16.
                        // In the gentleman variant with one passer, both defenders' tricks are
                        // pooled and each scores half.
                        tricks = mPlayerTrickCount[player] + mDeclarerBid - declarerTricks;
                        int secondDefender = getSecondDefender(player);
                        if (mWhistType == PREF_WHIST_TYPE_GENTLEMAN
                                && (mPassWhist[player] == PASS || mPassWhist[secondDefender] == PASS)) {
                            tricks = tricks + mPlayerTrickCount[secondDefender] + mDeclarerBid - declarerTricks;
                            amount = tricks * price / 2;
                        } else {
                            amount = tricks * price;
                        }
                    } else if (mPassWhist[player] != PASS && (mContracts[mDeclarer] < TRICKS_TEN || mGame10 != PREF_GAME_10_CHECK)) {
                        // A whister who fell short owes the missing tricks on his mountain.
                        // Example: a six with two whisters (2 each) where the declarer took 8: the
                        // defenders owe 4 - 2 = 2, so a whister with 0 tricks gets min(2, 2) * 2 =
                        // 4.
                        int shortage = Math.min(mDefenderBids - (MAX_TRICKS - declarerTricks), mDefenderBid - mPlayerTrickCount[player]);
                        if (shortage > 0 && (mContracts[mDeclarer] < TRICKS_EIGHT || mWhistResponsibility == PREF_WHIST_RESPONSIBILITY_BOTH
                                || getNextPlayer(player) == mDeclarer
                                || mPassWhist[getSecondDefender(player)] == PASS)) {
                            bulletView.addValue(player, BulletView.PLAYER_MOUNTAIN, shortage * price);
                        }
                        tricks = mPlayerTrickCount[player];
                        amount = tricks * price;
                    } else {
                        tricks = 0;
                        amount = 0;
                    }
                    // In a checked ten only the declarer and mountain entries are recorded, so
                    // defenders write no whists.
                    if (tricks > 0 && (!isCheckGame10 || player == mDeclarer || column >= BulletView.PLAYER_MOUNTAIN)) {
                        bulletView.addValue(player, column, amount);
                    }
                }
                break;
            }
            case COMMAND_GAME_MISERE: {
                int tricks = mPlayerTrickCount[mDeclarer];
                // A clean misere writes 10 to the declarer's bullet; each trick taken costs 10 on
                // the mountain.
                if (tricks == 0) {
                    writeToBullet(mDeclarer, mDeclarer, 10);
                } else {
                    bulletView.addValue(mDeclarer, BulletView.PLAYER_MOUNTAIN, tricks * 10);
                }
                break;
            }
        }
        bulletView.calcResult(true);
        // The remembered hands are shown after scoring and lead into the next deal.
        postMessage(MESSAGE_SHOW_REMEMBERED, NO_VALUE, NO_VALUE, INTERVAL_GAME);
    }

    public static abstract interface OnNewDealListener {
        public abstract boolean onNewDealWait();
    }

    protected void onCommandMarket(int player) {
        checkPlayer(player);
        int cardCount = mCardListPlayer[player].cardCount();
        // A bidder must hold exactly ten cards. Any other count throws and is logged.
        if (cardCount != 10) {
            String message = String.format("There is an incorrect number (%d) of cards on hand to order this game!", cardCount);
            CrashSystem.logD("Access to mCardListPlayer (" + CrashSystem.getObjectId(mCardListPlayer)
                    + ") raises a custom exception: " + message);
            throw new RuntimeException(message);
        }
        // A player who already passed cannot bid again, so the auction moves on.
        if (mContracts[player] == PASS) {
            CrashSystem.logRuntimeException(String.format("Проигнорировано: Выполнилась команда COMMAND_MARKET для игрока %S, который ранее уже пасовал!",
                    mPlayerRootTags[player]));
            postMarketCommand(getNextMarketPlayer(), INTERVAL_IMMEDIATE);
        } else if (player != PLAYER_ME) {
            setContract(player, getMarketContract(player, false));
        }
    }

    private void onCommandGamePasses(int player, int passCount) {
        CardList cardList = mCardListPlayer[player];
        // NO_INDEX asks for a card. A computer returns a hand index, the kitty always plays its
        // first card (index 0), and the human's touch is limited to the lead suit when he holds
        // it.
        if (passCount == NO_INDEX) {
            if (player != PLAYER_ME) {
                int card = player != PLAYER_COMMUNITY ?
                        getCardOnPasses(player) : 0;
                postMessage(mCommand, player, card, INTERVAL_GAME);
            } else {
                if (!cardList.setTouchSensitive(mStartSuit, true)) {
                    cardList.setTouchSensitive(NO_SUIT, true);
                }
            }
        } else {
            if (player == PLAYER_ME) {
                cardList.setTouchSensitive(NO_SUIT, false);
            }
            cardList.move(mCardListBattle[player], passCount, 1);
            if (mStartSuit == NO_SUIT && mCardListBattle[player].cardCount() > 0) {
                mStartSuit = mCardListBattle[player].getSuit(0);
            }
            if (player == PLAYER_COMMUNITY) {
                // Leading the first of the two kitty cards counts one passes game, and after the
                // kitty the dealer-shift player plays.
                if (cardList.cardCount() == 1) ++mCurrentPass;
                mCurrentPlayer = mDealShift;
            } else {
                mCurrentPlayer = getNextPlayer(player);
                // When play returns to the leader the trick is complete, and the game pauses until
                // a touch or timeout clears the table.
                if (mCurrentPlayer == mFirstPlayer) {
                    setFlag(FLAG_CLEAR_BATTLE_FIELD);
                    startAutoCompleteTimeout();
                    return;
                }
            }
            postMessage(mCommand, mCurrentPlayer, -1, INTERVAL_IMMEDIATE);
        }
    }

    /**
     * Chooses trick play or misere play from the declarer's contract and gives the lead to
     * mFirstPlayer. Posting happens only when useEasyCommand is true.
     */
    private void onGameBefore(boolean useEasyCommand) {
        int contract = mContracts[mDeclarer];
        if (contract == MISERE || contract == MISERE_NONFLOP) {
            mNextCommand = COMMAND_GAME_MISERE;
        } else {
            mNextCommand = COMMAND_GAME_TRICKS;
        }
        mCurrentPlayer = mFirstPlayer;
        if (useEasyCommand) {
            postMessage(mNextCommand, mCurrentPlayer, -1, INTERVAL_IMMEDIATE);
        }
    }

    private boolean isCheckGame10() {
        return mCommand == COMMAND_GAME_TRICKS && mContracts[mDeclarer] >= TRICKS_TEN && mGame10 == PREF_GAME_10_CHECK;
    }

    private void checkShowCards(int player) {
        boolean isCheckGame10 = isCheckGame10();
        // In open games (misere or light) the defenders' hands are turned face up, unless the
        // declarer is leading the first trick with a full hand. In a checked ten, all three hands,
        // the declarer's included, are turned face up.
        if ((player != mDeclarer || player != mFirstPlayer || mCardListPlayer[player].cardCount() < 10)
                && (mCommand == COMMAND_GAME_MISERE || mLightPlayer != NO_PLAYER) || isCheckGame10) {
            for (int i=0; i < PLAYERS; ++i) {
                if (i != mDeclarer || isCheckGame10) {
                    if (mCardListPlayer[i].getSide() != Card.CARD_FACE) {
                        postMessage(MESSAGE_SHOW_CARDS, i, Card.CARD_FACE, player == PLAYER_ME ? INTERVAL_GAME : INTERVAL_IMMEDIATE);
                    }
                }
            }
        }
    }

    private void onCommandGameTricks(int player, int cardForce) {
        // At the first lead of a trick game with no whisters the deal is scored at once and not
        // played out.
        if (mCommand == COMMAND_GAME_TRICKS && player == mFirstPlayer && mCardListPlayer[player].cardCount() == 10 && calcDefenderParams() == 0) {
            calcResult();
            return;
        }
        boolean isCheckGame10 = isCheckGame10();
        // In query modes the engine first asks who plays the defenders' cards, and remembers the
        // answer in mWhoPlayer.
        if (mCommand == COMMAND_GAME_TRICKS && mLightGameMode == PREF_LIGHT_GAME_MODE_QUERY && (mLightPlayer != NO_PLAYER || isCheckGame10)
                || mCommand == COMMAND_GAME_MISERE && mMisereMode == PREF_MISERE_MODE_QUERY) {
            if (mDeclarer != PLAYER_ME && player != mDeclarer && mWhoPlayer == NO_PLAYER) {
                mCurrentPlayer = player;
                postMessage(MESSAGE_WHO_QUERY, player, -1, INTERVAL_IMMEDIATE);
                return;
            }
        }
        checkShowCards(player);
        CardList cardList = mCardListPlayer[player];
        if (cardForce == NO_INDEX) {
            boolean touches;
            boolean humanMove;
            if (mDeclarer == PLAYER_ME && player == PLAYER_ME) {
                humanMove = true;
            } else if (mDeclarer == PLAYER_ME || mDeclarer == player) {
                humanMove = false;
            } else if (mCommand == COMMAND_GAME_TRICKS) {
                // In a light game the human plays the defenders' cards when WHISTER and he is not
                // the open one, always for HUMAN, only his own for HIMSELF, or when he answered
                // the query for QUERY.
                humanMove = mLightPlayer == NO_PLAYER && player == PLAYER_ME
                        || mLightPlayer != NO_PLAYER && (mLightGameMode == PREF_LIGHT_GAME_MODE_WHISTER && mLightPlayer != PLAYER_ME
                        || mLightGameMode == PREF_LIGHT_GAME_MODE_HUMAN
                        || mLightGameMode == PREF_LIGHT_GAME_MODE_HIMSELF && player == PLAYER_ME
                        || mLightGameMode == PREF_LIGHT_GAME_MODE_QUERY && mWhoPlayer == PLAYER_ME);
            } else {
                humanMove = mCommand == COMMAND_GAME_MISERE && (mMisereMode == PREF_MISERE_MODE_HUMAN
                        || mMisereMode == PREF_MISERE_MODE_QUERY && mWhoPlayer == PLAYER_ME);
            }
            if (!humanMove) {
                int card = mCommand == COMMAND_GAME_TRICKS
                        ? getCardOnTricks(player)
                        : getCardOnMiser(player);
                postMessage(mCommand, player, card, INTERVAL_GAME);
            } else {
                // Enforces the follow rules: lead suit if held, otherwise trump if held, otherwise
                // any card.
                if (!(touches = cardList.setTouchSensitive(mStartSuit, true)) && mStartSuit != mTrump) {
                    touches = cardList.setTouchSensitive(mTrump, true);
                }
                if (!touches) {
                    cardList.setTouchSensitive(NO_SUIT, true);
                }
            }
        } else {
            cardList.setTouchSensitive(NO_SUIT, false);
            cardList.move(mCardListBattle[player], cardForce, 1);
            if (player == mDeclarer && (mLightPlayer != NO_PLAYER || mCommand == COMMAND_GAME_MISERE)) {
                declarerChoiceNotify();
            }
            // The turn passes on, and a completed trick pauses for clearing as in passes.
            mCurrentPlayer = getNextPlayer(player);
            if (mCurrentPlayer == mFirstPlayer) {
                setFlag(FLAG_CLEAR_BATTLE_FIELD);
                startAutoCompleteTimeout();
            } else {
                if (mStartSuit == NO_SUIT && mCardListBattle[mFirstPlayer].cardCount() > 0) {
                    mStartSuit = mCardListBattle[mFirstPlayer].getSuit(0);
                }
                postMessage(mCommand, mCurrentPlayer, -1, INTERVAL_IMMEDIATE);
            }
        }
    }

    private void onCommandGameMiser(int player, int cardForce) {
        onCommandGameTricks(player, cardForce);
    }

    private void onCommandTakeFlop() {
        if (!isFlag(FLAG_TAKE_FLOP)) return;
        // The flag check and removeMessages keep a second TAKE_FLOP from a touch or timeout from
        // taking the kitty twice.
        mHandler.removeMessages(COMMAND_TAKE_FLOP);
        resetFlag(FLAG_TAKE_FLOP);
        // The declarer receives both kitty cards (12 in hand). Both lists are remembered before
        // discarding starts.
        mCardListPlayer[PLAYER_COMMUNITY].move(mCardListPlayer[mDeclarer], Integer.MAX_VALUE);
        mCardListPlayer[mDeclarer].sort(mSuitsOrderDefault, NO_SUIT);
        mCardListPlayer[mDeclarer].remember();
        mCardListPlayer[PLAYER_COMMUNITY].remember();
        mNextCommand = COMMAND_DEMOLITION;
        mCurrentPlayer = mDeclarer;
        postMessage(COMMAND_DEMOLITION, mDeclarer, NO_VALUE, mDeclarer == PLAYER_ME ? INTERVAL_IMMEDIATE : INTERVAL_GAME);
    }

    private void onCommandDemolition(int card) {
        CardList declarerCardList = mCardListPlayer[mDeclarer];
        CardList communityCardList = mCardListPlayer[PLAYER_COMMUNITY];
        if (mDeclarer == PLAYER_ME) {
            // The human's first call enables touch on the whole hand. Each chosen card then
            // arrives as a hand index through MESSAGE_CARD_MOVE, which reposts this command.
            if (card == NO_VALUE) {
                declarerCardList.setTouchSensitive(NO_SUIT, true);
                return;
            } else {
                declarerCardList.move(communityCardList, card, 1);
                communityCardList.setTouchSensitive(NO_SUIT, false);
                // Once the hand is back to ten the discarding is over and the final contract is
                // ordered.
                if (declarerCardList.cardCount() <= 10) {
                    declarerCardList.setTouchSensitive(NO_SUIT, false);
                    mNextCommand = COMMAND_GAME_ORDER;
                    postMessage(COMMAND_GAME_ORDER, NO_PLAYER, NO_VALUE, INTERVAL_GAME);
                }
            }
        } else {
            // A computer declarer discards only when holding more than ten cards, the case after
            // taking the kitty.
            if (declarerCardList.cardCount() != 10) {
                int[] demolition = new int[CARDLIST_COMMUNITY_SIZE];
                if (mContracts[mDeclarer] < MISERE) {
                    getDemolitionOnTrickGame(demolition);
                } else {
                    getDemolitionOnMiserGame(demolition);
                }
                communityCardList.setSide(Card.CARD_BACK);
                for (int force: demolition) {
                    int index = declarerCardList.indexOf(force);
                    if (index != -1) {
                        declarerCardList.move(communityCardList, index, 1);
                    } else {
                        throw new RuntimeException("Bad Card Value");
                    }
                }
            }
            mNextCommand = COMMAND_GAME_ORDER;
            postMessage(COMMAND_GAME_ORDER, NO_PLAYER, NO_VALUE, INTERVAL_GAME);
        }
        // Both lists are remembered after the discards, so the end-of-deal display shows the final
        // hand and the discarded pair.
        communityCardList.remember();
        declarerCardList.remember();
    }

    private void onCommandGameOrder() {
        clearCardsInfo();
        // A computer declarer, or a non-flop misere, orders through getMarketContract; a human
        // declarer's order is left to the outer handler.
        if (mDeclarer != PLAYER_ME || mContracts[mDeclarer] == MISERE_NONFLOP) {
            setContract(mDeclarer, getMarketContract(mDeclarer, true));
        }
    }

    private void onCommandPassWhist(int player, int mode) {
        switch (mode) {
            case NO_INDEX:
                int contract = mContracts[mDeclarer];
                // NO_INDEX reposts this command with a query mode. For a Stalingrad six, the mode
                // equals TRICKS_SIX, which has the same value as WHIST, so the repost lands in the
                // whist branch. A checked ten gives one of the ten-trick codes. Any other contract
                // gives PASS, an ordinary question.
                int queryMode = contract == TRICKS_SIX && mGame6Spades == PREF_GAME_6_SPADES_STALINGRAD ||
                        contract >= TRICKS_TEN && mGame10 == PREF_GAME_10_CHECK ? contract : PASS;

                mHandler.postMessage(mCommand, player, queryMode, INTERVAL_IMMEDIATE);
                return;
            case PASS:
                if (player != PLAYER_ME) {
                    setPassWhist(player, getPassWhist(player));
                }
                return;
            case WHIST:
            case TRICKS_TEN:
            case TRICKS_TEN + 1:
            case TRICKS_TEN + 2:
            case TRICKS_TEN + 3:
            case TRICKS_TEN + 4:
                // These cases force both defenders to whist and start play at once without asking.
                mPassWhist[player] = WHIST;
                mPassWhist[getNextPlayer(player)] = WHIST;
                onGameBefore(true);
                return;
        }
    }

    private void onWhoQuery() {
        final int secondDefender = getSecondDefender(PLAYER_ME);
        // After a query answer, the human sees the other defender's hand.
        if (mCardListPlayer[secondDefender].getSide() != Card.CARD_FACE) {
            postMessage(MESSAGE_SHOW_CARDS, secondDefender, Card.CARD_FACE, INTERVAL_GAME);
        }
    }

    private void onClearBattleField() {
        if (!isFlag(FLAG_CLEAR_BATTLE_FIELD)) return;
        mHandler.removeMessages(MESSAGE_CLEAR_BATTLE_FIELD);
        resetFlag(FLAG_CLEAR_BATTLE_FIELD);
        int battleTrickPlayer = NO_PLAYER;
        int maxValue = NO_VALUE;
        for (int i = 0; i < PLAYERS; ++i) {
            Card card = mCardListBattle[i].getCard(0);
            if (card == null) {
				CrashSystem.logD("Access to mCardListBattle (" + CrashSystem.getObjectId(mCardListBattle) + ") raises a null-pointer exception");
            } else {
            // The trick goes to the highest card of the lead suit, or to a trump when trump was
            // not led, outside passes. Setting mStartSuit to the trump makes later trumps compare
            // by value.
            int suit = card.getSuit();
            if (suit == mTrump && mStartSuit != mTrump && mCommand != COMMAND_GAME_PASSES
                    || suit == mStartSuit && card.getValue() > maxValue) {
                mStartSuit = suit;
                battleTrickPlayer = i;
                maxValue = card.getValue();
				}
            }
        }
        // While the kitty still leads passes tricks the dealer-shift player stays first. Otherwise
        // the trick winner leads next.
        setFirstPlayerEvent(
        		mCommand == COMMAND_GAME_PASSES && mCardListBattle[PLAYER_COMMUNITY].cardCount() > 0 ?
        				mDealShift :
        				battleTrickPlayer);
        // A trick won by a defender who passed counts for the whisting partner.
        if (mCommand == COMMAND_GAME_TRICKS && battleTrickPlayer != mDeclarer && mPassWhist[battleTrickPlayer] == PASS) {
            battleTrickPlayer = getSecondDefender(battleTrickPlayer);
        }
        setPlayerTrickCountEvent(battleTrickPlayer, mPlayerTrickCount[battleTrickPlayer]+1);
        mStartSuit = NO_SUIT;
        for (int i = 0; i <= PLAYER_COMMUNITY; ++i) {
            Card card = mCardListBattle[i].getCard(0);
            if (card != null || i < PLAYERS) {
                card.mBringToFrontOnTouch = false;
                mCardListBattle[i].move(mCardListDeck, Integer.MAX_VALUE);
            }
        }
        // If the leader has no cards left the deal is over and is scored.
        if (mCardListPlayer[mFirstPlayer].cardCount() > 0) {
            mCurrentPlayer = (mCommand == COMMAND_GAME_PASSES && mCardListPlayer[PLAYER_COMMUNITY].cardCount() > 0) ?
                    PLAYER_COMMUNITY : mFirstPlayer;
            mHandler.postMessage(mCommand, mCurrentPlayer, NO_VALUE, INTERVAL_IMMEDIATE);
        } else {
            calcResult();
        }
    }

    protected void onShowRemembered() {
        // Restores the hands and kitty remembered at the deal, discards and order, shows them face
        // up, and waits for FLAG_CLEAR_REMEMBERED to be cleared by a touch or timeout.
        for (CardList cardList : mCardListPlayer) {
            cardList.restore();
            cardList.setSide(Card.CARD_FACE);
        }
        setFirstPlayerEvent(mDealShift);
        setFlag(FLAG_CLEAR_REMEMBERED);
        postMessage(MESSAGE_SHOW_BULLET, NO_VALUE, NO_VALUE, INTERVAL_IMMEDIATE);
    }

    protected void onClearRemembered() {
        if (!isFlag(FLAG_CLEAR_REMEMBERED)) return;
        mHandler.removeMessages(MESSAGE_CLEAR_REMEMBERED);
        resetFlag(FLAG_CLEAR_REMEMBERED);
        clearRemembered();
    }

    private void clearRemembered() {
        collectCards();
        if (mGameOver) {
            mNextCommand = COMMAND_GAME_OVER;
        } else {
            mCardListDeck.shuffle();
            // The dealer moves on after a played game, during compulsory rings, always when
            // sliding, and every third passes game when repeating. Example: REP3TIMES with no
            // rings and mCurrentPass 4 gives 4 % 3 ≠ 0, so the same dealer deals again.
            if (mCurrentPass == 0
                    || mPassesBeforeRings > 0
                    || mPassesTransition == PREF_PASSES_TRANSIT_SLIDING
                    || mPassesTransition ==
                    PREF_PASSES_TRANSIT_REP3TIMES
                    && mCurrentPass % 3 == 0) {
                mDealShift = getNextPlayer(mDealShift);
            }
            mNextCommand = COMMAND_NEW_DEAL;
        }
        postMessage(mNextCommand, NO_INDEX, NO_INDEX, INTERVAL_GAME);
    }

    protected void onCommandGameOver() {
        clearCardsInfo();
    }

    protected void onCommandNewDeal() {
        OnNewDealListener listener = wrOnNewDealListener.get();
        // A listener returning true holds the deal. With no listener, or false, dealing starts at
        // once.
        if (!(listener == null ? false : listener.onNewDealWait())) {
            postMessage(MESSAGE_NEW_DEAL_AFTER_WAIT, NO_INDEX, NO_INDEX, INTERVAL_IMMEDIATE);
        }
    }

    protected void onCommandDealCommunity(int cardShift) {
        // The kitty's pair is dealt, and dealing resumes at the same index.
        mCardListDeck.move(mCardListPlayer[PLAYER_COMMUNITY], DEAL_COUNT);
        mNextCommand = COMMAND_DEAL;
        postMessage(COMMAND_DEAL, cardShift, NO_INDEX, INTERVAL_DEAL);
    }

    protected void onCommandDeal(int dealIndex) {
        // Called with NO_INDEX first, so only the index is advanced, to 0. Each later call gives a
        // pair to seat (mDealShift + index) % 3. Index 9 detours through the kitty, and index 15
        // ends the deal with ten cards each.
        int index = dealIndex;
        int player;
        if (index < DEAL_INDEX_LAST) {
            player = (mDealShift + index) % PLAYERS;
            ++index;
            if (dealIndex >= 0) {
                mCardListDeck.move(mCardListPlayer[player], DEAL_COUNT);
            }
        }

        if (index == DEAL_INDEX_COMMUNITY) {
            mNextCommand = COMMAND_DEAL_COMMUNITY;
            postMessage(COMMAND_DEAL_COMMUNITY, index, NO_INDEX, INTERVAL_DEAL);
        } else if (index == DEAL_INDEX_LAST) {
            setFirstPlayerEvent(mDealShift);
            for (int i = 0; i < mCardListPlayer.length; ++i) {
                if (i != PLAYER_COMMUNITY) {
                    mCardListPlayer[i].sort(mSuitsOrderDefault, NO_SUIT);
                }
                mCardListPlayer[i].remember();
            }

            mHandler.postMessage(MESSAGE_AFTER_DEAL, NO_INDEX, NO_INDEX, INTERVAL_IMMEDIATE);
            showMyCards();
            // Bidding state from the previous deal is cleared. The compulsory rings start with
            // passes led by the kitty, otherwise bidding starts at the dealer-shift player.
            mDeclarer = NO_PLAYER;
            mLightPlayer = NO_PLAYER;
            mWhoPlayer = NO_PLAYER;
            mDefenderBids = NO_INDEX;
            mDefenderBid = NO_INDEX;
            if (mPassesBeforeRings > 0) {
                mNextCommand = COMMAND_GAME_PASSES;
                mCurrentPlayer = PLAYER_COMMUNITY;
                postMessage(COMMAND_GAME_PASSES, mCurrentPlayer, 0, INTERVAL_IMMEDIATE);
            } else {
                mNextCommand = COMMAND_MARKET;
                mCurrentPlayer = mDealShift;
                postMessage(COMMAND_MARKET, mCurrentPlayer, NO_VALUE, INTERVAL_GAME);
            }
        } else if (index > DEAL_INDEX_LAST) {
            throw new RuntimeException(String.format("Bad deal index (%d)", index));
        } else {
            postMessage(COMMAND_DEAL, index, NO_INDEX, INTERVAL_DEAL);
        }
    }


    protected void onCommandDefault(int command, int argument1, int argument2) {
        switch (command) {
            case MESSAGE_NEW_DEAL_AFTER_WAIT:
                CrashSystem.logD("mDealShift=" + mDealShift);
                mNextCommand = COMMAND_DEAL;
                postMessage(COMMAND_DEAL, NO_INDEX, NO_INDEX, INTERVAL_DEAL);
                break;
            case MESSAGE_AFTER_LOAD:
                showMyCards();
                // After loading, the kitty is shown face up when it was open at save time: after
                // the deal, while it waits to be taken, or while the human discards or orders.
                if (isFlag(FLAG_CLEAR_REMEMBERED | FLAG_TAKE_FLOP) || mDeclarer == PLAYER_ME && (mCommand == COMMAND_DEMOLITION || mCommand == COMMAND_GAME_ORDER && mContracts[PLAYER_ME] != MISERE_NONFLOP)) {
                    mCardListPlayer[PLAYER_COMMUNITY].setSide(Card.CARD_FACE);
                }
                break;
            case MESSAGE_SHOW_CARDS:
                mCardListPlayer[argument1].setSide(argument2);
                if (isFlag(FLAG_TAKE_FLOP)) {
                    startAutoCompleteTimeout();
                }
                break;
            case MESSAGE_CARD_MOVE:
                // argument2 is a card value. It is looked up in the current hand, and a match
                // replays the current state with that index. Pending duplicate moves are dropped.
                int index = mCardListPlayer[mCurrentPlayer].indexOf(argument2);
                if (index != NO_INDEX) {
                    mHandler.removeMessages(MESSAGE_CARD_MOVE);
                    if (mCommand == COMMAND_GAME_PASSES
                            || mCommand == COMMAND_DEMOLITION
                            || mCommand == COMMAND_GAME_TRICKS
                            || mCommand == COMMAND_GAME_MISERE) {
                        repostCurrentCommand(index, INTERVAL_IMMEDIATE);
                    }
                }
                break;
            case MESSAGE_AUTO_COMPLETE_SET_TIMEOUT:
                mHandler.removeMessages(MESSAGE_AUTO_COMPLETE_SET_TIMEOUT);
                final long currentTime = SystemClock.uptimeMillis();
                // Ticks once a second and lands exactly on the deadline. Example: timeout 2500 ms
                // started at T ticks at T+1000 and T+2000, then at min(T+3000, T+2500) = T+2500,
                // where it finishes.
                if (currentTime >= mUptimeMillis) {
                    mHandler.postMessage(MESSAGE_AUTO_COMPLETE_FINISHED, argument1, argument2,INTERVAL_IMMEDIATE);
                    return;
                }
                long time = currentTime+INTERVAL_1SECOND;
                if (time > mUptimeMillis) time = mUptimeMillis;
                mHandler.postMessageAtTime(MESSAGE_AUTO_COMPLETE_SET_TIMEOUT, argument1, argument2, time);
                break;
            case MESSAGE_TOUCH_EVENT:
            case MESSAGE_AUTO_COMPLETE_FINISHED:
                // A touch or expired timeout ends whichever pause is active: clearing the table,
                // leaving the remembered hands, or taking the kitty.
                mHandler.removeMessages(MESSAGE_AUTO_COMPLETE_SET_TIMEOUT);
                mHandler.removeMessages(MESSAGE_AUTO_COMPLETE_FINISHED);
                if (isFlag(FLAG_CLEAR_BATTLE_FIELD)) {
                    postMessage(MESSAGE_CLEAR_BATTLE_FIELD, NO_VALUE, NO_VALUE, INTERVAL_IMMEDIATE);
                }
                if (isFlag(FLAG_CLEAR_REMEMBERED)) {
                    postMessage(MESSAGE_CLEAR_REMEMBERED, NO_VALUE, NO_VALUE, INTERVAL_GAME);
                }
                if (isFlag(FLAG_TAKE_FLOP)) {
                    mNextCommand = COMMAND_TAKE_FLOP;
                    postMessage(COMMAND_TAKE_FLOP, mDeclarer, NO_VALUE, INTERVAL_GAME);
                }
                break;
        }
    }

    private static String flagToString(int flag) {
        switch (flag) {
            case FLAG_CLEAR_BATTLE_FIELD: return "FLAG_CLEAR_BATTLE_FIELD";
            case FLAG_CLEAR_REMEMBERED: return "FLAG_CLEAR_REMEMBERED";
            case FLAG_TAKE_FLOP: return "FLAG_TAKE_FLOP";
            case FLAG_GAME_INITING: return "FLAG_GAME_INITING";
            case FLAG_LOADED_GAME: return "FLAG_LOADED_GAME";
        }
        return "";
    }

    static String commandToString(int command) {
        // Commands map to their names, messages to "MESSAGE_" plus name, and anything else to an
        // empty string.
        if (command >= COMMAND_INIT && command < mCommands.length) {
            return mCommands[command];
        } else {
            int messageShift = command - MESSAGE_FIRST;
            return messageShift >= 0 && messageShift < mMessages.length ?
                    "MESSAGE_"+mMessages[messageShift] : "";
        }

    }

    /**
     * Only command names are recognised; an unknown name gives NO_VALUE. value must not be null.
     */
    static int stringToCommand(String value) {
        int command = NO_VALUE;
        for (int i=0; i < mCommands.length; ++i) {
            if (value.equals(mCommands[i])) {
                command = i;
                break;
            }
        }
        return command;
    }

    /**
     * Sits in front of the outer GameHandler. It runs the engine's part of each message, forwards
     * the message, and then commits mNextCommand, holding both objects weakly.
     */
    private static class CommandHandler extends GameHandler {
        private final WeakReference<PrefGameLogicBase> wrGameLogic;
        private final WeakReference<GameHandler> wrNextHandler;
        private String mDebugSaveGameName;

        CommandHandler(PrefGameLogicBase gameLogic, GameHandler nextHandler) {
            wrGameLogic = new WeakReference<PrefGameLogicBase>(gameLogic);
            wrNextHandler = new WeakReference<GameHandler>(nextHandler);
        }

        BulletView getBulletView() {
            GameHandler handler = wrNextHandler.get();
            // The bullet view is only available when the outer handler implements bulletable,
            // otherwise scoring is skipped.
            return handler instanceof bulletable ? ((bulletable)handler).getBulletView() : null;
        }

    	void saveGame(String debugSaveGameName) {
            mDebugSaveGameName = debugSaveGameName;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the base handler reports it is not enabled, the message is not processed here.
            if (!isEnabledElseRepost(msg)) {
                return;
            }
            PrefGameLogicBase gameLogic = wrGameLogic.get();
            if (gameLogic == null) {
                return;
            }
            // Only commands change the game state; messages leave mCommand alone. Any dispatched
            // command ends the loaded-version context.
            if (msg.what <= COMMAND_LAST) {
                gameLogic.mCommand = msg.what;
                gameLogic.mNextCommand = msg.what;
                gameLogic.mLoadedGameVersion = NO_INDEX;
            }
            logCommand(gameLogic, msg);
            switch (msg.what) {
                case COMMAND_INIT:
                    gameLogic.onCommandInit();
                    break;
                case COMMAND_NEW_DEAL:
                    gameLogic.onCommandNewDeal();
                    break;
                case COMMAND_DEAL_COMMUNITY:
                    gameLogic.onCommandDealCommunity(msg.arg1);
                    break;
                case COMMAND_DEAL:
                    gameLogic.onCommandDeal(msg.arg1);
                    break;
                case COMMAND_MARKET:
                    gameLogic.onCommandMarket(msg.arg1);
                    break;
                case COMMAND_GAME_PASSES:
                    gameLogic.onCommandGamePasses(msg.arg1, msg.arg2);
                    break;
                case COMMAND_TAKE_FLOP:
                    gameLogic.onCommandTakeFlop();
                    break;
                case COMMAND_DEMOLITION:
                    gameLogic.onCommandDemolition(msg.arg2);
                    break;
                case COMMAND_GAME_ORDER:
                    gameLogic.onCommandGameOrder();
                    break;
                case COMMAND_PASS_WHIST:
                    gameLogic.onCommandPassWhist(msg.arg1, msg.arg2);
                    break;
                case COMMAND_DARK_LIGHT:
                    gameLogic.onCommandDarkLight();
                    break;
                case COMMAND_GAME_TRICKS:
                    gameLogic.onCommandGameTricks(msg.arg1, msg.arg2);
                    break;
                case COMMAND_GAME_MISERE:
                    gameLogic.onCommandGameMiser(msg.arg1, msg.arg2);
                    break;
                case COMMAND_GAME_OVER:
                    gameLogic.onCommandGameOver();
                    break;
                case MESSAGE_WHO_QUERY:
                    gameLogic.onWhoQuery();
                    break;
                case MESSAGE_CLEAR_BATTLE_FIELD:
                    gameLogic.onClearBattleField();
                    break;
                case MESSAGE_CLEAR_REMEMBERED:
                    gameLogic.onClearRemembered();
                    break;
                case MESSAGE_SHOW_REMEMBERED:
                    gameLogic.onShowRemembered();
                    break;
                default:
                    gameLogic.onCommandDefault(msg.what, msg.arg1, msg.arg2);
                    break;
            }
                GameHandler nextHandler = wrNextHandler.get();
                if (nextHandler != null) {
                    // setVariable works only inside this window, so the outer handler can restore
                    // or initialise variables while handling INIT or LOAD_GAME.
                    if (gameLogic.mCommand == COMMAND_INIT || msg.what == MESSAGE_LOAD_GAME) {
                        gameLogic.setFlag(FLAG_GAME_INITING);
                    }
                    nextHandler.handleMessage(msg);
                    gameLogic.resetFlag(FLAG_GAME_INITING);
                }

            // Runs after the outer handler, so it sees mCommand as the state being handled, not
            // the one that follows.
            gameLogic.mCommand = gameLogic.mNextCommand;
        }

        /**
         * Shared by every instance so the log notes when messages start coming from a different
         * logic object.
         */
        static String lastObjectId;
        private static void logCommand(PrefGameLogicBase gameLogic, Message msg) {
            checkObject(gameLogic);
            String arguments;
            if (msg.arg1 != NO_VALUE) {
                arguments = msg.arg2 != NO_VALUE ?
                        ", args: "+msg.arg1+", "+msg.arg2 : ", arg1: "+msg.arg1;
            } else if (msg.arg2 != NO_VALUE) {
                arguments = ", arg2: "+msg.arg2;
            } else {
                arguments = "";
            }
            if ((msg.what == COMMAND_DEAL || msg.what == COMMAND_DEAL_COMMUNITY) && msg.obj instanceof String) {
                arguments += ", cards: "+msg.obj;
            }
            CrashSystem.logD("command=" + msg.what + " (" + commandToString(msg.what) + ")" + arguments);
        }

        private static void checkObject(PrefGameLogicBase gameLogic) {
            String objectId = CrashSystem.getObjectId(gameLogic);
            if (!objectId.equals(lastObjectId)) {
                lastObjectId = objectId;
                CrashSystem.logD("PrefGameLogic object changed to "+lastObjectId);
            }
        }

        private static void logFlag(PrefGameLogicBase gameLogic, boolean set, int newFlags) {
            checkObject(gameLogic);
            if (newFlags != 0) {
                StringBuilder sb = new StringBuilder();
                // Walks bits 1, 2, 4, 8, 16 up to FLAG_MAX_BIT and names each one present in
                // newFlags.
                for (int i=1; i <= FLAG_MAX_BIT; i*=2) {
                    if ((newFlags & i) == i) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(PrefGameLogicBase.flagToString(i));
                    }
                }

                sb.insert(0, (set ? "set" : "reset")
                        + " flag(s)=" + newFlags + " (");
                sb.append(")");

                CrashSystem.logD(sb.toString());
            }
        }

    }
    
    /**
     * Implemented by the outer handler to give scoring access to the bullet and to save the game.
     */
    public static interface bulletable {
    	public abstract void saveGame(int storageType, String name);
    	public abstract BulletView getBulletView();
    }

}
