/*
 * Runs a visualisation client as an AWT applet or, through main, inside its own frame. Settings
 * come from applet parameters, or in standalone mode from a config file or command-line arguments.
 * loadParameters then builds the loader and data manager, loads the error, ini and alarm files and
 * loads the forced and start visualisations, retrying as often as the error sensitivity allows.
 * update draws the bound DrawContext's elements into an offscreen image and copies either the
 * whole image or only dirty rectangles; mouse and key handlers map points through the best-fit
 * transform and pass input to the elements with the loader's monitoring paused. Inline editors and
 * dialog panels block canvas input while shown, a pending action code drives a login and cookie
 * exchange polled through getPendingActionName, and receipt pages of variables are read, written
 * and saved as request strings through the loader.
 */
package renvaza;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.alarm.DataManager;
import renvaza.chart.ColumnSpec;
import renvaza.chart.FrameElement;
import renvaza.chart.Tooltip;
import renvaza.loader.Callback;
import renvaza.loader.LoadException;
import renvaza.loader.VisuLoader;
import renvaza.util.ElementReference;
import renvaza.util.HtmlPanelFactory;
import renvaza.util.KeyEventUtils;
import renvaza.util.KeyboardPanel;
import renvaza.util.KeypadPanel;
import renvaza.util.Layout;
import renvaza.util.Listener;
import renvaza.util.LoginConfigPanel;
import renvaza.util.LoginDialog;
import renvaza.util.MessageDialog;
import renvaza.util.NeighbourIndex;
import renvaza.util.PasswordChangeDialog;
import renvaza.util.PasswordDialog;
import renvaza.util.Receipt;
import renvaza.util.CommitTextArea;
import renvaza.util.FileChooserDialog;
import renvaza.util.CookieSettings;
import renvaza.util.StringUtil;
import renvaza.util.TextFieldEditor;
import renvaza.util.ValueScaling;
import renvaza.util.ViewHost;
import renvaza.util.VisuPanel;
import renvaza.util.XYConstraints;

/**
 * Acts as its own listener for mouse, motion, key and focus events, registered in loadParameters,
 * and in standalone mode also for the frame's key and window events, registered in main. Most
 * settings are static fields, so a second instance in the same VM sees the values the first one
 * set.
 */
