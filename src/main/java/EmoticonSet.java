import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * An emoticon set parsed from a stored record, together with its frames and
 * animations.
 */
public final class EmoticonSet {
	/**
	 * Tag of the set block that holds the spritesheet and the set properties.
	 */
	private static final int TAG_IMAGEDATA = 108;

	/**
	 * Tag of the delay in milliseconds between animation frames.
	 */
	private static final int TAG_DELAY = 135;

	/**
	 * Tag of the name of the set.
	 */
	private static final int TAG_NAME = 133;

	/**
	 * Tag of the block holding the frames of the set.
	 */
	private static final int TAG_FRAMES = 166;

	/**
	 * Record ID of this set in the "cemostore" record store, counting from 1. removeRecord()
	 * rewrites it when the store is rebuilt.
	 */
	public int recordId;

	/**
	 * The frames parsed for this set.
	 */
	public EmoticonFrame[] frames = null;

	/**
	 * Frames collected while parsing; released once {@link #frames} is filled.
	 */
	private Vector frameList = new Vector();

	/**
	 * The raw bytes of a PNG spritesheet image with all of the frames in this
	 * set.<br>
	 * Once it is loaded into {@link #animation}, this array is unreferenced.
	 * 
	 * @see EmoticonSet#buildAnimations()
	 */
	public byte[] imageData;

	/**
	 * The number of columns and rows the spritesheet in {@link #imageData} is
	 * split into.
	 */
	private int columns, rows;

	/**
	 * The delay in milliseconds between animation frames
	 */
	private int frameDelay;

	/**
	 * Used by {@link #parse()}
	 */
	private ByteReader reader;

	/**
	 * Describes an animation that is composed of all the frames in this set.
	 * Set by {@link #buildAnimations()}.
	 */
	public FrameSlot animation;

	/**
	 * All the loaded emoticon sets.
	 * 
	 * @see #loadAll()
	 */
	public static Vector sets = new Vector();

	/**
	 * Lets you find the index number of a particular emoticon name.<br>
	 * Values are stored as boxed Integer instances.
	 */
	public static Hashtable indexByName = new Hashtable();

	/**
	 * Parses the record bytes into an emoticon set.
	 * 
	 * @param data
	 *            The record bytes
	 */
	public EmoticonSet(byte[] data) {
		reader = new ByteReader(data);
		parse();
	}

