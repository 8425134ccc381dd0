import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A range of global frame indices in a shared slot pool, drawn either from a sprite or as a colour palette swatch.
 */
public class FrameSlot {
    
    // 48-colour palette
    public static final int [] palette = { 
        0xFF0000,  0x400000, 0x800000, 0xC00000, 0xFF4040, 0xFF8080, 0xFFC0C0, 0x000000, 
        0xFFFF00,  0x404000, 0x808000, 0xC0C000, 0xFFFF40, 0xFFFF80, 0xFFFFC0, 0x202020,    // yellows
        0x00FF00,  0x004000, 0x008000, 0x00C000, 0x40FF40, 0x80FF80, 0xC0FFC0, 0x404040,    // greens
        0x00FFFF,  0x004040, 0x008080, 0x00C0C0, 0x40FFFF, 0x80FFFF, 0xC0FFFF, 0x808080,    // cyans
        0x0000FF,  0x000040, 0x000080, 0x0000C0, 0x4040FF, 0x8080FF, 0xC0C0FF, 0xC0C0C0,    // blues
        0xFF00FF,  0x400040, 0x800080, 0xC000C0, 0xFF40FF, 0xFF80FF, 0xFFC0FF,              // magentas
        0xFFFFFF                                                                            // white
    };

    /**
     * Create a slot for a sheet of frames of the given size.
     * @param image the frame sheet
     * @param width frame width
     * @param height frame height
     * @param animated whether the frames advance by themselves
     */
    public FrameSlot(Image image, int width, int height, boolean animated) {
        this.sprite = new Sprite(image, width, height);
        this.width = width;
        this.height = height;
        this.animated = animated;
        initFrames();
    }
    
    /**
     * Create a palette slot of 48 colour swatches, sized so that eight fit across the screen body.
     *
     * @param dummy unused
     */
    public FrameSlot(int dummy) {
        mode = 1;
        this.width = this.height = ((ListScreen.instance.getBodyLayout().screenWidth - 4) - ListScreen.scrollBarWidth - 36) / 8;
    }
    
    public FrameSlot() {}
    
    /**
     * Hand this slot's sprite and frame size to the slot holding the given index, or allocate
     * this slot if no slot holds it.
     */
    public final void relocate(int index) {
        FrameSlot fs;
        if ((fs = FrameSlot.get(index)) == EMPTY) {
            ensureAllocated();
            return;
        }
        fs.sprite = sprite;
        fs.width = width;
        fs.height = height;
    }

    /**
     * Assign the slot the next available block of indices from the pool: 48 for a palette slot,
     * the sprite's frame count for a non-animated sprite, else one.
     */
    public final void ensureAllocated() {
        startIndex = nextIndex;
        endIndex = startIndex + ((mode == 1) ? 48 : (!animated && sprite != null) ? sprite.getRawFrameCount() : 1) - 1;
        slots.addElement(this);
        nextIndex = endIndex + 1;
    }
    
    /**
     * Remove and return the first slot whose range ends at or after the given index.
     *
     * @param index 
     * @return the matching slot object, or null if not found
     */
    public static FrameSlot take(int index) {
        for (int i = 0; i < slots.size(); i++) {
            FrameSlot fs = (FrameSlot) slots.elementAt(i);
            if (index <= fs.endIndex) {
                slots.removeElementAt(i);
                if (fs == lastHit) lastHit = null;
                return fs;
            }
        }
        return null;
    }
    
    /**
     * Initialise the frame of an animated slot.
     */
    public final void initFrames() {
        if (animated) {
            // Start on the last frame, so the first advance wraps to frame 0
            this.frame = sprite.getRawFrameCount() - 1;
        }
    }
    
    /**
     * Fast-lookup for last hit slot.
     */
    private static FrameSlot lastHit;
    
    /**
     * Search the pool and return the slot which holds the requested animation frame index.
     *
     * @param index the global animation index
     * @return the slot, or EMPTY if no slot holds the index
     */
    public static FrameSlot get(int index) {
        if (lastHit != null && lastHit.startIndex <= index && index <= lastHit.endIndex)
            return lastHit;
        
        for (int i = 0; i < slots.size(); i++) {
            FrameSlot fs = (FrameSlot) slots.elementAt(i);
            if (fs.startIndex <= index && index <= fs.endIndex)
                return lastHit = fs;
        }
        return EMPTY;
    }

    /**
     * Draw the given global animation frame at x/y. A palette slot fills a bordered colour swatch;
     * any other slot selects the frame (unless it animates by itself) and calls paintSprite().
     *
     * @param g
     * @param x
     * @param y
     * @param globalFrame
     */
    public final void draw(Graphics g, int x, int y, int globalFrame) {
        if (this.mode == 1) {
            // Palette slot, shows a bordered colour swatch
            g.setColor(palette[globalFrame - startIndex]);
            g.fillRect(x, y, width, height);
            g.setColor(ListScreen.instance.getBodyLayout().borderColor);
            g.drawRect(x, y, width - 1, height - 1);
        } else {
            // Non-animated sprites show the frame picked by the global index
            if (!animated) this.frame = globalFrame - startIndex;
            paintSprite(g, x, y);
        }
    }

    public void paintSprite(Graphics g, int x, int y) {
        if (sprite != null) {
            sprite.setFrame(frame);
            sprite.setPosition(x, y);
            sprite.paint(g);
        }
    }
    
    /**
     * Step the frame timer of an animated sprite by 40 and move to the next frame once the
     * frame delay is reached.
     *
     * @return whether a new frame is being shown or not
     */
    public final boolean advance() {
        if (!animated || sprite == null) return false;
        
        int lastFrame = frame;
        frameTimer += 40;
        
        if (frameTimer >= frameDelay) {
            frame = (frame + 1) % ((mode == 1) ? 48 : sprite.getRawFrameCount());
            frameTimer = 0;
        }
        
        // Tell the container it needs to refresh
        return (lastFrame != frame);
    }
    
    public final boolean isAnimated() {
        return animated;
    }

    public int startIndex;
    public int endIndex;
    public int width;
    public int height;
    public int frameDelay;

    /** Whether the sprite advances its own frames */
    public boolean animated;
    
    /** 1 for a palette slot */
    private int mode;

    /** The index of the sprite we are currently showing */
    private int frame;
    
    /** Time counter for calculating frame delay taken so far */
    private int frameTimer = 0;
    
    /** The frame sheet, if any */
    Sprite sprite;

    private static Vector slots = new Vector(5);
    private static int nextIndex;

    /**
     * Blank slot returned by get() when no slot holds the index.
     */
    private static final FrameSlot EMPTY = new FrameSlot();
    
    /**
     * Take a bitmap in and shrink it to the given size by picking the nearest pixel.
     * Images smaller than the target size, or a non-positive size, return the input unchanged.
     *
     * @param src the input image
     * @param width output width
     * @param height output height
     *
     * @return the resulting image
     */
    public static Image sampleImage(Image src, int width, int height) {
        if (width <= 0 || height <= 0) return src;
        int iw = src.getWidth();
        int ih = src.getHeight();
        if (width > iw || height > ih) return src;

        int [] srcPixels = new int [iw * ih];
        src.getRGB(srcPixels, 0, iw, 0, 0, iw, ih);

        int px = 0;
        int [] dstPixels = new int [width * height];       // target RGB array
                
        for (int iy = 0; iy < height; iy++) {
            for (int ix = 0; ix < width; ix++) {
                dstPixels[px++] = srcPixels[ix * iw / width + (iy * ih / height * iw)];
            }
        }
        
        return Image.createRGBImage(dstPixels, width, height, true);
    }
}
