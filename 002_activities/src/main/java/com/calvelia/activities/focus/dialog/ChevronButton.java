/*
 * Draws a small clickable tab with a white chevron whose direction follows the owning
 * FocusWidget's chevron position. Painting goes through a cached ARGB image. The image is rebuilt
 * only when the component width, the chevron position or the started state changes; started means
 * the widget's last sub-focus exists and is not paused. Otherwise the cached image is copied as
 * is. Clicks go to a ChevronMouseListener, which reaches back into the widget through the widget
 * field.
 */
package com.calvelia.activities.focus.dialog;

import com.calvelia.activities.absence.Icons;
import com.calvelia.activities.widgets.Theme;
import com.calvelia.activities.ui.UiScale;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

class ChevronButton extends JComponent {
    /**
     * Round caps and joins keep the ends and the corner of the three-point polyline rounded, and
     * the width scales with the UI.
     */
    Stroke chevron = new BasicStroke(UiScale.scale(3), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    Color foreground = Theme.getCurrent().getBaseColor();
    /**
     * The horizontal chevron spans 10 scaled pixels either side of the tab centre,
     * chevronLength/2.
     */
    int xes[] = {
        FocusWidget.chevronLength/2 - UiScale.scale(10), 
        FocusWidget.chevronLength/2, 
        FocusWidget.chevronLength/2 + UiScale.scale(10)
    };
    /**
     * The middle point sits 4 scaled pixels above the ends, so the unrotated polyline forms an
     * upward caret.
     */
    int yes[] = {
        UiScale.scale(8), 
        UiScale.scale(4), 
        UiScale.scale(8)
    };
    private BufferedImage buffer;
    /**
     * The position and started state the buffer was last drawn for are compared on each paint to
     * decide whether to rebuild.
     */
    private FocusWidget.ChevronPosition lastPos;
    private boolean started;

    final FocusWidget widget;
    
    ChevronButton(FocusWidget widget) {
        super();
        this.widget = widget;
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new ChevronMouseListener(this));
        disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Only width is compared, so a change in height alone reuses the old image.
        if (buffer == null || buffer.getWidth() != getWidth()
                || lastPos != this.widget.chevronPosition
                || started != (this.widget.lastSubFocus != null && !this.widget.lastSubFocus.isPaused())) {
            lastPos = this.widget.chevronPosition;
            started = (this.widget.lastSubFocus != null && !this.widget.lastSubFocus.isPaused());
            // Each rebuild allocates a fresh transparent image, so areas outside the shapes stay
            // see-through, matching setOpaque(false).
            buffer = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D bufferGraphics = (Graphics2D)buffer.createGraphics();
            UiScale.applyRenderingHints(bufferGraphics);
            // Green marks a running sub-focus; otherwise the theme base color is used.
            bufferGraphics.setColor(started ? Icons.ACCENT_GREEN : foreground);
            if (lastPos.horizontal) {
                bufferGraphics.fillRoundRect(0, 0, FocusWidget.chevronLength, FocusWidget.cornerSize,
                        FocusWidget.cornerSize, FocusWidget.cornerSize);
                bufferGraphics.setColor(Color.WHITE);
                bufferGraphics.setStroke(chevron);
                // For UP the chevron is turned half a circle about (chevronLength/2, inset), which
                // flips the caret.
                if (this.widget.chevronPosition == FocusWidget.ChevronPosition.UP) {
                    // rotate by 180 degrees
                    bufferGraphics.transform(AffineTransform.getRotateInstance(
                        Math.toRadians(180.0), FocusWidget.chevronLength/2, FocusWidget.inset));
                }
                bufferGraphics.drawPolyline(xes, yes, 3);
            } else {
                // vertical
                bufferGraphics.fillRoundRect(0 , 0, FocusWidget.cornerSize, FocusWidget.panelHeight,
                        FocusWidget.cornerSize, FocusWidget.cornerSize);
                // Covers the left half of the rounded bar, so only its right-hand corners stay
                // rounded.
                bufferGraphics.fillRect(0, 0, FocusWidget.cornerSize/2, FocusWidget.panelHeight);
                // chevron
                bufferGraphics.setColor(Color.WHITE);
                bufferGraphics.setStroke(chevron);
                // For RIGHT the chevron is turned half a circle about the tab's centre point.
                if (this.widget.chevronPosition == FocusWidget.ChevronPosition.RIGHT) {
                    // rotate by 180 degrees
                    bufferGraphics.transform(AffineTransform.getRotateInstance(
                        Math.toRadians(180.0), FocusWidget.cornerSize/2, FocusWidget.panelHeight/2));
                }
                // The middle point lies 3 scaled pixels right of the ends, which sit 10 scaled
                // pixels above and below panelHeight/2.
                bufferGraphics.drawPolyline(
                        new int[]{
                            UiScale.scale(4), UiScale.scale(4+3), UiScale.scale(4)
                        }, 
                        new int[]{
                            FocusWidget.panelHeight/2 - UiScale.scale(10), 
                            FocusWidget.panelHeight/2, 
                            FocusWidget.panelHeight/2 + UiScale.scale(10)
                        }, 3);
            }
        }
        g.drawImage(buffer, 0, 0, null);
    }    
}
