package renvaza.lang;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.co.wilson.xml.MinML;

import renvaza.BindingHolder;
import renvaza.DrawContext;
import renvaza.TextValue;
import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.chart.AlarmTable;
import renvaza.chart.ArcShape;
import renvaza.chart.BitmapElement;
import renvaza.chart.ButtonElement;
import renvaza.chart.ColumnSpec;
import renvaza.chart.FrameElement;
import renvaza.chart.GraphPanel;
import renvaza.chart.GroupElement;
import renvaza.chart.PolygonElement;
import renvaza.chart.ScrollableTable;
import renvaza.chart.SimpleElement;
import renvaza.chart.SliderKnob;
import renvaza.chart.TableWidget;
import renvaza.chart.UserControlElement;
import renvaza.expr.Constant;
import renvaza.expr.Operator;
import renvaza.expr.TextExpression;
import renvaza.expr.VariableRef;
import renvaza.util.KeyBinding;
import renvaza.util.VisuAction;

/**
 * SAX handler that builds a DrawContext out of visualisation XML and passes it to the
 * BindingHolder at the closing visualisation tag. Text is gathered between tags and used at each
 * end tag, so the meaning of a tag depends on the flags set by the tags that enclose it.
 */
public class VisuXmlHandler extends MinML {

    protected DrawContext visualisation;
    protected Point anchorPoint;

    public ColumnSpec currentElement; // current Element of the visu
	/**
	 * True while an element tag is open; when a nested group ends, it stays true until the
	 * outermost element is closed.
	 */
	boolean inElement = false;
    public String currentTag = new String();
    StringBuffer textBuffer = new StringBuffer();

    // current variable of the visualisation
    public String variableName = new String();
    VisuVariable currentVariable = null;

    // Hashtabelle Name -> VisuVariable aller Variablen der Visualisierung
    Hashtable variablesByName = null;
    // Variablen eines Zoom-Ausdrucks
    Hashtable zoomPlaceholders = null;

    // flags to monitor the current position of the parser in the
    // activ tag hierarchy
    private String lvalueText;
    private boolean inLvalue = false;
    private boolean inExprAssign = false;
    private boolean inExprLink = false;
    private int pendingCount;

    // Fields used to store key info
    private Vector keyInfoList = null;
    private KeyBinding keyInfo = null;
    private boolean inExprKey = false;

    // Ausgang, an den die durch den Parser "geschaffene" Visualisierung abgegeben wird
    private BindingHolder resultSink;

    protected boolean suppressed;
    protected Vector exprOperands;
    protected Vector lvalueOperands;
    protected String exprName; // name of type of expression
    protected boolean inExpr;
	protected Stack elementStack;
	/**
	 * This field is static, so it is shared by all handler instances; an unsupported element left
	 * open in one parse also suppresses the next parse.
	 */
	protected static boolean skipping = false;

    // fields for processing columns
    private boolean inColumn = false;
    private boolean inColumnElement = false;
    private String columnText;
    private ColumnSpec columnElement = null;
    private int columnSize;
    private int columnAlarmType;
    private String columnAlignHorz = "left";
    private String columnAlignVert = "top";
    private boolean useColumnAlignment = false;

    public VisuXmlHandler(BindingHolder parent) {
        this.resultSink = parent;
		this.elementStack = new Stack();
    }

    // Method to signal the start of document parsing
    public void startDocument(){
        // A fresh variable table is made for each document; parameters outside any element go
        // straight to visualisation, which stays null until a visualisation tag has been seen.
        variablesByName = new Hashtable();
    }

    // Method to signal the end of document parsing
    public void endDocument(){
    }

