/*
 * Holds the desktop UI's shared look: a display scale factor of 1 or 2, HiDPI detection, bundled
 * fonts, strokes and Swing defaults, plus small helpers for labels, URLs, clipboard keys and
 * beeps. Static fields initialize in textual order. The font size at the top triggers the first
 * scale measurement, the static block then builds the fonts and overrides the look-and-feel
 * defaults, and the strokes reuse that cached factor. Scale and HiDPI answers are kept in static
 * fields after they are first computed. playBeep hands playback to a daemon BeepThread, which
 * shares the lazily loaded sound bytes held here.
 */
package com.calvelia.activities.desktop.toolkit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.ui.FieldBorder;
import com.calvelia.activities.ui.IconResource;

public final class UiToolkit {

	/**
	 * Exact 2x scale. hasScaledTransform compares a graphics context's font transform against it,
	 * so a 1.5x or 3x transform does not count as HiDPI.
	 */
	private static final AffineTransform hdpiTransform = AffineTransform
			.getScaleInstance(2.0, 2.0);
	/**
	 * Runs before cachedScaleFactor's own initializer, so this call measures the display and fills
	 * the cache; at factor 2 the base font is 18 points.
	 */
	private static float baseFontSize = 9 * getScaleFactor();

	/**
	 * Derives the new font from the current size times 0.8, so a 10-point font becomes 8 points.
	 */
	public static Font shrinkFont(Font f, float size) {
		return f.deriveFont(f.getSize2D() * 0.8f);
	}

	/**
	 * Multiplies by the cached factor and casts back to int, so 7 pixels become 14 at factor 2.
	 */
	public static int scalePixels(int pixels) {
		return (int) (getScaleFactor() * pixels);
	}

	public static float scaleSize(float size) {
		return size * getScaleFactor();
	}

	public static boolean isDoubleScale() {
		return getScaleFactor() == 2;
	}

	/**
	 * Only Windows is measured. On every other system, or when the packed frame is 50px tall or
	 * less, the factor is 1.
	 */
	public static float getScaleFactor() {
		if (cachedScaleFactor == null) {
			if (OsDetector.isWindows()) {
				// A packed frame around a 1x1 component grows taller than 50px on a scaled display
				final JFrame frame = new JFrame();
				try {
					frame.add(new Component() {
						private static final long serialVersionUID = -8043019319510331670L;

						public Dimension getPreferredSize() {
							return new Dimension(1, 1);
						}
					});
					frame.pack();
					if (frame.getSize().getHeight() > 50d) {
						cachedScaleFactor = 2f;
					}
				} finally {
					// The measuring frame is disposed even if packing throws, so no native window
					// is left open.
					frame.dispose();
				}
			}
			if (cachedScaleFactor == null) {
				cachedScaleFactor = 1f;
			}
		}
		return cachedScaleFactor;
	}

	/**
	 * Tries four sources in turn and stops at the first that reports 2x. They are the macOS
	 * contentScaleFactor desktop property, the font transform of an off-screen graphics context, a
	 * private scale field on the default screen device, and finally isDoubleScale. The answer is
	 * cached, so later display changes are not seen.
	 */
	public static boolean isHiDpi() {
		if (cachedHiDpi != null) {
			return cachedHiDpi;
		}
		boolean hiDpi;
		Object obj = Toolkit.getDefaultToolkit().getDesktopProperty(
				"apple.awt.contentScaleFactor");
		if (obj != null && obj instanceof Float) {
			// A Float of 2.0 gives intValue 2 and counts as HiDPI, while 1.5 truncates to 1 and
			// does not.
			hiDpi = ((Float) obj).intValue() == 2;
		} else {
			BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.createGraphics(img);
			hiDpi = hasScaledTransform(g);
		}
		if (!hiDpi) {
			// Some screen devices keep their scale in a private "scale" field
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getDefaultScreenDevice();
			// Any reflection failure, including denied module access, leaves hiDpi false and falls
			// through to the isDoubleScale check.
			try {
				Field f = gd.getClass().getDeclaredField("scale");
				if (f != null) {
					f.setAccessible(true);
					obj = f.get(gd);
					if (obj instanceof Integer) {
						hiDpi = (Integer) obj == 2;
					}
				}
			} catch (IllegalAccessException | IllegalArgumentException
					| NoSuchFieldException | SecurityException e) {
			} catch (InaccessibleObjectException e) {
			}
		}
		if (!hiDpi) {
			hiDpi = isDoubleScale();
		}
		cachedHiDpi = hiDpi;
		return hiDpi;
	}

