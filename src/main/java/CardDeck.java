import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The deck of card mode: it holds ListScreens (the open conversations, or the pages of the
 * settings) as cards and shows one of them, the current card. Keys reach the current card. Over
 * the header the deck draws a strip with a tab per card; ListScreen.onPointerPressed selects a card by a
 * tap on its tab. The strip shows when the deck is tabbed or holds more than one card.
 */
public class CardDeck extends ListScreen
{
    public boolean tabbed;
    public boolean locked;
    public Vector cards = new Vector();
    // the names (ChatScreen.getName) of the conversations with unread messages
    public Vector unreadNames = new Vector();
    public int currentIndex;
    public int firstTab;
    public int tabX;
    public int tabWidth;

    // the tab label of each card, null for the card's title
    private Vector labels = new Vector();

    public CardDeck(UiScreen parent, int titleId, int type)
    {
        super(parent, titleId == -1 ? null : MXit.getString(titleId), 0, type);
    }

    public ListScreen currentCard()
    {
        if(currentIndex < 0 || currentIndex >= cards.size())
        {
            return null;
        }
        return (ListScreen)cards.elementAt(currentIndex);
    }

    /**
     * Adds the card unless the deck holds it (labelId -1: the card's title is its tab label) and
     * makes it the current card when select is set.
     */
    public void addCard(ListScreen card, int labelId, boolean select)
    {
        if(!cards.contains(card))
        {
            cards.addElement(card);
            labels.addElement(labelId == -1 ? null : MXit.getString(labelId));
            if(tabbed || MXit.useCardStack)
            {
                card.pagedOwner = this;
            }
        }
        if(select)
        {
            selectCard(cards.indexOf(card));
        } else
        {
            layoutTabs();
        }
    }

    public void selectCard(int index)
    {
        if(index < 0 || index >= cards.size())
        {
            return;
        }
        currentIndex = index;
        ListScreen card = currentCard();
        if(card instanceof ChatScreen)
        {
            unreadNames.removeElement(((ChatScreen)card).getName());
        }
        card.relayout();
        card.onShow();
        layoutTabs();
        if(MainCanvas.topScreen() == this)
        {
            MainCanvas.instance.updateCurrentUser();
            MainCanvas.instance.refreshCommands(this);
        }
    }

    /**
     * The previous card (back) or the next one, round the deck.
     */
    public void switchTab(boolean back)
    {
        int n = cards.size();
        if(n > 0)
        {
            selectCard((currentIndex + (back ? n - 1 : 1)) % n);
        }
    }

    /**
     * Takes the card out of the deck; the card after it, or else the one before, becomes current.
     */
    public void closeTab(ListScreen card)
    {
        int index = cards.indexOf(card);
        if(index == -1)
        {
            return;
        }
        cards.removeElementAt(index);
        labels.removeElementAt(index);
        if(card.pagedOwner == this)
        {
            card.pagedOwner = null;
        }
        if(card instanceof ChatScreen)
        {
            unreadNames.removeElement(((ChatScreen)card).getName());
        }
        if(currentIndex > index || currentIndex >= cards.size())
        {
            currentIndex = Math.max(0, currentIndex - 1);
        }
        layoutTabs();
    }

    /**
     * The index of the card after index from (back: before it), or -1.
     */
    public int findIndex(ListScreen card, int from, boolean back)
    {
        return back ? cards.lastIndexOf(card, Math.min(from, cards.size()) - 1) : cards.indexOf(card, from + 1);
    }

    /**
     * The number of tabs the strip shows from firstTab.
     */
    public int visibleTabs()
    {
        int n = cards.size() - firstTab;
        if(tabWidth > 0)
        {
            n = Math.min(n, (MainCanvas.canvasWidth - tabX) / (tabWidth + 1));
        }
        return Math.max(0, n);
    }

    private boolean showsTabs()
    {
        return tabbed || cards.size() > 1;
    }

