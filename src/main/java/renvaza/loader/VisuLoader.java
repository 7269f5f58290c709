package renvaza.loader;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.xml.sax.AttributeList;

import uk.co.wilson.xml.MinML;

import renvaza.BindingHolder;
import renvaza.DrawContext;
import renvaza.RenvaZa;
import renvaza.VisuVariable;
import renvaza.chart.ColumnSpec;
import renvaza.lang.ErrorParser;
import renvaza.lang.LanguageParser;
import renvaza.lang.LanguageSectionParser;
import renvaza.lang.TextItemParser;
import renvaza.lang.VariableValueXmlHandler;
import renvaza.lang.VisuXmlHandler;
import renvaza.util.CallbackThread;
import renvaza.util.ConsoleWindow;
import renvaza.util.Receipt;
import renvaza.util.VariableLogger;

/**
 * The loader: fetches visualisations, language files, images and configuration files from the
 * PLC's web server, polls and writes the PLC variables, and keeps the language and user state.
 *
 * Files are fetched by GET relative to the base URL. Commands go as the POSTed body of one request
 * to REQUEST_PATH, in the pipe form "|cmd|field|...|"; the reply body is appended to the caller's
 * buffer. Variables are polled with "|p|name|name|...|", answered by
 * "<response><var name=".." value=".."/>...</response>", and written with
 * "|w|name|value|name|value|...|". Write access is asked for with "|r|kind|client|timeout|"
 * (kind 0 request, 1 release, 2 global release), answered "1|" when held, "0|" otherwise.
 */
public class VisuLoader implements LoaderListener {

	/** The one path that takes every command request. */
	public static final String REQUEST_PATH = "plc-request";
	public static final String VISU_EXTENSION = ".xml";
	public static final String ERROR_FILE = "errors.xml";
	public static final String INI_FILE = "visu.ini";
	public static final String LOGIN_FILE = "webserver_login.xml";
	public static final String LOGIN_FALLBACK_FILE = "weblogin.xml";
	public static final String DEFAULT_ENCODING = "ISO-8859-1";

	// ini file keys
	public static final String INI_BESTFIT = "BESTFIT";
	public static final String INI_COMPRESSEDFILES = "COMPRESSEDFILES";
	public static final String INI_COMPACTKEYBOARD = "COMPACTKEYBOARD";
	public static final String INI_AUTOHIDEPANELS = "AUTOHIDEPANELS";
	public static final String INI_DIALOGSPACING = "DIALOGSPACING";
	public static final String INI_CORRECTREFERENCEPAINTING = "CORRECTREFERENCEPAINTING";
	public static final String INI_CUSTOMFORMATS = "USECUSTOMFORMATS";
	public static final String INI_DATEFORMAT = "DATEFORMAT";
	public static final String INI_TIMEFORMAT = "TIMEFORMAT";
	public static final String INI_DATETIMEFORMAT = "DATETIMEFORMAT";

	// request codes passed to sendHttpRequest by the loader itself
	public static final int CODE_POLL = 100;
	public static final int CODE_WRITE = 101;
	public static final int CODE_WRITE_ACCESS = 102;
	public static final int CODE_LOGIN = 5;

	private static final String[] LOGIN_FIELDS = { "username", "password", "startvisu", "userid", "userlevel" };
	private static final String[] USER_VARIABLES = { "currentusername", "currentuserid", "currentuserlevel", "currentpassword" };
	private static final String CURRENT_VISU = "currentvisu";
	/**
	 * Marks an image name that could not be fetched, since a Hashtable cannot hold null. Such
	 * names are not fetched again.
	 */
	private static final Object MISSING = new Object();

	public static Hashtable errorCodes = new Hashtable();
	public static boolean loginFallbackUsed = false;

	/**
	 * These are static, so every loader and the static helpers share one current language and one
	 * current visualisation.
	 */
	private static String currentLanguage = "";
	private static DrawContext currentVisu = null;

	private RenvaZa applet;
	private URL baseUrl;
	/**
	 * Identifies this client in write access requests; it is taken once, at construction.
	 */
	private long clientId = System.currentTimeMillis();

	/** Every known variable by lower-case name, the system variables included. */
	private Hashtable variables = new Hashtable();
	private Hashtable systemVariables = new Hashtable();
	/** The variables of the visualisations loaded for the current one (references included). */
	private Hashtable visuVariables = new Hashtable();
	private Hashtable tableVariables = new Hashtable();
	private Vector unboundCells = new Vector();
	private LocalVariables localVariables = new LocalVariables();
	private Hashtable languages = new Hashtable();
	private Hashtable images = new Hashtable();

	private String currentVisuName = "";
	private String requestedVisu = null;
	private boolean visuUpdated = false;
	private boolean visuChanged = false;
	private boolean languageChosen = false;
	private boolean userLanguage = false;
	private boolean startupLanguageSet = false;
	private boolean complexMonitoring = false;
	private boolean noUserLevel = false;
	private boolean loginPending = false;
	private long writeAccessUntil = 0;

	private Thread monitor = null;
	private Object monitorLock = new Object();
	private int monitorTimeout = 200;
	private boolean monitorActive = true;
	private boolean updatesEnabled = true;
	private long lastStatusTime = 0;
	private StatusReader statusReader = new StatusReader();
	private VariableLogger variableLogger = null;

	private Vector queue = new Vector();
	private Thread worker = null;

	private boolean visuSwitchEnabled;
	private boolean fixConnection;
	private boolean useUrlConnection;
	private boolean showLostConnection = false;
	private boolean connectionLost = false;

	private ConsoleWindow console = null;
	private StringBuffer pendingLog = new StringBuffer();
	private boolean paintTiming = false;
	private boolean timingEnabled = false;
	private boolean debugEnabled = false;
	private boolean writeDebug = false;
	private boolean verboseEnabled = false;
	private boolean httpDebug = false;

	public VisuLoader(RenvaZa applet, URL docBase) {
		this.applet = applet;
		this.baseUrl = docBase;
		// USEHTTPSPROTOCOL switches a plain http base to https.
		if ("true".equalsIgnoreCase(RenvaZa.useHttpsProtocol) && docBase != null && docBase.getProtocol().equals("http")) {
			// A malformed https URL leaves the base on http.
			try {
				this.baseUrl = new URL("https", docBase.getHost(), docBase.getPort(), docBase.getFile());
			} catch (IOException e) {
			}
		}
		try {
			// A missing or non-numeric update time keeps 200 ms. Unlike setMonitorTimeout, a
			// parsed value is not raised to 10.
			monitorTimeout = Integer.parseInt(RenvaZa.updateTime.trim());
		} catch (Exception e) {
		}
		visuSwitchEnabled = "true".equalsIgnoreCase(RenvaZa.useCurrentVisu);
		fixConnection = "true".equalsIgnoreCase(RenvaZa.useFixSocketConnection);
		// Unlike the other flags, this one is on unless it is set to "false", including when it is
		// unset.
		useUrlConnection = !"false".equalsIgnoreCase(RenvaZa.useUrlConnection);
		localVariables.setListener(this);
	}

	// lifecycle

