/*
 * Shows a modal, always-on-top absence prompt that counts time since a given start and asks the
 * user to pick an absence reason, with an optional note and a reusable history of past notes.
 * Reasons come from buildItems, one button each; a button either calls the abstract select
 * directly or first swaps the content for a FocusSelectPanel and calls select with the chosen
 * sub-focus. A daemon timer ticks every half second to refresh the clock and keep the dialog
 * visible, and calls timeout once the lock time passes. dispose calls cancel only when neither an
 * accepted choice nor the timeout cleared the canceled flag. Notes are kept in a static Properties
 * file shared by all instances and rewritten on a background thread after an accepted choice.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.desktop.ui.MessageDialog;
import com.calvelia.activities.widgets.LimitedTextArea;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.widgets.BaseDialog;
import com.calvelia.activities.platform2.DataDirectory;
import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.support.DebugLog;
import com.calvelia.activities.support.DurationFormat;
import com.calvelia.activities.AppConfig;
import com.calvelia.activities.support.UiUtil;
import com.calvelia.activities.widgets.IconView;
import com.calvelia.activities.widgets.SecondaryButton;
import com.calvelia.activities.widgets.StyledComboBox;
import com.calvelia.activities.focus.dialog.FocusSelectPanel;
import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.platform.PlatformManager;
import com.calvelia.activities.service.ActivityService;
import com.calvelia.activities.service.FocusService;
import com.calvelia.activities.service.ServiceManager;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Absence simple dialog
 */
public abstract class AbsenceDialog extends BaseDialog {
    /**
     * Shared by every dialog instance: the static block fills it from disk and saveHistory clears
     * and rebuilds it, so keys run history0, history1, ... with history0 the most recent note.
     */
    private static final Properties history = new Properties();

    static {
        // Any failure, including a missing file on first run, is swallowed and leaves the history
        // empty, so the combo then shows only its prompt.
        try {
            File settings_dir = new File(DataDirectory.getPath(), ".absenceDialog");
            settings_dir.mkdirs();
            File hist_file = new File(settings_dir, ".history");

            try (FileInputStream in = new FileInputStream(hist_file)) {
                history.load(in);
            }
        } catch (Exception ignore) {}
    }

    private final ActivityService activityService;
    private final JDialog parent;
    /**
     * Moment the absence began; drives the clock and the "since" label, while the timeout is
     * measured from opened instead.
     */
    private final long start;
    private final long opened;
    private final Map<String, AbsenceItem> itemMap;

    /**
     * Starts true so that closing the dialog by any other route reports cancel; an accepted
     * selection or the timeout sets it false first. Volatile because the timer thread writes it.
     */
    private volatile boolean canceled = true;
    /**
     * False when no reason is enabled; the constructor then builds no UI and setVisible refuses to
     * show the dialog.
     */
    private volatile boolean canAppears = true;

    private final Timer timer;
    private final JLabel timeLabel;

