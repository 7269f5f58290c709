/*
 * Shows a keypad dialog for entering one variable's value and writing it back when confirmed. The
 * digit, sign and dot buttons share one listener that routes their labels to handleKey, while
 * BACK, CLEAR, ESC and Ok have their own listeners. The freshInput flag makes the first keypad key
 * replace the preset text instead of appending to it. Ok validates the text against the min and
 * max texts, converts it according to the variable's type, optionally maps it to a raw value,
 * enqueues a write and closes the dialog. The constructor keeps the base order: layout first,
 * components next, initCanvas last.
 */
package renvaza.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import renvaza.VisuVariable;
import renvaza.RenvaZa;

/**
 * A VisuPanel with a numeric keypad for entering the value of a variable.
 * The value is validated and written when the dialog is confirmed.
 */
public class KeypadPanel extends VisuPanel
{
	private VisuVariable variable;
	private String title;
	private String minText;
	private String maxText;
	private ValueScaling valueFilter;
		
	Color titleBarColor = new Color(42, 70, 133);

	Layout layout = new Layout();
	
	Button button0 = new Button();
	Button button1 = new Button();
	Button button2 = new Button();
	Button button3 = new Button();
	Button button4 = new Button();
	Button button5 = new Button();
	Button button6 = new Button();
	Button button7 = new Button();
	Button button8 = new Button();
	Button button9 = new Button();
	Button buttonSign = new Button();
	Button buttonDot = new Button();
	Button buttonBack = new Button();
	Button buttonClear = new Button();
	Button buttonEsc = new Button();
	Button buttonOk = new Button();
	Label minLabel = new Label();
	Label maxLabel = new Label();
	Label minValueLabel = new Label();
	Label maxValueLabel = new Label();
	Label errorLabel = new Label();
	TextField inputField = new TextField();

	KeyCommandListener commandListener = new KeyCommandListener();


	boolean freshInput = true;
	boolean hideLimits = false;
	
