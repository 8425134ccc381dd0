/*
 * Implements a scrolling list screen on the shared canvas, built from ItemNode rows kept in the
 * items Vector. Each screen has four FormElementHeightLayout boxes taken from Colors: header,
 * body, softkey bar and row. layout sizes the first three, and relayout places every row, counts
 * the focusable ones and sets visibleCount. scrollTo keeps selectedIndex, firstVisible,
 * visibleCount and scrollOffset in step, and the key moves, page moves and pointer taps all go
 * through it, so relayout must run after rows change and before navigation or painting.
 * paintContent and paint draw the boxes, the header icons, the softkeys, the scrollbar and the
 * rows. The static part caches font measurements made by rendering text and scanning pixels, loads
 * theme records and icon sheets (initSoftkeys, then loadIcons, then createInstance), draws
 * gradients and fills, and builds the application's many screens and dialogs by type id in
 * showScreen.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ListScreen
extends UiScreen
{
    /**
     * Remembers the last selection per screen type so a reopened screen lands on the same row.
     * Normal screens store an Integer index under the key "" + type. Popups store the selected
     * item's text under parent.type + "" + type, so the same popup opened from different parents
     * keeps separate choices. scrollTo writes it and relayout reads it, both only when softkeys
     * are drawn and the type is not 20.
     */
    private static Hashtable selectionCache = new Hashtable();
    /**
     * Pixels by which a submenu popup overlaps its parent's right edge. createInstance and
     * resetLayout recompute it as iconSlotWidth minus the style-1 body's padRight.
     */
    private static int submenuOverlap = 10;
    /**
     * Side length of avatar pictures in the header and in expanded contact rows. It is also the
     * least height of a two-line row.
     */
    public static int avatarSize = 32;
    /**
     * Negated left ink offset of menuFont, set by updateMenuBearings together with topBearing.
     */
    public static int leftBearing = 0;
    public static int topBearing = 0;

    /**
     * Selection seen by the previous animate call in mode 1, so the frames of the row that lost
     * the selection can be reset.
     */
    private int lastSelectedIndex;
    /**
     * 15 on large screens. Otherwise MXit.scale(canvasWidth, 38) clamped to 4..7, so a scaled
     * value of 2 gives 4 and 10 gives 7. resetLayout repeats the same formula after a theme
     * change.
     */
    public static int scrollBarWidth = MXit.largeScreen ? 15 : Math.min(Math.max(MXit.scale(MainCanvas.canvasWidth, 38), 4), 7);
    /**
     * Cached 20-row strip of one colour, used by fillTiled. It is rebuilt when its first pixel or
     * its width no longer matches.
     */
    private static Image fillStrip;

    /**
     * Frame ids to which loadIcons relocates icon sheets. Sheet i of the snapshot list goes to
     * iconIds[i - 1], and entry 0 is never read there because sheet 0 is not an image.
     */
    private static int[] iconIds = new int[] {
        0, 12, 25, 35, 69
    };
    /**
     * iconWidth, iconSlotWidth and iconHeight are the cell size of the second sheet loaded by
     * loadIcons (snapshot 4). They set the icon column width, the header icon spacing and the
     * least row height.
     */
    public static int iconWidth;
    public static int iconHeight;
    public static int iconSlotWidth;
    /**
     * Cell height of that same sheet. It is a floor for the header and row inner heights.
     */
    private static int rowHeight;
    public static int pendingLayout;
    public static int iconGap;

    /**
     * When set, header and body layouts come from this card deck instead of Colors, and
     * reloadScreens skips the full layout for this screen.
     */
    CardDeck pagedOwner;
    /**
     * Top-left corner of the drawn body. It stays 0,0 for full-screen lists, and popups update it
     * in layout and relayout. onPointerPressed uses it for outside-tap tests.
     */
    public int screenX;
    public int screenY;
    /**
     * Size of the popup body. The constructor and reloadScreens reset it to the canvas size, and
     * relayout shrinks it for popups.
     */
    public int contentWidth;
    public int contentHeight;
    String title;
    /**
     * Height of the last measured row, padding included. relayout uses it to reserve space for the
     * enlarged selected row and to size popups, and scrollTo reads it as well.
     */
    public int lastRowHeight;
    /**
     * Rows in display order. relayout edits this Vector itself: it removes members of collapsed
     * groups and replaces over-wide rows with one row per line.
     */
    public Vector items = new Vector();
    /**
     * Font of menu rows, picked by initFonts from MXit.fontSize.
     */
    public static Font menuFont;
    public static Font boldSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font boldLargeFont;
    public static Font plainSmallFont;
    public static Font plainFont;
    private static Font largeFont;
    public static Font titleFont;
    public static Font itemFont;
    public static Font hintFont;
    /**
     * fontHeight and fontGap are the ink span of hintFont. fontGap is the extra height a second
     * line (status text) adds to a row. fontBearing is the ink top of hintFont.
     */
    public static int fontHeight;
    public static int fontGap;
    public static int fontBearing;
    /**
     * Index of the selected row. It is -1 or items.size() when nothing can take the focus, and
     * getSelectedItem then returns null.
     */
    protected int selectedIndex;
    /**
     * Number of rows from firstVisible that fit in the body. relayout and scrollTo recount it.
     */
    protected int visibleCount;
    /**
     * Index of the first row drawn and hit-tested.
     */
    protected int firstVisible;
    /**
     * y of the firstVisible row. paint subtracts it from every row's y, and ensureVisible compares
     * against it.
     */
    private int scrollOffset;
    /**
     * Rows with flag 64, counted by relayout. When it is 0, selectItem refuses and scrollTo moves
     * the selection past an end.
     */
    protected int focusableCount;
    /**
     * Items per grid row, computed by relayout in grid mode and 1 otherwise. It is the step for
     * page moves and the wrap unit in stepForward and stepBackward.
     */
    private int columns = 1;
    /**
     * Shared screen built by createInstance. getTitleColorCode and the colour picker read its body
     * layout, so createInstance must have run first.
     */
    public static ListScreen instance;
    /**
     * Animation mode for animate. 1 steps only the selected row, 2 also steps the header icons,
     * and any other value steps the visible rows.
     */
    public int mode;
    /**
     * True when items outnumber visibleCount. paintContent sets it, and paint and the pointer code
     * use it to leave or check the scrollbar column.
     */
    public boolean hasScrollbar;
    /**
     * Drop-shadow strips for popups, kept until the popup size or shadowSize changes.
     */
    private static Image shadowVertical;
    private static Image shadowHorizontal;
    private static int shadowSize;
    /**
     * Cached scrollbar track and thumb images. Each is rebuilt only when its height changes.
     */
    private static Image scrollTrack;
    public static Image scrollThumb;
    /**
     * Screen y of the thumb at the last paint. A tap above it pages up and a tap below pages down.
     */
    public int thumbY;
    /**
     * Frame ids of the header icons. countIcons fills it from index 0 and writes at most five
     * entries.
     */
    private static byte[] iconBytes;
    /**
     * Non-popup screens registered by the constructor. reloadScreens walks it to resize every one
     * after a canvas or theme change.
     */
    public static Vector openScreens;
    /**
     * Results of measureCached keyed by the packed font and query value.
     */
    public static Hashtable fontWidthCache;
    /**
     * Channel category entries "id|name", fetched once by showScreen type 141. They stay null
     * until a fetch succeeds.
     */
    private static String[] categoryNames;

    static
    {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        boldLargeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        plainSmallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Headers use the large plain font on large screens and the small plain font elsewhere.
        // setLargeFont can change this later.
        titleFont = MXit.largeScreen ? largeFont : plainSmallFont;
        itemFont = plainSmallFont;
        hintFont = plainSmallFont;

        // Eight slots are enough because countIcons adds at most one presence, unread, mood,
        // typing and sound icon each.
        iconBytes = new byte[8];
        openScreens = new Vector();
        fontWidthCache = new Hashtable();
    }

    /**
     * Starts as a full-canvas screen with a back command. Popup-style screens are sized later by
     * relayout.
     */
    public ListScreen(UiScreen parent, String title, int style, int type)
    {
        super(null, parent, MainCanvas.instance, type, style);
        this.title = title;
        this.style = style;
        screenX = 0;
        screenY = 0;
        contentWidth = MainCanvas.canvasWidth;
        contentHeight = MainCanvas.canvasHeight;
        addCommand(MenuCommand.backCommand);
        // Popups are not registered, so reloadScreens does not reset them to full canvas size.
        if(!openScreens.contains(this) && !isPopupStyle(style))
        {
            openScreens.addElement(this);
        }
    }

    public ListScreen(UiScreen parent, int titleId, int style, int type)
    {
        // The title id is looked up through MXit.getString before delegating.
        this(parent, MXit.getString(titleId), style, type);
    }

    public ListScreen(UiScreen parent, int titleId, int type)
    {
        // Style 0 is used when none is given.
        this(parent, titleId, 0, type);
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public FormElementHeightLayout getHeaderLayout()
    {
        // Layout slot 0 of the style is the header. A card-deck owner supplies its own header so
        // all cards share it.
        if(hasPagedOwner(this))
        {
            return pagedOwner.getHeaderLayout();
        }
        return Colors.getLayout(style, 0);
    }

    public FormElementHeightLayout getBodyLayout()
    {
        if(hasPagedOwner(this))
        {
            // Slot 2 is the body. With a card-deck owner, the deck adjusts the style's body
            // layout, for example to leave room for its tabs.
            return pagedOwner.adjust(Colors.getLayout(style, 2));
        }
        return Colors.getLayout(style, 2);
    }

    public FormElementHeightLayout getSoftkeyBarLayout()
    {
        // A popup over a list uses the parent's softkey bar, so the bar stays where the parent
        // placed it.
        if(isPopupStyle(style) && (parent instanceof ListScreen))
        {
            return ((ListScreen)parent).getSoftkeyBarLayout();
        }
        return Colors.getLayout(style, 1);
    }

    public FormElementHeightLayout getRowLayout()
    {
        // Slot 3 is the row box. paint resizes and paints it for the focused row.
        return Colors.getLayout(style, 3);
    }

    /**
     * The header is laid out first because the body starts at its height. A change in header
     * height invalidates the body. The softkey bar sits at the bottom of the canvas.
     */
    public void layout(boolean full)
    {
        // All four boxes are fetched first because each step below reads the sizes of the earlier
        // ones.
        FormElementHeightLayout header = getHeaderLayout();
        FormElementHeightLayout softkeyBar = getSoftkeyBarLayout();
        FormElementHeightLayout bodylayout = getBodyLayout();
        FormElementHeightLayout rowLayout = getRowLayout();
        if(!header.isValid())
        {
            layoutHeader(full, header);
        }
        // The body starts directly under the header. When the header height changed, the body must
        // be placed again.
        if(header.height != bodylayout.y)
        {
            bodylayout.invalidate();
        }
        // The softkey bar is sized only when drawn softkeys are enabled. It is always moved to the
        // bottom of the canvas, so without softkeys its current height is what remains reserved.
        if(!softkeyBar.isValid())
        {
            if(MXit.drawSoftkeys)
            {
                softkeyBar.width = MainCanvas.canvasWidth;
                // Bar height is the ink span of its font plus the bar's vertical padding terms.
                softkeyBar.height = softkeyBar.innerHeight = measureTextSpan(softkeyBar.font);
                softkeyBar.height += softkeyBar.padTop - softkeyBar.padBottom;
            }
            softkeyBar.setY(MainCanvas.canvasHeight - softkeyBar.height);
            if(MXit.drawSoftkeys)
            {
                softkeyBar.apply(style, full);
            }
        }
        // Popups take their size from contentWidth and contentHeight, which relayout sets.
        if(isPopupStyle(style))
        {
            bodylayout.height = contentHeight;
            bodylayout.width = contentWidth;
            if(style == 4)
            {
                // >> binds looser than -, so this centres the popup. Example: canvas 240 and
                // content 200 gives x = 20. With height 320, softkey bar 20 and content 240, y = 30.
                bodylayout.setX(MainCanvas.canvasWidth - contentWidth >> 1);
                bodylayout.setY(MainCanvas.canvasHeight - softkeyBar.height - contentHeight >> 1);
            } else
            {
                // Popups other than style 4 sit at the left edge directly above the softkey bar.
                // Example: bar y 300 and popup height 180 give y 120.
                bodylayout.setX(0);
                bodylayout.setY(softkeyBar.y - bodylayout.height);
            }
            // Popup position is copied so pointer hit tests can compare against it.
            screenX = bodylayout.x;
            screenY = bodylayout.y;
        } else
        if(!bodylayout.isValid())
        {
            // Full-screen bodies fill the space between header and softkey bar. Example: canvas
            // 320, header 30 and bar 20 give 270.
            bodylayout.setY(header.height);
            bodylayout.width = MainCanvas.canvasWidth;
            bodylayout.height = MainCanvas.canvasHeight - header.height - softkeyBar.height;
        }
        bodylayout.apply(style, full);
        // The row box is invalidated so paint re-applies it at the current row size.
        rowLayout.invalidate();
    }

    public final int getItemCount()
    {
        return items.size();
    }

    /**
     * In the main style with avatars or status, the header makes room for a second line. Example:
     * text 14, rowHeight 12, fontGap 14 gives max(29, avatarSize 32) = 32.
     */
    protected final void layoutHeader(boolean full, FormElementHeightLayout header)
    {
        // The header's inner height is the taller of the font's ink span and the icon cell height,
        // so header icons always fit.
        int textSpan = measureTextSpan(header.font);
        header.width = MainCanvas.canvasWidth;
        if((MXit.showAvatars || MXit.showStatus) && style == 2)
        {
            header.innerHeight = Math.max(Math.max(textSpan, rowHeight) + fontGap + 1, avatarSize);
        } else
        {
            header.innerHeight = Math.max(textSpan, rowHeight);
        }
        // The outer height adds the padding terms. The header is then invalidated and re-applied
        // so its background matches the new size.
        header.height = header.innerHeight + (header.padTop - header.padBottom);
        header.invalidate();
        header.apply(style, full);
    }

    public static final int getLayoutColor(int color, FormElementHeightLayout layout)
    {
        // Resolves a theme colour index. A per-layout override map wins, and anything else falls
        // back to the global theme table in Colors.getColor. Example: if a layout maps index 4 to
        // 0x112233, that value is returned for it; with a null layout, Colors.getColor(4) is
        // returned.
        if(layout != null && layout.colorOverrides != null)
        {
            Integer override = (Integer) layout.colorOverrides.get(new Integer(color));
            if(override != null)
            {
                color = override.intValue();
            }
            else
            {
                color = Colors.getColor(color);
            }
        }
        else
        {
            color = Colors.getColor(color);
        }
        return color;
    }

    public static String getTitleColorCode()
    {
        // Uses the shared instance, so it needs createInstance to have run.
        return MXit.toHexColor(getLayoutColor(4, instance.getBodyLayout()));
    }

    public final String getBodyColorCode()
    {
        return MXit.toHexColor(getBodyLayout().color);
    }

    protected final void repaintSelf()
    {
        // A popup re-shows its parent rather than itself. The parent is then redrawn under it.
        MainCanvas.instance.showScreen(isPopupStyle(style) ? parent : this);
    }

    protected void handleCommandItem(MenuCommand menucommand, ItemNode item)
    {
        // A screen with a parent hands the command on to UiScreen with the selected row as its
        // owner. Chat-style screens (style 3) first clear their pending flag and their lines. A
        // screen without a parent only activates a plain selected row.
        if(parent != null)
        {
            if(style == 3)
            {
                ChatScreen chatscreen = (ChatScreen)this;
                chatscreen.pending = false;
                if(!chatscreen.isEmpty())
                {
                    chatscreen.clearItems();
                }
            }
            menucommand.owner = item;
            super.handleCommand(menucommand);
        } else
        if(item != null && item.isPlain())
        {
            activateSelected();
        }
    }

    /**
     * Command types 14 and 23 break out of the switch and then open optionsMenu with this screen as
     * its parent. All other cases return.
     */
    public synchronized void handleCommand(MenuCommand menucommand)
    {
        // A null command is ignored.
        if(menucommand == null)
        {
            return;
        }

        // The selection is read once before dispatch, so every branch sees the same row.
        ItemNode selected = getSelectedItem();
        switch(menucommand.type)
        {
            case 0:
                // Type 0 first runs the item handling. If the command carries a screen, that
                // screen is shown and the reference dropped, so a reused command does not show it
                // again.
                handleCommandItem(menucommand, selected);
                if(menucommand.data instanceof UiScreen)
                {
                    MainCanvas.instance.showScreen((UiScreen)menucommand.data);
                    menucommand.data = null;
                }
                return;

            case 2:
                // Type 2 goes straight to UiScreen without an owner.
                super.handleCommand(menucommand);
                return;

            case 8:
                activateSelected();
                return;

            case 14:
                // Type 22 (updateCommand) removes the gateway selected on the gateway list
                // (onEvent 22). The main screen offered it here too, for splash pictures that
                // failed to load; there it would remove network 0, the user's own contacts, and no
                // update of those pictures exists. So the main screen does not offer it.
                break;

            case 23:
                break;

            case 186:
            {
                // Builds the contact menu afresh from what currentUser allows. The menu is cleared
                // first so entries from a previous contact do not remain.
                ListScreen list = MainCanvas.contactMenu;
                Contact contact = MainCanvas.currentUser;
                list.clearItems();
                boolean myUser = contact.isSelfType();
                if(contact.hasProfile() && contact.isProfileVisible())
                {
                    list.addStringCommand(146, (short)187);
                }
                if(!contact.isLocked())
                {
                    if(contact.hasDetails())
                    {
                        list.addStringCommand(myUser ? 149 : 219, (short)157);
                    }
                    if(contact.canRemove())
                    {
                        list.addStringCommand(myUser ? 148 : 217, (short)104);
                    }
                    if(myUser)
                    {
                        list.addStringCommand(45, (short)99);
                        // Features are gathered over every contact with the same display name. Any
                        // one that supports T enables the write entry, and any that supports U
                        // enables the media, browse and share entries, each also gated by its
                        // global switch.
                        Vector contacts = Contact.findContactsByName(contact.displayName);
                        boolean xfr = false;
                        boolean lxt = false;
                        for(int h = 0; h < contacts.size(); h++)
                        {
                            Contact other = (Contact)contacts.elementAt(h);
                            if(other.supportsFeatureT())
                            {
                                xfr = true;
                            }
                            if(other.supportsFeatureU())
                            {
                                lxt = true;
                            }
                        }
                        if(xfr || lxt)
                        {
                            ItemNode submenu = list.addActionItem(229);
                            // Flag 8 marks the header as expanded. Non-plain items added after it
                            // attach to it in addItem, and relayout keeps such members only while
                            // their header has flag 8.
                            submenu.setFlag(true, 8);
                            if(xfr)
                            {
                                list.addCommandItem(MXit.getString(12), MenuCommand.writeCommand);
                            }
                            if(lxt)
                            {
                                if(MXit.mediaEnabled)
                                {
                                    list.addCommandItem(MenuCommand.mediaCommand.getLabel(), MenuCommand.mediaCommand);
                                }
                                if(MXit.transferEnabled)
                                {
                                    list.addCommandItem(MenuCommand.browseFilesCommand.getLabel(), MenuCommand.browseFilesCommand);
                                }
                                if(MXit.sharingEnabled)
                                {
                                    list.addCommandItem(MenuCommand.shareCommand.getLabel(), MenuCommand.shareCommand);
                                }
                            }
                        }
                    }
                    if(contact.canAdd())
                    {
                        list.addStringCommand(220, (short)18);
                    }
                    if(contact.canMove())
                    {
                        list.addStringCommand(222, (short)150);
                    }
                }
                MainCanvas.instance.showScreen(MainCanvas.contactMenu);
                return;
            }

            default:
                // Every other command carries the selected row as its owner to UiScreen.
                menucommand.owner = selected;
                super.handleCommand(menucommand);
                return;
        }
        // Reached only from the breaking cases. The options menu is parented to this screen before
        // it is shown.
        MainCanvas.optionsMenu.parent = this;
        MainCanvas.instance.showScreen(MainCanvas.optionsMenu);
    }

    public static int defaultScrollStep()
    {
        // Two thirds of the canvas height, rounded down to an even number. Example: 320 / 3 = 106,
        // shifted left gives 212.
        return MainCanvas.canvasHeight / 3 << 1;
    }

    public void onPointerPressed(int x, int y)
    {
        if(isPopupStyle(style))
        {
            // Style 4 popups never treat a tap as outside. For other popups, a tap outside the
            // content box either closes the popup or goes to the parent.
            if(((style == 4) ? 1 : 0) == 0 && (x < screenX || x > screenX + contentWidth || y < screenY || y > screenY + contentHeight))
            {
                if(isSubmenu())
                {
                    ListScreen parentList = (ListScreen)parent;
                    // The tap lies inside the parent submenu, so the parent is shown and receives
                    // the same tap. Any tap elsewhere returns to the grandparent, closing both
                    // popups.
                    if(parentList.screenX < x && x < parentList.screenX + parentList.contentWidth && parentList.screenY < y && y < parentList.screenY + parentList.contentHeight)
                    {
                        MainCanvas.instance.showScreen(parentList);
                        parentList.onPointerPressed(x, y);
                    } else
                    {
                        MainCanvas.instance.showScreen(parentList.parent);
                    }
                } else
                {
                    handleCommand(MenuCommand.closeCommand);
                }
                return;
            }
        }
        ListScreen current = MainCanvas.currentMenu();
        FormElementHeightLayout bodylayout = current.getBodyLayout();
        // Scrollbar hit test on the top menu: the column scrollBarWidth wide at the right of the
        // body's inner box.
        if(current.hasScrollbar && bodylayout.innerX + bodylayout.innerWidth - scrollBarWidth < x && x < bodylayout.innerX + bodylayout.innerWidth)
        {
            if(y < current.thumbY)
            {
                // Taps on the track are turned into the page-up and page-down keys, 3 above the
                // thumb and 9 below it. A tap on the thumb itself does nothing.
                MainCanvas.instance.keyPressed(Canvas.KEY_NUM3);
                return;
            }
            if(y > current.thumbY + scrollThumb.getHeight())
            {
                MainCanvas.instance.keyPressed(Canvas.KEY_NUM9);
            }
            return;
        }
        MainCanvas.instance.resetInput();
        UiScreen top = MainCanvas.topScreen();
        if(MXit.drawSoftkeys)
        {
            FormElementHeightLayout softkeyBar = getSoftkeyBarLayout();
            // Any tap inside the softkey bar is consumed here, even when it hits no label.
            if(y >= softkeyBar.y && y < softkeyBar.y + softkeyBar.height)
            {
                // The left label occupies its text width from the bar's inner left edge.
                if(MainCanvas.leftCommand != null && x >= softkeyBar.innerX && x <= softkeyBar.innerX + softkeyBar.font.stringWidth(MainCanvas.leftCommand.getLabel()))
                {
                    top.handleCommand(MainCanvas.leftCommand);
                    return;
                }
                // The centre command is drawn right-aligned, so its hit area is its text width
                // ending at the inner right edge.
                if(MainCanvas.centerCommand != null && x >= softkeyBar.innerX + softkeyBar.innerWidth - softkeyBar.font.stringWidth(MainCanvas.centerCommand.getLabel()) && x <= softkeyBar.innerX + getSoftkeyBarLayout().innerWidth)
                {
                    top.handleCommand(MainCanvas.centerCommand);
                    return;
                }
                if(MXit.threeSoftkeys && MainCanvas.rightCommand != null)
                {
                    int labelWidth = softkeyBar.font.stringWidth(MainCanvas.rightCommand.getLabel());
                    // With three softkeys, the right command's label is centred. Example: inner
                    // width 240 and label 40 give x from 100 to 140.
                    int labelX = softkeyBar.innerX + (softkeyBar.innerWidth - labelWidth >> 1);
                    if(x >= labelX && x <= labelX + labelWidth)
                    {
                        top.handleCommand(MainCanvas.rightCommand);
                    }
                }
                return;
            }
        }
        // Chat screens take no taps beyond the softkey bar.
        if(this instanceof ChatScreen)
        {
            return;
        }
        CardDeck carddeck = null;
        if(hasCards())
        {
            carddeck = (CardDeck)this;
            int first = carddeck.firstTab;
            int tabX = carddeck.tabX;
            int tabWidth = carddeck.tabWidth;
            // Tabs are laid out left to right from tabX, each tabWidth wide with a 1 px gap, and
            // only the tab-row height is tappable. Example: tabX 0 and width 40 put tab 0 at 0..40
            // and tab 1 at 41..81, so x 45 picks tab 1.
            for(int tab = first; tab - first < carddeck.visibleTabs(); tab++)
            {
                if(tab >= carddeck.cards.size())
                {
                    break;
                }
                if(x >= tabX && x <= tabX + tabWidth && y <= Colors.getLayout(1, 7).height)
                {
                    carddeck.selectCard(tab);
                    MainCanvas.requestRelayout();
                    return;
                }
                tabX += tabWidth + 1;
            }
        }
        // Row hits are tested against the current card of a deck, or this list.
        ListScreen list = hasCards() ? carddeck.currentCard() : this;
        if(list instanceof ChatScreen)
        {
            ((ChatScreen)list).onPointerPressed(x, y);
            return;
        }
        int expandedIndex = -1;
        if(style == 2)
        {
            if(y <= getHeaderLayout().height)
            {
                // In the main style, a tap in the header's avatarSize-wide strip at the far end
                // opens screen 182. That end is the right edge, or the left edge for
                // right-to-left. Any other header tap opens the mood menu.
                if(!MXit.rightToLeft && x >= MainCanvas.canvasWidth - avatarSize || MXit.rightToLeft && x <= avatarSize)
                {
                    showScreen(182, null);
                    return;
                }
                if(!MXit.rightToLeft && x < MainCanvas.canvasWidth - avatarSize || MXit.rightToLeft && x > avatarSize)
                {
                    MainCanvas.instance.showScreen(MainCanvas.instance.statusMenu);
                    return;
                }
            }
            // In row mode 1 the selected row of the main style is drawn taller, so the hit test
            // must use its enlarged height.
            if(MXit.rowMode == 1)
            {
                expandedIndex = selectedIndex;
            }
        }
        int rowTop = 0;
        // Tap coordinates are made relative to the body's padded origin. rowTop starts at 0 for
        // firstVisible, matching how paint offsets rows.
        int relY = y - (bodylayout.y + bodylayout.padTop);
        int relX = x - (bodylayout.x + bodylayout.padLeft);
        int size = list.items.size();
        for(int k = list.firstVisible; k < size; k++)
        {
            int itemHeight = 0;
            // The inner loop covers one grid row of up to columns items. Its k++ overshoots by
            // one, which the k-- after it undoes before the outer k++.
            for(int column = 0; column < columns && k < size; k++, column++)
            {
                ItemNode item = (ItemNode)list.items.elementAt(k);
                // Rows below the canvas cannot be hit, so the search stops.
                if(rowTop > MainCanvas.canvasHeight)
                {
                    return;
                }
                itemHeight = item.height;
                if(MXit.showAvatars && type == 20 && (expandedIndex == k || MXit.rowMode == 2))
                {
                    FormElementHeightLayout rowLayout = getRowLayout();
                    // Same enlarged height that paint gives expanded contact rows: the larger of
                    // two text lines and avatarSize, plus padding.
                    itemHeight = Math.max(measureTextSpan(rowLayout.font) + fontGap + 1, avatarSize) + rowLayout.padTop - rowLayout.padBottom;
                }
                if(relY >= rowTop && relY < rowTop + itemHeight && relX >= item.x && relX < item.x + item.width)
                {
                    if(list.getSelectedItem() != item && !isPopupStyle(style))
                    {
                        // first tap only moves the selection
                        list.selectItem(item);
                        MainCanvas.instance.resetInput();
                        MainCanvas.instance.updateCommands(true, false);
                        MainCanvas.requestRelayout();
                        return;
                    }
                    // A tap on the already selected row, or any tap in a popup, activates the row.
                    MainCanvas.instance.resetInput();
                    if(isPopupStyle(style))
                    {
                        list.selectItem(item);
                        // An item with keyCodes opens a submenu from the current selection. The
                        // repaint is forced first so the submenu is placed against the updated
                        // highlight.
                        if((item.source instanceof MenuCommand) && ((MenuCommand)item.source).keyCodes != null)
                        {
                            MainCanvas.requestUpdate();
                            MainCanvas.instance.serviceRepaints();
                        }
                    }
                    list.activateSelected();
                    return;
                }
            }
            k--;
            rowTop += itemHeight;
        }
    }

    public final Vector getItems()
    {
        return items;
    }

    /**
     * A popup opened over another popup list, such as a nested options menu: it is placed next
     * to its parent's selected row, and a tap outside it goes to the parent.
     */
    public final boolean isSubmenu()
    {
        // True only for a popup whose parent is itself a popup list.
        return isPopupStyle(style) && parent instanceof ListScreen && isPopupStyle(parent.style);
    }

    /**
     * The text editor, which takes the keys itself.
     */
    public final boolean isEditing()
    {
        return this instanceof TextEditor;
    }

    /**
     * With dirty set, the next layout measures the header and body boxes again.
     */
    public final void setDirty(boolean dirty)
    {
        if(dirty)
        {
            getHeaderLayout().invalidate();
            getBodyLayout().invalidate();
        }
    }

    /**
     * The command joins this screen's commands; MainCanvas.applyCommands gives the softkeys out by
     * command priority.
     */
    public final void setLeftCommand(MenuCommand menucommand)
    {
        addCommand(menucommand);
    }

    /**
     * As setLeftCommand.
     */
    public final void setRightCommand(MenuCommand menucommand)
    {
        addCommand(menucommand);
    }

    public final boolean isGridMode()
    {
        if(style == 7)
        {
            return true;
        }
        return false;
    }

    private final boolean hasExpandedRow(ItemNode item)
    {
        // Only non-plain rows of the main style can have a second line, and only when avatars or
        // status are shown.
        if((MXit.showStatus || MXit.showAvatars) && style == 2 && !item.isPlain())
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the row height and also stores it in lastRowHeight, which relayout and popup sizing
     * read afterwards. Row mode 2 adds a second line. The result is never below iconHeight.
     */
    private final int measureItem(int textSpan, ItemNode item, int rowMode)
    {
        // The font-choice screen (type 23) measures each font entry in the font it offers, so each
        // row fits its own sample.
        if(MXit.fontSelectable && type == 23 && item.data instanceof Font)
        {
            textSpan = measureTextSpan((Font)item.data);
        }

        if(isGridMode())
        {
            // Grid cells are as tall as the larger of text and icon. Example: text 12 and icon 16
            // give 16.
            lastRowHeight = textSpan;
            if(item.icon != -1)
            {
                lastRowHeight = Math.max(lastRowHeight, FrameSlot.get(item.icon).height);
            }
        } else
        if(hasExpandedRow(item) && rowMode == 2)
        {
            // Two-line rows hold text, fontGap and a 1 px gap, but never less than the avatar.
            // Example: text 14 and fontGap 14 give max(29, 32) = 32.
            lastRowHeight = Math.max(textSpan + fontGap + 1, avatarSize);
        } else
        {
            lastRowHeight = textSpan;
        }
        // No row is shorter than an icon cell, so icons are never clipped.
        lastRowHeight = Math.max(iconHeight, lastRowHeight);
        return lastRowHeight;
    }

    public synchronized void relayout()
    {
        FormElementHeightLayout rowLayout = getRowLayout();
        FormElementHeightLayout bodylayout = getBodyLayout();
        boolean menuMode = isGridMode();
        boolean popup = isPopupStyle(style);
        boolean mainStyle = style == 2;
        // A popup starts at 8/9 of the canvas width and 3/4 of its height, then shrinks below to
        // fit. Example: 240x320 gives 214x240.
        if(popup)
        {
            contentWidth = MainCanvas.canvasWidth - MainCanvas.canvasWidth / 9;
            contentHeight = (MainCanvas.canvasHeight >> 2) * 3;
        }
        // Popups lay out without a full apply, because their final size is only known after
        // measuring the rows.
        layout(!popup);
        int maxRightIcon = 0;
        int maxLeftIcon = 0;
        int maxTextWidth = 0;
        // Row width always leaves room for the scrollbar, whether or not one is shown later.
        int rowWidth = bodylayout.innerWidth - scrollBarWidth;
        int textSpan = measureTextSpan(rowLayout.font);
        focusableCount = 0;
        int itemCount = items.size();
        for(int i = 0; i < itemCount; i++)
        {
            ItemNode item = (ItemNode)items.elementAt(i);
            // Outside the main style, the first pass gathers the widest text and the widest left
            // and right icons to size rows.
            if(!mainStyle)
            {
                int textWidth = bodylayout.font.stringWidth(item.getDisplayText());
                if(textWidth > maxTextWidth)
                    maxTextWidth = textWidth;
                // Top-level popup rows whose command has keyCodes get state frame 70, the triangle
                // built in initSoftkeys, marking that they open a submenu.
                if(popup && !isSubmenu() && item.source != null && ((MenuCommand)item.source).keyCodes != null)
                    item.state = 70;
                // The screen stays animated if any row's left or right frame is animated.
                active |= FrameSlot.get(item.icon).animated || FrameSlot.get(item.state).animated;
                int leftWidth = item.icon != -1 ? FrameSlot.get(item.icon).width : 0;
                if(leftWidth > maxLeftIcon)
                    maxLeftIcon = leftWidth;
                int rightWidth = item.state != -1 ? FrameSlot.get(item.state).width : 0;
                if(rightWidth > maxRightIcon)
                    maxRightIcon = rightWidth;
            }
            if(item.target instanceof ItemNode)
            {
                // Group members are kept only while their header has flag 8. Collapsed members are
                // removed from items for good, and i and itemCount step back so no row is skipped.
                boolean expanded = ((ItemNode)item.target).hasFlag(8);
                item.setVisible(expanded);
                if(!expanded)
                {
                    items.removeElementAt(i);
                    itemCount--;
                    i--;
                    continue;
                }
            }
            if(item.hasFlag(64))
            {
                focusableCount++;
            }
        }

        int itemWidth;
        // Grid cells are as wide as their icons plus 4, or their text plus 4 when no row has an
        // icon.
        if(menuMode)
        {
            if(maxLeftIcon + maxRightIcon == 0)
                itemWidth = maxTextWidth + 4;
            else
                itemWidth = maxLeftIcon + maxRightIcon + 4;
        }
        else
        {
            // List rows fit the widest text, both icon columns and spacing on both sides. Example:
            // text 80, icons 16 and 8, spacing 3 give 110.
            itemWidth = maxTextWidth + maxLeftIcon + maxRightIcon + (rowLayout.spacing << 1);
        }
        // Rows are capped at the usable width. A popup with a background image is never narrower
        // than that image.
        if(itemWidth > rowWidth)
            itemWidth = rowWidth;
        if(popup && bodylayout.hasBackground && itemWidth < bodylayout.background.getWidth())
            itemWidth = bodylayout.background.getWidth();
        int itemX = rowLayout.padLeft;
        visibleCount = 0;
        // Main style in row mode 1 reserves room for the enlarged selected row. lastRowHeight still
        // holds the last measured row height here.
        int visibleHeight = getBodyLayout().innerHeight - (mainStyle && MXit.rowMode == 1 ? lastRowHeight : 0);
        // Grid mode starts the first row one first-item height down, using the height that item
        // already holds.
        int itemY = isGridMode() ? ((ItemNode)items.elementAt(0)).height : 0;
        for(int i = 0; i < items.size(); i++)
        {
            ItemNode item = (ItemNode)items.elementAt(i);
            // The profile screen (type 102) reserves 96 px for its first row when a large avatar
            // exists, matching the 96x96 picture drawn by paint.
            if(type == 102 && i == 0 && MXit.profile.avatars[1] != null)
                lastRowHeight = 96;
            else
                lastRowHeight = measureItem(textSpan, item, MXit.rowMode);
            lastRowHeight += rowLayout.padTop - rowLayout.padBottom;
            // Non-focusable rows outside the main style whose text is wider than the row are
            // replaced by one plain row per line. The new rows copy the low three flag bits. Each
            // pass cuts the fitted line off the front of the remaining text. A trailing ".." that
            // fitText added is removed first, so the cut is a true prefix. The loop stops once the
            // fitted line is the whole remainder.
            if(!mainStyle && !item.hasFlag(64)
                    && measureStringWidth(rowLayout.font, item.getDisplayText()) > rowWidth - rowLayout.spacing)
            {
                // text too wide: split it into several lines
                Font font = rowLayout.font;
                String rest = item.getDisplayText();
                int lineWidth = rowWidth - rowLayout.spacing;
                Vector lines = new Vector();
                do
                {
                    String line = MXit.fitText(rest, font, lineWidth);
                    if(!rest.equals(line) && line.length() >= 2 && line.substring(line.length() - 2).equals(".."))
                        line = line.substring(0, line.length() - 2);
                    lines.addElement(line);
                    if(rest.equals(line))
                        break;
                    rest = rest.substring(line.length());
                } while(true);
                for(int k = 0; k < lines.size(); k++)
                {
                    ItemNode lineItem = new ItemNode(item.flags & 7, (String)lines.elementAt(k));
                    if(lineItem.target == null)
                        lineItem.target = this;
                    lineItem.x = rowLayout.padLeft;
                    lineItem.y = itemY;
                    lineItem.width = rowWidth;
                    lineItem.height = lastRowHeight;
                    itemY += lastRowHeight;
                    items.insertElementAt(lineItem, i++);
                    // A split line counts as visible only while it ends inside the body.
                    if(itemY < bodylayout.innerHeight)
                    {
                        visibleCount++;
                    }
                }
                // i-- plus the loop's i++ lands on the row that followed the original, which
                // slides into its slot when the original is removed.
                i--;
                items.removeElement(item);
                continue;
            }
            // List rows all start at padLeft. Grid cells advance x by one cell width.
            item.x = itemX;
            if(menuMode)
            {
                itemX += itemWidth;
            }
            item.y = itemY;
            // Grid headers (low bits 5) span the whole body. Main-style rows span the row width,
            // and all other rows use the shared item width.
            item.width = (menuMode && (item.flags & 7) == 5) ? bodylayout.innerWidth : (mainStyle ? rowWidth : itemWidth);
            item.height = lastRowHeight;
            if(menuMode)
            {
                if(itemY < visibleHeight)
                    visibleCount++;
                // A new grid row starts when the next cell would overflow, or when this cell or
                // the next is a header, so headers get a row to themselves. Example: body 200 and
                // cell 50 place cells at 0, 50, 100 and 150, then wrap.
                if(itemX + itemWidth <= bodylayout.innerWidth)
                {
                    if((item.flags & 7) == 5 || i + 1 < itemCount && (((ItemNode)items.elementAt(i + 1)).flags & 7) == 5)
                    {
                        itemY += item.height;
                        itemX = rowLayout.padLeft;
                    }
                } else
                {
                    itemY += item.height;
                    itemX = rowLayout.padLeft;
                }
            } else
            if((itemY += item.height) < visibleHeight)
            {
                visibleCount++;
            }
        }

        if(menuMode)
        {
            // Grid columns are the cells that fit across, less the scrollbar when not every row is
            // visible. Example: 200 / 50 = 4 without a scrollbar.
            columns = (bodylayout.innerWidth - (visibleCount < items.size() ? scrollBarWidth : 0)) / itemWidth;
        }
        visibleCount = Math.min(visibleCount, items.size());
        if(popup)
        {
            // Popup height is the visible rows times the last row height plus the body's chrome.
            // Style 4 counts every row instead, and non-4 popups take the item width plus the body
            // and row padding terms.
            int newHeight = visibleCount * lastRowHeight + (bodylayout.height - bodylayout.innerHeight);
            int newWidth;
            if(style == 4)
            {
                newHeight = itemCount * lastRowHeight;
                newWidth = contentWidth;
            } else
            {
                newWidth = itemWidth + bodylayout.padLeft - bodylayout.padRight + rowLayout.padLeft - rowLayout.padRight;
            }
            if(newHeight != contentHeight || newWidth != contentWidth)
            {
                contentHeight = newHeight;
                contentWidth = newWidth;
                // A full layout runs again only when the body box no longer matches the new
                // content size.
                if(contentWidth != bodylayout.width || contentHeight != bodylayout.height)
                {
                    screenY += contentHeight - newHeight;
                    bodylayout.invalidate();
                    layout(true);
                }
            }
            // A submenu overlaps its parent's right edge by submenuOverlap. If that does not fit, it
            // is pinned 2 px from the screen's right edge. It is lifted to the parent's selected
            // row and then 10 px higher.
            if(isSubmenu())
            {
                // place the submenu next to the selected entry of its parent
                ListScreen parentList = (ListScreen)parent;
                FormElementHeightLayout parentBody = parentList.getBodyLayout();
                bodylayout.setX(parentBody.x + parentBody.width - submenuOverlap);
                // Example: canvas 240, parent body width 150 and submenu 100. 100 > 90, so x
                // becomes 240 - 100 - 2 = 138.
                if(bodylayout.width > MainCanvas.canvasWidth - parentBody.width)
                {
                    bodylayout.setX(MainCanvas.canvasWidth - bodylayout.width - 2);
                }
                ItemNode parentSelected = parentList.getSelectedItem();
                // The submenu is moved up to the parent's selected row only when that row lies
                // above it, and is never moved down.
                if(parentSelected != null && parentList.screenY + parentSelected.y < bodylayout.y)
                {
                    bodylayout.setY(parentList.screenY + parentSelected.y);
                }
                bodylayout.setY(bodylayout.y - 10);
                screenX = bodylayout.x;
                screenY = bodylayout.y;
            }
        }
        if(!mainStyle)
        {
            if(MXit.drawSoftkeys && type != 20)
            {
                Object cachedSelection;
                // A popup restores its selection by matching the cached row text, since its row
                // order may change. Other screens restore the cached index.
                if(popup)
                {
                    cachedSelection = (String)selectionCache.get(parent.type + "" + type);
                    int index = 0;
                    while(index < items.size() && cachedSelection != null)
                    {
                        if(getItem(index).text.equals((String)cachedSelection))
                        {
                            selectedIndex = index;
                            break;
                        }
                        index++;
                    }
                } else
                if((cachedSelection = (Integer)selectionCache.get("" + type)) != null)
                {
                    selectedIndex = ((Integer)cachedSelection).intValue();
                }
                // With no cache entry, the selection goes back to the first row.
                if(cachedSelection == null)
                {
                    selectedIndex = 0;
                }
            }

            // Re-selecting runs scrollTo, so the selection skips unfocusable rows and the window,
            // visibleCount and scrollOffset follow it.
            if(getSelectedItem() != null)
            {
                selectItem(getSelectedItem());
            } else
            if(itemCount > 0)
            {
                selectIndex(0);
            }
        }
    }

    /**
     * Scrolls so that item index is fully in view by moving firstVisible one row at a time. index
     * must be valid. scrollTo, which always follows, resets scrollOffset from firstVisible.
     */
    private void ensureVisible(int index)
    {
        FormElementHeightLayout bodylayout = getBodyLayout();
        ItemNode item = (ItemNode)items.elementAt(index);
        if(item.y < scrollOffset)
        {
            // Walks firstVisible back while the target's y is at or above the window top, taking
            // each earlier row's y as the offset, then steps forward once to undo the overshoot.
            // Example: target 5 at y 100 with fv 7 at y 140 steps to fv 4 (y 80), then back to 5.
            for(; item.y <= scrollOffset && --firstVisible >= 0; scrollOffset = ((ItemNode)items.elementAt(firstVisible)).y);
            firstVisible++;
        } else
        if(item.y + item.height > scrollOffset + bodylayout.innerHeight)
        {
            // Moving down, the window advances one row at a time until the target's bottom fits.
            while(item.y + item.height > scrollOffset + bodylayout.innerHeight)
            {
                firstVisible++;
                scrollOffset = ((ItemNode)items.elementAt(firstVisible)).y;
            }
        }
    }

    private void stepCyclic(int step)
    {
        if(items.size() == 0)
        {
            return;
        }
        // Steps by one item with wrap-around at both ends. The grid uses it for left and right
        // moves.
        int target = selectedIndex + step;
        if(target >= items.size())
        {
            target = 0;
        } else
        if(target < 0)
        {
            target = items.size() - 1;
        }
        ensureVisible(target);
        scrollTo(target, step);
    }

    /**
     * Grid mode vertical move: moves by step until it finds a focusable item with the same x as the
     * current one, wrapping at both ends. It stops if it comes back to the start.
     */
    private void stepInColumn(int step)
    {
        if(items.size() == 0)
        {
            return;
        }
        ItemNode current = null;
        if(selectedIndex != -1)
        {
            current = (ItemNode)items.elementAt(selectedIndex);
        }
        // The walk starts one step from the current row, and reaching selectedIndex again ends it.
        int target = selectedIndex + step;
        while(current != null && target != selectedIndex)
        {
            if(target >= items.size())
            {
                target = 0;
            } else
            if(target < 0)
            {
                target = items.size() - 1;
            }
            ItemNode candidate = (ItemNode)items.elementAt(target);
            if(candidate.hasFlag(64) && current.x == candidate.x)
            {
                break;
            }
            target += step;
        }
        ensureVisible(target);
        scrollTo(target, step);
    }

    public void moveDown()
    {
        // In a grid, down moves to the next cell. In a list it moves to the next row.
        if(isGridMode())
        {
            stepCyclic(1);
            return;
        } else
        {
            stepForward(1);
            return;
        }
    }

    public void moveDownPage()
    {
        // In a grid, page down moves to the same column one row down. In a list it moves forward
        // by columns, which is 1 there.
        if(isGridMode())
        {
            stepInColumn(1);
            return;
        } else
        {
            stepForward(columns);
            return;
        }
    }

    private void stepForward(int step)
    {
        if(items.size() <= 0)
        {
            return;
        }
        int target = selectedIndex + step;
        if(target >= items.size())
        {
            // Past the end, the selection wraps to the same column of the first row. Example:
            // columns 3 and selected 8 give 2.
            target = selectedIndex % columns;
        }
        scrollTo(target, 1);
    }

    public void moveUp()
    {
        if(isGridMode())
        {
            stepCyclic(-1);
            return;
        } else
        {
            stepBackward(1);
            return;
        }
    }

    public void moveUpPage()
    {
        if(isGridMode())
        {
            stepInColumn(-1);
            return;
        } else
        {
            stepBackward(columns);
            return;
        }
    }

    private void stepBackward(int step)
    {
        if(items.size() <= 0)
        {
            return;
        }
        int target = selectedIndex - step;
        // Before the start, the selection wraps to the same column of the last row. Example: 10
        // items, 3 columns, selected 1 and step 3 give -2 + 9 = 7. With 11 items, 7 + 3 < 11 gives
        // 10.
        if(target < 0)
        {
            target += items.size() / columns * columns;
            if(target + columns < items.size())
            {
                target += columns;
            }
        }
        scrollTo(target, -1);
    }

    /**
     * Moves one body height forward. Only the first item of each row is summed, using the same
     * heights as relayout. The selection keeps its offset from the first visible row. The index
     * that overflows the height becomes the new first row.
     */
    public void pageForward()
    {
        if(items.size() <= 0)
        {
            return;
        }
        Font font = getRowLayout().font;
        FormElementHeightLayout rowLayout = getRowLayout();
        int textSpan = measureTextSpan(font);
        int offset = selectedIndex - firstVisible;
        int index = firstVisible;
        int bodyHeight = getBodyLayout().height;
        int heightSum = 0;
        do
        {
            if(index >= items.size())
            {
                selectedIndex = 32767;
                break;
            }
            ItemNode item = (ItemNode)items.elementAt(index);
            // Each grid row is counted once, at its first column.
            if(index % columns == 0)
            {
                // Rows are measured two-line when they would be drawn enlarged: the selected row
                // in mode 1 or every row in mode 2.
                heightSum += measureItem(textSpan, item, index == selectedIndex && MXit.rowMode == 1 || MXit.rowMode == 2 ? 2 : 0) + rowLayout.padTop - rowLayout.padBottom;
            }
            index++;
        } while(heightSum < bodyHeight);
        // The loop leaves index one past the row that filled the body. Stepping back makes that
        // row the new first row.
        index--;
        firstVisible = index;
        selectedIndex = firstVisible + offset;
        // The selection is clamped to the last row before scrollTo.
        scrollTo(Math.min(items.size() - 1, selectedIndex), 1);
    }

    public void pageBackward()
    {
        if(items.size() <= 0)
        {
            return;
        }
        Font font = getRowLayout().font;
        FormElementHeightLayout rowLayout = getRowLayout();
        int textSpan = measureTextSpan(font);
        int offset = selectedIndex - firstVisible;
        int index = firstVisible;
        int bodyHeight = getBodyLayout().height;
        int heightSum = 0;
        do
        {
            if(index < 0)
            {
                selectedIndex = -32767;
                break;
            }
            ItemNode item = (ItemNode)items.elementAt(index);
            // Same row heights as pageForward, summed walking upward from firstVisible.
            if(index % columns == 0)
            {
                heightSum += measureItem(textSpan, item, index == selectedIndex && MXit.rowMode == 1 || MXit.rowMode == 2 ? 2 : 0) + rowLayout.padTop - rowLayout.padBottom;
            }
            index--;
        } while(heightSum < bodyHeight);
        index++;
        firstVisible = index;
        selectedIndex = firstVisible + offset;
        // A selection that would fall before the first row is clamped to 0.
        scrollTo(Math.max(0, selectedIndex), -1);
    }

    public final boolean selectItem(ItemNode item)
    {
        // Fails when nothing is focusable, when the item is null or when it lacks flag 16.
        if(focusableCount == 0 || item == null || !item.hasFlag(16))
        {
            return false;
        }
        int index = items.indexOf(item);
        if(index == -1)
        {
            // An item not in the list moves the selection to the first row instead, when there is
            // one.
            if(items.size() <= 0)
            {
                return false;
            } else
            {
                selectIndex(0);
                return true;
            }
        } else
        {
            selectIndex(index);
            return true;
        }
    }

    public void selectIndex(int index)
    {
        // Selecting by index always searches forward for a focusable row.
        scrollTo(index, 1);
    }

    /**
     * Moves the selection to index and keeps it in view. A direction of 1 searches forward and
     * -1 searches backward. An index outside the list becomes index % columns. Items without flag 64
     * are skipped, wrapping around the list. When focusableCount is 0 the selection goes past an
     * end, so getSelectedItem returns null. The window is then moved, visibleCount is recounted,
     * the choice is stored in selectionCache (when an item can take the focus) and scrollOffset
     * is reset from firstVisible.
     */
    private void scrollTo(int index, int direction)
    {
        int size = items.size();
        boolean forward = direction == 1;

        int first = firstVisible;
        int target;
        if(index >= 0 && index < size)
        {
            target = index;
        } else
        {
            if(size <= 0)
            {
                return;
            }
            target = index % columns;
        }
        // A target outside the window first shifts the window by one grid row in the move
        // direction. This is corrected below when the target is still not shown.
        if(target < first || target >= first + visibleCount)
        {
            first += forward ? columns : -columns;
        }
        if(focusableCount == 0)
        {
            // With no focusable row, the selection parks just past the end in the move direction.
            target = forward ? size : -1;
        } else
        {
            // skip entries that cannot take the focus
            while((forward && target >= 0 || !forward && target < size) && !getItem(target).hasFlag(64))
            {
                target += direction;
                if(forward && target >= size)
                {
                    target = 0;
                    continue;
                }
                if(!forward && target < 0)
                {
                    target = size - 1;
                }
            }
        }
        if(target < 0)
        {
            first = 0;
        } else
        if(target >= size)
        {
            // Parked past the end shows the last page. Example: 10 rows with 4 visible give first
            // 6.
            first = Math.min(size - visibleCount, size - 1);
        } else
        if((target < first || target >= first + visibleCount) && visibleCount > 0)
        {
            // A jump moves by whole pages of visibleCount, clamped so the last page is full, then
            // rounded up to a column start. Example: target 9, visible 4, size 10 give min(8, 6) =
            // 6. With columns 3, first 5 becomes 6.
            first = Math.min(target / visibleCount * visibleCount, Math.max(0, size - visibleCount));
            if(first % columns != 0)
            {
                first += columns - first % columns;
            }
        }
        if(first != firstVisible)
        {
            firstVisible = first;
            int rowsHeight = 0;
            visibleCount = 0;
            // The recount reserves the enlarged selected row in row mode 1 of the main style, as
            // relayout does.
            boolean enlargedRow = style == 2 && MXit.rowMode == 1;
            int visibleHeight = getBodyLayout().innerHeight - (enlargedRow && MXit.rowMode == 1 ? lastRowHeight : 0);
            for(int i = firstVisible; i < size; i++)
            {
                ItemNode item = (ItemNode)items.elementAt(i);
                // Grid rows are summed once per row, at headers or column starts. Counting stops
                // at the first row that reaches the visible height.
                if(!isGridMode() || item.isHeader() || i % columns == 0)
                {
                    rowsHeight += item.height;
                }
                if(rowsHeight >= visibleHeight)
                {
                    break;
                }
                visibleCount++;
            }
        }
        selectedIndex = target;
        if(MXit.drawSoftkeys && type != 20 && focusableCount > 0)
        {
            if(isPopupStyle(style))
                selectionCache.put(parent.type + "" + type, ((ItemNode)items.elementAt(selectedIndex)).text);
            else
                selectionCache.put("" + type, new Integer(selectedIndex));
        }
        // Reached only with a non-empty list, so firstVisible indexes a real row.
        scrollOffset = ((ItemNode)items.elementAt(firstVisible)).y;
    }

    public ItemNode getSelectedItem()
    {
        // Null for -1, for a selection parked past the end or for an empty list.
        if(selectedIndex < 0 || selectedIndex >= items.size() || items.size() == 0)
        {
            return null;
        }
        return (ItemNode)items.elementAt(selectedIndex);
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final ItemNode getItem(int index)
    {
        // Null for any index outside the list.
        if(index < 0 || index >= items.size())
        {
            return null;
        }
        return (ItemNode)items.elementAt(index);
    }

    public final ItemNode findItemByText(String text)
    {
        int size = items.size();
        for(int i = 0; i < size; i++)
        {
            ItemNode item = (ItemNode)items.elementAt(i);
            // Returns the first row whose text equals the given text.
            if(item.text.equals(text))
            {
                return item;
            }
        }
        return null;
    }

    public final ItemNode findItemByKey(int id)
    {
        int size = items.size();
        for(int k = 0; k < size; k++)
        {
            ItemNode item = (ItemNode)items.elementAt(k);
            // Returns the first row with that id. Ids come from addStringCommand, addActionItem
            // and the like.
            if(item.id == id)
            {
                return item;
            }
        }
        return null;
    }

    public final boolean isChecked(int id)
    {
        // The id must exist, since the lookup result is used directly.
        return findItemByKey(id).isChecked();
    }

    public final ItemNode findItemByData(Object data, int i)
    {
        if(data != null)
        {
            int size = items.size();
            for(int j = 0; j < size; j++)
            {
                ItemNode item = (ItemNode)items.elementAt(j);
                // Compares with equals, so equal data in a different object also matches. The
                // first match wins.
                if(item.data != null && data.equals(item.data))
                {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Compares value, not id, starting at index start.
     */
    public final ItemNode findItemWithValue(int value, int start)
    {
        for(int k = start; k < items.size(); k++)
        {
            ItemNode item = (ItemNode)items.elementAt(k);
            if(value == item.value)
            {
                return item;
            }
        }

        return null;
    }

    public final void toggleGroup(ItemNode item)
    {
        ItemNode member;
        int i;
        // Walks back to the start of the run of low-bits-4 rows that holds the item.
        for(i = items.indexOf(item); i >= 0; i--)
        {
            member = (ItemNode)items.elementAt(i);
            if((member.flags & 7) != 4)
            {
                break;
            }
        }

        i++;
        while(i < items.size())
        {
            member = (ItemNode)items.elementAt(i);
            if((member.flags & 7) != 4)
            {
                break;
            }
            // Clearing every member's state removes the check marks, so the group behaves as a
            // single choice. Example: rows header, a, b, c with b toggled give a, b and c cleared,
            // then b checked.
            member.state = -1;
            i++;
        }
        item.setChecked(true);
    }

    /**
     * Finds the item whose id is id. Returns the checked member of the first bits-4 run after it,
     * or null when that run ends without one.
     */
    public final ItemNode selectedChoice(int id)
    {
        // If no row has the id, index stays -1 and the search starts from row 0.
        int index = -1;
        for(int k = 0; k < items.size(); k++)
        {
            if(id == ((ItemNode)items.elementAt(k)).id)
            {
                index = k;
                break;
            }
        }

        boolean inGroup = false;
        // Rows before the first group row are skipped. The first row after the group that is not a
        // member ends the search.
        for(int k = index + 1; k < items.size(); k++)
        {
            ItemNode item = (ItemNode)items.elementAt(k);
            if((item.flags & 7) == 4)
            {
                inGroup = true;
                if(item.isChecked())
                {
                    return item;
                }
            } else
            if(inGroup)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * The text of the checked entry in the choice group after item id, or "" when none is
     * checked.
     */
    public final String getLabel(int id)
    {
        ItemNode choice = selectedChoice(id);
        return choice == null ? "" : choice.getDisplayText();
    }

    /**
     * The text of the selected entry, "" when none is selected.
     */
    public String selectedText()
    {
        ItemNode item = getSelectedItem();
        return item == null ? "" : item.getDisplayText();
    }

    public void activateSelected()
    {
        ItemNode item = getSelectedItem();
        if(item != null)
        {
            // Does nothing when no row is selected.
            item.activate();
        }
    }

    public final ItemNode addItem(ItemNode item)
    {
        int itemsSize = items.size();
        // A non-plain row joins the group of the most recent row that is not itself a member, but
        // only if that row has flag 8. Example: after an expanded header, label rows become its
        // members.
        if(!item.isPlain())
        {
            for(int i = itemsSize - 1; i >= 0; i--)
            {
                ItemNode previous = (ItemNode)items.elementAt(i);
                if(!(previous.target instanceof ItemNode))
                {
                    if(previous.hasFlag(8))
                    {
                        item.target = previous;
                    }
                    break;
                }
            }
        }
        // Rows without a target, and headers, point at this screen.
        if(item.target == null || item.isHeader())
        {
            item.target = this;
        }
        items.addElement(item);
        return item;
    }

    public final ItemNode addLabel(String text)
    {
        // Kind 6 row holding only text.
        return addItem(new ItemNode(6, text));
    }

    private ItemNode addSubmenu(ListScreen submenu)
    {
        // The row's target is the submenu, and its text is the submenu's title.
        return addItem(new ItemNode(submenu.title, submenu));
    }

    public final ItemNode addCommandItem(String text, MenuCommand menucommand)
    {
        return addItem(new ItemNode(text, menucommand));
    }

    public final ItemNode addCommandOfType(String text, short commandType)
    {
        return addCommandItem(text, new MenuCommand(commandType));
    }

    public final ItemNode addStringCommand(int labelId, short commandType)
    {
        // The id is set to the label id so findItemByKey can find the row later.
        ItemNode item = addCommandItem(MXit.getString(labelId), new MenuCommand(commandType));
        item.id = labelId;
        return item;
    }

    public final void removeCloseItem(int i)
    {
        for(int j = 0; j < items.size(); j++)
        {
            // Removes only the first row with id 223.
            if(((ItemNode)items.elementAt(j)).id == 223)
            {
                items.removeElementAt(j);
                return;
            }
        }
    }

    public final ItemNode addActionItem(int labelId)
    {
        // Kind-5 row, which addItem can make into a group header, tagged with its label id.
        ItemNode item = addTextItem(MXit.getString(labelId));
        item.id = labelId;
        return item;
    }

    private ItemNode addPlaceholder(int i)
    {
        String text = MXit.getString(205);
        // Kind-7 row with label 205, tagged with id 205.
        ItemNode item = text != null ? addItem(new ItemNode(7, text)) : null;
        item.id = 205;
        return item;
    }

    public final ItemNode addTextItem(String text)
    {
        // Null text adds nothing and returns null.
        if(text != null)
        {
            return addItem(new ItemNode(5, text));
        } else
        {
            return null;
        }
    }

    private ItemNode addGroupItem(int labelId, ItemNode group)
    {
        // Bypasses addItem, so the target stays the given header instead of being replaced by this
        // screen.
        ItemNode item = new ItemNode(3, MXit.getString(labelId));
        item.target = group;
        items.addElement(item);
        item.id = labelId;
        return item;
    }

    public final ItemNode addFormItem(int labelId)
    {
        // Kind-3 row tagged with its label id. Callers use these as check boxes through
        // setChecked.
        ItemNode item = addItem(new ItemNode(3, MXit.getString(labelId)));
        item.id = labelId;
        return item;
    }

    public final ItemNode addCheckItem(String text, boolean checked)
    {
        ItemNode item = new ItemNode(3, text);
        item.setChecked(checked);
        return addItem(item);
    }

    public final ItemNode addSubItem(int labelId, ItemNode group)
    {
        // The target is set after addItem, which forces membership in the given group whatever
        // addItem chose.
        ItemNode item = addNamedItem(labelId);
        item.id = labelId;
        item.target = group;
        return item;
    }

    public final ItemNode addIconItem(int icon, int labelId, int value, ItemNode group)
    {
        // Like addSubItem, also setting value and icon. The id is the label id.
        ItemNode item = addNamedItem(labelId);
        item.value = value;
        item.icon = icon;
        item.target = group;
        return item;
    }

    public final ItemNode addNamedItem(int labelId)
    {
        ItemNode item = addLabelItem(MXit.getString(labelId));
        item.id = labelId;
        return item;
    }

    public final ItemNode addLabelItem(String text)
    {
        // Kind-4 rows form the single-choice runs that toggleGroup and selectedChoice scan.
        return addItem(new ItemNode(4, text));
    }

    public final void removeItem(ItemNode item)
    {
        // Ignores null and rows not in the list.
        if(item != null && items.contains(item))
        {
            items.removeElement(item);
        }
    }

    public void clearItems()
    {
        // Only the rows go. Selection and window fields keep their values until the next relayout
        // or scrollTo.
        items.removeAllElements();
    }

    public static boolean hasPagedOwner(ListScreen listscreen)
    {
        if(listscreen.pagedOwner != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Only a card deck has pages (hasCards): it turns to its next card, as key '7' does.
     */
    public void nextPage()
    {
        ((CardDeck)this).switchTab(false);
    }

    /**
     * Only a card deck has pages (hasCards): it turns to its previous card, as key '1' does.
     */
    public void previousPage()
    {
        ((CardDeck)this).switchTab(true);
    }

    public final boolean hasCards()
    {
        // A card deck with no cards counts as having none.
        if(this instanceof CardDeck)
        {
            CardDeck carddeck = (CardDeck)this;
            if(carddeck.cards.size() > 0)
            {
                return true;
            }
        }
        return false;
    }

    private int countIcons()
    {
        int count = 0;
        Contact contact = this instanceof ChatScreen ? ((ChatScreen)this).contact : null;
        boolean mainStyle = style == 2;
        // Icons are listed in a fixed order: a presence icon, unread messages, mood, typing, then
        // silent or vibrate. When logged in without own presence shown, slot 0 takes frame 27.
        if(MXit.loggedIn && !MXit.showOwnPresence)
        {
            iconBytes[count++] = 27;
        } else
        if(MXit.showOwnPresence && (mainStyle || hasPagedOwner(this)))
        {
            // Own presence appears only on the main style or on paged screens. A chat screen shows
            // its contact's status, and otherwise idle-away picks code 2 over the user's presence.
            iconBytes[count++] = (byte)Contact.iconFor(mainStyle ? Contact.CONTACT_TYPE_NORMAL : MainCanvas.currentUser.type, contact != null ? contact.statusCode : MainCanvas.idleAway ? 2 : MXit.presence);
        }
        if(MainCanvas.chatUnread != 0)
        {
            iconBytes[count++] = 14;
        }
        ItemNode moodItem = null;
        if((this instanceof ChatScreen) && contact != null && contact.mood != 0)
        {
            // A chat contact's mood is found by value in the status menu, searching from row 6.
            // The main style uses the checked choice after id 900.
            moodItem = MainCanvas.instance.statusMenu.findItemWithValue(contact.mood, 6);
        } else
        if(mainStyle && MXit.mood != 0)
        {
            moodItem = MainCanvas.instance.statusMenu.selectedChoice(900);
        }
        if(moodItem != null)
        {
            iconBytes[count++] = (byte)moodItem.icon;
        }
        if(contact != null && contact.isTyping())
        {
            iconBytes[count++] = 25;
        }
        // Silent mode wins over vibrate, so at most one of the two icons is shown.
        if(MXit.silentMode)
        {
            iconBytes[count++] = 34;
        } else
        if(MXit.vibrateEnabled)
        {
            iconBytes[count++] = 23;
        }
        return count;
    }

    /**
     * Draws only when body bits 0x18 of paintMode are set. The track image is cached and
     * rebuilt only when its height changes.
     */
    public final void paintScrollbar(Graphics graphics)
    {
        if((MainCanvas.paintMode & 0x18) == 0 || !hasScrollbar)
        {
            return;
        }
        FormElementHeightLayout bodylayout = getBodyLayout();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        boolean popup = isPopupStyle(style);
        // Popups draw the bar inside their padded box. Full screens draw it at the body's outer
        // right edge.
        int left = popup ? bodylayout.innerX + bodylayout.innerWidth - scrollBarWidth : bodylayout.x + bodylayout.width - scrollBarWidth;
        // When the header has a border, the track starts that border's thickness higher, so it
        // joins the header.
        int border = !popup && getHeaderLayout().borderStyle != 0 ? FormElementHeightLayout.borderSize(9) : 0;
        int top = (popup ? bodylayout.innerY : bodylayout.y) - border;
        int lastRow = (popup ? bodylayout.innerHeight : bodylayout.height) + border;
        lastRow--;
        // Nothing is drawn when the clip lies entirely left of or below the bar.
        if(clipX + clipWidth < left || clipY > top + lastRow)
        {
            return;
        }

        if(scrollTrack == null || scrollTrack.getHeight() != lastRow + 1)
        {
            scrollTrack = Image.createImage(scrollBarWidth, lastRow + 1);
            Graphics g1 = scrollTrack.getGraphics();
            g1.setColor(Colors.getColor(17));
            g1.drawLine(0, 0, 0, lastRow);
            g1.drawLine(scrollBarWidth - 1, 0, scrollBarWidth - 1, lastRow);
            // The track has edge lines in colour 17 and a left-to-right gradient from colour 18 to
            // colour 19 between them.
            drawGradient(g1, 1, 0, scrollBarWidth - 2, lastRow + 1, Colors.getColor(18), Colors.getColor(19), false, false);
        }
        graphics.drawImage(scrollTrack, left, top, Graphics.TOP | Graphics.LEFT);
        int size = items.size();
        int sbIndex = selectedIndex;
        int sbLength = size - 1;
        // Thumb height is proportional to the visible share, at least 5 px. Example: lastRow 199,
        // 5 of 20 visible give 49.
        int thumbHeight = Math.max(lastRow * visibleCount / size, 5);
        // The last row pins the thumb to the bottom. This also avoids dividing by sbLength when
        // there is one row. Otherwise the ×100 keeps integer precision. Example: (199 - 49) × 100
        // / 19 = 789, × 10 / 100 = 78.
        thumbY = top + (sbIndex == sbLength ? (lastRow - thumbHeight) + 1 : (lastRow - thumbHeight) * 100 / sbLength * sbIndex / 100);
        if(scrollThumb == null || scrollThumb.getHeight() != thumbHeight)
        {
            scrollThumb = Image.createImage(scrollBarWidth - 2, thumbHeight);
            Graphics g2 = scrollThumb.getGraphics();

            // The thumb is a bevel: colour 13 for top and bottom lines, 14 for the left and upper
            // inner edges, 15 for the right and lower inner edges, and 16 for the fill.
            g2.setColor(Colors.getColor(13));
            g2.drawLine(0, 0, scrollBarWidth - 3, 0);
            g2.drawLine(0, thumbHeight - 1, scrollBarWidth - 3, thumbHeight - 1);

            g2.setColor(Colors.getColor(14));
            g2.drawLine(0, 1, 0, thumbHeight - 2);
            g2.drawLine(0, 1, scrollBarWidth - 3, 1);

            g2.setColor(Colors.getColor(15));
            g2.drawLine(scrollBarWidth - 3, 2, scrollBarWidth - 3, thumbHeight - 2);
            g2.drawLine(1, thumbHeight - 2, scrollBarWidth - 4, thumbHeight - 2);

            g2.setColor(Colors.getColor(16));
            g2.fillRect(1, 2, scrollBarWidth - 4, thumbHeight - 4);
        }
        graphics.drawImage(scrollThumb, left + 1, thumbY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bits of paintMode select the parts to draw: 0x18 the body, 0x1 the header, 0x2 the
     * softkeys. The value 27 also draws popup shadows. Shadow images are cached by size.
     */
    public final void paintContent(Graphics graphics)
    {
        FormElementHeightLayout bodylayout = getBodyLayout();
        // Shadows are drawn only on a full repaint (mode 27), for popups other than the contact
        // menu.
        if(MainCanvas.paintMode == 27 && isPopupStyle(style) && this != MainCanvas.contactMenu)
        {
            if(MXit.noAlpha)
            {
                shadowSize = 0;
            } else
            {
                int shadowStart = Colors.getColor(20);
                int shadowEnd = Colors.getColor(21);
                if(shadowStart != 0 || shadowEnd != 0)
                {
                    // The shadow width scales with the canvas and is one pixel less without full
                    // colour. The images are rebuilt only when their size no longer matches.
                    shadowSize = MXit.scale(MainCanvas.canvasWidth, 48);
                    if(!MXit.fullColor)
                    {
                        shadowSize--;
                    }
                    if(shadowVertical == null || shadowVertical.getWidth() != contentWidth + 1 || shadowVertical.getHeight() != shadowSize)
                    {
                        shadowVertical = createGradientImage(contentWidth + 1, shadowSize, shadowStart, shadowEnd, true, true, 1);
                    }
                    if(shadowHorizontal == null || shadowHorizontal.getWidth() != shadowSize || shadowHorizontal.getHeight() != contentHeight)
                    {
                        shadowHorizontal = createGradientImage(shadowSize, contentHeight, shadowStart, shadowEnd, true, false, 1);
                    }
                } else
                {
                    shadowSize = 0;
                }
            }
            if(shadowSize > 0)
            {
                graphics.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
                // The shadows sit to the right of and below the popup, shifted by shadowSize, so
                // they look cast down and to the right.
                graphics.drawImage(shadowHorizontal, bodylayout.x + contentWidth, bodylayout.y + shadowSize, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(shadowVertical, bodylayout.x + shadowSize, bodylayout.y + contentHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        // A scrollbar that appears or disappears changes what the header borders, so the header
        // bit is added to this paint.
        if(hasScrollbar != items.size() > visibleCount && MainCanvas.paintMode >= 8)
        {
            MainCanvas.paintMode |= 0x1;
        }
        hasScrollbar = items.size() > visibleCount;
        if((MainCanvas.paintMode & 0x18) != 0)
        {
            // The main style re-runs layout when its header became invalid, for example after an
            // avatar or status change.
            if(style == 2 && !getHeaderLayout().isValid())
            {
                layout(true);
            } else
            if(style == 1)
            {
                // The style-1 body is aligned right for the contact menu and left for all others.
                bodylayout.setX(this == MainCanvas.contactMenu ? MainCanvas.canvasWidth - bodylayout.width : 0);
                screenX = bodylayout.x;
            }
            bodylayout.paint(graphics);
        }
        if((MainCanvas.paintMode & 0x1) == 1 && !isPopupStyle(style))
        {
            FormElementHeightLayout header = getHeaderLayout();
            header.paint(graphics);
            graphics.translate(header.innerX, header.innerY);
            int iconY = 0;
            int leftInset = 0;
            int iconCount = countIcons();
            Font font = header.font;
            // Each header icon takes one slot plus a gap.
            int iconsWidth = (iconSlotWidth + iconGap) * iconCount;
            int availableWidth = header.innerWidth;
            boolean mainStyle = style == 2;
            if(mainStyle)
            {
                // The main screen's title follows the profile's display name whenever that name is
                // not empty.
                if(!"".equals(MXit.profile.displayName))
                    title = MXit.profile.displayName;
                Image image;
                if(MXit.showAvatars && (image = MXit.profile.avatars[0]) != null)
                {
                    // The avatar takes avatarSize from the title space. It is drawn at the right
                    // end, or at the left end with a left inset in right-to-left mode.
                    availableWidth -= avatarSize;
                    if(MXit.showAvatars && MXit.rightToLeft)
                    {
                        graphics.drawImage(image, 0, 0, 0);
                        leftInset = avatarSize;
                    } else
                    {
                        graphics.drawImage(image, availableWidth, 0, 0);
                    }
                }
            }

            // The title is shortened to leave room for the icons, and centred only when it fits
            // whole. Example: width 200, title 80, two icons of 16 + 5 give (200 - 122) / 2 = 39.
            String shownTitle = MXit.fitText(title, font, availableWidth - iconsWidth);
            int titleWidth = font.stringWidth(shownTitle);
            int titleX = leftInset + header.innerX + (shownTitle.equals(title) ? availableWidth - (titleWidth + iconsWidth) >> 1 : 0);
            int topOffset = measureInkTop(font);
            int titleY;
            if(mainStyle && (MXit.showAvatars || MXit.showStatus))
            {
                // A two-line header centres the title in its first line. The single-line header
                // uses the baseline and aligns the icons to the font's ink top.
                titleY = header.centerText(Math.max(rowHeight, measureTextSpan(font)));
            } else
            {
                titleY = header.textBaseline();
                iconY = titleY + topOffset;
            }
            // The presence icon, slot 0, is drawn left of the title only on the main screen or
            // paged screens and only when logged in. The remaining icons follow the title.
            boolean showPresence = MainCanvas.currentMenu() != MainCanvas.mainScreen && !hasPagedOwner(this) ? false : MXit.loggedIn;
            if(showPresence)
            {
                FrameSlot.get(iconBytes[0]).draw(graphics, titleX, iconY, iconBytes[0]);
                titleX += iconSlotWidth + iconGap;
            }
            header.drawText(graphics, shownTitle, titleX, titleY);
            int iconX = titleX + (titleWidth + iconGap);
            for(int i = showPresence ? 1 : 0; i < iconCount; i++)
            {
                FrameSlot.get(iconBytes[i]).draw(graphics, iconX, iconY, iconBytes[i]);
                iconX += iconGap + iconSlotWidth;
            }

            if(mainStyle && MXit.showStatus)
            {
                graphics.setColor(Colors.getColor(27));
                graphics.setFont(hintFont);
                // Without a status message, the mood text is shown instead. The current mood is
                // copied into the profile first so moodText reflects it.
                boolean moodAsText = MXit.mood != 0 && MXit.profile.statusMessage == null;
                MXit.profile.mood = MXit.mood;
                String status = MXit.statusLine(MXit.presence, moodAsText ? MXit.profile.moodText() : MXit.profile.statusMessage, availableWidth, hintFont);
                // The status line is centred horizontally and sits at the bottom of the header's
                // inner box.
                graphics.drawString(status, leftInset + (availableWidth - hintFont.stringWidth(status) >> 1), header.innerHeight - measureInkTop(hintFont) - measureTextSpan(hintFont), Graphics.TOP | Graphics.LEFT);
            }
            graphics.translate(-header.innerX, -header.innerY);
        }
        // Softkeys are not drawn under a popup. Anchors are TOP|LEFT for the left label,
        // TOP|RIGHT for the centre command and TOP|HCENTER for the right one. Each
        // label gets a third or half of the width.
        if((!isPopupStyle(MainCanvas.topScreen().style) || this == MainCanvas.topScreen()) && (MainCanvas.paintMode & 0x2) == 2 && MXit.drawSoftkeys)
        {
            FormElementHeightLayout softkeyBar = getSoftkeyBarLayout();
            Font font = softkeyBar.font;
            softkeyBar.paint(graphics);
            graphics.translate(softkeyBar.innerX, softkeyBar.innerY);
            graphics.setColor(MXit.threeSoftkeys ? getLayoutColor(12, softkeyBar) : softkeyBar.color);
            graphics.setFont(font);
            int baseline = softkeyBar.textBaseline();
            boolean showRight = MXit.threeSoftkeys && MainCanvas.rightCommand != null;
            // Each label may use a third of the bar with three softkeys, or half with two, less
            // the padding terms. Example: inner width 240 with three keys gives 80 minus padding.
            int labelWidth = softkeyBar.innerWidth / (showRight ? 3 : 2) - (softkeyBar.padLeft - softkeyBar.padRight);
            if(MainCanvas.leftCommand != null)
            {
                graphics.drawString(MXit.fitText(MainCanvas.leftCommand.getLabel(), font, labelWidth), softkeyBar.padLeft, baseline, Graphics.TOP | Graphics.LEFT);
            }
            if(MainCanvas.centerCommand != null)
            {
                graphics.drawString(MXit.fitText(MainCanvas.centerCommand.getLabel(), font, labelWidth), softkeyBar.padLeft + softkeyBar.innerWidth, baseline, Graphics.TOP | Graphics.RIGHT);
            }
            // The clock replaces the right label on main and chat styles. A chat screen still
            // shows the label when it equals string 11.
            if(showRight && (!MXit.showClock || (MXit.showClock && style != 2 && style != 3) || (style == 3 && MainCanvas.rightCommand.getLabel().equals(MXit.getString(11)))))
            {
                graphics.setColor(softkeyBar.color);
                graphics.drawString(MXit.fitText(MainCanvas.rightCommand.getLabel(), font, labelWidth), softkeyBar.padLeft + (softkeyBar.innerWidth >> 1), baseline, Graphics.TOP | Graphics.HCENTER);
            } else
            if((style == 2 || style == 3) && MXit.showClock)
            {
                // The clock is centred in the bar.
                graphics.drawString(MainCanvas.clockText, (softkeyBar.innerWidth - measureStringWidth(font, MainCanvas.clockText)) >> 1, baseline, Graphics.TOP | Graphics.LEFT);
            }
            graphics.translate(-softkeyBar.innerX, -softkeyBar.innerY);
        }
        paintScrollbar(graphics);
    }

    public void paint(Graphics graphics, int i, int j)
    {
        paintContent(graphics);
        if(MainCanvas.paintMode >= 8)
        {
            FormElementHeightLayout bodylayout = getBodyLayout();
            FormElementHeightLayout rowLayout = getRowLayout();
            // Position that centres a 96x96 picture in the body, used for the profile screen's
            // first row.
            int avatarX = bodylayout.innerWidth - 96 >> 1;
            int avatarY = bodylayout.innerHeight - 96 >> 1;
            int rowWidth = bodylayout.innerWidth - (hasScrollbar ? scrollBarWidth : 0);
            Font font = rowLayout.font;
            int textSpan = measureTextSpan(font);
            // The clip keeps rows out of the scrollbar column.
            graphics.setClip(bodylayout.innerX, bodylayout.innerY, bodylayout.innerWidth - (hasScrollbar ? scrollBarWidth : 0), bodylayout.innerHeight);
            graphics.translate(bodylayout.innerX, bodylayout.innerY);
            int focused = -1;
            // Extra height of rows enlarged during this paint. It pushes later rows down, and each
            // row's y is shifted for drawing.
            int shift = 0;
            int first = firstVisible;
            int selected = selectedIndex;
            int offset = scrollOffset;
            int size = items.size();
            int textY = 0;
            for(int index = first; index < size; index++)
            {
                ItemNode item = (ItemNode)items.elementAt(index);
                // Stops at the first row that starts below the body.
                if(item.y - offset + shift >= bodylayout.innerHeight)
                {
                    break;
                }
                item.y += shift;
                // Only a focusable selected row is drawn highlighted.
                if(index == selected && item.hasFlag(64))
                {
                    focused = index;
                } else
                if(item.hasFlag(16))
                {
                    graphics.setColor(bodylayout.color);
                    if((item.flags & 7) == 5)
                    {
                        graphics.setColor(Colors.getColor(8));
                    } else
                    if((item.flags & 7) == 7)
                    {
                        graphics.setColor(getLayoutColor(4, bodylayout));
                    } else
                    if(item.hasFlag(256))
                    {
                        graphics.setColor(Colors.getColor(1));
                    }
                } else
                {
                    graphics.setColor(getLayoutColor(7, bodylayout));
                }
                Font itemFont = font;
                if(MXit.fontSelectable && type == 23 && item.data instanceof Font)
                {
                    itemFont = (Font)item.data;
                }
                // Font and text offset are recomputed on the first row and whenever the row font
                // changes. The offset centres one text line in the row.
                if(index == first || rowLayout.font != itemFont)
                {
                    rowLayout.font = itemFont;
                    graphics.setFont(itemFont);
                    textY = rowLayout.centerText(measureItem(measureTextSpan(itemFont), item, 0));
                }
                int savedHeight = item.height;
                // Expanded rows grow to two lines when selected in row mode 1, or always in mode
                // 2.
                if(hasExpandedRow(item) && MXit.rowMode != 0 && (index == focused || MXit.rowMode == 2))
                {
                    item.height = Math.max(textSpan + fontGap + 1, avatarSize) + rowLayout.padTop - rowLayout.padBottom;
                    shift += item.height - savedHeight;
                }
                if(index == 0 && type == 102)
                {
                    Image largeAvatar = MXit.profile.avatars[1];
                    if(largeAvatar == null)
                    {
                        FrameSlot.get(69).paintSprite(graphics, avatarX, avatarY);
                    } else
                    {
                        graphics.drawImage(largeAvatar, avatarX, avatarY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if(isGridMode())
                {
                    rowWidth = item.width;
                }
                // The row box is resized only when its size differs and it is either invalid or
                // about to highlight the focused row.
                if((!rowLayout.isValid() || index == focused) && (rowLayout.height != item.height || rowLayout.width != rowWidth))
                {
                    rowLayout.width = rowWidth;
                    rowLayout.height = item.height;
                    rowLayout.invalidate();
                    rowLayout.apply(style, true);
                }
                if(index == focused)
                {
                    graphics.setColor(bodylayout.color);
                    if(index == 0 && type == 102)
                    {
                        // The profile screen's picture row is highlighted with an outline just
                        // around the 96x96 picture.
                        graphics.drawRect(avatarX - 1, avatarY, 97, 97);
                    } else
                    {
                        rowLayout.setY(item.y - offset);
                        if(isGridMode())
                        {
                            // Grid cells get a box 2 px left of the cell. List rows get the
                            // full-width row background.
                            rowLayout.setX(item.x - 2);
                            rowLayout.paint(graphics);
                            graphics.drawRect(item.x - 2, item.y - offset, item.width - 1, item.height - 1);
                        } else
                        {
                            rowLayout.setX(0);
                            rowLayout.paint(graphics);
                        }
                    }
                    // A flag-256 row uses row colour 2 when focused. Non-plain rows then lose
                    // their highlighted mark once it has been shown.
                    if(item.hasFlag(256))
                    {
                        graphics.setColor(getLayoutColor(2, rowLayout));
                        if(!item.isPlain())
                        {
                            item.setHighlighted(false);
                        }
                    } else
                    {
                        graphics.setColor(rowLayout.color);
                    }
                }

                int top = -offset + rowLayout.padTop;
                int innerHeight = item.height - rowLayout.padTop + rowLayout.padBottom;
                boolean isContact = item.data instanceof Contact;
                Contact contact = isContact ? (Contact)item.data : null;
                Image avatar = null;
                boolean hasAvatar = false;
                int color = graphics.getColor();
                int iconX = item.x;
                // Text starts after the icon slot, except on headers or rows without an icon.
                int textX = item.x + (!item.isHeader() && item.icon != -1 ? iconSlotWidth : 0) + rowLayout.spacing;
                boolean avatarRow = MXit.showAvatars && isContact && MXit.rowMode != 0;
                boolean statusRow = MXit.showStatus && isContact && MXit.rowMode != 0;
                // A contact row shows avatar and status only when it is not the self contact, and
                // is either the current user or in row mode 2.
                boolean expanded = !(MainCanvas.currentUser != contact && MXit.rowMode != 2 || !isContact || contact.isSelfType());
                if(avatarRow && expanded)
                {
                    hasAvatar = (avatar = contact.avatarImages[0]) != null;
                }
                // Group members are indented by one icon width.
                if(item.target instanceof ItemNode)
                {
                    iconX += iconWidth;
                    textX += iconWidth;
                }
                FrameSlot leftSlot = null;
                FrameSlot rightSlot = null;
                int slotHeight = 0;
                if(item.icon != -1)
                {
                    slotHeight = (leftSlot = FrameSlot.get(item.icon)).height;
                }
                if(item.state != -1)
                {
                    slotHeight = (rightSlot = FrameSlot.get(item.state)).height;
                }
                int rowY = item.y + top;
                // Icons are moved down within plain rows. In avatar or status rows they stay at
                // the top line.
                int iconY = rowY + (!avatarRow && !statusRow ? MXit.scale(innerHeight - slotHeight, 2) : 0);
                if(item.icon != -1)
                {
                    leftSlot.draw(graphics, iconX, iconY, item.icon);
                }
                // The right edge moves left as the avatar, the state icon and the mood icon are
                // placed, each separated by a gap.
                int right = item.x + rowLayout.innerWidth;
                int gap = 0;
                if(hasAvatar && expanded)
                {
                    right -= avatarSize;
                    graphics.drawImage(avatar, right, rowY + MXit.scale(innerHeight - avatarSize, 2), 0);
                    gap = Math.max(0, iconGap);
                }
                if(item.state != -1)
                {
                    right -= rightSlot.width + gap;
                    rightSlot.draw(graphics, right, iconY, item.state);
                    gap = Math.max(gap, iconGap);
                }
                boolean moodAsText = false;
                int moodId = 0;
                if(isContact)
                {
                    moodId = contact.mood;
                    moodAsText = moodId != 0 && contact.description == null;
                }
                // A mood icon is drawn only when the contact has a description, since without one
                // the mood is shown as text.
                if(isContact && !moodAsText && moodId != 0)
                {
                    int moodIcon = MainCanvas.instance.statusMenu.findItemWithValue(moodId, 6).icon;
                    FrameSlot moodSlot = FrameSlot.get(moodIcon);
                    right -= moodSlot.width + gap;
                    moodSlot.draw(graphics, right, iconY, moodIcon);
                    Math.max(gap, iconGap);
                }
                if(statusRow && expanded)
                {
                    graphics.setFont(hintFont);
                    graphics.setColor(Colors.getColor(28));
                    // The status line is drawn in the hint font under the name, shortened to the
                    // space left of the avatar.
                    graphics.drawString(MXit.statusLine(contact.statusCode, moodAsText ? contact.moodText() : contact.description,
                            rowLayout.innerWidth - (textX - item.x) - (hasAvatar ? avatarSize : 0), hintFont), textX, rowY + innerHeight - fontGap - fontBearing, Graphics.TOP | Graphics.LEFT);
                    graphics.setFont(rowLayout.font);
                }
                if(item.text != null)
                {
                    graphics.setColor(color);
                    // Integer.MAX_VALUE marks a width not yet measured. The measured width is kept
                    // on the item for later paints.
                    if(item.textWidth == Integer.MAX_VALUE)
                    {
                        item.textWidth = rowLayout.font.stringWidth(item.text);
                    }
                    int textRight = right + rowLayout.padRight;
                    // Rows that open a grid screen may use the whole item width. All other rows
                    // stop at the right-hand icons.
                    graphics.drawString(MXit.ellipsize(item.text, item.textWidth, rowLayout.font,
                            (item.target instanceof ListScreen ? ((ListScreen)item.target).isGridMode() : false) ? item.width : textRight - textX), textX, rowY + textY, Graphics.TOP | Graphics.LEFT);
                }
                // The shifted y is kept only for rows that stay enlarged. The others go back to
                // their laid-out position.
                if(MXit.rowMode != 0 && index != focused && MXit.rowMode != 2 || item.isPlain())
                {
                    item.y -= shift;
                }
                if(MXit.rowMode != 2)
                {
                    // In row mode 2 the enlarged height stays on the item, and every other mode
                    // restores it.
                    item.height = savedHeight;
                }
            }
            // The row font may have been switched per item, so the original is put back.
            rowLayout.font = font;
            graphics.translate(-bodylayout.innerX, -bodylayout.innerY);
        }
    }

    public static final void initFonts()
    {
        Font font = hintFont;
        // Line spacing for second lines comes from the hint font's ink span.
        fontGap = fontHeight = measureTextSpan(font);
        fontBearing = measureInkTop(font);
        // The menu font follows the user's size setting: large, medium or the small plain font.
        menuFont = MXit.fontSize == Font.SIZE_LARGE ? largeFont : MXit.fontSize == Font.SIZE_MEDIUM ? plainFont : plainSmallFont;
        updateMenuBearings();
    }

    public static final void updateMenuBearings()
    {
        Font font = menuFont;
        // Both values are negated ink offsets of the menu font, recomputed whenever menuFont
        // changes.
        leftBearing = -measureLeftBearing(font);
        topBearing = -measureInkTop(font);
    }

    /**
     * The title font: the large one when asked for or on a large screen, else the small one.
     */
    public static final void setLargeFont(boolean large)
    {
        titleFont = large || MXit.largeScreen ? largeFont : plainSmallFont;
    }

    /**
     * Record "s" is the default theme. A named theme needs a valid MXit.emoticonPack, and without one the
     * call does nothing.
     */
    public static final void loadTheme(boolean named)
    {
        String recordName = "s";
        if(named)
        {
            if(MXit.emoticonPacks.size() <= 0 || MXit.emoticonPack < 0)
            {
                return;
            }
            recordName = (String)MXit.emoticonPacks.elementAt(MXit.emoticonPack);
        }
        // The record's bytes are handed to a new Colors, which builds the theme.
        new Colors(MXit.readRecord(recordName));
    }

    public static void reloadScreens(boolean flag)
    {
        int snapshotIds[] =
        {
            0, 3, 4, 6, 7, 8
        };
        // Icon sheets are reloaded first, since row heights depend on them.
        loadIcons(snapshotIds);
        Enumeration enumeration = openScreens.elements();
        do
        {
            if(!enumeration.hasMoreElements())
            {
                break;
            }
            try
            {
                // Each open screen goes back to full-canvas size, gets a full layout unless a card
                // deck owns it, then relayout. A failing screen is skipped so the rest are still
                // updated.
                ListScreen listscreen = (ListScreen)enumeration.nextElement();
                listscreen.contentWidth = MainCanvas.canvasWidth;
                listscreen.contentHeight = MainCanvas.canvasHeight;
                if(!hasPagedOwner(listscreen))
                {
                    listscreen.layout(true);
                }
                listscreen.relayout();
            }
            catch(Exception _ex) { }
        } while(true);
    }

    private static final void loadIcons(int snapshotIds[])
    {
        for(int i = 0; i < snapshotIds.length; i++)
        {
            SnapshotData snapshot = Colors.getSnapshot(snapshotIds[i]);
            if(snapshot == null)
            {
                continue;
            }
            // Snapshot 0 is a file rather than an image. It is opened only when its kind is 5.
            if(i == 0)
            {
                FileData filedata = new FileData(snapshot.data);
                if(filedata.kind() == 5)
                {
                    filedata.open(null);
                }
                continue;
            }
            Image image = MXit.createImage(snapshot.data);
            // Without full colour, sheets 3 and 4 have their alpha flattened onto the theme's body
            // background. Pixels with alpha under 33 become fully transparent, and partial alpha
            // is blended. Example: alpha 128, red 255 over red 0 gives 255 × 128 / 255 = 128.
            if(!MXit.fullColor && (snapshotIds[i] == 3 || snapshotIds[i] == 4))
            {
                // blend semi-transparent pixels onto the theme background colour
                int background = Colors.getLayout(2, 2).backgroundColor();
                int bgRed = background >> 16 & 0xff;
                int bgGreen = background >> 8 & 0xff;
                int bgBlue = background & 0xff;
                int pixels[] = new int[image.getWidth() * image.getHeight()];
                int width = image.getWidth();
                int height = image.getHeight();
                MXit.readPixels(pixels, 0, width, image, 0, 0, 0, 0, width, height);
                for(int y = 0; y < height; y++)
                {
                    for(int x = 0; x < width; x++)
                    {
                        int pixel = pixels[y * width + x];
                        int alpha = (pixel & 0xff000000) >>> 24;
                        if(alpha < 33)
                        {
                            pixels[y * width + x] = 0;
                        } else
                        if(alpha < 255)
                        {
                            pixels[y * width + x] = 0xff000000 + ((bgRed * (255 - alpha) + ((pixel >> 16) & 0xff) * alpha) / 255 << 16) + ((bgGreen * (255 - alpha) + ((pixel >> 8) & 0xff) * alpha) / 255 << 8) + (bgBlue * (255 - alpha) + (pixel & 0xff) * alpha) / 255;
                        }
                    }
                }

                image = createImageFromArgb(pixels, width, height, true);
            }
            // Snapshot width and height give the number of columns and rows of cells in the sheet.
            int cellWidth = image.getWidth() / snapshot.width;
            int cellHeight = image.getHeight() / snapshot.height;
            // Sheet 2 (snapshot 4) sets the icon metrics. The gap is a third of the slot width, so
            // 16 gives 5.
            if(i == 2)
            {
                iconWidth = cellWidth;
                iconSlotWidth = cellWidth;
                iconHeight = cellHeight;
                rowHeight = cellHeight;
                iconGap = iconSlotWidth / 3;
            }
            // Sheets 3, 4, 6, 7 and 8 are relocated to frame ids 0, 12, 25, 35 and 69.
            new FrameSlot(image, cellWidth, cellHeight, false).relocate(iconIds[i - 1]);
        }
    }

    public static final void loadSplashImage()
    {
        SnapshotData snapshot;
        if((snapshot = Colors.getSnapshot(2)) != null)
        {
            // Only replaces the splash image when the theme has snapshot 2.
            MainCanvas.instance.splashImage = MXit.createImage(snapshot.data);
        }
    }

    /**
     * The theme again (named as for loadTheme), and the loading strip from it.
     */
    public static final void reloadImages(boolean named)
    {
        loadTheme(named);
        loadSplashImage();
    }

    /**
     * At start-up: the default theme, whose pictures the splash shows, and the standard emoticon
     * set as EmoticonSet.sets[0].
     */
    public static final void loadImages()
    {
        loadTheme(false);
        if(EmoticonSet.sets.isEmpty())
        {
            // The built-in emoticon set is added only once, as entry 0.
            EmoticonSet.sets.addElement(new EmoticonSet(Colors.readResource("/emoticons.bin")));
        }
    }

    /**
     * After the theme is read again: the scrollbar width follows the canvas width, and the list
     * row height and submenuOverlap come from the new layouts, as initSoftkeys and createInstance
     * set them.
     */
    public static final void resetLayout()
    {
        scrollBarWidth = MXit.largeScreen ? 15 : Math.min(Math.max(MXit.scale(MainCanvas.canvasWidth, 38), 4), 7);
        FormElementHeightLayout rowLayout = Colors.getLayout(2, 3);
        // The row box's inner height is at least one icon cell and one text line, plus padding.
        rowLayout.innerHeight = Math.max(rowHeight, measureTextSpan(rowLayout.font)) + rowLayout.padTop - rowLayout.padBottom;
        submenuOverlap = iconSlotWidth - Colors.getLayout(1, 2).padRight;
    }

    public static final void initSoftkeys(boolean named)
    {
        loadTheme(named);
        loadSplashImage();
        int snapshotIds[] =
        {
            0, 3, 4, 6, 7, 8
        };
        loadIcons(snapshotIds);
        // The triangle is as tall as the title font, made odd so it has a middle row. Example: 12
        // becomes 13, with width 13 / 2 + 1 = 7.
        int triangleHeight = measureFontHeight(titleFont);
        if(triangleHeight % 2 == 0)
        {
            triangleHeight++;
        }
        int triangleWidth = (triangleHeight >> 1) + 1;
        int pixels[] = new int[triangleWidth * triangleHeight];
        for(int k = 0; k < triangleWidth + 1; k++)
        {
            // The buffer is filled column by column with colour -1 through MXit.fillPixels.
            MXit.fillPixels(pixels, 0, triangleWidth, -1, k, k, k, triangleHeight - k - 1);
        }

        Image image = createImageFromArgb(pixels, triangleWidth, triangleHeight, true);
        // Frame 70 is the state frame that relayout gives popup rows opening submenus.
        new FrameSlot(image, image.getWidth(), image.getHeight(), false).relocate(70);
        FormElementHeightLayout rowLayout = Colors.getLayout(2, 3);
        rowLayout.innerHeight = Math.max(rowHeight, measureTextSpan(Colors.getLayout(2, 3).font)) + rowLayout.padTop - rowLayout.padBottom;
        // createInstance comes last because it relies on the icon metrics just loaded.
        createInstance();
    }

    /**
     * submenuOverlap depends on iconSlotWidth, so this must run after loadIcons.
     */
    public static void createInstance()
    {
        // A parentless style-0 screen of type 1. Other code reads its layouts.
        instance = new ListScreen(null, null, 0, 1);
        instance.relayout();
        submenuOverlap = iconSlotWidth - Colors.getLayout(1, 2).padRight;
    }

    public final String getTitle()
    {
        return title;
    }

    // Renders the text and scans its pixels for the requested edge or extent.
    private static int measureText(Font font, String text, int query)
    {
        // Empty text measures 0 without rendering.
        if(text.equals(""))
        {
            return 0;
        }
        int width = font.stringWidth(text);
        int height = font.getHeight();
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // White text on black makes any non-zero RGB a pixel of ink.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xffffff);
        graphics.setFont(font);
        graphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        switch(query)
        {
            // First row with ink: the ink top.
            case 0x10000:
                for(int row = 0; row < height; row++)
                {
                    for(int x = 0; x < width; x++)
                    {
                        if((pixels[(row * width) + x] & 0xffffff) != 0)
                        {
                            return row;
                        }
                    }
                }
                break;

            // One past the last row with ink. The scan never checks row 0, so a glyph whose only
            // ink lies in that row measures 0.
            case 0x20000:
            case 0x40000:
                for(int row = height - 1; row != 0; row--)
                {
                    for(int x = 0; x < width; x++)
                    {
                        if((pixels[(row * width) + x] & 0xffffff) != 0)
                        {
                            return row + 1;
                        }
                    }
                }
                break;

            // Ink width from the first to the last inked column, inclusive.
            case 0x80000:
                return measureText(font, text, 0x200000) - measureText(font, text, 0x100000) + 1;

            case 0x100000:
                for(int column = 0; column < width; column++)
                {
                    for(int y = 0; y < height; y++)
                    {
                        if((pixels[(y * width) + column] & 0xffffff) != 0)
                        {
                            return column;
                        }
                    }
                }
                break;

            case 0x200000:
                for(int column = width - 1; column != 0; column--)
                {
                    for(int y = 0; y < height; y++)
                    {
                        if((pixels[(y * width) + column] & 0xffffff) != 0)
                        {
                            return column;
                        }
                    }
                }
                break;

            // Ink height from top to bottom.
            case 0x400000:
                return measureText(font, text, 0x40000) - measureText(font, text, 0x10000);

            // Height of the letter "a" from its ink top to the baseline, where the baseline is
            // measured as the bottom of "a".
            case 0x800000:
                return measureBaseline(font) - measureText(font, "a", 0x10000);

            default:
                break;
        }
        return 0;
    }

    // Font measurements are cached by font size, style, height and query.
    private static int measureCached(Font font, int query)
    {
        // Key packs size, style, height shifted by 6 and the query. The query bits start at
        // 0x10000, so they stay clear of the height while it is below 1024.
        int hash = font.getSize() | font.getStyle() | (font.getHeight() << 6) | query;
        Integer valueInteger = (Integer) fontWidthCache.get(new Integer(hash));
        if(valueInteger == null)
        {
            // Baseline uses "a" and left bearing uses "A". All other queries use a mix of tall,
            // descending and narrow glyphs. A new value notifies MXit.cacheChanged.
            valueInteger = new Integer(measureText(font, query == 131072 ? "a" : query == 1048576 ? "A" : "M(gfl]}i", query));
            fontWidthCache.put(new Integer(hash), valueInteger);
            MXit.cacheChanged();
        }
        return valueInteger.intValue();
    }

    public static final int measureFontHeight(Font font)
    {
        return measureCached(font, 0x800000);
    }

    public static final int measureInkTop(Font font)
    {
        return measureCached(font, 0x10000);
    }

    public static final int measureBaseline(Font font)
    {
        return measureCached(font, 0x20000);
    }

    public static final int measureTextSpan(Font font)
    {
        return measureCached(font, 0x400000);
    }

    public static final int measureStringWidth(Font font, String text)
    {
        // Not cached, since the text varies. Each call renders the string.
        return measureText(font, text, 0x80000);
    }

    public static final int measureLeftBearing(Font font)
    {
        return measureCached(font, 0x100000);
    }

    public static final int measureStringLeftBearing(Font font, String text)
    {
        return measureText(font, text, 0x100000);
    }

    public static Image createImageFromArgb(int[] argb, int width, int height, boolean alpha)
    {
        // Alpha is dropped on devices flagged noAlpha.
        return Image.createRGBImage(argb, width, height, MXit.noAlpha ? false : alpha);
    }

    public static void fillTiled(Graphics g, int color, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
        if(MXit.fullColor)
        {
            // Full colour tiles a 20-row strip of the colour down the area. The cached image is
            // reused while its first pixel and width still match. With noAlpha the pixel array is
            // drawn directly.
            int stripHeight = 20;
            int[] argb = new int[stripHeight * width];
            for(int i = 0; i < argb.length; i++)
            {
                argb[i] = color;
            }
            int[] colorTest = new int[1];
            if(fillStrip != null)
            {
                fillStrip.getRGB(colorTest, 0, 1, 0, 0, 1, 1);
            }
            if(!MXit.noAlpha && (fillStrip == null || colorTest[0] != color || fillStrip.getWidth() != width))
            {
                fillStrip = createImageFromArgb(argb, width, stripHeight, true);
            }
            for(int iy = 0; iy < height; iy += stripHeight)
            {
                if(MXit.noAlpha)
                {
                    g.drawRGB(argb, 0, width, x, y + iy, width, stripHeight, true);
                }
                else
                {
                    g.drawImage(fillStrip, x, y + iy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else
        {
            // Without full colour, the area is hatched with diagonal lines every 2 px. Twice the
            // longer side covers the whole clip. Example: 30x10 gives 60.
            int extent = (width > height ? width : height) << 1;
            g.setColor(color & 0xffffff);
            for(int i = 0; i < extent; i += 2)
            {
                g.drawLine(x + i, y, x, y + i);
            }
        }
    }

    public static void drawGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, boolean focus, boolean vertical)
    {
        if(width == 0 || height == 0)
        {
            return;
        }
        // Channels are kept ×1000 as fixed point, so small steps add up without truncation.
        int startR = (startColor >> 16 & 0xff) * 1000;
        int startG = (startColor >> 8 & 0xff) * 1000;
        int startB = (startColor & 0xff) * 1000;
        int endR = (endColor >> 16 & 0xff) * 1000;
        int endG = (endColor >> 8 & 0xff) * 1000;
        int endB = (endColor & 0xff) * 1000;
        int diffR = 0;
        int diffG = 0;
        int diffB = 0;
        int length = vertical ? height : width;
        // The step divides by length - 1 so the last line reaches the end colour, within rounding.
        // Example: 0 to 255 over 6 lines steps 51 each.
        if(length > 1)
        {
            diffR = (endR - startR) / (length - 1);
            diffG = (endG - startG) / (length - 1);
            diffB = (endB - startB) / (length - 1);
        }
        for(int i = 0; i < length; i++)
        {
            // vertical draws horizontal lines stepping down. Otherwise vertical lines step right.
            if(vertical)
            {
                g.setColor(startR / 1000, startG / 1000, startB / 1000);
                g.drawLine(x, y + i, x + width - 1, y + i);
            } else
            {
                g.setColor(startR / 1000, startG / 1000, startB / 1000);
                g.drawLine(x + i, y, x + i, y + height - 1);
            }
            startR += diffR;
            startG += diffG;
            startB += diffB;
        }
    }

    private static Image createGradientImage(int width, int height, int startColor, int endColor, boolean focus, boolean vertical, int gradientIntensity)
    {
        int[] argb = new int[width * height];
        // Alpha uses an unsigned shift so colours with high alpha stay positive.
        int startA = (startColor >>> 24) * 1000;
        int startR = (startColor >> 16 & 0xff) * 1000;
        int startG = (startColor >> 8 & 0xff) * 1000;
        int startB = (startColor & 0xff) * 1000;
        int endA = (endColor >>> 24) * 1000;
        int endR = (endColor >> 16 & 0xff) * 1000;
        int endG = (endColor >> 8 & 0xff) * 1000;
        int endB = (endColor & 0xff) * 1000;
        int diffA = 0;
        int diffR = 0;
        int diffG = 0;
        int diffB = 0;
        if(vertical)
        {
            if(height > 1)
            {
                diffA = (endA - startA) / (height - 1);
                diffR = (endR - startR) / (height - 1);
                diffG = (endG - startG) / (height - 1);
                diffB = (endB - startB) / (height - 1);
            }
            for(int iy = 0; iy < height; iy++)
            {
                // Each row is filled one pixel further right, giving slanted ends. Example: width
                // 101 and height 5 fill row 0 at columns 0..95 and row 4 at columns 4..99.
                // Unfilled pixels stay 0, which is transparent.
                for(int ix = iy; ix < width - height + iy; ix++)
                {
                    argb[iy * width + ix] = (startA / 1000 << 24) + (startR / 1000 << 16) + (startG / 1000 << 8) + startB / 1000;
                }

                startA += diffA;
                startR += diffR;
                startG += diffG;
                startB += diffB;
            }

        } else
        {
            if(width > 1)
            {
                diffA = (endA - startA) / (width - 1);
                diffR = (endR - startR) / (width - 1);
                diffG = (endG - startG) / (width - 1);
                diffB = (endB - startB) / (width - 1);
            }
            for(int ix = 0; ix < width; ix++)
            {
                // Same slant for columns: each column starts one pixel lower.
                for(int iy = ix; iy < height - width + ix; iy++)
                {
                    argb[iy * width + ix] = (startA / 1000 << 24) + (startR / 1000 << 16) + (startG / 1000 << 8) + startB / 1000;
                }

                startA += diffA;
                startR += diffR;
                startG += diffG;
                startB += diffB;
            }

        }
        return createImageFromArgb(argb, width, height, true);
    }

    public static void drawBorder(Graphics g, int x, int y, int width, int height, int startColor, int endColor)
    {
        // Top and left edges use the start colour, bottom and right the end colour. The lines are
        // inclusive, so the box spans width + 1 by height + 1.
        g.setColor(startColor);
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y, x, y + height);
        g.setColor(endColor);
        g.drawLine(x, y + height, x + width, y + height);
        g.drawLine(x + width, y, x + width, y + height);
    }

    public void animate()
    {
        boolean changed = false;
        boolean headerChanged = false;
        if(mode != 1)
        {
            // Rows are stepped only while they lie within a canvas height of the first visible
            // row, allowing for header and softkey bar.
            int top = ((ItemNode)items.elementAt(firstVisible)).y - (getHeaderLayout().height + getSoftkeyBarLayout().height);
            for(int i = firstVisible; i < items.size(); i++)
            {
                ItemNode item = (ItemNode)items.elementAt(i);
                if(item.y - top > MainCanvas.canvasHeight)
                {
                    break;
                }
                changed |= item.advanceFrame();
            }

            if(mode == 2)
            {
                // Mode 2 also steps the header icons that countIcons lists.
                int iconCount = countIcons();
                for(int j = 0; j < iconCount; j++)
                {
                    headerChanged |= FrameSlot.get(iconBytes[j]).advance();
                }
            }
        } else
        {
            if(selectedIndex != lastSelectedIndex)
            {
                // When the selection moved, the old row's frames are reset so it stops
                // mid-animation in a clean state.
                ItemNode previous = (ItemNode)items.elementAt(lastSelectedIndex);
                FrameSlot.get(previous.icon).initFrames();
                FrameSlot.get(previous.state).initFrames();
                changed = true;
            }
            if(selectedIndex != -1)
            {
                lastSelectedIndex = selectedIndex;
                changed |= ((ItemNode)items.elementAt(selectedIndex)).advanceFrame();
            }
        }
        if(headerChanged)
        {
            // Header changes repaint with mode 9, the header bit plus a body bit. Row-only changes
            // request a lighter update.
            MainCanvas.requestRepaint(9);
        } else
        if(changed)
        {
            MainCanvas.requestUpdate();
        }
    }

    public static void showFileDialog(UiScreen parent, FileData fd)
    {
        String fileName = fd.fileName;
        // Long names are cut to 32 characters, keeping the extension. Example: a 40-character name
        // ending ".jpeg" keeps its first 27 characters plus ".jpeg".
        if(fileName.length() > 32)
        {
            String extension = "";
            if(fd.fileName.lastIndexOf('.') > 0)
            {
                extension = fd.fileName.substring(fd.fileName.lastIndexOf('.'));
            }
            fileName = fileName.substring(0, 32 - extension.length()) + extension;
        }
        UiScreen dialog = new UiScreen(new Form(MXit.getString(25)), parent, MainCanvas.instance, 49, 5);
        dialog.addItem(new TextField(MXit.getString(413), fileName, 32, MXit.textConstraints()));
        dialog.addItem(new TextField(MXit.getString(324), "", 256, MXit.textConstraints()));
        dialog.addItem(new StringItem(MXit.getString(379), Long.toString(fd.data.length) + MXit.getString(357)));
        dialog.addCommand(MenuCommand.shareCommand);
        // The file travels on the shared shareCommand, so a later dialog replaces it.
        MenuCommand.shareCommand.data = fd;
        MainCanvas.instance.showScreen(dialog);
    }

    public static void showChoiceForm(UiScreen dialog)
    {
        Form form = (Form) dialog.displayable;
        int dialogType = dialog.type;
        // Dialog types 97, 98 and 99 filter countries, regions or cities by the text in their
        // field 620, 621 or 622.
        String initText = dialog.getLabelledValue(dialogType == 97 ? 620 : dialogType == 98 ? 621 : 622);
        ChoiceGroup group = new ChoiceGroup(null, ChoiceGroup.POPUP);
        group.append(MXit.getString(70), null);
        group.setSelectedIndex(0, true);
        int itemCount = 0;
        String items[] = dialogType == 97 ? MainCanvas.instance.countries : dialogType == 98 ? MainCanvas.instance.regions : MainCanvas.instance.cities;
        for(int i = 0; i < items.length; i++)
        {
            // Entries are "code|name" and only the name is shown. A case-insensitive prefix match
            // adds the entry.
            String item = items[i].substring(items[i].indexOf("|") + 1);
            if(initText.length() <= item.length() && MXit.equalsIgnoreCase(item.substring(0, initText.length()), initText))
            {
                itemCount++;
                group.append(item, null);
            }
            // An exact match is selected. Its index is itemCount because it was appended just
            // before, after the default entry at 0.
            if(MXit.equalsIgnoreCase(initText, item))
            {
                group.setSelectedIndex(itemCount, true);
            }
        }

        // Everything after the text field is replaced by the new choice group and its hint.
        while(form.size() > 1)
        {
            form.delete(1);
        }
        form.append(group);
        form.append(MXit.getString(dialogType == 97 ? 1066 : dialogType == 98 ? 1067 : 1068));
    }

    public static void updateGauge(UiScreen dialog)
    {
        Gauge gauge = (Gauge)dialog.findItem(1);
        int progress = gauge.getValue();
        // The gauge is capped at the number of collected messages. The file name and main label
        // then show that count.
        int maxValue = Math.min(gauge.getValue(), ((Vector)dialog.owner).size());
        if(progress != maxValue)
        {
            gauge.setValue(maxValue);
            progress = maxValue;
        }
        dialog.setValue(MXit.getString(324), Integer.toString(progress) + MainCanvas.formatString(1003, MainCanvas.currentUser.displayName) + MXit.formatDate(new Date(System.currentTimeMillis()), 3, false));
        dialog.setMainLabel(MainCanvas.formatString(1004, Integer.toString(progress)));
    }

    private static void appendAlertChoice(UiScreen dialog, Contact contact)
    {
        ChoiceGroup choiceGroup = new ChoiceGroup(MXit.getString(296), ChoiceGroup.EXCLUSIVE);
        for(int i = 0; i < 3; i++)
        {
            choiceGroup.append(MXit.getString(groupLabelId(i)), null);
        }

        // Preselects the contact's alert group, or group 0 for a new entry.
        choiceGroup.setSelectedIndex(contact != null ? contact.alertGroup : 0, true);
        dialog.addItem(choiceGroup);
    }

    private static int groupLabelId(int group)
    {
        // Maps alert group 0, 1 and any other value to label ids 416, 417 and 418.
        switch(group)
        {
            case 0:
                return 416;

            case 1:
                return 417;

            default:
                return 418;
        }
    }

    private static void appendGroupChoice(UiScreen dialog, Contact contact)
    {
        // The group choice is added only when group contacts (type 0x8000) exist. Entry 0 is
        // string 230, and group j is entry j + 1.
        Vector groups = Contact.filterByType(0x8000);
        int count = groups.size();
        if(count > 0)
        {
            ChoiceGroup choicegroup = new ChoiceGroup(MXit.getString(273), ChoiceGroup.EXCLUSIVE);
            choicegroup.append(MXit.getString(230), null);
            choicegroup.setSelectedIndex(0, true);
            for(int j = 0; j < count; j++)
            {
                Contact group = (Contact)groups.elementAt(j);
                choicegroup.append(group.displayName, null);
                // The group whose name equals the contact's display name is preselected.
                if(contact != null && group.displayName.equals(contact.displayName))
                {
                    choicegroup.setSelectedIndex(j + 1, true);
                }
            }

            dialog.addItem(choicegroup);
        }
    }

    /**
     * The title is set several times, and the last one that applies wins. With kind 0 the dialog
     * owner must be a Contact.
     */
    private static void buildForm(UiScreen dialog, int typeIndex, int kind)
    {
        Contact contact = null;
        if(dialog.owner instanceof Contact)
        {
            contact = (Contact)dialog.owner;
        }
        dialog.clearItems();
        dialog.setTitle(Contact.networkName(typeIndex));
        if(kind == 2)
        {
            dialog.setTitle(MXit.getString(221));
        } else
        if(contact != null)
        {
            dialog.setTitle(contact.label);
        } else
        if(kind == 3)
        {
            dialog.setTitle(MXit.getString(630));
        }
        String nameLabel = Contact.fieldLabel(0, 9);
        String addressLabel = Contact.fieldLabel(typeIndex, 2);
        // Kinds 0 and 2 for a new entry or the self contact get one identity field: a name field
        // for kind 2, read-only text for fixed contacts, an editable name for the self contact, or
        // the address.
        if(kind != 1 && (contact == null || contact.isSelfType()) && kind != 3)
        {
            if(kind == 2)
            {
                dialog.addItem(new TextField(MXit.getString(231), null, 32, MXit.textConstraints()));
            } else
            if(contact.isFixed())
            {
                dialog.addItem(new StringItem(addressLabel, contact.displayName));
            } else
            if(contact.isSelfType())
            {
                dialog.addItem(new TextField(MXit.getString(232), contact.displayName, 32, MXit.textConstraints()));
            } else
            {
                dialog.addItem(new StringItem(addressLabel, contact.getDisplayAddress()));
            }
        } else
        {
            // Otherwise kind 0 shows the address unless fixed. Kinds 1 and 3 get an editable
            // address field, with a choice first for kind 1 on network 0.
            if(kind != 1 && kind != 3)
            {
                if(!contact.isFixed())
                {
                    dialog.addItem(new StringItem(contact.isService() ? MXit.getString(258) : addressLabel, contact.getDisplayAddress()));
                }
            } else
            {
                if(kind == 1 && typeIndex == 0)
                {
                    dialog.addItem(new ChoiceGroup(MXit.getString(97), ChoiceGroup.EXCLUSIVE, new String[] {
                        MXit.getString(136), MXit.getString(99)
                    }, null));
                }
                dialog.addItem(new TextField(addressLabel, null, Contact.fieldLength(typeIndex, 2), Contact.fieldConstraints(typeIndex, 2)));
            }
            // A name field is added except for services and kind 3. It is prefilled from the
            // contact's label only in kind 0.
            if((contact == null || !contact.isService()) && kind != 3)
            {
                dialog.addItem(new TextField(nameLabel, kind != 1 && kind != 3 ? MXit.truncate(contact.label, 48) : null, 48, MXit.textConstraints()));
            }
            if(kind == 1 && typeIndex == 0)
            {
                dialog.addItem(new TextField(MXit.getString(441), null, 100, MXit.textConstraints()));
            } else
            if(kind == 3)
            {
                // For kind 3 the text field's maximum is 118 less the length of string 633.
                dialog.addItem(new TextField(MXit.getString(441), null, 118 - MXit.getString(633).length(), MXit.textConstraints()));
            }
            // Only network indexes below 4 offer the group choice.
            if(typeIndex < 4 && (contact == null || !contact.isService()) && kind != 3)
            {
                appendGroupChoice(dialog, contact);
            }
        }
        if(kind != 3)
        {
            appendAlertChoice(dialog, contact);
        }
        dialog.addCommand(MenuCommand.okCommand);
    }

    public static void refreshSelectedEntry()
    {
        ListScreen listscreen = (ListScreen)MainCanvas.topScreen();
        ItemNode item = listscreen.getSelectedItem();
        // The selected row's value is the network index.
        int network = item.value;
        // All four network commands are removed first, so only the ones that match the network's
        // state are added back.
        listscreen.removeCommand(MenuCommand.acceptCommand);
        listscreen.removeCommand(MenuCommand.declineCommand);
        listscreen.removeCommand(MenuCommand.updateCommand);
        listscreen.removeCommand(MenuCommand.retryCommand);
        if(MXit.isNetworkEnabled(network))
        {
            listscreen.addCommand(MenuCommand.updateCommand);
            // An enabled network gets update plus accept or decline, chosen by its field
            // constraint 9. A disabled one gets retry and loses its check mark.
            listscreen.addCommand(Contact.fieldConstraints(network, 9) == 0 ? MenuCommand.acceptCommand : MenuCommand.declineCommand);
            item.setChecked(true);
        } else
        {
            listscreen.addCommand(MenuCommand.retryCommand);
            item.state = -1;
        }
        item.icon = Contact.iconFor(Contact.networkCode(network), Contact.networkState(network));
        MainCanvas.instance.refreshCommands(listscreen);
    }

    public static void showScreenById(int type)
    {
        showScreen(type, null);
    }

    public static void showScreen(int type, MenuCommand menucommand)
    {
        ChatScreen chatscreen = null;
        UiScreen dialog = null;
        ListScreen listscreen = null;
        // The optional command supplies the parent, the subtype and sometimes data for the screen
        // built.
        UiScreen parent = menucommand == null ? null : menucommand.parent;
        UiScreen topScreen = MainCanvas.topScreen();
        MainCanvas maincanvas = MainCanvas.instance;
        Contact currentuser = MainCanvas.currentUser;
        ListScreen mainscreen = MainCanvas.mainScreen;
        int previousScreenType = topScreen.type;
        short subType = menucommand == null ? 0 : menucommand.type;
        // The previous screen's selection is kept so a rebuilt screen of the same type can return
        // to it.
        int restoreIndex = topScreen instanceof ListScreen ? ((ListScreen)topScreen).getSelectedIndex() : 0;
        switch(type)
        {
            case 28:
            {
                listscreen = new ListScreen(parent, 500, 7, 42);
                // The emoticon picker is a grid (style 7) that animates only the selected cell.
                listscreen.mode = 1;
                listscreen.active = true;
                for(Enumeration enumeration = EmoticonSet.sets.elements(); enumeration.hasMoreElements();)
                {
                    EmoticonSet emoticonset = (EmoticonSet)enumeration.nextElement();
                    // Sets other than the built-in one (recordId 0) get a heading row with their
                    // name.
                    if(emoticonset.recordId != 0)
                    {
                        listscreen.addTextItem(emoticonset.name);
                    }
                    int counter = 0;
                    EmoticonFrame frames[] = emoticonset.frames;
                    for(int i = 0; i < frames.length; i++)
                    {
                        if(frames[i].frameAnimation == null)
                            continue; // a frame with no picture to show
                        ItemNode item = listscreen.addCommandOfType(null, (short)88);
                        item.data = frames[i];
                        int start = frames[i].frameAnimation.startIndex;
                        int extra;
                        // Frames inside the set's animation range take successive icon ids.
                        // Example: three frames starting at 10 with range end 20 get 10, 11 and
                        // 12. Frames outside the range keep their start.
                        if(emoticonset.animation != null && start <= emoticonset.animation.endIndex)
                        {
                            extra = counter;
                            counter++;
                        } else
                        {
                            extra = 0;
                        }
                        item.setIcon(start + extra);
                    }
                }
                break;
            }

            case 46:
            {
                Vector messages = Message.collect(50, currentuser);
                // With no messages to save, message 617 is shown instead of the dialog.
                if(messages.size() == 0)
                {
                    MainCanvas.showMessageById(617, menucommand.parent, false);
                    break;
                }
                dialog = new UiScreen(new Form(MXit.getString(322)), currentuser.getForm(), maincanvas, 46, 5);
                dialog.owner = messages;
                dialog.addItem(new TextField(MXit.getString(413), null, 32, MXit.textConstraints()));
                dialog.addItem(new TextField(MXit.getString(324), null, 256, MXit.textConstraints()));
                Gauge gauge = new Gauge(null, true, 50, 5);
                dialog.addGaugeLabel(null, gauge);
                dialog.addItem(gauge);
                dialog.addItem(new TextField(MXit.getString(325), null, 16, TextField.PASSWORD));
                dialog.owner = messages;
                // The default file name is the contact's display name, a timestamp and "mxm".
                dialog.setValue(MXit.getString(413), currentuser.displayName + MXit.timestamp() + "mxm");
                dialog.addCommand(MenuCommand.okCommand);
                updateGauge(dialog);
                break;
            }

            // Install (type 64) on the options of a sound file opens the alert tone cells for it.
            case 64:
            case 65:
            {
                listscreen = new ListScreen(null, 424, 0, 71);
                listscreen.clearCommands();
                listscreen.addCommand(MenuCommand.softLeftCommand);
                listscreen.addCommand(MenuCommand.okCommand);
                listscreen.addCommand(MenuCommand.cancelCommand);
                // the file of the options screen it was chosen on
                if(menucommand.data == null)
                {
                    menucommand.data = parent.owner;
                }
                listscreen.owner = menucommand.data;
                for(int groupIndex = 0; groupIndex < 3; groupIndex++)
                {
                    ItemNode header = listscreen.addActionItem(groupLabelId(groupIndex));
                    header.id = -1;
                    header.setExpanded(true);
                    for(int slot = 0; slot < 4; slot++)
                    {
                        ItemNode cell = listscreen.addGroupItem(MainCanvas.slotLabelId(slot), header);
                        // Cell id packs group and slot. Example: group 2, slot 3 gives 11.
                        cell.id = (groupIndex << 2) + slot;
                        cell.setChecked(false);
                    }
                }
                // Back returns to the grandparent, skipping the options screen.
                listscreen.parent = parent.parent;
                break;
            }

            case 70:
            {
                listscreen = new ListScreen(mainscreen, 358, 36);
                listscreen.addActionItem(1011);
                listscreen.parent = currentuser.getConversation();
                int fileFlags = ((FileData)menucommand.data).flags;
                // The file's flag bits 0x40, 4, 8 and 0x10 select the contact types offered, using
                // the same bit values.
                Vector contacts = Contact.filterByType(((fileFlags & 0x40) != 0 ? 64 : 0) | ((fileFlags & 4) != 0 ? 4 : 0)
                        | ((fileFlags & 8) != 0 ? 8 : 0) | ((fileFlags & 0x10) != 0 ? 16 : 0));
                Contact.sortVector(contacts);
                for(int i = 0; i < contacts.size(); i++)
                {
                    Contact contact = (Contact)contacts.elementAt(i);
                    ItemNode item = new ItemNode(contact.label, MenuCommand.okCommand);
                    item.data = contact;
                    MainCanvas.instance.bindItem(item, contact);
                    listscreen.addItem(item);
                }

                // With no matching contacts, a notice row is shown instead.
                if(contacts.size() == 0)
                {
                    listscreen.addActionItem(1012);
                }
                listscreen.relayout();
                MainCanvas.instance.showScreen(listscreen);
                break;
            }

            case 71:
            case 97:
            case 98:
            {
                FileData filedata = (FileData)menucommand.data;
                listscreen = new ListScreen(parent, 326, 0, 50);
                listscreen.addActionItem(1005);
                listscreen.owner = filedata;
                // Commands follow the file's flags: 0x401 for string 328 and 0x801 for 327, the
                // latter only when transfers are enabled.
                if((filedata.flags & 0x401) != 0)
                {
                    listscreen.addStringCommand(328, (short)44);
                }
                if(MXit.transferEnabled && (filedata.flags & 0x801) != 0)
                {
                    listscreen.addStringCommand(327, (short)45);
                }
                ItemNode installItem = listscreen.findItemByKey(434);
                // Only kind-4 files with flag bits 0x1001 offer install (type 64). For any other
                // kind the install row is removed if present.
                if(filedata.kind() == 4)
                {
                    if((filedata.flags & 0x1001) != 0 && installItem == null)
                    {
                        listscreen.addStringCommand(434, (short)64);
                    }
                    break;
                }
                listscreen.removeItem(installItem);
                break;
            }

            case 74:
            {
                listscreen = new ListScreen(parent, 396, 65);
                listscreen.addCommand(new MenuCommand(33, Command.ITEM, 3, (short)75));
                for(int i = 0; i < 10; i++)
                {
                    // Ten rows with labels 397..406 carry values 0..9.
                    listscreen.addStringCommand(i + 397, (short)73).value = i;
                }
                break;
            }

            case 91:
            case 92:
            {
                // Subtype 91 creates a new entry with a name field, OK, group and alert choices.
                // The other subtype shows the current user's label and offers invite instead.
                dialog = new UiScreen(new Form(MXit.getString(600)), 91 == subType ? mainscreen : parent, maincanvas, 74, 5);
                dialog.addItem(91 == subType ? new TextField(MXit.getString(602), null, 32, MXit.textConstraints()) : new StringItem(MXit.getString(602), currentuser.label));
                ChoiceGroup choicegroup = new ChoiceGroup(MXit.getString(604), ChoiceGroup.MULTIPLE);
                Vector contacts = Contact.filterByType(4);
                for(int i = 0; i < contacts.size(); i++)
                {
                    Contact contact;
                    // Only type-4 contacts that can join are listed. With none, the group's label
                    // becomes string 603.
                    if((contact = (Contact)contacts.elementAt(i)).canJoin())
                        choicegroup.append(contact.label, null);
                }

                if(choicegroup.size() == 0)
                    choicegroup.setLabel(MXit.getString(603));
                dialog.addItem(choicegroup);
                if(91 == subType)
                {
                    dialog.removeCommand(MenuCommand.inviteCommand);
                    dialog.addCommand(MenuCommand.okCommand);
                    appendGroupChoice(dialog, null);
                    appendAlertChoice(dialog, null);
                    break;
                }
                dialog.removeCommand(MenuCommand.okCommand);
                dialog.addCommand(MenuCommand.inviteCommand);
                break;
            }

            case 107:
            case 109:
            case 111:
            {
                listscreen = new ListScreen(parent, 52, 7, 81);
                listscreen.selectedIndex = 0;
                FrameSlot swatches = new FrameSlot(1);
                swatches.ensureAllocated();
                MenuCommand colorCommand = new MenuCommand(11, Command.ITEM, 5, subType == 109 ? (short)108 : subType == 111 ? (short)110 : (short)106);
                int colorIndex;
                // Indexes 0..47 are palette colours, 48 is the label and 49 is the default entry,
                // so colorIndex + 1 selects the default. data holds "#rrggbb" padded to six digits, e.g.
                // 0xff gives "#0000ff".
                for(colorIndex = 0; colorIndex < 48; colorIndex++)
                {
                    ItemNode item = listscreen.addCommandItem(null, colorCommand);
                    item.setIcon(swatches.startIndex + colorIndex);
                    item.height = swatches.height + 4;
                    item.value = FrameSlot.palette[colorIndex];
                    item.data = "#" + MXit.padLeft(Integer.toHexString(FrameSlot.palette[colorIndex]), 6, '0');
                    // For subtype 111, the current text colour's row is remembered.
                    // previousScreenType is set so the restore at the end selects it.
                    if(subType == 111 && MXit.textColor == item.value)
                    {
                        restoreIndex = colorIndex;
                        previousScreenType = listscreen.type;
                    }
                }

                listscreen.addActionItem(393);
                ItemNode defaultItem = listscreen.addCommandItem(null, colorCommand);
                defaultItem.setIcon(swatches.endIndex);
                defaultItem.height = swatches.height + 4;
                // The default entry's value is the shared body colour for subtype 107, or -1 for
                // 109 and 111.
                if(subType != 109 && subType != 111)
                {
                    defaultItem.value = ListScreen.instance.getBodyLayout().color;
                } else
                {
                    defaultItem.value = -1;
                    if(MXit.textColor == -1)
                    {
                        restoreIndex = colorIndex + 1;
                        previousScreenType = listscreen.type;
                    }
                }
                defaultItem.data = "";
                defaultItem.id = FrameSlot.palette.length;
                // The picker's row height is taken from the swatch height before the first
                // relayout.
                listscreen.lastRowHeight = defaultItem.height;
                listscreen.removeCommand(MenuCommand.backCommand);
                listscreen.addCommand(colorCommand);
                break;
            }

            case 132:
            {
                dialog = new UiScreen(new TextBox(MXit.getString(629), MXit.awayMessage, 100, TextField.ANY), mainscreen, maincanvas, 96, 5);
                dialog.addCommand(MenuCommand.okCommand);
                break;
            }

            case 139:
            {
                chatscreen = new ChatScreen(mainscreen, 210, 9, 19);
                chatscreen.addNotice(1018);
                break;
            }

            case 140:
            {
                chatscreen = new ChatScreen(mainscreen, 211, 9, 41);
                String yes = MXit.getString(343) + "\n";
                String no = MXit.getString(344) + "\n";
                String version = MXit.versionString();
                String labelStyle = '*' + MXit.toHexColor(getLayoutColor(8, null));
                String defaultColor = "#??????";
                String help = MXit.getString(1010);
                int separator = help.indexOf(":") + 1;
                byte suffixBytes[] = new byte[]
                    { 60, 59, 89, 91, 100, 90, 81, 97, 61, 73, 32, 69, 111, 87, 54 };
                String s7 = "-" + 615 + MXit.hiddenText(suffixBytes);
                chatscreen.addLine(labelStyle + MXit.getString(335) + '*' + defaultColor + version.substring(0, version.indexOf(MXit.platformName()) - 1) + s7);
                chatscreen.addLine(labelStyle + help.substring(0, separator) + '*');
                chatscreen.addLine(defaultColor + help.substring(separator + 1, help.length()));
                int sent;
                int received;
                if(DeviceInfo.connectionType == 1)
                {
                    // Traffic estimate: connection type 1 adds fixed overheads and 110 bytes per
                    // packet. Other types take 4/3 of the bytes plus 600. Example: 3000 bytes sent
                    // give 4600, shown as 4.
                    sent = DeviceInfo.bytesSent + 1700 + DeviceInfo.packetsSent * 110;
                    received = DeviceInfo.bytesReceived + 800 + DeviceInfo.packetsReceived * 110;
                } else
                {
                    sent = (DeviceInfo.bytesSent << 2) / 3 + 600;
                    received = (DeviceInfo.bytesReceived << 2) / 3 + 600;
                }
                int total = (sent + received) / 1000;
                int sentKb = sent / 1000;
                // Received is derived from the total, so the three figures always add up. Zero
                // shows as " < 1".
                int receivedKb = total - sentKb;
                String kb = MXit.getString(295);
                String indent = "    ";
                chatscreen.addLine(labelStyle + MXit.getString(290) + '*');
                chatscreen.addLine(indent + MXit.getString(292) + (sentKb == 0 ? " < 1" : "" + sentKb) + kb);
                chatscreen.addLine(indent + MXit.getString(293) + (receivedKb == 0 ? " < 1" : "" + receivedKb) + kb);
                chatscreen.addLine(indent + MXit.getString(294) + (total == 0 ? " < 1" : "" + total) + kb);
                chatscreen.addLine(labelStyle + MXit.getString(288) + '*' + defaultColor + Long.toString(MXit.storageUsed()) + kb);
                chatscreen.addLine(labelStyle + MXit.getString(289) + '*' + defaultColor + MXit.memoryUsed() / 1000 + kb);
                chatscreen.addLine(labelStyle + MXit.getString(240) + '*' + defaultColor + (MXit.securityLevel >= 2 ? yes : no));
                chatscreen.addLine(labelStyle + MXit.getString(137) + '*');
                chatscreen.addText(MXit.getString(336) + (DeviceInfo.connectionType == 1 ? MXit.getString(389) : MXit.getString(449)) + "\n" + MXit.getString(337) + (MXit.mediaEnabled ? yes : no) + MXit.getString(339) + (MXit.soundEnabled ? yes : no) + MXit.getString(340) + (MXit.transferEnabled ? yes : no) + MXit.getString(341) + yes + MXit.getString(39) + yes + MXit.getString(35) + ": " + (MXit.sharingEnabled ? yes : no) + MXit.getString(40) + (MXit.chatRoomsEnabled ? yes : no) + MXit.getString(41) + yes);
                // A busy canvas appends diagnostic lines.
                if(maincanvas.busy)
                {
                    chatscreen.addText("\nrc: " + 0 + "\nrs: " + DeviceInfo.reconnects + "\nka: " + DeviceInfo.keepAlivesSent + "\nskam: " + MXit.keepAliveSetting + "\nkam: " + DeviceInfo.keepAliveMode + "\nkali: " + DeviceInfo.keepAliveInterval + "\nkamc: " + MXit.keepAliveCount + "\ntc: " + MXit.trafficCount + "\nct: " + DeviceInfo.connectionType + "\nph: " + MXit.getProperty("microedition.platform", "") + "\nip: " + DeviceInfo.localAddress() + "\nci: " + MXit.cellId() + "\nim: " + MXit.deviceId() + "\ntz: " + Calendar.getInstance().getTimeZone().getID() + "\nro: " + TimeZone.getDefault().getRawOffset() + "\nst: " + MainCanvas.frameTime + "\nmt: " + System.currentTimeMillis() / 1000L + "\n--\nseq=" + MXit.sequence());
                }
                break;
            }

            case 141:
            {
                listscreen = new ListScreen(mainscreen, 624, 35);
                boolean firstLoad = categoryNames == null;
                // On first open, a loading row is painted before the blocking fetch. Field 5 of
                // the ';'-separated reply is split by ','.
                if(firstLoad)
                {
                    listscreen.addActionItem(447);
                    maincanvas.showScreen(listscreen);
                    maincanvas.serviceRepaints();
                    Object reply[] = maincanvas.fetchChannels(false, true, false, false, false);
                    try
                    {
                        categoryNames = MXit.split(MXit.split(new String((byte[])reply[1], "UTF-8"), ';')[5], ',');
                    }
                    catch(Exception _ex)
                    {
                        MainCanvas.showMessageById(1059, MainCanvas.topScreen(), false);
                        // On failure the categories stay null, so the next open fetches again.
                        categoryNames = null;
                        return;
                    }
                }
                listscreen.clearItems();
                listscreen.removeCommand(MenuCommand.backCommand);
                listscreen.addCommand(new MenuCommand(6, (short)81));
                for(int i = 0; i < categoryNames.length; i++)
                {
                    // Each row shows the name after '|' and carries the id before it as data.
                    ItemNode item = listscreen.addLabelItem(categoryNames[i].substring(categoryNames[i].indexOf('|') + 1));
                    item.data = categoryNames[i].substring(0, categoryNames[i].indexOf('|'));
                }

                // If the user left the screen during the first fetch, it is not shown.
                if(firstLoad && !MainCanvas.isTopScreenId(35))
                {
                    return;
                }
                break;
            }

            case 143:
            {
                dialog = new UiScreen(new Form(MXit.getString(421)), topScreen, maincanvas, 66, 5);
                // The gauge runs 0..10 in tenths of the volume. Example: volume 75 gives 7.
                Gauge gauge = new Gauge(null, true, 10, (MXit.silentMode ? MXit.silentVolume : MXit.volume) / 10);
                dialog.addGaugeLabel(MXit.getString(420) + " [" + (MXit.silentMode ? MXit.silentVolume : MXit.volume) + "]", gauge);
                dialog.addItem(gauge);
                dialog.addCommand(MenuCommand.okCommand);
                break;
            }

            case 144:
            {
                listscreen = new ListScreen(mainscreen, 411, 56);
                ItemNode themeGroup = listscreen.addActionItem(347);
                themeGroup.setExpanded(true);
                listscreen.addSubItem(393, themeGroup).value = -1;
                for(int i = 0; i < MXit.emoticonPacks.size(); i++)
                {
                    listscreen.addLabelItem(MXit.labelPart((String)MXit.emoticonPacks.elementAt(i), '|')).value = i;
                    listscreen.addCommand(MenuCommand.backCommand);
                }

                if(EmoticonSet.sets.size() > 1)
                {
                    listscreen.addTextItem(MXit.getString(619)).setExpanded(true);
                    for(int i = 1; i < EmoticonSet.sets.size(); i++)
                    {
                        EmoticonSet emoticonset = (EmoticonSet)EmoticonSet.sets.elementAt(i);
                        // Extra emoticon sets, those after entry 0, are listed as kind-9 rows with
                        // the set as data.
                        listscreen.addItem(new ItemNode(9, emoticonset.name)).data = emoticonset;
                    }
                }
                // Searches value from index 1, so MXit.emoticonPack must match an item's value (-1 or a
                // theme index), or current is null.
                ItemNode current = listscreen.findItemWithValue(MXit.emoticonPack, 1);
                listscreen.selectItem(current);
                current.setChecked(true);
                break;
            }

            case 145:
            {
                dialog = new UiScreen(new Form(null), mainscreen, maincanvas, 95, 5);
                buildForm(dialog, 0, 3);
                break;
            }

            case 146:
            {
                listscreen = new ListScreen(MXit.loggedIn ? mainscreen : maincanvas.loginForm, 386, 64);
                listscreen.addFormItem(284).setChecked(MXit.autoLogin);
                listscreen.addFormItem(285).setChecked(MXit.savePassword);
                listscreen.addActionItem(387);
                ItemNode connectionGroup = listscreen.addPlaceholder(205);
                connectionGroup.setExpanded(true);
                listscreen.addSubItem(388, connectionGroup).value = 0;
                listscreen.addSubItem(389, connectionGroup).value = 1;
                listscreen.addSubItem(390, connectionGroup).value = 2;
                listscreen.addSubItem(391, connectionGroup).value = 3;
                // MXit.connectionType must be 0..3 to find an item.
                // The search starts at 388: the four rows before it have value 0 too.
                listscreen.findItemWithValue(MXit.connectionType, 4).setChecked(true);
                break;
            }

            case 147:
            case 148:
            case 149:
            {
                // Types 147..149 map to dialog types 97..99, labels 620..622 and command types
                // 175..177.
                int offset = type - 147;
                dialog = new UiScreen(new Form(null), topScreen, maincanvas, offset + 97, 5);
                dialog.addItem(new TextField(MXit.getString(offset + 620), null, 50, TextField.NON_PREDICTIVE));
                dialog.clearCommands();
                dialog.addCommand(new MenuCommand(63, Command.OK, 3, (short)(offset + 175)));
                dialog.addCommand(MenuCommand.cancelCommand);
                showChoiceForm(dialog);
                break;
            }

            case 150:
            {
                listscreen = new ListScreen(mainscreen, 222, 31);
                Vector groups = Contact.filterByType(0x8000);
                // The first row (string 230) and one row per group all issue command type 25.
                listscreen.addStringCommand(230, (short)25);
                for(int i = 0; i < groups.size(); i++)
                    listscreen.addCommandOfType(((Contact)groups.elementAt(i)).displayName, (short)25);
                break;
            }

            case 151:
            {
                chatscreen = new ChatScreen(null, 202, 9, 17);
                chatscreen.addCommand(MenuCommand.doneCommand);
                chatscreen.addNotice(1002);
                break;
            }

            case 152:
            {
                chatscreen = new ChatScreen(parent, 201, 9, 6);
                chatscreen.addNotice(1001);
                chatscreen.setListener(maincanvas);
                chatscreen.addCommand(MenuCommand.okCommand);
                break;
            }

            case 154:
            {
                dialog = new UiScreen(new Form(MXit.getString(359)), parent, maincanvas, 55, 5);
                dialog.appendText(MXit.getString(1014));
                ChoiceGroup sel = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { MXit.getString(360) }, null);
                sel.setSelectedIndex(0, !MXit.termsAccepted);
                dialog.addItem(sel);
                // The terms checkbox is preselected when terms are not yet accepted. The follow-up
                // command type depends on whether the delete-file command opened it.
                dialog.addCommand(new MenuCommand(3, Command.OK, 3, menucommand == MenuCommand.deleteFileCommand ? (short)2 : (short)129));
                break;
            }

            case 155:
            {
                dialog = new UiScreen(new Form(MXit.getString(359)), menucommand.parent, maincanvas, 77, 5);
                dialog.appendText(MXit.getString(1050));
                ChoiceGroup sel = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { MXit.getString(360) }, null);
                sel.setSelectedIndex(0, false);
                dialog.addItem(sel);
                dialog.addCommand(MenuCommand.doneCommand);
                break;
            }

            case 156:
            {
                dialog = new UiScreen(new Form(null), mainscreen, maincanvas, 11, 5);
                buildForm(dialog, 0, 2);
                break;
            }

            case 157:
            case 159:
            {
                dialog = new UiScreen(new Form(null), mainscreen, maincanvas, 53, 5);
                Contact contact = menucommand.data instanceof Contact ? (Contact)menucommand.data : currentuser;
                dialog.owner = contact;
                buildForm(dialog, Contact.indexOfType(contact.type), 0);
                break;
            }

            case 158:
            {
                int network = ((ListScreen)topScreen).getSelectedItem().value;
                // A network from index 4 up that is not enabled opens its login dialog instead,
                // with an error naming it.
                if(network >= 4 && !MXit.isNetworkEnabled(network))
                {
                    showScreen(164, menucommand);
                    MainCanvas.showError(MainCanvas.formatString(1019, Contact.networkName(network)), null);
                    return;
                }
                dialog = new UiScreen(new Form(null), topScreen, maincanvas, 15, 5);
                buildForm(dialog, network, 1);
                // Type and owner are set after buildForm so the dialog knows which network it adds
                // to.
                dialog.type = 15;
                dialog.owner = new Integer(network);
                break;
            }

            case 162:
            {
                listscreen = new ListScreen(mainscreen, 143, 25);
                listscreen.removeCommand(MenuCommand.backCommand);
                for(int network = 4; network < 9; network++)
                {
                    String name = Contact.networkName(network);
                    // Networks whose code is 18 have their name cut before " (".
                    if(Contact.networkCode(network) == 18)
                    {
                        name = name.substring(0, name.indexOf("(") - 1);
                    }
                    ItemNode item = listscreen.addCommandOfType(name, (short)164);
                    item.value = network;
                    item.setIcon(Contact.iconFor(Contact.networkCode(network), Contact.RELATION_NONE));
                    if(MXit.isNetworkEnabled(network))
                    {
                        item.setChecked(true);
                    } else
                    {
                        item.clearState();
                    }
                }
                MainCanvas.instance.updateCommands(false, false);
                break;
            }

            case 163:
            {
                listscreen = new ListScreen(mainscreen, 253, 34);
                for(int network = 0; network < 9; network++)
                {
                    ItemNode item = listscreen.addCommandOfType(Contact.networkName(network), (short)158);
                    item.value = network;
                    // Networks 0..3 always show relation both. The others show their current
                    // state.
                    item.setIcon(Contact.iconFor(Contact.networkCode(network), network < 4 ? Contact.RELATION_BOTH : Contact.networkState(network)));
                }
                break;
            }

            case 164:
            {
                int network = ((ListScreen)topScreen).getSelectedItem().value;
                dialog = new UiScreen(new Form(MXit.getString(15) + " " + Contact.networkName(network)), menucommand.parent, maincanvas, 8, 5);
                dialog.addCommand(MenuCommand.okCommand);
                int userLength = Contact.fieldLength(network, 2);
                dialog.addItem(new TextField(Contact.fieldLabel(network, 2), MXit.truncate(MXit.networkUser(network), userLength), userLength, Contact.fieldConstraints(network, 2)));
                dialog.owner = new Integer(network);
                int passwordLength = Contact.fieldLength(network, 6);
                dialog.addItem(new TextField(Contact.fieldLabel(network, 6), MXit.truncate(MXit.networkPassword(network), passwordLength), passwordLength, Contact.fieldConstraints(network, 6)));
                break;
            }

            case 173:
            {
                CardDeck carddeck = new CardDeck(mainscreen, -1, 105);
                carddeck.tabbed = true;
                MainCanvas.settingsMenu = new ListScreen(mainscreen, 296, 26);
                carddeck.addCard(MainCanvas.settingsMenu, 33, true);
                ItemNode silentItem = MainCanvas.settingsMenu.addFormItem(303);
                silentItem.setChecked(MXit.silentMode);
                silentItem.target = carddeck;
                if(MXit.chatRoomsEnabled)
                {
                    MainCanvas.settingsMenu.addFormItem(44).setChecked(MXit.popupsEnabled);
                }
                MainCanvas.settingsMenu.addFormItem(43).setChecked(MXit.vibrateEnabled);
                if(MXit.hasVolume())
                {
                    ItemNode volumeItem = MainCanvas.settingsMenu.addCommandOfType(MXit.getString(421) + " [" + MXit.volume + "%]", (short)143);
                    volumeItem.id = 421;
                    volumeItem.target = carddeck;
                }
                // Slot screens are stored at group × 4 + slot, twelve in all.
                MainCanvas.screens = new ListScreen[12];
                for(int groupIndex = 0; groupIndex < 3; groupIndex++)
                {
                    ListScreen groupScreen = new ListScreen(mainscreen, groupLabelId(groupIndex), -1, groupIndex + 82);
                    carddeck.addCard(groupScreen, groupIndex + 30, false);
                    for(int slot = 0; slot < 4; slot++)
                    {
                        ListScreen slotScreen = new ListScreen(carddeck, MainCanvas.slotLabelId(slot), slot + 85);
                        groupScreen.addSubmenu(slotScreen);
                        slotScreen.owner = new int[] {
                            groupIndex, slot
                        };
                        if(MXit.chatRoomsEnabled)
                        {
                            slotScreen.addFormItem(308).setChecked(MXit.vibrationOn(groupIndex, slot));
                        }
                        ItemNode group = slotScreen.addActionItem(307);
                        group.setExpanded(true);
                        slotScreen.addSubItem(310, group).id = 0;
                        slotScreen.addSubItem(311, group).id = 1;
                        slotScreen.addSubItem(312, group).id = 2;
                        slotScreen.addSubItem(313, group).id = 3;
                        slotScreen.addSubItem(314, group).id = 4;
                        String tone = MXit.customToneName(groupIndex, slot);
                        // The custom tone row is enabled when transfers are allowed or a tone is
                        // already set.
                        ItemNode toneItem = slotScreen.addLabelItem(MXit.getString(419) + " [" + (tone.equals("") ? "" : tone) + "]");
                        toneItem.id = 5;
                        toneItem.setActive(MXit.transferEnabled || !tone.equals(""));
                        // The alert radio ids are 0..4, so alertTone must lie in that range.
                        slotScreen.toggleGroup(slotScreen.findItemByKey(MXit.alertTone(groupIndex, slot)));
                        slotScreen.relayout();
                        MainCanvas.screens[(groupIndex << 2) + slot] = slotScreen;
                    }
                    if(MXit.chatRoomsEnabled)
                    {
                        ItemNode alertItem = groupScreen.addFormItem(395);
                        alertItem.setChecked(MXit.alertSound(groupIndex));
                        alertItem.value = groupIndex;
                    }
                    ItemNode soundItem = groupScreen.addFormItem(42);
                    soundItem.setChecked(MXit.alertVibrate(groupIndex));
                    soundItem.value = groupIndex;
                    groupScreen.relayout();
                }

                MainCanvas.settingsMenu.relayout();
                carddeck.relayout();
                listscreen = carddeck;
                break;
            }

            case 174:
            {
                listscreen = new ListScreen(mainscreen, 278, 23);
                if(MXit.fontSelectable)
                {
                    ItemNode fontGroup = listscreen.addActionItem(279);
                    fontGroup.setExpanded(true);
                    listscreen.addSubItem(280, fontGroup).data = plainSmallFont;
                    listscreen.addSubItem(281, fontGroup).data = plainFont;
                    listscreen.addSubItem(282, fontGroup).data = largeFont;
                    // The size choice is preselected from the current font size: small gives 280,
                    // medium 281 and anything else 282.
                    listscreen.toggleGroup(listscreen.findItemByKey(MXit.fontSize == Font.SIZE_SMALL ? 280 : MXit.fontSize == Font.SIZE_MEDIUM ? 281 : 282));
                }
                ItemNode styleGroup = listscreen.addActionItem(392);
                styleGroup.setExpanded(true);
                listscreen.addSubItem(393, styleGroup);
                listscreen.addSubItem(394, styleGroup);
                listscreen.toggleGroup(listscreen.findItemByKey(MXit.inputMode == 0 ? 393 : 394));
                if(MXit.drawSoftkeys)
                {
                    listscreen.addActionItem(416).setExpanded(true);
                    listscreen.addFormItem(283).setChecked(MXit.threeSoftkeys);
                }
                listscreen.addActionItem(155).setExpanded(true);
                if(MXit.customTextEditor)
                {
                    listscreen.addFormItem(126).setChecked(MXit.customTextEditorActive);
                }
                listscreen.addFormItem(129).setChecked(MXit.keepHistory);
                if(MXit.hasCamera && MXit.cameraAllowed)
                {
                    listscreen.addFormItem(448).setChecked(MXit.cameraEnabled);
                }
                listscreen.addStringCommand(51, (short)111);
                listscreen.addActionItem(144).setExpanded(true);
                listscreen.addFormItem(83).setChecked(MXit.autoAccept);
                listscreen.addFormItem(84).setChecked(MXit.showStatus);
                listscreen.addFormItem(131).setChecked(MXit.showClock);
                listscreen.addActionItem(85).setExpanded(true);
                listscreen.addNamedItem(151);
                listscreen.addNamedItem(152);
                listscreen.addNamedItem(153);
                listscreen.toggleGroup(listscreen.findItemByKey(MXit.rowMode == 0 ? 151 : MXit.rowMode == 1 ? 152 : 153));
                break;
            }

            case 178:
            {
                Form form = new Form(null);
                form.append(new TextField(MXit.getString(80), MXit.truncate(MXit.profile.statusMessage, 256), 256, TextField.ANY));
                form.append(new Spacer(form.getWidth(), 10));
                String presets[];
                // Status presets are newline-separated and offered only when the first one is not
                // empty.
                if((presets = MXit.split(MXit.statusPresets, '\n')).length > 0 && !"".equals(presets[0]))
                {
                    form.append(new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, presets, null));
                }
                dialog = new UiScreen(form, topScreen, maincanvas, 100, 5);
                dialog.addCommand(MenuCommand.okCommand);
                break;
            }

            case 182:
            {
                listscreen = new ListScreen(mainscreen, 139, 102);
                // The first row carries the signup command and is drawn as the profile picture by
                // paint.
                listscreen.addCommandItem(null, MenuCommand.signupCommand);
                if(MXit.showAvatars)
                {
                    if(MXit.transferEnabled)
                    {
                        listscreen.addCommand(MenuCommand.signupCommand);
                    }
                    if(MXit.mediaEnabled)
                    {
                        listscreen.addCommand(MenuCommand.mediaCommand);
                    }
                }
                listscreen.removeCommand(MenuCommand.backCommand);
                break;
            }

            case 187:
            {
                dialog = new UiScreen(new Form(null), mainscreen, maincanvas, 104, 5);
                if(currentuser.description != null)
                {
                    dialog.addItem(new StringItem(MXit.getString(80) + ":", currentuser.description));
                    dialog.addItem(new Spacer(MainCanvas.canvasWidth, 2));
                }
                if(currentuser.realName != null)
                {
                    dialog.addItem(new StringItem(MXit.getString(96), currentuser.realName));
                    dialog.addItem(new Spacer(MainCanvas.canvasWidth, 2));
                }
                if(currentuser.birthday != null)
                {
                    dialog.addItem(new StringItem(MXit.getString(94), currentuser.birthday));
                    dialog.addItem(new Spacer(MainCanvas.canvasWidth, 2));
                }
                if(currentuser.region != null)
                {
                    dialog.addItem(new StringItem(MXit.getString(95), currentuser.region));
                    dialog.addItem(new Spacer(MainCanvas.canvasWidth, 2));
                }
                if(currentuser.language != null)
                {
                    dialog.addItem(new StringItem(MXit.getString(93), currentuser.language));
                    dialog.addItem(new Spacer(MainCanvas.canvasWidth, 2));
                }
                if(currentuser.gender != 2)
                {
                    dialog.addItem(new StringItem(MXit.getString(249), currentuser.gender == 0 ? MXit.getString(252) : MXit.getString(251)));
                    dialog.addItem(new Spacer(MainCanvas.canvasWidth, 2));
                }
                if(currentuser.joinDate != null && !currentuser.joinDate.equals(""))
                {
                    // Only the first four characters of the join date are shown.
                    dialog.addItem(new StringItem(MXit.getString(147), currentuser.joinDate.substring(0, 4)));
                    dialog.addItem(new Spacer(MainCanvas.canvasWidth, 2));
                }
                boolean hasDetails = dialog.getForm().size() > 0;
                if(hasDetails && MXit.showAvatars)
                {
                    Image image = currentuser.avatarImages[1];
                    if(image == null)
                    {
                        // While the avatar is still being fetched, a notice replaces the picture,
                        // and the "no details" text is skipped.
                        if(currentuser.avatarRequest != null)
                        {
                            dialog.appendText(MXit.getString(154));
                            break;
                        }
                        // no picture yet: show the default avatar
                        image = Image.createImage(96, 96);
                        FrameSlot.get(69).paintSprite(image.getGraphics(), 0, 0);
                    }
                    dialog.addItem(new ImageItem(null, image, ImageItem.LAYOUT_NEWLINE_AFTER, null));
                }
                if(!hasDetails)
                    dialog.appendText(MXit.getString(77) + "..");
                break;
            }

            default:
                break;
        }
        // Shows whichever screen was built, preferring chat, then list, then dialog.
        maincanvas.showScreen(chatscreen != null ? chatscreen : listscreen != null ? listscreen : dialog);
        // The old selection is restored only when the new list has the previous screen's type and
        // that selection was not row 0.
        if(restoreIndex != 0 && listscreen != null && previousScreenType == listscreen.type)
        {
            listscreen.selectIndex(restoreIndex);
        }
    }

    public void onHide() {}

    public void onKeyPressed(int keyCode) {}
}
