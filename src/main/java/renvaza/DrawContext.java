/*
 * Holds one drawing page: an ordered list of ColumnSpec elements, page attributes read by
 * setAttribute (size, zoom, background bitmap, language table), and the variable tables the
 * elements are bound to. Later list entries lie on top, so hit testing and front-to-back selection
 * walk the list from its end. initElements merges the page's initial variable table into the
 * caller's table and pushes the values into frames and groups. Pointer input goes through
 * dispatchInput, and key input goes through handleInputEvents, which checks key bindings first and
 * then frames. Static fields hold flags, texts, fonts, global variables and the language, and
 * every page shares them.
 */
package renvaza;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.chart.ColumnSpec;
import renvaza.chart.GroupElement;
import renvaza.chart.FrameElement;
import renvaza.chart.UserControlElement;
import renvaza.loader.VisuLoader;
import renvaza.util.KeyBinding;
import renvaza.util.StringUtil;
import renvaza.util.VisuAction;

public class DrawContext
{
	/**
	 * Values for fileType. setAttribute picks TYPE_VISU or TYPE_TLT from the language file's
	 * extension, and picks TYPE_DYNAMIC for a dynamic-text file.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_VISU = 1;
	public static final int TYPE_TLT  = 2;
	
	// dynamic-text
	public static final int TYPE_DYNAMIC = 3;
	/**
	 * Element hit by a type 0 input in dispatchInput; the next type 1 input goes to it and resets
	 * this to -1.
	 */
	private int selectedIndex = -1;
	
	// binding
	private BindingHolder parent;

	/**
	 * Raw list; every accessor casts entries to ColumnSpec, so only ColumnSpec objects may be
	 * added although addElement takes Object.
	 */
	private ArrayList elements = new ArrayList();
	private Hashtable variables;

	private String pathName;
	private int zoom;
	private String name;
	private Point size;
	private Image bitmap = null;
	private MediaTracker mediaTracker;
	private boolean bitmapLoaded = false;
	/**
	 * Extra COMPLETE polls that isBitmapReady waits through before it marks the bitmap loaded.
	 */
	private int loadRetries = 5;
	private String bitmapFile;
	private String languageFile;

	private RenvaZa renvaZa = RenvaZa.instance;
	private boolean inputPending = false;
	/**
	 * Static, so whichever page sets the attribute last decides it for all pages.
	 */
	public static boolean symplifiedUserInput = false;

	public static boolean useDynamicText = false;

	public static boolean hideElements = false;
	
	/**
	 * Stays null until some page sets use-dynamic-text; it is created once and then shared.
	 */
	private static Hashtable dynamicTexts = null;
	private static Hashtable globalVariables = new Hashtable();
	// language name -> font name, filled from the dynamic-text file's default fonts
	private static Hashtable fonts = new Hashtable();
	// alarm texts, filled with the alarm configuration: variable -> limit id -> language -> text;
	// language -> "variable.classid" -> text
	private static Hashtable textsByGroup = new Hashtable();
	private static Hashtable textsByKey = new Hashtable();
	private static String language = "deutsch"; 
	/**
	 * Per-page setting, unlike the static flags above.
	 */
	private boolean keyboardUsageForTable = false;


	public DrawContext()
	{
		fileType = TYPE_NONE;
	}

	public int getElementCount()
	{
		return elements.size();
	}

	public ColumnSpec getElement(int iIndex)
	{
		return (ColumnSpec) elements.get(iIndex);
	}

	public void addElement(Object element)
	{
		elements.add(element);
	}

