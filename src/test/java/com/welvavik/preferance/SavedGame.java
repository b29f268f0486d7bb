/*
 * Builds a saved game in memory and turns it into save-format XML, so a test can put the table at
 * any phase of a deal. The constructor fills vars with a default for each game variable. set and
 * deal change the game and return it for chaining, while the per-player arrays are edited
 * directly. xml assembles the text, and write and writeAutosave put it in a file.
 */
package com.welvavik.preferance;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes a game in the save format that PrefGameView.saveGame writes and loadGame reads. */
class SavedGame {
    /**
     * Insertion order is kept, so tags come out in the constructor's order, and set on an existing
     * name replaces the value in place.
     */
    final Map<String, String> vars = new LinkedHashMap<>();
    /** Per player 0..3: remembered, in battle, on hands (card values joined by commas). */
    final String[][] cards = new String[4][3];
    final int[] tricks = new int[3];
    /**
     * Both arrays start at -1 for each player; tests set the values a phase needs.
     */
    final int[] contract = {-1, -1, -1};
    final int[] passWhist = {-1, -1, -1};
    /** Per player: bullet tag -> text. */
    final Map<String, String>[] sheet = new Map[]{new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>()};
    /**
     * Tests replace this to write a file whose version is refused.
     */
    String version = "2.0.0";
    private static final String[] NAMES = {"You", "West", "East"};

    SavedGame(String command) {
        String[] names = {"bullet", "first_passes", "deal_shift", "first_player", "light_player", "current_pass",
                "current_pass_price", "command", "game_flag", "passes_progress", "passes_exit", "passes_transition",
                "whist_type", "whist_return", "whist_responsibility", "game_6_spades", "game_10"};
        // Values pair with names by index; only command comes from the argument.
        String[] values = {"20", "0", "0", "0", "-1", "0", "1", command, "0", "0", "0", "0", "0", "0", "0", "0", "1"};
        for (int i = 0; i < names.length; i++)
            vars.put(names[i], values[i]);
    }

    SavedGame set(String name, Object value) {
        vars.put(name, String.valueOf(value));
        return this;
    }

    /**
     * Cards on hand and on the table; each hand is remembered with cards played earlier, taken from
     * those nobody holds, up to ten (two for the talon) while any are left.
     */
    SavedGame deal(int[][] hands, int[][] battle) {
        // Marks every card held or on the table so that the fill below never hands it out again.
        final boolean[] used = new boolean[32];
        for (int[][] lists : new int[][][]{hands, battle})
            for (int[] list : lists)
                for (int card : list)
                    used[card] = true;
        // next is shared across players, so each free card goes to exactly one list, lowest first.
        int next = 0;
        for (int p = 0; p < 4; p++) {
            final StringBuilder remembered = new StringBuilder();
            int count = 0;
            for (int[] list : new int[][]{p < hands.length ? hands[p] : new int[0], p < battle.length ? battle[p] : new int[0]})
                for (int card : list) {
                    remembered.append(count++ > 0 ? "," : "").append(card);
                }
            // Fills up to 10 for a player and 2 for the talon. For example, hands {{1,2},{3},{4}}
            // give the player "1,2,0,5,6,7,8,9,10,11", West 3 and 12..20, East 4 and 21..29, and
            // the talon 30,31.
            while (count < (p < 3 ? 10 : 2)) {
                while (next < 32 && used[next]) next++;
                // Once all 32 cards are used, the list stays shorter than its target.
                if (next == 32) break;
                used[next] = true;
                remembered.append(count++ > 0 ? "," : "").append(next);
            }
            cards[p][0] = remembered.toString();
            cards[p][1] = p < battle.length ? join(battle[p]) : "";
            cards[p][2] = p < hands.length ? join(hands[p]) : "";
        }
        return this;
    }

    /**
     * An empty array gives an empty string.
     */
    private static String join(int[] cards) {
        final StringBuilder sb = new StringBuilder();
        for (int card : cards)
            sb.append(sb.length() > 0 ? "," : "").append(card);
        return sb.toString();
    }

    String xml() {
        final String[] players = {"player_me", "player_west", "player_east", "community"};
        final String[] childTags = {"cards_remembered", "cards_in_battle", "cards_on_hands"};
        final StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n");
        sb.append("<preferance_game version=\"").append(version).append("\">\n");
        for (Map.Entry<String, String> e : vars.entrySet())
            sb.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append(">\n");
        for (int p = 0; p < 4; p++) {
            // Only the three players carry a name attribute; the talon element has no name, counts
            // or sheet entries.
            sb.append('<').append(players[p]).append(p < 3 ? " name=\"" + NAMES[p] + "\">\n" : ">\n");
            for (int t = 0; t < 3; t++)
                sb.append('<').append(childTags[t]).append('>').append(cards[p][t] == null ? "" : cards[p][t])
                        .append("</").append(childTags[t]).append(">\n");
            if (p < 3) {
                sb.append("<cards_count>").append(tricks[p]).append("</cards_count>\n");
                sb.append("<contract>").append(contract[p]).append("</contract>\n");
                sb.append("<pass_whist>").append(passWhist[p]).append("</pass_whist>\n");
                // Sheet entries follow pass_whist, in the order they were put.
                for (Map.Entry<String, String> e : sheet[p].entrySet())
                    sb.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append(">\n");
            }
            sb.append("</").append(players[p]).append(">\n");
        }
        return sb.append("</preferance_game>\n").toString();
    }

    /** The app's autosave, where the menu's Continue finds a game. */
    static File autosave() {
        // A file named autosaved.xml in the application's files directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "autosaved.xml");
    }

    /** Writes the game where the menu's Continue finds it. */
    void writeAutosave() throws IOException {
        write(autosave());
    }

    void write(File file) throws IOException {
        // try-with-resources closes the writer even when write fails; an existing file is
        // replaced.
        try (FileWriter w = new FileWriter(file)) {
            w.write(xml());
        }
    }
}
