/*
 * Tests the Game model directly, without any UI: opening and matching cards, the two-second close
 * of a missed pair, time and miss limits, turn passing and scoring, and the card layout with hit
 * testing. The static helpers deal a started game, open several cards in sequence and regroup a
 * deal into pairs by symbol. UiTest reuses pairs() to find matching cards on its field.
 */
package net.mivavo.charamega;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class GameTest {
	/** The cards grouped into their pairs, in the order of their first card. */
	static Card[][] pairs(Collection cards) {
		// Insertion order is kept, so p[0] is the pair whose first card comes earliest in the
		// given collection.
		Map by_symbol = new LinkedHashMap();
		for( Object card : cards ) {
			Character symbol = ((Card) card).symbol();
			if( ! by_symbol.containsKey(symbol) ) by_symbol.put(symbol, new ArrayList());
			((List) by_symbol.get(symbol)).add(card);
		}
		Card[][] pairs = new Card[by_symbol.size()][];
		int i = 0;
		// toArray fills the supplied two-slot array when a group holds two cards; a group of one
		// would leave its second slot null.
		for( Object pair : by_symbol.values() ) pairs[i++] = (Card[]) ((List) pair).toArray(new Card[2]);
		return pairs;
	}

	/**
	 * Players are set before dealing and starting, the sequence each playing test relies on.
	 */
	static Game started(int nplayers, int npairs) {
		Game game = new Game();
		game.players_set(nplayers);
		game.shuffle(npairs);
		game.start();
		return game;
	}

	static void open(Game game, Card... cards) {
		for( Card card : cards ) game.open(card);
	}

	@Test
	void open_matches_misses_and_closes_the_pair_at_the_third_click() {
		// With 3 pairs the miss limit is 1, so the single miss here does not end the game.
		Game game = started(1, 3);
		Card[][] p = pairs(game.cards());

		assertTrue(game.open(p[0][0]));
		assertFalse(game.open(p[0][0]), "an open card is ignored");
		assertTrue(game.open(p[0][1]));
		assertTrue(p[0][0].matched_() && p[0][1].matched_());
		assertEquals(1, game.matched());
		assertFalse(game.open(p[0][0]), "a matched card is ignored");

		// Two cards of different pairs make one miss against a limit of 1, hence "1 / 1".
		open(game, p[1][0], p[2][0]);
		assertTrue(game.status().contains("Non-matching: 1 / 1."));

		// The third click closes the missed pair and opens only the clicked card, which then pairs
		// with p[2][0].
		game.open(p[2][1]);
		assertFalse(p[1][0].opened_() || p[2][0].opened_());
		assertTrue(p[2][1].opened_());
		assertTrue(game.open(p[2][0]));
		assertTrue(p[2][0].matched_());
	}

	@Test
	void update_after_two_seconds_closes_an_open_pair_and_ends_a_game_at_its_time_limit() throws InterruptedException {
		Game game = started(2, 2);
		Card[][] p = pairs(game.cards());
		// Two players, so this miss hits no miss limit; the timed one-player game with 2 pairs has
		// a two-second limit.
		open(game, p[0][0], p[1][0]);
		Game timed = started(1, 2);
		// Before two seconds pass, update reports nothing closed and the missed pair stays face
		// up.
		assertFalse(game.update());
		assertTrue(p[0][0].opened_());
		timed.update();
		assertFalse(timed.finished_());

		// Just past two seconds, so both the pair's close delay and the timed game's limit have
		// run out.
		Thread.sleep(2100);
		assertTrue(game.update());
		assertFalse(p[0][0].opened_() || p[1][0].opened_());
		timed.update();
		assertTrue(timed.finished_());
		assertTrue(timed.status().startsWith("Time left: 00:00."));
	}

	@Test
	void limits_grow_with_the_pairs() {
		Game game = new Game();
		game.shuffle(2);
		// Worked limits: 2 pairs give 2 seconds and 0 misses, 10 give 30 seconds and 10 misses,
		// 200 give 3810 seconds, shown as 63:30, and 1140 misses.
		assertEquals("Time left: 00:02.  Non-matching: 0 / 0.  Pairs left: 2.", game.status());
		game.shuffle(10);
		assertEquals("Time left: 00:30.  Non-matching: 0 / 10.  Pairs left: 10.", game.status());
		game.shuffle(200);
		assertEquals("Time left: 63:30.  Non-matching: 0 / 1140.  Pairs left: 200.", game.status());
	}

	@Test
	void single_player_ends_past_the_miss_limit() {
		Game game = started(1, 3);
		Card[][] p = pairs(game.cards());
		open(game, p[0][0], p[1][0]);
		assertFalse(game.finished_(), "one miss is within the limit of 1");
		// The third click closes the first miss; p[2][0] against p[1][0] is the second miss, past
		// the limit of 1.
		open(game, p[2][0], p[1][0]);
		assertTrue(game.finished_());
		assertFalse(game.open(p[0][0]));
	}

	@Test
	void a_miss_passes_the_turn_and_the_top_score_wins_or_ties() {
		Game game = started(2, 4);
		Card[][] p = pairs(game.cards());
		// Trace: player 1 misses p0/p1 and the turn passes; player 2 matches p0 and p1, keeping
		// the turn, then misses p2/p3. The parentheses mark the player to move.
		open(game, p[0][0], p[1][0], p[0][1], p[0][0], p[1][0], p[1][1], p[2][0], p[3][0]);
		assertEquals("Scores: (0), 2.  Player 1's turn.", game.status());
		// Player 1 now matches p2 and p3, reaching 2 against 2, so winner() is -1 for the tie.
		open(game, p[2][1], p[2][0], p[3][0], p[3][1]);
		assertTrue(game.finished_());
		assertEquals(-1, game.winner());
		assertEquals("Scores: (2), 2.  Tie!", game.status());

		game = started(2, 2);
		p = pairs(game.cards());
		// Player 1 misses, then player 2 takes both pairs, so winner() is the zero-based index 1.
		open(game, p[0][0], p[1][0], p[0][1], p[0][0], p[1][0], p[1][1]);
		assertEquals(1, game.winner());
		assertTrue(game.status().endsWith("Player 2 wins!"));
	}

	@Test
	void layout_rows_differ_by_one_card_and_hit_finds_each_cell() {
		Game game = new Game();
		game.shuffle(5);
		// Ten cards on a 400 by 400 field come in rows of 3, 3 and 4, in some order.
		List layout = game.layout(400, 400);
		int[] lengths = new int[layout.size()];
		for( int i = 0; i < lengths.length; i++ ) lengths[i] = ((List) layout.get(i)).size();
		Arrays.sort(lengths);
		assertArrayEquals(new int[] { 3, 3, 4 }, lengths);

		for( int i = 0; i < layout.size(); i++ ) {
			List row = (List) layout.get(i);
			for( int j = 0; j < row.size(); j++ ) {
				// Each row splits the full width by its own card count, so in a row of 4 the
				// centre of card j=1 is x=150.
				int x = (int) ((j + 0.5) * 400 / row.size());
				// Rows share the height evenly; with 3 rows the centre of row i=2 is y=333.
				int y = (int) ((i + 0.5) * 400 / layout.size());
				assertSame(row.get(j), game.hit(x, y, 400, 400));
			}
		}
		// Points left of the field or at y equal to its height are off the field and hit nothing.
		assertNull(game.hit(-1, 10, 400, 400));
		assertNull(game.hit(10, 400, 400, 400));
	}
}
