// Stand-in for a browser's applet host: no browser or JDK here runs applets any more.
// Gives the DNDUpload applet the page address (its document base) and its toFolder
// parameter, calls init() and start(), and shows it in a window.
// java -cp target/classes AppletHost http://localhost/NetStorage/ "toFolder=/oneNet/NetStorage/VOL/&session=1"

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost {
    public static void main(String[] args) throws Exception {
        final URL page = new URL(args[0]);
        final String toFolder = args[1];
        DNDUpload applet = new DNDUpload();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return page; }
            public URL getCodeBase() { return page; }
            public String getParameter(String name) { return name.equals("toFolder") ? toFolder : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        applet.init();
        applet.start();
        JFrame frame = new JFrame("NetStorage upload");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(640, 480);
        frame.setVisible(true);
    }
}
