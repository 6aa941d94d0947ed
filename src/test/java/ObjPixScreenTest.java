/*
 * Tests the viewer as main would run it: each test writes a JPEG filmstrip of coloured frames into
 * a temporary folder and opens it through ObjPixFrame.open. Tests of later stages call the private
 * startViewer by reflection and poll the viewer's fields until it has loaded. Synthetic mouse
 * events drive the canvas and toolbar buttons, and PixelGrabber reads back what is drawn. The host
 * field holds the open frame, so close can stop it after each test or before open replaces it.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* the viewer as ObjPixFrame hosts it; tests of its jobs begin behind the
   licence check by calling startViewer, as start() does once it passes */
public class ObjPixScreenTest
{
    /**
     * One colour per frame, so a strip can have at most four frames. The channels differ by 128,
     * far beyond assertColour's tolerance, so JPEG loss cannot make one frame pass for another.
     */
    private static final Color[] COLOURS = { new Color(0xc04040),
        new Color(0x40c040), new Color(0x4040c0), new Color(0xc0c040) };
    private static final int DRAG = 20, AUTOPAN = 30; // ObjPixScreen's modes

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ObjPixFrame host;
    /**
     * Changing it affects only later opens in the same test, because JUnit makes a new instance
     * for each test.
     */
    private int stripType = BufferedImage.TYPE_INT_RGB;

    @After public void close() {
        if (host != null) {
            host.applet.stop();
            host.dispose();
        }
    }

/* opens a 200 x 160 viewer on a filmstrip of frames w x h, as main does */
    private ObjPixScreen open(int w, int h, int frames, String... params)
            throws Exception {
        // A test can open a second viewer, so the first is stopped and its frame disposed before
        // it is replaced.
        close();
        File dir = tmp.newFolder();
        // Frames are stacked vertically, frame i at rows i*h to i*h+h-1. For example, 40 x 32 with
        // four frames gives a 40 x 128 strip.
        BufferedImage strip = new BufferedImage(w, h * frames,
                stripType);
        Graphics g = strip.getGraphics();
        for (int i = 0; i < frames; i++) {
            g.setColor(COLOURS[i]);
            g.fillRect(0, i * h, w, h);
        }
        ImageIO.write(strip, "jpg", new File(dir, "strip.jpg"));
        // The caller's parameters go after the fixed four. Hashtable.put keeps the last value for
        // a name, so an extra "width=..." would replace the default.
        String[] args = new String[4 + params.length];
        args[0] = "width=200";
        args[1] = "height=160";
        args[2] = "url=strip.jpg";
        args[3] = "numFrames=" + frames;
        System.arraycopy(params, 0, args, 4, params.length);
        host = ObjPixFrame.open(args, dir);
        return host.applet;
    }

/* starts behind the check and waits until the image is fully loaded and
   the step that loaded it has ended */
    private static void startViewer(ObjPixScreen a) throws Exception {
        // startViewer is private, so reflection is used to reach it.
        Method m = ObjPixScreen.class.getDeclaredMethod("startViewer");
        m.setAccessible(true);
        m.invoke(a);
        waitFor("loaded", () -> a.loadState == 10000);
        // An empty block on the viewer's monitor waits for the loading step to release it. It also
        // makes that step's writes visible here.
        synchronized (a) { }
    }

    private ObjPixScreen viewer(int frames, String... params) throws Exception {
        ObjPixScreen a = open(40, 32, frames, params);
        startViewer(a);
        return a;
    }

