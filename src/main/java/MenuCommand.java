/*
 * Defines the app's menu commands as shared LCDUI Command objects and dispatches them to listeners
 * on a background thread. initCommands builds the commands, keeps most of them in static fields
 * and then starts the worker. Callers hand a command to post, which records the listener on the
 * command and appends it to a static FIFO queue. run takes entries off that queue one at a time
 * and calls the listener's onEvent outside the lock. Each command is a single shared object, so
 * its listener field holds only the latest post.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The Runnable side uses only the static queue, so it does not matter which instance a Thread
 * runs; initCommands uses workerCommand.
 */
public final class MenuCommand extends Command implements Runnable  {
	/**
	 * Message type given at construction; the worker tests it only for the value 1. Several
	 * commands share a value (4 for exitCommand and softLeftCommand, 191 for emptyCommand and
	 * signupCommand, 100 for signInCommand and renameCommand), so it does not identify a command
	 * on its own.
	 */
	public short type;
	public Object data;				// user data	
	/**
	 * Set by post and read by the worker when the command is dequeued; enqueue leaves it as it
	 * was, so a command never posted has none and the worker skips it.
	 */
	public ImageListener listener;
	/**
	 * Set only by the label/msgType/keyCodes constructor and held by reference; null for every
	 * other command.
	 */
	public int[] keyCodes;
	/**
	 * The type of the screen that posted the command, separate from the priority passed to the
	 * Command constructor. The constructors here never set it, so it stays -1 unless assigned elsewhere.
	 */
	public int screenType = -1;
	public ItemNode owner;
	public UiScreen parent;
		
	public MenuCommand(int label, int cmdType, int priority, short msgType) {
		// label is passed to MXit.getString and the result becomes the visible text; cmdType and
		// priority go straight to Command, where a lower priority number ranks higher.
		super(MXit.getString(label), cmdType, priority);
		type=msgType;
	}
		
	public MenuCommand(short msgType) {
		// Command.OK sits in the priority slot, so this is an unlabelled SCREEN command with
		// priority 4.
		super("", Command.SCREEN, Command.OK);
		type=msgType;
	}
	
	public MenuCommand(int label, short msgType) {
		// Resolves the string id and hands off to the String constructor, so the result is a
		// SCREEN command of priority 4.
		this(MXit.getString(label), msgType);
	}

	public MenuCommand(String label, short msgType) {
		super(label, Command.SCREEN, Command.OK);
		type=msgType;
	}
	
	// always an OK command of priority 1 with type 191, whatever is passed in
	private MenuCommand(String caption, int cmdType, int priority, short msgType) {
		super(caption, Command.OK, Command.SCREEN);
		
		type = 191;
	}

	// the type is always 66, msgType is not used
	public MenuCommand(int label, short msgType, int[] keyCodes) {
		// Through the String constructor this becomes a SCREEN command of priority 4 before the
		// key codes are attached.
		this(MXit.getString(label), (short) 66);
		this.keyCodes=keyCodes;
	}
		
	/**
	 * Pending commands in arrival order, shared by every producer thread and the worker; all
	 * access locks on this Vector so that wait and notifyAll can use its monitor.
	 */
	private static Vector queue = new Vector();
	
