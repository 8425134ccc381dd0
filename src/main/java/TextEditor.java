import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextEditor extends ChatScreen implements ImageListener {

   private final static String[] caseModes = { "Abc", "ABC", "abc", "123" };

   // five characters per digit key, cycled by repeated presses
   private static char[] keyMap = {
     ' ', '0', '*', '/', '_', '.', ',', '?', '!', '1',
     'a', 'b', 'c', '2', ':', 'd', 'e', 'f', '3',
     ')', 'g', 'h', 'i', '4', '{', 'j', 'k', 'l', '5',
     '}', 'm', 'n', 'o', '6', '-', 'p', 'q', 'r', 's', '7',
     't', 'u', 'v', '8', ';', 'w', 'x', 'y', 'z', '9'
   };
   
   private boolean useStarKey, useHashKey;
   private static short[][] labelMetrics = new short[caseModes.length][2];
   private int maxLength;
   public int visibleLines;

   private static int boxLines = 1;
   private boolean cursorBlink;
   private long lastBlinkTime;
   private StringBuffer text = new StringBuffer(""); // text buffer to edit
   private Message textModel = new Message(MainCanvas.currentUser, "");
   private Vector wordList = new Vector();
   private int cursorLine, cursorColumn;
   private int cursorPos = text.length();
   private int inputMode = 0; // 0=Abc, 1=ABC, 2=abc, 3=123 (numeric)
   private long keyPressTime = -1L;     // last key press time
   private int lastKey = -1;            // last key pressed
   private int tapIndex = -1;
   private boolean needsRepaint;

   // throttle input
   private boolean inputReady = true;
   private long eventTime;
   private FormElementHeightLayout modeLayout;
   public FormElementHeightLayout inputArea;

   public TextEditor(int style) {
      super(null, null, 8, 7);
      lines.removeAllElements();
      visibleLines = Math.min(MainCanvas.canvasHeight / 61, 4);

      // platform specific key layouts
      if (MXit.starKeyPhone) useStarKey = true;
      else if (MXit.hashKeyPhone || MXit.hashKeyPhoneAlt) {
         useHashKey = true;
         keyMap[7] = '!';
         keyMap[8] = '?';
      }
      if (useHashKey || useStarKey) keyMap[0] = '+';
      
      textModel.flags |= 0x200;
   } // TextEditor(int)


   public final void paint(Graphics g, int x, int y) {
      // draw input mode box
      if ((MainCanvas.paintMode & 1) == 1) {
         modeLayout.paint(g);
         // draw input mode label
         modeLayout.drawText(g, caseModes[inputMode],
                              modeLayout.labelX -
                              labelMetrics[inputMode][0],
                              modeLayout.labelY + 1);
      }

      super.paint(g, x, y);
   } // paint(Graphics, int, int)


   public final void paintCursor(Graphics g, int x, int y) {
      if ((cursorBlink && keyPressTime == -1L) || needsRepaint) {
         // draw cursor
         g.setColor(inputArea.color);
         g.drawLine(x, y, x, y + lineHeight);
         needsRepaint = false;
      } else if (keyPressTime > 0L &&
                 (keyPressTime + 700L) < System.currentTimeMillis()) {
         // draw cursor
         g.setColor(inputArea.color);
         g.drawLine(x, y, x, y + lineHeight);
         resetPendingKey();
      }
   } // paintCursor(Graphics, int, int)


   public final void handleKey(int key) {
      if (MXit.touchMode && MXit.fullScreen && MXit.proMode) {   // edit in-place
         handleKeyEvent(key);
         MainCanvas.requestUpdate();
         return;
      } else if (MXit.drawSoftkeys &&  // handle backspace (c-key)
                 ((MainCanvas.mapSoftKey(key) == 1001 &&
                 MainCanvas.centerCommand == MenuCommand.ignoreCommand)) ||
                 java.lang.Math.abs(key) == 8) {
         backspace();
         MainCanvas.requestUpdate();
         return;
      }

      switch (java.lang.Math.abs(key)) {
      case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3:
      case Canvas.KEY_NUM4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
      case Canvas.KEY_NUM0: case Canvas.KEY_STAR: case Canvas.KEY_POUND:
         handleDigitKey(key);
         return;
      default:
         int action = MainCanvas.instance.getGameAction(key);
         switch (action) {
         case Canvas.LEFT:
            moveCursor(-1);
            break;
         case Canvas.RIGHT:
            moveCursor(1);
            break;
         case Canvas.UP:
            pageBackward();
            break;
         case Canvas.DOWN:
            pageForward();
            break;
         default:
            MainCanvas.heldKey = 0;
            return;
         }
         needsRepaint = true;
         lastKey = action;
         MainCanvas.requestUpdate();
      }
   } // handleKey(int)


   public final void handleDigitKey(int key) {
      if ((!MXit.touchMode || !MXit.fullScreen) && keyPressTime != -1L &&
          System.currentTimeMillis() > keyPressTime + 500L) {
         // key held down: replace the pending character
         switch (java.lang.Math.abs(key)) {
         case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3:
         case Canvas.KEY_NUM4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
         case Canvas.KEY_NUM0:
            deleteChar();
            // insert the raw digit
            text.insert(cursorPos++, key - Canvas.KEY_NUM0);
            refreshLayout();
            resetPendingKey();
            MainCanvas.heldKey = 0;
            needsRepaint = true;
            MainCanvas.requestUpdate();
            break;
         case Canvas.KEY_STAR:
            if (useStarKey) {
               deleteChar();
               showSymbolPicker();
            }
            break;
         case Canvas.KEY_POUND:
            if (useHashKey) {
               deleteChar();
               showSymbolPicker();
            }
            break;
         }
      }
   } // handleDigitKey(int)


   private void handleKeyEvent(int key) {
      if (key == 32) {
         insertSpace(' ', cursorPos);
         return;
      } else if ((key >= 33 &&
                  key <= 126) || key == 0xA3) {
         tapIndex = 0;
         if (text.length() < maxLength) insertChar(0, (char)key);
         lastKey = key;
         return;
      }

      switch (key) {
      case Canvas.KEY_NUM2:
         pageBackward();
         return;
      case Canvas.KEY_NUM8:
         pageForward();
         return;
      case Canvas.KEY_NUM4:
         if (text.length() == 0) handleCommand(MenuCommand.backCommand);
         else moveCursor(-1);
         return;
      case Canvas.KEY_NUM6:
         moveCursor(1);
         return;
      case -50:
         cycleInputMode();
         keyPressTime = eventTime;
         lastKey = 0;
         return;
      case 10:
         handleCommand(MenuCommand.nextCommand);
         return;
      case 8:
      case -8:
         backspace();
         return;
      default:
         int gameAction = MainCanvas.instance.getGameAction(key);
         switch (gameAction) {
         case Canvas.LEFT:
            if (text.length() == 0) handleCommand(MenuCommand.backCommand);
            else moveCursor(-1);
            break;
         case Canvas.RIGHT:
            moveCursor(1);
            break;
         case Canvas.UP:
            pageBackward();
            break;
         case Canvas.DOWN:
            pageForward();
            break;
         case Canvas.FIRE:
            handleCommand(MenuCommand.nextCommand);
            return;
         }
      }
   } // handleKeyEvent(int)


   public final void keyPressed(int key) {
      if (inputReady || !MXit.inputLocked ||
          (MXit.touchMode && MXit.fullScreen)) {
         eventTime = System.currentTimeMillis();

         if (MXit.drawSoftkeys &&  // left soft-key press
             MainCanvas.mapSoftKey(key) == 1000) {
            handleCommand(MainCanvas.leftCommand);
            return;
         } else if (MXit.drawSoftkeys && // handle backspace (c-key)
                    (MainCanvas.mapSoftKey(key) == 1001)){
            if (MainCanvas.centerCommand != MenuCommand.ignoreCommand) {
               handleCommand(MainCanvas.centerCommand);
               return;
            }
            backspace();
         } else if (MXit.touchMode && MXit.fullScreen && MXit.proMode) {
            handleKeyEvent(key);
         } else {
            switch (java.lang.Math.abs(key)) {
            case 8:
               backspace();
               break;
            case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
            case Canvas.KEY_NUM0:
               if (key == lastKey && eventTime < keyPressTime + 700L &&
                   inputMode != 3) {
                  // insert mapped char by cycling
                  tapIndex = ++tapIndex %  5;
                  deleteChar();
                  insertChar(key, '\0');
               } else {
                  // insert first mapped char
                  tapIndex = 0;
                  if (text.length() < maxLength) insertChar(key, '\0');
               }
               lastKey = key;
               break;
            case Canvas.KEY_POUND:
               if (useHashKey) insertSpace(' ', cursorPos);
               else cycleInputMode();
               keyPressTime = eventTime;
               lastKey = 0;
               break;
            case 9:
            case Canvas.KEY_STAR:
               if (useHashKey) cycleInputMode();
               else if (useStarKey) insertSpace(' ', cursorPos);
               else showSymbolPicker();
               keyPressTime = eventTime;
               lastKey = 0;
               break;
            case 10:
            case 11:
            case 12:
               break;
            default:
               int gameAction = MainCanvas.instance.getGameAction(key);
               switch (gameAction) {
               case Canvas.LEFT:
                  if (text.length() == 0) {
                     handleCommand(MenuCommand.backCommand);
                     return;
                  } else moveCursor(-1);
                  break;
               case Canvas.RIGHT:
                  if(eventTime < keyPressTime + 700L) {
                     // accept the pending character
                     tapIndex = 0;
                     lastKey = key;
                  } else moveCursor(1);
                  break;
               case Canvas.UP:
                  pageBackward();
                  break;
               case Canvas.DOWN:
                  pageForward();
                  break;
               case Canvas.FIRE:
                  handleCommand(MenuCommand.nextCommand);
                  return;
               default: return;
               }
               lastKey = gameAction;
            }
         }

         needsRepaint = true;
         MainCanvas.requestUpdate();
      }
   } // keyPressed(int)


   private void moveCursor(int direction) {
      if ((direction == 1 && cursorPos == text.length()) ||
          // empty text
          text.length() == 0) {
         visibleLine = firstLine = cursorColumn = cursorPos = cursorLine = 0;
         return;
      }

      // work out new cursor position
      int targetPos = (direction == -1 && cursorPos == 0)
         ? text.length() : cursorPos + direction;
      
      int curPos = 0, curColumn = 0, curLine = 0;
      boolean found = false, advanceLine = false;

      for(curLine = 0 ; curLine < lineCount(); curLine++) {
         char[][] cLine = (char[][])lines.elementAt(curLine);
         curColumn = 0;
         for(int j = 0; j < cLine.length && !found; j++) {
            char[] segment;
            char cType;
            if((cType = (segment = cLine[j])[0]) == '\u0002') {
               for(int k = 2; k < segment.length; k++) {
                  if(curPos == targetPos) {
                     if(cursorColumn == 1 && direction == -1) { // first char
                        curColumn = 0;
                        curLine = cursorLine;
                     }

                     if(cursorColumn == 0 && direction == -1 && cursorPos >0) {
                        // wrap to previous lines end of line
                        targetPos++;
                        curPos = curColumn = targetPos;
                     }
                     found = true;
                     break;
                  }
                  curPos++;
                  curColumn++;
                  if(curPos == targetPos) {
                     if(cursorColumn == 1 && direction == -1) { // first char
                        curColumn = 0;
                        curLine = cursorLine;
                     }

                     if(cursorColumn == 0 && direction == -1 && cursorPos >0) {
                        // wrap to previous lines end of line
                        targetPos++;
                        curPos = curColumn = targetPos;
                     }

                     found = true;
                     break;
                  }
               }

            } else {
               if(cType == '\u000f') {
                  // check if target is on wrap around char
                  if(targetPos < 2 && direction == -1) {
                     targetPos = text.length();
                  }
                  curPos += 2;
                  curColumn += 2;

                  // increment to next position if not forwards
                  // wrapping necessary
                  if(direction != 0 && curPos > targetPos) {
                     targetPos = targetPos + (2 * direction);
                  }

                  if(curPos == targetPos) {
                     // step past the two-char code
                     targetPos = targetPos + (2 * direction);
                     if((direction > 0) && (j + 1 == cLine.length)) {
                        advanceLine = true;
                     }
                  }

               } else if(cType == '\t') {

                  if(curPos + 1 == text.length()  && direction == 1) {
                     direction = -1; // wrap to start for last char
                     targetPos = 0;
                  } else if(curPos + 1 == text.length() && direction == 0) {
                     // cursor on last char, step back onto it
                     direction = -1;
                     targetPos = curPos;
                     curPos--;
                  } else {
                     curPos +=1; // skip over 1 char code
                     curColumn +=1;
                  }

                  if(curPos == targetPos) {
                     targetPos = targetPos + (direction * 1);
                     if((direction > 0) && (j + 1 == cLine.length)) {
                        advanceLine = true;
                     }
                  }

               } else if(cType == '\u0003' || cType == '\u0001') {
                  if(curPos + 7 == text.length() && direction == 1) { 
                     direction = -1; // wrap to start
                     targetPos = 0;
                  } else if(curPos + 7 == text.length() && direction == 0) {
                     // cursor on last code, step back onto it
                     direction = -1;
                     targetPos = curPos;
                     curPos--;
                  } else {
                     curPos += 7;
                     curColumn +=7;
                  }

                  if((curPos > targetPos) && direction == 1) {
                     targetPos = targetPos + 7;
                  }
                  if(curPos == targetPos) {
                     targetPos += (direction * 7);
                  }
               } else if(cType == '\n') {
                  String link = MXit.decodeChars(segment);
                  curPos += link.length();
                  curColumn += link.length();
                  // increment to next position if not forwards
                  // wrapping necessary
                  if(direction != 0 && curPos > targetPos) {
                     targetPos = targetPos + ((link.length() * direction) 
                                              - direction);
                     
                  }
               }

               if(direction == -1) {
                  if(targetPos <= curPos) {
                     curPos = targetPos;
                     curColumn = targetPos;
                     found = true;
                     break;
                  }
               } else if(direction == 1 && targetPos == curPos) {
                  curPos = targetPos;
                  curColumn = targetPos;
                  found = true;
                  break;
               }
            }
         }

         if(curPos + 1 == targetPos &&
            curLine == cursorLine && direction > 0) {
            curLine+=1;
            curColumn = 0;
            found = true;
            if(advanceLine) {
               curPos++;
               curColumn++;
            }
         }

         advanceLine = false;

         // found where we need to move to
         if(found) break;
      }

      if(found) {
         cursorPos = curPos;
         cursorLine = curLine;
      } else {
         cursorPos = targetPos;
         cursorLine = curLine - 1;
      }

      cursorColumn = curColumn;

      // scroll down
      while(cursorLine - firstLine >= visibleLines) firstLine++;
      // scroll up
      while(cursorLine < firstLine) { firstLine--; }
      visibleLine = firstLine;
   } // moveCursor(int)


   final void backspace() {
      deleteChar();
      refreshLayout();
      resetPendingKey();
      needsRepaint = true;
   } // backspace()


   private void refreshLayout() {
      // reformat text
      wordList.removeAllElements(); // free up words from last layout
      textModel.text = text.toString();
      ChatScreen.parseWords(textModel.text, textModel, wordList);
      lines = wrapWords(wordList, inputArea.x - sideMargin, lineHeight);

      // lines sometimes have only control codes
      if(lineCount() == 0 && text.length() > 1) text.delete(0, text.length());

      moveCursor(0);

      // swap back to main command if necessary
      Vector commandList;
      if (!MXit.hideCommands &&
          (commandList = MainCanvas.instance.inputScreen.commands).size() > 0) {
         if (text.length() == 0 &&
             commandList.elementAt(0) == MenuCommand.ignoreCommand) {
            commandList.removeElementAt(0);
            commandList.removeElement(MenuCommand.backCommand);
            commandList.insertElementAt(MenuCommand.backCommand, 0);
            MainCanvas.instance.refreshCommands(this);   // tell MainCanvas
         } else if (text.length() > 0 &&
                    commandList.elementAt(0) != MenuCommand.ignoreCommand) {
            commandList.removeElementAt(0);
            commandList.insertElementAt(MenuCommand.ignoreCommand, 0);
            commandList.addElement(MenuCommand.backCommand);
            MainCanvas.instance.refreshCommands(this);   // tell MainCanvas
         }
      }

      // expand cursor area if necessary
      int count;
      if ((count = lineCount()) > boxLines) {
         if(count >= visibleLines) {
            boxLines = visibleLines;
         } else {
            boxLines = boxLines + 1;
         }
         updateCursorLayout(true);
      } else if (count < boxLines && count != 0) {// shrink cursor area
         boxLines = lineCount();
         updateCursorLayout(true);
         MainCanvas.requestUpdate();
      }

      hideScroll = boxLines > 1 ? 0 : 1;
   } // refreshLayout()


   public final void showSymbolPicker() {
      MainCanvas.heldKey = 0;
      inputReady = true;
      resetPendingKey();

      // create the symbol menu
      ListScreen menu = new ListScreen(MainCanvas.instance.inputScreen,
                                       128, 7, 76);
      menu.clearItems();

      // add symbol icons to layout
      for (int i = 0; i < 41; i++)
         menu.addStringCommand(i + 700, (short)101);

      // shift to secondary screen
      MainCanvas.instance.showScreen(menu);
   } // showSymbolPicker()


   // cycle through input modes
   private void cycleInputMode() {
      MainCanvas.heldKey = 0;
      inputMode = ++inputMode % 4;
         
      // no numeric mode in full-screen on touch devices
      if (MXit.touchMode && MXit.fullScreen && MXit.proMode && inputMode == 3)
         inputMode = 0;
            
      resetPendingKey();
      MainCanvas.requestRefresh();
   } // cycleInputMode()


   // attempt to remove the character before the cursor
   private void deleteChar() {
      if (text.length() > 0 && cursorPos > 0) text.deleteCharAt(--cursorPos);
   } // deleteChar()


   // reset intermediate variables for multi-key processing
   private void resetPendingKey() {
      tapIndex = -1;
      keyPressTime = -1L;
   } // resetPendingKey()


   // insert a character in location specified by the cursor
   private void insertChar(int digit, char fixedChar) {
      boolean digitKey = fixedChar == '\0';

      // subtract the 0 ascii value if inserting a digit
      if (digitKey) digit -= Canvas.KEY_NUM0;

      keyPressTime = eventTime;
      String left = cursorPos > 1 ? text.toString().substring(
         cursorPos - 2, cursorPos) : null;

      if (inputMode == 1 ||
          (inputMode == 0 &&
           // auto-shift keyboard mode
           ((cursorPos > 1 && (left.equals(". ") || left.equals("? ") ||
                               left.equals("! "))) ||
                               // only whitespace before cursor, or empty text
            (cursorPos > 0 &&
             text.toString().substring(0, cursorPos).trim().equals("")) ||
            text.length() == 0))) {
         // insert upper case char
         char upper = digitKey ? Character.toUpperCase(keyMap[digit *5+tapIndex])
         : Character.toUpperCase(fixedChar);
         text.insert(cursorPos++, upper);
      } else if (inputMode == 2 || inputMode == 0) {
         // insert single char for each button press
         if (digitKey) fixedChar = keyMap[digit * 5 + tapIndex];
         text.insert(cursorPos++, fixedChar);
      } else {   // 123 mode
         text.insert(cursorPos++, digit);
      }

      refreshLayout();
   } // insertChar(int, char)


   // return a copy of the current text string
   public final String getText() {
      return text.toString();
   } // getText()


   // set the text of the edit box
   public final void setText(String s) {
      if (s == null) s = "";
      if (s.length() == 0) inputMode = 0;   // Abc
      text = new StringBuffer(s);
      cursorPos = text.length();
      refreshLayout();
   } // setText(String)


   // return the current cursor position
   public final int getCursorPos() {
      return cursorPos;
   } // getCursorPos()


   public final int getCursorColumn() {
      return cursorColumn;
   } // getCursorColumn()


   public final int getCursorLine() {
      return cursorLine;
   } // getCursorLine()


   private void insertSpace(char fixedChar, int position) {
      text.insert(position, ' ');
      position = position + 1;
      cursorPos = position;
      resetPendingKey();
      refreshLayout();
   } // insertSpace(char, int)


   // allow insertion of strings into the text at a fixed position
   public final void insertString(String s, int position) {
      text.insert(position, s);
      cursorPos = position + s.length();
      resetPendingKey();
   } // insertString(String, int)


   public final int getLength() {
     return text.length();
   } // getLength()


   public final void setMaxLength(int length) {
      maxLength = length;
   } // setMaxLength(int)


   public final void onEvent(MenuCommand cmd) {
      if (cmd.type == 102) backspace();
      else MainCanvas.instance.onEvent(cmd);
   } // onEvent(MenuCommand)


   public final FormElementHeightLayout createLayout() {
      return Colors.buildLayout(style, 5);
   } // createLayout()


   public final void initLayout(boolean fullSize) {
     updateCursorLayout(fullSize);

     // build layout used for the input mode label
     this.modeLayout = Colors.buildLayout(this.style, 6);

     // get max width to determine padding
     for (int i = 0; i < labelMetrics.length; i++){
        // measure width
        labelMetrics[i][0] = (short)measureStringWidth(modeLayout.font, caseModes[i]);
        // measure height
        labelMetrics[i][1] = (short)measureTextSpan(modeLayout.font);

        if (labelMetrics[i][0] > modeLayout.width)
          modeLayout.width = modeLayout.padLeft +
             labelMetrics[i][0] - modeLayout.padRight;
     }
     modeLayout.height = measureFontHeight(modeLayout.font) +
          modeLayout.padTop - modeLayout.padBottom;
     modeLayout.apply(style, fullSize);
   } // initLayout(boolean)


   private void updateCursorLayout(boolean fullSize) {
      // allocate cursor area
      inputArea = Colors.buildLayout(style, 5);
      FormElementHeightLayout mainLayout = super.createLayout();
      inputArea.setBackground(mainLayout.backgroundColor());
      inputArea.width = mainLayout.x;
      inputArea.x = mainLayout.width -
         (inputArea.padLeft - inputArea.padRight);
      // cursor height should match current line count
      inputArea.height = lineHeight * boxLines + inputArea.padTop -
         inputArea.padBottom + ((boxLines>1)?boxLines:0);
      inputArea.setY(mainLayout.height + mainLayout.y - inputArea.height);
      inputArea.invalidate();
      inputArea.apply(style, fullSize);

      // make room for cursor
      contentWidth = inputArea.width;
      contentHeight = inputArea.height;
   } // updateCursorLayout(boolean)


   public final void scrollToCursor() {
      FormElementHeightLayout header;
      if (parent != null && (header = ((ListScreen)parent).getHeaderLayout()) != null) {
         modeLayout.setY(header.y + ((header.height-modeLayout.height)>>1));
         // place the label box at the right edge
         modeLayout.setX(MainCanvas.canvasWidth - modeLayout.width -
                         (MXit.compactSoftkeys ? 1 : 15));
         modeLayout.apply(style, false);
      }
      resetPendingKey();

      // reset cursor
      needsRepaint = true;
      dirtyFlag = true;
      MainCanvas.heldKey = 0;
      keyPressTime = -1L;
      refreshLayout();
   } // scrollToCursor()


   /**
   Blink the cursor at regular intervals.
   */
   public final void blinkCursor() {
      long time = System.currentTimeMillis();
      if (time > lastBlinkTime + 300L) {
         lastBlinkTime = time;
         cursorBlink = !cursorBlink;
         MainCanvas.requestUpdate();
      }
   } // blinkCursor()


   public final void allowInput() {
      inputReady = true;
   } // allowInput()


   public final void updateCursorY(int height) {
      inputArea.height = height + inputArea.padTop - inputArea.padBottom;
      FormElementHeightLayout mainLayout = super.createLayout();
      inputArea.setY(mainLayout.height + mainLayout.y - inputArea.height);
      inputArea.invalidate();
      inputArea.apply(style, true);
   } // updateCursorY()

} // TextEditor
