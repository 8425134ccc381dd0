import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

//canvas + user navigation: screens, key and pointer handling, command listeners...
public final class MainCanvas extends Canvas implements AppConstants, Runnable, ItemCommandListener, ItemStateListener 
{
  public static boolean initialized = false;
  public static MainCanvas instance;
  public static Display display;
  private static int lastScreenHeight;
  private static int lastScreenWidth;
  public static int canvasHeight;
  public static int canvasWidth;
  public boolean dirty;
  public static long timestamp;
  private byte[] buffer;
  private String statusText = "";
  private String subtitle = "";
  private String errorText;
  private String city;
  private String statusText2 = "";
  private String pendingText;
  public String[] labels;
  private boolean hasChoices;
  private boolean active2;
  private String currentText;
  public static Contact currentUser = new Contact();
  public static boolean exitRequested;
  public boolean active;
  public static int state = 1;
  private static boolean active3;
  private static Vector screenStack = new Vector();
  private Vector commandList = new Vector();
  private Vector queue = new Vector();
  public int menuDepth = 0;
  private String keyBuffer;
  Image splashImage;
  private int mode;
  private int duration;
  public int currentPage;
  public boolean finished;
  public Screen activeWidget;
  public ListScreen controller;
  private static ListScreen dialog;
  public static ListScreen mainScreen;
  public TabbedScreen cardDeck;
  private int[] cheatCode = { 53, 56, 53, 53, 54, 51, 51 };
  private int[] cheatCode2 = { 51, 54, 57, 56, 53 };
  private int cheatIndex;
  private int cheatIndex2;
  public boolean busy;
  private boolean cheatTwoUnlocked;
  private long lastActivityTime;
  public static Command leftCommand;
  public static Command centerCommand;
  public static Command rightCommand;
  public static int chatUnread;
  public static int cursorPosition;
  private boolean animating;
  private int keyRepeat;
  private static int maxRetries = 5;
  private int lastSelection = -1;
  public static int contactsDirty;
  public static int pendingPaintState;
  public static boolean painting;
  private boolean splashKeyPressed;
  private int[] anchorX = { 3, 3 };
  private int[] backgroundColors = { 0, 0 };
  public int splashIndex;
  private Image logoImage;
  private boolean clearOnResume;
  private boolean debugOverlay;

  
  public final void paint(Graphics g)
  {
    // A pending mode of 0 means none was requested, so the paint falls back to 27, the mode that
    // redraws every screen in the stack.
    if (pendingPaintState == 0) {
      pendingPaintState = 27;
    }
    // contactsDirty holds this pass's mode and pendingPaintState is cleared, so a request made
    // during this paint is kept for the next one.
    contactsDirty = pendingPaintState;
    pendingPaintState = 0;

    canvasWidth = getWidth();
    canvasHeight = getHeight();
    try
    {
      if (!active) //normal screen
      {
        switch (state)
        {
        case 1: 
          int logoX = 0;
          int logoY = 0;
          int anchor;
          // 3 is Graphics.HCENTER|VCENTER, so the logo is centred; 36 is BOTTOM|LEFT, so it sits
          // on the bottom edge. Other anchors draw at 0,0.
          if ((anchor = anchorX[splashIndex]) == 3) {
            logoX = canvasWidth >> 1;
            logoY = canvasHeight >> 1;
          } else if (anchor == 36) {
            logoY = canvasHeight - 1;
          }
          g.setColor(backgroundColors[splashIndex]);
          g.fillRect(0, 0, canvasWidth, canvasHeight);
          if (logoImage != null)
          {
            if (clearOnResume)
            {
              Random klop = new Random();
              // nextInt() can be negative, so each offset falls in -5..5 and the logo jitters
              // around its anchor.
              logoX += (klop.nextInt() % 6);
              logoY += (klop.nextInt() % 6);
            }
            g.drawImage(logoImage, logoX, logoY, anchorX[splashIndex]);
            // The text is drawn twice, black and then yellow one pixel lower and to the right,
            // giving a drop shadow.
            if (debugOverlay)
            {
              g.setColor(0);
              String eg = MXit.getText(121);
              g.drawString(eg, 0, 0, 20);
              g.setColor(0xFFFF00);
              g.drawString(eg, 1, 1, 20);
            }
          }
          break;
        case 3: 
          painting = true;
          if ((menuDepth != 0) && (isTopScreenId(20)))
          {
            refreshItems();
            updateCommands(true, true);
          }
          Screen lastScreen = topScreen();
          // Reacts once to a size change while shown: the new size is stored, a localized screen
          // is shown and the screens are reset. dirty stays true, so later size changes skip this
          // branch.
          if ((!dirty) && (isShown()) && //TODO OPTIMIZE THIS....
            (topScreen().kind != 5) && 
            ((lastScreenWidth != canvasWidth) || (lastScreenHeight != canvasHeight)))
          {
            lastScreenWidth = canvasWidth;
            lastScreenHeight = canvasHeight;
            showLocalized(616, lastScreen);
            dirty = true;
            MXit.resetScreens();
            return;
          }
          if (lastScreen instanceof ListScreen)
          {
            for (int kv = 0; kv < screenStack.size(); kv++) {
              Object entry;
              // In mode 27 every ListScreen in the stack is drawn, bottom first; in any other mode
              // only the top one is drawn.
              if (((contactsDirty == 27) || (kv >= screenStack.size() - 1)) && ((entry = screenStack.elementAt(kv)) instanceof ListScreen)) {
                ListScreen screen = (ListScreen) entry;
                // dim the screens below a dialog
                if (((contactsDirty == 32) || (contactsDirty != 16)) && (!screen.isSpecialMode()) && (Screen.isDialogType(screen.kind))) {
                  // 1342177280 is 0x50000000: an alpha byte set over the body background's RGB, so
                  // the screens below show through the tint.
                  ListScreen.fillTiled(g, 1342177280 + (ListScreen.instance.getBodyLayout().background & 0xFFFFFF), 0, 0, canvasWidth, canvasHeight);
                  contactsDirty = 27;
                }
                if (contactsDirty == 32)
                  contactsDirty = 27;
                g.setClip(0, 0, canvasWidth, canvasHeight);

                screen.draw(g, screen.screenX, screen.screenY);
              }
            }
          }
          break; 
        }
      }
      else //loading page
      {
        if (finished) {
          // Once finished, the counter steps by 100 on each paint and wraps at duration+100. With
          // duration 300 it runs 100, 200, 300, 0, 100 and so on.
          currentPage = ((currentPage += 100) % (duration + 100));
        }
        g.setColor(Theme.get(26));
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        // The percentage is capped at 100. For example, page 150 with duration 600 shows " 25%".
        String currentPageString = keyBuffer == null ? "" : keyBuffer + (finished ? "..." : new StringBuffer().append(" ").append(Math.min(100, currentPage * 100 / duration)).append("%").toString());
        g.setFont(Font.getFont(0));
        int n_margin = canvasWidth / 10;
        int contentWidth = canvasWidth - n_margin;
        int fontHeight = ListScreen.measureFontHeight(g.getFont());
        int padding = MXit.fitSize(canvasHeight, 30);
        int contentHeight;
        if (splashImage == null) {
          // With no image the box is 1.5 font heights plus four paddings. For example, font 16 and
          // padding 5 give 24 + 20 = 44.
          contentHeight = (fontHeight * 3 >> 1) + (padding << 2);
        } else {
          contentHeight = splashImage.getHeight() + padding * 3 + fontHeight;
        }

        // Subtraction binds tighter than >>, so this is (canvasWidth - contentWidth) / 2, which
        // centres the box.
        int startX = canvasWidth - contentWidth >> 1;
        int startY = canvasHeight - contentHeight >> 1;

        int textX = startX + (contentWidth >> 1);
        int lineY = startY + padding;

        int textColor = 0xFFFFFF;
        if (splashImage == null)
        {
          ListScreen.drawGradient(g, startX, startY, contentWidth, contentHeight >> 1, 8887744, 13423588, false, true);
          // The lower half is one pixel taller so an odd contentHeight leaves no gap between the
          // two mirrored gradients.
          ListScreen.drawGradient(g, startX, startY + (contentHeight >> 1), contentWidth, (contentHeight >> 1) + 1, 13423588, 8887744, false, true);
          textColor = 0;
          g.setColor(textColor);
          g.drawRect(startX, startY, contentWidth, contentHeight);

          // lineY is moved down only for the bar and restored afterwards, so the text below keeps
          // its position.
          lineY += padding + fontHeight;
          int barX = startX + n_margin;
          drawProgressBar(g, barX, lineY, canvasWidth - (barX << 1), fontHeight >> 1, currentPage, duration);
          lineY -= padding + fontHeight;
        } else {
          // the image is a strip of 5 animation frames
          int n_offsetX = splashImage.getWidth() / 5;
          int imgX = startX + (contentWidth - n_offsetX >> 1);
          // The clip shows one frame. The strip is shifted left by mode frames, so frame mode
          // lands inside the clip.
          g.setClip(imgX, lineY, n_offsetX, splashImage.getHeight());
          g.drawImage(splashImage, imgX - n_offsetX * mode, lineY, 20);
          // Each paint advances one frame, cycling 0..4.
          mode = ++mode % 5;
          lineY += splashImage.getHeight() + padding;

          g.setClip(0, 0, canvasWidth, canvasHeight);
        }
        int textY = lineY - ListScreen.measureMaxWidth(g.getFont());
        g.setColor(textColor);
        // Word wrap for text wider than the box. A trailing space is added so the loop also
        // flushes the last word. Each word keeps its leading space, and lines are centred with
        // anchor 17 (HCENTER|TOP).
        if (g.getFont().stringWidth(currentPageString) > canvasWidth - n_margin) {
          String wordBuffer = "";
          currentPageString = new StringBuffer().append(currentPageString).append(" ").toString();
          char[] chars = currentPageString.toCharArray();
          int lineWidth = 0; int wordWidth;
          int lastSpaceIndex = 0;

          for (int i = 0; i < currentPageString.length(); i++) {
            if (chars[i] != ' ')
              continue;
            if (lineWidth + (wordWidth = g.getFont().charsWidth(chars, lastSpaceIndex, i - lastSpaceIndex)) < canvasWidth - n_margin) {
              lineWidth += wordWidth;
              wordBuffer = new StringBuffer().append(wordBuffer).append(currentPageString.substring(lastSpaceIndex, i)).toString();
            } else {
              g.drawString(wordBuffer, textX, textY, 17);
              textY += g.getFont().getHeight();
              wordBuffer = currentPageString.substring(lastSpaceIndex, i);
              lineWidth = wordWidth;
            }
            lastSpaceIndex = i;
          }
          g.drawString(wordBuffer, textX, textY, 17);
        } else {
          g.drawString(currentPageString, textX, textY, 17);
        }
      }
    } catch (Throwable t) { /* empty block */ }
    painting = false;
  }
  

