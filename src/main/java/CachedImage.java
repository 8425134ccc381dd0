import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class CachedImage extends FrameSlot implements ImageListener, Runnable {
    
    private int sourceType;
    public int flow;
    public int align;
    public int boxWidth;
    public int boxHeight;
    private int padX;
    private int padY;
    private int refCount;
    private String label;
    private String source;
    private String url;
    private String placeholder;
    private Message owner;
    private byte [] data;
    public boolean failed;
    private boolean urlParams;

    private static Vector pending = new Vector();
    private static Vector queue = new Vector();
    private static boolean running;
    private static CachedImage worker = new CachedImage();
    private static Hashtable byKey = new Hashtable();
    private static Object storeLock = new Object();
    
    /**
     * Drop a reference to the shared image at the given frame index, freeing its slot when
     * no references remain. The image registered under a source counts the references of the
     * images that wait on it; a waiting image's own slot is freed at once.
     *
     * @param frameStart
     */
    public static void release(int frameStart) {
        synchronized (CachedImage.byKey) {
            CachedImage ci;
            if ((ci = getByIndex(frameStart)) != null) {
                CachedImage registered = findByKey(ci.source);
                if (registered != ci) FrameSlot.take(frameStart);
                if (registered != null && --registered.refCount <= 0) {
                    CachedImage.byKey.remove(ci.source);
                    FrameSlot.take(registered.startIndex);
                }
            }
        }
    }
    
    public final String getLabel() {
        return label;
    }
    
    public final boolean hasLabel() {
        return (label != null);
    }
    
    public final void setOwner(Message m) {
        owner = m;
    }
    
    public final int getStart() {
        return startIndex;
    }

    /**
     * Draw the image at x/y using the sprite if loaded, else the emoticon code or a box,
     * crossed out if loading failed.
     *
     * @param x
     * @param y
     * @param g
     */
    public final void paintAt(int x, int y, Graphics g) {
        if (!isLoaded()) {
            int oldColor = g.getColor();
            if (this.sourceType == 4 && this.placeholder != null) {
                g.setColor(Colors.getColor(4));
                g.drawString(this.placeholder, x, y, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(Colors.getColor(10));
                g.drawRect(x, y, boxWidth, boxHeight);
                if (failed) {
                    int centerX = x + (boxWidth >> 1);
                    int centerY = y + (boxHeight >> 1);
                    int crossHalf = Math.min(MainCanvas.canvasWidth / 30, boxWidth >> 2);
                    g.setColor(Colors.getColor(4));
                    g.drawLine(centerX - crossHalf, centerY - crossHalf, centerX + crossHalf, centerY + crossHalf);
                    g.drawLine(centerX - crossHalf, centerY + crossHalf, centerX + crossHalf, centerY - crossHalf);
                }
            }
            g.setColor(oldColor);
            return;
        }
        
        super.paintSprite(g, x + padX, y + padY);
    }

    /**
     * Get the emoticon for the given code, from the pool, the record store or, if asked, by download.
     *
     * @param code the emoticon code, also drawn as placeholder until loaded
     * @param download whether to download an emoticon that isn't stored
     * @return the image, or null if it isn't stored and download is false
     */
    public static synchronized CachedImage getEmoticon(String code, boolean download) {
        CachedImage cimg;
        if ((cimg = findByKey(code)) == null || !cimg.isLoaded()) {
            CachedImage emo = new CachedImage((byte) 0);
            emo.flow = 1;
            emo.placeholder = code;
            emo.source = code;
            emo.sourceType = 4;
            byte [] dat;
            if ((dat = loadFromStore(code)) != null) {
                emo.decode(dat);
            } else {
                if (!download) {
                    return null;
                }
                if (cimg != null) {
                    // Wait on the registered image, requesting it again if it failed
                    pending.addElement(new Object[]{cimg, emo});
                    synchronized (emo) {
                        if (cimg.failed) {
                            cimg.failed = false;
                            cimg.requestEmoticon(code);
                        }
                    }
                } else {
                    emo.requestEmoticon(code);
                }
            }
            cimg = emo;
        }
        cimg.register();
        return cimg;
    }

    /**
     * Create an image from the attributes of an img element and start loading it.
     *
     * @param message the owning message
     * @param element source attributes
     * @return the image, or null on error
     */
    synchronized public static CachedImage fromAttributes(Message message, FormElement element) {
        CachedImage cimg = new CachedImage((byte) 0);

        try {
            cimg.owner = message;
            cimg.boxWidth = element.getIntValue(34, 0);
            cimg.boxHeight = element.getIntValue(35, 0);
            cimg.align = element.getIntValue(32, 0);
            cimg.flow = element.getIntValue(33, 1);
            cimg.padX = element.getIntValue(36, 0);
            cimg.padY = element.getIntValue(37, 0);

            cimg.frameDelay = element.getIntValue(40, 100);
            cimg.label = element.getValue(15);

            cimg.width = element.getIntValue(38, 0);
            cimg.height = element.getIntValue(39, 0);

            String src;
            if ((src = element.getValue(28)) != null) {
                cimg.source = src;
                cimg.sourceType = 1;
                cimg.urlParams = (element.getValue(61) == null) ? true : element.getValue(61).toLowerCase().equals("true");
            }

            String fid;
            if ((fid = element.getValue(29)) != null) {
                cimg.source = fid;
                cimg.sourceType = 2;
            }

            String encoded = element.getValue(30);
            byte [] dat = null;
            if (encoded != null) {
                dat = MXit.decodeBytes(encoded);
                cimg.source = Long.toString(MXit.checksum(dat));
                cimg.sourceType = 3;
                cimg.data = dat;
            }

            String ref;
            if ((ref = element.getValue(31)) != null && !ref.equals("0")) {
                cimg.source = ref;
                cimg.sourceType = 3;
            }

            // Reuse an image already registered under the same source
            if (merge(cimg) != null) {
                return cimg;
            }

            cimg.register();

            // Now actually load the image based on source
            if (dat != null) {
                cimg.decode(dat);
                
            } else if (fid != null) {
                FileData file = new FileData();
                file.chat = message.chat;
                file.interactive = false;
                
                try {
                    file.id = Long.parseLong(fid);
                } catch (Exception ignoreme) {
                    file.id = 0;
                }
                
                FileData.track(file, file.id);
                DeviceInfo.requestFile(file.id, 0, 0, null, cimg);
                
            } else if (src != null) {
                // Append the client's query parameters when asked
                StringBuffer sb = new StringBuffer();
                if (cimg.urlParams) {
                    String delim = (src.indexOf('?') == -1) ? "?" : "&";
                    sb.append(delim).append(MXit.getQueryParams(false, 2)); // URL query format
                }
                cimg.url = src + sb.toString().replace(';', '&');
                queue.addElement(cimg);
            }
        } catch (Exception ignorethem) {
            return null;
        }
        return cimg;
    }

    /**
     * Create an image and allocate it a slot in the pool.
     *
     * @param marker unused
     */
    private CachedImage(byte marker) {
        ensureAllocated();
    }

    /**
     * Create an image without a slot, used as the loader thread's runnable.
     */
    public CachedImage() {}
    
    public final boolean isLoaded() {
        return (sprite != null);
    }
    
    /**
     * Start the loader if it isn't already running and there's a to-do list.
     */
    public static synchronized void startLoader() {
        if (running || queue.isEmpty()) return;
        running = true;
        new Thread(worker).start();
    }
    private static int storeVersion = 1; // store format version
    private static int firstEntryOffset = 1; // offset of the first index entry
    private static int maxStoreSize = 40000; // bytes
    /**
     * Download the queued images in the background until the queue is empty.
     */
    public final void run() {
        
        while (MainCanvas.state != 4 && !queue.isEmpty()) {

            try {
                CachedImage image = (CachedImage) queue.firstElement();

                // Wait until the owning message is ready
                Message m = (image.owner);
                while (!(Message.isReady(m))) {
                    MXit.sleep(100L);
                }
                queue.removeElementAt(0);

                // Images
                if (image.url != null) {
                    byte [] dat = (byte []) DeviceInfo.request(image.url, image.urlParams)[1];
                    image.url = null;

                    // Push all remote emoticons that came in into the cache
                    if (image.sourceType == 4 && dat != null) {

                        synchronized (storeLock) {
                            RecordStore store = null;
                            
                            try {
                                store = RecordStore.openRecordStore("q", true);
                                if (store.getNumRecords() == 0) {
                                    byte [] vrec = { (byte) storeVersion };
                                    store.addRecord(vrec, 0, vrec.length);
                                }
                                
                                int recIndex = store.addRecord(dat, 0, dat.length);
                                
                                // Load the index record [record 1]
                                byte [] indexRecord = store.getRecord(1);
                                int truncated = firstEntryOffset;
                                
                                // Free up store if we've exceeded the maximum size. Delete the oldest
                                // records and move the index start forward past their entries.
                                if (store.getSize() > maxStoreSize) {
                                    DataInputStream din = new DataInputStream(new ByteArrayInputStream(indexRecord));
                                    din.readByte();

                                    int remainingBytes = store.getSize();
                                    
                                    while (remainingBytes > maxStoreSize && store.getNumRecords() > 2) {
                                        String id = din.readUTF();
                                        int rid = din.readInt();
                                        truncated += id.getBytes().length + 2 + 4;
                                        remainingBytes -= store.getRecordSize(rid);
                                        store.deleteRecord(rid);
                                    }
                                }
                                
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                DataOutputStream dout = new DataOutputStream(baos);
                                dout.writeByte(storeVersion);
                                dout.write(indexRecord, truncated, indexRecord.length - truncated); // remaining entries
                                dout.writeUTF(image.source);                           // key
                                dout.writeInt(recIndex);                               // data
                                
                                byte [] newIndexRecord = baos.toByteArray();
                                store.setRecord(1, newIndexRecord, 0, newIndexRecord.length);
                                
                            } catch (Exception e) {
                            } finally {
                                MXit.closeRecordStore(store);
                            }
                        }
                    }
                    
                    image.decode(dat);
                    MainCanvas.requestUpdate();
                }
            } catch (Throwable e) {
            }
        }
        running = false;
        // An image queued as the loop ended starts the loader again
        if (MainCanvas.state != 4) startLoader();
    }

    /**
     * Queue a download of the emoticon with the given code, at the frame height of slot 75.
     *
     * @param code the emoticon code
     */
    private void requestEmoticon(String code) {
        String frameHeight = Integer.toString(FrameSlot.get(75).height);
        String id = code.substring(2, code.indexOf('}'));
        url = MXit.getProperty("r", "") + "?type=emo&mlh=" + frameHeight + "&sc=" + id;
        queue.addElement(this);
    }

    /**
     * Decode a blob of image data into the sprite and pass the result on to any images waiting on this one.
     *
     * @param data the image binary (an emoticon response with header for emoticons), or null if loading failed
     */
    private synchronized void decode(byte [] data) {
        try {
            synchronized (this) {
                Image img = null;
                if (this.sourceType == 4) {
                    if (data == null) {
                        this.failed = true;
                    } else {
                        // The blob must be an emoticon response
                        FileData blob = new FileData( data );
                        if (blob.getType() != 8)
                            throw new RuntimeException();
                        ByteReader reader = new ByteReader(data);
                        reader.skipHeader(4);
                        EmoticonFrame ef = new EmoticonFrame( null );
                        ef.read(reader);
                        img = ef.loadImage();
                        width = img.getWidth() / ef.columns;
                        boxWidth = width;
                        height = img.getHeight() / ef.rows;
                        boxHeight = height;
                        animated = ef.columns * ef.rows > 1;
                        frameDelay = ef.getDelay();
                    }
                } else {
                    if (data == null) {
                        failed = true;
                    } else {
                        img = MXit.createImage(data);
                        
                        if (boxWidth != 0 && boxHeight != 0 && (boxWidth < img.getWidth() || boxHeight < img.getHeight())) {
                            // Shrink to fit the box
                            img = sampleImage(img, boxWidth, boxHeight);
                        }

                        if (width == 0) width = img.getWidth();
                        if (height == 0) height = img.getHeight();
                        if (boxWidth == 0) boxWidth = width + (padX << 1);
                        if (boxHeight == 0) boxHeight = height + (padY << 1);

                        animated = (img.getWidth() != width || img.getHeight() != height);

                    }
                }
                if (!failed) {
                    sprite = new Sprite(img, img.getWidth(), img.getHeight());
                }
            }

            // Update any images waiting on this one
            synchronized (pending) {
                for (int i = 0; i < pending.size(); i++) {
                    CachedImage parent;
                    Object [] row = (Object []) pending.elementAt(i);
                    if (this == (parent = (CachedImage)row [0])) {
                        CachedImage slave = (CachedImage) row[1];
                        if (!failed) {
                            slave.width = width;
                            slave.height = height;
                            slave.boxWidth = boxWidth;
                            slave.boxHeight = boxHeight;
                            slave.frameDelay = frameDelay;
                            slave.failed = failed;
                            slave.sprite = sprite;
                        }
                        if (slave.owner.chat.getHistory().canRelease(slave.owner)) slave.owner = null;
                        pending.removeElementAt(i--);
                    }
                }
            }
            
            // Release the owner reference
            if (this.sourceType == 4 || this.owner.chat.getHistory().canRelease(this.owner)) this.owner = null;
            
        } catch (Throwable e) {
            failed = true;
        }
    }
    
    /**
     * Process a message asset download result.
     */
    public final void onEvent(MenuCommand command) {
        switch (command.type) {
        case 84:
            FileData file = (FileData) command.data;
            if (file != null)
                decode(file.data);
            break;
        }
    }
    
    /**
     * Images are drawn through paintAt() only.
     */
    @Override
    public final void paintSprite(Graphics g, int x, int y) {}
    
    /**
     * Find the image whose frame range holds the given index.
     *
     * @param index
     * @return the image, or null if none
     */

    public static CachedImage getByIndex(int index) {
        try {
            return (CachedImage) FrameSlot.get(index);
            
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Serialise the image attributes as an img op string, or return the code of an emoticon.
     *
     * @return op string, or empty on error
     */
    public final String toOpString() {
        try {
            String type;
            String op = null;
            
            switch (sourceType)
            {
                case 1:  
                    type = "src";  
                    op = type + "=" + FormElement.escapeValue(source, 0); 
                    break;
                case 2:  
                    type = "sid";  
                    op = type + "=" + source; 
                    break;
                case 3:  
                    type = "dat";  
                    op = type + "=" + MXit.encodeData(data);
                    break;
                case 4:  
                    return source;
            }
            
            return "::op=img|" + op + "|algn=" + align + "|flow=" + flow + "|w=" + boxWidth + "|h=" + boxHeight +
                   "|fw=" + width + "|fh=" + height + "|t=" + frameDelay + ":";
            
        } catch (Exception e) {
            return "";
        }
    }
    
    private void register() {
        
        // Count a reference on the image registered under this source, registering this one if there is none
        synchronized (byKey) {
            CachedImage registered;
            if ((registered = findByKey(source)) == null) {
                this.refCount++;
                byKey.put(source, this);
                
            } else {
                registered.refCount++;
            }
        }
    }

    /**
     * Look up stored emoticon data by key in the index of the record store.
     *
     * @param key the emoticon code
     * @return the stored data, or null if not found
     */
    private static byte [] loadFromStore(String key) {
        byte [] dat = null;
        synchronized (storeLock) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("q", false);
                DataInputStream din = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                din.readByte();
                int count = store.getNumRecords() - 1;
                while (count-- > 0) {
                    String id = din.readUTF();
                    int rid = din.readInt();
                    if (id.equals(key)) {
                        dat = store.getRecord(rid);
                        break;
                    }
                }
            } catch (Exception e) {
            } finally {
                if (store != null) {
                    MXit.closeRecordStore(store);
                }
            }
        }
        return dat;
    }
    
    private static CachedImage findByKey(String key) {
        synchronized (byKey) {
            return (CachedImage) byKey.get(key);
        }
    }
    
    /**
     * Check if any of the cache entries have direct match by key. If the match is loaded,
     * copy its sprite and any unset sizes into the caller, else let the caller wait on it.
     *
     * @param cimg loader attribute set
     * @return already registered image, or null if not cached
     */
    private static CachedImage merge(CachedImage cimg) {
        synchronized (byKey) {
            CachedImage cached;
            if ((cached = findByKey(cimg.source)) == null) return null;

            if (cached.isLoaded()) {
                cimg.sprite = cached.sprite;
                
                if (cimg.width == 0)
                    cimg.width = cached.width;
                if (cimg.boxWidth == 0)
                    cimg.boxWidth = cached.boxWidth;
                
                if (cimg.height == 0)
                    cimg.height = cached.height;
                if (cimg.boxHeight == 0)
                    cimg.boxHeight = cached.boxHeight;
                
                cimg.animated = cached.animated;
            } else {
                pending.addElement(new Object[]{cached, cimg});
            }
            return cached;
        }
    }
}