    private static void waitFor(String what, BooleanSupplier done)
            throws InterruptedException {
        // The condition is checked before the deadline, so one that is already true never fails.
        // Otherwise it polls every 5 ms for up to 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting: " + what,
                    System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private static void mouse(Component c, int id, int x) {
        // dispatchEvent runs the handlers on the calling thread before it returns, so asserts on
        // the next line see the effect. y is always 10 and the button is always the first.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0,
                x, 10, 1, false, MouseEvent.BUTTON1));
    }

    private static void click(Component c) {
        mouse(c, MouseEvent.MOUSE_PRESSED, 5);
        mouse(c, MouseEvent.MOUSE_RELEASED, 5);
    }

    /**
     * Each channel must be within 47. For example, a red of 0xc0 (192) accepts 145 to 239.
     */
    private static void assertColour(Color c, int rgb) {
        Color got = new Color(rgb);
        assertTrue("expected " + c + ", got " + got,
                Math.abs(c.getRed() - got.getRed()) < 48
                && Math.abs(c.getGreen() - got.getGreen()) < 48
                && Math.abs(c.getBlue() - got.getBlue()) < 48);
    }

    private static Component[] toolbar(ObjPixScreen a) {
        // The toolbar is the viewer's first child, with its buttons in order site, auto-pan, help.
        return ((Container)a.getComponent(0)).getComponents();
    }

    @Test public void initDecodesStringsAndBuildsToolbar() throws Exception {
        ObjPixScreen a = open(40, 32, 3);
        assertEquals("objpix.hdr", a.getString(1005));
        assertEquals(3, toolbar(a).length);
        assertTrue(toolbar(a)[2] instanceof ImageButton);
    }

    @Test public void startStopsAtLicenceCheck() throws Exception {
        ObjPixScreen a = open(40, 32, 3);
        // open has already run init and start, so the fields are still empty here.
        assertNull(a.thread);
        assertNull(a.url);
        assertEquals(0, a.loadState);
    }

    @Test public void startViewerLoadsAndShowsStartFrameCentred()
            throws Exception {
        ObjPixScreen a = viewer(4, "autoPan=no", "startFrame=2");
        assertEquals(40, a.pixelWidth);
        // Four 40 x 32 frames stacked give a 40 x 128 strip.
        assertEquals(128, a.pixelHeight);

/* read back what the display draws: frame 2 centred in 200 x 160; the
   grabber becomes the consumer, so it is held in the viewer's lock order */
        PixelGrabber pg = new PixelGrabber(a.offscreenImage, 0, 0, 200, 160,
                true);
        synchronized (a) {
            assertTrue("offscreen image produced", pg.grabPixels(10000));
        }
        int[] shown = (int[])pg.getPixels();
        // The 40 x 32 frame centred in 200 x 160 covers x 80 to 119 and y 64 to 95. The two points
        // inside it must show frame 2, while (100,61) above it and (77,80) left of it must be
        // black.
        assertColour(COLOURS[2], shown[66 * 200 + 82]);
        assertColour(COLOURS[2], shown[93 * 200 + 117]);
        assertColour(Color.black, shown[61 * 200 + 100]);
        assertColour(Color.black, shown[80 * 200 + 77]);
        // The frame buffer uses the same row-major layout; (100,80) is the centre.
        assertColour(COLOURS[2], a.frameBuffer[80 * 200 + 100]);

/* a grey JPEG decodes to byte pixels: the grabber turns them into RGB */
        stripType = BufferedImage.TYPE_BYTE_GRAY;
        ObjPixScreen b = viewer(4, "autoPan=no", "startFrame=2");
        waitFor("drawn", () -> b.frameBuffer[80 * 200 + 100] != 0);
        // Grey for 0x4040c0 with common luma weights: 0.3*64 + 0.59*64 + 0.11*192 is about 79, or
        // 0x4f.
        assertColour(new Color(0x4f4f4f), b.frameBuffer[80 * 200 + 100]);
    }

    @Test public void autoPanWrapsOrTurnsBackWithPartialStitch()
            throws Exception {
        ObjPixScreen a = viewer(3);
        // Auto-pan is on by default. Reaching frame 2 and then 0 with direction still 1 shows it
        // wraps forward.
        waitFor("last frame", () -> a.frameIndex == 2);
        waitFor("wrapped to the first", () -> a.frameIndex == 0);
        assertEquals(1, a.direction);

        ObjPixScreen b = viewer(3, "partialStitch=yes");
        // With partialStitch the strip is not treated as closed, so panning reverses instead.
        waitFor("turned back", () -> b.direction == -1);
    }

    @Test public void dragTurnsOneFrameEachThreshold() throws Exception {
        ObjPixScreen a = open(40, 32, 4, "autoPan=no", "startFrame=1");
        mouse(a, MouseEvent.MOUSE_PRESSED, 100);
        mouse(a, MouseEvent.MOUSE_DRAGGED, 150);
        // Before startViewer, drags change neither the frame nor the mode.
        assertEquals(0, a.frameIndex);
        assertNotEquals(DRAG, a.mode);

        startViewer(a);
        mouse(a, MouseEvent.MOUSE_PRESSED, 100);
        assertEquals(DRAG, a.mode);
        mouse(a, MouseEvent.MOUSE_DRAGGED, 110);
        assertEquals(1, a.frameIndex);
        mouse(a, MouseEvent.MOUSE_DRAGGED, 111);
        assertEquals(2, a.frameIndex);
        mouse(a, MouseEvent.MOUSE_DRAGGED, 100);
        assertEquals(1, a.frameIndex);
        mouse(a, MouseEvent.MOUSE_DRAGGED, 89);
        mouse(a, MouseEvent.MOUSE_DRAGGED, 78);
        // The moves check single-frame steps both ways, ending in a wrap to frame 3 of four.
        assertEquals(3, a.frameIndex);

        ObjPixScreen b = viewer(4, "autoPan=no", "partialStitch=yes");
        mouse(b, MouseEvent.MOUSE_PRESSED, 100);
        mouse(b, MouseEvent.MOUSE_DRAGGED, 89);
        // The same 11-pixel move back from frame 0 does not wrap when partialStitch is set.
        assertEquals(0, b.frameIndex);
    }

    @Test public void largeImageScaledUnlessRestrictSizeNo() throws Exception {
        ObjPixScreen a = open(1000, 500, 4);
        startViewer(a);
        // The 1000 x 2000 strip (2,000,000 pixels) is scaled by about 0.7071 to 707 x 1414, which
        // halves its pixel count.
        assertEquals(Math.sqrt(0.5), a.scale, 1e-9);
        assertEquals(707, a.pixelWidth);
        assertEquals(1414, a.pixelHeight);

        ObjPixScreen b = open(1000, 500, 4, "restrictSize=no");
        startViewer(b);
        assertEquals(1.0, b.scale, 0);
        assertEquals(1000, b.pixelWidth);
        assertEquals(2000, b.pixelHeight);
    }

    @Test public void toolbarSiteAutoPanAndHelp() throws Exception {
        ObjPixScreen a = viewer(3, "autoPan=no");
        Component[] buttons = toolbar(a);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The site button's showDocument is printed by ObjPixFrame, so output is captured and
        // restored in finally even if the click throws.
        System.setOut(new PrintStream(printed, true));
        try {
            click(buttons[0]);
        }
        finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains(a.getString(200) + " _blank"));

        // A press on the canvas first, so the auto-pan button must switch the mode from whatever
        // the press set.
        mouse(a, MouseEvent.MOUSE_PRESSED, 100);
        click(buttons[1]);
        assertEquals(AUTOPAN, a.mode);
        waitFor("turning", () -> a.frameIndex != 0);