public class RenvaZa extends Applet implements Callback, KeyListener,
		MouseListener, MouseMotionListener, BindingHolder, WindowListener,
		FocusListener {
	/**
	 * Codes for the login and cookie handshake: setPendingAction stores one, getPendingActionName
	 * turns it into a name for the caller and remembers it in lastAction, and handleLoginResponse
	 * uses lastAction to decide what a reply means.
	 */
	private static final int ACTION_NONE = 0;
	private static final int ACTION_END_LOGIN = 2;
	private static final int ACTION_LOAD_COOKIE = 3;

	private static final int ACTION_STORE_COOKIE = 4;

	private static final int ACTION_GET_USERNAME = 5;

	private static final String VERSION = "V2.3.9.45";

	/**
	 * Written by setPendingAction and reset to ACTION_NONE each time getPendingActionName hands it
	 * out, so every queued action is reported once; a second setPendingAction before that
	 * overwrites the first.
	 */
	private int pendingAction = ACTION_NONE;

	/**
	 * The action most recently handed out; handleLoginResponse interprets the next reply by this
	 * value, not by pendingAction.
	 */
	private int lastAction = ACTION_NONE;
	private boolean cookieChecked = false;

	/**
	 * Filled from the GET_USERNAME reply and compared, ignoring case, with the user name found in
	 * a loaded cookie.
	 */
	private String currentUserName = null;

	/**
	 * Stored by setCookieValue; getCookieValue returns an empty string while it is null or empty.
	 */
	private String cookieValue = null;
	private boolean keyDebug = false;
	private boolean mouseDebug = false;

	/**
	 * Set by tryAutoLogin when the bound draw context has an active element.
	 */
	public static boolean loginCompleted = false;
	public static final int STATE_FIRST = 0;
	public static final int STATE_SECOND = 1;
	public static final int STATE_THIRD = 2;
	public static final int STATE_LAST = 2;
	public static final int LEVEL_LOW = 1;
	public static final int LEVEL_MEDIUM = 2;
	public static final int LEVEL_HIGH = 3;
	public static final int LEVEL_HIGHEST = 4;

	/**
	 * In applet mode loadParameters gives this a new empty Frame; standalone, main sets it to the
	 * window that holds the applet.
	 */
	public static Frame mainFrame = null;

	/**
	 * Set by main before init runs; it decides whether settings come from the config file and
	 * arguments instead of applet parameters, and it turns off status-bar messages.
	 */
	public static boolean standalone = false;
	/**
	 * Set in standalone mode, where there is no applet context to show a document in.
	 */
	public static boolean linksDisabled = false;
	/**
	 * Lays out reference frames without inset and spacing (read by FrameElement).
	 */
	public static boolean legacyLayout = false;
	/**
	 * Base URL in standalone mode, turned into the loader's document base in loadParameters; it
	 * comes from the URL key of the config file, the first argument, or a local default set in
	 * main.
	 */
	private String appletSource = "";
	public static boolean debug = false;
	/**
	 * Counts the stack traces printed by logException, which stops printing after 100;
	 * loadParameters resets it to 0 once its setup has run.
	 */
	public static int exceptionCount = 0;
	public static long lastTimeStamp = 0;
	/**
	 * The first update that gets past the loading check requests keyboard focus once and clears
	 * this flag.
	 */
	public static boolean needsFocus = true;

	/**
	 * Set in loadParameters, also when reading the parameters threw, and returned by getInstance.
	 */
	public static RenvaZa instance;

	/**
	 * Static, so a loader from an earlier instance can still be present when loadParameters runs;
	 * it is replaced there by a new one built on the document base.
	 */
	public static VisuLoader loader = null;

	/**
	 * Holds the elements of the current visualisation; setBinding replaces it and makes this
	 * applet its parent.
	 */
	private DrawContext drawContext = new DrawContext();

	/**
	 * True while an inline editor or a dialog panel is shown. Canvas input is then not dispatched,
	 * and a mouse press only commits the open editor when it lands outside the editor's bounds.
	 */
	private boolean inputBlocked = false;
	/**
	 * Double buffer that update draws into before copying to the screen; it is replaced whenever
	 * its size differs from the applet size.
	 */
	private Image offscreenImage = null;
	/**
	 * Either the splash image chosen in setBackgroundVisible or the bitmap of the bound draw
	 * context.
	 */
	private Image backgroundImage = null;

	private boolean backgroundVisible = true;
	private static Color backgroundColor = new Color(0xffffff);
	URL pageUrl = null;

	/**
	 * Screen areas to copy from the offscreen image in the current update; cleared at the start of
	 * each update and reduced to one applet-sized rectangle when more than 20 collect.
	 */
	private static Vector dirtyRects = new Vector();
	/**
	 * Together with repaintCountdown this forces whole-area redraws. Each trigger sets the
	 * countdown to repaintDelayFrames (2); update decrements it on each visualisation update and
	 * clears fullRepaint only once it is already 0, so one trigger gives three full redraws, at
	 * countdown 2, 1 and 0.
	 */
	private boolean fullRepaint = true;

	/**
	 * Set when the start visualisation cannot be loaded; update then keeps drawing the failure
	 * message instead of the elements.
	 */
	private boolean visuLoadFailed = false;
	private int repaintCountdown = 0;

	/**
	 * Created in loadParameters and again in reloadVisu; start and stop control its refresher.
	 */
	private DataManager dataManager = null;
	/**
	 * Area of the tooltip painted in the previous update. It is added to the next update's dirty
	 * rectangles, so that area is copied again after the tooltip moves or disappears.
	 */
	private static Rectangle tooltipBounds = null;
	/**
	 * Visualisations named in FORCEDLOAD, loaded before the start visualisation in loadParameters
	 * and reloadVisu.
	 */
	private String[] preloadVisus = new String[0];

	private static long startTime = 0;

	/**
	 * Filled by setLoading. While loadingActive is true, update draws nothing of the
	 * visualisation; once more than 1000 ms have passed since loadingStartTime it draws a loading
	 * box once and sets loadingTextShown, after which call stops asking for repaints.
	 */
	private boolean loadingActive = false;
	private boolean loadingTextShown = false;
	private long loadingStartTime = 0;

	/**
	 * Best-fit scaling frame created by setBestFit(true); update and the mouse handlers push onto
	 * it the scale from the visualisation size to the applet size.
	 */
	private static FrameElement transform = null;

	public static String startVisu = null;
	public static String updateTime = null;
	public static String useCurrentVisu = null;
	public static String useFixSocketConnection = null;
	public static String autoReload = null;
	/**
	 * Comma-separated visualisation names; parseForcedLoad splits it into preloadVisus.
	 */
	private static String forcedLoad = null;
	/**
	 * Number of extra attempts for each load in initPlc and loadVisu; 0 means a single attempt.
	 */
	private static int errorSensitivity = 0;

	private static boolean keypadInDialogs = false;
	private static boolean keyboardUsageFromDialogs = false;
	private static boolean writeAccessLock = false;
	/**
	 * Milliseconds; the default is 10000, and loadParameters logs the value only when it differs.
	 */
	private static int writeAccessLockTimeout = 10000;

	private static int plcStateInterval = 2000;

	private static int alarmUpdateBlockSize = 50;

	private static boolean supportTooltipsInAlarmTable = false;
	private static boolean defaultEncoding = false;
	private static String encodingString = "";

	private static String tooltipFont = "";
	private static String fileOpenSaveDialogFont = "";
	private static String alarmTableFont = "";

	public static boolean useCurrentLanguage = false;

	/**
	 * -1 while not configured. "all" maps to 0 and "urlconnection" to 4; other values are parsed
	 * as integers. When bit 4 is set, loadParameters forces an applet size of 800 by 600.
	 */
	public static int ignoreErrorHandling = -1;

	public static boolean noUpdateIfDialogOpened = false;

	/**
	 * Size percentages handed to the keyboard and keypad panels in showDialog; 0 is the default
	 * and is not logged.
	 */
	public static int keypadSizePercent = 0;
	public static int numpadSizePercent = 0;

	/**
	 * Makes showEditor choose the multi-line editor for string variables.
	 */
	public static boolean useTextAreaForStringVariables = true;

	public static boolean useAntialiasing = false;

	public static boolean useAntialiasingOnlyForDrawRoundRect = false;

	public static String redundantSystemA = "";
	public static String redundantSystemB = "";
	public static String redundantVariableNames = "";

	public static boolean bestFitScaleIsotropic = false;

	public String startupLanguage = "";

	public boolean oldSpaceMask = false;

	public static boolean correctReferencePainting = false;

	public static String monitoringPort = null;

	public static String selection = null;

	public static String useUrlConnection = null;

	public static String useHttpsProtocol = null;

	private static boolean compressedFiles = false;

	/**
	 * Turned on through setBestFit; while it is set, painting and input go through the transform.
	 */
	private static boolean bestFit = false;

	private static boolean keyboardPanelOption = false;

	private static boolean panelOption = false;

	private static int dialogSpacing = 0;

	private static long timeStamp = -1;

	private static boolean useCustomFormats = false;

	private static String dateFormat = "";

	private static String timeFormat = "";

	private static String dateTimeFormat = "";

	/**
	 * Parsed in loadParameters from SELECTION, written as index|red|green|blue; for example
	 * "3|255|0|0" gives index 3 and pure red.
	 */
	private static Color selectionColor = Color.black;
	private static int selectionIndex = 2;

	/**
	 * Receipt pages. addPage keeps at most one page per name, and the page named currentPageName
	 * is the one values are read into and written from.
	 */
	private Vector pages = new Vector();
	private String currentPageName;
	private int receiptMode = 0;
	private boolean painting = false;

	/**
	 * The dialog panel on top and the one it covers. showDialog moves a panel already shown into
	 * savedPanel, and closeDialogInternal makes it active again when the top panel closes.
	 */
	private static VisuPanel activePanel = null;
	private static VisuPanel savedPanel = null;
	/**
	 * Each showEditor call creates one of the two inline editors; closeEditors removes both and
	 * clears the fields.
	 */
	private static TextFieldEditor textEditor = null;

	private static CommitTextArea textAreaEditor = null;
	/**
	 * Copy of the editor area, used to tell whether a mouse press falls outside the open editor.
	 */
	private static Rectangle editorBounds = null;
	/**
	 * Starting value of repaintCountdown after a repaint trigger; see fullRepaint.
	 */
	private static int repaintDelayFrames = 2;

	private String statusMessage = null;
	private ViewHost viewHost = null;
	/**
	 * While a synchronous loadVisu runs, busyCount is positive and update returns without
	 * painting. busyCountdown counts those skipped updates down from monitorDelay (10), and once
	 * it reaches 0 the next update resets busyCount to 0 and paints. With the default, updates 1
	 * to 10 are skipped and the 11th paints, unless notifyElementStart restarts the count.
	 */
	private int monitorDelay = 10;
	private int busyCount = 0;
	private int busyCountdown = monitorDelay;
	/**
	 * Settings exchanged with a database through databaseCookieInteraction, databaseCookieGetValue
	 * and databaseCookieSetValue.
	 */
	private CookieSettings cookieSettings = new CookieSettings();
	/**
	 * Holds the name and value for writePendingPair, which writes them only when there are exactly
	 * two entries.
	 */
	private Vector pendingPair = new Vector();

	private boolean pairHandled = false;
	/**
	 * Set by update after a single selected element has been painted on top of the others;
	 * isUpdateBlocked returns it.
	 */
	private boolean activeElementDrawn = false;

	public String extraText = "";
	/**
	 * True while a dialog panel is shown; with NOUPDATEIFDIALOGISOPENED set, requestRepaint and
	 * repaintIfAllowed do nothing while it is true.
	 */
	boolean dialogOpen = false;

	/**
	 * All setup runs in loadParameters. An exception there is logged and ends setup at the point
	 * where it was thrown, so fields made later, such as the loader, may still be unset.
	 */
	public void init() 
	{
		System.out.println("Applet initialised");
		try {
			loadParameters();
		} catch (Exception e) {
			logException(e, "");
		}
	}

	/**
	 * Needs the loader and data manager made during init; main calls init and then start in that
	 * order.
	 */
	public void start()
	{
		System.out.println("Applet startet");
		loader.startMonitorThread();
		dataManager.startRefresher();
		requestFocus();
	}

	/**
	 * Stops the loader's monitor thread and the data refresher and disposes of the tooltip
	 * manager; destroy does the same.
	 */
	public void stop()
	{
		System.out.println("Applet stopped");
		loader.stopMonitorThread();
		dataManager.stopRefresher();
		ColumnSpec.getTooltipManager().dispose();
	}

	public void destroy()
	{
		System.out.println("Applet destroyed");
		loader.stopMonitorThread();
		dataManager.stopRefresher();
		ColumnSpec.getTooltipManager().dispose();
	}

	/**
	 * Null until setBestFit(true) creates it.
	 */
	public FrameElement getTransform() {
		return transform;
	}

	public Dimension getAppletSize() {
		return getSize();
	}

	/**
	 * Works only in applet mode. The message is also kept in statusMessage, and the next update
	 * shows it again and then clears it.
	 */
	public void showStatusMessage(String msg) {
		if (!RenvaZa.standalone) {
			statusMessage = msg;
			System.out.println("showStatus " + msg);
			getAppletContext().showStatus(msg);
		}
	}

	/**
	 * Reads the settings, then builds the runtime in a fixed order: listeners, data manager,
	 * loader on the document base, layout, cleared globals, selection colour, initPlc, the
	 * FORCEDLOAD visualisations and finally the start visualisation. Exceptions from reading the
	 * settings are logged and setup carries on; exceptions after that point leave this method.
	 */
	private void loadParameters() throws Exception
	{
		setCursorShape(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		URL docBase = null;
		try {
			// Standalone values come from readConfigFile or main's arguments. This branch only
			// fills in defaults for strings still null and uses appletSource as the document base;
			// a value that is not a valid URL throws a MalformedURLException into the catch below.
			if (standalone) {
				linksDisabled = true;
				docBase = new URL(appletSource);
				if (startVisu == null)
					startVisu = "PLC_VISU";
				if (updateTime == null)
					updateTime = "200";
				if (useCurrentVisu == null)
					useCurrentVisu = "FALSE";
				if (useFixSocketConnection == null)
					useFixSocketConnection = "FALSE";
				if (autoReload == null)
					autoReload = "FALSE";
				if (RenvaZa.forcedLoad == null)
					RenvaZa.forcedLoad = "";
				if (monitoringPort == null)
					monitoringPort = "";
				if (selection == null)
					selection = "";
				if (useUrlConnection == null)
					useUrlConnection = "";
				if (useHttpsProtocol == null)
					useHttpsProtocol = "";
			} else {
				// Each parameter falls back to a default when the page does not set it.
				startVisu = getParameter("STARTVISU");
				if (startVisu == null)
					startVisu = "PLC_VISU";
				updateTime = getParameter("UPDATETIME");
				if (updateTime == null)
					updateTime = "200";
				useCurrentVisu = getParameter("USECURRENTVISU");
				if (useCurrentVisu == null)
					useCurrentVisu = "FALSE";
				useFixSocketConnection = getParameter("USEFIXSOCKETCONNECTION");
				if (useFixSocketConnection == null)
					useFixSocketConnection = "FALSE";
				autoReload = getParameter("AUTORELOAD");
				if (autoReload == null)
					autoReload = "FALSE";
				forcedLoad = getParameter("FORCEDLOAD");
				if (RenvaZa.forcedLoad == null)
					RenvaZa.forcedLoad = "";
				monitoringPort = getParameter("MONITORINGPORT");
				if (monitoringPort == null)
					monitoringPort = "";
				selection = getParameter("SELECTION");
				if (selection == null)
					selection = "";
				useUrlConnection = getParameter("USEURLCONNECTION");
				if (useUrlConnection == null)
					useUrlConnection = "";
				useHttpsProtocol = getParameter("USEHTTPSPROTOCOL");
				if (useHttpsProtocol == null)
					useHttpsProtocol = "";

				String errorSens = getParameter("ERRORSENSITIVITY");

				// new Integer throws for a non-numeric value; the outer catch then skips every
				// later parameter, the size check, the logging and parseForcedLoad.
				if (errorSens != null)
					errorSensitivity = new Integer(errorSens).intValue();

				String keyp = getParameter("KEYPADINDIALOGS");
				if (keyp != null)
					keypadInDialogs = keyp.equalsIgnoreCase("true");

				String keybUsage = getParameter("KEYBOARDUSAGEFROMDIALOGS");
				if (keybUsage != null)
					keyboardUsageFromDialogs = keybUsage.equalsIgnoreCase("true");

				String wLock = getParameter("WRITEACCESSLOCK");
				if (wLock != null)
					writeAccessLock = wLock.equalsIgnoreCase("true");
				String wLockTimeout = getParameter("WRITEACCESSLOCKTIMEOUT");
				// Parsed without a local catch, with the same effect as ERRORSENSITIVITY on a bad
				// value.
				if (wLockTimeout != null)
					writeAccessLockTimeout = new Integer(wLockTimeout)
							.intValue();
				String defEnc = getParameter("DEFAULTENCODING");
				if (defEnc != null)
					defaultEncoding = defEnc.equalsIgnoreCase("true");

				String encString = getParameter("ENCODINGSTRING");
				if (encString != null)
					encodingString = encString;

				String ttf = getParameter("TOOLTIPFONT");
				if (ttf != null)
					tooltipFont = ttf;

				String fof = getParameter("FILEOPENSAVEDIALOGFONT");
				if (fof != null)
					fileOpenSaveDialogFont = fof;

				String atf = getParameter("ALARMTABLEFONT");
				if (atf != null)
					alarmTableFont = atf;

				String strPlcStateInterval = getParameter("PLCSTATEINTERVAL");
				if (strPlcStateInterval != null) {
					// An unparseable value is ignored and the default of 2000 stays.
					try {
						plcStateInterval = Integer
								.parseInt(strPlcStateInterval);
					} catch (Exception e) {
					}
				}

				String strAlarmUpdateBlockSize = getParameter("ALARMUPDATEBLOCKSIZE");
				if (strAlarmUpdateBlockSize != null) {
					try {
						// Same rule: on a bad value the default block size of 50 stays.
						alarmUpdateBlockSize = Integer
								.parseInt(strAlarmUpdateBlockSize);
					} catch (Exception e) {
					}
				}

				String strLoadTooltips = getParameter("SUPPORTTOOLTIPSINALARMTABLE");
				if (strLoadTooltips != null) {
					supportTooltipsInAlarmTable = strLoadTooltips
							.equalsIgnoreCase("true");
				}

				String strUseCurrentLanguage = getParameter("USECURRENTLANGUAGE");
				if (strUseCurrentLanguage != null) {
					useCurrentLanguage = strUseCurrentLanguage
							.equalsIgnoreCase("true");
				}

				String strIgnoreErrorHandling = getParameter("IGNOREERRORHANDLING");
				if (strIgnoreErrorHandling != null) {
					try {
						// The two names are matched without regard to case and map to fixed codes;
						// any other text must be an integer, and a bad one leaves -1.
						if (strIgnoreErrorHandling.toLowerCase().equals("all"))
							ignoreErrorHandling = 0;
						else if (strIgnoreErrorHandling.toLowerCase().equals(
								"urlconnection"))
							ignoreErrorHandling = 4;
						else
							ignoreErrorHandling = Integer
									.parseInt(strIgnoreErrorHandling);
					} catch (Exception e) {
					}
				}

				String strNoUpdateIfDialogOpened = getParameter("NOUPDATEIFDIALOGISOPENED");
				if (strNoUpdateIfDialogOpened != null) {
					noUpdateIfDialogOpened = strNoUpdateIfDialogOpened
							.equalsIgnoreCase("true");
				}

				String strKeypadSizeInPercent = getParameter("KEYPADSIZEINPERCENT");
				if (strKeypadSizeInPercent != null) {
					// No local catch here: a non-numeric percentage ends parameter reading in the
					// outer catch.
					keypadSizePercent = Integer
							.parseInt(strKeypadSizeInPercent);
				}

				String strNumpadSizeInPercent = getParameter("NUMPADSIZEINPERCENT");
				if (strNumpadSizeInPercent != null) {
					numpadSizePercent = Integer
							.parseInt(strNumpadSizeInPercent);
				}

				String strUseTextAreaForStringVariables = getParameter("USETEXTAREAFORSTRINGVARIABLES");
				if (strUseTextAreaForStringVariables != null) {
					useTextAreaForStringVariables = strUseTextAreaForStringVariables
							.equalsIgnoreCase("true");
				}

				String strUseAntialiasing = getParameter("USEANTIALIASING");
				if (strUseAntialiasing != null) {
					useAntialiasing = strUseAntialiasing
							.equalsIgnoreCase("true");
				}

				String strUseAAForDRR = getParameter("USEANTIALIASINGONLYFORDRAWROUNDRECT");
				if (strUseAAForDRR != null) {
					useAntialiasingOnlyForDrawRoundRect = strUseAAForDRR
							.equalsIgnoreCase("true");
				}

				String strRedundantSystemA = getParameter("REDUNDANTSYSTEMSSYSTEMA");
				if (strRedundantSystemA != null) {
					redundantSystemA = strRedundantSystemA;
				}

				String strRedundantSystemB = getParameter("REDUNDANTSYSTEMSSYSTEMB");
				if (strRedundantSystemB != null) {
					redundantSystemB = strRedundantSystemB;
				}

				String strRedundantVarNames = getParameter("REDUNDANTSYSTEMSVARIABLENAMES");
				if (strRedundantVarNames != null) {
					redundantVariableNames = strRedundantVarNames;
				}

				String strBestFitScaleIsotropic = getParameter("BESTFITSCALEISOTROPIC");
				if (strBestFitScaleIsotropic != null) {
					bestFitScaleIsotropic = strBestFitScaleIsotropic
							.equalsIgnoreCase("true");
				}

				String strCorrectReferencePaining = getParameter("CORRECTREFERENCEPAINTING");
				if (strCorrectReferencePaining != null) {
					correctReferencePainting = strCorrectReferencePaining
							.equalsIgnoreCase("true");
				}
				String strDEBUG = getParameter("DEBUG");
				if (strDEBUG != null) {
					debug = strDEBUG.equalsIgnoreCase("true");
				}

				String strStartupLanguage = getParameter("STARTUPLANGUAGE");
				if (strStartupLanguage != null) {
					startupLanguage = strStartupLanguage;
				}

				String strOldSpaceMask = getParameter("OLDSPACEMASK");
				if (strOldSpaceMask != null) {
					oldSpaceMask = strOldSpaceMask.equalsIgnoreCase("true");
				}

				// The loader is static, so one left from an earlier instance in the same VM has
				// its language flags cleared before it is replaced below.
				if (loader != null) {
					loader.setLanguageChosen(false);
					loader.setStartupLanguageSet(false);
				}

				// Gives mainFrame a value in applet mode, where main does not run.
				mainFrame = new Frame();

				// ADDR, when set, replaces the page's document base as the loader's base URL.
				String addr = getParameter("ADDR");
				if (addr != null) {
					docBase = new URL(addr);
				} else {
					docBase = getDocumentBase();
				}

			}
			{
				// Bit 4 of IGNOREERRORHANDLING forces 800 by 600; otherwise that size is used only
				// when the applet has zero width or height. For example 4 and 5 force it, while
				// "all" maps to 0 and does not.
				if (ignoreErrorHandling != -1
						&& (ignoreErrorHandling & 4) > 0)
				{
					setSize(800, 600);
				} else {
					Dimension s = getSize();
					if (s.getWidth() == 0 || s.getHeight() == 0)
						setSize(800, 600);
				}
			}

			// Logs the effective settings; the optional ones appear only when they differ from
			// their defaults.
			System.out.println("Version = " + VERSION);
			System.out.println("STARTVISU = " + startVisu);
			System.out.println("UPDATETIME = " + updateTime);
			System.out.println("USECURRENTVISU = " + useCurrentVisu);
			System.out.println("USEFIXSOCKETCONNECTION = "
					+ useFixSocketConnection);
			System.out.println("AUTORELOAD = " + autoReload);
			System.out.println("FORCEDLOAD = " + forcedLoad);
			if (monitoringPort.length() > 0)
				System.out.println("MONITORINGPORT = " + monitoringPort);

			if (selection.length() > 0)
				System.out.println("SELECTION = " + selection);

			if (useUrlConnection.length() > 0)
				System.out.println("USEURLCONNECTION = " + useUrlConnection);

			if (useHttpsProtocol.length() > 0)
				System.out.println("USEHTTPSPROTOCOL = " + useHttpsProtocol);

			if (errorSensitivity > 0)
				System.out.println("ERROR_SENSITIVITY = " + errorSensitivity);

			System.out.println("KEYPADINDIALOGS = " + keypadInDialogs);

			System.out.println("KEYBOARDUSAGEFROMDIALOGS = "
					+ keyboardUsageFromDialogs);

			if (writeAccessLock) {
				System.out.println("WRITEACCESSLOCK = " + writeAccessLock);
			}
			if (writeAccessLockTimeout != 10000) {
				System.out.println("WRITEACCESSLOCKTIMEOUT = "
						+ writeAccessLockTimeout);
			}
			if (defaultEncoding) {
				System.out.println("DEFAULTENCODING = " + defaultEncoding);
			}
			if (encodingString.length() > 0) {
				System.out.println("ENCODINGSTRING = " + encodingString);
			}
			if (supportTooltipsInAlarmTable) {
				System.out.println("SUPPORTTOOLTIPSINALARMTABLE = "
						+ supportTooltipsInAlarmTable);
			}
			System.out.println("PLCSTATEINTERVAL = " + plcStateInterval);
			System.out.println("ALARMUPDATEBLOCKSIZE = "
					+ alarmUpdateBlockSize);
			if (tooltipFont.length() > 0) {
				System.out.println("TOOLTIPFONT = " + tooltipFont);
			}
			if (fileOpenSaveDialogFont.length() > 0) {
				System.out.println("FILEOPENSAVEDIALOGFONT = "
						+ fileOpenSaveDialogFont);
			}
			if (alarmTableFont.length() > 0) {
				System.out.println("ALARMTABLEFONT = " + alarmTableFont);
			}
			if (useCurrentLanguage) {
				System.out.println("USECURRENTLANGUAGE = " + useCurrentLanguage);
			}

			if (ignoreErrorHandling != -1)
				System.out.println("IGNOREERRORHANDLING = "
						+ ignoreErrorHandling);

			if (noUpdateIfDialogOpened) {
				System.out.println("NOUPDATEIFDIALOGISOPENED = "
						+ noUpdateIfDialogOpened);
			}

			if (keypadSizePercent != 0) {
				System.out.println("KEYPADSIZEINPERCENT = " + keypadSizePercent);
			}

			if (numpadSizePercent != 0) {
				System.out.println("NUMPADSIZEINPERCENT = " + numpadSizePercent);
			}

			if (useTextAreaForStringVariables) {
				System.out.println("USETEXTAREAFORSTRINGVARIABLES = "
						+ useTextAreaForStringVariables);
			}

			if (useAntialiasing) {
				System.out.println("USEANTIALIASING = " + useAntialiasing);
			}

			if (useAntialiasingOnlyForDrawRoundRect) {
				System.out
						.println("USEANTIALIASINGONLYFORDRAWROUNDRECT = "
								+ useAntialiasingOnlyForDrawRoundRect);
			}

			if (redundantSystemA.length() > 0) {
				System.out.println("REDUNDANTSYSTEMSSYSTEMA = "
						+ redundantSystemA);
			}

			if (redundantSystemB.length() > 0) {
				System.out.println("REDUNDANTSYSTEMSSYSTEMB = "
						+ redundantSystemB);
			}

			if (redundantVariableNames.length() > 0) {
				System.out.println("REDUNDANTSYSTEMSVARIABLENAMES = "
						+ redundantVariableNames);
			}

			if (bestFitScaleIsotropic) {
				System.out.println("BESTFITSCALEISOTROPIC = "
						+ bestFitScaleIsotropic);
			}

			if (correctReferencePainting) {
				System.out.println("CORRECTREFERENCEPAINTING = "
						+ "true");
			}

			if (startupLanguage.length() > 0) {
				System.out.println("STARTUPLANGUAGE = " + startupLanguage);
			}

			if (debug) {
				System.out.println("DEBUG = " + debug);
			}

			if (oldSpaceMask) {
				System.out.println("OLDSPACEMASK = " + oldSpaceMask);
			}

			// FORCEDLOAD's visualisations are put into preloadVisus only here; the loading loop
			// further down loads none when reading the parameters failed before this line.
			parseForcedLoad();


		} catch (Exception e) {
			logException(e, "");
		}

		// Runs even when reading the settings threw, with whatever values were set by then.
		instance = this;
		setBackground(Color.white);

		// The key event helper is installed only when dialogs may take keyboard input.
		if (RenvaZa.keyboardUsageFromDialogs) {
			KeyEventUtils.install(this);
		}
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		// Tab moves the focus between elements (keyPressed), not away from the applet.
		setFocusTraversalKeysEnabled(false);
		addFocusListener(this);
		transferFocus();

		// The loader is built only here, once docBase is known; everything below depends on it.
		dataManager = new DataManager();
		loader = new VisuLoader(this, docBase);
		loader.resetMonitoring();

		loader.logDebug("Version = " + VERSION + "\n");

		setLayout(new Layout());
		setVisible(true);

		// Global variables are cleared before any visualisation loads, as reloadVisu also does.
		VisuVariable.clearGlobals();

		exceptionCount = 0;

		// Fewer than four '|'-separated numbers, or a non-number, throws here. The exception
		// leaves this method and init's catch logs it, so initPlc and all loads are skipped.
		if (selection.length() > 0) {
			StringTokenizer parse = new StringTokenizer(selection, "|", false);
			selectionIndex = (new Integer(parse.nextToken())).intValue();
			int iRed = (new Integer(parse.nextToken())).intValue();
			int iGreen = (new Integer(parse.nextToken())).intValue();
			int iBlue = (new Integer(parse.nextToken())).intValue();
			selectionColor = new Color(iRed, iGreen, iBlue);
		}
		// The error file, ini file and alarm configuration are loaded before any visualisation.
		initPlc();

		System.out.println("BESTFIT = " + this.bestFit);
		System.out.println("COMPRESSEDFILES = " + this.compressedFiles);

		// Preloads run one after another, each synchronously, in FORCEDLOAD order; a failure only
		// prints a message and does not stop the others.
		for (int i = 0; i < preloadVisus.length; i++)
			loadVisu(preloadVisus[i], null, null, null, false, "", false);

		// Only a failure of the start visualisation is shown to the user, through visuLoadFailed.
		if (!loadVisu(startVisu, null, null, null, false, "", false))
			visuLoadFailed = true;

		// When the bound draw context has an active element, the login handshake begins and the
		// monitor thread is not started here; start() calls startMonitorThread after init in both
		// modes.
		if (!tryAutoLogin())
		{
			loader.startMonitorThread();
		}

		repaintIfAllowed();
	}

	/**
	 * Loads the error file, the ini file and the alarm configuration one after another, each with
	 * up to errorSensitivity extra attempts; a failure moves on to the next file. For the ini file
	 * and alarm configuration, the boolean passed to the loader is true only on the last attempt:
	 * with errorSensitivity 2 the calls get false, false, true, and with 0 the single call gets
	 * true. An exception is logged and ends the sequence.
	 */
	private void initPlc()
	{
		try {
			int zeroIndex = 0;
			int errorFileRetries = errorSensitivity;
			boolean loaded = loader.loadErrorFile();
			while ((!loaded) && (errorFileRetries > 0)) {
				loaded = loader.loadErrorFile();
				zeroIndex++;
				errorFileRetries--;
			}

			int oneIndex = 0;
			int iniFileRetries = errorSensitivity;
			loaded = loader.loadIniFile(iniFileRetries == 0);
			while ((!loaded) && (iniFileRetries > 0)) {
				loaded = loader.loadIniFile(iniFileRetries == 1);
				oneIndex++;
				iniFileRetries--;
			}
			int twoIndex = 0;
			int alarmConfigRetries = errorSensitivity;
			loaded = loader.loadAlarmConfig(alarmConfigRetries == 0);
			while ((!loaded) && (alarmConfigRetries > 0)) {
				loaded = loader.loadAlarmConfig(alarmConfigRetries == 1);
				twoIndex++;
				alarmConfigRetries--;
			}

		} catch (Exception e) {
			logException(e, "");
		}
	}

	public void setAppletSource(String s)
	{
		appletSource = s;
	}

	/**
	 * Rebuilds the runtime state without reading parameters again: a new data manager, no receipt
	 * pages, cleared globals, the files from initPlc, the preloads and the start visualisation.
	 * Then the monitor thread and the new manager's refresher are started.
	 */
	public void reloadVisu()
	{
		dataManager = new DataManager();
		pages.clear();
		VisuVariable.clearGlobals();
		initPlc();

		for (int i = 0; i < preloadVisus.length; i++)
			loadVisu(preloadVisus[i], null, null, null, false, "", false);

		if (!loadVisu(startVisu, null, null, null, false, "", false))
			visuLoadFailed = true;
		loader.startMonitorThread();
		dataManager.startRefresher();
		repaintIfAllowed();
	}

	public boolean isUpdateBlocked() {
		return activeElementDrawn;
	}

	public Color getSelectionColor()
	{
		return selectionColor;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public boolean isCompressedFiles() {
		return compressedFiles;
	}

	public boolean isWriteAccessLock() {
		return writeAccessLock;
	}

	public int getWriteAccessLockTimeout() {
		return writeAccessLockTimeout;
	}

	public boolean isDefaultEncoding() {
		return defaultEncoding;
	}

	public String getEncodingString() {
		return encodingString;
	}

	public String getTooltipFont() {
		return tooltipFont;
	}

	public String getFileOpenSaveDialogFont() {
		return fileOpenSaveDialogFont;
	}

	public String getAlarmTableFont() {
		return alarmTableFont;
	}

	public boolean isKeypadInDialogs() {
		return keypadInDialogs;
	}

	public int getPlcStateInterval() {
		return plcStateInterval;
	}

	public int getAlarmUpdateBlockSize() {
		return alarmUpdateBlockSize;
	}

	public boolean isSupportTooltipsInAlarmTable() {
		return supportTooltipsInAlarmTable;
	}

	public boolean isUseCurrentLanguage() {
		return useCurrentLanguage;
	}

	public boolean isUseAntialiasingOnlyForDrawRoundRect()
	{
		return useAntialiasingOnlyForDrawRoundRect;
	}

	public String getRedundantSystemA() {
		return redundantSystemA;
	}

	public String getRedundantSystemB() {
		return redundantSystemB;
	}

	public String getRedundantVariableNames() {
		return redundantVariableNames;
	}

	public String getStartupLanguage() {
		return startupLanguage;
	}

	public boolean isOldSpaceMask() {
		return oldSpaceMask;
	}

	public int getIgnoreErrorHandling() {
		return ignoreErrorHandling;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long lTimeStamp) {
		timeStamp = lTimeStamp;
	}

	/**
	 * Enabling creates a new transform on every call, with the iso-frame attribute when
	 * BESTFITSCALEISOTROPIC was set before the call. Disabling leaves the old transform in place,
	 * where it goes unused because bestFit is false.
	 */
	public void setBestFit(boolean bValue) {
		bestFit = bValue;
		if (bestFit) {
			transform = new FrameElement(null);
			if (bestFitScaleIsotropic)
				transform.applyAttribute("iso-frame", "true");
		}
	}


	public void setCorrectReferencePainting(boolean bValue) {
		correctReferencePainting = bValue;
	}

	public void setKeyboardPanelOption(boolean bValue) {
		keyboardPanelOption = bValue;
	}

	public void setPanelOption(boolean bValue) {
		this.panelOption = bValue;
	}

	public int getDialogSpacing() {
		return dialogSpacing;
	}

	public void setDialogSpacing(int iValue) {
		dialogSpacing = iValue;
	}

	public void setCompressedFiles(boolean bValue) {
		compressedFiles = bValue;
	}

	public static void setUseCustomFormats(boolean bValue) {
		useCustomFormats = bValue;
	}

	public static boolean isUseCustomFormats() {
		return useCustomFormats;
	}

	public static void setDateFormat(String sText) {
		dateFormat = sText;
	}

	public static String getDateFormat() {
		return dateFormat;
	}

	public static void setTimeFormat(String sText) {
		timeFormat = sText;
	}

	public static String getTimeFormat() {
		return timeFormat;
	}

	public static void setDateTimeFormat(String sText) {
		dateTimeFormat = sText;
	}

	public static String getDateTimeFormat() {
		return dateTimeFormat;
	}

	public static int getErrorSensitivity() {
		return errorSensitivity;
	}

	/**
	 * Starts the handshake with GET_USERNAME only when the current draw context has an active
	 * element, and returns whether it did.
	 */
	private boolean tryAutoLogin()
	{
		if (drawContext.hasActiveElement()) {
			loginCompleted = true;
			setPendingAction(ACTION_GET_USERNAME);
			return true;
		}
		return false;
	}

	/**
	 * Queues STORE_COOKIE, which the next getPendingActionName call reports.
	 */
	public void setCookieValue(String value) {
		cookieValue = value;
		setPendingAction(ACTION_STORE_COOKIE);

	}

	/**
	 * Returns "write" once after the settings changed, clearing the dirty mark so the write is
	 * requested a single time. Otherwise it returns "read" while the settings are fresh, and an
	 * empty string when neither applies. Dirty is checked first, so a store that is both dirty and
	 * fresh gives "write".
	 */
	public String databaseCookieInteraction() {

		if (cookieSettings.isDirty()) {
			cookieSettings.clearDirty();
			return "write";

		} else
			if (cookieSettings.isFresh()) {

				return "read";

			} else {
				return "";
			}

	}

	public String databaseCookieGetValue() {

		return cookieSettings.toCookie();

	}

	public void databaseCookieSetValue(String value) {
		cookieSettings.load(value);
	}

	public CookieSettings getCookieStore() {
		return cookieSettings;
	}

	public String getCookieValue() {
		if (cookieValue == null || cookieValue.length() <= 0)
			return "";
		else {
			return cookieValue;
		}
	}

	/**
	 * Interprets a reply by the action last handed out. After GET_USERNAME the reply is the user
	 * name, which is stored and followed by LOAD_COOKIE. After LOAD_COOKIE the reply holds four
	 * '@'-separated fields: user name, id, level and visualisation. For example, "Op@7@2@Main"
	 * with current user "op" sets the three user variables, calls setNoUserLevel(true) and loads
	 * Main. A null reply is ignored.
	 */
	public void handleLoginResponse(String result) {

		if (result == null)
			return;
		switch (lastAction) {
		case ACTION_LOAD_COOKIE: {
			// A cookie with fewer than four fields throws NoSuchElementException from nextToken
			// once the names match.
			StringTokenizer cookie = new StringTokenizer(result, "@", false);
			String sUserName = cookie.nextToken();

			// Names are compared ignoring case; a mismatch skips the variables and the load, but
			// END_LOGIN is still queued.
			if (sUserName.toLowerCase().equals(currentUserName.toLowerCase())) {
				VisuLoader.setVariableValue("currentusername", currentUserName);
				VisuLoader.setVariableValue("currentuserid", cookie.nextToken());
				VisuLoader.setVariableValue("currentuserlevel", cookie.nextToken());

				getCore().setNoUserLevel(true);
				loadVisu(cookie.nextToken(), null, null, null, false, "", false);
			}
			setPendingAction(ACTION_END_LOGIN);
		}
			break;
		case ACTION_GET_USERNAME:
			currentUserName = result;
			VisuLoader.setVariableValue("currentusername", currentUserName);
			setPendingAction(ACTION_LOAD_COOKIE);
			break;

		default:
			break;
		}
	}

	public String getCurrentUserName() {
		return currentUserName;
	}

	/**
	 * Synchronized with getPendingActionName, so storing an action cannot interleave with handing
	 * one out.
	 */
	public synchronized void setPendingAction(int action) {
		pendingAction = action;

	}

	/**
	 * Hands out the pending action once: the name is returned, the code moves to lastAction and
	 * pendingAction goes back to ACTION_NONE, so the next call returns "NO_ACTION" until another
	 * action is set.
	 */
	public synchronized String getPendingActionName()
	{
		if (!cookieChecked)

			cookieChecked = true;

		String actionName = new String();

		if (pendingAction == ACTION_STORE_COOKIE) {

			actionName = "STORE_COOKIE";

		} else
			if (pendingAction == ACTION_LOAD_COOKIE) {

				actionName = "LOAD_COOKIE";

			} else {
				if (pendingAction == ACTION_GET_USERNAME) {

					actionName = "GET_USERNAME";
				} else {
					if (pendingAction == ACTION_END_LOGIN) {

						actionName = "END_LOGIN";

					} else {

						actionName = "NO_ACTION";
					}
				}
			}

		lastAction = pendingAction;
		pendingAction = ACTION_NONE;
		return actionName;
	}

	/**
	 * Closes any inline editor and every dialog panel first. With preload set, the load is only
	 * queued and true is returned at once. Otherwise it loads synchronously with up to
	 * errorSensitivity retries 200 ms apart, passes true only on the last attempt, and returns
	 * whether a load succeeded. With errorSensitivity 2 that is at most three attempts and 400 ms
	 * of waiting. A null parent makes this applet the binding holder.
	 */
	public boolean loadVisu(String path, Hashtable referenceTable,
			Hashtable parameterMap, BindingHolder parent, boolean buffered,
			String basePath, boolean preload)
	{
		if ((path == null) || (path.length() == 0))
			return false;
		if ((textEditor != null) || (textAreaEditor != null))
			closeEditors();

		if (activePanel != null)
			closeDialogInternal(0, false, "", true);

		if (preload) {
			loader.enqueueLoad(this, path, referenceTable, parameterMap,
					parent, buffered, basePath);
			return true;
		} else {
			boolean out = false;
			// Raises busyCount so update skips painting while the load runs; busyCountdown
			// restarts from monitorDelay.
			busyCount++;
			busyCountdown = monitorDelay;

			try {
				int retriesLeft = errorSensitivity;
				boolean loaded = loader.loadVisu(path, referenceTable,
						parameterMap, (parent != null) ? parent : this,
						buffered, basePath, (retriesLeft==0));
				
				while ((!loaded) && (retriesLeft > 0)) {
					Thread.sleep(200);
					loaded = loader.loadVisu(path, referenceTable, parameterMap,
							(parent != null) ? parent : this, buffered,
							basePath, (retriesLeft==1));
					retriesLeft--;
					
				}
				out = loaded;
				
			} catch (Exception e) {
				System.out.println(e);
				System.out.println("Visualisation " + path + " could not be loaded." + e );
			}
			// Only loads bound to the applet itself trigger a full repaint; a load into another
			// holder does not.
			if ((parent instanceof RenvaZa) || (parent == null))
				requestRepaint();
			// Runs after a failed load too, because exceptions are caught above.
			busyCount--;
			return out;
		}
	}

	/**
	 * The drawing itself happens in update: paint lets the container paint its children and then
	 * schedules a full repaint, which AWT delivers through update.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		requestRepaint();
	}

	/**
	 * Returns the smallest rectangle holding rRectangle and every rectangle in the vector; with an
	 * empty vector it returns rRectangle itself. rRectangle must not be null.
	 */
	public Rectangle unionRects(Vector vcRectangles, Rectangle rRectangle)
	{
		Rectangle rOut = rRectangle;
		for (int i = 0; i < vcRectangles.size(); i++)
			rOut = rOut.union((Rectangle) vcRectangles.elementAt(i));
		return rOut;
	}

	/**
	 * Draws into offscreenImage and copies it to the screen, either whole or only the dirty
	 * rectangles. It is synchronized so two passes do not draw into the shared image at once. The
	 * elements are redrawn only when the loader reports an update, and each pass runs input
	 * events, element updates on full repaints, drawing, the selected element on top and the
	 * tooltip, in that order.
	 */
	public synchronized void update(Graphics g) {
		// A page may paint the applet before init has made the loader.
		if (loader == null)
			return;

		// Nothing is painted during a load. The box is drawn straight to the screen once, after
		// the load has run for more than a second; updates before and after that return at once.
		if (loadingActive && !loadingTextShown) {
			if ((System.currentTimeMillis() - loadingStartTime) > 1000) {
				g.setColor(Color.LIGHT_GRAY);
				g.fillRoundRect(10, 10, 130, 40, 9, 9);
				g.setColor(Color.GRAY);
				g.drawRoundRect(10, 10, 129, 39, 10, 10);
				g.setColor(Color.DARK_GRAY);
				Font font = new Font("Arial", Font.PLAIN, 24);
				g.setFont(font);
				g.drawString("Loading ... ", 19, 37);

				loadingTextShown = true;
			}
			return;
		}
		painting = true;
		long paintStart = System.currentTimeMillis();

		// Dirty rectangles never carry over between passes; what the previous pass needs redrawn
		// comes back through tooltipBounds.
		dirtyRects.removeAllElements();
		if (needsFocus) {
			requestFocus();
			needsFocus = false;
		}
		if (busyCount > 0) {
			if (busyCountdown > 0) {
				busyCountdown--;
				return;
			} else {
				busyCount = 0;
				busyCountdown = monitorDelay;
			}
		} else {
			busyCountdown = monitorDelay;
		}
		// A status message stored by showStatusMessage is shown again here and then dropped.
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusMessage(statusMessage);
			statusMessage = null;
		}

		try {

			if (offscreenImage == null
					|| offscreenImage.getWidth(this) != getSize().width
					|| offscreenImage.getHeight(this) != getSize().height) {
				offscreenImage = createImage(getSize().width, getSize().height);
			}
			Graphics g2 = offscreenImage.getGraphics();

			// Without offscreen graphics, the pass draws straight onto the screen graphics.
			if (g2 == null)
				g2 = g;

			if (useAntialiasing)
				((Graphics2D) g2).setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setColor(backgroundColor);
			g2.fillRect(0, 0, getSize().width, getSize().height);

			// Splash mode draws a frame, the splash image and a loading or failure message, copies
			// them in full and draws no element.
			if (backgroundVisible || visuLoadFailed) {
				g2.setColor(Color.lightGray);
				g2.drawRect(50, 50, 400, 300);

				if (backgroundImage != null)
					g2.drawImage(backgroundImage, 55, 55, 380, 250, this);

				Font font = new Font("Arial", Font.PLAIN, 24);
				g2.setFont(font);
				if (visuLoadFailed) {
					g2.drawString("The visualization " + startVisu, 55, 290);
					g2.drawString("could not be loaded ...", 55, 320);
				} else {
					g2.drawString("Loading visualisation ...", 55, 320);
				}
				g.drawImage(offscreenImage, 0, 0, this);

			} else {
				// A draw context bitmap that is not ready yet forces a full repaint of this pass.
				if ( backgroundImage != null )
				{
					if (!drawContext.isBitmapReady())
						fullRepaint = true;
					g2.drawImage(backgroundImage, 0, 0, this);
				}
				// Nothing is drawn or copied while the loader reports no update, so the screen
				// keeps its last image.
				if (loader.isVisuUpdated()) {
					// The input pass and the later drawing both run under the best-fit scale from
					// the visualisation size (getSizeBounds) to the applet size, pushed onto a
					// reset transform.
					ColumnSpec.resetTransform();
					if (bestFit) {
						Rectangle rect = drawContext.getSizeBounds();
						Dimension size = getAppletSize();
						transform.pushScale(rect.width, rect.height, 0, 0,
								size.width, size.height, false);
					}
					// Elements changed by queued input add their areas to dirtyRects here.
					drawContext.applyInputEvents(dirtyRects);
					// The union with the full area is at least the applet size, so a full repaint
					// copies one rectangle covering the applet.
					if (fullRepaint) {
						Rectangle bounds = unionRects(
								dirtyRects,
								new Rectangle(0, 0, getSize().width, getSize().height));
						dirtyRects.removeAllElements();
						drawContext.updateElements();
						dirtyRects.addElement(bounds);
					}
					// The old tooltip area is redrawn so its pixels are replaced even where no
					// element changed.
					if (tooltipBounds != null && tooltipBounds.width > 0) {
						dirtyRects.addElement(tooltipBounds);
						tooltipBounds = null;
					}
					// For example, 21 dirty rectangles become a single one covering the applet.
					if (dirtyRects.size() > 20) {
						dirtyRects.removeAllElements();
						dirtyRects.addElement(new Rectangle(0, 0, getSize().width, getSize().height));
					}
					// The transform is reset and the scale pushed again before drawing, so drawing
					// starts from the same state as the input pass.
					ColumnSpec.resetTransform();
					if (bestFit) {
						Rectangle rect = drawContext.getSizeBounds();
						Dimension size = getAppletSize();
						transform.pushScale(rect.width, rect.height, 0, 0,
								size.width, size.height, false);
					}
					Rectangle rects[] = new Rectangle[dirtyRects.size()];
					dirtyRects.toArray(rects);
					for (int i = 0; i < drawContext.getElementCount(); i++) {
						drawContext.getElement(i).drawElement(g2, loader, null, rects);
						// After the last element, the single selected one is painted again on top,
						// followed by the tooltip; with no elements, neither happens.
						if (i == drawContext.getElementCount() - 1) {
							int found = drawContext.findSingleSelected();
							if (found >= 0) {
								drawContext.getElementAt(found).paint(g2,
										loader);
								activeElementDrawn = true;
							}
							if (ColumnSpec.getTooltipManager() != null) {
								ColumnSpec.getTooltipManager().paint(g2, loader);
								// The tooltip's area is remembered for the next pass and also
								// copied in this one.
								tooltipBounds = new Rectangle(Tooltip.getBounds());
								if (tooltipBounds.width != 0 && tooltipBounds.height != 0)
									dirtyRects.addElement(tooltipBounds);
							}
						}
					}
					// A partial pass copies only the dirty areas, each under its own clip; the
					// clip is then widened to 2000 by 2000 pixels for later drawing on g.
					if (!fullRepaint) {
						for (int i = 0; i < rects.length; i++) {
							Rectangle r = rects[i];
							g.setClip(r.x, r.y, r.width, r.height);
							g.drawImage(offscreenImage, 0, 0, this);
						}
						g.setClip(0, 0, 2000, 2000);
					} else {
						g.drawImage(offscreenImage, 0, 0, this);
					}
					ColumnSpec.resetTransform();
					if (repaintCountdown == 0)
						fullRepaint = false;
					else
						repaintCountdown--;
				}
			}

		} catch (Exception e) {
			if (!standalone)
				showStatus(e.getMessage());
			else
				logException(e, "");
		}

		if (loader.isPaintTiming())
			loader.logToConsole("painting time needed time : "
					+ (System.currentTimeMillis() - paintStart));

		// Input handlers ignore events while the visualisation is marked as changed, so input
		// stays ignored from a change until the next update pass that runs to this point.
		if (loader.isVisuChanged())
		{
			loader.clearVisuChanged();

		}
		this.painting = false;
	}

	public boolean isPainting() {
		return this.painting;
	}

	public static String getUptime() {
		return "Up " + startTime;
	}

	/**
	 * Each call resets loadingTextShown, so the loading box can be shown again for the new load.
	 */
	public void setLoading(boolean bLoading, long lStartTime) {
		this.loadingTextShown = false;
		this.loadingActive = bLoading;
		this.loadingStartTime = lStartTime;
	}

	/**
	 * Called by the visualisation parser for every element. A load that makes progress restarts
	 * the countdown of updates that update() skips while it is busy.
	 */
	public void notifyElementStart() {
		if (busyCount > 0)
			busyCountdown = monitorDelay;
	}

	/**
	 * Repaint requests through this callback are dropped while the loading box is on screen, so it
	 * is not painted over.
	 */
	public void call() {
		if (loadingActive && loadingTextShown)
			return;
		repaintIfAllowed();
	}

	/**
	 * Presses, releases and clicks reach handleMouseAction as event types 0, 1 and 2; a press also
	 * takes keyboard focus.
	 */
	public void mousePressed(MouseEvent me) {
		if (mouseDebug)
			getCore().logDebug(
					"mousePressed" + " x:" + me.getX() + " y:" + me.getY());
		requestFocus();
		handleMouseAction(0, me.getX(), me.getY());
	}

	public void mouseReleased(MouseEvent me) {
		if (mouseDebug)
			getCore().logDebug(
					"mouseReleased" + " x:" + me.getX() + " y:" + me.getY());
		handleMouseAction(1, me.getX(), me.getY());
	}

	public void mouseClicked(MouseEvent me) {
		handleMouseAction(2, me.getX(), me.getY());
	}

	/**
	 * Ignores input while the visualisation is marked as changed. With best fit, the screen point
	 * becomes a visualisation point by resetting the scaled transform, taking the point to screen
	 * space, pushing the scale for the current sizes and mapping back with toLocal. While input is
	 * blocked only a press (type 0) matters: outside the editor bounds it commits the text field,
	 * or the text area when there is no text field.
	 */
	public void handleMouseAction(int iEventType, int iX, int iY) {
		try {
			if (loader.isVisuChanged())
				return;
			Point p = new Point(iX, iY);
			if (bestFit) {
				ColumnSpec.resetScaledTransform();
				Rectangle rect = drawContext.getSizeBounds();
				Dimension size = getAppletSize();
				Point pp = FrameElement.toScreen(new Point(iX, iY), true);
				transform.pushScale(rect.width, rect.height, 0, 0,
						size.width, size.height, true);
				p = transform.toLocal(pp, true);
			}
			if (!inputBlocked)
			{
				// The loader's monitoring is paused while input is dispatched and resumed
				// afterwards, also when dispatch throws.
				loader.setMonitorActive(false);
				drawContext.dispatchInput(this, iEventType, p.x, p.y, null);
				loader.setMonitorActive(true);
			} else {
				if ((textEditor != null) && (editorBounds != null)
						&& (iEventType == 0)) {
					if (!editorBounds.contains(p.x, p.y))
						textEditor.commitEdit();
				} else
					if ((textAreaEditor != null) && (editorBounds != null)
							&& (iEventType == 0)) {
						if (!editorBounds.contains(p.x, p.y))
							textAreaEditor.commit();

					}
			}
		} catch (Exception e) {
			loader.setMonitorActive(true);
		}

	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	/**
	 * Each element gets handleClick with the mapped point, and those that return true are marked
	 * for redraw. Drags are dropped while input is blocked.
	 */
	public void mouseDragged(MouseEvent me) {
		try {
			if (loader.isVisuChanged())
				return;
			if (!inputBlocked) {
				loader.setMonitorActive(false);
				Point p = new Point(me.getX(), me.getY());
				if (bestFit) {
					ColumnSpec.resetScaledTransform();
					Rectangle rect = drawContext.getSizeBounds();
					Dimension dim = getAppletSize();
					Point pp = FrameElement.toScreen(
							new Point(me.getX(), me.getY()), true);
					transform.pushScale(rect.width, rect.height, 0, 0,
							dim.width, dim.height, true);
					p = transform.toLocal(pp, true);
				}
				for (int i = 0; i < drawContext.getElementCount(); i++) {
					ColumnSpec vdb = drawContext.getElement(i);
					if (vdb.handleClick(p.x, p.y, this))
						vdb.markRedraw();
				}
				loader.setMonitorActive(true);
			}
		} catch (Exception e) {
			loader.setMonitorActive(true);
		}
	}

	/**
	 * Hover handling: every element gets handleTap with both the mapped and the raw point, and the
	 * cursor of the last element that returns true is shown, or the default cursor when none does.
	 * The scaled transform is reset on every move, with or without best fit.
	 */
	public void mouseMoved(MouseEvent me) {
		try {
			if (loader.isVisuChanged())
				return;
			if (!inputBlocked) {
				loader.setMonitorActive(false);

				ColumnSpec.resetScaledTransform();
				Point p = new Point(me.getX(), me.getY());
				if (bestFit) {
					Rectangle rect = drawContext.getSizeBounds();
					Dimension dim = getAppletSize();
					Point pp = FrameElement.toScreen(
							new Point(me.getX(), me.getY()), true);
					transform.pushScale(rect.width, rect.height, 0, 0,
							dim.width, dim.height, true);
					p = transform.toLocal(pp, true);
				}
				boolean wasFound = false;
				for (int i = 0; i < drawContext.getElementCount(); i++) {
					ColumnSpec vdb = drawContext.getElement(i);
					if (vdb.handleTap(p.x, p.y, me.getX(), me.getY(), this)) {
						setCursorShape(vdb.getCursor());
						wasFound = true;
					}
				}
				if (!wasFound)
					setCursorShape(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				loader.setMonitorActive(true);
			}
		} catch (Exception e) {
			loader.setMonitorActive(true);
		}
	}

	/**
	 * selectElement chooses the new selection from the old index and the direction. The old and
	 * new elements are marked for redraw and a repaint is asked for; an empty visualisation is
	 * left alone.
	 */
	public void moveFocus(boolean bBackward)
	{
		int size = drawContext.getElementCount();

		if (size == 0)
			return;
		int oldIndex = drawContext.findSingleSelected();
		int newIndex = drawContext.selectElement(oldIndex, bBackward);
		if (oldIndex > -1)
			drawContext.getElementAt(oldIndex).markRedraw();

		if (newIndex > -1)
			drawContext.getElementAt(newIndex).markRedraw();

		repaintIfAllowed();
	}

	/**
	 * Used while a dialog panel or the text field is open: pressed and released keys go to the
	 * draw context's input handling with true and false, and other key event IDs are ignored.
	 */
	public void handleKeyAction(KeyEvent keyEvent) {
		if (keyDebug)
			getCore().logDebug(
					"Key Action " + "Key: " + keyEvent.getKeyCode() + " Mod: "
							+ keyEvent.getModifiers() + " ID: "
							+ keyEvent.getID());
		if ((activePanel != null) || (textEditor != null)) {

			if (keyEvent.getID() == KeyEvent.KEY_PRESSED) {
				if (keyDebug)
					getCore().logDebug(
							"Key pressed Action " + "Key: "
									+ keyEvent.getKeyCode() + " Mod: "
									+ keyEvent.getModifiers());

				drawContext.handleInputEvents(this, keyEvent.getKeyCode(),
						keyEvent.getModifiers(), true);

			} else
				if (keyEvent.getID() == KeyEvent.KEY_RELEASED) {

					if (keyDebug)
						getCore().logDebug(
								"Key released Action " + "Key: "
										+ keyEvent.getKeyCode() + " Mod: "
										+ keyEvent.getModifiers());

					drawContext.handleInputEvents(this, keyEvent.getKeyCode(),
							keyEvent.getModifiers(), false);

				}
		}

	}

	/**
	 * Finds the nearest visible, active element in the arrow's direction, starting from the
	 * selected element's scaled inset bounds, or from an empty rectangle at the origin when
	 * nothing is selected, and makes it the only selection. The old selection is always marked for
	 * redraw but is deselected only when a neighbour is found. The index is rebuilt for each key
	 * and cleared afterwards.
	 */
	private void handleArrowKey(int keyCode)
	{

		int found = drawContext.findSingleSelected();
		NeighbourIndex index = new NeighbourIndex();
		// The index and the start area are compared in visualisation coordinates; a best-fit
		// scale left from the last mouse event would put the start area on the screen instead.
		ColumnSpec.resetScaledTransform();

		Rectangle rStartArea = null;
		for (int i = 0; i < drawContext.getElementCount(); i++) {
			ColumnSpec element = drawContext.getElementAt(i);
			if (element.isVisibleAndActive()) {
				element.addToNeighbourIndex(index);
			}

		}
		if (found >= 0)
			rStartArea = drawContext.getElementAt(found).getScaledInsetBounds();
		else
			rStartArea = new Rectangle(0, 0, 0, 0);

		ColumnSpec vdbFound = null;
		ElementReference vr = null;
		switch (keyCode) {
		case KeyEvent.VK_LEFT:
			vr = index.getLeftNode(rStartArea);

			break;
		case KeyEvent.VK_RIGHT:
			vr = index.getRightNode(rStartArea);
			break;
		case KeyEvent.VK_UP:
			vr = index.getAboveNode(rStartArea);
			break;
		case KeyEvent.VK_DOWN:
			vr = index.getBelowNode(rStartArea);
			break;
		}

		if (vr != null)
		{
			vdbFound = vr.element;

		}
		if (found > -1)
			drawContext.getElementAt(found).markRedraw();

		if (vdbFound != null) {
			drawContext.deselectElements(false, true);
			vdbFound.setSelected(true, false, vr.next, false);
			vdbFound.markRedraw();

		}
		repaintIfAllowed();
		index.clear();

	}

	/**
	 * Order matters: the draw context sees the raw event first, arrows and Tab are handled before
	 * any element (even while input is blocked), then come the element input handlers, and only
	 * unhandled keys reach the selected element. Space sends the press event (false). On an
	 * element of interaction kind 4 with simplified input, any key not in the excluded list is
	 * passed on as its character, for example 'a' as "a".
	 */
	public void keyPressed(KeyEvent keyEvent) {
		try {
			if (keyDebug)
				getCore().logDebug(
						"Key pressed " + "Key: " + keyEvent.getKeyCode()
								+ " Mod: " + keyEvent.getModifiers());
			if (loader.isVisuChanged())

				return;
			loader.setMonitorActive(false);
			drawContext.handleKeyEvent(keyEvent, 0);

			if ((keyEvent.getKeyCode() == KeyEvent.VK_LEFT)
					|| (keyEvent.getKeyCode() == KeyEvent.VK_DOWN)
					|| (keyEvent.getKeyCode() == KeyEvent.VK_RIGHT)
					|| (keyEvent.getKeyCode() == KeyEvent.VK_UP)) {
				handleArrowKey(keyEvent.getKeyCode());
				return;
			}

			// Shift counts only when it is the sole modifier, so Shift+Ctrl+Tab moves forward.
			boolean withShift = keyEvent.getModifiers() == KeyEvent.SHIFT_MASK;

			if ((keyEvent.getKeyCode() == KeyEvent.VK_TAB) && !withShift) {
				moveFocus(keyEvent.getModifiers() == KeyEvent.SHIFT_MASK);
				return;
			}

			if ((keyEvent.getKeyCode() == KeyEvent.VK_TAB) && withShift) {
				moveFocus(true);
				return;
			}

			boolean handled = false;


			if (!inputBlocked) {

				handled = drawContext.handleInputEvents(this,
						keyEvent.getKeyCode(), keyEvent.getModifiers(), true);
			}

			if (!handled) {
				int selIndex = drawContext.findSingleSelected();
				if (selIndex >= 0) {
					if (keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
						drawContext.getElementAt(selIndex).sendEvent(false,
								null);
					} else {
						if (drawContext.getElementAt(selIndex).getInteractionKind() == 4) {
							// control, navigation and function keys are not passed on as text input
							if (keyEvent.getKeyCode() >= KeyEvent.VK_F13
									|| keyEvent.getKeyCode() == KeyEvent.VK_KP_LEFT
									|| keyEvent.getKeyCode() == KeyEvent.VK_KP_RIGHT
									|| keyEvent.getKeyCode() == KeyEvent.VK_KP_UP
									|| keyEvent.getKeyCode() == KeyEvent.VK_KP_DOWN
									|| keyEvent.getKeyCode() == KeyEvent.VK_HELP
									|| keyEvent.getKeyCode() == KeyEvent.VK_ACCEPT
									|| keyEvent.getKeyCode() == KeyEvent.VK_CANCEL
									|| keyEvent.getKeyCode() == KeyEvent.VK_CLEAR
									|| keyEvent.getKeyCode() == KeyEvent.VK_PAUSE
									|| keyEvent.getKeyCode() == KeyEvent.VK_PRINTSCREEN
									|| keyEvent.getKeyCode() == KeyEvent.VK_NUM_LOCK
									|| keyEvent.getKeyCode() == KeyEvent.VK_SCROLL_LOCK
									|| keyEvent.getKeyCode() == KeyEvent.VK_LEFT
									|| keyEvent.getKeyCode() == KeyEvent.VK_RIGHT
									|| keyEvent.getKeyCode() == KeyEvent.VK_UP
									|| keyEvent.getKeyCode() == KeyEvent.VK_DOWN
									|| keyEvent.getKeyCode() == KeyEvent.VK_SHIFT
									|| keyEvent.getKeyCode() == KeyEvent.VK_CONTROL
									|| keyEvent.getKeyCode() == KeyEvent.VK_ALT
									|| keyEvent.getKeyCode() == KeyEvent.VK_ALT_GRAPH
									|| keyEvent.getKeyCode() == KeyEvent.VK_INSERT
									|| keyEvent.getKeyCode() == KeyEvent.VK_DELETE
									|| keyEvent.getModifiers() == KeyEvent.CTRL_MASK
									|| (keyEvent.getKeyCode() >= KeyEvent.VK_F1 && keyEvent
											.getKeyCode() <= KeyEvent.VK_F12)
									|| keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE
									|| (keyEvent.getKeyCode() >= KeyEvent.VK_PAGE_UP && keyEvent
											.getKeyCode() <= KeyEvent.VK_HOME)
									|| (!drawContext.isSymplifiedUserInput())) {

							} else {
								drawContext
										.getElementAt(selIndex)
										.handleAction(this, 0, -1, -1,
												keyEvent.getKeyChar() + "");
							}
						}

					}
				}
			}
			loader.setMonitorActive(true);

		} catch (Exception e) {
			loader.setMonitorActive(true);
		}

	}

	/**
	 * Shift+Space flushes the console log and is still passed to the input handlers. An unhandled
	 * Space release sends the selected element's release event (true), pairing with the press
	 * event sent in keyPressed.
	 */
	public void keyReleased(KeyEvent keyEvent) {
		try {
			if (keyDebug)
				getCore().logDebug(
						"Key released " + "Key: " + keyEvent.getKeyCode()
								+ " Mod: " + keyEvent.getModifiers());
			if (loader.isVisuChanged())
				return;
			loader.setMonitorActive(false);
			drawContext.handleKeyEvent(keyEvent, 1);
			boolean handled = false;
			if (!inputBlocked) {
				if (keyEvent.getModifiers() == KeyEvent.SHIFT_MASK
						&& keyEvent.getKeyCode() == KeyEvent.VK_SPACE)
					loader.flushConsoleLog();

				handled = drawContext.handleInputEvents(this,
						keyEvent.getKeyCode(), keyEvent.getModifiers(), false);
			}

			if (!handled) {
				if (keyEvent.getKeyCode() == KeyEvent.VK_SPACE)
				{
					int selIndex = drawContext.findSingleSelected();
					if (selIndex >= 0)
						drawContext.getElementAt(selIndex).sendEvent(true, null);
				}
			}
			loader.setMonitorActive(true);

		} catch (Exception e) {
			loader.setMonitorActive(true);
		}
	}

	/**
	 * Typed keys go only to the draw context's raw key handling, as event kind 2.
	 */
	public void keyTyped(KeyEvent keyEvent) {
		try {
			drawContext.handleKeyEvent(keyEvent, 2);
		} catch (Exception e) {
			loader.setMonitorActive(true);
		}

	}

	public static RenvaZa getInstance() {
		return instance;
	}

	public VisuLoader getCore() {
		return loader;
	}

	public void setInputBlocked(boolean state) {
		this.inputBlocked = state;
	}

	/**
	 * Installs a new set of elements: the draw context gets this applet as parent, its bitmap
	 * becomes the background, and with simplified input and no selection the focus moves to an
	 * element at once.
	 */
	public void setBinding(DrawContext drawContext) {
		this.drawContext = drawContext;
		this.drawContext.setParent(this);
		this.backgroundImage = this.drawContext.getBitmap();

		if ((this.drawContext.isSymplifiedUserInput())
				&& (this.drawContext.findSingleSelected() < 0))
			moveFocus(false);
	}

	public DrawContext getBinding() {
		return drawContext;
	}

	public DataManager getDataManager() {
		return dataManager;
	}

	/**
	 * Draws the image at the origin at its own width and height.
	 */
	public void drawImageScaled(Graphics g, Image image) {
		if (image != null)
			g.drawImage(image, 0, 0, image.getWidth(this), image.getHeight(this), this);
		
		}

	/**
	 * When shown, the background is a splash image loaded through the loader, a different one in
	 * standalone mode; when hidden, it is the draw context's bitmap, which update then draws under
	 * the elements.
	 */
	public void setBackgroundVisible(boolean state) {
		backgroundVisible = state;

		if (backgroundVisible) {
			if (standalone) {
				backgroundImage = loader.loadImage("3s_small.bmp");

			} else {

				backgroundImage = loader.loadImage("Circles.gif");

			}
		} else {
			backgroundImage = drawContext.getBitmap();
		}
		repaintIfAllowed();
	}

	public static void setMainFrame(Frame main) {
		mainFrame = main;
	}

	/**
	 * Window and focus changes all force full redraws for the next frames, as requestRepaint does,
	 * but schedule no repaint themselves.
	 */
	public void windowActivated(WindowEvent e) {
		fullRepaint = true;
		repaintCountdown = repaintDelayFrames;

	}

	/**
	 * Closing the frame ends the VM; these listeners are registered only by main.
	 */
	public void windowClosed(WindowEvent e) {
		System.exit(0);
	}

	public void windowClosing(WindowEvent e) {
		System.exit(0);
	}

	/**
	 * Losing the window, like losing focus, writes the stored name and value pair when one is set.
	 */
	public void windowDeactivated(WindowEvent e) {
		fullRepaint = true;
		repaintCountdown = repaintDelayFrames;
		if (pendingPair != null && pendingPair.size() == 2)
		{
			writePendingPair();
		}

	}

	public void windowDeiconified(WindowEvent e) {
		fullRepaint = true;
		repaintCountdown = repaintDelayFrames;
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
		fullRepaint = true;
		repaintCountdown = repaintDelayFrames;
	}

	public void focusGained(FocusEvent arg0) {
		fullRepaint = true;
		repaintCountdown = repaintDelayFrames;

	}

	public void focusLost(FocusEvent arg0) {
		fullRepaint = true;
		repaintCountdown = repaintDelayFrames;
		if (pendingPair != null && pendingPair.size() == 2)
		{
			writePendingPair();
		}
	}

	/**
	 * Queues the stored pair for writing. The pair stays set, so each later loss of focus or
	 * window writes it again until clearPendingPair or setPendingPair replaces it.
	 */
	private void writePendingPair()
	{
		getCore().enqueueWrite((String) pendingPair.elementAt(0),
				(String) pendingPair.elementAt(1), false, true);
		pairHandled = false;
	}


	/**
	 * Removes every child component, including editors, dialog panels and HTML views, then
	 * restarts the draw context's elements.
	 */
	public void removeAllComponents()
	{
		requestRepaint();
		removeAll();
		drawContext.startElements();
	}

	/**
	 * Both methods do nothing while a dialog is open and NOUPDATEIFDIALOGISOPENED is set. This one
	 * also forces full redraws for the next frames (see fullRepaint); repaintIfAllowed only
	 * schedules an update, which then redraws the dirty areas.
	 */
	public void requestRepaint() {
		if (!RenvaZa.noUpdateIfDialogOpened || !dialogOpen) {
			fullRepaint = true;
			repaintCountdown = repaintDelayFrames;
			repaint();
		}
	}

	public void repaintIfAllowed() {
		if (!RenvaZa.noUpdateIfDialogOpened || !dialogOpen) {
			repaint();
		}
	}

	/**
	 * Stores the variable name and the inverted value ("1" gives "0", anything else gives "1").
	 * writePendingPair writes this pair when focus or the window is lost.
	 */
	public void setPendingPair(String name, String value) {
		pendingPair = new Vector();
		pendingPair.addElement(name);
		if (value.equals("1"))
			pendingPair.addElement("0");
		else
			pendingPair.addElement("1");
	}

	public void clearPendingPair() {
		pendingPair = new Vector();
	}

	/**
	 * validate makes the layout place the new component at its constraints.
	 */
	public void addComponent(Component comp, XYConstraints constraints)
	{
		add(comp, constraints);
		validate();
		repaintIfAllowed();
	}

	/**
	 * A non-scrollable request reuses an existing view by sending it the html. Otherwise a new
	 * non-interactive view is created with the html as text/html content and added at position.
	 */
	public void showHtmlPanel(String html, XYConstraints position,
			boolean scrollable) {
		if (viewHost != null && !scrollable) {
			viewHost.sendCommand(html);
		} else {
			viewHost = HtmlPanelFactory.create();
			viewHost.setParameter("text/html", html);
			viewHost.setInteractive(false);
			addComponent(viewHost.getComponent(), position);
		}
	}

	/**
	 * Does nothing while a view exists; otherwise shows the URL in a new non-interactive view.
	 */
	public void showUrlPanel(URL url, XYConstraints position)
			throws Exception {
		if (viewHost == null) {
			viewHost = HtmlPanelFactory.create();
			viewHost.setInteractive(false);
			viewHost.showDocument(url);
			addComponent(viewHost.getComponent(), position);
		}
	}

	/**
	 * Validates and repaints even when no view was shown.
	 */
	public void removeHtmlPanel() {
		if (viewHost != null) {
			remove(viewHost.getComponent());
			viewHost = null;
		}
		validate();
		repaintIfAllowed();
	}

	/**
	 * Opens an inline editor over area and blocks canvas input until closeEditors. String
	 * variables (type 8) get a multi-line text area unless hidden is set or text areas are
	 * disabled. In the text field their value is escaped first.
	 */
	public void showEditor(Rectangle area, String value, int size,
			boolean numeric, String varName, String min, String max,
			VisuVariable variable, boolean hidden, ValueScaling scaling) {

		TextComponent editor = null;

		if (variable.getType() == 8) {
			if (hidden || !useTextAreaForStringVariables) {
				textEditor = new TextFieldEditor(StringUtil.escapeText(value), size, numeric, this, varName, min, max, variable, hidden, scaling);
				editor = textEditor;
			} else {
				// The height in lines is 2 plus one per newline after the first character, at
				// least 4. For the value a\nb\nc the newlines at 1 and 3 give 4 lines; a newline
				// at index 0 ends the count. The caller's rectangle is enlarged in place.
				int iNumPara = 2;
				int nPos = 0;
				while ((nPos = value.indexOf('\n', nPos)) > 0) {
					iNumPara++;
					nPos++;
				}
				iNumPara = Math.max(4, iNumPara);
				textAreaEditor = new CommitTextArea(value, size, numeric, this, varName, min, max, variable, scaling);
				area.height *= iNumPara;
				editor = textAreaEditor;
			}
		} else {
			textEditor = new TextFieldEditor(value, size, numeric, this, varName, min, max, variable, hidden, scaling);
			editor = textEditor;
		}
		// The editor is placed over the area (already enlarged for a text area) and focused with
		// all its text selected, and its bounds are copied for the outside-press test.
		add(editor, new XYConstraints(area));
		editor.requestFocus();

		editor.setCaretPosition(value.length());
		editor.selectAll();
		editorBounds = new Rectangle(area);
		inputBlocked = true;
		validate();
	}

	public void closeEditors()
	{
		if (textEditor != null) {
			textEditor.setVisible(false);
			remove(textEditor);
			textEditor = null;
		}
		if (textAreaEditor != null) {
			textAreaEditor.setVisible(false);
			remove(textAreaEditor);
			textAreaEditor = null;
		}
		inputBlocked = false;

		// Only the editors are taken off the applet; an HTML view or a dialog stays.
		repaintIfAllowed();
		requestFocus();
		if (drawContext.isSymplifiedUserInput())
			moveFocus(false);
	}

	/**
	 * The dialog always gets exactly three lines: missing ones are empty, later ones are dropped,
	 * and empty lines collapse because the tokenizer skips them. A\nB becomes A, B and an empty
	 * line.
	 */
	public void showMessage(String prompt) {
		Vector meta = new Vector();
		meta.addElement(new String("Message"));

		Vector message = new Vector();
		StringTokenizer tokenizer = new StringTokenizer(prompt, "\n", false);
		while (message.size() != 3) {
			if (tokenizer.hasMoreTokens())
				message.addElement(tokenizer.nextToken());
			else
				message.addElement(new String(""));

		}

		meta.addElement(message);
		showDialog(7, meta);
	}

	/**
	 * Builds the dialog panel for the given type, centres it and puts it on top with input
	 * blocked. A panel already shown is taken off and re-added below the new one as savedPanel;
	 * when there are several, only the last is kept. Types 1 and 2 expect seven meta entries (four
	 * strings, the variable, a Boolean and the scaling); for string variables they get escaped
	 * text and no scaling. With another size no new panel is made and activePanel keeps its
	 * previous value. Exceptions are printed and the dialog is not shown.
	 */
	public void showDialog(int type, Vector meta)
	{
		try {

			Layout layout = new Layout();

			if (this.getComponentCount() > 0) {
				Component[] comps = getComponents();

				for (int i = 0; i < getComponentCount(); i++) {
					if (comps[i] instanceof VisuPanel) {

						savedPanel = (VisuPanel) comps[i];
						remove(savedPanel);

					}

				}
				validate();
			}

			// 1 keypad, 2 keyboard, 3 password, 4 password change, 5 and 6 file chooser, 7
			// message, 8 message with listener, 9 login configuration, 10 keyboard with action
			// listener, 11 login dialog.
			switch (type) {
			case 1:
				if (meta.size() == 7) {

					if (((VisuVariable) meta.elementAt(4)).getType() == 8) {
						activePanel = new KeypadPanel(layout, this, type,
								(String) meta.elementAt(0), (String) meta
										.elementAt(1), (String) meta.elementAt(2),
								StringUtil
										.escapeText((String) meta.elementAt(3)),
								(VisuVariable) meta.elementAt(4),
								((Boolean) meta.elementAt(5)).booleanValue(), null, numpadSizePercent, this.panelOption);
					} else {
						activePanel = new KeypadPanel(layout, this, type,
								(String) meta.elementAt(0), (String) meta
										.elementAt(1), (String) meta.elementAt(2),
								(String) meta.elementAt(3), (VisuVariable) meta
										.elementAt(4),
								((Boolean) meta.elementAt(5)).booleanValue(),
								(ValueScaling) meta.elementAt(6), numpadSizePercent, this.panelOption);
					}
				}
				break;

			case 2:

				if (meta.size() == 7) {
					if (((VisuVariable) meta.elementAt(4)).getType() == 8) {
						activePanel = new KeyboardPanel(layout, this, type,
								(String) meta.elementAt(0), (String) meta
										.elementAt(1), (String) meta.elementAt(2),
								StringUtil
										.escapeText((String) meta.elementAt(3)),
								(VisuVariable) meta.elementAt(4),
								((Boolean) meta.elementAt(5)).booleanValue(),
								null, this.keyboardPanelOption, keypadSizePercent, this.panelOption);
						
					} else {
						activePanel = new KeyboardPanel(layout, this, type,
								(String) meta.elementAt(0), (String) meta
										.elementAt(1), (String) meta.elementAt(2),
								(String) meta.elementAt(3), (VisuVariable) meta
										.elementAt(4),
								((Boolean) meta.elementAt(5)).booleanValue(),
								(ValueScaling) meta.elementAt(6), this.keyboardPanelOption, keypadSizePercent, this.panelOption);
					}
				}
				break;

			case 3:
				activePanel = new PasswordDialog(layout, this, type,
						(String) meta.elementAt(0), (Integer) meta
								.elementAt(1), (String[]) meta.elementAt(2));
				break;

			case 4:
				activePanel = new PasswordChangeDialog(layout, this, type,
						(String) meta.elementAt(0), (Integer) meta
								.elementAt(1), (String[]) meta.elementAt(2));
				break;

			case 5:
				activePanel = new FileChooserDialog(layout, this, type);
				break;

			case 6:
				activePanel = new FileChooserDialog(layout, this, type);
				break;

			case 7:
				activePanel = new MessageDialog(layout, this, type,
						(String) meta.elementAt(0), (Vector) meta.elementAt(1),
						null);
				break;

			case 8:
				activePanel = new MessageDialog(layout, this, type,
						(String) meta.elementAt(0),
						(Vector) meta.elementAt(1),
						((Listener) meta.elementAt(2)));
				break;

			case 9:
				activePanel = new LoginConfigPanel(layout, this, type, meta);
				break;

			case 10:
				// Type 10 reads the title, the text, a password flag and an action listener, in
				// that order; another size makes no panel.
				if (meta.size() == 4)
				{
					String title = (String)meta.elementAt(0);  
					String text = (String)meta.elementAt(1);
					boolean password = ((Boolean)meta.elementAt(2)).booleanValue();
					ActionListener  listener=  (ActionListener)meta.elementAt(3);
					KeyboardPanel keysPanel = new KeyboardPanel(layout, this, title, "", "", text, 
									 password, this.keyboardPanelOption, keypadSizePercent, this.panelOption);
					keysPanel.addListener(listener);
					activePanel = keysPanel;
				}
			  break;
			case 11:
				activePanel = new LoginDialog(layout, this, type, meta);
				break;

			}

			if (activePanel != null) {
				Dimension panelSize = activePanel.getPanelSize();

				// The panel is centred: an 800 by 600 applet and a 300 by 200 panel give x 250 and
				// y 200; a panel larger than the applet gets negative coordinates.
				Rectangle panelBounds = new Rectangle(
						(getSize().width - panelSize.width) / 2,
						(getSize().height - panelSize.height) / 2,
						panelSize.width, panelSize.height);

				activePanel.setArea(panelBounds);

				// Index 0 is the top of AWT's z-order, so the new panel covers the saved one at
				// index 1.
				add(activePanel, new XYConstraints(panelBounds), 0);
				if (savedPanel != null)
					add(savedPanel, new XYConstraints(savedPanel.getArea()), 1);
				activePanel.requestFocus();
				inputBlocked = true;
				dialogOpen = true;
				validate();

			}
			
			repaintIfAllowed();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void closeDialog(int type, boolean save, String path)
	{
		closeDialogInternal(type, save, path, false);
	}

	/**
	 * Hides the top panel, then handles a file dialog's result: with save set, types 5 and 6 get
	 * .wtc appended, type 6 writes the current page's values to that file and type 5 loads it as a
	 * receipt, ignoring load errors. With staySaved, or when there is at most one child, every
	 * panel is removed. Otherwise only the top panel goes and the covered one becomes active
	 * again, keeping input blocked and dialogOpen set.
	 */
	public void closeDialogInternal(int type, boolean save, String path,
			boolean staySaved)
	{
		try {

			activePanel.setVisible(false);

			if (save
					&& ((type == 5) || (type == 6)))

			{
				if (!path.endsWith(".wtc"))
					path += ".wtc";

				if ((type == 6) && (path.length() > 0))
					writeValues(path);
				else {
					try {
						loader.loadReceipt(path);
					} catch (LoadException e) {

					}
				}

			}

			Component[] comps = getComponents();

			boolean panelRestored = false;
			int removals = 0;
			if ((staySaved) || (getComponentCount() <= 1)) {
				for (int i = 0; i < comps.length; i++)
					if (comps[i] instanceof VisuPanel)
						remove(comps[i]);
				requestFocus();
			} else {
				// Only the first child that is the active panel is removed.
				for (int i = 0; i < getComponentCount(); i++) {
					if ((comps[i] instanceof VisuPanel)
							&& (comps[i] == activePanel) && (removals == 0)) {

						remove(comps[i]);

						activePanel = savedPanel;
						savedPanel = null;
						panelRestored = (activePanel != null);

						removals++;
					}
				}
			}
			// Input is unblocked only when no covered panel came back.
			if (!panelRestored) {
				inputBlocked = false;
				dialogOpen = false;
				activePanel = null;
			}

			validate();
			repaintIfAllowed();
		} catch (Exception e) {
			System.out.println(e);
		}

	}


	public void addPage(Receipt page) {
		// A receipt loaded again replaces the page of that name.
		for (int i = pages.size() - 1; i >= 0; i--)
			if (((Receipt) pages.elementAt(i)).getName().equals(page.getName()))
				pages.removeElementAt(i);
		pages.addElement(page);
		currentPageName = page.getName();

	}

	public void setCurrentPage(String pageName)
	{
		currentPageName = pageName;
	}

	/**
	 * 1 marks a nameless SAVEWATCH after DEFINERECEIPT (set by CommandList).
	 */
	public void setReceiptMode(int mode)
	{
		receiptMode = mode;
	}

	/**
	 * Sends "|4|path|" with request code 4, which deletes the watch list file on the PLC web
	 * server. ".wtc" is appended when missing, as in closeDialogInternal.
	 */
	public void deleteWatchlist(String path)
	{
		if (!path.endsWith(".wtc"))
			path += ".wtc";
		StringBuffer req = new StringBuffer();
		req.append("|4|" + path + "|");
		loader.enqueueSendRequest(null, req, 4);
	}

	/**
	 * Type 2 queues the current page's variables for writing; any other type reads them. Only
	 * the first page with the current name is used.
	 */
	public void runReceiptAction(int type)
	{
		int i = 0;
		while (i < pages.size()) {
			Receipt page = (Receipt) pages.elementAt(i);
			if (page.getName().equals(currentPageName)) {
				if (type == 2)
					loader.enqueueWriteValues(page.getVariables());
				else
					loader.enqueueReadValues(page.getVariables());

				break;
			}
			i++;
		}
	}

	/**
	 * Sends |g| followed by the variable list, as request code 103.
	 */
	public void sendGlobalRequest(String varList)
	{
		StringBuffer req = new StringBuffer();
		req.append("|g|" + varList + "|");
		loader.enqueueSendRequest(null, req, 103);
	}

	/**
	 * Builds |3|path| followed by name:=value; lines for the page named currentPageName, with
	 * string values (type 8) in single quotes and null values left empty, and queues it with
	 * request code 3. For path w.wtc, x=5 and a string s=ab, the request is |3|w.wtc| then x:=5;
	 * and s:='ab'; each on its own line.
	 */
	public void writeValues(String path)
	{
		StringBuffer req = new StringBuffer();
		req.append("|3|" + path + "|");
		Receipt page = null;
		for (int p = 0; p < pages.size(); p++) {
			page = (Receipt) pages.elementAt(p);
			if (page.getName().equals(currentPageName))
			{
				Vector vars = page.getVariables();
				for (int i = 0; i < vars.size(); i++)
				{
					VisuVariable var = (VisuVariable) vars.elementAt(i);
					Object value = var.getTypedValue();

					String valStr;
					if (value == null)
						valStr = "";
					else {
						if (var.getType() == 8)
							valStr = "'" + value.toString() + "'";
						else
							valStr = value.toString();
					}
					req.append(var.getName() + ":=" + valStr + ";\n");
				}
			}
		}

		loader.enqueueSendRequest(null, req, 3);

	}

	/**
	 * text holds receipt lines of the form name:=value;. Values are set on the
	 * variables of the current page, and all of them are queued for writing. A leading "." is
	 * stripped, and names are compared in lower case. Example: "x:=5;\ny:='a';" sets x to "5" and
	 * y to "'a'".
	 */
	public void readValues(String text)
	{
		Receipt page = null;

		for (int p = 0; p < pages.size(); p++) {
			page = (Receipt) pages.elementAt(p);
			if (page.getName().equals(currentPageName))
				break;
			page = null;
		}

		if (page == null)
			return;
		Vector vars = page.getVariables();

		int start = 0;
		int mid = 0;
		int end = -1;

		// Trace for x:=5;\ny:='a';: mid is 1 and the newline after it is at 5, so end is 5, the
		// value "5;" becomes 5 and start moves to 6 for the next pair.
		while ((mid = text.indexOf(":=", start)) >= 0) {
			String varName = text.substring(start, mid).trim();
			if (varName.startsWith("."))
				varName = varName.substring(1);
			VisuVariable var = null;

			for (int i = 0; i < vars.size(); i++) {
				var = (VisuVariable) vars.elementAt(i);
				// The lower-cased name is compared with each variable name as stored.
				if (varName.toLowerCase().equals(var.getName()))
					break;
				var = null;
			}

			if (var == null)
			{
				// An unknown name stops parsing and nothing is queued, while values already set
				// stay on their variables.
				return;
			}
			int temp = text.substring(mid + 2).indexOf("\n");

			if (temp < 0)
				end = text.length();
			else
				end = mid + temp + 2;

			String val = text.substring(mid + 2, end).trim();

			if (val.endsWith(";"))
				val = val.substring(0, val.length() - 1);

			var.setValue(val);
			start = end + 1;

		}
		loader.enqueueWriteValues(vars);

	}

	/**
	 * Sends |2| synchronously with request code 2, then reads the same buffer back and splits its
	 * text from index 2 on at '|' and newlines. A buffer still holding |2| leaves just "|" and
	 * gives an empty list.
	 */
	public Vector getMessageList()
	{
		Vector list = new Vector();
		StringBuffer req = new StringBuffer();
		req.append("|2|");

		loader.sendHttpRequest(null, req, 2);

		String msg = req.toString();

		if (msg.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(msg.substring(2,
					msg.length()), "|\n", false);
			while (tokenizer.hasMoreTokens())
				list.addElement(tokenizer.nextToken());
		}

		return list;
	}

	/**
	 * Prints at most 100 stack traces in total to System.out, each followed by the message when it
	 * is not empty.
	 */
	public static void logException(Exception e, String message)
	{
		if (exceptionCount < 100)
		{
			e.printStackTrace( System.out);
			if (message != null && message.length() > 0)
				System.out.println(message);
			exceptionCount++;
		}
	}

	public void setCursorShape(Cursor cursorShape)
	{
		setCursor(cursorShape);

	}

	/**
	 * Splits at commas and trims each name; the tokenizer skips empty pieces, so "A,,B" gives A
	 * and B, and an empty string gives an empty array.
	 */
	private void parseForcedLoad()
	{
		preloadVisus = new String[0];
		if (forcedLoad != null) {
			Vector temp = new Vector();
			StringTokenizer tokener = new StringTokenizer(forcedLoad, ",");
			while (tokener.hasMoreTokens())
				temp.addElement(tokener.nextToken().trim());

			preloadVisus = new String[temp.size()];
			temp.copyInto(preloadVisus);
		}

	}

	/**
	 * Reads standalone settings from webclient_conf.ini in the working directory. Blank lines,
	 * lines starting with # and [section] lines are skipped; any other line is split at the first
	 * '=' into a key, compared without case, and a value. Any exception, including a missing file
	 * or a line without '=', returns false after the lines read so far have taken effect, and main
	 * then falls back to its arguments.
	 */
	public boolean readConfigFile(RenvaZa vis, Frame frame)
	{

		try {
			BufferedReader reader = null;
			String iniFileName = null;
			String userDirectory = System.getProperty("user.dir");
			String sep = File.separator;

			iniFileName = userDirectory + sep + "webclient_conf.ini";

			reader = new BufferedReader(new FileReader(iniFileName));
			String text = null;
			while ((text = reader.readLine()) != null) {

				if (!text.equals("") && (!text.startsWith("#"))
						&& (!(text.startsWith("[") && text.endsWith("]")))) {
					int eqIndex = text.indexOf("=");
					String variableName = text.substring(0, eqIndex).trim()
							.toLowerCase();
					String variableValue = text.substring(eqIndex + 1).trim();

					// URL is stored on the given instance; every other key sets a static field.
					if (variableName.equalsIgnoreCase("URL"))
						vis.appletSource = variableValue;

					else
						if (variableName.equalsIgnoreCase("SIZE")) {

							StringTokenizer sizeTokens = new StringTokenizer(
									variableValue, ",");

							// SIZE takes w,h or x,y,w,h; any other number of values is ignored.
							if (sizeTokens.countTokens() == 2)
								frame.setSize(new Integer(sizeTokens
										.nextToken()).intValue(), new Integer(
										sizeTokens.nextToken()).intValue());
							else
								if (sizeTokens.countTokens() == 4) {
									int locx = new Integer(sizeTokens
											.nextToken()).intValue();
									int locy = new Integer(sizeTokens
											.nextToken()).intValue();
									int size_x = new Integer(sizeTokens
											.nextToken()).intValue();
									int size_y = new Integer(sizeTokens
											.nextToken()).intValue();
									frame.setLocation(locx, locy);
									frame.setSize(size_x, size_y);
								}

						}

						else
							if (variableName.equalsIgnoreCase("STARTVISU"))
								startVisu = variableValue;

							else
								if (variableName.equalsIgnoreCase("UPDATETIME"))
									updateTime = variableValue;

								else
									if (variableName
											.equalsIgnoreCase("USECURRENTVISU"))
										useCurrentVisu = variableValue;

									else
										if (variableName
												.equalsIgnoreCase("USEFIXSOCKETCONNECTION"))
											useFixSocketConnection = variableValue;

										else
											if (variableName
													.equalsIgnoreCase("AUTORELOAD"))
												autoReload = variableValue;

											else
												if (variableName
														.equalsIgnoreCase("FORCEDLOAD"))
													forcedLoad = variableValue;

												else
													if (variableName
															.equalsIgnoreCase("MONITORINGPORT"))

														monitoringPort = variableValue;

													else
														if (variableName
																.equalsIgnoreCase("SELECTION"))

															selection = variableValue;

														else
															if (variableName
																	.equalsIgnoreCase("USEURLCONNECTION"))
																useUrlConnection = variableValue;

															else
																if (variableName
																		.equalsIgnoreCase("USEHTTPSPROTOCOL"))
																	useHttpsProtocol = variableValue;

																else
																	if (variableName
																			.equalsIgnoreCase("ERROR_SENSITIVITY"))
																		errorSensitivity = new Integer(
																				variableValue)
																				.intValue();

																	else
																		if (variableName
																				.equalsIgnoreCase("KEYPADINDIALOGS"))
																			keypadInDialogs = variableValue
																					.equalsIgnoreCase("true");

																		else
																			if (variableName
																					.equalsIgnoreCase("KEYBOARDUSAGEFROMDIALOGS"))
																				keyboardUsageFromDialogs = variableValue
																						.equalsIgnoreCase("true");

																			else
																				if (variableName
																						.equalsIgnoreCase("WRITEACCESSLOCK"))
																					writeAccessLock = variableValue
																							.equalsIgnoreCase("true");

																				else
																					if (variableName
																							.equalsIgnoreCase("WRITEACCESSLOCKTIMEOUT"))
																						writeAccessLockTimeout = new Integer(
																								variableValue)
																								.intValue();
																					else
																						if (variableName
																								.equalsIgnoreCase("DEFAULTENCODING"))
																							defaultEncoding = variableValue
																									.equalsIgnoreCase("true");
																						else
																							if (variableName
																									.equalsIgnoreCase("ENCODINGSTRING"))
																								encodingString = variableValue;
																							else
																								if (variableName
																										.equalsIgnoreCase("PLCSTATEINTERVAL"))
																									plcStateInterval = new Integer(
																											variableValue)
																											.intValue();
																								else
																									if (variableName
																											.equalsIgnoreCase("ALARMUPDATEBLOCKSIZE"))
																										alarmUpdateBlockSize = new Integer(
																												variableValue)
																												.intValue();
																									else
																										if (variableName
																												.equalsIgnoreCase("SUPPORTTOOLTIPSINALARMTABLE"))
																											supportTooltipsInAlarmTable = variableValue
																													.equalsIgnoreCase("true");
																										else
																											if (variableName
																													.equalsIgnoreCase("TOOLTIPFONT"))
																												tooltipFont = variableValue;
																											else
																												if (variableName
																														.equalsIgnoreCase("FILEOPENSAVEDIALOGFONT"))
																													fileOpenSaveDialogFont = variableValue;
																												else
																													if (variableName
																															.equalsIgnoreCase("ALARMTABLEFONT"))
																														alarmTableFont = variableValue;
																													else
																														if (variableName
																																.equalsIgnoreCase("USECURRENTLANGUAGE"))
																															useCurrentLanguage = variableValue
																																	.equalsIgnoreCase("true");
																														else
																															if (variableName
																																	.equalsIgnoreCase("IGNOREERRORHANDLING")) {
																																// Same mapping as in loadParameters, but here a
																																// non-numeric value throws and ends reading with
																																// false.
																																if (variableValue
																																		.toLowerCase()
																																		.equals("all"))
																																	ignoreErrorHandling = 0;
																																else
																																	if (variableValue
																																			.toLowerCase()
																																			.equals("urlconnection"))
																																		ignoreErrorHandling = 4;
																																	else
																																		ignoreErrorHandling = Integer
																																				.parseInt(variableValue);
																															}
																															else
																																if (variableName
																																		.equalsIgnoreCase("NOUPDATEIFDIALOGISOPENED"))
																																	noUpdateIfDialogOpened = variableValue
																																			.equalsIgnoreCase("true");
																																else
																																	if (variableName
																																			.equalsIgnoreCase("KEYPADSIZEINPERCENT"))
																																		keypadSizePercent = Integer
																																				.parseInt(variableValue);
																																	else
																																		if (variableName
																																				.equalsIgnoreCase("NUMPADSIZEINPERCENT"))
																																			numpadSizePercent = Integer
																																					.parseInt(variableValue);
																																		else
																																			if (variableName
																																					.equalsIgnoreCase("USETEXTAREAFORSTRINGVARIABLES"))
																																				useTextAreaForStringVariables = variableValue
																																						.equalsIgnoreCase("true");
																																			else
																																				if (variableName
																																						.equalsIgnoreCase("USEANTIALIASING"))
																																					useAntialiasing = variableValue
																																							.equalsIgnoreCase("true");
																																				else
																																					if (variableName
																																							.equalsIgnoreCase("USEANTIALIASINGONLYFORDRAWROUNDRECT"))
																																						useAntialiasingOnlyForDrawRoundRect = variableValue
																																								.equalsIgnoreCase("true");
																																					else
																																						if (variableName
																																								.equalsIgnoreCase("REDUNDANTSYSTEMSSYSTEMA"))
																																							redundantSystemA = variableValue;
																																						else
																																							if (variableName
																																									.equalsIgnoreCase("REDUNDANTSYSTEMSSYSTEMB"))
																																								redundantSystemB = variableValue;
																																							else
																																								if (variableName
																																										.equalsIgnoreCase("REDUNDANTSYSTEMSVARIABLENAMES"))
																																									redundantVariableNames = variableValue;
																																								else
																																									if (variableName
																																											.equalsIgnoreCase("BESTFITSCALEISOTROPIC"))
																																										bestFitScaleIsotropic = variableValue
																																												.equalsIgnoreCase("true");
																																									else
																																										if (variableName
																																												.equalsIgnoreCase("STARTUPLANGUAGE"))
																																											startupLanguage = variableValue;
																																										else
																																											if (variableName
																																													.equalsIgnoreCase("OLDSPACEMASK"))
																																												oldSpaceMask = variableValue
																																														.equalsIgnoreCase("true");
																																											else
																																												if (variableName
																																														.equalsIgnoreCase("CORRECTREFERENCEPAINTING"))
																																													correctReferencePainting = variableValue
																																															.equalsIgnoreCase("true");

				}

			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Standalone start: it marks the mode before init, shows the applet in a screen-sized frame,
	 * and takes settings from the config file or, when that fails, from the arguments. init and
	 * start run before the frame becomes visible.
	 */
	public static void main(String[] args)
	{
		RenvaZa vis = new RenvaZa();
		standalone = true;
		Frame frame = new Frame();
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int sizeX = dim.width;
		int sizeY = dim.height;
		int locationX = 0;
		int locationY = 0;
		frame.setSize(dim);
		frame.setLocation(locationX, locationY);
		frame.setBackground(Color.white);
		setMainFrame(frame);
		frame.setTitle("WebVisualization www.vendor.example");
		frame.add(vis, BorderLayout.CENTER);
		mainFrame = frame;

		frame.addKeyListener(vis);
		frame.addWindowListener(vis);
		boolean configLoaded = vis.readConfigFile(vis, frame);

		// The arguments are positional: URL, start visualisation, size (w,h or x,y,w,h), update
		// time, use current visualisation, auto reload, fixed socket connection, keyboard from
		// dialogs, keypad in dialogs, PLC state interval, write access lock, error sensitivity,
		// alarm block size, alarm tooltips and reference painting. They are used only when the
		// config file could not be read.
		if (!configLoaded && (args != null) && (args.length >= 1)) {

			if (args.length >= 1)

				vis.appletSource = args[0];
			if (args.length >= 2)

				startVisu = args[1];

			if (args.length >= 3) {
				StringTokenizer sizeTokens = new StringTokenizer(args[2], ",");

				if (sizeTokens.countTokens() == 2)
					frame.setSize(
							new Integer(sizeTokens.nextToken()).intValue(),
							new Integer(sizeTokens.nextToken()).intValue());
				else
					if (sizeTokens.countTokens() == 4) {

						int locx = new Integer(sizeTokens.nextToken())
								.intValue();
						int locy = new Integer(sizeTokens.nextToken())
								.intValue();
						int size_x = new Integer(sizeTokens.nextToken())
								.intValue();
						int size_y = new Integer(sizeTokens.nextToken())
								.intValue();
						frame.setLocation(locx, locy);
						frame.setSize(size_x, size_y);
					}
			}

			if (args.length >= 4)
				updateTime = args[3];
			if (args.length >= 5)
				useCurrentVisu = args[4];
			if (args.length >= 6)

				autoReload = args[5];

			if (args.length >= 7)

				useFixSocketConnection = args[6];

			if (args.length >= 8)

				keyboardUsageFromDialogs = args[7].equalsIgnoreCase("true");

			if (args.length >= 9)
				keypadInDialogs = args[8].equalsIgnoreCase("true");

			// Bad numbers in the three numeric arguments are ignored and the defaults stay.
			if (args.length >= 10) {
				try {
					plcStateInterval = Integer.parseInt(args[9]);
				} catch (Exception e) {
				}

			}

			if (args.length >= 11)

				writeAccessLock = args[10].equalsIgnoreCase("true");

			if (args.length >= 12) {
				try {
					errorSensitivity = Integer.parseInt(args[11]);
				} catch (Exception e) {
				}
			}

			if (args.length >= 13) {
				try {
					alarmUpdateBlockSize = Integer.parseInt(args[12]);
				} catch (Exception e) {
				}

			}

			if (args.length >= 14) {
				supportTooltipsInAlarmTable = args[13].equalsIgnoreCase("true");
			}

			if (args.length >= 15) {
				correctReferencePainting = args[14].equalsIgnoreCase("true");
			}

		} else
			if (!configLoaded) {
				// Without a config file or arguments, a fixed local default URL and an update time
				// of 200 are used.
				vis.appletSource = "http://localhost:8080/";
				updateTime = "200";
			}
		// init reads the standalone settings set above, so all of them must be in place before
		// this call.
		vis.init();
		vis.start();

		frame.setResizable(true);
		frame.setVisible(true);
	}
}
