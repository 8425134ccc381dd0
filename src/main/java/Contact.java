import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * <p>Title: Contact</p>
 *
 * <p>Description: This class represents a MXit user/contact and maintains the contact's address, status, avatar, and reference to the bookmark list item that holds the contact's online status.</p>
 */

public final class Contact {
    
    public int    counter = 0,
                  alertGroup;
      

    public char groupCode;
    private static char groupCodeB = 'B', groupCodeA = 'A';
    
    /*------------------------------------------------------------------*\
    ||                             Flags                                ||
    \*------------------------------------------------------------------*/
    private int  capabilities;
    
    private static int FLAG_1 = 1,
                       FLAG_2 = 2,
                       FLAG_4 = 4,
                       FLAG_8 = 8,
                       FLAG_16 = 16,
                       FLAG_32 = 32,
                       FLAG_64 = 64,
                       FLAG_128 = 128,
                       FLAG_256 = 256,
                       FLAG_512 = 512,
                       FLAG_1024 = 1024,
                       FLAG_2048 = 2048,
                       FLAG_4096 = 4096;
    
    /**
     * Contact type chatgroup
     */
    public  static final byte CONTACT_TYPE_GROUP = 1;

    public static final byte CONTACT_TYPE_SELF = 11;
    
    /**
     * Contact type broadcastlist
     */
    public static final byte CONTACT_TYPE_BROADCAST = 9;

    private static final byte CONTACT_TYPE_SYSTEM = 13;

    public static final byte CONTACT_TYPE_GATEWAY = 8;
    
    private static final byte CONTACT_TYPE_INFO  = 14;
    public static final byte CONTACT_TYPE_MSN  = 19;
    public static final byte CONTACT_TYPE_ICQ  = 20;
    public static final byte CONTACT_TYPE_AIM  = 21;
    public static final byte CONTACT_TYPE_YAHOO  = 22;
    public static final byte CONTACT_TYPE_GOOGLE = 23;

    public static final byte CONTACT_TYPE_PHONE = 12;
    public static final byte CONTACT_TYPE_NORMAL = 0;

    private static final int OPT_FLAG22 = 0x400000;

    /**
     * Login is skipped only when option bit 22 (0x400000) is set and a password is present;
     * either one alone still requires login.
     */
    public boolean needsLogin() {
        if ((options & OPT_FLAG22) != 0 && password != null) 
            return false;
        return true;
    }

    /**
     * After this call, needsLogin returns true whatever password holds.
     */
    public void clearNeedsLogin() {
        options &= ~OPT_FLAG22;
    }
    
    public boolean needsRefresh, visible = true, active = true, pendingRemoval, hasInviteMenu;
    // someone not on the list (MainCanvas.contactFor): relation cannot tell, it also holds the presence
    public boolean notOnList;
    
    
    /**
     * Relation state: suggest
     */
    public static final int RELATION_SUGGEST = 7;

    /**
     * Relation state: not on list
     */
    public static final int RELATION_NOTONLIST = 4;

    /**
     * Relation state: from
     */
    public static final int RELATION_FROM = 3;

    /**
     * Relation state: both (to and from)
     */
    public static final int RELATION_BOTH = 1;

    /**
     * Relation state: none
     */
    public static final int RELATION_NONE = 0;

    /**
     * Relation state: To
     */
    public static final int RELATION_TO = 2;

    /**
     * Relation state: member of group
     */
    public static final int RELATION_GROUPMEMBER = 5;

    /**
     * Relation state: separator
     */
    public static final int RELATION_SEPARATOR = -2;
    
    /**
     * Presence status code
     */      
    public static final int STATUS_OFFLINE = 0;

    
    public int    type, relation, statusCode, protocolVersion = 2;

    //online availability data
    public String address, displayName, label, avatarUrl, subtitle;               
    // 0 for none, otherwise 1..10: the mood's text is 901 + mood
    public int mood;

    // contact matching data
    public String phone, email;       

    public boolean isSystem;
    private ChatScreen conversation;
    private FormElement form;

    //avatar data
    public byte[][] avatarData = new byte[2][];
    /**
     * Slot 1 is the one clearCachedAvatars drops; decodeAvatars fills both slots from avatarData.
     */
    public Image[] avatarImages = new Image[2];

    public long    lastUpdateTime;

    public boolean showInList = true;
    // Cache that keeps track of messages not yet delivered to the UI
    private static Vector pendingMessages = new Vector();

    public String password;
    public int    options;

    // The list of all contacts
    public static Vector contacts = new Vector();

    // Set when contacts were appended without sorting
    public static boolean contactListDirty;
    
    /*------------------------------------------------------------------*\
    ||                              Methods                             ||
    \*------------------------------------------------------------------*/

    public Contact() {
    }

    /**
     * Construct a self-type contact with the given alert group and nickname
     *
     * @param iconIndex int
     * @param nickname String
     */
    public Contact(int iconIndex, String nickname) {
        alertGroup = iconIndex;
        displayName = nickname;
        address = "";
        label = nickname;
        relation = RELATION_NONE;
        setTypeAndCapabilities(CONTACT_TYPE_SELF);
    }
    
    /**
     * Construct a new contact given all the relevant information.
     *
     * @param iconIndex int
     * @param nickname String
     * @param address String
     * @param alias String
     * @param relation int
     * @param contactType int
     * @param avatarUrl String
     */
    public Contact(int iconIndex, String nickname, String address, String alias, int relation, int contactType, String avatarUrl) {
        alertGroup = iconIndex;
        displayName = nickname;
        this.address = address;
        this.label = alias;
        this.relation = relation;
        setTypeAndCapabilities(contactType);
        statusCode = STATUS_OFFLINE;
        this.avatarUrl = avatarUrl;
        normalize();
    }

    


