/*
 * Chooses bids, discards, whist decisions and card plays in a trick-taking card game with trump,
 * misere and pass-out rounds, using the hand, table and contract fields of PrefGameLogicBase.
 * calcCardsInfo turns a hand into a CardsInfo cached on that player's CardList, with one
 * CardsOfSuit record per suit. getAssumptionTricks, getAssumptionMiser and getMiserSituation write
 * trick, garbage and miserSafeCards counts into those records. The bidding, discard and misere
 * choosers that read these counts run an estimate first. declarerChoiceNotify removes each card
 * the declarer plays from the declarer's cache and from the merged PLAYER_COMMUNITY cache, so
 * later misere estimates see only the cards still held.
 */
package com.welvavik.preferance;

import com.welvavik.cards.CardList;

import java.util.Random;

/**
 * Reads the base class's per-player lists mCardListPlayer and mCardListBattle and its game state
 * (mDeclarer, mTrump, mFirstPlayer, mStartSuit). Hand analysis lives in CardsInfo objects attached
 * to the CardList instances, so a values snapshot persists between calls while calcCardsInfo
 * rebuilds the per-suit records each time it runs.
 */
class PrefGameLogicSimple extends PrefGameLogicBase {

    // константы состояний
    private final int STATE_NOTHING = 0;
    /**
     * Walk states in getAssumptionMiser and getMiserSituation: NOTHING until the first own card is
     * met, START after it, FINISH once a missing rank has used up a spare low card, and END at the
     * next own card, where miserSafeCards is recorded.
     */
    private final int STATE_START = 1;
    private final int STATE_FINISH = 2;
    private final int STATE_END = 3;

    PrefGameLogicSimple(GameHandler handler) {
        super(handler);
    }

    // выбирает контракт игрока при торговле
    // declaring - игрок объявляет игру после взятия прикупа
    @Override
    int getMarketContract(int playerIndex, boolean declaring) {
        // Validates the index, estimates tricks, picks the longest suit and maps both through
        // MarketView to a contract. The declaring branch never returns less than minContract; the
        // bidding branch may choose a misere value, and returns 0 when an estimate under
        // TRICKS_BAD does not reach minContract.
        checkPlayer(playerIndex);

        int result = MISERE;
        int resultOnTricks, minContract;
        int tricks, minCards, suit, cardToPrik;
        int contractSuit, suitCards, force;

        // A declarer whose recorded contract is already MISERE or more keeps it unchanged.
        final int bestContract = mContracts[playerIndex];
        if (declaring && bestContract >= result)
            return bestContract;

        // getMinContract comes from the base class; both branches below compare the trick-based
        // contract with it.
        minContract = getMinContract(playerIndex, declaring);

        // getAssumptionTricks rebuilds this player's CardsInfo and fills each suit's tricks and
        // garbage; the suit loop below reads the same cached object.
        tricks = getAssumptionTricks(playerIndex);

        CardsInfo info = getCardsInfo(playerIndex);

        // самая длинная (при равенстве - самая сильная) масть
        contractSuit = -1;
        // contractSuit stays -1 only when every suit is empty.
        suitCards = 0;
        force = 0;
        // Ties in length go to the higher force sum, and on equal length and force the lower suit
        // index stays. Example: two four-card suits with forces 20 and 25 pick the second.
        for (suit = 0; suit<mSuits.length; ++suit) {
            CardsOfSuit cinfo = info.get(suit, false);
            if (cinfo == null)
                continue;
            int len = cinfo.length;
            if (len > suitCards || len == suitCards && cinfo.force > force) {
                suitCards = len;
                force = cinfo.force;
                contractSuit = suit;
            }
        }

        // добавить 1 взятку, если не объявлена игра
        if ( (! declaring) && (tricks < 8) )
            ++tricks;

        // получим минимальный расклад на взятках по игроку
        resultOnTricks = MarketView.getContractOnTricks(tricks, contractSuit);

        // When declaring, the estimate is only accepted if it reaches the minimum allowed
        // contract.
        if (declaring)
        {
            // A short estimate is replaced by a contract built from minContract: tricks becomes
            // minContract's position inside its level (remainder by BIDS_ON_TRICK_GAME) and
            // minCards the matching base. Example: minContract equal to a multiple of
            // BIDS_ON_TRICK_GAME plus one gives tricks 0 and minCards equal to minContract.
            if (resultOnTricks < minContract)
            { // нужно добавить до минимально возможного расклада

                // найдем масть, в которой больше всего карт
                tricks = (minContract-1) % BIDS_ON_TRICK_GAME;
                minCards = minContract - tricks;
                contractSuit = -1;
                suitCards = 0;
                force = 0;
                // Each pass moves the position up one slot. After slot 4 it moves to the next
                // level by adding BIDS_ON_TRICK_GAME to minCards and restarting the count. Among
                // the suits mapped by getSuitForContract, the longest is kept, and on equal length
                // the stronger. The loop runs until the position reaches mSuits.length and a suit
                // has been found.
                while (tricks < mSuits.length || contractSuit == -1)
                {
                    if (tricks == 4)
                    {
                        minCards += BIDS_ON_TRICK_GAME;
                        tricks=0;
                    }
                    tricks++;

                    // getSuitForContract turns the slot number into a suit index; a slot whose
                    // suit has no cards in the hand is skipped.
                    cardToPrik = MarketView.getSuitForContract(tricks);

                    CardsOfSuit cinfo = info.get(cardToPrik, false);
                    if (cinfo == null)
                        continue;
                    int len = cinfo.length;
                    if (len > suitCards || len == suitCards && cinfo.force > force) {
                        suitCards = len;
                        force = cinfo.force;
                        contractSuit = cardToPrik;
                    }
                }

                // minCards is lowered by one and then added to the MIN_TRICKS contract of the
                // chosen suit to form the returned bid.
                --minCards;

                return minCards + MarketView.getContractOnTricks(MIN_TRICKS, contractSuit);
            }
            // The estimate already meets the minimum, so the estimate itself is returned.
            minContract = resultOnTricks;
        }
        else
        {
            // Miser is weighed only while both the trick estimate and minContract are below
            // TRICKS_TEN and the player has no bid, or a bid of exactly MISERE.
            if ( (resultOnTricks < TRICKS_TEN) &&
                    (minContract < TRICKS_TEN) &&
                    ((bestContract == NO_VALUE) || (bestContract == MISERE)))
            {
                // getAssumptionMiser rebuilds the CardsInfo, replacing the records filled by
                // getAssumptionTricks, and returns the number of tricks the hand is expected to
                // take on misere.
                minCards = getAssumptionMiser(playerIndex);

                // No expected miser tricks gives MISERE_NONFLOP; otherwise the trick estimate is
                // used. If none of these conditions hold, result stays MISERE and is returned.
                if ( (minContract >= TRICKS_NINE) || (bestContract != NO_VALUE) || (minCards >= 2) )
                {
                    if (minCards == 0)
                    {
                        result = MISERE_NONFLOP;
                    }
                    else
                        result = resultOnTricks;
                }
            }
            else
            {
                result = resultOnTricks;
            }

            // Results of TRICKS_BAD and up are returned as they are. Below that, minContract is
            // returned when the estimate reaches it, else 0.
            if (result < TRICKS_BAD)
            {
                if (result < minContract)
                    minContract = 0;
            }
            else
                minContract = result;
        }

        return minContract;
    }