  /**
   * When the device reports no game action, digit keys stand in for directions. A code the
   * platform rejects maps to 0 (no action).
   */
  public final int getGameAction(int i)
  {
    int keyCode;
    try
    {
      keyCode = super.getGameAction(i);
    }
    catch (IllegalArgumentException e)
    {
      return 0;
    }
    if (keyCode == 0)
    {
      switch (i) 
      {
      // '2' UP, '6' RIGHT, '4' LEFT, '8' DOWN, while '5' and -5 map to FIRE.
      case 50: 
        return 1;
      case 54: 
        return 5;
      case 52: 
        return 2;
      case 56: 
        return 6;
      case 53: 
      case -5: 
        return 8;
      }
    }
    

    return keyCode;
  }
  /**
   * Any input restarts the idle time. A pending exit request is cancelled and the state goes back
   * to 1.
   */
  private void resetIdleTimer()
  {
    lastActivityTime = System.currentTimeMillis();
    Notifier.displayTime = 7000;
    if (exitRequested) {
      exitRequested = false;
      setNextState(1);
    }
  }
  
  public final void setNextState(int nextState)
  {
    Notifier.show(nextState, controller.getLabel(364));
    if ((nextState == 2) && (MXit.vibrateEnabled)) {
      display.flashBacklight(0);
    }
    MXit.nextState = nextState;
    requestRepaint(1);
  }
  
