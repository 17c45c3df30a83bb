/*
 * Draws a circular spinner. setBounds renders a ring image once per size, with the upper half in
 * the primary color and the lower half in the track color. paint rotates the graphics by lastAngle
 * about the centre, draws that image and adds 5 degrees, so every repaint shows the next frame. On
 * HiDPI the image is built at double size and drawn at half scale.
 */
package com.calvelia.activities.desktop.ui;

import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

public class Spinner extends Component {
	private static final long serialVersionUID = -2045752546089039169L;

	/**
	 * The stroke is doubled on HiDPI to match the doubled image.
	 */
	private static final Stroke stroke = new BasicStroke(UiToolkit.scalePixels(3 * (UiToolkit.isHiDpi() ? 2 : 1)),
		BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

	private static final Color primaryColor = new Color(106, 161, 205);
	private static final Color trackColor = new Color(221, 232, 241);

	private int lastAngle = 0;
	private BufferedImage cachedImage;

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);

		if (UiToolkit.isHiDpi()) {
			// For example, 40x40 bounds give an 80x80 image.
			w <<= 1;
			h <<= 1;
		}

		// A repeated setBounds with the same size reuses the existing image.
		if (cachedImage == null || cachedImage.getWidth() != w || cachedImage.getHeight() != h) {
			// create new cached image
			cachedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = cachedImage.createGraphics();
			g.setStroke(stroke);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

			// The inset keeps the stroke from being clipped at the image edges, and it doubles
			// with the image on HiDPI.
			int p = UiToolkit.isHiDpi() ? 4 : 2;
			p = UiToolkit.scalePixels(p);
			g.setColor(primaryColor);
			// Angles run counterclockwise from three o'clock, so 0 to 180 is the upper half and
			// 180 to 360 below is the lower half.
			g.drawArc(p, p, w - (p << 1) - UiToolkit.scalePixels(1), h - (p << 1) - UiToolkit.scalePixels(1), 0, 180);
			g.setColor(trackColor);
			g.drawArc(p, p, w - (p << 1) - UiToolkit.scalePixels(1), h - (p << 1) - UiToolkit.scalePixels(1), 180, 180);
			g.dispose();
		}
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D componentG = (Graphics2D) g;
		// The rotation centre is given in component coordinates, before the half scale, so the
		// doubled image still turns about the visible centre.
		componentG.rotate(Math.toRadians(this.lastAngle), this.getWidth() / 2.0, this.getHeight() / 2.0);
		if (UiToolkit.isHiDpi()) {
			componentG.scale(0.5, 0.5);
			componentG.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		}
		g.drawImage(this.cachedImage, 0, 0, this);
		// The angle advances once per paint, so the turning speed depends on how often the
		// component is repainted.
		this.lastAngle += 5;
	}
}
