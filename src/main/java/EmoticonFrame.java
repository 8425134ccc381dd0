import javax.microedition.lcdui.Image;

public final class EmoticonFrame {
	public String path, key;

	public byte[] imageData;

	public int columns, rows;

	public boolean hasImage = false;
	/**
	 * The frame delay in milliseconds
	 */
	private int delay;

	/**
	 * The animation this frame is drawn from.
	 */
	public FrameSlot frameAnimation;

	private EmoticonSet owner;

	public EmoticonFrame(EmoticonSet owner) {
		this.owner = owner;
	}

	public final void read(ByteReader reader) {
		// Tag 111 opens a frame block; limit is its end.
		int limit = reader.expectTag(111);
		// The path is always present; the tags after it are optional.
		path = reader.readTaggedString();
		if (reader.hasAt(129, limit)) {
			key = reader.readString(129);
		}
		if (reader.hasAt(130, limit)) {
			byte[] data = reader.readBytes(130);
			if (data != null && data.length > 0) {
				// Only a non-empty image marks the frame as having its own picture.
				hasImage = true;
			}
			imageData = data;
		}
		if (reader.hasAt(131, limit)) {
			columns = reader.readInt(131);
		}
		if (reader.hasAt(132, limit)) {
			rows = reader.readInt(132);
		}
		if (reader.hasAt(133, limit)) {
			delay = reader.readInt(133);
		}
		// Skips unread or unknown tags so the next frame starts at a block boundary.
		reader.seek(limit);
	}

	public final int getDelay() {
		// Zero means unset; the set's delay is used, then 100 ms without an owner.
		if (delay == 0) {
			if (owner == null) {
				return 100; // Pretty sane default
			}
			return owner.getDelay();
		}
		return delay;
	}

	/**
	 * Loads the frame's image into memory, and discards the raw image data.
	 * 
	 * @return The {@link Image} that was loaded into memory
	 */
	public final Image loadImage() {
		// Can be called once per frame, since the raw bytes are dropped.
		Image image = MXit.createImage(imageData);
		imageData = null;
		return image;
	}
}
