/*
 * Turns a line-based command text from a contact into one of two things: a MIDP form, list or
 * popup with its input items, or a command the client carries out. It then sends the user's answer
 * back as a message. parseForm splits the text into lines, and parseElement turns each line into
 * an element whose key=value fields go into a table keyed by KEYWORDS index. The last container
 * element becomes the form, and the field and command elements become its children. Commands run
 * through submit, which acts on the command type and replies through replyText. Forms reply from
 * onEvent, where appendResult walks the form and its children; both paths send through the host
 * contact.
 */
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FormElement extends UiScreen implements ImageListener
{
  /**
   * Field values keyed by KEYWORDS index, e.g. 22 is "nm" and 25 is "res"; created lazily by
   * setValue, so getValue allows for a null table.
   */
  private Hashtable values;
  
  /**
   * KEYWORDS index of the op value: 0 command, 27 img, 41 to 45 and 47 field elements (text,
   * string, choice, date, gauge, state), 46 list, 48 form, 49 popup.
   */
  private int kind;
  
  /**
   * For command elements, the KEYWORDS index of the type value, e.g. "type=platreq" gives 3;
   * submit and onEvent switch on it.
   */
  public int commandType;
  
  /**
   * Contact the replies are sent to and whose chat screen shows them.
   */
  private Contact host;
  
  /**
   * Child elements of a container in line order; filled by parseForm and walked by appendResult.
   */
  private Vector children;
  
  // Field and element codes are indices into this table.
  private static String[] KEYWORDS = {
    "cmd", "clear", "reply", "platreq", "initialsend", "selc", "clearmsgscreen", "auto", "noshow", "err",
    "dest", "msg", "id", "enabled", "selmsg", "replymsg", "hdng", "filt", "true", "false",
    "sendsms", "op", "nm", "type", "displaymsg", "res", "ct", "img", "src", "sid",
    "dat", "crc", "algn", "flow", "w", "h", "xo", "yo", "fw", "fh",
    "t", "text", "string", "choice", "date", "gauge", "list", "state", "form", "popup",
    "lbl", "txt", "max", "constr", "elem", "mode", "init", "help", "url", "urlres",
    "pw", "cap", "autoshow"
  };
  

  private FormElement(int kind)
  {
    super(2);
    // The element listens to its own screen, so that screen's commands reach onEvent.
    setListener(this);
    this.kind = kind;
  }
  
  /**
   * Linear search; an unknown word returns 0, the same index as "cmd", so callers treat 0 as no
   * usable key.
   */
  private static int keywordIndex(String s) {
    for (int idx = 0; idx < KEYWORDS.length; idx++)
      if (KEYWORDS[idx].equals(s)) return idx;
    return 0;
  }
  

  /**
   * Parses one line of '|'-separated key=value fields whose first field gives the op, e.g.
   * "op=text|nm=a|max=10" makes a TextField element; returns null when any step throws.
   */
  public static FormElement parseElement(String s)
  {
    try
    {
      String[] fields = MXit.split(s, '|');
      // Only the value of the first field is read; its key name is not checked.
      int kind = keywordIndex(MXit.split(fields[0], '=')[1]);
      FormElement form = new FormElement(kind);
      String[] pair;
      int field;
      // Command and img lines keep every known field, decoded, in the table and build no screen.
      if ((kind == 0) || (kind == 27)) {
        for (int idx = 1; idx < fields.length; idx++) {
          pair = MXit.split(fields[idx], '=');
          if ((field = keywordIndex(pair[0])) == 23) {
            form.commandType = keywordIndex(pair[1]); }
          // Unknown keys and "cmd" both map to 0 and are dropped; the type field is both stored
          // and kept in commandType.
          if (field != 0) {
            form.setValue(field, urlDecode(pair[1]));
          }
        }
        
        return form; }
      String label = null;
      String txt = "";
      String caption = null;
      String[] list_items = null;
      String list_selected = null;
      int choiceType = Choice.IMPLICIT;
      int maxlen = 0;
      int constr = 0;
      int mode = 0;
      int init = 0;
      
      // Field values are gathered into locals first, because the screen can only be built once all
      // fields are read.
      for (int idx = 1; idx < fields.length; idx++) {
        pair = MXit.split(fields[idx], '=');
        switch (field = keywordIndex(pair[0])) {
        case 10: 
          form.setValue(field, urlDecode(pair[1]));
          break;
        
        case 22: 
        case 24: 
        case 25: 
        case 60: 
        case 62: 
          // nm, displaymsg, res, pw and autoshow are stored undecoded; res stays encoded per part
          // so appendResult can split it on ';' before decoding.
          form.setValue(field, pair[1]);
          break;
        
        // "init" is the start value for a gauge and the selected value or values for other kinds.
        case 56: 
          if (form.kind == 45) {
            init = MXit.parseInt(pair[1], 0);
          } else {
            list_selected = urlDecode(pair[1]);
          }
          break;
        // The "help" text becomes the caption.
        case 57: 
          caption = urlDecode(pair[1]);
          break;
        case 23: 
          // Here "type" is a Choice type; text that is not a number keeps IMPLICIT.
          choiceType = MXit.parseInt(pair[1], choiceType);
          break;
        case 50: 
          // A state element has no screen; its label is also its reply value.
          if (form.kind == 47) {
            form.setValue(field, urlDecode(pair[1]));
          }
          
          label = urlDecode(pair[1]);
          // A blank label is shown as no label.
          if ((label != null) && (label.trim().equals(""))) {
            label = null;
          }
          break;
        case 51: 
          txt = urlDecode(pair[1]);
          break;
        case 52: 
          maxlen = MXit.parseInt(pair[1], 0);
          break;
        case 53: 
          // low nibble is the input type, the remaining bits become modifier flags
          int packed = MXit.parseInt(pair[1], 0);
          // Example: 18 (0x12) gives 2 + 0x10000, which in MIDP is TextField.NUMERIC with the
          // PASSWORD modifier.
          constr = (packed & 0xF) + ((packed >> 4 << 16));
          break;
        case 54: 
          // Items stay encoded here; fillChoice decodes them, and popup buttons are decoded where
          // they are made.
          list_items = MXit.split(pair[1], ';');
          break;
        case 55: 
        case 58: 
          // Both "mode" and "url" set the date mode, which defaults to DATE when the value is not
          // a number.
          mode = MXit.parseInt(pair[1], DateField.DATE);
        }
        
      }
      
      switch (form.kind)
      {
      case 41: 
        // Text longer than max is cut to fit; the MIDP constructor rejects a max of 0, so a text
        // field without max fails and the method returns null.
        form.displayable = new TextField(label, MXit.truncate(txt, Math.min(txt.length(), maxlen)), maxlen, constr);break;
      

      case 42: 
        form.displayable = new StringItem(label, txt);
        break;
      
      case 45: 
        // Interactive gauge from 0 to max, starting at init.
        form.displayable = new Gauge(label, true, maxlen, init);
        break;
      
      case 44: 
        // mode is a DateField input mode; a given init is parsed in that mode as the starting
        // date.
        DateField df = new DateField(label, mode);
        if (list_selected != null) {
          df.setDate(MXit.parseDate(list_selected, mode).getTime());
        }
        form.displayable = df;
        break;
      
      case 43: 
        // ChoiceGroup does not accept IMPLICIT, so that default becomes EXCLUSIVE.
        ChoiceGroup cg = new ChoiceGroup(null, choiceType == Choice.IMPLICIT ? Choice.EXCLUSIVE : choiceType);
        cg.setLabel(label);
        // Without elem, list_items is null and fillChoice throws, so the whole element comes back
        // null.
        form.fillChoice(cg, list_items, MXit.split(list_selected, ';'));
        form.displayable = cg;
        break;
      
      case 46: 
        // A full-screen list with Done and Back; attaching its screen routes its commands to
        // onEvent.
        List ls = new List(label, choiceType);
        form.fillChoice(ls, list_items, MXit.split(list_selected, ';'));
        ls.addCommand(MenuCommand.doneCommand);
        ls.addCommand(MenuCommand.backCommand);
        form.attach(ls, null, form);
        form.setCaption(caption);
        break;
        
      case 49: // a popup is built as a form with its buttons
      case 48: 
        // Each elem entry becomes a button of type 33 whose label is the reply value; without elem
        // there is a single Next button.
        Form f = new Form(label);
        if (list_items != null)
        {

          for (int idx = 0; idx < list_items.length; idx++) {
            f.addCommand(new MenuCommand(urlDecode(list_items[idx]), (short)33));
          }
        }
        else
        {
          f.addCommand(MenuCommand.nextCommand); }
        form.attach(f, null, form);
        form.setCaption(caption);
        break;
      }
      
      return form;
    }
    catch (Exception e)
    {}
    return null;
  }
  

  /**
   * Recomputes the checksum over everything before the separator that precedes "id=", wrapped in
   * MXit's prefix and suffix, and compares it with the id value. Example: for
   * "op=cmd|type=reply|id=99", the text "op=cmd|type=reply" is checked against 99. No id, id at
   * the very start, a non-numeric id or any exception all give false.
   */
  public final boolean checkSignature(String s)
  {
    int crcoffs = s.indexOf("id=") - 1;
    if (crcoffs < 0) {
      return false;
    }
    try {
      byte[] b = (MXit.signaturePrefix() + s.substring(0, crcoffs) + MXit.signatureSuffix()).getBytes();
      long checksum = MXit.checksum(b, 0, b.length);
      if (checksum != Long.parseLong(getValue(12))) {
        return false;
      }
    } catch (Exception e) { 
      return false;
    }
    return true;
  }
  

  public final void setErrorCode(int code)
  {
    // Stored as "err" and sent back in the reply.
    setValue(9, Integer.toString(code));
  }
  
  public final boolean hasError()
  {
    // A missing or non-numeric err counts as 0.
    return MXit.parseInt(getValue(9), 0) != 0;
  }
  
  /**
   * Runs a command element and replies; returns true when a dialog or screen was shown. A null
   * argument keeps the earlier host. Non-command elements do nothing and return false.
   */
  public final boolean submit(Contact host)
  {
    boolean dialogShown = false;
    if (kind == 0)
    {

      if (host != null) {
        this.host = host;
      }
      ChatScreen screen = this.host == null ? null : this.host.getConversation();
      // Actions run only while no error is recorded; the reply below still goes out afterwards.
      if (!hasError()) {
        switch (commandType) {
        // reply: nothing to do here, since replyText copies replymsg into res.
        case 2: 
          break;
        
        case 3: 
          try
          {
            // the platform opens dest; it may do so only once the program ends (a web address: 1045)
            MXit.getInstance().platformRequest(getValue(10));
            // Address type 1 gets a dialog with string 1045 and an OK command; otherwise the
            // display is cleared.
            if ((MXit.getAddressType(getValue(10)) == 1) && (!DeviceInfo.suspended)) {
              MainCanvas.showDialog(screen, MXit.getString(1045), new MenuCommand(343, Command.OK, 3, (short)1));
              dialogShown = true;
            } else {
              MainCanvas.display.setCurrent(null);
            }
          } catch (Exception e) {
            // A failure to open dest records err 6.
            setErrorCode(6);
          }
          
          // While suspended, no reply is sent yet.
          if (DeviceInfo.suspended) return dialogShown;
          break;
        

        case 5: 
          // selc: with no res yet, a contact picker is shown and the method returns; onEvent later
          // sets res and calls submit again, which then skips this branch.
          if (getValue(25) == null) {
            // ct defaults to "0", one pick through command items; "1" gives check items and an
            // Exit command. filt defaults to "4", the contact type passed to filterByType.
            if (getValue(26) == null) {
              setValue(26, "0");
            }
            if (getValue(17) == null) {
              setValue(17, "4");
            }
            
            Vector contacts = Contact.filterByType(MXit.parseInt(getValue(17), 0));
            ListScreen listScreen = new ListScreen(this.host.getConversation(), getValue(16), 0, 1);
            listScreen.addTextItem(getValue(11));
            int selmode = Integer.parseInt(getValue(26));
            if (selmode == 1) {
              listScreen.addCommand(MenuCommand.exitCommand);
            }
            for (int idx = 0; idx < contacts.size(); idx++) {
              Contact contact = (Contact)contacts.elementAt(idx);
              ItemNode entry;
              if (selmode == 0) {
                entry = listScreen.addCommandItem(contact.label, MenuCommand.exitCommand);
              } else {
                entry = listScreen.addCheckItem(contact.label, false);
              }
              entry.icon = MainCanvas.iconFor(contact);
              // This "address,contact" text becomes the res value when the contact is picked.
              entry.data = (contact.address + "," + contact);
            }
            
            listScreen.setListener(this);
            MainCanvas.instance.showScreen(listScreen);
            return true;
          }
          
          break;
        



        case 20: 
          if (MXit.canSendSms) {
            if (MXit.canSendSms) {
              int err = 0;
              try {
                // sendsms: dest is the number and msg the text.
                SmsSender.send(getValue(10), getValue(11));
                MainCanvas.instance.dismiss();
                // A default confirmation unless displaymsg was given.
                if (getValue(24) == null)
                  setValue(24, "SMS sent successfully");
              }
              catch (SecurityException e) {
                // err 2 for a denied permission and 1 for any other failure; both also show string
                // 1106.
                err = 2;
              } catch (Exception e) {
                err = 1;
              }
              if (err != 0) {
                MainCanvas.showMessage(MXit.getString(1106), null, false);
              }
              setErrorCode(err);
            }
            
            break;
          }
          
          setErrorCode(8);
          break;
        



        default: 
          // Unknown command types, like sendsms without SMS support, record err 8.
          setErrorCode(8);
        }
        
      }
      // A named command always replies; an unnamed one replies unless auto is "true". Named
      // replies go as message type 7 with fields, unnamed ones as type 1 with plain text.
      if ((hasName()) || (!getFlag(7))) {
        String result = replyText();
        DeviceInfo.sendMessage(this.host, result, hasName() ? 7 : 1, this.host.password, this.host.options);
        String text;
        // replymsg is shown in the chat as own text, and displaymsg is appended as a message.
        if ((text = getValue(15)) != null) {
          screen.addText(this.host, text, 1);
        }
        if ((text = getValue(24)) != null) {
          screen.appendMessage(this.host, new Message(this.host, text), 4);
        }
        return dialogShown;
      }
      return false;
    }
    return dialogShown;
  }
  
  /**
   * Builds a command's reply: plain replymsg when unnamed, otherwise type, nm, res and err fields.
   * Example: nm=x, type=reply, replymsg=hi gives "type=reply|nm=x|res=hi|err=0".
   */
  private String replyText()
  {
    StringBuffer s = new StringBuffer();
    if (kind == 0) {
      // reply commands answer with their replymsg as res.
      if (commandType == 2) {
        setValue(25, getValue(15));
      }
      if (!hasName()) {
        String txt;
        if ((txt = getValue(15)) != null) {
          s.append(txt);
        }
      } else {
        // A named reply always carries err, 0 when none was set.
        if (getValue(9) == null) {
          setValue(9, Integer.toString(0));
        }
        appendField(s, "type", getValue(23));
        appendField(s, "nm", getValue(22));
        appendField(s, "res", getValue(25));
        appendField(s, "err", getValue(9));
      } }
    return s.toString();
  }
  
  /**
   * Builds the element tree from multi-line text and attaches it to owner; null text gives null.
   */
  public static FormElement parseForm(Contact owner, String commands)
  {
    FormElement form = null;
    
    if (commands != null) {
      try {
        Vector children = new Vector();
        String[] lines = MXit.split(commands, '\n');
        for (int idx = 0; idx < lines.length; idx++) {
          // Blank lines, unparseable lines and category 0 elements (img, unknown ops) are skipped.
          if (!lines[idx].equals("")) {
            FormElement element = parseElement(lines[idx]);
            if (element != null)
            {
              switch (element.getCategory()) {
              case 1: 
                // If several containers appear, the last one wins.
                form = element;
                break;
              
              case 2: 
              case 3: 
                children.addElement(element);
              }
            }
          }
        }
        
        if (form == null) {
          // Without a container, a form with one Send button is made: DefaultForm when there were
          // field or command lines, BrokenForm when there were none.
          form = children.isEmpty() ? parseElement("op=form|nm=BrokenForm|elem=Send") : parseElement("op=form|nm=DefaultForm|elem=Send");
        }
        

        form.host = owner;
        form.setParent(owner.getConversation());
        // No title means the contact's label; an empty title means no title at all.
        if (form.getTitle() == null)
        {
          form.setTitle(owner.label);
        }
        else if (form.getTitle().equals("")) {
          form.setTitle(null);
        }
        for (int idx = 0; idx < children.size(); idx++) {
          FormElement child = (FormElement)children.elementAt(idx);
          FormElement parent = form;
          if ((parent.getCategory() == 1) || (child.getCategory() == 2) || (child.getCategory() == 3))
          {
            child.parent = parent;
            if (parent.children == null)
              parent.children = new Vector();
            parent.children.addElement(child);
            // Only form and popup screens show child items; a list keeps its children only for the
            // reply.
            if ((parent.kind == 48 || parent.kind == 49) && ((child.displayable instanceof Item))) {
              parent.addItem((Item)child.displayable);
            }
          }
        }
        
        owner.setForm(form);
      }
      catch (Exception ex) {
      }
    }
    
    return form;
  }
  
  /**
   * 1 container, 2 input or state field, 3 command, 0 anything else.
   */
  private int getCategory()
  {
    switch (kind) {
    case 46: 
    case 48: 
    case 49: 
      return 1;
    
    case 47: 
    case 41: 
    case 42: 
    case 43: 
    case 44: 
    case 45: 
      return 2;
    
    case 0: 
      return 3;
    }
    
    return 0;
  }
  
  /**
   * Null values are ignored and leave any earlier value (Hashtable cannot hold null).
   */
  private void setValue(int key, String value)
  {
    if (values == null)
    {
      values = new Hashtable();
    }
    if (value != null)
    {
      values.put(new Integer(key), value);
    }
  }
  
  public final String getValue(int key) {
    if (values != null)
      return (String)values.get(new Integer(key));
    return null;
  }
  
  public final boolean getFlag(int key) {
    String value;
    if ((value = getValue(key)) != null) {
      // Only exactly "true" counts.
      return value.equals("true");
    }
    return false;
  }
  
  public final int getIntValue(int key, int defaultValue)
  {
    return MXit.parseInt(getValue(key), defaultValue);
  }
  
  /**
   * Returns the part-th ';'-separated piece, or null when the index is out of range or splitting
   * fails.
   */
  private static String getPart(String s, int part)
  {
    try {
      String[] list = MXit.split(s, ';');
      return list[part]; }
    catch (Exception e) {}
    return null;
  }
  


  /**
   * Decodes each item in place in the caller's array, appends it, and selects it if it equals any
   * selected value; for EXCLUSIVE choices a later match replaces an earlier one.
   */
  private void fillChoice(Choice choice, String[] list, String[] selected)
  {
    for (int idx = 0; idx < list.length; idx++) {
      list[idx] = urlDecode(list[idx]);
      choice.append(list[idx], null);
      for (int idx_sel = selected.length; idx_sel-- > 0;) {
        if (list[idx].equals(selected[idx_sel])) {
          choice.setSelectedIndex(idx, true);
          break;
        }
      }
    }
  }
  
  /**
   * Turns each %XX hex escape into the char with that code; a '%' not followed by two hex digits
   * is kept. Example: "a%41%zz" gives "aA%zz".
   */
  private static String urlDecode(String url)
  {
    try
    {
      if (url == null) {
        return null;
      }
      int offs = url.indexOf('%');
      if (offs != -1)
      {
        int start = 0;
        StringBuffer decoded = new StringBuffer();
        while (offs != -1)
        {
          if (offs > start) {
            decoded.append(url.substring(start, offs));
          }
          try
          {
            int code = Integer.parseInt(url.substring(offs + 1, offs + 3), 16);
            decoded.append((char)code);
            // On a bad escape, scanning resumes just after the '%'.
            offs += 3; } catch (Exception e) {
            decoded.append('%');
            offs += 1;
          }
          start = offs;
          offs = url.indexOf("%", start);
        }
        if (start < url.length()) {
          decoded.append(url.substring(start));
        }
        return decoded.toString();
      }
      
      return url;
    } catch (Exception e) {}
    return null;
  }
  
  /**
   * Appends name=value with '|' between fields for named elements and commands, or only the value
   * with a space between for others. There is no separator at the start or after a newline, and
   * null values add nothing.
   */
  private void appendField(StringBuffer sb, String name, String value)
  {
    if (value != null) {
      boolean withNames = (hasName()) || (kind == 0);
      if ((sb.length() != 0) && (sb.charAt(sb.length() - 1) != '\n')) {
        sb.append(withNames ? '|' : ' ');
      }
      if (withNames) {
        sb.append(name + '=');
      }
      sb.append(escapeValue(value, 0));
    }
  }
  
  /**
   * Escapes newline, '|', '=', ';' and '%', so values cannot break the field syntax.
   */
  public static String escapeValue(String value, int encode) {
    return MXit.escape(value, 0, "\n|=;%");
  }
  
  public final boolean hasName() {
    if (getValue(22) != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Appends this element's reply and then its children's, one line per element with nm then res;
   * cmd is the pressed command, read only for form and popup.
   */
  private void appendResult(StringBuffer sb, MenuCommand cmd) {
    boolean empty = true;
    String selected = "";
    String result = null;
    
    // Decides whether the element contributes: a string item never, a state only with a label, a
    // command only with a name, others when they have a screen.
    switch (kind) {
    case 0: 
      empty = !hasName();
      break;
    
    case 42: 
      empty = true;
      break;
    
    case 47: 
      empty = getValue(50) == null;
      break;
    
    default: 
      empty = displayable == null;
    }
    
    
    if (!empty) {
      if (sb.length() != 0) {
        sb.append('\n');
      }
      
      appendField(sb, "nm", getValue(22));
      switch (kind) {
      case 43: 
      case 46: 
        Choice choice;
        if (kind == 46) {
          choice = (List)displayable;
        } else {
          choice = (ChoiceGroup)displayable;
        }
        for (int idx = 0; idx < choice.size(); idx++) {
          if (choice.isSelected(idx)) {
            // When res lists per-item values, the selected index picks one (decoded); otherwise
            // the visible text is used. Example: res "a;b;c" with items 0 and 2 selected gives
            // "a;c".
            if ((result = urlDecode(getPart(getValue(25), idx))) == null) {
              result = choice.getString(idx);
            }
            selected = selected + result + ";";
          }
        }
        if (selected.length() > 0) {
          selected = selected.substring(0, selected.length() - 1); }
        appendField(sb, "res", selected);
        break;
      
      case 41: 
        String txt = ((TextField)displayable).getString();
        // A text field with pw hands its text to the container's pw, which onEvent sends as
        // password, instead of adding a res field.
        if (getValue(60) != null) {
          ((FormElement)parent).setValue(60, txt);

        }
        else
        {
          appendField(sb, "res", txt);
        }
        break;
      
      case 47: 
        appendField(sb, "res", getValue(50));
        break;
      
      case 45: 
        appendField(sb, "res", Integer.toString(((Gauge)displayable).getValue()));
        break;
      
      case 44: 
        Date date = ((DateField)displayable).getDate();
        // The date is sent with date and time through MXit.formatDate.
        appendField(sb, "res", MXit.formatDate(date, DateField.DATE_TIME, true));
        break;
      
      case 49: 
      case 48: 
        appendField(sb, "res", cmd.getLabel());
      }
      
      // Children are reported after the container, with no command.
      if ((getCategory() == 1) && (children != null)) {
        for (int idx = 0; idx < children.size(); idx++) {
          ((FormElement)children.elementAt(idx)).appendResult(sb, null);
        }
      }
    }
  }
  
  /**
   * Handles commands from the element's own screen and from a selc contact picker.
   */
  public final void onEvent(MenuCommand cmd)
  {
    switch (cmd.type) {
    case 31: 
      submit(null);
      break;
    
    case 42: 
      // Closes the platreq dialog.
      if (commandType == 3) {
        MainCanvas.instance.closeDialog();
      }
      break;
    

    case 12: 
      break;
    

    case 8: 
    case 4: 
      if (commandType == 5) {
        boolean abort = false;
        
        // Picker mode as set in submit: 1 is multi-select, anything else single.
        int selmode = Integer.parseInt(getValue(26));
        if (selmode == 1) {
          Vector items;
          if ((items = ((ListScreen)cmd.parent).items) != null) {
            String selmsisdns = "";
            for (int idx = 0; idx < items.size(); idx++) {
              ItemNode node = (ItemNode)items.elementAt(idx);
              // Only checked items (state 12) count, their data joined with ';'. With none
              // checked, res becomes empty and the reply still goes out.
              if (node.state == 12) {
                selmsisdns = selmsisdns + node.data + ";";
              }
            }
            if (selmsisdns.length() > 1) {
              selmsisdns = selmsisdns.substring(0, selmsisdns.length() - 1);
            }
            setValue(25, selmsisdns);
          } else {
            abort = true;
          }
        } else {
          // Single mode: the activated item set itself as the command's owner in
          // ItemNode.activate.
          String msisdn = (String)cmd.owner.data;
          if (msisdn != null) {
            setValue(25, msisdn);
          } else {
            abort = true;
          }
        }
        if (!abort) {
          submit(host);
          // res is removed so that the next submit shows the picker again.
          values.remove(new Integer(25));
        }
        MainCanvas.instance.showScreen(cmd.parent.parent);
        break;
      }
      // any other form or list: Done (type 8) sends it, as its other commands do
    default: 
      // Leaves the form, stops listening and sends the whole tree's answer as message type 6 with
      // the pw value. The chat shows displaymsg, or the raw answer when there is none, and the
      // contact's form is then cleared.
      MainCanvas.instance.showScreen(parent);
      setListener(null);
      StringBuffer sb = new StringBuffer();
      appendResult(sb, cmd);
      String result = sb.toString();
      DeviceInfo.sendMessage(this.host, result, 6, getValue(60), this.host.options);
      ChatScreen screen = this.host.getConversation();
      screen.setTitle(this.host.label);
      String text; if ((text = getValue(24)) == null) {
        screen.addText(this.host, result, 1);
      }
      else {
        screen.addText(this.host, text, 4);
      }
      this.host.setForm(null);
    }
  }
  
  public final void onShow() {}
  
  public final void setOwner(Contact owner)
  {
    this.host = owner;
  }
}