  /**
   * Drags count only inside the body of a ChatScreen of kind 3 or 9, or on the scroll bar of any
   * list. && binds tighter than ||, which splits the condition that way.
   */
  protected final void pointerDragged(int x, int y)
  {

    ListScreen curScreen;

    if ((curScreen = currentMenu()) != null)
    {
      Layout bodyLayout = curScreen.getBodyLayout();

      if (((curScreen instanceof ChatScreen)) && (((curScreen.kind == 3) || (curScreen.kind == 9)) && (bodyLayout.y < y) && (y < bodyLayout.y + bodyLayout.height)) || ((curScreen.hasScrollBar) && (bodyLayout.x + bodyLayout.width - ListScreen.scrollBarWidth < x) && (x < bodyLayout.x + bodyLayout.width)))
      {

        // lastSelection is not updated while dragging, so the direction is taken from the press
        // point, with a 5-pixel dead zone. The chosen '2' or '8' key code is stored with a full
        // repeat count.
        if (y < lastSelection - 5)
        {

          cursorPosition = 50;
          keyRepeat = maxRetries;

        }
        else if (y > lastSelection + 5)
        {

          cursorPosition = 56;
          keyRepeat = maxRetries;

        }

      }

    }

  }
  
  /**
   * Ends any drag-driven scrolling and clears the press point.
   */
  protected final void pointerReleased(int x, int y)
  {
    lastSelection = -1;
    keyRepeat = 0;
    cursorPosition = 0;
  }
  
