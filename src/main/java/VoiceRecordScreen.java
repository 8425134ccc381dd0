/*
 * Records a voice clip from the microphone and, once stopped, shows a form to rename, play back,
 * send or open it. One screen instance is kept in recorderScreen and reused by open(), which
 * resets the timer text and starts capturing at once. startTime holds the capture start, or -1
 * while idle. startRecording() and stopRecording() switch the start and stop items and the
 * recording icon around that state. onEvent() routes the command types of both the screen and the
 * form, and muteVolume() silences any playback started from the form before it is left or sent.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class VoiceRecordScreen extends ListScreen implements ImageListener {
	/**
	 * Created on the first open() and reused afterwards, so per-recording state has to be reset
	 * there.
	 */
	public static VoiceRecordScreen recorderScreen;

	ItemNode timeItem;

	private ItemNode startItem, stopItem, recordingIcon;

	/**
	 * Capture start time in milliseconds, or -1 when no recording is running. startRecording() and
	 * stopRecording() act only on the matching state, so repeated start or stop commands do
	 * nothing.
	 */
	long startTime = -1;

	private AudioRecorder recorder = null;

	private FileData recording;

	private TextField nameField;

	private UiScreen recordForm;

	/**
	 * Player of the current playback, kept as Object and cast to Player in muteVolume(). hasPlayer
	 * tells whether it has been set.
	 */
	Object player;

	int volumeLevel;

	boolean hasPlayer, volumeMuted;

	private ChoiceGroup optionGroup;

	private VoiceRecordScreen(UiScreen parent) {
		super(parent, 35, 78);
		this.listener = this;

		this.parent = parent;

		recordingIcon = addActionItem(407);
		recordingIcon.setFlag(true, 8);

		// Shows elapsed time against the 60 limit, starting as "00:00/00:60".
		timeItem = addTextItem("00:00/00:" + Long.toString(60));
		timeItem.target = recordingIcon;
		timeItem.setFlag(false, 64);

		startItem = addStringCommand(408, (short) 76);
		startItem.icon = 2;
		startItem.target = this;

		stopItem = addStringCommand(409, (short) 77);
		stopItem.icon = 28;
		stopItem.target = this;
	}

	public static void showScreen() {
		MainCanvas.instance.showScreen(recorderScreen);
	}

	public static void open(MenuCommand command) {
		if (MXit.voiceRecordingEnabled) {
			if (recorderScreen == null)
				recorderScreen = new VoiceRecordScreen(command.parent);
			// The parent is set on every open because the single instance is reached from
			// different screens.
			recorderScreen.setParent(command.parent);
			recorderScreen.relayout();

			recorderScreen.startTime = -1;
			recorderScreen.timeItem.setText("00:00/00:" + Long.toString(60));

			// The pause command is posted only when capture actually started.
			if (recorderScreen.startRecording()) {
				MenuCommand.post(MenuCommand.pauseCommand, MainCanvas.instance);
			}
		}
	}

	private boolean startRecording() {
		if (startTime == -1) {
			String baseUrl = "capture://audio?encoding=audio/amr";

			try {
				recorder = new AudioRecorder(baseUrl);

				// If the first start throws, a second AudioRecorder is built from the same URL and
				// started. Only if that also fails does the outer handler show message 1122 and
				// return false, leaving startTime at -1.
				try {
					recorder.startRecording();
				} catch (Exception e) {
					// Retry once with a fresh recorder
					recorder = new AudioRecorder(baseUrl);
					recorder.startRecording();
				}
			} catch (Exception e) {
				MainCanvas.showMessageById(1122, parent, false);

				return false;
			}

			startTime = System.currentTimeMillis();

			startItem.setActive(false);
			stopItem.setActive(true);

			this.selectItem(stopItem);

			recordingIcon.setTextResource(443);
		}
		return true;
	}

	void stopRecording(boolean save) {
		if (startTime != -1) {
			// startTime is cleared first, so a second stop, such as the one from
			// handleCommandItem, is ignored.
			startTime = -1;

			startItem.setActive(true);
			stopItem.setActive(false);

			this.selectItem(startItem);

			recordingIcon.setTextResource(407);

			// Errors while closing the capture are swallowed, so the UI state already switched
			// stays and saving still goes ahead.
			try {
				recorder.recordControl.commit();
				recorder.player.stop();
				recorder.player.deallocate();
				recorder.player.close();
			} catch (Throwable e) {
			}

			if (save) {
				byte[] data = recorder.recordBuffer.toByteArray();
				// An empty capture shows the same message as a failed start, and no form is built.
				if (data == null || data.length == 0) {
					MainCanvas.showMessageById(1122, parent, false);
					return;
				}

				recording = new FileData(data);

				recording.owner = MainCanvas.currentUser;
				// The name joins string 415, recordingCounter passed to padLeft with width 3 and
				// '0', a dot and the extension for the file type. The counter is then advanced and
				// saved so the next recording gets the next number.
				recording.fileName = MXit.getString(415)
						+ MXit.padLeft(Integer.toString(MXit.recordingCounter), 3, '0') + "." //$NON-NLS-1$
						+ FileData.extensionFor(recording.type);
				recording.flags = 1025;

				// Advance the counter used in the next recording's file name
				MXit.recordingCounter++;
				MXit.saveSettings();

				FileData savedata = this.recording;
				recordForm = new UiScreen(new Form(MXit.getString(445)), parent,
						this, 79, 5);
				recordForm.addCommand(MenuCommand.menuCommand);

				// Pre-filled with the default name truncated to the field's 32-character limit.
				nameField = new TextField(MXit.getString(413),
						MXit.truncate(savedata.fileName, 32), 32,
						MXit.textConstraints());
				recordForm.addItem(nameField);

				recordForm.addItem(new StringItem(MXit.getString(379),
						savedata.getSize() + MXit.getString(357)));

				Contact galleryAlbum = Contact.findByType(8192);
				// The gallery choice appears only when a type-8192 contact exists, the owner is
				// not that contact, and the owner is not a self-type owner whose label equals the
				// gallery's display name. Otherwise optionGroup is null and case 80 leaves
				// saveToGallery untouched.
				if (galleryAlbum != null && ((!savedata.owner.isSelfType() || !galleryAlbum.displayName.equals(savedata.owner.label)) && savedata.owner != galleryAlbum)) {
					optionGroup = new ChoiceGroup(null,
							ChoiceGroup.MULTIPLE,
							new String[] { MXit.getString(328) }, null);
					optionGroup.setSelectedIndex(0, false);
					recordForm.addItem(optionGroup);
				} else {
					optionGroup = null;
				}

				recordForm.addCommand(MenuCommand.sendRecordingCommand);
				recordForm.addCommand(MenuCommand.openCommand);
				recordForm.addCommand(MenuCommand.cancelCommand);
				recordForm.removeCommand(MenuCommand.backCommand);

				MainCanvas.instance.showScreen(recordForm);
			}
		}
	}

	public final void onEvent(MenuCommand command) {
		switch (command.type) {
		case 5:
			muteVolume();
			MainCanvas.instance.showScreen(this);
			break;

		case 55:
			stopRecording(false);

			MainCanvas.instance.showScreen(parent);
			return;

		case 76:
			startRecording();
			return;

		case 77:
			stopRecording(true);
			return;

		// The player fields are set only when playFile succeeds. volumeMuted is reset so that the
		// next mute takes effect.
		case 78: {
			// Play back the recording
			recordForm.removeCommand(MenuCommand.menuCommand);

			recordForm.addCommand(MenuCommand.stopPlaybackCommand);
			if (MXit.playFile(recording)) {
				player = MXit.currentPlayer;
				hasPlayer = true;
				volumeMuted = false;
			}
		}
			return;

		case 79:
			muteVolume();
			return;

		case 80:
			muteVolume();

			// The edited name and the gallery choice are copied into the recording before
			// dispatch. Any exception is swallowed and the form stays shown.
			try {
				if (recording != null && nameField != null)
					recording.fileName = nameField.getString();
				if (optionGroup != null) {
					recording.saveToGallery = optionGroup.isSelected(0);
				}
				MainCanvas.instance.dispatch(recording);
				MainCanvas.instance.showScreen(parent);
			} catch (Exception e) {
			}
			return;

		case 97:
			if (recording != null && nameField != null)
				recording.fileName = nameField.getString();
			// The recording, carrying the edited name, goes to the type-97 list screen as the
			// command's data.
			command.data = recording;
			ListScreen.showScreen(97, command);
			return;

		default:
			break;
		}
	}

	private final void muteVolume() {
		if (hasPlayer && !volumeMuted) {
			// Saves the current level before zeroing it. The guard makes this happen once per
			// playback, so a second mute cannot overwrite the saved level with 0.
			volumeLevel = ((VolumeControl)((Player) player).getControl("VolumeControl")).getLevel();
			MXit.setMuted(player, true);
			MXit.setVolume(player, 0); // Set the volume to zero
			volumeMuted = true;
		}
	}

	protected final void handleCommandItem(MenuCommand command, ItemNode node) {
		// Any command item first stops a running capture without saving, so leaving the screen
		// does not keep the microphone open.
		stopRecording(false);
		super.handleCommandItem(command, node);
	}
}
