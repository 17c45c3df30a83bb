/*
 * A JComponent base whose final paintComponent calls the overridable customPaintComponent hook and
 * then, in debug mode, outlines each child and the component's own bounds in red.
 */
package com.calvelia.activities.desktop.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;

public class BaseComponent extends JComponent
{
	private static final long serialVersionUID = 7087583638446652311L;
	
	private boolean debugMode = false;

	public boolean isDebugMode()
	{
		return debugMode;
	}

	public void setDebugMode(boolean debugMode)
	{
		this.debugMode = debugMode;
		// Repaints at once, so switching debug mode shows or hides the overlay without waiting for
		// another paint.
		this.repaint();
	}

	protected void customPaintComponent(Graphics g)
	{
	}

	/**
	 * Declared final so subclasses paint through customPaintComponent and cannot bypass the debug
	 * overlay.
	 */
	@Override
	protected final void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		customPaintComponent(g);

		if (debugMode)
		{
			drawDebugInfo(g);
		}
	}

	protected void drawDebugInfo(Graphics g)
	{
		g.setColor(Color.RED);

		for (int i = 0; i < getComponentCount(); i++)
		{
			Component component = getComponent(i);
			g.drawRect(component.getX(), component.getY(), component.getWidth(), component.getHeight());
		}

		g.drawRect(0, 0, getWidth(), getHeight());
	}
}