  protected final void pointerPressed(int x, int y) {
    keyRepeat = (cursorPosition = 0);
    lastSelection = y;
    if (state == 3) {
      resetIdleTimer();
      topScreen().onPointerPressed(x, y);
      lastSelection = y;
    }
    else if (state == 1) {
      splashKeyPressed = true;
    }
  }
  
  private void navigateBack(ListScreen screen)
  {
    if ((currentUser.hasOpenChat()) && (isScreenOpen((Screen)currentUser.getChatScreen()))) {
      updateMenu(currentUser.getChatScreen());
    } else {
      screen.execute(Command.OPEN);
    }
  }
  
  /**
   * Returns true only when a page was turned, which is the only case that needs a repaint here.
   */
  private boolean processMenuAction(ListScreen screen)
  {
    if (screen.hasPages()) {
      screen.previousPage();
      return true;
    }
    if ((screen == mainScreen) && (!currentUser.isHidden()) && (currentUser.status != -2)) {
      updateMenu(mainScreen);
    } else {
      screen.execute(Command.BACK);
    }
    return false;
  }
  
  /**
   * Returns 1000 for the left soft key, 1001 for the right one and 0 for anything else. When
   * invertDown is set, a key named "DOWN" is never treated as a soft key.
   */
  public static int mapSoftKey(int keyCode)
  {
    String keyName = "";
    try {
      keyName = instance.getKeyName(keyCode);
      if ((MXit.invertDown) && ("DOWN".equals(keyName))) {
        return 0;
      }
    } catch (Exception localException) { }
    if ((keyCode != -6) && (keyCode != -21) && (keyCode != -202)) {
      if ((keyCode == -7) || (keyCode == -22) || (keyCode == -203)) {
        return 1001;
      }
    } else {
      return 1000;
    }
    try
    {
      int softIndex;
      // Fallback by key name: "SOFT1" gives 1000, and "SOFT2" or "SOFT4" gives 1001. "1" is tested
      // first, so a name with both digits maps to 1000. If getKeyName failed, the name stays ""
      // and the result is 0.
      if ((softIndex = keyName.indexOf("SOFT")) == -1) {
        return 0;
      }
      if (keyName.indexOf("1", softIndex) != -1) {
        return 1000;
      }
      if (keyName.indexOf("2", softIndex) != -1) {
        return 1001;
      }
      if (keyName.indexOf("4", softIndex) == -1) {
        return 0;
      }
      return 1001;
    }
    catch (IllegalArgumentException localIllegalArgumentException) {
    }
    return 0;
  }
  