/* the dialog is modal: pressed on the event thread, as the mouse does, its
   button returns once a click on the help text has hidden it */
        AtomicBoolean returned = new AtomicBoolean();
        EventQueue.invokeLater(() -> {
            click(buttons[2]);
            returned.set(true);
        });
        waitFor("help shown", () -> a.helpDialog.isVisible());
        // While the modal dialog is open, the click handler has not returned.
        assertFalse(returned.get());
        // A click on the help text makes InfoLabel send MOUSE_UP with code 2, which hides the
        // dialog.
        EventQueue.invokeLater(() -> click(a.helpLabel));
        waitFor("help hidden", () -> returned.get());
        assertFalse(a.helpDialog.isVisible());
    }

    @Test public void titlePlacedColouredAndStatusShown() throws Exception {
        ObjPixScreen a = viewer(3, "autoPan=no", "title=Cup", "titlePos=2",
                "titleForegroundColor=ff0000", "titleBackgroundColor=ff00",
                "titleBorderColor=ff");
        InfoLabel l = null;
        for (Component c : a.getComponents())
            if (c instanceof InfoLabel)
                l = (InfoLabel)c;
        assertEquals("Cup", a.title);
        assertEquals(Color.red, l.textColor);
        assertEquals(Color.green, l.fillColor);
        assertEquals(Color.blue, l.borderColor);

/* the licence line races with the load to be shown last: show the title */
        a.setTitle("Cup", -1, -1, -1, -1);
        int w = l.labelWidth(), h = l.labelHeight();
        assertEquals(new Point(200 - w, 0), l.location());
        // Expected spots for titlePos 0 to 4: bottom-left, 20 rows up (a toolbar button's height);
        // top-left; top-right; bottom-right; and bottom at x 100, the middle of 200.
        Point[] at = { new Point(0, 160 - 20 - h), new Point(0, 0),
            new Point(200 - w, 0), new Point(200 - w, 160 - h),
            new Point(100, 160 - h) };
        for (int pos = 0; pos < at.length; pos++) {
            a.setTitle("Cup", pos, -1, -1, -1);
            assertEquals("titlePos " + pos, at[pos], l.location());
        }

        // A pushed status replaces the label's text, and popping restores the title.
        a.pushStatus("Busy");
        assertEquals("Busy", l.text);
        a.popStatus();
        assertEquals("Cup", l.text);
        // An empty title hides the label.
        a.setTitle("", -1, -1, -1, -1);
        assertFalse(l.isVisible());
    }

    @Test public void stopEndsThreadAndReleasesImages() throws Exception {
        ObjPixScreen a = viewer(3);
        Thread t = a.thread;
        a.stop();
        assertNull(a.thread);
        // The old thread is no longer alive after stop returns, not merely detached from the
        // field.
        assertFalse(t.isAlive());
        assertNull(a.frameBuffer);
        assertNull(a.offscreenImage);
        assertNull(a.sourceImage);
    }
}
