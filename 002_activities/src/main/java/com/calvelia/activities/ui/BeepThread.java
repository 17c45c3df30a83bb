/*
 * Plays the bundled beep sound on a daemon thread, so a beep never blocks its caller or keeps the
 * JVM running.
 */
package com.calvelia.activities.ui;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import com.calvelia.activities.platform2.FileUtils;

class BeepThread extends Thread {
	BeepThread(String name) {
		super(name);
		setPriority(Thread.NORM_PRIORITY);
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			Clip clip = AudioSystem.getClip();
			if (UiScale.beepData == null) {
				UiScale.beepData = FileUtils.readBytes(UiScale.class.getResourceAsStream("/beep.wav"));
			}
			clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(UiScale.beepData)));
			// Playback runs on after run returns, and the listener closes the clip once it stops.
			// Any audio failure is dropped without notice.
			clip.addLineListener(new ClipCloseListener(this, clip));
			clip.start();
		} catch (Exception e) {
			// ignore
		}
	}
}
