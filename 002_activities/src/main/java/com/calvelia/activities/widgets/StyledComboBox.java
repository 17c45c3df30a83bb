/*
 * Creates a combo box on the basic, non-native UI and styles its first accessible child. It also
 * makes the popup's window background fully transparent each time the popup opens.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.ui.FieldBorder;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;

import javax.accessibility.Accessible;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

public class StyledComboBox<T> extends JComboBox<T> {
	private static final Color accentColor = new Color(0x56, 0x8e, 0xc4);

	/**
	 * @see JComboBox#JComboBox(Object[])
	 */
	public StyledComboBox(T[] items) {
		super(items);
		// The UI is set before the accessible lookup below so that the child comes from
		// BasicComboBoxUI.
		setUI(new BasicComboBoxUI());
		final Accessible accessibleChild = getAccessibleContext().getAccessibleChild(0);
		if (accessibleChild instanceof JComponent) {
			final JComponent component = (JComponent) accessibleChild;
			component.setBorder(new FieldBorder());
			component.setForeground(accentColor);
			component.setBackground(Color.WHITE);
		}

		addPopupMenuListener(new PopupListener());
	}

	private static class PopupListener implements PopupMenuListener {
		@Override
		public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
			// The lookup is deferred until after the current event, in which the popup is about to
			// be shown, so the popup's top-level window can be found.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					final JComboBox<?> target = (JComboBox<?>) e.getSource();
					final Accessible accessibleChild = target.getUI().getAccessibleChild(target, 0);
					if (accessibleChild instanceof BasicComboPopup) {
						final Container topLevelAncestor = ((BasicComboPopup) accessibleChild).getTopLevelAncestor();
						// This applies only when the popup sits in its own JWindow; new Color(0,
						// true) has zero alpha.
						if (topLevelAncestor instanceof JWindow) {
							((JWindow) topLevelAncestor).setBackground(new Color(0, true));
						}
					}
				}
			});
		}

		@Override
		public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
		}

		@Override
		public void popupMenuCanceled(final PopupMenuEvent e) {
		}
	}
}
