/*
 * Login form with user and password fields, an enter button and, when a web address is given, a
 * password-recovery link. Enter is also the root pane's default button, so Return triggers it; it
 * checks both fields, then shows a WaitingDialog and runs the subclass's logon on a daemon thread.
 * logon returns null on success or an error text, and since it runs off the event thread its
 * results come back through invokeLater. Success disposes this dialog, an error appears under the
 * user field, and the waiting dialog is disposed in every case.
 */
package com.calvelia.activities.desktop.ui;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public abstract class  LoginDialog 
	extends BaseDialog{
	
	//====================================================================

	private final String webUrl;
	
	//====================================================================
	
	protected abstract String logon(final WaitingDialog waitingDialog, String user, char[] password);
	
	//====================================================================
	
	public LoginDialog(JDialog parent, String webUrl) {
		super(
				parent, TextUtils.getMessage("logon.title"),
				300, 400);
		// Stored before initBaseUI so the value is already set if that call builds the layout
		// through initUI, which reads it for the recovery link.
		this.webUrl = webUrl;
		initBaseUI();
	}
	
	//====================================================================

	@Override
	protected void initUI(int width, int height) {
		// App icon
		IconComponent appIcon = new IconComponent(UiToolkit.appIcon.derive(64));
		appIcon.setBounds(0, scale(30), scale(300), scale(64));
		add(appIcon);
		
		// App title
		JLabel appName = new JLabel("Tracker Desktop", SwingConstants.CENTER);
		appName.setFont(UiToolkit.regularFont.deriveFont(scale(16f)));
		appName.setBounds(0, scale(85), scale(300), scale(50));
		add(appName);
		
		// User
		final JTextField txtUser = new JTextField();
		final Field user = new Field("logon.user", new IconResource("/user20@2x.png"), txtUser);
		user.setBounds(scale(15), scale(135), scale(270), scale(78));
		user.requestFocusInWindow();
		add(user);
		
		// Repeats the focus request once the window opens, since requestFocusInWindow cannot take
		// effect while the dialog is not yet showing.
		addWindowListener(
				new WindowAdapter(){
					@Override
					public final void windowOpened(WindowEvent e) {
						user.requestFocusInWindow();
					}
				});
		
		// Password
		final JPasswordField txtPassword = new JPasswordField();
		final Field password = new Field("logon.password", new IconResource("/lock20@2x.png"), txtPassword);
		password.setBounds(scale(15), scale(200), scale(270), scale(78));
		add(password);
		
		txtPassword.setEchoChar('*');
		
		ActionButton enter = new ActionButton(new AbstractAction(TextUtils.getMessage("logon.enter")){
			@Override
			public void actionPerformed(ActionEvent e) {
				// Authenticate user
				final String userName = txtUser.getText();
				final char[] pwd = txtPassword.getPassword();
				boolean isValid = true;
				
				// Old errors are cleared first so a now-valid field loses its message; both checks
				// always run, so both errors can appear at once.
				user.setMessage("");
				password.setMessage("");
				
				// 1 - user name not empty
				if (TextUtils.isBlank(userName)){
					user.setMessage(TextUtils.getMessage("logon.error.user"));
					isValid = false;
				}
				
				// 2 - password not empty
				if (pwd.length == 0) {
					password.setMessage(TextUtils.getMessage("logon.error.password"));
					isValid = false;
				}
				
				if (isValid) {
					// Shown while authenticating
					final WaitingDialog waitingDialog = new WaitingDialog(LoginDialog.this, TextUtils.getMessage("logon.waiting"));
					
					// Run the logon in a background thread
					Thread loginThread = new Thread() {
						@Override
						public final void run() {
							// The finally block queues the waiting dialog's dispose even when
							// logon throws, after any success or error update queued in the try.
							try{
								// Log on; a non-null result is the error message
								final String error = LoginDialog.this.logon(waitingDialog, userName, pwd);
								
								if (error == null)
									SwingUtilities.invokeLater(new Runnable() {
										@Override
										public final void run() {
											LoginDialog.this.dispose();
										}
									});
								else{
									SwingUtilities.invokeLater(() -> user.setMessage(error));
								}
							}finally{
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public final void run() {
										waitingDialog.dispose();
									}
								});
							}
						}
					};
					// Show the waiting dialog, queued before the logon can queue its dispose
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public final void run() {
							waitingDialog.setVisible(true);
						}
					});
					// A daemon thread does not keep the JVM alive, so a logon still in progress
					// cannot block the application from exiting.
					loginThread.setDaemon(true);
					loginThread.start();
				}
			}
		});
		enter.setBounds(scale(18), scale(285), scale(264), scale(44));
		add(enter);
		
		getRootPane().setDefaultButton(enter);
		
		// The recovery link points at webUrl followed by /pages/recovery.
		if (TextUtils.hasText(webUrl)) {
			final Link forgot = new Link(TextUtils.getMessage("logon.forgot"), webUrl + "/pages/recovery");
			forgot.setHorizontalAlignment(SwingConstants.CENTER);
			forgot.setBounds(scale(15), scale(338), scale(270), scale(30));
			add(forgot);
		}
	}
	
	//====================================================================

}
