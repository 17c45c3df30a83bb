/*
 * Base for the program's modal, undecorated, fixed-size dialogs, drawn with their own panel,
 * title, close button and cancel button. The constructor only sizes and configures the window. A
 * subclass must call initBaseUI once, which builds the content pane with absolute layout, adds the
 * shared controls and then calls the subclass's initUI with the scaled size. The close button
 * disposes at once, while cancel first asks beforeCancel. Window dragging is done by
 * registerDragger, which moves the window by the mouse offset from the press point kept in
 * initialClick.
 */
package com.calvelia.activities.widgets;

import com.calvelia.activities.platform2.OsDetector;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.RenderFlags;
import com.calvelia.activities.ui.UiScale;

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
import javax.swing.SwingConstants;

public abstract class BaseDialog extends JDialog {
    /**
     * Point of the last mouse press, in the pressed component's coordinates, shared by every
     * component passed to registerDragger; null until the first press.
     */
    private Point initialClick;
    private IconButton closeButton;
    private ActionButton cancel;
    protected final boolean transparent;
    protected final boolean translucent;

    public BaseDialog(String title, int width, int height) {
        // The null is cast to JDialog so this call picks the owner-taking constructor and the
        // dialog gets no owner.
        this((JDialog) null, title, width, height);
    }

    public BaseDialog(JDialog parent, String title, int width, int height) {
        // Modal, so showing the dialog blocks the caller until it is closed.
        super(parent, title, true);
        // Width and height arrive unscaled and are scaled here; initBaseUI later reads the scaled
        // size back with getWidth and getHeight.
        super.setSize(scale(width), scale(height));
        super.setResizable(false);
        super.setLocationRelativeTo(parent);
        super.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Ignored where the runtime does not support it.
        try {
            setAutoRequestFocus(true);
        } catch (Throwable ignore) {
        }

        super.setUndecorated(true); // Hides the native window decorations.
        super.setIconImage(UiScale.logoIcon.getImage());

        translucent = RenderFlags.isSet(RenderFlags.TRANSLUCENT);
        // Translucent implies transparent, so code that tests transparent covers both render
        // flags.
        transparent = translucent || RenderFlags.isSet(RenderFlags.TRANSPARENT);
        if (transparent) {
            // A fully clear window background lets the rounded corners of the content pane show
            // what lies behind the window.
            super.setBackground(new Color(0, 0, 0, 0));
        }
    }

    protected void initBaseUI() {
        int width = getWidth();
        int height = getHeight();
        // The content pane must be set before the setLayout and add calls below, because JDialog
        // forwards those calls to whatever content pane is current.
        setContentPane(new JPanel() {
            boolean needsBorder;

            {
                setBackground(Theme.getCurrent().getBackground());
                setForeground(Theme.getCurrent().getForeground());
                // Not opaque when transparent, so Swing does not fill the square area behind the
                // rounded shape.
                setOpaque(!transparent);
                // The light grey outline is drawn on every system except macOS.
                needsBorder = !OsDetector.isMac();
            }

            @Override
            protected void paintComponent(Graphics g) {
                UiScale.applyRenderingHints((Graphics2D) g);
                ((Graphics2D) g).setColor(getBackground());

                if (transparent) {
                    g.fillRoundRect(0, 0, getWidth(), getHeight(), scale(12), scale(12));
                } else {
                    g.fillRect(0, 0, getWidth(), getHeight());
                }

                if (needsBorder) {
                    ((Graphics2D) g).setStroke(UiScale.strokeThin);
                    g.setColor(Color.LIGHT_GRAY);

                    // On an unscaled surface drawRect covers width+1 pixels, so width-1 keeps the
                    // right and bottom edges inside the panel; a 350-wide panel draws from x 0 to
                    // 349.
                    if (UiScale.isScaledGraphics((Graphics2D) g)) {
                        if (transparent) {
                            g.drawRoundRect(0, 0, getWidth(), getHeight(), scale(12), scale(12));
                        } else {
                            g.drawRect(0, 0, getWidth(), getHeight());
                        }
                    } else {
                        if (transparent) {
                            g.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, scale(12), scale(12));
                        } else {
                            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                        }
                    }
                }
            }
        });

        // Null layout: every control is placed with setBounds in scaled pixels.
        setLayout(null);

