// Stands in for a browser's Java plug-in, which no registry serves for Java 17: it loads the
// Charamega applet into a window and prints each document the applet asks to show, as
// "showDocument <url>", where a browser would open it.
// Run against the built jar: java -cp target/charamega-1.0.jar examples/AppletHost.java

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The java.applet API is deprecated for removal, and this keeps it from raising warnings.
 */
@SuppressWarnings("removal")
public class AppletHost {
  public static void main(String argv[]) {
    // The applet and its frame are built on the Swing event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        net.mivavo.charamega.Applet applet = new net.mivavo.charamega.Applet();
        // One object serves as both the applet's stub and its context.
        Object host = Proxy.newProxyInstance(AppletHost.class.getClassLoader(), new Class[] { AppletStub.class, AppletContext.class },
            (proxy, method, args) -> {
              if (method.getName().equals("showDocument")) System.out.println("showDocument " + args[0]);
              // getAppletContext answers with the proxy itself, so the stub and the context are
              // one object. Every other method returns null.
              return method.getName().equals("getAppletContext") ? proxy : null;
            });
        // The stub is set before init and start, so the applet can reach its context from them.
        applet.setStub((AppletStub) host);
        JFrame frame = new JFrame("Charamega");
        frame.getContentPane().add(applet);
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
      }
    });
  }
}
