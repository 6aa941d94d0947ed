import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/* text box: the viewer's title (type 2) or its help text (type 1) */
public class InfoLabel extends Canvas
{
    public String text = "";
/* same colours as the message box drawn by the applet */
    public Color textColor = Color.white;
    public Color fillColor = new Color (0x44);
    public Color borderColor = new Color (0x88);

    private ObjPixScreen applet;
    private int type;

    public InfoLabel (ObjPixScreen applet, int type) {
        this.applet = applet;
        this.type = type;
        this.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Only type 1 gets text here; type 2 starts empty.
        if (type == 1)
            text = applet.getString(300);
    }

    public final int labelWidth () {
        FontMetrics fm = this.getFontMetrics(this.getFont());
        String[] l = this.lines();
        int w = 0;
        for (int i = 0; i < l.length; i++)
            w = Math.max(w, fm.stringWidth(l[i]));
        // 4 px each side, as paint draws at x 4: a widest line of 100 gives 108.
        return w + 8;
    }

    public final int labelHeight () {
        FontMetrics fm = this.getFontMetrics(this.getFont());
        // 3 px above and below: two lines of 15 px give 36.
        return this.lines().length * fm.getHeight() + 6;
    }

/* text split at each newline, empty lines kept */
    private final String[] lines () {
        // A limit of -1 keeps trailing empty lines; an empty text still counts as one line.
        return text.split("\n", -1);
    }

    public final void paint (Graphics g) {
        Dimension d = this.size();
        g.setColor(fillColor);
        g.fillRect(0, 0, d.width, d.height);
        g.setColor(borderColor);
        // Minus one so the outline stays inside the component.
        g.drawRect(0, 0, d.width - 1, d.height - 1);
        g.setColor(textColor);
        FontMetrics fm = g.getFontMetrics();
        String[] l = this.lines();
        for (int i = 0; i < l.length; i++)
            g.drawString(l[i], 4, fm.getAscent() + 3 + i * fm.getHeight());
    }

/* the help dialog is modal: a click on its text dismisses it */
    public final boolean mouseUp (Event evt, int x, int y) {
        if (type == 1)
            applet.onButtonEvent(Event.MOUSE_UP, 2);
        return true;
    }
}