        JLabel label = new JLabel(getTitle());
        label.setFont(UiScale.defaultFont.deriveFont(scale(14f)));
        label.setForeground(new Color(0x6aa1cd));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        // Inset 22 on both sides so the centred title clears the 16-pixel close button at either
        // edge; at scale 1 a 350-wide dialog gives a label from x 22 to 328.
        label.setBounds(scale(22), 0, width - scale(44), scale(24));
        add(label);

        if (OsDetector.isMac()) {
            // Lets the window be dragged by its background
            getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.TRUE);
        } else {
            // Elsewhere, presses and drags on the dialog itself move the window.
            registerDragger(this);
        }

        closeButton = new IconButton(new IconResource("/times16@2x.png"));
        closeButton.setFocusable(false);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                BaseDialog.this.dispose();
            }
        });
        // Top-left on macOS, top-right elsewhere; reshape repeats this rule whenever the size
        // changes.
        closeButton.setBounds(OsDetector.isMac() ? scale(3) : width - scale(22), scale(3), scale(16), scale(16));
        add(closeButton);

        cancel = new ActionButton(
                TextUtils.getMessage("base.cancel"),
                new Runnable() {
                    @Override
                    public void run() {
                        // Only the cancel button consults beforeCancel; the close button disposes
                        // unconditionally.
                        if (beforeCancel()) {
                            BaseDialog.this.dispose();
                        }
                    }
                });
        cancel.setFont(UiScale.defaultFont.deriveFont(scale(12f)));
        // Pinned to the bottom-left corner, 70 by 30 scaled.
        cancel.setBounds(0, height - scale(30), scale(70), scale(30));
        cancel.setFocusable(false);
        add(cancel);
        // Called last, so subclasses can rely on the shared controls being present and receive the
        // size captured at the top of this method.
        initUI(width, height);
    }

    /**
     * Hook for subclasses: return false to keep the dialog open when cancel is pressed.
     */
    protected boolean beforeCancel() {
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        // After disposing, an owner that is a JDialog and still visible is brought to the front
        // and given focus, so control returns to it.
        if (getParent() != null && getParent() instanceof JDialog) {
            JDialog parent = (JDialog) this.getParent();
            if (parent.isVisible()) {
                parent.setVisible(true);
                parent.toFront();
                parent.requestFocus();
            }
        }
    }

    @Override
    public void reshape(int x, int y, int width, int height) {
        super.reshape(x, y, width, height);
        // reshape also runs from setSize in the constructor, before initBaseUI creates the
        // buttons, hence the null check; closeButton is created before cancel, so it is set
        // whenever cancel is.
        if (cancel != null) {
            // At scale 1, resizing to 350 by 120 puts cancel at y 90 and, off macOS, the close
            // button at x 328.
            cancel.setLocation(0, height - scale(30));
            closeButton.setLocation(OsDetector.isMac() ? scale(3) : width - scale(22), scale(3));
        }
    }

    /**
     * Removes both buttons together and only while cancel is attached, so a second call does
     * nothing; must follow initBaseUI.
     */
    protected final void removeCancel() {
        if (cancel.getParent() != null) {
            remove(cancel);
            remove(closeButton);
        }
    }

    /**
     * Puts back the pair removed by removeCancel; reshape kept their positions current while they
     * were detached.
     */
    protected final void addCancel() {
        this.add(cancel);
        this.add(closeButton);
    }

    /**
     * Each component gets its own pair of listeners, but all write the shared initialClick, so the
     * latest press on any of them sets the origin.
     */
    protected final void registerDragger(Component component) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                initialClick = e.getPoint();
            }
        });

        component.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (initialClick != null) {
                    // The event point is relative to the component, which moves with the window,
                    // so the offset from the press point is what remains to move; pressing at
                    // (10,5) and dragging to (14,7) shifts the window by (4,2).
                    int deltaX = e.getX() - initialClick.x;
                    int deltaY = e.getY() - initialClick.y;
                    Point loc = getLocation();
                    setLocation(loc.x + deltaX, loc.y + deltaY);
                }
            }
        });
    }

    /**
     * Runs once at the end of initBaseUI with the scaled width and height; controls added here go
     * into the null-layout content pane.
     */
    protected abstract void initUI(int width, int height);

    /**
     * Shorthands for UiScale.scale, used throughout the dialog layout.
     */
    protected static int scale(int i) {
        return UiScale.scale(i);
    }

    protected static float scale(float f) {
        return UiScale.scale(f);
    }
}
