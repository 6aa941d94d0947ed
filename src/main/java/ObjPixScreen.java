/*
 * Shows one frame at a time from an image whose frames are stacked vertically in a single picture,
 * and steps through the frames automatically or when the user drags the mouse sideways. start
 * fetches and unscrambles a header from the code base and applies its date and host rules, then
 * startViewer reads the applet parameters, builds the title label, toolbar and help dialog, starts
 * loading the image and launches a background thread. That thread loops: stepAnimation tracks load
 * progress and the current mode, renderFrame scales the current frame into frameBuffer and pushes
 * it to the single ImageConsumer, and paint copies offscreenImage to the screen. The applet is its
 * own ImageProducer for offscreenImage, and imageUpdate advances loadState as image rows arrive.
 * Shared state is guarded by the applet's monitor, and notifyAll wakes the thread when the mode
 * changes.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

public class ObjPixScreen extends Applet
                          implements Runnable, ImageProducer
{
    /**
     * These mode values drive the switch in stepAnimation. In IDLE and DRAG the animation thread
     * waits on the applet monitor until it is notified and the mode has changed.
     */
    private final static int mode_IDLE = 0;         // waiting, in standby
    private final static int mode_LOAD = 10;        // loading image
    private final static int mode_DRAG = 20;        // mouse drag mode
    private final static int mode_AUTOPAN = 30;     // auto-pan mode

/* width and height of display */
    public int width, height;
/* pixel data for current image */
    public int pixelWidth, pixelHeight;
    /**
     * Grabbed RGB pixels in row-major order with a row stride of pixelWidth. The frames sit one
     * below another, each pixelHeight / numFrames rows tall.
     */
    public int []pixels;

    public MediaTracker tracker;
    public Image sourceImage;
    public PixelGrabber grabber;

    public String url;                 // location of image
    /**
     * renderFrame draws nothing while this is zero. imageUpdate and renderFrame divide the pixel
     * height by it to find a frame's height.
     */
    public int numFrames = 1;          // number of frames
    public int frameIndex;             // index of currently displayed frame
    /**
     * When true, advanceFrame stops at the first and last frames instead of wrapping around, and
     * it reports the stop so that auto-pan reverses direction.
     */
    public boolean partialStitch = false;
    public boolean restrictSize = true; // restrict image size to about one million pixels
    /**
     * Takes the values 0 after releaseImages, 1 once loading starts, 2 when the grabber's pixel
     * array first appears, 10 + n once frame n is known to be complete during the load, and 10000
     * when the whole image has been fetched. The mouse handlers and auto-pan only act at 10000.
     */
    public int loadState;              // encoded image data loading status
    /**
     * Set by createGrabber when it shrinks the image. imageUpdate multiplies source row numbers by
     * it to find the matching row in the grabbed pixels. It stays 1.0 when no shrinking happens.
     */
    public double scale = 1.0;         // scaling amount if image too large

    public int quality;
    public boolean autoPan;            // if true, automatically pan image
    /**
     * In frames per second. stepAnimation turns it into a delay of 1000 / autoPanSpeed ms and
     * never waits less than autoPanDelay.
     */
    public int autoPanSpeed = 10;
    public int autoPanDelay = 50;
    public long autoPanTimeout;        // duration of auto-pan in milliseconds

    /**
     * How many pixels the pointer must move sideways past lastMouseX before mouseDrag steps one
     * frame.
     */
    public int dragThreshold = 10;
    public int lastMouseX;  // location where mouse drag started

    public boolean running;            // animation thread running
    public Thread thread;
    public boolean started = false;
    public int mode;                   // display mode: idle, loading, dragging, auto-pan

/* if >0, forward, else reverse */
    public int direction = 1;

/* ImageProducer interface variables */
    public ImageConsumer consumer;
    /**
     * Holds width * height ints and is filled by renderFrame. The whole buffer is sent to the
     * consumer on each render, so any area outside the drawn frame keeps its old contents (zero,
     * which is black, at first).
     */
    public int frameBuffer[];
    public Image offscreenImage;
    public ColorModel colorModel;

/* user interface components */

    public Dialog helpDialog;
    public InfoLabel helpLabel;
    public int titlePosition;
    private InfoLabel titleLabel;
    /**
     * Holds the title texts that pushStatus replaced, so that popStatus can restore them. Each pop
     * must match an earlier push.
     */
    public Stack titleStack;
    public String title = "";

    /**
     * Set by setMessage. paint draws it once and then clears it.
     */
    private String messageString;
    private int messageDelay = 1000;
    public long elapsedMillis; // elapsed time (expiration)

    public String host;
    public String note;
    public int flags;
    public Date creationDate;

    /**
     * Maps Integer codes to strings read by loadStrings. It stays null if that resource cannot be
     * read.
     */
    private Hashtable strings;

