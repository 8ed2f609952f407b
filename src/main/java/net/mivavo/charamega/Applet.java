/*
 * Applet whose content pane holds a single Ui, built with the applet's root pane.
 */
package net.mivavo.charamega;

import javax.swing.JApplet;

public class Applet extends JApplet {
    public Applet() {
        getContentPane().add(new Ui(getRootPane()));
    }
}