	public void setAttribute(String attribute, String value)
	{
		// Attribute names match case-insensitively and unknown names are ignored; numeric values
		// that fail to parse throw NumberFormatException.
		if (attribute.equalsIgnoreCase("zoom"))
		{
			zoom = new Integer(value.trim()).intValue();
		} else if (attribute.equalsIgnoreCase("bitmap"))
		{
			bitmapFile = stripQuotes(value);
			bitmap = RenvaZa.getInstance().getCore().loadImage(bitmapFile.trim());
			if (bitmap != null)
			{
				// The tracker exists only when an image was returned; isBitmapReady treats a null
				// bitmap as ready and skips the tracker.
				mediaTracker = new MediaTracker(RenvaZa.getInstance());
				mediaTracker.addImage(bitmap, 0);
			}
		} else if (attribute.equalsIgnoreCase("name"))
		{
			name = stripQuotes(value);
		} else if (attribute.equalsIgnoreCase("language-file"))
		{
			languageFile = stripQuotes(value);
			// Keeps only the file name after the last '/' and then after the last '\', e.g.
			// "dir/sub\page.vis" becomes "page.vis"; with no separator, lastIndexOf gives -1 and
			// the name is unchanged.
			languageFile = languageFile.substring(languageFile.lastIndexOf("/")+1, languageFile.length());
			languageFile = languageFile.substring(languageFile.lastIndexOf("\\")+1, languageFile.length());
			// One first attempt plus up to cnt retries, and only the final attempt gets true; with
			// cnt 2 the flags are false, false, true, and with cnt 0 the single attempt gets true.
			int cnt = RenvaZa.getErrorSensitivity();
			languageTable  = renvaZa.getCore().loadLanguageFile(languageFile, this, cnt == 0);
			while (languageTable == null && cnt > 0)
			{
				languageTable = renvaZa.getCore().loadLanguageFile(languageFile, this, cnt == 1);
				cnt--;
			}
			// fileType changes only when the table loaded and the extension matches; otherwise it
			// keeps its previous value.
			if(languageTable != null && languageFile.toLowerCase().endsWith(".vis"))
				fileType = TYPE_VISU;
			else if(languageTable != null && languageFile.toLowerCase().endsWith(".tlt"))
				fileType = TYPE_TLT;
		} else if (attribute.equalsIgnoreCase("size"))
		{
			// Expects "width,height", e.g. "800, 600" gives Point(800,600); a value without a
			// comma throws NoSuchElementException.
			StringTokenizer tok = new StringTokenizer(value, ",");
			int w = new Integer(tok.nextToken().trim()).intValue();
			int h = new Integer(tok.nextToken().trim()).intValue();
			size = new Point(w, h);
		}else if (attribute.equalsIgnoreCase("language"))
		{
			// Only the first language attribute seen takes effect, because the core records that a
			// language was chosen.
			if(!renvaZa.getCore().isLanguageChosen()){
				VisuLoader.setCurrentLanguage(value.toLowerCase(),false);
				renvaZa.getCore().setLanguageChosen(true);
			}
		}
		// dynamic-text
		else if (attribute.equalsIgnoreCase("use-dynamic-text"))
		{
			// Boolean parsing yields true only for "true" in any case; anything else gives false.
			useDynamicText = new Boolean(value).booleanValue();
			if(dynamicTexts == null)
			{
				dynamicTexts = new Hashtable();
			}
		
		} 
		else if (attribute.equalsIgnoreCase("hide-elements"))
		{
			hideElements = new Boolean(value).booleanValue();	
		} 
		else if (attribute.equalsIgnoreCase("dynamic-text-file"))
		{
			languageFile = stripQuotes(value);
			languageFile = languageFile.substring(languageFile.lastIndexOf("/")+1, languageFile.length());
			languageFile = languageFile.substring(languageFile.lastIndexOf("\\")+1, languageFile.length());
			int cnt = RenvaZa.getErrorSensitivity();
			languageTable  = renvaZa.getCore().loadLanguageFile(languageFile, this, cnt == 0);
			while (languageTable == null && cnt > 0)
			{
				languageTable = renvaZa.getCore().loadLanguageFile(languageFile, this, cnt == 1);
				cnt--;
			}
			// Unlike language-file, this sets TYPE_DYNAMIC even when no table was loaded.
			fileType = TYPE_DYNAMIC;
		}
		else if (attribute.equalsIgnoreCase("symplified-user-input"))
		{
			symplifiedUserInput = new Boolean(value).booleanValue();			
		}
		else if (attribute.equalsIgnoreCase("keyboard-usage-for-table"))
		{
			keyboardUsageForTable = new Boolean(value).booleanValue();			
		}
	}
	
