/*
 * Builds a flat, link-styled button that runs a given Runnable on each click. The link constructor
 * wraps UiScale.openUrl in such a Runnable and delegates to the Runnable constructor, which does
 * all the styling. A replacement button model suppresses rollover and pressed feedback.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.ui.UiScale;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class ActionButton extends JButton {
	private static final long serialVersionUID = -3903222798871572529L;
	private static final Color textColor = new Color(0x6a, 0xa1, 0xcd);

	/**
	 * The link is captured here and opened only when the button is clicked.
	 */
	public ActionButton(String label, final String link) {
		this(label, new Runnable() {
			@Override
			public void run() {
				UiScale.openUrl(link);
			}
		});
	}

	public ActionButton(String label, final Runnable action) {
		// The label becomes the action's name, which JButton shows as its text. The action is run
		// on every click, so it must be non-null by then.
		super(new AbstractAction(label) {
			private static final long serialVersionUID = 4377386270269629176L;

			@Override
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});

		setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
		setForeground(textColor);
		setBackground(Color.WHITE);
		setBorderPainted(false);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setFocusPainted(false);
		setOpaque(false);
		setIconTextGap(UiScale.scale(2));
		setMargin(new Insets(0, 0, 0, 0));
		
		// model that never reports pressed or rollover state, so the button keeps its flat look
		setModel(new DefaultButtonModel() {
			private static final long serialVersionUID = -8278930564112848799L;

			@Override
			public void setRollover(boolean b) {
			}
			@Override
			public boolean isRollover() {
				return false;
			}
			@Override
			public boolean isPressed() {
				return false;
			}
		});
	}
}
