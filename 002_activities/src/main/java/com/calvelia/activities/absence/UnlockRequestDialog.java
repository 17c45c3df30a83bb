/*
 * Lets the user ask for the auto-lock to be lifted, either until a clock time or for a number of
 * minutes, with a required message, and sends that through ApiService.requestAutoLock. showDialog
 * is the entry point: it derives maxMinutes and maxDate from service settings and the next lock
 * time, then shows either a denial message or this dialog. The constructor makes the dialog modal
 * and pushes it back to the front whenever it loses activation or focus. initUI builds two
 * mutually exclusive options, each driving one spinner, plus an error label that any edit clears.
 * The submit action validates, sends, disposes and shows a notification.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.widgets.BaseDialog;
import com.calvelia.activities.desktop.ui.MessageDialog;
import com.calvelia.activities.widgets.IconView;
import com.calvelia.activities.widgets.LimitedTextArea;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.widgets.StyledCheckBox;
import com.calvelia.activities.service.ApiService;
import com.calvelia.activities.service.AutoLockService;
import com.calvelia.activities.service.ServiceManager;
import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class UnlockRequestDialog extends BaseDialog {

	/**
	 * Shared by the dialog header and the notification shown after a successful request.
	 */
	public static final IconResource UNLOCK_ICON = new IconResource("/unlock72@2x.png");
	private final Date now;
	private final Date maxDate;
	private final int maxMinutes;

	private UnlockRequestDialog(JDialog parent, Date now, Date maxDate, int maxMinutes) {
		super(parent, TextUtils.getMessage("unlockRequestDialog.title"), 500, 400);
		this.now = now;
		this.maxDate = maxDate;
		this.maxMinutes = maxMinutes;
		setModal(true);
		try {
			// Where toolkit modality is refused with a SecurityException, the dialog falls back to
			// application modality.
			setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
		} catch (SecurityException e) {
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		}
		// Both handlers raise the dialog again, so switching to another window does not leave it
		// hidden.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowDeactivated(WindowEvent e) {
				PlatformManager.getInstance().toFront(UnlockRequestDialog.this);
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				PlatformManager.getInstance().toFront(UnlockRequestDialog.this);
			}

		});
		setAutoRequestFocus(true);
		super.initBaseUI();
		SwingUtilities.invokeLater(() -> {
			requestFocus();
			toFront();
		});
	}

	@Override
	protected final void initUI(int width, int height) {

		IconView iconView = new IconView(UNLOCK_ICON);
		iconView.setBounds(0, scale(25), width, scale(72));
		add(iconView);

		// Picks the initial mode: during a scheduled lock the minutes option starts selected,
		// otherwise the clock-time option does.
		boolean onLockSchedule = AutoLockService.getInstance().isScheduledNow();

		ButtonGroup group = new ButtonGroup();

		// By clock time...
		StyledCheckBox clockTimeCheck = new StyledCheckBox(TextUtils.getMessage("lockedDialog.until"), !onLockSchedule);
		clockTimeCheck.setFocusPainted(true);
		clockTimeCheck.setFocusable(true);
		clockTimeCheck.setBounds(scale(125), scale(105), scale(130), scale(25));
		// Both checkboxes share this group, so selecting one deselects the other.
		group.add(clockTimeCheck);
		add(clockTimeCheck);

		Calendar c = Calendar.getInstance();
		// Rounds up to the next 5-minute mark, e.g. 10:07 becomes 10:10. An exact mark such as
		// 10:10:45 keeps its minute and only loses its seconds.
		int mod = c.get(Calendar.MINUTE) % 5;
		if (mod > 0) {
			c.add(Calendar.MINUTE, 5 - mod);
		}
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		// Starts at the rounded time; the same time and maxDate from showDialog also go to the
		// model.
		JSpinner clockTimevalueSpinner = new JSpinner(new TimeRangeSpinnerModel(c.getTime(), c.getTime(), maxDate));
		clockTimevalueSpinner.setEnabled(!onLockSchedule);
		JSpinner.DateEditor editor = new JSpinner.DateEditor(clockTimevalueSpinner, "HH:mm");
		clockTimevalueSpinner.setEditor(editor);
		clockTimevalueSpinner.setBorder(BorderFactory.createLineBorder(onLockSchedule ? new Color(196, 196, 196) : new Color(86, 142, 196)));
		// Typing is disabled, so values change only through the spinner arrows.
		editor.getTextField().setEditable(false);
		editor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);
		editor.getTextField().setBackground(Color.white);
		for (Component comp : clockTimevalueSpinner.getComponents()) {
			comp.setBackground(Color.white);
		}

		clockTimevalueSpinner.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(25f)));
		clockTimevalueSpinner.setBounds(scale(130), scale(130), scale(100), scale(42));
		add(clockTimevalueSpinner);

		JLabel labelOr = new JLabel(TextUtils.getMessage("lockedDialog.or"), SwingConstants.CENTER);
		labelOr.setVerticalAlignment(SwingConstants.CENTER);
		labelOr.setForeground(new Color(86, 142, 196));
		labelOr.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(15f)));
		labelOr.setBounds(scale(230), scale(130), scale(40), scale(42));
		add(labelOr);

		// By hours and minutes...
		StyledCheckBox hoursCheck = new StyledCheckBox(TextUtils.getMessage("lockedDialog.more-time"), onLockSchedule);
		hoursCheck.setFocusPainted(true);
		hoursCheck.setFocusable(true);
		hoursCheck.setBounds(scale(265), scale(105), hoursCheck.getPreferredSize().width, scale(25));
		group.add(hoursCheck);
		add(hoursCheck);

		JSpinner hoursAndMinSpinner = new JSpinner();
		hoursAndMinSpinner.setEnabled(onLockSchedule);
		// Initial value is 30 or maxMinutes if smaller, and the range is 1 to maxMinutes.
		// showDialog always passes a positive maxMinutes, so the start is never below 1.
		hoursAndMinSpinner.setModel(new SpinnerNumberModel(30 > maxMinutes ? maxMinutes : 30, 1, maxMinutes, 1));
		JSpinner.NumberEditor numberEditor = new JSpinner.NumberEditor(hoursAndMinSpinner);
		hoursAndMinSpinner.setEditor(numberEditor);
		hoursAndMinSpinner.setBorder(BorderFactory.createLineBorder(!onLockSchedule ? new Color(196, 196, 196) : new Color(86, 142, 196)));
		numberEditor.getTextField().setBackground(Color.white);
		for (Component comp : hoursAndMinSpinner.getComponents()) {
			comp.setBackground(Color.white);
		}
		numberEditor.getTextField().setEditable(false);
		numberEditor.getTextField().setHorizontalAlignment(SwingConstants.CENTER);

		hoursAndMinSpinner.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(25f)));
		hoursAndMinSpinner.setBounds(scale(270), scale(130), scale(100), scale(42));
		add(hoursAndMinSpinner);

		LimitedTextArea message = new LimitedTextArea("lockedDialog.request.message.label", 150);
		message.setBounds(scale(15), scale(165), scale(470), scale(150));
		add(message);

		// Added to the dialog last. Swing paints earlier-added children on top, so where this
		// label overlaps the submit button the button stays visible.
		JLabel errorLabel = new JLabel("", SwingConstants.CENTER);
		errorLabel.setVerticalAlignment(SwingConstants.TOP);
		errorLabel.setForeground(Color.RED);
		errorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		errorLabel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(12f)));
		errorLabel.setBounds(scale(15), scale(315), scale(470), UiScale.scale(50));

		message.getTextArea().getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				errorLabel.setText("");
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				errorLabel.setText("");
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				errorLabel.setText("");
			}

		});
		// A ChangeListener on hoursCheck alone is enough, because selecting clockTimeCheck
		// deselects hoursCheck through the group and fires it. The active spinner gets the blue
		// border and the inactive one the grey border.
		hoursCheck.addChangeListener((ChangeEvent ce) -> {
			errorLabel.setText("");
			if (hoursCheck.isSelected()) {
				clockTimevalueSpinner.setEnabled(false);
				hoursAndMinSpinner.setEnabled(true);
				clockTimevalueSpinner.setBorder(BorderFactory.createLineBorder(new Color(196, 196, 196)));
				hoursAndMinSpinner.setBorder(BorderFactory.createLineBorder(new Color(86, 142, 196)));
			} else {
				clockTimevalueSpinner.setEnabled(true);
				hoursAndMinSpinner.setEnabled(false);
				clockTimevalueSpinner.setBorder(BorderFactory.createLineBorder(new Color(86, 142, 196)));
				hoursAndMinSpinner.setBorder(BorderFactory.createLineBorder(new Color(196, 196, 196)));
			}
		});
		hoursAndMinSpinner.addChangeListener(e -> {
			errorLabel.setText("");
		});

		clockTimevalueSpinner.addChangeListener(e -> {
			errorLabel.setText("");
		});

		PrimaryButton submitButton = new PrimaryButton(new AbstractAction(TextUtils.getMessage("lockedDialog.request")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The message is required; without text, focus moves to the text area, a beep
					// plays and the required-message error appears.
					if (TextUtils.hasText(message.getValue())) {
						// The value sent is the chosen clock time formatted as HH:mm, or the
						// minute count as a string, depending on which option is selected.
						ApiService.getInstance().requestAutoLock(
								clockTimeCheck.isSelected()
								? new SimpleDateFormat("HH:mm").format((Date) clockTimevalueSpinner.getValue())
								: String.valueOf(hoursAndMinSpinner.getValue()),
								message.getValue()
						);
						// Reached only when the request returns without throwing, so on failure
						// the dialog stays open showing the error.
						dispose();
						PopupNotification.show(
								PopupNotification.PopupType.OTHER,
								UNLOCK_ICON,
								TextUtils.getMessage("unlockRequestDialog.notification.title"),
								TextUtils.getMessage("unlockRequestDialog.notification.message"),
								3000);

					} else {
						message.getTextArea().requestFocus();
						UiScale.playBeep();
						errorLabel.setText(TextUtils.getMessage("lockedDialog.request.message.required"));
					}
				} catch (Exception ex) {
					UiScale.playBeep();
					// Wrapping in centered HTML lets long error text break across the label's
					// lines, and a null exception message is shown as (null).
					errorLabel.setText("<html><body style='text-align: center'>" + TextUtils.getMessage("lockedDialog.error", ex.getMessage() == null ? "(null)" : ex.getMessage()) + "</body></html>");
				}
			}
		});
		submitButton.setBounds(scale(345), scale(355), scale(145), scale(40));
		submitButton.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
		add(submitButton);

		add(errorLabel);
	}

	public static void showDialog() {
		Date now = new Date();
		Integer minutes = ServiceManager.getInstance().getAutolockRequestMax();
		// Falls back to 240 minutes when the setting is absent, zero or negative.
		int maxMinutes = (minutes != null && minutes > 0) ? minutes : 4 * 60;
		Date nextLockDate = AutoLockService.getInstance().getNextLockTime();
		Calendar c = Calendar.getInstance();
		// Without a next lock time the calendar keeps the current time, so the limit is counted
		// from now.
		if (nextLockDate != null) {
			c.setTime(nextLockDate);
		}
		// maxDate is the base time plus maxMinutes with seconds cleared, e.g. next lock at 09:00
		// with 240 gives 13:00.
		c.setTime(new Date(c.getTimeInMillis() + 60L * maxMinutes * 1000L));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		final Date maxDate = c.getTime();
		try {
			UiUtil.showDialogAndRun(dialog -> {
				// If the limit is already past, e.g. 14:00 against 13:00, an error message is
				// shown instead of the dialog.
				if (now.after(maxDate)) {
					MessageDialog.showError(
							dialog,
							TextUtils.getMessage("unlockRequestDialog.denied.title"),
							TextUtils.getMessage("unlockRequestDialog.denied.message")
					);
				} else {

					new UnlockRequestDialog(dialog, now, maxDate, maxMinutes).setVisible(true);
				}

			});
		} catch (InterruptedException ex) {
			Logger.getLogger(UnlockRequestDialog.class.getName()).log(Level.SEVERE, null, ex);
			// Restores the interrupt flag after logging so callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ex) {
			Logger.getLogger(UnlockRequestDialog.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Loads configuration first, then opens the dialog on its own.
	 */
	public static void main(String[] args) throws ParseException {
		ConfigStore.load();
		showDialog();
	}
}