	public KeypadPanel(
		Layout layout,
		RenvaZa renvaZa,
		int elementId,
		String title,
		String minText,
		String maxText,
		String valueText,
		VisuVariable variable,
		boolean password,
		ValueScaling valueFilter,
		int mode,
		boolean hideVariable
	){
		// With the variable hidden and both limit texts empty, a 48-unit footer is passed, so
		// toScreen and createDefaultElement subtract it from heights before scaling, e.g. the
		// panel height 333 becomes (333 - 48) * scale.
		super(layout, renvaZa, elementId, mode,
		    hideVariable
			&& minText.length() == 0
			&& maxText.length() == 0
			? 48 : 0);

		freshInput = true;
		
		if (hideVariable && minText.length() == 0 && maxText.length() == 0) hideLimits = true;
		
		// Must run first: it sets the scale and the panelBounds that initCanvas and paintContent
		// read; the content rectangle is inset one unit from the 234x333 panel.
		layout(new Rectangle(1, 1, 232, 331),
		    new Rectangle(0, 0, 234, 333));
		
		this.variable = variable;
		this.minText = minText;
		this.maxText = maxText;
		this.title = title;
		this.valueFilter = valueFilter;
		
		button0.setLabel("0");
		errorLabel.setText("");
		button0.addActionListener(commandListener);
		
		button1.setLabel("1");
		button1.addActionListener(commandListener);
		
		button2.setLabel("2");
		button2.addActionListener(commandListener);
		
		button3.setLabel("3");
		button3.addActionListener(commandListener);
		
		button4.setLabel("4");
		button4.addActionListener(commandListener);
		
		button5.setLabel("5");
		button5.addActionListener(commandListener);
		
		button6.setLabel("6");
		button6.addActionListener(commandListener);
		
		button7.setLabel("7");
		button7.addActionListener(commandListener);
		
		button8.setLabel("8");
		button8.addActionListener(commandListener);
		
		button9.setLabel("9");
		button9.addActionListener(commandListener);
		
		buttonSign.setLabel("+/-");
		buttonSign.addActionListener(commandListener);
		
		buttonDot.setLabel(".");
		buttonDot.addActionListener(commandListener);
		
		buttonBack.setLabel("BACK");
		// Clearing freshInput here makes the next digit append to the shortened text instead of
		// replacing it; on empty text nothing is removed.
		buttonBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				errorLabel.setText("");
				String curText = inputField.getText();
				freshInput = false;
				if(curText.length() > 0)
					inputField.setText(curText.substring(0, curText.length() - 1));
			}
		});
		
		buttonClear.setLabel("CLEAR");
		buttonClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				freshInput = false;
				errorLabel.setText("");
				inputField.setText("");
			}
		});
		
		buttonEsc.setLabel("ESC");
		buttonEsc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Closes without writing anything.
				KeypadPanel.this.renvaZa.closeDialog(KeypadPanel.this.elementId, false, null);
			}
		});
		
		buttonOk.setLabel("Ok");
		buttonOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				
				StringBuffer problem = new StringBuffer();
				// On failure validate fills problem, which is shown while the dialog stays open.
				if(!KeypadPanel.this.variable.validate(inputField.getText(), KeypadPanel.this.minText, KeypadPanel.this.maxText, problem, RenvaZa.isUseCustomFormats()))
					errorLabel.setText(problem.toString());
				else {
					// Type 8 is unescaped and written directly, skipping the conversions and value
					// scaling below.
					if (KeypadPanel.this.variable.getType() == 8)
						KeypadPanel.this.renvaZa.getCore().enqueueWrite(KeypadPanel.this.variable.getName(), StringUtil.unescapeText(inputField.getText()), false, true);
					else {
						String newText = inputField.getText();
						if (KeypadPanel.this.variable.getType() == 10)
							newText = KeypadPanel.this.variable.findEnumKey(newText);
						else if (KeypadPanel.this.variable.getType() == 18) {
							// With custom formats the text is first normalized through the
							// configured pattern, then passed to the variable's parser; the same
							// two-step holds for types 19, 20 and 7.
							if (RenvaZa.isUseCustomFormats())
								newText = TextProcessor.parseWithPattern(newText, RenvaZa.getDateFormat(), KeypadPanel.this.variable.getType());
							newText = KeypadPanel.this.variable.parseDate(newText);
						} else if (KeypadPanel.this.variable.getType() == 19) {
							if (RenvaZa.isUseCustomFormats())
								newText = TextProcessor.parseWithPattern(newText, RenvaZa.getTimeFormat(), KeypadPanel.this.variable.getType());
							newText = KeypadPanel.this.variable.parseTimeOfDay(newText);
						} else if (KeypadPanel.this.variable.getType() == 20) {
							if (RenvaZa.isUseCustomFormats())
								newText = TextProcessor.parseWithPattern(newText, RenvaZa.getDateTimeFormat(), KeypadPanel.this.variable.getType());
							newText = KeypadPanel.this.variable.parseDateTime(newText);
						} else if (KeypadPanel.this.variable.getType() == 7) {
							if (RenvaZa.isUseCustomFormats())
								newText = TextProcessor.parseWithPattern(newText, RenvaZa.getTimeFormat(), KeypadPanel.this.variable.getType());
							newText = KeypadPanel.this.variable.parseDuration(newText);
						} else if(KeypadPanel.this.variable.getType() == 0) {
							// Any text other than exactly "true" is written as "0".
							if (newText.equals("true")) newText = "1"; else newText = "0";
						}
						
						// A conversion above may return null, so scaling is applied only to a
						// non-null text of a numeric type with a filter that has scaling.
						if (KeypadPanel.this.valueFilter != null && newText != null
							&& KeypadPanel.this.valueFilter.hasScaling()
							&& KeypadPanel.this.valueFilter.isNumericType(KeypadPanel.this.variable.getType())) {
							newText = KeypadPanel.this.valueFilter.toRaw(newText);
						}
						
						KeypadPanel.this.renvaZa.getCore().enqueueWrite(KeypadPanel.this.variable.getName(), newText, false, true);
					}
					// Reached only after a successful write was enqueued.
					KeypadPanel.this.renvaZa.closeDialog(KeypadPanel.this.elementId, false, null);
				}
				
			}
		});

		minLabel.setText("Min:");
		maxLabel.setText("Max:");
		minValueLabel.setAlignment(Label.RIGHT);
		minValueLabel.setText(minText);
		maxValueLabel.setAlignment(Label.RIGHT);
		maxValueLabel.setText(maxText);
		if(password)
			inputField.setEchoChar('*');
		inputField.setText(valueText);

		// Coordinates are in the 235x335 model from getDefaultSize; createDefaultElement also
		// subtracts the footer height.
		add(button0, createDefaultElement(6, 274, 52, 52));
		add(button1, createDefaultElement(6, 219, 52, 52));
		add(button2, createDefaultElement(61, 219, 52, 52));
		add(button3, createDefaultElement(116, 219, 52, 52));
		add(button4, createDefaultElement(6, 164, 52, 52));
		add(button5, createDefaultElement(61, 164, 52, 52));
		add(button6, createDefaultElement(116, 164, 52, 52));
		add(button7, createDefaultElement(6, 109, 52, 52));
		add(button8, createDefaultElement(61, 109, 52, 52));
		add(button9, createDefaultElement(116, 109, 52, 52));
		add(buttonSign, createDefaultElement(61, 274, 52, 52));
		add(buttonDot, createDefaultElement(116, 274, 52, 52));
		add(buttonBack, createDefaultElement(176, 109, 52, 52));
		add(buttonClear, createDefaultElement(176, 164, 52, 52));
		add(buttonEsc, createDefaultElement(176, 219, 52, 52));
		add(buttonOk, createDefaultElement(176, 274, 52, 52));
		// With limits hidden, errorLabel is never added, so validation messages are set but not
		// shown.
		if (!hideLimits) {
			add(minLabel, createDefaultElement(7, 52, 37, 22));
			add(maxLabel, createDefaultElement(116, 52, 40, 22));
			add(minValueLabel, createDefaultElement(44, 52, 62, 22));
			add(maxValueLabel, createDefaultElement(157, 52, 60, 22));
			add(errorLabel, createDefaultElement(10, 80, 200, 20));
		}

		// adjust is false, so the input field keeps its height even when a footer exists.
		add(inputField, createElement(7, 25, 221, 26, false));
		initCanvas();
		
		// Only when shrunk below model size: the tree is laid out under the AWT tree lock, then
		// the direct children receive scaled fonts.
		if(getScale() < 1)
		{
		    synchronized(getTreeLock())
		    {
			validateTree();
		    }
		    ComponentRegistry.scaleFonts(this);
		}
		
	}
	
	private void handleKey(String key){
		String curText = inputField.getText();
		
		// The first key after opening discards the preset value text.
		if(freshInput) {
			freshInput = false;
			curText = "";
		}
		
		// Toggles a leading minus, e.g. "12" becomes "-12" and "-12" becomes "12".
		if(key.equals("+/-")) {
			if(curText.length() > 0 && curText.charAt(0) == '-')
				inputField.setText(curText.substring(1, curText.length()));
			else
				inputField.setText("-" + curText);
		} else if (key.equals(".")) {
			// A second dot is ignored, so at most one decimal point is entered.
			if(curText.indexOf('.') < 0)
				inputField.setText(curText + ".");
		} else if (key.equals("<")) {
			inputField.setText(curText.substring(0, curText.length() - 1));
		} else
			inputField.setText(curText + key);
	}
	
	class KeyCommandListener implements ActionListener {

		/**
		 * Without an explicit command, a Button's action command is its label, so the labels set
		 * in the constructor are the keys handleKey compares; any stale error message is cleared
		 * after each key.
		 */
		public void actionPerformed(ActionEvent ae) {
			String key = ae.getActionCommand();
			handleKey(key);
			errorLabel.setText("");
		}
		
	}

	@Override
	protected void paintContent(Graphics g) {
		g.setColor(titleBarColor);
		// The bar starts at model (3,2) and its width is the panel width minus the scaled 6 units,
		// e.g. 234 - 6 = 228 at scale 1.
		Rectangle textRect = toScreenNoOffset(new Rectangle(3, 2, 6, 20));
		Rectangle painted = new Rectangle(
		    textRect.x,
		    textRect.y,
		    panelBounds.width - textRect.width,
		    textRect.height
		);
		g.fillRect(painted.x, painted.y,
		    painted.width, painted.height);
		
		g.setColor(Color.white);
		textRect = toScreenNoOffset(new Rectangle(8, 17, 0, 0));
		// The point (8,17) is the text baseline, so the title sits inside the 20-unit-high bar.
		g.drawString(title, textRect.x, textRect.y);
		
		// Drawn behind the error label's area, only when that label was added.
		if (!hideLimits)
			drawBorder(g,
			    toScreenNoOffset(new Rectangle(5, 75, 221, 27)),
			    BORDER_SUNKEN);
	}
	
	@Override
	protected Dimension getDefaultSize() {
	    // Model size the element constraints scale from; slightly larger than the 234x333
	    // rectangle passed to layout.
	    return new Dimension(235, 335);
	}
}
