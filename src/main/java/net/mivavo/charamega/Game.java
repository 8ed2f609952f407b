/*
 * Runs a pair-matching card game: a pool of symbol characters is cut into shuffled pairs of Card
 * objects, arranged into rows for a given width and height, and opened two at a time while
 * per-player match counts and a single-player move and time budget are tracked. `cards` stays null
 * until `shuffle` runs, so `shuffle` must come before `ensure_shuffled`, `start`, `layout` or
 * `compute_limits`. `start` then resets scores and the timer. `hit` maps a pixel to a card, `open`
 * applies the turn rules, `update` closes a non-matching pair once both cards allow it, and
 * `finished_` and `status` report the outcome.
 */
package net.mivavo.charamega;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Game {
	/**
	 * Pool of Character values filled by the constructor, reshuffled on every `shuffle` so each
	 * deal draws a different subset.
	 */
	private ArrayList symbols = new ArrayList();
	/**
	 * True between a deal and `start`, and again after a fresh `shuffle`; it decides whether
	 * `layout` may be rebuilt and whether `stop` reveals the board.
	 */
	private boolean shuffled;
	private ArrayList cards;
	private List layout;
	private Card first;
	private Card second;
	/**
	 * Count of mismatched pairs this round, compared against `max_non_matching` in single-player
	 * mode.
	 */
	private int non_matching;
	private int seconds;
	/**
	 * One match count per player; its length is the player count.
	 */
	private int[] matches;
	private int player;
	private long start_time;
	private boolean playing;
	private int layout_cols;
	private int layout_rows;
	private int max_non_matching;
	private int max_seconds;
	private String version;

	public Game()
	{
		add_range(0x03B1, 0x03C9);
		add_all(Arrays.asList(0x0439, 0x044A, 0x0463, 0x0467));
		add_range(0x20A0, 0x20B5);
		add_all(Arrays.asList(0x2190, 0x2194, 0x21CC));
		add_all(Arrays.asList(0x221A, 0x221E, 0x222B, 0x222E));
		add_all(Arrays.asList(0x2318, 0x23CE, 0x23CF, 0x23E3));
		add_all(Arrays.asList(0x25A8, 0x25A9));
		add_range(0x25C6, 0x25D0);
		add_all(Arrays.asList(0x25D4));
		add_range(0x2600, 0x261A);
		add_range(0x2620, 0x2630);
		add_range(0x2638, 0x2672);
		add_range(0x267A, 0x2689);
		add_range(0x2690, 0x269C);
		add_all(Arrays.asList(0x26A0, 0x26A1));
		add_all(Arrays.asList(0x2706, 0x2707, 0x2708, 0x2709));
		add_all(Arrays.asList(0x270C, 0x270D, 0x270E));
		add_all(Arrays.asList(0x2744));

		// Starts with one player, so `matches` is never null.
		players_set(1);
	}

	public boolean ensure_shuffled()
	{
		if( shuffled )
			return false;
		// Redeals the same number of pairs as the current deal.
		shuffle((cards.size() / 2));
		return true;
	}

	public void shuffle(int npairs)
	{
		// `subList` below throws if `npairs` exceeds the pool size.
		Collections.shuffle(symbols);
		ArrayList cards = new ArrayList(npairs);
		long time = System.nanoTime();
		for( Object symbol : symbols
					.subList(0, npairs) ) {
			cards.add(new Card(((Character) symbol).charValue(), time));
			cards.add(new Card(((Character) symbol).charValue(), time));
		}
		Collections.shuffle(cards);
		this.cards = cards;
		// Clearing the layout forces `layout` to rebuild rows for the new cards.
		layout = null;
		first = second = null;
		non_matching = 0;
		seconds = 0;
		shuffled = true;
		compute_limits();
	}

	public void players_set(int nplayers)
	{
		matches = new int[nplayers];
		player = 0;
	}

	public ArrayList cards()
	{
		return cards;
	}

	public void start()
	{
		ensure_shuffled();
		// From here until the next `shuffle`, `layout` returns the cached rows whatever size it is
		// asked for.
		shuffled = false;
		for( int i = 0, count = matches.length; i < count; i++ ) {
			matches[i] = 0;
		}
		player = 0;
		start_time = System.nanoTime();
		playing = true;
	}

	public void stop()
	{
		playing = false;

		if( ! shuffled ) {
			long time = System.nanoTime();
			// Staggers reveals over 200 ms in total; for example, 20 cards open 10,000,000 ns
			// apart.
			long delay = 200000000 / cards.size();
			for( Object row : layout ) {
				for( Object element : (List) row ) {
					Card card = (Card) element;
					if( ! card.matched_() ) card.open(time);
					time += delay;
				}
			}
		}
	}

	public List layout(final int w, final int h)
	{
		if( layout != null && ! shuffled )
			return layout;
		final int n = cards.size();
		final int cols = columns(w / (float) h);
		final int rows = (int) Math.ceil(n / (float) cols);
		if( layout != null && layout_cols == cols && layout_rows == rows )
			return layout;
		final List layout = new ArrayList(rows);
		// Shortfall of the grid: the last `d` rows each hold one card fewer. For 10 cards in 4
		// columns there are 3 rows, so d = 2 and the rows hold 4, 3 and 3 cards.
		final int d = cols * rows - n;
		for( int i = 0, c = 0; i < rows; i++ ) {
			final int row_len = cols -
						((i < rows - d) ? 0 : 1);
			final ArrayList row
				= new ArrayList(row_len);
			for( int j = 0; j < row_len; j++, c++ ) {
				row.add(cards.get(c));
			}
			layout.add(row);
		}
		// Shuffles only the row order, so the short rows are not always at the bottom; cards keep
		// their order within each row.
		Collections.shuffle(layout);

		layout_cols = cols;
		layout_rows = rows;
		return this.layout = layout;
	}

	public boolean update()
	{
		final long time = System.nanoTime();
		seconds = (int) ((time - start_time) / 1000000000);
		if( second == null ) return false;
		// Both cards must allow auto-closing before either is closed.
		if( first.auto_close_(time) ) {
			if( second.auto_close_(time) ) {
				first.close(time);
				second.close(time);
				return true;
			}
		}
		return false;
	}

	public int matched()
	{
		int matched = 0;
		for( int i = 0; i < matches.length; i++ ) {
			matched += matches[i];
		}
		return matched;
	}

	public boolean finished_()
	{
		return matched() * 2 == cards.size()
			|| ! multiplayer_() && (non_matching > max_non_matching || seconds >= max_seconds);
	}

	public int winner()
	{
		int max = -1;
		int winner = -1;
		for( int i = 0, count = matches.length; i < count; i++ ) {
			// A later tie with the current highest resets `winner` to -1. For {2,3,3} the result
			// is -1; for {1,3,2} it is 1.
			if( matches[i] > max ) {
				max = matches[ winner = i ];
			} else if( matches[i] == max ) {
				winner = -1;
			}
		}
		return winner;
	}

	public boolean multiplayer_()
	{
		return matches.length > 1;
	}

	public String status()
	{
		if( multiplayer_() ) {
			StringBuffer sb = new StringBuffer();
			sb.append("Scores: ");
			for( int i = 0, count = matches.length; i < count; i++ ) {
				if( i > 0 ) sb.append(", ");
				boolean mark = playing && i == player;
				if( mark ) sb.append("(");
				sb.append(String.valueOf(matches[i]));
				if( mark ) sb.append(")");
			}
			sb.append(".  ");
			if( finished_() ) {
				int w;
				if( (w = winner()) >= 0 )
					sb.append("Player " + (w + 1) + " wins!");
				else
					sb.append("Tie!");
			} else
				sb.append("Player " + (player + 1) + "'s turn.");
			return sb.toString();
		}

		int sec = max_seconds - seconds;
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("Time left: %02d:%02d.",sec / 60, sec % 60));
		sb.append("  Non-matching: " + non_matching + " / " + max_non_matching + ".");
		int left;

		if( (left = cards.size() / 2 - matched()) == 0 ) {
			sb.append("  You win!");
			System.out.println("" + cards.size() / 2 + "," + non_matching + "," + seconds);
		} else
			sb.append("  Pairs left: " + left + ".");
		return sb.toString();
	}

	public boolean open(Card card)
	{
		if( finished_() ) return false;
		if( card.matched_() ) return false;
		// An open card cannot be picked again while fewer than two cards are open, so a card
		// cannot pair with itself.
		if( card.opened_() && (first == null || second == null) ) return false;

		final long time = System.nanoTime();
		if( first == null ) {
			card.open(time);
			first = card;
		} else if( second == null ) {
			card.open(time);
			second = card;
		} else {
			first.close(time);
			second.close(time);
			card.open(time);
			first = card;
			second = null;
		}

		if( second != null ) {
			if( first.symbol() == second.symbol()	) {
				first.match(time);
				second.match(time);
				second = first = null;
				// On a match the same player keeps the turn; on a mismatch the turn passes to the
				// next player, wrapping around.
				matches[player]++;
			} else {
				non_matching++;
				player = (player + 1) % matches.length;
			}
		}
		return true;
	}

	public Card hit(int x, int y, int w, int h)
	{
		if( x < 0 || y < 0 ) return null;
		List layout = layout(w, h);
		// Rows split the height evenly. With h = 300 and 3 rows, y = 150 gives row 1. Columns
		// split the width per row, so shorter rows have wider cells.
		int i = (y * layout.size()) / h;
		if( i >= layout.size() ) return null;
		List row = (List) layout.get(i);
		int j = (x * row.size()) / w;
		if( j >= row.size() ) return null;
		return (Card) row.get(j);

	}

	public String version() {
		try {
			// Loaded once from the `version.properties` resource next to this class, then cached.
			if (version != null) return version;
			InputStream is = null;
			Properties properties = null;
			try {
				is = getClass().getResourceAsStream("version.properties");
				properties = new Properties();
				properties.load(is);
			} finally {
				if (is != null) is.close();
			}
			return version = properties.getProperty("version");
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public void compute_limits()
	{
		int pairs = cards.size() / 2;
		max_non_matching = 0;
		max_seconds = 2;
		// Adds a per-pair step for each pair count from `pairs` down to 3. For 5 pairs this gives
		// 1+1+1 = 3 mismatches and 2+2+2+2 = 8 seconds; with 2 or fewer pairs the limits stay 0
		// and 2.
		for( int i = pairs; i >= 3; i-- ) {

			max_non_matching 
				+= (i > 180
				    ? 9
				    : (i > 150
				       ? 8
				       : (i > 120
					  ? 7
					  : (i > 90
					     ? 6
					     : (i > 60
						? 5
						: (i > 30
						   ? 4
						   : (i > 20
						      ? 3
						      : (i > 8
							 ? 2
							 : 1))))))));

			max_seconds
				+= (i > 160
				    ? 30
				    : (i > 120
				       ? 25
				       : (i > 80
					  ? 20
					  : (i > 60
					     ? 15
					     : (i > 40
						? 12
						: (i > 30
						   ? 10
						   : (i > 20
						      ? 8
						      : (i > 9
							 ? 6
							 : (i > 5
							    ? 4
							    : 2)))))))));
		}
	}

	public int columns(float aspect)
	{
		int n = cards.size();
		int m;
		// Starts near the column count that gives square cells and lowers it until every row is
		// full, or the missing cards (c - n % c) are no more than the full row count. This keeps
		// each short row one card short. For 10 cards at aspect 1, c starts at 4 and stops at
		// once, since 2 <= 2; c = 1 always stops.
		int c = Math.max(1, (int) Math.ceil(Math.sqrt(n * aspect)));

		while( true ) {
			m = n % c;
			if( m == 0 || c - m <= n / c ) break;
			c--;
		}

		return c;
	}

	public void add_range(int from, int to)
	{
		// Both ends are included, and each int is narrowed to a char.
		for( int i = from; i <= to; i++ ) {
			symbols.add(new Character((char) i));
		}
	}

	public void add_all(Collection xs)
	{
		for( Object value : xs ) {
			// Each element must be a Number.
			symbols.add(new Character((char) ((Number) value).intValue()));
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