    public Contact(int iconIndex, String nickname, String address, String alias, int relation, int contactType, String avatarUrl, String subGroupName, boolean ready) {
        // Built with icon 0 and relation -2 (separator). It therefore sorts in category 1 unless
        // it is a system type, and filterByType never returns it.
        this(0, nickname, address, alias, RELATION_SEPARATOR, contactType, avatarUrl);
        isSystem = ready;
        groupCode = groupCodeA;
    }
    /**
     * Normalize the contact data
     */
    public final void normalize() {

        try {
            // The label is filled from the address only when it is empty, and it keeps its
            // original case because lowercasing happens afterwards. For example "Alice@host" gives
            // "Alice"; with type 2, "bob%home@gw" is also cut at '%', giving "bob".
            if (MXit.split(address, '@').length >= 2) {
                label = label.equals("") ? (type == 2 ? MXit.split(MXit.split(address, '@')[0], '%')[0] : MXit.split(address, '@')[0])  : label;
            } else {
                // Type -1 becomes normal only for addresses without '@'; with an '@' it stays -1.
                if (type == -1) {
                    setTypeAndCapabilities(CONTACT_TYPE_NORMAL);
                }
            }
        } catch (Exception e) {
            // Any exception above, such as from a null label, resets the type to normal and uses
            // the address as the label.
            setTypeAndCapabilities(CONTACT_TYPE_NORMAL);
            label = address;
        }

        // Addresses are stored lowercase and findByAddress compares exactly, so lookups must pass
        // lowercase addresses.
        address = address.toLowerCase();

        // One day before the largest possible timestamp
        lastUpdateTime = Long.MAX_VALUE - 86400000L;
    }
    
    /**
     * Deliver a message to this contact's conversation, or queue it
     * until the contact becomes active
     *
     * @param msg Message
     */
    public final void applyUpdate(Message msg) {

        // Set even when the message is only queued.
        notified = true;

        if (active) {
            getConversation().appendMessage(this, msg, 2);
            if (MXit.cardDeckEnabled && MainCanvas.instance.cardDeck != null) {
                Contact contact = this;
                CardDeck deck = MainCanvas.instance.cardDeck;
              String id = contact.getConversation().getName();

              // The conversation's name is added to deck.names while it has unread messages,
              // unless it is already listed or it is the current card while the deck is the top
              // screen. With nothing unread, the name is removed.
              if (contact.hasUnread()) {
                int idx = deck.findIndex(contact.getConversation(), -1, false);
                if (!deck.unreadNames.contains(id) && (idx != deck.currentIndex ||
                                                 MainCanvas.topScreen() !=
                                                 deck)) {
                  deck.unreadNames.addElement(id);
                }
              }
              else deck.unreadNames.removeElement(id);
            }
            MainCanvas.requestRelayout();
        } else {
            // Queued in the static pendingMessages shared by all contacts. copyFrom delivers it
            // once an update for the same address arrives with active set.
            pendingMessages.addElement(msg);
        }
    }
    
    /**
     * Does this contact have the hidden option bit (0x10) set?
     * 
     * @return boolean
     */
    public final boolean isHidden() {
        if( (options & 0x10) !=0 ){
         return true;
        }        
        return false;        
    }

    /**
     * Does this contact have one of the option bits 0x10 or 0x20 set?
     *
     * @return boolean
     */
    public final boolean isHiddenOrLocked() {
        if ((options & 0x30) != 0) {
            return true;
        }
        return false;
    }
    
    
    /*------------------------------------------------------------------*\
    ||                      ConversationScreen Methods                  ||
    \*------------------------------------------------------------------*/

    /**
     * Retrieve the number of unseen messages
     *
     * @return int
     */
  public int getUnreadCount() {
        return conversation==null ? 0 : conversation.countUnread();
    }

    public boolean hasUnread(){
        return getUnreadCount()!=0;
    }
    
    /**
     *
     *  Is the chat screen with this contact on top?
     *
     * @return boolean
     */
    public final boolean isConversationOpen() {
        if(conversation==null)
            return false;
        else
            return conversation.isActive();
    }

    /**
     * Retrieve the chat screen for this contact
     *
     * @return ChatScreen
     */
    public final ChatScreen getConversation() {
        // Created once on first use. The commands below reflect capabilities and MXit settings at
        // that moment only, so later changes to either do not alter the menu.
        if (null == conversation) {
            conversation = new ChatScreen(MainCanvas.mainScreen, label, 38, this);
            conversation.addCommand(MenuCommand.writeCommand);
            
            if( supportsFeatureN() ){
                if (MXit.playEnabled) {
                    conversation.addCommand(MenuCommand.cameraCommand);
                }
                if (MXit.settingsEnabled) {
                    conversation.addCommand(MenuCommand.passwordCommand);
                }
                if (MXit.extendedFeatures)
                    conversation.addCommand(MenuCommand.browseFilesCommand);
                if (MXit.voiceRecordingEnabled)
                    conversation.addCommand(MenuCommand.voiceNoteCommand);
            }
            
            if( supportsFeatureN() )
              conversation.addCommand(MenuCommand.replyCommand);
            
            if(MXit.canRenameFiles){
                // Only the normal-type branch of setTypeAndCapabilities grants FLAG_256.
                if( (capabilities & FLAG_256) != 0 )
                    conversation.addCommand(MenuCommand.renameCommand);
            }
            conversation.addCommand(MenuCommand.clearHistoryCommand);

            if ( isInfoType() ) {
                // hasInviteMenu is read only when the screen is created.
                if (hasInviteMenu) {  
                    conversation.addCommand(new MenuCommand(606, Command.OK, 5, (short)92));
                }
                conversation.addCommand(new MenuCommand(608, Command.OK, 4, (short)93));
                conversation.addCommand(new MenuCommand(607, Command.OK, 5, (short)94)); 
                          
            } 
           
        }
        
        return conversation;
    }
    
    public final boolean hasForm() {
        if (form != null) 
            return true;        
        return false;        
    }
    
    public final void setForm(FormElement form) {
        this.form = form;
    }
    
    public final FormElement getForm() {
        return this.form;
    }
    
    /**
     * Are this contact's labelname and address different
     * @return boolean
     */
    public final boolean isAliasDifferent(){
        // True when the address does not start with the label; an empty label never counts as
        // different. The label keeps its case while the address is lowercase, so label "Bob" with
        // address "bob@x" counts as different.
        if(address.indexOf(label)!=0 ){
            return true;
        }
        return false;
    }

    
    /**
     * Does this contact need to be refreshed?
     *
     * @return boolean
     */
    public final boolean isNeedsRefresh() {
        return needsRefresh;
    }

    /**
     * Is this contact of type gateway?
     *
     * @return boolean
     */
    public final boolean isGatewayType() {
        if (type == this.CONTACT_TYPE_GATEWAY) {
            return true;
        }

        return false;
    }
    
    public final boolean isSelfType() {
        if (type == CONTACT_TYPE_SELF) {
            return true;
        }
        return false;        
    }
    
    public final boolean isSelectable() {
        if( this.isSystemType() || this.isSelfType() || "".equals(this.displayName) )
            return false;
        return true;
    }
    