    /**
     * Precondition for both discard methods: the output array has CARDLIST_COMMUNITY_SIZE slots
     * and the declarer's hand is full with the community cards taken in. Otherwise an unchecked
     * exception ends the discard.
     */
    private void checkDemolitionPossibility(int[] cards) {
        if (cards == null || cards.length != CARDLIST_COMMUNITY_SIZE)
            throw new IllegalArgumentException("Must be int[2] array");
        if (!mCardListPlayer[mDeclarer].isFull())
            throw new RuntimeException("Must be 12 cards in deck"); // ожидается в руке 12 карт - 10 свои и 2 из прикупа
    }

    // сбросить на игре 2 лишние карты перед началом игры
    // в массив cards пишутся значения карт, которые нужно сбросить
    @Override
    void getDemolitionOnTrickGame(int[] cards) {
        // Picks the trick-game discards from the declarer's hand, guided by the garbage counts
        // that getAssumptionTricks leaves in each suit record.
        checkDemolitionPossibility(cards);

        int suit;
        int cardsSuit, suit2, point, card, gluhax;

        // first clear mCardsSuit
        clearCardsInfo();

        // The return value is not needed; only the per-suit garbage and tricks fields are read
        // below.
        getAssumptionTricks(mDeclarer); // calculate mCardsSuit values

        final CardsInfo info = getCardsInfo(mDeclarer);

        // удаляем на 2 шага
        for (int i=0; i<CARDLIST_COMMUNITY_SIZE; ++i)
        {
            // Each pick restarts with the ceilings SUIT_SIZE and MAX_CARD_FORCE, so any non-empty
            // suit can win the first comparison.
            suit = -1;
            cardsSuit = SUIT_SIZE;
            point = MAX_CARD_FORCE;
            gluhax = 0;

            // выбрать самую короткую и слабую масть, в первую очередь с лишними картами
            for (suit2=0; suit2<mSuits.length; ++suit2)
            {
                CardsOfSuit cinfo = info.get(suit2, false);
                if (cinfo == null)
                    continue;
                int len = cinfo.length;
                // The first suit with garbage beats anything chosen so far. After that (gluhax 1)
                // only suits with garbage compete, by shorter length and then lower force.
                // Example: a two-card suit without garbage followed by a five-card suit with
                // garbage 1 picks the five-card suit. In the reverse order the two-card suit is
                // never taken.
                if ( (gluhax == 0) && (cinfo.garbage > 0) ||
                        ( (gluhax == 0) || (cinfo.garbage > 0) ) &&
                        ( (len < cardsSuit) || (len == cardsSuit) && (cinfo.force < point) ) )
                {
                    cardsSuit = len;
                    point = cinfo.force;
                    if (cinfo.garbage > 0)
                        gluhax = 1;
                    suit = suit2;
                }
            }

            CardsOfSuit cinfo = info.get(suit, false);
            // lastIndex is the suit's lowest card, so the weakest card of the chosen suit is
            // discarded.
            card = cinfo.lastIndex();
            cards[i] = info.values[card];

            // в масти больше одной лишней карты - сбрасываем обе из неё
            if ( (i == 0) && (cinfo.garbage > 1) )
            {
                // With more than one garbage card in the suit, the card just above the lowest
                // (index card-1) becomes the second discard and the loop ends at once.
                cards[1] = info.values[card-1];
                break;
            }

            // delete card
            if (--cinfo.length == 0) {
                // Dropping the emptied suit's record makes the next pick skip it.
                info.clear(suit); // set null
            } else {
                // The discarded card counts against the suit's garbage, so the second pick may
                // move to another suit.
                --cinfo.garbage;
            }
        }
    }

    // сбросить на мизере 2 карты, значения карт пишутся в массив cards (int[2])
    @Override
    void getDemolitionOnMiserGame(int[] cards) {
        // For misere, the top card of the suit chosen by miserGarbage is discarded. That suit is
        // then re-estimated before the second pick.
        checkDemolitionPossibility(cards);

        int suit1, card;
        int suit2, points, cardsSuit, gluhax, gluhaxen;

        // first clear mCardsSuit
        clearCardsInfo();

        // Fills miserGarbage and miserSafeCards for every suit; the returned total is not used.
        getAssumptionMiser(mDeclarer); // calculate mCardsSuit values

        final CardsInfo info = getCardsInfo(mDeclarer);

        for (int i=0; i<2; ++i)
        {
            // Each pick resets its ceilings: points, compared with miserSafeCards, starts at
            // SUIT_SIZE so any suit is lower, and cardsSuit, compared with force sums, starts at
            // 0.
            suit1 = -1;
            gluhaxen = 0;
            gluhax = 0;
            points = SUIT_SIZE;
            cardsSuit = 0;

            for (suit2=0; suit2<mSuits.length; ++suit2)
            {
                CardsOfSuit cinfo = info.get(suit2, false);
                if (cinfo == null)
                    continue;

                // first of all we cut garbage
                if ( (gluhax == 0) || (cinfo.miserGarbage > 0) )
                {
                    // Once a suit with misere garbage is found, only such suits compete. A higher
                    // miserGarbage wins, then fewer miserSafeCards, then a higher force sum.
                    // Example: two suits with miserGarbage 1 and miserSafeCards 2 and 0 pick the
                    // one with 0, in either order.
                    if ( (cinfo.miserGarbage > gluhaxen) ||
                            (cinfo.miserGarbage == gluhaxen) &&
                                    ( (points > cinfo.miserSafeCards) ||
                                            (points == cinfo.miserSafeCards) && (cardsSuit < cinfo.force))
                            )
                    {
                        gluhaxen = cinfo.miserGarbage;
                        points = cinfo.miserSafeCards;
                        cardsSuit = cinfo.force;
                        if (cinfo.miserGarbage > 0)
                            gluhax = 1;
                        suit1 = suit2;
                    }
                }
            } // for - search best delete suit

            CardsOfSuit cinfo = info.get(suit1, false);
            // startIndex holds the suit's highest card, which is the one discarded.
            card = cinfo.startIndex;
            cards[i] = info.values[card];

            --cinfo.length;
            if (cinfo.length == 0) {
                info.clear(suit1);
            } else {
                // The removed card's force is subtracted before startIndex moves past it. The
                // record then covers only the remaining cards, and getAssumptionMiser recomputes
                // its misere fields for the second pick.
                cinfo.force -= CARD_FORCE[info.getQualityValue(cinfo.startIndex++)]; // increase startIndex
                getAssumptionMiser(info, suit1); // recalc changed suit
            }
        } // for (by cards)
    }