	public boolean isSymplifiedUserInput(){
		return symplifiedUserInput;
	}
	
	public boolean isKeyboardUsageForTable(){
		return keyboardUsageForTable;
	}
	

	public Hashtable getVariables()
	{
		return variables;
	}

	public void setVariables(Hashtable hashtable)
	{
		variables = hashtable;
	}

	public String getPathName()
	{
		return pathName;
	}

	public void setPathName(String string)
	{
		pathName = string;
	}


	/**
	 * Removes all parts selected as master layer
	 */
	public void removeDeletedElements()
	{
		// Set when a frame is removed, so that size is recomputed only after a change.
		boolean modify = false;
		for (int i = 0; i < elements.size(); i++)
		{
			ColumnSpec element = (ColumnSpec) elements.get(i);
			if (element instanceof FrameElement)
			{
				FrameElement frame = (FrameElement) element;
				if (frame.isMasterLayer())
				{
					elements.remove(frame);
					// Steps back so the element that shifted into slot i after the removal is not
					// skipped.
					i--;
					modify = true;
				}
			}
		}
		if(modify){
			Rectangle r = getElementsBounds();
			// Size becomes the right and bottom edge of the remaining elements, e.g. bounds
			// (10,20,300,200) give size (310,220).
			size = new Point(r.x+r.width,r.y+r.height);
		}
	}


	// dynamic-text
	/**
	 * @return the dynamicTexts
	 */
	public Hashtable getDynamicTexts()
	{
		// Null until a page has set use-dynamic-text.
		return dynamicTexts;
	}

	
	/**
	 * @return the globalVariables
	 */
	public Hashtable getGlobalVariables()
	{
		// Static table returned by an instance method, so every page sees the same one.
		return globalVariables;
	}
	

	public static Hashtable getLanguageFonts()
	{
		return fonts;
	}

	public static Hashtable getTextsByGroup()
	{
		return textsByGroup;
	}

	public static Hashtable getTextsByKey()
	{
		return textsByKey;
	}

	/**
	 * @return the language
	 */
	public static String getLanguage()
	{
		return language;
	}


	/**
	 * @param inLanguage the language to set
	 */
	public static void setLanguage(String inLanguage)
	{
		language = inLanguage;
	}
	
	
	public void setInputEvents(Vector iEvents)
	{
		inputEvents = iEvents;
	}

	public Vector getInputEvents()
	{
		return inputEvents;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String string)
	{
		name = string;
	}

	public Point getSize()
	{
		return size;
	}

	public Image getBitmap()
	{
		return bitmap;
	}

	public void setParent(BindingHolder bindingParent)
	{
		parent = bindingParent;
	}

	public BindingHolder getParent()
	{
		return parent;
	}

	public int getFileType()
	{
		return fileType;
	}


	/**
	 * @param fileType The fileType to set.
	 */
	public void setFileType(int fileType)
	{
		this.fileType = fileType;
	}	
	
	
	public Hashtable getLanguageTable()
	{
		return languageTable;
	}

	public void setLanguageTable(Hashtable table)
	{
		languageTable = table;
	}

	public String getLanguageName()
	{
		return languageName;
	}

	public void setLanguageName(String string)
	{
		languageName = string;
	}

	/**
	 * fileType starts as TYPE_NONE through the constructor.
	 */
	private int fileType;
	private Hashtable languageTable = null;
	private String languageName = "deutsch";
	/**
	 * initialTable is the table given at load; initElements resets currentTable to it on every
	 * call.
	 */
	private Hashtable initialTable = null;
	private Hashtable currentTable = null;
	private Vector inputEvents = null;

	public void setInitialTable(Hashtable table)
	{
		initialTable = table;
		currentTable = table;
	}

	public Hashtable getCurrentTable()
	{
		return currentTable;
	}

