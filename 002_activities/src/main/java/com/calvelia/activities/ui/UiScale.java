/*
 * Measures the display scale once and caches it, then derives fonts, strokes and sizes from it. It
 * also installs Look and Feel fonts and colours, and offers helpers for labels, placeholders,
 * screen bounds, opening links, Mac clipboard keys and a beep. Class initialization probes the
 * scale, loads the bundled regular and bold TrueType fonts and runs createFonts before any
 * constant is used. FieldBorder and IconResource depend on scale and isHighDpi. beepData is shared
 * with BeepThread, which fills it lazily, and setSoundEnabled clears it.
 */
package com.calvelia.activities.ui;

import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.widgets.LabeledField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.JTextComponent;

public final class UiScale {
	private static final AffineTransform scaleTransform = AffineTransform.getScaleInstance(2.0, 2.0);

	/**
	 * Evaluated during class initialization, so the scale factor is probed here first; at a factor
	 * of 2.0 the base size is 18.0f.
	 */
	public static final float fontSize = scale(9.0f);
	public static final Font defaultFont;
	public static final Font regularFont;
	public static final Font boldFont;
	
	/**
	 * Widths are 1, 2, 3 and 6 pixels at factor 1.0, and double that at 2.0.
	 */
	public static final BasicStroke strokeThin = new BasicStroke(scale(1));
	public static final BasicStroke strokeMedium = new BasicStroke(scale(2));
	public static final BasicStroke strokeThick = new BasicStroke(scale(3));
	public static final BasicStroke strokeHeavy = new BasicStroke(scale(6));
	
