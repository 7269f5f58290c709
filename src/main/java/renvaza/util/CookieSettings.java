/*
 * Reads and writes one settings cookie. load scans a cookie string for the RenvaZaSettings entry,
 * hands its savelanguage value to the CookieValue store and VisuLoader, and keeps every other pair
 * as text. toCookie writes the language and that text back as one entry of comma-separated
 * name=value pairs escaped with & codes. The dirty flag changes only through markDirty and
 * clearDirty, and fresh stays true until load is first called, even with an empty string.
 */
package renvaza.util;

import java.util.StringTokenizer;

import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;

public class CookieSettings {
  private boolean dirty;
  private boolean fresh;
  private CookieValue store;
  private boolean debug;
  private String settings;
  
  public CookieSettings() {
    dirty = false;
    fresh = true;
    store = new CookieValue(this);
    debug = false;
    settings = "";
  }
  
  public void markDirty() {
    dirty = true;
  }
  
  public void load(String database) {
    if (debug) {
      RenvaZa.getInstance().getCore().log("ReadCookieDatabase: " + database);
    }
  
    fresh = false;

    if (database == null || database.length() == 0) {
      return;
    }

    StringTokenizer cookieToks = new StringTokenizer(database, ";");
    while (cookieToks.hasMoreElements()) {
      String cookie = cookieToks.nextToken();
      if (!cookie.startsWith("RenvaZaSettings=")) {
        continue;
      }
      int equals = cookie.indexOf("=");
      // indexOf never returns length, so this check never skips; "RenvaZaSettings=" with nothing
      // after it gives an empty value.
      if (equals == cookie.length()) {
        continue;
      }

      cookie = cookie.substring(equals + 1).trim();
      // Strip leading and trailing "
      if (cookie.startsWith("\""))
        cookie = cookie.substring(1);
      if (cookie.endsWith("\""))
        cookie = cookie.substring(0, cookie.length() - 1);

      StringTokenizer settingsToks = new StringTokenizer(cookie, ",");

      // Reset for each matching cookie, so only the last RenvaZaSettings entry is kept.
      settings = "";
      
      //fetch settings from cookie
      while (settingsToks.hasMoreElements()) {
        String settingsPair = settingsToks.nextToken();
        // Each pair is unescaped before splitting on '=', so a pair that does not give exactly two
        // tokens, such as "zoom" or "a=b=c", is skipped.
        StringTokenizer pairToks = new StringTokenizer(unescape(settingsPair), "=");
        if (pairToks.countTokens() != 2) {
          continue;
        }
        // Lowercasing serves the language check and the stored language value; the other pairs are
        // kept below in their original escaped form and case.
        String setting = pairToks.nextToken().trim().toLowerCase();
        String value = pairToks.nextToken().trim().toLowerCase();
        if (debug) {
          RenvaZa.getInstance().getCore().log("Setting: " + setting + "\nValue: " + value);
        }
        //the language setting is kept in the store
        if (setting.equalsIgnoreCase("savelanguage")) {
          System.out.println("savelanguage = "+value);
          store.setLanguage(value);
          VisuLoader.setCurrentLanguage(value, false);
        }
        // keep all other settings; the savelanguage setting is not kept here
        else {
          // The trailing comma lets toCookie append these after the language pair; language "de"
          // and a stored "zoom=2," give RenvaZaSettings="savelanguage=de,zoom=2,".
          settings += settingsPair + ",";
        }
      }
    }
  }
  
  //build the cookie from the settings
  public String toCookie() {
    System.out.println("GetCookieDatabase");
    StringBuffer buf = new StringBuffer();
    buf.append("RenvaZaSettings=\"");
    if (store.getLanguage() != null) {
      buf.append("savelanguage=" + escape(store.getLanguage()) + ",");
    }
    buf.append(settings);
    buf.append("\"");
   
    if (debug) {
      RenvaZa.getInstance().getCore().log("GetCookieDatabase: Result" + buf.toString());
    }
    return buf.toString();
  }

  public void clearDirty() {
    dirty = false;
  }
  
  public boolean isDirty() {
    return dirty;
  }
  
  public boolean isFresh() {
    return fresh;
  }
  
  public CookieValue getStore() {
    return store;
  }
  
  public void setDebug(boolean debug_) {
    debug = debug_;
  }

  private static String escape(String str) {
    // '&' is doubled first so the & of the later codes is not doubled again, and unescape undoes
    // '&&' last; e.g. "a=b" becomes "a&equals;b".
    str = StringUtil.replaceAllText(str, "&", "&&");
    str = StringUtil.replaceAllText(str, ";", "&semicolon;");
    str = StringUtil.replaceAllText(str, "\"", "&quote;");
    str = StringUtil.replaceAllText(str, "=", "&equals;");
    str = StringUtil.replaceAllText(str, ",", "&comma;");
    return str;
  }

  private static String unescape(String str) {
    str = StringUtil.replaceAllText(str, "&comma;", ",");
    str = StringUtil.replaceAllText(str, "&equals;", "=");
    str = StringUtil.replaceAllText(str, "&quote;", "\"");
    str = StringUtil.replaceAllText(str, "&semicolon;", ";");
    str = StringUtil.replaceAllText(str, "&&", "&");
    return str;
  }


}
