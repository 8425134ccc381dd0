import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

public final class MainCanvas
	extends Canvas
	implements CommandHandler, Runnable, ItemCommandListener, ItemStateListener
{
	public static boolean enabled = false;

	// Shared canvas instance, used throughout the code.
	public static MainCanvas instance;

	public static int canvasWidth;

	private static Vector pendingActions = new Vector();

	public static long frameTime;

	public String[] labels;

	private String title;

	private String statusText;

	private String statusText2 = "";

	private String subtitle;

	public String[] menuLabels;

	public String[] choiceCodes;

	private boolean editorLock;

	private String currentText;

	public static Contact currentUser = new Contact();

	public static String clockText = "";

	public boolean active;

	private String keyBuffer;

	Image splashImage;

	private int mode;

	private Screen currentScreen2;

	private int ticks;

	public int currentPage;

	public boolean finished;

	public Screen currentScreen;

	public Screen activeWidget;

	public static ListScreen mainScreen;

	public static ListScreen[] screens;

	public CardDeck cardDeck;

	public static int cursorPosition;

	private int keyRepeat;

	private static int maxRetries = 5;

	private int lastSelection = -1;

	private String[] backgroundFiles = { "plas1.png", "plas2.png"};

	private int[] frameDelays = new int[2];

	private int[] anchorX = { 3, 3 };

	private int[] backgroundColors = { 0x000000, 0x000000 };

	public boolean[] keyHeld = new boolean[2];

	private boolean[] frameLoaded;

	public int frameIndex;

	private Image backBuffer;

	private boolean debugOverlay;

	/**
	 * The first maxRetries (5) calls resend the release event. After that, every call dispatches
	 * the key. Without touch, pointer or a held position, the count resets.
	 */
	private final void repeatKey(Screen scr)
	{
		if (!MXit.touchEnabled || cursorPosition == 0 || !MXit.pointerEnabled)
		{
			keyRepeat = 0;
			return;
		}
		if (keyRepeat < MainCanvas.maxRetries)
		{
			keyRepeat++;

			// repeat the held key while the finger stays down
			scr.onKeyReleased(cursorPosition);
		}
		else
		{
			if (lastSelection != -1)
			{
				ListScreen list = (ListScreen)scr;
				if ((cursorPosition == 51) || (cursorPosition == 57))
				{
					// auto-scroll up/down while holding finger above thumb or below thumb respectively
					if (lastSelection < list.thumbY)
					{
						cursorPosition = 51;
					}
					else if (lastSelection > ((list.thumbY) + (ListScreen.scrollThumb.getHeight())))
					{
						cursorPosition = 57;
					}
					else
					{
						// The finger is on the thumb, so nothing scrolls and the key is not
						// dispatched.
						pointerPressed(0, 0); // no movement
						return;
					}
				}
			}

			scr.dispatchKey(cursorPosition);
		}
	}

	private static void enqueue(Contact conv)
	{
		synchronized (MainCanvas.pendingActions)
		{
			MainCanvas.pendingActions.addElement(conv);
		}
	}

	public static void dequeue()
	{
		synchronized (MainCanvas.pendingActions)
		{
			// Removing from an empty queue does nothing.
			if (!MainCanvas.pendingActions.isEmpty())
			{
				MainCanvas.pendingActions.removeElementAt(0);
			}
		}
	}

	private void updateMenu(Screen scr)
	{
		// A self-type contact with no remaining members shows error 1035 instead of opening the
		// editor.
		boolean removedNewsContact = (currentUser.isSelfType() && Contact.findContactsByName(currentUser.displayName).size() == 0);
		if (removedNewsContact)
		{
			showErrorById(1035, scr);
			return;
		}

		boolean contains = activeWidget.commands.contains(MenuCommand.removeContactCommand);
		boolean normal = currentUser.isNormalType();
		// Together the first two terms equal "normal", so menus are rebuilt for normal contacts or
		// whenever the chat command is missing.
		if ((normal && !contains) || (normal && contains) || !activeWidget.commands.contains(MenuCommand.chatCommand))
		{

			activeWidget.clearCommands();

			if (MXit.isSmartphone && MXit.smartMode)
			{
				// With text present and no soft keys, the menu command goes first and send is
				// appended last.
				activeWidget.addCommand2(MXit.useSoftKeys? MenuCommand.sendCommand : (activeWidget.getText2() == null ? MenuCommand.sendCommand
						: MenuCommand.menuCommand));
			}
			else
			{
				activeWidget.addCommand2(MenuCommand.sendCommand);
			}

			activeWidget.addCommand2(MenuCommand.backCommand);
			activeWidget.addCommand2(MenuCommand.chatCommand);
			activeWidget.addCommand2(MenuCommand.emoticonCommand);
			activeWidget.addCommand2(MenuCommand.markupCommand);
			if (currentUser.supportsFeatureT())
			{
				activeWidget.addCommand2(MenuCommand.fileCommand);
			}
			if (MXit.isSmartphone && MXit.smartMode)
			{
				if (!MXit.touchEnabled || (MXit.legacyMode && MXit.allowLegacy))
				{
					activeWidget.addCommand2(MenuCommand.keypadCommand);
				}
			}
			if (currentUser.supportsFeatureP())
			{
				activeWidget.addCommand2(MenuCommand.removeContactCommand);
			}

			if (MXit.isSmartphone && MXit.smartMode)
			{
				if (activeWidget.getText2() != null && !MXit.useSoftKeys)
				{
					activeWidget.addCommand2(MenuCommand.sendCommand);
				}
			}

			MainCanvas.instance.applyCommands(activeWidget, false);
		}

		activeWidget.owner = currentUser;
		if (currentUser.isSelfType())
		{
			activeWidget.setParent(scr);
		}
		else
		{
			activeWidget.setParent(currentUser.getConversation());
		}

		if (currentUser.hasChatScreen())
		{
			showScreen(currentUser.getChatScreen());
		}
		else
		{
			activeWidget.setTitle2(currentUser.label);

			showScreen(activeWidget);
		}
	}

	private void sendMessage(ChatMessage msg, String imeiString)
	{
		// get main conversation...
		ConversationScreen conv = currentUser.getConversation();

		try
		{
			msg.prepare(currentUser, imeiString);

			int f31 = ChatMessage.encode(msg, true, false, false);
			conv.addMessage(currentUser, msg, 2, f31);
			showScreen(conv);
		}
		catch (Exception __e)
		{
			// Any failure while preparing or encoding leaves the user on the conversation with
			// message 1120.
			currentUser.clearNeedsLogin();
			showMessageById(1120, conv, false);
		}
	}

	public final synchronized void processCommand(MenuCommand cmd, ListItem selItem)
	{
		ListScreen oldForm = (ListScreen)cmd.parent;
		boolean flag = false;
		String s1 = "";
		if (selItem == null)
		{
			ListScreen channel = (ListScreen)oldForm.parent;
			FileTransfer file = (FileTransfer)oldForm.owner;
			s1 = file.fileName;
			if (file.getSize() > 50000)
			{
				flag = false;
				showErrorById(1127, channel);
			}
			else
			{
				for (int i2 = 0; i2 < 3; i2++)
				{
					for (int i3 = 0; i3 < 4; i3++)
					{
						// Cell keys pack row and column as row * 4 + column. Row 2, column 3 gives
						// key 11, so keys run 0..11.
						if (oldForm.isItemChecked(i2 << 2 | i3))
						{
							flag = true;
						}
					}
				}
				if (flag)
				{
					if (!MXit.isWithinQuota(file))
					{
						flag = false;
						showErrorById(1129, channel);
					}
					else
					{
						// Stops at the first checked cell that fails validation and shows one
						// error.
						for (int i2 = 0; i2 < 3 && flag; i2++)
						{
							for (int i3 = 0; i3 < 4 && flag; i3++)
							{
								if (oldForm.findItemByKey(i2 << 2 | i3).isChecked() && !MXit.validateCell(i2, i3, file))
								{
									showErrorById(1113, channel);
									flag = false;
								}
							}

						}
					}
				}
				else
				{
					// Nothing checked: return to the form without an error.
					showScreen(cmd.parent);
					return;
				}
			}
		}
		else
		{
			FileItem project = (FileItem)selItem;
			String s2 = project.url;
			FileItem view = (FileItem)selItem;
			s1 = view.path;
			FileTransfer file = new FileTransfer(FileManager.readFile(s2), s1);
			if (MXit.getChannelLimit() <= file.content.length || file.content.length >= 50000)
			{
				showErrorById(1127, cmd.parent);
				s1 = "";
			}
			ListScreen channel = (ListScreen)cmd.parent.parent;
			// The channel owner must be an int[] holding row then column.
			int i1 = ((int[])channel.owner)[0];
			int j1 = ((int[])channel.owner)[1];
			if (!MXit.isWithinQuota(file))
			{
				// Over quota is still accepted when the cell already holds this file name.
				if (!MXit.getCellValue(i1, j1).equals(file.fileName))
				{
					flag = false;
					showErrorById(1129, channel);
					s1 = "";
				}
			}
			else if (!MXit.validateCell(i1, j1, file))
			{
				flag = false;
				showErrorById(1113, channel);
				s1 = "";
			}
			else
			{
				ListItem item1 = channel.getSelectedItem();
				channel.toggleGroup(item1);
				item1.setText(MXit.getStringResource(419) + "[" + s1 + "]");
				requestRepaint(8);
			}
			// A non-empty s1 means every check passed. Each error path clears it.
			if (!"".equals(s1))
			{
				flag = true;
			}
		}
		if (flag)
		{
			String s3 = s1 + MXit.getStringResource(1049);
			// The confirmation goes to the grandparent if that is a conversation, otherwise one
			// level higher.
			oldForm = (cmd.parent.parent instanceof ConversationScreen? (ListScreen)cmd.parent.parent
					: (ListScreen)cmd.parent.parent.parent);
			showError(s3, oldForm);
		}
	}

	private void sendText(int i1, String s1)
	{
		Contact contact = (Contact)activeWidget.owner;
		int last = 0;
		int color = currentUser.getConversation().textColor;
		if (color == -1)
		{
			color = MXit.defaultTextColor;
		}
		String text;
		if (color != -1 && contact.supportsColor())
		{
			StringBuffer buffer = new StringBuffer(activeWidget.getText2());
			if (buffer.length() > 0)
			{
				String prefix = MXit.getTemplate(color);
				buffer.insert(0, prefix);
				char[] chars = new char[buffer.length() - prefix.length()];
				buffer.getChars(prefix.length(), buffer.length(), chars, 0);
				int offset = prefix.length();
				int count = chars.length;
				// re-insert the colour prefix after every "#rrggbb ... #??????" span
				for (int i = 0; i < count; i++)
				{
					if (chars[i] == '#' && i + 6 < count)
					{
						try
						{
							Integer.parseInt(new String(chars, i + 1, 6), 16);
							while (!"??????".equals(new String(chars, i++ + 1, 6))) {}
							// No prefix is added after a span that ends exactly at the end of the
							// text.
							if ((i += "??????".length()) == count)
							{
								break;
							}
							offset += i - last;
							last = i;
							buffer.insert(offset, prefix);
							offset += prefix.length();
						}
						catch (Exception e) {}
					}
				}
			}
			text = buffer.toString();
		}
		else
		{
			text = activeWidget.getText2();
		}

		int flags = MessageFlags.forText(text, i1);
		ChatMessage msg = new ChatMessage(contact, text);
		msg.flags = flags | 0x200;
		if (contact.isSelfType())
		{
			Vector members = Contact.findContactsByName(contact.displayName);
			showScreen(mainScreen);
			Dispatcher.sendGroupMessage(contact, members, text, 1, s1, msg.flags);
			String messageId = msg.messageId;
			for (int i = 0; i < members.size(); i++)
			{
				// One message object is re-targeted for each member, and its messageId is restored
				// before every append.
				msg.messageId = messageId;
				msg.flags &= ~0x10;
				Contact member = (Contact)members.elementAt(i);
				msg.recipient = member;
				member.getConversation().appendMessage(member, msg, 1);
			}
			notifyChange(2);
		}
		else
		{
			ConversationScreen conv = contact.getConversation();
			conv.setTitle2(contact.label);
			msg.flags &= ~0x10;
			conv.appendMessage(contact, msg, 1);
			showScreen(conv);
			Dispatcher.sendMessage(contact, text, 1, s1, flags);
		}
		activeWidget.setText("");
		// A 0x800000 flag from MessageFlags.forText shows notice 444 after the send.
		if ((flags & 0x800000) != 0)
		{
			showError(MXit.getStringResource(444), null);
		}
	}

	private static String parseAttributes(Contact conv, MenuCommand parent)
	{
		String sessionToken2 = parent.parent.getFieldText(361);

		// Both bits are cleared first so an unchecked box turns its bit off.
		conv.flags &= ~((1 << 21) | (1 << 22));

		if (parent.parent.getFieldText(363) == "true")
		{
			conv.sessionToken = sessionToken2;
			conv.flags |= 1 << 21;
		}

		if (parent.parent.getFieldText(360) == "true")
		{
			conv.flags |= 1 << 22;
		}

		// The token is returned even when it was not stored on the contact.
		return sessionToken2;
	}

	private static String readTitle(Screen screen)
	{
		String s1 = screen.getFieldText(273);

		// The placeholder text counts as no title.
		if(s1.equals(MXit.getStringResource(230)))
			return "";
		
		return s1;
	}

	private static int readVisibility(Screen screen)
	{
		String s1 = screen.getFieldText(296);

		if(s1.equals(MXit.getStringResource(416)))
			return 0;
		
		if(s1.equals(MXit.getStringResource(417)))
			return 1;
		
		if(s1.equals(MXit.getStringResource(418)))
			return 2;
		
		// Unrecognised values fall back to 0.
		return 0;
	}

	private static boolean validateName(String conversationName)
	{
		// The checks run in order: empty, placeholder, then duplicate name. The first failure
		// shows its error.
		if ("".equals(conversationName))
		{
			String s2 = formatString(1128, Integer.toString(1));
			showError(s2, null);
			return false;
		}

		if (MXit.getStringResource(230).equals(conversationName))
		{
			showError(MXit.getStringResource(1133), null);
			return false;
		}

		if (Contact.findByName(conversationName) != null)
		{
			showError(MXit.getStringResource(1027), null);
			return false;
		}

		return true;
	}

	private static void saveGroups(Contact conversation, Screen screen)
	{
		boolean bb;
		String name = screen.getFieldText(602);

		// A null conversation means a new group, which needs a unique, non-empty name.
		if (bb = (conversation == null))
		{
			if (name == null || "".equals(name))
			{
				showMessageById(605, null, false);
				return;
			}

			if(Contact.findGroup(name) != null)
			{
				String temp = formatString(1024, name);
				temp = temp + name + "'";
				showMessage(temp, null, false);
				return;
			}
		}

		ChoiceGroup gr = (ChoiceGroup)screen.getItem(3);
		Vector result = new Vector();
		for (int i = 0; i < gr.size(); i++)
		{
			if (gr.isSelected(i))
			{
				result.addElement(Contact.findGroup(gr.getString(i)));
			}
		}

		if (bb)
		{
			Dispatcher.updateGroups(bb, name, result);
		}
		else if (result.isEmpty())
		{
			return;
		}

		// conversation will be null if it is a new group being created
		if (!bb)
		{
			Dispatcher.updateGroups(bb, conversation.address, result);
		}
	}

	private static void setOwnerName(Contact conversation, Vector list, String alias)
	{
		for (int i = 0; i < list.size(); i++)
		{
			Contact user = (Contact)list.elementAt(i);
			user.displayName = alias;
		}

		// update the user's alias
		conversation.displayName = alias;
		conversation.label = alias;

		// save all changes
		MXit.syncData();
	}

	public final void sendFile(FileTransfer transfer)
	{
		Dispatcher.sendFile(transfer, prepareFile(transfer));
	}

	private static Contact[] prepareFile(FileTransfer transfer)
	{
		Contact[] recipients = null;
		Vector members = null;
		if (transfer.contact.isSelfType())
		{
			members = Contact.findContactsByName(transfer.contact.displayName);
		}
		char[][] entries;
		if (members != null)
		{
			entries = new char[members.size()][];
			for (int i = 0; i < members.size(); i++)
			{
				// Entries are built per member before self is appended. With notifySelf,
				// recipients therefore holds one more element than entries.
				entries[i] = ((Contact)members.elementAt(i)).getConversation().formatEntry(108, transfer.fileName, 0, transfer.getSize(), -1);
			}
			if (transfer.notifySelf)
			{
				members.addElement(Contact.forType(8192));
			}
			recipients = new Contact[members.size()];
			members.copyInto(recipients);
		}
		else
		{
			entries = new char[1][];
			// Non-group transfers return null recipients and format their one entry on the
			// explicit recipient, falling back to the contact.
			entries[0] = (transfer.recipient != null ? transfer.recipient : transfer.contact).getConversation().formatEntry(108, transfer.fileName, 0, transfer.getSize(), -1);
		}
		transfer.entries = entries;
		return recipients;
	}

	private static void restart(ListScreen screen)
	{
		instance.showLocalized(127, screen);
		// Activation is toggled off then on, and failures while re-enabling are ignored.
		TaskQueue.reset();
		ListScreen.setActive(false);
		try
		{
			ListScreen.setActive(true);
			ListScreen.setSuspended(false);
		}
		catch (Exception e)
		{
		}
		instance.dismiss();
	}

	private void refreshCards()
	{
		if (cardDeck != null)
		{
			CardDeck tdeck = cardDeck;
			for (int i1 = 0; i1 < tdeck.cards.size(); i1++)
			{
				ListScreen twnd = (ListScreen)tdeck.cards.elementAt(i1);
				if (MXit.useCardStack)
				{
					twnd.deck = tdeck;
					// Locked decks get no deck command.
					if (tdeck.locked == false)
					{
						twnd.addCommand2(MenuCommand.deckCommand);
					}
				}
				else
				{
					twnd.deck = null;
					twnd.removeCommand(MenuCommand.deckCommand);
				}
				twnd.setDirty(true);
				twnd.layout();
			}
		}
		else
		{
			// The first call only creates the deck. Per-card stack settings apply on later calls.
			cardDeck = new CardDeck(MainCanvas.mainScreen, 129, 80);
		}
		cardDeck.refresh();
	}

	private void insertText(MenuCommand cmd)
	{
		String s1;
		if (cmd.id == 106)
		{
			s1 = MXit.getTemplate(cmd.data.templateIndex);
		}
		else
		{
			s1 = (String)cmd.data.value;
		}

		int i1 = activeWidget.getCaretPosition();
		int j1 = activeWidget.getLength();
		// A caret at 0 or below is treated as the end of the text.
		if (i1 <= 0)
		{
			i1 = j1;
		}

		if (j1 > 0)
		{
			char[] v = new char[j1];
			if (MXit.isSmartphone && MXit.smartMode)
			{
				v = ((SmartTextScreen)activeWidget).getText().toCharArray();
			}
			else
			{
				activeWidget.getChars(v);
			}

			// ".+" and ".-" are inserted once at the caret, with no closing marker.
			if (s1.equals(".+") || s1.equals(".-"))
			{
				activeWidget.insert(s1, i1);
			}
			else
			{
				// The opening marker goes after the whitespace before the caret, or at 0 if there
				// is none. The closing marker goes at the next whitespace at or after i1 + len -
				// 1, or at the end. Example: "hello world" with the caret at 3 and s1 "*" gives
				// "*hello* world".
				int start = i1;
				if (i1 != v.length && i1 != 0)
				{
					start = i1 - 1;
				}
				// if prev char is white space -> insert
				for (int j = start; j >= 0; j--)
				{
					if ((j < v.length) && (v[j] == ' ' || v[j] == '\t' || v[j] == '\r' || v[j] == '\n'))
					{
						activeWidget.insert(s1, j + 1);
						break;
					}
					else if (j == 0)
					{
						activeWidget.insert(s1, j);
						break;
					}
				}

				j1 = i1 + (s1.length() - 1);
				char v2[] = new char[activeWidget.getLength()];
				if (MXit.isSmartphone && MXit.smartMode)
				{
					v2 = ((SmartTextScreen)activeWidget).getText().toCharArray();
				}
				else
				{
					activeWidget.getChars(v2);
				}
				// if next char is white space -> insert
				if (s1.startsWith("#"))
				{
					// A colour marker is closed by "#??????", the terminator that sendText scans
					// for.
					s1 = "#??????";
				}

				for (int j = j1; j <= v2.length; j++)
				{
					if (j == v2.length)
					{
						activeWidget.insert(s1, j);
						break;
					}
					else if (v2[j] == ' ' || v2[j] == '\t' || v2[j] == '\r' || v2[j] == '\n')
					{
						activeWidget.insert(s1, j);
						break;
					}
				}
			}
		}
		else
		{
			if (s1.equals(".+") || s1.equals(".-"))
			{
				activeWidget.setText(s1);
			}
			else
			{
				if (s1.startsWith("#"))
				{
					activeWidget.setText(s1 + "#??????");
				}
				else
				{
					activeWidget.setText(s1 + s1);
				}

			}
		}

		showScreen(activeWidget);
	}

	public final synchronized void begin(String text, Screen screen)
	{
		cursorPosition = 0;
		currentScreen2 = screen;
		keyBuffer = text;
		// begin leaves finished true. Only setDuration with a positive value clears it.
		ticks = 2000;
		currentPage = 0;
		finished = true;

		if (!active)
		{
			// The canvas is made current only on the first activation.
			setCurrentCanvas(this);

			active = true;
		}
	}

	public final synchronized void showLocalized(int id, Screen screen)
	{
		begin(MXit.getStringResource(id), screen);
	}

	public final synchronized void dismiss()
	{
		if (active)
		{
			active = false;
			// Returns to the screen passed to begin, or the main screen.
			showScreen((currentScreen2 == null ? MainCanvas.mainScreen : currentScreen2));
		}
	}

	public final void setDuration(int newDuration)
	{
		// Non-positive durations are ignored.
		if (newDuration > 0)
		{
			ticks = newDuration;
			currentPage = 0;
			finished = false;
		}
	}

	public final void increment(int delta)
	{
		currentPage += delta;
	}

	public final void drawProgressBar(Graphics g, int x, int y, int w, int h, long current, long end)
	{
		g.setColor(0x000000);
		g.drawRect(x, y, w, h);

		x += 1;
		y += 1;
		w -= 1;
		h -= 1;

		long t = w;
		// The fill is w * current / end, capped at w. Example: inner width 100, current 30, end
		// 120 gives 25. If end is 0 or current exceeds end, the bar is full.
		if ((current <= end) && (end != 0))
			t = Math.min(w, (w * current) / end);

		ListScreen.drawGradient(g, x, y, (int) t, h, 0xc6cee7, 0x737bbd, false, this.splashImage != null);
		x += t;
		t = w - t;
		// The tiled remainder and its inset apply only when more than one pixel is left.
		if (t > 1)
		{
			ListScreen.fillTiled(g, (int) x, y, (int) t, h, 0x8c8c8c, 0x000000);
			x += 1;
			y += 1;
			t -= 1;
			h -= 1;
		}
		ListScreen.drawGradient(g, (int) x, y, (int) t, h, 0xc6c6c6, 0xffffff, false, true);
	}

	private boolean handleKey(int cmd)
	{
		boolean flag = false;
		// '5' is consumed only while the current frame's key is held.
		if ((keyHeld[frameIndex]) && (cmd == '5'))
		{
			frameLoaded[frameIndex] = true;
			flag = true;
		}
		else if (cmd == '#')
		{
			debugOverlay = !debugOverlay;
			requestRepaint(8);
			flag = true;
		}
		return flag;
	}

	public final void setOverlay(Image img, int i1, int i2, int backColor)
	{
		// A null image leaves the overlay unchanged.
		if (img != null)
		{
			backBuffer = img;
			frameDelays[frameIndex] = i1;
			anchorX[frameIndex] = i2;
			backgroundColors[frameIndex] = backColor;
		}
	}

	private void playPendingSounds()
	{
		for (int i = 0; i < 2; i++)
		{
			if (frameLoaded[i])
			{
				// The sound path must sit just before the file name in pendingSounds. A missing
				// name gives index -2 and elementAt throws.
				int index = MXit.pendingSounds.indexOf(backgroundFiles[i]) - 1;
				String soundLoc = (String)MXit.pendingSounds.elementAt(index);
				Dispatcher.play(soundLoc);
			}
		}
	}
}