	/**
	 * Must run before any static command field is read, since they are null until assigned here.
	 * Each call replaces the fields with new objects and starts another worker thread on the same
	 * queue.
	 */
	static void initCommands() {
		discardCommand = new MenuCommand(55, Command.CANCEL, 1, (short) 116);
		resendCommand = new MenuCommand(13, Command.OK, 4, (short) 115);
		
		// A String caption followed by three numbers matches only the private constructor.
		emptyCommand = new MenuCommand("", Command.OK, 1, (short) 191);
		contactMenuCommand = new MenuCommand(145, Command.OK, 1, (short) 186);
		acceptCommand = new MenuCommand(134, (short) 165);
		declineCommand = new MenuCommand(135, (short) 166);
		retryCommand = new MenuCommand(15, Command.OK, 2, (short) 164);
		updateCommand = new MenuCommand(16, Command.OK, 2, (short) 22);
		new MenuCommand(26, Command.OK, 3, (short) 167);
		new MenuCommand(213, Command.OK, 3, (short) 168);
		downCommand = new MenuCommand(37, Command.ITEM, 4, (short) 86);
		upCommand = new MenuCommand(36, Command.ITEM, 5, (short) 85);
		closeCommand = new MenuCommand((short) 7);
		mapCommand = new MenuCommand(212, (short) 137);
 		// Eleven key codes are attached here; type 66 comes from that constructor, not from this
 		// argument.
 		keypadCommand = new MenuCommand(206, (short) 66, new int[] {216, 163, 275, 162, 221, 156, 630, 145, 223, 19, 29} );
		sliceCommand = new MenuCommand(26, Command.OK, 3, (short) 52);
		// Sign in goes through the terms (type 100); MXit.startRegistration then opens the forms (type 26).
		signInCommand = new MenuCommand(15, Command.OK, 4, (short) 100);
		
		// workerCommand has type 1, the value that makes run return, so enqueuing it (or the
		// unnamed type 1 command on the next line) stops the worker after any earlier entries are
		// handled.
		workerCommand = new MenuCommand(10, Command.EXIT, 1, (short) 1);
		new MenuCommand(438, Command.EXIT, 1, (short) 1);

		backCommand = new MenuCommand(1, Command.BACK, 2, (short) 0);
		selectCommand = new MenuCommand(3, Command.OK, 3, (short) 2);
		dialCommand = new MenuCommand(23, Command.CANCEL, 2, (short) 3);
		exitCommand = new MenuCommand(4, Command.OK, 2, (short) 4);
		softLeftCommand = new MenuCommand(63, Command.OK, 2, (short) 4);
		cancelCommand = new MenuCommand(2, Command.CANCEL, 2, (short) 5);
		okCommand = new MenuCommand(7, Command.OK, 3, (short) 6);
		doneCommand = new MenuCommand(11, Command.OK, 3, (short) 8);
		chooseFileCommand = new MenuCommand(38, Command.OK, 4, (short) 96);
		writeCommand = new MenuCommand(12, Command.OK, 4, (short) 9);
		nextCommand = new MenuCommand(13, Command.OK, 2, (short) 11);
	    closeChatCommand = new MenuCommand(446, Command.OK, 9, (short) 112);

		previousCommand = new MenuCommand((short) 12);
		openChatCommand = new MenuCommand(8, Command.OK, 2, (short) 13); 
		editCommand = new MenuCommand(18, Command.OK, 3, (short) 23);
		refreshCommand = new MenuCommand(9, Command.OK, 3, (short) 14);
		new MenuCommand((short) 25);
		// type 28 opens the emoticon picker; sending a text is nextCommand (type 11)
		emoticonCommand = new MenuCommand(28, Command.OK, 3, (short) 28);
		new MenuCommand((short) 40);
		new MenuCommand((short) 88);

		mediaCommand = new MenuCommand(11, Command.OK, 3, (short) 125);
		new MenuCommand(11, Command.OK, 3, (short) 126);
		new MenuCommand(11, Command.OK, 3, (short) 128);
		new MenuCommand((short) 101);

		homeCommand = new MenuCommand(4, Command.OK, 4, (short) 161);
		infoCommand = new MenuCommand(4, Command.OK, 4, (short) 159);
			
		//non-touch phones only
		if (MXit.isNonTouch) {
			// cameraCommand stays null when MXit.isNonTouch is false, so code that shows it must
			// check for null.
			cameraCommand = new MenuCommand(21, Command.OK, 5, (short) 10);
			new MenuCommand(21, Command.OK, 5, (short) 20);
		}
		
		//QWERTY phones only
		if (MXit.hasQwerty) {
			// voiceNoteCommand stays null when MXit.hasQwerty is false.
			voiceNoteCommand = new MenuCommand(35, Command.OK, 6, (short) 29);
		}
		{ // the recorder's commands, which it posts on every phone
			new MenuCommand(408, (short) 76);
			menuCommand = new MenuCommand(410, Command.SCREEN, 3, (short) 78);
			stopPlaybackCommand = new MenuCommand(409, (short) 79);
			new MenuCommand(409, (short) 77);                        
			sendRecordingCommand = new MenuCommand(412, (short) 80);
			openCommand = new MenuCommand(24, (short) 97);
			pauseCommand = new MenuCommand((short) 114);
		}

		replyCommand = new MenuCommand(31, Command.OK, 8, (short) 46);
		saveFileCommand = new MenuCommand(24, Command.OK, 4, (short) 50); 
		new MenuCommand((short) 44);	
		logoutCommand = new MenuCommand(67, (short) 180); 
		signupCommand= new MenuCommand(67, (short) 191);
		browseFilesCommand = new MenuCommand(67, Command.OK, 7, (short) 63);
		copyCommand = new MenuCommand(11, Command.OK, 3, (short) 48);
		new MenuCommand((short) 45);
		fileDetailsCommand = new MenuCommand(19, Command.OK, 4, (short) 90);
		sendFileCommand = new MenuCommand(13, Command.OK, 4, (short) 127);
		shareCommand = new MenuCommand(13, Command.OK, 7, (short) 51);
		deleteFileCommand = new MenuCommand(228, Command.BACK, 5, (short) 134);


		useAsAvatarCommand = new MenuCommand(81, Command.OK, 4, (short) 179);

		confirmCommand = new MenuCommand(225, Command.OK, 3, (short) 189);  
		rejectCommand = new MenuCommand(226, Command.OK, 3, (short) 190); 
		new MenuCommand((short) 172);

        clearCommand = new MenuCommand(11, Command.OK, 3, (short) 65);
        inviteCommand = new MenuCommand(609, Command.OK, 1, (short) 95);
		clearHistoryCommand = new MenuCommand(45, Command.OK, 4, (short) 99); 
		// renameCommand stays null unless MXit.canRenameFiles is true, and it shares type 100 with
		// signInCommand.
		if (MXit.canRenameFiles) renameCommand = new MenuCommand(46, Command.OK, 5, (short) 100);
		mailCommand = new MenuCommand(32, Command.OK, 6, (short) 74); 
		styleCommand = new MenuCommand(428, Command.OK, 7, (short) 82); 
		passwordCommand = new MenuCommand(30, Command.OK, 9, (short) 59); 
		historyCommand = new MenuCommand(29, Command.OK, 8, (short) 54); 
		new MenuCommand(29, Command.OK, 8, (short) 129); 
		backspaceCommand = new MenuCommand(47, Command.OK, 10, (short) 105);
		ignoreCommand = new MenuCommand(228, Command.BACK, 2, (short) 102); 
		notifyCommand = new MenuCommand(87, Command.BACK, 4, (short) 181);
		new MenuCommand(62, Command.OK, 3, (short) 124);
		removeContactCommand = new MenuCommand(217, Command.OK, 5, (short) 104);

        // Started after every field is assigned; commands enqueued before this line wait in the
        // queue until the thread runs.
        new Thread(workerCommand).start();
	}
			
