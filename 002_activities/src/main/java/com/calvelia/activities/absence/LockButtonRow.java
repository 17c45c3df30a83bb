package com.calvelia.activities.absence;

import javax.swing.JComponent;

class LockButtonRow extends JComponent {

	final PClosure outer;

	LockButtonRow(PClosure outer) {
		super();
		this.outer = outer;
	}
}
