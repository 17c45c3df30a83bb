/*
 * A labelled input field. It lays out a wrapped component in a GridBagLayout grid: an optional
 * caption in row 0, an optional icon beside the component in row 1, and a message label in row 2.
 * A focus listener on the component, or on the view inside a JScrollPane, repaints the field.
 * customPaintComponent, reached through BaseComponent's paint, then draws a two-stroke blue
 * outline while focus is within the component's tree and a grey outline otherwise, sized from the
 * component's current bounds.
 */
package com.calvelia.activities.desktop.ui;

import static com.calvelia.activities.desktop.toolkit.UiToolkit.*;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class Field extends BaseComponent
{
	private static final Color captionColor = new Color(4671303);
	private static final Color borderColor = new Color(184, 184, 184);
	private static final Color idleLineColor = new Color(245, 245, 245);
	private static final Color focusBorderColor = new Color(86, 142, 196);
	private static final Color focusGlowColor = new Color(165, 197, 225);

	private final IconComponent icon;
	/**
	 * Kept exactly as passed, which may be a JScrollPane; the methods that depend on focus unwrap
	 * its viewport view.
	 */
	protected final Component component;
	private final JLabel message;

	public Field(String caption, IconResource icon, JComponent component)
	{
		// A String caption is resolved as a message key through TextUtils.getMessage and
		// recoloured; createCaption is called directly, and get only delegates to it. A null
		// caption produces no caption row.
		this((caption != null) ? new Supplier<JLabel>()
		{
			public final JLabel createCaption()
			{
				JLabel designedCaption = createLabel(TextUtils.getMessage(caption));
				designedCaption.setForeground(captionColor);
				return designedCaption;
			}

			@Override
			public final JLabel get()
			{
				return createCaption();
			}
		}.createCaption() : null, icon, component);
	}

	public Field(Component caption, IconResource icon, JComponent component)
	{
		super.setLayout(new GridBagLayout());
		this.icon = ((icon == null) ? null : new IconComponent(icon));
		this.component = component;
		// The border is cleared so the field's painted outline is the only frame; this applies to
		// the outer component, a scroll pane included.
		component.setBorder(BorderFactory.createEmptyBorder());

		if (component instanceof JScrollPane)
		{
			// From here the local variable names the view inside a scroll pane, so the font and
			// focus listener go to that view while this.component still holds the pane.
			component = (JComponent) ((JScrollPane) component).getViewport().getView();
		}

		component.setFont(regularFont.deriveFont(scaleSize(16f)));

		// Repaints on both gain and loss, because the outline style depends on whether focus is
		// inside.
		component.addFocusListener(new FocusListener()
		{
			private Field owner;

			{
				this.owner = Field.this;
			}

			@Override
			public final void focusGained(FocusEvent e)
			{
				owner.repaint();
			}

			@Override
			public final void focusLost(FocusEvent e)
			{
				owner.repaint();
			}
		});

		if (caption != null)
		{
			add(caption, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(scalePixels(7), scalePixels(3), scalePixels(0), scalePixels(3)), 0, 0));

			// The icon is added only inside the caption branch.
			if (this.icon != null)
			{
				add(this.icon, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(scalePixels(5), scalePixels(10), scalePixels(5), scalePixels(5)), 0, 0));
			}
		}

		// The component goes in column 1 when there is an icon and in column 0 otherwise, with a
		// 10 scaled pixel left inset in place of the icon; its weights of 1.0 give it all extra
		// space.
		add(this.component, new GridBagConstraints((this.icon != null) ? 1 : 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH, new Insets(scalePixels(5), scalePixels((this.icon != null) ? 0 : 10), scalePixels(4), scalePixels(6)), 0, 0));

		message = new JLabel("", JLabel.CENTER);
		message.setVerticalAlignment(JLabel.TOP);
		message.setForeground(Color.RED);
		message.setFont(regularFont.deriveFont(scaleSize(10f)));
		// The preferred height is fixed at 15 scaled pixels, so the row keeps its size when empty
		// and the layout does not shift when a message appears.
		message.setPreferredSize(new Dimension(0, scalePixels(15)));
		// The message row spans both columns, under the icon and the component alike.
		add(message, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(scalePixels(0), scalePixels(0), scalePixels(0), scalePixels(0)), 0, 0));
	}

	@Override
	public boolean requestFocusInWindow()
	{
		// Focus goes to the scroll pane's view when there is one, because that view is where the
		// focus listener and the focus check in customPaintComponent apply.
		return ((component instanceof JScrollPane) ? ((JScrollPane) component).getViewport().getView() : component).requestFocusInWindow();
	}

	@Override
	public void reshape(int x, int y, int w, int h)
	{
		super.reshape(x, y, w, h);
		// The layout is redone on every bounds change, so the outline painting, which reads
		// component.getY() and getHeight(), sees current positions.
		doLayout();
	}

	public void setMessageStyle(int horizontalAlignment, Color foreground)
	{
		message.setHorizontalAlignment(horizontalAlignment);
		message.setForeground(foreground);
	}

	public void setMessage(String message)
	{
		this.message.setText(message);
	}

	/**
	 * True only when the message label holds text according to TextUtils.hasText.
	 */
	public boolean hasMessage()
	{
		return TextUtils.hasText(message.getText());
	}

	@Override
	protected void customPaintComponent(Graphics g)
	{
		enableSmoothRendering(g);
		super.customPaintComponent(g);

		boolean focusOwner;

		// For a scroll pane, focus is looked for in its view's tree.
		if (component instanceof JScrollPane)
		{
			focusOwner = isAncestorOfFocusedComponent(((JScrollPane) component).getViewport().getView());
		}
		else
		{
			focusOwner = isAncestorOfFocusedComponent(component);
		}

		if (focusOwner)
		{
			boolean scaling = hasScaledTransform((Graphics2D) g);

			((Graphics2D) g).setStroke(lightStroke);
			g.setColor(focusGlowColor);

			// The glow ring is inset 3 scaled pixels from the sides and starts 3 above the
			// component; the border drawn inside it uses insets of 4 and 2.
			if (scaling)
			{
				// Under a scaled transform, the width and height are each one pixel larger.
				g.drawRoundRect(scalePixels(3), component.getY() - scalePixels(3), getWidth() - scalePixels(6) + 1, component.getHeight() + scalePixels(5) + 1, scalePixels(12), scalePixels(12));
			}
			else
			{
				g.drawRoundRect(scalePixels(3), component.getY() - scalePixels(3), getWidth() - scalePixels(6), component.getHeight() + scalePixels(5), scalePixels(12), scalePixels(12));
			}

			((Graphics2D) g).setStroke(hairlineStroke);
			g.setColor(focusBorderColor);

			if (scaling)
			{
				g.drawRoundRect(scalePixels(4), component.getY() - scalePixels(2), getWidth() - scalePixels(8) + 1, component.getHeight() + scalePixels(3) + 1, scalePixels(12), scalePixels(12));
			}
			else
			{
				g.drawRoundRect(scalePixels(4), component.getY() - scalePixels(2), getWidth() - scalePixels(8), component.getHeight() + scalePixels(3), scalePixels(12), scalePixels(12));
			}
		}
		else
		{
			g.setColor(idleLineColor);
			// A one-pixel line in the idle colour sits just above the component, inside the top of
			// the grey outline.
			g.fillRect(scalePixels(5), component.getY() - scalePixels(1), getWidth() - scalePixels(5), 1);
			g.setColor(borderColor);
			g.drawRoundRect(scalePixels(4), component.getY() - scalePixels(2), getWidth() - scalePixels(8), component.getHeight() + scalePixels(3), scalePixels(12), scalePixels(12));
		}
	}

	/**
	 * A depth-first recursive search that is true when c or any of its descendants owns focus; a
	 * component that is not a Container, or is an empty one, ends that branch.
	 */
	public static boolean isAncestorOfFocusedComponent(Component c)
	{
		if (c.isFocusOwner())
		{
			return true;
		}

		if (c instanceof Container)
		{
			for (Component component : ((Container) c).getComponents())
			{
				if (isAncestorOfFocusedComponent(component))
				{
					return true;
				}
			}
		}

		return false;
	}
}