	//Method to signal the start of an element
    public void startElement(String tag, AttributeList attrs) {

		// Nested tags inside an unsupported element are ignored until the next closing element
		// tag. A nested element closing ends skipping early.
		if (skipping) {
			return;
		}
        if (tag.equalsIgnoreCase("visualisation")) {
            visualisation = new DrawContext();
        }

        else if (tag.equalsIgnoreCase("element")) {
            RenvaZa.getInstance().notifyElementStart();
			// Check to see if we need to push the current element on the stack
			if (currentElement!=null && currentElement instanceof GroupElement && inElement) {
				elementStack.push(currentElement);
			}
			// Whether pushed or not, inElement now true
			inElement = true;
            // create the element class depending on the type attribute
            if (attrs.getLength()>0 && attrs.getName(0).equals("type")) {
                String params[] = null;
                ColumnSpec element = null;

				if (RenvaZa.debug) {
					System.out.println("Element Type:" + attrs.getValue(0));
				}
                if (attrs.getValue(0).equalsIgnoreCase("simple")) {
                    element = new SimpleElement(visualisation);
                }
                else if (attrs.getValue(0).equalsIgnoreCase("button")) {
                    element = new ButtonElement(visualisation);
                }
                else if (attrs.getValue(0).equalsIgnoreCase("polygon")) {
                    element = new PolygonElement(visualisation);
                }
                else if (attrs.getValue(0).equalsIgnoreCase("bitmap")) {
                    element = new BitmapElement(visualisation);
                }
				else if (attrs.getValue(0).equalsIgnoreCase("reference")) {
					element = new FrameElement(visualisation);
				}
				else if (attrs.getValue(0).equalsIgnoreCase("piechart")) {
					element = new ArcShape(visualisation);
				}
				else if (attrs.getValue(0).equalsIgnoreCase("array-table")) {
					element = new TableWidget(visualisation);
				}
				else if (attrs.getValue(0).equalsIgnoreCase("alarm-table")) {
					element = new AlarmTable(visualisation);
				}
				else if (attrs.getValue(0).equalsIgnoreCase("trend")) {
					element = new GraphPanel(visualisation);
				}
				else if (attrs.getValue(0).equalsIgnoreCase("user-control")) {
					element = new UserControlElement(visualisation);
				}
				else if (attrs.getValue(0).equalsIgnoreCase("scrollbar")) {
					element = new SliderKnob(visualisation);
				}
				else if (attrs.getValue(0).equalsIgnoreCase("group")) {
					element = new GroupElement(visualisation);
					// If this is a top-level element, save it onto the stack
					if (elementStack.size()==0) {
						elementStack.push(element);
					}
				}
				else {
                    element = null;
					skipping = true; // Begin skipping elements until an element end
					System.out.println("Element type " + attrs.getValue(0) + " not supported");
                }
                // Elements inside a column are kept apart so that they become the cell template of
                // the table instead of replacing the current element.
                if (inColumn) {
                    inColumnElement = true;
                    columnElement = element;
                }
                else {
                    currentElement = element;
                }
            } else {
                // A missing type leaves currentElement as it was, so later parameters go to the
                // previous element.
                System.out.println("First attribute of 'element' must be 'type'");
            }
        }

        // a <variable></variable> tag has been encountered: Parameter aus Attributen auswerten
        else if (tag.equalsIgnoreCase("variable") || tag.equalsIgnoreCase("complexvariable")) {
            if (attrs.getLength()>0 && attrs.getName(0).equalsIgnoreCase("name")) {
                variableName = new String(attrs.getValue(0));
            } else {
                System.out.println("First attribute of 'variable' must be 'name'");
            }
        }

        else if (tag.equalsIgnoreCase("key-info-list")) {
            keyInfoList = new Vector();
        }


        // A <key-info></key-info> tag has been encountered.
        else if (tag.equalsIgnoreCase("key-info")) {
            keyInfo = new KeyBinding();
            // Text left over from before the key info must not leak into the modifiers value.
            textBuffer = new StringBuffer();
        }

        // Check for any text elements within key info
        else if (tag.equalsIgnoreCase("modifiers") ||
                 tag.equalsIgnoreCase("key") ||
                 tag.equalsIgnoreCase("action")) {
            // parsing characters at the next call
        }

        // An expression is being used as the handler for this key press
        else if (tag.equalsIgnoreCase("expr-key")) {
            // Set flag so we recognise that this is the <expr> to get our tokens from
            inExprKey = true;
        }

        // Start a sequence of operators and operands -- both lvalue and rvalue
        else if (tag.equalsIgnoreCase("expr")) {

            // if we are parsing the lvalue, initialise a string to hold it
            if (inLvalue)
                lvalueText = new String("");

            inExpr = true;
            exprOperands = new Vector();
            // The type of the expression comes from the tag that encloses expr, as recorded in
            // currentTag, so the order of those tags matters.
            exprName = currentTag;      // typ of the expression can be in currentTag
            // Sonderbehandlung für Zooming
            if (exprName != null && exprName.equals("expr-zoom")) {
                zoomPlaceholders = new Hashtable();
            }
        }
        else if (tag.equalsIgnoreCase("const") ||
                 tag.equalsIgnoreCase("var") ||
                 tag.equalsIgnoreCase("op")  ||
                 tag.equalsIgnoreCase("placeholder")) {
            // Element der Expression, Wert folgt in characters
        }
        else if (tag.equalsIgnoreCase("placeholderentry")) {
            if (inElement) {
                // Only entries with exactly two attributes are stored; the pair is saved as
                // "placeholder,replacement".
                if (attrs.getLength() == 2) {
                    String platzhalter = new String("");
                    String ersatzwort = new String("");

                    for (int i=0; i<2; i++) {
                        if (attrs.getName(i).equalsIgnoreCase("placeholder")) {
                            platzhalter = new String(attrs.getValue(i).trim());
                        }
                        else if (attrs.getName(i).equalsIgnoreCase("replacement")) {
                            ersatzwort = new String(attrs.getValue(i).trim());
                        }
                    }
                    if (inColumnElement) {
                        columnElement.applyAttribute(tag, platzhalter + "," + ersatzwort);
                    }
                    else {
                        currentElement.applyAttribute(tag, platzhalter + "," + ersatzwort);
                    }
                    // reset of currentTag prevents a further write of this parameter at the end tag
                    currentTag = null;
                }

            }

        }
        else if (tag.equalsIgnoreCase("variablelist")) {
            if (attrs.getLength() == 1) {
                if (attrs.getName(0).equals("complexmonitoringtype")) {
                    // We set a flag here so that when the variables are read,
                    // the program know if they were complex variables or not
                    RenvaZa.getInstance().getCore().setComplexMonitoring(true);
                }
            }
        }
        else if (tag.equalsIgnoreCase("column") ||
                 tag.equalsIgnoreCase("alarm-column")) {
            inColumn = true;
            // A table element is told that a new column starts before its column contents are
            // parsed.
            if (currentElement instanceof ScrollableTable) {
                ((ScrollableTable)currentElement).applyAttribute("start-column", "");
            }
        }
        else if (tag.equalsIgnoreCase("column-list") ||
                 tag.equalsIgnoreCase("alarm-class-list") ||
                 tag.equalsIgnoreCase("input-action-list")) {
            //do nothing - handled in the end tag
        }
        else if (tag.equalsIgnoreCase("expr-assign")) {
            inExprAssign = true;
        }
        else if(tag.equalsIgnoreCase("expr-link")) {
            inExprLink = true;
        }
        else if (tag.equalsIgnoreCase("execute")) {
            // the code of this tag is turned into an action at the end tag
        }
        else if (tag.equalsIgnoreCase("lvalue")) {
            inLvalue = true;
        }
        else if (tag.equalsIgnoreCase("rvalue")) {
            currentTag = new String(tag);
        }
        else {
            // <element enthält das Spezifizieren von Parametern für den
            // erzeugten Wert
            if (currentElement!=null) {
                // Both a typed and an untyped parameter tag are registered before the text
                // arrives; the value is set at the end tag.
                if (attrs.getLength()>0 && attrs.getName(0).equals("type")) {
                    currentElement.initParameter(tag, attrs.getValue(0));
                }
                else {
                    currentElement.initParameter(tag, null);
                }
            }
            currentTag = new String(tag);
        }
    }