  public final void keyPressed(int keyCode) {
    // The repeat counter restarts only when a different key is pressed.
    if (cursorPosition != keyCode) {
      keyRepeat = 0;cursorPosition = keyCode;
    }
    resetIdleTimer();
    Screen lastScreen;
    // Key sequences are not tracked while an InputScreen is on top, so typed text cannot complete
    // them. A miss resets the index to 0.
    if (!((lastScreen = topScreen()) instanceof InputScreen))
    {
      if (!busy) {
        if (cheatCode[cheatIndex] == cursorPosition) {
          cheatIndex += 1;
        } else {
          cheatIndex = 0;
        }
        // busy stays set, so this sequence is tracked only until its first completion.
        if (cheatIndex >= cheatCode.length)
        {
          busy = true;
          if (isTopScreenId(41)) {
            ListScreen.showScreenById(41);
          }
          
        }
      }
      
      if (!cheatTwoUnlocked) {
        if (cheatCode2[cheatIndex2] == cursorPosition) {
          cheatIndex2 += 1;
        } else {
          this.cheatIndex2 = 0;
        }
        if (cheatIndex2 >= cheatCode2.length)
        {
          cheatTwoUnlocked = true;
          
          MXit.lastInput = "";
          
          MXit.setStatus(0, false);
          MXit.setPrompt("");
          MXit.setSource("");
          MXit.saveSettings();
        }
      }
    }
    // While the loading page is up, keys are dropped in every state except the splash.
    if ((active) && (state != 1)) {
      keyRepeat = 0;cursorPosition = 0;
      return;
    }
    boolean needsRepaint;
    switch (state)
    {
    case 1: 
      // The splash tries the raw code first and then its game action. A key neither attempt
      // handles marks the splash as pressed.
      if (!handleSplashKey(keyCode)) {
        try {
          int gameAction = super.getGameAction(keyCode);
          
          if (gameAction != 0) {
            keyCode = gameAction;
          }
        }
        catch (Exception localException) { }
        if (!handleSplashKey(keyCode)) {
          splashKeyPressed = true;
        }
        
        return;
      }
      
      break;
    case 3: 
      needsRepaint = true;
      boolean needsCommandUpdate = false;

      ListScreen screen;

      if ((lastScreen instanceof ListScreen)) {
        if ((screen = (ListScreen)lastScreen) == activeWidget) {
          screen.handleKey(keyCode);
          return;
        }

        updateCurrentUser();
        // A '#' press with shortcuts enabled sets animating, so the next key is read as a shortcut
        // and then shortcut mode ends.
        if (animating) {
          switch (keyCode) {
          case 35: 
            MXit.toggleMode();
            if (lastScreen.id == 105) {
              ListScreen.showScreenById(173);
            }
            break;
          case 48: 
            // Cycles the display mode through 0, 1, 2.
            MXit.displayMode = (++MXit.displayMode % 3);
            setPendingFlags(4);
            break;
          case 49: 
            MXit.hideOffline = (!MXit.hideOffline);
            if (lastScreen.id == 29) {
              mainScreen.execute(Command.REFRESH);
            }
            setPendingFlags(4);
            break;
          case 50: 
            showScreen(controller);
            break;
          case 51: 
            if (MXit.inputShortcutEnabled) {
              setupInputScreen(false);
              if (isTopScreenId(23))
                ListScreen.showScreenById(174);
            }
            break;
          case 52: 
            if (MXit.chatShortcutEnabled) {
              reopenChat();
            }
            break;
          case 55: 
            ListScreen.showScreenById(132);
            break;
          case 54: 
            MXit.showClock = (!MXit.showClock);
            updateClock();
            if (isTopScreenId(23)) {
              ListScreen.showScreenById(174);
            }
            break;
          case 56: 
            if ((MXit.extrasEnabled) && (lastScreen.id != 48)) {
              lastScreen.execute(Command.EXTRAS);
            }
            break;
          case 57: 
            if ((MXit.searchEnabled) && (lastScreen.id != 37)) {
              lastScreen.execute(Command.SEARCH);
            }
            break;
          // Falls through to default: the flag is toggled, animating is cleared, and '*' goes on
          // into the normal handling below.
          case 42: 
            if (MXit.flagToggleAllowed) {
              MXit.setFlag(!MXit.flag);
            }
          default: 
            animating = false;
          }
          if (animating) {
            animating = false;
            MXit.updateIndicator();
            requestRepaint(27);
            return;
          }
        }
        
        // Soft keys are tested before the digit keys, so a device soft key that shares a digit
        // code acts as a soft key.
        if ((MXit.customSoftKeys) && (mapSoftKey(keyCode) == 1000)) {
          needsRepaint = false;
          screen.execute(leftCommand);
        } else if ((MXit.customSoftKeys) && (mapSoftKey(keyCode) == 1001)) {
          needsRepaint = false;
          screen.execute(centerCommand);
        } else if (keyCode == 51) {
          screen.pageUp();
          needsCommandUpdate = true;
        } else if ((keyCode == 52) && (cardDeck == screen)) {
          needsRepaint = processMenuAction(screen);
        } else if ((keyCode == 54) && (cardDeck == screen)) {
          needsRepaint = false;
          navigateBack(screen);
        } else if (keyCode == 57) {
          screen.pageDown();
          needsCommandUpdate = true;
        } else if ((keyCode == 49) || (keyCode == 55)) {
          int hkeyGoBack = keyCode;
          
          boolean moved;
          if ((chatUnread > 0) && (isScreenOpen(mainScreen))) {
            int prevRow = mainScreen.getSelectedIndex();
            // jump to the next unread entry, stopping after one full round
            do
            {
              if (hkeyGoBack == 49) {
                mainScreen.moveUp();
              } else {
                mainScreen.moveDown();
              }
            } while ((mainScreen.getSelectedItem().type != 14) && (mainScreen.getSelectedIndex() != prevRow));
            moved = true;
          } else if ((chatUnread <= 0) || (!isTopScreenId(80))) {
            moved = false;
          } else {
            cardDeck.switchTab(hkeyGoBack == 49);
            moved = true;
          }
          needsRepaint = moved;
          needsCommandUpdate = moved;
        } else {
          if ((keyCode == 35) && (MXit.shortcutsEnabled)) {
            animating = true;
            return;
          }
          
          // abs() accepts both 8 and -8 as backspace.
          if ((Math.abs(keyCode) == 8) && (currentMenu().kind == 3))
          {

            executeCommand(Command.BACKSPACE);
            return;
          }
          
          // Digit keys reaching here pass through the override above, so 2/4/6/8/5 act as
          // directions.
          switch (getGameAction(keyCode))
          {
          case 1: 
            screen.moveUp();
            needsCommandUpdate = true;
            break;
          case 6: 
            screen.moveDown();
            needsCommandUpdate = true;
            break;
          case 5: 
            if (screen.isEditing()) {
              screen.handleKey(keyCode);
              needsRepaint = false;
            }
            else {
              if (screen.hasPages()) {
                screen.nextPage();
                needsRepaint = true;
              } else {
                navigateBack(screen);
                needsRepaint = false;
              }
              needsCommandUpdate = needsRepaint;
            }
            break;
          case 2: 
            if (screen.isEditing()) {
              screen.handleKey(keyCode);
              needsRepaint = false;
            }
            else {
              needsCommandUpdate = needsRepaint = processMenuAction(screen);
            }
            
            break;
          case 8: 
            if ((MXit.middleCommandEnabled) && (rightCommand != null)) {
              screen.execute(rightCommand);
            } else {
              screen.select();
            }
            
            needsRepaint = false;
            break;
          default: 
            needsRepaint = false;
          }
        }
        
        updateCurrentUser();
        if (needsCommandUpdate) {
          updateCommands(false, true);
        }
        if (needsRepaint) {
          // Popup kinds repaint with mode 16, which skips the dim layer.
          requestRepaint(ListScreen.isPopupType(topScreen().kind) ? 16 : 8);
        }
      }
      break;
    default: 
      return;
    }
  }
  