    @Override
    int getPassWhist(int playerIndex)
    {
        // Decides whether a defender whists. The declarer is refused, and PLAYER_ME answers from
        // its stored mPassWhist entry.
        checkPlayer(playerIndex);

        if (playerIndex == mDeclarer)
        {
            throw new RuntimeException("Declarer can't be defender");
        }

        if (playerIndex == PLAYER_ME)
        {
            return mPassWhist[PLAYER_ME];
        }

        // calcDefenderParams is called before mDefenderBid, mDefenderBids and mDeclarerBid are
        // read; when it returns 2, only mDefenderBid decides.
        int side = calcDefenderParams();
        // playerIndex is not the declarer, so a set declarer makes getAssumptionTricks use its
        // defender counting.
        int tricks = getAssumptionTricks(playerIndex);

        if (side == 2)
        {
            if (tricks >= mDefenderBid)
                return WHIST;
        }
        else
        {
            // Otherwise whisting needs more than mDefenderBid tricks, or exactly mDefenderBid
            // against a MIN_TRICKS contract, or at least mDefenderBids. Example: with mDefenderBid
            // 2 and an estimate of 2, the player whists only against MIN_TRICKS, unless
            // mDefenderBids is also reached.
            if ( (tricks > mDefenderBid) ||
                    ( (mDeclarerBid == MIN_TRICKS) && (tricks == mDefenderBid) ) ||
                    (tricks >= mDefenderBids)
                )
                return WHIST;
        }

        return PASS;
    }

    // играть в тёмную или в светлую
    int getDarkLight(int playerIndex)
    {
        // Defenders other than PLAYER_ME always get LIGHT; the declarer and PLAYER_ME are refused
        // with an exception.
        checkPlayer(playerIndex);

        if (playerIndex == mDeclarer)
        {
            throw new RuntimeException("Declarer can't be defender");
        }

        if (playerIndex == PLAYER_ME)
        {
            throw new RuntimeException("PLAYER_ME сам должен принять решение играть в тёмную или светлую");
        }

        return LIGHT;
    }

    /**
     * Looks at the first card of each player's table list and returns the highest value in the
     * given suit, or -1 if none is there. The suit is taken as value / SUIT_SIZE.
     */
    private int getMaxBattleCardValueOfSuit(int suit) {
        int i;
        CardList cards;
        int card;
        int result = -1;

        for (i=0; i<PLAYERS; ++i) {
            cards = mCardListBattle[i];
            if (cards.cardCount() > 0) {
                card = cards.getCardValue(0);
                if (card / SUIT_SIZE == suit && card > result) {
                    result = card;
                }
            }
        }
        return result;
    }

    // определяет самую сильную масть для игрока
    private int getStrongSuit(int index) {
        CardList cards;
        int bestSuit, newSuit, currentSuit, bestPoints, points;
        int i, count;

        cards = mCardListPlayer[index];
        count = cards.cardCount();
        bestSuit = -1;
        currentSuit = -1;
        points = -1;
        bestPoints = -1;
        // The hand is read as runs of same-suit cards, and the extra pass at i == count uses suit
        // -1 to close the last run. At each suit change the closing run's force sum is compared
        // with the best so far, and only a larger sum replaces it, so earlier suits win ties. The
        // else branch copies the best back into points so the next line keeps the maximum.
        // Example: runs summing 10, 14, 14 give the second suit; an empty hand gives -1.
        for (i=0; i<=count; ++i)
        {
            if (i < count)
                newSuit = cards.getSuit(i);
            else
                newSuit = -1;

            if (newSuit != currentSuit)
            {
                if (points > bestPoints)
                    bestSuit = currentSuit;
                else
                    points = bestPoints;

                bestPoints = points;
                currentSuit = newSuit;
                points = 0;
            }

            if (i < count)
                points += CARD_FORCE[cards.getQualityValue(i)];
        }

        return bestSuit;
    }

    // определяет самую слабую масть для игрока
    private int getWeakSuit(int index) {
        // Mirror of getStrongSuit with the lowest sum; MAX_CARD_FORCE is the starting ceiling, and
        // ties keep the earlier suit.
        CardList cards;
        int bestSuit, newSuit, currentSuit, bestPoints, points;
        int i, count;

        cards = mCardListPlayer[index];
        count = cards.cardCount();
        bestSuit = -1;
        currentSuit = -1;
        points = MAX_CARD_FORCE;
        bestPoints = MAX_CARD_FORCE;
        // Example: runs summing 9, 4, 4 give the second suit, and an empty hand gives -1.
        for (i=0; i<=count; ++i)
        {
            if (i < count)
                newSuit = cards.getSuit(i);
            else
                newSuit = -1;

            if (newSuit != currentSuit)
            {
                if (points < bestPoints)
                    bestSuit = currentSuit;
                else
                    points = bestPoints;

                bestPoints = points;
                currentSuit = newSuit;
                points = 0;
            }

            if (i < count)
                points += CARD_FORCE[cards.getQualityValue(i)];
        }

        return bestSuit;
    }

    // возвращает младшую из карт, старших указанной card,
    // если такой нет - результат getWeakIndex()
    private int getLeastOfGreatOrWeakIndex(int index, int suit, int card) {
        CardList cards;
        int result;

        cards = mCardListPlayer[index];

        // getLeastOfGreatIndex also receives mTrump. A result of -1 means it found no card, and
        // the lowest card from getWeakIndex is used instead.
        result = cards.getLeastOfGreatIndex(suit, card, mTrump);
        if (result == -1)
            result = getWeakIndex(index, suit);
        return result;
    }

    // возвращает старшую карту масти card, которая меньше card
    // если такой нет - первую карту масти (useStart) или последнюю
    // если карт масти нет - вернёт -1
    private int getMostOfSmallerIndex(int index, int card, boolean useStart) {
        int suit;
        CardList cards;
        int i, j, start, result, card2;

        // The suit searched is the suit of the card value passed in.
        suit = card / SUIT_SIZE;
        cards = mCardListPlayer[index];
        start = cards.getStartIndex(suit);
        if (start > -1)
        {
            i = start;
            result = i;
            // The walk starts at the suit's first card, follows getNextIndex and returns the first
            // value below card. result trails the last card visited, which is the suit's last card
            // when nothing is lower. Example: holding a > b > c with card between a and b returns
            // b; with card below c it returns a when useStart is set, else c.
            while (i > -1) {
                card2 = cards.getCardValue(i);
                if (card2 < card) {
                    return i;
                }
                j = cards.getNextIndex(i);
                result = i;
                i = j;
            }

            return useStart ? start : result;
        }

        return -1;
    }

