/*
 * Holds shared constants: one accent colour plus icon resources for the app, the tray (normal and
 * white variants), sign in, sign out, exit, pause and play. All of them are created once when the
 * class loads and are shared by every user.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.ui.IconResource;

import java.awt.Color;

/**
 * Shared application icons and colours.
 */
public final class Icons {

	public static final Color ACCENT_GREEN = new Color(0x8ed882);

	public static final IconResource APP_ICON = new IconResource("/icon72@2x.png");
	public static final IconResource TRAY_ICON = new IconResource("/mactray22@2x.png");
	public static final IconResource TRAY_ICON_WHITE = new IconResource("/mactray-white22@2x.png");
	public static final IconResource SIGN_IN_ICON = new IconResource("/sign-in64@2x.png");
	public static final IconResource SIGN_OUT_ICON = new IconResource("/sign-out64@2x.png");
	public static final IconResource EXIT_ICON = new IconResource("/exit64@2x.png");
	public static final IconResource PAUSE_ICON = new IconResource("/pause64@2x.png");
	public static final IconResource PLAY_ICON = new IconResource("/play64@2x.png");

}
