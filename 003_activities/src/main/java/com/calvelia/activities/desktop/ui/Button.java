/*
 * A rounded light push button driven by a Swing Action, painted like ActionButton but with a
 * near-white fill, a grey outline and dark text. Unlike ActionButton it has no separate disabled
 * colours.
 */
package com.calvelia.activities.desktop.ui;

import static com.calvelia.activities.desktop.toolkit.UiToolkit.*;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Action;
import javax.swing.JButton;

public class Button extends JButton
{
	/**
	 * Colour of the outer ring, drawn only while the button owns focus.
	 */
	private static final Color focusColor = new Color(165, 197, 225);
	private static final Color borderColor = new Color(211, 211, 211);
	private static final Color backgroundColor = new Color(250, 250, 250);
	private static final Color foregroundColor = new Color(25, 25, 25);

	public Button(Action value)
	{
		super(value);

		setFont(regularFont.deriveFont(scaleSize(17f)));
		setForeground(foregroundColor);
		setBackground(backgroundColor);
		setBorderPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setFocusPainted(false);
		setContentAreaFilled(false);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		enableSmoothRendering(g);

		g.setColor(getBackground());
		// The fill is inset 4 scaled pixels on each side, which leaves the outer 2 to 4 pixels for
		// the focus ring.
		g.fillRoundRect(scalePixels(4), scalePixels(4), getWidth() - scalePixels(8), getHeight() - scalePixels(8), scalePixels(12), scalePixels(12));

		((Graphics2D) g).setStroke(hairlineStroke);
		g.setColor(borderColor);

		boolean scaling;

		// The result is kept in scaling so the focus ring applies the same height adjustment as
		// this outline.
		if (scaling = hasScaledTransform((Graphics2D) g))
		{
			g.drawRoundRect(scalePixels(4), scalePixels(4), getWidth() - scalePixels(8), getHeight() - scalePixels(9) + 1, scalePixels(12), scalePixels(12));
		}
		else
		{
			g.drawRoundRect(scalePixels(4), scalePixels(4), getWidth() - scalePixels(8), getHeight() - scalePixels(8), scalePixels(12), scalePixels(12));
		}

		// Paints only text and icon over the custom shape, because content-area filling and border
		// painting are off.
		super.paintComponent(g);

		// The ring sits 2 scaled pixels from the edge with a radius of 14, so it wraps the
		// 12-radius outline from outside.
		if (isFocusOwner())
		{
			((Graphics2D) g).setStroke(lightStroke);
			g.setColor(focusColor);

			if (scaling)
			{
				g.drawRoundRect(scalePixels(2), scalePixels(2), getWidth() - scalePixels(4), getHeight() - scalePixels(5) + 1, scalePixels(14), scalePixels(14));
			}
			else
			{
				g.drawRoundRect(scalePixels(2), scalePixels(2), getWidth() - scalePixels(4), getHeight() - scalePixels(4), scalePixels(14), scalePixels(14));
			}
		}
	}
}