    /**
     * Tabs at least 60 pixels wide across the header of the current card, scrolled so that the
     * current tab is among them.
     */
    private void layoutTabs()
    {
        int n = cards.size();
        int shown = Math.max(1, Math.min(n, MainCanvas.canvasWidth / 60));
        tabX = 0;
        tabWidth = (MainCanvas.canvasWidth - (shown - 1)) / shown;
        if(currentIndex < firstTab)
        {
            firstTab = currentIndex;
        }
        if(currentIndex >= firstTab + shown)
        {
            firstTab = currentIndex - shown + 1;
        }
        firstTab = Math.max(0, Math.min(firstTab, n - shown));
        ListScreen card = currentCard();
        FormElementHeightLayout header = card != null ? card.getHeaderLayout() : getHeaderLayout();
        FormElementHeightLayout strip = Colors.getLayout(1, 7);
        strip.width = MainCanvas.canvasWidth;
        strip.height = header.height;
        strip.setX(0);
        strip.setY(header.y);
        strip.apply(1, true);
    }

    /**
     * A card's body is the body below the header, whose place the tab strip takes.
     */
    public FormElementHeightLayout adjust(FormElementHeightLayout body)
    {
        return body;
    }

    public synchronized void relayout()
    {
        layout(true);
        ListScreen card = currentCard();
        if(card != null)
        {
            card.relayout();
        }
        layoutTabs();
    }

    public void refresh()
    {
        relayout();
        if(MainCanvas.topScreen() == this)
        {
            MainCanvas.requestRelayout();
        }
    }

    public void paint(Graphics g, int x, int y)
    {
        ListScreen card = currentCard();
        if(card == null)
        {
            paintContent(g);
            return;
        }
        card.paint(g, card.screenX, card.screenY);
        if(showsTabs() && (MainCanvas.paintMode & 0x1) == 1)
        {
            g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
            paintTabs(g);
        }
    }

    /**
     * The current tab is drawn light, a conversation with unread messages in the highlight
     * colour.
     */
    private void paintTabs(Graphics g)
    {
        FormElementHeightLayout strip = Colors.getLayout(1, 7);
        strip.paint(g);
        Font font = strip.font;
        g.setFont(font);
        int textY = strip.innerY + strip.textBaseline();
        int x = tabX;
        for(int i = firstTab; i - firstTab < visibleTabs(); i++)
        {
            ListScreen card = (ListScreen)cards.elementAt(i);
            String label = (String)labels.elementAt(i);
            if(label == null)
            {
                label = card.getTitle() == null ? "" : card.getTitle();
            }
            if(i == currentIndex)
            {
                g.setColor(Colors.getColor(0));
                g.fillRect(x, strip.y, tabWidth, strip.height);
                g.setColor(strip.color);
            } else
            if(card instanceof ChatScreen && unreadNames.contains(((ChatScreen)card).getName()))
            {
                g.setColor(Colors.getColor(1));
            } else
            {
                g.setColor(getLayoutColor(8, strip));
            }
            g.drawString(MXit.fitText(label, font, tabWidth - 4), x + 2, textY, Graphics.TOP | Graphics.LEFT);
            g.setColor(strip.borderColor);
            g.drawLine(x + tabWidth, strip.y, x + tabWidth, strip.y + strip.height - 1);
            x += tabWidth + 1;
        }
    }

    public void onShow()
    {
        ListScreen card = currentCard();
        if(card != null)
        {
            card.onShow();
        }
    }

    public ItemNode getSelectedItem()
    {
        ListScreen card = currentCard();
        return card != null ? card.getSelectedItem() : null;
    }

    public void activateSelected()
    {
        ListScreen card = currentCard();
        if(card != null)
        {
            card.activateSelected();
        }
    }

    public void moveUp()
    {
        ListScreen card = currentCard();
        if(card != null)
        {
            card.moveUp();
        }
    }

    public void moveDown()
    {
        ListScreen card = currentCard();
        if(card != null)
        {
            card.moveDown();
        }
    }

    public void pageBackward()
    {
        ListScreen card = currentCard();
        if(card != null)
        {
            card.pageBackward();
        }
    }

    public void pageForward()
    {
        ListScreen card = currentCard();
        if(card != null)
        {
            card.pageForward();
        }
    }
}
