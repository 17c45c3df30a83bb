/*
 * Shows an icon, a title and one button per entry of the given map, stacked in a vertical scroll
 * area. Each button is labelled with its entry's value text. Clicking a button passes that label
 * as the account name and the entry's key text as the id to the abstract select, then disposes the
 * dialog. Subclasses decide what selecting an account does.
 */
package com.calvelia.activities.desktop.ui;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public abstract class SelectAccountDialog extends BaseDialog {

	private final Map accountMap;

	public SelectAccountDialog(JDialog parent,Map accountMap) {
		super(parent, TextUtils.getMessage("selectAccount.title"), 300, 450);
		// Stored before initBaseUI is called, because initUI iterates this field.
		this.accountMap = accountMap;
		initBaseUI();
	}

	@Override
	protected void initUI(final int width, final int height) {

		IconComponent iconView = new IconComponent(new IconResource("/switch72@2x.png"));
		iconView.setBounds(0, scale(25), scale(300), scale(72));
		add(iconView);

		JLabel titleText = new JLabel(TextUtils.getMessage("selectAccount.title"), JLabel.CENTER);
		titleText.setFont(UiToolkit.regularFont.deriveFont(scale(18.0f)));
		titleText.setBounds(0, scale(90), scale(300), scale(50));
		add(titleText);

		JPanel accountRootPanel = new JPanel(null);
		accountRootPanel.setOpaque(false);
		JScrollPane scrollPane = new JScrollPane(accountRootPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setOpaque(false);
		scrollPane.getVerticalScrollBar().setUI(new ThinScrollBarUi());
		// Only the width matters for a vertical bar; the maximal height lets the layout decide the
		// length.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(scale(10), Integer.MAX_VALUE));
		// Multiplies the scroll bar's default unit increment by the same scale as the rest of the
		// layout.
		scrollPane.getVerticalScrollBar().setUnitIncrement(scale(scrollPane.getVerticalScrollBar().getUnitIncrement()));
		int x = scale(35);
		int y = scale(10);
		// Buttons follow the map's key iteration order. With scale(n) returning n, three accounts
		// put buttons at y 10, 80 and 150 and leave y at 220.
		for (Object key : accountMap.keySet()) {
			// A null value makes this toString throw a NullPointerException.
			String name = accountMap.get(key).toString();
			Button accountButton = new Button(new AbstractAction(name) {
				@Override
				public void actionPerformed(ActionEvent ev) {
					select(name,key.toString());
					dispose();
				}
			});
			accountButton.setBounds(x, y, scale(230), scale(60));
			accountRootPanel.add(accountButton);
			// getHeight returns the height just given to setBounds, so each step is scale(60) plus
			// scale(10).
			y += accountButton.getHeight() + scale(10);
		}
		// The final y becomes the content height, so the vertical bar appears only when the
		// buttons are taller than the scale(260) viewport.
		accountRootPanel.setPreferredSize(new Dimension(width, y));
		scrollPane.setBounds(scale(2), scale(140), width - scale(4), scale(260));
		add(scrollPane);
	}

	public abstract void select(String accountName,String accountId);
}
