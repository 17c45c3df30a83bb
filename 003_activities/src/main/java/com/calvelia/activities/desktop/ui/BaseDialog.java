/*
 * A modal, undecorated, fixed-size dialog that subclasses fill in. The constructor sets the scaled
 * size, the window flags and the transparency taken from RenderFlags. initBaseUI must be called
 * next: it installs a custom-painted content panel with null layout, a centred title, a close
 * button and a cancel link, then hands the dialog size to the subclass's initUI. The close button
 * always disposes, while the cancel link disposes only when beforeCancel returns true. reshape
 * keeps both controls pinned to their edges, and outside Mac registerDragger lets a mouse drag
 * move the window.
 */
package com.calvelia.activities.desktop.ui;

import static com.calvelia.activities.desktop.toolkit.UiToolkit.*;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.RenderFlags;
import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class BaseDialog extends JDialog
{
	/**
	 * Point of the last mouse press, relative to the component that received it; it stays null
	 * until the first press, so a drag before any press is ignored.
	 */
	private Point initialClick;
	private IconButton closeButton;
	protected final boolean translucent;
	/**
	 * Read once from RenderFlags in the constructor; transparent is also true whenever translucent
	 * is.
	 */
	protected final boolean transparent;
	/**
	 * Null until initBaseUI runs, which is how reshape tells whether the base controls exist yet.
	 */
	private Link cancel;

	public BaseDialog(String title, int width, int height)
	{
		this(null, title, width, height);
	}

	public BaseDialog(JDialog parent, String title, int width, int height)
	{
		super(parent, title, true);
		super.setSize(scale(width), scale(height));
		super.setResizable(false);
		super.setLocationRelativeTo(parent);
		super.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// setAutoRequestFocus may be unavailable on some runtimes, so any Throwable, linkage
		// errors included, is swallowed and construction continues.
		try
		{
			setAutoRequestFocus(true);
		}
		catch (Throwable thr)
		{
			// ignore
		}

		super.setUndecorated(true);
		super.setIconImage(UiToolkit.appIcon.getImage());

		translucent = RenderFlags.isSet(RenderFlags.TRANSLUCENT);
		transparent = translucent || RenderFlags.isSet(RenderFlags.TRANSPARENT);

		if (transparent)
		{
			// A fully transparent window background lets the rounded corners painted by the
			// content panel show through.
			super.setBackground(new Color(0, 0, 0, 0));
		}
	}

	public void initBaseUI()
	{
		// The size is captured once, before content is added, so every child is placed against the
		// scaled size set in the constructor.
		final int dialogWidth = getWidth();
		final int dialogHeight = getHeight();

		JPanel contentPanel = new JPanel()
		{
			boolean needsBorder;
			
			{
				setBackground(Theme.getDefault().background);
				setForeground(Theme.getDefault().foreground);
				setOpaque(!transparent);
				// On Mac the light grey border is not drawn.
				needsBorder = !OsDetector.isMac();
			}

			@Override
			protected void paintComponent(Graphics g)
			{
				enableSmoothRendering((Graphics2D) g);
				((Graphics2D) g).setColor(getBackground());
				
				if (transparent)
				{
					// When transparent, the rounded fill leaves the corners clear; an opaque panel
					// fills its whole rectangle.
					g.fillRoundRect(0, 0, getWidth(), getHeight(), scalePixels(12), scalePixels(12));
				}
				else
				{
					g.fillRect(0, 0, getWidth(), getHeight());
				}

				if (needsBorder)
				{
					((Graphics2D) g).setStroke(hairlineStroke);
					g.setColor(Color.LIGHT_GRAY);

					// Without a scaled transform the outline is one pixel smaller in width and
					// height, which keeps its right and bottom edges inside the panel.
					if (hasScaledTransform((Graphics2D) g))
					{
						if (transparent)
						{
							g.drawRoundRect(0, 0, getWidth(), getHeight(), scalePixels(12), scalePixels(12));
						}
						else
						{
							g.drawRect(0, 0, getWidth(), getHeight());
						}
					}
					else
					{
						if (transparent)
						{
							g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, scalePixels(12), scalePixels(12));
						}
						else
						{
							g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
						}
					}
				}
			}
		};

		setContentPane(contentPanel);
		// With a null layout, each child is positioned only by its setBounds call.
		setLayout(null);

		JLabel label = new JLabel(getTitle());
		label.setFont(regularFont.deriveFont(scale(14f)));
		label.setForeground(new Color(6988237));
		label.setHorizontalAlignment(JLabel.CENTER);
		// The title spans the width minus 22 scaled pixels on each side, keeping it clear of the
		// close button at either corner.
		label.setBounds(scale(22), 0, dialogWidth - scale(44), scale(24));
		add(label);

		if (OsDetector.isMac())
		{
			// On Mac this client property makes the window background draggable, in place of the
			// mouse listeners used elsewhere.
			getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.TRUE);
		}
		else
		{
			registerDragger(this);
		}

		closeButton = new IconButton(new IconResource("/times16@2x.png"));
		closeButton.setFocusable(false);

		closeButton.addActionListener(new ActionListener()
		{
			@Override
			public final void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});

		// The close button sits at the top left on Mac and at the top right elsewhere; reshape
		// repeats the same rule.
		closeButton.setBounds((OsDetector.isMac()) ? scale(3) : dialogWidth - scale(22), scale(3), scale(16), scale(16));
		add(closeButton);
		cancel = new Link(TextUtils.getMessage("base.cancel"), new Runnable()
		{
			@Override
			public final void run()
			{
				if (beforeCancel())
				{
					dispose();
				}
			}
		});

		cancel.setFont(regularFont.deriveFont(scale(12f)));
		// The cancel link is anchored to the bottom-left corner and is 30 scaled pixels tall.
		cancel.setBounds(0, dialogHeight - scale(30), scale(70), scale(30));
		cancel.setFocusable(false);
		add(cancel);

		// The subclass hook runs last, so it can add components on top of the base controls.
		initUI(dialogWidth, dialogHeight);
	}

	/**
	 * Override this to veto the cancel link; the close button does not go through it.
	 */
	protected boolean beforeCancel()
	{
		return true;
	}

	/**
	 * After this dialog closes, a parent JDialog that is still visible is brought to the front and
	 * given focus again.
	 */
	@Override
	public void dispose()
	{
		super.dispose();

		if (getParent() != null)
		{
			JDialog dialog;

			if (getParent() instanceof JDialog && (dialog = ((JDialog) getParent())).isVisible())
			{
				dialog.setVisible(true);
				dialog.toFront();
				dialog.requestFocus();
			}
		}
	}

	@Override
	public void reshape(int x, int y, int width, int height)
	{
		super.reshape(x, y, width, height);

		if (cancel != null)
		{
			// cancel and closeButton are created together in initBaseUI, so the null check covers
			// both; reshape can run before that, for instance from setSize in the constructor.
			cancel.setLocation(0, height - scale(30));
			closeButton.setLocation((OsDetector.isMac()) ? scale(3) : width - scale(22), scale(3));
		}
	}

	/**
	 * Both controls are removed only while the cancel link is still attached, so repeated calls do
	 * nothing; cancel must already have been created by initBaseUI.
	 */
	public final void removeCancel()
	{
		if (cancel.getParent() != null)
		{
			remove(cancel);
			remove(closeButton);
		}
	}

	/**
	 * Re-attaches the controls taken off by removeCancel, using the same objects and their current
	 * bounds.
	 */
	protected final void addCancel()
	{
		this.add(cancel);
		this.add(closeButton);
	}

	protected abstract void initUI(int width, int height);

	/**
	 * Shorthands for the toolkit's pixel and size scaling, so subclasses can write scale(...) for
	 * either type.
	 */
	public static int scale(int value)
	{
		return scalePixels(value);
	}

	public static float scale(float value)
	{
		return scaleSize(value);
	}

	/**
	 * Attaches press and drag listeners so dragging the given component moves the whole dialog.
	 */
	public final void registerDragger(Component component)
	{
		component.addMouseListener(new MouseAdapter()
		{
			@Override
			public final void mousePressed(MouseEvent e)
			{
				initialClick = e.getPoint();
			}
		});

		component.addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public final void mouseDragged(MouseEvent e)
			{
				if (initialClick != null)
				{
					int thisX = getLocation().x;
					int thisY = getLocation().y;

					// thisX cancels out, so the move equals e.getX() minus initialClick.x; a press
					// at x 10 dragged to x 25 moves the dialog 15 pixels right.
					int xMoved = (thisX + e.getX()) - (thisX + initialClick.x);
					int yMoved = (thisY + e.getY()) - (thisY + initialClick.y);

					int X = thisX + xMoved;
					int Y = thisY + yMoved;

					setLocation(X, Y);
				}
			}
		});
	}
}