    // возвращает самую младшую карту указанной масти
    // если таких карт нет, то по козырю, затем последнюю в слабой масти
    private int getWeakIndex(int index, int suit) {
        CardList cards = mCardListPlayer[index];
        int result = cards.getLastIndex(suit);
        if (result == -1) {
            // When the wanted suit is the trump itself, the trump lookup is skipped because it has
            // just been tried.
            if (suit != mTrump) {
                result = cards.getLastIndex(mTrump);
            }

            // если и козыря нет то отдадим самую слабую карту
            if (result == -1) {
                suit = getWeakSuit(index);
                result = cards.getLastIndex(suit);
            }
        }
        return result;
    }

    // получить предполагаемое количество взяток игрока
    private int getAssumptionTricks(int playerIndex) {
        int suit;
        int i, j, card, result, suitTricks, suitLen, garbage, max;

        // Rebuilds the records, sums a per-suit trick estimate and stores each suit's count in
        // tricks; the declarer view may also set garbage.
        CardsInfo info = calcCardsInfo(playerIndex);

        result = 0;
        for (suit=0; suit<mSuits.length; ++suit) {
            CardsOfSuit cinfo = info.get(suit, false);
            if (cinfo == null)
                continue;

            i = cinfo.startIndex;
            suitLen = cinfo.length;
            if (suitLen == 0)
                continue;

            // The defender view applies only when a declarer exists and this player is not it;
            // otherwise the hand is rated as the one playing the contract.
            if ( (playerIndex != mDeclarer) && (mDeclarer != NO_PLAYER) )
            {
                // считаем как вистующий - по числу старших карт масти
                card = info.getQualityValue(i);
                j = 0;
                max = CARD_ACE;
                // j counts how many of the suit's top suitLen ranks, from CARD_ACE down, the
                // player holds. Each step lowers max by one and consumes a card only when it
                // matches. Example: a three-card side suit with ace, king and a low card gives j
                // 2.
                while ( (i > -1) && (suitLen > 0) )
                {
                    if (max <= card)
                    {
                        i = info.getNextIndex(i);
                        card = info.getQualityValue(i);
                        ++j;
                    }
                    --suitLen;
                    --max;
                }

                // In trump every counted card stands. In other suits one or two top cards count
                // fully, three or four count as a single trick, and any other count gives zero.
                if ( (suit == mTrump) || (j == 1) || (j == 2) )
                    suitTricks = j;
                else if ( (j == 3) || (j == 4) )
                    suitTricks = 1;
                else
                    suitTricks = 0;
            }
            else
            {
                // считаем как играющий
                max = SUIT_SIZE - suitLen;
                // max starts as the number of this suit's cards outside the hand, lowered by one
                // when that number is 4 or 5. It caps how many higher ranks the hand can lose to
                // before its remaining cards count as winners.
                if ( (max == 4) || (max == 5) )
                    --max;

                card = info.getQualityValue(i);
                garbage = 0;
                suitTricks = 0;
                j = CARD_ACE;
                while (suitLen > 0)
                {
                    // A rank above the current card, while max still exceeds garbage, is one the
                    // hand loses to. garbage grows, and when it reaches the remaining length the
                    // count is stored in the record and the suit ends. Otherwise the card either
                    // pays off one pending loss or, with none pending, scores a trick. Example
                    // with max above zero: king, queen and jack lose once to the ace, the king
                    // pays that loss, and the queen and jack score 2; ace, king and queen score 3.
                    if ( (card < j) && (max > garbage) )
                    {
                        // карта не берёт взятку
                        if (++garbage >= suitLen)
                        {
                            cinfo.garbage = garbage;
                            break;
                        }
                    }
                    else
                    {
                        if (garbage > 0)
                            --garbage;
                        else
                            ++suitTricks;

                        i = info.getNextIndex(i);
                        card = info.getQualityValue(i);
                        --suitLen;
                        --max;
                    }
                    --j;
                }
            }

            cinfo.tricks = suitTricks;
            result += suitTricks;
        }

        return result;
    }


    // получить количество взяток при игре мизером
    private int getAssumptionMiser(int playerIndex) {
        // Rebuilds the records and adds up the per-suit misere trick counts; each suit's
        // miserGarbage and miserSafeCards stay in its record.
        int result = 0;
        CardsInfo info = calcCardsInfo(playerIndex);

        for (int suit=0; suit<mSuits.length; ++suit) {
            result += getAssumptionMiser(info, suit);
        }

        return result;
    }

    /**
     * Rates one suit for misere by walking ranks j upward from 0 alongside the hand's cards from
     * the lowest. Each own card adds a spare (del). Each missing rank, while max is above zero,
     * uses one spare. A missing rank met with no spare left turns every remaining card into a
     * trick stored as miserGarbage. miserSafeCards takes the spare count at the first own card
     * after the first used spare, lowered by later uses, or the final spare count if that point is
     * never reached.
     */
    private int getAssumptionMiser(final CardsInfo info, final int suit) {
        int i, j, card, suitLen, max;
        int state;
        int add, del;

        int result = 0;
        CardsOfSuit cinfo = info.get(suit, false);
        if (cinfo == null)
            return 0;

        suitLen = cinfo.length;
        if (suitLen == 0)
        {
            cinfo.miserGarbage = 0;
            cinfo.miserSafeCards = 0;
        } else {

            i = cinfo.lastIndex();

            max = SUIT_SIZE - suitLen;
            if ( (max == 4) || (max == 5) )
                --max;

            card = info.getQualityValue(i);
            j = 0;
            del = 0;
            state = STATE_NOTHING;
            // Example with max above zero: holding ranks 0 and 2 gives no trick, because the
            // rank-0 card is a spare that covers missing rank 1. Holding only rank 1 gives one
            // trick, because rank 0 is missing and no spare exists.
            while (suitLen > 0)
            {
                if (card > j)
                {
                    // With max at zero or below, a missing rank changes nothing.
                    if (max > 0)
                    {
                        if (del == 0)
                        {
                            // все оставшиеся карты масти - взятки
                            add = suitLen;
                            result += add;
                            cinfo.miserGarbage = add;
                            break;
                        }

                        --del;

                        if (state == STATE_START)
                            state = STATE_FINISH;
                        else
                            if (state == STATE_END)
                            {
                                cinfo.miserSafeCards = Math.min(cinfo.miserSafeCards, del);
                            }
                    }
                }
                else
                {
                    if (state == STATE_NOTHING)
                        ++state; // STATE_START
                    else
                        if (state == STATE_FINISH)
                        {
                            cinfo.miserSafeCards = del;
                            ++state;
                        }

                    ++del;

                    i = info.getPrevIndex(i);
                    card = info.getQualityValue(i);

                    --suitLen;
                    --max;
                }
                ++j;
            }

            if (state != STATE_END)
                cinfo.miserSafeCards = del;
        }

        return result;
    }

