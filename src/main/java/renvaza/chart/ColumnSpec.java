package renvaza.chart;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.expr.Constant;
import renvaza.expr.Expression;
import renvaza.expr.TextExpression;
import renvaza.expr.VariableRef;
import renvaza.loader.VisuLoader;
import renvaza.util.ColorBandPainter;
import renvaza.util.ColorPalette;
import renvaza.util.CommandList;
import renvaza.util.ElementReference;
import renvaza.util.Formatter;
import renvaza.util.NeighbourIndex;
import renvaza.util.StringUtil;
import renvaza.util.TextBuffer;
import renvaza.util.ValueScaling;
import renvaza.util.VisuAction;

public abstract class ColumnSpec implements Cloneable {
    /**
     * Cache of a one-time reflection probe made by the first formatPrintf call; while
     * longValueOfSupported is false, the Formatter-based paths for d, i, u, x, X, c, e, E, g and G
     * are skipped and the simpler fallbacks in formatPrintf, or no output at all, are used
     * instead.
     */
    private static boolean longValueOfChecked = false;
    private static boolean longValueOfSupported = false;

    // Definitionen fuer Textausrichtung
    final protected static int ALIGN_LEFT = 1;
    /**
     * Bit values read by applyTextFlags: the low three bits (mask 7) choose the horizontal and the
     * next three (mask 56) the vertical alignment, and only a single set bit in each group matches
     * a case.
     */
    final protected static int ALIGN_RIGHT = 2;
    final protected static int ALIGN_HCENTER = 4;
    final protected static int ALIGN_TOP = 8;
    final protected static int ALIGN_BOTTOM = 16;
    final protected static int ALIGN_VCENTER = 32;

    // die Defaultfarben
    static protected Color defaultFillColor = new Color(13947080);
    /**
     * Shadow shades used by drawButtonColored when the button face equals defaultFillColor; any
     * other face color derives its highlight and shadows from a ColorPalette instead.
     */
    static protected Color defaultGrayColor = new Color(8421504);
    static protected Color defaultDarkColor = new Color(4210752);
    static protected Color defaultWhiteColor = new Color(16777215);

    // Statics fuer die Skalierung
    static protected int offsetX = 0;
    /**
     * Pixel origin of the current nesting level in the plain transform; pushScale saves the old
     * pair on offsetStack and moves the origin, popScale restores it, and every draw helper adds
     * it after scaling.
     */
    static protected int offsetY = 0;
    static protected Stack offsetStack = new Stack();
    
    /**
     * Accumulated products of the nested scaling: pushScale multiplies the logical sizes by the
     * inner destination extent and the pixel sizes by the source extent, popScale divides them
     * back out, and scaleX and scaleY are recomputed as logical divided by pixel. toLocal uses the
     * inverse ratio, and createFont checks logicalHeight and pixelHeight to decide whether fonts
     * are resized.
     */
    static protected double pixelWidth = 1.0;
    static protected double logicalWidth = 1.0;
    static protected double pixelHeight = 1.0;
    static protected double logicalHeight = 1.0;
    static protected double scaleX = 1.0;
    static protected double scaleY = 1.0;
    /**
     * Set once pushScale or popScale has recomputed the ratios; computeLineWidth scales a
     * configured lineWidth above 1 only while this is true. resetTransform clears it.
     */
    static protected boolean scaleApplied = false;

    /**
     * Second, independent transform, selected wherever a method takes scaledTransform = true
     * (toLocal, toScreen, scaleWidth, scaleHeight, pushScale, popScale); the drawing helpers read
     * only the plain set, so the two are maintained separately.
     */
    static protected int scaledOffsetX = 0;
    static protected int scaledOffsetY = 0;
    static protected Stack scaledOffsetStack = new Stack();
    
    static protected double scaledPixelWidth = 1.0;
    static protected double scaledLogicalWidth = 1.0;
    static protected double scaledPixelHeight = 1.0;
    static protected double scaledLogicalHeight = 1.0;
    static protected double scaledScaleX = 1.0;
    static protected double scaledScaleY = 1.0;
    static protected boolean scaledLayoutActive = false;

    /**
     * One tooltip window for all elements; handleTap hides it on a miss only when isOwnedBy
     * reports this element, so a tap outside one element does not close another element's tooltip.
     */
    static public Tooltip tooltipManager = new Tooltip();

    /**
     * Each cache row is a Vector of name, Integer style, Integer size and the Font; getCachedFont
     * searches the rows linearly and only appends new ones, and the cache is static, so all
     * elements share it.
     */
    static protected Vector fontCache = new Vector();
    static protected Font defaultFont = new Font("Arial", Font.PLAIN, 12);

    protected String fontName;
    /**
     * Font size as configured; applyAttribute stores it as a positive value with 0 meaning 11, and
     * createFont may replace it from exprFontHeight before scaling.
     */
    protected int fontHeight;
    /**
     * Only the value FONT_WEIGHT_700 matters: createFont turns it into bold when no font-flags
     * expression is set.
     */
    protected int fontWeight;
    protected int fontCharSet;
    protected boolean fontItalic;
    protected boolean fontUnderline;
    protected boolean fontStrikeOut;
    protected boolean enableTextInput;
    /**
     * Frame line style taken from the frame-flags expression in updateAppearance; drawScaledRect
     * draws dashed edges with it only while the frame is one pixel thick and the value is not 0.
     */
    protected int dashStyle = 0;

    // Datenelemente zum Neuzeichnen (Optimierung)
    protected boolean needsRedraw = true;
    /**
     * Set by getFormattedText the first time it formats a %t clock text; needsRedrawCheck then
     * stays true, so the element is collected as dirty on every pass, and nothing here clears the
     * flag again.
     */
    protected boolean timeDisplayed = false;
    /**
     * Optional outer clip shared by all elements and set through setClipRect; drawText uses only
     * its right and bottom edges to trim the text clip.
     */
    protected static Rectangle clipRect = null;
    /**
     * Reused scratch rectangle for the trimmed clip in drawText; it is static, so its contents
     * only hold until the next drawText call of any element.
     */
    protected static Rectangle scratchRect = new Rectangle();

    /**
     * Standard weight steps; createFont only checks for 700.
     */
    public static final int FONT_WEIGHT_100 = 100;
    public static final int FONT_WEIGHT_200 = 200;
    public static final int FONT_WEIGHT_300 = 300;
    public static final int FONT_WEIGHT_400 = 400;
    public static final int FONT_WEIGHT_500 = 500;
    public static final int FONT_WEIGHT_600 = 600;
    public static final int FONT_WEIGHT_700 = 700;
    public static final int FONT_WEIGHT_800 = 800;
    public static final int FONT_WEIGHT_900 = 900;

    // Access Controlls
    public static final int ACCESS_LEVEL_COUNT = 8;
    /**
     * Entries of accessLevels, one per user level: ACCESS_RW allows interaction (see isReadOnly),
     * ACCESS_R shows the element but blocks input, ACCESS_NONE also hides it in updateAppearance.
     * The access-levels attribute spells them 'rw', 'r' and '-'.
     */
    protected static final int ACCESS_R = 1;
    protected static final int ACCESS_RW = 2;
    protected static final int ACCESS_NONE = 0;

    /**
     * English month names inserted by formatDate for %B (and the abbreviations below for %b) as
     * quoted literals, so these names do not follow the default locale.
     */
    private static final String[] MONTH_NAMES = {
        "January", "February", "March", "April", "May",
        "June", "July", "August", "September",
        "October", "November", "December"
    };