    /**
     * Mark this contact as no longer needing a refresh
     *
     * @param force boolean
     */
    public final void markRefreshed(boolean force) {
        // Self-type contacts keep their flag unless force is set.
        if (force || !isSelfType())
            needsRefresh = false;
    }

    
    /*------------------------------------------------------------------*\
    ||                         Constants                    ||
    \*------------------------------------------------------------------*/
    private static int[][] typeTable = new int[][] {
        { 0, 254, 241, 3, 16, 6, 256, 65538, 6, 272, 0, 0 },
        { 0, 257, 258, 0, 48, 1, 361, 65536, 32, 272, 0, 0 },
        { 1, 259, 260, 1, 64, 1, 361, 65536, 32, 272, 0, 0 },
        { 1, 261, 262, 1, 64, 1, 361, 65536, 32, 272, 0 },
        { 2, 263, 264, 1, 64, 3, 361, 65536, 32, 265, 0, 0 },
        { 4, 266, 267, 2, 9, 7, 361, 65536, 32, 272, 0, 0 },
        { 5, 270, 271, 0, 64, 1, 361, 65536, 32, 272, 0, 0 },
        { 3, 268, 269, 0, 64, 1, 361, 65536, 32, 272, 0, 0 },
        { 18, 76, 262, 0, 64, 1, 361, 65536, 32, 272, 0, 0 }
    };

    
    
    /**
     * Get the type code for a zero-based contact type index
     *
     * @param typeIdx int
     * @return int
     */
    public final static int networkCode(int typeIdx) {
        // typeIdx must be a row index of typeTable (0–8); column 0 holds the type code.
        return typeTable[typeIdx][0];
    }


    /**
     * Get a zero-based contact type index for the type code given
     *
     * @param typeCode int
     * @return int
     */
    public final static int indexOfType(int typeCode) {
        // Gateway, broadcast and phone codes (8, 9, 12) map to index 1 directly. Other codes take
        // the first row whose column 0 matches, so code 1 gives index 2 and code 0 gives index 0.
        // Unknown codes fall back to 0.
        switch (typeCode) {
        case CONTACT_TYPE_GATEWAY:
        case CONTACT_TYPE_BROADCAST:
        case CONTACT_TYPE_PHONE:
            return 1;
        default:
            for (int i = 0; i < typeTable.length; ++i) {
                if (typeTable[i][0] == typeCode)
                    return i;
            }
            return 0;
        }
    }

    /**
     * Writes into the static table shared by every caller; changing column 0 changes what
     * indexOfType and networkCode return.
     */
    public final static void setTableEntry(int type, int offset, int value) {
        typeTable[type][offset] = value;
    }
    
    /**
     * Get the contact type label for a zero-based contact type index
     *
     * @param typeIdx int
     * @return String
     */
    public final static String networkName(int typeIdx) {
        return MXit.getString(typeTable[typeIdx][1]);
    }

    /**
     * Get a localized type string for a zero-based
     * contact type index and type-data offset.
     *
     * @param typeIdx int
     * @param offset int
     * @return String
     */
    public final static String fieldLabel(int typeIdx, int offset) {
        return MXit.getString(typeTable[typeIdx][offset]);
    }

    /**
     * Reads column offset + 1, so offset must leave room for that column in the row.
     */
    public final static int fieldConstraints(int typeIdx, int offset) {
      return typeTable[typeIdx][offset+1];
    }
    
    /**
     * Reads column offset + 2, so offset must leave room for that column in the row.
     */
    public final static int fieldLength(int typeIdx, int offset) {
        return typeTable[typeIdx][offset+2];
      }

    /**
     * Always reads column 5 of the row.
     */
    public final static int minFieldLength(int typeIdx, int offset){
       return typeTable[typeIdx][5];
    }

    /*------------------------------------------------------------------*\
    ||                      Normalized Sort Comparison                  ||
    \*------------------------------------------------------------------*/

    private int getSortCategory() {
        // Consulted only to break ties between equal display names: system 0, separator 1, listed
        // relations 2, all others 5.
        if( isSystemType() )
            return 0;

        switch (relation) {
        case RELATION_SEPARATOR:
            return 1;
        case RELATION_BOTH:
        case RELATION_TO:
        case RELATION_FROM:
        case RELATION_NOTONLIST:
        case RELATION_GROUPMEMBER:
            return 2;
        default:
            return 5;
        }
    }

    /**
     * Accepts either a gateway index 4–8 or a service type code 19–23 and maps it to that
     * service's filterByType bit. Any other value returns null without searching.
     */
    public static Contact findByServiceType(int type) {
        int typeBit = -1;

        switch( type ){
            case 4:
            case CONTACT_TYPE_MSN:
            typeBit = 131072;
            break;
            case 5:
            case CONTACT_TYPE_ICQ:
            typeBit = 262144;
            break;
            case 6:
            case CONTACT_TYPE_AIM:
            typeBit = 524288;
            break;
            case 7:
            case CONTACT_TYPE_YAHOO:
             typeBit = 1048576;
            break;
            case 8:
            case CONTACT_TYPE_GOOGLE:
             typeBit = 2097152;
            break;
        }

        return typeBit == -1 ? null : Contact.findByType(typeBit);
    }

    public static int networkState(int type) {
        Contact contact = findByServiceType(type);
        return (contact == null ? RELATION_NONE : contact.relation);
    }




    /**
     * Return a resource index offset matching the given contact state.
     *
     * @param type int
     * @param state int
     * @return int
     */
    public final static int iconFor(int type, int state) {
      // resId starts at 2 for relations not listed, such as none and suggest. Not-on-list gives 1
      // for type 1 or special types, otherwise 18. The type then adds its base; for example, type
      // 4 with RELATION_TO gives 1 + 8 = 9, and type 14 always gives 26.
      int resId = 2;
      switch (state) {
        case RELATION_SEPARATOR:
          resId = 3;
          break;
        case RELATION_BOTH:
        case RELATION_FROM:
          resId = 0;
          break;
        case RELATION_TO:
        case RELATION_GROUPMEMBER:
          resId = 1;
          break;
        case RELATION_NOTONLIST:
          resId = (isNetworkType(type) || type == CONTACT_TYPE_GROUP ? 1 : 18);
          break;
      }

      switch (type) {
        case CONTACT_TYPE_GROUP:
          return (resId + 47);
        case 2:
          return (resId + 4);
        case 3:
          return (resId + 39);
        case 4:
          return (resId + 8);
        case 5:
          return (resId + 35);
        case CONTACT_TYPE_INFO:
          return 26;
        case 18:
          return (resId + 43);
        default:
          return resId;
      }
    }

