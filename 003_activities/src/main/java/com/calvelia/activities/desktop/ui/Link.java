/*
 * Button styled as a text hyperlink: blue regular text, no border, margin or focus ring, and a
 * hand cursor. One constructor wraps a URL in a Runnable that opens it through UiToolkit. The
 * other runs any given Runnable each time the button fires.
 */
package com.calvelia.activities.desktop.ui;

import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class Link extends JButton{
	
	//====================================================================

	private static final long serialVersionUID = -3903222798871572529L;

	//====================================================================
	
	private static final Color linkColor = new Color(106, 161, 205);
	
	//====================================================================
	
	public Link(String caption, final String url) {
		// The url is captured by the anonymous Runnable and opened anew on every activation, so
		// each click opens it again.
		this(caption, new Runnable() {
			@Override
			public final void run() {
				UiToolkit.openUrl(url);
			}
		});
	}
	
	//====================================================================
	
	public Link(String caption, final Runnable action) {
		super(new AbstractAction(caption) {
			private static final long serialVersionUID = 4377386270269629176L;

			@Override
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
		setFont(UiToolkit.regularFont.deriveFont(UiToolkit.scaleSize(14f)));
		setForeground(linkColor);
		setBackground(Color.WHITE);
		setBorderPainted(false);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setFocusPainted(false);
		setOpaque(false);
		setIconTextGap(UiToolkit.scalePixels(2));
		setMargin(new Insets(0, 0, 0, 0));
		// Swaps in a model that always reports not pressed and not rolled over, and ignores
		// rollover updates, so the look and feel never draws a pressed or hover state for the
		// link.
		setModel(new DefaultButtonModel() {
			private static final long serialVersionUID = -8278930564112848799L;

			@Override
			public boolean isPressed() {
				return false;
			}

			@Override
			public boolean isRollover() {
				return false;
			}

			@Override
			public void setRollover(boolean b) {}
		});
	}
	
	//====================================================================

}
