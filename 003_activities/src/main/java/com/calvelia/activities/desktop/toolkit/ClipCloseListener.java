/*
 * Closes its clip once that clip reports a STOP event, which frees the audio line after a beep;
 * the thread argument is not stored.
 */
package com.calvelia.activities.desktop.toolkit;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

final class ClipCloseListener implements LineListener {

	private Clip clip;

	ClipCloseListener(BeepThread beepThread, Clip clip) {
		super();
		this.clip = clip;
	}

	public final void update(LineEvent evt) {
		if (evt.getType() == LineEvent.Type.STOP) {
			clip.close();
		}
	}
};
