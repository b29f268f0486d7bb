package com.welvavik.preferance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvavik.cards.CardListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the game rests on, each set up as a saved game and played on through the table. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RulesTest {
    // Card values: suit * 8 + rank (7 .. ace); suits 0 diamonds, 1 clubs, 2 hearts, 3 spades.
    private static final int ACE_SPADES = 31, SEVEN_SPADES = 24, SEVEN_CLUBS = 8, EIGHT_CLUBS = 9,
            TEN_HEARTS = 19, KING_HEARTS = 22, ACE_HEARTS = 23, ACE_DIAMONDS = 7;
    private static final int SIX_SPADES = 1, SEVEN_SPADES_BID = 6, MISERE = 27;

    /** The last trick of a deal: each player holds one card, and the player leads his. */
    private static SavedGame lastTrick(String command, int me, int west, int east) {
        return new SavedGame(command).deal(new int[][]{{me}, {west}, {east}}, new int[0][]);
    }

    /** The last trick of six of spades that West whists and East passes: the declarer makes it. */
    private static SavedGame sixOfSpadesMadeOnTheLastTrick() {
        final SavedGame saved = lastTrick("GAME_TRICKS", ACE_SPADES, EIGHT_CLUBS, TEN_HEARTS);
        saved.contract[0] = SIX_SPADES;
        saved.contract[1] = saved.contract[2] = 0;
        saved.passWhist[1] = 1;
        saved.passWhist[2] = 0;
        saved.tricks[0] = 5;
        saved.tricks[1] = 4;
        return saved;
    }

    private static Table playLastTrick(SavedGame saved) throws Exception {
        final Table table = Table.continueGame(saved);
        Table.drag(table.hand(0).getCardView(0));
        table.waitFor(table::trickComplete);
        table.touchTable();
        table.idle(1500);
        return table;
    }

    @Test
    public void scoringOfATrickGameAMisereAndAnAllPassRound() throws Exception {
        // Six of spades made with West whisting and East passing: the declarer's bullet gets the
        // price of a six, and the whister writes his tricks at that price against the declarer.
        BulletView sheet = playLastTrick(sixOfSpadesMadeOnTheLastTrick()).game().getBulletView();
        assertEquals(2, sheet.getValue(0, BulletView.PLAYER_BULLET));
        assertEquals(8, sheet.getValue(1, 0));
        assertEquals(0, sheet.getValue(2, 0));

        // A misere that takes the last trick: ten on the declarer's mountain.
        SavedGame saved = lastTrick("GAME_MISER", SEVEN_SPADES, EIGHT_CLUBS, TEN_HEARTS);
        saved.contract[0] = MISERE;
        saved.contract[1] = saved.contract[2] = 0;
        sheet = playLastTrick(saved).game().getBulletView();
        assertEquals(10, sheet.getValue(0, BulletView.PLAYER_MOUNTAIN));
        assertEquals(0, sheet.getValue(0, BulletView.PLAYER_BULLET));

        // An all-pass round at price 2: every trick costs 2 on the mountain, and a player who took
        // none writes the price into his bullet.
        saved = lastTrick("GAME_PASSES", ACE_SPADES, EIGHT_CLUBS, TEN_HEARTS).set("current_pass_price", 2);
        saved.contract[0] = saved.contract[1] = saved.contract[2] = 0;
        saved.tricks[0] = 5;
        saved.tricks[1] = 4;
        sheet = playLastTrick(saved).game().getBulletView();
        assertEquals(12, sheet.getValue(0, BulletView.PLAYER_MOUNTAIN));
        assertEquals(8, sheet.getValue(1, BulletView.PLAYER_MOUNTAIN));
        assertEquals(0, sheet.getValue(2, BulletView.PLAYER_MOUNTAIN));
        assertEquals(2, sheet.getValue(2, BulletView.PLAYER_BULLET));
    }

    @Test
    public void aTotalShowsOneIncrementWhenNoNewTotalIsWritten() throws Exception {
        // The six of spades evens the sheet out: West and East have two in the bullet, and the
        // player's whists on West match West's on him after the deal. No result is positive.
        final SavedGame saved = sixOfSpadesMadeOnTheLastTrick();
        saved.sheet[0].put("vist_west", "8");
        saved.sheet[0].put("prev_result", "5");
        saved.sheet[1].put("bullet", "2");
        saved.sheet[2].put("bullet", "2");
        final BulletView sheet = playLastTrick(saved).game().getBulletView();
        assertEquals(8, sheet.getValue(1, 0));
        assertEquals(2, sheet.getValues(0, 0, "|").split("\\|").length);
    }

    @Test
    public void aMisereDeclarerLeadsTheLowestCardOfItsShortestSuit() throws Exception {
        // West plays misere and leads a seven and a nine of diamonds and of clubs, each suit's
        // cards from the highest down, as a hand is sorted.
        final SavedGame saved = new SavedGame("GAME_MISER").set("first_player", 1).deal(new int[][]{
                {1, 9, 17, 16}, {2, 0, 10, 8}, {27, 26, 25, 24}}, new int[0][]);
        saved.contract[1] = MISERE;
        saved.contract[0] = saved.contract[2] = 0;
        final Table table = Table.continueGame(saved);
        table.waitFor(() -> table.game().mCardListBattleView[1].cardCount() > 0);
        assertEquals(0, table.game().mCardListBattleView[1].getCardView(0).getCardValue());
    }

    @Test
    public void theMarketOffersNoContractBelowTheMinimum() throws Exception {
        // West, the first hand, bid seven of spades and East passed: the player must go higher.
        final int[] west = {0, 1, 2, 3, 4, 5, 6, ACE_DIAMONDS, 10, 11};
        final int[] east = {12, 13, 14, 15, 16, 17, 18, TEN_HEARTS, 20, 21};
        final int[] me = {SEVEN_CLUBS, EIGHT_CLUBS, KING_HEARTS, ACE_HEARTS, 24, 25, 26, 27, 28, 29};
        final SavedGame saved = new SavedGame("MARKET").set("deal_shift", 1).set("first_player", 1)
                .deal(new int[][]{me, west, east, {30, 31}}, new int[0][]);
        saved.contract[1] = SEVEN_SPADES_BID;
        saved.contract[2] = 0;
        final Table table = Table.continueGame(saved);
        table.waitFor(() -> table.orderView(MarketView.class) != null);
        final MarketView market = table.orderView(MarketView.class);
        for (int contract = 1; contract <= SEVEN_SPADES_BID; contract++)
            assertFalse("contract " + contract, Table.button(market, contract).isEnabled());
        assertTrue(Table.button(market, SEVEN_SPADES_BID + 1).isEnabled());
        assertTrue(Table.button(market, MISERE).isEnabled());
    }

    /** West led the seven of clubs and East followed; the player holds two cards. */
    private static CardListView answerToAClub(int first, int second) throws Exception {
        final SavedGame saved = new SavedGame("GAME_TRICKS").set("first_player", 1)
                .deal(new int[][]{{first, second}, {1}, {2}}, new int[][]{{}, {SEVEN_CLUBS}, {11}});
        saved.contract[0] = SIX_SPADES;
        saved.contract[1] = saved.contract[2] = 0;
        saved.passWhist[1] = saved.passWhist[2] = 1;
        final Table table = Table.continueGame(saved);
        table.waitFor(() -> table.hand(0).getCardView(0).isEnabled() || table.hand(0).getCardView(1).isEnabled());
        return table.hand(0);
    }

    @Test
    public void onlyTheCardsTheRulesAllowCanBePlayed() throws Exception {
        // The suit led first
        CardListView hand = answerToAClub(EIGHT_CLUBS, ACE_HEARTS);
        assertTrue(hand.getCardView(0).isEnabled());
        assertFalse(hand.getCardView(1).isEnabled());
        // then a trump
        hand = answerToAClub(ACE_HEARTS, SEVEN_SPADES);
        assertEquals(SEVEN_SPADES, hand.getCardView(1).getCardValue());
        assertFalse(hand.getCardView(0).isEnabled());
        assertTrue(hand.getCardView(1).isEnabled());
        // then any card.
        hand = answerToAClub(KING_HEARTS, ACE_HEARTS);
        assertTrue(hand.getCardView(0).isEnabled());
        assertTrue(hand.getCardView(1).isEnabled());
    }

    @Test
    public void theGameIsOverWhenThePoolIsFull() throws Exception {
        final SavedGame saved = sixOfSpadesMadeOnTheLastTrick().set("bullet", 10);
        saved.sheet[0].put("bullet", "8");
        saved.sheet[1].put("bullet", "10");
        saved.sheet[2].put("bullet", "10");
        final Table table = playLastTrick(saved);
        assertEquals(10, table.game().getBulletView().getValue(0, BulletView.PLAYER_BULLET));
        table.touchTable();
        table.waitFor(() -> table.orderView(EndGameMenu.class) != null);
        assertNotNull(Table.button(table.orderView(EndGameMenu.class), EndGameMenu.BTN_START_GAME));
    }
}
