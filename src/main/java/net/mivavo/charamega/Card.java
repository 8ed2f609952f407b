/*
 * Keeps one card's symbol, a random tilt and the times of its last open, close and match, and from
 * these gives its open and matched flags and its flip and fade progress at any moment.
 */
package net.mivavo.charamega;

public class Card {
    private char symbol;
    private double angle;
    private long flip_interval;
    private long remove_interval;
    private long close_time;
    private long open_time;
    private long match_time;

    public Card(char symbol, long time) {
        this.symbol = symbol;
        angle = Math.random() * Math.PI - Math.PI / 2;
        flip_interval = 200000000;
        remove_interval = 200000000;
        // A new card counts as closed and unmatched, and already at rest: flip_state gives -1
        // straight away.
        close_time = time - flip_interval;
        open_time = close_time - 1;
        match_time = open_time;
    }

    public char symbol() { return symbol; }
    public double angle() { return angle; }

    public void open(long time) {
        if (!opened_())
            open_time = time;
    }
    public void close(long time) {
        if (opened_())
            close_time = time;
    }
    public void match(long time) {
        if (!matched_())
            match_time = time;
    }

    /**
     * Comparing by subtraction keeps the order right even if the time values wrap around.
     */
    public boolean opened_() { return close_time - open_time <= 0; }
    public boolean matched_() { return close_time - match_time <= 0; }

    public double flip_state(long time) {
        double s = 0;
        long t = 0;
        
        if (opened_())
            s = 1.0;
        else
            s = -1.0;
        
        t = Math.max(1, time - Math.max(close_time, open_time));

        if (t >= flip_interval)
            return s;
        else
            return s * (t * 2 - flip_interval) / flip_interval;
    }

    public double visible_state(long time) {
        long t = 0;
        if (!matched_())
            return 1.0;
        
        // The fade starts half a flip after the match: 200000000 after it, t = 100000000 and the
        // result is 0.5.
        t = Math.max(1, time - match_time - flip_interval / 2);
        
        return Math.max(0.0, 1.0 - t / (double) remove_interval);
    }

   public boolean auto_close_(long time) {
        if (opened_())
            return time - open_time > 2000000000;
        else
            return false;
    }

    public String toString() { return symbol + (matched_() ? "[matched]" : opened_() ? "[opened]" : ""); }
}
