/*
 * Shows a spinner on the left and a message on the right. A Swing timer repaints the spinner every
 * 16 ms from when initUI runs until dispose, and each repaint turns the spinner 5 degrees. All
 * constructors chain to the four-argument form, which has an optional parent and a localized
 * default title. The message is centred vertically by measuring its wrapped height with an HTML
 * label view set to the text pane's width.
 */
package com.calvelia.activities.desktop.ui;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * Dialog showing a spinner and a message while waiting
 */
public class WaitingDialog extends BaseDialog {

	private final Spinner spinner = new Spinner();
	/**
	 * javax.swing.Timer fires on the event dispatch thread. At 16 ms per tick this gives about 60
	 * frames, or roughly 300 degrees, per second.
	 */
	private final Timer timer = new Timer(16, new ActionListener() {
		private WaitingDialog dialog = WaitingDialog.this;

		@Override
		public final void actionPerformed(ActionEvent ev) {
			dialog.spinner.repaint();
		}
	});

	private String messageStr;

	public WaitingDialog(String message) {
		this(TextUtils.getMessage("base.waiting.title"), message);
	}

	public WaitingDialog(String title, String message) {
		this(null, title, message);
	}

	public WaitingDialog(JDialog parent, String message) {
		this(parent, TextUtils.getMessage("base.waiting.title"), message);
	}

	public WaitingDialog(JDialog parent, String title, String message) {
		super(parent, title, 350, 120);
		// Set before initBaseUI, because initUI reads it.
		this.messageStr = message;
		initBaseUI();
	}

	@Override
	protected void initUI(final int width, final int height) {
		// Centres the 40-unit spinner vertically: (height minus scale(40)) divided by two.
		this.spinner.setBounds(scale(15), (height - scale(40)) / 2, scale(40), scale(40));
		this.add(this.spinner);

		JTextPane message = new JTextPane();
		message.setText(this.messageStr);
		message.setOpaque(false);
		message.setEditable(false);
		message.setFocusable(false);
		message.setDragEnabled(false);
		message.setBackground(UIManager.getColor("Label.background"));
		message.setBorder(UIManager.getBorder("Label.border"));
		message.setFont(UiToolkit.regularFont);
		StyledDocument doc = message.getStyledDocument();
		SimpleAttributeSet center = new SimpleAttributeSet();
		StyleConstants.setAlignment(center, StyleConstants.ALIGN_LEFT);
		StyleConstants.setFontSize(center, scale(16));
		StyleConstants.setLineSpacing(center, 0);
		// Applies the font size and spacing to the text already present, so setText must come
		// first. The false argument merges with existing attributes instead of replacing them.
		doc.setParagraphAttributes(0, doc.getLength(), center, false);
		this.registerDragger(message);

		JLabel label = new JLabel();
		label.setFont(UiToolkit.regularFont.deriveFont(scale(16.0f)));
		// The html prefix makes the label build an HTML view that can wrap text at a set width.
		label.setText("<html>" + message.getText() + "</html>");
		// The html client property holds that view only when the text starts with the html tag.
		View v = (View) label.getClientProperty("html");
		// Fixing the width to the pane's width makes the preferred vertical span equal the wrapped
		// text height.
		v.setSize(width - scale(85), 0);
		float labelHeight = v.getPreferredSpan(View.Y_AXIS);
		// With scale(n) returning n, a height of 120 and a measured height of 40 give a top of
		// (120 − 20 − 40) / 2 = 30.
		message.setBounds(scale(70), (height - scale(20) - (int) Math.ceil(labelHeight)) / 2, width - scale(85),
			height - scale(40));
		this.add(message);

		this.timer.start();
	}

	@Override
	public void dispose() {
		// Stopped first, so no further repaints are scheduled against a window being torn down.
		this.timer.stop();
		super.dispose();
	}
}