    // получить количество взяток мизера с учётом карт вистующих
    private int getMiserSituation(boolean end) {
        int result = 0;

        // With end true, the PLAYER_COMMUNITY view is rated; when a declarer exists this view
        // merges the declarer's and the community cards. Otherwise the declarer's own hand is
        // rated. next2 and next3 are the two players after the declarer.
        int playerIndex = end ? PLAYER_COMMUNITY : mDeclarer;
        int next2 = getNextPlayer(mDeclarer);
        int next3 = getNextPlayer(next2);
        CardsInfo info = calcCardsInfo(playerIndex);
        CardsInfo info2 = calcCardsInfo(next2);
        CardsInfo info3 = calcCardsInfo(next3);

        for (int suit=0; suit<mSuits.length; ++suit) {
            CardsOfSuit cinfo = info.get(suit, false);
            if (cinfo == null)
                continue;
            int suitLen = cinfo.length;
            if (suitLen == 0)
            {
                cinfo.miserGarbage = 0;
                cinfo.miserSafeCards = 0;
                continue;
            }

            int i = cinfo.lastIndex();

            CardsOfSuit cinfo2 = info2.get(suit, false);
            int gluhax2 = cinfo2 != null ? cinfo2.length : 0;
            int ii2 = cinfo2 != null ? cinfo2.lastIndex() : -1;

            CardsOfSuit cinfo3 = info3.get(suit, false);
            int gluhax3 = cinfo3 != null ? cinfo3.length : 0;
            int ii3 = cinfo3 != null ? cinfo3.lastIndex() : -1;

            int card = info.getQualityValue(i);
            int card2 = info2.getQualityValue(ii2);
            int card3 = info3.getQualityValue(ii3);
            int j = 0;
            int del = 0;
            int state = STATE_NOTHING;
            // Same rank walk as getAssumptionMiser, but a missing rank j uses a spare only when
            // one of the other two players still has cards of the suit (gluhax2, gluhax3) and
            // holds exactly rank j as its current lowest card. That player's pointer then moves
            // up. A player with no record has index -1, whose rank -1 never matches.
            while (suitLen > 0)
            {
                if (card > j)
                {
                    if ( ( (gluhax2 > 0) && (card2 == j) ) ||
                            ( (gluhax3 > 0) && (card3 == j) )
                        )
                    {
                        if (del == 0)
                        {
                            // все оставшиеся карты масти - взятки
                            cinfo.miserGarbage = suitLen;
                            result += suitLen;
                            break;
                        }

                        --del;

                        if (card2 == j)
                        {
                            ii2 = info2.getPrevIndex(ii2);
                            card2 = info2.getQualityValue(ii2);
                        }
                        if (card3 == j)
                        {
                            ii3 = info3.getPrevIndex(ii3);
                            card3 = info3.getQualityValue(ii3);
                        }

                        // Here a used spare also lowers suitLen and both player counters, so the
                        // walk ends after suitLen steps counting own and matched ranks together.
                        --suitLen;
                        --gluhax2;
                        --gluhax3;

                        if (state == STATE_START)
                            state = STATE_FINISH;
                        else
                            if (state == STATE_END)
                            {
                                cinfo.miserSafeCards = Math.min(cinfo.miserSafeCards, del);
                            }
                    }
                }
                else
                {
                    if (state == STATE_NOTHING)
                        ++state; // STATE_START
                    else
                        if (state == STATE_FINISH)
                        {
                            cinfo.miserSafeCards = del;
                            ++state;
                        }

                    ++del;

                    i = info.getPrevIndex(i);
                    card = info.getQualityValue(i);

                    --suitLen;
                    --gluhax2;
                    --gluhax3;
                }
                ++j;
            }

            if (state != STATE_END)
                cinfo.miserSafeCards = del;
        } // for

        return result;
    }

    // выбирает карту для хода на распасах
    @Override
    int getCardOnPasses(int playerIndex) {
        CardList cards;
        int resultSuit;
        int result, card, i, count;
        int startSuit;

        // Pass-out play: lead low, stay under the table when following, and shed high cards when
        // void.
        checkPlayer(playerIndex);

        startSuit = mStartSuit;

        // на первом ходе выкидываем самую слабую карту
        if (startSuit == NO_SUIT) {
            // On the lead, the lowest card of the suit with the smallest force sum is played.
            resultSuit = getWeakSuit(playerIndex);
            result = getWeakIndex(playerIndex, resultSuit);

            return result;
        }

        cards = mCardListPlayer[playerIndex];

        // карт масти хода нет - выбираем одну из самых младших карт
        result = cards.getStartIndex(startSuit);
        // Void in the led suit: every card whose rank equals the highest rank in the hand is
        // collected, one per suit at most, which is why a has mSuits.length slots. One is
        // discarded, at random when several tie. resultSuit here holds the running highest rank,
        // starting at -1.
        if (result == -1) {
            int[] a = new int[mSuits.length];

            count = 0;
            resultSuit = -1;
            for (i=0; i<cards.cardCount(); ++i) {
                card = cards.getQualityValue(i);
                if (card == resultSuit)
                {
                    a[count] = i;
                    ++count;
                }
                else if (card > resultSuit)
                {
                    a[0] = i;
                    resultSuit = card;
                    count = 1;
                }
            }

            result = a[count > 1 ? new Random().nextInt(count) : 0];

            return result;
        }


        // cardMax is the highest card of the led suit on the table, or -1 if none.
        int cardMax = getMaxBattleCardValueOfSuit(startSuit);

        // ищем первую карту масти младше старшей карты на столе
        for (i=result; i<cards.cardCount(); ++i) {
            // The loop returns the first card of the suit below cardMax. If it leaves the suit or
            // the hand without one, the trick is lost anyway: the player just before mFirstPlayer,
            // who plays last, gives the suit's first card, and anyone else gives the card before
            // the suit ended.
            card = cards.getCardValue(i);
            if (card / SUIT_SIZE != startSuit) {
                if ((playerIndex + 1) % PLAYERS == mFirstPlayer)
                    return result;
                return i-1;
            }

            if (card < cardMax) {
                return i;
            }
        }

        if ((playerIndex + 1) % PLAYERS == mFirstPlayer)
            return result;

        // The led suit runs to the end of the hand, so the hand's last card is the suit's last
        // card.
        return cards.cardCount() - 1;
    }