/* the last three bytes seed the running state; the rest is decoded back to front */
    public static final byte[] unscramble (byte[]da, int off) {
        // The output is three bytes shorter than the input, because the last three bytes only seed
        // the 24-bit running state. With a multiplier of 1 each byte comes back unchanged: rtmp's
        // top byte is da[i] and rd never changes.
        int IBUF_LEN = da.length - 3;
        byte[]ret = new byte[IBUF_LEN];

        int rd = ((da[IBUF_LEN] & 0xff) << 8 | da[IBUF_LEN + 1] & 0xff) << 8
                | da[IBUF_LEN + 2] & 0xff;
        int rtmp;

        for (int i = IBUF_LEN - 1; i >= 0; i--) {
            // da[i] is sign-extended, but shifting it left by 24 keeps only its low 8 bits, which
            // land in the top byte. Those 8 bits are OR-ed onto the 24-bit state and the result is
            // multiplied with int wrap-around.
            rtmp = (rd | da[i] << 24) * off;
            rd = rtmp & 0xffffff;
            ret[i] = (byte)(rtmp >>> 24);
        }
        return ret;
    }

    /**
     * Moves frameIndex one step in the given direction; any dir other than 1 counts as reverse. It
     * returns true only in partialStitch mode when the index was held at an end. Example with 36
     * frames at index 35 going forward: without partialStitch the index wraps to 0 and the method
     * returns false; with it the index stays at 35 and the method returns true.
     */
    private final synchronized boolean advanceFrame (int dir) {

/* forwards */
        if (dir == 1) {
            frameIndex++;
            if (partialStitch) {
                if (frameIndex >= numFrames) {
                    frameIndex = numFrames - 1;
                    return true;
                }
            }
            else if (frameIndex >= numFrames) {
                frameIndex = 0;
            }

/* reverse */
        }
        else {
            frameIndex--;
            if (partialStitch) {
                if (frameIndex < 0) {
                    frameIndex = 0;
                    return true;
                }
            }
            else if (frameIndex < 0) {
                frameIndex = numFrames - 1;
            }
        }
        return false;
    }

    private final void buildToolbar () {

/* create toolbar button images */
        Image icons = loadEncodedImage("dat3.gif", -60, 122, -3);
        // With a null layout, every component is placed by hand using move and resize.
        this.setLayout(null);

        Panel p = new Panel();
        p.setLayout(new FlowLayout (FlowLayout.LEFT, 0, 0));
        add(p);

        int i = 0;
        do {
            // Both states are built from the same strip cell. The index i is also the button
            // number that onButtonEvent switches on, and strings 100 to 102 supply each button's
            // text.
            Image raised = makeButtonIcon(icons, i, 1);
            Image pressed = makeButtonIcon(icons, i, 0);
            p.add(new ImageButton(pressed, raised, this, i, getString(100 + i))
            );

        } while (++i < 3);
        // Puts the three 20-pixel buttons in a 60 by 20 strip along the bottom-left edge of the
        // applet.
        p.move(0, this.size().height - 20);
        p.resize(20*3, 20);
    }

    /**
     * Reads a bundled resource, appends the three key bytes as the seed that unscramble takes from
     * the end, unscrambles the data with a fixed multiplier, and then blocks until the image has
     * loaded. It returns null if the resource cannot be read or the image cannot be created.
     */
    private final Image loadEncodedImage (String name, int key0, int key1, int key2) {
        Toolkit tk = Toolkit.getDefaultToolkit();

        InputStream is = this.getClass().getResourceAsStream(name);
        Image d = null;
        try {
/* append the three key bytes */
            int need = is.available();
            byte p[] = new byte[need + 3];
            is.read(p);
            p[need] = (byte) key0;
            p[need + 1] = (byte) key1;
            p[need + 2] = (byte) key2;
            byte b[] = unscramble(p, 1278932113);
            d = tk.createImage(b);
        }
        catch (Exception e) {
        }
        if (d == null)
            return d;

        this.prepareImage(d, null);
        // The MediaTracker wait makes the returned image fully decoded, so the icons can be drawn
        // into the buttons right away.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(d, 0);
        try {
            tracker.waitForAll ();
        }
        catch (InterruptedException e) {
        }
        return d;
    }

    /**
     * Only one consumer is tracked: isConsumer accepts any argument, and removal leaves the
     * current consumer in place.
     */
    public final void requestTopDownLeftRightResend (ImageConsumer ic) { }

    public final boolean isConsumer (ImageConsumer ic) { return true; }

    public final void removeConsumer (ImageConsumer ic) { }

    /**
     * Called when offscreenImage needs pixels. It registers the consumer and immediately sends the
     * current frame.
     */
    public final void startProduction (ImageConsumer ic) {
        addConsumer(ic);
        this.renderFrame();
    }

    /**
     * Replaces any earlier consumer. The dimensions are those of the display, not of the image,
     * because renderFrame always sends a full width * height buffer.
     */
    public final void addConsumer (ImageConsumer ic) {
        consumer = ic;
        consumer.setColorModel(colorModel);
        consumer.setDimensions(width, height);
        consumer.setHints(ImageConsumer.RANDOMPIXELORDER);
    }

    /**
     * Sets up pixel grabbing in RGB. If the image has more than 1000 * 1000 pixels and
     * restrictSize is on, it grabs a scaled copy instead. Example: 2000 x 1500 gives scale =
     * sqrt(1/3), about 0.577, and a 1154 x 866 grab of 999,364 pixels.
     */
    private final void createGrabber (Image source,
                                        int width, int height) {
        if (restrictSize) {

/* limit captured image size to under about 1000 x 1000 */
/* resize image if larger than that */
            if ((width * height) > (1000 * 1000)) {

/* scale down */
                scale = Math.sqrt (1000.0 * 1000.0 / (width * height));

                int neww = (int)(width * scale);
                int newh = (int)(height * scale);
                Image scaledImage = source.getScaledInstance(neww, newh,
                        Image.SCALE_DEFAULT);

                pixelWidth = neww;
                pixelHeight = newh;
                grabber = new PixelGrabber(scaledImage, 0, 0, neww, newh, true);
            }
            else {
                // Width and height of -1 ask PixelGrabber for the whole image.
                grabber = new PixelGrabber(sourceImage, 0, 0, -1, -1, true);
                pixelWidth = width;
                pixelHeight = height;
            }

/* normal */
        }
        else
            grabber = new PixelGrabber(sourceImage, 0, 0, -1, -1, true);
    }

    /**
     * Receives progress for sourceImage, because loadImage passes this applet as the observer.
     * Returning false stops further callbacks once the image is complete.
     */
    public final synchronized boolean imageUpdate (Image img, int infoflags,
                                              int x, int y, int w, int h) {

/* no more updates once the image is complete */
        if ((infoflags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS
                || loadState == 10000) {
            return false;
        }

        if (img != sourceImage)
            return true;

        if (grabber != null && loadState >= 2) {

/* incomplete frame only, based on coordinates of data */
            int frameHeight = pixelHeight / numFrames;
            // The frame that contains row y is still arriving, so the one above it is treated as
            // finished. Example: with 3600 rows and 36 frames, frameHeight is 100 and y = 450
            // gives frame 3, so loadState becomes 13.
            int frameNum = (int)(y * scale) / frameHeight - 1;
            if (frameNum < 0)
                frameNum = 0;

            // Progress only moves forward: an update for a frame already recorded changes nothing.
            if (frameNum + 10 <= loadState)
                return true;
            loadState = frameNum + 10;
            // During auto-pan while loading, the display follows the newest complete frame.
            if (mode == mode_AUTOPAN) {
                frameIndex = frameNum;
                paint(this.getGraphics());
            }
        }
        return true;
    }

    public final void stop () {

        if (thread != null) {

            // Clearing running and notifying releases the thread from any wait in stepAnimation,
            // so that join(0), which waits with no time limit, can return.
            running = false;
            this.wakeThreads();
            try {
                thread.join(0);
            }
            catch (InterruptedException e) {
            }
            thread = null;
        }

/* give back memory */
        frameBuffer = null;
        offscreenImage = null;
        consumer = null;
        releaseImages();
    }

    /**
     * Does nothing before startViewer has created titleLabel. Each push should be followed by one
     * popStatus.
     */
    public final void pushStatus (String str) {
        if (titleLabel == null)
            return;
        titleStack.push(titleLabel.text);
        updateTitle(str, titlePosition, -1, -1, -1);
    }
    public final void popStatus() {
        if (titleLabel == null)
            return;
        updateTitle((String)titleStack.pop(), titlePosition, -1, -1, -1);
    }

    /**
     * Called from toolbar button 1. notifyAll wakes the thread from an IDLE or DRAG wait; the mode
     * is now different, so the wait loop ends and panning restarts forward.
     */
    private final synchronized void resumeAutoPan() {
/* switch to auto-pan mode */
        mode = mode_AUTOPAN;
        direction = 1;
        this.notifyAll();
    }

/* length-prefixed string */
    public final String readString(byte[]b, int i) {
        // The length comes first as a little-endian int, then one byte per character. Callers skip
        // 4 + length bytes to reach the next field.
        int len = this.readInt(b, i);
        StringBuffer sb = new StringBuffer(len);
        for (int m = 0; m < len; m++)
            sb.append ((char)b[m + 4 + i]);
        return new String(sb.toString());
    }

    public final synchronized void wakeThreads() {
        this.notifyAll();
    }

    /**
     * Synchronized so that releasing and replacing the image fields cannot interleave with
     * stepAnimation or imageUpdate.
     */
    private final synchronized void loadImage(String url) {

/* reclaim memory */
        releaseImages();

/* update title */
        pushStatus("Loading...");

/* begin loading image */
        sourceImage = this.getImage(this.getDocumentBase(), url);

        // In auto-pan mode, stepAnimation and imageUpdate show frames as they arrive. In LOAD mode
        // the thread only polls until the load finishes.
        loadState = 1;
/* auto-pan while loading, or just wait for the load */
        if (autoPan)
            mode = mode_AUTOPAN;
        else
            mode = mode_LOAD;

/* let tracker know */
        tracker = new MediaTracker(this);
        tracker.addImage(sourceImage, 0);
        // Passing this applet as the observer routes loading progress to imageUpdate.
        this.prepareImage(sourceImage, this);
    }

    /**
     * Each record is a 4-byte little-endian code, a 4-byte length and that many bytes of text,
     * stored under the code. The last three bytes of the resource are the unscramble seed, so they
     * are not part of any record.
     */
    private final void loadStrings(String sq) {
        InputStream is = this.getClass().getResourceAsStream(sq);
        byte[]b = null;
        try {
            int i = is.available();
            byte[]p = new byte[i];
            new DataInputStream(is).readFully (p);
            b = unscramble(p, ttk_MAGIC);
        }
        catch (Exception e) {
            // Returning here leaves strings null, so later getString calls have no table to
            // search.
            return;
        }

/* restore strings */
        strings = new Hashtable();
        int i = 0;
        while (i < b.length) {
            int num = this.readInt(b, i);
            i += 4;
            int len = this.readInt(b, i);
            i += 4;
            String s = new String (b, i, len);
            i += len;
            strings.put(new Integer(num), s);
        }
    }

    private final synchronized void releaseImages() {
        sourceImage = null;
        grabber = null;
        tracker = null;
        loadState = 0;
        // Asks for a garbage collection so that the pixel arrays just dropped can be reclaimed
        // before the next load.
        System.gc();
    }

    /**
     * Builds a 20 by 20 button face from cell i of a vertical strip of 16-pixel-tall icons. raised
     * == 0 gives the pressed look: the icon shifts one pixel down and right, and the outline and
     * shadow colours swap.
     */
    private final Image makeButtonIcon(Image icons, int i, int raised) {

/* allocate image */
        Image image = this.createImage(20, 20);
        Graphics g = image.getGraphics();

/* fill back */
        g.setColor(new Color (0xbdbdbd));
        g.fillRect(0, 0, 20, 20);

/* draw button */
        int offsetX = 2, offsetY = 2;
        Color outline, shadow;
        if (raised == 0) {
            offsetX++;
            offsetY++;
            outline = new Color (0x5f5f5f);
            shadow = Color.white;
        }
        else {
            outline = Color.white;
            shadow = new Color (0x5f5f5f);
        }
        // Drawing the strip at y = -16 * i brings cell i to the top of the button; everything else
        // falls outside the 20 by 20 area.
        g.drawImage(icons, offsetX, -16 * i + offsetY, this);
        g.setColor(new Color (0xbdbdbd));

/* outline icon */
        g.setColor(outline);
        // The rectangle spans 21 pixels, so only its top and left edges show. The shadow lines at
        // x = 19 and y = 19 form the right and bottom edges.
        g.drawRect(0, 0, 20, 20);

/* shadow */
        g.setColor(shadow);
        g.drawLine(19, 0, 19, 20);
        g.drawLine(1, 19, 20, 19);
        return image;
    }

    /**
     * Skips the default background clear before painting, so the frame is not erased before being
     * redrawn.
     */
    public final synchronized void update (Graphics g) { this.paint(g); }

/* one loading and animation step; returns true if a frame should be drawn */
    private final synchronized boolean stepAnimation() {

/* manually check to see if image loaded */
        if (loadState != 10000 && sourceImage != null) {
            int availableWidth = sourceImage.getWidth(null);
            int availableHeight = sourceImage.getHeight(null);

/* image dimensions available? */
            if (availableWidth != -1 && availableHeight != -1
                    && grabber == null) {
                createGrabber (sourceImage, availableWidth, availableHeight);
                grabber.startGrabbing();
            }

/* pixel data available? */
            if (grabber != null && loadState < 2) {
                int mw = grabber.getWidth(), mh = grabber.getHeight();

                if (mw != -1 && mh != -1 && grabber.getPixels() != null) {
                    pixelWidth = grabber.getWidth();
                    pixelHeight = grabber.getHeight();
                    pixels = (int[])grabber.getPixels();
                    // Matches the RGB ints from a PixelGrabber with forceRGB, leaving out the
                    // alpha byte.
                    colorModel = new DirectColorModel
                            (24, 0xff0000, 0xff00, 0xff);
                    loadState = 2;
                }
            }
            if (grabber != null && (grabber.getStatus() &
                        ImageObserver.ALLBITS) == ImageObserver.ALLBITS) {

/* fully fetched */
                loadState = 10000;
                // Restores the title that loadImage's pushStatus replaced with "Loading...".
                this.popStatus();
            }
        }

/* main animation loop */
        switch (mode) {

/* idle: wait to be woken once loaded */
            case mode_IDLE:
                // Until the load finishes, poll every 500 ms. After that, wait until something
                // changes the mode and notifies; returning true then redraws the frame.
                if (loadState != 10000) {
                    sleepBriefly();
                    return false;
                }
                try {
                    while (mode == mode_IDLE && running)
                        this.wait();
                }
                catch (InterruptedException e) {
                    return false;
                }
                break;

/* loading: go idle once complete */
            case mode_LOAD:
                // Once loading finishes, switching to IDLE parks the thread on the next call.
                if (loadState == 10000)
                    mode = mode_IDLE;
                else
                    sleepBriefly();
                break;

/* auto-pan: advance a frame, reversing at the ends */
            case mode_AUTOPAN:
                // Before loading finishes, no frame is stepped and the method returns at once, so
                // the frame that imageUpdate selected is redrawn.
                if (loadState == 10000) {
                    if (advanceFrame(direction))
                        direction *= -1;

/* delay between frames */
                    int delay = 1000 / autoPanSpeed;
                    if (delay < autoPanDelay)
                        delay = autoPanDelay;
                    try {
                        Thread.sleep (delay);
                    }
                    catch (InterruptedException e) {
                    }
                }
                break;

/* dragging: wait until the mode changes */
            case mode_DRAG:
                try {
                    // The thread stays here during a drag, and after it as well, because mouseUp
                    // does not change the mode. Only the auto-pan button or stop releases it.
                    while (mode == mode_DRAG && running)
                        this.wait();
                }
                catch (InterruptedException e) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Picks out the current frame, fits it to the display keeping its aspect ratio, scales it into
     * frameBuffer and delivers the buffer to the consumer, which updates offscreenImage. Nothing
     * is drawn before the pixels and a consumer exist.
     */
    private final synchronized void renderFrame() {

        if (numFrames == 0 || pixelWidth == 0 || consumer == null)
            return;

        // Frame height is kept as a double so that rounding the start and end rows does not let
        // errors build up from one frame to the next. Example: with 3600 rows and 36 frames, frame
        // 3 covers rows 300 to 400.
        double frameHeight = (double)pixelHeight / numFrames;
        int h = (int)(frameHeight + 0.5);

        int pw = pixelWidth;

        if (pw <= 0 || h <= 0)
            return;

        int dtx0, dty0, dtx1, dty1;

/* fit or shrink inside */
        if (pw <= width && h <= height) {
            // A frame that fits is centred at 1:1 with no scaling.
            dtx0 = (width - pw) / 2;
            dty0 = (height - h) / 2;
            dtx1 = dtx0 + pw;
            dty1 = dty0 + h;
        }
        else if (((double)pw / (double)h)
                < ((double)width / (double)height)) {

/* narrower than the display -- fit height, center horizontally */
            int scaledWidth = (int)((double)height / (double)h * pw + 0.5);
            dty0 = 0;
            dty1 = height;
            dtx0 = (width - scaledWidth) / 2;
            dtx1 = dtx0 + scaledWidth;
        }
        else {

/* wider than the display -- fit width, center vertically */
            int scaledHeight = (int)((double)width / (double)pw * h + 0.5);
            dtx0 = 0;
            dtx1 = width;
            dty0 = (height - scaledHeight) / 2;
            dty1 = dty0 + scaledHeight;
        }

        this.drawScaledRegion
                (frameBuffer, width, height, width * 4,
                    0,
                    (int)(frameHeight * frameIndex + 0.5),
                    pw,
                    (int)(frameHeight * (frameIndex + 1) + 0.5),
                    dtx0, dty0, dtx1, dty1,     // dest
                    0);

/* new data */
        consumer.setPixels (0, 0, width, height, colorModel, frameBuffer,
                0, width);
        // SINGLEFRAMEDONE lets the consumer update the image now while more frames can still
        // follow.
        consumer.imageComplete (ImageConsumer.SINGLEFRAMEDONE);
    }

    public final void run() {

        // Minimum priority keeps the busy loop from slowing down the event thread.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        while (running) {
            if ( this.stepAnimation()) {
                this.renderFrame();
                this.paint(this.getGraphics());
            }
        }
    }

    /**
     * Returns null for a code that is not in the table.
     */
    public final String getString (int code) {
        return (String)strings.get(new Integer(code));
    }

/* little-endian 32-bit int */
    private final int readInt (byte[]b, int index) {
        int m[] = new int[4];
        int i = 0;

        do {
            m[i] = b[index + i];
            if (m[i] < 0)
                m[i] += 256;
        } while (++i < 4);
        return (m[0] | (m[1] << 8) | (m[2] << 16) | (m[3] << 24));
    }

    private final void sleepBriefly() {
        try {
            Thread.sleep(500);
        }
        catch (InterruptedException e) {
        }
    }

/* overlay message, shown once by paint */
    private final void setMessage(String msg, int timeout) {
        messageString = msg;
    }

    /**
     * Fetches and checks the licence header at the given URL. It returns 1 and fills flags,
     * creationDate, host and note when parsing succeeds, and 0 on a bad URL, a failure to open or
     * read, a wrong leading marker, a format number above 1, or any parsing exception, such as a
     * length that runs past the buffer.
     */
    private final int fetchHeader (String hdrPrefix) {
        InputStream is = null;
        URL url = null;
        try {
            url = new URL(hdrPrefix);
        }
        catch (MalformedURLException e) {
            return 0;
        }
        try {
            is = url.openStream();
        }
        catch (IOException e) {
        }
        if (is == null)
            return 0;

        try {

/* 1024 data bytes + 3 key bytes */
            byte p[] = new byte[1027];
            int count, metaLen = 0;

            do {
                // Reads until end of stream or until the buffer is nearly full, since one read may
                // return only part of the data.
                count = is.read(p, metaLen, p.length - metaLen);
                metaLen += count;
            } while (count >= 0 && metaLen < p.length - 1);

            byte b[] = unscramble(p, ttk_MAGIC);
            int i = 0;
            int divisor = 0;
            if (this.readInt(b, i) != 856100)
                return 0;
            i += 4;

            String id = this.readString(b, i);
            i += 4 + id.length();

            int hdrLen = this.readInt(b, i);
            i += 4;

            if (this.readInt(b, i) > 1)
                return 0;
            i += 4;

            int vendorLen = this.readInt(b, i);
            i += 4;

            flags = this.readInt(b, i);
            i += 4;

            int day = this.readInt(b, i);
            i += 4;

            int month = this.readInt(b, i);
            i += 4;

            int year = this.readInt(b, i);
            i += 4;

            // This Date constructor takes the year minus 1900 and a zero-based month, hence the
            // adjustments.
            this.creationDate = new Date(year - 1900, month - 1, day);

            host = this.readString(b, i);
            i += 4 + host.length();

            String myID = this.readString(b, i);
            i += 4 + myID.length();

            String vendorHost = this.readString(b, i);
            i += 4 + vendorHost.length();

            // The low 12 bits of flags hold a product code. For CD_01, the host that start checks
            // against is taken from vendorHost.
            if ((flags & SS_PRODCD_MASK) == CD_01)
                host = vendorHost;
            note = this.readString(b, i);
            i += 4 + note.length();

            }
        catch (Exception e) {
            return 0;
        }
        return 1;
    }

    /**
     * Ignored until the image is fully loaded. Switching to DRAG stops auto-pan at its next step
     * and parks the thread in stepAnimation.
     */
    public final boolean mouseDown (Event evt, int x, int y) {

        if (loadState != 10000)
            return false;

/* stop image pan */
        lastMouseX = x;
        this.requestFocus();
        mode = mode_DRAG;
        return true;
    }

    public final boolean mouseDrag (Event evt, int x, int y) {

        if (loadState != 10000)
            return false;
        if (pixels == null)
            return true;

        int oldFrameIndex = frameIndex;
        this.requestFocus();
        int dragDistance = x - lastMouseX;

/* fwd */
        if (dragDistance > dragThreshold) {
            advanceFrame(1);
            lastMouseX = x;
        }

/* in reverse */
        if (dragDistance < -dragThreshold) {
            advanceFrame(-1);
            lastMouseX = x; 
        }
        // With partialStitch at an end, the index does not change, so no redraw is needed.
        if (oldFrameIndex != frameIndex) {

/* live update */
            this.renderFrame();
            this.paint(this.getGraphics());
        }
        return true;
    }

    public final boolean mouseUp (Event evt, int x, int y) {

        if (loadState != 10000)
            return false;
        return true;
    }

    public final void setTitle (String title, int pos,
                                int fg, int bg, int brd) {
        this.title = title;
        updateTitle(title, pos, fg, bg, brd);
    }

    /**
     * An empty text hides the label. An argument of -1 keeps the current position or colour. A
     * position outside 0 to 4 leaves the label where it is.
     */
    private final synchronized void updateTitle (String text, int pos,
                                     int fg, int bg, int brd) {

        titleLabel.text = text;
        if (text.length() == 0) {
            titleLabel.setVisible(false);
            return;
        }
        titleLabel.setVisible(true);
        if (pos != -1)
            titlePosition = pos;
        if (fg != -1)
            titleLabel.textColor = new Color (fg);
        if (bg != -1)
            titleLabel.fillColor = new Color (bg);
        if (brd != -1)
            titleLabel.borderColor = new Color (brd);

        int edgeOffset = 20;
        int labelHeight = titleLabel.labelHeight();
        int labelWidth = titleLabel.labelWidth();
        Point loc = null;
        switch (titlePosition) {

/* top left */
            case 1:
                loc = new Point(0, 0);
                break;

/* bottom, offset from the left */
            case 4:
                // x = 100 places the label clear of the 60-pixel-wide toolbar on the bottom edge.
                loc = new Point(100, height - labelHeight);
                break;

/* top right */
            case 2:
                loc = new Point(width - labelWidth, 0);
                break;

/* bottom right */
            case 3:
                loc = new Point(width - labelWidth, height - labelHeight);
                break;

/* bottom left, above toolbar */
            case 0:
                // The label is raised 20 pixels to sit above the toolbar row. Position 0 is the
                // default, since titlePosition starts at 0.
                loc = new Point(0, height - edgeOffset - labelHeight);
        }
        if (loc != null) {
            titleLabel.move(loc.x, loc.y);
            titleLabel.resize(labelWidth, labelHeight);
        }
        titleLabel.repaint();
    }

    /**
     * paint is synchronized, so the message pause also holds up every other synchronized method,
     * including the animation thread's work.
     */
    public final synchronized void paint (Graphics g) {
        if (messageString != null && messageString.length() > 0) {
            FontMetrics fm = g.getFontMetrics();
            int h2 = fm.getHeight();
            int w2 = fm.stringWidth(messageString);
            int x = (width - w2) / 2;
            int y = height / 2;
            // When the message is wider than the display, it is placed near the left edge instead
            // of at a negative x.
            if (x < 0)
                x = 2;

/* in a box (similar to title bar) */
            g.setColor(new Color (0x44));
            g.fillRect(x, y, w2 + 8, h2 + 6);
            g.setColor(new Color (0x88));
            g.drawRect(x, y, (w2 + 7), (h2 + 5));
            g.setColor(Color.white);
            g.drawString(messageString, x + 4, y + h2);
            messageString = null;
            try {
                Thread.sleep (messageDelay);
            }
            catch (InterruptedException e) {
            }
        }

/* redraw -- image already updated */
        if (g != null && pixels != null) {
            // offscreenImage already shows the last frame sent by renderFrame, so painting only
            // copies it.
            g.drawImage(offscreenImage, 0, 0, null);
        }
    }

    /**
     * Nearest-neighbour scaling of the source rectangle into the destination rectangle of dpix,
     * with dpitch as the destination row stride. The destination rectangle must have nonzero width
     * and height, and the source spans must stay below 32768 pixels so that shifting them left by
     * 16 fits in an int.
     */
    private final void drawScaledRegion (int []dpix, int dpitch, int dw, int dh,
                                      int sx0, int sy0, int sx1, int sy1,
                                      int dtx0, int dty0, int dtx1, int dty1,
                                      int alpha) {

        if (sourceImage == null || dpix == null || pixels == null)
            return;

        int dsw = sx1 - sx0;
        int dtw = dtx1 - dtx0;

/* 16.16 fixed-point source steps */
        int step_x = (dsw << 16) / dtw;
        int dsh = sy1 - sy0;
        int dth = dty1 - dty0;

        int step_y = (dsh << 16) / dth;
        int fy = sy0 << 16;

        for (int y = dty0; y < dty1; y++) {

            int dptr = y * dpitch + dtx0;
            int fx = sx0 << 16;

            for (int x = dtx0; x < dtx1; x++) {
                dpix[dptr++] = pixels[(fy >> 16) * pixelWidth
                        + (fx >> 16)];
                fx += step_x;
            }
            fy += step_y;
        }
    }
    public final void onButtonEvent (int eventCode, int button) {

        switch (button) {

/* toggle help dialog */
            case 2:
                // A modal dialog's setVisible(true) blocks the calling thread until the dialog is
                // hidden. Disposing it on hide frees its native resources, and showing it again
                // recreates them.
                if (helpDialog != null && eventCode == Event.MOUSE_UP) {
                    if (helpDialog.isVisible()) {

/* dismiss help dialog */
                        helpDialog.setVisible(false);
                        helpDialog.dispose();
                    }
                    else
                        helpDialog.setVisible(true);
                }
                break;

/* auto-pan */
            case 1:
                if (eventCode == Event.MOUSE_UP)
                    resumeAutoPan();
                break;

/* site */
            case 0:
                if (eventCode == Event.MOUSE_UP) {
                    AppletContext ctx = this.getAppletContext();

                    try {
                        // String 200 is resolved against the document base and opened in a new
                        // browser window. A malformed result is ignored.
                        ctx.showDocument (new URL (this.getDocumentBase(),
                                getString(200)), "_blank");
                    }
                    catch (MalformedURLException m) {
                    }
                }
                break;
        }
    }

/* initialize applet: load strings and toolbar */
    public final void init() {

        // The strings must be loaded first, because buildToolbar takes the button texts from them.
        this.loadStrings("ss3.gif");
        this.buildToolbar();
    }

    /**
     * Centres the window on the screen using its current size. Example: a 360-pixel-wide dialog on
     * a 1024-pixel screen goes to x = 332. A window wider than the screen is then cut to the
     * screen width, keeping the x it already has.
     */
    private final void centerWindow(Window w) {

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        w.move((screenSize.width - w.size().width) / 2,
            (screenSize.height - w.size().height) / 2);
/* shrink to the screen width if wider */
        if (screenSize.width < w.size().width)
            w.resize (screenSize.width, w.size().height);
    }

/* check header, read parameters, build UI, start loading and animation */
    public final void start() {

        URL codeBase = this.getCodeBase();
        // The header is read from the applet's code base. Any failure shows a message and stops
        // start before the viewer is built.
        if (this.fetchHeader(codeBase + getString(1005))
                == 0) {
            setMessage (getString(1004), 1000);
            return;
        }

/* time-limited build: expires 30 days after the creation date */
        if ((flags & SS_PRODCD_MASK) == CD_04) {
            if (creationDate == null) {
                setMessage (getString(1001), 1000);
                return;
            }

            this.elapsedMillis = (new Date ()).getTime()
                    - creationDate.getTime();

/* compare dates */
            if (elapsedMillis < 0
                    || elapsedMillis > (1000l * 60l * 60l * 24l /* 1 day */ * 30l
                    )) {
                setMessage (getString(1000), 1000);
                return;
            }
        }
        else if ((flags & 0x1000 /* force host */) != 0
                && !codeBase.getHost().equalsIgnoreCase (host)
                && !codeBase.getHost().equalsIgnoreCase(host.substring(4,
                        host.length()))
                && !codeBase.toString().startsWith (
                        getString(1006))) {
            setMessage (getString(1002) + host,
                    1000);
            return;
        }
        this.startViewer();
    }

/* read parameters, build UI, start loading and animation */
    private final void startViewer() {

/* get initial width, height */
        String dim = this.getParameter("width");
        if (dim != null)
            width = Integer.valueOf(dim, 10).intValue();

        dim = this.getParameter("height");
        if (dim != null)
            height = Integer.valueOf(dim, 10).intValue();

/* get encoded image URL */
        url = this.getParameter("url");

/* get partial stitching mode */
        String flagStr = this.getParameter("partialStitch");

        if (flagStr != null) {
            // Any value other than exactly "yes" or "no" keeps the current setting; the same holds
            // for restrictSize and autoPan below.
            if (flagStr.compareTo("yes") == 0)
                partialStitch = true;
            else if (flagStr.compareTo("no") == 0)
                partialStitch = false;
        }

/* get restrictSize flag */
        flagStr = this.getParameter("restrictSize");
        if (flagStr != null) {
            if (flagStr.compareTo("yes") == 0)
                restrictSize = true;
            else if (flagStr.compareTo("no") == 0)
                restrictSize = false;
        }

/* get number of frames */
        String s = this.getParameter("numFrames");
        if (s != null)
            numFrames = Integer.valueOf(s, 10).intValue();

/* get start frame */
        String frameStartStr = this.getParameter("startFrame");
        if (frameStartStr != null)
            frameIndex = Double.valueOf(frameStartStr).intValue();

/* get auto-pan flag */
        autoPan = true;
        String autoPanStr = this.getParameter("autoPan");
        if (autoPanStr != null) {
            if (autoPanStr.compareTo("yes") == 0)
                autoPan = true;
            else if (autoPanStr.compareTo("no") == 0)
                autoPan = false;
        }

/* get minimum auto-pan delay between frames (ms) */
        s = this.getParameter("autoPanDelay");
        if (s != null)
            autoPanDelay = Integer.valueOf(s, 10).intValue();

/* get auto-pan timeout (minutes) */
        String timeoutStr = this.getParameter("autoPanTimeout");
        if (timeoutStr != null)
            autoPanTimeout = Long.valueOf(timeoutStr, 10).longValue()
                    * 1000l * 60l;

/* get auto-pan speed (frames per second) */
        s = this.getParameter("autoPanSpeed");
        if (s != null)
            autoPanSpeed = Integer.valueOf(s, 10).intValue();

        int titlePos = -1, fg = -1, bg = -1, brd = -1;
        s = this.getParameter("titlePos");

/* get position (0-4) */
        if (s != null)
            titlePos = Integer.valueOf(s, 10).intValue();

        s = this.getParameter("titleForegroundColor");
        if (s != null)
            fg = Integer.valueOf(s, 16).intValue();
        s = this.getParameter("titleBackgroundColor");
        if (s != null)
            bg = Integer.valueOf(s, 16).intValue();
        s = this.getParameter("titleBorderColor");
        if (s != null)
            brd = Integer.valueOf(s, 16).intValue();
        s = this.getParameter("hq");
        if (s != null)
            quality = Integer.valueOf(s, 16).intValue();

        s = this.getParameter("title");

/* set initial title */
        if (s != null)
            title = s;

/* add image title manager */
        titleLabel = new InfoLabel(this, 2);
        this.add(titleLabel);
        titleStack = new Stack();
        // Sets the label before loadImage, so that pushStatus saves this title on the stack and
        // popStatus restores it when loading finishes.
        this.setTitle(title, titlePos, fg, bg, brd);

/* create help dialog */
        Frame dialParent = new Frame(); // owner frame for the dialog
        helpDialog = new Dialog(dialParent,
                "Turntable Viewer Help", true);
        helpLabel = new InfoLabel(this, 1);
        // Adding the label to the dialog afterwards takes it out of the applet, because an AWT
        // component has only one parent.
        this.add(helpLabel);

        helpLabel.move(4, 25);
        helpLabel.resize(400, 208);
        helpDialog.add(helpLabel);
        helpDialog.resize(360, 226);
        centerWindow(helpDialog);

/* buffer for frame data */
        frameBuffer = new int [width * height];

/* create offscreen image from frame buffer */
        offscreenImage = this.createImage(this);

/* load image if URL provided */
        if (url != null) {
            this.loadImage(url);
        }

/* spawn animation thread */
        if (thread == null) {

            thread = new Thread (this);
            // running must be true before the thread starts, or run's loop would exit immediately.
            running = true;
            thread.start();
        }

        // Replaces the "Loading..." text shown by loadImage. The replaced text is not saved on the
        // stack, so the load-complete popStatus still restores the original title.
        this.updateTitle(getString(1003) + host,
                -1, -1, -1, -1);
    }

    /**
     * Multiplier passed to unscramble for the string table and the header.
     */
    private final static int ttk_MAGIC = 1357549999;
    /**
     * Selects the low 12 bits of the header flags, which hold the product code compared with CD_01
     * and CD_04.
     */
    private final static int SS_PRODCD_MASK = 0x00000fff;
    private final static int CD_01 = 1003;
    private final static int CD_04 = 1004;

}