    // Method to signal characters between element tags
    public void characters(char[] ch, int start, int length) {
        if (RenvaZa.debug)
            System.out.println("Wert: \"" + new String(ch, start, length) + "\"");

		// Text is collected until the matching end tag reads it; every endElement then resets the
		// buffer.
		if (!skipping) {
			textBuffer.append(ch, start, length);
		}
    }

    //Method to signal the end of an element
    public void endElement(String tag){
		// Only a closing element tag ends skipping, and that closing tag is then handled as usual.
		if (skipping) {
			if (!tag.equalsIgnoreCase("element")) {
				return;
			}
			skipping = false;
		}
        if (tag.equalsIgnoreCase("visualisation")) {
            visualisation.setVariables(variablesByName);
            visualisation.setInputEvents(keyInfoList);
            resultSink.setBinding(visualisation);
        }
        else if (tag.equalsIgnoreCase("variable") || tag.equalsIgnoreCase("complexvariable")) {

            String variableNameLowerCase;

            // A variable tag with no text inside is ignored entirely.
            if (textBuffer.length() > 0) {
                // Names are matched in lower case, with surrounding spaces and one leading dot
                // removed, so ".Var" and "var" are the same variable.
                variableNameLowerCase = variableName.toLowerCase().trim();
                if (variableNameLowerCase.startsWith(".")) {
                    variableNameLowerCase = variableNameLowerCase.substring(1);
                }
                // A variable already known to the global variable manager is reused instead of
                // being built again from this definition.
                currentVariable = (VisuVariable) ((RenvaZa.getInstance()).getCore().getVariableTable()).get(variableNameLowerCase);
                if (currentVariable == null) {
                    int typ = 0;
                    // Wert befindet sich in textBuffer
                    StringTokenizer tokens = new StringTokenizer(textBuffer.toString().trim(), ",");
                    // Parameter
                    if (tag.equalsIgnoreCase("variable")) {
                        int data = new Integer(tokens.nextToken()).intValue();
                        int offset = new Integer(tokens.nextToken()).intValue();
                        int length = new Integer(tokens.nextToken()).intValue();
                        typ = new Integer(tokens.nextToken()).intValue();
                        currentVariable = new VisuVariable(data, offset, length, typ, "0", variableNameLowerCase, false);
                    } else if (tag.equalsIgnoreCase("complexvariable")) {
                        int length = new Integer(tokens.nextToken()).intValue();
                        typ = new Integer(tokens.nextToken()).intValue();
                        currentVariable = new TextValue(length, typ, "0", variableNameLowerCase, false, tokens.nextToken());
                    }
                    // Typ 10: weitere Parameter folgen im Tokenizer
                    if (typ == 10) {
                        // Type 10 carries extra parameters in the remaining tokens.
                        ShapeTable.parseParams(currentVariable, tokens);
                    }
                }
                if (inExpr) {
                    // Inside an expression the variable goes into zoomPlaceholders, which only an
                    // expr-zoom creates; any other expression leaves it null and this line throws.
                    if (zoomPlaceholders.get(variableNameLowerCase) == null) {
                        zoomPlaceholders.put(variableNameLowerCase, currentVariable);
                    }
                } else {
                    // Variable in Hashtabelle, falls nicht schon drin
                    if (variablesByName.get(variableNameLowerCase) == null) {
                        variablesByName.put(variableNameLowerCase, currentVariable);
                    }
                }

            }
        }
        else if (tag.equalsIgnoreCase("key-info-list")) {
        }

        else if (tag.equalsIgnoreCase("key-info")) {
            // Add the KeyBinding we've created to the list
            keyInfoList.addElement(keyInfo);
        }

        else if (tag.equalsIgnoreCase("modifiers")) {
            // Modifiers, key and action must be integers, or NumberFormatException stops the
            // parse.
            keyInfo.setModifiers(new Integer(textBuffer.toString().trim()).intValue());
            textBuffer = new StringBuffer();
        }

        else if (tag.equalsIgnoreCase("key")) {
            keyInfo.setKey(new Integer(textBuffer.toString().trim()).intValue());
            textBuffer = new StringBuffer();
        }

        else if (tag.equalsIgnoreCase("action")) {
            keyInfo.setAction(new Integer(textBuffer.toString().trim()).intValue());
            textBuffer = new StringBuffer();
        }

        else if (tag.equalsIgnoreCase("expr-key")) {
            inExprKey = false;
        }

        else if (tag.equalsIgnoreCase("element")) {
			if (inColumnElement) {
				inColumnElement = false;
			} else {
				// If the new current element is on the stack, pop it off and make it current
				if (elementStack.size()>1 && currentElement!=null) {
					GroupElement element = (GroupElement)elementStack.pop();
					element.addChild(currentElement);
					currentElement = element;
				}
				else if (elementStack.size()==1 && currentElement!=null) {
					GroupElement element = (GroupElement)elementStack.pop();
					visualisation.addElement(element);
				}
				else if (elementStack.size()==0 && currentElement!=null) {
                    visualisation.addElement(currentElement);
				}
				// An unsupported element in a group: the group becomes current again
				else if (elementStack.size()>1) {
					currentElement = (GroupElement)elementStack.pop();
				}
				// Once the stack is empty, no element is open any more
				if (elementStack.size()==0) {
					inElement = false;
				}
			}
        } 
		 
		else if (tag.equalsIgnoreCase("expr")) {
            // No need to do anything if we've finished a link
            // -- the action is created at the end of expr-link
            if ( ! inExprLink ) {
                if (inLvalue) {
                    // the operands become the lvalue of the next expr-assign action
                    lvalueOperands = exprOperands;
                } else {
                    // The operands of an assignment are used at the end of expr-assign, so they
                    // are kept here.
                    if (! inExprAssign) {
                        if (inExprKey) {
                            keyInfo.setExpr(exprOperands);
                        } else if (inColumnElement) {
                            columnElement.setVariable(exprName, exprOperands);
                        } else if (currentElement instanceof GraphPanel) {
                            ((GraphPanel)currentElement).setVectorProperty(exprName, exprOperands);
                        } else {
                            // Zoom-Ausdrücke erhalten zusätzlich die Tabelle ihrer Variablen
                            if (exprName.equals("expr-zoom") && zoomPlaceholders!=null && zoomPlaceholders.size() > 0) {
                                exprOperands.addElement(zoomPlaceholders);
                            }
                            currentElement.setVariable(exprName, exprOperands);
                            zoomPlaceholders = null;
                        }
                        // The operands are cleared so that a later assign or link cannot pick up
                        // this expression by mistake.
                        exprOperands = null;
                    }
                }
            }
            // Disable flags set while parsing any expression
            inExpr = false;
        }

        else if (tag.equalsIgnoreCase("const")) {
            if (inExpr) {
                exprOperands.addElement(new Constant(textBuffer.toString().trim()));
            }
        }
        else if (tag.equalsIgnoreCase("var")) {
            if (inExpr) {
                exprOperands.addElement(new VariableRef(textBuffer.toString().trim()));
            }
        }
        else if (tag.equalsIgnoreCase("op")) {
            if (inExpr) {
                exprOperands.addElement(new Operator(textBuffer.toString().trim()));
            }
        }
        else if (tag.equalsIgnoreCase("placeholder")) {
            if (inExpr) {
                // Platzhalter-Ausdruck, der an das aktuelle Element gebunden ist
                String platzhalterwort = textBuffer.toString().trim();
                TextExpression platzhalterExpr;
                if (inColumnElement) {
                    platzhalterExpr = new TextExpression(platzhalterwort, columnElement);
                }
                else {
                    boolean textFormat = false;
                    if (exprName!=null && exprName.length()>0) {
                        // Placeholders in a text-format expression are built with the last flag
                        // false, and all others with it true.
                        textFormat = exprName.equals("text-format");
                    }
                    platzhalterExpr = new TextExpression(platzhalterwort, currentElement, !textFormat);
                }
                exprOperands.addElement(platzhalterExpr);
            }
        }
        else if (tag.equalsIgnoreCase("variablelist")) {
            // nothing to do
        }
        else if (tag.equalsIgnoreCase("alarm-class-list")) {
            // nothing to do...
        }
        else if (tag.equalsIgnoreCase("column-text")) {
            columnText = textBuffer.toString().trim();
        }
        else if (tag.equalsIgnoreCase("column-size")) {
            columnSize = new Integer(textBuffer.toString().trim()).intValue();
        }
        else if (tag.equalsIgnoreCase("column-alarm-type")) {
            columnAlarmType = new Integer(textBuffer.toString().trim()).intValue();
        }
        else if (inColumn && tag.equalsIgnoreCase("text-align-horz")) {
            columnAlignHorz = textBuffer.toString().trim();
            if (columnElement!=null) {
                columnElement.applyAttribute(tag, this.columnAlignHorz);
            }
        }
        else if (inColumn && tag.equalsIgnoreCase("text-align-vert")) {
            columnAlignVert = textBuffer.toString().trim();
            if (columnElement!=null) {
                columnElement.applyAttribute(tag, this.columnAlignVert);
            }
        }
        else if (inColumn && tag.equalsIgnoreCase("use-column-alignment")) {
            // Any text other than "true", in any case, gives false.
            useColumnAlignment = new Boolean(textBuffer.toString().trim()).booleanValue();
        }
        else if (tag.equalsIgnoreCase("column")) {
            if (inColumn) {
                inColumn = false;
                // The column cell template is passed to the table together with the alignment
                // values gathered inside the column.
                if (currentElement instanceof TableWidget) {
                    ((TableWidget)currentElement).addColumn(columnText, columnSize,
                        columnElement, this.columnAlignHorz, this.columnAlignVert, this.useColumnAlignment);
                    columnElement = null;
                }
            }
        }
        else if (tag.equalsIgnoreCase("alarm-column")) {
            if (inColumn) {
                inColumn = false;
                if (currentElement instanceof AlarmTable) {
                    ((AlarmTable)currentElement).addColumn(columnText, columnSize, columnAlarmType,
                        this.columnAlignHorz, this.columnAlignVert, this.useColumnAlignment);
                }
            }
        }
        else if (tag.equalsIgnoreCase("column-list")) {
            if (currentElement instanceof TableWidget) {
                ((TableWidget)currentElement).refreshEntries();
            }
        }
        else if (tag.equalsIgnoreCase("input-action-list")) {
            // do nothing
        }

        // end of expression representing any assignment
        // now the structure of this assignment is in exprOperands
        else if (tag.equalsIgnoreCase("expr-assign")) {
            // action type 6: assignment
            VisuAction action = new VisuAction(VisuAction.ASSIGN, exprOperands, lvalueOperands, "", true);
            if (inElement) {
                currentElement.getActions().addEntry(action);
            } else if (keyInfo!=null) {
                keyInfo.getParsed().addEntry(action);
            }
            inExprAssign = false;
            exprOperands = null;
        }
        else if (tag.equalsIgnoreCase("expr-link")) {
            // action type 7: link
            VisuAction action = new VisuAction(VisuAction.OPEN_LINK, exprOperands, null, "", true);
            if (inElement) {
                currentElement.getActions().addEntry(action);
            } else if (keyInfo!=null) {
                keyInfo.getParsed().addEntry(action);
            }
            inExprLink = false;
            exprOperands = null;
        }
        else if (tag.equalsIgnoreCase("execute")) {
            // This tag contains code that is added as an action
            // (type 4) to the current element or key binding.
            VisuAction action = new VisuAction(VisuAction.INTERN, null, null, textBuffer.toString().trim(), true);
            if (inElement) {
                currentElement.getActions().addEntry(action);
            } else if (keyInfo!=null) {
                keyInfo.getParsed().addEntry(action);
            }
        }
        else if (tag.equalsIgnoreCase("lvalue")) {
            inLvalue = false;
        }
        else if (tag.equalsIgnoreCase("rvalue")) {
        }
        else {
            if (inElement) {
              ColumnSpec element;
                // Add parameter entry to target, depending on flags
                if (inColumnElement) {
                    element = columnElement;
                }
                else {
                    element = currentElement;
                }

                // A parameter with text is set to that text. A trend element gets the tag name as
                // key and the enclosing tag as value. Otherwise an empty parameter is set to its
                // own name.
                if (element!=null && currentTag!=null && textBuffer.toString().trim().length()>0) {
                    // Fall, dass der Schlüssel (currentTag) und der Wert von Element vorhanden sind
                    element.applyAttribute(currentTag, textBuffer.toString().trim());
                }
                else if (element!=null && tag!=null && element instanceof GraphPanel) {
                    element.applyAttribute(tag, currentTag);
                }
                else if (element!=null && currentTag!=null) {
                    // textBuffer is empty here
                    element.applyAttribute(currentTag, currentTag);
                }
            }
            else {
              // Parameters outside an element apply to the whole visualisation, and only when they
              // have text.
              if(currentTag!=null && textBuffer.length()>0) {
                // Set general parameter
                visualisation.setAttribute(currentTag, textBuffer.toString().trim());
              }
            }
        }
        // The buffer is reset after every end tag, so text never carries over to the next tag.
        textBuffer = new StringBuffer();
    }

    public void fatalError(SAXParseException x) throws SAXException {
        System.out.println("Error: " + x);
        throw x;
    }
    
    private boolean isWhitespace(char ch) {
        return (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n');
    }
}