    /*------------------------------------------------------------------*\
    ||                  Address to Display Address Conversion           ||
    \*------------------------------------------------------------------*/

    /**
     * Get a displayable version of this contact's address
     *
     * @return String
     */
    public final String getDisplayAddress() {
        if (isSystem) {
            return MXit.getString(329);
        }
        // Type 2 addresses keep only the part before '@', with '%' turned into '@': "bob%home@gw"
        // displays as "bob@home".
        if (type == 2) {
            return MXit.split(address, '@')[0].replace('%', '@');
        }

        if (type == CONTACT_TYPE_GROUP) {
            return address;
        }

        int atIndex;

        if ((atIndex = address.indexOf('@')) != -1) {
            // For addresses ending in "gateway", everything before the last '_' is kept, '@'
            // included: "x@y_gateway" displays as "x@y".
            if (address.endsWith("gateway"))
                return address.substring(0, address.lastIndexOf('_'));
            return address.substring(0, atIndex);
        }

        // Addresses without '@' show the label instead.
        return label;
    }

    /**
     * Copy contact data from an existing contact
     *
     * @param source Contact
     */
    public final void copyFrom(Contact source) {

        address = source.address;
        description = source.description;
        mood = source.mood;

        // Blank labels and display names from the source never replace existing ones. A null
        // source label or display name throws here.
        if (!source.label.trim().equals(""))
            label = source.label;

        if (!source.displayName.trim().equals(""))
            displayName = source.displayName;

        // Compared before relation is overwritten below; a changed relation marks the contact for
        // refresh.
        needsRefresh = relation != source.relation;
        // Restarts the 60-second window that checkRefreshTimeouts waits before reporting this
        // contact.
        lastUpdateTime = System.currentTimeMillis();
        relation = source.relation;
        statusCode = source.statusCode;
        active = source.active;

        Message msg;

        if (active) {
            // pendingMessages is shared by all contacts, so messages are matched by address and
            // delivered through applyUpdate, which attaches them because active is true here. i--
            // keeps the loop from skipping the element that shifts into the removed slot.
            for (int i = 0; i < pendingMessages.size(); ++i) {
                msg = (Message) pendingMessages.elementAt(i);

                if (address.equals(msg.contact.address)) {
                    applyUpdate(msg);
                    pendingMessages.removeElementAt(i--);
                }
            }
        }
    }




    /*──────────────────────────────────────────────────────────────────*\
    ||                               Utility Methods                    ||
    \*──────────────────────────────────────────────────────────────────*/

    /**
     * Is this contact in a both, to or not-on-list relation with us?
     *
     * @return boolean
     */
    public final boolean isAvailable() {
        if (relation == RELATION_BOTH ||
            relation == RELATION_TO ||
            relation == RELATION_NOTONLIST)
            return true;
        else
            return false;
    }

    /**
     * Is this contact in a none or suggest relation with us?
     *
     * @return boolean
     */
    public final boolean isOfflineContact() {
        // Self-type contacts never count as offline, whatever their relation.
        if( isSelfType() )
            return false;

        if (relation == RELATION_NONE ||
            relation == RELATION_SUGGEST ){
            return true;
        }

        return false;
    }
    
  
    /**
     * Get the label for this contact's relation
     *
     * @return String
     */
    public final String getRelationLabel() {
        // Relations not listed below, such as group member or separator, leave text id 0.
        int textId = 0;
        
        switch (relation) {
            case RELATION_NONE:
            case RELATION_SUGGEST:
                textId = 369;
                break;
            
            case RELATION_BOTH:
            case RELATION_FROM:
                textId = 365;
                break;
                
            case RELATION_TO:
                textId = 366; 
                break;
                
            case RELATION_NOTONLIST:
                textId = 368;
        }
        
        return MXit.getString(textId).toLowerCase();
    }
    
    /**
     * Get the status label for a presence status code
     *
     * @return String
     */
    public final String getStatusLabel() {
        // Codes above 10 fall back to the text for code 0.
        if (statusCode <= 10) {
            return MXit.getString(901 + statusCode);
        }
        return MXit.getString(901);
    }

    /**
     * Compare this contact to another by the alpha-numeric order
     * of their display name.
     *
     * @param other Contact
     * @return int
     */
    private int compareForSort(Contact other) {
        // With names equal ignoring case, self-type comes first, then the lower sort category,
        // then the label ignoring case. With different names, system types come first, otherwise
        // names compare ignoring case.
        if (displayName.toLowerCase().equals(other.displayName.toLowerCase())) {
            if (this.isSelfType()) {
                return (-1);
            }

            if (other.isSelfType()) {
                return (+1);
            }

            if (this.getSortCategory() == other.getSortCategory()) {
                return (this.label.toLowerCase()).compareTo(other.label.
                    toLowerCase());
            } else {
                return (this.getSortCategory() < other.getSortCategory()) ? -1 :
                    +1;
            }
        }

        if (this.isSystemType()) {
            return -1;
        }

        if (other.isSystemType()) {
            return +1;
        }

        return displayName.toLowerCase().compareTo(other.displayName.
            toLowerCase());
    }
    
    
    /**
     * Insert a contact into the list if so desired; otherwise the list
     * ought to be sorted before or at display.
     *
     * @param contact Contact
     * @param sorted boolean
     */
    public static void insertSorted(Contact contact, boolean sorted) {
        
        if (contact == null)
            return;
     
        synchronized (contacts) {
            if (sorted) {
                int size = contacts.size();
    
                for (int i = 0; i < size; i++) {
                    Contact c = (Contact) contacts.elementAt(i);
    
                    int res = contact.compareForSort(c);
    
                    if (res < 0) {
                        contacts.insertElementAt(contact, i);
                        return;
                    }

                    // When an entry with exactly the same display name ends a run of that name,
                    // the new contact goes right after it, keeping same-name contacts together.
                    // Self-type and unnamed contacts skip this.
                    if (!contact.isSelfType() && !contact.displayName.equals("") && c.displayName.equals(contact.displayName)
                            && (i + 1) < size && !((Contact) contacts.elementAt(i + 1)).displayName.equals(contact.displayName)) {
                        contacts.insertElementAt(contact, i + 1);
                        return;
                    }
                }
            } else
                contactListDirty = true;
    
            // Reached when no earlier position was found, or when unsorted; the unsorted path
            // leaves ordering to sortAll.
            contacts.addElement(contact);
    
            // Saved icons are keyed by label for self-type contacts and by address for the rest.
            String addr = contact.isSelfType() ? contact.label : contact.address;
            
            Byte saved;
            
            if( null != (saved = (Byte) MXit.iconIds.get(addr)) )
                contact.alertGroup = saved.byteValue();
        }
    }

