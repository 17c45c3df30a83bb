/*
 * Sends the request from the form that RequestFormAction built, then returns every open dialog to
 * its normal controls. A blank message is refused with a beep, focus on the message area and a
 * required-message error. Any exception raised while building or sending the request is shown,
 * escaped, in the same error label.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.widgets.LimitedTextArea;
import com.calvelia.activities.widgets.StyledCheckBox;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.service.ApiService;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JSpinner;

class SubmitRequestAction extends AbstractAction {

	final LimitedTextArea message;
	final StyledCheckBox byTimeCheck;
	final JSpinner spinnerByTime;
	final JSpinner spinnerByHour;
	final JLabel errorMessage;
	final RequestFormAction formAction;

	SubmitRequestAction(RequestFormAction formAction, String name, LimitedTextArea message, StyledCheckBox byTimeCheck, JSpinner spinnerByTime, JSpinner spinnerByHour,
			JLabel errorMessage) {
		super(name);
		this.formAction = formAction;
		this.message = message;
		this.byTimeCheck = byTimeCheck;
		this.spinnerByTime = spinnerByTime;
		this.spinnerByHour = spinnerByHour;
		this.errorMessage = errorMessage;
	}

	public void actionPerformed(ActionEvent e) {
		try {

			if (TextUtils.hasText(message.getValue())) {
				// The duration argument is "UNLOCK" for a start lock; otherwise it is the minute
				// count as text (for example "30") or the chosen end time formatted as HH:mm (for
				// example "18:45").
				ApiService.getInstance().requestAutoLock(formAction.startLock ? "UNLOCK"
						: byTimeCheck.isSelected() ? String.valueOf(spinnerByTime.getValue())
								: new SimpleDateFormat("HH:mm").format((Date) spinnerByHour.getValue()),
						message.getValue());

				synchronized (LockedDialog.dialogs) {
					for (LockedDialog dlg : LockedDialog.dialogs) {
						// Unlike cancel, this does not put the request component back; each
						// requestContainer is left empty.
						dlg.requestContainer.removeAll();
						dlg.verify.setVisible(true);
						dlg.lock.setVisible(true);
						dlg.spinnerContainer.setVisible(true);
					}
				}
			} else {
				message.getTextArea().requestFocus();
				UiScale.playBeep();
				errorMessage.setText(TextUtils.getMessage("lockedDialog.request.message.required"));
			}
		} catch (Exception ex) {
			UiScale.playBeep();
			// the label renders HTML, so the exception text is escaped
			String detail = ex.getMessage() == null ? "(null)"
					: ex.getMessage().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			errorMessage.setText(
					"<html><body style='text-align: center'>" + TextUtils.getMessage("lockedDialog.error", detail) + "</body></html>");
		}
	}
}
