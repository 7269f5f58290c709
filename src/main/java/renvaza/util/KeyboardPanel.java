/*
 * Shows an on-screen keyboard in a panel: a text field with a preset value, character keys, and
 * Shift, Back, Clear, Ok and Esc keys. Every character key shares one KeyHandler, which types the
 * button's current label, so Shift changes what is typed only by relabelling the keys in
 * setShifted. The replaceMode flag is shared by the handlers: the first typed character replaces
 * the preset text, while Back and Clear switch to editing it. On Ok, a panel bound to a target
 * variable validates the text against min and max, converts it by the variable's type code,
 * enqueues a write and closes its dialog; a standalone panel notifies its listeners with EVENT_OK
 * instead. Esc likewise closes the dialog or fires EVENT_ESC.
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
import java.util.Vector;

import renvaza.VisuVariable;
import renvaza.RenvaZa;

/**
 * Graphics panel that represents a Keyboard.
 */

public class KeyboardPanel extends VisuPanel {
    
    /**
     * Current Shift state; it changes only through setShifted, which also relabels the keys to
     * match.
     */
    private boolean shifted = false;

    /**
     * Variable that Ok validates and writes to; null when the standalone constructor is used, and
     * then Ok only notifies listeners.
     */
    private VisuVariable target;
    /**
     * Limits passed to the target's validate call and shown in the Min/Max labels; both empty
     * together with autoHide hides the label row.
     */
    private String minValue;
    private String maxValue;
    private String title;

    /**
     * Listeners registered through addListener, notified in order by fireEvent.
     */
    private Vector listeners = new Vector();

    /**
     * Optional scaling applied on Ok to numeric types before writing; may be null.
     */
    private ValueScaling converter;

    /**
     * Compact layout leaves out the umlaut and superscript keys and blanks some labels in
     * setShifted.
     */
    private boolean compact = false;

    /**
     * IDs of the ActionEvent sent to listeners, which tell Ok from Esc by getID, as the command
     * string is always empty.
     */
    public final static int EVENT_OK = 1001;
    public final static int EVENT_ESC = 1002;

    /**
     * Fill colour of the title bar drawn in paintContent.
     */
    Color frameColor = new Color(42, 70, 133);
    Layout layout = new Layout();
    /**
     * Character keys; since KeyHandler types the label, each key's output is whatever setShifted
     * last wrote on it, and an empty label types nothing.
     */
    Button key0 = new Button();
    Button key1 = new Button();
    Button key2 = new Button();
    Button key3 = new Button();
    Button key4 = new Button();
    Button key5 = new Button();
    Button key6 = new Button();
    Button key7 = new Button();
    Button key8 = new Button();
    Button key9 = new Button();
    Button keyA = new Button();
    Button keyB = new Button();
    Button keyC = new Button();
    Button keyD = new Button();
    Button keyE = new Button();
    Button keyF = new Button();
    Button keyG = new Button();
    Button keyH = new Button();
    Button keyI = new Button();
    Button keyJ = new Button();
    Button keyK = new Button();
    Button keyL = new Button();
    Button keyM = new Button();
    Button keyN = new Button();
    Button keyO = new Button();
    Button keyP = new Button();
    Button keyQ = new Button();
    Button keyR = new Button();
    Button keyS = new Button();
    Button keyT = new Button();
    Button keyU = new Button();
    Button keyV = new Button();
    Button keyW = new Button();
    Button keyX = new Button();
    Button keyY = new Button();
    Button keyZ = new Button();
    Button keyCaret = new Button();
    Button keySharpS = new Button();
    Button keyAcute = new Button();
    Button keyAt = new Button();
    /**
     * The three umlaut keys are wired and added only when not compact, though setShifted still
     * relabels them.
     */
    Button keyUmlautU = new Button();
    Button keyPlus = new Button();
    Button keyTilde = new Button();
    Button keyUmlautO = new Button();
    Button keyUmlautA = new Button();
    Button keyHash = new Button();
    Button keyPipe = new Button();
    Button keyLess = new Button();
    Button keyComma = new Button();
    Button keyPeriod = new Button();
    Button keyMinus = new Button();
    Button keySuperscript2 = new Button();
    Button keySuperscript3 = new Button();
    Button keyBraceOpen = new Button();
    Button keyBracketOpen = new Button();
    Button keyBracketClose = new Button();
    Button keyBraceClose = new Button();
    Button keyBackslash = new Button();

