/*
 * Shows a fixed icon centered in its bounds, with a preferred size equal to the icon scaled by
 * UiScale. Its opacity can be changed, and each change repaints the view.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class IconView extends JComponent {
	private final IconResource icon;
	private float opacity = 1f;

    public IconView(IconResource icon) {
        this.icon = icon;
        setPreferredSize(new Dimension(UiScale.scale(icon.getIconWidth()), UiScale.scale(icon.getIconHeight())));
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        ((Graphics2D) g).scale(UiScale.getScaleFactor(), UiScale.getScaleFactor());
        // Full opacity skips the composite. Any lower value, e.g. 0.5, blends the icon at half
        // strength.
        if (opacity < 1f) {
            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        }

        // The leftover space is divided by UiScale.scale(2) rather than 2 because g was already
        // scaled by the same factor.
        icon.paintIcon(this, g,
                (getWidth() - UiScale.scale(icon.getIconWidth())) / UiScale.scale(2),
                (getHeight() - UiScale.scale(icon.getIconHeight())) / UiScale.scale(2));
    }

    public float getOpacity() {
        return opacity;
    }
    
}
