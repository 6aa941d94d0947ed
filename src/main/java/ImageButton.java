/*
 * Toolbar button that draws one of two images depending on whether the mouse is held on it. On
 * mouse down and mouse up it sets the pressed flag, repaints, then passes the event kind and its
 * code to the applet's onButtonEvent. Entering pushes the tip onto the applet's status and leaving
 * pops it, so each pop pairs with an earlier push.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

/* 20 x 20 toolbar button: shows the pressed image while the mouse is down */
public class ImageButton extends Canvas
{
    private Image pressedImage, raisedImage;
    private ObjPixScreen applet;
    private int code;                  // 0 site, 1 auto-pan, 2 help
    private String tip;                // shown in the title while pointed at
    private boolean pressed = false;

    public ImageButton (Image pressedImage, Image raisedImage,
                        ObjPixScreen applet, int code, String tip) {
        this.pressedImage = pressedImage;
        this.raisedImage = raisedImage;
        this.applet = applet;
        this.code = code;
        this.tip = tip;
        // Also fixed at 20 x 20 by preferredSize, so layout managers and this call agree.
        this.resize(20, 20);
    }

    public final Dimension preferredSize () { return new Dimension(20, 20); }

    /**
     * AWT's default update clears the background before paint; calling paint directly skips that
     * and avoids a flash, since the image covers the button.
     */
    public final void update (Graphics g) { this.paint(g); }

    public final void paint (Graphics g) {
        g.drawImage(pressed ? pressedImage : raisedImage, 0, 0, this);
    }

    public final boolean mouseDown (Event evt, int x, int y) {
        pressed = true;
        this.repaint();
        applet.onButtonEvent(Event.MOUSE_DOWN, code);
        // Returning true marks the event handled, so it is not passed on to the parent container.
        return true;
    }

    public final boolean mouseUp (Event evt, int x, int y) {
        pressed = false;
        this.repaint();
        applet.onButtonEvent(Event.MOUSE_UP, code);
        return true;
    }

    public final boolean mouseEnter (Event evt, int x, int y) {
        applet.pushStatus(tip);
        return true;
    }

    public final boolean mouseExit (Event evt, int x, int y) {
        applet.popStatus();
        return true;
    }
}