	public static void post(MenuCommand cmd, ImageListener listener) {
		// Overwrites any listener from an earlier post; if the same shared command is still queued
		// from before, that entry is also delivered to this new listener.
		cmd.listener = listener;
		enqueue(cmd);
	}

	/**
	 * Appends without touching listener and wakes the waiting worker; a null entry is taken off
	 * and dropped when the worker's dispatch throws into its catch.
	 */
	public static void enqueue(MenuCommand cmd) {
		synchronized (queue) {
			queue.addElement(cmd);
			queue.notifyAll();
		}
	}

	public static MenuCommand workerCommand;
	public static MenuCommand keypadCommand;
	public static MenuCommand dialCommand;
	public static MenuCommand backCommand;
	public static MenuCommand selectCommand;
	public static MenuCommand exitCommand;
	public static MenuCommand softLeftCommand;
	public static MenuCommand okCommand;
	public static MenuCommand closeCommand;
	public static MenuCommand doneCommand;
	public static MenuCommand writeCommand;
	public static MenuCommand clearHistoryCommand;
	public static MenuCommand cameraCommand;
	public static MenuCommand nextCommand;
	public static MenuCommand previousCommand;
	public static MenuCommand cancelCommand;
	public static MenuCommand openChatCommand;
	public static MenuCommand refreshCommand;
	public static MenuCommand editCommand;
	public static MenuCommand emoticonCommand;
	public static MenuCommand replyCommand;
	public static MenuCommand browseFilesCommand;
	public static MenuCommand copyCommand;
	public static MenuCommand saveFileCommand;
	public static MenuCommand shareCommand;
	public static MenuCommand mapCommand;
	public static MenuCommand menuCommand;
	public static MenuCommand stopPlaybackCommand;
	public static MenuCommand pauseCommand;
	public static MenuCommand chooseFileCommand;
	public static MenuCommand voiceNoteCommand;
	public static MenuCommand inviteCommand;
	public static MenuCommand clearCommand;
	public static MenuCommand renameCommand;
	public static MenuCommand sendRecordingCommand;
	public static MenuCommand homeCommand;
	public static MenuCommand openCommand;
	public static MenuCommand closeChatCommand;
	public static MenuCommand mailCommand;
	public static MenuCommand styleCommand;
	public static MenuCommand passwordCommand;
	public static MenuCommand historyCommand;
	public static MenuCommand backspaceCommand;
	public static MenuCommand mediaCommand;
	public static MenuCommand sliceCommand;
	public static MenuCommand fileDetailsCommand;
	public static MenuCommand sendFileCommand;
	public static MenuCommand retryCommand;
	public static MenuCommand deleteFileCommand;
	public static MenuCommand logoutCommand;
	public static MenuCommand signupCommand;
	public static MenuCommand useAsAvatarCommand;
	public static MenuCommand upCommand;
	public static MenuCommand downCommand;
	public static MenuCommand notifyCommand;
	public static MenuCommand ignoreCommand;
	public static MenuCommand signInCommand;
	public static MenuCommand confirmCommand;
	public static MenuCommand rejectCommand;
	public static MenuCommand resendCommand;
	public static MenuCommand discardCommand;
	public static MenuCommand infoCommand;
	public static MenuCommand contactMenuCommand	;
	public static MenuCommand emptyCommand;
	public static MenuCommand acceptCommand;
	public static MenuCommand declineCommand;
	public static MenuCommand updateCommand;
	public static MenuCommand removeContactCommand;
	
	/**
	 * Loops for the life of the worker: block until the queue has an entry, take the oldest, then
	 * dispatch.
	 */
	public final void run() {
		while (true) {
			MenuCommand command = null;
			try {
				synchronized (queue) {
					while (queue.isEmpty()) queue.wait();
					// Takes from the front, so commands are handled in the order they were
					// enqueued.
					command = (MenuCommand) queue.firstElement();
					queue.removeElementAt(0);
				}
				
				// Called after the lock is released so producers can keep enqueuing while a
				// handler runs; any Throwable it throws is swallowed and the loop moves on.
				if (command.listener != null) command.listener.onEvent(command);
			} catch (Throwable t) { }
			
			// the worker stops after handling a command of type 1, even one whose handler failed
			if (command != null && command.type == 1) {
				return;
			}
		}
	}
}
