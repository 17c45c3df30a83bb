/*
 * A filled, rounded accent button that does all its own painting. The JButton's own fill, border
 * and focus mark are turned off, and paintComponent draws an inset rounded body and outline, lets
 * the superclass draw the label over them, then adds a wider rounded focus ring when the button
 * owns focus. Disabled buttons get a near-white body and a dark grey outline.
 */
package com.calvelia.activities.widgets;

import static com.calvelia.activities.ui.UiScale.strokeMedium;
import static com.calvelia.activities.ui.UiScale.strokeThin;
import static com.calvelia.activities.ui.UiScale.defaultFont;
import static com.calvelia.activities.ui.UiScale.applyRenderingHints;
import static com.calvelia.activities.ui.UiScale.isScaledGraphics;
import static com.calvelia.activities.ui.UiScale.scale;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Action;
import javax.swing.JButton;

public class PrimaryButton extends JButton {
    private static final Color FOCUS_COLOR = new Color(0xa5c5e1);
    private static final Color BORDER_COLOR = new Color(0x4c88c2);
    private static final Color BACKGROUND_COLOR = new Color(0x6aa1cd);
    private static final Color FOREGROUND_COLOR = new Color(0xeff2f6);

    public PrimaryButton(Action action) {
        super(action);
        setFont(defaultFont.deriveFont(scale(17f)));
        setForeground(FOREGROUND_COLOR);
        setBackground(BACKGROUND_COLOR);
        setBorderPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFocusPainted(false);
        setContentAreaFilled(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        applyRenderingHints(g);

        // The body is inset 4 on each side, leaving the band outside it free for the focus ring at
        // inset 2.
        g.setColor(isEnabled() ? getBackground() : new Color(250, 250, 250));
        g.fillRoundRect(scale(4), scale(4), getWidth() - scale(8), getHeight() - scale(8), scale(12), scale(12));

        ((Graphics2D) g).setStroke(strokeThin);
        g.setColor(isEnabled() ? BORDER_COLOR : new Color(100, 100, 100));
        boolean hiDpi = isScaledGraphics((Graphics2D) g);
        // On scaled graphics the outline height is getHeight()-scale(9)+1 rather than
        // getHeight()-scale(8); if scale doubles values, that is height-17 instead of height-16.
        if (hiDpi) {
            g.drawRoundRect(scale(4), scale(4), getWidth() - scale(8), getHeight() - scale(9) + 1, scale(12), scale(12));
        } else {
            g.drawRoundRect(scale(4), scale(4), getWidth() - scale(8), getHeight() - scale(8), scale(12), scale(12));
        }

        // Drawn after the body, so text and icon appear on top of it.
        super.paintComponent(g);

        if (isFocusOwner()) {
            ((Graphics2D) g).setStroke(strokeMedium);
            g.setColor(FOCUS_COLOR);
            if (hiDpi) {
                g.drawRoundRect(scale(2), scale(2), getWidth() - scale(4), getHeight() - scale(5) + 1, scale(14), scale(14));
            } else {
                g.drawRoundRect(scale(2), scale(2), getWidth() - scale(4), getHeight() - scale(4), scale(14), scale(14));
            }
        }
    }
}