	public String stripQuotes(String value)
	{
		if (value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		return value;
	}

	public void applyInputEvents(Vector inputEvents)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			((ColumnSpec) elements.get(i)).collectDirtyRegions(inputEvents);
		}
	}

	public void updateElements()
	{

		for (int i = 0; i < elements.size(); i++)
		{
			((ColumnSpec) elements.get(i)).requestRedraw();
		}

	}

	private void clearVariableListeners()
	{
		// currentTable must be set through setInitialTable first, or this throws
		// NullPointerException.
		Enumeration elements = currentTable.elements();
		while (elements.hasMoreElements())
		{
			((VisuVariable) elements.nextElement()).clearListeners();
		}
	}

	private void mergeElements(Hashtable currentTable, Hashtable newTable)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			((ColumnSpec) elements.get(i)).updateVariables(currentTable, newTable);
		}
	}

	public void onLoad()
	{
	}

	public void startElements()
	{
		for (int i = 0; i < elements.size(); i++)
		{
			((ColumnSpec) elements.get(i)).reset();
		}
	}

	public void resetElements()
	{
		for (int i = 0; i < elements.size(); i++)
		{
			((ColumnSpec) elements.get(i)).onInit();
		}
	}

	public static void mergeTables(Hashtable orig, Hashtable table2use)
	{
		// merges table2use into orig; variables present in both get the listeners of the new one
		Enumeration e = table2use.keys();
		// Pairs keys with values by position, relying on both enumerations of the unmodified
		// Hashtable visiting entries in the same order.
		Enumeration e1 = table2use.elements();
		Object key, value, val2;
		while (e.hasMoreElements() && e1.hasMoreElements())
		{
			key = e.nextElement();
			value = e1.nextElement();
			// Example: orig maps "x" to variable A and table2use maps "x" to B; A stays in orig
			// and gains B's listeners, while non-variable entries from table2use overwrite or add.
			if (((val2 = orig.get(key) ) != null) && (val2 instanceof VisuVariable) &&
					(value instanceof VisuVariable))
			{
				((VisuVariable) val2).addAllListeners((VisuVariable) value);
			} else
			{
				orig.put(key, value);
			}
		}
	}
	
	public void initElements(Hashtable newTable, Hashtable attributes, Hashtable allChangedAttribs)
	{
		// use only the latest or merge the hashTables with the table of the latest ToolTContext
		Hashtable table2use = currentTable = initialTable;
		// For a page whose parent is the main RenvaZa, old listeners on the initial table's
		// variables are dropped before the merge below adds listeners again.
		if (parent instanceof RenvaZa)
		{
			clearVariableListeners();
		}

		// With no caller table the page's own initial table is used as is; otherwise the caller's
		// table is changed in place and receives the initial table's entries.
		if (newTable == null)
		{
			newTable = table2use;
		} else if (table2use != null)
		{
			mergeTables(newTable, table2use);
		}
		// Applied after the merge, so these entries are on newTable when the elements read it.
		if (allChangedAttribs != null)
		{
			StringUtil.putAllEntries(newTable, allChangedAttribs);
		}
		// Only FrameElement and GroupElement entries get values here; the other elements are
		// reached through mergeElements below.
		for (int i = 0; i < elements.size(); i++) // apply attributes
		{
			if (elements.get(i) instanceof FrameElement)
			{
				((FrameElement) elements.get(i)).applyAttributes(newTable, attributes);
			}
			if (elements.get(i) instanceof GroupElement)
			{
				((GroupElement) elements.get(i)).applyValues(newTable, attributes);
			}

		}
		mergeElements(newTable, attributes);
	}

	public void dumpTable(Hashtable table)
	{
		Enumeration e = table.keys();
		while (e.hasMoreElements())
		{
			System.out.println("key " + e.nextElement());
		}
		e = table.elements();
		while (e.hasMoreElements())
		{
			System.out.println("value" + e.nextElement());
		}
	}

	/**
	 * With a bitmap this returns false until bitmapLoaded is set, which needs loadRetries+1 calls
	 * that see COMPLETE; with 5, the sixth such call sets it but still returns false, because
	 * ready was computed first, and the seventh returns true.
	 */
	public boolean isBitmapReady()
	{
		boolean ready = true;
		if (bitmap == null)
			return true;
		if (bitmapLoaded == false)
		{
			ready = false;
		}
		// statusAll(true) also starts loading any image that has not started yet.
		if (mediaTracker != null && mediaTracker.statusAll(true) == MediaTracker.COMPLETE)
		{
			if (loadRetries == 0)
			{
				bitmapLoaded = true;
			} else
			{
				loadRetries--;
			}
		}
		return ready;
	}

	/**
	 * Returns a cloned DrawContext.
	 */
	@Override
	public Object clone()
	{
		// Tables, bitmap, its media tracker, parent and input events are shared with the clone,
		// not copied. Variables, pathName and the load state start fresh.
		DrawContext ret = new DrawContext();
		ret.zoom = zoom;
		ret.name = name;
		ret.size = size;
		ret.bitmap = bitmap;
		ret.mediaTracker = mediaTracker;
		ret.bitmapFile = bitmapFile;
		ret.languageFile = languageFile;
		ret.languageTable = languageTable;
		ret.initialTable = initialTable;
		ret.currentTable = currentTable;
		ret.languageName = languageName;
		ret.fileType = fileType;
		ret.inputEvents = inputEvents;
		ret.parent = parent;
		// Each element is cloned and pointed at the new page, so clones never refer back to this
		// page; selectedIndex and keyboardUsageForTable keep their defaults.
		for (int i = 0; i < elements.size(); i++)
		{
			ColumnSpec elem = (ColumnSpec) ((ColumnSpec) elements.get(i)).clone();
			elem.setPage(ret);
			ret.elements.add(elem);
		}
		return ret;
	}

	/**
	 * Every UserControlElement gets the key, in list order; other elements are skipped.
	 */
	public void handleKeyEvent(KeyEvent e, int keycode)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			ColumnSpec element = (ColumnSpec) elements.get(i);
			if (element instanceof UserControlElement)
			{
				UserControlElement ue = (UserControlElement) element;
				ue.dispatchKey(e, keycode);

			}
		}
	}

	public boolean handleInputEvents(RenvaZa visu, int keycode, int modifiers, boolean newState)
	{
		boolean ret = false;
		KeyBinding kb;
		if (inputEvents == null)
			return false; // no collection from drawing page
		// A binding matches only on an exact modifiers value and key code; several bindings may
		// match and all run.
		for (int i = 0; i < inputEvents.size(); i++)
		{	
			kb = (KeyBinding) inputEvents.elementAt(i);

			if (kb.getModifiers() == modifiers && kb.getKey() == keycode)
			{
				// The call comes before "|| ret" so every matching binding and every frame runs
				// even after one has returned true.
				if (newState)
					ret = handleSetEvent(kb, visu) || ret;
				else ret = handleResetEvent(kb, visu) || ret;
			}
		}
		for (int i = 0; i < elements.size(); i++)
		{
			if (elements.get(i) instanceof FrameElement)
				ret = ((FrameElement) elements.get(i)).dispatchEvent(visu, keycode, modifiers, newState) ||
					ret;
		}
		return ret;
	}

	/**
	 * Actions 0, 3 and 4 return their run result, 1 and 2 return the run result at once, 5 opens
	 * text input and returns true, and any other code returns true.
	 */
	private boolean handleSetEvent(KeyBinding kb, RenvaZa visu)
	{

		boolean ret = true;
		inputPending = true;
		int type = kb.getAction();
		if (type == 3)
		{
			ret = ret && VisuAction.run(visu, 3, kb.getExpr(), null, "", null, true);
		}
		if (type == 4)
		{
			ret = ret && kb.getParsed().execute(visu, null, true);//ParsedAction
		}
		if (type == 5)
		{
			// The first item names an element by list position, e.g. "#3" opens text input on
			// element 3; a non-numeric suffix throws NumberFormatException.
			String itemName = VisuAction.firstItemName(kb.getExpr());
			if (itemName.startsWith("#"))
			{
				int index = new Integer(itemName.substring(1, itemName.length())).intValue();
				((ColumnSpec) elements.get(index)).showTextInput(visu, 0, 0, true, false, null);
			}
		}
		if (type == 0)
		{
			ret = ret && VisuAction.run(visu, 0, kb.getExpr(), null, "", null, true);
		}
		if (type == 2 || type == 1)
		{
			if (type == 2)
			{
				return VisuAction.run(visu, 2, kb.getExpr(), null, "", null, true);
			} else
			{
				return VisuAction.run(visu, 1, kb.getExpr(), null, "", null, true);
			}
		}
		return ret;
	}

	/**
	 * Only actions 1 and 2 react when the key is released, each running the other code with false;
	 * all other actions return false.
	 */
	private boolean handleResetEvent(KeyBinding kb, RenvaZa visu)
	{
		inputPending = false;
		int type = kb.getAction();
		// releasing the key runs the opposite action
		if (type == 2 || type == 1)
		{
			if (type == 2)
			{
				return VisuAction.run(visu, 1, kb.getExpr(), null, "", null, false);
			} else
			{
				return VisuAction.run(visu, 2, kb.getExpr(), null, "", null, false);
			}
		}
		return false;
	}

	public int findElementAt(int x, int y)
	{
		// Returns the index of the topmost element hit, or -1 when none is.
		for (int i = elements.size() - 1; i >= 0; i--)
		{ // reverse
			// so that
			// elements
			// drawn on top
			// are hit first
			if (((ColumnSpec) elements.get(i)).hitTest(x, y))
				return i; // first hit top most
		}
		return -1;
	}

	public Rectangle getElementsBounds()
	{
		// Each element adds its top-left and bottom-right corners as polygon points; e.g.
		// (0,0,10,10) and (20,5,5,30) give the points x 0,10,20,25 and y 0,10,5,35, which bound to
		// Rectangle(0,0,25,35).
		int[] x = new int[elements.size() * 2];
		int[] y = new int[elements.size() * 2];
		for (int i = 0; i < elements.size(); i++)
		{
			Rectangle bounds = ((ColumnSpec) elements.get(i)).getBounds();
			x[i * 2] = bounds.x;
			x[i * 2 + 1] = bounds.x + bounds.width;
			y[i * 2] = bounds.y;
			y[i * 2 + 1] = bounds.y + bounds.height;
		}
		Polygon polygon = new Polygon(x, y, elements.size() * 2);
		return polygon.getBounds();
	}

	public Rectangle getSizeBounds()
	{
		// size must have been set by the size attribute or by removeDeletedElements.
		return new Rectangle(0, 0, size.x, size.y);
	}

	public int findSingleSelected()
	{
		// Returns -1 when nothing is selected, -2 when more than one element is selected, else the
		// single index.
		int sel = -1;
		for (int i = elements.size() - 1; i >= 0; i--)
		{ // reverse
			if (((ColumnSpec) elements.get(i)).isSelected())
			{
				if (sel >= 0)
					return -2;
				sel = i;
			}
		}
		return sel;
	}

	public void deselectElements(boolean val, boolean redraw)
	{
		// Sets every element's selection to val; false clears them all.
		for (int i = 0; i < elements.size(); i++)
		{
			((ColumnSpec) elements.get(i)).setSelected(val,false, null, redraw);
		}
	}

	public int selectElement(int idx, boolean next)
	{

		// Everything is cleared without redraw before the new element is chosen.
		deselectElements(false, false);
		// With no current element, this selects the topmost visible active element when next is
		// true, else the bottom one, and returns -1 if none qualifies.
		if (idx == -1)
		{ // take the first
			int nxt = -1;
			if (next)
			{
				for (int i = elements.size() - 1; i >= 0; i--)
				{ // first
					// in
					// order
					// of
					// front
					// to
					// back
					if (((ColumnSpec) elements.get(i))
						.isVisibleAndActive())
					{
						nxt = i;
						break;
					}
				}
			} else
				for (int i = 0; i < elements.size(); i++)
				{
					if (((ColumnSpec) elements.get(i)).isVisibleAndActive())
					{
						nxt = i;
						break;
					}
				}
			if (nxt > -1)
				((ColumnSpec) elements.get(nxt)).setSelected(true, next,null,false);
			return nxt;

		} else
		{
			// With a current element, the element itself finds the next focus; if focus leaves a
			// frame, the frame's inner selection is reset.
			int nxt = ((ColumnSpec) elements.get(idx)).findFocusable(this, idx, next);
			if (idx > -1 && idx != nxt)
			{ // reset in case of focus loss
				if (elements.get(idx) instanceof FrameElement)
				{
					((FrameElement) elements.get(idx)).resetSelection();
				}
			}
			return nxt;
		}

	}

	/**
	 * The index of the next visible, active element after current, or before it when backward,
	 * wrapping around; -1 when there is none. current itself counts only when it is the one
	 * element. The search of ColumnSpec.findFocusable, without selecting.
	 */
	public int nextIndex(int current, boolean backward)
	{
		int count = elements.size();
		// Example: count 4, current 2, forward gives 3 steps over indexes 3, 0, 1; backward from 0
		// gives 3, 2, 1.
		int steps = count > 1 && current >= 0 && current < count ? count - 1 : count;
		// An out-of-range current starts before index 0 or after the last index, so all count
		// elements are tried, e.g. 0 to 3 forward or 3 to 0 backward.
		if (current < 0 || current >= count)
			current = backward ? count : -1;
		for (int step = 1; step <= steps; step++)
		{
			// Adding count and taking the modulo again turns a negative remainder positive, e.g.
			// (-1 % 4 + 4) % 4 = 3; with an empty list the loop never runs and nothing is divided
			// by zero.
			int index = ((backward ? current - step : current + step) % count + count) % count;
			if (((ColumnSpec) elements.get(index)).isVisibleAndActive())
				return index;
		}
		return -1;
	}

	public ColumnSpec getElementAt(int value)
	{
		// Returns null for an index past the end.
		if (value < elements.size())
		{
			return (ColumnSpec) elements.get(value);
		} else
			return null;
	}

	public boolean dispatchInput(RenvaZa visu, int type, int posX, int posY, String key)
	{
		int idx = findElementAt(posX, posY);
		boolean ret = false;
		// Type 0 only records the hit element here and then still passes the input to it through
		// the last branch.
		if (type == 0 && idx >= 0)
		{
			selectedIndex = idx;
		}
		if (type == 2 && idx >= 0)
		{
			ret = ((ColumnSpec) elements.get(idx)).handleAction(visu, type, posX, posY, key);
		} else if (type == 1 && selectedIndex >= 0)
		{
			ret = ((ColumnSpec) elements.get(selectedIndex)).handleAction(visu, type, posX, posY, key);
			selectedIndex = -1;
		} else if (idx >= 0)
		{
			ret = ((ColumnSpec) elements.get(idx)).handleAction(visu, type, posX, posY, key);
		}
		return ret;
	}

	public boolean hasActiveElement()
	{
		// Stops at the first element with a login action.
		for (int i = 0; i < elements.size(); i++)
		{
			if (((ColumnSpec) elements.get(i)).hasLoginAction())
				return true;
		}
		return false;
	}

	public void refreshElements()
	{
		for (int i = 0; i < elements.size(); i++)
		{
			((ColumnSpec) elements.get(i)).markRedraw();
		}

	}
	
	
	public void moveElements(int dx, int dy)
	{
		// Only the elements move; size and the bitmap stay as they are.
		for (int i = 0; i < elements.size(); i++)
		{
			ColumnSpec ts = (ColumnSpec)elements.get(i);
			ts.moveBy(dx,dy);
		}  
	}
	

	public void setElementsEvents(Vector events)
	{
		// Each element adds its entries to the shared events vector, in list order.
		for (int i = 0; i < elements.size(); i++)
		{
			( (ColumnSpec) elements.get(i)).collectElements(events);
		}		
	}
	

	public void applyElementsEvents(Vector events)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			( (ColumnSpec) elements.get(i)).collectElements(events);
		}
	}
}