	/**
	 * Reads the set's properties and frames from {@link #reader}.
	 */
	private void parse() {
		// Skips a fixed 4-byte header before the first tagged block.
		reader.skipHeader(4);

		// End of the image-data block; the optional tags below are only looked for before this
		// position.
		int limit = reader.expectTag(TAG_IMAGEDATA);
		reader.readCount();
		imageData = reader.readBytes4();
		// An empty spritesheet counts as none, so buildAnimations() builds no set animation for
		// it.
		if (imageData.length == 0) {
			imageData = null;
		}
		// Column and row counts, not pixel sizes. They divide the sheet size in buildAnimations(),
		// so they must be nonzero when a spritesheet is present.
		columns = reader.readShort();
		rows = reader.readShort();

		// The optional tags are checked in this order: name, frames, delay.
		if (reader.hasAt(TAG_NAME, limit)) {
			name = reader.readString(TAG_NAME);
		}

		// Frames of this set
		if (reader.hasAt(TAG_FRAMES, limit)) {
			int subSetLimit = reader.expectTag(TAG_FRAMES);
			// Each EmoticonFrame.read() advances the reader past one frame block until the frames
			// block ends.
			while (reader.pos < subSetLimit) {
				EmoticonFrame frame = new EmoticonFrame(this);
				frame.read(reader);
				frameList.addElement(frame);
			}
			// Lands exactly on the block end, whatever the last frame read consumed.
			reader.seek(subSetLimit);
		}

		if (reader.hasAt(TAG_DELAY, limit)) {
			frameDelay = reader.readInt(TAG_DELAY);
		}

		// Trim & move frame anim meta data out of the Vector
		frames = new EmoticonFrame[frameList.size()];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = (EmoticonFrame) frameList.elementAt(i);
		}
		frameList.removeAllElements();
		// The list is dropped, so parse() can run only once per instance.
		frameList = null;
	}

	public final int getDelay() {
		// A zero or negative stored delay falls back to 100 ms.
		if (frameDelay > 0) {
			return frameDelay;
		}

		return 100; // Pretty sane default
	}

	/**
	 * Removes the names of this set's frames from {@link #indexByName}.
	 */
	public final void clearCache() {
		for (int frameIndex = frames.length; --frameIndex >= 0;) {
			indexByName.remove(frames[frameIndex].key);
		}
	}

	/**
	 * The name of this emoticon set.
	 */
	public String name;

	/**
	 * Checks whether an emoticon set has already been loaded with the specified
	 * name.
	 * 
	 * @param emsTag
	 *            The set name to search for, or null for a set without a name
	 * @return An emoticon set with a matching name, or <code>null</code> if
	 *         there isn't one.
	 */
	public static Object findByName(String emsTag) {
		for (int emsIndex = 0; emsIndex < sets.size(); emsIndex++) {
			EmoticonSet set = (EmoticonSet) sets.elementAt(emsIndex);
			if (emsTag == null ? set.name == null : emsTag.equals(set.name)) {
				return set;
			}
		}

		return null;
	}

	/**
	 * Parses each stored emoticon set and builds the animations of all sets.
	 */
	public static void loadAll() {
		RecordStore rs = null;
		try {
			// Creates the store if missing, so a first run finds no records and loads no sets.
			rs = RecordStore.openRecordStore("cemostore", true);
			int records = rs.getNumRecords();

			// Assumes record IDs run from 1 to the record count with no gaps.
			for (int recordId = 0; recordId < records; recordId++) {
				EmoticonSet set = new EmoticonSet(rs.getRecord(recordId + 1));
				set.recordId = recordId + 1;
				sets.addElement(set);
			}

			// Only reached if every record parsed. Any exception silently ends loading, and sets
			// already added stay in sets without animations.
			buildAnimations();
		} catch (Exception e) {
		} finally {
			// Closes the store on both success and failure.
			MXit.closeRecordStore(rs);
		}
	}

	/**
	 * Builds the animations of all sets and fills {@link #indexByName}. A frame
	 * with its own image gets its own animation; the other frames share the
	 * animation of their set.
	 */
	public static void buildAnimations() {
		for (Enumeration e = sets.elements(); e.hasMoreElements();) {
			EmoticonSet set = (EmoticonSet) e.nextElement();

			// Load the set's spritesheet once
			if (set.imageData != null && set.animation == null) {
				Image spritemap = MXit.createImage(set.imageData);
				// The bytes are dropped once decoded, which also keeps later runs from decoding
				// them again.
				set.imageData = null;

				// Load animation
				FrameSlot anim = new FrameSlot(spritemap, spritemap.getWidth()
						/ set.columns, spritemap.getHeight() / set.rows,
						false);
				anim.ensureAllocated();

				set.animation = anim;
			}

			// Counts only frames drawn from the shared sheet, so they map to consecutive cells in
			// frame order.
			int sheetIndex = 0;
			for (int frameIndex = 0; frameIndex < set.frames.length; frameIndex++) {
				if (set.frames[frameIndex].frameAnimation != null) {
					continue; // Already built
				}

				if (set.frames[frameIndex].imageData != null) {
					// Load custom frame
					Image spritemap = set.frames[frameIndex].loadImage();
					FrameSlot anim;
					anim = new FrameSlot(spritemap, spritemap.getWidth()
							/ set.frames[frameIndex].columns, spritemap
							.getHeight()
							/ set.frames[frameIndex].rows, true);
					anim.frameDelay = set.frames[frameIndex].getDelay();
					anim.ensureAllocated();

					set.frames[frameIndex].frameAnimation = anim;
				} else {
					set.frames[frameIndex].frameAnimation = set.animation;
				}
				if (set.frames[frameIndex].frameAnimation == null) {
					continue; // no sheet to draw it from
				}
				// Shared frames get startIndex plus their position on the sheet; for example,
				// startIndex 40 and the third shared frame give 42. Frames with their own image
				// use startIndex itself.
				indexByName.put(set.frames[frameIndex].key, new Integer(
						set.frames[frameIndex].frameAnimation.startIndex
								+ (set.frames[frameIndex].hasImage ? 0 : sheetIndex++)));
			}
		}
	}

	/**
	 * Updates the sets stored under a record ID that has changed.
	 * 
	 * @param oldId
	 *            The original record ID
	 * @param newId
	 *            The new record ID
	 */
	private static void updateRecordId(int oldId, int newId) {
		for (int emsIndex = 0; emsIndex < sets.size(); emsIndex++) {
			EmoticonSet set = (EmoticonSet) sets.elementAt(emsIndex);
			if (set.recordId == oldId) {
				set.recordId = newId;
			}
		}
	}

	/**
	 * Animated names look like ".{name}"; keys in indexByName include both markers.
	 */
	private static final String MMOOD_ANIM_TYPE_STR = ".{";

	private static final String MMOOD_ANIM_TYPE_SEP = "}";

	private static final int MMOOD_ANIM_TYPE_STR_LEN = MMOOD_ANIM_TYPE_STR
			.length();

	private static final int MMOOD_ANIM_TYPE_SEP_LEN = MMOOD_ANIM_TYPE_SEP
			.length();

	/**
	 * Sets 0x400 only if every ".{...}" name in the line is known. One unknown name clears it,
	 * even if it was set on entry. A line without markers returns flags unchanged.
	 */
	public static int resolveFlags(String line, int flags) {
		int searchPos = 0, startPos = 0, endPos = 0;
		boolean missingNames = false;
		startPos = line.indexOf(MMOOD_ANIM_TYPE_STR, searchPos);
		while (startPos != -1) {
			endPos = line.indexOf(MMOOD_ANIM_TYPE_SEP,
					startPos + MMOOD_ANIM_TYPE_STR_LEN);
			if (endPos != -1) {
				if (indexByName.get(line.substring(startPos, endPos
						+ MMOOD_ANIM_TYPE_SEP_LEN)) != null) {
					flags |= 0x400;
				} else {
					missingNames = true;
				}
				searchPos = endPos + 1;
				startPos = line.indexOf(MMOOD_ANIM_TYPE_STR, searchPos);
			} else {
				// No closing brace follows this marker, so the scan continues until no further
				// opening marker is found.
				searchPos = startPos;
				startPos = line.indexOf(MMOOD_ANIM_TYPE_STR,
						startPos + MMOOD_ANIM_TYPE_STR_LEN);
			}
		}

		// If some names could not be found, display the raw characters
		// instead.
		if (missingNames) {
			flags &= ~0x400;
		}

		return flags;
	}

	/**
	 * Rewrites the record store without the record of the given set and
	 * updates the record IDs of the remaining sets.
	 */
	public static void removeRecord(EmoticonSet set) throws RecordStoreException {
		// Copies every record except the set's, deletes the store and re-adds the copies,
		// renumbering the remaining sets.
		RecordStore rs = RecordStore.openRecordStore("cemostore", true);
		Hashtable recordsToKeep = new Hashtable();

		for (RecordEnumeration rEnum = rs.enumerateRecords(null, null, false); rEnum
				.hasNextElement();) {
			int recordId = rEnum.nextRecordId();
			if (recordId != set.recordId) {
				recordsToKeep.put(new Integer(recordId), rs.getRecord(recordId));
			}
		}

		MXit.closeRecordStore(rs);
		// The store is closed first, since MIDP refuses to delete an open record store.
		MXit.deleteRecord("cemostore");
		rs = RecordStore.openRecordStore("cemostore", true);

		// Hashtable key order is unspecified, so new IDs need not follow the old record order;
		// updateRecordId() maps each one, to the negated new ID so that a set already mapped is
		// not matched again by a later old ID.
		for (Enumeration e = recordsToKeep.keys(); e.hasMoreElements();) {
			Integer oldRecordId = (Integer) e.nextElement();
			byte[] content = (byte[]) recordsToKeep.get(oldRecordId);
			int newRecordId = rs.addRecord(content, 0, content.length);
			updateRecordId(oldRecordId.intValue(), -newRecordId);
		}
		for (int emsIndex = 0; emsIndex < sets.size(); emsIndex++) {
			EmoticonSet kept = (EmoticonSet) sets.elementAt(emsIndex);
			if (kept.recordId < 0) kept.recordId = -kept.recordId;
		}
		MXit.closeRecordStore(rs);
	}

	/**
	 * Keeps only the first set, so sets must not be empty. indexByName is cleared completely,
	 * including the first set's names.
	 */
	public static void reset() {
		MXit.deleteRecord("cemostore");
		Object standardEms = sets.firstElement();
		sets.removeAllElements();
		sets.addElement(standardEms);
		indexByName.clear();
	}

	public static int getIndex(String key) {
		Integer index = (Integer) indexByName.get(key);
		if (index == null) {
			// -1 means the name is not loaded.
			return -1;
		}
		return index.intValue();
	}
}