  /**
   * On list 20, selecting a different contact makes it the current user and clears its unread
   * mark.
   */
  public final void updateCurrentUser() {
    if (isTopScreenId(20)) { ListItem item;
      if ((item = mainScreen.getSelectedItem()) != null) { Contact contact;
        if (currentUser != (contact = (Contact)item.data)) {
          currentUser = contact;
          contact.setUnread(false);
        }
      }
    } else if (topScreen() == cardDeck) {
      currentUser = ((ChatScreen) cardDeck.getCurrentTab()).contact;
    }
  }
  
  private void reopenChat() {
    cardDeck.closeTab(cardDeck.getCurrentTab());
    if (cardDeck.tabs.size() == 0) {
      showScreen(mainScreen);
    } else {
      showScreen(cardDeck);
    }
  }
  
  /**
   * Rebuilds the commands for the top list by screen id. Ids without a case return before
   * updateScreen.
   */
  public final void updateCommands(boolean refreshItems, boolean apply) { Screen lastScreen;
    if ((lastScreen = topScreen()) instanceof ListScreen) { ListScreen screen;
      ListItem item = (screen = (ListScreen)lastScreen).getSelectedItem();
      
      switch (screen.id) {
      case 20: 
        // Slot 0 toggles between favourite and unfavourite. Slot 1 holds the middle command, which
        // reflects the selection.
        mainScreen.commands.setElementAt(Contact.isSpecialRelation(currentUser.relation) ? Command.UNFAVOURITE : Command.FAVOURITE, 0);
        
        if (MXit.middleCommandEnabled) {
          Command middle = ((item == null) || (!item.isSelectable())) ? Command.NO_SELECTION : (item.hasFlag(8) ? Command.OPEN_FLAGGED : Command.OPEN_CHAT);

          mainScreen.commands.setElementAt(middle, 1);
        }
        
        break;
      case 25: 
        ListScreen.refreshMenu();
        break;
      case 48: 
        Services.refreshView();
        break;
      case 42: 
        Product product = (Product)item.data;
        screen.setTitle2(new StringBuffer().append(product.name).append(" ").append(product.price).toString());
        
        requestRepaint(1);
        break;
      case 56: 
        screen.addCommand(Command.OPEN);
        
        if (item.groupIndex != -1) {
          screen.addCommand(Command.MOVE_TO_GROUP);
          screen.addCommand(Command.REMOVE_FROM_GROUP);
        } else {
          screen.removeCommand(Command.MOVE_TO_GROUP);
          screen.removeCommand(Command.REMOVE_FROM_GROUP);
        }
        
        if ((item.data instanceof GroupHeader)) {
          screen.removeCommand(Command.OPEN);
        }
        break;
      case 102: 
        screen.removeCommand(Command.SWITCH_ACCOUNT);
        if ((MXit.extrasEnabled) && (MXit.multiAccountEnabled)) {
          screen.addCommand(Command.ADD_ACCOUNT);
        }
        if (MXit.accounts.entries[1] != null) {
          screen.addCommand(Command.SWITCH_ACCOUNT);
        }
        break;
      case 85: 
      case 86: 
      case 87: 
      case 88: 
        if (screen.getSelectedItem().state == 5) {
          screen.addCommand(Command.RETRY);
        } else {
          screen.removeCommand(Command.RETRY);
        }
        break;
      default: 
        return;
      }
      
      if (apply) {
        updateScreen(screen, refreshItems);
      }
    }
  }
  
  public final void keyReleased(int i) {
    // Only the first release ever seen updates the indicator.
    if (!MXit.keyReleaseSeen) {
      MXit.keyReleaseSeen = true;
      MXit.updateIndicator();
    }
    cursorPosition = (keyRepeat = 0);
    if (i != 0) {
      topScreen().onKeyReleased();
    }
  }
}
