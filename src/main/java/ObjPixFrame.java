/* Stand-in for the applet host (a browser's Java plug-in or appletviewer):
   it opens ObjPixScreen in a Frame, gives it the parameters of an applet tag,
   a code base and document base, and an AppletContext, and runs its life
   cycle. Usage: java -jar objpix.jar width=400 height=300 url=... */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class ObjPixFrame extends Frame
                         implements AppletStub, AppletContext
{
    public ObjPixScreen applet;
    private Hashtable params = new Hashtable();
    private URL base;

/* open the viewer: parameters as name=value, bases in folder dir */
    public static ObjPixFrame open (String[] args, File dir)
            throws IOException {
        ObjPixFrame f = new ObjPixFrame();
        for (int i = 0; i < args.length; i++) {
            // The name ends at the first '=', so a value may hold more; a repeated name keeps the
            // last value. An argument without '=' makes substring throw.
            int eq = args[i].indexOf('=');
            f.params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        // For an existing directory toURI ends the URL in '/', so relative names resolved against
        // it stay inside dir.
        f.base = dir.getCanonicalFile().toURI().toURL();
        f.applet = new ObjPixScreen();
        // The stub goes in before init so getParameter and the bases already answer there.
        f.applet.setStub(f);
        // width and height are required: a missing one makes parseInt throw.
        f.applet.setPreferredSize(new Dimension(
                Integer.parseInt(f.getParameter("width")),
                Integer.parseInt(f.getParameter("height"))));
        f.add(f.applet);

/* a peer first: the toolbar icons need createImage */
        f.pack();
        f.applet.init();
        f.applet.start();
        f.setVisible(true);
        return f;
    }

    public static void main (String[] args) throws IOException {
        open(args, new File("."));
    }

/* window closed: end the applet and the program */
    public final boolean handleEvent (Event evt) {
        if (evt.id != Event.WINDOW_DESTROY)
            return super.handleEvent(evt);
        // stop before destroy; exit then ends any thread still running.
        applet.stop();
        applet.destroy();
        System.exit(0);
        return true;
    }

/* AppletStub; isActive is the window's own */
    public final URL getDocumentBase () { return base; }
    public final URL getCodeBase () { return base; }
    public final String getParameter (String name) {
        return (String)params.get(name);
    }
    public final AppletContext getAppletContext () { return this; }
    public final void appletResize (int width, int height) {
        // pack resizes the window around the new preferred size.
        applet.setPreferredSize(new Dimension(width, height));
        this.pack();
    }

/* AppletContext: no browser, so documents are printed */
    public final void showDocument (URL url) { showDocument(url, "_self"); }
    public final void showDocument (URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }
    public final Image getImage (URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }
    /**
     * With no browser these return null or do nothing.
     */
    public final AudioClip getAudioClip (URL url) { return null; }
    public final Applet getApplet (String name) { return null; }
    public final Enumeration getApplets () { return null; }
    public final void showStatus (String status) { }
    public final void setStream (String key, InputStream stream) { }
    public final InputStream getStream (String key) { return null; }
    public final Iterator getStreamKeys () { return null; }
}
