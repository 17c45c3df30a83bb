/*
 * Swing component that paints one IconResource, enlarged by the toolkit's scale factor and
 * optionally faded. Its preferred size is the scaled icon size, fixed in the constructor.
 * setOpacity stores a new alpha and repaints. paintComponent applies the scale, then the alpha,
 * then draws the icon.
 */
package com.calvelia.activities.desktop.ui;

import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class IconComponent extends JComponent {
	
	//====================================================================
	
	private final IconResource icon;
	/**
	 * Alpha used when painting; 1 or more skips the composite entirely, while a value below 0
	 * would make AlphaComposite.getInstance throw on the next paint.
	 */
	private float opacity = 1f;
	
	//====================================================================
	
	public IconComponent(IconResource icon) {
		this.icon = icon;
		
		setPreferredSize(new Dimension(
				UiToolkit.scalePixels(icon.getIconWidth()),
				UiToolkit.scalePixels(icon.getIconHeight())));
	}
	
	//====================================================================

	public void setOpacity(float opacity) {
		this.opacity = opacity;
		repaint();
	}
	
	//====================================================================

	@Override
	protected void paintComponent(Graphics g) {
		((Graphics2D)g).scale(UiToolkit.getScaleFactor(), UiToolkit.getScaleFactor());
		if (opacity < 1f) {
			((Graphics2D)g).setComposite(
					AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, opacity));
		}
		icon.paintIcon(
				this, g,
				(getWidth() - UiToolkit.scalePixels(icon.getIconWidth()))/UiToolkit.scalePixels(2),
				(getHeight() - UiToolkit.scalePixels(icon.getIconHeight()))/UiToolkit.scalePixels(2)
			);
	}

	//====================================================================

	public float getOpacity() {
		return opacity;
	}

}
