/*
 * Stand-in for the PLC's web server (a device that is not rebuilt here). It listens on localhost
 * only, serves the files of one folder by GET and answers the command requests that
 * renvaza.loader.VisuLoader POSTs to /plc-request ("|cmd|field|...|"):
 *   a  status: "|a|mask|lang|" -> "mask|timestamp|error|" (timestamp: newest .xml in the folder
 *      but the login file, which the client saves, in seconds; error: the number in the file
 *      plc_error, else 0)
 *   5  login: "|5|user|password|" -> "true|userid|userlevel|startvisu|" or "false|", checked
 *      against webserver_login.xml (else weblogin.xml)
 *   2  file list: the folder's .wtc files, "|"-separated
 *   3  file write: "|3|name|text" stores text as name in the folder
 *   4  file delete: "|4|name|" deletes that file of the folder
 *   6  history: "|6|file|type|count|seconds|millis|flag" -> the lines "seconds;millis;rest" of
 *      file.type at or before that time, newest first (count of them; with flag 2 the first
 *      record after that time leads)
 *   p  poll: "|p|name|...|" -> "<response><var name=".." value=".."/>...</response>" for the
 *      variables it holds
 *   w  write: "|w|name|value|...|" stores the values
 *   r  write access: "|r|kind|client|timeout|" (0 request, 1 release, 2 global release) -> "1|"
 *      while the client holds the lock, else "0|"
 *   g  global variable list: accepted, nothing to answer
 * The variables live in memory; initial values come from the file variables.txt (name=value).
 * Start: java -cp target/classes plc.PlcServer <port> <folder>
 */
