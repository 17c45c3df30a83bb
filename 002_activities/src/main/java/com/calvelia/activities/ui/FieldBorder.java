/*
 * Draws a rounded-rectangle border for input fields and popup menus, with a radius and padding
 * that follow the UI scale. For a popup it fills the rounded shape with the component's own
 * background. For any other component it paints the parent's background into the corners outside
 * the shape. It then outlines the shape in the foreground colour when the component has focus, and
 * in light grey otherwise.
 */
package com.calvelia.activities.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPopupMenu;
import javax.swing.border.AbstractBorder;

public class FieldBorder extends AbstractBorder {
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Works on a copy so the antialiasing hint does not leak into the caller's graphics.
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// background first
		int radius = UiScale.scale(12);
		// The shape is one pixel smaller than the bounds so the right and bottom edges of the
		// outline stay inside the painted area.
		RoundRectangle2D.Float buttonShape = new RoundRectangle2D.Float(x, y, width - 1, height - 1, radius, radius);
		Area area = new Area(buttonShape);
		if (c instanceof JPopupMenu) {
			g2.setPaint(c.getBackground());
			g2.fill(area);
		} else {
			Container parent = c.getParent();
    		if (parent != null) {
    			g2.setPaint(parent.getBackground());
    			Area backgroundArea = new Area(new Rectangle2D.Float(x, y, width, height));
    			backgroundArea.subtract(area);
    			g2.fill(backgroundArea);
            }
		}

    	// border
		g2.setPaint(c.isFocusOwner() ? c.getForeground() : new Color(184, 184, 184));
		g2.draw(area);
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Pads 4 pixels top and bottom and 8 at the sides, for example 8 and 16 at a factor of
		// 2.0.
		return new Insets(
			UiScale.scale(4),
			UiScale.scale(8),
			UiScale.scale(4),
			UiScale.scale(8));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(
			UiScale.scale(4),
			UiScale.scale(8),
			UiScale.scale(4),
			UiScale.scale(8));
		return insets;
	}
}
