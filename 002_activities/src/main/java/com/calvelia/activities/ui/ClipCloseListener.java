/*
 * Closes the beep clip when it reports STOP, which happens when playback ends, so each beep frees
 * its audio line.
 */
package com.calvelia.activities.ui;

import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

class ClipCloseListener implements LineListener {
	final Clip clip;
	final BeepThread beepThread;

	ClipCloseListener(BeepThread beepThread, Clip clip) {
		this.beepThread = beepThread;
		this.clip = clip;
	}

	@Override
	public void update(LineEvent event) {
		if (event.getType() == LineEvent.Type.STOP) {
			clip.close();
		}
	}
}
