/**
 * Holds one entry of a list screen: its text, icon, check state and position, plus a flags word.
 * The low three bits of flags give the entry type, and higher bits hold expanded, active, visible
 * and highlighted states. activate dispatches by type: it opens a screen, sends a command, toggles
 * a check item or toggles a group. Command and check types pass a MenuCommand owned by this node
 * to the target screen.
 */
public class ItemNode
{
  public int id;
  public Object data;
  /**
   * Reset to Integer.MAX_VALUE whenever setText changes the text.
   */
  public int textWidth = Integer.MAX_VALUE;
  
  public int flags;
  
  /**
   * 12 checked, 13 unchecked, -1 none.
   */
  public int state;
  
  public int width;
  public int y;
  public int height;
  public int x;
  public int value;
  /**
   * The screen or command this entry triggers, by type.
   */
  public Object source;
  /**
   * The screen, or a node whose target is the screen, that receives this entry's commands.
   */
  public Object target;
  public String text;
  int icon;
  
  public ItemNode(int flags, String text) {
    // The flags field starts at 0, so the whole argument is kept, and its low three bits give the
    // type.
    init(text, flags);
  }
  
  public ItemNode(String text, UiScreen source) {
    init(text, 1);
    this.source = source;
  }
  
  public ItemNode(String text, MenuCommand source) {
    init(text, 2);
    this.source = source;
  }
  
  // the low three bits of flags hold the item type
  private void init(String text, int type) {
    setText(text);
    flags &= 0xFFFFFFF8;
    flags += type;
    icon = -1;
    state = -1;
    setFlag(false, 32);
    setActive(true);
    setVisible(true);
    // Headers (types 5 and 7) have bit 64 cleared even though they are active.
    setFlag(!isHeader(), 64);
  }
  
  public final boolean isHeader() {
    int type;
    if (((type = flags & 0x7) == 5) || (type == 7)) {
      return true;
    }
    return false;
  }
  
  final boolean hasFlag(int mask) {
    if ((flags & mask) == mask) {
      return true;
    }
    return false;
  }
  
  public final void setFlag(boolean set, int mask) {
    if (set) {
      flags |= mask;
    } else {
      flags &= ~mask;
    }
  }
  
  public final boolean isExpanded() { return hasFlag(8); }
  
  public final void setExpanded(boolean expanded)
  {
    setFlag(expanded, 8);
  }
  
  public final void setHighlighted(boolean highlighted) {
    setFlag(highlighted, 256);
  }
  
  public final void setActive(boolean active)
  {
    // Active sets or clears both bits 16 and 64.
    setFlag(active, 16);
    setFlag(active, 64);
  }
  
  public final void setVisible(boolean visible) {
    setFlag(visible, 128);
  }
  
  public final boolean isPlain() {
    if ((flags & 0x7) == 6) {
      return true;
    }
    return false;
  }
  
  public final void setIcon(int icon) {
    this.icon = icon;
  }
  
  public final void setChecked(boolean checked) {
    state = (checked ? 12 : 13);
  }
  
  public final void clearState() {
    state = -1;
  }
  
  public final int getIcon() {
    return icon;
  }
  
  public final boolean isChecked() {
    if (state == 12) {
      return true;
    }
    return false;
  }
  
  public final String getDisplayText() {
    if (text == null) {
      return "";
    }
    return text;
  }
  
  public final void setTextResource(int rsc) {
    setText(MXit.getString(rsc));
  }
  
  public final void setText(String text) {
    this.text = text;
    textWidth = Integer.MAX_VALUE;
  }
  
  public final void activate() {
    int type;
    switch (type = flags & 0x7) {
    case 1: 
      if (source != null)
      {
        UiScreen screen = (UiScreen)source;
        MenuCommand.closeCommand.screenType = screen.type;
        MenuCommand.closeCommand.listener = screen.parent.listener;
        MenuCommand.closeCommand.data = screen;
        MenuCommand.enqueue(MenuCommand.closeCommand);
        return;
      }
      break;
    
    case 3: 
    case 6: 
      if ((icon != 16) && (icon != 17)) {
        // Unchecked becomes checked and anything else, including unset -1, becomes unchecked;
        // icons 16 and 17 block the toggle. Execution then continues into the type 2 path.
        state = (state == 13 ? 12 : 13);
      }
    
    case 2: 
      // Check items send previousCommand; a missing command falls back to doneCommand.
      MenuCommand cmd = type == 2 ? (MenuCommand)source : MenuCommand.previousCommand;
      if (cmd == null) {
        cmd = MenuCommand.doneCommand;
      }
      cmd.owner = this;
      UiScreen screen = null;
      if ((target instanceof UiScreen)) {
        screen = (UiScreen)target;
        // A target of type 27 hands the command to its parent; item id 629 first reparents the
        // target to the main screen.
        if (screen.type == 27) {
          screen = screen.parent;
        }
        else if (id == 629) {
          screen.parent = MainCanvas.mainScreen;
        }
      }
      else if ((target instanceof ItemNode))
      {
        screen = (UiScreen)((ItemNode)target).target;
      }
      if (screen != null) {
        screen.handleCommand(cmd);
      }
      break;
    

    case 4: 
      // Group toggles act on the list either directly or through a target node's target.
      ListScreen list = target instanceof ItemNode ? (ListScreen)((ItemNode)target).target : (ListScreen)target;
      list.toggleGroup(this);
      list.handleCommand(MenuCommand.previousCommand);
      return;

    default: 
      break;
    }
  }
  
  public final boolean advanceFrame()
  {
    // The state frame advances only when the icon frame did not; the result is true if either one
    // moved.
    if ((!FrameSlot.get(icon).advance()) && (!FrameSlot.get(state).advance())) {
      return false;
    }
    return true;
  }
}
