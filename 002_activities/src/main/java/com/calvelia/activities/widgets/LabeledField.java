/*
 * Wraps an input component in a labeled card laid out with GridBagLayout. Row 0 holds an optional
 * title, row 1 an optional icon and the component, and row 2 a message line for inline text such
 * as errors. Focus changes on the component, or on a scroll pane's view, repaint the whole field.
 * customPaintComponent then draws either a two-stroke focus ring or a grey idle border around the
 * component's current bounds, and the static isAncestorOfFocusedComponent search decides which
 * one.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;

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
import javax.swing.SwingConstants;

public class LabeledField extends DebugComponent {
    private final IconView icon;
    /**
     * Kept as passed in, possibly a JScrollPane. In that case the font, the focus listener and the
     * focus checks all go to its view instead.
     */
    protected final Component component;
    private final JLabel message;

    private static final Color titleColor = new Color(0x474747);
    private static final Color idleBorderColor = new Color(0xb8b8b8);
    private static final Color idleBackgroundColor = new Color(0xf5f5f5);
    private static final Color focusAccentColor = new Color(0x56, 0x8e, 0xc4);
    private static final Color focusHighlightColor = new Color(0xa5, 0xc5, 0xe1);

    public LabeledField(String title, IconResource icon, JComponent component) {
        // A non-null title is resolved through TextUtils.getMessage into a grey label. A null
        // title yields no label and so no title row.
        this(title != null ? new Supplier<JLabel>() {
            @Override
            public JLabel get() {
                final JLabel label = UiScale.createLabel(TextUtils.getMessage(title));
                label.setForeground(titleColor);
                return label;
            }
        }.get() : null, icon, component);
    }

    public LabeledField(Component titleLabel, IconResource icon, JComponent component) {
        super();
        super.setLayout(new GridBagLayout());

        this.icon = icon == null ? null : new IconView(icon);
        this.component = component;
        // The component's own border is cleared because customPaintComponent paints the frame
        // around it.
        component.setBorder(BorderFactory.createEmptyBorder());

        JComponent target = component;
        if (component instanceof JScrollPane) {
            // For a scroll pane, the viewport's view becomes the target and must be a JComponent,
            // or the cast fails.
            target = (JComponent) ((JScrollPane) component).getViewport().getView();
        }
        target.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
        // Repainting on both focus gain and focus loss lets customPaintComponent switch between
        // the focus ring and the idle border.
        target.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                repaint();
            }

            @Override
            public void focusGained(FocusEvent e) {
                repaint();
            }
        });

        if (titleLabel != null) {
            add(titleLabel, new GridBagConstraints(0, 0, 2, 1, 1f, 0f, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                    new Insets(UiScale.scale(7), UiScale.scale(3), UiScale.scale(0), UiScale.scale(3)), 0, 0));

            // The icon cell is added only when there is also a title.
            if (this.icon != null) {
                add(this.icon, new GridBagConstraints(0, 1, 1, 1, 0f, 0f, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(UiScale.scale(5), UiScale.scale(10), UiScale.scale(5), UiScale.scale(5)), 0, 0));
            }
        }

        // The column and left inset depend on the icon argument: column 1 with no left inset when
        // an icon is given, otherwise column 0 with a 10-unit inset.
        add(this.component, new GridBagConstraints(icon != null ? 1 : 0, 1, 1, 1, 1f, 1f, GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH,
                new Insets(UiScale.scale(5), UiScale.scale(icon != null ? 0 : 10), UiScale.scale(4), UiScale.scale(6)), 0, 0));

        message = new JLabel("", SwingConstants.CENTER);
        message.setVerticalAlignment(SwingConstants.TOP);
        message.setForeground(Color.RED);
        message.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(10f)));
        // A zero width and a fixed 15-unit preferred height keep row 2 the same size whether or
        // not a message is shown, so setting text does not shift the layout.
        message.setPreferredSize(new Dimension(0, UiScale.scale(15)));
        add(message, new GridBagConstraints(0, 2, 2, 1, 1f, 0f, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(UiScale.scale(0), UiScale.scale(0), UiScale.scale(0), UiScale.scale(0)), 0, 0));

    }

    @Override
    public boolean requestFocusInWindow() {
        // Focus requests go straight to the wrapped component rather than to this container.
        return component.requestFocusInWindow();
    }

    @Override
    public void reshape(int x, int y, int w, int h) {
        super.reshape(x, y, w, h);
        // Lays out the children immediately on every bounds change, so the component position used
        // by the painting code is current.
        doLayout();
    }

    public void setMessageStyle(int alignment, Color color) {
        message.setHorizontalAlignment(alignment);
        message.setForeground(color);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public boolean hasMessage() {
        return TextUtils.hasText(message.getText());
    }

    @Override
    protected void customPaintComponent(Graphics g) {
        UiScale.applyRenderingHints(g);
        super.customPaintComponent(g);

        boolean focusOwner;
        if (component instanceof JScrollPane) {
            focusOwner = isAncestorOfFocusedComponent(((JScrollPane) component).getViewport().getView());
        } else {
            focusOwner = isAncestorOfFocusedComponent(component);
        }

        if (focusOwner) {
            // On scaled graphics both focus rectangles are one pixel wider and taller. For
            // example, if scale returns its argument, a component at y 40 with height 24 in a
            // 200-wide field gives an outer ring at (3, 37) of 194 by 29, or 195 by 30 when
            // scaled.
            boolean fractionalOffset = UiScale.isScaledGraphics(((Graphics2D) g));
            ((Graphics2D) g).setStroke(UiScale.strokeMedium);
            g.setColor(focusHighlightColor);
            if (fractionalOffset) {
                g.drawRoundRect(UiScale.scale(3), component.getY() - UiScale.scale(3), getWidth() - UiScale.scale(6) + 1, component.getHeight() + UiScale.scale(5) + 1,
                        UiScale.scale(12), UiScale.scale(12));
            } else {
                g.drawRoundRect(UiScale.scale(3), component.getY() - UiScale.scale(3), getWidth() - UiScale.scale(6), component.getHeight() + UiScale.scale(5),
                        UiScale.scale(12), UiScale.scale(12));
            }
            ((Graphics2D) g).setStroke(UiScale.strokeThin);
            g.setColor(focusAccentColor);
            if (fractionalOffset) {
                g.drawRoundRect(UiScale.scale(4), component.getY() - UiScale.scale(2), getWidth() - UiScale.scale(8) + 1, component.getHeight() + UiScale.scale(3) + 1,
                        UiScale.scale(12), UiScale.scale(12));
            } else {
                g.drawRoundRect(UiScale.scale(4), component.getY() - UiScale.scale(2), getWidth() - UiScale.scale(8), component.getHeight() + UiScale.scale(3),
                        UiScale.scale(12), UiScale.scale(12));
            }
        } else {
            g.setColor(idleBackgroundColor);
            // The idle state paints a one-pixel line of the idle background color one row below
            // the border's top stroke, then draws the grey rounded border.
            g.fillRect(UiScale.scale(5), component.getY() - UiScale.scale(1), getWidth() - UiScale.scale(5), 1);
            g.setColor(idleBorderColor);
            g.drawRoundRect(UiScale.scale(4), component.getY() - UiScale.scale(2), getWidth() - UiScale.scale(8), component.getHeight() + UiScale.scale(3), UiScale.scale(12), UiScale.scale(12));
        }
    }

    /**
     * Depth-first search that returns true as soon as parent or any component nested under it is
     * the focus owner.
     */
    public static boolean isAncestorOfFocusedComponent(Component parent) {
        if (parent.isFocusOwner()) {
            return true;
        }
        if (parent instanceof Container) {
            final Component[] components = ((Container) parent).getComponents();
            for (Component component : components) {
                if (isAncestorOfFocusedComponent(component)) {
                    return true;
                }
            }
        }
        return false;
    }
}