	/**
	 * Forgets all variables and watches, creates the system variables and shows the splash until
	 * a visualisation is drawn.
	 */
	public void resetMonitoring() {
		// The variable tables are guarded by this object's lock throughout the loader.
		synchronized (this) {
			variables.clear();
			systemVariables.clear();
			visuVariables.clear();
			tableVariables.clear();
			localVariables.clear();
			addSystemVariable("currentusername", 8, "");
			addSystemVariable("currentuserid", 8, "");
			addSystemVariable("currentuserlevel", 1, "0");
			addSystemVariable("currentpassword", 8, "");
			// Eight password slots, currentpasswords[0] to [7], one for each user level 0 to 7 as
			// clamped by getUserLevel.
			for (int i = 0; i < 8; i++)
				addSystemVariable("currentpasswords[" + i + "]", 8, "");
			addSystemVariable(CURRENT_VISU, 8, "");
			// The trigger variables of REDUNDANTSYSTEMSVARIABLENAMES ("a:name|b:name") are polled
			// for the VariableLogger.
			if (applet.getRedundantSystemA().length() > 0 && applet.getRedundantVariableNames().length() > 0) {
				variableLogger = new VariableLogger(applet);
				StringTokenizer parts = new StringTokenizer(applet.getRedundantVariableNames(), "|");
				while (parts.hasMoreTokens()) {
					String part = parts.nextToken();
					// Only the name after the first ':' is polled, normalised. Example: "a:.Run"
					// gives "run". A part without ':' is taken whole.
					addSystemVariable(normalise(part.substring(part.indexOf(':') + 1)), 0, "0");
				}
			}
		}
		applet.setBackgroundVisible(true);
	}

	public RenvaZa getApplet() {
		return applet;
	}

	public URL getBaseUrl() {
		return baseUrl;
	}

	/**
	 * A newly watched variable is polled at once.
	 */
	public void onCacheChanged() {
		synchronized (monitorLock) {
			monitorLock.notifyAll();
		}
	}

	// loading

	/**
	 * The file of a visualisation: its name in lower case with VISU_EXTENSION.
	 */
	public static String getVisuFileName(String name) {
		// Example: " Main " and "main.XML" both give "main.xml".
		String file = name.trim().toLowerCase();
		return file.endsWith(VISU_EXTENSION) ? file : file + VISU_EXTENSION;
	}

