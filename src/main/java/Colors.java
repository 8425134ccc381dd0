import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * The current theme: the colour table, one layout box per screen style and part, and the
 * pictures. Constructing a Colors installs the theme it is given; everything is read through the
 * static members.
 *
 * A theme is text, one entry a line; a line starting with '#' is a comment. Fields are separated
 * by single spaces, colours are hexadecimal.
 * <pre>
 * color &lt;index&gt; &lt;RGB or ARGB&gt;
 * part &lt;style&gt; &lt;part&gt; font=&lt;face&gt;,&lt;style&gt;,&lt;size&gt; fg=&lt;RGB&gt; bg=&lt;ARGB&gt; border=&lt;edges&gt;,&lt;RGB&gt;
 *      pad=&lt;top&gt;,&lt;right&gt;,&lt;bottom&gt;,&lt;left&gt; spacing=&lt;n&gt; image=&lt;picture&gt; c&lt;index&gt;=&lt;RGB&gt;
 * image &lt;name&gt; &lt;file&gt;
 * snapshot &lt;id&gt; &lt;columns&gt; &lt;rows&gt; &lt;file&gt;
 * </pre>
 * Parts: 0 header, 1 softkey bar, 2 body, 3 list row and highlight, 4 unused, 5 editor input area,
 * 6 input-mode label, 7 tab strip. font=list is the list font, which follows the font size
 * setting. border edges are the bits 1 top, 2 right, 4 bottom, 8 left. Paddings are written as
 * distances; c&lt;index&gt; overrides a colour of the table for that part. Files are read from
 * /theme/ among the resources. image entries end up in imageData under their name (a part's
 * image= names one given above it); snapshot entries are the theme's blobs (0 a file opened when
 * it is a pack, 2 the five-frame loading strip, 3, 4, 6, 7 and 8 the icon sheets, divided into
 * columns by rows icons).
 */
public class Colors {

    /**
     * Pictures of the theme, name to PNG bytes ("plas1.png" is the splash).
     */
    public static Hashtable imageData;

    private static int[] colors = new int[29];

    // style * 8 + part to the layout as the theme gives it
    private static Hashtable parts = new Hashtable();
    // style * 8 + part to the layout the screens share
    private static Hashtable layouts = new Hashtable();
    private static Hashtable snapshots = new Hashtable();
    // parts written with font=list
    private static Hashtable listParts = new Hashtable();
    private static Font listFont;
    private static byte[] theme;

    /**
     * Installs the theme in the record; without one, the default theme of the resources.
     */
    public Colors(byte[] record) {
        if (record == null) {
            record = readResource("/theme/theme.txt");
        }
        theme = record;
        reload();
    }

    /**
     * Reads the current theme again; the shared layouts start afresh.
     */
    public static void reload() {
        Hashtable newParts = new Hashtable();
        Hashtable newImages = new Hashtable();
        Hashtable newSnapshots = new Hashtable();
        listParts.clear();
        String[] lines = MXit.split(new String(theme), '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] f = MXit.split(line, ' ');
            if (f[0].equals("color")) {
                colors[Integer.parseInt(f[1])] = parseColor(f[2]);
            } else if (f[0].equals("image")) {
                newImages.put(f[1], readResource("/theme/" + f[2]));
            } else if (f[0].equals("snapshot")) {
                SnapshotData snapshot = new SnapshotData();
                snapshot.width = Integer.parseInt(f[2]);
                snapshot.height = Integer.parseInt(f[3]);
                snapshot.data = readResource("/theme/" + f[4]);
                newSnapshots.put(new Integer(Integer.parseInt(f[1])), snapshot);
            } else if (f[0].equals("part")) {
                Integer key = new Integer(Integer.parseInt(f[1]) * 8 + Integer.parseInt(f[2]));
                FormElementHeightLayout layout = new FormElementHeightLayout();
                layout.font = Font.getDefaultFont();
                for (int j = 3; j < f.length; j++) {
                    int eq = f[j].indexOf('=');
                    String name = f[j].substring(0, eq);
                    String[] v = MXit.split(f[j].substring(eq + 1), ',');
                    if (name.equals("font")) {
                        if (v[0].equals("list")) {
                            listParts.put(key, key);
                            layout.font = listFont != null ? listFont : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, MXit.fontSize);
                        } else {
                            layout.font = Font.getFont(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]));
                        }
                    } else if (name.equals("fg")) {
                        layout.color = parseColor(v[0]);
                    } else if (name.equals("bg")) {
                        layout.setBackground(parseColor(v[0]));
                    } else if (name.equals("border")) {
                        layout.borderStyle = Integer.parseInt(v[0]);
                        layout.borderColor = parseColor(v[1]);
                    } else if (name.equals("pad")) {
                        layout.padTop = Integer.parseInt(v[0]);
                        layout.padRight = -Integer.parseInt(v[1]);
                        layout.padBottom = -Integer.parseInt(v[2]);
                        layout.padLeft = Integer.parseInt(v[3]);
                    } else if (name.equals("spacing")) {
                        layout.spacing = Integer.parseInt(v[0]);
                    } else if (name.equals("image")) {
                        layout.hasBackground = true;
                        layout.background = MXit.createImage((byte[]) newImages.get(v[0]));
                    } else if (name.charAt(0) == 'c') {
                        if (layout.colorOverrides == null) {
                            layout.colorOverrides = new Hashtable();
                        }
                        layout.colorOverrides.put(new Integer(Integer.parseInt(name.substring(1))), new Integer(parseColor(v[0])));
                    }
                }
                newParts.put(key, layout);
            }
        }
        parts = newParts;
        layouts = new Hashtable();
        snapshots = newSnapshots;
        imageData = newImages;
    }

    private static int parseColor(String hex) {
        return (int) Long.parseLong(hex, 16);
    }

    public static int getColor(int id) {
        return colors[id];
    }

    /**
     * The layout of a part of a screen style that all screens of the style share.
     */
    public static FormElementHeightLayout getLayout(int style, int part) {
        Integer key = new Integer(style * 8 + part);
        FormElementHeightLayout layout = (FormElementHeightLayout) layouts.get(key);
        if (layout == null) {
            layout = buildLayout(style, part);
            layouts.put(key, layout);
        }
        return layout;
    }

    /**
     * A new layout of a part of a screen style, for one screen alone. A part the theme does not
     * give is an empty box in the default font.
     */
    public static FormElementHeightLayout buildLayout(int style, int part) {
        FormElementHeightLayout layout = (FormElementHeightLayout) parts.get(new Integer(style * 8 + part));
        if (layout == null) {
            layout = new FormElementHeightLayout();
            layout.font = Font.getDefaultFont();
            return layout;
        }
        return new FormElementHeightLayout(layout);
    }

    public static SnapshotData getSnapshot(int id) {
        return (SnapshotData) snapshots.get(new Integer(id));
    }

    /**
     * Makes the font the list font of the theme's parts that use it; the layouts have to be
     * applied again.
     */
    public static void setFont(Font font) {
        listFont = font;
        for (Enumeration e = listParts.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            ((FormElementHeightLayout) parts.get(key)).font = font;
            FormElementHeightLayout layout = (FormElementHeightLayout) layouts.get(key);
            if (layout != null) {
                layout.font = font;
                layout.invalidate();
            }
        }
    }

    /**
     * A resource of the program, or null when there is none.
     */
    public static byte[] readResource(String name) {
        InputStream in = Colors.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
