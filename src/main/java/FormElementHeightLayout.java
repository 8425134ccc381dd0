import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The box one part of a screen is laid out and drawn with (header, softkey bar, body, list row,
 * editor area, input-mode label, tab strip), as the theme in {@link Colors} describes it.
 *
 * The outer box is x, y, width, height. padTop and padLeft are offsets from the top and left edge
 * into the box; padBottom and padRight are offsets from the bottom and right edge, so they are zero
 * or negative and the total padding is padTop - padBottom and padLeft - padRight. apply() derives
 * the content box (innerX, innerY, innerWidth, innerHeight) from the outer box.
 */
public class FormElementHeightLayout {

    public int x, y, width, height;
    public int innerX, innerY, innerWidth, innerHeight;
    public int padTop, padBottom, padLeft, padRight;

    /**
     * Left offset of text in a list row.
     */
    public int spacing;

    public Font font;

    /**
     * Text colour (RGB).
     */
    public int color;

    /**
     * Colour index (Integer) to colour (Integer) for this part; indexes not in it use
     * Colors.getColor. Null when the part has none.
     */
    public Hashtable colorOverrides;

    /**
     * Background colour, ARGB: alpha 0 leaves the box unpainted, alpha 255 fills it, anything
     * between is blended over what is below.
     */
    private int bgColor;

    public boolean opaque;

    /**
     * A theme picture drawn at the top left corner of the box, over the background colour.
     */
    public boolean hasBackground;
    public Image background;

    /**
     * Edges drawn in borderColor, one pixel wide: 1 top, 2 right, 4 bottom, 8 left.
     */
    public int borderStyle;
    public int borderColor;

    /**
     * Width of the canvas when the box was last applied.
     */
    public int screenWidth;

    /**
     * Top right corner of the content box, where a right-aligned label ends.
     */
    public int labelX, labelY;

    private boolean valid;

    public FormElementHeightLayout() {
    }

    /**
     * A copy of the given box, sharing its font, picture and colour overrides.
     */
    public FormElementHeightLayout(FormElementHeightLayout src) {
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
        padTop = src.padTop;
        padBottom = src.padBottom;
        padLeft = src.padLeft;
        padRight = src.padRight;
        spacing = src.spacing;
        font = src.font;
        color = src.color;
        colorOverrides = src.colorOverrides;
        bgColor = src.bgColor;
        opaque = src.opaque;
        hasBackground = src.hasBackground;
        background = src.background;
        borderStyle = src.borderStyle;
        borderColor = src.borderColor;
    }

    /**
     * Sets the background colour (ARGB); opaque when its alpha is 255.
     */
    public final void setBackground(int argb) {
        bgColor = argb;
        opaque = (argb >>> 24) == 0xFF;
    }

    public final boolean isValid() {
        return valid;
    }

    public final void invalidate() {
        valid = false;
    }

    public final void setX(int x) {
        this.x = x;
        innerX = x + padLeft;
        labelX = innerX + innerWidth;
    }

    public final void setY(int y) {
        this.y = y;
        innerY = y + padTop;
        labelY = innerY;
    }

    /**
     * Derives the content box from the outer box and the padding. The box model is the same for
     * every screen style and screen size, so style and full do not change the result.
     */
    public final void apply(int style, boolean full) {
        innerX = x + padLeft;
        innerY = y + padTop;
        innerWidth = width - (padLeft - padRight);
        innerHeight = height - (padTop - padBottom);
        labelX = innerX + innerWidth;
        labelY = innerY;
        screenWidth = MainCanvas.canvasWidth;
        valid = true;
    }

    /**
     * Draws the background colour, the picture and the border of the outer box.
     */
    public final void paint(Graphics g) {
        int alpha = bgColor >>> 24;
        if (alpha == 0xFF) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, height);
        } else if (alpha != 0 && width > 0 && height > 0) {
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            ListScreen.fillTiled(g, bgColor, x, y, width, height);
            g.setClip(cx, cy, cw, ch);
        }
        if (hasBackground) {
            g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (borderStyle != 0) {
            g.setColor(borderColor);
            if ((borderStyle & 1) != 0) g.drawLine(x, y, x + width - 1, y);
            if ((borderStyle & 2) != 0) g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
            if ((borderStyle & 4) != 0) g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            if ((borderStyle & 8) != 0) g.drawLine(x, y, x, y + height - 1);
        }
    }

    /**
     * The y (for a TOP anchor) that centres the inked part of a line of this font in a line of
     * the given height.
     */
    public final int centerText(int textHeight) {
        return (textHeight - ListScreen.measureTextSpan(font) >> 1) - ListScreen.measureInkTop(font);
    }

    /**
     * The y (for a TOP anchor) of one line of text centred in the content box, relative to it.
     */
    public final int textBaseline() {
        return centerText(innerHeight);
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final int backgroundColor() {
        return bgColor;
    }

    /**
     * Pixels a border on the given edges (borderStyle bits) takes on each side.
     */
    public static int borderSize(int edges) {
        return (edges & 15) == 0 ? 0 : 1;
    }
}