	/**
	 * Loads a visualisation and hands its DrawContext to parent. For the applet itself the old
	 * page is reset, its variables replace the polled ones and its elements are started. With
	 * buffered set, basePath names another host that this and all later requests go to.
	 */
	public boolean loadVisu(String path, Hashtable referenceTable, Hashtable parameterMap,
			BindingHolder parent, boolean buffered, String basePath, boolean lastAttempt) {
		if (path == null || path.trim().length() == 0)
			return false;
		// Only a load into the applet itself replaces the current page; dialogs and other holders
		// just receive a context.
		boolean top = parent instanceof RenvaZa;
		long start = System.currentTimeMillis();
		try {
			if (buffered && basePath != null && basePath.length() > 0)
				baseUrl = new URL(basePath.indexOf("://") > 0 ? basePath : baseUrl.getProtocol() + "://" + basePath + "/");
			String text = loadTextFile(getVisuFileName(path));
			if (text == null) {
				if (lastAttempt)
					logDebug("Visualisation " + path + " not found\n");
				return false;
			}
			// The old page's variables stop being polled from here on, before parsing starts.
			if (top) {
				visuUpdated = false;
				applet.setLoading(true, start);
				synchronized (this) {
					visuVariables.clear();
					tableVariables.clear();
				}
				complexMonitoring = false;
				applyStartupLanguage();
			}
			VisuXmlHandler handler = new VisuXmlHandler(parent);
			handler.parse(new StringReader(text));
			DrawContext context = parent.getBinding();
			context.setPathName(path);
			Hashtable found = context.getVariables();
			if (found == null) {
				found = new Hashtable();
				context.setVariables(found);
			}
			// A dialog's parameters name variables that the zoom expression declared.
			if (parameterMap != null) {
				Enumeration params = parameterMap.keys();
				while (params.hasMoreElements()) {
					Object key = params.nextElement();
					// A parameter only fills in names the visualisation does not declare itself,
					// and only when it is a VisuVariable.
					if (found.get(key) == null && parameterMap.get(key) instanceof VisuVariable)
						found.put(key, parameterMap.get(key));
				}
			}
			synchronized (this) {
				Enumeration keys = found.keys();
				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					// A name that is already known keeps its existing instance. That shared
					// instance, not the one just parsed, is what gets polled.
					if (variables.get(key) == null)
						variables.put(key, found.get(key));
					visuVariables.put(key, variables.get(key));
				}
			}
			context.setInitialTable(found);
			if (top) {
				if (currentVisu != null && currentVisu != context)
					currentVisu.startElements();
				synchronized (this) {
					// Cleared again after parsing, so only table cells registered from here on are
					// polled.
					tableVariables.clear();
				}
				context.startElements();
				context.initElements(parameterMap, referenceTable, null);
				context.resetElements();
				currentVisu = context;
				currentVisuName = path.trim();
				requestedVisu = null;
				// The project timestamp is requested synchronously, before the page is shown.
				readTimeStamp();
				// The PLC is told of the switch. Notify sets the local value at once, so the
				// switch check in pollVariables sees the new name.
				if (visuSwitchEnabled)
					enqueueWrite(CURRENT_VISU, currentVisuName, false, true);
				applet.setBackgroundVisible(false);
				visuChanged = true;
				// Wakes the monitor so the new page is polled without waiting out the cycle.
				onCacheChanged();
			}
			if (timingEnabled)
				logToConsole("load " + path + ": " + (System.currentTimeMillis() - start) + " ms");
			return true;
		} catch (Exception e) {
			logDebug("Visualisation " + path + " could not be loaded: " + e + "\n");
			return false;
		} finally {
			// Runs on every exit, early returns included. visuUpdated tells whether any page is
			// current, not whether this load worked.
			if (top) {
				applet.setLoading(false, 0);
				visuUpdated = (currentVisu != null);
			}
		}
	}

	/**
	 * Loads a visualisation later, in the loader's own thread (preload, dialogs, visu switches).
	 */
	public void enqueueLoad(final RenvaZa caller, final String path, final Hashtable referenceTable, final Hashtable parameterMap,
			final BindingHolder parent, final boolean buffered, final String basePath) {
		enqueue(new Runnable() {
			public void run() {
				// With lastAttempt false, a missing file is not logged.
				caller.loadVisu(path, referenceTable, parameterMap, parent, buffered, basePath, false);
			}
		});
	}

	/**
	 * Reads ERROR_FILE into errorCodes. An absent file leaves no entries; false only on a
	 * communication or parse error.
	 */
	public boolean loadErrorFile() {
		try {
			String text = loadTextFile(ERROR_FILE);
			if (text == null) {
				// An absent file also drops any codes read earlier.
				errorCodes.clear();
				return true;
			}
			new ErrorParser(errorCodes).parse(new StringReader(text));
			return true;
		} catch (Exception e) {
			logDebug("Error file: " + e + "\n");
			return false;
		}
	}

	/**
	 * Reads INI_FILE, lines of key=value ('#' and ';' start comments, [sections] are ignored). An
	 * absent file is not an error.
	 */
	public boolean loadIniFile(boolean lastAttempt) {
		String text;
		try {
			text = loadTextFile(INI_FILE);
		} catch (IOException e) {
			if (lastAttempt)
				logDebug("Ini file: " + e + "\n");
			return false;
		}
		if (text == null)
			return true;
		// Empty lines vanish, since the tokenizer skips consecutive delimiters.
		StringTokenizer lines = new StringTokenizer(text, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken().trim();
			int eq = line.indexOf('=');
			// The check eq <= 0 skips lines without '=' and lines that start with it, such as
			// "=x".
			if (eq <= 0 || line.startsWith("#") || line.startsWith(";") || line.startsWith("["))
				continue;
			// Keys are case-insensitive and values keep their case. Only "true", in any case, sets
			// a flag.
			String key = line.substring(0, eq).trim().toUpperCase();
			String value = line.substring(eq + 1).trim();
			boolean flag = value.equalsIgnoreCase("true");
			if (key.equals(INI_BESTFIT))
				applet.setBestFit(flag);
			else if (key.equals(INI_COMPRESSEDFILES))
				applet.setCompressedFiles(flag);
			else if (key.equals(INI_COMPACTKEYBOARD))
				applet.setKeyboardPanelOption(flag);
			else if (key.equals(INI_AUTOHIDEPANELS))
				applet.setPanelOption(flag);
			else if (key.equals(INI_DIALOGSPACING)) {
				try {
					// An invalid number keeps the current spacing.
					applet.setDialogSpacing(Integer.parseInt(value));
				} catch (NumberFormatException e) {
				}
			} else if (key.equals(INI_CORRECTREFERENCEPAINTING))
				applet.setCorrectReferencePainting(flag);
			else if (key.equals(INI_CUSTOMFORMATS))
				RenvaZa.setUseCustomFormats(flag);
			else if (key.equals(INI_DATEFORMAT))
				RenvaZa.setDateFormat(value);
			else if (key.equals(INI_TIMEFORMAT))
				RenvaZa.setTimeFormat(value);
			else if (key.equals(INI_DATETIMEFORMAT))
				RenvaZa.setDateTimeFormat(value);
		}
		return true;
	}

	/**
	 * Reads ALARM_FILE into the DataManager: the alarm classes (StateDisplays with their colours,
	 * images and actions), the alarm groups with their AlarmItems, the alarm texts and the history
	 * store. The variables it declares are polled all the time and read once here. An absent file
	 * is not an error.
	 */
	public boolean loadAlarmConfig(boolean lastAttempt) {
		String text;
		try {
			text = loadTextFile(ALARM_FILE);
		} catch (IOException e) {
			if (lastAttempt)
				logDebug("Alarm configuration: " + e + "\n");
			return false;
		}
		if (text == null)
			return true;
		renvaza.alarm.DataManager manager = applet.getDataManager();
		AlarmConfigParser parser = new AlarmConfigParser(manager);
		try {
			parser.parse(new StringReader(text));
		} catch (Exception e) {
			logDebug("Alarm configuration: " + e + "\n");
			return false;
		}
		// Only a complete configuration is taken, so a retry adds nothing twice.
		for (int i = 0; i < parser.displays.getDisplayCount(); i++)
			manager.addDisplay(parser.displays.getDisplay(i));
		for (int i = 0; i < parser.groups.size(); i++) {
			renvaza.alarm.AlarmGroup group = (renvaza.alarm.AlarmGroup) parser.groups.elementAt(i);
			group.setAlarmSource(parser.store);
			manager.addGroup(group);
		}
		manager.setAlarmSource(parser.store);
		// The manager reads alarm values from the shared variable table.
		manager.setValues(variables);
		Enumeration names = parser.watched.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			addWatchedVariable(name, (VisuVariable) parser.watched.get(name));
		}
		// Read once now, in this thread, so the alarms have values before the first poll.
		readVariables(parser.watched);
		return true;
	}

	private static final String ALARM_FILE = "alarms.xml";

	private static final String[] ALARM_SLOTS = { "value", "limit", "target", "deadband", "inhibit",
			"ack-variable", "plc-state", "time-seconds", "time-millis", "reset-variable" };
	private static final String[] ALARM_STATES = { "into", "ack", "outof", "reset" };

	/**
	 * The alarm configuration:
	 * <pre>
	 * &lt;alarm-config use-limit-id="false" use-templates="true" date-format="dd.MM.yyyy" time-format="HH:mm:ss"&gt;
	 *   &lt;history/&gt; (in memory) or &lt;history file="alarms"/&gt; (the PLC's history, request 6)
	 *   &lt;variable name=".level" type="6"/&gt;
	 *   &lt;class name="Error" id="1"&gt;
	 *     &lt;state name="into" fill-color="255,0,0" text-color="255,255,255" image="alarm.bmp"/&gt; (into, ack, outof, reset)
	 *     &lt;action type="message" alarmaction-alarm-event-flag="1" alarmaction-message="MESSAGE"/&gt;
	 *   &lt;/class&gt;
	 *   &lt;group name="Tanks"&gt;
	 *     &lt;trigger&gt;...&lt;/trigger&gt;
	 *     &lt;alarm id="1" type="HI" class="Error" priority="1" text-id="1"&gt;
	 *       &lt;value&gt;.level&lt;/value&gt; &lt;limit&gt;&lt;var&gt;.max&lt;/var&gt;&lt;const&gt;5&lt;/const&gt;&lt;op&gt;-&lt;/op&gt;&lt;/limit&gt;
	 *       &lt;message&gt;Level too high: &amp;lt;VALUE&amp;gt;&lt;/message&gt;
	 *     &lt;/alarm&gt;
	 *   &lt;/group&gt;
	 *   &lt;text group="Tanks" id="1" language="english"&gt;...&lt;/text&gt; or &lt;text key="tanks.1" language="english"&gt;
	 * &lt;/alarm-config&gt;
	 * </pre>
	 * A slot (ALARM_SLOTS, and a group's trigger) holds a variable name or a number, or a postfix
	 * expression of var, const and op as in a visualisation: value, limit, target, deadband (in
	 * percent), inhibit (true holds the alarm off, as a true trigger does for the whole group),
	 * ack-variable and reset-variable (BOOL variables set to 1 on acknowledge and reset), plc-state
	 * (the state read from the PLC instead of the rule of the type), time-seconds and time-millis
	 * (the PLC's time of a change). Types are those of Alarm.parseTypeName (DIG=0, DIG=1, LOLO, LO,
	 * HI, HIHI, DEV-, DEV+, ROC); a class's actions run for the event flags 1 come, 2 acknowledged,
	 * 4 gone, 8 reset.
	 */
	private class AlarmConfigParser extends MinML {
		renvaza.alarm.StateDisplayList displays = new renvaza.alarm.StateDisplayList();
		Vector groups = new Vector();
		Hashtable watched = new Hashtable();
		renvaza.history.AbstractLogStore store;
		private renvaza.alarm.DataManager manager;
		private renvaza.alarm.StateDisplay display;
		private renvaza.alarm.AlarmGroup group;
		private renvaza.alarm.AlarmItem item;
		private Vector expr = new Vector();
		private StringBuffer text = new StringBuffer();
		private String textGroup, textKey, textId, textLanguage;

		AlarmConfigParser(renvaza.alarm.DataManager manager) {
			this.manager = manager;
			// The in-memory store is the default; a history element with a file replaces it.
			store = manager.createLogStore();
		}

		public void startElement(String name, AttributeList atts) {
			// The text is reset at each start tag, so at an end tag it holds only what followed
			// the last start tag. A slot with var, const and op parts is built from those parts,
			// not from this text.
			text.setLength(0);
			if (name.equals("alarm-config")) {
				manager.setUseLimitId("true".equalsIgnoreCase(atts.getValue("use-limit-id")));
				manager.setTemplateEnabled("true".equalsIgnoreCase(atts.getValue("use-templates")));
				if (atts.getValue("date-format") != null)
					manager.setDateFormat(atts.getValue("date-format"));
				if (atts.getValue("time-format") != null)
					manager.setTimeFormat(atts.getValue("time-format"));
			} else if (name.equals("history") && atts.getValue("file") != null) {
				store = new renvaza.history.HistoryLoader(renvaza.history.AbstractLogStore.MODE_ALARM);
				store.setParameter("file", atts.getValue("file"));
			} else if (name.equals("variable")) {
				String key = normalise(atts.getValue("name"));
				VisuVariable var;
				synchronized (VisuLoader.this) {
					var = (VisuVariable) variables.get(key);
					if (var == null) {
						// A new variable takes its type from the attribute and starts at "0"; a
						// known one keeps its type.
						var = new VisuVariable(0, 0, 0, Integer.parseInt(atts.getValue("type").trim()), "0", key, false);
						variables.put(key, var);
					}
				}
				watched.put(key, var);
			} else if (name.equals("class")) {
				display = new renvaza.alarm.StateDisplay();
				display.setName(atts.getValue("name"));
				display.setTextId(Integer.parseInt(atts.getValue("id").trim()));
			} else if (name.equals("state")) {
				int index = indexOf(ALARM_STATES, atts.getValue("name"));
				if (atts.getValue("fill-color") != null)
					display.setFillColor(renvaza.util.StringUtil.parseColor(atts.getValue("fill-color")), index);
				if (atts.getValue("text-color") != null)
					display.setBorderColor(renvaza.util.StringUtil.parseColor(atts.getValue("text-color")), index);
				if (atts.getValue("image") != null)
					display.setImage(atts.getValue("image"), index);
			} else if (name.equals("action")) {
				renvaza.alarm.AlarmAction action = renvaza.alarm.ActionRegistry.createAction(atts.getValue("type"));
				if (action != null) {
					// Every attribute, type included, is offered to the action.
					for (int i = 0; i < atts.getLength(); i++)
						action.parseAttribute(atts.getName(i), atts.getValue(i));
					display.addAction(action);
				}
			} else if (name.equals("group")) {
				group = new renvaza.alarm.AlarmGroup();
				group.setName(atts.getValue("name"));
			} else if (name.equals("alarm")) {
				item = new renvaza.alarm.AlarmItem();
				// The alarm belongs to the group opened last.
				item.setGroupName(group.getName());
				item.setAlarmType(item.parseTypeName(atts.getValue("type")));
				item.setAlarmClass(displays.findDisplay(atts.getValue("class")));
				int id = Integer.parseInt(atts.getValue("id").trim());
				// The id serves as both limit id and class id. The text-id, which defaults to the
				// id, is stored as the target value.
				item.setLimitId(id);
				item.setClassId(id);
				String textIdValue = atts.getValue("text-id");
				item.setTargetValue(textIdValue == null ? id : Integer.parseInt(textIdValue.trim()));
				if (atts.getValue("priority") != null)
					item.setPriority(Integer.parseInt(atts.getValue("priority").trim()));
			} else if (name.equals("trigger") || indexOf(ALARM_SLOTS, name) >= 0) {
				// A fresh vector for each slot, so two slots never share one list.
				expr = new Vector();
			} else if (name.equals("text")) {
				textGroup = atts.getValue("group");
				textKey = atts.getValue("key");
				textId = atts.getValue("id");
				textLanguage = atts.getValue("language");
			}
		}

		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		public void endElement(String name) {
			String value = text.toString().trim();
			if (name.equals("var"))
				expr.addElement(new renvaza.expr.VariableRef(value));
			else if (name.equals("const"))
				expr.addElement(new renvaza.expr.Constant(value));
			else if (name.equals("op"))
				expr.addElement(new renvaza.expr.Operator(value));
			else if (name.equals("trigger") || indexOf(ALARM_SLOTS, name) >= 0) {
				// Plain text in a slot becomes a constant if it is a number and a variable
				// reference otherwise. Example: "5" is a constant, ".level" a variable.
				if (expr.isEmpty() && value.length() > 0)
					expr.addElement(isNumber(value) ? (renvaza.expr.Expression) new renvaza.expr.Constant(value)
							: new renvaza.expr.VariableRef(value));
				if (name.equals("trigger"))
					group.setTriggers(expr);
				else
					item.setParameterSlot(expr, indexOf(ALARM_SLOTS, name));
			} else if (name.equals("message")) {
				item.setExpressionValue(value);
				item.setText(value);
			} else if (name.equals("alarm")) {
				group.addItem(item);
			} else if (name.equals("group")) {
				groups.addElement(group);
			} else if (name.equals("class")) {
				displays.addDisplay(display);
			} else if (name.equals("text")) {
				// By group name, then id, then language; or by language, then "group.classid".
				if (textGroup != null)
					table(table(DrawContext.getTextsByGroup(), textGroup.toLowerCase()), textId.trim()).put(textLanguage, value);
				else
					table(DrawContext.getTextsByKey(), textLanguage).put(textKey.toLowerCase(), value);
			}
		}

		private Hashtable table(Hashtable parent, String key) {
			Hashtable child = (Hashtable) parent.get(key);
			if (child == null) {
				child = new Hashtable();
				parent.put(key, child);
			}
			return child;
		}

		private int indexOf(String[] names, String name) {
			for (int i = 0; i < names.length; i++)
				if (names[i].equalsIgnoreCase(name))
					return i;
			return -1;
		}

		/**
		 * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so these
		 * count as numbers.
		 */
		private boolean isNumber(String value) {
			try {
				Double.parseDouble(value);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
	}

	/**
	 * Loads a language file by its extension: .vis gives table[language][key], .tlt gives
	 * table["#key#"][language], anything else is dynamic-text XML filling the DrawContext's
	 * dynamic texts [prefix][id][language]. The language names go to getTextTable(). Null when the
	 * file cannot be had.
	 */
	public Hashtable loadLanguageFile(String file, DrawContext owner, boolean lastAttempt) {
		try {
			String text = loadTextFile(file);
			if (text == null) {
				if (lastAttempt)
					logDebug("Language file " + file + " not found\n");
				return null;
			}
			// Extensions are matched case-insensitively.
			String lower = file.toLowerCase();
			if (lower.endsWith(".vis")) {
				LanguageSectionParser parser = new LanguageSectionParser(text, languages, null);
				parser.parse();
				return parser.getSections();
			}
			if (lower.endsWith(".tlt")) {
				TextItemParser parser = new TextItemParser(text, languages);
				parser.parse();
				Enumeration items = parser.getItems().elements();
				while (items.hasMoreElements()) {
					Enumeration names = ((Hashtable) items.nextElement()).keys();
					while (names.hasMoreElements()) {
						Object name = names.nextElement();
						// Language names are stored as keys mapping to themselves, so the table
						// works as a set.
						languages.put(name, name);
					}
				}
				return parser.getItems();
			}
			// The dynamic text table is made here, keeping the use-dynamic-text flag as it is.
			if (owner.getDynamicTexts() == null)
				owner.setAttribute("use-dynamic-text", String.valueOf(DrawContext.useDynamicText));
			new LanguageParser(owner, languages).parse(new StringReader(text));
			return owner.getDynamicTexts();
		} catch (Exception e) {
			if (lastAttempt)
				logDebug("Language file " + file + ": " + e + "\n");
			return null;
		}
	}

	public Image loadImage(String name) {
		return loadImage(name, false, null);
	}

	/**
	 * Loads an image through ImageIO (so .bmp works), falling back to the AWT toolkit. With
	 * transparent set, the pixels of transparencyColor become transparent. Images, and names that
	 * could not be loaded, are kept for later calls.
	 */
	public Image loadImage(String name, boolean transparent, Color transparencyColor) {
		if (name == null || name.length() == 0)
			return null;
		boolean clear = transparent && transparencyColor != null;
		// The colour is part of the key, so the same file with and without transparency gives
		// separate entries. Example: "a.bmp" with red gives "a.bmp|-65536".
		String key = clear ? name + "|" + transparencyColor.getRGB() : name;
		Object cached = images.get(key);
		if (cached != null)
			return cached == MISSING ? null : (Image) cached;
		Image image = null;
		try {
			byte[] data = fetch(new URL(baseUrl, name));
			// Only a missing file is remembered; a failure by exception is tried again on the next
			// call.
			if (data == null)
				images.put(key, MISSING);
			else {
				BufferedImage read = ImageIO.read(new ByteArrayInputStream(data));
				if (read != null && clear) {
					BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
					// The alpha of both colours is ignored in the comparison.
					int rgb = transparencyColor.getRGB() & 0xffffff;
					for (int y = 0; y < read.getHeight(); y++)
						for (int x = 0; x < read.getWidth(); x++) {
							int pixel = read.getRGB(x, y);
							argb.setRGB(x, y, (pixel & 0xffffff) == rgb ? 0 : pixel);
						}
					read = argb;
				}
				// ImageIO gives null for a format it cannot read, and the toolkit then decodes the
				// bytes.
				image = (read != null) ? read : Toolkit.getDefaultToolkit().createImage(data);
			}
		} catch (Exception e) {
			logDebug("Image " + name + ": " + e + "\n");
		}
		if (image != null)
			images.put(key, image);
		return image;
	}

	/**
	 * Loads a receipt file ("name:=value;" lines) as the page named after the file, and hands its
	 * text to the applet, which sets the values and writes them; their elements are redrawn.
	 */
	public void loadReceipt(String file) throws LoadException {
		String text;
		try {
			text = loadTextFile(file);
		} catch (IOException e) {
			throw new LoadException(e.toString());
		}
		if (text == null)
			throw new LoadException("Receipt " + file + " not found");
		Vector vars = new Vector();
		int start = 0;
		int mid;
		// Each entry's name runs from the previous newline to ":=", and its value runs on to the
		// next newline. The last line needs no newline.
		while ((mid = text.indexOf(":=", start)) >= 0) {
			String name = normalise(text.substring(start, mid));
			int end = text.indexOf('\n', mid);
			if (end < 0)
				end = text.length();
			VisuVariable var = findVariable(name);
			if (var == null) {
				// A value starting with a quote makes a type 8 variable (STRING, as in
				// addSystemVariable); anything else makes type 1.
				var = new VisuVariable(0, 0, 0, text.substring(mid + 2, end).trim().startsWith("'") ? 8 : 1, "", name, false);
				synchronized (this) {
					// Added only to the full table, so it is not polled unless a page or a watch
					// includes it.
					variables.put(name, var);
				}
			}
			vars.addElement(var);
			start = end + 1;
		}
		String pageName = file.substring(file.lastIndexOf('/') + 1);
		if (pageName.indexOf('.') > 0)
			pageName = pageName.substring(0, pageName.lastIndexOf('.'));
		// INTERN DEFINERECEIPT/READRECEIPT/WRITERECEIPT name pages in lower case.
		applet.addPage(new Receipt(pageName.toLowerCase(), vars));
		applet.readValues(text);
		// The next poll finds the values already set, so their elements are told here.
		for (int i = 0; i < vars.size(); i++)
			((VisuVariable) vars.elementAt(i)).notifyListeners();
	}

	/**
	 * Reads LOGIN_FILE, or LOGIN_FALLBACK_FILE when it is absent (loginFallbackUsed then tells
	 * where to save). Each user is a Vector [username, password, startvisu, userid, userlevel].
	 * With neither file the list is empty.
	 */
	public Vector loadLoginConfig() throws LoadException {
		final Vector users = new Vector();
		try {
			String text = loadTextFile(LOGIN_FILE);
			// Reset on every call, so it always follows the file actually found.
			loginFallbackUsed = false;
			if (text == null) {
				text = loadTextFile(LOGIN_FALLBACK_FILE);
				loginFallbackUsed = (text != null);
			}
			if (text == null)
				return users;
			new MinML() {
				Vector user = null;
				StringBuffer value = new StringBuffer();

				public void startElement(String name, AttributeList atts) {
					if (name.equalsIgnoreCase("user")) {
						user = new Vector();
						// Every field starts empty, so an absent tag leaves an empty string.
						for (int i = 0; i < LOGIN_FIELDS.length; i++)
							user.addElement("");
					}
					value.setLength(0);
				}

				public void characters(char[] ch, int start, int length) {
					value.append(ch, start, length);
				}

				public void endElement(String name) {
					if (user == null)
						return;
					// The closing user tag matches no field, so the loop below never reaches the
					// user just cleared.
					if (name.equalsIgnoreCase("user")) {
						users.addElement(user);
						user = null;
					}
					for (int i = 0; i < LOGIN_FIELDS.length; i++)
						if (name.equalsIgnoreCase(LOGIN_FIELDS[i]))
							user.setElementAt(value.toString().trim(), i);
				}
			}.parse(new StringReader(text));
		} catch (Exception e) {
			throw new LoadException(e.toString());
		}
		return users;
	}

	/**
	 * Fetches a file relative to the base URL and decodes it; null when the server does not have
	 * it. Throws on a communication error.
	 */
	public String loadTextFile(String file) throws IOException {
		byte[] data = fetch(new URL(baseUrl, file));
		return (data == null) ? null : new String(data, getCharset());
	}

	/**
	 * Sends a command synchronously as the body of a POST to REQUEST_PATH and appends the reply to
	 * req. False on a communication error. With MONITORINGPORT set, commands go to that port.
	 */
	public boolean sendHttpRequest(Vector results, StringBuffer req, int code) {
		// loginPending stays true while the login request runs.
		if (code == CODE_LOGIN)
			loginPending = true;
		URLConnection connection = null;
		try {
			URL url = new URL(baseUrl, REQUEST_PATH);
			if (RenvaZa.monitoringPort != null && RenvaZa.monitoringPort.trim().length() > 0)
				url = new URL(url.getProtocol(), url.getHost(), Integer.parseInt(RenvaZa.monitoringPort.trim()), url.getFile());
			connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=" + getCharset().name());
			OutputStream out = connection.getOutputStream();
			out.write(req.toString().getBytes(getCharset()));
			out.close();
			// Only HTTP connections have their status checked.
			if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode());
			logHeaders(connection);
			// The reply goes after the command in the same buffer, so callers cut off the prefix
			// they sent.
			req.append(new String(readAll(connection.getInputStream()), getCharset()));
			return true;
		} catch (Exception e) {
			if (debugEnabled || writeDebug)
				logToConsole("request " + code + " failed: " + e);
			return false;
		} finally {
			if (code == CODE_LOGIN)
				loginPending = false;
			if (connection != null)
				release(connection);
		}
	}

	/**
	 * Sends a command later, in the loader's own thread; the reply is dropped.
	 */
	public void enqueueSendRequest(final Vector results, final StringBuffer req, final int code) {
		enqueue(new Runnable() {
			public void run() {
				sendHttpRequest(results, req, code);
			}
		});
	}

	/**
	 * The stand-in server keeps no scrambled login file (command 11).
	 */
	public boolean supportsEncryption() {
		return false;
	}

	// variables and monitoring

	public VisuVariable findVariable(String name) {
		if (name == null)
			return null;
		VisuVariable var;
		synchronized (this) {
			// Keys are normalised names. findVariable does not normalise, but getVariable does.
			// Example: ".Tank.Level" is found as "tank.level".
			var = (VisuVariable) variables.get(name);
			if (var == null)
				var = (VisuVariable) tableVariables.get(name);
		}
		// Watched variables are checked last, outside this lock.
		return (var != null) ? var : localVariables.get(name);
	}

	public static VisuVariable getVariable(String name) {
		return (RenvaZa.loader == null) ? null : RenvaZa.loader.findVariable(normalise(name));
	}

	/**
	 * Sets a variable in this client only and notifies its elements.
	 */
	public static void setVariableValue(String name, String value) {
		VisuVariable var = getVariable(name);
		if (var != null && value != null)
			var.setValueImmediate(value);
	}

	public Hashtable getVariableTable() {
		return variables;
	}

	public void startMonitorThread() {
		synchronized (monitorLock) {
			// At most one monitor thread runs.
			if (monitor != null && monitor.isAlive())
				return;
			monitor = new Thread("monitor") {
				public void run() {
					runMonitor(this);
				}
			};
			monitor.setDaemon(true);
			monitor.start();
		}
	}

	public void stopMonitorThread() {
		synchronized (monitorLock) {
			// Clearing the field stops the thread at its next check, and the notify cuts a pending
			// wait short.
			monitor = null;
			monitorLock.notifyAll();
		}
	}

	/**
	 * Every monitor timeout the watched variables are polled; every PLC state interval the PLC
	 * status is read.
	 */
	private void runMonitor(Thread self) {
		while (true) {
			long start = System.currentTimeMillis();
			synchronized (monitorLock) {
				if (monitor != self)
					return;
			}
			if (monitorActive && updatesEnabled)
				pollVariables();
			// Elements that change without a new value (tooltips, clock texts, held buttons)
			// report their own dirty areas at every cycle.
			applet.call();
			// lastStatusTime starts at 0, so the first cycle reads the status.
			if (applet.getPlcStateInterval() > 0 && start - lastStatusTime >= applet.getPlcStateInterval()) {
				lastStatusTime = start;
				statusReader.readStatus();
			}
			if (timingEnabled)
				logToConsole("update time: " + (System.currentTimeMillis() - start) + " ms");
			synchronized (monitorLock) {
				// The cycle's own time is subtracted. Example: a 200 ms timeout after a 150 ms
				// poll waits 50 ms. A cycle longer than the timeout does not wait at all.
				long wait = monitorTimeout - (System.currentTimeMillis() - start);
				try {
					// The check is made under the lock, so a stop between the earlier check and
					// this wait is not missed.
					if (monitor == self && wait > 0)
						monitorLock.wait(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Polls the variables of the current visualisation, the watched and table variables and the
	 * system variables, and applies the reply; the monitor cycle then repaints.
	 */
	private void pollVariables() {
		Hashtable polled = new Hashtable();
		synchronized (this) {
			// Later puts win on equal names, so system variables override the others.
			polled.putAll(visuVariables);
			polled.putAll(tableVariables);
			localVariables.copyInto(polled);
			polled.putAll(systemVariables);
			if (noUserLevel)
				for (int i = 0; i < USER_VARIABLES.length; i++)
					polled.remove(USER_VARIABLES[i]);
			if (!visuSwitchEnabled)
				polled.remove(CURRENT_VISU);
		}
		if (readVariables(polled) && visuSwitchEnabled) {
			String visu = ((VisuVariable) systemVariables.get(CURRENT_VISU)).getValue();
			// requestedVisu stops a pending switch from being queued again on every poll. loadVisu
			// clears it only on success, so a failed switch is not retried until the PLC value
			// changes.
			if (visu != null && visu.trim().length() > 0 && !visu.trim().equalsIgnoreCase(currentVisuName)
					&& !visu.equals(requestedVisu)) {
				requestedVisu = visu;
				enqueueLoad(applet, visu.trim(), null, null, applet, false, "");
			}
		}
	}

	/**
	 * Reads the values of the given variables from the PLC; true when a value changed.
	 */
	private boolean readVariables(Hashtable polled) {
		if (polled.isEmpty())
			return false;
		StringBuffer req = new StringBuffer("|p|");
		Hashtable before = new Hashtable();
		Enumeration e = polled.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			req.append(name).append('|');
			String value = ((VisuVariable) polled.get(name)).getValue();
			// A null value is recorded as an empty string, so the comparison below needs no null
			// check.
			before.put(name, value != null ? value : "");
		}
		String prefix = req.toString();
		if (debugEnabled)
			logToConsole(prefix);
		if (!sendHttpRequest(null, req, CODE_POLL)) {
			// The message is shown once per loss and cleared on the first good poll.
			if (showLostConnection && !connectionLost)
				applet.showStatusMessage("Connection lost");
			connectionLost = true;
			return false;
		}
		if (connectionLost && showLostConnection)
			applet.showStatusMessage("");
		connectionLost = false;
		String reply = req.toString().substring(prefix.length());
		if (verboseEnabled)
			logToConsole(reply);
		try {
			new VariableValueXmlHandler(polled).parse(new StringReader(reply));
		} catch (Exception ex) {
			logDebug("Invalid variable reply: " + ex + "\n");
			return false;
		}
		boolean changed = false;
		e = polled.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			VisuVariable var = (VisuVariable) polled.get(name);
			if (variableLogger != null)
				variableLogger.onEvent(var);
			if (!before.get(name).equals(var.getValue()))
				changed = true;
		}
		return changed;
	}

	/**
	 * While false, the monitor thread leaves the values alone (input is being dispatched).
	 */
	public void setMonitorActive(boolean busy) {
		monitorActive = busy;
	}

	public boolean isVisuUpdated() {
		return visuUpdated;
	}

	/**
	 * True from a newly loaded visualisation until its first paint.
	 */
	public boolean isVisuChanged() {
		return visuChanged;
	}

	public void clearVisuChanged() {
		visuChanged = false;
	}

	public void setUpdatesEnabled(boolean enabled) {
		updatesEnabled = enabled;
	}

	public int getMonitorTimeout() {
		return monitorTimeout;
	}

	public void setMonitorTimeout(int ms) {
		// At least 10 ms; the monitor is woken so the new timeout applies at once.
		monitorTimeout = Math.max(10, ms);
		onCacheChanged();
	}

	public void addWatchedVariable(String name, VisuVariable var) {
		localVariables.store(normalise(name), var);
	}

	public void removeWatchedVariable(String name, VisuVariable var) {
		localVariables.remove(normalise(name));
	}

	public LocalVariables getLocalVariables() {
		return localVariables;
	}

	/**
	 * The table is told of every change of the cells registered since its last call.
	 */
	public void addVariableListener(ColumnSpec table) {
		synchronized (this) {
			// Only cells added since the last call get the listener, and the list is then emptied.
			for (int i = 0; i < unboundCells.size(); i++)
				((VisuVariable) unboundCells.elementAt(i)).addListener(table);
			unboundCells.removeAllElements();
		}
	}

	/**
	 * Polls the table cells (VisuVariables named after their array element).
	 */
	public void addTableVariables(Vector cells) {
		synchronized (this) {
			for (int i = 0; i < cells.size(); i++) {
				VisuVariable var = (VisuVariable) cells.elementAt(i);
				if (var.getName() == null || var.getName().length() == 0)
					continue;
				// A cell already on the page is polled through the page's variable, but it still
				// gets the listener.
				if (visuVariables.get(var.getName().toLowerCase()) == null)
					tableVariables.put(var.getName().toLowerCase(), var);
				unboundCells.addElement(var);
			}
		}
	}

	public void setComplexMonitoring(boolean complex) {
		complexMonitoring = complex;
		logDebug("complex monitoring: " + complex + "\n");
	}

	public static DrawContext getCurrentVisu() {
		return currentVisu;
	}

	public String getCurrentVisuName() {
		return currentVisuName;
	}

	public void openVisuByName(String name) {
		applet.loadVisu(name, null, null, null, false, "", true);
	}

	/** USECURRENTVISU: the PLC's currentvisu variable switches the visualisation. */
	public boolean isVisuSwitchEnabled() {
		return visuSwitchEnabled;
	}

	public void setVisuSwitchEnabled(boolean b) {
		visuSwitchEnabled = b;
	}

	/** USEFIXSOCKETCONNECTION: keep the connection open between requests. */
	public boolean isFixConnection() {
		return fixConnection;
	}

	public void setFixConnection(boolean b) {
		fixConnection = b;
	}

	/** USEURLCONNECTION; this build always talks through java.net.URLConnection. */
	public boolean isUseUrlConnection() {
		return useUrlConnection;
	}

	public void setUseUrlConnection(boolean b) {
		useUrlConnection = b;
	}

	/** "Show lost connection": a failed poll is shown in the status line. */
	public boolean isShowLostConnection() {
		return showLostConnection;
	}

	public void setShowLostConnection(boolean b) {
		showLostConnection = b;
	}

	// writing

	/**
	 * Writes a value to the PLC. With notify the variable takes the value at once (its elements
	 * redraw and the next two differing polls are ignored). A local (momentary) write is sent after
	 * the current paint, in turn with the other writes (a tap's release follows its press).
	 */
	public void enqueueWrite(final String name, final String value, boolean local, boolean notify) {
		// Without write access nothing changes, not even the local value.
		if (!mayWrite())
			return;
		final String key = normalise(name);
		VisuVariable var = findVariable(key);
		// The local value is set only when the variable already holds one.
		if (var != null && notify && value != null && var.getValue() != null) {
			var.setValueAndMarkPending(value);
			applet.call();
		}
		if (local)
			enqueue(new CallbackThread(applet, this, key, value));
		else
			enqueue(new Runnable() {
				public void run() {
					writeVariable(key, value);
				}
			});
	}

	/**
	 * Writes one value now.
	 */
	public void writeVariable(String name, String value) {
		sendWrite(new StringBuffer("|w|" + normalise(name) + "|" + value + "|"));
	}

	/**
	 * Writes the values of the given variables in one request.
	 */
	public void enqueueWriteValues(Vector vars) {
		if (!mayWrite())
			return;
		final StringBuffer req = new StringBuffer("|w|");
		for (int i = 0; i < vars.size(); i++) {
			VisuVariable var = (VisuVariable) vars.elementAt(i);
			if (var.getValue() != null)
				req.append(var.getName()).append('|').append(var.getValue()).append('|');
		}
		enqueue(new Runnable() {
			public void run() {
				sendWrite(req);
			}
		});
	}

	/**
	 * Reads the current values of the given variables from the PLC (reading a receipt).
	 */
	public void enqueueReadValues(final Vector vars) {
		enqueue(new Runnable() {
			public void run() {
				Hashtable polled = new Hashtable();
				for (int i = 0; i < vars.size(); i++) {
					VisuVariable var = (VisuVariable) vars.elementAt(i);
					polled.put(var.getName(), var);
				}
				readVariables(polled);
			}
		});
	}

	/**
	 * Write access (WRITEACCESSLOCK): 0 requests it, 1 releases it, 2 releases it for every
	 * client.
	 */
	public void sendWriteAccess(final int kind) {
		enqueue(new Runnable() {
			public void run() {
				StringBuffer req = new StringBuffer("|r|" + kind + "|" + clientId + "|" + applet.getWriteAccessLockTimeout() + "|");
				String prefix = req.toString();
				boolean sent = sendHttpRequest(null, req, CODE_WRITE_ACCESS);
				// Access is held only when the request went through and the reply starts with "1".
				// Any other reply, including one to a release, ends the hold.
				boolean held = sent && req.toString().substring(prefix.length()).trim().startsWith("1");
				// Example: a timeout of 60000 holds access for one minute from the reply.
				writeAccessUntil = held ? System.currentTimeMillis() + applet.getWriteAccessLockTimeout() : 0;
				if (kind == 0 && !held)
					applet.showStatusMessage("Write access denied");
			}
		});
	}

	private boolean mayWrite() {
		// Without WRITEACCESSLOCK every write is allowed.
		if (!applet.isWriteAccessLock() || System.currentTimeMillis() < writeAccessUntil)
			return true;
		applet.showStatusMessage("No write access");
		return false;
	}

	private void sendWrite(StringBuffer req) {
		if (writeDebug)
			logToConsole(req.toString());
		String sent = req.toString();
		if (!sendHttpRequest(null, req, CODE_WRITE))
			logDebug("Write failed: " + sent + "\n");
	}

	// languages

	public static String getCurrentLanguage() {
		return currentLanguage;
	}

	/**
	 * A language chosen by the user stays over the languages of later visualisations.
	 */
	public static void setCurrentLanguage(String lang, boolean userChosen) {
		if (lang == null)
			return;
		// Stored trimmed and in lower case.
		currentLanguage = lang.trim().toLowerCase();
		if (RenvaZa.loader != null) {
			if (userChosen) {
				RenvaZa.loader.userLanguage = true;
				RenvaZa.loader.languageChosen = true;
				// kept in the settings cookie, which the page script then stores
				RenvaZa.loader.applet.getCookieStore().getStore().setLanguage(currentLanguage);
				RenvaZa.loader.applet.getCookieStore().markDirty();
			}
			RenvaZa.loader.applet.requestRepaint();
		}
	}

	public boolean isLanguageChosen() {
		return languageChosen;
	}

	public void setLanguageChosen(boolean b) {
		languageChosen = b;
	}

	public void setStartupLanguageSet(boolean b) {
		startupLanguageSet = b;
	}

	/**
	 * STARTUPLANGUAGE is taken once. Without USECURRENTLANGUAGE each visualisation may set its own
	 * language unless the user chose one.
	 */
	private void applyStartupLanguage() {
		String startup = applet.getStartupLanguage();
		// Taken only while startupLanguageSet is false, so at most once per loader.
		if (!startupLanguageSet && startup != null && startup.length() > 0) {
			startupLanguageSet = true;
			setCurrentLanguage(startup, false);
			languageChosen = true;
		} else if (!applet.isUseCurrentLanguage() && !userLanguage)
			languageChosen = false;
	}

	public Hashtable getTextTable() {
		return languages;
	}

	// users

	public static int getUserLevel() {
		VisuVariable var = getVariable("currentuserlevel");
		try {
			// Clamped to 0..7. A missing variable or a non-number gives 0. Example: "9" gives 7,
			// "-2" gives 0.
			return Math.max(0, Math.min(7, Integer.parseInt(var.getValue().trim())));
		} catch (Exception e) {
			return 0;
		}
	}

	public void setUserLevel(int level) {
		enqueueWrite("currentuserlevel", Integer.toString(level), false, true);
		applet.requestRepaint();
	}

	public void setLevelPassword(int level, String pw) {
		// A level outside 0..7 names no system variable, so only the PLC write is sent.
		enqueueWrite("currentpasswords[" + level + "]", pw, false, true);
	}

	/**
	 * Set after a login: the user variables then stay as the login set them and are no longer
	 * polled.
	 */
	public void setNoUserLevel(boolean b) {
		noUserLevel = b;
	}

	public boolean isLoginPending() {
		return loginPending;
	}

	// logging and debug

	public void logDebug(String s) {
		if (RenvaZa.debug)
			System.out.print(s);
		// logToConsole adds its own newline, so one trailing newline is cut here.
		logToConsole(s.endsWith("\n") ? s.substring(0, s.length() - 1) : s);
	}

	/**
	 * Appends to the console window, or keeps the text until the console is opened.
	 */
	public void logToConsole(String s) {
		synchronized (pendingLog) {
			if (console != null && console.isDisplayable()) {
				console.appendLog(s);
				return;
			}
			// Past 40000 characters the kept log is dropped whole, and the new line starts it
			// again.
			if (pendingLog.length() > 40000)
				pendingLog.setLength(0);
			pendingLog.append(s).append('\n');
		}
	}

	public void log(String s) {
		logDebug(s);
	}

	/**
	 * Opens the console window (only the loader does) and shows the log kept so far.
	 */
	public void flushConsoleLog() {
		synchronized (pendingLog) {
			if (console == null || !console.isDisplayable())
				console = new ConsoleWindow(RenvaZa.mainFrame != null ? RenvaZa.mainFrame : new Frame(), "Console", false,
						applet, 0, String.valueOf(baseUrl), applet.isCompressedFiles(), false);
			if (pendingLog.length() > 0) {
				console.appendLog(pendingLog.toString());
				pendingLog.setLength(0);
			}
		}
	}

	/** Paint time logging. */
	public boolean isPaintTiming() {
		return paintTiming;
	}

	public void setPaintTiming(boolean b) {
		paintTiming = b;
	}

	public boolean isTimingEnabled() {
		return timingEnabled;
	}

	public void setTimingEnabled(boolean b) {
		timingEnabled = b;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean b) {
		debugEnabled = b;
	}

	public void setWriteDebug(boolean b) {
		writeDebug = b;
	}

	public void setVerboseEnabled(boolean b) {
		verboseEnabled = b;
	}

	public boolean isHttpDebug() {
		return httpDebug;
	}

	public void setHttpDebug(boolean b) {
		httpDebug = b;
	}

	// helpers

	/** Variable names are lower case, without a leading '.'. */
	private static String normalise(String name) {
		String key = name.trim().toLowerCase();
		return key.startsWith(".") ? key.substring(1) : key;
	}

	private void addSystemVariable(String name, int type, String value) {
		// STRING system variables hold up to 80 characters, as a default STRING does.
		VisuVariable var = new VisuVariable(0, 0, type == 8 ? 81 : 0, type, value, name, false);
		systemVariables.put(name, var);
		// Kept in both tables: it is polled as a system variable and also found by name.
		variables.put(name, var);
	}

	/**
	 * Asks the PLC for the project timestamp, against which StatusReader detects a download.
	 */
	private void readTimeStamp() {
		// The reply is expected as "1|timestamp"; any other reply leaves the timestamp unchanged.
		StringBuffer req = new StringBuffer("|a|1|" + getCurrentLanguage() + "|");
		String prefix = req.toString();
		if (!sendHttpRequest(null, req, -1))
			return;
		StringTokenizer tokens = new StringTokenizer(req.toString().substring(prefix.length()), "|");
		try {
			if (tokens.countTokens() >= 2 && Long.parseLong(tokens.nextToken().trim()) == 1)
				applet.setTimeStamp(Long.parseLong(tokens.nextToken().trim()));
		} catch (NumberFormatException e) {
		}
	}

	private Charset getCharset() {
		try {
			if (applet.getEncodingString() != null && applet.getEncodingString().length() > 0)
				return Charset.forName(applet.getEncodingString());
		} catch (Exception e) {
		}
		// An unknown encoding name falls back to the default below.
		return applet.isDefaultEncoding() ? Charset.defaultCharset() : Charset.forName(DEFAULT_ENCODING);
	}

	/**
	 * Without a fixed connection the socket is closed after each request instead of being kept
	 * for the next one.
	 */
	private void release(URLConnection connection) {
		if (!fixConnection && connection instanceof HttpURLConnection)
			((HttpURLConnection) connection).disconnect();
	}

	private void logHeaders(URLConnection connection) {
		if (!httpDebug)
			return;
		// Stops at the first index without a field. On HTTP, index 0 is the status line, whose key
		// is null.
		for (int i = 0; connection.getHeaderField(i) != null; i++)
			logToConsole(connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i));
	}

	/**
	 * GETs a file; null when the server answers 404.
	 */
	private byte[] fetch(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		try {
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				// A 404 means the file is absent; any status other than 200 is an error.
				if (code == HttpURLConnection.HTTP_NOT_FOUND)
					return null;
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " for " + url);
			}
			logHeaders(connection);
			return readAll(connection.getInputStream());
		} catch (FileNotFoundException e) {
			return null;
		} finally {
			release(connection);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// The stream is closed however reading ends.
		try (in) {
			return in.readAllBytes();
		}
	}

	/**
	 * Runs tasks (queued loads, requests and writes) one after another in the loader's thread.
	 */
	private void enqueue(Runnable task) {
		synchronized (queue) {
			queue.addElement(task);
			queue.notifyAll();
			// One worker thread, started on first use and started again if it has died.
			if (worker != null && worker.isAlive())
				return;
			worker = new Thread("loader") {
				public void run() {
					while (true) {
						Runnable next;
						synchronized (queue) {
							while (queue.isEmpty()) {
								try {
									queue.wait();
								} catch (InterruptedException e) {
									return;
								}
							}
							// Tasks run in the order they were queued.
							next = (Runnable) queue.remove(0);
						}
						try {
							next.run();
						} catch (Exception e) {
							RenvaZa.logException(e, "");
						}
					}
				}
			};
			worker.setDaemon(true);
			worker.start();
		}
	}
}