    // выбирает карту для хода в игре на взятки
    @Override
    int getCardOnTricks(int playerIndex) {
        CardList cards;
        int result, l;
        int first, second, plating;
        int startSuit;
        int currentSuit;
        int defender;

        // Trick-game play: the declarer plays by seat, and defenders choose by where the player
        // from getSecondDefender sits and who is winning the trick.
        checkPlayer(playerIndex);

        first = mFirstPlayer;

        second = getNextPlayer(first);

        startSuit = mStartSuit;

        cards = mCardListPlayer[playerIndex];

        // A leading declarer plays the first card of getStrongSuit. Otherwise mWhoseValue, the
        // value currently winning the trick, is read after whoseTrick().
        if (playerIndex == mDeclarer) {
            // декларер ходит с самой сильной масти
            if (playerIndex == first) {
                result = cards.getStartIndex(getStrongSuit(playerIndex));

                return result;
            }

            whoseTrick();
            plating = mWhoseValue;

            // если декларер второй
            if (playerIndex == second) {
                // In second seat the first card of the led suit is kept if it is not below the
                // winning value, otherwise the suit's last card is played. Without the suit, the
                // trump suit's last card is played.
                result = cards.getStartIndex(startSuit);

                // если такой масти нет - играем козырем
                if (result == -1) {
                    result = cards.getLastIndex(mTrump);
                } else if (cards.getCardValue(result) < plating) {
                    // побить нечем - сбрасываем младшую
                    result = cards.getLastIndex(startSuit);
                }
            } else {
                // возьмём минимальную старшую карту
                // или младшую вообще, если такой нет
                result = getLeastOfGreatOrWeakIndex(playerIndex, startSuit, plating);
            }

            // если результат не определён, то выберем самую слабую карту
            if (result == -1) {
                // Reached when the chosen suit is missing, for example when void in both the led
                // suit and trump.
                currentSuit = getWeakSuit(playerIndex);
                result = cards.getLastIndex(currentSuit);
            }

            return result;
        }

        // When the player returned by getSecondDefender plays next, a leading defender plays the
        // first card of the strongest suit; otherwise it plays the last card of the weakest suit.
        defender = getSecondDefender(playerIndex);
        if (playerIndex == first) {
            l = getNextPlayer(playerIndex);
            if (l == defender) {
                result = cards.getStartIndex(getStrongSuit(playerIndex));
            } else {
                result = cards.getLastIndex(getWeakSuit(playerIndex));
            }

            return result;
        }

        if (playerIndex == second) {
            // In second seat, plating is the led card.
            plating = mCardListBattle[first].getCardValue(0);

            // если первым ходил декларер
            if (first == mDeclarer) {
                result = getLeastOfGreatOrWeakIndex(playerIndex, startSuit, plating);
            } else {
                // When the lead did not come from the declarer, the first card of the led suit is
                // compared with it. If that card is exactly one above the lead, it is played only
                // when the hand's next card is exactly one below the lead; otherwise the suit's
                // last card is played. Example: lead v, holding v+1 and v-1 plays v+1; holding v+1
                // and v-3 plays the suit's last card.
                result = cards.getStartIndex(startSuit);
                if (result > -1) {
                    l = cards.getCardValue(result);
                    if (plating + 1 == l) {
                        --plating;
                        if (plating == cards.getCardValue(result + 1)) {
                            return result;
                        }

                        result = cards.getLastIndex(startSuit);
                        return result;
                    }

                    // A first card more than one above the lead is played, and a lower one gives
                    // the suit's last card.
                    if (plating < l) {
                        return result;
                    }

                    result = cards.getLastIndex(startSuit);
                    return result;
                }

                // если карт этой масти нет, то младший козырь
                currentSuit = mTrump;
                // When the led suit is trump, result stays -1 and the weakest-suit fallback below
                // applies.
                if (startSuit != currentSuit) {
                    result = cards.getLastIndex(currentSuit);
                }

                if (result == -1) {
                    // если и козыря нет то отдадим самую слабую карту
                    currentSuit = getWeakSuit(playerIndex);
                    result = cards.getLastIndex(currentSuit);
                }
            }

            return result;
        }

        // третий ход
        if (whoseTrick() == mDeclarer) {
            // In third seat, if the declarer is winning the trick, the cheapest card from
            // getLeastOfGreatOrWeakIndex is played; otherwise a low card from getWeakIndex.
            result = getLeastOfGreatOrWeakIndex(playerIndex, startSuit, mWhoseValue);
        } else {
            result = getWeakIndex(playerIndex, startSuit);
        }

        return result;
    }


