package net.lanvarel.nanoStream.streamer;

import android.graphics.Rect;

/**
 * Callback for receiving feedback about the result of a focusing action.
 */
public interface FocusCallback {
	/**
	 * Called after a successful focusing action without any additional information.
	 * @see #onSuccess(Rect, Boolean)
	 */
	void onSuccess();

	/**
	 * Called with information about the focus area.
	 * @param rect The rectangle (position and size) of the focus area.
	 * @param focused True if the focusing was successful and false otherwise.
	 */
	void onSuccess(Rect rect, Boolean focused);

	/**
	 * Called when a focusing action fails.
	 */
	void onFailure();
}
