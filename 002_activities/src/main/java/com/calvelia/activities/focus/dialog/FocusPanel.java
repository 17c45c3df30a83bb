/*
 * Shows the current focus as a header strip in the theme's base color: its name with an icon, its
 * grouper when it has one, and the total time spent on it today. The constructor places every
 * label with absolute bounds computed from the given width, each row stacked under the previous
 * one. updateFocus then fills the labels from a Focus and hides the optional ones when they have
 * nothing to show.
 */
package com.calvelia.activities.focus.dialog;

import com.calvelia.activities.model.Focus;
import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.service.FocusService;
import com.calvelia.activities.support.DurationFormat;
import com.calvelia.activities.widgets.Theme;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

class FocusPanel extends JPanel {

    /**
     * Text put after the clock value, built once from two localized messages separated by spaces.
     */
    private static final String focusSuffix = " " + TextUtils.getMessage("focusWidget.in-focus") + " "
            + TextUtils.getMessage("focusWidget.today");
    /**
     * Derived at 18 without going through UiScale. The static block tints it white to stand out on
     * the base-color background.
     */
    private static final IconResource focusIcon = FocusService.focusIcon.derive(18);
    
    private final JLabel focusName;
    private final JLabel focusGrouper;
    private final JLabel focusTimeToday;

    static {
        focusIcon.setColor(Color.WHITE);
    }

    FocusPanel(int width) {
        // A null layout means every child must be positioned by setBounds below.
        super(null);
        setBackground(Theme.getCurrent().getBaseColor());

        focusName = new JLabel();
        focusName.setIcon(focusIcon);
        focusName.setForeground(Color.WHITE);
        focusName.setAlignmentY(0.5f);
        focusName.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
        focusName.setBounds(UiScale.scale(3), UiScale.scale(3), width - UiScale.scale(15),
                focusName.getPreferredSize().height);
        add(focusName);

        // The placeholder text gives the label a preferred height for its bounds; updateFocus
        // replaces it.
        focusGrouper = new JLabel("ABC");
        focusGrouper.setIcon(FocusIcons.grouperIcon);
        focusGrouper.setIconTextGap(UiScale.scale(3));
        focusGrouper.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(12f)));
        focusGrouper.setForeground(Color.WHITE);
        focusGrouper.setBounds(UiScale.scale(6), focusName.getY() + focusName.getHeight(),
                width - UiScale.scale(180), focusGrouper.getPreferredSize().height);
        add(focusGrouper);

        focusTimeToday = new JLabel("00:00:00");
        focusTimeToday.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(12f)));
        focusTimeToday.setHorizontalAlignment(SwingConstants.RIGHT);
        focusTimeToday.setForeground(Color.WHITE);
        // Right-aligned in a 170-pixel box starting 180 scaled pixels from the right edge, on the
        // grouper's row, where the grouper label ends.
        focusTimeToday.setBounds(width - UiScale.scale(180),
                focusGrouper.getY()+UiScale.scale(1), UiScale.scale(170),
                focusTimeToday.getPreferredSize().height);
        add(focusTimeToday);
        // Stays hidden until updateFocus finds time recorded today.
        focusTimeToday.setVisible(false);
    }

    // Apply the rendering hints before painting
    @Override
    public void paint(Graphics g) {
        UiScale.applyRenderingHints(g);
        super.paint(g);
    }

    void updateFocus(final Focus focus) {
        focusName.setText(focus.getName());
        if (TextUtils.hasText(focus.getGrouper())) {
            focusGrouper.setVisible(true);
            focusGrouper.setText(focus.getGrouper());
        } else {
            focusGrouper.setVisible(false);
        }
        // Sums today's seconds over all sub-focuses; for example 1200 and 600 give 1800, which is
        // formatted by formatClock and followed by the suffix.
        double totalSeconds = 0;
        for (SubFocus subFocus : focus.getSubFocuses()) {
            totalSeconds += subFocus.getSecondsToday();
        }
        // A zero total, including a focus with no sub-focuses, hides the time label instead of
        // showing an empty clock.
        if (totalSeconds > 0) {
            focusTimeToday.setVisible(true);
            focusTimeToday.setText(DurationFormat.formatClock(totalSeconds) + focusSuffix);
        } else {
            focusTimeToday.setVisible(false);
        }
    }
}
