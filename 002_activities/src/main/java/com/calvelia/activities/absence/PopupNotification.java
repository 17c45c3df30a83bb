/*
 * Shows small undecorated, always-on-top notification dialogs that hold an icon, a bold title or
 * an action button, a message, and a thin bar along the bottom that fills as the display time runs
 * out, after which the dialog disposes itself. The static show methods build a popup, place it
 * just above the top edge of the screen under the pointer, and make it visible later on the event
 * thread. Making it visible pushes it onto the shared OPEN_POPUPS stack, and relayoutAll gives
 * every open popup a target Y that ANIMATION_TIMER eases it toward. Disposing, whether by timeout,
 * a mouse release or closeByType, removes the popup and re-stacks the rest. Every access to
 * OPEN_POPUPS is synchronized on the stack itself.
 */
package com.calvelia.activities.absence;

import com.calvelia.activities.ui.IconResource;
import com.calvelia.activities.ui.UiScale;
import com.calvelia.activities.widgets.IconView;
import com.calvelia.activities.widgets.PrimaryButton;
import com.calvelia.activities.widgets.Theme;
import com.calvelia.activities.support.DurationFormat;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class PopupNotification extends JDialog {

	/**
	 * Non-greedy, so "<b>a</b> and <b>b</b>" gives two matches rather than one spanning both tags.
	 */
	private static final Pattern BOLD_TAG_PATTERN = Pattern.compile("<b\\b[^>]*>(.*?)</b>");
	/**
	 * Each constant names the type whose popups it displaces: showing PAUSE closes open RESUME
	 * popups and the reverse, INACTIVE_WARNING, AUTO_LOCK and FOCUS replace their own kind, and
	 * OTHER (null) closes nothing.
	 */
	public static enum PopupType{
		PAUSE("RESUME"),
		RESUME("PAUSE"),
		INACTIVE_WARNING("INACTIVE_WARNING"),
		AUTO_LOCK("AUTO_LOCK"),
		FOCUS("FOCUS"),
		OTHER(null);
		
		private final String opositive;
		PopupType(String opositive) {
			this.opositive = opositive;
		}
	}
	
	/**
	 * Shared by all popups in show order; the order sets the stacking from the top of the screen.
	 */
	private static final Stack<PopupNotification> OPEN_POPUPS=new Stack<>();
	// Slides every open popup toward its target Y and stops once all have arrived
	private static final Timer ANIMATION_TIMER=new Timer(40, (e)->{
		synchronized (OPEN_POPUPS) {
			boolean next=false;
			for(PopupNotification p:OPEN_POPUPS) {
				if(p.destinyY!=p.getY()) {					
					if(p.destinyY<p.getY()) {
						// Moves a fifth of the remaining distance each 40 ms tick: from 100 toward
						// 15 the factor is 17, giving 83, then 66.4, and so on; once the factor is
						// under 0.5 (under 2.5 px left) it snaps to the target.
						float factor=(p.destinyCalculation-p.destinyY)/5;
						if(Math.abs(factor)<0.5f) {
							p.setLocation(p.getX(),p.destinyY);
						}else {
							p.destinyCalculation=p.destinyCalculation-factor;
							// Clamps so rounding never carries the popup past its target.
							if(p.destinyCalculation>p.destinyY) {
								p.setLocation(p.getX(),(int)p.destinyCalculation);
							}else {
								p.setLocation(p.getX(),p.destinyY);
							}
						}
					}else {					
						float factor=(p.destinyY-p.destinyCalculation)/5;
						if(Math.abs(factor)<0.5f) {
							p.setLocation(p.getX(),p.destinyY);
						}else {
							p.destinyCalculation=p.destinyCalculation+factor;
							if(p.destinyCalculation<p.destinyY) {
								p.setLocation(p.getX(),(int)p.destinyCalculation);
							}else {
								p.setLocation(p.getX(),p.destinyY);
							}
						}
					}
					// Any popup still moving keeps the timer running for another tick.
					next=true;
				}
			}
			if(!next) {
				((Timer)e.getSource()).stop();
			}
		}	
	});
	static {
		// Each tick must run on its own, since ticks that were merged would make the easing step
		// fewer times.
		ANIMATION_TIMER.setCoalesce(false);
	}
	
	/**
	 * Fractional Y used by the easing, so fifths of small distances still add up instead of being
	 * lost to int truncation.
	 */
	private float destinyCalculation=0;
	private int destinyY=0;	
	private final IconView iconComponent;
	private final PopupType type;
	private final Timer timer;	
	private final AbstractAction action;
	
	private PopupNotification(PopupType type,IconResource icon, String title, String message,boolean html,AbstractAction action, int timetoshow) {
		// Has no owner frame, is not modal, and opens on the screen that currently holds the mouse
		// pointer.
		super((Frame)null, title, false,getPointerConfiguration());
		this.type=type;
		this.action=action;
		JRootPane rootPane=super.getRootPane();
		rootPane.putClientProperty("Window.shadow", Boolean.FALSE);
		super.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		super.setType(Window.Type.POPUP);
		super.setUndecorated(true);
		super.setAlwaysOnTop(true);
		// With no focusable window state, the popup never takes keyboard focus from the window the
		// user is working in.
		super.setFocusable(false);
		super.setFocusableWindowState(false);
		super.setModalExclusionType(Dialog.ModalExclusionType.TOOLKIT_EXCLUDE);
		super.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		super.setSize(UiScale.scale(300),UiScale.scale(90));
		super.setResizable(false);
		super.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Per-pixel transparency lets the window be fully clear so the content pane can paint
		// rounded corners; without it the panel is filled as a plain rectangle.
		final boolean transparent=super.getGraphicsConfiguration().getDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT);
		if(transparent){
			super.setBackground(new Color(0,0,0,0));
			rootPane.setBackground(new Color(0,0,0,0));
		}
		super.setContentPane(new JPanel(){		
			{
				setBackground(Theme.getCurrent().getBackground());
				setForeground(Theme.getCurrent().getForeground());
				setOpaque(false);
			}
			@Override
			protected void paintComponent(Graphics g) {
				UiScale.applyRenderingHints((Graphics2D)g);
				((Graphics2D)g).setColor(getBackground());
				if(transparent){
					g.fillRoundRect(0, 0, getWidth(),getHeight(), UiScale.scale(12), UiScale.scale(12));
				}else{
					g.fillRect(0, 0, getWidth(),getHeight());
				}
				
				((Graphics2D)g).setStroke(UiScale.strokeThin);
				g.setColor(Color.LIGHT_GRAY);				
				// Scaled graphics draw the border at full size, while unscaled ones take one pixel
				// off so the right and bottom lines fall inside the component.
				if(UiScale.isScaledGraphics((Graphics2D)g)){
					if(transparent){
						g.drawRoundRect(0, 0, getWidth(),getHeight(),UiScale.scale(12), UiScale.scale(12));
					}else{
						g.drawRect(0, 0, getWidth(), getHeight());
					}
				}else{
					if(transparent){
						g.drawRoundRect(0, 0, getWidth()-1, getHeight()-1, UiScale.scale(12), UiScale.scale(12));
					}else{							
						g.drawRect(0, 0, getWidth()-1, getHeight()-1);
					}
				}
				
			}
		});	
		
		super.setLayout(null);
			
		// The 48 px icon sits at (10,10); the title and message start at x 68 and are 78 px
		// narrower than the dialog, leaving 10 px on the right.
		iconComponent=new IconView(icon.derive(48));
		iconComponent.setBounds(UiScale.scale(10), UiScale.scale(10), UiScale.scale(48), UiScale.scale(48));
		super.add(iconComponent);
		if(action!=null){
			PrimaryButton boton=new PrimaryButton(action);			
			boton.addActionListener((e2)->dispose());			
			boton.setFont(boton.getFont().deriveFont(14f));
			// Centers a button 10% wider than its preferred size and shifts it 28 units right: a
			// preferred width of 100 gives 110 and x = scale(28 + 95) = scale(123).
			boton.setBounds(UiScale.scale(28+((300-(int)(boton.getPreferredSize().width*1.1f))/2)),UiScale.scale(55),UiScale.scale((int)(boton.getPreferredSize().width*1.1f)),UiScale.scale(30));
			super.add(boton);
		}else{
			JLabel titulo=new JLabel(title);		
			titulo.setFont(UiScale.defaultFont.deriveFont(UiScale.scale(13f)).deriveFont(Font.BOLD));
			titulo.setForeground(Theme.getCurrent().getForeground());
			titulo.setBounds(UiScale.scale(68), UiScale.scale(5), super.getWidth()-UiScale.scale(78), UiScale.scale(26));
			super.add(titulo);
		}
		
		final JTextPane mensaje=new JTextPane(){
			@Override
			protected void processMouseEvent(MouseEvent e) {
				// Sends the text pane's mouse events to the dialog so a click on the message also
				// closes it.
				PopupNotification.this.processMouseEvent(e);
			}			
		};
		if(html) {
			mensaje.setContentType("text/html");
			mensaje.putClientProperty("JEditorPane.honorDisplayProperties", true);
		}
		mensaje.setOpaque(false);
		mensaje.setEditable(false);
		mensaje.setFocusable(false);
		mensaje.setDragEnabled(false);
		mensaje.enableInputMethods(false);
		mensaje.setBackground(UIManager.getColor("Label.background"));
		mensaje.setBorder(UIManager.getBorder("Label.border"));
		mensaje.setFont(UiScale.defaultFont.deriveFont(13.0f));
		mensaje.setForeground(Theme.getCurrent().getForeground());				
		// A ${time} placeholder in the message becomes a countdown and switches the text to
		// centered, larger bold styling.
		final boolean hasAction=action!=null,hasTime=message.indexOf("${time}")>=0;
		if(hasTime){ 
			formatText(mensaje,message.replace("${time}",DurationFormat.formatDuration(timetoshow/1000d)),true,hasAction,html);
		}else{
			formatText(mensaje,message,false,hasAction,html);
		}
		super.add(mensaje);
		
		
		
		// Only the bottom 3 px of this rounded rectangle reach the 3 px bar, so the bar's ends
		// curve like the window's rounded bottom corners.
		final RoundRectangle2D.Float clipRoundRectangle=new RoundRectangle2D.Float(0,-UiScale.scale(24),getWidth(),UiScale.scale(27),UiScale.scale(12),UiScale.scale(12));
		final Color colorTiempoRecorrido=new Color(6988237);
		
		
		final JComponent recorridoTiempo=new JComponent(){
			@Override
			protected void paintComponent(Graphics g) {
				UiScale.applyRenderingHints((Graphics2D)g);	
				if(transparent){
					((Graphics2D)g).clip(clipRoundRectangle);
				}
				g.setColor(colorTiempoRecorrido);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		if(transparent){
			recorridoTiempo.setOpaque(false);
			recorridoTiempo.setBackground(new Color(0,0,0,0));
		}
		
		// Every popup stays at least 3 seconds.
		if(timetoshow<3000){
			timetoshow=3000;
		}
		final long startTime=System.currentTimeMillis();
		final float tiempoTotal=timetoshow;
		timer=new Timer(40, new ActionListener(){
			int last=-1;
			@Override
			public void actionPerformed(ActionEvent ae) {
				long now=System.currentTimeMillis();
				if(hasTime){
					// Whole seconds left, truncated: with 5000 ms total and 1300 ms elapsed this
					// gives 3; the text is rebuilt only when that number changes.
					int actual=(int)((tiempoTotal-(now-startTime))/1000.0);
					if(actual>=0 && actual!=last){
						last=actual;
						formatText(mensaje, message.replace("${time}", DurationFormat.formatDuration(actual)),true,hasAction,html);
					}				
				}
				
				// Bar width grows in step with elapsed time: a 300 px dialog halfway through a
				// 3000 ms run gives 150 px.
				int targetWidth=(int)(PopupNotification.super.getWidth()*((double)(now-startTime)/tiempoTotal));
				if(targetWidth!=recorridoTiempo.getWidth()){
					recorridoTiempo.setSize(targetWidth,recorridoTiempo.getHeight());				
					recorridoTiempo.paintImmediately(0, 0, recorridoTiempo.getWidth(),recorridoTiempo.getHeight());
					PopupNotification.this.repaint();
				}			
				// Reaching full width ends the popup, so the bar also acts as the timeout.
				if(recorridoTiempo.getWidth()>=PopupNotification.super.getWidth()){
					dispose();
				}
			}
		});
		timer.setCoalesce(false);
		
		// Grows the dialog when the message needs more than the height left after 43 units for the
		// title and bar: a message 60 tall in a 90-tall dialog gives 103.
		if(mensaje.getHeight()>(super.getHeight()-UiScale.scale(43))){
			super.setSize(super.getWidth(),mensaje.getHeight()+UiScale.scale(43));
		}
		
		// The bar starts at zero width along the bottom edge, after any height change, so it stays
		// at the bottom.
		recorridoTiempo.setBounds(0, super.getHeight()-UiScale.scale(3), 0, UiScale.scale(3));
		super.add(recorridoTiempo);
		
		enableEvents(502L);
	}	
	
	/**
	 * Sets the text and lays out the pane, and for plain text also applies the base font and
	 * alignment and turns <b> tags into bold runs; HTML text keeps its own markup.
	 */
	private void formatText(JTextPane mensaje, String texto, boolean center, boolean hasAction, boolean html){
		int position=0;
		mensaje.setText(texto);
		
		if(!html){
			StyledDocument doc = mensaje.getStyledDocument();
			SimpleAttributeSet replacements = new SimpleAttributeSet(); 
			
			StyleConstants.setAlignment(replacements, center?StyleConstants.ALIGN_CENTER:StyleConstants.ALIGN_LEFT);
			StyleConstants.setFontSize(replacements,UiScale.scale(13));
			StyleConstants.setFontFamily(replacements, UiScale.defaultFont.getFamily());
			StyleConstants.setLineSpacing(replacements, 0);
			
			// Replacing character attributes clears any earlier styling, which matters because the
			// countdown calls this method again on the same pane.
			doc.setCharacterAttributes(0, doc.getLength(), replacements, true);
			doc.setParagraphAttributes(0, doc.getLength(), replacements, false);
			
			replacements = new SimpleAttributeSet(); 
			StyleConstants.setFontFamily(replacements, UiScale.defaultFont.getFamily());
			StyleConstants.setBold(replacements, true);		
			
			if(center){
				StyleConstants.setFontSize(replacements, UiScale.scale(22));
				StyleConstants.setAlignment(replacements, StyleConstants.ALIGN_CENTER);
			}else{
				StyleConstants.setFontSize(replacements, UiScale.scale(13));
			}
			
			try {
				texto=doc.getText(0, doc.getLength());
			} catch (BadLocationException e) {
			}
			// Replace each <b>...</b> tag with its content styled in bold
			Matcher matcher=BOLD_TAG_PATTERN.matcher(texto);
			int contador=0;
			// The tag matches come from the text before any edits, so position holds how many
			// characters the removals have taken out so far, and each match is shifted back by
			// that much. In "a <b>x</b> c" the 8-character tag becomes "x", so position becomes 7.
			// At most 255 tags are processed.
			while(contador<255 && matcher.find()){
				contador++;
				try {
					doc.remove(matcher.start()-position, matcher.end()-matcher.start());				
					doc.setParagraphAttributes(matcher.start()-position+1, 1, replacements ,false);									
					doc.insertString(matcher.start()-position, matcher.group(1), replacements );
					position=texto.length()-doc.getLength();
				} catch (BadLocationException e) {					
				}			
			}
		}
		
		// Sizes the pane to its final width first so the preferred height reflects wrapped lines
		// at that width.
		mensaje.setSize(super.getWidth()-UiScale.scale(78), mensaje.getPreferredSize().height);
		int height=mensaje.getPreferredScrollableViewportSize().height;
		if(hasAction){
			mensaje.setBounds(UiScale.scale(68), UiScale.scale(5), super.getWidth()-UiScale.scale(78), height);
		}else{
			mensaje.setBounds(UiScale.scale(68), UiScale.scale(30), super.getWidth()-UiScale.scale(78), height);
		}						
	}
	
	/**
	 * Registers the popup and restacks all popups before the countdown timer starts, so the new
	 * popup already has a target Y.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible){
			synchronized (OPEN_POPUPS) {
				OPEN_POPUPS.push(this);				
				relayoutAll();
			}	
			timer.start();
			if(action!=null){
				UiScale.playBeep();
				// For popups with an action, a beep sounds and the icon's opacity pulses back and
				// forth every 250 ms, reversing direction only while the countdown timer still
				// runs.
				new Animation(iconComponent){					
					@Override
					public void onProgress(float fraction){
						PopupNotification.this.iconComponent.setOpacity(fraction);
					}						
					@Override					
					public void onFinished(boolean reversed) {
						if(PopupNotification.this.timer.isRunning()){
							SwingUtilities.invokeLater(()->{
								if (reversed) {
									play();
								} else {
									reverse();
								}
							});
						}				
					}
				}.setDuration(250L).play();
			}
		}
	}

	@Override
	public void dispose() {
		// Stopping the timer keeps a later tick from calling dispose again and repeating the
		// removal.
		super.dispose();	
		timer.stop();
		synchronized (OPEN_POPUPS) {
			OPEN_POPUPS.remove(this);
			// With no popups left the slide timer stops; otherwise the remaining popups move up
			// into the freed space.
			if(OPEN_POPUPS.isEmpty()){
				ANIMATION_TIMER.stop();
			}else{
				relayoutAll();
			}
		}
	}
	
	// Stacks the popups from the top right corner, starting a new column when the screen height runs out
	private static void relayoutAll() {
		// space is the Y offset below the top inset for the next popup, growing by its height plus
		// 5; columns counts rightmost-first, each 305 units further left of the 315-unit first
		// column.
		int space=UiScale.scale(15),columns=1;
		for (PopupNotification p : OPEN_POPUPS) {
			GraphicsConfiguration config=p.getGraphicsConfiguration();
			Rectangle bounds = config.getBounds();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);				
			p.destinyY=bounds.y+insets.top+space;
			// Keeps a popup that is still sliding at its easing position so the new target does
			// not make it jump.
			p.setLocation(bounds.x+(bounds.width-(UiScale.scale(315+(305*(columns-1)))+insets.right)),p.destinyY!=p.getY()?(int)p.destinyCalculation:p.getY());
			// When under 120 units of usable height would be left, the offset resets and later
			// popups start a new column.
			if(space+UiScale.scale(120)>(bounds.height-insets.top-insets.bottom)) {
				space=UiScale.scale(15);
				columns++;
			}else {
				space=space+UiScale.scale(5)+p.getHeight();
			}
		}
		if (!ANIMATION_TIMER.isRunning()) {
			ANIMATION_TIMER.start();
		}
	}

	private static GraphicsConfiguration getPointerConfiguration() {
		// getPointerInfo can return null, for example when no mouse is present, so the default
		// screen is used instead.
		PointerInfo pi = MouseInfo.getPointerInfo();
		if (pi != null) {
			return pi.getDevice().getDefaultConfiguration();
		} else {
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// A mouse release anywhere on the popup closes it, and the event is consumed.
		if(e.getID()==MouseEvent.MOUSE_RELEASED){
			e.consume();
			dispose();
		}else{
			super.processMouseEvent(e);
		}		
	}
	
	public static void show(final PopupType tipo,final IconResource icon,final String title,final String message, int ms){
		show(tipo, icon, title, message, false, ms);
	}
	
	public static void show(final PopupType tipo,final IconResource icon,final String title,final String message,final boolean html, int ms){
		show(tipo,icon,title,message,html,null, ms);
	}
	
	public static void show(final PopupType tipo,final IconResource icon,final String title,final String message,final AbstractAction action, int ms){	
		show(tipo,icon,title,message,false,action, ms);
	}
	
	public static void show(final PopupType tipo,final IconResource icon,final String title,final String message,final boolean html,final AbstractAction action, int ms){
		// While LockedDialog reports the locked state, no popup is created at all.
		if(LockedDialog.isLocked()) {
			return;
		}
		synchronized (OPEN_POPUPS) {
			// Older popups of the same or displaced kind are disposed later on the event thread,
			// after this popup is queued.
			if(tipo.opositive!=null){
				closeByType(tipo);
			}
			PopupNotification popup=new PopupNotification(tipo,icon,title,message,html,action, ms);
			GraphicsConfiguration config=popup.getGraphicsConfiguration();
			Rectangle bounds = config.getBounds();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);				
			// Starts just above the top of the usable screen area so the easing slides the popup
			// down into place; destinyCalculation starts at that Y.
			popup.setLocation(bounds.x+(bounds.width-(UiScale.scale(315)+insets.right)),bounds.y+insets.top+UiScale.scale(15)-popup.getHeight());
			popup.destinyCalculation=popup.getY();		
			SwingUtilities.invokeLater(()->popup.setVisible(true));
		}
	
	}
	
	public static void closeByType(final PopupType tipo){
		synchronized (OPEN_POPUPS) {
			for(PopupNotification p:OPEN_POPUPS){
				// Matches popups of the given type and those whose type name equals the given
				// type's displaced name.
				if(p.type==tipo || (p.type!=null && p.type.name().equals(tipo.opositive))){
					SwingUtilities.invokeLater(()->p.dispose());				
				}
			}
		}
	}
	
	/**
	 * Checks by exact type only; displaced types are not counted.
	 */
	public static boolean isTypeOpened(PopupType type) {
		synchronized (OPEN_POPUPS) {
			for(PopupNotification notification:OPEN_POPUPS) {
				if(notification.type==type) {
					return true;
				}
			}
		}
		return false;
	}
		
}