    /**
     * Its label "Space" is its action command, which KeyHandler turns into a blank.
     */
    Button keySpace = new Button();

    // Logic
    Button keyShift = new Button();
    Button keyBackspace = new Button();

    // Function
    Button keyClear = new Button();
    Button keyOk = new Button();
    Button keyEsc = new Button();

    /**
     * Min/Max captions, values and the message line are added only when hideLabels is false;
     * message shows validation warnings and is cleared by most key presses.
     */
    Label minCaption = new Label();
    Label maxCaption = new Label();
    Label minLabel = new Label();
    Label maxLabel = new Label();
    Label message = new Label();

    /**
     * Holds the text being edited and the result read by getText; masked with '*' for passwords.
     */
    TextField input = new TextField();
    
    /**
     * One shared handler instance serves every character key.
     */
    KeyHandler keyHandler = new KeyHandler();

    /**
     * True while the preset text is untouched: the next typed character replaces it; Back and
     * Clear set it false, Shift leaves it alone.
     */
    boolean replaceMode = true;
    /**
     * Set only by the standalone constructor; decides whether Ok and Esc notify listeners or close
     * the dialog.
     */
    boolean standalone = false;
    boolean hideLabels = false;

    // Constructor for use without a target variable; results are reported to the listeners
    
    public KeyboardPanel(Layout layout, RenvaZa renvaZa, String title, String minValue, String maxValue, String value, boolean password, boolean compact, int scalePercent, boolean autoHide) {
        // The last superclass argument is 52 under the same condition for which init sets
        // hideLabels, else 0; minValue and maxValue must not be null, as length() is called on
        // them.
        super(layout, renvaZa, 2, scalePercent, autoHide && minValue.length() == 0 && maxValue.length() == 0 ? 52 : 0);
        standalone = true;
        // Null target and converter make Ok fire EVENT_OK to listeners instead of writing.
        init(title, minValue, maxValue, value, null, password, null, compact, autoHide);
    }

    // Constructor for visualisation elements writing to a variable
 
    public KeyboardPanel(Layout layout, RenvaZa renvaZa, int typeId, String title, String minValue, String maxValue, String value, VisuVariable target, boolean password, ValueScaling converter, boolean compact, int scalePercent, boolean autoHide) {
        // Dialog variant: standalone stays false, so Esc closes the dialog and Ok writes to the
        // target.
        super(layout, renvaZa, typeId, scalePercent, autoHide && minValue.length() == 0 && maxValue.length() == 0 ? 52 : 0);
        init(title, minValue, maxValue, value, target, password, converter, compact, autoHide);
    }

    // Shared initialisation of both constructors