package plc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PlcServer {

  public static final String REQUEST_PATH = "/plc-request";
  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

  private final File folder;
  private final Hashtable variables = new Hashtable();
  private String lockHolder = null;
  private long lockUntil = 0;

  public PlcServer(File folder) throws IOException {
    this.folder = folder.getCanonicalFile();
    File init = new File(this.folder, "variables.txt");
    if (init.isFile()) {
      StringTokenizer lines = new StringTokenizer(read(init), "\r\n");
      while (lines.hasMoreTokens()) {
        String line = lines.nextToken().trim();
        int eq = line.indexOf('=');
        if (eq > 0 && !line.startsWith("#"))
          variables.put(name(line.substring(0, eq)), line.substring(eq + 1).trim());
      }
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    PlcServer plc = new PlcServer(new File(args.length > 1 ? args[1] : "."));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", plc::handle);
    server.start();
    System.out.println("PLC stand-in on http://localhost:" + port + "/ serving " + plc.folder);
  }

  void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      if (ex.getRequestMethod().equals("POST") && path.equals(REQUEST_PATH)) {
        Charset cs = charset(ex.getRequestHeaders().getFirst("Content-Type"));
        String reply = command(new String(ex.getRequestBody().readAllBytes(), cs), cs);
        if (reply == null)
          send(ex, 400, "invalid request".getBytes(cs), "text/plain");
        else
          send(ex, 200, reply.getBytes(cs), "text/plain; charset=" + cs.name());
        return;
      }
      File file = new File(folder, path).getCanonicalFile();
      if (!ex.getRequestMethod().equals("GET") || !file.getPath().startsWith(folder.getPath()) || !file.isFile()) {
        send(ex, 404, new byte[0], "text/plain");
        return;
      }
      send(ex, 200, Files.readAllBytes(file.toPath()), contentType(file.getName()));
    } catch (Exception e) {
      e.printStackTrace();
      send(ex, 500, String.valueOf(e).getBytes(LATIN1), "text/plain");
    } finally {
      ex.close();
    }
  }

  /**
   * The reply to one command, or null for a command it does not know.
   */
  synchronized String command(String req, Charset cs) throws Exception {
    Vector f = fields(req);
    if (f.size() < 1)
      return null;
    String cmd = (String) f.elementAt(0);
    StringBuffer out = new StringBuffer();
    if (cmd.equals("a")) {
      int mask = Integer.parseInt(field(f, 1));
      out.append(mask).append('|');
      if ((mask & 1) != 0)
        out.append(projectTimestamp()).append('|');
      if ((mask & 2) != 0) {
        File err = new File(folder, "plc_error");
        out.append(err.isFile() ? Integer.parseInt(read(err).trim()) : 0).append('|');
      }
    } else if (cmd.equals("5")) {
      out.append(login(field(f, 1), field(f, 2)));
    } else if (cmd.equals("2")) {
      String[] names = folder.list();
      java.util.Arrays.sort(names);
      for (int i = 0; i < names.length; i++)
        if (names[i].toLowerCase().endsWith(".wtc"))
          out.append(names[i]).append('|');
    } else if (cmd.equals("3")) {
      // the text after "|3|name|" is the file
      int start = req.indexOf('|', req.indexOf('|', req.indexOf('|') + 1) + 1);
      File file = new File(folder, new File(field(f, 1)).getName());
      Files.write(file.toPath(), req.substring(start + 1).getBytes(cs));
    } else if (cmd.equals("4")) {
      new File(folder, new File(field(f, 1)).getName()).delete();
    } else if (cmd.equals("6")) {
      history(f, out);
    } else if (cmd.equals("p")) {
      out.append("<response>");
      for (int i = 1; i < f.size(); i++) {
        String value = (String) variables.get(name((String) f.elementAt(i)));
        if (value != null)
          out.append("<var name=\"").append(xml((String) f.elementAt(i))).append("\" value=\"").append(xml(value)).append("\"/>");
      }
      out.append("</response>");
    } else if (cmd.equals("w")) {
      for (int i = 1; i + 1 < f.size(); i += 2)
        variables.put(name((String) f.elementAt(i)), f.elementAt(i + 1));
      out.append("OK");
    } else if (cmd.equals("r")) {
      String kind = field(f, 1);
      String client = field(f, 2);
      long now = System.currentTimeMillis();
      if (now > lockUntil)
        lockHolder = null;
      if (kind.equals("0") && (lockHolder == null || lockHolder.equals(client))) {
        lockHolder = client;
        lockUntil = now + Long.parseLong(field(f, 3).length() > 0 ? field(f, 3) : "10000");
      } else if (kind.equals("2") || (kind.equals("1") && client.equals(lockHolder)))
        lockHolder = null;
      out.append(client.equals(lockHolder) ? "1|" : "0|");
    } else if (!cmd.equals("g"))
      return null;
    return out.toString();
  }

  private String login(String user, String password) throws Exception {
    File file = new File(folder, "webserver_login.xml");
    if (!file.isFile())
      file = new File(folder, "weblogin.xml");
    if (file.isFile()) {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
      NodeList users = doc.getElementsByTagName("user");
      for (int i = 0; i < users.getLength(); i++) {
        Element u = (Element) users.item(i);
        if (text(u, "username").equalsIgnoreCase(user.trim()) && text(u, "password").equals(password.trim()))
          return "true|" + text(u, "userid") + "|" + text(u, "userlevel") + "|" + text(u, "startvisu") + "|";
      }
    }
    return "false|";
  }

  /**
   * The records of file.type at or before the given time, newest first (the client pages
   * backwards); with flag 2 the first record after that time leads.
   */
  private void history(Vector f, StringBuffer out) throws IOException {
    File file = new File(folder, new File(field(f, 1) + "." + field(f, 2)).getName());
    if (!file.isFile())
      return;
    int count = Integer.parseInt(field(f, 3));
    long from = Long.parseLong(field(f, 4)) * 1000 + Long.parseLong(field(f, 5));
    Vector before = new Vector();
    String after = null;
    StringTokenizer lines = new StringTokenizer(read(file), "\r\n");
    while (lines.hasMoreTokens()) {
      String line = lines.nextToken();
      StringTokenizer parts = new StringTokenizer(line, ";");
      try {
        long time = Long.parseLong(parts.nextToken().trim()) * 1000 + Long.parseLong(parts.nextToken().trim());
        if (time <= from)
          before.insertElementAt(line, 0);
        else if (after == null)
          after = line;
      } catch (RuntimeException e) {
        // not a record line
      }
    }
    if (field(f, 6).equals("2") && after != null)
      out.append(after).append('\n');
    for (int i = 0; i < before.size() && i < count; i++)
      out.append(before.elementAt(i)).append('\n');
  }

  private long projectTimestamp() {
    long newest = 0;
    File[] files = folder.listFiles();
    for (int i = 0; i < files.length; i++)
      if (files[i].getName().toLowerCase().endsWith(".xml") && !files[i].getName().toLowerCase().endsWith("login.xml"))
        newest = Math.max(newest, files[i].lastModified());
    return newest / 1000;
  }

  private static String text(Element parent, String tag) {
    NodeList n = parent.getElementsByTagName(tag);
    return n.getLength() > 0 ? n.item(0).getTextContent().trim() : "";
  }

  private static Vector fields(String req) {
    Vector f = new Vector();
    int start = req.indexOf('|');
    while (start >= 0) {
      int end = req.indexOf('|', start + 1);
      f.addElement(req.substring(start + 1, end < 0 ? req.length() : end));
      start = end;
    }
    if (f.size() > 0 && ((String) f.lastElement()).length() == 0)
      f.removeElementAt(f.size() - 1);
    return f;
  }

  private static String field(Vector f, int i) {
    return i < f.size() ? ((String) f.elementAt(i)).trim() : "";
  }

  private static String name(String n) {
    String key = n.trim().toLowerCase();
    return key.startsWith(".") ? key.substring(1) : key;
  }

  private static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static Charset charset(String contentType) {
    int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
    try {
      return at < 0 ? LATIN1 : Charset.forName(contentType.substring(at + 8).trim());
    } catch (Exception e) {
      return LATIN1;
    }
  }

  private static String contentType(String name) {
    String n = name.toLowerCase();
    if (n.endsWith(".xml"))
      return "text/xml";
    if (n.endsWith(".htm") || n.endsWith(".html"))
      return "text/html";
    if (n.endsWith(".gif") || n.endsWith(".png") || n.endsWith(".bmp") || n.endsWith(".jpg"))
      return "image/" + n.substring(n.lastIndexOf('.') + 1);
    return "text/plain";
  }

  private static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), LATIN1);
  }

  private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      OutputStream out = ex.getResponseBody();
      out.write(body);
      out.close();
    }
  }
}
