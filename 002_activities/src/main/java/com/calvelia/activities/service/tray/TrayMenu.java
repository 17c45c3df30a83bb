/*
 * Runs the agent's system tray menu as a hidden, borderless, zero-size frame that owns a Swing
 * popup menu. init builds the popup once, adding sections according to the ServiceManager feature
 * flags and the developer-mode setting, then iconifies the frame. Deiconifying the frame, for
 * example from the taskbar, shows the popup at the mouse pointer, and hiding the popup or losing
 * focus iconifies the frame again. Menu actions send pause or absence events through Main and then
 * call updateMenu, which enables or disables the submenus and rewrites the status line on the
 * event thread.
 */
package com.calvelia.activities.service.tray;

import com.calvelia.activities.AppConfig;
import com.calvelia.activities.Main;
import com.calvelia.activities.absence.SelectCustomTimeDialog;
import com.calvelia.activities.absence.UnlockRequestDialog;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.desktop.ui.MessageDialog;
import com.calvelia.activities.service.FocusService;
import com.calvelia.activities.service.ServiceManager;
import com.calvelia.activities.service.TrayIconManager;
import com.calvelia.activities.support.UiUtil;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class TrayMenu extends JFrame implements TrayIconManager.TrayIconPeer, WindowListener {
	/**
	 * Popup shown by windowDeiconified; it is assigned in setJPopupMenu, so init must run before
	 * the frame is deiconified.
	 */
	private JPopupMenu popup;
	/**
	 * Disabled status line whose text is replaced through updateStatus.
	 */
	private JMenuItem status;
	/**
	 * Created only in developer mode, so it stays null otherwise and enableLogon and
	 * updateLogonMenu then do nothing.
	 */
	private JMenuItem logon;
	/**
	 * Created only when anticipated absence or pause is enabled; updateMenu enables it only while
	 * a pause or absence is active.
	 */
	private JMenuItem resume;
	/**
	 * These submenus stay null when their feature flag is off, which is why updateMenu null-checks
	 * each one before toggling it.
	 */
	private JMenu anticipateAbsence;
	private JMenu focusWidget;
	private JMenu meeting;
	private JMenu presentation;
	private JMenu pause;
	/**
	 * Read and written only inside the exit item's event-thread task, so a second click cannot
	 * open a second confirmation while one is running.
	 */
	private boolean exiting = false;
	/**
	 * Fixed 40x40 size reported by getSize in place of the frame's real zero size; it stays null
	 * until configure runs.
	 */
	private Dimension iconSize;

	public TrayMenu() {
		super("Activities Agent - 0.9.8.96");
	}

	/**
	 * Makes the frame invisible on screen: no decorations and a 0x0 size, so only its taskbar
	 * entry and icon can be seen.
	 */
	private void configure(Image image) {
		setUndecorated(true);
		setTaskBarTitle(getTitle());
		setSize(0, 0);
		getContentPane().setBackground(Color.BLACK);
		iconSize = new Dimension(40, 40);
		setIconImage(image);
		setResizable(false);
		// Registers this frame for its own window events, which is what turns deiconify and
		// deactivate into showing and hiding the popup.
		addWindowListener(this);
	}

	/**
	 * Builds the full menu in display order, and each feature section is added only when its flag
	 * is on at this moment. The flags are read once here, so later changes to them are not
	 * reflected until the menu is rebuilt.
	 */
	@Override
	public void init(final Image image) {
		this.configure(image);

		final JPopupMenu menu = new JPopupMenu();
		menu.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(10f)));

		// Disabled so the window title appears as a non-clickable header.
		final JMenuItem title = new JMenuItem(getTitle());
		title.setEnabled(false);
		menu.add(title);

		// Holds a placeholder until the first updateMenu or updateStatus call replaces the text.
		status = new JMenuItem("...");
		status.setEnabled(false);
		menu.add(status);
		menu.addSeparator();

		// The focus-widget submenu and the preferences item are only built when the focus feature
		// is active; updateMenu later enables the submenu only if FocusService reports focuses.
		if (ServiceManager.getInstance().isFocus()) {
			focusWidget = new JMenu(TextUtils.getMessage("menu.focusWidget"));
			menu.add(focusWidget);
			{
				JMenuItem item = new JMenuItem(TextUtils.getMessage("menu.showFocusWidget"));
				focusWidget.add(item);
				item.addActionListener(ev -> FocusService.getInstance().forceRevealWidgets());
				focusWidget.addSeparator();

				JMenuItem reset = new JMenuItem(TextUtils.getMessage("menu.resetFocusWidget"));
				focusWidget.add(reset);
				reset.addActionListener(ev -> FocusService.getInstance().resetWidgetPositions());
			}
			menu.addSeparator();
			JMenuItem pref = new JMenuItem(TextUtils.getMessage("menu.preferences"));
			menu.add(pref);
			pref.addActionListener(ev -> showPreferences());
			menu.addSeparator();
		}

		final JMenuItem exp = new JMenuItem(TextUtils.getMessage("menu.export-data"));
		// A failed export is only logged, so the user gets no dialog when it fails.
		exp.addActionListener(ev -> {
			try {
				Main.exportSupport();
			} catch (Exception ex) {
				Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
			}
		});
		menu.add(exp);

		if (ServiceManager.getInstance().isMonitor()) {
			final JMenuItem show = new JMenuItem(TextUtils.getMessage("menu.go-to-site"));
			show.addActionListener(ev -> {
				try {
					Desktop.getDesktop().browse(URI.create("https://app.example/dashboard#!activities"));
				} catch (Exception ex) {
					Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
				}
			});
			menu.add(show);
		}

		// Starts disabled; enableLogon turns it on and updateLogonMenu sets its label and action.
		if (AppConfig.devMode) {
			logon = new JMenuItem(TextUtils.getMessage("menu.sign-in"));
			logon.setEnabled(false);
			menu.add(logon);
		}
		
		if (ServiceManager.getInstance().isAutolock()) {
			menu.addSeparator();

			JMenuItem unRequest = new JMenuItem(TextUtils.getMessage("menu.unlock-request"));
			menu.add(unRequest);
			unRequest.addActionListener(ev -> UnlockRequestDialog.showDialog());
		}

		boolean anticipateEnabled = ServiceManager.getInstance().isAnticipate();
		boolean pauseEnabled = ServiceManager.getInstance().isPauseEnabled();

		// One separator is shared by both sections, and the resume item is added only inside this
		// block.
		if (anticipateEnabled || pauseEnabled) {
			menu.addSeparator();

			if (anticipateEnabled) {

				anticipateAbsence = new JMenu(TextUtils.getMessage("menu.anticipate-absence"));
				menu.add(anticipateAbsence);

				// Each fixed item sets an end time of now plus minutes times 60,000 ms; for
				// example, 90 minutes adds 5,400,000 ms. The options run from 15 to 270 minutes.
				presentation = new JMenu(TextUtils.getMessage("menu.presentation"));
				anticipateAbsence.add(presentation);
				JMenuItem item9 = new JMenuItem(TextUtils.getMessage("menu.time.15"));
				presentation.add(item9);
				item9.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (15l * 60l * 1000l)));

				JMenuItem item10 = new JMenuItem(TextUtils.getMessage("menu.time.30"));
				presentation.add(item10);
				item10.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (30l * 60l * 1000l)));

				JMenuItem item11 = new JMenuItem(TextUtils.getMessage("menu.time.60"));
				presentation.add(item11);
				item11.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (60l * 60l * 1000l)));

				JMenuItem item12 = new JMenuItem(TextUtils.getMessage("menu.time.90"));
				presentation.add(item12);
				item12.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (90l * 60l * 1000l)));

				JMenuItem item13 = new JMenuItem(TextUtils.getMessage("menu.time.120"));
				presentation.add(item13);
				item13.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (120l * 60l * 1000l)));

				JMenuItem item14 = new JMenuItem(TextUtils.getMessage("menu.time.150"));
				presentation.add(item14);
				item14.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (150l * 60l * 1000l)));

				JMenuItem item15 = new JMenuItem(TextUtils.getMessage("menu.time.180"));
				presentation.add(item15);
				item15.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (180l * 60l * 1000l)));

				JMenuItem item16 = new JMenuItem(TextUtils.getMessage("menu.time.210"));
				presentation.add(item16);
				item16.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (210l * 60l * 1000l)));

				JMenuItem item17 = new JMenuItem(TextUtils.getMessage("menu.time.240"));
				presentation.add(item17);
				item17.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (240L * 60L * 1000L)));

				JMenuItem item18 = new JMenuItem(TextUtils.getMessage("menu.time.270"));
				presentation.add(item18);
				item18.addActionListener((ActionEvent ev) -> startPresentation(System.currentTimeMillis() + (270l * 60l * 1000l)));

				presentation.addSeparator();

				// Opens a custom-time dialog and passes the chosen date's epoch milliseconds to
				// startPresentation.
				JMenuItem item = new JMenuItem(TextUtils.getMessage("menu.time.until"));
				presentation.add(item);
				item.addActionListener((ActionEvent ev) -> {
					try {
						UiUtil.showDialogAndRun(dlg -> {
							new SelectCustomTimeDialog(dlg, 15, 16) {
								@Override
								protected void select(Date date, String presentationName) {
									startPresentation(date.getTime());
								}
							}.setVisible(true);
						});
					} catch (InterruptedException ex) {
						Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
						// Restores the interrupt flag after logging so that callers further up can
						// still see the interruption.
						Thread.currentThread().interrupt();
					} catch (InvocationTargetException ex) {
						Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
					}
				});

				// Offers the same 15 to 270 minute choices and custom option as the presentation
				// submenu, but routes them to startMeeting.
				meeting = new JMenu(TextUtils.getMessage("menu.meeting"));
				anticipateAbsence.add(meeting);
				JMenuItem item2 = new JMenuItem(TextUtils.getMessage("menu.time.15"));
				meeting.add(item2);
				item2.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (15l * 60l * 1000l)));
				JMenuItem item3 = new JMenuItem(TextUtils.getMessage("menu.time.30"));
				meeting.add(item3);
				item3.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (30l * 60l * 1000l)));
				JMenuItem item4 = new JMenuItem(TextUtils.getMessage("menu.time.60"));
				meeting.add(item4);
				item4.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (60l * 60l * 1000l)));
				JMenuItem item5 = new JMenuItem(TextUtils.getMessage("menu.time.90"));
				meeting.add(item5);
				item5.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (90l * 60l * 1000l)));
				JMenuItem item6 = new JMenuItem(TextUtils.getMessage("menu.time.120"));
				meeting.add(item6);
				item6.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (120l * 60l * 1000l)));
				JMenuItem item7 = new JMenuItem(TextUtils.getMessage("menu.time.150"));
				meeting.add(item7);
				item7.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (150l * 60l * 1000l)));
				JMenuItem item8 = new JMenuItem(TextUtils.getMessage("menu.time.180"));
				meeting.add(item8);
				item8.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (180l * 60l * 1000l)));
                JMenuItem item21 = new JMenuItem(TextUtils.getMessage("menu.time.210"));
                meeting.add(item21);
                item21.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (210l * 60l * 1000l)));
                JMenuItem item22 = new JMenuItem(TextUtils.getMessage("menu.time.240"));
                meeting.add(item22);
                item22.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (240L * 60L * 1000L)));
                JMenuItem item23 = new JMenuItem(TextUtils.getMessage("menu.time.270"));
                meeting.add(item23);
                item23.addActionListener((ActionEvent ev) -> startMeeting(System.currentTimeMillis() + (270l * 60l * 1000l)));

                meeting.addSeparator();

				JMenuItem item19 = new JMenuItem(TextUtils.getMessage("menu.time.until"));
				meeting.add(item19);
				item19.addActionListener((ActionEvent ev) -> {
					try {
						UiUtil.showDialogAndRun(dlg -> {
							new SelectCustomTimeDialog(dlg, 15, 16) {
								@Override
								protected void select(Date date, String presentationName) {
									startMeeting(date.getTime());
								}
							}.setVisible(true);
						});
					} catch (InterruptedException ex) {
						Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
						Thread.currentThread().interrupt();
					} catch (InvocationTargetException ex) {
						Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
					}
				});

			}

			// Offers pauses of 5 to 120 minutes through pauseForMinutes, and a custom end time.
			if (pauseEnabled) {
				pause = new JMenu(TextUtils.getMessage("menu.pause"));
				menu.add(pause);
				JMenuItem item1 = new JMenuItem(TextUtils.getMessage("menu.time.5"));
				pause.add(item1);
				item1.addActionListener((ActionEvent ev) -> pauseForMinutes(5));
				JMenuItem item2 = new JMenuItem(TextUtils.getMessage("menu.time.10"));
				pause.add(item2);
				item2.addActionListener((ActionEvent ev) -> pauseForMinutes(10));
				JMenuItem item3 = new JMenuItem(TextUtils.getMessage("menu.time.15"));
				pause.add(item3);
				item3.addActionListener((ActionEvent ev) -> pauseForMinutes(15));
				JMenuItem item4 = new JMenuItem(TextUtils.getMessage("menu.time.30"));
				pause.add(item4);
				item4.addActionListener((ActionEvent ev) -> pauseForMinutes(30));
				JMenuItem item5 = new JMenuItem(TextUtils.getMessage("menu.time.60"));
				pause.add(item5);
				item5.addActionListener((ActionEvent ev) -> pauseForMinutes(60));
				JMenuItem item6 = new JMenuItem(TextUtils.getMessage("menu.time.90"));
				pause.add(item6);
				item6.addActionListener((ActionEvent ev) -> pauseForMinutes(90));
				JMenuItem item7 = new JMenuItem(TextUtils.getMessage("menu.time.120"));
				pause.add(item7);
				item7.addActionListener((ActionEvent ev) -> pauseForMinutes(120));

				pause.addSeparator();
				JMenuItem item8 = new JMenuItem(TextUtils.getMessage("menu.time.until"));
				pause.add(item8);
				item8.addActionListener((ActionEvent ev) -> {
					try {
						UiUtil.showDialogAndRun(dlg -> {
							// Unlike the fixed pauses, which pass null, this dialog also returns a
							// text that is sent along with the end time.
							new SelectCustomTimeDialog(dlg, 15, 7, true) {
								@Override
								protected void select(Date date, String info) {
									final long millis = date.getTime();
									Main.sendEvent(millis, info);
									updateMenu(millis, null, -1, false);
								}
							}.setVisible(true);
						});
					} catch (InterruptedException ex) {
						Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
						Thread.currentThread().interrupt();
					} catch (InvocationTargetException ex) {
						Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
					}
				});
			}

			// Starts disabled because no pause or absence is active at startup. Clicking it sends
			// the default event and passes -1 for both end times, so updateMenu re-enables the
			// submenus and shows the resumed status.
			resume = new JMenuItem(TextUtils.getMessage("menu.resume"));
			resume.setEnabled(false);
			menu.add(resume);
			resume.addActionListener((ActionEvent ev) -> {
				Main.sendDefaultEvent();
				updateMenu(-1, null, -1, false);
			});

		}

		// The exit item exists only in developer mode and asks for confirmation before calling
		// Main.exitUser.
		if (AppConfig.devMode) {
			menu.addSeparator();
			JMenuItem s1 = new JMenuItem(TextUtils.getMessage("menu.exit")) {
				{
					addActionListener((ActionEvent ev) -> {
						SwingUtilities.invokeLater(() -> {
							// Guard against re-entry: the flag is set before the dialog opens and
							// is cleared in the finally block whatever the outcome.
							if (!exiting) {
								exiting = true;
								try {
									UiUtil.showDialogAndRun(dlg -> {
										// Exit is scheduled on a later event-thread turn and only
										// when the question returns 1; any other result leaves the
										// agent running.
										if (MessageDialog.showQuestion(dlg, TextUtils.getMessage("menu.exit.prompt.title"), TextUtils.getMessage("menu.exit.prompt.message")) == 1) {
											SwingUtilities.invokeLater(Main::exitUser);
										}
									});
								} catch (InterruptedException ex) {
									Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
									Thread.currentThread().interrupt();
								} catch (InvocationTargetException ex) {
									Logger.getLogger(TrayIconManager.class.getName()).log(Level.SEVERE, null, ex);
								} finally {
									exiting = false;
								}
							}
						});
					});
				}
			};
			menu.add(s1);
		}

		// The popup is attached before the frame becomes visible, and the frame is then iconified
		// so that no popup shows at startup.
		setJPopupMenu(menu);
		setVisible(true);
		this.setState(JFrame.ICONIFIED);
	}

	public void updateStatus(final String status) {
		// Queued on the event thread so that any thread can call this.
		SwingUtilities.invokeLater(() -> this.status.setLabel(status));
	}

	private void pauseForMinutes(long min) {
		// Worked example: with the clock at 1,000,000 ms and min of 5, ms becomes 1,000,000 +
		// 300,000 = 1,300,000. updateMenu then sees a pause end that is not -1 and switches to the
		// paused state.
		long ms = System.currentTimeMillis() + (60L * 1000L * min);
		Main.sendEvent(ms, null);
		updateMenu(ms, null, -1, false);
	}

	private void showPreferences() {
		showPreferencesDialog();
	}

	/**
	 * Passes the absolute end time in epoch milliseconds, unchanged, to promptPresentation.
	 */
	private void startPresentation(long end) {
		promptPresentation(end);
	}

	/**
	 * Passes the absolute end time, unchanged, to promptMeeting.
	 */
	private void startMeeting(long end) {
		promptMeeting(end);
	}

	/**
	 * Does nothing outside developer mode because the logon item was never created.
	 */
	@Override
	public void enableLogon(final boolean enable) {
		if (logon != null) {
			SwingUtilities.invokeLater(() -> logon.setEnabled(enable));
		}
	}

	@Override
	public void updateLogonMenu(final String title, final IconResource icon, final ActionListener al) {
		if (logon != null) {
			SwingUtilities.invokeLater(() -> {
				logon.setLabel(title);
				// Removes every existing listener before adding the new one, so after each call
				// the item runs only the last listener supplied.
				for (ActionListener a : logon.getActionListeners()) {
					logon.removeActionListener(a);
				}
				logon.addActionListener(al);
			});
		}
	}
	
	/**
	 * A value of -1 for pauseEnd or absenceEnd means that state is not active. Both values are
	 * compared on the event thread, and the status text is chosen from them.
	 */
	@Override
	public void updateMenu(final long pauseEnd, final String absenceType, final long absenceEnd, final boolean automaticPause) {
		SwingUtilities.invokeLater(() -> {
			// True only when neither a pause nor an absence is active. In that case the pause and
			// absence submenus are enabled and the resume item is disabled; otherwise the reverse
			// applies.
			boolean en = pauseEnd == -1 && absenceEnd == -1;
			if (pause != null) {
				pause.setEnabled(en);
			}
			if (anticipateAbsence != null) {
				anticipateAbsence.setEnabled(en);
			}
			if (resume != null) {
				resume.setEnabled(!en);
			}

			if (focusWidget != null) {
				// This check is independent of the pause state, so it runs on every update.
				focusWidget.setEnabled(FocusService.getInstance().hasFocuses());
			}
			
			if (en) {
				updateStatus(TextUtils.getMessage("menu.resumed.status"));
			} else {
				if (pauseEnd != -1) {
					// A pause takes precedence over an absence when both end times are set;
					// automaticPause only chooses which message key is used.
					updateStatus(TextUtils.getMessage(automaticPause ? "menu.pause.status.auto" : "menu.pause.status", new Date(pauseEnd)));
				} else {
					// The message key is built from the absence type, so a type such as meeting
					// reads the key "menu.meeting.status" and formats it with the end date.
					updateStatus(TextUtils.getMessage("menu." + absenceType + ".status", new Date(absenceEnd)));
				}
			}


		});
	}

	@Override
	public void updateIcon(Image img) {
		setIconImage(img);
	}

	/**
	 * Hides the popup and then disposes the frame, both on the event thread.
	 */
	@Override
	public void destroy() {
		SwingUtilities.invokeLater(() -> {
			if (popup != null) {
				popup.setVisible(false);
			}
			dispose();
		});
	}

	// hack para exibir o nome da aplicação na taskbar
	public static void setTaskBarTitle(String title) {
		try {
			// Only on the X11 toolkit does this write the toolkit class's static awtAppClassName
			// field through reflection. On other toolkits nothing changes, and any reflection
			// failure is swallowed silently.
			Class<?> k = Toolkit.getDefaultToolkit().getClass();
			if ("sun.awt.X11.XToolkit".equals(k.getName())) {
				Field f = k.getDeclaredField("awtAppClassName");
				f.setAccessible(true);
				f.set(null, title);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reports the fixed icon size instead of the real frame bounds.
	 */
	@Override
	public Dimension getSize() {
		return iconSize;
	}

	/**
	 * Stores the menu and adds listeners so that closing or cancelling the popup iconifies the
	 * frame again, which lets the next deiconify show the menu once more.
	 */
	public void setJPopupMenu(final JPopupMenu menu) {
		popup = menu;
		popup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
				setState(JFrame.ICONIFIED);
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent ev) {
				setState(JFrame.ICONIFIED);
			}
		});
		popup.addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent kev) {
			}
			public void keyPressed(KeyEvent kev) {
				// Escape only hides the popup; iconifying then follows from the
				// popupMenuWillBecomeInvisible handler.
				if (kev.getKeyCode() == KeyEvent.VK_ESCAPE) {
					popup.setVisible(false);
				}
			}
			public void keyReleased(KeyEvent kev) {
			}
		});
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	/**
	 * Moves the invisible frame to the mouse pointer and shows the popup there. It then realigns
	 * the popup if Swing placed it up or to the left to keep it on screen.
	 */
	@Override
	public void windowDeiconified(WindowEvent e) {
		this.requestFocus();
		Point p = MouseInfo.getPointerInfo().getLocation();
		this.setLocation(p);
		popup.show(this, 0, 0);
		Point oLocation1 = popup.getLocationOnScreen();
		Point p1 = new Point();
		// If Swing shifted the popup left of or above the pointer, that axis is aligned so the
		// popup's far edge meets the pointer. For example, with the pointer at (1900, 1060) and a
		// 200x300 popup that was moved on both axes, the popup goes to (1700, 760).
		p1.setLocation(oLocation1.x < p.x ? p.x - popup.getWidth() : p.x, oLocation1.y < p.y ? p.y - popup.getHeight() : p.y);
		popup.setLocation(p1);
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	/**
	 * Focus moving to another window closes the menu and iconifies the frame. The null check
	 * covers deactivation before setJPopupMenu has run.
	 */
	@Override
	public void windowDeactivated(WindowEvent e) {
		if (popup != null) {
			popup.setVisible(false);
			this.setState(JFrame.ICONIFIED);
		}
	}

}