    // выбирает карту для хода в игре на мизер
    @Override
    int getCardOnMiser(int playerIndex) {
        int i;
        CardsInfo info;
        CardList nextCards, cards;
        int card2;
        int card3;
        int startSuit;
        int resultSuit;
        int result;
        int a[];
        CardsOfSuit cinfo;

        // Misere play: the declarer's choices rest on misere estimates of its own hand or of the
        // current situation, and defenders aim at the suits where the misere hand is expected to
        // take tricks.
        checkPlayer(playerIndex);

        final int first = mFirstPlayer;
        final int second = getNextPlayer(first);

        cards = mCardListPlayer[playerIndex];
        final int declarer = mDeclarer;
        if (playerIndex == declarer) {
            if (playerIndex == first) {
                // Before the declarer has taken a trick its hand is rated alone; afterwards
                // getMiserSituation also weighs the lowest cards of the other two hands.
                if (mPlayerTrickCount[playerIndex] == 0) {
                    getAssumptionMiser(playerIndex);
                } else {
                    getMiserSituation(false);
                }

                info = getCardsInfo(playerIndex);

                result = -1;
                int safeSuit = -1;
                int weakSuit = -1;
                int gluhaxen = SUIT_SIZE;
                int cardsGluhax = SUIT_SIZE;
                int cardsWeak = SUIT_SIZE;
                int cardsSafe = SUIT_SIZE;

                // One pass finds three candidates. The first is the suit with the fewest misere
                // tricks above zero (shorter on ties), whose first card is returned at once. The
                // others are the shortest suit with miserSafeCards above zero and the shortest
                // suit overall.
                for (int suit=0; suit<mSuits.length; ++suit) {
                    cinfo = info.get(suit, false);
                    if (cinfo == null)
                        continue;

                    // масть с наименьшим числом взяток
                    if ( (cinfo.miserGarbage > 0) &&
                        ( (result == -1) ||
                        (cinfo.miserGarbage < gluhaxen) ||
                        (cinfo.miserGarbage == gluhaxen) &&
                        (cinfo.length < cardsGluhax)) )
                    {
                        result = cinfo.startIndex;
                        gluhaxen = cinfo.miserGarbage;
                        cardsGluhax = cinfo.length;
                    }

                    // самая короткая из масти с безопасными картами
                    if ( (cinfo.miserSafeCards > 0) &&
                        (cardsSafe > cinfo.length) )
                    {
                        cardsSafe = cinfo.length;
                        safeSuit = suit;
                    }

                    // самая короткая масть
                    if (cardsWeak > cinfo.length)
                    {
                        cardsWeak = cinfo.length;
                        weakSuit = suit;
                    }
                }

                if (result != -1)
                    return result;

                if (safeSuit != -1)
                {
                    cinfo = info.get(safeSuit, false);
                    int len = cinfo.length;
                    // i is the suit's last card. The loop climbs while the ranks run 0, 1, 2 and
                    // so on, with result one step behind, so it ends at the top of that bottom run
                    // unless the run fills the suit. Example: ranks 5, 1, 0 play the rank-1 card;
                    // ranks 1, 0 play the rank-0 card.
                    i = cinfo.startIndex + len - 1;

                    // поднимаемся от младшей карты, пока идут самые младшие подряд
                    card2 = cards.getQualityValue(i);
                    card3 = 0;
                    result = i;
                    while (card2 == card3 && --len > 0)
                    {
                        result = i;
                        --i;
                        card2 = cards.getQualityValue(i);
                        ++card3;
                    }

                    return result;
                }

                // No suit met the conditions above, so the last card of the shortest suit is
                // played.
                return info.get(weakSuit, false).lastIndex();
            }

            startSuit = mStartSuit;
            whoseTrick();
            // card2 is the value winning the trick so far.
            card2 = mWhoseValue;

            // если второй - учитываем младшую карту масти у третьего игрока
            if (playerIndex == second) {
                // In second seat, the third player's last card of the led suit raises the limit
                // when it is higher, so the chosen card stays below both.
                nextCards = mCardListPlayer[getNextPlayer(second)];
                card3 = nextCards.getCardValue(nextCards.getLastIndex(startSuit));
                if (card3 > card2)
                    card2 = card3;
            }

            // The highest card of that suit below card2 is played, or the suit's first card when
            // none is lower. The result is -1 only when the hand has no card of the suit.
            result = getMostOfSmallerIndex(playerIndex, card2, true);
            if (result != -1)
                return result;

            // Void in the led suit: misere tricks are recomputed, and the first card of a randomly
            // chosen suit with expected tricks is discarded. With no such suit, the first card of
            // the suit with the highest top rank is discarded.
            getMiserSituation(false);
            info = getCardsInfo(playerIndex);

            a = new int[cards.cardCount()];
            i = 0;
            card2 = -1;
            for (int suit=0; suit<mSuits.length; ++suit) {
                cinfo = info.get(suit, false);
                if (cinfo == null)
                    continue;

                if (cinfo.miserGarbage > 0) {
                    a[i] = cinfo.startIndex;
                    ++i;
                }

                // старшая карта среди всех мастей
                card3 = info.getQualityValue(cinfo.startIndex);
                if (card3 > card2) {
                    result = cinfo.startIndex;
                    card2 = card3;
                }
            }
            if (i > 0)
            {
                // случайно из мастей со взятками
                return a[i != 1 ? new Random().nextInt(i) : 0];
            }

            return result;
        }

        if (playerIndex == first) {
            // A leading defender rates the PLAYER_COMMUNITY view with getMiserSituation(true) and
            // leads low in the suit where it shows the most misere tricks. With no expected trick,
            // resultSuit stays -1 and is passed to getWeakIndex unchanged.
            i = getMiserSituation(true);
            info = getCardsInfo(PLAYER_COMMUNITY);

            // масть, в которой у мизера больше всего взяток
            resultSuit = -1;
            if (i > 0) {
                card2 = 0;
                for (int suit=0; suit < mSuits.length; ++suit) {
                    cinfo = info.get(suit, false);
                    if (cinfo != null && cinfo.miserGarbage > card2) {
                        card2 = cinfo.miserGarbage;
                        resultSuit = suit;
                    }
                }
            }

            result = getWeakIndex(playerIndex, resultSuit);
            return result;
        }

        startSuit = mStartSuit;
        if (playerIndex == second) {
            // In second seat the highest card below the led card is played. When none is lower,
            // the suit's first card is played if the declarer led, else its last card.
            i = getMostOfSmallerIndex(playerIndex, mCardListBattle[first].getCardValue(0), first == declarer);
        } else {
            // In third seat, if the declarer's card is the highest of the led suit on the table,
            // the player stays under it; otherwise it plays the suit's first card.
            card2 = getMaxBattleCardValueOfSuit(startSuit);
            card3 = mCardListBattle[declarer].getCardValue(0);
            if (card3 == card2)
                i = getMostOfSmallerIndex(playerIndex, card3, true);
            else
                i = cards.getStartIndex(startSuit);
        }

        // Void in the led suit: the first card of the strongest suit is played.
        if (i == -1)
            i = cards.getStartIndex(getStrongSuit(playerIndex));
        return i;
    }

    private CardsInfo calcCardsInfo(int playerIndex) {
        int suit; // calculated suit
        int force; // sum of card forces
        int suitCounter; // current suit length
        int counter; // card counter

        // checkDeckIndex validates the index. The cached CardsInfo keeps its values while its
        // per-suit records are rebuilt below.
        checkDeckIndex(playerIndex);
        CardsInfo info = getCardsInfo(playerIndex);

        // first clear mCardsSuit
        info.clear();

        counter= 0;
        suit = -1;
        suitCounter = 0;
        force = 0;
        // Relies on each suit's cards being contiguous in values. A new record gets startIndex at
        // the first card of a run, and force and length are written when the run ends at the next
        // suit or the list's end. Example: values of suits 0, 0, 1 give suit 0 with startIndex 0
        // and length 2, and suit 1 with startIndex 2 and length 1.
        while (counter < info.count()) {
            int cardSuit = info.getSuit(counter);
            CardsOfSuit cinfo = info.get(cardSuit, true);
            if (cardSuit != suit)
            { // новая масть
                cinfo.suit = cardSuit;
                cinfo.startIndex = counter;

                suit = cardSuit;
            }

            force += CARD_FORCE[info.getQualityValue(counter)];
            ++suitCounter;
            ++counter;

            if (counter == info.count() || info.getSuit(counter) != suit) {
                cinfo.force = force;
                cinfo.length = suitCounter;
                suitCounter = 0;
                force = 0;
            }
        }

        return info;
    }

    private CardsInfo getCardsInfo(int playerIndex) {
        CardList cards;
        CardsInfo info;

        // A CardsInfo is created once per CardList and kept in its mCardsInfo field, so later
        // calls reuse the same values snapshot.
        info = checkCardsInfo(playerIndex);

        if (info == null) {
            info = new CardsInfo();
            cards = mCardListPlayer[playerIndex];
            cards.mCardsInfo = info;

            // With a declarer, the PLAYER_COMMUNITY view merges the declarer's and the community
            // cards and sorts them with trump first, so getMiserSituation(true) can rate them as
            // one hand.
            if ( (playerIndex == PLAYER_COMMUNITY) && (mDeclarer != NO_PLAYER) ) {
                info.add(mDeclarer);
                info.add(PLAYER_COMMUNITY);
                info.sort(mTrump);
            } else {
                info.add(playerIndex);
            }
        }

        return info;
    }

    // call after mDeclarer play one card to struggle
    @Override
    void declarerChoiceNotify() {
        int value, p;
        CardsInfo cardsInfo;

        // A value of -1 ends the call without changes.
        value = mCardListBattle[mDeclarer].getCardValue(0);
        if (value == -1)
            return;

        // убрать из рук
        getCardsInfo(mDeclarer).removeValue(value);

        // The same card is removed from the merged PLAYER_COMMUNITY view, whose cached values
        // would otherwise still hold it.
        cardsInfo = getCardsInfo(PLAYER_COMMUNITY);
        cardsInfo.removeValue(value);

        // декларер не ответил в масть - у него нет этой масти
        if (mFirstPlayer != mDeclarer)
        {
            // If the declarer did not follow the led suit, every card of that suit is dropped from
            // the merged view.
            p = mCardListBattle[mFirstPlayer].getSuit(0);
            if (p != value / SUIT_SIZE)
            {
                cardsInfo.removeSuit(p);
            }
        }
    }

