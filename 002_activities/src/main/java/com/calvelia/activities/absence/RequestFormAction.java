/*
 * Builds the request form and shows it inside a LockedDialog. When startLock is false, it first
 * works out the latest end time it will allow: the next auto-lock time plus a configured maximum.
 * If that time has already passed, it shows a denial message instead of the form. Otherwise it
 * hides the normal controls of every open dialog. It then builds a form with two duration choices
 * (an end time or a number of minutes), a message area, and cancel and send buttons backed by
 * CancelRequestAction and SubmitRequestAction. Only this dialog receives the form.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.widgets.LimitedTextArea;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.widgets.StyledCheckBox;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.service.AutoLockService;
import com.calvelia.activities.service.ServiceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

class RequestFormAction extends AbstractAction {

	/**
	 * When true, the form leaves out the duration choices and the end-time check, and
	 * SubmitRequestAction sends "UNLOCK" instead of a duration.
	 */
	final boolean startLock;
	/**
	 * Revalidated once the form is added, so the new layout takes effect.
	 */
	final JPanel contents;
    final LockedDialog dialog;
	
	RequestFormAction(LockedDialog dialog, String name, boolean isStart, JPanel contents) {
		super(name);
		this.dialog = dialog;
		startLock = isStart;
		this.contents = contents;
	}

	public void actionPerformed(ActionEvent e) {

		Date startTime = new Date(), endTime = startTime;
		// The default cap is 240 minutes; it is replaced by the service's configured maximum only
		// when that value is positive.
		int maxDuration = 4 * 60;

		if (!startLock) {
			Integer m = ServiceManager.getInstance().getAutolockRequestMax();
			maxDuration = m != null && m.intValue() > 0 ? m.intValue() : maxDuration;

			// End time is the next lock time (or now, if there is none) plus maxDuration, cut to
			// the whole minute; for example, a next lock at 17:00 with 240 minutes gives
			// 21:00:00.000.
			endTime = AutoLockService.getInstance().getNextLockTime();
			Calendar c = Calendar.getInstance();
			if (endTime != null)
				c.setTime(endTime);
			c.add(Calendar.MINUTE, maxDuration);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			endTime = c.getTime();

			// If now is already past that end time, no request window is left. Only this dialog's
			// spinner area is replaced by a red denial message, and no form is built.
			if (startTime.after(endTime)) {
				dialog.spinnerContainer.removeAll();
				JLabel error = new JLabel(TextUtils.getMessage("unlockRequestDialog.denied.message"), SwingConstants.CENTER);
				error.setVerticalAlignment(SwingConstants.TOP);
				error.setForeground(Color.RED);
				error.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
				error.setPreferredSize(new Dimension(UiScale.scale(500), UiScale.scale(23)));
				dialog.spinnerContainer.add(error);
				dialog.spinnerContainer.revalidate();
				dialog.spinnerContainer.repaint();
				return;
			}
		}

		// hide the currently displayed form
		synchronized (LockedDialog.dialogs) {
			// Every open dialog loses its request content and normal controls, so all dialogs
			// change together; CancelRequestAction and SubmitRequestAction reverse this under the
			// same lock on the shared list.
			for (LockedDialog dlg : LockedDialog.dialogs) {
				dlg.requestContainer.removeAll();
				dlg.verify.setVisible(false);
				dlg.lock.setVisible(false);
				dlg.spinnerContainer.setVisible(false);
			}
		}

		// show the request form
		JPanel form = new JPanel();
		form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
		form.setBackground(Color.WHITE);
		// Glue placed first pushes the rest of the content toward the bottom of the fixed-size
		// form.
		form.add(Box.createVerticalGlue());
		form.setPreferredSize(new Dimension(UiScale.scale(500), UiScale.scale(270)));
		
		// These stay null for a start-lock form. SubmitRequestAction reads them only when
		// startLock is false.
		StyledCheckBox byTimeCheck = null;
		JSpinner spinnerByTime = null;
		JSpinner spinnerByHour = null;

		if (!startLock) {
			// With a null layout, each child is placed by explicit scaled bounds.
			JPanel durationPanel = new JPanel(null);
			durationPanel.setOpaque(false);

			// isScheduleActive decides which spinner starts enabled: minutes when a schedule is
			// active, the end time otherwise. The two check boxes share a ButtonGroup, so only one
			// can be selected.
			boolean isScheduleActive = AutoLockService.getInstance().isScheduledNow();
			final ButtonGroup group = new ButtonGroup();

			StyledCheckBox byHourCheck = new StyledCheckBox(TextUtils.getMessage("lockedDialog.until"), !isScheduleActive);
			byHourCheck.setFocusPainted(true);
			byHourCheck.setFocusable(true);
			byHourCheck.setBounds(UiScale.scale(10), UiScale.scale(0), UiScale.scale(130), UiScale.scale(25));
			group.add(byHourCheck);
			durationPanel.add(byHourCheck);

			// The earliest selectable time is now rounded up to the next multiple of five minutes;
			// for example, 10:07:42 becomes 10:10:00, and 10:05:30 keeps its minute and only drops
			// the seconds.
			Calendar minTime = Calendar.getInstance();
			int m = minTime.get(Calendar.MINUTE) % 5;
			if (m > 0)
				minTime.add(Calendar.MINUTE, 5 - m);
			minTime.set(Calendar.SECOND, 0);
			minTime.set(Calendar.MILLISECOND, 0);

			spinnerByHour = new JSpinner(new TimeRangeSpinnerModel(minTime.getTime(), minTime.getTime(), endTime));
			spinnerByHour.setEnabled(!isScheduleActive);
			JSpinner.DateEditor editor = new JSpinner.DateEditor(spinnerByHour, "HH:mm");
			spinnerByHour.setEditor(editor);
			// A grey border marks the disabled choice and a blue border the active one; the change
			// listener below keeps the same scheme.
			spinnerByHour.setBorder(BorderFactory.createLineBorder(isScheduleActive ? new Color(196, 196, 196) : new Color(86, 142, 196)));
			// The text field is read-only, so the time changes only through the spinner arrows.
			editor.getTextField().setEditable(false);
			editor.getTextField().setHorizontalAlignment(JTextField.CENTER);
			editor.getTextField().setBackground(Color.white);
			for (Component c : spinnerByHour.getComponents())
				c.setBackground(Color.white);
			spinnerByHour.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(25f)));
			spinnerByHour.setBounds(UiScale.scale(15), UiScale.scale(25), UiScale.scale(100), UiScale.scale(42));
			durationPanel.add(spinnerByHour);

			JLabel or = new JLabel(TextUtils.getMessage("lockedDialog.or"), SwingConstants.CENTER);
			or.setVerticalAlignment(SwingConstants.CENTER);
			or.setForeground(new Color(86, 142, 196));
			or.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(15f)));
			or.setBounds(UiScale.scale(110), UiScale.scale(25), UiScale.scale(40), UiScale.scale(42));
			durationPanel.add(or);

			byTimeCheck = new StyledCheckBox(TextUtils.getMessage("lockedDialog.more-time"), isScheduleActive);
			byTimeCheck.setFocusPainted(true);
			byTimeCheck.setFocusable(true);
			byTimeCheck.setBounds(UiScale.scale(145), UiScale.scale(0), byTimeCheck.getPreferredSize().width, UiScale.scale(25));
			group.add(byTimeCheck);
			durationPanel.add(byTimeCheck);

			spinnerByTime = new JSpinner();
			spinnerByTime.setEnabled(isScheduleActive);
			// Starts at 30 minutes, or at maxDuration when that is smaller (a maximum of 20 starts
			// at 20), and ranges from 1 to maxDuration in steps of 1.
			spinnerByTime.setModel(new SpinnerNumberModel(30 > maxDuration ? maxDuration : 30, 1, maxDuration, 1));
			JSpinner.NumberEditor numberEditor = new JSpinner.NumberEditor(spinnerByTime);
			spinnerByTime.setEditor(numberEditor);
			spinnerByTime.setBorder(BorderFactory.createLineBorder(!isScheduleActive ? new Color(196, 196, 196) : new Color(86, 142, 196)));
			numberEditor.getTextField().setBackground(Color.white);
			for (Component c : spinnerByTime.getComponents())
				c.setBackground(Color.white);
			numberEditor.getTextField().setEditable(false);
			numberEditor.getTextField().setHorizontalAlignment(JTextField.CENTER);
			spinnerByTime.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(25f)));
			spinnerByTime.setBounds(UiScale.scale(150), UiScale.scale(25), UiScale.scale(100), UiScale.scale(42));
			durationPanel.add(spinnerByTime);

			durationPanel.setPreferredSize(new Dimension(UiScale.scale(280), UiScale.scale(135)));
			durationPanel.setMinimumSize(new Dimension(UiScale.scale(280), UiScale.scale(135)));

			form.add(dialog.wrapComponent(durationPanel, 1));
		}

		final LimitedTextArea message = new LimitedTextArea("lockedDialog.request.message.label", 150);
		message.setPreferredSize(new Dimension(0, UiScale.scale(150)));
		form.add(message);

		JComponent actionsPanel = new LockButtonRow();
		actionsPanel.setLayout(new BorderLayout(0, 0));

		// Cancel restores every dialog through CancelRequestAction.
		PrimaryButton back = new PrimaryButton(new CancelRequestAction(TextUtils.getMessage("lockedDialog.cancel")));
		back.setFocusable(false);
		back.setPreferredSize(new Dimension(UiScale.scale(145), UiScale.scale(40)));
		back.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
		actionsPanel.add(back, BorderLayout.WEST);

		JLabel errorMessage = new JLabel("", SwingConstants.CENTER);
		errorMessage.setVerticalAlignment(SwingConstants.TOP);
		errorMessage.setForeground(Color.RED);
		errorMessage.setHorizontalAlignment(SwingConstants.CENTER);
		errorMessage.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(12f)));
		errorMessage.setPreferredSize(new Dimension(UiScale.scale(500), UiScale.scale(50)));

		// editing the message clears any previous error
		message.getTextArea().getDocument().addDocumentListener(new ErrorClearingListener(errorMessage));

		// Effectively final copies so the lambdas and SubmitRequestAction can capture them; all
		// three are null for a start lock.
		JSpinner spinnerByTimeF = spinnerByTime;
		JSpinner spinnerByHourF = spinnerByHour;
		StyledCheckBox byTimeCheckF = byTimeCheck;
		if (!startLock) {
			// Because the two boxes share a ButtonGroup, byTimeCheck's selection alone shows which
			// option is active. The listener swaps which spinner is enabled and its border color,
			// and clears any error.
			byTimeCheck.addChangeListener(event -> {
				errorMessage.setText("");
				if (byTimeCheckF.isSelected()) {
					spinnerByHourF.setEnabled(false);
					spinnerByTimeF.setEnabled(true);
					spinnerByHourF.setBorder(BorderFactory.createLineBorder(new Color(196, 196, 196)));
					spinnerByTimeF.setBorder(BorderFactory.createLineBorder(new Color(86, 142, 196)));
				} else {
					spinnerByHourF.setEnabled(true);
					spinnerByTimeF.setEnabled(false);
					spinnerByHourF.setBorder(BorderFactory.createLineBorder(new Color(86, 142, 196)));
					spinnerByTimeF.setBorder(BorderFactory.createLineBorder(new Color(196, 196, 196)));
				}
			});

			// Changing either spinner also clears a shown error.
			spinnerByTime.addChangeListener(event -> errorMessage.setText(""));
			spinnerByHour.addChangeListener(event -> errorMessage.setText(""));
		}

		// Passing this action lets SubmitRequestAction read startLock, alongside the inputs it
		// needs to build the request.
		PrimaryButton send = new PrimaryButton(new SubmitRequestAction(this, TextUtils.getMessage("lockedDialog.request"), message, byTimeCheckF, spinnerByTimeF,
				spinnerByHourF, errorMessage));
		send.setFocusable(false);
		send.setPreferredSize(new Dimension(UiScale.scale(145), UiScale.scale(40)));
		send.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
		actionsPanel.add(send, BorderLayout.EAST);

		form.add(actionsPanel);
		form.add(Box.createVerticalStrut(UiScale.scale(10)));
		// The error label sits below the buttons and is shared by the listeners and the submit
		// action.
		form.add(dialog.wrapComponent(errorMessage));

		// The form goes into this dialog only; the other dialogs were just emptied.
		dialog.requestContainer.add(form);

		// Revalidating makes the layout pick up the new form.
		contents.revalidate();
	}
}
