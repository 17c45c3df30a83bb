/*
 * Puts every open LockedDialog back from the request form to its normal view: the request
 * component returns to requestContainer and the verify, lock and spinner controls reappear.
 */
package com.calvelia.activities.absence;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelRequestAction extends AbstractAction {

	CancelRequestAction(String name) {
		super(name);
	}

	public void actionPerformed(ActionEvent e) {
		synchronized (LockedDialog.dialogs) {
			for (LockedDialog dlg : LockedDialog.dialogs) {
				dlg.requestContainer.removeAll();
				dlg.requestContainer.add(dlg.request);
				dlg.verify.setVisible(true);
				dlg.lock.setVisible(true);
				dlg.spinnerContainer.setVisible(true);
			}
		}
	}
}