    private CardsInfo checkCardsInfo(int playerIndex) {
        Object info;
        CardList cards;

        cards = mCardListPlayer[playerIndex];
        info = cards.mCardsInfo;
        // CardList stores mCardsInfo as an Object. Any other class there is rejected, while null
        // passes through so getCardsInfo can create the cache.
        if (info != null && !(info instanceof CardsInfo))
            throw new RuntimeException("Bad Class for CardList.mCardsInfo");
        return (CardsInfo)info;
    }

    /**
     * Holds card values in values[0..length), with suit = value / SUIT_SIZE and rank = value %
     * SUIT_SIZE, plus one CardsOfSuit record per suit index. Slots freed by removal are set to -1.
     */
    protected class CardsInfo {
        private final CardsOfSuit cards[] = new CardsOfSuit[mSuits.length];
        private int length;
        private int[] values;

        /**
         * Out-of-range suits, including -1, give null without creating a record; a missing record
         * with create false also gives null.
         */
        CardsOfSuit get(int suit, boolean create) {
            CardsOfSuit item = null;
            if (suit >= 0 && suit < cards.length) {
                item = cards[suit];
                if (create && item == null) {
                    item = new CardsOfSuit();
                    cards[suit] = item;
                }
            }
            return item;
        }

        void clear() {
            for (int i = 0; i < cards.length; ++i) {
                cards[i] = null;
            }
        }

        /**
         * No range check is made, so the suit must be a valid index.
         */
        void clear(int suit) {
            cards[suit] = null;
        }

        /**
         * Appends the player's cards after those already held by copying into a larger array; the
         * first call sizes values to the player's card count.
         */
        void add(int player) {
            checkDeckIndex(player);
            CardList list = PrefGameLogicSimple.this.mCardListPlayer[player];
            int start, addsize;
            start = 0;
            if (values == null) {
                length = list.cardCount();
                values = new int[length];
            } else {
                start = length;
                addsize = list.cardCount();
                length = start + addsize;
                int newarray[] = new int[length];
                System.arraycopy(values, 0, newarray, 0, start);
                values = newarray;
            }
            for (int i = start; i < length; ++i) {
                values[i] = list.getCardValue(i - start);
            }
        }

        /**
         * Exchange sort over values. Within a suit the higher value goes first, two non-trump
         * suits follow their order in mSuits, and the trump suit goes before any other. Result
         * with trump t: t's cards from highest down, then the other suits in mSuits order.
         */
        void sort(int trump) {
            int tmp;
            int T0, T1;
            boolean swap;

            for (int i = 0; i < length-1; ++i) {
                T0 = values[i];
                for (int j = i+1; j < length; ++j) {
                    swap= false;
                    T1 = values[j];
                    if (T0 / SUIT_SIZE == T1 / SUIT_SIZE) {
                        swap = T0 < T1;
                    } else if (T0 / SUIT_SIZE != trump && T1 / SUIT_SIZE != trump) {
                        // если не козыри, то по порядку мастей
                        for (int suit = 0; suit < mSuits.length; ++suit) {
                            tmp = mSuits[suit];
                            if (T0 / SUIT_SIZE != tmp && T1 / SUIT_SIZE != tmp) {
                                continue;
                            }
                            if (T1 / SUIT_SIZE == tmp) {
                                swap = true;
                            }
                            break;
                        }
                    } else if (T1 / SUIT_SIZE == trump) {
                        swap = true;
                    }
                    if (swap) {
                        values[i] = T1;
                        values[j] = T0;
                        // T0 is updated to the card now at position i, so later comparisons in
                        // this pass use it.
                        T0 = T1;
                    }
                }
            }
        }

        /**
         * Removes the first occurrence of value by shifting later entries left and setting the
         * freed last slot to -1; an absent value changes nothing.
         */
        void removeValue(int value) {
            for (int i = 0; i < length; ++i) {
                if (values[i] == value) {
                    if (i < length-1) {
                        System.arraycopy(values, i+1, values, i, length-1-i);
                    }
                    values[--length] = -1;
                    break;
                }
            }
        }

        void removeSuit(int suit) {
            // из конца!
            for (int i = length-1; i >= 0; --i) {
                // Walking down from the end, a removal shifts only entries that were already
                // checked, so no card is skipped.
                if (values[i] / SUIT_SIZE == suit) {
                    if (i < length-1) {
                        System.arraycopy(values, i+1, values, i, length-1-i);
                    }
                    values[--length] = -1;
                }
            }
        }

        int count() {
            return length;
        }

        /**
         * Returns -1 for an index outside the list or for a -1 slot.
         */
        int getSuit(int index) {
            int result = -1;
            if (index >= 0 && index < length &&
                    values[index] != -1)
                result = values[index] / SUIT_SIZE;
            return result;
        }

        int getQualityValue(int index) {
            int result = -1;
            if (index >= 0 && index < length &&
                    values[index] != -1)
                result = values[index] % SUIT_SIZE;
            return result;
        }

        // return index from values of next value with same suit
        int getNextIndex(int index) {
            // Returns -1 at the list's end or where the next card belongs to another suit.
            int result = -1;
            if (index >= 0 && index < length-1) {
                int next = index+1;
                int old = getSuit(index);
                if (getSuit(next) == old) {
                    result = next;
                }
            }
            return result;
        }

        // return index from values of prev value with same suit
        int getPrevIndex(int index) {
            // Returns -1 at index 0 or where the previous card belongs to another suit.
            int result = -1;
            if (index > 0 && index < length) {
                int prev = index-1;
                int old = getSuit(index);
                if (getSuit(prev) == old) {
                    result = prev;
                }
            }
            return result;
        }
    }

    /**
     * Per-suit summary. calcCardsInfo writes suit, startIndex, length and force, and the estimates
     * write tricks, garbage, miserGarbage and miserSafeCards; each new record starts those
     * estimate fields at zero.
     */
    protected class CardsOfSuit {
        int suit;       // card suit
        int miserGarbage;   // max count of wrong miser play
        int garbage;    // max count of wrong contract play
        int tricks;     // max tricks in contract play
        /**
         * Index in CardsInfo.values of the suit's first card; the suit's cards run from here to
         * lastIndex().
         */
        int startIndex;
        int length;
        int miserSafeCards; // min count of uncontroled cards in miser play
        int force;      // sum of card values

        int lastIndex() {
            // With length 0 this gives startIndex - 1.
            return startIndex + length - 1;
        }
    }
}
