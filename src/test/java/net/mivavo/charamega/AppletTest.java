/*
 * Checks that clicking the applet's link hands its URL to the applet context. A dynamic proxy
 * stands in for both AppletStub and AppletContext and records each showDocument argument. A
 * synthetic click on the first HyperlinkLabel in the applet's component tree must record exactly
 * one URL.
 */
package net.mivavo.charamega;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class AppletTest {
  @Test
  void the_link_opens_through_the_applet_context() {
    final List shown = new ArrayList();
    // One object serves as both the stub and its context, recording each document it is asked to show.
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AppletStub.class, AppletContext.class },
        (proxy, method, args) -> {
          if (method.getName().equals("showDocument")) shown.add(args[0].toString());
          // Answering getAppletContext with the proxy itself sends the applet's context calls back
          // into this same recording handler.
          return method.getName().equals("getAppletContext") ? proxy : null;
        });
    Applet applet = new Applet();
    applet.setStub((AppletStub) host);

    HyperlinkLabel link = (HyperlinkLabel) UiTest.all(applet, HyperlinkLabel.class).get(0);
    // A single left click at (1, 1) is dispatched straight to the label, with no window around it.
    link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    assertEquals(1, shown.size());
    assertEquals("http://www.puzzle-host.example/", shown.get(0));
  }
}
