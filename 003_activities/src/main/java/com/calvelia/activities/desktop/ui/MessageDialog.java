/*
 * Modal dialog showing an optional icon, a message with light inline markup, optional input
 * components and a row of buttons built from an ordered option map. initUI creates the buttons,
 * styles the message, widens or heightens the dialog to fit them, stacks any fields under the
 * message and places the buttons right to left along the bottom. A button press runs the optional
 * Validator and, if it passes, records the option key and disposes the dialog. The static helpers
 * build the option map, open the dialog, block until it closes and return the recorded option.
 */
package com.calvelia.activities.desktop.ui;

import com.calvelia.activities.platform2.TextUtils;
import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.desktop.toolkit.UiToolkit;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class MessageDialog 
	extends BaseDialog{
	
	//====================================================================

	public static final int 
			OPTION_CANCEL	= 0,
			OPTION_YES		= 1,
			OPTION_NO		= 2,
			OPTION_OK		= 3;
	
	//====================================================================

	public interface Validator{
		
		/**
		 * Receives the key of the pressed button; returning false or throwing keeps the dialog
		 * open and leaves the selected option unchanged, and the exception is swallowed.
		 */
		boolean validate(int option)
				throws Exception;
	}
	
	//====================================================================
	
	private final IconResource icon;
	/**
	 * Reset in initUI to the document's current text before each markup pass, so each pass matches
	 * against the result of the previous one.
	 */
	private String messageStr;
	/**
	 * Extra input components stacked below the message; null or empty means none, otherwise the
	 * first one gets the initial focus request.
	 */
	private final JComponent[] fields;
	/**
	 * Integer option keys mapped to button labels; insertion order sets the button order, and the
	 * first entry becomes the default ActionButton.
	 */
	private final LinkedHashMap options;
	private final Validator validator;
	
	/**
	 * Stays OPTION_CANCEL unless a button's action passes validation, so closing the dialog any
	 * other way reports cancel.
	 */
	private int selectedOption = OPTION_CANCEL;
	
	//====================================================================
	
	public MessageDialog(JDialog parent, String title, IconResource icon, String message, boolean cancel, LinkedHashMap options) {
		this(parent, title, icon, message, cancel, (JComponent[])null, options, null);
	}
	
	public MessageDialog(JDialog parent, String title, IconResource icon, String message, boolean cancel, Field field, LinkedHashMap options, Validator validator) {
		this(parent, title, icon, message, cancel, field == null ? null : new Field[]{field}, options, validator);
	}
	
	public MessageDialog(JDialog parent, String title, IconResource icon, String message, boolean cancel, JComponent[] fields, LinkedHashMap options, Validator validator) {
		super(
				parent, title,
				460, 120);
		// Modal, so the helpers' setVisible(true) blocks until dispose, after which
		// getSelectedOption can be read.
		setModal(true);
		
		this.messageStr = message;
		this.icon = icon;
		this.fields = fields;
		this.options = options;
		this.validator = validator;
		
		initBaseUI();
		
		if (!cancel) removeCancel();
	}
	
	//====================================================================

	@Override
	protected void initUI(int width, int height) {
		// Info icon
		if (icon != null) {
			IconComponent icoInfo = new IconComponent(icon);
			icoInfo.setBounds(scale(15), scale(25), scale(70), scale(70));
			add(icoInfo);
		}
		
		// Buttons
		JButton defaultButton = null;
		final List buttons = new ArrayList();
		Iterator itr =  options.keySet().iterator();
		while (itr.hasNext()) {
			final Integer key = (Integer)itr.next();
			String text = (String)options.get(key);
			AbstractAction action = new AbstractAction(text){
				@Override
				public void actionPerformed(ActionEvent e) {
					if (validator != null) try{
						if (!validator.validate(key))
							return;
					}catch(Exception ex){
						return;
					}
					
					selectedOption = key;
					dispose();
				}};
			
			JButton button = null;
			// Only the first option gets an ActionButton and becomes the default; the rest are
			// plain Buttons.
			if (defaultButton == null) {
				button = new ActionButton(action);
				defaultButton = button;
			}else
				button = new Button(action);
			
			// Each button takes its preferred size, raised to at least 100 wide and 36 tall in
			// scaled pixels.
			button.setSize(button.getPreferredSize());
			
			if (button.getWidth() < scale(100))
				button.setSize(scale(100), button.getHeight());
			
			if (button.getHeight() < scale(36))
				button.setSize(button.getWidth(), scale(36));
			
			buttons.add(button);
		}
		
		// Message text
		JTextPane txtMessage = new JTextPane();
		txtMessage.setText(messageStr);
		txtMessage.setOpaque(false);
		txtMessage.setEditable(false);
		txtMessage.setFocusable(false);
		txtMessage.setDragEnabled(false);
		txtMessage.setBackground(UIManager.getColor("Label.background"));
		txtMessage.setBorder(UIManager.getBorder("Label.border"));
		txtMessage.setFont(UiToolkit.regularFont);
		
		StyledDocument doc = txtMessage.getStyledDocument();
		
		// Msg style
		SimpleAttributeSet msgStyle = new SimpleAttributeSet();
		StyleConstants.setAlignment(msgStyle, StyleConstants.ALIGN_LEFT);
		StyleConstants.setFontSize(msgStyle, scale(14));
		StyleConstants.setFontFamily(msgStyle, UiToolkit.regularFont.getFamily());
		StyleConstants.setLineSpacing(msgStyle, 0f);
		// Replaces every character attribute with the base 14-point style before any markup is
		// converted.
		doc.setCharacterAttributes(0, doc.getLength(), msgStyle, true);
		
		// Label style
		SimpleAttributeSet lblStyle = new SimpleAttributeSet(msgStyle);
		StyleConstants.setFontFamily(lblStyle, UiToolkit.regularFont.getFamily());
		StyleConstants.setFontSize(lblStyle, scale(13));
		StyleConstants.setBold(lblStyle, false);
		
		// removed counts characters already stripped in this pass, mapping match offsets in the
		// snapshot to positions in the edited document. Example: in "a <l>x</l> b" (12 chars) the
		// match at 2 of length 8 becomes "x", the document shrinks to 5 chars and removed becomes
		// 7, so a later match at s is edited at s-7.
		int removed = 0;
		try{
			messageStr = doc.getText(0, doc.getLength());
		}catch(BadLocationException e){e.printStackTrace();}

		// Tags may carry attributes, as in <l a=1>; content is matched non-greedily and . does not
		// match line breaks, so a pair spanning lines stays as plain text.
		Matcher matcher = Pattern.compile("<l\\b[^>]*>(.*?)</l>").matcher(messageStr);
		while (matcher.find()) {
			try {
				doc.remove(matcher.start()-removed, matcher.end()-matcher.start());
				doc.insertString(matcher.start()-removed, matcher.group(1), lblStyle);
				removed = messageStr.length() - doc.getLength();
			} catch (BadLocationException e) {e.printStackTrace();}
		}
		
		// Small style
		SimpleAttributeSet smlStyle = new SimpleAttributeSet(lblStyle);
		StyleConstants.setFontFamily(smlStyle, UiToolkit.regularFont.getFamily());
		StyleConstants.setFontSize(smlStyle, scale(11));
		
		removed = 0;
		try{
			messageStr = doc.getText(0, doc.getLength());
		}catch(BadLocationException e){e.printStackTrace();}

		matcher = Pattern.compile("<s\\b[^>]*>(.*?)</s>").matcher(messageStr);
		while (matcher.find()) {
			try {
				doc.remove(matcher.start()-removed, matcher.end()-matcher.start());
				doc.insertString(matcher.start()-removed, matcher.group(1), smlStyle);
				removed = messageStr.length() - doc.getLength();
			} catch (BadLocationException e) {e.printStackTrace();}
		}
		
		// Bold style
		SimpleAttributeSet boldStyle = new SimpleAttributeSet();
		StyleConstants.setFontFamily(boldStyle, UiToolkit.boldFont.getFamily());
		StyleConstants.setBold(boldStyle, true);
		
		removed = 0;
		try{
			messageStr = doc.getText(0, doc.getLength());
		}catch(BadLocationException e){e.printStackTrace();}

		// Bold runs last and copies the font size of the character where its tag starts, so bold
		// text keeps the 14, 13 or 11 size set by the earlier passes.
		matcher = Pattern.compile("<b\\b[^>]*>(.*?)</b>").matcher(messageStr);
		while (matcher.find()) {
			try {
				Element attr = doc.getCharacterElement(matcher.start()-removed);
				StyleConstants.setFontSize(boldStyle, (Integer)attr.getAttributes().getAttribute(StyleConstants.FontSize));
				doc.remove(matcher.start()-removed, matcher.end()-matcher.start());
				doc.insertString(matcher.start()-removed, matcher.group(1), boldStyle);
				removed = messageStr.length() - doc.getLength();
			} catch (BadLocationException e) {e.printStackTrace();}
		}
		
		registerDragger(txtMessage);
		
		// Dims
		int w = width,
	  		h = height;
		boolean changed = false;
		
		// Check buttons width
		int bw = 0;
		// Each button counts its width plus a 7-pixel gap; if the total exceeds the width minus
		// 100, the dialog widens. Example at scale 1 with w 460: four 100-wide buttons total 428,
		// above 360, so w becomes 528.
		for (int i = 0; i < buttons.size(); i++)
			bw += ((JButton)buttons.get(i)).getWidth() + 7;
		
		if (bw > w - scale(100)) {
			w = bw + scale(100);
			changed = true;
		}
		
		// Check message height
		txtMessage.setSize(w - scale(120), txtMessage.getPreferredSize().height);
		int mh = txtMessage.getPreferredScrollableViewportSize().height;
		
		if (mh > h - scale(80)) {
			h = mh + scale(80);
			changed = true;
		}
		
		// Check resize
		if (changed){
			setSize(w, h);
		}
		
		// Fields
		if (fields != null) {
			int fw = w -scale(20);
			
			// With at least one field, a dialog of 140 or less becomes 150 and a taller one gains
			// 10. Each field is placed 60 above the running bottom, at least 78 tall, and the
			// bottom grows by its height minus 15. Example: h 120 becomes 150, the first 78-high
			// field sits at y 90 and h becomes 213.
			if (fields.length > 0) {
				if (h > scale(140))
					h += scale(10);
				else
					h = scale(150);
			}
			
			for(int i = 0; i < fields.length; i++) {
				JComponent field = fields[i];
				
				field.setBounds(scale(10), h-scale(60), fw, field.getHeight()< scale(78) ? scale(78) : field.getHeight());
				h += field.getHeight() - scale(15);
				
				add(field);
			}
		}
		
		// Buttons
		int x = w - scale(7);
		// Walks from the last option leftwards, starting 7 pixels in from the right with 7-pixel
		// gaps, each button's bottom 7 pixels above h, so the first option ends up leftmost.
		for (int i = buttons.size()-1; i >= 0; i--) {
			JButton button = (JButton)buttons.get(i);
			
			int nx = x - button.getWidth(),
				ny = h - (button.getHeight() + scale(7));
			
			button.setLocation(nx, ny);
			x = nx - scale(7);
			add(button);
		}
		
		// Message
		txtMessage.setBounds(
				scale(icon != null ? 100 : 15), scale(30),
				w - scale(icon != null ? 110 : 25), mh);
		add(txtMessage);
		
		if (defaultButton != null) {
			// Shortcuts
			final JButton db = defaultButton;
			// Ctrl+Enter fires the default button's action from anywhere in the focused window,
			// including while a field holds focus.
			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK);
			InputMap inputMap = db.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW);
			inputMap.put(ks, "controlEnter");
			ActionMap actionMap = db.getActionMap();
			actionMap.put("controlEnter", db.getAction());
			
			// Set focus
			if (fields == null || fields.length == 0)
				defaultButton.requestFocusInWindow();
			else
				fields[0].requestFocusInWindow();
			
			addWindowListener(
					new WindowAdapter(){
						@Override
						public final void windowOpened(WindowEvent e) {
							db.requestFocusInWindow();
						}
					});
		}
		
		// Applied last because stacking the fields can raise h beyond the size set earlier.
		setSize(w, h);
	}
	
	//====================================================================
	
	public int getSelectedOption() {
		// Holds the key of the button that passed validation, or OPTION_CANCEL.
		return selectedOption;
	}
	
	//====================================================================
	
	public static void showInfo(JDialog parent, String message) {
		showInfo(parent, TextUtils.getMessage("base.info.title"), message);
	}
	
	public static void showInfo(JDialog parent, String title, String message) {
		LinkedHashMap options = new LinkedHashMap();
		options.put(new Integer(OPTION_OK), TextUtils.getMessage("base.ok"));
		final MessageDialog dialog = new MessageDialog(parent, title, new IconResource("/info72@2x.png"), message, false, options);
		// Queued to run once the modal loop is pumping events, raising the dialog to the front
		// while setVisible(true) blocks.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				dialog.requestFocus();
				dialog.toFront();
			}
		});
		dialog.setVisible(true);
	}
	
	//====================================================================
	
	public static int showQuestion(JDialog parent, String message) {
		return showQuestion(parent, TextUtils.getMessage("base.question.title"), message);
	}
	
	public static int showQuestion(JDialog parent, String title, String message) {
		return showQuestion(parent, title, message, null, null);
	}
	
	public static int showQuestion(JDialog parent, String title, String message, JComponent[] fields) {
		return showQuestion(parent, title, message, fields, null);
	}
	
	/**
	 * Yes and No with cancel allowed; returns OPTION_YES, OPTION_NO or OPTION_CANCEL.
	 */
	public static int showQuestion(JDialog parent, String title, String message, JComponent[] fields, Validator validator) {
		LinkedHashMap options = new LinkedHashMap();
		options.put(new Integer(OPTION_YES), TextUtils.getMessage("base.yes"));
		options.put(new Integer(OPTION_NO), TextUtils.getMessage("base.no"));
		final MessageDialog dialog = new MessageDialog(parent, title, new IconResource("/question72@2x.png"), message, true, fields, options, validator);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				dialog.requestFocus();
				dialog.toFront();
			}
		});
		dialog.setVisible(true);
		return dialog.getSelectedOption();
	}
	
	//====================================================================
	
	public static int showInput(JDialog parent, String title, IconResource icon, String message, JComponent[] fields, Validator validator) {
		LinkedHashMap options = new LinkedHashMap();
		options.put(new Integer(OPTION_OK), TextUtils.getMessage("base.ok"));
		final MessageDialog dialog = new MessageDialog(parent, title, icon, message, true, fields, options, validator);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				dialog.requestFocus();
				dialog.toFront();
			}
		});
		dialog.setVisible(true);
		return dialog.getSelectedOption();
	}
	
	//====================================================================
	
	public static int showWarning(JDialog parent, String title, String message) {
		LinkedHashMap options = new LinkedHashMap();
		options.put(new Integer(OPTION_YES), TextUtils.getMessage("base.yes"));
		options.put(new Integer(OPTION_NO), TextUtils.getMessage("base.no"));
		// Offers Yes and No like showQuestion but passes cancel as false.
		final MessageDialog dialog = new MessageDialog(parent, title, new IconResource("/warning72@2x.png"), message, false, options);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				dialog.requestFocus();
				dialog.toFront();
			}
		});
		dialog.setVisible(true);
		return dialog.getSelectedOption();
	}
	
	//====================================================================
	
	public static void showError(JDialog parent, String title, String message) {
		LinkedHashMap options = new LinkedHashMap();
		options.put(new Integer(OPTION_OK), TextUtils.getMessage("base.ok"));
		final MessageDialog dialog = new MessageDialog(parent, title, new IconResource("/error72@2x.png"), message, false, options);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				dialog.requestFocus();
				dialog.toFront();
			}
		});
		dialog.setVisible(true);
	}
	//====================================================================
	
	public static int showMessage(JDialog parent, String title, IconResource icon, String message, boolean cancel, JComponent[] fields, LinkedHashMap options) {
		return showMessage(parent, title, icon, message, cancel, fields, options, null);
	}
	
	public static int showMessage(JDialog parent, String title, IconResource icon, String message, boolean cancel, JComponent[] fields, LinkedHashMap options, Validator validator) {
		// General form in which the caller supplies the icon, options, fields and validator;
		// returns the pressed option key or OPTION_CANCEL.
		final MessageDialog dialog = new MessageDialog(parent, title, icon, message, cancel, fields, options, validator);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public final void run() {
				dialog.requestFocus();
				dialog.toFront();
			}
		});
		dialog.setVisible(true);
		return dialog.getSelectedOption();
	}
	
	//====================================================================
	
}