    /**
     * Remove a certain contact from the list
     * @param contact
     */
    public static void removeContact(Contact contact) {
        synchronized (contacts) {    
            // Removes this instance if listed, otherwise the first contact with an equal address.
            contacts.removeElement((contacts.contains(contact)) ? contact : findByAddress(contact.address));
            MainCanvas.instance.listRefresh = 4;
        }
    }

    /**
     * Retrieve the contact with the given address
     *
     * @param address String
     * @return Contact
     */
    public static Contact findByAddress(String address) {
 
        synchronized (contacts) {
            int size = contacts.size();

            for (int i = 0; i < size; ++i) {
                Contact contact = (Contact) contacts.elementAt(i);

                // Exact, case-sensitive comparison; the first match wins.
                if (contact.address.equals(address)) {
                    return contact;
                }
            }

            return null;
        }
    }

    /**
     * Find a contact by its type.
     *
     * @param type int
     * @return Contact
     */
    public final static Contact findByType(int type) {
        // filterByType hands back copies, so the first match is looked up again by address to
        // return the instance held in contacts. The result is null when nothing matches.
        Vector v = filterByType(type);

        if (!v.isEmpty()) 
             return findByAddress(((Contact) v.firstElement()).address); 
        
        return null;
    }

    /**
     * type is a bit mask: each contact type maps to one bit below, and a contact is included when
     * its bit is in the mask. Separators and MXit.ownContact are never included. The result holds
     * new Contact copies (icon 0, no avatar URL, normalized again), so changing them does not
     * change the list.
     */
    public static Vector filterByType(int type) {
        Vector list = new Vector();
        synchronized(contacts)
        {
            int size = contacts.size();

            for (int i = 0; i < size; ++i) {
                Contact contact = (Contact) contacts.elementAt(i);
                boolean separator = contact.relation == RELATION_SEPARATOR;
                if (!separator && contact != MXit.ownContact) {
                    int typeBit;

                    switch (contact.type) {
                        case -1:
                        case CONTACT_TYPE_NORMAL:
                            typeBit = 4;
                            break;
                        case CONTACT_TYPE_GROUP:
                            typeBit = 16384;
                            break;
                        // Types 2, 3, 4 and 6 share one bit, so a mask cannot tell them apart.
                        case 2:
                        case 3:
                        case 4:
                        case 6:
                            typeBit = 16;
                            break;
                        case CONTACT_TYPE_GATEWAY:
                            typeBit = 8;
                            break;
                        case CONTACT_TYPE_BROADCAST:
                            typeBit = 32;
                            break;
                        case CONTACT_TYPE_SELF:
                            typeBit = 32768;
                            break;
                        case CONTACT_TYPE_PHONE:
                            typeBit = 8192;
                            break;
                        case CONTACT_TYPE_SYSTEM:
                            typeBit = 4096;
                            break;
                        case CONTACT_TYPE_MSN:
                            typeBit = 131072;
                            break;
                        case CONTACT_TYPE_ICQ:
                            typeBit = 262144;
                            break;
                        case CONTACT_TYPE_AIM:
                            typeBit = 524288;
                            break;
                        case CONTACT_TYPE_YAHOO:
                            typeBit = 1048576;
                            break;
                        case CONTACT_TYPE_GOOGLE:
                            typeBit = 2097152;
                            break;
                        default:
                            // Unknown types get no bit and are returned only when the mask has
                            // 0x40.
                            typeBit = 0;
                            break;
                    }

                    // 0x40 selects every type
                    if ((type & 0x40) != 0 || (typeBit & type) != 0) {
                        Contact copy = new Contact(0, contact.displayName,
                                                       contact.address,
                                                       contact.label,
                                                       contact.relation,
                                                       contact.type,
                                                       null);

                        // showInList is carried over only for self-type contacts and only when the
                        // mask includes the self bit (0x8000); other copies keep the default true.
                        if ((type & 0x8000) > 0 && contact.isSelfType()) {
                            copy.showInList = contact.showInList;
                        }

                        list.addElement(copy);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Find a contact's group by the group name
     *
     * @param displayName String
     * @return Contact
     */
    public static Contact findGroupByName(String displayName) {
        synchronized (contacts) {
            int size = contacts.size();
    
            for (int i = 0; i < size; ++i) {
                Contact contact = (Contact) contacts.elementAt(i);
    
                // Only self-type contacts match, by exact display name.
                if (contact.isSelfType() && contact.displayName.equals(displayName)) {
                    return contact;
                }
            }
    
            return null;
        }
    }

    /**
     * Get a vector of all the non-self contacts
     * with the given nickname
     *
     * @param displayName
     * @return Vector
     */
    public static Vector findContactsByName(String displayName) {
        Vector matches = new Vector();
        synchronized (contacts) {
            int size = contacts.size();
    
            for (int i = 0; i < size; ++i) {
                Contact contact = (Contact) contacts.elementAt(i);
    
                // Returns live list entries, not copies; the vector is empty when nothing matches.
                if (contact.displayName.equals(displayName) && !contact.isSelfType()) {
                    matches.addElement(contact);
                }
            }
    
            return matches;
        }
    }

    /**
     * Update the alert group of all contacts with the same display name
     */
    public static void updateAlertGroupByName(Contact c) {
        
        synchronized (contacts) {
           
            int size = contacts.size();

            for (int i = 0; i < size; ++i) {
                Contact contact = (Contact) contacts.elementAt(i);
                // Matches the exact display name, so c itself and self-type contacts of that name
                // are updated too.
                if (contact.displayName.equals(c.displayName)) 
                    contact.alertGroup = c.alertGroup;                
            }
        }
    }
    
    /*──────────────────────────────────────────────────────────────────*\
    ||                        Pending Update Cache Methods              ||
    \*──────────────────────────────────────────────────────────────────*/

    public boolean hasPendingUpdate;
 
    
    public static Hashtable pendingFlagMap = new Hashtable();

    /**
     * Removes and returns the stored flag for the address, or false when absent. Once the last
     * entry is removed the map is set to null, so any code adding entries must create a new
     * Hashtable first. Until then every call returns false.
     */
    public static boolean removePendingFlag(String address) {
        if (null == pendingFlagMap)
            return false;

        Boolean b = (Boolean) pendingFlagMap.get(address);

        if (b == null)
            return false;

        pendingFlagMap.remove(address);

        if (pendingFlagMap.isEmpty())
            pendingFlagMap = null;

        return b.booleanValue();
    }

    /**
     * Retrieve the Contact with the given label.
     * @param label String
     * @return Contact
     */
    public static Contact findByLabel(String label) {
        synchronized (contacts) {
            int size = contacts.size();
    
            for (int i = 0; i < size; ++i) {
                Contact contact = (Contact) contacts.elementAt(i);
    
                if (contact.label.equals(label)) {
                    return contact;
                }
            }
    
            return null;
        }
    }
    
    public static void reinsert(Contact contact) {
        // Removing first keeps the contact from being listed twice.
        Contact.removeContact(contact);
        Contact.insertSorted(contact, true);    
    }
    
    /**
     * Mark all contacts of the given type for removal.
     *
     * @param type int
     */
    public static void markTypeForRemoval(int type) {
        synchronized (contacts) {
            for (int i = 0; i < contacts.size(); ++i) {
                Contact c = (Contact) contacts.elementAt(i);
    
                if (c.type == type)
                    c.pendingRemoval = true;
            }
            
            // Here 2 maps to the MSN filter bit, 3 to Yahoo, 4 to ICQ and 5 to AIM, a different
            // numbering from findByServiceType. Type 18 passes the range test but reaches the
            // default branch and returns without marking anything more.
            if (type >= 2 && type <= 5 || type == 18) { 
                int typeBit = -1;
    
                switch (type) {
                    case 2:
                        typeBit = 131072;
                        break;
                    case 3:
                        typeBit = 1048576;
                        break;
                    case 4:
                        typeBit = 262144;
                        break;
                    case 5:
                        typeBit = 524288;
                        break;
                    default:
                        return;
                }
                
                // findByType returns the listed instance, not a filterByType copy, so the flag
                // reaches the real entry; null when no contact of the type is listed.
                Contact service = Contact.findByType(typeBit);
                if (service != null) service.pendingRemoval = true;
            }
        }
    }

    
    
    /**
     * Clear out any contacts marked for removal
     */
    public static boolean removeMarkedContacts() {
        // Removes every contact flagged pendingRemoval, clears any chat screen it already had and
        // returns whether anything was removed. When the last non-self contact with a given
        // display name goes, the self-type contact of that name goes too.
        int i = 0;
        boolean removed = false;
        synchronized (contacts) {
            do {
                boolean done = true;

                // Scans from the end so removals do not shift the indices still to be visited.
                i = contacts.size() - 1;
                if (i >= 0) {
                    do {
                        Contact contact = (Contact) contacts.elementAt(i);

                        if (contact.pendingRemoval) {
    
                            contacts.removeElement(contact);
                            removed = true;
                            
                            // Checks for an existing screen first, since getConversation would
                            // otherwise create one just to clear it.
                            if(contact.hasChat()) {
                                ChatScreen conversationScreen = contact.getConversation();
                                if (MXit.cardDeckEnabled && MainCanvas.instance.cardDeck != null) 
                                    MainCanvas.instance.cardDeck.closeTab(conversationScreen);
                                conversationScreen.clearHistory(); 
                            }

                          // The list changed, so the scan restarts from the end. Each restart
                          // follows at least one removal, so the outer loop ends once a full pass
                          // removes no self-type contact.
                          if (contact.isSelectable() && Contact.findContactsByName(contact.displayName).isEmpty()) {
                            Contact group = Contact.findGroupByName(contact.displayName);
                            contacts.removeElement(group);
                            done = false;
                            break;
                          }
                        }
                    }
                    while (--i >= 0);
                }
                else
                  break;
                if( done == true )
                  break;
            }
            while (true);
        
            return removed;
        }
    }

    /**
     * Reports at most one contact per call. The first contact still waiting for refresh whose last
     * update is over 60,000 ms old has its flag cleared and time reset, and the method returns
     * true at once.
     */
    public static boolean checkRefreshTimeouts() {
        synchronized (contacts) {
            boolean timedOut = false;
            int size = contacts.size();
    
            for (int i = 0; i < size; ++i) {
                Contact c = (Contact) contacts.elementAt(i);
    
                if (c.needsRefresh) {
                    if (c.lastUpdateTime + 60000L < System.currentTimeMillis()) {
                        c.lastUpdateTime = System.currentTimeMillis();
                        c.needsRefresh = false;
                        timedOut = true;
    
                    }
                }
    
                if (timedOut)
                    return true;            
            }
            
            return false;
        }
    }

    
    
    private static void quickSort(Contact[] array, int low, int high) {
        // Halving the span first means low + high is never formed, so the index cannot overflow
        // int.
        int icurrent = low + ((high - low) >> 1);    // works only for positive intervals
        Contact pivot = array[icurrent];

        // The pivot's slot receives array[low], leaving index low as the hole that the partition
        // fills and advances.
        array[icurrent] = array[low];
        int ipivot = low;

        // Elements the pivot sorts after move into the hole on the left; the element at the new
        // hole position moves out to i.
        for (int i = low + 1; i <= high; i++)
            if (pivot.compareForSort(array[i]) > 0) {
                array[ipivot] = array[i];
                ipivot = ipivot + 1;
                array[i] = array[ipivot];
            }

        // Ranges of one element are already sorted and skipped. The hole at ipivot lies outside
        // both recursive ranges, so the pivot can be written back last.
        if (ipivot - low > 1)
            quickSort(array, low, ipivot - 1);

        if (high - ipivot > 1)
            quickSort(array, ipivot + 1, high);

        array[ipivot] = pivot;
    }

    /**
     * Exceptions are swallowed. Any thrown while sorting arrive before removeAllElements, so the
     * vector keeps its previous order, and vectors of zero or one element are left alone.
     */
    public static void sortVector(Vector vector) {
        try {
            int len = vector.size();

            if (len > 1) {
                Contact[] array = new Contact[len];
        
                vector.copyInto(array);
                quickSort(array, 0, vector.size() - 1);
                vector.removeAllElements();
                
                for (int i = 0; i < array.length; i++)
                    vector.addElement(array[i]);               
            }
        }
        catch(Exception e){
        }
    }

    
    public static void sortAll(){
        // The flag is set first, so the sort always runs and the flag is false afterwards.
        contactListDirty = true;
        if (contactListDirty) {
            synchronized(contacts) {
                sortVector(contacts);
            }
            contactListDirty = false;
        }
    }
    
    public String toString() {
        return label;
    }

    public String lastMessage;
    public boolean notified;
    public String description;

    public String inviteMessage;

    // the profile as last received, null for a field not given; gender 0 or 1, and 2 when not given.
    // Screen 187 labels realName, birthday, region and language as title, first name, last name and
    // e-mail (texts 96, 94, 95, 93), and processPacket fills them from those profile fields.
    public String realName, birthday, region, language, joinDate;
    public int gender = 2;
    // the file id of an avatar asked for and not received yet
    public String avatarRequest;
    // set for an account that may not use the location and registration services
    public boolean restricted;

    /**
     * Does this contact have a chat screen associated to it?
     *
     * @return boolean
     */
    public final boolean hasChat() {
        if (conversation != null)
            return true;

        return false;
    }

    public final String moodText() {
        return MXit.getString(901 + mood);
    }

    /**
     * Gateway, broadcast and phone contacts: the types of typeTable row 1, whose login label
     * (258) is the one shown for them.
     */
    public final boolean isService() {
        return indexOfType(type) == 1;
    }

    /**
     * Always false: nothing tells when a contact is typing, the chat protocol has no such notice.
     */
    public final boolean isTyping() {
        return false;
    }

    /**
     * Only MXit users (the normal type) have a profile.
     */
    public final boolean hasProfile() {
        return isNormalType();
    }

    /**
     * The profile of a contact whose invite is still pending (relation -2) is not shown.
     */
    public final boolean isProfileVisible() {
        return relation != RELATION_SEPARATOR;
    }

    /**
     * Option bit 0x20, the locked one: its details are not edited, and it is not removed or
     * moved from the contact menu.
     */
    public final boolean isLocked() {
        return (options & 0x20) != 0;
    }

    /**
     * System contacts have no details to edit.
     */
    public final boolean hasDetails() {
        return !isSystemType();
    }

    /**
     * What the contact menu's remove entry (type 104) needs: system contacts are not removed.
     */
    public final boolean canRemove() {
        return !isSystemType();
    }

    /**
     * What the contact menu's entry 220 (type 18, add to the list) needs: the contact is not on
     * the list (a pending invite, relation -2, has its own answers).
     */
    public final boolean canAdd() {
        return notOnList && relation == RELATION_NOTONLIST;
    }

    /**
     * Contacts, not groups and not system contacts, can be moved to another group.
     */
    public final boolean canMove() {
        return !isSelfType() && !isSystemType();
    }

    /**
     * Set for a contact given as ready when built; its address is not shown or changed.
     */
    public final boolean isFixed() {
        return isSystem;
    }

    /**
     * Contacts with a pending invite (relation -2) or only suggested (7) are not offered for a
     * chat room.
     */
    public final boolean canJoin() {
        return relation != RELATION_SEPARATOR && relation != RELATION_SUGGEST;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * The contacts filed under this group, for a group (self type); 0 for any other contact.
     */
    public final int memberCount() {
        return isSelfType() ? findContactsByName(displayName).size() : 0;
    }

    /**
     * Colour spans (#rrggbb ... #??????) are read by MXit users, their groups and chat rooms.
     */
    public final boolean supportsColor() {
        return isNormalType() || isSelfType() || isInfoType();
    }

    public final boolean isOnline() {
        return statusCode != STATUS_OFFLINE;
    }

    /**
     * System contacts are not renamed or moved.
     */
    public final boolean isReadOnly() {
        return isSystemType();
    }

    /**
     * Is this contact a broadcast list?
     *
     * @return boolean
     */
    public final boolean isBroadcast() {
        if (type == this.CONTACT_TYPE_BROADCAST)
            return true;

        return false;
    }

    public final boolean isInfoType(){
       if (type == this.CONTACT_TYPE_INFO )
         return true;

       return false;
    }

    /**
     * Is this contact of type system?
     *
     * @return boolean
     */
    public final boolean isSystemType() {
        if (type == CONTACT_TYPE_SYSTEM)
          return true;
          
          return false;
    }    
    public final boolean isNormalType() {
        if (type == CONTACT_TYPE_NORMAL)
          return true;
          
          return false;
    }    
    
    public final boolean isPhoneType() {
        if (type == CONTACT_TYPE_PHONE)
            return true;

        return false;
    }    

   /**
    * Detect the gateway type from the address, enable that gateway and
    * report whether this is a gateway contact
    */
    public final boolean updateGatewayType() {
        int type = this.type;

        // Only gateway-type or service-type (19–23) contacts whose address has "_gateway@" after
        // its first character are examined.
        if (isGatewayType() || (type >= CONTACT_TYPE_MSN && type <= CONTACT_TYPE_GOOGLE)) {
            String address = this.address;

            if (address.indexOf("_gateway@") > 0) {
                // The address prefix picks the service, or a contact already of a service type
                // keeps it; the matching gateway index 4–8 is enabled.
                if (address.startsWith("msn") || type == CONTACT_TYPE_MSN) {
                    MXit.setGatewayEnabled(4, true);
                    type = CONTACT_TYPE_MSN;
                } else if (address.startsWith("icq") || type == CONTACT_TYPE_ICQ) {
                    MXit.setGatewayEnabled(5, true);
                    type = CONTACT_TYPE_ICQ;
                } else if (address.startsWith("aim") || type == CONTACT_TYPE_AIM) {
                    MXit.setGatewayEnabled(6, true);
                    type = CONTACT_TYPE_AIM;
                } else if (address.startsWith("yahoo") || type == CONTACT_TYPE_YAHOO) {
                    MXit.setGatewayEnabled(7, true);
                    type = CONTACT_TYPE_YAHOO;
                } else if (address.startsWith("gtalk") || type == CONTACT_TYPE_GOOGLE) {
                    MXit.setGatewayEnabled(8, true);
                    type = CONTACT_TYPE_GOOGLE;
                }
                
                setTypeAndCapabilities(type);
            }
        }

        // Tests the updated local type. A gateway-type contact with no matching prefix stays type
        // 8 and returns false.
        if ((type >= CONTACT_TYPE_MSN) && (type <= CONTACT_TYPE_GOOGLE))
            return true;

        return false;
    }

    /**
     * Does the address given refer to a disabled gateway?
     *
     * @param address String
     * @return boolean
     */
    public static boolean isDisabledGateway(String address) {
        // Service names count only after the first character (indexOf > 0). A gateway address
        // naming no known service counts as disabled; non-gateway addresses never do.
        if (address.endsWith("gateway")) {
          int network = -1;

          if (address.indexOf("msn") > 0) {
            network = 4;
          } else if (address.indexOf("icq") > 0) {
            network = 5;
          } else if (address.indexOf("aim") > 0) {
            network = 6;
          } else if (address.indexOf("yahoo") > 0) {
            network = 7;
          } else if (address.indexOf("gtalk") > 0) {
            network = 8;
          }

          if (network != -1 && MXit.isNetworkEnabled(network))
            return false;

          return true;
        }

        return false;
    }

     public final int getGatewayIndex(){
        switch ( type ){
            case CONTACT_TYPE_MSN:
                return 4;
            case CONTACT_TYPE_ICQ:
                return 5;
            case CONTACT_TYPE_AIM:
                return 6;
            case CONTACT_TYPE_YAHOO:
                return 7;
        }

        // Every type other than MSN, ICQ, AIM and Yahoo, including non-gateway types, gives 8.
        return 8;
      }

    /**
     * Is the given value one of 2, 3, 4, 5 or 18?
     *
     * @param type
     * @return boolean
     */
    public static final boolean isNetworkType(int type) {
      return ((type == 2) || (type == 3) ||
              (type == 4) || (type == 5) ||
               (type == 18) );
    }

    /**
     * Bits are only ever OR-ed in, never cleared, so a type change keeps every capability granted
     * for earlier types. For example, a normal contact later set to gateway still has FLAG_256.
     * Types 19–23, -1 and other unlisted codes match no branch and only receive FLAG_2048 and
     * FLAG_64.
     */
    public final void setTypeAndCapabilities(int type) {
        this.type = type;
        Contact contact = this;

        if (isGatewayType()) {
            contact.capabilities |= FLAG_16 | FLAG_32 | FLAG_4 | FLAG_1 | FLAG_2;
        } else if (contact.isPhoneType()) {
            contact.capabilities |= FLAG_16 | FLAG_32 | FLAG_4 | FLAG_2 | FLAG_1;
        } else if (contact.type == CONTACT_TYPE_GROUP) {
            contact.capabilities |= FLAG_2 | FLAG_1 | FLAG_4;
        } else if (contact.isSystemType()) {
            contact.capabilities |= FLAG_16 | FLAG_32 | FLAG_1;
        } else if (contact.isSelfType()) {
            contact.capabilities |= FLAG_32 | FLAG_1 | FLAG_2;
        } else if (contact.isInfoType()) {
            contact.capabilities |= FLAG_1 | FLAG_4 | FLAG_2 | FLAG_4096;
        } else if (contact.isBroadcast()) {
            contact.capabilities |= FLAG_1 | FLAG_4 | FLAG_2 | FLAG_4096 | FLAG_16;
        } else if (contact.isNormalType()) {
            contact.capabilities |= FLAG_128 | FLAG_256 | FLAG_32 | FLAG_4 | FLAG_8 |
                              FLAG_1 | FLAG_2 | FLAG_512 | FLAG_1024 | FLAG_4096;
        }

        contact.capabilities |= FLAG_2048 | FLAG_64;
    }

    public final boolean hasFlag1() {
        if ((capabilities & FLAG_1) != 0)
            return true;

        return false;
    }

    public final boolean hasFlag2() {
        if ((capabilities & FLAG_2) != 0)
            return true;

        return false;
    }

    public final boolean hasFlag4() {
        if ((capabilities & FLAG_4) != 0)
            return true;

        return false;
    }

    public final boolean hasFlag8() {
        if ((capabilities & FLAG_8) != 0)
            return true;

        return false;
    }

    public final boolean hasFlag16() {
        if ((capabilities & FLAG_16) != 0)
            return true;

        return false;
    }

    public final boolean supportsFeatureN() {
        // Needs both the global MXit.extendedFeatures switch and FLAG_32.
        if (MXit.extendedFeatures && (capabilities & FLAG_32) != 0)
            return true;

        return false;
    }

    public final boolean supportsFeatureP() {
        if ((capabilities & FLAG_128) != 0)
            return true;

        return false;
    }

    public final boolean supportsFeatureR() {
        if ((capabilities & FLAG_512) != 0)
            return true;

        return false;
    }

    public final boolean supportsFeatureS() {
        // Needs both the global MXit.extendedFeatures switch and FLAG_1024.
        if( MXit.extendedFeatures && (capabilities & FLAG_1024) != 0 )
            return true;

        return false;
    }

    public final boolean supportsFeatureT() {
        if ((capabilities & FLAG_2048) != 0)
            return true;

        return false;
    }

    public final boolean supportsFeatureU() {
        if ((capabilities & FLAG_4096) != 0)
            return true;

        return false;
    }

  public final boolean isGroupCode() {
      // The default char value 0 matches neither, so only contacts given 'A' or 'B', such as those
      // from the nine-argument constructor, count.
      if (groupCode == groupCodeB || groupCode == groupCodeA) {
          return true;
      }
      else return false;
  }

  /**
   * Frees the second avatar slot (index 1) of at most five contacts in list order, skipping
   * MXit.ownContact; slot 0 is kept. Returns whether anything was freed, and requests gc either
   * way.
   */
  public static boolean clearCachedAvatars() {
      boolean needsImageUpdate = false;
      int remaining = 5, size = 0, i = 0;
      Contact contact;
  
      synchronized (contacts) {
          size = contacts.size();
      
          for (; i < size && remaining > 0; ++i) {
              contact = (Contact) contacts.elementAt(i);
          
              if (contact != MXit.ownContact       
                  && (contact.avatarImages[1] != null || contact.avatarData[1] != null)) {
                  contact.avatarImages[1] = null;
                  contact.avatarData[1] = null;
                  needsImageUpdate = true;
                  --remaining;
              }
          }
      }
      
      Runtime.getRuntime().gc();
      
      return needsImageUpdate;
  }
  
  /**
   * Is Contact a separator (the main menu)
   * @return boolean
   */
  public final boolean isSeparator() { 
      if (relation == RELATION_SEPARATOR) 
          return true;      
      return false;      
  }
  
  /**
   * Turns raw avatar bytes into images and drops the bytes; a slot with no bytes keeps its current
   * image.
   */
  public static void decodeAvatars() {
    synchronized (contacts) {
        for (int i = 0, size = contacts.size(); i < size; ++i) {
            Contact contact = (Contact) contacts.elementAt(i);
        
            if (contact.avatarData[0] != null) {
                contact.avatarImages[0] = MXit.createImage(contact.avatarData[0]);
                contact.avatarData[0] = null;
            }        
            if (contact.avatarData[1] != null) {
                contact.avatarImages[1] = MXit.createImage(contact.avatarData[1]);
                contact.avatarData[1] = null;
            }
        }
    }
}

}
