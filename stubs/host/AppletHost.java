/*
 * Stand-in for the web browser and page that host the RenvaZa applet (the applet host example).
 * It gives the real renvaza.RenvaZa an AppletStub and AppletContext whose parameters come from a
 * properties file and KEY=VALUE arguments, shows it in a Frame, calls init/start (stop/destroy
 * when the window closes) and plays the page script's part of the exchange: GET_USERNAME is
 * answered with USERNAME, LOAD_COOKIE with the cookie stored on STORE_COOKIE, and the settings
 * cookie is kept for the next start. Both cookies live in COOKIEFILE. showDocument and
 * showStatus print what they were asked to show.
 *
 * Start (needs a display, e.g. xvfb-run): java -cp target/classes host.AppletHost
 *   [stubs/host/applet.properties] [ADDR=http://localhost:8080/] [KEY=VALUE ...]
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import renvaza.RenvaZa;

public class AppletHost implements AppletStub, AppletContext {
	private final Properties params = new Properties();
	private final Properties cookies = new Properties();
	private final Map streams = new HashMap();
	private final RenvaZa applet = new RenvaZa();
	private File cookieFile;
	private URL base;
	private boolean active = false;

	public static void main(String[] args) throws Exception {
		new AppletHost(args).run();
	}

	AppletHost(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq > 0) {
				params.setProperty(args[i].substring(0, eq).trim().toUpperCase(), args[i].substring(eq + 1).trim());
			} else {
				Properties file = new Properties();
				try (FileReader in = new FileReader(args[i])) {
					file.load(in);
				}
				for (Iterator it = file.stringPropertyNames().iterator(); it.hasNext();) {
					String key = (String) it.next();
					// the command line wins over the file
					if (getParameter(key) == null)
						params.setProperty(key.toUpperCase(), file.getProperty(key).trim());
				}
			}
		}
		base = new URL(param("ADDR", "http://localhost:8080/"));
		cookieFile = new File(param("COOKIEFILE", "applet-cookies.properties"));
		if (cookieFile.exists()) {
			try (FileReader in = new FileReader(cookieFile)) {
				cookies.load(in);
			}
		}
	}

	private String param(String name, String def) {
		String value = getParameter(name);
		return value != null ? value : def;
	}

	void run() throws InterruptedException {
		final Frame frame = new Frame("RenvaZa applet host - " + base);
		applet.setStub(this);
		applet.setSize(Integer.parseInt(param("WIDTH", "800")), Integer.parseInt(param("HEIGHT", "600")));
		applet.setPreferredSize(applet.getSize());
		frame.add(applet);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				active = false;
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		// as in a browser, the page shows the applet's area before init and start
		frame.setVisible(true);
		applet.init();
		applet.start();
		// This is set only after start returns. The AppletStub contract marks an applet active
		// just before start is called, so isActive is false during start here.
		active = true;
		// the page script polls the applet, as it would with setInterval
		while (true) {
			pageScript();
			Thread.sleep(200);
		}
	}

	/**
	 * One round of the page script: the login actions, then the settings cookie.
	 */
	private void pageScript() {
		String action = applet.getPendingActionName();
		if (action.equals("GET_USERNAME")) {
			applet.handleLoginResponse(param("USERNAME", ""));
		} else if (action.equals("LOAD_COOKIE")) {
			// without a stored cookie there is nothing to answer, as on a first visit
			String cookie = cookies.getProperty("login");
			if (cookie != null)
				applet.handleLoginResponse(cookie);
		} else if (action.equals("STORE_COOKIE")) {
			storeCookie("login", applet.getCookieValue());
		} else if (action.equals("END_LOGIN")) {
			System.out.println("page: login ended for " + applet.getCurrentUserName());
		}
		String interaction = applet.databaseCookieInteraction();
		if (interaction.equals("write")) {
			storeCookie("settings", applet.databaseCookieGetValue());
		} else if (interaction.equals("read")) {
			applet.databaseCookieSetValue(cookies.getProperty("settings", ""));
		}
	}

	private void storeCookie(String name, String value) {
		System.out.println("page: store " + name + " cookie " + value);
		cookies.setProperty(name, value);
		try (FileWriter out = new FileWriter(cookieFile)) {
			cookies.store(out, "cookies kept by host.AppletHost");
		} catch (IOException e) {
			System.out.println("page: cannot write " + cookieFile + ": " + e);
		}
	}

	// AppletStub

	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		return params.getProperty(name.toUpperCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		// This gives null for every name, unlike a browser, which returns the applet of that name
		// on the page.
		return null;
	}

	public Enumeration getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		// This only prints; a browser would load url in the target frame.
		System.out.println("showDocument " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return (InputStream) streams.get(key);
	}

	public Iterator getStreamKeys() {
		return streams.keySet().iterator();
	}
}
