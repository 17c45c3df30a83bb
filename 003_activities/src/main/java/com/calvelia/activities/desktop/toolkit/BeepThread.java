/*
 * Plays the bundled beep sound on its own daemon thread. It opens a fresh audio clip from the
 * sound bytes cached in UiToolkit, loading them on first use, and attaches a listener that closes
 * the clip when playback stops. Any audio failure is silently ignored.
 */
package com.calvelia.activities.desktop.toolkit;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import com.calvelia.activities.desktop.IOUtils;

final class BeepThread extends Thread 
{
	BeepThread(String name)
	{
		super(name);
		this.setPriority(Thread.NORM_PRIORITY);
		this.setDaemon(true);
	}

	public final void run() 
	{
		try {
	        final Clip clip = AudioSystem.getClip();
	        
	        if (UiToolkit.beepBytes == null) 
	        {
	        	UiToolkit.beepBytes = IOUtils.readAsByteArray(UiToolkit.class.getResourceAsStream("/beep.wav"));
	        }
	        clip.open(AudioSystem
	                .getAudioInputStream(new ByteArrayInputStream(
	                		UiToolkit.beepBytes)));
	        clip.addLineListener(new ClipCloseListener(this, clip));
	        clip.start();
		}
		catch (Exception e) 
		{
		}
	}
};
