/*
 * Draws the game's cards in the rows returned by the game's layout, and turns a mouse press and
 * release on the same card into a call that opens it. Each paint reads System.nanoTime once and
 * asks each card in the layout for its flip and fade state at that moment. It then draws the card
 * translated, tilted, scaled and tinted to match. Cards that are still animating schedule a
 * repaint of their own area, so the animation keeps running until it settles. The mouse handlers
 * share the held and hovered cards with painting, which draws the hovered card with a darker
 * border.
 */
package net.mivavo.charamega;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public class Field extends JComponent {
    private Color field_color = Color.WHITE;
    private Color border_color = Color.GRAY;
    private Color active_border_color = Color.DARK_GRAY;
    private Color symbol_color = Color.BLACK;
    private Color back_color = Color.LIGHT_GRAY;
    private Color face_color = new Color(0xFFFFDD);
    private Game game;
    /**
     * Card under the pointer when the button went down; a release opens a card only if it hits
     * this same card.
     */
    private Card hold;
    /**
     * Card drawn with active_border_color; changes trigger a repaint.
     */
    private Card hovered;

    public Field(Game game) {
        InputStream source = null;
        Font font = null;
        
        
        try {
            this.game = game;
            
            
            setOpaque(true);
            setDoubleBuffered(true);
            setPreferredSize(new Dimension(790, 500));
        
            
            try {
                source = getClass().getResourceAsStream("DejaVuSans.ttf");
                
                // Font.createFont yields a 1-point font, so paintComponent derives the real size
                // from the card size.
                font = Font.createFont(Font.TRUETYPE_FONT, source);
            }
            finally {
                // Closing in finally releases the stream even when font creation fails.
                if (source != null)
                    source.close();
            }
        
            
            setFont(font);
        
            
            // Enabling these masks makes the process methods below receive mouse events without
            // any listener being registered.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }
        
        catch (Throwable e) {
            // Rethrows any failure, including checked font or IO errors, unchanged and undeclared;
            // the throw keyword only satisfies the compiler, since rethrow never returns.
            throw rethrow(e);
        }
    }

    public void processMouseEvent(MouseEvent event) {
        if (isEnabled())
            if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                hold = hit(event.getX(), event.getY());
            } else if (event.getID() == MouseEvent.MOUSE_RELEASED && hold != null && hold == hit(event.getX(), event.getY())) {
                game.open(hold);
                repaint();
            } else if (event.getID() == MouseEvent.MOUSE_EXITED && hovered != null) {
                hovered = null;
                repaint();
            }
        
        // Passing the event on keeps any registered mouse listeners working.
        super.processMouseEvent(event);
    }

    public void processMouseMotionEvent(MouseEvent event) {
        Card h = null;
        
        if (isEnabled()) {
            h = hit(event.getX(), event.getY());
            
            // While dragging, only the held card can be highlighted, and only while the pointer is
            // over it. Leaving it clears the highlight.
            if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
                if (h == hold && h != hovered) {
                    hovered = h;
                    repaint();
                }
                
                if (h != hold && hold == hovered) {
                    hovered = null;
                    repaint();
                }
            } else if (h != hovered) {
                hovered = h;
                repaint();
            }
        }
        
        super.processMouseMotionEvent(event);
    }

    public void paintComponent(Graphics graphics) {
        Graphics2D g = null;
        int w = 0;
        int h = 0;
        Insets insets = null;
        long time = 0;
        Font font = null;
        FontRenderContext frc = null;
        double rm_scale = 0;
        Rectangle2D.Double card_bounds = null;
        AffineTransform save_t = null;
        List layout = null;
        double max_cols = 0;
        double rh = 0;
        double card_size = 0;
        double font_size = 0;
        double y = 0;
        double cw = 0;
        double x = 0;
        Card card = null;
        double visible = 0;
        int paint_x = 0;
        int paint_y = 0;
        int paint_w = 0;
        int paint_h = 0;
        double flip = 0;
        boolean partly_hidden = false;
        double v_scale = 0;
        GlyphVector gv = null;
        Rectangle2D gb = null;
        double fit = 0;
        double scale = 0;
        AffineTransform save_t_2 = null;
        
        Iterator cells = null;
        Iterator rows = null;
        
        
        g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        
        w = getWidth();
        h = getHeight();
        
        g.setColor(field_color);
        // The whole area is cleared, including the insets, before the insets are removed from the
        // drawing size.
        g.fillRect(0, 0, w, h);
        
        insets = getInsets();
        
        w -= insets.left + insets.right;
        h -= insets.top + insets.bottom;
        
        // layout:
        layout = game.layout(w, h);
        
        
        // all calculations should be done relative the current time
        // to play smooth animations
        time = System.nanoTime();
        
        // Column count of the widest row, assuming the cards are spread evenly: for example, 12
        // cards in 3 rows gives 4.
        max_cols = Math.ceil(game.cards().size() / (double) layout.size());
        rh = h / (double) layout.size();
        // The card fits the smaller of row height and column width, with margin: 790x500 in 3 rows
        // of 4 gives min(166.7, 197.5) / 1.4 ≈ 119.
        card_size = Math.min(rh, w / max_cols) / 1.4;
        font_size = card_size;
        font = g.getFont().deriveFont((float)font_size);
        frc = g.getFontRenderContext();
        // A fading card grows; v_scale goes from 0 up to rm_scale, so its area is widened to
        // rm_scale cells.
        rm_scale = 2.0;
        card_bounds = new Rectangle2D.Double();
        
        // save original matrix
        save_t = g.getTransform();

        y = rh / 2 + insets.top;
        rows = layout.iterator();
        while (rows.hasNext()) {
            Object row = rows.next();
            // Each row spreads its own cards over the full width, so a shorter row gets wider
            // cells.
            cw = w / (double) ((List)row).size();
            x = cw / 2 + insets.left;
            
            cells = ((List)row).iterator();
            while (cells.hasNext()) {
                card = (Card) cells.next();
                    visible = card.visible_state(time);
                    if (visible < 1.0) {
                        // when paint area is scaled, we need to take 
                        // it in to account
                        paint_x = (int) Math.floor(x - (cw * rm_scale) / 2 - 1);
                        // The bounds are rounded outward and padded by one pixel on each side.
                        paint_y = (int) Math.floor(y - (rh * rm_scale) / 2 - 1);
                        paint_w = (int) Math.ceil((cw * rm_scale) + 2);
                        paint_h = (int) Math.ceil((rh * rm_scale) + 2);
                    } else {
                        paint_x = (int) Math.floor(x - cw / 2 - 1);
                        paint_y = (int) Math.floor(y - rh / 2 - 1);
                        paint_w = (int) Math.ceil(cw + 2);
                        paint_h = (int) Math.ceil(rh + 2);
                    }
                    
                    // Cards that have fully faded, or that lie outside the clip, are skipped,
                    // which also stops their repaints.
                    if (visible > 0.0 && g.hitClip(paint_x, paint_y, paint_w, paint_h)) {
                        flip = card.flip_state(time);
                        
                        partly_hidden = visible < 1.0;
                        // A card that is mid-flip or fading asks for a repaint of just its own
                        // area in 30 ms; this is what drives the animation.
                        if (partly_hidden || flip > -1.0 && flip < 1.0)
                            repaint(30, paint_x, paint_y, paint_w, paint_h);
        
                        g.translate(x, y);
                        // With visible 0.25, sqrt gives 0.5 and v_scale = 2 - 1 = 1, so the card
                        // is drawn twice as tall.
                        v_scale = rm_scale - Math.sqrt(visible) * rm_scale;
                        // The horizontal scale |flip| narrows the card to nothing at mid-flip. The
                        // sign of flip then picks face or back below.
                        g.scale(Math.abs(flip) + v_scale, 1.0 + v_scale);
                        // The tilt shrinks with visibility, so a vanishing card straightens out.
                        g.rotate(card.angle() * visible);
                        
                        card_bounds.setRect(-card_size / 2, -card_size / 2, card_size, card_size);

                        if (flip > 0)
                            g.setColor(with_alpha(face_color, visible));
                        else
                            g.setColor(with_alpha(back_color, visible));
                        g.fill(card_bounds);

                        if (flip > 0) {
                            // Alpha sqrt(visible) fades the symbol more slowly than the card:
                            // visible 0.25 gives 0.5.
                            g.setColor(with_alpha(symbol_color, Math.sqrt(visible)));
                            gv = font.createGlyphVector(frc, String.valueOf(card.symbol()));
                            gb = gv.getVisualBounds();
                            fit = 0.9;
                            // This fits the glyph's visual bounds within 90% of the card. It only
                            // ever shrinks the glyph, never enlarges it.
                            scale = Math.min(card_bounds.width * fit / gb.getWidth(), card_bounds.height * fit / gb.getHeight());
                            save_t_2 = g.getTransform();
                            if (scale < 1.0)
                                g.scale(scale, scale);
                            // This offset puts the centre of the glyph's visual bounds at the
                            // origin, which is the card's centre.
                            g.drawGlyphVector(gv, -(float)(gb.getX() + gb.getWidth() / 2), -(float)(gb.getY() + gb.getHeight() / 2));
                            // Undoes the glyph scaling so the border is drawn at card scale.
                            g.setTransform(save_t_2);
                        }
        
                        if (card == hovered)
                            g.setColor(with_alpha(active_border_color, visible));
                        else
                            g.setColor(with_alpha(border_color, visible));
                        g.draw(card_bounds);

                        // restore matrix
                        g.setTransform(save_t);
                    }
                    // Advancing x even for skipped cards keeps the other cards in place.
                    x += cw;
            }
            y += rh;
        }
    }

    public Card hit(int x, int y) {
        Insets insets = null;
        Dimension size = null;
        
        insets = getInsets();
        size = getSize();
        
        // Converts component coordinates to content coordinates and passes the content size, so
        // the game can match them against the same layout that painting uses.
        return game.hit(x - insets.left, y - insets.top, size.width - insets.left - insets.right, size.height - insets.top - insets.bottom);
    }

    /**
     * Alpha 0..1 maps to 0..255 with truncation, so 0.5 gives 127. The callers pass visible_state
     * values, which stay within 0..1.
     */
    public Color with_alpha(Color c, double alpha) { return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(alpha * 255)); }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged. At the call site
        // T is inferred as RuntimeException, so no throws clause is needed.
        throw (T) thrown;
    }
}
