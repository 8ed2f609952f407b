/*
 * Shows a link-styled Swing label: the text is HTML-escaped, underlined in dark blue and given a
 * hand cursor. A click opens the stored URI through the applet context when the label sits inside
 * a JApplet, and through the desktop browser otherwise. Checked exceptions from opening the link
 * are rethrown unchecked.
 */
package net.mivavo.charamega;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class HyperlinkLabel extends JLabel {
    private URI uri;

    public HyperlinkLabel(String url) {
        // URI.create throws IllegalArgumentException for a malformed string.
        this(URI.create(url), url);
    }

    public HyperlinkLabel(URI uri) {
        this(uri, uri.toString());
    }

    public HyperlinkLabel(URI uri, String text) {
        this.uri = uri;

        String ui_text = text;
        // The ampersand is escaped first so the entities added next are not escaped a second time.
        ui_text = ui_text.replace("&", "&amp;");
        ui_text = ui_text.replace("<", "&lt;");
        ui_text = ui_text.replace(">", "&gt;");

        setText("<html><u>" + ui_text + "</u></html>");
        setForeground(Color.blue.darker());

        setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Needed for processMouseEvent to receive mouse events when no mouse listener is
        // registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public void processMouseEvent(MouseEvent e) {
        try {
            if (e.getID() == MouseEvent.MOUSE_CLICKED) {
                Container container = SwingUtilities.getAncestorOfClass(JApplet.class, this);
                if (container != null) {
                    ((JApplet) container).getAppletContext().showDocument(uri.toURL());
                } else {
                    Desktop.getDesktop().browse(uri);
                }
            }
            // Called after opening the link so registered mouse listeners still receive every
            // event.
            super.processMouseEvent(e);
        } catch (Throwable t) {
            // Lets checked exceptions such as IOException from browse pass through an override
            // that cannot declare them.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
