package com.calvelia.activities.ui;

import java.awt.Color;
import java.awt.GraphicsDevice.WindowTranslucency;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

/**
 * What the screen can do with window translucency.
 */
public final class RenderFlags {

	/** Per-pixel translucent windows */
	public static final WindowTranslucency TRANSLUCENT = WindowTranslucency.PERPIXEL_TRANSLUCENT;
	/** Per-pixel transparent windows */
	public static final WindowTranslucency TRANSPARENT = WindowTranslucency.PERPIXEL_TRANSPARENT;

	private RenderFlags() {}

	public static boolean isSet(WindowTranslucency flag) {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().isWindowTranslucencySupported(flag);
	}

	/** Fades the whole window where the screen supports it */
	public static void setOpacity(Window window, float opacity) {
		if (isSet(WindowTranslucency.TRANSLUCENT)) {
			window.setOpacity(Math.max(0f, Math.min(1f, opacity)));
		}
	}

	/** A non-opaque window gets a transparent background where the screen supports it */
	public static void apply(Window window, boolean opaque) {
		if (!opaque && isSet(TRANSLUCENT)) {
			window.setBackground(new Color(0, 0, 0, 0));
		}
	}
}
