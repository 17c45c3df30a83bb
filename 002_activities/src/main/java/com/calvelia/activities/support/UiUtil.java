/*
 * Swing helpers that run their work on the event dispatch thread. They run it directly when
 * already on that thread and through invokeAndWait otherwise, so callers block until it is done.
 * showDialogAndRun hands a short-lived helper dialog to a callback. closeUnknownWindows disposes
 * displayable windows that the caller has not listed as known.
 */
package com.calvelia.activities.support;

import com.calvelia.activities.absence.PopupNotification;
import com.calvelia.activities.service.tray.TrayMenu;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.ui.UiScale;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class UiUtil {

	private static final Logger logger = Logger.getLogger("UIUtil");

	public static void showDialogAndRun(Consumer<JDialog> block) throws InterruptedException, InvocationTargetException {

		Runnable blk = () -> {
			PointerInfo mouse = MouseInfo.getPointerInfo();
			// getPointerInfo can return null, for example when there is no mouse, and then the
			// default screen is used. Otherwise the dialog opens on the screen under the pointer.
			GraphicsDevice gd = (mouse == null) ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : mouse.getDevice();
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			
			JDialog dlg = new JDialog((JDialog) null, null, false, gc);
			try {
				dlg.setIconImage(UiScale.logoIcon.getImage());
				dlg.setUndecorated(true);
				dlg.setAlwaysOnTop(true);
				
				Rectangle screenBounds = gc.getBounds();
				dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				// The dialog's top-left corner is placed at the centre of that screen.
				dlg.setLocation(screenBounds.x + screenBounds.width / 2, screenBounds.y + screenBounds.height / 2);
				dlg.setVisible(true);

				block.accept(dlg);
			} finally {
				// Disposing in finally removes the dialog even when the callback throws.
				dlg.dispose(); 
			}
		};
		
		if(SwingUtilities.isEventDispatchThread()) {
			blk.run();
		} else {
			// invokeAndWait must not be called from the event dispatch thread, which is why the
			// thread is checked above. Exceptions from the block arrive wrapped in
			// InvocationTargetException.
			SwingUtilities.invokeAndWait(blk);
		}

	}

	public static void closeUnknownWindows(Set<Window> known) throws InterruptedException, InvocationTargetException {

		Runnable blk = () -> {

			Window[] ww = Window.getWindows();
			if(ww == null) return;

			for(Window w : ww) {
				// Windows that are known or no longer displayable are skipped, and so are the
				// exempt window types below.
				if(known.contains(w) || !w.isDisplayable()) continue;
				if(w instanceof PopupNotification) continue;
				if(w instanceof TrayMenu) continue;

				if(OsDetector.isWindows() && (w instanceof Frame) && "PopupMessageWindow".equals(((Frame)w).getTitle())) continue;

				// Swing's hidden shared owner frame owns ownerless dialogs, so it is left alone.
				if(w.getClass().getName().equals("javax.swing.SwingUtilities$SharedOwnerFrame")) continue;

				logger.log(Level.INFO, "Closing window forcibly ({0}).", w.toString());
				w.dispose();    
			}

		};

		if(SwingUtilities.isEventDispatchThread()) {
			blk.run();
		} else {
			SwingUtilities.invokeAndWait(blk);
		}

	}

}
