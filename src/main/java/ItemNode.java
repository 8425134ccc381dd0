public class ItemNode
{
  public int action;
  public Object payload;
  public int sortRank = Integer.MAX_VALUE;
  
  public int flags;
  
  public int state;
  
  public int span;
  public int offset;
  public int length;
  public int order;
  public int weight;
  public Object source;
  public Object target;
  public String text;
  int index;
  
  public ItemNode(int flags, String text) {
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
    index = -1;
    state = -1;
    setFlag(false, 32);
    setActive(true);
    setVisible(true);
    setFlag(!isSelectable(), 64);
  }
  
  public final boolean isSelectable() {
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
      flags &= 0xFF & ~mask;
    }
  }
  
  public final boolean isDisabled() { return hasFlag(8); }
  
  public final void setDisabled(boolean disabled)
  {
    setFlag(disabled, 8);
  }
  
  public final void setHighlighted(boolean highlighted) {
    setFlag(highlighted, 256);
  }
  
  public final void setActive(boolean active)
  {
    setFlag(active, 16);
    setFlag(active, 64);
  }
  
  public final void setVisible(boolean visible) {
    setFlag(visible, 128);
  }
  
  public final boolean isEditing() {
    if ((flags & 0x7) == 6) {
      return true;
    }
    return false;
  }
  
  public final void setIndex(int index) {
    this.index = index;
  }
  
  public final void setChecked(boolean checked) {
    state = (checked ? 12 : 13);
  }
  
  public final void clearState() {
    state = -1;
  }
  
  public final int getIndex() {
    return index;
  }
  
  public final boolean isChecked() {
    if (state == 12) {
      return true;
    }
    return false;
  }
  
  public final String getText() {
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
    sortRank = Integer.MAX_VALUE;
  }
  
  public final void activate() {
    int type;
    switch (type = flags & 0x7) {
    case 1: 
      if (source != null)
      {
        UiScreen screen = (UiScreen)source;
        MenuCommand.closeCommand.priority = screen.type;
        MenuCommand.closeCommand.listener = screen.parent.listener;
        MenuCommand.closeCommand.data = screen;
        MenuCommand.enqueue(MenuCommand.closeCommand);
        return;
      }
      break;
    
    case 3: 
    case 6: 
      if ((index != 16) && (index != 17)) {
        state = (state == 13 ? 12 : 13);
      }
    
    case 2: 
      MenuCommand cmd = type == 2 ? (MenuCommand)source : MenuCommand.previousCommand;
      if (cmd == null) {
        cmd = MenuCommand.doneCommand;
      }
      cmd.owner = this;
      UiScreen screen = null;
      if ((target instanceof UiScreen)) {
        screen = (UiScreen)target;
        if (screen.type == 27) {
          screen = screen.parent;
        }
        else if (action == 629) {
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
      ListScreen list = target instanceof ItemNode ? (ListScreen)((ItemNode)target).target : (ListScreen)target;
      list.toggleGroup(this);
      list.handleCommand(MenuCommand.previousCommand);
      return;

    default: 
      break;
    }
  }
  
  public final boolean isResolved()
  {
    if ((!FrameSlot.find(index).advance()) && (!FrameSlot.find(state).advance())) {
      return false;
    }
    return true;
  }
}
