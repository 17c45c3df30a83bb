/*
 * A check box whose unchecked and checked icons are drawn into images when it is constructed.
 * createBoxIcon paints the rounded box, and the constructor paints a check mark polyline onto a
 * second box for the selected icon. Both images are twice the size on HiDPI displays.
 */
package com.calvelia.activities.desktop.ui;

import static com.calvelia.activities.desktop.toolkit.UiToolkit.*;

import com.calvelia.activities.ui.IconResource;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;

public class CheckBox extends JCheckBox
{
	private static final Color boxBorderColor = new Color(197, 197, 197);
	private static final Color boxFillColor = new Color(250, 250, 250);
	private static final Color boxInnerColor = new Color(242, 242, 242);
	private static final Color checkMarkColor = new Color(111, 159, 206);

	public CheckBox(String caption, boolean selected)
	{
		super(caption, selected);
		setFont(regularFont.deriveFont(scaleSize(14f)));
		setOpaque(false);
		setFocusPainted(false);
		// Not focusable, so keyboard focus traversal skips it, while mouse clicks still toggle it.
		setFocusable(false);
		setIcon(new IconResource(createBoxIcon()));

		BufferedImage selectedImage;
		// Every check-mark coordinate is multiplied by this factor, matching the image size from
		// createBoxIcon.
		int scale = (isHiDpi()) ? 2 : 1;
		Graphics2D g;

		enableSmoothRendering(g = (selectedImage = createBoxIcon()).createGraphics());
		g.setStroke((isHiDpi()) ? heavyStroke : mediumStroke);
		g.setColor(checkMarkColor);
		// The check mark runs through (5,9), (7,11) and (11,6) in the 17-pixel box; on HiDPI these
		// become (10,18), (14,22) and (22,12) in a 34-pixel box.
		g.drawPolyline(new int[]
		{5 * scale, 7 * scale, 11 * scale}, new int[]
		{9 * scale, 11 * scale, 6 * scale}, 3);

		// The Graphics is disposed before the finished image is wrapped as the selected icon.
		g.dispose();
		setSelectedIcon(new IconResource(selectedImage));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Returns a fresh image on each call; the constructor calls it twice, so the check mark is
	 * drawn on its own copy and never on the unchecked icon.
	 */
	private static BufferedImage createBoxIcon()
	{
		int scale = (isHiDpi()) ? 2 : 1;
		BufferedImage image;
		Graphics2D g;

		enableSmoothRendering(g = (image = new BufferedImage(17 * scale, 17 * scale, BufferedImage.TYPE_INT_ARGB)).createGraphics());
		g.setColor(boxFillColor);
		g.fillRoundRect(0, 0, image.getWidth(), image.getHeight(), 12 * scale, 12 * scale);
		g.setStroke((isHiDpi()) ? lightStroke : hairlineStroke);
		// The clip keeps only the top 14 rows, so just the upper curve of this tall white rounded
		// rectangle shows as a highlight.
		g.setClip(0, 0, image.getWidth(), 14 * scale);
		g.setColor(Color.WHITE);
		g.drawRoundRect(scale + ((isDoubleScale()) ? 1 : 0), scale + ((isDoubleScale()) ? 1 : 0), image.getWidth() - 3 * scale, 24 * scale, 12 * scale, 12 * scale);
		// The clip now keeps only the bottom 14 rows, so this rounded shape adds an inner shade
		// along the lower edge.
		g.setClip(0, image.getHeight() - 14 * scale, image.getWidth(), 14 * scale);
		g.setColor(boxInnerColor);
		g.drawRoundRect(scale + ((isDoubleScale()) ? 1 : 0), 24 * scale, image.getWidth() - 3 * scale, image.getHeight() - 27 * scale, 12 * scale, 12 * scale);
		// The clip is reset to the full image before the outer border is drawn.
		g.setClip(0, 0, image.getWidth(), image.getHeight());
		g.setColor(boxBorderColor);
		// isDoubleScale shifts the border by one pixel, as the two highlight strokes above are
		// shifted.
		g.drawRoundRect(((isDoubleScale()) ? 1 : 0), ((isDoubleScale()) ? 1 : 0), image.getWidth() - scale, image.getHeight() - scale, 12 * scale, 12 * scale);
		g.dispose();
		return image;
	}
}
