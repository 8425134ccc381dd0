import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of wrapped text: a contact's conversation (style 3), a text viewer, notice or list of
 * rows (style 9), a centred alert (style 4) and, as the base of TextEditor, the text being edited
 * (style 8).
 *
 * The text model. parseWords cuts a text into segments (char[]). segment[0] is the segment's
 * code, segment[1] its attribute and segment[2..] the characters of the text it stands for. The
 * attribute holds the font style bits (1 bold, 2 italic, 4 underline), one size step (8 smaller,
 * 16 larger) and, from bit 5 up, a colour index (0 = the screen's text colour). The codes:
 * <pre>
 * '\u0002' text: a word with the space after it; a lone '\n' ends the line
 * '\t'     one-character markup that toggles a style: '*' bold, '/' italic, '_' underline
 * '\u000f' two-character markup: ".+" one size larger, ".-" one size smaller
 * '\u0001' "#rrggbb": the colour of the text that follows
 * '\u0003' "#??????": back to the screen's text colour
 * '\n'     a link "$text$"; choosing it sends text
 * '\u0004' an emoticon or an inline image (::op=img|..:); segment[1] is its frame index
 * </pre>
 * Markup counts in messages with flag 0x200; ".{name}" emoticons in messages with flag 0x400;
 * emoticons and images only in text that belongs to a conversation. wrapWords sets the segments
 * into lines (char[][]) of a width. A conversation does not draw the markup codes; the editor
 * draws them as typed, so every character of its text has its place on the screen.
 */
public class ChatScreen extends ListScreen
{
    public Contact contact;
    public boolean pending;
    public Vector lines = new Vector();
    public int firstLine;
    public int visibleLine;
    public int lineHeight = 1;
    public int sideMargin;
    public int hideScroll;
    public boolean dirtyFlag;
    public int textColor = -1;

    Vector messages = new Vector();
    private int unread;
    private int wrapWidth;
    private int pageLines = 1;
    // a conversation keeps its newest line in view until it is scrolled back
    private boolean follow = true;
    private Font baseFont;

    // colour index i stands for colorTable[i - 1]
    private static Vector colorTable = new Vector();
    private static Hashtable colorPlaces = new Hashtable();

    public ChatScreen(UiScreen parent, String title, int style, int type)
    {
        super(parent, title, style, type);
        selectedIndex = -1;
        if(style == 8)
        {
            // The editor is laid out at once, since its text can be set before it is shown. It
            // blinks its cursor while it is on top.
            active = true;
            layout(true);
        }
    }

    public ChatScreen(UiScreen parent, int titleId, int style, int type)
    {
        this(parent, MXit.getString(titleId), style, type);
    }

    /**
     * The conversation with a contact.
     */
    public ChatScreen(UiScreen parent, String title, int type, Contact contact)
    {
        this(parent, title, 3, type);
        this.contact = contact;
    }

    /**
     * Cuts text into segments and adds them to out; see the class comment.
     */
    public static void parseWords(String text, Message msg, Vector out)
    {
        if(text == null)
        {
            return;
        }
        int flags = msg == null ? 0 : msg.flags;
        boolean markup = (flags & 0x200) != 0;
        boolean images = msg != null && msg.chat != null;
        int longest = 0;
        if(images && MXit.emoticonsEnabled)
        {
            for(Enumeration e = EmoticonSet.indexByName.keys(); e.hasMoreElements();)
            {
                String key = (String)e.nextElement();
                if(!key.startsWith(".{") && key.length() > longest)
                {
                    longest = key.length();
                }
            }
        }
        StringBuffer word = new StringBuffer();
        int attr = 0;
        int codeEnd = 0;
        int len = text.length();
        int i = 0;
        while(i < len)
        {
            char c = text.charAt(i);
            char code = 0;
            int n = 0;
            int frame = -1;
            if(markup)
            {
                if(c == '*' || c == '/' || c == '_')
                {
                    // A style opens at the start of a word and closes at the end of one.
                    boolean on = (attr & styleBit(c)) != 0;
                    if(!on && (i == codeEnd || isSpace(text.charAt(i - 1))) && i + 1 < len && !isSpace(text.charAt(i + 1))
                            || on && i > 0 && !isSpace(text.charAt(i - 1)))
                    {
                        code = '\t';
                        n = 1;
                    }
                } else
                if(c == '.' && i + 1 < len && (text.charAt(i + 1) == '+' || text.charAt(i + 1) == '-'))
                {
                    code = '\u000f';
                    n = 2;
                } else
                if(c == '#' && i + 7 <= len)
                {
                    String hex = text.substring(i + 1, i + 7);
                    if(hex.equals("??????"))
                    {
                        code = '\u0003';
                        n = 7;
                    } else
                    if(isHex(hex))
                    {
                        code = '\u0001';
                        n = 7;
                    }
                } else
                if(c == '$')
                {
                    int end = text.indexOf('$', i + 1);
                    if(end > i + 1 && !isSpace(text.charAt(i + 1)) && !isSpace(text.charAt(end - 1)) && text.substring(i, end).indexOf('\n') == -1)
                    {
                        code = '\n';
                        n = end + 1 - i;
                    }
                } else
                if(images && text.startsWith("::op=", i))
                {
                    // The element ends at the first ':' that does not start "//".
                    int end = i + 5;
                    while((end = text.indexOf(':', end)) != -1 && end + 1 < len && text.charAt(end + 1) == '/')
                    {
                        end++;
                    }
                    if(end != -1)
                    {
                        CachedImage image = CachedImage.fromAttributes(msg, FormElement.parseElement(text.substring(i + 2, end)));
                        if(image != null)
                        {
                            frame = image.getStart();
                            n = end + 1 - i;
                        }
                    }
                }
            }
            if(code == 0 && frame == -1 && images)
            {
                if((flags & 0x400) != 0 && text.startsWith(".{", i))
                {
                    int end = text.indexOf('}', i);
                    CachedImage image;
                    // a name that no set here has is fetched and kept (CachedImage.getEmoticon)
                    if(end != -1 && (frame = EmoticonSet.getIndex(text.substring(i, end + 1))) == -1
                            && (image = CachedImage.getEmoticon(text.substring(i, end + 1), true)) != null)
                    {
                        frame = image.getStart();
                    }
                    if(frame != -1)
                    {
                        n = end + 1 - i;
                    }
                } else
                {
                    // the longest emoticon code that starts here
                    for(int k = Math.min(longest, len - i); k > 0 && frame == -1; k--)
                    {
                        String key = text.substring(i, i + k);
                        if(!key.startsWith(".{") && (frame = EmoticonSet.getIndex(key)) != -1)
                        {
                            n = k;
                        }
                    }
                }
            }
            if(code != 0 || frame != -1)
            {
                flush(out, word, attr);
                char[] segment = frame != -1 ? segment('\u0004', frame, text, i, n) : segment(code, attr, text, i, n);
                out.addElement(segment);
                attr = applyCode(segment, attr);
                i += n;
                codeEnd = i;
                continue;
            }
            if(c == '\n')
            {
                flush(out, word, attr);
                out.addElement(segment('\u0002', attr, text, i, 1));
                i++;
                continue;
            }
            word.append(c);
            i++;
            if(c == ' ')
            {
                flush(out, word, attr);
            }
        }
        flush(out, word, attr);
    }

    private static void flush(Vector out, StringBuffer word, int attr)
    {
        if(word.length() > 0)
        {
            String s = word.toString();
            out.addElement(segment('\u0002', attr, s, 0, s.length()));
            word.setLength(0);
        }
    }

    private static char[] segment(char code, int attr, String text, int from, int n)
    {
        char[] s = new char[n + 2];
        s[0] = code;
        s[1] = (char)attr;
        text.getChars(from, from + n, s, 2);
        return s;
    }

    /**
     * The attribute after a markup segment.
     */
    private static int applyCode(char[] s, int attr)
    {
        switch(s[0])
        {
            case '\t':
                return attr ^ styleBit(s[2]);

            case '\u000f':
            {
                int size = attr & 24;
                if(s[3] == '+')
                {
                    size = size == 8 ? 0 : 16;
                } else
                {
                    size = size == 16 ? 0 : 8;
                }
                return attr & ~24 | size;
            }

            case '\u0001':
                return attr & 31 | colorIndexOf(Integer.parseInt(new String(s, 3, 6), 16)) << 5;

            case '\u0003':
                return attr & 31;

            default:
                return attr;
        }
    }

    private static int styleBit(char c)
    {
        return c == '*' ? Font.STYLE_BOLD : c == '/' ? Font.STYLE_ITALIC : Font.STYLE_UNDERLINED;
    }

    private static boolean isSpace(char c)
    {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isHex(String s)
    {
        for(int i = 0; i < s.length(); i++)
        {
            if(Character.digit(s.charAt(i), 16) == -1)
            {
                return false;
            }
        }
        return true;
    }

    private static synchronized int colorIndexOf(int rgb)
    {
        Integer key = new Integer(rgb & 0xffffff);
        Integer index = (Integer)colorPlaces.get(key);
        if(index == null)
        {
            // 11 bits of the attribute hold the index
            if(colorTable.size() >= 2047)
            {
                return 0;
            }
            colorTable.addElement(key);
            index = new Integer(colorTable.size());
            colorPlaces.put(key, index);
        }
        return index.intValue();
    }

    private static int colorOf(int attr, int color)
    {
        int index = attr >> 5 & 2047;
        return index == 0 ? color : ((Integer)colorTable.elementAt(index - 1)).intValue();
    }

    private static boolean isBreak(char[] s)
    {
        return s[0] == '\u0002' && s.length == 3 && s[2] == '\n';
    }

    private static String linkText(char[] s)
    {
        return new String(s, 3, s.length - 4);
    }

    private static int imageWidth(int frame)
    {
        FrameSlot slot = FrameSlot.get(frame);
        return slot instanceof CachedImage ? ((CachedImage)slot).boxWidth : slot.width;
    }

    private Font fontFor(int attr)
    {
        Font base = baseFont != null ? baseFont : Font.getDefaultFont();
        int size = base.getSize();
        int rank = size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_LARGE ? 2 : 1;
        if((attr & 8) != 0)
        {
            rank--;
        }
        if((attr & 16) != 0)
        {
            rank++;
        }
        size = rank <= 0 ? Font.SIZE_SMALL : rank >= 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
        return Font.getFont(base.getFace(), base.getStyle() | attr & 7, size);
    }

    private int segmentWidth(char[] s)
    {
        boolean editor = style == 8;
        switch(s[0])
        {
            case '\u0002':
                return isBreak(s) ? 0 : fontFor(s[1]).charsWidth(s, 2, s.length - 2);

            case '\u0004':
                return imageWidth(s[1]) + 1;

            case '\n':
                if(!editor)
                {
                    return fontFor(s[1] | Font.STYLE_UNDERLINED).stringWidth(linkText(s));
                }
                // fall through

            default:
                return editor ? fontFor(s[1]).charsWidth(s, 2, s.length - 2) : 0;
        }
    }

    /**
     * Sets the segments into lines no wider than width. A word wider than a line is cut.
     */
    public Vector wrapWords(Vector words, int width, int lineHeight)
    {
        Vector result = new Vector();
        Vector line = new Vector();
        int x = 0;
        for(int i = 0; i < words.size(); i++)
        {
            char[] s = (char[])words.elementAt(i);
            if(isBreak(s))
            {
                line.addElement(s);
                endLine(result, line);
                x = 0;
                continue;
            }
            int w = segmentWidth(s);
            if(x + w > width && x > 0)
            {
                endLine(result, line);
                x = 0;
            }
            if(w > width && s[0] == '\u0002')
            {
                Font font = fontFor(s[1]);
                int from = 2;
                while(from < s.length)
                {
                    int to = from + 1;
                    while(to < s.length && font.charsWidth(s, from, to + 1 - from) <= width)
                    {
                        to++;
                    }
                    char[] part = new char[to - from + 2];
                    part[0] = s[0];
                    part[1] = s[1];
                    System.arraycopy(s, from, part, 2, to - from);
                    line.addElement(part);
                    x = font.charsWidth(s, from, to - from);
                    from = to;
                    if(from < s.length)
                    {
                        endLine(result, line);
                        x = 0;
                    }
                }
                continue;
            }
            line.addElement(s);
            x += w;
        }
        if(line.size() > 0)
        {
            endLine(result, line);
        }
        return result;
    }

    private static void endLine(Vector result, Vector line)
    {
        char[][] l = new char[line.size()][];
        line.copyInto(l);
        result.addElement(l);
        line.removeAllElements();
    }

    public final int lineCount()
    {
        return lines.size();
    }

    /**
     * The layout the text is set in.
     */
    public FormElementHeightLayout createLayout()
    {
        return getBodyLayout();
    }

    public void layout(boolean fullSize)
    {
        super.layout(fullSize);
        baseFont = createLayout().font;
        if(baseFont == null)
        {
            baseFont = Font.getDefaultFont();
        }
        lineHeight = baseFont.getHeight();
        if(style != 8)
        {
            lineHeight = Math.max(lineHeight, iconHeight);
        }
        sideMargin = scrollBarWidth;
        initLayout(fullSize);
    }

    /**
     * Lays the screen out and sets the messages into lines again. An alert is sized to its text.
     */
    public synchronized void relayout()
    {
        if(style == 8)
        {
            layout(true);
            scrollToCursor();
            return;
        }
        boolean popup = isPopupStyle(style);
        if(popup)
        {
            contentWidth = MainCanvas.canvasWidth - MainCanvas.canvasWidth / 9;
            contentHeight = (MainCanvas.canvasHeight >> 2) * 3;
        }
        layout(!popup);
        FormElementHeightLayout body = getBodyLayout();
        rewrap(body.innerWidth - sideMargin);
        if(popup)
        {
            contentHeight = Math.min(lines.size() * lineHeight + (body.height - body.innerHeight), (MainCanvas.canvasHeight >> 2) * 3);
            layout(true);
        }
        pageLines = Math.max(1, body.innerHeight / lineHeight);
        scrollToCursor();
    }

    private synchronized void rewrap(int width)
    {
        wrapWidth = width;
        lines.removeAllElements();
        items.removeAllElements();
        for(int i = 0; i < messages.size(); i++)
        {
            wrapMessage((Message)messages.elementAt(i), width);
        }
        if(selectedIndex >= items.size())
        {
            selectedIndex = -1;
        }
        dirtyFlag = false;
    }

    /**
     * Adds the lines of a message: a sent or received one starts with the sender's name. Each
     * link becomes an item; choosing it sends its text, or runs the row's command.
     */
    private void wrapMessage(Message m, int width)
    {
        FormElementHeightLayout body = getBodyLayout();
        Vector words = new Vector();
        String name = null;
        int color = 0;
        if(m.kind == 2)
        {
            name = m.contact != null ? m.contact.label : contact != null ? contact.label : null;
            color = getLayoutColor(1, body);
        } else
        if(m.kind == 1 || m.kind == 4)
        {
            name = "".equals(MXit.profile.displayName) ? MXit.displayName : MXit.profile.displayName;
            color = getLayoutColor(4, body);
        }
        if(name != null && name.length() > 0)
        {
            String head = name + ": ";
            words.addElement(segment('\u0002', Font.STYLE_BOLD | colorIndexOf(color) << 5, head, 0, head.length()));
        }
        int notice = m.kind == -1 ? colorIndexOf(getLayoutColor(8, body)) << 5 : 0;
        for(int i = 0; i < m.body.length; i++)
        {
            char[] s = m.body[i];
            if(notice != 0 && s[0] != '\u0004' && s[1] >> 5 == 0)
            {
                s[1] = (char)(s[1] | notice);
            }
            words.addElement(s);
        }
        Vector wrapped = wrapWords(words, width, lineHeight);
        for(int i = 0; i < wrapped.size(); i++)
        {
            char[][] line = (char[][])wrapped.elementAt(i);
            int index = lines.size();
            lines.addElement(line);
            int x = 0;
            for(int j = 0; j < line.length; j++)
            {
                int w = segmentWidth(line[j]);
                if(line[j][0] == '\n')
                {
                    String text = linkText(line[j]);
                    MenuCommand command = m.command;
                    if(command == null)
                    {
                        command = new MenuCommand(text, (short)30);
                        command.data = text;
                    }
                    ItemNode item = new ItemNode(text, command);
                    // the file of a file's link, which sending it on (onEvent 36) reads
                    item.data = command.data;
                    item.target = m.target != null ? m.target : this;
                    item.y = index;
                    item.value = j;
                    item.x = x;
                    item.width = w;
                    item.height = 1;
                    items.addElement(item);
                }
                x += w;
            }
        }
    }

    private synchronized void add(Message m)
    {
        m.chat = this;
        Message.render(m, false, false, false);
        synchronized(Message.lock())
        {
            messages.addElement(m);
        }
        if(wrapWidth > 0)
        {
            wrapMessage(m, wrapWidth);
        }
    }

    /**
     * Adds a message from or to the contact: kind 1 and 4 sent, 2 received (unread while the
     * conversation is not shown), 0 plain text, -1 a notice.
     */
    public synchronized void appendMessage(Contact from, Message m, int kind)
    {
        if(m.contact == null)
        {
            m.contact = from;
        }
        m.kind = kind;
        add(m);
        if(kind == 2 && !isActive())
        {
            unread++;
        }
    }

    public void appendMessage(Message m)
    {
        add(m);
    }

    /**
     * A message that is in the conversation already is set into lines again when next drawn.
     */
    public void addMessage(Message m, Vector parts, int marker, int position)
    {
        if(messages.contains(m))
        {
            dirtyFlag = true;
        } else
        {
            add(m);
        }
    }

    public void addMessage(String text, int kind)
    {
        Message m = new Message(contact, text);
        m.kind = kind;
        add(m);
    }

    public void addText(Contact from, String text, int kind)
    {
        appendMessage(from, new Message(from, text), kind);
    }

    public void addText(String text)
    {
        add(new Message(null, text));
    }

    /**
     * One line of text with markup.
     */
    public void addLine(String text)
    {
        add(new Message(null, 0x200, 0, text));
    }

    public void addNotice(int stringId)
    {
        add(new Message(null, MXit.getString(stringId)));
    }

    public void addNotice(String text, int flags)
    {
        Message m = new Message(contact, flags, 0, text);
        m.kind = -1;
        add(m);
    }

    public synchronized void clearHistory()
    {
        synchronized(Message.lock())
        {
            messages.removeAllElements();
        }
        lines.removeAllElements();
        items.removeAllElements();
        firstLine = 0;
        selectedIndex = -1;
        unread = 0;
        follow = true;
    }

    /**
     * The list of the rows made by addHeaderRow, addMessageRow and addActionRow.
     */
    public void setContent(Contact from, Vector rows, int first, int selected)
    {
        clearHistory();
        if(from != null)
        {
            contact = from;
        }
        for(int i = 0; i < rows.size(); i++)
        {
            add((Message)rows.elementAt(i));
        }
        firstLine = first;
        follow = false;
        selectedIndex = selected;
    }

    public static void addHeaderRow(int fromColor, int toColor, String from, String to, int time, Vector rows)
    {
        rows.addElement(new Message(null, 0x200, 0, MXit.toHexColor(Colors.getColor(fromColor)) + "*" + from + "*#?????? > "
                + MXit.toHexColor(Colors.getColor(toColor)) + "*" + to + "*#??????"));
    }

    public static void addMessageRow(String text, Message m, Vector rows)
    {
        m.text = text;
        m.body = null;
        rows.addElement(m);
    }

    /**
     * A row that runs a command of the given type, with data, on the given screen.
     */
    public static void addActionRow(String label, short type, Object data, UiScreen target, Vector rows)
    {
        Message m = new Message(null, 0x200, 0, "$" + label + "$");
        m.command = new MenuCommand(label, type);
        m.command.data = data;
        m.target = target;
        rows.addElement(m);
    }

    /**
     * The line (one text segment) that tells of a file on its way: the text textId, the file's
     * name and how many of its bytes are done, and the text statusId unless it is -1.
     */
    public char[] formatEntry(int textId, String name, int done, int size, int statusId)
    {
        String s = MXit.getString(textId) + " " + name + " (" + done / 1000 + "/" + size / 1000 + " kB)";
        if(statusId != -1)
        {
            s = s + " " + MXit.getString(statusId);
        }
        return segment('\u0002', 0, s, 0, s.length());
    }

    public UiScreen getRoot()
    {
        UiScreen screen = this;
        while(screen.parent != null)
        {
            screen = screen.parent;
        }
        return screen;
    }

    public void setTitle(int stringId)
    {
        setTitle(MXit.getString(stringId));
    }

    public void setDefaultCommand(MenuCommand command)
    {
        if(command != null)
        {
            commands.removeElement(command);
            commands.insertElementAt(command, 0);
        }
    }

    /**
     * The key of this conversation in CardDeck.unreadNames.
     */
    public String getName()
    {
        return contact != null ? contact.address : title != null ? title : "";
    }

    public int countUnread()
    {
        return unread;
    }

    public boolean isEmpty()
    {
        return messages.isEmpty();
    }

    /**
     * Whether this conversation is what the screen shows (alone, as the current card or under
     * its editor).
     */
    public boolean isActive()
    {
        UiScreen top = MainCanvas.topScreen();
        if(top instanceof TextEditor)
        {
            top = top.parent;
        }
        if(top instanceof CardDeck)
        {
            top = ((CardDeck)top).currentCard();
        }
        return top == this;
    }

    public ChatScreen getHistory()
    {
        return this;
    }

    /**
     * An inline image may drop its message once the message has left the conversation.
     */
    public boolean canRelease(Message m)
    {
        return !messages.contains(m);
    }

    /**
     * Shows the conversation.
     */
    public void refresh()
    {
        MainCanvas.instance.showScreen(this);
    }

    /**
     * Back to the newest line.
     */
    public void reset()
    {
        follow = true;
        selectedIndex = -1;
        firstLine = Math.max(0, lines.size() - pageLines);
    }

    /**
     * How many lines the view is above the last one.
     */
    public int scrollPosition()
    {
        return Math.max(0, lines.size() - pageLines - firstLine);
    }

    public void setScrollPosition(int position)
    {
        firstLine = Math.max(0, lines.size() - pageLines - position);
        follow = position <= 0;
    }

    private void scrollBy(int n)
    {
        int max = Math.max(0, lines.size() - pageLines);
        firstLine = Math.max(0, Math.min(max, firstLine + n));
        follow = firstLine >= max;
        ItemNode item = getSelectedItem();
        if(item != null && (item.y < firstLine || item.y >= firstLine + pageLines))
        {
            selectedIndex = -1;
        }
    }

    public void pageBackward()
    {
        scrollBy(-pageLines);
    }

    public void pageForward()
    {
        scrollBy(pageLines);
    }

    /**
     * Up and down go to the previous or next link in view, and otherwise move the text by a line.
     */
    public void moveUp()
    {
        int i = selectedIndex - 1;
        if(i >= 0 && i < items.size() && ((ItemNode)items.elementAt(i)).y >= firstLine)
        {
            selectedIndex = i;
            return;
        }
        scrollBy(-1);
    }

    public void moveDown()
    {
        int i = selectedIndex + 1;
        // links scrolled out above the view are passed over
        while(i < items.size() && ((ItemNode)items.elementAt(i)).y < firstLine)
        {
            i++;
        }
        if(i < items.size())
        {
            int line = ((ItemNode)items.elementAt(i)).y;
            if(line >= firstLine && line < firstLine + pageLines)
            {
                selectedIndex = i;
                return;
            }
        }
        scrollBy(1);
    }

    /**
     * A tap on a link selects it, a second tap chooses it.
     */
    public void onPointerPressed(int x, int y)
    {
        super.onPointerPressed(x, y);
        if(style == 8)
        {
            return;
        }
        FormElementHeightLayout body = getBodyLayout();
        if(y < body.innerY || y >= body.innerY + body.innerHeight)
        {
            return;
        }
        int line = firstLine + (y - body.innerY) / lineHeight;
        for(int i = 0; i < items.size(); i++)
        {
            ItemNode item = (ItemNode)items.elementAt(i);
            if(item.y == line && x >= body.innerX + item.x && x < body.innerX + item.x + item.width)
            {
                if(i == selectedIndex)
                {
                    activateSelected();
                } else
                {
                    selectedIndex = i;
                    MainCanvas.requestUpdate();
                }
                return;
            }
        }
    }

    public void onShow()
    {
        if(style == 8)
        {
            blinkCursor();
            return;
        }
        // read now: off the header's unread count
        MainCanvas.addUnread(-unread);
        unread = 0;
    }

    public void onKeyReleased(int keyCode)
    {
        allowInput();
    }

    // hooks of the editor (TextEditor)

    public void paintCursor(Graphics g, int x, int y)
    {
    }

    public void initLayout(boolean fullSize)
    {
    }

    /**
     * A conversation shows its newest line again.
     */
    public void scrollToCursor()
    {
        if(style == 3)
        {
            follow = true;
        }
    }

    public void blinkCursor()
    {
    }

    public void allowInput()
    {
    }

    public void paint(Graphics g, int x, int y)
    {
        if(style == 8)
        {
            paintEditor(g);
            return;
        }
        if(wrapWidth == 0)
        {
            relayout();
        } else
        if(dirtyFlag)
        {
            rewrap(wrapWidth);
        }
        // the list's own scrollbar stays off; the text has its own
        visibleCount = items.size();
        paintContent(g);
        if(MainCanvas.paintMode >= 8)
        {
            FormElementHeightLayout body = getBodyLayout();
            int height = body.innerHeight;
            UiScreen top = MainCanvas.topScreen();
            if(top instanceof TextEditor && top.parent == this)
            {
                // the editor covers the bottom of the conversation
                height -= ((ListScreen)top).contentHeight;
            }
            paintText(g, body.innerX, body.innerY, body.innerWidth, height, body.color, false);
        }
    }

    /**
     * The editor draws its text box over the bottom of the screen below it, and the softkeys.
     */
    private void paintEditor(Graphics g)
    {
        TextEditor editor = (TextEditor)this;
        FormElementHeightLayout box = editor.inputArea;
        if(box == null || baseFont == null)
        {
            return;
        }
        FormElementHeightLayout body = getBodyLayout();
        int top = box.y;
        int height = box.height;
        g.setClip(body.x, top, body.width, height);
        int background = box.backgroundColor();
        if(background >>> 24 == 0)
        {
            background = body.backgroundColor();
        }
        g.setColor(background & 0xffffff);
        g.fillRect(body.x, top, body.width, height);
        g.setColor(box.borderColor);
        g.drawLine(body.x, top, body.x + body.width - 1, top);
        int left = body.x + box.padLeft;
        int textTop = top + box.padTop;
        paintText(g, left, textTop, body.width - (box.padLeft - box.padRight), height - (box.padTop - box.padBottom), body.color, true);
        int line = editor.getCursorLine();
        if(line >= firstLine && line < firstLine + pageLines)
        {
            int cursorX = left + (line < lines.size() ? columnX((char[][])lines.elementAt(line), editor.getCursorColumn()) : 0);
            g.setClip(body.x, top, body.width, height);
            paintCursor(g, cursorX, textTop + (line - firstLine) * lineHeight);
        }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        int dirty = MainCanvas.paintMode;
        MainCanvas.paintMode &= 2;
        paintContent(g);
        MainCanvas.paintMode = dirty;
    }

    /**
     * The x of the column'th character of the text in a line.
     */
    private int columnX(char[][] line, int column)
    {
        int x = 0;
        for(int j = 0; j < line.length && column > 0; j++)
        {
            char[] s = line[j];
            int n = s.length - 2;
            if(column >= n)
            {
                x += segmentWidth(s);
                column -= n;
            } else
            {
                if(s[0] == '\u0002')
                {
                    x += fontFor(s[1]).charsWidth(s, 2, column);
                }
                column = 0;
            }
        }
        return x;
    }

    private void paintText(Graphics g, int left, int top, int width, int height, int color, boolean editor)
    {
        if(baseFont == null)
        {
            return;
        }
        int rows = Math.max(1, height / lineHeight);
        pageLines = rows;
        int count = lines.size();
        int max = Math.max(0, count - rows);
        if(!editor && (follow || firstLine > max))
        {
            firstLine = max;
        }
        boolean scroll = count > rows && hideScroll == 0;
        g.setClip(left, top, width - (scroll ? scrollBarWidth : 0), height);
        int baseline = (lineHeight - baseFont.getHeight() >> 1) + baseFont.getBaselinePosition();
        try
        {
            int y = top;
            for(int i = firstLine; i < count && i < firstLine + rows; i++)
            {
                paintLine(g, (char[][])lines.elementAt(i), i, left, y, baseline, color, editor);
                y += lineHeight;
            }
        }
        catch(RuntimeException e) { }
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        if(scroll)
        {
            int x = left + width - scrollBarWidth;
            int thumb = Math.max(height * rows / count, 5);
            thumbY = top + (height - thumb) * firstLine / max;
            g.setColor(Colors.getColor(17));
            g.drawRect(x, top, scrollBarWidth - 1, height - 1);
            g.setColor(Colors.getColor(16));
            g.fillRect(x + 1, thumbY, scrollBarWidth - 2, thumb);
        }
    }

    private void paintLine(Graphics g, char[][] line, int index, int x, int y, int baseline, int color, boolean editor)
    {
        ItemNode selected = getSelectedItem();
        for(int j = 0; j < line.length; j++)
        {
            char[] s = line[j];
            if(s[0] == '\u0004')
            {
                FrameSlot slot = FrameSlot.get(s[1]);
                if(slot instanceof CachedImage)
                {
                    ((CachedImage)slot).paintAt(x, y, g);
                } else
                {
                    slot.draw(g, x, y, s[1]);
                }
                x += imageWidth(s[1]) + 1;
            } else
            if(s[0] == '\n' && !editor)
            {
                String text = linkText(s);
                Font font = fontFor(s[1] | Font.STYLE_UNDERLINED);
                int w = font.stringWidth(text);
                g.setFont(font);
                if(selected != null && selected.y == index && selected.value == j)
                {
                    FormElementHeightLayout highlight = getRowLayout();
                    g.setColor(highlight.backgroundColor() & 0xffffff);
                    g.fillRect(x, y, w, lineHeight);
                    g.setColor(highlight.color);
                } else
                {
                    g.setColor(getLayoutColor(1, getBodyLayout()));
                }
                g.drawString(text, x, y + baseline, Graphics.BASELINE | Graphics.LEFT);
                x += w;
            } else
            if(!isBreak(s) && (s[0] == '\u0002' || editor))
            {
                Font font = fontFor(s[1]);
                g.setFont(font);
                g.setColor(colorOf(s[1], color));
                g.drawChars(s, 2, s.length - 2, x, y + baseline, Graphics.BASELINE | Graphics.LEFT);
                x += font.charsWidth(s, 2, s.length - 2);
            }
        }
    }
}
