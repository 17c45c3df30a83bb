/*
 * Clears the given error label on any change to the watched document, so a stale validation or
 * send error goes away as soon as the user edits the text.
 */
package com.calvelia.activities.absence;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class ErrorClearingListener implements DocumentListener {

	final JLabel errorMessage;

	ErrorClearingListener(JLabel errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void insertUpdate(DocumentEvent e) {
		errorMessage.setText("");
	}

	public void removeUpdate(DocumentEvent e) {
		errorMessage.setText("");
	}

	public void changedUpdate(DocumentEvent e) {
		errorMessage.setText("");
	}
}