	static {
        // If either font fails to read or parse, class initialization aborts and every later use
        // of UiScale fails.
        try {
        	// load fonts
        	regularFont = Font.createFont(Font.TRUETYPE_FONT, UiScale.class.getResourceAsStream("/Lato-Regular.ttf")).deriveFont(fontSize);
            defaultFont = regularFont;
            boldFont = Font.createFont(Font.TRUETYPE_FONT, UiScale.class.getResourceAsStream("/Lato-Bold.ttf")).deriveFont(fontSize);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Only the regular face is registered with the graphics environment.
            ge.registerFont(regularFont);
            createFonts();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
	}

	/** Bold Look and Feel fonts and the toolkit's colours; again after a new Look and Feel is set */
	public static void createFonts() {
            // Replaces each font entry in the Look and Feel defaults with the bold face at the
            // same size, so a 12pt entry becomes 12pt bold. Keys with no font are skipped.
            for (Enumeration<Object> en = UIManager.getLookAndFeelDefaults().keys(); en.hasMoreElements();) {
                Object key = en.nextElement();
                Font font = UIManager.getFont(key);
                if (font != null) {
                    UIManager.put(key, boldFont.deriveFont(font.getSize2D()));
                }
            }
            
            ColorUIResource background = new ColorUIResource(255, 255, 255);
            Color foreground = new Color(86, 142, 196);
            
            UIManager.put("ToolTip.background", background);
            UIManager.put("ToolTip.foreground", new ColorUIResource(51, 51, 51));

            UIManager.put("ToolTip.border", BorderFactory.createLineBorder(foreground));

            UIManager.put("PopupMenu.background", background);
            // A null value removes this key from the defaults instead of storing null.
            UIManager.put("PopupMenu.contentMargins", null);
            UIManager.put("Menu.background", background);
            UIManager.put("MenuItem.selectionBackground", foreground);
            UIManager.put("MenuItem.selectionForeground", background);
            UIManager.put("Menu.opaque", true);
            UIManager.put("MenuItem.background", background);
            UIManager.put("MenuItem.opaque", true);

            UIManager.put("ComboBox.foreground", foreground);
            UIManager.put("ComboBox.background", background);
            UIManager.put("ComboBox.selectionForeground", background);
            UIManager.put("ComboBox.selectionBackground", foreground);
            UIManager.put("ComboBox.buttonDarkShadow", background);
            UIManager.put("ComboBox.buttonBackground", foreground);
            UIManager.put("ComboBox.buttonHighlight", foreground);
            UIManager.put("ComboBox.buttonShadow", foreground);
            UIManager.put("ComboBox.border", new FieldBorder());
			UIManager.put("ComboBox.noActionOnKeyNavigation", true);
	}
	
	/**
	 * Built during class initialization, so it already calls isHighDpi and fills the icon cache.
	 */
	public static final IconResource logoIcon = new IconResource("/icon72@2x.png");
	
	/**
	 * These explicit initializers run after fontSize, the strokes and logoIcon in textual order,
	 * so both caches are reset to null here and the first later call measures again.
	 */
	private static Boolean hiDpiCache = null;
	private static Float scaleFactorCache = null;
	
	private UiScale() {}
	
	/**
	 * The factor is only ever 1.0 or 2.0, so the cast loses nothing; for example, scale(12) gives
	 * 12 or 24.
	 */
	public static int scale(int size) {
		return (int)(size * getScaleFactor());
	}

	public static float scale(float size) {
		return size * getScaleFactor();
	}

	public static boolean isDoubleScale() {
		return getScaleFactor() == 2.0f;
	}

	/**
	 * Only Windows is probed. A frame is packed around a 1×1 component, and a packed height above
	 * 50 pixels selects 2.0. Every other case, including other systems, caches 1.0. The frame is
	 * disposed in finally, so the probe leaves no window behind even if packing throws.
	 */
	public static float getScaleFactor() {
		if (scaleFactorCache == null) {
			if (OsDetector.isWindows()) {
				JFrame frame = new JFrame();
				try {
					frame.add(new Component() {
						private static final long serialVersionUID = -8043019319510331670L;

						@Override
						public Dimension getPreferredSize() {
							return new Dimension(1, 1);
						}
					});
					frame.pack();
					if (frame.getSize().getHeight() > 50) {
						scaleFactorCache = 2.0f;
					}
				} finally {
					frame.dispose();
				}
			}
			if (scaleFactorCache == null) {
				scaleFactorCache = 1.0f;
			}
		}
		return scaleFactorCache;
	}
	
	/**
	 * Tries three signals in order and stops at the first true one: the Apple scale property or a
	 * 2x default graphics transform, then a private scale field of the default screen device equal
	 * to 2, then a scale factor of 2.0. The result is cached.
	 */
	public static boolean isHighDpi() {
		if (hiDpiCache != null) {
			return hiDpiCache;
		}

		boolean hiDpi = detectAppleScale();
		if (!hiDpi) {
			GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			try {
				// Reflects into the device's private field. Any failure below, including access
				// blocked by the module system, is swallowed and the next check decides.
				Field field = graphicsDevice.getClass().getDeclaredField("scale");
				if (field != null) {
		            field.setAccessible(true);
		            Object scale = field.get(graphicsDevice);
                    if (scale instanceof Integer && (int)scale == 2) {
                    	hiDpi = true;
                    }
                }
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			} catch (NoSuchFieldException e) {
			} catch (SecurityException e) {
			} catch (InaccessibleObjectException e) {
			}
		}
		
		if (!hiDpi) {
			hiDpi = isDoubleScale();
		}
		
		hiDpiCache = hiDpi;
		return hiDpi;
	}
	
	/**
	 * A Float property such as 2.0f truncates to 2 and matches. 1.0f returns false at once,
	 * without the graphics check. With no such property, the default transform of an image's
	 * graphics is compared to the 2x scale.
	 */
	private static boolean detectAppleScale() {
		Object property = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");
		if (property != null && property instanceof Float) {
			return (int)(float)property == 2;
		}
		BufferedImage gc = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Graphics2D g2d = ge.createGraphics(gc);
		return isScaledGraphics(g2d);
	}

	/**
	 * True only for an exact scale of 2 in both directions; any translation or other scale gives
	 * false.
	 */
	public static boolean isScaledGraphics(Graphics2D g2d) {
		return scaleTransform.equals(g2d.getFontRenderContext().getTransform());
	}

	public static JLabel createLabel(String text) {
		JLabel label = new JLabel(text);
		// Size 14 is scaled, giving 28 at a factor of 2.0.
		label.setFont(defaultFont.deriveFont(scale(14.0f)));
		return label;
	}

	/**
	 * Overlays a centred grey hint on the text component. The hint hides when focus arrives and
	 * shows again on focus loss only if the text is empty. For a component inside a viewport,
	 * sizes come from the viewport's parent. Inside a LabeledField the label is shifted left 15
	 * and up 2 scaled pixels. Bounds use the sizes at call time.
	 */
	public static JLabel createPlaceholderLabel(final JTextComponent textComponent, final String text) {
		final JLabel label = new JLabel(text);
		// The hint font is 85% of the field's font size, so 14pt gives 11.9pt.
		label.setFont(textComponent.getFont().deriveFont(textComponent.getFont().getSize2D() * 0.85f));
		label.setForeground(Color.GRAY.brighter());
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setVerticalAlignment(SwingConstants.TOP);

		Component parent = textComponent;
		Component topParent = textComponent;
		if (textComponent.getParent() instanceof JViewport) {
			parent = topParent = textComponent.getParent().getParent();
		}
		if (topParent.getParent() instanceof LabeledField) {
			label.setBounds(-scale(15), -scale(2), parent.getWidth(), parent.getHeight());
		} else {
			label.setBounds(0, 0, parent.getWidth(), parent.getHeight());
		}
		textComponent.add(label);
		textComponent.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				label.setVisible(false);
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				label.setVisible(textComponent.getText().length() == 0);
			}
		});
		return label;
	}

	/**
	 * Sets the hints on the passed object itself, not a copy, so they stay in effect for the rest
	 * of that graphics' use.
	 */
	public static void applyRenderingHints(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
	}

	/**
	 * Removes the screen insets the system reserves. For example, bounds 0,0,1920×1080 with a
	 * bottom inset of 40 give 0,0,1920×1040.
	 */
	public static Rectangle getUsableBounds(GraphicsConfiguration gc) {
		Rectangle bounds = gc.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Rectangle(
			bounds.x + insets.left,
			bounds.y + insets.top,
			bounds.width - insets.left - insets.right,
			bounds.height - insets.top - insets.bottom);
	}

	/**
	 * Index into the browsers array of the last command that started; -1 means none is known yet.
	 */
	private static int browserIndex = -1;

	public static final void openUrl(String url) {
		try {
			Runtime runtime = Runtime.getRuntime();
			if (OsDetector.isWindows()) {
				runtime.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
				return;
			} else if (OsDetector.isMac()) {
				runtime.exec(new String[] { "open", url });
				return;
			} else {
				// The BROWSER variable may be unset. A null entry makes exec throw, and the loop
				// moves on to the next command.
				String[] browsers = {
					System.getenv("BROWSER"), "www-browser", "x-www-browser", "xdg-open", "gnome-open",
				};
				// Tries the remembered command first and forgets it if starting it fails.
				if (browserIndex != -1) {
					try {
						runtime.exec(new String[] { browsers[browserIndex], url });
						return;
					} catch (Exception e) {
						browserIndex = -1;
					}
				}
				// A command counts as working once its process starts; its exit status is never
				// checked.
				for (int i = 0; i < browsers.length; i++) {
					try {
						runtime.exec(new String[] { browsers[i], url });
						browserIndex = i;
						return;
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mac only: adds Command-key versions of copy, cut, paste and select-all to the input maps of
	 * the current Look and Feel. Components of these kinds that use those maps get the keys.
	 */
	public static void bindEditingKeys() {
		if (OsDetector.isMac()) {
			addClipboardKeys((InputMap)UIManager.get("EditorPane.focusInputMap"));
			addClipboardKeys((InputMap)UIManager.get("FormattedTextField.focusInputMap"));
			addClipboardKeys((InputMap)UIManager.get("PasswordField.focusInputMap"));
			addClipboardKeys((InputMap)UIManager.get("TextField.focusInputMap"));
			addClipboardKeys((InputMap)UIManager.get("TextPane.focusInputMap"));
			addClipboardKeys((InputMap)UIManager.get("TextArea.focusInputMap"));
			addClipboardKeys((InputMap)UIManager.get("Table.ancestorInputMap"));
			addClipboardKeys((InputMap)UIManager.get("Tree.focusInputMap"));
		}
	}
	
	private static void addClipboardKeys(InputMap im) {
		int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), "copy-to-clipboard");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, mask), "cut-to-clipboard");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), "paste-from-clipboard");
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, mask), "select-all");
	}
	
	private static boolean soundEnabled = true;

	/**
	 * Disabling also drops the cached sound bytes, so after sound is re-enabled the next beep
	 * reads the resource again.
	 */
	public static void setSoundEnabled(boolean soundEnabled) {
		UiScale.soundEnabled = soundEnabled;
		if (!UiScale.soundEnabled) {
			beepData = null;
		}
	}

	/**
	 * Each call starts its own daemon thread, so overlapping beeps each open their own clip.
	 */
	public static void playBeep() {
		if (soundEnabled) {
			new BeepThread("Beep Sound").start();
		}
	}
	
	/**
	 * Sound file bytes shared with BeepThread. It is filled on the first beep and cleared when
	 * sound is disabled; null means not loaded.
	 */
	static byte[] beepData;
}