	public static boolean hasScaledTransform(Graphics2D g) {
		return hdpiTransform.equals(g.getFontRenderContext().getTransform());
	}

	static {
		// Any failure here, such as a missing font resource, is rethrown unchecked, and the whole
		// class then fails to initialize.
		try {
			try (InputStream regular = UiToolkit.class.getResourceAsStream("/Lato-Regular.ttf"); InputStream bold = UiToolkit.class.getResourceAsStream("/Lato-Bold.ttf")) {
				regularFont = Font.createFont(Font.TRUETYPE_FONT, regular).deriveFont(baseFontSize);
				boldFont = Font.createFont(Font.TRUETYPE_FONT, bold).deriveFont(baseFontSize);
			}
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			// Only the regular face is registered with the graphics environment; the bold face is
			// used directly.
			ge.registerFont(UiToolkit.regularFont);
			
			// Every look-and-feel key that holds a font is replaced by the bold face at that key's
			// original size.
			Enumeration<Object> keys = UIManager.getLookAndFeelDefaults().keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Font font = UIManager.getFont(key);
				if (font != null) {
					UIManager.put(key, UiToolkit.boldFont.deriveFont(font.getSize2D()));
				}
			}

			// White and the accent blue are shared by the tooltip, menu and combo box defaults
			// below.
			ColorUIResource clrWhite = new ColorUIResource(255, 255, 255);
			Color clrAccent = new Color(86, 142, 196);

			UIManager.put("ToolTip.background", clrWhite);
			UIManager.put("ToolTip.foreground", new ColorUIResource(
					51, 51, 51));
			UIManager.put("ToolTip.border", BorderFactory
					.createLineBorder(clrAccent));

			UIManager.put("PopupMenu.background", clrWhite);
			// In UIDefaults a null value removes the key rather than storing null.
			UIManager.put("PopupMenu.contentMargins", null);
			UIManager.put("Menu.background", clrWhite);
			UIManager.put("MenuItem.selectionBackground", clrAccent);
			UIManager.put("MenuItem.selectionForeground", clrWhite);
			UIManager.put("Menu.opaque", true);
			UIManager.put("MenuItem.background", clrWhite);
			UIManager.put("MenuItem.opaque", true);
			

			UIManager.put("ComboBox.foreground", clrAccent);
			UIManager.put("ComboBox.background", clrWhite);
			UIManager.put("ComboBox.selectionForeground", clrWhite);
			UIManager.put("ComboBox.selectionBackground", clrAccent);
			UIManager.put("ComboBox.buttonDarkShadow", clrWhite);
			UIManager.put("ComboBox.buttonBackground", clrAccent);
			UIManager.put("ComboBox.buttonHighlight", clrAccent);
			UIManager.put("ComboBox.buttonShadow", clrAccent);
			UIManager.put("ComboBox.border", new FieldBorder());
			UIManager.put("ComboBox.noActionOnKeyNavigation", true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static final Font regularFont, boldFont;

	/**
	 * Widths are cut to whole pixels and use the factor cached while baseFontSize was initialized;
	 * at factor 2 they are 2, 4, 6 and 12.
	 */
	public static final BasicStroke
			hairlineStroke = new BasicStroke((int)(1 * getScaleFactor())),
			lightStroke = new BasicStroke((int)(2 * getScaleFactor())),
			mediumStroke = new BasicStroke((int)(3 * getScaleFactor())),
			heavyStroke = new BasicStroke((int)(6 * getScaleFactor()));

	public static JLabel createLabel(String text) {
		JLabel label = new JLabel(text);
		// Uses 14 points times the factor, so the label font is 28 points at factor 2.
		label.setFont(regularFont.deriveFont(14f * getScaleFactor()));
		return label;
	}
	
	public static final IconResource appIcon = new IconResource("/icon72@2x.png");

	/**
	 * Null until isHiDpi first runs, after which it holds that answer.
	 */
	private static Boolean cachedHiDpi = null;

	// Reset after static initialization so the first later call measures again
	private static Float cachedScaleFactor = null;

	/**
	 * Filled by the first BeepThread that finds it null, then reused by later beeps.
	 */
	static byte[] beepBytes;

	/**
	 * Index into openUrl's fallback browser list of the last command that started without an
	 * exception, or -1 to scan the whole list.
	 */
	private static int browserIndex = -1;
	private static boolean beepEnabled = true;
	
	private UiToolkit() {
	}

	public static void enableSmoothRendering(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	}

	/**
	 * Each platform gets the URL appended to a launcher command. On systems other than Windows and
	 * Mac, the remembered browser is tried first. If it throws, the list is scanned from the start
	 * and the first command that starts is remembered; if none starts, nothing happens. Errors
	 * outside that scan are printed, not thrown.
	 */
	public static final void openUrl(String url) {
		try {
			Runtime runtime = Runtime.getRuntime();
			if (OsDetector.isWindows()) {
				runtime.exec("rundll32 url.dll,FileProtocolHandler " + url);
			} else if (OsDetector.isMac()) {
				runtime.exec("open " + url);
			} else {
				String[] browsers = { "$BROWSER", "www-browser",
						"x-www-browser", "xdg-open", "gnome-open" };
				if (browserIndex != -1) {
					try {
						runtime.exec(browsers[browserIndex] + " " + url);
						return;
					} catch (Exception ex2) {
						browserIndex = -1;
					}
				}
				for (int i = 0; i < browsers.length; ++i) {
					try {
						runtime.exec(browsers[i] + " " + url);
						browserIndex = i;
						break;
					} catch (Exception ex2) {
						continue;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps the longest tail of the text that fits behind a leading ellipsis within the label
	 * width less 10 pixels. It walks backward from the last character and stops at the first one
	 * that would overflow, so "report.txt" with room only for "...txt" becomes "...txt". Text that
	 * already fits is left unchanged, and a zero-width label ends up showing just the ellipsis.
	 */
	public static void ellipsizeLabel(JLabel label) {
		final String ellipsis = "...";
		String ellipsized = "";
		int width = label.getWidth() - 10;
		final String text = label.getText();
		// Measures with a throwaway image's graphics, so the result does not depend on the label's
		// own graphics.
		final BufferedImage image = new BufferedImage(1, 1,
				BufferedImage.TYPE_INT_ARGB);
		FontMetrics metrics = image.createGraphics().getFontMetrics(
				label.getFont());
		if (metrics.stringWidth(text) > width) {
			for (int n = text.length() - 1; n >= 0; n--) {
				if (metrics.stringWidth(ellipsis + text.charAt(n) + ellipsized) > width) {
					break;
				}
				ellipsized = text.charAt(n) + ellipsized;
			}
			label.setText(ellipsis + ellipsized);
		}
	}

	/*
	 * Binds the menu-shortcut copy/cut/paste/select-all keys for text components on Mac.
	 */
	public static void installClipboardShortcuts() {
		if (OsDetector.isMac()) {
			addClipboardBindings((InputMap) UIManager
					.get("EditorPane.focusInputMap"));
			addClipboardBindings((InputMap) UIManager
					.get("FormattedTextField.focusInputMap"));
			addClipboardBindings((InputMap) UIManager
					.get("PasswordField.focusInputMap"));
			addClipboardBindings((InputMap) UIManager
					.get("TextField.focusInputMap"));
			addClipboardBindings((InputMap) UIManager
					.get("TextPane.focusInputMap"));
			addClipboardBindings((InputMap) UIManager
					.get("TextArea.focusInputMap"));
			addClipboardBindings((InputMap) UIManager
					.get("Table.ancestorInputMap"));
			addClipboardBindings((InputMap) UIManager
					.get("Tree.focusInputMap"));
		}
	}

	private static void addClipboardBindings(InputMap focusInputMap) {
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		// The char widens to the int key-code overload, so 'C' is taken as the key code for C; the
		// mask is the platform's menu shortcut modifier.
		focusInputMap.put(KeyStroke.getKeyStroke('C', mask),
				"copy-to-clipboard");
		focusInputMap.put(KeyStroke.getKeyStroke('X', mask),
				"cut-to-clipboard");
		focusInputMap.put(KeyStroke.getKeyStroke('V', mask),
				"paste-from-clipboard");
		focusInputMap.put(KeyStroke.getKeyStroke('A', mask), "select-all");
	}

	/**
	 * Each enabled call starts a separate daemon thread, so beeps can overlap and never keep the
	 * JVM from exiting.
	 */
	public static void playBeep()
	{
		if(beepEnabled)
		{
			BeepThread beepThread = new BeepThread("Beep Sound");
			beepThread.start() ;
		}
	}
}
