/*
 * Wraps one LCDUI displayable (a Form, List, TextBox or other Screen) and gives callers one
 * interface over it. Text input goes either to the wrapped TextBox or, when the custom editor
 * flags are on, to this object as a TextEditor. A command Vector is kept in step with the Screen's
 * own commands, and form items are read and written by label. Commands come back through
 * handleCommand, which either navigates to the parent or another screen, opens a caption dialog,
 * or posts the command to this screen's listener. Subclasses override the empty show, hide, key
 * and pointer hooks and selectedText.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class UiScreen {
    public Object owner;
    public UiScreen parent;
    /**
     * Starts as the static defaultListener in the one-argument constructor; attach replaces it,
     * and handleCommand posts commands to it.
     */
    protected ImageListener listener;
    public int type;
    public int style = 0;
    Object displayable;
    /**
     * Mirrors the commands added to the Screen, in menu order; addCommand relies on this order
     * when placing mapCommand.
     */
    public Vector commands; // MenuCommand
    protected boolean active;

    private String caption;
    /**
     * Read only when a screen is constructed, so changing it later does not affect screens that
     * already exist.
     */
    static ImageListener defaultListener;

    public UiScreen(int type) {
        this.type = type;
        this.listener = defaultListener;
        commands = new Vector();
    }

    /**
     * style must be set before attach, because setParent adds cancelCommand rather than
     * backCommand when style is 1.
     */
    public UiScreen(Object screen, UiScreen parent, ImageListener listener, int type, int style) {
        this(type);
        this.style = style;
        attach(screen, parent, listener);
    }

    /**
     * displayable is assigned first so that the command setParent adds can reach the Screen;
     * setListener then installs the shared command listener on it.
     */
    public final void attach(Object displayable, UiScreen parent, ImageListener listener) {
        this.displayable = displayable;
        setParent(parent);
        setListener(listener);
    }

    /**
     * Throws ClassCastException if the wrapped displayable is not a Form.
     */
    public final Form getForm() {
        return (Form) displayable;
    }

    public final void setInputText(String text) {
            // The editor branch needs this object to be a TextEditor subclass; otherwise the cast
            // fails.
            if (MXit.customTextEditor && MXit.customTextEditorActive) {
                ((TextEditor) this).setText(text);
            } else {
                TextBox textBox = (TextBox) displayable;
                // MIDP takes null as "empty"; MicroEmulator 2.0.4 throws on null, so "" stands for it.
                text = text == null ? "" : text;
                textBox.setString(text);
            }
    }

    public int getLength() {
            if (MXit.customTextEditor && MXit.customTextEditorActive) {
                return (((TextEditor) this).getLength());
            } else {

                return (((TextBox) displayable).size());
            }
    }

    /**
     * Always reads the TextBox, even while the custom editor is active, and the buffer must hold
     * at least size() characters.
     */
    public final void getChars(char[] buffer) {
        ((TextBox) displayable).getChars(buffer);
    }

    public final void insert(String text, int position) {
            if (MXit.customTextEditor && MXit.customTextEditorActive) {
                ((TextEditor) this).insertString(text, position);
            } else {
                // MicroEmulator 2.0.4's TextBox.insert drops the character at position, which MIDP
                // keeps; the text goes in through setString instead.
                String s = ((TextBox) displayable).getString();
                ((TextBox) displayable).setString(s.substring(0, position) + text + s.substring(position));
            }
    }

    public final int caretPosition() {
            if (MXit.customTextEditor && MXit.customTextEditorActive) {
                return (((TextEditor) this).getCursorPos());
            } else {

                return (((TextBox) displayable).getCaretPosition());
            }
    }

    /**
     * A form has no selection, so this is ""; a list gives the text of its selected entry.
     */
    public String selectedText() {
        return "";
    }

    public final String getInputText() {
        // Unlike the other text methods, this checks only the flag and the instance type, so a
        // TextEditor is read through getText even when customTextEditorActive is off.
        if ((MXit.customTextEditor) && this instanceof TextEditor) {
            return (((TextEditor) this).getText());
        } else {
            return (((TextBox) displayable).getString());
        }
    }

    /**
     * The Screen gets the shared listener from getCommandListener, not the one passed in; the
     * passed listener is used only when handleCommand posts a command.
     */
    public final void setListener(ImageListener listener) {
        this.listener = listener;
        if (displayable instanceof Screen) {
            ((Screen) displayable).setCommandListener(MXit.getCommandListener());
        }
    }

    public void setTitle(String title) {
        if (displayable instanceof Screen) {
            ((Screen) displayable).setTitle(title);
        }
    }

    /**
     * Commands change only when the parent changes. Going from no parent to a parent adds one
     * command: selectCommand for type 59, cancelCommand for style 1, backCommand otherwise. Going
     * back to null removes only backCommand, so a select or cancel command stays. Moving from one
     * parent to another leaves the commands as they are.
     */
    public final void setParent(UiScreen parent) {
        if (this.parent != parent) {
            if (this.parent == null) {
                addCommand(type == 59 ? MenuCommand.selectCommand :
                            style == 1 ? MenuCommand.cancelCommand : MenuCommand.backCommand);
            } else if (parent == null) {
                removeCommand(MenuCommand.backCommand);
            }
        }
        this.parent = parent;
    }

    /**
     * A non-null caption adds okCommand, which lets handleCommand show the caption; setting null
     * later does not remove that command.
     */
    public final void setCaption(String caption) {
        this.caption = caption;
        if(this.caption != null) {
            addCommand(MenuCommand.okCommand);
        }
    }

    public final void addCommand(MenuCommand command) {
        // Null commands and duplicates are ignored, so repeated calls from setParent or setCaption
        // are harmless.
        if ((command != null) && !commands.contains(command)) {
            if (displayable instanceof Screen) {
                ((Screen) displayable).addCommand(command);
            }
            if (command == MenuCommand.mapCommand) {
                // placed before the last two commands
                commands.insertElementAt(command, Math.max(0, commands.size() - 2));
            } else {
                commands.addElement(command);
            }
        }
    }

    public final void removeCommand(MenuCommand command) {
        if ((displayable instanceof Screen) && (command != null)
                && commands.contains(command)) {
            ((Screen) displayable).removeCommand(command);
        }
        // Runs even when displayable is not a Screen, so the Vector is cleared of the command in
        // every case.
        commands.removeElement(command);
    }

    public final void clearCommands() {
        if (displayable instanceof Screen) {
            // Commands are removed one at a time from the front, so the Screen and the Vector stay
            // in step.
            while (!commands.isEmpty()) {
                ((Screen) displayable).removeCommand((MenuCommand) commands.elementAt(0));
                commands.removeElementAt(0);
            }
        } else {
            commands.removeAllElements();
        }
    }

    public final void addItem(Item item) {
        if (displayable instanceof Form) {
            ((Form) displayable).append(item);
        }
    }

    public final void appendText(String text) {
        if (displayable instanceof Form) {
            ((Form) displayable).append(text);
        } else if (displayable instanceof List) {
            ((List) displayable).append(text, null);
        }
    }

    public String getTitle() {
        String title = "";
        if (displayable instanceof Screen) {
            title = ((Screen) displayable).getTitle();
        }
        return (title);
    }

    public void onPointerPressed(int x, int y) {
    }

    /**
     * True only for styles 1, 4 and 10.
     */
    public static boolean isPopupStyle(int screenStyle) {
        if ((screenStyle == 1) || (screenStyle == 4)
                || (screenStyle == 10)) {
            return (true);
        }
        return (false);
    }

    public final boolean isSpecialMode() {
        // Needs both the global specialMode flag and style 10.
        if (MXit.specialMode && (style == 10)) {
            return (true);
        }
        return (false);
    }

    public void onShow() {
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onHide() {
    }

    /**
     * Forwards to the main canvas only the keys 3, 9, 4 and 6 and the four direction game actions;
     * every other key is dropped.
     */
    public void dispatchKey(int keyCode) {
        MainCanvas canvas = MainCanvas.instance;
        int gameAction = canvas.getGameAction(keyCode);

        // is numeric or navigation

        if ((keyCode == Canvas.KEY_NUM3)
                || (keyCode == Canvas.KEY_NUM9)
                || (keyCode == Canvas.KEY_NUM4)
                || (keyCode == Canvas.KEY_NUM6)
                || (gameAction == Canvas.UP) || (gameAction == Canvas.DOWN)
                || (gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT)) {
            if (MainCanvas.isTopScreenId(20) && ((gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT)
                    || (keyCode == Canvas.KEY_NUM4) || (keyCode == Canvas.KEY_NUM6))) {
                // horizontal keys on screen 20 are sent as a key release instead
                canvas.keyReleased(0);
            } else {
                canvas.keyPressed(keyCode);
            }
        }
    }

    public void onKeyReleased(int keyCode) {
    }

    public void onUpdate() {
    }

    public final String getLabelledValue(int stringId) {
        String label = MXit.getString(stringId);
        // The label comes from the string table, and the value found under it is trimmed.
        return (getValue(label).trim());
    }

    /**
     * The key has two meanings. For a multiple-selection ChoiceGroup it is the text of one entry,
     * and "true" comes back if that entry is selected. For any other item it is the item's label.
     * A matching ChoiceGroup returns at once, but for other items the loop goes on, so the last
     * matching item wins. A TextBox returns its whole text, and any other displayable gives "".
     */
    public final String getValue(String key) {
        String value = "";

        if (displayable instanceof Form) {
            for (int i = 0; i < ((Form) displayable).size(); i++) {
                Item item = ((Form) displayable).get(i);
                String label = item.getLabel();
                if (item instanceof ChoiceGroup) {
                    ChoiceGroup choice = (ChoiceGroup) item;
                    // getSelectedIndex gives -1 for a MULTIPLE group, which sends it to this
                    // branch; an unselected entry produces no "false", so the result stays ""
                    // unless a later item matches.
                    if (choice.getSelectedIndex() == -1) {
                        // multiple selection
                        boolean[] selectedFlags = new boolean[choice.size()];
                        choice.getSelectedFlags(selectedFlags);
                        for (int k = 0; k < selectedFlags.length; k++) {
                            String text = choice.getString(k);
                            if (text.equals(key) && selectedFlags[k]) {
                                return ("true");
                            }
                        }
                    } else // single selection
                    if ((label != null) && label.equals(key)) {
                        // choiceGroup:singleSelection
                        int index = choice.getSelectedIndex();
                        if (index != -1) {
                            return (choice.getString(index));
                        }
                    }
                } else if ((label != null) && label.equals(key)) {
                    if (item instanceof TextField) {
                        value = ((TextField) item).getString();
                    } else if (item instanceof StringItem) {
                        value = ((StringItem) item).getText();
                    } else if (item instanceof Gauge) {
                        value = Integer.toString(((Gauge) item).getValue());
                    } else
                    if (item instanceof DateField) {
                        DateField dateField = (DateField) item;
                        // Dates are turned into text by formatDate, using the field's input mode.
                        value = (MXit.formatDate(dateField.getDate(), dateField.getInputMode(), true));
                    }
                }
            }
        } else if (displayable instanceof TextBox) {
            value = ((TextBox) displayable).getString();
        }
        return (value);
    }

    /**
     * type 1 finds the first Gauge and type 3 the first ChoiceGroup, in form order; any other
     * type, or no match, gives null.
     */
    public final Item findItem(int type) {
        if (displayable instanceof Form) {
            for (int i = 0; i < ((Form) displayable).size(); i++) {
                Item item = ((Form) displayable).get(i);
                if (type == 1) {
                    if (item instanceof Gauge) {
                        return item;
                    }
                } else if (type == 3) {
                    if (item instanceof ChoiceGroup) {
                        return item;
                    }
                }
            }
        }
        return (null);
    }

    /**
     * Needs a Form with at least one item, because get(0) is called first. When gauge labels are
     * not separate, or item 0 is a Gauge, the first Gauge is returned, or null if there is none.
     * Otherwise the result is the last item before the first Gauge: for [StringItem A, StringItem
     * B, Gauge] it is B, and if item 1 is a Gauge, A is kept.
     */
    public final Item getMainItem() {
        Form form = (Form) displayable;
        Item item = form.get(0);
        if (!MXit.separateGaugeLabels
                || (item instanceof Gauge)) {
            item = findItem(1);
        } else {
            for (int i = 1; i < form.size(); i++) {
                if (form.get(i) instanceof Gauge) {
                    break;
                }
                item = form.get(i);
            }
        }
        return (item);
    }

    public final void setMainLabel(String label) {
        // The form must hold an item that getMainItem can find.
        getMainItem().setLabel(label);
    }

    public final void addGaugeLabel(String label, Gauge gauge) {
        // In separate mode the label becomes its own StringItem appended to the form, so the
        // caller's append order decides where it sits next to the gauge.
        if (MXit.separateGaugeLabels) {
            ((Form) displayable).append(new StringItem(label, null));
        } else {
            gauge.setLabel(label);
        }
    }

    /**
     * Follows getValue's key rules, but tells multiple from single selection by whether the key
     * equals the ChoiceGroup's label, not by its mode. Every matching item is set, not just the
     * first. key must not be null, and a Gauge value must parse as an int or a
     * NumberFormatException is thrown.
     */
    public final void setValue(String key, String value) {
        if (displayable instanceof Form) {
            for (int i = 0; i < ((Form) displayable).size(); i++) {
                Item item = ((Form) displayable).get(i);
                if ((item instanceof ChoiceGroup) && !key.equals(item.getLabel())) {
                    // multiple selection - key is choiceString
                    ChoiceGroup choice = (ChoiceGroup) item;
                    for (int k = 0; k < choice.size(); k++) {
                        String text = choice.getString(k);
                        if (key.equals(text)) {
                            // The value "true" selects the entry; any other value clears it.
                            choice.setSelectedIndex(k, "true".equals(value));
                        }
                    }
                } else if (key.equals(item.getLabel())) {
                    if (item instanceof ChoiceGroup) {
                        // single selection - key is itemLabel
                        ChoiceGroup choice = (ChoiceGroup) item;
                        for (int k = 0; k < choice.size(); k++) {
                            String text = choice.getString(k);
                            if (value.equals(text)) {
                                choice.setSelectedIndex(k, true);
                            }
                        }
                    } else if (item instanceof TextField) {
                        ((TextField) item).setString(value);
                    } else if (item instanceof StringItem) {
                        ((StringItem) item).setText(value);
                    } else if (item instanceof Gauge) {
                        ((Gauge) item).setValue(Integer.parseInt(value));
                    } else if (item instanceof DateField) {
                        DateField dateField = (DateField) item;
                        dateField.setDate(MXit.parseDate(value, dateField.getInputMode()).getTime());
                    }
                }
            }
        } else if (displayable instanceof TextBox) {
            ((TextBox) displayable).setString(value);
        }
    }

    /**
     * Null commands are ignored. On a type 59 screen any command returns to the parent. A type 0
     * command leaves the queue and goes to the screen carried in its data, or to the parent. A
     * type 6 command with a caption set opens a dialog. Every other command is stamped with this
     * screen and its type, then posted to the listener.
     */
    public void handleCommand(MenuCommand command) {
        if (command != null) {
            if (type == 59) {
                MainCanvas.instance.showScreen(parent);
            } else if (command.type == 0) {
                MainCanvas.dequeue();

                // A screen with style 3 stays in openScreens.
                if (style != 3) {
                    ListScreen.openScreens.removeElement(this);
                }

                if (command.data instanceof UiScreen) {
                    MainCanvas.instance.showScreen((UiScreen) command.data);

                    command.data = null; //ref freed
                } else {
                    MainCanvas.instance.showScreen(parent);
                }
            }  else if(command.type == 6 && caption != null) {
                // show the caption in a message dialog
                if(caption != null) {
                    Form infoForm = new Form(getTitle() + " " + MXit.getString(210));
                    // With this screen as parent and style 5, the dialog gets backCommand from
                    // setParent, so it can navigate back here.
                    UiScreen uiScreen = new UiScreen(infoForm, this, null, 19, 5);
                    uiScreen.addItem(new StringItem(null, caption));

                    MainCanvas.instance.showScreen(uiScreen);
                }
            }
            else {
                command.parent = this;
                command.screenType = type;
                MenuCommand.post(command, listener);
            }
        }
    }

    /**
     * Removes only the form or list content; commands and other displayable types are left
     * unchanged.
     */
    public void clearItems() {
        if (displayable instanceof Form) {
            ((Form) displayable).deleteAll();
        } else if (displayable instanceof List) {
            ((List) displayable).deleteAll();
        }
    }
}
