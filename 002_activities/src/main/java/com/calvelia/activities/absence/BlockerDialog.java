/*
 * Covers every screen with a full-screen, always-on-top dialog that shows the blocked name and
 * identifier, an optional custom message, an unblock button and a countdown. blockScreens starts a
 * single BlockerThread, which polls every 250 ms. Each pass drops dialogs that were disposed or
 * moved to another screen, adds a dialog for each screen that has none, removes duplicates per
 * screen, and resizes and re-shows the rest on the event thread. unblockScreens stops that thread
 * and disposes every dialog, and each dialog's countdown thread calls it when its timeout runs
 * out. OPEN_DIALOGS is both the dialog list and the lock that guards changes to blockerThread.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.AppConfig;
import com.calvelia.activities.activity.ActivityManager;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform2.JavaVersion;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.service.BlockerService;
import com.calvelia.activities.support.DebugLog;
import com.calvelia.activities.support.ThrowableUtil;
import com.calvelia.activities.support.UiUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class BlockerDialog extends JDialog {

	private static final Logger LOG = Logger.getLogger("BlockedDialog");

	/**
	 * Dialogs currently installed, with at most one kept per screen device; every shown mutation
	 * happens while synchronized on this list.
	 */
	private static final List<BlockerDialog> OPEN_DIALOGS = new ArrayList<>();
	/**
	 * Volatile so the unsynchronized null checks in blockScreens, unblockScreens and the thread
	 * loop see the latest value; non-null means blocking is active.
	 */
	private static volatile BlockerThread blockerThread;

	public static final IconResource BLOCK_ICON = new IconResource("/block128@2x.png");

	private final PrimaryButton unblock;
	/**
	 * Device ID captured at construction; BlockerThread compares it with the dialog's current
	 * device to detect a dialog that has moved to another screen.
	 */
	private final String originalDeviceId;
	private Runnable updateState;

	public BlockerDialog(GraphicsDevice device, String identifier, String name, boolean isDomain) {
		// No owner and a null modality type give a modeless dialog, placed on the given screen
		// through its default configuration.
		super(null, "BlockedDialog", null, device.getDefaultConfiguration());

		originalDeviceId = device.getIDstring();

		// Only in dev mode or while debugging: Escape exits the JVM, and a double-click unblocks
		// and frees activity resources.
		if (AppConfig.devMode || JavaVersion.isDebugging()) {
			addKeyListener(new KeyAdapter() {

				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
						System.exit(0);
					}
				}

			});
			addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						unblockScreens();
						ActivityManager.getInstance().freeResources();
					}
				}

			});
		}

		// Close requests are ignored, so the dialog only goes away through dispose.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setAutoRequestFocus(true);
		setUndecorated(true);

		setAlwaysOnTop(true);

		JPanel body = new JPanel();
		body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
		body.setBackground(Color.WHITE);
		body.setBorder(BorderFactory.createLineBorder(new Color(227, 36, 0), UiScale.scale(15)));

		body.add(Box.createVerticalGlue());

		JLabel icon = new JLabel(BLOCK_ICON);
		icon.setAlignmentX(0.5f);
		body.add(wrap(icon));
		body.add(Box.createVerticalStrut(UiScale.scale(25)));

		JLabel titleLabel = new JLabel("<html>" + TextUtils.getMessage("blockedDialog.title") + "</html>",
				SwingConstants.CENTER);
		titleLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(30f)));
		titleLabel.setAlignmentX(0.5f);
		body.add(titleLabel);

		JLabel message = new JLabel("<html>" + TextUtils.getMessage("blockedDialog.message.header") + "</html>",
				SwingConstants.CENTER);
		message.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(20f)));
		message.setAlignmentX(0.5f);
		body.add(message);

		body.add(Box.createVerticalStrut(UiScale.scale(15)));

		if (TextUtils.hasText(name)) {
			body.add(Box.createVerticalStrut(UiScale.scale(15)));
			JLabel nameLabel = new JLabel(name, SwingConstants.CENTER);
			nameLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(36f)));
			nameLabel.setAlignmentX(0.5f);
			nameLabel.setMaximumSize(new Dimension(UiScale.scale(800), 0));
			body.add(nameLabel);
			body.add(Box.createVerticalStrut(UiScale.scale(5)));
		}
		JLabel identifierLabel = new JLabel(identifier, SwingConstants.CENTER);
		// With a name present, the name gets the large 36pt font and the identifier drops to 20pt;
		// without one, the identifier itself is shown at 36pt.
		identifierLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(TextUtils.hasText(name) ? 20f : 36f)));
		identifierLabel.setAlignmentX(0.5f);
		identifierLabel.setMaximumSize(new Dimension(UiScale.scale(800), 0));
		body.add(identifierLabel);

		body.add(Box.createVerticalStrut(UiScale.scale(15)));

		message = new JLabel("<html>" + TextUtils.getMessage("blockedDialog.message.footer") + "</html>",
				SwingConstants.CENTER);
		message.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(20f)));
		message.setAlignmentX(0.5f);
		body.add(message);

		body.add(Box.createVerticalStrut(UiScale.scale(5)));

		message = new JLabel("<html>" + TextUtils.getMessage("blockedDialog.message.details") + "</html>",
				SwingConstants.CENTER);
		message.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(20f)));
		message.setAlignmentX(0.5f);
		body.add(message);

		if (TextUtils.hasText(BlockerService.getInstance().getCustomMessage())) {
			body.add(Box.createVerticalStrut(UiScale.scale(15)));

			JLabel customLabel = new JLabel("<html>" + BlockerService.getInstance().getCustomMessage() + "</html>",
					SwingConstants.CENTER);
			customLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(25f)));
			customLabel.setAlignmentX(0.5f);
			body.add(customLabel);
		}

		body.add(Box.createVerticalStrut(UiScale.scale(40)));

		unblock = new PrimaryButton(new AbstractAction(TextUtils.getMessage("blockedDialog.unblock")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				unblockScreens();
			}

		});
		unblock.setAlignmentX(0.5f);
		unblock.setFocusable(false);
		unblock.setPreferredSize(new Dimension(UiScale.scale(255), UiScale.scale(56)));
		unblock.setMinimumSize(new Dimension(UiScale.scale(255), UiScale.scale(56)));
		unblock.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(18.0f)));

		body.add(wrap(unblock));

		body.add(Box.createVerticalStrut(UiScale.scale(5)));

		// Timeout normalisation: null becomes 30 seconds and anything below 15 is raised to 15, so
		// 5 gives 15 while 45 stays 45.
		Integer initialSeconds = BlockerService.getInstance().getAutoCloseTimeout();
		if (initialSeconds == null) {
			initialSeconds = 30;
		} else if (initialSeconds < 15) {
			initialSeconds = 15;
		}
		JLabel closing = new JLabel(TextUtils.getMessage("blockedDialog.closing", initialSeconds),
				SwingConstants.CENTER);
		closing.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(13.0f)));
		closing.setAlignmentX(0.5f);
		body.add(closing);

		body.add(Box.createVerticalGlue());

		add(body);

		// Fills the whole bounds of its own screen; on macOS it also tries exclusive full-screen
		// mode, and any failure there is ignored.
		setSize(getGraphicsConfiguration().getBounds().width, getGraphicsConfiguration().getBounds().height);
		if (OsDetector.isMac()) {
			try {
				device.setFullScreenWindow(this);
			} catch (Throwable e) {
			}
		}
		setVisible(true);

		UiScale.playBeep();

		// counts down and unblocks once the timeout is reached
		final int seconds = initialSeconds;
		// Once a second, posts the new countdown text to the event thread. The loop stops when the
		// dialog is no longer visible or the thread is interrupted, and it runs with a 64 KiB
		// stack (1L << 16).
		Thread closer = new Thread(null, () -> {
			int ctr = seconds;
			while (ctr > 0 && isVisible()) {
				final String text = TextUtils.getMessage("blockedDialog.closing", ctr);
				SwingUtilities.invokeLater(() -> {
					closing.setText(text);
					closing.repaint();
				});
				try {
					Thread.sleep(1000L);
					ctr--;
				} catch (InterruptedException e) {
					break;
				}
			}
			// a dialog closed early (a duplicate, or moved) leaves the other screens blocked
			if (ctr <= 0) {
				unblockScreens();
			}
		}, "BlockedDialog Closer", 1L << 16);
		closer.setPriority(Thread.NORM_PRIORITY);
		// Daemon, so a pending countdown does not keep the JVM alive.
		closer.setDaemon(true);
		closer.start();

	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Deactivation events are swallowed, so listeners never see this window lose activation.
		if (e.getID() == WindowEvent.WINDOW_DEACTIVATED) {
			return;
		}
		super.processWindowEvent(e);
	}

	/**
	 * Runs the optional state hook, then lays out and repaints; BlockerThread calls this on the
	 * event thread on every pass.
	 */
	private void refresh() {
		if (updateState != null) {
			updateState.run();
		}
		revalidate();
		repaint();
	}

	private JComponent wrap(JComponent c) {
		return wrapAligned(c, FlowLayout.CENTER);
	}

	/**
	 * The container's maximum height is capped at its preferred height, so the vertical BoxLayout
	 * stretches it only horizontally; the gapless FlowLayout then aligns the child inside it.
	 */
	private JComponent wrapAligned(JComponent c, int align) {
		JComponent container = new JComponent() {

			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}

		};
		container.setLayout(new FlowLayout(align, 0, 0));
		container.setMinimumSize(new Dimension(0, 0));
		container.add(c);
		return container;
	}

	/**
	 * Double-checked under the lock, so a call while blocking is already active does nothing. It
	 * first closes unknown windows, passing a copy of the current dialogs, then starts the lock
	 * helper and the monitor thread.
	 */
	public static void blockScreens(String identifier, String name, boolean isDomain) {
		if (blockerThread == null) {
			synchronized (OPEN_DIALOGS) {
				if (blockerThread == null) {
					ThrowableUtil.runQuietly(() -> UiUtil.closeUnknownWindows(new HashSet<>(OPEN_DIALOGS)));
					PlatformManager.getInstance().startLockHelper();
					blockerThread = new BlockerThread(identifier, name, isDomain);
					blockerThread.start();
				}
			}
		}
	}

	/**
	 * Clearing blockerThread together with the interrupt makes the monitor loop exit. Dialogs are
	 * disposed on the event thread and the list is cleared whenever blockerThread was seen as
	 * non-null on entry.
	 */
	public static void unblockScreens() {

		if (blockerThread != null) {
			synchronized (OPEN_DIALOGS) {
				if (blockerThread != null) {
					PlatformManager.getInstance().stopLockHelper();

					// stop the screen locked monitor
					blockerThread.interrupt();
					blockerThread = null;
				}
				for (BlockerDialog dialog : OPEN_DIALOGS) {
					SwingUtilities.invokeLater(dialog::dispose);
				}
				OPEN_DIALOGS.clear();
			}
		}
	}

	/**
	 * Counts as blocked while any dialog remains or the monitor thread is still registered.
	 */
	public static boolean isBlocked() {
		synchronized (OPEN_DIALOGS) {
			return !OPEN_DIALOGS.isEmpty() || blockerThread != null;
		}
	}

	/**
	 * Test main.
	 */
	public static void main(String[] args) throws InterruptedException, InvocationTargetException {
		// Manual test: sets the cross-platform look and feel on the event thread, then blocks all
		// screens with sample values.
		SwingUtilities.invokeLater(() -> {
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} catch (Exception e) {
			}
		});

		String identifier = "https://xvideos.com.br/asdkfjalskdfjlakjsdflkajsdlfkasldkfjlaksjdflkajsdfhalskdjfblakkmsdnf?asdfjalksdfa:asdfajsdfkjashdf:asdfkjhasd";
		String name = "Baita site";

		BlockerDialog.blockScreens(identifier, name, true);
	}

	private static final class BlockerThread extends Thread {

		private final String identifier;
		private final String name;
		private final boolean isDomain;

		public BlockerThread(String identifier, String name, boolean isDomain) {
			super("BlockedDialogProcess");
			this.identifier = identifier;
			this.name = name;
			this.isDomain = isDomain;
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY);
		}

		@Override
		public void run() {
			// When a sleep is interrupted, the inner loop restores the flag and breaks back here,
			// and the check at the top of the inner loop then returns.
			while (true) {
				while (true) {
					if (isInterrupted() || blockerThread == null) {
						return;
					}
					synchronized (OPEN_DIALOGS) {
						if (!isInterrupted()) {
							ListIterator<BlockerDialog> i = OPEN_DIALOGS.listIterator();
							while (i.hasNext()) {
								BlockerDialog p = i.next();
								// First pass: drops dialogs that are no longer displayable or
								// whose device ID differs from originalDeviceId. An exception
								// while reading the device leaves the dialog in place.
								if (!p.isDisplayable()) {
									DebugLog
											.trace(() -> "BlockedDialog removed because is not displayable: "
													+ p.getGraphicsConfiguration().getDevice().getIDstring());
									SwingUtilities.invokeLater(p::dispose);
									i.remove();
								} else {
									try {
										if (!p.originalDeviceId
												.equals(p.getGraphicsConfiguration().getDevice().getIDstring())) {
											DebugLog.trace(
													() -> "BlockedDialog removed because is not on original device: "
															+ p.originalDeviceId);
											SwingUtilities.invokeLater(p::dispose);
											i.remove();
										}
									} catch (Exception e) {
									}
								}
							}
						}
					}

					// Second pass: creates a dialog for each screen that has none. The add flag is
					// re-checked under the lock, and in dev or debug mode screens with a
					// 1050-pixel-high display mode are skipped. The constructor runs on this
					// thread and shows the dialog itself.
					final GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
					for (GraphicsDevice d : gds) {
						if (AppConfig.devMode || JavaVersion.isDebugging()) {
							if (d.getDisplayMode().getHeight() == 1050) {
								continue;
							}
						}

						if (!isInterrupted() && blockerThread != null) {
							synchronized (OPEN_DIALOGS) {
								boolean add = !isInterrupted() && blockerThread != null;
								for (BlockerDialog p : OPEN_DIALOGS) {
									if (isSameDevice(d, p.getGraphicsConfiguration().getDevice())) {
										add = false;
										break;
									}
								}
								if (add) {
									OPEN_DIALOGS.add(new BlockerDialog(d, identifier, name, isDomain));
									LOG.log(Level.INFO,
											"Installed visual blocker on device: {0}, identifier:{1}, name:{2}, isDomain:{3}",
											new Object[] { d.getIDstring(), identifier, name, isDomain });
								}
							}
						}

					}

					// Third pass: for each device, keeps the last matching dialog in list order
					// and disposes the earlier ones. For example, [A on screen 1, B on screen 1, C
					// on screen 2] keeps B and C.
					if (!isInterrupted() && blockerThread != null) {
						synchronized (OPEN_DIALOGS) {
							for (GraphicsDevice device : gds) {
								// keep only the last dialog found for each device
								BlockerDialog store = null;
								ListIterator<BlockerDialog> i = OPEN_DIALOGS.listIterator();
								while (i.hasNext()) {
									BlockerDialog p = i.next();
									if (isSameDevice(device, p.getGraphicsConfiguration().getDevice())) {
										store = p;
									}
								}
								i = OPEN_DIALOGS.listIterator();
								while (i.hasNext()) {
									BlockerDialog p = i.next();
									if (isSameDevice(device, p.getGraphicsConfiguration().getDevice()) && p != store) {
										DebugLog.trace(() -> "BlockedDialog removed because is invalid (duplicated): "
												+ p.getGraphicsConfiguration().getDevice().getIDstring());
										SwingUtilities.invokeLater(p::dispose);
										i.remove();
									}
								}
							}
						}
					}

					// Here continue returns to the top check, which ends the thread.
					if (isInterrupted() || blockerThread == null) {
						continue;
					}
					// Re-fits each dialog to its screen's current bounds, so resolution changes
					// are tracked, and re-shows any dialog that is hidden but still displayable.
					synchronized (OPEN_DIALOGS) {
						for (BlockerDialog dialog : OPEN_DIALOGS) {
							SwingUtilities.invokeLater(() -> {
								dialog.setSize(dialog.getGraphicsConfiguration().getBounds().width,
										dialog.getGraphicsConfiguration().getBounds().height);

								dialog.refresh();

								if (!dialog.isShowing()) {
									if (dialog.isDisplayable()) {
										dialog.setVisible(true);
									}
								}
							});
						}
					}

					try {
						Thread.sleep(250L);
					} catch (InterruptedException e) {
						// Sleep clears the interrupt flag, so it is set again for the loop checks
						// to see.
						interrupt();
						break;
					}
				}
			}
		}

		/**
		 * Identical objects match first; otherwise distinct GraphicsDevice instances with the same
		 * ID string count as the same screen.
		 */
		private static boolean isSameDevice(GraphicsDevice a, GraphicsDevice b) {
			if (Objects.equals(a, b)) {
				return true;
			}
			return Objects.equals(a.getIDstring(), b.getIDstring());
		}

	}

}
