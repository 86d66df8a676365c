package net.lanvarel.nanoStream.streamer;

/**
 * Data representation of the AVC/H.264 frame types.
 */
public enum FrameType {

	/**
	 * AVC/H.264 I-Frames
	 */
	FRAME_I(0),

	/**
	 * AVC/H.264 P-Frames
	 */
	FRAME_P(1),

	/**
	 * AVC/H.264 B-Frames
	 */
	FRAME_B(2),

	/**
	 * Unknown or invalid frame type.
	 */
	FRAME_NONE(3);

	/**
	 * Integer value of the frame type.
	 */
	private int frameValue;

	/**
	 * Codes 0 to 3 are stored explicitly, so reordering the constants does not change value().
	 */
	FrameType(int val) {
		frameValue = val;
	}

	/**
	 * Returns the integer value of the frame type.
	 * @return The integer value.
	 */
	public final int value() {
		return frameValue;
	}
}
