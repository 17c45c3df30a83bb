/*
 * Holds a fixed set of six UI colors. A static initializer fills ThemeBuilder fields and builds a
 * light palette, which getDefault returns. ThemeBuilder gathers the colors in package-visible
 * fields, and build passes them to the package-private constructor. From other classes in the
 * package, only background and foreground can be read. Both toString methods list all six colors.
 */
package com.calvelia.activities.desktop.ui;

import java.awt.Color;

public final class Theme {

	private static final Color accentColor = new Color(86, 142, 196);
	private static final Color accentLightColor = new Color(165, 197, 225);
	private static final Color neutralColor = new Color(0xECECEC);
	private static final Color grayColor = Color.GRAY;
	private static Theme lightTheme;
	private static Theme defaultTheme;

	static {
		ThemeBuilder lightBuilder = new ThemeBuilder();
		lightBuilder.background = Color.WHITE;
		// A gray darker than DARK_GRAY, used as the text color on white.
		lightBuilder.foreground = Color.DARK_GRAY.darker();
		lightBuilder.baseColor = Theme.accentColor;
		lightBuilder.focusColor = Theme.accentLightColor;
		lightBuilder.controlBackground = Theme.neutralColor;
		lightBuilder.controlForeground = Theme.grayColor;
		Theme.lightTheme = lightBuilder.build();

		ThemeBuilder darkBuilder = new ThemeBuilder();
		darkBuilder.background = Color.DARK_GRAY;
		darkBuilder.foreground = Color.WHITE;
		darkBuilder.baseColor = Theme.accentColor;
		darkBuilder.focusColor = Theme.accentLightColor;
		darkBuilder.controlBackground = Theme.neutralColor;
		darkBuilder.controlForeground = Theme.grayColor;
		darkBuilder.build();

		// Every caller of getDefault receives this same light instance.
		Theme.defaultTheme = Theme.lightTheme;
	}

	public static Theme getDefault() {
		return Theme.defaultTheme;
	}

	/**
	 * Package-private, so outside this package a Theme comes only from ThemeBuilder.build or
	 * getDefault.
	 */
	Theme(Color background, Color foreground, Color baseColor, Color focusColor, Color controlBackground,
		Color controlForeground) {
		this.background = background;
		this.foreground = foreground;
		this.baseColor = baseColor;
		this.focusColor = focusColor;
		this.controlBackground = controlBackground;
		this.controlForeground = controlForeground;
	}

	final Color background;
	final Color foreground;
	/**
	 * The private colors are read only by toString in this class.
	 */
	private final Color baseColor;
	private final Color focusColor;
	private final Color controlBackground;
	private final Color controlForeground;

	public static final class ThemeBuilder {
		Color background;
		Color foreground;
		Color baseColor;
		Color focusColor;
		Color controlBackground;
		Color controlForeground;

		/**
		 * Builder fields that were never set are passed through as null.
		 */
		public final Theme build() {
			return new Theme(this.background, this.foreground, this.baseColor, this.focusColor, this.controlBackground,
				this.controlForeground);
		}

		@Override
		public final String toString() {
			return "Theme.ThemeBuilder(background=" + this.background + ", foreground=" + this.foreground
				+ ", baseColor=" + this.baseColor + ", focusColor=" + this.focusColor + ", controlBackground="
				+ this.controlBackground + ", controlForeground=" + this.controlForeground + ")";
		}
	}

	@Override
	public final String toString() {
		return "Theme(background=" + this.background + ", foreground=" + this.foreground + ", baseColor="
			+ this.baseColor + ", focusColor=" + this.focusColor + ", controlBackground=" + this.controlBackground
			+ ", controlForeground=" + this.controlForeground + ")";
	}
}