    private void init(String title, String minValue, String maxValue, String value, VisuVariable target, boolean password, ValueScaling converter, boolean compact, boolean autoHide) {
        // The first typed key will replace the preset value passed in below.
        replaceMode = true;
        this.compact = compact;
        // Same condition as the superclass argument in the constructors, so the label row is
        // dropped exactly when that argument is 52.
        if (autoHide && minValue.length() == 0 && maxValue.length() == 0)
            hideLabels = true;

        layout(new Rectangle(1, 1, 618, 314), new Rectangle(0, 0, 620, 316));

        this.target = target;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.title = title;
        this.converter = converter;

        // Starts with no warning shown.
        message.setText("");

        // Character keys
        key0.addActionListener(keyHandler);
        // All character keys share keyHandler, so what they type is decided at press time by their
        // label.
        key1.addActionListener(keyHandler);
        key2.addActionListener(keyHandler);
        key3.addActionListener(keyHandler);
        key4.addActionListener(keyHandler);
        key5.addActionListener(keyHandler);
        key6.addActionListener(keyHandler);
        key7.addActionListener(keyHandler);
        key8.addActionListener(keyHandler);
        key9.addActionListener(keyHandler);
        keyA.addActionListener(keyHandler);
        keyB.addActionListener(keyHandler);
        keyC.addActionListener(keyHandler);
        keyD.addActionListener(keyHandler);
        keyE.addActionListener(keyHandler);
        keyF.addActionListener(keyHandler);
        keyG.addActionListener(keyHandler);
        keyH.addActionListener(keyHandler);
        keyI.addActionListener(keyHandler);
        keyJ.addActionListener(keyHandler);
        keyK.addActionListener(keyHandler);
        keyL.addActionListener(keyHandler);
        keyM.addActionListener(keyHandler);
        keyN.addActionListener(keyHandler);
        keyO.addActionListener(keyHandler);
        keyP.addActionListener(keyHandler);
        keyQ.addActionListener(keyHandler);
        keyR.addActionListener(keyHandler);
        keyS.addActionListener(keyHandler);
        keyT.addActionListener(keyHandler);
        keyU.addActionListener(keyHandler);
        keyV.addActionListener(keyHandler);
        keyW.addActionListener(keyHandler);
        keyX.addActionListener(keyHandler);
        keyY.addActionListener(keyHandler);
        keyZ.addActionListener(keyHandler);
        keyCaret.addActionListener(keyHandler);
        keySharpS.addActionListener(keyHandler);
        keyAcute.addActionListener(keyHandler);
        keyAt.addActionListener(keyHandler);
        keyPlus.addActionListener(keyHandler);
        keyTilde.addActionListener(keyHandler);

        // The umlaut keys only exist on the full keyboard
        if (!compact) {
            // In compact mode these keys get no listener and, further down, are not added to the
            // panel.
            keyUmlautU.addActionListener(keyHandler);
            keyUmlautO.addActionListener(keyHandler);
            keyUmlautA.addActionListener(keyHandler);
        }

        keyHash.addActionListener(keyHandler);
        keyPipe.addActionListener(keyHandler);
        keyLess.addActionListener(keyHandler);
        keyComma.addActionListener(keyHandler);
        keyPeriod.addActionListener(keyHandler);
        keyMinus.addActionListener(keyHandler);

        // The superscript keys are wired in both modes but added to the panel only in the full
        // layout.
        keySuperscript2.addActionListener(keyHandler);
        keySuperscript3.addActionListener(keyHandler);

        keyBraceOpen.addActionListener(keyHandler);
        keyBracketOpen.addActionListener(keyHandler);
        keyBracketClose.addActionListener(keyHandler);
        keyBraceClose.addActionListener(keyHandler);

        keyBackslash.addActionListener(keyHandler);

        // Space
        keySpace.setLabel("Space");
        // KeyHandler compares the command with "Space", so this label and that check must stay in
        // step.
        keySpace.addActionListener(keyHandler);

        // Logic
        keyBackspace.setLabel("BACK");
        // Removes the last character and ends replace mode, so a later key appends to the
        // shortened preset: preset "12", Back gives "1", then "5" gives "15"; with empty text
        // nothing is removed.
        keyBackspace.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                message.setText("");
                replaceMode = false;
                String text = input.getText();
                if (text.length() > 0)
                    input.setText(text.substring(0, text.length() - 1));
            }
        });

        // Shorter label when the panel is scaled down
        if (getScale() < 1.0)
            keyClear.setLabel("CLR");
        else
            keyClear.setLabel("CLEAR");
        // Empties the field; replaceMode is set false, which makes no difference to the next key
        // on an empty field.
        keyClear.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                message.setText("");
                replaceMode = false;
                input.setText("");
            }
        });
        keyShift.setLabel("Shift");
        // Toggles the labels; replaceMode is not touched, so shifting does not keep or discard the
        // preset.
        keyShift.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                message.setText("");
                setShifted(!shifted);
            }
        });

        keyOk.setLabel("Ok");
        // With a target: validate first, and on failure show the warning and keep the dialog open
        // with the text unchanged.
        keyOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A non-standalone panel with no target does nothing on Ok.
                if (KeyboardPanel.this.target != null) {
                    StringBuffer warning = new StringBuffer();
                    // validate fills the warning buffer when it rejects the text; the
                    // custom-formats flag is passed through.
                    if (!KeyboardPanel.this.target.validate(input.getText(),
                            KeyboardPanel.this.minValue,
                            KeyboardPanel.this.maxValue, warning, RenvaZa.isUseCustomFormats())) {
                        message.setText(warning.toString());
                        return;
                    }
                    // Character arrays are written in their own encoding
                    if (target.getType() == 8)
                        renvaZa.getCore().enqueueWrite(KeyboardPanel.this.target.getName(), StringUtil.unescapeText(input.getText()), false, true);
                    else {
                        // For the remaining types the typed text is converted by type code: 10,
                        // 18, 19, 20 and 7 each go through their own target method, 0 becomes "1"
                        // or "0", and any other code is written as typed apart from scaling.
                        String writeValue = input.getText();
                        if (target.getType() == 10)
                            writeValue = target.findEnumKey(writeValue);
                        else if (target.getType() == 18) {
                            // With custom formats, the text is first run through parseWithPattern
                            // with the configured date pattern, and only that result reaches
                            // parseDate; the same two-step order is used for codes 19, 20 and 7.
                            if (RenvaZa.isUseCustomFormats()) {
                                writeValue = TextProcessor.parseWithPattern(
                                        writeValue, RenvaZa.getDateFormat(), KeyboardPanel.this.target.getType());
                            }
                            writeValue = target.parseDate(writeValue);
                        }
                        else if (target.getType() == 19) {
                            if (RenvaZa.isUseCustomFormats()) {
                                writeValue = TextProcessor.parseWithPattern(
                                        writeValue, RenvaZa.getTimeFormat(), KeyboardPanel.this.target.getType());
                            }
                            writeValue = target.parseTimeOfDay(writeValue);
                        }
                        else if (target.getType() == 20) {
                            if (RenvaZa.isUseCustomFormats()) {
                                writeValue = TextProcessor.parseWithPattern(
                                        writeValue, RenvaZa.getDateTimeFormat(), KeyboardPanel.this.target.getType());
                            }
                            writeValue = target.parseDateTime(writeValue);
                        }
                        else if (target.getType() == 7) {
                            if (RenvaZa.isUseCustomFormats()) {
                                writeValue = TextProcessor.parseWithPattern(
                                        writeValue, RenvaZa.getTimeFormat(), KeyboardPanel.this.target.getType());
                            }
                            writeValue = target.parseDuration(writeValue);
                        }
                        // Boolean: "true" is written as 1, anything else as 0
                        else if (target.getType() == 0)
                            writeValue = writeValue.equals("true") ? "1" : "0";
                        // Scale
                        if (converter != null && writeValue != null && converter.hasScaling() && converter.isNumericType(KeyboardPanel.this.target.getType()))
                            writeValue = converter.toRaw(writeValue);
                        // Scaling above runs only with a converter whose hasScaling and
                        // isNumericType are true and when the conversion left a non-null value;
                        // the resulting value is enqueued.
                        renvaZa.getCore().enqueueWrite(KeyboardPanel.this.target.getName(), writeValue, false, true);
                    }
                    // Reached only after validation passed and a write was enqueued, for type 8
                    // and all others alike.
                    renvaZa.closeDialog(elementId, false, null);
                } else if (standalone)
                    fireOk();
            }
        });

        keyEsc.setLabel("Esc");
        // Leaves the input untouched: a dialog panel closes without writing, a standalone one
        // tells listeners EVENT_ESC and lets them decide.
        keyEsc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!standalone)
                    renvaZa.closeDialog(elementId, false, null);
                else
                    fireEsc();
            }
        });

        // These captions and limit labels are shown only when hideLabels is false.
        minCaption.setText("Min:");
        maxCaption.setText("Max:");
        minLabel.setAlignment(Label.RIGHT);
        minLabel.setText(minValue);
        maxLabel.setAlignment(Label.RIGHT);
        maxLabel.setText(maxValue);

        if (password)
            input.setEchoChar('*');
        // Preset value; because replaceMode is true, the first character key discards it rather
        // than appending.
        input.setText(value);
        
        // Character keys
        add(key0, createDefaultElement(400, 112, 37, 38));
        // Positions are in the 620x316 design space: five key rows start at y 112, 151, 190, 229
        // and 268, and keys sit 39 apart (37 wide plus 2), e.g. key1 at 49, key2 at 88, up to key9
        // at 361 and key0 at 400.
        add(key1, createDefaultElement(49, 112, 37, 38));
        add(key2, createDefaultElement(88, 112, 37, 38));
        add(key3, createDefaultElement(127, 112, 37, 38));
        add(key4, createDefaultElement(166, 112, 37, 38));
        add(key5, createDefaultElement(205, 112, 37, 38));
        add(key6, createDefaultElement(244, 112, 37, 38));
        add(key7, createDefaultElement(283, 112, 37, 38));
        add(key8, createDefaultElement(322, 112, 37, 38));
        add(key9, createDefaultElement(361, 112, 37, 38));
        add(keyA, createDefaultElement(77, 190, 37, 38));
        add(keyB, createDefaultElement(260, 229, 37, 38));
        add(keyC, createDefaultElement(181, 229, 37, 38));
        add(keyD, createDefaultElement(155, 190, 37, 38));
        add(keyE, createDefaultElement(137, 151, 37, 38));
        add(keyF, createDefaultElement(194, 190, 37, 38));
        add(keyG, createDefaultElement(233, 190, 37, 38));
        add(keyH, createDefaultElement(272, 190, 37, 38));
        add(keyI, createDefaultElement(332, 151, 37, 38));
        add(keyJ, createDefaultElement(311, 190, 37, 38));
        add(keyK, createDefaultElement(350, 190, 37, 38));
        add(keyL, createDefaultElement(389, 190, 37, 38));
        add(keyM, createDefaultElement(338, 229, 37, 38));
        add(keyN, createDefaultElement(299, 229, 37, 38));
        add(keyO, createDefaultElement(371, 151, 37, 38));
        add(keyP, createDefaultElement(410, 151, 37, 38));
        add(keyQ, createDefaultElement(59, 151, 37, 38));
        add(keyR, createDefaultElement(176, 151, 37, 38));
        add(keyS, createDefaultElement(116, 190, 37, 38));
        add(keyT, createDefaultElement(215, 151, 37, 38));
        add(keyU, createDefaultElement(293, 151, 37, 38));
        add(keyV, createDefaultElement(220, 229, 37, 38));
        add(keyW, createDefaultElement(98, 151, 37, 38));
        add(keyX, createDefaultElement(142, 229, 37, 38));
        add(keyY, createDefaultElement(103, 229, 37, 38));
        add(keyZ, createDefaultElement(254, 151, 37, 38));
        add(keyCaret, createDefaultElement(10, 112, 37, 38));                
        add(keySharpS, createDefaultElement(439, 112, 37, 38));
        add(keyAcute, createDefaultElement(478, 112, 37, 38));                                
        add(keyAt, createDefaultElement(20, 151, 37, 38));
        // Compact mode adds no umlaut keys, leaving gaps in those rows.
        if (!compact)
            add(keyUmlautU, createDefaultElement(449, 151, 37, 38));
        add(keyPlus, createDefaultElement(488, 151, 37, 38));
        add(keyTilde, createDefaultElement(527 , 151, 38, 38));
        if (!compact) {
            add(keyUmlautA, createDefaultElement(467, 190, 37, 38));
            add(keyUmlautO, createDefaultElement(428, 190, 37, 38));
        }
        add(keyHash, createDefaultElement(506, 190, 37, 38));
        add(keyPipe, createDefaultElement(25, 229, 37, 38));
        add(keyLess, createDefaultElement(64, 229, 37, 38));
        add(keyComma, createDefaultElement(377, 229, 37, 38));
        add(keyMinus, createDefaultElement(455, 229, 37, 38));
        add(keyPeriod, createDefaultElement(416, 229, 37, 38));
        // In compact mode the two superscript keys are not added, leaving the bottom-left space
        // empty.
        if (!compact) {
            add(keySuperscript2, createDefaultElement(9, 268, 37, 38));
            add(keySuperscript3, createDefaultElement(48, 268, 37, 38));
        }
        add(keyBraceOpen, createDefaultElement(386, 268, 37, 38));
        add(keyBracketOpen, createDefaultElement(426, 268, 37, 38));
        add(keyBracketClose, createDefaultElement(465, 268, 37, 38));
        add(keyBraceClose, createDefaultElement(505, 268, 37, 38));
        add(keyBackslash, createDefaultElement(517, 112, 37, 38));

        // Spans 297 units, from 87 to 384, stopping just before the brace key at 386.
        add(keySpace, createDefaultElement(87, 268, 297, 38));

        // Logic
        add(keyShift, createDefaultElement(495, 229, 70, 38));
        add(keyBackspace, createDefaultElement(556, 112, 55, 38));

        // Function
        add(keyClear, createDefaultElement(567, 151, 44, 38));
        add(keyEsc, createDefaultElement(567, 190, 44, 38));
        // Ok is 76 high, covering the rows at 229 and 268.
        add(keyOk, createDefaultElement(567, 229, 44, 76));
        // Label row at y 52 and message line at y 80 fit the band between the input field and the
        // first key row.
        if (!hideLabels) {
            add(minCaption, createDefaultElement(10, 52, 37, 24));
            add(maxCaption, createDefaultElement(159, 52, 40, 24));
            add(minLabel, createDefaultElement(47, 52, 100, 24));
            add(maxLabel, createDefaultElement(199, 52, 100, 24));
            add(message, createDefaultElement(15, 80, 500, 24));
        }
        // Input field across the top, 600 wide, under the title bar.
        add(input, createElement(10, 25, 600, 26, false));

        // Gives every key its first label; before this the labels are empty and KeyHandler would
        // type nothing.
        setShifted(false);
        initCanvas();

        // Refresh
        if (getScale() < 1.0) {
            // validateTree expects the AWT tree lock to be held; the tree is validated before
            // ComponentRegistry.scaleFonts runs on a scaled-down panel.
            synchronized (getTreeLock()) {
                validateTree();
            }
            ComponentRegistry.scaleFonts(this);
        }
    }
    
    /**
     * Null is ignored; adding the same listener twice makes it receive each event twice.
     */
    public void addListener(ActionListener listener) {
        if (listener != null)
            listeners.addElement(listener);
    }

    /**
     * Standalone callers read the result here after EVENT_OK; it is the raw field text with no
     * type conversion.
     */
    public String getText() {
        return(input.getText());
    }

    /**
     * Sent only by a standalone panel on Ok; the command string is empty.
     */
    private void fireOk() {
        fireEvent(new ActionEvent(this, EVENT_OK, ""));
    }

    private void fireEsc() {
        fireEvent(new ActionEvent(this, EVENT_ESC, ""));
    }

    /**
     * Listeners run in registration order on the calling thread; an exception from one stops the
     * rest from being called.
     */
    private void fireEvent(ActionEvent action) {
        for (int i = 0; i < listeners.size(); i++) {
            ActionListener listener = (ActionListener) listeners.elementAt(i);
            listener.actionPerformed(action);
        }
    }

    /**
     * Relabelling is the whole effect of Shift, since KeyHandler types labels: shifted, key2 types
     * a double quote and keyA types "A"; a key left with an empty label types nothing. Compact
     * mode also blanks the section sign, degree sign, sharp s and acute accent.
     */
    private void setShifted(boolean shifted) {
        if (shifted) {
            key0.setLabel("=");
            key1.setLabel("!");
            key2.setLabel("\"");
            // The compact keyboard leaves some symbols out
            if (!compact)
                key3.setLabel("\u00a7");
            else
                key3.setLabel("");
            key4.setLabel("$");
            key5.setLabel("%");
            key6.setLabel("&");
            key7.setLabel("/");
            key8.setLabel("(");
            key9.setLabel(")");
            keyA.setLabel("A");
            keyB.setLabel("B");
            keyC.setLabel("C");
            keyD.setLabel("D");
            keyE.setLabel("E");
            keyF.setLabel("F");
            keyG.setLabel("G");
            keyH.setLabel("H");
            keyI.setLabel("I");
            keyJ.setLabel("J");
            keyK.setLabel("K");
            keyL.setLabel("L");
            keyM.setLabel("M");
            keyN.setLabel("N");
            keyO.setLabel("O");
            keyP.setLabel("P");
            keyQ.setLabel("Q");
            keyR.setLabel("R");
            keyS.setLabel("S");
            keyT.setLabel("T");
            keyU.setLabel("U");
            keyV.setLabel("V");
            keyW.setLabel("W");
            keyX.setLabel("X");
            keyY.setLabel("Y");
            keyZ.setLabel("Z");
            if (!compact)
                keyCaret.setLabel("\u00b0");
            else
                keyCaret.setLabel("");
            keySharpS.setLabel("?");
            keyAcute.setLabel("`");
            keyAt.setLabel("");
            keyUmlautU.setLabel("\u00dc");
            keyPlus.setLabel("*");
            keyTilde.setLabel("");
            keyUmlautO.setLabel("\u00d6");
            keyUmlautA.setLabel("\u00c4");
            keyHash.setLabel("'");
            keyPipe.setLabel("");
            keyLess.setLabel(">");
            keyComma.setLabel(";");
            keyPeriod.setLabel(":");
            keyMinus.setLabel("_");
            keySuperscript2.setLabel("");
            keySuperscript3.setLabel("");
            keyBraceOpen.setLabel("");
            keyBracketOpen.setLabel("");
            keyBracketClose.setLabel("");
            keyBraceClose.setLabel("");
            keyBackslash.setLabel("");
        } else {
            key0.setLabel("0");
            key1.setLabel("1");
            key2.setLabel("2");
            key3.setLabel("3");
            key4.setLabel("4");
            key5.setLabel("5");
            key6.setLabel("6");
            key7.setLabel("7");
            key8.setLabel("8");
            key9.setLabel("9");
            keyA.setLabel("a");
            keyB.setLabel("b");
            keyC.setLabel("c");
            keyD.setLabel("d");
            keyE.setLabel("e");
            keyF.setLabel("f");
            keyG.setLabel("g");
            keyH.setLabel("h");
            keyI.setLabel("i");
            keyJ.setLabel("j");
            keyK.setLabel("k");
            keyL.setLabel("l");
            keyM.setLabel("m");
            keyN.setLabel("n");
            keyO.setLabel("o");
            keyP.setLabel("p");
            keyQ.setLabel("q");
            keyR.setLabel("r");
            keyS.setLabel("s");
            keyT.setLabel("t");
            keyU.setLabel("u");
            keyV.setLabel("v");
            keyW.setLabel("w");
            keyX.setLabel("x");
            keyY.setLabel("y");
            keyZ.setLabel("z");
            keyCaret.setLabel("^");
            if (!compact) {
                keySharpS.setLabel("\u00df");
                keyAcute.setLabel("\u00b4");
            } else {
                keySharpS.setLabel("");
                keyAcute.setLabel("");
            }
            keyAt.setLabel("@");
            keyUmlautU.setLabel("\u00fc");
            keyPlus.setLabel("+");
            // If setting "~" throws, the key is labelled "~~" and then types two tildes.
            try {
                keyTilde.setLabel("~");
            } catch (Exception ex) {
                keyTilde.setLabel("~~");
            }
            keyUmlautO.setLabel("\u00f6");
            keyUmlautA.setLabel("\u00e4");
            keyHash.setLabel("#");
            keyPipe.setLabel("|");
            keyLess.setLabel("<");
            keyComma.setLabel(",");
            keyPeriod.setLabel(".");
            keyMinus.setLabel("-");
            keySuperscript2.setLabel("\u00b2");
            keySuperscript3.setLabel("\u00b3");
            keyBraceOpen.setLabel("{");
            keyBracketOpen.setLabel("[");
            keyBracketClose.setLabel("]");
            keyBraceClose.setLabel("}");
            keyBackslash.setLabel("\\");
        }
        // Stored after relabelling, so the Shift key's next toggle starts from the state now
        // shown.
        this.shifted = shifted;
    }

    /**
     * Appends to the field, or replaces it on the first key after init: preset "42", press "7"
     * gives "7", then "3" gives "73".
     */
    private void appendKey(String value) {
        String oldText = input.getText();
        // The first key press replaces the preset text
        if (replaceMode) {
            replaceMode = false;
            oldText = "";
        }
        input.setText(oldText + value);
    }
    
    @Override
    protected void paintContent(Graphics graphics) {
        graphics.setColor(frameColor);
        // The scaled design rectangle gives the bar's x, y and height, and its scaled width of 6
        // is taken off the full panel width as margin.
        Rectangle scaled = toScreenNoOffset(new Rectangle(3, 2, 6, 20));
        Rectangle bar = new Rectangle(scaled.x, scaled.y, panelBounds.width - scaled.width, scaled.height);
        graphics.fillRect(bar.x, bar.y, bar.width, bar.height);

        graphics.setColor(Color.white);
        // Title baseline at design point (8, 17), white on the bar.
        Rectangle titlePos = toScreenNoOffset(new Rectangle(8, 17, 0, 0));
        graphics.drawString(title, titlePos.x, titlePos.y);

        // Sunken frame around the message line at y 77, drawn only when the label row is shown.
        if (!hideLabels)
            drawBorder(graphics, toScreenNoOffset(new Rectangle(10, 77, 600, 27)), BORDER_SUNKEN);
    }

    @Override
    protected Dimension getDefaultSize() {
        // Two units larger than the 620x316 bounds given to layout in init.
        return new Dimension(622, 318);
    }

    /**
     * Types the button's action command, which is its current label. "Space" is mapped to a real
     * blank; any other label goes to appendKey unchanged.
     */
    class KeyHandler implements java.awt.event.ActionListener {
        public void actionPerformed(ActionEvent event) {
            String actionCommand = event.getActionCommand();
            // Any label other than "Space", including an empty one, is passed to appendKey as is,
            // so an empty key still discards the preset in replace mode.
            if (!actionCommand.equals("Space"))
                appendKey(actionCommand);
            else
                appendKey(" ");
            // Clears any validation warning once the user types again.
            message.setText("");
        }
    }
}