    public AbsenceDialog(ActivityService activityService, JDialog parent, long start, long lock_time, Map<String, String> options) {
        super(parent, TextUtils.getMessage("absence.dialog.title"), 505, 555);
        this.activityService = activityService;
        this.parent = parent;
        this.start = start;
        this.opened = System.currentTimeMillis();
        this.itemMap = buildItems(options);
        // An empty item map means every option was DISABLED with no custom entries, so there is
        // nothing to choose and the rest of the setup is skipped.
        this.canAppears = !itemMap.isEmpty();

        // timer and timeLabel are final, so this early exit must assign them null; dispose checks
        // timer for null for this reason.
        if (!canAppears) {
            timer = null;
            timeLabel = null;
            return;
        }

        setModal(true);

        // Toolkit modality also blocks windows of other applications in the same toolkit; if the
        // security manager forbids it, application modality is used instead.
        try {
            setModalityType(ModalityType.TOOLKIT_MODAL);
        } catch (SecurityException ignore) {
            setModalityType(ModalityType.APPLICATION_MODAL);
        }

        // Whenever the dialog loses activation or focus it pushes itself back to the front, so
        // other windows cannot hide it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                PlatformManager.getInstance().toFront(AbsenceDialog.this);
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                PlatformManager.getInstance().toFront(AbsenceDialog.this);
            }
        });

        setAutoRequestFocus(true);
        timeLabel = new JLabel("00:00", SwingConstants.RIGHT);
        timeLabel.setFont(UiScale.defaultFont.deriveFont(scale(25f)));
        timer = new Timer("AbsenceDialogTimer", true);
        // First tick after 500 ms, then every 500 ms. lock_time is in seconds counted from opened:
        // with 300, the tick at or after 300 s past opening runs the timeout.
        timer.schedule(new TimerTask() {
            volatile long now;

            @Override
            public void run() {
                now = System.currentTimeMillis();
                // Reported on every tick, so the activity service sees regular updates while the
                // dialog is open.
                AbsenceDialog.this.activityService.setLastLoopTime(now);
                if (((now - opened) / 1000) >= lock_time) {
                    // Cleared before dispose so that dispose calls only timeout and not cancel as
                    // well.
                    canceled = false;
                    // The timeout, closing of owned windows and dispose run on the event thread;
                    // finally ensures the dialog is disposed even if timeout or closing child
                    // windows throws.
                    SwingUtilities.invokeLater(() -> {
                        try {
                            AbsenceDialog.this.timeout();
                            try {
                                Window[] windows = getOwnedWindows();

                                if (windows != null) {
                                    for (Window w : windows) {
                                        w.dispose();
                                    }
                                }
                            } catch (Exception ignore) {}
                        } finally {
                            AbsenceDialog.this.dispose();
                        }
                    });
                    cancel(); // the timeout runs once
                    return;
                }
                try {
                    SwingUtilities.invokeLater(() -> AbsenceDialog.this.updateTime(now));
                } catch (Exception ignore) {
                }
            }
        }, 500, 500);

        initBaseUI();
        SwingUtilities.invokeLater(() -> updateTime(System.currentTimeMillis()));
    }

    /**
     * Runs on the event thread: updates the clock, keeps the dialog on the pointer's screen, and
     * raises the top-most window of the group.
     */
    private void updateTime(long now) {
        // Counted from start, not opened, so the clock includes time before the dialog appeared.
        long seconds = (now - start) / 1000;
        float fontsize = 25f;
        String clock = DurationFormat.formatClock(seconds);

        // With no hours the "00:" prefix is cut and the text drawn larger; a clock such as
        // 00:02:05 becomes 02:05 at size 30 instead of 25.
        if (clock.startsWith("00:")) {
            clock = clock.substring(3);
            fontsize = 30f;
        }

        timeLabel.setText(clock);
        timeLabel.setFont(UiScale.defaultFont.deriveFont(scale(fontsize)));
        this.timeLabel.repaint();

        try {
            PointerInfo pi = MouseInfo.getPointerInfo();
            // With no pointer information the default screen stands in for the pointer's screen.
            GraphicsDevice gd = (pi == null) ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : pi.getDevice();
            GraphicsConfiguration c = getGraphicsConfiguration();

            // must check if current location is out of screen after screens (or displays) changes
            if ((c == null) || (c.getDevice() == null) || !c.getDevice().equals(gd) || (getX() <= 0) || (getY() <= 0)) {
                // Centres each window on that screen's bounds: for bounds starting at x 1920 with
                // width 1920 and a window 505 wide, x = 1920 + (1920 - 505) / 2 = 2627.
                Rectangle db = gd.getDefaultConfiguration().getBounds();
                parent.setLocation((int) (db.getX() + (db.getWidth() - parent.getWidth()) / 2.0), (int) (db.getY() + (db.getHeight() - parent.getHeight()) / 2.0));
                setLocation((int) (db.getX() + (db.getWidth() - getWidth()) / 2.0), (int) (db.getY() + (db.getHeight() - getHeight()) / 2.0));
                Window[] windows = getOwnedWindows();

                if (windows != null) {
                    for (Window w : windows) {
                        w.setLocation((int) (db.getX() + (db.getWidth() - w.getWidth()) / 2.0), (int) (db.getY() + (db.getHeight() - w.getHeight()) / 2.0));
                    }
                }
            }
        } catch (Exception e) {
            // If reading devices or bounds throws, everything is centred with
            // setLocationRelativeTo(null), which Swing centres on the screen.
            parent.setLocationRelativeTo(null);
            setLocationRelativeTo(null);
            Window[] windows = getOwnedWindows();

            if (windows != null) {
                for (Window w : windows) {
                    w.setLocationRelativeTo(null);
                }
            }
        }

        // An owned window such as an error message is raised in place of the dialog, so it stays
        // above its owner instead of being hidden behind it.
        boolean brought = false;
        Window[] windows = getOwnedWindows();

        if ((windows != null) && (windows.length > 0)) {
            PlatformManager.getInstance().toFront(windows[0]);
            brought = true;
        }

        if (!brought) {
            PlatformManager.getInstance().toFront(this);
        }
    }

    @Override
    protected void initUI(int w, int h) {
        IconView icon_view = new IconView(new IconResource("/clock72@2x.png"));
        icon_view.setBounds(scale(5), scale(25), scale(100), scale(72));
        add(icon_view);
        JTextPane text = new JTextPane();
        text.setText(TextUtils.getMessage("absence.dialog.message"));
        text.setOpaque(false);
        text.setEditable(false);
        text.setFocusable(false);
        text.setDragEnabled(false);
        text.setBackground(UIManager.getColor("Label.background"));
        text.setBorder(UIManager.getBorder("Label.border"));
        text.setFont(UiScale.defaultFont);

        // Replaces the character attributes of the whole text with size, family and zero line
        // spacing; the final true drops any earlier attributes.
        StyledDocument doc = (StyledDocument) text.getDocument();
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_LEFT);
        StyleConstants.setFontSize(attrs, scale(16));
        StyleConstants.setFontFamily(attrs, UiScale.defaultFont.getFamily());
        StyleConstants.setLineSpacing(attrs, 0.0f);
        doc.setCharacterAttributes(0, doc.getLength(), attrs, true);
        // Registered so dragging over the read-only text moves the dialog, as it would over empty
        // parts of the window.
        registerDragger(text);

        text.setBounds(scale(100), scale(32), w - scale(110), scale(90));
        add(text);

        this.timeLabel.setBounds(w - scale(220), scale(51), scale(200), scale(50));

        add(this.timeLabel);
        JLabel lb = new JLabel(TextUtils.getMessage("absence.dialog.since") + " " + new SimpleDateFormat("E HH:mm:ss", Locale.getDefault()).format(new Date(start)), SwingConstants.RIGHT);
        lb.setFont(UiScale.defaultFont.deriveFont(scale(14f)));
        lb.setBounds(w - scale(220), scale(73), scale(200), scale(50));
        add(lb);
        JTextPane hints = new JTextPane();
        hints.setText(TextUtils.getMessage("absence.dialog.message.hints"));
        hints.setOpaque(false);
        hints.setEditable(false);
        hints.setFocusable(false);
        hints.setDragEnabled(false);
        hints.setBackground(UIManager.getColor("Label.background"));
        hints.setBorder(UIManager.getBorder("Label.border"));
        hints.setFont(UiScale.defaultFont);

        doc = (StyledDocument) hints.getDocument();
        attrs = new SimpleAttributeSet();
        StyleConstants.setFontSize(attrs, scale(14));
        StyleConstants.setFontFamily(attrs, UiScale.defaultFont.getFamily());
        StyleConstants.setLineSpacing(attrs, 0.0f);
        doc.setCharacterAttributes(0, doc.getLength(), attrs, true);
        registerDragger(hints);

        hints.setBounds(scale(24), scale(112), w - scale(48), scale(40));
        add(hints);
        String prompt = TextUtils.getMessage("absence.history.select");
        // A LinkedHashSet keeps the prompt first, keeps history order and drops duplicate notes.
        Set<String> hist = new LinkedHashSet<>();
        hist.add(prompt);

        // Reads history0 up to history9 and stops at the first missing or blank key, so at most
        // ten notes are offered.
        for (int i = 0; i < 10; i++) {
            String value = history.getProperty("history" + i);
            if (!TextUtils.hasText(value)) break;
            hist.add(value);
        }

        StyledComboBox historyCombo = new StyledComboBox(hist.toArray());
        historyCombo.setFont(UiScale.defaultFont.deriveFont(scale(13f)));
        historyCombo.setBounds(scale(24), scale(148), w - scale(47), scale(30));
        add(historyCombo);
        LimitedTextArea ta = new LimitedTextArea(null, 150);
        ta.setBounds(scale(20), scale(180), w - scale(40), scale(78));
        ta.getTextArea().setFont(UiScale.defaultFont.deriveFont(scale(14f)));
        add(ta);
        UiScale.createPlaceholderLabel(ta.getTextArea(), TextUtils.getMessage("absence.message"));
        historyCombo.addItemListener(e -> {
            // Compared by reference: the prompt entry is the very same String object, so only real
            // history entries are copied into the note field.
            if (e.getItem() != prompt) {
                ta.getTextArea().setText(e.getItem().toString());
                SwingUtilities.invokeLater(() -> ta.requestFocusInWindow());
            }
        });
        String msg = TextUtils.getMessage("absence.dialog.message.tip");
        // Resource URL of the bundled image with its file name cut off, leaving the folder URL
        // that each emoji file name is appended to.
        String r = AbsenceDialog.class.getResource("/emojione/2615.png").toString().replace("2615.png", "");
        // Each <emoji ...>name</emoji> in the message becomes an HTML img tag of scaled 13 by 13
        // pixels whose source is the folder URL plus name.png; the JLabel renders it because the
        // message text is HTML.
        msg = msg.replaceAll("<emoji\\b[^>]*>(.*?)</emoji>", "<img height=\"" + scale(13) + "\" width=\"" + scale(13) + "\" src=\"" + r + "$1.png\"/>");
        JLabel lb2 = new JLabel(msg);
        lb2.setFont(UiScale.defaultFont.deriveFont(scale(13f)));
        lb2.setBounds(scale(24), scale(242), w - scale(48), scale(70));
        add(lb2);
        JPanel buttons = new JPanel(null);
        buttons.setOpaque(false);
        int y = scale(15);
        int x = scale(20);
        // Denser buttons when there are more than ten reasons: height 46 and font 16 instead of 56
        // and 17.
        int buttonHeight = scale(itemMap.size() > 10 ? 46 : 56);
        float fontsize = UiScale.scale(itemMap.size() > 10 ? 16f : 17f);
        SecondaryButton last = null;

        // Buttons fill two columns in item order, at x 20 and at 20 + 228 + 4 = 252 (scaled); y
        // moves down by the button height plus 3 after every second button.
        for (String key : itemMap.keySet()) {
            AbsenceItem item = itemMap.get(key);
            SecondaryButton btn = new SecondaryButton(new AbstractAction(item.getLabel()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    boolean acceptAbsence = false;

                    // A required reason is refused with an error while the note is blank or
                    // whitespace, and focus returns to the note.
                    if (item.getRequired() && TextUtils.isBlank(ta.getValue())) {
                        MessageDialog.showError(AbsenceDialog.this, TextUtils.getMessage("absence.dialog.required.title"), TextUtils.getMessage("absence.dialog.required.message", item.getLabel()));
                        ta.getTextArea().requestFocusInWindow();
                        return;
                    }

                    // Outside dev mode, when the focus service is off or has no focuses, the
                    // choice is passed to select at once with a null sub-focus.
                    if (!AppConfig.devMode && (!ServiceManager.getInstance().isFocus() || !FocusService.getInstance().hasFocuses())) {
                        String message = ta.getValue();
                        acceptAbsence = AbsenceDialog.this.select(message, key, item.getLabel(), null);

                        // Only an accepted choice clears canceled and closes the dialog; a refused
                        // one leaves it open for another try.
                        if (acceptAbsence) {
                            AbsenceDialog.this.canceled = false;
                            AbsenceDialog.this.dispose();
                            saveHistory(message);
                        }
                        return;
                    }

                    // Otherwise all current content is hidden and a FocusSelectPanel is inserted
                    // at index 0, so the chosen sub-focus goes to select with this reason and
                    // note.
                    for (Component c : AbsenceDialog.this.getContentPane().getComponents()) c.setVisible(false);

                    AbsenceDialog.this.add(new FocusSelectPanel(AbsenceDialog.this, f -> {
                        String message = ta.getValue();
                        boolean accept = AbsenceDialog.this.select(message, key, item.getLabel(), f);

                        if (accept) {
                            AbsenceDialog.this.canceled = false;
                            AbsenceDialog.this.dispose();
                            saveHistory(message);
                        } else {
                            // Undoes the swap: the panel inserted at index 0 is removed and the
                            // hidden controls are shown again, so the user can pick another
                            // reason.
                            AbsenceDialog.this.remove(getContentPane().getComponent(0));
                            for (Component c : AbsenceDialog.this.getContentPane().getComponents()) c.setVisible(true);
                            AbsenceDialog.this.revalidate();
                            AbsenceDialog.this.repaint();
                            // An extra repaint on the next event cycle, after revalidate has laid
                            // out the restored controls.
                            SwingUtilities.invokeLater(() -> AbsenceDialog.this.repaint());
                        }
                    }), 0);

                    AbsenceDialog.this.revalidate();
                    AbsenceDialog.this.repaint();
                    SwingUtilities.invokeLater(() -> AbsenceDialog.this.repaint());
                    return;
                }

                // Saves the accepted note as history0 and writes the previous entries after it;
                // blank notes are not saved.
                private void saveHistory(String message) {
                    if (TextUtils.hasText(message)) {
                        Thread thread = new Thread(null, () -> {
                            try {
                                history.clear();
                                history.put("history0", message);
                                // The note is removed from the set so it is not written twice.
                                hist.remove(message);
                                int i0 = 0;

                                // The first set entry is always the combo prompt, skipped via i0
                                // == 0. Then entries go to history1 up to history9, and i0
                                // reaching 11 stops the loop. Example: set [prompt, A, B] with
                                // note B gives history0 = B, history1 = A.
                                for (String value : hist) {
                                    if (i0 == 0) {
                                        i0++;
                                        continue;
                                    }

                                    i0++;
                                    if (i0 == 11) break;
                                    history.put("history" + (i0 - 1), value);
                                }

                                File settings_dir = new File(DataDirectory.getPath(), ".absenceDialog");
                                settings_dir.mkdirs();
                                File hist_file = new File(settings_dir, ".history");

                                try (FileOutputStream out = new FileOutputStream(hist_file)) {
                                    history.store(out, null);
                                }
                            } catch (Exception ex) {
                                java.util.logging.Logger.getLogger(AbsenceDialog.class.getName()).log(Level.SEVERE, "Error while saving absence message history.", ex);
                            }
                        }, "AbsenseDialog Save History Background Thread", 64L * 1024L);
                        // A non-daemon thread, so the JVM waits for the file write to finish
                        // before exiting; the write stays off the event thread.
                        thread.setDaemon(false);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        thread.start();
                    }
                }
            });
            btn.setFont(UiScale.defaultFont.deriveFont(fontsize));
            btn.setBounds(x, y, scale(228), buttonHeight);
            buttons.add(btn);

            if (x == scale(20)) x += btn.getWidth() + scale(4);
            else {
                y += btn.getHeight() + scale(3);
                x = scale(20);
            }
            last = btn;
        }

        // Centres an odd last button across both columns at x = 228 / 2 + 22 = 136 (scaled), and
        // moves y past the final, half-filled row.
        if (last == null) return;
        else if ((buttons.getComponentCount() % 2) != 0) {
            y += last.getHeight() + scale(3);
            last.setLocation((last.getWidth() / 2) + scale(20) + scale(2), last.getY());
        }

        // The window height grows with the button rows: y is the total height of the button panel.
        setSize(w, y + scale(360));
        setLocationRelativeTo(getParent());
        // The button panel starts 58 (scaled) below the tip label, and the "nothing" button is
        // placed right under it.
        buttons.setBounds(scale(2), lb2.getY() + scale(58), w - scale(4), y);
        add(buttons);
        // Closing through this button leaves canceled true, so dispose reports cancel.
        PrimaryButton invisible_cancel = new PrimaryButton(new AbstractAction(TextUtils.getMessage("absence.nothing")) {
            @Override
            public void actionPerformed(ActionEvent evt) {
                AbsenceDialog.this.dispose();
                return;
            }
        });
        invisible_cancel.setBounds(scale(100), buttons.getY() + y, scale(305), scale(56));
        invisible_cancel.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(18f)));
        // Focus is asked for now and again when the window opens, so this button rather than a
        // reason button holds the initial focus.
        SwingUtilities.invokeLater(() -> {
            invisible_cancel.requestFocusInWindow();
            invisible_cancel.requestFocus();
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {

                invisible_cancel.requestFocusInWindow();
            }
        });
        add(invisible_cancel);
        removeCancel();
    }

    /**
     * Builds the reasons in display order: the six built-in keys first, then custom entries in the
     * iteration order of options.
     */
    private Map<String, AbsenceItem> buildItems(Map<String, String> options) {
        Map<String, AbsenceItem> items = new LinkedHashMap<>();

        // With no options, all six built-in reasons are shown and none requires a note.
        if ((options == null) || options.isEmpty()) {
            items.put("$calvelia.activities.meeting", new AbsenceItem(TextUtils.getMessage("absence.meeting"), false));
            items.put("$calvelia.activities.training", new AbsenceItem(TextUtils.getMessage("absence.training"), false));
            items.put("$calvelia.activities.support", new AbsenceItem(TextUtils.getMessage("absence.support"), false));
            items.put("$calvelia.activities.customer-service", new AbsenceItem(TextUtils.getMessage("absence.customer-service"), false));
            items.put("$calvelia.activities.internal-service", new AbsenceItem(TextUtils.getMessage("absence.internal-service"), false));
            items.put("$calvelia.activities.external-service", new AbsenceItem(TextUtils.getMessage("absence.external-service"), false));
        } else {
            // A built-in reason is dropped only for the value DISABLED, and needs a note only for
            // REQUIRED; a missing key keeps it shown and optional.
            if (!"DISABLED".equals(options.get("$calvelia.activities.meeting")))
                items.put("$calvelia.activities.meeting", new AbsenceItem(TextUtils.getMessage("absence.meeting"), "REQUIRED".equals(options.get("$calvelia.activities.meeting"))));

            if (!"DISABLED".equals(options.get("$calvelia.activities.training")))
                items.put("$calvelia.activities.training", new AbsenceItem(TextUtils.getMessage("absence.training"), "REQUIRED".equals(options.get("$calvelia.activities.training"))));

            if (!"DISABLED".equals(options.get("$calvelia.activities.support")))
                items.put("$calvelia.activities.support", new AbsenceItem(TextUtils.getMessage("absence.support"), "REQUIRED".equals(options.get("$calvelia.activities.support"))));

            if (!"DISABLED".equals(options.get("$calvelia.activities.customer-service")))
                items.put("$calvelia.activities.customer-service", new AbsenceItem(TextUtils.getMessage("absence.customer-service"), "REQUIRED".equals(options.get("$calvelia.activities.customer-service"))));

            if (!"DISABLED".equals(options.get("$calvelia.activities.internal-service")))
                items.put("$calvelia.activities.internal-service", new AbsenceItem(TextUtils.getMessage("absence.internal-service"), "REQUIRED".equals(options.get("$calvelia.activities.internal-service"))));

            if (!"DISABLED".equals(options.get("$calvelia.activities.external-service")))
                items.put("$calvelia.activities.external-service", new AbsenceItem(TextUtils.getMessage("absence.external-service"), "REQUIRED".equals(options.get("$calvelia.activities.external-service"))));

            // Any key outside the built-in prefix is a custom reason whose value is label|flag:
            // "Lunch|REQUIRED" gives a required Lunch button, plain "Lunch" an optional one.
            for (Map.Entry<String, String> e : options.entrySet()) {
                if (!e.getKey().startsWith("$calvelia.activities.")) {
                    String[] data = e.getValue().split("\\|");
                    items.put(e.getKey(), new AbsenceItem(data[0], (data.length > 1) && "REQUIRED".equals(data[1])));
                }
            }
        }

        return items;
    }

    @Override
    public void setVisible(boolean b) {
        // Showing is skipped when there are no reasons. Otherwise a toFront is queued before
        // super.setVisible, which blocks for a modal dialog, so it runs while the dialog is open.
        if (b) {
            if (!this.canAppears) return;
            SwingUtilities.invokeLater(() -> {
                PlatformManager.getInstance().toFront(this);
            });
        }

        super.setVisible(b);
    }

    @Override
    public void dispose() {
        // Runs on every close path: the timeout, an accepted selection and the cancel button all
        // end here.
        super.dispose();

        // Cancelled and purged so no further ticks run after closing; the timer is null when the
        // dialog had no reasons.
        if (timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }

        // The flag is cleared before calling cancel, so a second dispose does not report the
        // cancel again.
        if (canceled) {
            canceled = false;
            cancel();
        }
    }

    /**
     * Gets the note, reason key, button label and the sub-focus, which is null when no focus panel
     * was used; returning true accepts and closes the dialog, false keeps it open.
     */
    protected abstract boolean select(String msg, String key, String annotation, SubFocus subFocus);

    protected abstract void cancel();

    protected abstract void timeout();

    /**
     * Stand-alone run: disables training, requires a note for meeting, adds one custom reason, and
     * uses a lock time of 300 seconds.
     */
    public static void main(String[] args) throws Exception {
        AppConfig.load();
        FocusService.getInstance().startService();

        DebugLog.setDebugEnabled(true);
        DebugLog.setTraceEnabled(true);

        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                UiScale.createFonts();
            } catch (Exception ignore) {
            }
        });

        Map<String, String> map = new LinkedHashMap<>();
        map.put("$calvelia.activities.training", "DISABLED");
        map.put("$calvelia.activities.meeting", "REQUIRED");
        map.put("$calvelia.custom-absence-192873918273", "Banheiro");
        // The anonymous subclass accepts every choice, traces the timeout and cancel, and stops
        // the focus service when the dialog closes.
        UiUtil.showDialogAndRun((JDialog dummy) -> {
            new AbsenceDialog(ActivityService.getInstance(), dummy, System.currentTimeMillis(), 300, map) {
                AbsenceDialog ref = this;

                @Override
                protected boolean select(String desc, String key, String label, SubFocus f) {
                    System.out.println(desc + " ,key:" + key + ", subFocus:" + f);
                    return true;
                }

                @Override
                protected void timeout() {
                    DebugLog.trace(() -> "AbsenceDialog.timeout()");
                }

                @Override
                protected void cancel() {
                    DebugLog.trace(() -> "AbsenceDialog.cancel()");
                }

                @Override
                public void dispose() {
                    super.dispose();

                    try {
                        FocusService.getInstance().stopService();
                    } catch (Exception ex) {
                        Logger.getLogger(AbsenceDialog.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }.setVisible(true);
        });
    }

    /**
     * Immutable label and required flag for one reason button, compared by value.
     */
    private static final class AbsenceItem {
        private final String label;
        private final boolean required;

        public AbsenceItem(String label, boolean required) {
            super();
            this.label = label;
            this.required = required;
        }

        public String getLabel() {
            return this.label;
        }

        public boolean getRequired() {
            return this.required;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof AbsenceDialog.AbsenceItem)) return false;
            final AbsenceDialog.AbsenceItem other = (AbsenceDialog.AbsenceItem) o;
            if (this.getRequired() != other.getRequired()) return false;
            final Object thisLabel = this.getLabel();
            final Object otherLabel = other.getLabel();
            if (thisLabel == null ? otherLabel != null : !thisLabel.equals(otherLabel)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the flag and the label: required true with a null label gives (1 * 59 + 79)
            // * 59 + 43 = 8185.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.getRequired() ? 79 : 97);
            final Object label = this.getLabel();
            result = result * PRIME + (label == null ? 43 : label.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "AbsenceDialog.AbsenceItem(description=" + this.getLabel() + ", required=" + this.getRequired() + ")";
        }
    }
}
