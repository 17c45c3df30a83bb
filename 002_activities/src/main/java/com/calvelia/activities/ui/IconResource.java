/*
 * Loads classpath images as icons sized for the display. A high-density screen gets the full image
 * drawn at half size; otherwise a low-resolution fallback or a half-size scaled copy is used.
 * Loaded and resized images go into one static cache shared by every instance, keyed by resource
 * path, or by path plus size for derived icons. An optional colour recolours every pixel but keeps
 * its alpha, and the tinted copy is rebuilt lazily on the next paint.
 */
package com.calvelia.activities.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class IconResource extends ImageIcon {
	private static final long serialVersionUID = 1L;

	private static final transient Map<String, Image> imageCache = new HashMap<>();

	/**
	 * Set only by the path constructors. It is null for icons made from an image, so derive never
	 * caches their results.
	 */
	private String url;
	private Color color;
	/**
	 * Tinted copy of the image, null until the first paint after a colour is set.
	 */
	private BufferedImage coloredImage;

	public IconResource(String url) {
		this(url, null);
	}

	public IconResource(String url, String fallbackUrl) {
		super(loadImage(url, fallbackUrl));
		this.url = url;
	}
	
	public IconResource(Image image) {
		super(image);
	}

	/**
	 * Returns the cached image for url when one is present, so the fallback argument and the
	 * density check only affect the first load of a path. A read failure becomes an unchecked
	 * exception.
	 */
	private static Image loadImage(String url, String fallbackUrl) {
		try {
			Image image = imageCache.get(url);
			if (image == null) {
				if (UiScale.isHighDpi()) {
					image = ImageIO.read(IconResource.class.getResourceAsStream(url));
				} else {
					if (fallbackUrl != null) {
						image = ImageIO.read(IconResource.class.getResourceAsStream(fallbackUrl));
					} else {
						Image hiResImage = ImageIO.read(IconResource.class.getResourceAsStream(url));
						// For example, a 72×72 asset becomes 36×36.
						image = hiResImage.getScaledInstance(hiResImage.getWidth(null) / 2, hiResImage.getHeight(null) / 2, Image.SCALE_SMOOTH);
					}
				}
				imageCache.put(url, image);
			}
			return image;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int getIconWidth() {
		// On high-density screens the full-size image is reported at half size, for example 72
		// becomes 36, which matches the 0.5 scale in paintIcon.
		int width = super.getIconWidth();
		if (UiScale.isHighDpi()) {
			width /= 2;
		}
		return width;
	}

	@Override
	public int getIconHeight() {
		int height = super.getIconHeight();
		if (UiScale.isHighDpi()) {
			height /= 2;
		}
		return height;
	}

	/**
	 * Clearing the tinted copy makes the next paint rebuild it with the new colour; null turns
	 * tinting off.
	 */
	public void setColor(Color color) {
		this.color = color;
		coloredImage = null;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		ImageObserver observer = getImageObserver();
		if (observer == null) {
			observer = c;
		}
		if (color != null && coloredImage == null) {
			Image image = getImage();
			int w = image.getWidth(null);
			int h = image.getHeight(null);
			BufferedImage coloredImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			coloredImage.getGraphics().drawImage(image, 0, 0, null);

			int red = color.getRed();
			int blue = color.getBlue();
			int green = color.getGreen();
			WritableRaster raster = coloredImage.getRaster();
			for (int x2 = 0; x2 < w; x2++) {
				for (int y2 = 0; y2 < h; y2++) {
					// In an ARGB raster, bands 0 to 2 are red, green and blue and band 3 is alpha,
					// so only the colour changes and the shape is kept.
					int[] pixel = raster.getPixel(x2, y2, (int[]) null);
					pixel[0] = red;
					pixel[1] = green;
					pixel[2] = blue;
					raster.setPixel(x2, y2, pixel);
				}
			}
			this.coloredImage = coloredImage;
		}
		Image image = (coloredImage != null) ? coloredImage : getImage();
		
		// The clip is the image's full size at x,y; with the 0.5 scale the drawn image fills only
		// its top-left quarter.
		Graphics2D g2 = (Graphics2D)g.create(x, y, image.getWidth(observer), image.getHeight(observer));
		if (UiScale.isHighDpi()) {
			g2.scale(0.5, 0.5);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		}
		g2.drawImage(image, 0, 0, observer);
		g2.scale(1.0, 1.0);
		g2.dispose();
	}

	/**
	 * Sizes are in display units and are doubled on high-density screens. For example, derive(16)
	 * there renders 32×32, caches it under "path:32x32" and reports 16×16 through getIconWidth.
	 * The result has no path or colour, so deriving from it again is not cached.
	 */
	public IconResource derive(int width, int height) {
		if (UiScale.isHighDpi()) {
			width *= 2;
			height *= 2;
		}
		Image destImage = null;
		if (url != null) {
			destImage = imageCache.get(url + ":" + width + "x" + height);
		}
		if (destImage == null) {
			destImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics g = ((BufferedImage)destImage).createGraphics();
			g.drawImage(getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
			g.dispose();
			if (url != null) {
				imageCache.put(url + ":" + width + "x" + height, destImage);
			}
		}
		return new IconResource(destImage);
	}

	public IconResource derive(int size) {
		return derive(size, size);
	}

	public Color getColor() {
		return color;
	}
}
