/*
 * Builds a modal preferences window where the user edits stored settings and saves them back to
 * ConfigStore. A sound checkbox is always shown. A reveal-delay spinner and an auto-pause time
 * range appear only when ServiceManager reports the matching feature available, and each adds
 * height to the window. The Save action first rejects an auto-pause range whose start is not
 * before its end. It then writes the values and calls FocusService or AutoPauseService only when
 * the related values actually changed, then closes the window.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.service.AutoPauseService;
import com.calvelia.activities.service.FocusService;
import com.calvelia.activities.service.ServiceManager;
import com.calvelia.activities.support.ConfigStore;
import com.calvelia.activities.support.UiUtil;
import com.calvelia.activities.widgets.BaseDialog;
import com.calvelia.activities.desktop.ui.MessageDialog;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.widgets.StyledCheckBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PreferencesDialog extends BaseDialog {

    /**
     * Sizes the dialog at 300x110 before initUI adds height, tries the strongest modality first,
     * and then keeps the window in front on every loss of activation or focus.
     */
    public PreferencesDialog(JDialog parent) {
        super(parent, TextUtils.getMessage("preferencesDialog.title"), 300, 110);

        setModal(true);
        try {
            // Dialog.setModalityType throws SecurityException when the caller lacks permission for
            // that modality, so the code falls back to APPLICATION_MODAL instead of failing
            // construction.
            setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        } catch (SecurityException ex) {
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        }
        // Keep the dialog in front when it loses activation or focus.
        WindowAdapter keepInFront = new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent arg0) {
                PlatformManager.getInstance().toFront(PreferencesDialog.this);
            }

            @Override
            public void windowLostFocus(WindowEvent arg0) {
                PlatformManager.getInstance().toFront(PreferencesDialog.this);
            }
        };
        // WindowAdapter implements both listener interfaces, but windowDeactivated arrives only
        // through addWindowListener and windowLostFocus only through addWindowFocusListener. Both
        // registrations are needed for both callbacks to fire.
        addWindowListener(keepInFront);
        addWindowFocusListener(keepInFront);
        setAutoRequestFocus(true);
        // Window setup is done before the base UI is initialised.
        super.initBaseUI();
        // Deferred to the event queue so the focus request and toFront run after the constructor
        // has returned and the dialog can be shown.
        SwingUtilities.invokeLater(()->{
            this.requestFocus();
            this.toFront();
        } );
    }

    /**
     * Places every component with absolute, scaled bounds. Optional sections leave their locals
     * null, or -1, when unavailable, because the Save action captures these effectively-final
     * locals and tests them for null to skip sections that were never built.
     */
    @Override
    protected final void initUI(int width, int height) {
        /* Sounds enabled */
        StyledCheckBox cbSoundEnabled = new StyledCheckBox(TextUtils.getMessage("preferencesDialog.sounds.enabled"),
                Boolean.parseBoolean(ConfigStore.getStoredValue("sounds.enabled", "true")));
        cbSoundEnabled.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
        cbSoundEnabled.setBounds(scale(5), scale(30), scale(150), scale(30));
        add(cbSoundEnabled);

        // Extra height beyond the base 110, +50 for the delay row and +65 for the auto-pause rows.
        // For example, with both shown it reaches 115, so the dialog is scale(225) high and Save
        // sits at y = scale(180).
        int currentHeight = 0;
        /* Focus Widget Reveal Delay */
        JSpinner spFocusWidgetRevealDelay;
        int focusWidgetRevelDelayOriginal;
        if (ServiceManager.getInstance().isFocusWidgetAvailable()) {
            //Extend height Dialog
            currentHeight += 50;
            // label
            JLabel lblFocusWidgetRevealDelay = new JLabel(TextUtils.getMessage("preferencesDialog.focusWidget.revealDelay"));
            lblFocusWidgetRevealDelay.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
            lblFocusWidgetRevealDelay.setBounds(scale(10), scale(70), scale(200), UiScale.scale(30));
            add(lblFocusWidgetRevealDelay);
            // value
            focusWidgetRevelDelayOriginal = Integer.parseInt(ConfigStore.getStoredValue("focusWidget.revealDelay", "250"));
            spFocusWidgetRevealDelay = new JSpinner();
            spFocusWidgetRevealDelay.setModel(
                    new SpinnerNumberModel(focusWidgetRevelDelayOriginal, 0, 5000, 50));
            JSpinner.NumberEditor e2 = new JSpinner.NumberEditor(spFocusWidgetRevealDelay);
            spFocusWidgetRevealDelay.setEditor(e2);
            spFocusWidgetRevealDelay.setBorder(BorderFactory.createLineBorder(new Color(86, 142, 196)));
            e2.getTextField().setBackground(Color.white);
            // The spinner's child components, such as the arrow buttons and the editor, are
            // recoloured one by one, since setting the spinner's own background does not reach
            // them.
            Component[] c2 = spFocusWidgetRevealDelay.getComponents();
            for (Component cc : c2) {
                cc.setBackground(Color.white);
            }

            e2.getTextField().setBorder(BorderFactory.createEmptyBorder());
            // The text field is read-only, so the value can change only through the arrows and
            // stays inside the model's range.
            e2.getTextField().setEditable(false);
            e2.getTextField().setHorizontalAlignment(JTextField.CENTER);
            spFocusWidgetRevealDelay.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
            spFocusWidgetRevealDelay.setBounds(scale(225), scale(70), scale(65), scale(30));
            add(spFocusWidgetRevealDelay);
        } else {
            spFocusWidgetRevealDelay = null;
            // The -1 sentinel is only a placeholder; Save checks the spinner for null first.
            focusWidgetRevelDelayOriginal = -1;
        }

        /* AutoPause Enabled */
        StyledCheckBox cbAutoPause;
        JSpinner spAutoPauseStartHour;
        JSpinner spAutoPauseEndHour;
        String origAutoPause;
        if (ServiceManager.getInstance().isAutoPauseAvailable()) {
            //Extend height Dialog
            currentHeight += 65;
            // Snapshot of the five stored auto-pause values joined with "|", for example
            // "false|12|0|13|0" with defaults. Save rebuilds the same string to detect any change.
            origAutoPause = ConfigStore.getStoredValue("autoPause.enabled", "false") + "|"
                    + ConfigStore.getStoredValue("autoPause.startHour", "12") + "|"
                    + ConfigStore.getStoredValue("autoPause.startMinute", "0") + "|"
                    + ConfigStore.getStoredValue("autoPause.endHour", "13") + "|"
                    + ConfigStore.getStoredValue("autoPause.endMinute", "0");
            cbAutoPause = new StyledCheckBox(TextUtils.getMessage("preferencesDialog.autoPause.enabled"),
                    Boolean.parseBoolean(ConfigStore.getStoredValue("autoPause.enabled", "false")));
            cbAutoPause.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
            cbAutoPause.setBounds(scale(5), scale(110), scale(150), scale(30));
            add(cbAutoPause);

            // Today's date with the stored start hour and minute and zeroed seconds. The same
            // Calendar is then moved to 04:00 and 23:00 to form the start bounds.
            Calendar calCurrent = Calendar.getInstance();
            calCurrent.set(Calendar.HOUR_OF_DAY, Integer.parseInt(
                    ConfigStore.getStoredValue("autoPause.startHour", "12")));
            calCurrent.set(Calendar.MINUTE, Integer.parseInt(
                    ConfigStore.getStoredValue("autoPause.startMinute", "0")));
            calCurrent.set(Calendar.SECOND, 0);
            calCurrent.set(Calendar.MILLISECOND, 0);
            Date autoPauseDateStart = calCurrent.getTime();
            calCurrent.set(Calendar.HOUR_OF_DAY, 4);
            calCurrent.set(Calendar.MINUTE, 0);
            Date autoPauseDateStartMin = calCurrent.getTime();
            calCurrent.set(Calendar.HOUR_OF_DAY, 23);
            calCurrent.set(Calendar.MINUTE, 0);
            Date autoPauseDateStartMax = calCurrent.getTime();
            // TimeRangeSpinnerModel steps by 300000 ms (5 minutes) and returns null past its min
            // or max, so the arrows stop at 04:00 and 23:00.
            spAutoPauseStartHour = new JSpinner(new TimeRangeSpinnerModel(autoPauseDateStart, autoPauseDateStartMin, autoPauseDateStartMax));
            spAutoPauseStartHour.setEnabled(cbAutoPause.isSelected());
            // Each time spinner gets its own listener on the checkbox, so unchecking disables both
            // time spinners while keeping their values.
            cbAutoPause.addChangeListener((e) -> {
                spAutoPauseStartHour.setEnabled(cbAutoPause.isSelected());

            });

            // The "HH:mm" editor shows only the time part of the Date value.
            JSpinner.DateEditor e2 = new JSpinner.DateEditor(spAutoPauseStartHour, "HH:mm");
            spAutoPauseStartHour.setEditor(e2);
            spAutoPauseStartHour.setBorder(BorderFactory.createLineBorder(new Color(86, 142, 196)));
            e2.getTextField().setBorder(BorderFactory.createEmptyBorder());
            e2.getTextField().setEditable(false);
            e2.getTextField().setHorizontalAlignment(JTextField.CENTER);
            e2.getTextField().setBackground(Color.white);
            Component[] c2 = spAutoPauseStartHour.getComponents();
            for (Component cc : c2) {
                cc.setBackground(Color.white);
            }

            spAutoPauseStartHour.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(25f)));
            spAutoPauseStartHour.setBounds(scale(60), scale(140), scale(70), scale(30));
            add(spAutoPauseStartHour);

            JLabel lblTo = new JLabel(TextUtils.getMessage("preferencesDialog.autoPause.to"));
            lblTo.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(14f)));
            lblTo.setHorizontalAlignment(SwingConstants.CENTER);
            lblTo.setBounds(scale(135), scale(140), scale(30), UiScale.scale(30));
            add(lblTo);

            Calendar calCurrentEnd = Calendar.getInstance();
            calCurrentEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(
                    ConfigStore.getStoredValue("autoPause.endHour", "13")));
            calCurrentEnd.set(Calendar.MINUTE, Integer.parseInt(
                    ConfigStore.getStoredValue("autoPause.endMinute", "0")));
            calCurrentEnd.set(Calendar.SECOND, 0);
            calCurrentEnd.set(Calendar.MILLISECOND, 0);
            Date autoPauseDateEnd = calCurrentEnd.getTime();
            // End bounds are 05:00 to 23:55, one hour later than the start's lower bound and
            // allowing later end times.
            calCurrentEnd.set(Calendar.HOUR_OF_DAY, 5);
            calCurrentEnd.set(Calendar.MINUTE, 0);
            Date autoPauseDateEndMin = calCurrentEnd.getTime();
            calCurrentEnd.set(Calendar.HOUR_OF_DAY, 23);
            calCurrentEnd.set(Calendar.MINUTE, 55);
            Date autoPauseDateEndMax = calCurrentEnd.getTime();
            spAutoPauseEndHour = new JSpinner(new TimeRangeSpinnerModel(autoPauseDateEnd, autoPauseDateEndMin, autoPauseDateEndMax));
            spAutoPauseEndHour.setEnabled(cbAutoPause.isSelected());
            cbAutoPause.addChangeListener((e) -> {
                spAutoPauseEndHour.setEnabled(cbAutoPause.isSelected());

            });

            JSpinner.DateEditor e3 = new JSpinner.DateEditor(spAutoPauseEndHour, "HH:mm");
            spAutoPauseEndHour.setEditor(e3);
            spAutoPauseEndHour.setBorder(BorderFactory.createLineBorder(new Color(86, 142, 196)));
            e3.getTextField().setBorder(BorderFactory.createEmptyBorder());
            e3.getTextField().setEditable(false);
            e3.getTextField().setHorizontalAlignment(JTextField.CENTER);
            e3.getTextField().setBackground(Color.white);
            Component[] c3 = spAutoPauseEndHour.getComponents();
            for (Component cc : c3) {
                cc.setBackground(Color.white);
            }

            spAutoPauseEndHour.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(25f)));
            spAutoPauseEndHour.setBounds(scale(170), scale(140), scale(70), scale(30));
            add(spAutoPauseEndHour);

        } else {
            cbAutoPause = null;
            spAutoPauseStartHour = null;
            spAutoPauseEndHour = null;
            origAutoPause = null;
        }

        // Save button
        PrimaryButton btnSave = new PrimaryButton(new AbstractAction(TextUtils.getMessage("preferencesDialog.save")) {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                if (cbAutoPause != null) {
                    // Compares raw epoch milliseconds. An equal start and end, such as 13:00 to
                    // 13:00, is rejected just like an inverted range. The check applies even when
                    // auto-pause is unchecked.
                    if (((Date) spAutoPauseStartHour.getValue()).getTime() >= ((Date) spAutoPauseEndHour.getValue()).getTime()) {
                        MessageDialog.showError(PreferencesDialog.this,
                                TextUtils.getMessage("preferencesDialog.autoPause.error.title"),
                                TextUtils.getMessage("preferencesDialog.autoPause.error.message"));
                        return;
                    }
                }

                 /* Sounds enabled */
                UiScale.setSoundEnabled(cbSoundEnabled.isSelected());
                ConfigStore.setValue("sounds.enabled", String.valueOf(cbSoundEnabled.isSelected()));

                if (spFocusWidgetRevealDelay != null) {
                    int newDelay = ((Number)spFocusWidgetRevealDelay.getValue()).intValue();
                    // Writing the delay and disposing all focus widgets happens only when the
                    // value differs from the one read at open time.
                    if (newDelay != focusWidgetRevelDelayOriginal) {
                        ConfigStore.setValue("focusWidget.revealDelay", String.valueOf(newDelay));
                        FocusService.getInstance().disposeAllWidgets();
                    }
                }

                if (cbAutoPause != null) {
                    ConfigStore.setValue("autoPause.enabled", String.valueOf(cbAutoPause.isSelected()));
                    // Only HOUR_OF_DAY and MINUTE are taken from the spinner Dates; the date part
                    // is discarded.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime((Date) spAutoPauseStartHour.getValue());
                    ConfigStore.setValue("autoPause.startHour", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
                    ConfigStore.setValue("autoPause.startMinute", String.valueOf(cal.get(Calendar.MINUTE)));
                    cal.setTime((Date) spAutoPauseEndHour.getValue());
                    ConfigStore.setValue("autoPause.endHour", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
                    ConfigStore.setValue("autoPause.endMinute", String.valueOf(cal.get(Calendar.MINUTE)));
                    // Rebuilt from the values just stored, in the same format and order as
                    // origAutoPause, so a change to any of the five, including only the enabled
                    // flag, triggers resetTrigger.
                    String s = ConfigStore.getStoredValue("autoPause.enabled", "false") + "|"
                            + ConfigStore.getStoredValue("autoPause.startHour", "12") + "|"
                            + ConfigStore.getStoredValue("autoPause.startMinute", "0") + "|"
                            + ConfigStore.getStoredValue("autoPause.endHour", "13") + "|"
                            + ConfigStore.getStoredValue("autoPause.endMinute", "0");

                    if (!s.equals(origAutoPause)) {
                        AutoPauseService.getInstance().resetTrigger();
                    }
                }
                // Reached only after validation passed and all sections were saved.
                PreferencesDialog.this.dispose();
            }
        });
        // Height is set after the optional sections are known; the width keeps the value given to
        // the constructor.
        setSize(getWidth(), scale(110 + currentHeight));
        // The button is anchored to the bottom of the grown dialog: y = 65 + currentHeight, 45
        // units above the bottom edge.
        btnSave.setBounds(scale(190), scale(65 + currentHeight), scale(105), scale(40));
        btnSave.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(16f)));
        add(btnSave);
    }

    /**
     * Standalone launcher. Configuration must be loaded before the dialog reads stored values.
     * UiUtil supplies the parent dialog d.
     */
    public static void main(String args[]) throws Exception {
        ConfigStore.load();
        UiUtil.showDialogAndRun(d -> new PreferencesDialog(d).setVisible(true));
    }
}