    private static final String[] MONTH_ABBREVIATIONS = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Used by formatDate for %w: the 'EEE' output of SimpleDateFormat is matched against this list
     * to get 0 for Sunday through 6 for Saturday; a day name that matches none, for example from
     * another default locale, yields 0.
     */
    private static final String[] DAY_ABBREVIATIONS = {
        "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

    /**
     * When true, handleAction swaps the modes passed to VisuAction.run for the tap variable: the
     * press uses mode 2 and the release mode 1, instead of press 1 and release 2.
     */
    protected boolean tapFalse;			// die Tap-Variable nimmt false an

    protected static final int STYLE_1 = 1;
    protected static final int STYLE_2 = 2;
    protected static final int STYLE_4 = 4;
    protected static final int STYLE_8 = 8;

    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;

    protected static final int LEVEL_0 = 0;
    protected static final int LEVEL_1 = 1;
    protected static final int LEVEL_2 = 2;

    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;

    /**
     * Either literal text or a key into variables: getDisplayText first looks textFormat up in the
     * table and uses its first operand, and only falls back to the string itself when there is no
     * entry. applyAttribute unquotes it and strips accelerator marks on load.
     */
    protected String textFormat;
    /**
     * Key of the operand vector whose value is formatted into the text; the name of its first
     * item, with a leading '.' removed, also names the variable that text input edits.
     */
    protected String textDisplay;
    /**
     * Keys of the gain and offset operand vectors handed to ValueScaling by createFormatter; a
     * null key gives a null vector there.
     */
    protected String textVarGain;
    protected String textVarOffset;
    /**
     * Text id for translation; -1, also the result of an unparsable text-id attribute, means the
     * element keeps its own text. For file type 1, getDisplayText and drawText build the keys
     * '<page name>.<id>' and '<page name>.<id>.tip' from it.
     */
    protected int textId = -1;
    protected int elemId;
    protected String tooltip;

    /**
     * Each expr* field holds the key of an operand vector in variables, not the expression text
     * itself; it is evaluated on demand through getIntValue, getBooleanValue or getStringValue,
     * and a null or empty key switches the feature off.
     */
    protected String exprAngle;
    protected String exprBottom;
    protected String exprInvisible;
    protected String exprLeft;
    protected String exprLowerBound;
    protected String exprRight;
    protected String exprScale;
    protected String exprTapVar;
    protected String exprToggleColor;
    protected String exprToggleVar;
    protected String exprTop;
    protected String exprUpperBound;
    protected String exprXpos;
    protected String exprYpos;
    protected String exprZoom;
    protected String exprFileName;
	/**
	 * Attribute colors as configured; updateAppearance derives currentFillColor and
	 * currentFrameColor from these or from the color expressions.
	 */
	protected Color transparencyColor;
    protected Color frameColor;
    protected Color frameColorAlarm;
    protected Color fontColor;
    protected Color fillColor;
    protected Color fillColorAlarm;
    // die aktuell gueltigen Farben
    protected Color currentFillColor = Color.white;
    /**
     * Colors in effect for drawing. updateAppearance recomputes them on every call (not for
     * buttons, and bitmaps keep their fill in the normal state), and applyAttribute sets them as
     * soon as fill-color or frame-color is read, so the element has its colors before the first
     * update.
     */
    protected Color currentFrameColor = Color.white;
    /**
     * Accepted values are 'left', 'right' and 'center' horizontally and 'top', 'bottom' and
     * 'center' vertically; applyTextFlags may overwrite them from an expression, drawTextLines
     * turns null into 'center', and getTextPosition puts any other value at (0, 0).
     */
    protected String textAlignHorz = "left";//  Textausrichtung in der Waagerechten
    protected String textAlignVert = "top"; //  Textausrichtung in der Senkrechten

    public static final double DEFAULT_SCALE = 1000.0;		// die Defaultskalierung

    protected int lineWidth;
    /**
     * Pixel width in effect, recomputed by computeLineWidth before drawing; for example lineWidth
     * 3 with scaleY 1.5 gives roundHalfAway(4.5) = 5.
     */
    protected int lineThickness;			// = lineWidth*scaleY
    /**
     * Set from attributes; when the fill-flags or frame-flags expression exists, updateAppearance
     * replaces them with value == 0, so 0 means draw and any other number means off.
     */
    protected boolean hasFrameColor;
    protected boolean hasInsideColor;
    /**
     * True while the toggle-color expression evaluates to true; updateAppearance then picks the
     * alarm colors.
     */
    protected boolean alarmActive;
    protected boolean transparent;
    protected boolean visible;
    /**
     * Set by the 'center' attribute, written as 'x,y'.
     */
    protected int centerX;
    protected int centerY;
    /**
     * When true, pushScale and popScale apply the smaller of the two axis ratios to both axes so
     * the content keeps its proportions; copyTo carries it over.
     */
    protected boolean keepAspect = false;

    /**
     * Indexed directly by VisuLoader.getUserLevel(), so that level must lie in
     * 0..ACCESS_LEVEL_COUNT - 1.
     */
    protected int[] accessLevels;

    protected String exprInputDisabled;
    protected String exprTooltipDisplay;

    protected String exprTextFlags;
    protected String exprTextColor;
    protected String exprFontHeight;
    protected String exprFontFlags;
    protected String exprFontName;

    protected String exprLineWidth;
    protected String exprFillColor;
    protected String exprFillColorAlarm;
    protected String exprFrameColor;
    protected String exprFrameColorAlarm;
    protected String exprFillFlags;
    protected String exprFrameFlags;

    /**
     * Limits and title for text input; loadInputExpressions and showTextInput overwrite them from
     * the text-input-*-expr operands when those give non-empty text, and the new values stay for
     * later calls.
     */
    protected String textInputMin;
    protected String textInputMax;
    protected String textInputDialogTitle;
    /**
     * When true, formatPrintf replaces each character of a formatted value with '*', and the flag
     * is handed to editors and dialogs for masked input.
     */
    protected boolean hiddenFlag = false;

    /**
     * Counters for failed dynamic-text lookups in substituteTextVariables; reset() and copyTo()
     * start them again from zero.
     */
    protected boolean errorShown;
    protected int borderWidth = 1;
    protected int borderWidthCopy = borderWidth;

    protected int errorCount = 0;
    /**
     * Compared with the source width in pushScale and popScale: when dstRight - dstLeft +
     * borderAdjust equals srcWidth, no rescaling happens. It is 2 unless
     * RenvaZa.correctReferencePainting is set, which makes it 1.
     */
    private int borderAdjust = 2;

    /**
     * Cached by getCursor on first use and kept until setCursor replaces it.
     */
    protected Cursor cursor = null;

    /**
     * Maps expression keys to Vectors of operands; setVariable fills it, VisuAction.evaluate
     * reduces a vector to one Expression, and copyTo gives each copy its own table.
     */
    protected Hashtable variables;

    protected boolean selected = false;

    /**
     * 0 opens the inline editor through showTextInput; 1 and 2 open dialog 1 or 2 through
     * showDialog with the same argument list.
     */
    protected int textInputType;

    /**
     * True between a press and its release; a repeated press while it is set does not write the
     * tap variable again.
     */
    boolean pressed;

    // Das Seitenobjekt, auf dem die Grafik-Elemente dargestellt werden.
    protected DrawContext page;

    // der Konstruktor
    public ColumnSpec(DrawContext page) {
        // Defaults before attributes arrive: black frame colors, white fill colors, line width 1,
        // visible, read-write for every user level, empty input limits and format. actions must
        // exist because several methods use it without a null check.
        variables = new Hashtable();
        frameColor = new Color(0, 0, 0);
        frameColorAlarm = new Color(0, 0, 0);
        fillColor = new Color(255, 255, 255);
        fillColorAlarm = new Color(255, 255, 255);
        lineWidth = 1;
        this.page = page;
        visible = true;
        accessLevels = new int[ACCESS_LEVEL_COUNT];
        for (int i = 0; i < ACCESS_LEVEL_COUNT; i++) {
            accessLevels[i] = ACCESS_RW;
        }
        textInputType = 0;
        textInputMin = "";
        textInputMax = "";
        textFormat = "";
        textInputDialogTitle = "";
        actions = new CommandList();

        // borderAdjust is fixed after construction; it sets the tolerance pushScale and popScale
        // use when deciding whether a nesting needs rescaling.
        if (RenvaZa.correctReferencePainting) {
            borderAdjust = 1;
        }
    }

    /**
     * Retrieve the tooltip shared manager
     */
    public static Tooltip getTooltipManager() {
        return ColumnSpec.tooltipManager;
    }

    /**
     * Restores the identity transform and discards every offset saved by pushScale, so it ends all
     * open plain-transform nestings at once.
     */
    public static void resetTransform() {
        ColumnSpec.offsetX = 0;
        ColumnSpec.offsetY = 0;
        ColumnSpec.offsetStack.removeAllElements();

        ColumnSpec.pixelWidth = 1.0;
        ColumnSpec.logicalWidth = 1.0;
        ColumnSpec.pixelHeight = 1.0;
        ColumnSpec.logicalHeight = 1.0;
        ColumnSpec.scaleX = 1.0;
        ColumnSpec.scaleY = 1.0;
        ColumnSpec.scaleApplied = false;
    }

    /**
     * Same as resetTransform, for the scaled transform set.
     */
    public static void resetScaledTransform() {
        ColumnSpec.scaledOffsetX = 0;
        ColumnSpec.scaledOffsetY = 0;
        ColumnSpec.scaledOffsetStack.removeAllElements();

        ColumnSpec.scaledPixelWidth = 1.0;
        ColumnSpec.scaledLogicalWidth = 1.0;
        ColumnSpec.scaledPixelHeight = 1.0;
        ColumnSpec.scaledLogicalHeight = 1.0;
        ColumnSpec.scaledScaleX = 1.0;
        ColumnSpec.scaledScaleY = 1.0;
        ColumnSpec.scaledLayoutActive = false;
    }

    /*
     * onReset sind die Eigenschaften, die von dem erbenden Widget zurueckgesetzt
     * werden müssen
     */
    protected void onReset() {
    }

    /**
     * Clears the dynamic-text error counters so failed lookups are counted from zero again, then
     * lets the subclass reset its own state through onReset.
     */
    public void reset() {
        errorCount = 0;
        errorShown = false;
        onReset();
    }

    public void onInit() {
    }

    /**
     * Recomputes the state that comes from expressions: visibility is first assumed, colors and
     * fill/frame flags are derived (skipped for buttons), then the invisibility expression, the
     * frame style, the access level and finally untranslated dynamic texts may hide the element.
     * It must run before painting for changed variable values to show.
     */
    public void updateAppearance(VisuLoader loader) {
        visible = true;
        alarmActive = false;

        // Buttons keep their colors and fill/frame flags; only visibility, dash style and access
        // are evaluated for them.
        if (!(this instanceof ButtonElement)) {
            // Pruefung auf Toggle-Bedingung
            if (exprToggleColor != null && exprToggleColor.length() > 0) {
                // A toggle-color expression switches between the normal and the alarm color pairs;
                // each single color may still come from its own expression, which wins over the
                // attribute value.
                alarmActive = getBooleanValue(exprToggleColor);

                if (!alarmActive) {
                    // Bitmaps leave currentFillColor unchanged in the normal state, though the
                    // alarm branch below still sets it.
                    if (!(this instanceof BitmapElement)) {
                        if (exprFillColor != null && exprFillColor.length() > 0) {
                            // intToColor reads the value as BGR, so 0x0000FF becomes red.
                            currentFillColor = intToColor(getIntValue(exprFillColor));
                        } else {
                            currentFillColor = fillColor;
                        }
                    }

                    if (exprFrameColor != null && exprFrameColor.length() > 0) {
                        currentFrameColor = intToColor(getIntValue(exprFrameColor));
                    } else {
                        currentFrameColor = frameColor;
                    }
                } else {
                    if (exprFillColorAlarm != null && exprFillColorAlarm.length() > 0) {
                        currentFillColor = intToColor(getIntValue(exprFillColorAlarm));
                    } else {
                        currentFillColor = fillColorAlarm;
                    }

                    if (exprFrameColorAlarm != null && exprFrameColorAlarm.length() > 0) {
                        currentFrameColor = intToColor(getIntValue(exprFrameColorAlarm));
                    } else {
                        currentFrameColor = frameColorAlarm;
                    }
                }
            } else {

                if (exprFillColor != null && exprFillColor.length() > 0) {
                    currentFillColor = intToColor(getIntValue(exprFillColor));
                } else {
                    currentFillColor = fillColor;
                }

                if (exprFrameColor != null && exprFrameColor.length() > 0) {
                    currentFrameColor = intToColor(getIntValue(exprFrameColor));
                } else {
                    currentFrameColor = frameColor;
                }
            }

            if (exprFillFlags != null && exprFillFlags.length() > 0) {
                // A value of 0 enables the fill; any other number disables it.
                hasInsideColor = (getIntValue(exprFillFlags) == 0);
            }

            if (exprFrameFlags != null && exprFrameFlags.length() > 0) {
                // The same frame-flags value also sets dashStyle below, for buttons as well.
                hasFrameColor = (getIntValue(exprFrameFlags) == 0);
            }
        }

        // Sichtbarkeit
        if (exprInvisible != null && exprInvisible.length() > 0
                && getBooleanValue(exprInvisible)) {
            // getBooleanValue treats only a numeric value whose int part is 1, or a Boolean true,
            // as true.
            visible = false;
        }

        if (exprFrameFlags != null && exprFrameFlags.length() > 0) {
            dashStyle = getIntValue(exprFrameFlags);
        }

        // Access levels
        if (accessLevels[VisuLoader.getUserLevel()] == ACCESS_NONE) {
            // No access for the current user level hides the element whatever the expressions
            // above gave.
            visible = false;
        }

        // Verstecken von nicht übersetzten Texten.
        if (DrawContext.useDynamicText && DrawContext.hideElements) {
            // With dynamic texts and hiding enabled, an element whose text holds a '%<name>'
            // placeholder is checked against the dynamic text table: name in lower case, then the
            // displayed value, then the current language. Visibility is first set back to true and
            // then cleared when a checked step has no entry.
            String displayText = getDisplayText();
            if (displayText != null && displayText.length() > 0 && displayText.indexOf("%<") >= 0
                    && textDisplay != null && variables != null) {
                Expression expr = VisuAction.evaluate((Vector) variables.get(textDisplay));
                if (expr != null && expr.getObject() != null) {
                    visible = true;
                    int beg = displayText.indexOf("%<");
                    String language = VisuLoader.getCurrentLanguage().trim();
                    String name = displayText.substring(beg + 2, displayText.indexOf(">", beg));
                    String text = expr.getObject().toString();
                    StringTokenizer st = null;
                    // A value with ';' after its first character is a list; its first token
                    // belongs to the first placeholder, and each later placeholder takes the next
                    // token.
                    if (text.indexOf(';') > 0) {
                        // multiple strings found which defines an array [String,String,..]
                        // the first element defined the content
                        st = new StringTokenizer(text, ";", false);
                        text = st.nextToken();
                    }
                    Hashtable languageTable = VisuLoader.getCurrentVisu().getDynamicTexts();
                    if (languageTable != null) {
                        // Each pass checks one placeholder; the method returns when no further
                        // '%<' follows or the value is not a list, and the loop ends when the list
                        // runs out of tokens.
                        do {
                            Hashtable localLanguageTable = (Hashtable) languageTable.get(name.toLowerCase());
                            if (localLanguageTable != null) {
                                Hashtable texts = (Hashtable) localLanguageTable.get(text);
                                if (texts != null) {
                                    String translatedText = (String) texts.get(language);
                                    if (translatedText == null) {
                                        visible = false;
                                    }
                                } else {
                                    visible = false;
                                }
                            }
                            beg = displayText.indexOf("%<", beg + 1);
                            if (beg < 0 || st == null) {
                                return;
                            }
                            name = displayText.substring(beg + 2, displayText.indexOf(">", beg));
                            text = st.nextToken();
                        } while (st.hasMoreTokens());
                    }
                }
            }
        }
    }
    
    protected CommandList actions;
    public CommandList getActions() {
        return actions;
    }

    /**
     * Links this element to the variables its expressions read: for every operand vector in
     * variables, and for the extra parameters and parameters of each special action entry, text
     * expressions are first resolved against page_variables, and the matching core variable,
     * looked up in lower case, gets this element as a listener. Hashtable items in the vectors are
     * skipped.
     */
    public void updateVariables(Hashtable params, Hashtable page_variables) {
        Enumeration variableName = variables.elements();

        while (variableName.hasMoreElements()) {
            Vector value = (Vector) variableName.nextElement();

            for (int i = 0; i < value.size(); i++) {
                if (!(value.elementAt(i) instanceof Hashtable)) {
                    Expression exp = (Expression) value.elementAt(i);

                    if (exp instanceof TextExpression) {
                        ((TextExpression) exp).resolve(page_variables);
                    }
                    if (exp instanceof VariableRef || exp instanceof TextExpression) {
                        VisuVariable dv = RenvaZa.getInstance().getCore().findVariable(((VariableRef) exp).getName().toLowerCase());
                        if (dv != null) {
                            dv.addListener(this);
                        }
                    }
                }
            }
        }


        // Special action entries hold their own operand vectors, which need the same resolving and
        // listener registration as the element's own.
        Vector additionalEntries = actions.getSpecialEntries();
        if (additionalEntries.size() > 0) {
            for (int j = 0; j < additionalEntries.size(); j++) {
                VisuAction va = (VisuAction) additionalEntries.elementAt(j);
                // x = 0 handles the extra parameters, x = 1 the normal parameters.
                for (int x = 0; x < 2; x++) {
                    Vector value = null;

                    if (x == 0) {
                        value = va.getExtraParams();
                    } else {
                        value = va.getParams();
                    }

                    for (int i = 0; i < value.size(); i++) {
                        if (!(value.elementAt(i) instanceof Hashtable)) {
                            Expression exp = (Expression) value.elementAt(i);

                            if (exp instanceof TextExpression) {
                                ((TextExpression) exp).resolve(page_variables);
                            }
                            if (exp instanceof VariableRef || exp instanceof TextExpression) {
                                VisuVariable dv = RenvaZa.getInstance().getCore().findVariable(((VariableRef) exp).getName().toLowerCase());
                                if (dv != null) {
                                    dv.addListener(this);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void onVariable(String name, String value) {
    }

    /**
     * Registers the element under its inset bounds (see insetRect), so neighbour lookups match its
     * inner area; each reference starts as a single-node list.
     */
    public void addToNeighbourIndex(NeighbourIndex buffer) {
        ElementReference ref = new ElementReference();
        ref.element = this;
        ref.next = null;
        buffer.add(insetRect(getBounds()), ref);
    }

    
    /**
     * Stores one configuration attribute, matching the name case-insensitively; unknown names are
     * ignored. Numbers are parsed with new Integer, so a malformed value throws
     * NumberFormatException everywhere except text-id, which falls back to -1; boolean values are
     * true only for 'true' in any case.
     */
    public void applyAttribute(String attrname, String value) {

        if (attrname.equalsIgnoreCase("line-width")) {
            lineWidth = new Integer(value).intValue();
        } else if (attrname.equalsIgnoreCase("text-format")) {
            // Accelerator marks are stripped once here, so drawing only sees the visible text (see
            // stripAccelerators).
            textFormat = unquote(value);
            textFormat = stripAccelerators(textFormat);
        } else if (attrname.equalsIgnoreCase("text-display")) {
            textDisplay = unquote(value);
        } else if (attrname.equalsIgnoreCase("text-var-gain")) {
            textVarGain = unquote(value);
        } else if (attrname.equalsIgnoreCase("text-var-offset")) {
            textVarOffset = unquote(value);
        } else if (attrname.equalsIgnoreCase("tooltip")) {
            tooltip = unquote(value);
        } else if (attrname.equalsIgnoreCase("text-align-horz")) {
            textAlignHorz = value;
        } else if (attrname.equalsIgnoreCase("text-align-vert")) {
            textAlignVert = value;
        } else if (attrname.equalsIgnoreCase("frame-color")) {
            frameColor = StringUtil.parseColor(value);
            // Also set as the current color, so the configured color shows before the first
            // updateAppearance.
            currentFrameColor = frameColor;
        } else if (attrname.equalsIgnoreCase("fill-color")) {
            fillColor = StringUtil.parseColor(value);
            currentFillColor = fillColor;
        } else if (attrname.equalsIgnoreCase("frame-color-alarm")) {
            frameColorAlarm = StringUtil.parseColor(value);
        } else if (attrname.equalsIgnoreCase("fill-color-alarm")) {
            fillColorAlarm = StringUtil.parseColor(value);
        } else if (attrname.equalsIgnoreCase("font-color")) {
            fontColor = StringUtil.parseColor(value);
        } else if (attrname.equalsIgnoreCase("transparency-color")) {
            transparencyColor = StringUtil.parseColor(value);
        } else if (attrname.equalsIgnoreCase("text-id")) {
            try {
                textId = new Integer(value).intValue();
            } catch (Exception e) {
                textId = -1;
            }
        } else if (attrname.equalsIgnoreCase("elem-id")) {
            elemId = new Integer(value).intValue();
        } else if (attrname.equalsIgnoreCase("has-frame-color")) {
            hasFrameColor = new Boolean(value).booleanValue();
        } else if (attrname.equalsIgnoreCase("has-inside-color")) {
            hasInsideColor = new Boolean(value).booleanValue();
        } else if (attrname.equalsIgnoreCase("expr-xpos")) {
            exprXpos = value;
        } else if (attrname.equalsIgnoreCase("expr-ypos")) {
            exprYpos = value;
        } else if (attrname.equalsIgnoreCase("expr-top")) {
            exprTop = value;
        } else if (attrname.equalsIgnoreCase("expr-bottom")) {
            exprBottom = value;
        } else if (attrname.equalsIgnoreCase("expr-left")) {
            exprLeft = value;
        } else if (attrname.equalsIgnoreCase("expr-right")) {
            exprRight = value;
        } else if (attrname.equalsIgnoreCase("expr-scale")) {
            exprScale = value;
        } else if (attrname.equalsIgnoreCase("expr-angle")) {
            exprAngle = value;
        } else if (attrname.equalsIgnoreCase("expr-invisible")) {
            exprInvisible = value;
        } else if (attrname.equalsIgnoreCase("expr-lower-bound")) {
            exprLowerBound = value;
        } else if (attrname.equalsIgnoreCase("expr-toggle-color")) {
            exprToggleColor = value;
        } else if (attrname.equalsIgnoreCase("expr-tap-var")) {
            exprTapVar = value;
        } else if (attrname.equalsIgnoreCase("tap-false")) {
            tapFalse = new Boolean(value).booleanValue();
        } else if (attrname.equalsIgnoreCase("expr-toggle-var")) {
            exprToggleVar = value;
        } else if (attrname.equalsIgnoreCase("expr-upper-bound")) {
            exprUpperBound = value;
        } else if (attrname.equalsIgnoreCase("expr-xpos")) {
            exprXpos = value;
        } else if (attrname.equalsIgnoreCase("expr-ypos")) {
            exprYpos = value;
        } else if (attrname.equalsIgnoreCase("expr-zoom")) {
            exprZoom = value;
        } else if (attrname.equalsIgnoreCase("expr-file-name")) {
            // the key of the expression that gives a bitmap's file name at run time
            exprFileName = value;
        } else if (attrname.equalsIgnoreCase("font-name")) {
            fontName = value;
        } else if (attrname.equalsIgnoreCase("font-height")) {
            // 0 becomes the default 11, and a negative height keeps only its magnitude, e.g. -13
            // becomes 13.
            fontHeight = new Integer(value).intValue();
            // Default zuweisen
            if (fontHeight == 0) {
                fontHeight = 11;
            }
            if (fontHeight < 0) {
                fontHeight = -fontHeight;
            }
        } else if (attrname.equalsIgnoreCase("font-weight")) {
            fontWeight = new Integer(value).intValue();
        } else if (attrname.equalsIgnoreCase("font-char-set")) {
            fontCharSet = new Integer(value).intValue();
        } else if (attrname.equalsIgnoreCase("font-italic")) {
            fontItalic = new Boolean(value).booleanValue();
        } else if (attrname.equalsIgnoreCase("font-underline")) {
            fontUnderline = new Boolean(value).booleanValue();
        } else if (attrname.equalsIgnoreCase("font-strike-out")) {
            fontStrikeOut = new Boolean(value).booleanValue();
        } else if (attrname.equalsIgnoreCase("enable-text-input")) {
            enableTextInput = new Boolean(value).booleanValue();
        } else if (attrname.equalsIgnoreCase("transparent")) {
            transparent = new Boolean(value).booleanValue();
        } else if (attrname.equalsIgnoreCase("center")) {
            // Expects 'x,y'; a value without a comma throws NoSuchElementException from the second
            // nextToken.
            StringTokenizer strTok = new StringTokenizer(value, ",");
            centerX = new Integer(strTok.nextToken()).intValue();
            centerY = new Integer(strTok.nextToken()).intValue();
        } else if (attrname.equalsIgnoreCase("access-levels")) {
            // Expects at least eight comma-separated tokens, one per user level in order; fewer
            // throw NoSuchElementException, and a token other than 'rw', 'r' or '-' leaves that
            // level at its previous value.
            StringTokenizer levelTokenizer = new StringTokenizer(value, ",");
            for (int i = 0; i < ACCESS_LEVEL_COUNT; i++) {
                String actLevel = levelTokenizer.nextToken();
                if (actLevel.equals("rw")) {
                    accessLevels[i] = ACCESS_RW;
                } else if (actLevel.equals("r")) {
                    accessLevels[i] = ACCESS_R;
                } else if (actLevel.equals("-")) {
                    accessLevels[i] = ACCESS_NONE;
                }
            }
        } else if (attrname.equalsIgnoreCase("expr-input-disabled")) {
            exprInputDisabled = value;
        } else if (attrname.equalsIgnoreCase("expr-tooltip-display")) {
            exprTooltipDisplay = value;
        } else if (attrname.equalsIgnoreCase("expr-text-flags")) {
            exprTextFlags = value;
        } else if (attrname.equalsIgnoreCase("expr-text-color")) {
            exprTextColor = value;
        } else if (attrname.equalsIgnoreCase("expr-font-height")) {
            exprFontHeight = value;
        } else if (attrname.equalsIgnoreCase("expr-font-flags")) {
            exprFontFlags = value;
        } else if (attrname.equalsIgnoreCase("expr-font-name")) {
            exprFontName = value;
        } else if (attrname.equalsIgnoreCase("expr-line-width")) {
            exprLineWidth = value;
        } else if (attrname.equalsIgnoreCase("expr-fill-color")) {
            exprFillColor = value;
        } else if (attrname.equalsIgnoreCase("expr-fill-color-alarm")) {
            exprFillColorAlarm = value;
        } else if (attrname.equalsIgnoreCase("expr-frame-color")) {
            exprFrameColor = value;
        } else if (attrname.equalsIgnoreCase("expr-frame-color-alarm")) {
            exprFrameColorAlarm = value;
        } else if (attrname.equalsIgnoreCase("expr-fill-flags")) {
            exprFillFlags = value;
        } else if (attrname.equalsIgnoreCase("expr-frame-flags")) {
            exprFrameFlags = value;
        } else if (attrname.equalsIgnoreCase("text-input-type")) {
            textInputType = new Integer(value).intValue();
        } else if (attrname.equalsIgnoreCase("text-input-min")) {
            textInputMin = value;
        } else if (attrname.equalsIgnoreCase("text-input-max")) {
            textInputMax = value;
        } else if (attrname.equalsIgnoreCase("text-input-dialog-title")) {
            textInputDialogTitle = value;
        } else if (attrname.equalsIgnoreCase("hidden-input")) {
            hiddenFlag = new Boolean(value).booleanValue();
        }
    }

    /**
     * Called at the start of every parameter tag with its optional type attribute, before the
     * value reaches applyAttribute. Elements with sections (the trend) override it.
     */
    public void initParameter(String tag, String type) {
    }

    /**
     * An expression parameter's value is the key under which its operands were stored with
     * setVariable, so the key is returned as it is.
     */
    public String parseExpression(String value) {
        return value;
    }

    /**
     * Removes one surrounding pair of double quotes, so "abc" in quotes becomes abc; a value not
     * quoted at both ends is returned unchanged.
     */
    public String unquote(String value) {
        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        } else {
            return value;
        }
    }

    // converts a BGR value into a color
    protected Color intToColor(int intColor) {
        // Interprets the int as 0xBBGGRR: the hex form is cut to its last six digits and
        // zero-padded to six, then the byte pairs are read as blue, green, red. Example: 0x0080FF
        // gives '0080ff', col = {0, 128, 255} and new Color(255, 128, 0). For negative values the
        // eight-digit two's complement form loses its top byte.
        String color = Integer.toHexString(intColor);
        int length = color.length();
        if (length > 6) {
            color = color.substring((length - 6), length);
        }
        // insert leading zeroes until color string is valid
        for (int i = (6 - length); i > 0; i--) {
            color = "0" + color;
        }

        int[] col = new int[3];
        for (int i = 0; i < 3; i++) {
            col[i] = parseHex(color.substring(i * 2, i * 2 + 2).toLowerCase());
        }
        return new Color(col[2], col[1], col[0]);
    }

    /**
     * Reads lower-case hex digits; any other character, including 'A' to 'F', makes the whole
     * result 0. Example: '1f' gives 1 * 16 + 15 = 31, while '1F' gives 0. An empty string gives 0.
     */
    public static int parseHex(String s) {
        int erg = 0;
        int hexwert;
        char chr;

        for (int i = 0, len = s.length(); i < len; i++) {
            chr = s.charAt(i);
            if (chr >= '0' && chr <= '9') {
                hexwert = chr - '0';
            } else if (chr >= 'a' && chr <= 'f') {
                hexwert = chr - 'a' + 10;
            } else {
                return 0;
            }
            erg = erg * 16 + hexwert;
        }
        return erg;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * 4 means text input, 5 means nothing to interact with (no tap, toggle, zoom or action), 0
     * anything else; getCursor maps these to the text, default and hand cursors.
     */
    public int getInteractionKind() {
        if (enableTextInput) {
            return 4;
        }
        if (exprTapVar == null && exprToggleVar == null && exprZoom == null && !actions.hasEntries()) {
            return 5;
        }
        return 0;
    }

    public Cursor getCursor() {
        // Computed once and cached, so later changes to the interaction settings do not change the
        // cursor unless setCursor replaces it.
        if (cursor == null) {
            if (getInteractionKind() == 4) {
                cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            } else if (getInteractionKind() != 5) {
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            } else {
                cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            }
        }
        return cursor;
    }

    public void setSelected(boolean selected, boolean backward,
            ElementReference elem, boolean singleSelect) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean sendEvent(boolean release, String input) {
        // Key-style event: a press (0) or release (1) with coordinates -1, -1, which makes text
        // input use the center of the bounds; the result of handleAction is ignored and true
        // returned.
        handleAction(RenvaZa.getInstance(), (release ? 1 : 0), -1, -1, input);
        return true;
    }

    /**
     * Search for the next focusable element in the given Diagram
     * with the given start position. If the flag <code>backward</code> is set,
     * the query looks for the previous element. The return value is an index of
     * diagram vector or <code>-1</code> if there was no other item of focus.
     */
    public int findFocusable(DrawContext page, int start, boolean backward) {
        int candidate = -1;
        // An element that blocks focus keeps it, and the start index is returned unchanged without
        // selecting anything.
        if (blocksFocus(backward)) {
            return start;
        }
        int index;
        // Backward search steps down and wraps to the last element from 0 or from an out-of-range
        // start. Forward search steps up and wraps to 0 after the last element, both back round to
        // start. Going forward, a start of -1 examines only element 0.
        if (backward) {
            index = start;
            do {
                if (index <= page.getElementCount() - 1 && index > 0) {
                    index--;
                } else {
                    index = page.getElementCount() - 1;
                }
                if (page.getElementAt(index).isVisibleAndActive()) {
                    candidate = index;
                    break;
                }
            } while (index != start);
        } else {
            index = start;
            int end;
            if (start == -1) {
                end = 0;
            } else {
                end = start;
            }
            do {
                if (index >= page.getElementCount() - 1) {
                    index = 0;
                } else {
                    index++;
                }
                if (page.getElementAt(index).isVisibleAndActive()) {
                    candidate = index;
                    break;
                }
            } while (index != end);
        }
        if (candidate != -1) {
            // The found element is selected here, before the caller gets the index.
            page.getElementAt(candidate).setSelected(true, backward, null, false);
        }
        // index ends equal to start both when no candidate was found and when the only match was
        // the start element itself; both cases return -1, though the second one has just selected
        // that element.
        if (index == start) {
            return -1;
        }
        return candidate;
    }

    /**
     * Flag if the item does not allow setting the focus on another element.
     */
    public boolean blocksFocus(boolean backward) {
        return false;
    }

    /**
     * Shows the element's tooltip when the unscaled point x, y lies in the bounds, placed 20
     * pixels right of and below the absolute point absX, absY. Returns true for any hit on a
     * visible element and false otherwise; a miss hides the tooltip only if this element owns it.
     */
    public boolean handleTap(int x, int y, int absX, int absY, RenvaZa visu) {
        if (visible == false) {
            return false;
        }
        if (containsPoint(x, y)) {
            Point contextPoint = new Point(absX + 20, absY + 20);

            if ((exprTooltipDisplay != null) && (exprTooltipDisplay.length() > 0)) {
                // First the tooltip text is tried as a dynamic-text template with this value; when
                // no '%<' placeholder applies, the expression's string value replaces the tooltip
                // field itself, so it stays changed for later taps.
                Expression expr = VisuAction.evaluate((Vector) variables.get(exprTooltipDisplay));
                if ((expr != null)) {
                    TextBuffer format = new TextBuffer();
                    if (substituteTextVariables(tooltip, expr, format, 0)) {
                        // Hiding first lets show start fresh when the tooltip already belongs to
                        // this element.
                        if (tooltipManager.isOwnedBy(this)) {
                            tooltipManager.hide();
                        }
                        tooltipManager.show(format.text, contextPoint, this, 0);
                        return true;
                    }
                }
                tooltip = getStringValue(exprTooltipDisplay);
            }
            if (tooltip != null && tooltip.length() > 0) {
                if (tooltipManager.isOwnedBy(this)) {
                    tooltipManager.hide();
                }
                tooltipManager.show(tooltip, contextPoint, this, 0);
            } else {
                tooltipManager.hide();
            }
            return true;
        } else {
            if (tooltipManager != null && tooltipManager.isOwnedBy(this)) {
                tooltipManager.hide();
            }
        }
        return false;
    }

    /**
     * Compares against getBounds directly, so x and y must be in the element's unscaled
     * coordinates.
     */
    protected boolean containsPoint(int x, int y) {
        Rectangle lb = getBounds();
        return lb.contains(x, y);
    }

    public void collectChildren(Vector children) {
    }

    public void collectElements(Vector elements) {
    }

    /**
     * Replaces each '%<name>' in text with the dynamic text found under name, then under the
     * expression value (or type when expr is null), then under the current language. The result
     * goes to format.text; a font assigned to that language goes to format.font. Returns true
     * whenever text holds '%<', even if nothing was translated. Returns false for null text or
     * text without '%<'.
     */
    public boolean substituteTextVariables(String text,
            Expression expr,
            TextBuffer format,
            int type) {
        if (text == null) {
            return false;
        }

        int beg = text.indexOf("%<");
        if (beg >= 0) {
            String temp = text;
            boolean textSubstituted = false;
            boolean stringBeforeRemoved = false;
            boolean languageSubstituted = false;
            boolean firstOccurence = true;
            int arrayPos = 0;

            // The language key is trimmed before the lookups; the placeholder name is the text
            // between '%<' and the next '>'.
            String language = VisuLoader.getCurrentLanguage().trim();
            String name = temp.substring(beg + 2, temp.indexOf(">", beg));
            String tmp;

            // Without an expression the type number is the lookup value, e.g. type 3 looks up '3'.
            if (expr != null) {
                tmp = expr.getObject().toString();
            } else {
                tmp = type + "";
            }
            String textToSet = tmp;

            StringTokenizer strTok = null;
            // A value such as 'a;b', with ';' after its first character, is a list whose tokens
            // belong to successive placeholders in order.
            if (tmp.indexOf(';') > 0) {
                // multiple strings found which defines an array [String,String,..]
                strTok = new StringTokenizer(tmp, ";", false);
            }
            Hashtable languageTable = VisuLoader.getCurrentVisu().getDynamicTexts();
            if (languageTable != null) {
                // Each pass resolves one placeholder through languageTable[name in lower
                // case][value][language] and continues only while list tokens remain.
                do {
                    arrayPos++;
                    boolean textWholeFound = false;
                    // Once any placeholder has been translated into the current language, the
                    // default-language fallback below is no longer tried for the following ones.
                    if (languageSubstituted) {
                        firstOccurence = false;
                    }

                    if (strTok != null) {
                        textToSet = strTok.nextToken();
                    }

                    Hashtable localLanguageTable = (Hashtable) languageTable.get(name.toLowerCase());
                    if (localLanguageTable != null) {
                        Hashtable texts = (Hashtable) localLanguageTable.get(textToSet);

                        // When the displayed value has no entry, the value from getObject(true) is
                        // tried; any exception there, including one from a null expr, is ignored
                        // and the previous value is looked up again.
                        if (texts == null) {
                            // try the resolved expression
                            try {
                                textToSet = expr.getObject(true).toString();
                            } catch (Exception e) {
                            }
                            texts = (Hashtable) localLanguageTable.get(textToSet);
                        }

                        if (texts != null) {
                            String translatedText = (String) texts.get(language);
                            if (translatedText != null) {
                                // "": wenn das File diese Referenz-Id ohne Text besitzt
                                // und wenn es nicht die erste Arrayposition ist, wird der
                                // Text geloescht
                                if (translatedText.length() == 0 && arrayPos > 1) {
                                    stringBeforeRemoved = true;
                                }
                                // Example: for 'a;b;c' with an empty entry for b, the placeholders
                                // for b and c both become empty, because stringBeforeRemoved stays
                                // set for every later position.
                                if (stringBeforeRemoved) {
                                    translatedText = "";
                                }
                                // Replaces the placeholder in the text built so far; format.text
                                // always holds the latest version, and temp follows it.
                                format.text = StringUtil.replaceTextOpts(true, temp, "%<" + name + ">", translatedText, true);
                                temp = format.text;
                                // Test if a language has a font assigned
                                String languageFont = (String) VisuLoader.getCurrentVisu().getLanguageFonts().get(language);
                                if (languageFont != null) {
                                    format.font = createFont(languageFont);
                                }
                                textSubstituted = true;
                                languageSubstituted = true;
                                textWholeFound = true;
                            }
                            // Try the project default language if the specified language is not found.
                            if (!textSubstituted && firstOccurence) {
                                // Fallback to the project default language from
                                // DrawContext.getLanguage, tried only before any current-language
                                // success.
                                String defaultLanguage = DrawContext.getLanguage();
                                String defaultText = (String) texts.get(defaultLanguage);
                                if (defaultText != null) {
                                    format.text = StringUtil.replaceText(true, temp, "%<" + name + ">", defaultText);
                                    temp = format.text;
                                    // Test if a language has a font assigned
                                    String languageFont = (String) VisuLoader.getCurrentVisu().getLanguageFonts().get(defaultLanguage);
                                    if (languageFont != null) {
                                        format.font = createFont(languageFont);
                                    }
                                    textSubstituted = true;
                                    textWholeFound = true;
                                }
                            }
                        }
                    }
                    // A placeholder without any text ends the loop; earlier substitutions stay in
                    // format.text.
                    if (!textWholeFound) {
                        break;
                    }
                    // The search restarts at the old position, because the replaced placeholder no
                    // longer starts there.
                    beg = temp.indexOf("%<", beg);
                    // if nothing was found break the loop
                    if (beg < 0) {
                        break;
                    }
                    name = temp.substring(beg + 2, temp.indexOf(">", beg));
                } while (strTok != null && strTok.hasMoreTokens());
            }

            if (!textSubstituted) {
                // Counting from reset, the first eleven failures give empty text; the twelfth
                // raises the count to 12 once and requests a redraw, and from then on the text
                // shows the lower-case placeholder name and the value, e.g. 'unit 3' for '%<Unit>'
                // with value 3.
                int pos = text.indexOf("%<");
                String placeholder = text.substring(pos + 2, text.indexOf(">", pos));
                // after more than ten failed lookups the placeholder name and value are shown
                if (errorCount > 10) {
                    if (errorCount == 11) {
                        errorCount++;
                        needsRedraw = true;
                    }
                    format.text = placeholder.toLowerCase() + " " + tmp;
                } else {
                    format.text = "";
                    errorCount++;
                }
            } else {
                // The first successful substitution requests one redraw, so text that was blank
                // during failed lookups is repainted.
                if (!errorShown) {
                    errorShown = true;
                    needsRedraw = true;
                }
            }
            return true;
        }
        return false;
    }

    public boolean handleClick(int x, int y, RenvaZa visu) {
        return false;
    }

    /**
     * Handles a press (action 0) or release (1) at unscaled x, y; read-only elements return false
     * without a redraw. Presses start text input and write the tap variable; releases write the
     * tap and toggle variables, run the action list and the zoom. Later steps overwrite result,
     * except the action list, which is combined with &&.
     */
    public boolean handleAction(RenvaZa visu, int action, int x, int y, String input) {
        if (isReadOnly()) {
            return false;
        }
        boolean result = true;
        markRedraw();
        switch (action) {
            // pressed
            case 0:
                if (enableTextInput) {
                    // Coordinates -1, -1 come from sendEvent; the center of the unscaled bounds is
                    // used instead, so the input band test in showTextInput can hit.
                    if (x == -1 && y == -1) {
                        Rectangle rect = getBounds();
                        x = rect.x + rect.width / 2;
                        y = rect.y + rect.height / 2;
                    }
                    if (textInputType == 0) {
                        // Loader updates are off while the inline editor opens and are turned on
                        // again afterwards.
                        RenvaZa.loader.setUpdatesEnabled(false);
                        result = showTextInput(visu, x, y, false, true, input);
                        RenvaZa.loader.setUpdatesEnabled(true);
                    } else if (textInputType == 1) {
                        // Dialog input: the variable comes from the first item of the text-display
                        // operands, with a leading '.' dropped and looked up in lower case;
                        // without a format or a matching variable no dialog opens.
                        String name = VisuAction.firstItemName((Vector) variables.get(textDisplay));
                        if (name.startsWith(".")) {
                            name = name.substring(1);
                        }
                        VisuVariable var = RenvaZa.getInstance().getCore().findVariable(name.toLowerCase());
                        if (textDisplay != null && textFormat != null && var != null) {
                            ValueScaling formatter = createFormatter();
                            loadInputExpressions(formatter, var);
                            String value = var.convertValue(RenvaZa.isUseCustomFormats()).toString();
                            // A numeric variable with gain or offset is shown in scaled units,
                            // matching the limits prepared by loadInputExpressions.
                            if (formatter.hasScaling() && formatter.isNumericType(var.getType())) {
                                value = formatter.toScaled(value);
                            }
                            // The dialog reads these by position: title, minimum, maximum, current
                            // value, variable, hidden flag and formatter.
                            Vector args = new Vector();
                            args.addElement(textInputDialogTitle);
                            args.addElement(textInputMin);
                            args.addElement(textInputMax);
                            args.addElement(value);
                            args.addElement(var);
                            args.addElement(new Boolean(hiddenFlag));
                            args.addElement(formatter);
                            visu.showDialog(1, args);
                        }
                    } else if (textInputType == 2) {
                        // Same preparation as input type 1, but dialog 2 is opened.
                        String name = VisuAction.firstItemName((Vector) variables.get(textDisplay));
                        if (name.startsWith(".")) {
                            name = name.substring(1);
                        }
                        VisuVariable var = RenvaZa.getInstance().getCore().findVariable(name.toLowerCase());
                        if (textDisplay != null && textFormat != null && var != null) {
                            ValueScaling formatter = createFormatter();
                            loadInputExpressions(formatter, var);
                            String value = var.convertValue(RenvaZa.isUseCustomFormats()).toString();
                            if (formatter.hasScaling() && formatter.isNumericType(var.getType())) {
                                value = formatter.toScaled(value);
                            }
                            Vector args = new Vector();
                            args.addElement(textInputDialogTitle);
                            args.addElement(textInputMin);
                            args.addElement(textInputMax);
                            args.addElement(value);
                            args.addElement(var);
                            args.addElement(new Boolean(hiddenFlag));
                            args.addElement(formatter);
                            visu.showDialog(2, args);
                        }
                    }
                }
                // The tap write happens once per press; the pressed flag blocks repeats until the
                // release.
                if (exprTapVar != null && !pressed) {
                    Vector tap = (Vector) variables.get(exprTapVar);
                    if (tapFalse) {
                        result = VisuAction.run(visu, 2,
                                tap,
                                null, "", this, true);
                    } else {
                        result = VisuAction
                                .run(visu, 1, tap,
                                null, "", this, true);
                    }
                }
                pressed = true;
                break;
            // released
            case 1:
                pressed = false;
                // The release writes the tap variable with the mode opposite to the one used on
                // press.
                if (exprTapVar != null) {
                    Vector tap = (Vector) variables.get(exprTapVar);
                    if (tapFalse) {
                        result = VisuAction.run(visu, 1, tap,
                                null, "", this, false);
                    } else {
                        result = VisuAction.run(visu, 2,
                                tap, null, "", this, false);
                    }
                }
                // Toggle, actions and zoom run only on release.
                if (exprToggleVar != null) {
                    result = VisuAction.run(visu, 0,
                            (Vector) variables.get(exprToggleVar),
                            null, "", this, false);
                }
                // When the tap or toggle write returned false, the && skips the action list
                // entirely.
                result = result && actions.execute(visu, this, true);
                // The zoom result replaces all earlier results.
                if (exprZoom != null) {
                    result = VisuAction.run(visu, 3,
                            (Vector) variables.get(exprZoom),
                            null, "", this, false);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Reads optional expression operands for the dialog limits and title; a single Constant gives
     * its raw text, anything else is evaluated. Non-empty limits are converted to scaled units for
     * numeric variables with scaling, and the results overwrite the fields for good.
     */
    private void loadInputExpressions(ValueScaling formatter, VisuVariable var) {
        String min = getExpressionText("text-input-min-expr");
        if (min.length() > 0) {
            if (formatter.hasScaling() && formatter.isNumericType(var.getType())) {
                min = formatter.toScaled(min);
            }
            textInputMin = min;
        }
        String max = getExpressionText("text-input-max-expr");
        if (max.length() > 0) {
            if (formatter.hasScaling() && formatter.isNumericType(var.getType())) {
                max = formatter.toScaled(max);
            }
            textInputMax = max;
        }
        String title = getExpressionText("text-input-dialog-title-expr");
        if (title.length() > 0) {
            textInputDialogTitle = title;
        }
    }

    // returns a copy if the element holds text expressions, otherwise the element itself
    public ColumnSpec getInstanceCopy() {
        if (hasInputVariables()) {
            return (ColumnSpec) clone();
        }
        return this;
    }

    /**
     * Inverse of toScreen: subtracts the offset and multiplies by pixel over logical size. Example
     * with offsetX 10, pixelWidth 100 and logicalWidth 50: screen x 60 gives (60 - 10) * 2 = 100.
     */
    public Point toLocal(Point position, boolean scaledTransform) {
        int x;
        int y;
        
        if (scaledTransform) {
            x = ColumnSpec.roundHalfAway((position.x - ColumnSpec.scaledOffsetX) * ColumnSpec.scaledPixelWidth / ColumnSpec.scaledLogicalWidth);
            y = ColumnSpec.roundHalfAway((position.y - ColumnSpec.scaledOffsetY) * ColumnSpec.scaledPixelHeight / ColumnSpec.scaledLogicalHeight);
        } else {
            x = ColumnSpec.roundHalfAway((position.x - ColumnSpec.offsetX) * ColumnSpec.pixelWidth / ColumnSpec.logicalWidth);
            y = ColumnSpec.roundHalfAway((position.y - ColumnSpec.offsetY) * ColumnSpec.pixelHeight / ColumnSpec.logicalHeight);
        }
        return new Point(x, y);
    }

    /**
     * Maps unscaled to pixel coordinates as roundHalfAway(v * scale + offset); e.g. x 100 with
     * scaleX 0.5 and offsetX 10 gives 60.
     */
    public static Point toScreen(Point position, boolean scaledTransform) {
        int x;
        int y;

        if (scaledTransform) {
            x = ColumnSpec.roundHalfAway(position.x * ColumnSpec.scaledScaleX + ColumnSpec.scaledOffsetX);
            y = ColumnSpec.roundHalfAway(position.y * ColumnSpec.scaledScaleY + ColumnSpec.scaledOffsetY);
        } else {
            x = ColumnSpec.roundHalfAway(position.x * ColumnSpec.scaleX + ColumnSpec.offsetX);
            y = ColumnSpec.roundHalfAway(position.y * ColumnSpec.scaleY + ColumnSpec.offsetY);
        }
        return new Point(x, y);
    }

    /**
     * Rounds up, so a partial pixel still counts: width 3 at scale 0.5 gives ceil(1.5) = 2.
     */
    public static int scaleWidth(int width, boolean scaledTransform) {
        if (scaledTransform) {
            return (int) Math.ceil(width * ColumnSpec.scaledScaleX);
        } else {
            return (int) Math.ceil(width * ColumnSpec.scaleX);
        }
    }

    public static int scaleHeight(int height, boolean scaledTransform) {
        if (scaledTransform) {
            return (int) Math.ceil(height * ColumnSpec.scaledScaleY);
        } else {
            return (int) Math.ceil(height * ColumnSpec.scaleY);
        }
    }

    public double toRadians(double angle) {
        return (angle * Math.PI / 180.0);
    }

    /**
     * Rounds half away from zero before truncating: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2.
     * Values outside the int range are clamped by the cast.
     */
    public static int roundHalfAway(double x) {
        return (int) ((x > 0) ? (x + 0.5) : (x - 0.5));
    }

    /**
     * Enters a nested coordinate system whose srcWidth x srcHeight content fills the destination
     * rectangle given in current unscaled coordinates. Returns false for a zero source size
     * without touching any state; otherwise it pushes the old offset, so each true result needs
     * one popScale with the same arguments and the same keepAspect and borderAdjust to divide out
     * the same factors.
     */
    public boolean pushScale(int srcWidth, int srcHeight, int dstLeft, int dstTop, int dstRight, int dstBottom, boolean scaledTransform) {
        if (srcWidth == 0 || srcHeight == 0) {
            return false;
        }
        // A zero-width or zero-height destination is widened by one on both axes.
        if (dstRight - dstLeft == 0 || dstBottom - dstTop == 0) {
            dstRight++;
            dstBottom++;
        }
        if (scaledTransform) {
            ColumnSpec.scaledOffsetStack.push(new Point(ColumnSpec.scaledOffsetX, ColumnSpec.scaledOffsetY));
            // The new origin is the destination's top-left corner in pixels plus one, which puts
            // the content inside a one-pixel border.
            ColumnSpec.scaledOffsetX = ColumnSpec.roundHalfAway(ColumnSpec.scaledOffsetX + dstLeft * ColumnSpec.scaledScaleX) + 1;
            ColumnSpec.scaledOffsetY = ColumnSpec.roundHalfAway(ColumnSpec.scaledOffsetY + dstTop * ColumnSpec.scaledScaleY) + 1;
        } else {
            ColumnSpec.offsetStack.push(new Point(ColumnSpec.offsetX, ColumnSpec.offsetY));
            ColumnSpec.offsetX = ColumnSpec.roundHalfAway(ColumnSpec.offsetX + dstLeft * ColumnSpec.scaleX) + 1;
            ColumnSpec.offsetY = ColumnSpec.roundHalfAway(ColumnSpec.offsetY + dstTop * ColumnSpec.scaleY) + 1;
        }

        // When the destination already matches the source width within borderAdjust, only the
        // origin moves: dstLeft 0, dstRight 98, borderAdjust 2 and srcWidth 100 leave the scale
        // alone. Otherwise the inner extent (destination minus 2) is multiplied into the logical
        // size and the source size into the pixel size: srcWidth 100 into dstLeft 0, dstRight 202
        // gives logicalWidth 200, pixelWidth 100, scaleX 2 and offsetX 1.
        if ((dstRight - dstLeft + borderAdjust) != srcWidth) {
            if (keepAspect) {
                double xLL = dstLeft;
                double yLL = dstTop;
                double xUR = dstRight;
                double yUR = dstBottom;
                double xStrecke = srcWidth;
                double yStrecke = srcHeight;
                // keepAspect compares the inner width ratio with the inner height ratio and
                // applies the smaller one to both axes. Example: inner size 200 x 100 with source
                // 100 x 100 gives 2.0 against 1.0, so both axes use 100 / 100 and the scale stays
                // 1.
                if (((xUR - xLL - 2.0) / xStrecke) <= ((yUR - yLL - 2.0) / yStrecke)) {
                    if (scaledTransform) {
                        ColumnSpec.scaledLogicalWidth = (xUR - xLL - 2.0) * ColumnSpec.scaledLogicalWidth;
                        ColumnSpec.scaledPixelWidth = xStrecke * ColumnSpec.scaledPixelWidth;
                        ColumnSpec.scaledLogicalHeight = (xUR - xLL - 2.0) * ColumnSpec.scaledLogicalHeight;
                        ColumnSpec.scaledPixelHeight = xStrecke * ColumnSpec.scaledPixelHeight;
                    } else {
                        ColumnSpec.logicalWidth = (xUR - xLL - 2.0) * ColumnSpec.logicalWidth;
                        ColumnSpec.pixelWidth = xStrecke * ColumnSpec.pixelWidth;
                        ColumnSpec.logicalHeight = (xUR - xLL - 2.0) * ColumnSpec.logicalHeight;
                        ColumnSpec.pixelHeight = xStrecke * ColumnSpec.pixelHeight;
                    }
                } else {
                    if (scaledTransform) {
                        ColumnSpec.scaledLogicalWidth = (yUR - yLL - 2.0) * ColumnSpec.scaledLogicalWidth;
                        ColumnSpec.scaledPixelWidth = yStrecke * ColumnSpec.scaledPixelWidth;
                        ColumnSpec.scaledLogicalHeight = (yUR - yLL - 2.0) * ColumnSpec.scaledLogicalHeight;
                        ColumnSpec.scaledPixelHeight = yStrecke * ColumnSpec.scaledPixelHeight;
                    } else {
                        ColumnSpec.logicalWidth = (yUR - yLL - 2.0) * ColumnSpec.logicalWidth;
                        ColumnSpec.pixelWidth = yStrecke * ColumnSpec.pixelWidth;
                        ColumnSpec.logicalHeight = (yUR - yLL - 2.0) * ColumnSpec.logicalHeight;
                        ColumnSpec.pixelHeight = yStrecke * ColumnSpec.pixelHeight;
                    }
                }
            } else {
                if (scaledTransform) {
                    ColumnSpec.scaledLogicalWidth = (dstRight - dstLeft - 2) * ColumnSpec.scaledLogicalWidth;
                    ColumnSpec.scaledPixelWidth = srcWidth * ColumnSpec.scaledPixelWidth;
                    ColumnSpec.scaledLogicalHeight = (dstBottom - dstTop - 2) * ColumnSpec.scaledLogicalHeight;
                    ColumnSpec.scaledPixelHeight = srcHeight * ColumnSpec.scaledPixelHeight;
                } else {
                    ColumnSpec.logicalWidth = (dstRight - dstLeft - 2) * ColumnSpec.logicalWidth;
                    ColumnSpec.pixelWidth = srcWidth * ColumnSpec.pixelWidth;
                    ColumnSpec.logicalHeight = (dstBottom - dstTop - 2) * ColumnSpec.logicalHeight;
                    ColumnSpec.pixelHeight = srcHeight * ColumnSpec.pixelHeight;
                }
            }
            // Skalierung berechnen
            if (scaledTransform) {
                ColumnSpec.scaledScaleX = ColumnSpec.scaledLogicalWidth / ColumnSpec.scaledPixelWidth;
                ColumnSpec.scaledScaleY = ColumnSpec.scaledLogicalHeight / ColumnSpec.scaledPixelHeight;
            } else {
                ColumnSpec.scaleX = ColumnSpec.logicalWidth / ColumnSpec.pixelWidth;
                ColumnSpec.scaleY = ColumnSpec.logicalHeight / ColumnSpec.pixelHeight;
                // fuer die Bestimmung der aktuellen Linienbreite notwendig
                ColumnSpec.scaleApplied = true;
            }
        }
        return true;
    }

    /**
     * Undoes the matching pushScale: it recomputes the same condition, divides out the same
     * factors and then restores the saved origin. Returns false for a zero source size without
     * popping, mirroring pushScale.
     */
    public boolean popScale(int srcWidth, int srcHeight, int dstLeft, int dstTop, int dstRight, int dstBottom, boolean scaledTransform) {
        if (srcWidth == 0 || srcHeight == 0) {
            return false;
        }
        if (dstRight - dstLeft == 0 || dstBottom - dstTop == 0) {
            dstRight++;
            dstBottom++;
        }

        if ((dstRight - dstLeft + borderAdjust) != srcWidth) {
            if (keepAspect) {
                double xLL = dstLeft;
                double yLL = dstTop;
                double xUR = dstRight;
                double yUR = dstBottom;
                double xStrecke = srcWidth;
                double yStrecke = srcHeight;
                if (((xUR - xLL - 2.0) / xStrecke) <= ((yUR - yLL - 2.0) / yStrecke)) {
                    if (scaledTransform) {
                        ColumnSpec.scaledLogicalWidth /= (xUR - xLL - 2.0);
                        ColumnSpec.scaledPixelWidth /= xStrecke;
                        ColumnSpec.scaledLogicalHeight /= (xUR - xLL - 2.0);
                        ColumnSpec.scaledPixelHeight /= xStrecke;
                    } else {
                        ColumnSpec.logicalWidth /= (xUR - xLL - 2.0);
                        ColumnSpec.pixelWidth /= xStrecke;
                        ColumnSpec.logicalHeight /= (xUR - xLL - 2.0);
                        ColumnSpec.pixelHeight /= xStrecke;
                    }
                } else {
                    if (scaledTransform) {
                        ColumnSpec.scaledLogicalWidth /= (yUR - yLL - 2.0);
                        ColumnSpec.scaledPixelWidth /= yStrecke;
                        ColumnSpec.scaledLogicalHeight /= (yUR - yLL - 2.0);
                        ColumnSpec.scaledPixelHeight /= yStrecke;
                    } else {
                        ColumnSpec.logicalWidth /= (yUR - yLL - 2.0);
                        ColumnSpec.pixelWidth /= yStrecke;
                        ColumnSpec.logicalHeight /= (yUR - yLL - 2.0);
                        ColumnSpec.pixelHeight /= yStrecke;
                    }
                }
            } else {
                if (scaledTransform) {
                    ColumnSpec.scaledPixelWidth /= srcWidth;
                    ColumnSpec.scaledLogicalWidth /= (dstRight - dstLeft - 2);
                    ColumnSpec.scaledPixelHeight /= srcHeight;
                    ColumnSpec.scaledLogicalHeight /= (dstBottom - dstTop - 2);
                } else {
                    ColumnSpec.pixelWidth /= srcWidth;
                    ColumnSpec.logicalWidth /= (dstRight - dstLeft - 2);
                    ColumnSpec.pixelHeight /= srcHeight;
                    ColumnSpec.logicalHeight /= (dstBottom - dstTop - 2);
                }
            }
            // dann neu berechnen
            if (scaledTransform) {
                ColumnSpec.scaledScaleX = ColumnSpec.scaledLogicalWidth / ColumnSpec.scaledPixelWidth;
                ColumnSpec.scaledScaleY = ColumnSpec.scaledLogicalHeight / ColumnSpec.scaledPixelHeight;
            } else {
                ColumnSpec.scaleX = ColumnSpec.logicalWidth / ColumnSpec.pixelWidth;
                ColumnSpec.scaleY = ColumnSpec.logicalHeight / ColumnSpec.pixelHeight;
                ColumnSpec.scaleApplied = true;
            }
        }
        // Stack.pop throws EmptyStackException when no matching pushScale saved an origin.
        if (scaledTransform) {
            Point popPoint = (Point) ColumnSpec.scaledOffsetStack.pop();
            ColumnSpec.scaledOffsetX = popPoint.x;
            ColumnSpec.scaledOffsetY = popPoint.y;
        } else {
            Point popPoint = (Point) ColumnSpec.offsetStack.pop();
            ColumnSpec.offsetX = popPoint.x;
            ColumnSpec.offsetY = popPoint.y;
        }
        return true;
    }

    public void requestRedraw() {
        needsRedraw = true;
    }

    public void markRedraw() {
        needsRedraw = true;
    }

    public void onUpdate() {
    }

    /**
     * Sets the shared outer clip used by drawText; null turns the trimming off.
     */
    protected static void setClipRect(Rectangle rect) {
        ColumnSpec.clipRect = rect;
    }

    public void clearRedraw() {
        needsRedraw = false;
    }

    public boolean hasLoginAction() {
        return actions.containsInternLogin();
    }

    /**
     * Adds the redraw bounds when a redraw is due and clears needsRedraw; an element showing the
     * clock stays due on every pass through timeDisplayed.
     */
    public void collectDirtyRegions(Vector regions) {
        if (needsRedrawCheck()) {
            regions.addElement(getRedrawBounds());
            clearRedraw();
        }
    }

    /**
     * Due when marked for redraw or when the element shows the clock.
     */
    public boolean needsRedrawCheck() {
        return (needsRedraw || timeDisplayed);
    }

    public boolean needsRedrawNow() {
        return needsRedrawCheck();
    }

    public abstract void drawElement(Graphics gc, VisuLoader loader, GroupElement dialog, Rectangle[] movingRects);

    // die Bounds-Methode muss bei jedem erbenden Elemente immer aktuell sein
    public abstract Rectangle getBounds();

    public abstract Rectangle getRedrawBounds();

    public abstract void paint(Graphics gc, VisuLoader loader);

    /**
     * Bounds grown by the current line thickness plus one on every side; e.g. bounds (10, 10, 50,
     * 20) with thickness 2 give (7, 7, 56, 26). Negative sizes are normalized first.
     */
    public Rectangle getSelectionBounds() {
        computeLineWidth();
        Rectangle myBounds = getBounds();
        normalizeRect(myBounds);
        int resizeFactor = lineThickness + 1;
        moveAndResize(myBounds, -resizeFactor, -resizeFactor, 2 * resizeFactor, 2 * resizeFactor);
        return myBounds;
    }

    protected static void moveAndResize(Rectangle actRect, int deltaX, int deltaY,
            int deltaWidth, int deltaHeight) {
        actRect.x += deltaX;
        actRect.y += deltaY;
        actRect.width += deltaWidth;
        actRect.height += deltaHeight;
    }

    /**
     * Tests the region, converted with the plain transform, against every entry and returns true
     * if any of them intersects.
     */
    protected boolean intersectsAny(Rectangle[] regions, Rectangle actRegion) {
        Rectangle location = scaleRectToScreen(actRegion);
        boolean anyContained = false;
        for (int i = 0; i < regions.length; i++) {
            if (location.intersects(regions[i])) {
                anyContained = true;
            }
        }
        return anyContained;
    }

    /**
     * Edges are converted separately and sizes taken as differences, so neighbouring rectangles
     * share their edges without gaps: x 1, width 4 at scale 0.5 gives left 1 (from 0.5) and right
     * 3 (from 2.5), so width 2.
     */
    protected Rectangle scaleRectToScreen(Rectangle rect) {
        Rectangle scaled = new Rectangle();
        scaled.x = ColumnSpec.roundHalfAway(rect.x * ColumnSpec.scaleX + ColumnSpec.offsetX);
        scaled.y = ColumnSpec.roundHalfAway(rect.y * ColumnSpec.scaleY + ColumnSpec.offsetY);
        scaled.width = ColumnSpec.roundHalfAway((rect.x + rect.width) * ColumnSpec.scaleX + ColumnSpec.offsetX) - scaled.x;
        scaled.height = ColumnSpec.roundHalfAway((rect.y + rect.height) * ColumnSpec.scaleY + ColumnSpec.offsetY) - scaled.y;
        return scaled;
    }

    @Override
    public abstract Object clone();

    /**
     * Index 0 sets the fill color, 1 the frame color, 2 the fill alarm color and 3 the frame alarm
     * color; other indices are ignored, and currentFillColor and currentFrameColor are not touched
     * here.
     */
    public void setColorByIndex(Color col, int index) {
        switch (index) {
            case 0:
                fillColor = col;
                break;
            case 1:
                frameColor = col;
                break;
            case 2:
                fillColorAlarm = col; //inside alarm color
                break;
            case 3:
                frameColorAlarm = col;
                break;
            default:
                break;
        }
    }

    public abstract void moveBy(int newWidth, int newHeight);

    /**
     * Turns a negative width or height into a positive one by moving the origin; e.g. x 50 with
     * width -20 becomes x 30 with width 20.
     */
    protected void normalizeRect(Rectangle rect) {
        if (rect.width < 0) {
            rect.width = -rect.width;
            rect.x = rect.x - rect.width;
        }
        if (rect.height < 0) {
            rect.height = -rect.height;
            rect.y = rect.y - rect.height;
        }
    }

    /**
     * Copies the configuration into elem: most fields are shared by reference, the error counters
     * restart, accessLevels gets its own array, and each text expression (type 3) in the operand
     * vectors is recreated for elem while other operands are shared. Not copied are, among others,
     * dashStyle, alarmActive, selected, cursor, borderAdjust, page and the redraw flags.
     */
    public void copyTo(ColumnSpec elem) {
        elem.lineWidth = lineWidth;
        elem.fontName = fontName;
        elem.fontHeight = fontHeight;
        elem.fontWeight = fontWeight;
        elem.fontCharSet = fontCharSet;
        elem.fontItalic = fontItalic;
        elem.fontUnderline = fontUnderline;
        elem.fontStrikeOut = fontStrikeOut;
        elem.textAlignHorz = textAlignHorz;
        elem.textAlignVert = textAlignVert;
        elem.enableTextInput = enableTextInput;
        elem.textFormat = textFormat;
        elem.textDisplay = textDisplay;
        elem.textVarGain = textVarGain;
        elem.textVarOffset = textVarOffset;
        elem.textId = textId;
        elem.elemId = elemId;
        elem.tooltip = tooltip;
        elem.exprAngle = exprAngle;
        elem.exprBottom = exprBottom;
        elem.exprInvisible = exprInvisible;
        elem.exprLeft = exprLeft;
        elem.exprLowerBound = exprLowerBound;
        elem.exprRight = exprRight;
        elem.exprScale = exprScale;
        elem.exprTapVar = exprTapVar;
        elem.tapFalse = tapFalse;
        elem.exprToggleColor = exprToggleColor;
        elem.exprToggleVar = exprToggleVar;
        elem.exprTop = exprTop;
        elem.exprUpperBound = exprUpperBound;
        elem.exprXpos = exprXpos;
        elem.exprYpos = exprYpos;
        elem.exprZoom = exprZoom;
        elem.exprFileName = exprFileName;
        elem.frameColor = frameColor;
        elem.frameColorAlarm = frameColorAlarm;
        elem.fillColor = fillColor;
        elem.fillColorAlarm = fillColorAlarm;
        elem.transparencyColor = transparencyColor;
        elem.fontColor = fontColor;
        elem.hasFrameColor = hasFrameColor;
        elem.hasInsideColor = hasInsideColor;
        elem.transparent = transparent;
        elem.visible = visible;
        elem.centerX = centerX;
        elem.centerY = centerY;
        elem.currentFillColor = currentFillColor;
        elem.currentFrameColor = currentFrameColor;
        elem.pressed = pressed;
        elem.exprInputDisabled = exprInputDisabled;
        elem.exprTooltipDisplay = exprTooltipDisplay;

        elem.exprTextFlags = exprTextFlags;
        elem.exprTextColor = exprTextColor;
        elem.exprFontHeight = exprFontHeight;
        elem.exprFontFlags = exprFontFlags;
        elem.exprFontName = exprFontName;

        elem.exprLineWidth = exprLineWidth;
        elem.exprFillColor = exprFillColor;
        elem.exprFillColorAlarm = exprFillColorAlarm;
        elem.exprFrameColor = exprFrameColor;
        elem.exprFrameColorAlarm = exprFrameColorAlarm;
        elem.exprFillFlags = exprFillFlags;
        elem.exprFrameFlags = exprFrameFlags;
        elem.textInputType = textInputType;

        elem.textInputMin = textInputMin;
        elem.textInputMax = textInputMax;
        elem.textInputDialogTitle = textInputDialogTitle;

        elem.errorCount = 0;
        elem.errorShown = false;
        elem.hiddenFlag = hiddenFlag;
        elem.keepAspect = keepAspect;
        elem.accessLevels = new int[ACCESS_LEVEL_COUNT];
        for (int i = 0; i < ACCESS_LEVEL_COUNT; i++) {
            elem.accessLevels[i] = accessLevels[i];
        }
        // Variables
        elem.variables = new Hashtable();
        Enumeration varKeys = variables.keys();
        while (varKeys.hasMoreElements()) {
            String key = (String) varKeys.nextElement();
            Vector varValue = (Vector) variables.get(key);
            Vector clonedValue = new Vector();
            for (int i = 0; i < varValue.size(); i++) {
                if (varValue.elementAt(i) instanceof Expression
                        && ((Expression) varValue.elementAt(i)).getType() == 3) {
                    TextExpression oldTE = (TextExpression) varValue.elementAt(i);
                    // The new text expression is built from the old one's text and lower-case
                    // setting and bound to elem instead of this element.
                    TextExpression newTE = new TextExpression(oldTE.toString(), elem,
                            oldTE.isLowerCase());
                    clonedValue.addElement(newTE);
                } else {
                    clonedValue.addElement(varValue.elementAt(i));
                }
            }
            elem.variables.put(key, clonedValue);
        }
        
        // The action list is copied for elem as well.
        elem.actions = (CommandList) actions.copy(elem);
    }

    /**
     * Example: flags 20 (16 + 4): 20 & 7 = 4 gives 'center' horizontally and 20 & 56 = 16 gives
     * 'bottom'. A value with several bits in one group, such as 3, matches no case and leaves that
     * alignment unchanged.
     */
    protected void applyTextFlags() {
        if (exprTextFlags != null && exprTextFlags.length() > 0) {
            int textFlags = getIntValue(exprTextFlags);
            switch (textFlags & 7) { //0000 0111
                case ALIGN_LEFT:
                    textAlignHorz = "left";
                    break;
                case ALIGN_RIGHT:
                    textAlignHorz = "right";
                    break;
                case ALIGN_HCENTER:
                    textAlignHorz = "center";
                    break;
                default:
                    break;
            }
            switch (textFlags & 56) { //0011 1000
                case ALIGN_TOP:
                    textAlignVert = "top";
                    break;
                case ALIGN_BOTTOM:
                    textAlignVert = "bottom";
                    break;
                case ALIGN_VCENTER:
                    textAlignVert = "center";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws with a different format by swapping textFormat for the call and restoring it
     * afterwards.
     */
    public void drawTextWithFormat(Graphics gc, VisuLoader loader, Rectangle area, String format) {
        String savedFormat = textFormat;
        textFormat = format;
        drawText(gc, loader, area);
        textFormat = savedFormat;
    }

    /**
     * Draws multi-line text in area, which is already in pixels, line by line through
     * getTextPosition, shifting the block up so that centered or bottom-aligned text keeps its
     * alignment as a whole. area.y is advanced per line, so the caller's rectangle is modified.
     */
    protected void drawTextLines(Graphics gc, String text, Rectangle area) {
        FontMetrics fm = gc.getFontMetrics();
        double lineHeight = (fm.getMaxAscent() + fm.getMaxDescent()) * 0.95;
        // CR LF pairs become single '\n', so one token split handles all lines.
        while (text.indexOf("\r\n") >= 0) {
            text = StringUtil.replaceAllText(text, "\r\n", "\n");
        }
        StringTokenizer lines = new StringTokenizer(text, "\n", false);
        StringTokenizer tokens = new StringTokenizer(text, "\n", true);
        // Break count from both tokenizers: 'a\nb' gives (2 - 1 + 3 - 1) / 2 = 1, and 'a\n\nb'
        // gives (2 - 1 + 4 - 1) / 2 = 2.
        int lineBreaks = (lines.countTokens() - 1 + (tokens.countTokens() - 1)) / 2;
        if (textAlignHorz == null) {
            textAlignHorz = "center";
        }
        if (textAlignVert == null) {
            textAlignVert = "center";
        }
        // The dialog spacing pads left-aligned text on the left and shortens the area for left-
        // and right-aligned text.
        if (RenvaZa.getInstance().getDialogSpacing() > 0) {
            if (textAlignHorz.equals("left")) {
                area.x += RenvaZa.getInstance().getDialogSpacing();
                area.width -= RenvaZa.getInstance().getDialogSpacing();
            } else if (textAlignHorz.equals("right")) {
                area.width -= RenvaZa.getInstance().getDialogSpacing();
            }
        }
        int shift;
        // With n breaks the block moves up by n * lineHeight / 2 when centered and by n *
        // lineHeight at the bottom; e.g. two breaks with lineHeight 19 shift centered text up 19
        // pixels.
        if (lineBreaks >= 1 && textAlignVert.equals("center")) {
            shift = (int) (lineHeight * lineBreaks / 2.0);
        } else if (lineBreaks >= 1 && textAlignVert.equals("bottom")) {
            shift = (int) (lineHeight * lineBreaks);
        } else {
            shift = 0;
        }
        String previous = "";
        while (tokens.hasMoreTokens()) {
            String line = tokens.nextToken();
            // Two newlines in a row yield an empty line: 'a\n\nb' draws 'a', an empty line, then
            // 'b'.
            if (line.equals("\n")) {
                // a line break directly after a text line only ends that line
                if (previous.length() > 0) {
                    previous = "";
                    continue;
                }
                line = "";
            }
            previous = line;
            Point point = getTextPosition(gc, area, line, textAlignHorz, textAlignVert);
            int stringWidth = fm.stringWidth(line);
            gc.drawString(line, point.x, point.y - shift);
            // A font-flags expression overrides the attributes: bit 4 underlines 2 pixels below
            // the baseline, bit 8 strikes through half a line height above it.
            if (exprFontFlags != null && exprFontFlags.length() > 0) {
                int fontFlags = getIntValue(exprFontFlags);
                if ((fontFlags & 4) > 0) {
                    gc.drawLine(point.x, point.y - shift + 2, point.x + stringWidth, point.y - shift + 2);
                }
                if ((fontFlags & 8) > 0) {
                    gc.drawLine(point.x, point.y - (int) (lineHeight / 2.0) - shift + 2, point.x + stringWidth,
                            point.y - (int) (lineHeight / 2.0) - shift + 2);
                }
            } else {
                if (fontUnderline) {
                    gc.drawLine(point.x, point.y - shift + 2, point.x + stringWidth, point.y - shift + 2);
                }
                if (fontStrikeOut) {
                    gc.drawLine(point.x, point.y - (int) (lineHeight / 2.0) - shift + 2, point.x + stringWidth,
                            point.y - (int) (lineHeight / 2.0) - shift + 2);
                }
            }
            area.y = (int) (area.y + lineHeight);
        }
    }

    /**
     * Draws textFormat inside the unscaled area: the edges are converted to pixels separately, the
     * alignment flags applied, the clip narrowed to the text area (and to clipRect and the
     * existing clip), then color and font set and the formatted lines drawn, and the old clip
     * restored. An element without a format but with a text id only refreshes its tooltip text
     * from the language table.
     */
    protected void drawText(Graphics gc, VisuLoader loader, Rectangle area) {
        if (textFormat != null && textFormat.length() > 0) {
            Rectangle textArea = new Rectangle(area);
            textArea.x = ColumnSpec.roundHalfAway(area.x * ColumnSpec.scaleX + ColumnSpec.offsetX);
            textArea.y = ColumnSpec.roundHalfAway(area.y * ColumnSpec.scaleY + ColumnSpec.offsetY);
            int right = ColumnSpec.roundHalfAway((area.x + area.width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            int bottom = ColumnSpec.roundHalfAway((area.y + area.height) * ColumnSpec.scaleY + ColumnSpec.offsetY);
            textArea.width = right - textArea.x;
            textArea.height = bottom - textArea.y;
            applyTextFlags();
            Shape clip = gc.getClip();
            Rectangle clipArea = textArea;
            // Only the right and bottom edges of clipRect trim the text area; its left and top
            // come from the text area itself.
            if (ColumnSpec.clipRect != null) {
                ColumnSpec.scratchRect.x = textArea.x;
                ColumnSpec.scratchRect.y = textArea.y;
                ColumnSpec.scratchRect.width = Math.min(textArea.x + textArea.width,
                        ColumnSpec.clipRect.x + ColumnSpec.clipRect.width) - ColumnSpec.scratchRect.x;
                ColumnSpec.scratchRect.height = Math.min(textArea.y + textArea.height,
                        ColumnSpec.clipRect.y + ColumnSpec.clipRect.height) - ColumnSpec.scratchRect.y;
                clipArea = ColumnSpec.scratchRect;
            }
            if (clip != null) {
                clipArea = clipArea.intersection(clip.getBounds());
            }
            gc.setClip(clipArea.x, clipArea.y, clipArea.width, clipArea.height);
            if (exprTextColor != null && exprTextColor.length() > 0) {
                gc.setColor(intToColor(getIntValue(exprTextColor)));
            } else {
                gc.setColor(fontColor);
            }
            // The element's own font first; getFormattedText may replace it with a language font
            // while formatting.
            gc.setFont(createFont((String) null));
            drawTextLines(gc, getFormattedText(gc), textArea);
            gc.setClip(clip);
        } else if (textId >= 0) {
            switch (page.getFileType()) {
                case 1: {
                    Hashtable languageTable = page.getLanguageTable();
                    Hashtable translationTable = null;
                    String language = VisuLoader.getCurrentLanguage().trim();
                    String textTipId = page.getName().toLowerCase() + "." + textId + ".tip";
                    if (languageTable != null) {
                        translationTable = (Hashtable) languageTable.get(language);
                    }
                    if (translationTable != null) {
                        tooltip = (String) translationTable.get(textTipId);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Returns the text to format: '' for an empty textFormat; otherwise the first operand under
     * the textFormat key (a Constant's text or a TextExpression's name) or the key itself. File
     * type 1 then replaces it with the translation for '<page>.<textId>' when textId is not -1,
     * which is null when the table lacks that key; file type 2 replaces the first '#key#' with its
     * translation.
     */
    protected String getDisplayText() {
        String format;
        if (textFormat.length() <= 0) {
            return "";
        } else {
            format = "";
        }
        Vector textDisplayVector = null;
        TextExpression tex = null;
        if (variables != null) {
            textDisplayVector = (Vector) variables.get(textFormat);
        }
        if (textDisplayVector != null) {
            // Other operand kinds leave the format empty.
            if (textDisplayVector.elementAt(0) instanceof Constant) {
                format = ((Constant) textDisplayVector.elementAt(0)).toString();
            } else if (textDisplayVector.elementAt(0) instanceof TextExpression) {
                format = ((TextExpression) textDisplayVector.elementAt(0)).getName();
                tex = (TextExpression) textDisplayVector.elementAt(0);
            }
        } else {
            if (textFormat.length() != 0) {
                format = textFormat;
            }
        }

        switch (page.getFileType()) {
            case 1: {
                // Get the language dependent text tables
                Hashtable languageTable = page.getLanguageTable();

                Hashtable translationTable = null;
                String language = VisuLoader.getCurrentLanguage().trim();

                String textKey = page.getName().toLowerCase() + "." + textId;
                String textTipId = page.getName().toLowerCase() + "." + textId + ".tip";

                if (languageTable != null) {
                    translationTable = (Hashtable) languageTable.get(language);
                }

                // An element without a text-id (-1) keeps its own text.
                if (translationTable != null && textId >= 0) {
                    // Get the text for the given key from the language dependent translations
                    format = (String) translationTable.get(textKey);

                    // The translated text is pushed into the text expression, and its name is used
                    // as the result.
                    if (tex != null) {
                        tex.setExpression(null, format);
                        format = tex.getName();
                    }
                    // The tooltip is refreshed from the same table as a side effect; it becomes
                    // null when the table has no '.tip' entry.
                    tooltip = (String) translationTable.get(textTipId);
                }
                break;
            }
            case 2:
                // The key runs from the first '#' through the next '#', e.g. 'Hello #name#!' gives
                // '#name#'; its entry for the current language, untrimmed here, replaces that
                // first occurrence.
                if (format.indexOf("#") >= 0) {
                    String language = VisuLoader.getCurrentLanguage();
                    int beg = format.indexOf("#");
                    String key = format.substring(beg, format.indexOf("#", beg + 1) + 1);

                    Hashtable languageTable = page.getLanguageTable();
                    Hashtable translationTable = null;
                    if (languageTable != null) {
                        translationTable = (Hashtable) languageTable.get(key);
                    }
                    // Without a text in the current language the key stays.
                    if (translationTable != null && translationTable.get(language) != null) {
                        format = replaceText(format, key, (String) translationTable.get(language));
                    }
                }
                break;
            default:
                break;
        }

        return format;
    }

    /**
     * Removes accelerator markup: '&&' becomes '&', a doubled mask character becomes one, and a
     * character wrapped in masks loses them, so with mask '|' the text 'A|b|c' becomes 'Abc'.
     * Single '&' characters stay; removeAmpersands handles them later for printf output. The old
     * space-mask setting switches the mask to the section sign.
     */
    public static String stripAccelerators(String text) {
        int mask = '|';
        if (RenvaZa.getInstance().isOldSpaceMask()) {
            mask = '\u00a7';
        }

        if (text.indexOf('&') < 0 && text.indexOf(mask) < 0) {
            return text;
        }
        StringBuffer clippedString = new StringBuffer();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < length && text.charAt(i + 1) == '&') {
                clippedString.append(c);
                i++;
            } else if (c == mask && i + 1 < length && text.charAt(i + 1) == mask) {
                clippedString.append(c);
                i++;
            } else if (c == mask && i + 2 < length && text.charAt(i + 2) == mask) {
                clippedString.append(text.charAt(i + 1));
                i++;
                i++;
            } else {
                clippedString.append(c);
            }
        }
        return clippedString.toString();
    }

    /**
     * Appends s as a quoted SimpleDateFormat literal, merged with a literal just before it:
     * appending 'a' and then 'b' gives one quoted 'ab' instead of two separate quoted parts.
     */
    private void appendQuoted(StringBuffer outString, String s) {
        if (outString.length() != 0 && outString.charAt(outString.length() - 1) == '\'') {
            outString.setLength(outString.length() - 1);
        } else {
            outString.append("'");
        }

        outString.append(s + "'");
    }

    /**
     * Converts strftime-style '%' codes into a SimpleDateFormat pattern, quoting all other
     * characters as literals, and formats date with it. Example: '%H:%M' builds the pattern
     * HH':'mm, which prints 14:05 at five past two in the afternoon. Month names, week numbers and
     * weekday numbers are computed up front and inserted as literals; unknown codes insert their
     * letter.
     */
    private String formatDate(Date date, String format) {
        StringBuffer outString = new StringBuffer();

        String convertedString;
        for (int i = 0; i < format.length(); i++) {
            if (format.charAt(i) == '%') {
                if (format.charAt(i + 1) == 'a') {
                    outString.append("EEE");
                } else if (format.charAt(i + 1) == 'A') {
                    // Four or more E letters select the full day name in SimpleDateFormat.
                    outString.append("EEEEEEEEEE");
                } else if ((format.charAt(i + 1) == 'b') || (format.charAt(i + 1) == 'B')) {
                    // The month number 1..12 from pattern 'M' indexes the English name tables.
                    SimpleDateFormat dateformat = new SimpleDateFormat("M");
                    convertedString = dateformat.format(date);

                    int month;
                    month = new Integer(convertedString).intValue();
                    if (format.charAt(i + 1) == 'b') {
                        appendQuoted(outString, MONTH_ABBREVIATIONS[month - 1]);
                    } else {
                        appendQuoted(outString, MONTH_NAMES[month - 1]);
                    }
                } else if (format.charAt(i + 1) == 'c') {
                    outString.append("MM/dd/yy HH:mm:ss");
                } else if (format.charAt(i + 1) == 'd') {
                    outString.append("dd");
                } else if (format.charAt(i + 1) == 'H') {
                    outString.append("HH");
                } else if (format.charAt(i + 1) == 'I') {
                    outString.append("hh");
                } else if (format.charAt(i + 1) == 'j') {
                    outString.append("D");
                } else if (format.charAt(i + 1) == 'm') {
                    outString.append("MM");
                } else if (format.charAt(i + 1) == 'M') {
                    outString.append("mm");
                } else if (format.charAt(i + 1) == 'p') {
                    outString.append("a");
                } else if (format.charAt(i + 1) == 'S') {
                    outString.append("ss");
                } else if (format.charAt(i + 1) == 'U') {
                    // %U inserts the SimpleDateFormat week of year minus one, which follows the
                    // default locale's week rules; on an exception the pattern letter w is used
                    // instead.
                    SimpleDateFormat dateformat = new SimpleDateFormat("w");

                    try {
                        convertedString = dateformat.format(date);

                        int day;
                        day = new Integer(convertedString).intValue();
                        appendQuoted(outString, (day - 1) + "");
                    } catch (Exception e) {
                        outString.append("w");
                    }
                } else if (format.charAt(i + 1) == 'w') {
                    SimpleDateFormat dateformat;
                    // %w inserts the weekday index 0..6 found in DAY_ABBREVIATIONS.
                    String dayOfWeekPattern = "EEE";

                    dateformat = new SimpleDateFormat(dayOfWeekPattern);
                    try {
                        convertedString = dateformat.format(date);
                        int dayOfWeek = 0;

                        for (int k = 0; k < DAY_ABBREVIATIONS.length; k++) {
                            if (convertedString.equals(DAY_ABBREVIATIONS[k])) {
                                dayOfWeek = k;
                                break;
                            }
                        }

                        appendQuoted(outString, dayOfWeek + "");
                    } catch (Exception e) {
                        outString.append("EEE");
                    }
                } else if (format.charAt(i + 1) == 'W') {
                    // %W is computed exactly like %U.
                    SimpleDateFormat dateformat = new SimpleDateFormat("w");
                    try {
                        convertedString = dateformat.format(date);

                        int mondayWeek;
                        mondayWeek = new Integer(convertedString).intValue();
                        appendQuoted(outString, (mondayWeek - 1) + "");
                    } catch (Exception e) {
                        outString.append("w");
                    }
                } else if (format.charAt(i + 1) == 'x') {
                    outString.append("MM/dd/yy");
                } else if (format.charAt(i + 1) == 'X') {
                    outString.append("HH:mm:ss");
                } else if (format.charAt(i + 1) == 'y') {
                    outString.append("yy");
                } else if (format.charAt(i + 1) == 'Y') {
                    outString.append("yyyy");
                } else if ((format.charAt(i + 1) == 'z') || (format.charAt(i + 1) == 'Z')) {
                    outString.append("z");
                } else {
                    appendQuoted(outString, format.charAt(i + 1) + "");
                }
                i++;
            } else {
                appendQuoted(outString, format.charAt(i) + "");
            }
        }

        String formatPattern = outString.toString();
        // If formatting throws, the raw format string is returned.
        String error = format;

        SimpleDateFormat formatter;
        formatter = new SimpleDateFormat(formatPattern);

        // Evaluate the given date and pattern
        try {
            convertedString = formatter.format(date);
        } catch (Exception e) {
            convertedString = error;
        }

        return convertedString;
    }

    /**
     * Removes single '&' marks and turns '&&' into '&': 'a&b' becomes 'ab' and 'a&&b' becomes
     * 'a&b'.
     */
    private String removeAmpersands(String text) {
        StringBuffer trimmedString = new StringBuffer();
        int count = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            switch (text.charAt(i)) {
                case '&':
                    if (count == 1) {
                        trimmedString.append('&');
                        count = 0;
                    }
                    count++;
                    break;
                default:
                    trimmedString.append(text.charAt(i));
                    count = 0;
                    break;
            }
        }
        return trimmedString.toString();
    }

    /**
     * Produces the final text: with a text-display key and a '%' in the text, the value either
     * fills '%<name>' placeholders from the dynamic texts (possibly setting a language font on gc)
     * or is formatted through formatPrintf with the element's scaling and hidden flag. Without a
     * key, a text starting with '%t' is a clock format. Text with a key but no '%' is returned as
     * it is.
     */
    protected String getFormattedText(Graphics gc) {
        String format = getDisplayText();

        if (format != null && format.length() > 0) {
            if (textDisplay != null) {
                if (format.indexOf("%") >= 0) {
                    Expression expr = VisuAction.evaluate((Vector) variables.get(textDisplay));
                    if (expr != null && expr.getObject() != null) {
                        TextBuffer buffer = new TextBuffer();
                        if (substituteTextVariables(format, expr, buffer, 0)) {
                            format = buffer.text;
                            if (buffer.font != null) {
                                gc.setFont(buffer.font);
                            }
                        } else {
                            ValueScaling vs = createFormatter();
                            format = removeAmpersands(formatPrintf(format, expr.getObject(isFormatPlaceholder(format)).toString(), hiddenFlag, vs));
                        }
                    } else if (expr != null && expr instanceof TextExpression) {
                        // A text expression whose value is null shows its own name, without
                        // surrounding quotes.
                        format = ((TextExpression) expr).getName();
                        if (StringUtil.isQuoted(format)) {
                            format = format.substring(1, format.length() - 1);
                        }
                    } else {
                        // No usable value leaves the text empty.
                        format = "";
                    }
                }
            } else {
                if (format.length() > 1 && format.charAt(0) == '%'
                        && format.charAt(1) == 't') {
                    // The rest after '%t' is a date format applied to the current time; the flag
                    // keeps the element redrawing.
                    long t = System.currentTimeMillis();
                    format = formatDate(new Date(t), format.substring(2));
                    if (!timeDisplayed) {
                        timeDisplayed = true;
                    }
                }
            }
        } else {
            format = "";
        }
        return format;
    }

    /**
     * Plain variant: no masking and no value scaling.
     */
    public static String formatPrintf(String inFormat, String param) {
        return formatPrintf(inFormat, param, false, null);
    }

    // A hidden value is written as one star for each of its characters.
    private static void appendValue(StringBuffer buffer, String value, boolean hide) {
        // Masking keeps the length: '1234' becomes '****'.
        if (!hide) {
            buffer.append(value);
            return;
        }
        for (int i = 0; i < value.length(); i++) {
            buffer.append('*');
        }
    }

    /**
     * Gain and offset operand vectors for ValueScaling; a missing key gives null.
     */
    private ValueScaling createFormatter() {
        Vector rangeVector = textVarGain != null ? (Vector) variables.get(textVarGain) : null;
        Vector offsetVector = textVarOffset != null ? (Vector) variables.get(textVarOffset) : null;
        return new ValueScaling(rangeVector, offsetVector);
    }

    /**
     * printf-like formatting of a single value: the format is split at '%' with the delimiters
     * kept, text between conversions is copied, and every conversion formats the same param. After
     * optional width digits (a leading 0 sets the zero-pad bit 0x10) a letter takes the
     * integer/string path, while a '.', f, e, E, g or G takes the precision path. Text after the
     * conversion letter in the same token is copied as literal text.
     */
    private static String formatPrintf(String inFormat, String param, boolean hide, ValueScaling vs) {

        boolean expectFormat = false;
        StringBuffer outString = new StringBuffer();

        StringTokenizer formatTokenizer = new StringTokenizer(inFormat, "%", true);
        String format = formatTokenizer.nextToken();

        // the field width of the next match
        int width = Integer.MIN_VALUE;
        // the field/mantissa precision of the next match
        int precision = Integer.MIN_VALUE;
        int mask = 0;
        // On the first call, reflection lists the public methods of java.lang.Long; support counts
        // as present when one is named valueOf in any case and there are at least 40 methods. The
        // outcome and a notice are printed once and kept in the static flags.
        if (!longValueOfChecked) {
            try {
                Method m[] = Class.forName("java.lang.Long").getMethods();
                System.out.println("Method count " + m.length);
                for (int q = 0; q < m.length; q++) {
                    if (m[q].getName().equalsIgnoreCase("valueof")) {
                        longValueOfSupported = true;
                    }
                }
                if (m.length < 40) {
                    longValueOfSupported = false;
                }
            } catch (Exception e) {
                longValueOfSupported = false;
            }
            longValueOfChecked = true;
            if (!longValueOfSupported) {
                System.out.println("The method Long.valueof is not supported --> "
                        + "The format strings '%e,%g,%i,%u' are not supported.");
            }
        }
        // Text before the first '%' is copied; a format that starts with '%' begins in the
        // expecting state instead.
        if (!format.equals("%")) {
            outString.append(format);
        } else {
            expectFormat = true;
        }

        // Scaling is applied once to the value, before any conversion.
        if (vs != null && param != null && vs.hasScaling()) {
            param = vs.toScaled(param);
        }

        // Now look for formats
        while (formatTokenizer.hasMoreTokens()) {
            int nparse = 0;
            format = formatTokenizer.nextToken();
            // '%%' produces one literal '%': the first delimiter sets expectFormat and the second
            // appends, so '100%%' gives '100%'.
            if (format.equals("%")) {
                if (expectFormat) {
                    outString.append(format);
                }
                expectFormat = true;
                continue;
            }
            expectFormat = false;
            int startIndex = -1;
            // startIndex ends at the index of the last width digit, or stays -1. Example '08d':
            // the leading '0' sets the zero-pad bit, startIndex becomes 1 and nparse 2, pointing
            // at 'd'.
            while (isDigit(format.charAt(nparse))) {
                // check for %010d semantic
                if (startIndex == -1 && format.charAt(nparse) == '0') {
                    mask |= 0x10;
                }
                startIndex = nparse++;
            }
            if (!isDot(format.charAt(nparse)) && format.charAt(nparse) != 'f' && format.charAt(nparse) != 'e'
                    && format.charAt(nparse) != 'E' && format.charAt(nparse) != 'g' && format.charAt(nparse) != 'G') {
                // from here on startIndex holds the field width
                if (startIndex >= 0) {
                    // Example: '08d' parses '08' and gives width 8; without digits startIndex
                    // stays -1 and the padding loop below adds nothing.
                    startIndex = new Integer(format.substring(0, startIndex + 1)).intValue();
                    width = startIndex;
                }
                char conversion = format.charAt(nparse);
                String value = param;
                // Every conversion except 's' drops the fraction: '12.7' with %d is formatted as
                // 12.
                if (conversion != 's') {
                    int dot = param.indexOf(".");
                    if (dot > 0) {
                        value = param.substring(0, dot);
                    }
                }
                // 'lu' is read as 'u'.
                if (conversion == 'l' && nparse < format.length() && format.charAt(nparse + 1) == 'u') {
                    nparse++;
                    conversion = format.charAt(nparse);
                }
                String outVal = "";
                switch (conversion) {
                    case 'X':
                    case 'd':
                    case 'i':
                    case 'u':
                    case 'x':
                        // Boolean values print as 1 and 0.
                        if (value.toLowerCase().equals("true")) {
                            value = "1";
                        } else if (value.toLowerCase().equals("false")) {
                            value = "0";
                        }
                        // On any exception the untruncated param is shown instead.
                        if (longValueOfSupported) {
                            try {
                                outVal = Formatter.formatValue(conversion, width, precision,
                                        mask, Long.valueOf(new Long(value).longValue()));
                                break;
                            } catch (Exception e) {
                                outVal = param;
                                break;
                            }
                        }
                        // Without Formatter support, x and X print the hex of the param, d and i
                        // print it unchanged, and u prints nothing.
                        switch (conversion) {
                            case 'X':
                            case 'x':
                                outVal = Integer.toHexString((new Integer(param)).intValue());
                                break;
                            case 'd':
                            case 'i':
                                outVal = param;
                                break;
                            default:
                                break;
                        }
                        break;
                    // 'c' produces output only with Formatter support.
                    case 'c':
                        if (longValueOfSupported) {
                            outVal = Formatter.formatValue(conversion, width, precision,
                                    mask, value);
                        }
                        break;
                    case 'o': // octal value of integer
                        outVal = Integer.toOctalString((new Integer(value)).intValue());
                        break;
                    case 's': // a string is directly returned without any change
                        outVal = value;
                        break;
                    default:
                        outVal = value;
                        break;
                }
                switch (conversion) {
                    case 'X':
                    case 'c':
                    case 'd':
                    case 'i':
                    case 'o':
                    case 's':
                    case 'u':
                    case 'x':
                        // Left-pads with spaces up to the width: '%5s' with 'ab' gives three
                        // spaces and 'ab'. The padding is not masked by the hidden flag.
                        for (int i = outVal.length(); i < startIndex; i++) {
                            outString.append(" ");
                        }
                        appendValue(outString, outVal, hide);
                        // append the remainder
                        outString.append(format.substring(nparse + 1, format.length()));
                        continue;
                    // An unknown conversion copies its token without the value, so '%q' prints
                    // 'q'.
                    default:
                        outString.append(format);
                        continue;
                }
            }
            // if a dot was found, take the subsequent string.
            if (isDot(format.charAt(nparse))) {
                // Precision path: skip the '.' and the precision digits to reach the conversion
                // letter.
                nparse++;
            }
            // locate next non-digit
            while (isDigit(format.charAt(nparse))) {
                nparse++;
            }
            int digits;
            if (startIndex == -1) {
                // Without width digits the token starts with '.', so '.2f' yields precision 2; a
                // bare 'f' makes the parse fail and keeps digits at -1.
                try {
                    digits = new Integer(format.substring(1, nparse)).intValue();
                    precision = digits;
                } catch (Exception e) {
                    digits = -1;
                }
            } else {
                // With width digits, e.g. '8.3f', the width comes from before the dot (8) and the
                // precision from after it (3); the dot is taken to follow the width directly.
                int separatorIndex = startIndex;
                try {
                    width = new Integer(format.substring(0, startIndex + 1)).intValue();
                } catch (Exception e) {
                }
                try {
                    digits = new Integer(format.substring(separatorIndex + 2, nparse)).intValue();
                    precision = digits;
                } catch (Exception e) {
                    digits = -1;
                }
            }
            char conversion = format.charAt(nparse);
            if (digits == -1) {
                // No precision means six digits, so a bare %f prints six decimals.
                digits = 6;
            }
            switch (conversion) {
                case 'E':
                case 'G':
                case 'e':
                case 'g':
                    // Exponential and general forms are printed only with Formatter support;
                    // otherwise neither the value nor the rest of the token appears.
                    if (longValueOfSupported) {
                        String outVal = Formatter.formatValue(conversion, width, precision,
                                mask, Double.valueOf(new Double(param).doubleValue()));
                        appendValue(outString, outVal, hide);
                        outString.append(format.substring(nparse + 1));
                    }
                    continue;
                case 'X':
                case 'd':
                case 'i':
                case 'u':
                case 'x': {
                    String outVal = "";
                    if (param.toLowerCase().equals("true")) {
                        param = "1";
                    } else if (param.toLowerCase().equals("false")) {
                        param = "0";
                    }
                    if (longValueOfSupported && conversion != 'x' && conversion != 'X') {
                        try {
                            outVal = Formatter.formatValue(conversion, width, precision,
                                    mask, Long.valueOf(new Long(param).longValue()));
                        } catch (Exception e) {
                            outVal = param;
                        }
                    } else {
                        switch (conversion) {
                            case 'X':
                            case 'x':
                                outVal = Integer.toHexString((new Integer(param)).intValue());
                                break;
                            case 'd':
                            case 'i':
                                outVal = param;
                                break;
                            default:
                                break;
                        }
                    }
                    // Fill with zeros
                    while (outVal.length() < digits) {
                        outVal = "0" + outVal;
                    }
                    appendValue(outString, outVal, hide);
                    outString.append(format.substring(nparse + 1, format.length()));
                    continue;
                }
                // Formats with exactly digits fraction digits and at least one integer digit, e.g.
                // 3.14159 with '%.2f' gives '3.14'; a decimal comma from the default locale is
                // turned into a point. A value that does not parse as a number throws
                // NumberFormatException from new Double.
                case 'f': {
                    double number = new Double(param).doubleValue();
                    DecimalFormat decimalFormat = new DecimalFormat("#################.#################");
                    decimalFormat.setMaximumFractionDigits(digits);
                    decimalFormat.setMinimumFractionDigits(digits);
                    decimalFormat.setMinimumIntegerDigits(1);
                    try {
                        String outVal = decimalFormat.format(number);
                        appendValue(outString, outVal, hide);
                        // a converted comma must be changed to a point
                        for (int i = 0; i < outString.length(); i++) {
                            if (outString.charAt(i) == ',') {
                                outString.setCharAt(i, '.');
                            }
                        }
                    } catch (IllegalArgumentException le1) {
                    }
                    // remove last dot, if no format digits are available
                    if (outString.length() > 0 && outString.charAt(outString.length() - 1) == '.') {
                        outString.setLength(outString.length() - 1);
                    }
                    // A leading point gets a 0 in front, so '.5' becomes '0.5', and below '-.5'
                    // becomes '-0.5'.
                    if (outString.length() > 0 && outString.charAt(0) == '.') {
                        outString.insert(0, '0');
                    }
                    if (outString.length() > 1
                            && (outString.charAt(0) == '-' || outString.charAt(0) == '+')
                            && outString.charAt(1) == '.') {
                        outString.insert(1, '0');
                    }
                    outString.append(format.substring(nparse + 1, format.length()));
                    continue;
                }
                case 'o': { // octal value of integer
                    // Octal of the param, zero-filled to the precision: '%.3o' with 8 gives '010'.
                    String outVal = Integer.toOctalString((new Integer(param)).intValue());
                    // Fill with zeros
                    while (outVal.length() < digits) {
                        outVal = "0" + outVal;
                    }
                    appendValue(outString, outVal, hide);
                    outString.append(format.substring(nparse + 1, format.length()));
                    continue;
                }
                default:
                    // unknown tag, so copy it to the output
                    outString.append(format);
                    continue;
            }
        }
        return outString.toString();
    }

    public static boolean isDigit(char ch) {
        return ((ch >= '0') && (ch <= '9'));
    }

    public static boolean isLetter(char ch) {
        return ((ch >= 'a') && (ch <= 'z'))
                || ((ch >= 'A') && (ch <= 'Z'));
    }

    public static boolean isDot(char ch) {
        return (ch == '.');
    }

    /**
     * Returns the cached font for name, style and size, with the name compared case-sensitively,
     * or creates, stores and returns a new one.
     */
    protected static Font getCachedFont(String name, int style, int size) {
        for (int i = 0; i < ColumnSpec.fontCache.size(); i++) {
            Vector row = (Vector) ColumnSpec.fontCache.elementAt(i);
            if (row.elementAt(0).equals(name)) {
                if (((Integer) row.elementAt(1)).intValue() == style) {
                    if (((Integer) row.elementAt(2)).intValue() == size) {
                        return (Font) row.elementAt(3);
                    }
                }
            }
        }
        Vector row = new Vector();
        row.addElement(name);
        row.addElement(new Integer(style));
        row.addElement(new Integer(size));
        Font font = new Font(name, style, size);
        row.addElement(font);
        ColumnSpec.fontCache.addElement(row);
        return font;
    }

    /**
     * Chooses the font name by priority: the argument, then the font-name expression, then the
     * configured name, then the default; the chosen name is stored in fontName. The style comes
     * from font-flags bits 2 (bold) and 1 (italic), or else from the weight and italic attributes.
     * The height is made positive with 0 meaning 11 and, inside any scaling, multiplied by scaleY
     * * 0.95 and rounded up.
     */
    protected Font createFont(String fontNameCopy) {
        int flags = 0;

        // Gather all the information for the new font symbol
        if (exprFontName != null && exprFontName.length() > 0) {
            fontName = getStringValue(exprFontName);
        }
        if (fontName == null || fontName.length() == 0) {
            fontName = "Arial"; //default font
        }
        if (fontNameCopy != null && fontNameCopy.length() > 0) {
            fontName = fontNameCopy;
        }
        if (exprFontFlags != null && exprFontFlags.length() > 0) {
            int fontFlags = getIntValue(exprFontFlags);
            if ((fontFlags & 2) > 0) {
                flags |= Font.BOLD;
            }
            if ((fontFlags & 1) > 0) {
                flags |= Font.ITALIC;
            }
        } else {
            if (fontWeight == FONT_WEIGHT_700) {
                flags |= Font.BOLD;
            }
            if (fontItalic) {
                flags |= Font.ITALIC;
            }
        }
        if (exprFontHeight != null && exprFontHeight.length() > 0) {
            fontHeight = getIntValue(exprFontHeight);
        }
        if (fontHeight == 0) {
            fontHeight = 11;
        }
        int size = Math.abs(fontHeight);
        // Example: height 12 with scaleY 2 gives ceil(22.8) = 23, and even a nesting with scale 1
        // but ratios other than 1 applies the 0.95 factor, here ceil(11.4) = 12.
        if (ColumnSpec.logicalHeight != 1.0 || ColumnSpec.pixelHeight != 1.0) {
            size = (int) Math.ceil(size * ColumnSpec.scaleY * 0.95);
        }
        return getCachedFont(fontName, flags, size);
    }

    /**
     * Returns the baseline start point of format within area for the given alignment, using 95
     * percent of the font's maximum ascent and descent. Centered text starts half its width left
     * of the center, right text ends one pixel past the right edge, and the vertical center is
     * centerY plus half the ascent. Example: area (0, 0, 100, 20), width 40, ascent 10 (9 after
     * truncation): center/center gives (30, 14). Unknown alignment values give (0, 0).
     */
    public static Point getTextPosition(Graphics gc, Rectangle area, String format,
            String xAlign, String yAlign) {
        // determine from the String how much space will be needed for painting
        FontMetrics fm = gc.getFontMetrics();
        int stringWidth = fm.stringWidth(format);
        int maxAscent = (int) (fm.getMaxAscent() * 0.95);
        int maxDescent = (int) (fm.getMaxDescent() * 0.95);
        int xPosition = 0;
        int yPosition = 0;

        // Calculate the position of the string in relation to the bound rectangle
        Rectangle lb = new Rectangle(area);
        int centerX = lb.x + lb.width / 2;
        int centerY = lb.y + lb.height / 2;
        if (xAlign.equals("center") && yAlign.equals("center")) {
            xPosition = centerX - stringWidth / 2;
            yPosition = centerY + maxAscent / 2;
        } else if (xAlign.equals("center") && yAlign.equals("bottom")) {
            xPosition = centerX - stringWidth / 2;
            yPosition = lb.y + lb.height + 1 - maxDescent;
        } else if (xAlign.equals("center") && yAlign.equals("top")) {
            xPosition = centerX - stringWidth / 2;
            yPosition = lb.y + maxAscent;
        } else if (xAlign.equals("left") && yAlign.equals("center")) {
            xPosition = lb.x;
            yPosition = centerY + maxAscent / 2;
        } else if (xAlign.equals("left") && yAlign.equals("bottom")) {
            xPosition = lb.x;
            yPosition = lb.y + lb.height + 1 - maxDescent;
        } else if (xAlign.equals("left") && yAlign.equals("top")) {
            xPosition = lb.x;
            yPosition = lb.y + maxAscent;
        } else if (xAlign.equals("right") && yAlign.equals("center")) {
            xPosition = lb.x + lb.width + 1 - stringWidth;
            yPosition = centerY + maxAscent / 2;
        } else if (xAlign.equals("right") && yAlign.equals("bottom")) {
            xPosition = lb.x + lb.width + 1 - stringWidth;
            yPosition = lb.y + lb.height + 1 - maxDescent;
        } else if (xAlign.equals("right") && yAlign.equals("top")) {
            xPosition = lb.x + lb.width + 1 - stringWidth;
            yPosition = lb.y + maxAscent;
        }
        return new Point(xPosition, yPosition);
    }

    // replaces the first occurrence of searchValue
    public String replaceText(String oldText, String searchValue,
            String translationText) {
        // Example: 'a-b-c' with '-' and '+' gives 'a+b-c'.
        StringBuffer newText = new StringBuffer();
        newText.append(oldText.substring(0, oldText.indexOf(searchValue)));
        newText.append(translationText);
        newText.append(oldText.substring(oldText.indexOf(searchValue)
                + searchValue.length(), oldText.length()));
        return newText.toString();
    }

    /**
     * Computes lineThickness in pixels: a line-width expression wins, with values below 1 made 1
     * and values above 1 always scaled by scaleY; otherwise lineWidth (0 made 1) is scaled only
     * when above 1 and a scale has been applied. A width of 1 always stays one pixel.
     */
    protected void computeLineWidth() {
        if (lineWidth == 0) {
            lineWidth = 1;
        }
        lineThickness = lineWidth;
        if ((exprLineWidth != null) && (exprLineWidth.length() > 0)) {
            lineThickness = getIntValue(exprLineWidth);
            if (lineThickness <= 0) {
                lineThickness = 1;
            }
            if (lineThickness > 1) {
                lineThickness = ColumnSpec.roundHalfAway(lineThickness * ColumnSpec.scaleY);
            }
        } else if ((lineWidth > 1) && ColumnSpec.scaleApplied) {
            lineThickness = ColumnSpec.roundHalfAway(lineWidth * ColumnSpec.scaleY);
        }
    }

    /**
     * Converts both end points with the plain transform before drawing.
     */
    protected void drawScaledLine(Graphics gc, int xstart, int ystart, int xend,
            int yend) {
        drawThickLine(gc, ColumnSpec.roundHalfAway(xstart * ColumnSpec.scaleX + ColumnSpec.offsetX), ColumnSpec.roundHalfAway(ystart * ColumnSpec.scaleY
                + ColumnSpec.offsetY), ColumnSpec.roundHalfAway(xend * ColumnSpec.scaleX
                + ColumnSpec.offsetX), ColumnSpec.roundHalfAway(yend * ColumnSpec.scaleY
                + ColumnSpec.offsetY));
    }

    /**
     * Draws a line lineThickness pixels wide as parallel one-pixel lines, with filled round caps
     * at both ends. The copies alternate around the center, shifted vertically for mostly
     * horizontal lines and horizontally otherwise: thickness 4 draws offsets 0, -1, +1 and -2.
     */
    protected void drawThickLine(Graphics gc, int xstart, int ystart, int xend,
            int yend) {
        computeLineWidth();
        if (lineThickness > 1) {
            // First draw circles at the start and end point of the
            // line to give it a more uniform look
            gc.fillOval(xstart - lineThickness / 2, ystart
                    - lineThickness / 2, lineThickness, lineThickness);
            gc.fillOval(xend - lineThickness / 2, yend - lineThickness
                    / 2, lineThickness, lineThickness);
            int distance = lineThickness;
            boolean plus = true;
            int offset = 0;
            int x_diff = Math.abs(xend - xstart);
            int y_diff = Math.abs(yend - ystart);
            while (distance > 0) {
                if (x_diff > y_diff) {
                    if (plus) {
                        gc.drawLine(xstart, ystart + offset, xend, yend + offset);
                    } else {
                        gc.drawLine(xstart, ystart - offset, xend, yend - offset);
                    }
                } else {
                    if (plus) {
                        gc.drawLine(xstart + offset, ystart, xend + offset, yend);
                    } else {
                        gc.drawLine(xstart - offset, ystart, xend - offset, yend);
                    }
                }
                if (plus) {
                    plus = false;
                    offset++;
                } else {
                    plus = true;
                }
                distance--;
            }
        } else {
            gc.drawLine(xstart, ystart, xend, yend);
        }
    }

    /**
     * Edges are converted separately, as in scaleRectToScreen, so adjacent fills meet without
     * gaps.
     */
    protected void fillScaledRect(Graphics gc, int x, int y, int w, int h) {
        int left = ColumnSpec.roundHalfAway(x * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int top = ColumnSpec.roundHalfAway(y * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int right = ColumnSpec.roundHalfAway((x + w) * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int bottom = ColumnSpec.roundHalfAway((y + h) * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int sW = right - left;
        int sH = bottom - top;

        gc.fillRect(left, top, sW, sH);
    }

    /**
     * Same conversion as scaleRectToScreen, from separate values.
     */
    protected Rectangle scaleRect(int x, int y, int w, int h) {
        int left = ColumnSpec.roundHalfAway(x * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int top = ColumnSpec.roundHalfAway(y * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int right = ColumnSpec.roundHalfAway((x + w) * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int bottom = ColumnSpec.roundHalfAway((y + h) * ColumnSpec.scaleY + ColumnSpec.offsetY);

        w = right - left;
        h = bottom - top;
        return new Rectangle(left, top, w, h);
    }

    /**
     * Frames the converted rectangle; thicker lines grow outward, each extra pixel drawing a
     * rectangle one pixel larger on every side.
     */
    protected void drawScaledRect(Graphics gc, int x, int y, int width, int height) {
        computeLineWidth();
        int left = ColumnSpec.roundHalfAway(x * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int top = ColumnSpec.roundHalfAway(y * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int right = ColumnSpec.roundHalfAway((x + width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int bottom = ColumnSpec.roundHalfAway((y + height) * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int sW = right - left;
        int sH = bottom - top;

        // a one pixel wide frame with a dash style is drawn with dashes
        if (lineThickness == 1 && dashStyle != 0) {
            StringUtil.drawStyledLine(gc, left, top, left + sW, top, dashStyle);
            StringUtil.drawStyledLine(gc, left + sW, top, left + sW, top + sH, dashStyle);
            StringUtil.drawStyledLine(gc, left, top + sH, left + sW, top + sH, dashStyle);
            StringUtil.drawStyledLine(gc, left, top, left, top + sH, dashStyle);
        } else {
            for (int i = 0; i < lineThickness; i++) {
                gc.drawRect(left - i, top - i, sW + 2 * i, sH + 2 * i);
            }
        }
    }

    /**
     * Fills a rectangle with rounded corners. The coordinates are unscaled.
     */
    protected void fillRoundRect(Graphics gc, int x, int y, int width, int height,
            int arcWidth, int arcHeight) {
        // Corner arcs are in pixels and not scaled; the antialiasing option needs gc to be a
        // Graphics2D.
        int left = ColumnSpec.roundHalfAway(x * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int top = ColumnSpec.roundHalfAway(y * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int right = ColumnSpec.roundHalfAway((x + width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int bottom = ColumnSpec.roundHalfAway((y + height) * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int sW = right - left;
        int sH = bottom - top;
        
        if (RenvaZa.getInstance().isUseAntialiasingOnlyForDrawRoundRect()) {
            ((Graphics2D) gc).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        
        gc.fillRoundRect(left, top, sW, sH, arcWidth, arcHeight);

        if (RenvaZa.getInstance().isUseAntialiasingOnlyForDrawRoundRect()) {
            ((Graphics2D) gc).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
        }
    }

    /**
     * Arcs grow by lineThickness to match the thicker outline. With paintInsideArea the whole area
     * out to lineThickness beyond the converted edges is filled; otherwise the outline is drawn
     * outward one pixel per step.
     */
    protected void drawRoundRect(Graphics gc, int x, int y, int width, int height,
            int arcWidth, int arcHeight, boolean paintInsideArea) {
        computeLineWidth();
        int left = ColumnSpec.roundHalfAway(x * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int top = ColumnSpec.roundHalfAway(y * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int right = ColumnSpec.roundHalfAway((x + width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int bottom = ColumnSpec.roundHalfAway((y + height) * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int sW = right - left;
        int sH = bottom - top;

        if (RenvaZa.getInstance().isUseAntialiasingOnlyForDrawRoundRect()) {
            ((Graphics2D) gc).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        
        if (paintInsideArea) {
            gc.fillRoundRect(left - lineThickness, top - lineThickness, sW
                    + 2 * lineThickness, sH + 2 * lineThickness, arcWidth + lineThickness,
                    arcHeight + lineThickness);
        } else {
            for (int i = 0; i < lineThickness; i++) {
                gc.drawRoundRect(left - i, top - i, sW + 2 * i, sH + 2 * i, arcWidth
                        + lineThickness, arcHeight + lineThickness);
            }
        }
        if (RenvaZa.getInstance().isUseAntialiasingOnlyForDrawRoundRect()) {
            ((Graphics2D) gc).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_OFF);
        }
    }

    /**
     * Fills the oval inscribed in the converted rectangle.
     */
    protected void fillScaledOval(Graphics gc, int x, int y, int width, int height) {
        computeLineWidth();
        int left = ColumnSpec.roundHalfAway(x * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int top = ColumnSpec.roundHalfAway(y * ColumnSpec.scaleY + ColumnSpec.offsetY);
        int right = ColumnSpec.roundHalfAway((x + width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int bottom = ColumnSpec.roundHalfAway((y + height) * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int sW = right - left;
        int sH = bottom - top;

        gc.fillOval(left, top, sW, sH);
    }

    /**
     * Like drawRoundRect: fill out to the outer edge of the outline, or draw the outline outward
     * one pixel per step.
     */
    protected void drawScaledOval(Graphics gc, int x, int y, int width, int height,
            boolean paintInsideArea) {
        computeLineWidth();
        int left = ColumnSpec.roundHalfAway(x * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int top = ColumnSpec.roundHalfAway(y * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int right = ColumnSpec.roundHalfAway((x + width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
        int bottom = ColumnSpec.roundHalfAway((y + height) * ColumnSpec.scaleY + ColumnSpec.offsetY);

        int sW = right - left;
        int sH = bottom - top;

        if (paintInsideArea) {
            gc.fillOval(left - lineThickness, top - lineThickness, sW
                    + 2 * lineThickness, sH + 2 * lineThickness);
        } else {
            for (int i = 0; i < lineThickness; i++) {
                gc.drawOval(left - i, top - i, sW + 2 * i, sH + 2 * i);
            }
        }
    }

    /**
     * Converts the first count points with the plain transform and fills them; both arrays need at
     * least count entries.
     */
    public void fillPolygonInts(Graphics gc, int[] xPoints, int[] yPoints, int count) {
        // determine the correct points
        int[] x = new int[count];
        int[] y = new int[count];
        for (int i = 0; i < count; i++) {
            x[i] = ColumnSpec.roundHalfAway((xPoints[i]) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            y[i] = ColumnSpec.roundHalfAway((yPoints[i]) * ColumnSpec.scaleY + ColumnSpec.offsetY);
        }
        gc.fillPolygon(x, y, count);
    }

    public void fillPolygon(Graphics gc, Point[] points, int count) {
        // determine the correct points
        int[] x = new int[count];
        int[] y = new int[count];
        for (int i = 0; i < count; i++) {
            x[i] = ColumnSpec.roundHalfAway((points[i].x) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            y[i] = ColumnSpec.roundHalfAway((points[i].y) * ColumnSpec.scaleY + ColumnSpec.offsetY);
        }
        gc.fillPolygon(x, y, count);
    }

    /**
     * Draws the closed outline: each segment between converted neighbours, then the closing
     * segment from the last point back to the first, all with the current thickness; count must be
     * at least 1.
     */
    protected void drawPolygon(Graphics gc, int[] xPoints, int[] yPoints, int count) {
        // determine the correct points
        int[] x = new int[count];
        int[] y = new int[count];
        for (int i = 0; i < count; i++) {
            x[i] = ColumnSpec.roundHalfAway((xPoints[i]) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            y[i] = ColumnSpec.roundHalfAway((yPoints[i]) * ColumnSpec.scaleY + ColumnSpec.offsetY);
            if (i != 0) {
                drawThickLine(gc, x[i - 1], y[i - 1], x[i], y[i]);
            }
        }
        drawThickLine(gc, x[0], y[0], x[count - 1],
                y[count - 1]);
    }

    /**
     * Uses lineThickness from an earlier computeLineWidth call, which this method does not make
     * itself: 1 draws one polyline, more than 1 draws thick segments.
     */
    protected void drawPolyline(Graphics gc, int[] xPoints, int[] yPoints, int count) {
        // determine the correct points
        int[] x = new int[count];
        int[] y = new int[count];
        for (int i = 0; i < count; i++) {
            x[i] = ColumnSpec.roundHalfAway((xPoints[i]) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            y[i] = ColumnSpec.roundHalfAway((yPoints[i]) * ColumnSpec.scaleY + ColumnSpec.offsetY);
            if (lineThickness > 1 && i != 0) {
                drawThickLine(gc, x[i - 1], y[i - 1], x[i], y[i]);
            }
        }
        if (lineThickness == 1) {
            gc.drawPolyline(x, y, count);
        }
    }

    /**
     * Draws the polyline, with the given line style if it is not 0.
     */
    public void drawStyledPolyline(Graphics gc, Point[] points, int count, int lineStyle) {
        // determine the correct points
        int[] x = new int[count];
        int[] y = new int[count];
        for (int i = 0; i < count; i++) {
            x[i] = ColumnSpec.roundHalfAway((points[i].x) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            y[i] = ColumnSpec.roundHalfAway((points[i].y) * ColumnSpec.scaleY + ColumnSpec.offsetY);
            if (i != 0) {
                // Style 0 draws solid thick segments; any other value is passed on as the dash
                // style.
                if (lineStyle == 0) {
                    drawThickLine(gc, x[i - 1], y[i - 1], x[i], y[i]);
                } else {
                    StringUtil.drawStyledLine(gc, x[i - 1], y[i - 1], x[i], y[i], lineStyle);
                }
            }
        }
    }

    /**
     * All button helpers end in drawButtonColored with the default face color; this one converts
     * the area with the plain transform and draws no inner frame or pattern.
     */
    public static void drawButtonAt(Graphics gc, int x, int y, int width, int height, boolean pressed) {
        drawButtonFramed(gc, new Rectangle(x, y, width, height), pressed, false, 0, false);
    }

    /**
     * Like drawButtonAt, but x and y are used as pixels without conversion.
     */
    public static void drawButtonAbsolute(Graphics gc, int x, int y, int width, int height, boolean pressed) {
        drawButtonDefault(gc, new Rectangle(x, y, width, height), pressed, true, false, 0, false);
    }

    public static void drawButton(Graphics gc, Rectangle area, boolean pressed) {
        drawButtonDefault(gc, area, pressed, false, false, 0, false);
    }

    public static void drawButtonFramed(Graphics gc, Rectangle area, boolean pressed, boolean innerFrame,
            int pattern, boolean fillPressedInside) {
        drawButtonDefault(gc, area, pressed, false, innerFrame, pattern, fillPressedInside);
    }

    public static void drawButtonDefault(Graphics gc, Rectangle area, boolean pressed, boolean absolute,
            boolean innerFrame, int pattern, boolean fillPressedInside) {
        drawButtonColored(gc, area, pressed, absolute, defaultFillColor, defaultFillColor, innerFrame, pattern,
                fillPressedInside);
    }

    // draws a 3D button; unless absolute is set, the area is scaled first
    public static void drawButtonColored(Graphics gc, Rectangle area, boolean pressed, boolean absolute,
            Color color, Color pressedColor, boolean innerFrame, int pattern, boolean fillPressedInside) {
        // Draws a raised button or, when pressed, a sunken one: face fill, highlight outline,
        // shadow lines on the bottom and right (raised) or top and left (pressed), then optional
        // pattern bands and inner groove. Converted coordinates are truncated here, not rounded as
        // in the other helpers.
        int left;
        int top;
        int right;
        int bottom;
        if (absolute) {
            left = area.x;
            top = area.y;
            right = area.x + area.width;
            bottom = area.y + area.height;
        } else {
            left = (int) (area.x * ColumnSpec.scaleX + ColumnSpec.offsetX);
            top = (int) (area.y * ColumnSpec.scaleY + ColumnSpec.offsetY);
            right = (int) ((area.x + area.width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            bottom = (int) ((area.y + area.height) * ColumnSpec.scaleY + ColumnSpec.offsetY);
        }
        int width = right - left;
        int height = bottom - top;
        Color highlight = new Color(255, 255, 255);
        Color face = color;
        Color pressedFace = pressedColor;
        Color shadow = ColumnSpec.defaultGrayColor;
        Color darkShadow = ColumnSpec.defaultDarkColor;
        // A non-default face color derives highlight and shadows from a palette of the color
        // actually shown, pressed or normal.
        if (!color.equals(ColumnSpec.defaultFillColor)) {
            ColorPalette palette;
            if (pressed) {
                palette = new ColorPalette(2, pressedColor, false);
            } else {
                palette = new ColorPalette(2, color, false);
            }
            highlight = palette.getDarkColor(0);
            shadow = palette.getLightColor(1);
            darkShadow = palette.getLightColor(0);
        }
        if (pressed) {
            gc.setColor(pressedFace);
        } else {
            gc.setColor(face);
        }
        gc.fillRect(left, top, width, height);
        gc.setColor(highlight);
        gc.drawRect(left, top, width, height);
        if (pressed) {
            gc.setColor(shadow);
            gc.drawLine(left + 1, top + 1, left + width - 2, top + 1);
            gc.drawLine(left + 1, top + 1, left + 1, top + height - 2);
            gc.setColor(darkShadow);
            gc.drawLine(left, top, left + width - 1, top);
            gc.drawLine(left, top, left, top + height - 1);
        } else {
            gc.setColor(shadow);
            gc.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 1);
            gc.drawLine(left + width - 1, top + height - 1, left + 1, top + height - 1);
            gc.setColor(darkShadow);
            gc.drawLine(left + width, top, left + width, top + height);
            gc.drawLine(left + width, top + height, left, top + height);
        }
        // A pattern or inner frame gets a second highlight line just inside the outer one.
        if (pattern > 0 || innerFrame) {
            gc.setColor(highlight);
            if (pressed) {
                gc.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 1);
                gc.drawLine(left + width - 1, top + height - 1, left + 1, top + height - 1);
            } else {
                gc.drawLine(left + 1, top + height - 2, left + 1, top + 1);
                gc.drawLine(left + 1, top + 1, left + width - 1, top + 1);
            }
        }
        int inset = 2;
        // Pattern bands fill the area 2 pixels inside the edges, or 5 pixels inside with the
        // normal face color while pressed with fillPressedInside; a pattern above 2 and the
        // pattern's parity select the ColorBandPainter variant.
        if (pattern > 0) {
            Color patternColor = pressed ? pressedFace : face;
            if (fillPressedInside && pressed) {
                patternColor = face;
                inset = 5;
            }
            Rectangle patternArea = new Rectangle(left + inset, top + inset, width - (inset * 2 + 1),
                    height - (inset * 2 + 1));
            new ColorBandPainter(pattern > 2, true).paintBands(gc, patternColor, patternArea, true, pattern % 2 == 0 ? 1 : 0);
        }
        if (innerFrame) {
            // The inner frame is a groove 4 pixels inside the edge: a shadow rectangle with a
            // highlight rectangle offset by one pixel.
            int frameInset = 4;
            gc.setColor(shadow);
            gc.drawLine(left + frameInset - 1, top + height - frameInset + 1, left + frameInset - 1, top + frameInset - 1);
            gc.drawLine(left + frameInset - 1, top + frameInset - 1, left + width - frameInset, top + frameInset - 1);
            gc.drawLine(left + width - frameInset, top + frameInset - 1, left + width - frameInset, top + height - frameInset);
            gc.drawLine(left + width - frameInset, top + height - frameInset, left + frameInset - 1, top + height - frameInset);
            gc.setColor(highlight);
            gc.drawLine(left + width - frameInset + 1, top + frameInset - 1, left + width - frameInset + 1,
                    top + height - frameInset + 1);
            gc.drawLine(left + width - frameInset + 1, top + height - frameInset + 1, left + frameInset,
                    top + height - frameInset + 1);
            gc.drawLine(left + frameInset, top + height - frameInset + 1, left + frameInset, top + frameInset);
            gc.drawLine(left + frameInset, top + frameInset, left + width - frameInset, top + frameInset);
        }
        // Without a pattern, a pressed button with fillPressedInside shows the normal face color 5
        // pixels inside its edges.
        if (pattern == 0 && fillPressedInside && pressed) {
            int fillInset = 5;
            gc.setColor(face);
            gc.fillRect(left + fillInset, top + fillInset, width - fillInset * 2, height - fillInset * 2);
        }
    }

    /**
     * Draws source into the unscaled dest: mode 1 stretches it to the element, mode 2 fits it by
     * the smaller ratio anchored at the top-left, and any other mode draws its natural size
     * converted by the transform, clipped to the element for bitmap elements. A false result from
     * Graphics.drawImage means the image is not fully available yet, so a redraw is requested.
     */
    public void drawImage(Graphics gc, RenvaZa renvaZa, Image source, Rectangle dest,
            int mode, boolean isBitmapElem) {
        if (source != null) {
            computeLineWidth();
            int left = (int) (dest.x * ColumnSpec.scaleX + ColumnSpec.offsetX);
            int top = (int) (dest.y * ColumnSpec.scaleY + ColumnSpec.offsetY);
            int right = (int) ((dest.x + dest.width) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            int bottom = (int) ((dest.y + dest.height) * ColumnSpec.scaleY + ColumnSpec.offsetY);
            int width = right - left;
            int height = bottom - top;

            int bmapWidth = source.getWidth(renvaZa);
            int bmapHeight = source.getHeight(renvaZa);
            // The image's own size, taken as unscaled units from dest.x and dest.y and converted
            // like the element's edges, gives its drawn size.
            int rDeltaX = dest.x + bmapWidth;
            int rDeltaY = dest.y + bmapHeight;

            right = (int) ((rDeltaX) * ColumnSpec.scaleX + ColumnSpec.offsetX);
            bottom = (int) ((rDeltaY) * ColumnSpec.scaleY + ColumnSpec.offsetY);
            int deltaWidth = right - left;
            int deltaHeight = bottom - top;

            if (mode == 1) {
                // Scale bitmap to size of the element
                if (!gc.drawImage(source, left, top, width, height, renvaZa)) {
                    markRedraw();
                }
            } else if (mode == 2) {
                // keep the aspect ratio of the bitmap
                double scaleAll = Math.min(width * 1.0 / deltaWidth, height * 1.0
                        / deltaHeight);
                // Example: an element 200 x 100 pixels and an image 100 x 100 pixels at scale 1
                // give min(2.0, 1.0) = 1, so the image is drawn at 100 x 100.
                if (!gc.drawImage(source, left, top, (int) (deltaWidth * scaleAll),
                        (int) (deltaHeight * scaleAll), renvaZa)) {
                    markRedraw();
                }
            } else {
                Shape clippingArea = gc.getClip();
                if (isBitmapElem) {
                    Rectangle clipRect = new Rectangle(left, top, width, height);
                    if (clippingArea != null) {
                        clipRect = clipRect.intersection(clippingArea.getBounds());
                    }
                    gc.setClip((int)clipRect.getX(), (int)clipRect.getY(), (int)clipRect.getWidth(), (int)clipRect.getHeight());
                }
                if (!gc.drawImage(source, left, top, deltaWidth, deltaHeight, renvaZa)) {
                    markRedraw();
                }
                // The clip saved before narrowing is restored.
                gc.setClip(clippingArea);
            }
        }
    }

    /**
     * Stores the operand vector under key, replacing any earlier one; the expr* fields and
     * textFormat refer to these keys.
     */
    public void setVariable(String key, Vector value) {
        variables.put(key, value);
    }

    /**
     * Prints every key and then every value of the given table to standard output.
     */
    public void dumpVariables(Hashtable ht) {
        Enumeration key = ht.keys();
        while (key.hasMoreElements()) {
            System.out.println(key.nextElement());
        }
        Enumeration varKeys = ht.elements();
        while (varKeys.hasMoreElements()) {
            System.out.println(varKeys.nextElement());
        }
    }

    public DrawContext getPage() {
        return page;
    }

    public void setPage(DrawContext page) {
        this.page = page;
    }

    /**
     * Interaction needs ACCESS_RW for the current user level and, when present, an input-disabled
     * expression that evaluates to false.
     */
    protected boolean isReadOnly() {
        if (accessLevels[VisuLoader.getUserLevel()] != ACCESS_RW) {
            return true;
        }
        if (exprInputDisabled != null && exprInputDisabled.length() > 0) {
            return getBooleanValue(exprInputDisabled);
        }
        return false;
    }

    /**
     * True when any operand is a text expression (type 3), the same test copyTo uses to rebuild
     * them.
     */
    public boolean hasInputVariables() {
        Enumeration varKeys = variables.elements();
        while (varKeys.hasMoreElements()) {
            Vector value = (Vector) varKeys.nextElement();
            for (int i = 0; i < value.size(); i++) {
                if (value.elementAt(i) instanceof Expression
                        && ((Expression) value.elementAt(i)).getType() == 3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the text id, -1 when none.
     */
    public int getId() {
        return textId;
    }

    /**
     * Evaluates the operand vector under the key; a missing key, a null evaluation result or a
     * null value all give ''.
     */
    protected String getStringValue(String expression) {
        Vector result = (Vector) variables.get(expression);

        if (result == null) {
            return "";
        }
        Expression expr = VisuAction.evaluate(result);
        if (expr == null) {
            return "";
        }
        Object val = expr.getObject();
        if (val == null) {
            return "";
        }
        return val.toString();
    }

    /**
     * Only Double, Long, Integer or Boolean values count; a number is true when its int part is
     * exactly 1, so 1.7 is true while 2 and 0.9 are false. Missing or null values give false.
     */
    protected boolean getBooleanValue(String expression) {
        Vector result = (Vector) variables.get(expression);
        if (result == null) {
            return false;
        }
        Expression expr = VisuAction.evaluate(result);
        if (expr == null) {
            return false;
        }

        Object val = expr.getObject();
        if (val == null) {
            return false;
        }
        if (val instanceof Double || val instanceof Long || val instanceof Integer) {
            return ((Number) val).intValue() == 1;
        } else if (val instanceof Boolean) {
            return ((Boolean) val).booleanValue();
        }
        return false;
    }

    /**
     * Numbers are truncated toward zero (2.9 gives 2, -2.9 gives -2) and Booleans give 1 or 0;
     * anything else, or a missing value, gives 0.
     */
    protected int getIntValue(String expression) {
        Vector result = (Vector) variables.get(expression);
        if (result == null) {
            return 0;
        }
        Expression expr = VisuAction.evaluate(result);
        if (expr == null) {
            return 0;
        }

        Object val = expr.getObject();
        if (val == null) {
            return 0;
        }
        if (val instanceof Double || val instanceof Long || val instanceof Integer) {
            return ((Number) val).intValue();
        } else if (val instanceof Boolean) {
            return ((Boolean) val).booleanValue() ? 1 : 0;
        }
        return 0;
    }

    /**
     * A single Constant returns its raw text without evaluation; everything else, including a
     * missing key (giving ''), goes through getStringValue.
     */
    protected String getExpressionText(String expression) {
        Vector value = (Vector) variables.get(expression);
        if (value != null && value.size() == 1
                && value.elementAt(0) instanceof Constant) {
            return ((Constant) value.elementAt(0)).getRawText();
        }
        return getStringValue(expression);
    }

    /**
     * Opens the inline editor for the text-display variable when the press hits the input band at
     * the value's position or forceEditDialog is set. The band is 90 percent of the bounds' width
     * (at least length * 10), centred, 20 high and starting 15 above the value's baseline. The
     * editor rectangle is then moved for the parent type, limits and title are refreshed from
     * expressions, and value and limits converted to scaled units for numeric variables. Returns
     * true when the editor was shown.
     */
    public boolean showTextInput(RenvaZa visu, int iButtonX, int iButtonY,
            boolean forceEditDialog, boolean absoluteXY, String inputText) {
        String name = VisuAction.firstItemName((Vector) variables.get(textDisplay));
        if (name.startsWith(".")) {
            name = name.substring(1);
        }
        VisuVariable var = RenvaZa.getInstance().getCore().findVariable(name.toLowerCase());
        String displayText = getDisplayText();
        applyTextFlags();

        // this allows input only if there is a text. Which is connected with an input variable
        if (textDisplay != null && var != null && textAlignHorz != null
                && textAlignVert != null) {
            Point point = getTextInputPoint(visu, displayText, var);
            int length = getTextInputLength(var.getType());
            boolean isNumericTexteField = isNumericType(var.getType());

            Rectangle inputRect = new Rectangle(getBounds());
            // Example: bounds width 100 gives widthSpace 10, x shifted by 5 and width 90; with
            // length 11 the width becomes max(90, 110) = 110.
            int widthSpace = (int) (inputRect.width * 0.1);
            inputRect.x += widthSpace / 2;
            inputRect.width = (int) (inputRect.width * 0.9);
            inputRect.width = Math.max(inputRect.width, length * 10);
            inputRect.y = point.y - 15;
            inputRect.height = 20;

            Point actionPoint = new Point(iButtonX, iButtonY);
            if (inputRect.contains(actionPoint.x, actionPoint.y) || forceEditDialog) {
                // Calculate the absolute position of the displayed text input field
                if (getPage().getParent() instanceof RenvaZa && RenvaZa.getInstance().getTransform() != null) {
                    actionPoint = toScreen(point, absoluteXY);
                    int heightValue = scaleHeight(inputRect.height, true);
                    inputRect.x = actionPoint.x - length * 10 / 2;
                    inputRect.y = actionPoint.y - heightValue + 2;
                    inputRect.width = length * 10;
                }
                if (getPage().getParent() instanceof FrameElement) {
                    actionPoint = toScreen(point, absoluteXY);
                    int heightValue = scaleHeight(inputRect.height, true);
                    inputRect.x = actionPoint.x - length * 10 / 2;
                    inputRect.y = actionPoint.y - heightValue + 2;
                    inputRect.width = length * 10;
                }
                // Inside a group, the tap point itself, mapped to the parent, is used instead of
                // the value's position.
                if (getPage().getParent() instanceof GroupElement) {
                    Point parentPoint = ((GroupElement) getPage().getParent()).toParent(actionPoint);
                    inputRect.x = parentPoint.x - length * 10 / 2;
                    inputRect.y = parentPoint.y - inputRect.height + 2;
                    inputRect.width = length * 10;
                }

                // These fixed keys name optional operand vectors stored through setVariable;
                // non-empty results overwrite the fields for later calls.
                if (getStringValue("text-input-min-expr").length() > 0) {
                    textInputMin = getStringValue("text-input-min-expr");
                }
                if (getStringValue("text-input-max-expr").length() > 0) {
                    textInputMax = getStringValue("text-input-max-expr");
                }
                // evaluate name for the dialog window
                if (getStringValue("text-input-dialog-title-expr").length() > 0) {
                    textInputDialogTitle = getStringValue("text-input-dialog-title-expr");
                }

                // Fill text field with new value
                if (inputText == null) {
                    // A null input text means the variable's current value is edited.
                    inputText = var.convertValue(RenvaZa.isUseCustomFormats()).toString();
                }
                ValueScaling formatter = createFormatter();
                String min = textInputMin;
                String max = textInputMax;
                if (formatter.hasScaling() && formatter.isNumericType(var.getType())) {
                    inputText = formatter.toScaled(inputText);
                    if (min != null && min.length() > 0) {
                        min = formatter.toScaled(min);
                    }
                    if (max != null && max.length() > 0) {
                        max = formatter.toScaled(max);
                    }
                }
                visu.showEditor(inputRect, inputText, length,
                        isNumericTexteField, name, min, max, var, hiddenFlag, formatter
                );
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the variable's type code to the editor length in characters; unlisted codes get 10, and
     * showTextInput uses ten pixels per character.
     */
    protected int getTextInputLength(int type) {
        switch (type) {
            case 0:
            case 16:
                return 5;
            case 1:
            case 3:
                return 6;
            case 2:
            case 15:
                return 4;
            case 4:
                return 11;
            case 5:
            case 6:
            case 17:
            case 22:
                return 10;
            case 8:
                return 8;
            case 14:
                return 5;
            default:
                return 10;
        }
    }

    /**
     * The listed type codes are treated as text; every other code is numeric for the editor.
     */
    protected boolean isNumericType(int type) {
        switch (type) {
            case 7:
            case 8:
            case 10:
            case 18:
            case 19:
            case 20:
                return false;
            default:
                return true;
        }
    }

    /**
     * Finds where the value appears in the displayed text: the text is split at '$', and the first
     * part holding a '%' is formatted with the variable's value and placed by getTextPosition; the
     * width of the text before the '%' is added so the point marks the start of the value. Parts
     * without '%' move the area down by one ascent. Metrics come from the window's graphics, not
     * the element's font, and without a '%' part the point is (0, 0).
     */
    protected Point getTextInputPoint(RenvaZa visu, String displayText,
            VisuVariable vt) {
        Graphics graphics = visu.getGraphics();
        Rectangle internal = getBounds();

        FontMetrics fm = graphics.getFontMetrics();
        int maxAscent = fm.getMaxAscent();
        StringTokenizer st = new StringTokenizer(displayText, "$");
        while (st.hasMoreTokens()) {
            String text = st.nextToken();
            int index;
            if ((index = text.indexOf("%")) >= 0) {
                String subText = text.substring(0, index);
                ValueScaling formatter = createFormatter();
                Point point = getTextPosition(graphics, internal,
                        formatPrintf(text, vt.convertValue(isFormatPlaceholder(text)).toString(), hiddenFlag, formatter),
                        textAlignHorz, textAlignVert);
                return new Point(point.x + fm.stringWidth(subText), point.y);
            } else {
                internal.y += maxAscent;
            }
        }
        // If the text field can not be calculated, show edit field into the starting point
        return new Point(0, 0);
    }

    /**
     * Indicates if the current element is active and focusable.
     *
     * @return <code>true</code> If the element should get the focus.
     */
    public boolean isVisibleAndActive() {
        // An element is focusable only when visible and it has a tap, toggle or zoom variable,
        // text input or actions.
        if (!visible) {
            return false;
        }
        return exprTapVar != null
                || exprToggleVar != null
                || enableTextInput
                || exprZoom != null
                || actions.hasEntries();
    }
    
    /**
     * Default hit test for subclasses: never a hit.
     */
    public boolean hitTest(int x, int y) {
        return false;
    }

    /**
     * The flag passed to getObject and convertValue: true only when custom formats are on and the
     * format contains '%s'.
     */
    private boolean isFormatPlaceholder(String format) {
        return RenvaZa.isUseCustomFormats() && format != null && format.indexOf("%s") >= 0;
    }

    // shrinks the rectangle by the largest inset of 8, 6, 4 or 2 that still fits
    public Rectangle insetRect(Rectangle rect) {
        // Example: a 30 x 12 rectangle fails inset 8 (12 > 16 is false) and 6 (12 > 12 is false)
        // but passes 4, giving (x + 4, y + 4, 22, 4). A rectangle too small even for inset 2 is
        // returned as the same object.
        boolean done = false;
        for (int inset = 8; !done && inset > 0; inset -= 2) {
            if (rect.width > 2 * inset && rect.height > 2 * inset) {
                rect = new Rectangle(rect.x + inset, rect.y + inset, rect.width - 2 * inset,
                        rect.height - 2 * inset);
                done = true;
            }
        }
        return rect;
    }

    /**
     * The inset bounds converted to pixels with the scaled transform, both corners converted
     * separately.
     */
    public Rectangle getScaledInsetBounds() {
        Rectangle rect = insetRect(getBounds());
        Point topLeft = toScreen(new Point(rect.x, rect.y), true);
        Point bottomRight = toScreen(new Point(rect.x + rect.width, rect.y + rect.height), true);
        return new Rectangle(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
    }
}
