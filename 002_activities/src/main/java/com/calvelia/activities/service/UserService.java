package com.calvelia.activities.service;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.desktop.ui.MessageDialog;
import com.calvelia.activities.desktop.ui.LoginDialog;
import com.calvelia.activities.desktop.ui.WaitingDialog;
import com.calvelia.activities.model.User;
import com.calvelia.activities.support.ConfigStore;

import java.awt.GraphicsConfiguration;
import java.awt.MouseInfo;
import java.awt.Rectangle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Keeps an agent user as a fallback, so after onStart getActiveUser never returns null.
 */
public class UserService extends Service {
	private static final Logger logger = Logger.getLogger("UserService");

	private static final UserService instance = new UserService();
	private final DatabaseService userRepository = DatabaseService.getInstance();
	private final ApiService sessionService = ApiService.getInstance();
	private volatile User agentUser;
	private volatile User currentUser;
	private String lastError;

	private UserService() {
		super("User");
	}

	@Override
	protected void onStart() throws Exception {
		// On start, try get registered agent user
		this.agentUser = this.userRepository.findUser("@n0nym0u$");
		if (this.agentUser == null) {
			this.agentUser = new User();
			this.agentUser.setUser("@n0nym0u$");
			this.userRepository.saveUser(this.agentUser);
		}
	}

	/**
	 * Logs on if not logged in. If no user then uses agent user to log on.
	 */
	public boolean ensureLoggedOn() throws Exception {
		// Check if user is logged in
		return logon(false);
	}

	/**
	 * Logs on if not logged in. If no user then opens the user logon dialog.
	 */
	public synchronized boolean logon(boolean openLogonDialog) throws Exception {
		// Synchronized so dialog and fallback logons never run together. Returns false before the
		// service starts.
		if (!isStarted()) {
			return false;
		}
		
		// Reset user logon
		TrayIconManager.getInstance().updateLogon(null);

		// The tray logon state is cleared first. The finally block sets it true only for a
		// non-agent user.
		try {
			if (openLogonDialog) {
				try {
					// Get mouse main device (screen)
					GraphicsConfiguration screen = MouseInfo.getPointerInfo().getDevice().getDefaultConfiguration();

					// Start logon dialog
					JDialog mainFrame = new JDialog((JDialog) null, null, false, screen);
					// An undecorated anchor at the centre of the screen under the pointer owns the
					// login dialog.
					try {
						// Update interface
						mainFrame.setUndecorated(true);
						mainFrame.setAlwaysOnTop(true);
						Rectangle rc = screen.getBounds();
						mainFrame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
						mainFrame.setLocation(rc.x + (rc.width / 2), rc.y + (rc.height / 2));
						mainFrame.setVisible(true);

						// Show dialog
						new LoginDialog(mainFrame, "https://portal.example") {
							@Override
							protected String logon(WaitingDialog dialog, String userName, char[] password) {
								try {
									// Get or create user entry
									User user = UserService.this.userRepository.findUser(userName);
									// The entry is stored before login, so it stays even when the
									// login fails.
									if (user == null) {
										user = new User();
										user.setUser(userName);
										UserService.this.userRepository.saveUser(user);
									}

									// Log on
									if (UserService.this.sessionService.login(user, password)) {
										// Store logged user name
										ConfigStore.setValue("user", userName);

										// Store the user with its token
										UserService.this.userRepository.saveUser(user);

										// Update current logged on user
										UserService.this.currentUser = user;

										// Configure authentication for the current user
										UserService.this.sessionService.configureAuth(UserService.this.currentUser);
									} else {
										// A message is returned only for rejected credentials.
										// After an exception the error is shown and null is
										// returned.
										return TextUtils.getMessage("mainDialog.invalid-user-or-pass");
									}
								} catch (Exception ex) {
									MessageDialog.showError(this, TextUtils.getMessage("base.error-title"),
											TextUtils.getMessage("base.error") + "\r\n\r\n" + ex.getMessage());
								}
								return null;
							}
						}.setVisible(true);
					} finally {
						// Disposed later on the Swing thread, after the login dialog's setVisible
						// returns.
						SwingUtilities.invokeLater(mainFrame::dispose);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// After attempts, if no user is logged on, log on the stored user
			// or the agent user.
			if (this.currentUser == null) {
				// Falls back to the stored user name, or the agent user when none is stored.
				String userName = ConfigStore.getStoredValue("user");
				if (TextUtils.isBlank(userName)) {
					userName = "@n0nym0u$"; // Agent user
				}

				try {
					User user = this.userRepository.findUser(userName);
					if (user == null) {
						user = new User();
						user.setUser(userName);
					}

					// Without a token the user logs in with the fixed password. A stored token is
					// reused through configureAuth without a new login.
					if (user.getToken() == null) {
						this.userRepository.saveUser(user);
						if (this.sessionService.login(user, "AGENT_PASSWORD_PLACEHOLDER".toCharArray())) {
							this.currentUser = user;
						} else {
							this.currentUser = null;
						}
					} else {
						this.sessionService.configureAuth(user);
						this.currentUser = user;
					}
				} catch (Exception ex) {
					// Repeated failures with the same message log only once.
					if (this.lastError == null || !this.lastError.equals(ex.getMessage())) {
						this.lastError = ex.getMessage();
						if (!"@n0nym0u$".equals(userName)) {
							logger.log(Level.SEVERE, "Problems during user logon: {0}", ex.getMessage());
						} else {
							logger.log(Level.SEVERE, "Problems during agent logon: {0}", ex.getMessage());
						}
					}
				}
			}

			return this.currentUser != null;

		} finally {
			TrayIconManager.getInstance()
					.updateLogon(this.currentUser != null && !"@n0nym0u$".equals(this.currentUser.getUser()));
		}

	}

	/**
	 * Logs out the current user and forgets the stored user name.
	 */
	public void logout() {
		clearSession(true);
	}

	/**
	 * With deletePersonalData, a sync is scheduled and the stored user name is forgotten. Either
	 * way getActiveUser then falls back to the agent user.
	 */
	public void clearSession(boolean deletePersonalData) {
		// Schedule a sync of pending data
		if (deletePersonalData) {
			SyncService.getInstance().scheduleSoon();
		}

		// Clear current user
		this.currentUser = null;
		if (deletePersonalData) {
			// Forget the stored user name
			ConfigStore.setValue("user", null);
		}

		// Update tray logon state
		TrayIconManager.getInstance().updateLogon(false);
	}

	public User getCurrentUser() {
		return this.currentUser;
	}

	public User getActiveUser() {
		return this.currentUser != null ? this.currentUser : this.agentUser;
	}

	@Override
	protected void onStop() throws Exception {
		// Update current logged on user
		this.currentUser = null;
	}

	public static UserService getInstance() {
		return instance;
	}
}
