/*
 * Keeps the one error that is currently active and shows the configured error display for it.
 * raiseError stores a code only if none is stored or the new code has a lower value. It then
 * clears the status text and HTML panel, looks up the code's ErrorEntry, and shows that entry's
 * page or text and its status message. A CODE_1006 error also stops RenvaZa and can start a
 * one-off PeriodicTask. That task reloads the visu, clears the error and discards itself.
 */
package renvaza.loader;

import java.net.URL;

import renvaza.RenvaZa;
import renvaza.util.Controller;
import renvaza.util.ErrorEntry;
import renvaza.util.PeriodicTask;
import renvaza.util.XYConstraints;

public class ErrorController {
	/**
	 * Each constant is an index into CODE_NAMES and a priority, where a lower value wins; for
	 * example, CODE_1006 (2) outranks CODE_1002 (3).
	 */
	public static final int CODE_1000 = 0;	
	public static final int NONE = 0;	
	public static final int CODE_1001 = 1;
	public static final int CODE_1006 = 2;	
	public static final int CODE_1002 = 3;	
	public static final int CODE_1003 = 4;		
	public static final int CODE_1004 = 5;
	public static final int CODE_1005 = 6;			

	public static final int LAST = 6;
	
	private static String CODE_NAMES[] = {
		   "1000",
		   "1001",
		   "1006",
		   "1002",
		   "1003",
		   "1004",
		   "1005",
		};	
	
	/**
	 * Holds -1 while no error is active.
	 */
	private int currentError = -1;
	private PeriodicTask reloadTimer = null;

	public ErrorController() {
	}

	public int getError() {
		return currentError;
	}

	/**
	 * Raise an error.
	 * A new error replaces the stored one only if its code is lower than the stored error.
	 */
	public void raiseError(int code) {

		if (code < 0 || code > LAST)
			throw new RuntimeException("Invalid Errornumber");
		
		// A stored CODE_1002 (3) is replaced by CODE_1006 (2), while CODE_1005 (6) or the same
		// code again changes nothing and does not reload the page.
		if (currentError == -1 || code < currentError) {
			currentError = code;
			loadErrorPage();
		}
	}
	
	public void clearError() {
		if (currentError != -1) {
			resetDisplay();
			currentError = -1;
		}
	}
	
	private void loadErrorPage() {
	
        // The entry is keyed by the code's name string, such as "1006".
        ErrorEntry entry = (ErrorEntry)VisuLoader.errorCodes.get(CODE_NAMES[currentError]);		
        resetDisplay();

        if (entry != null) {
        	// The page and status text appear only when getIgnoreErrorHandling is negative; the
        	// CODE_1006 handling below runs either way.
        	if (RenvaZa.getInstance().getIgnoreErrorHandling() < 0) {
                String alternate = entry.getHtmlFile(VisuLoader.getCurrentLanguage());
                String alternateHtml = entry.getDefaultText(VisuLoader.getCurrentLanguage());
                String msg = entry.getStatusText(VisuLoader.getCurrentLanguage());
                XYConstraints xyc = entry.getBounds();
                
                // The HTML file is resolved against the core's base URL; if that throws, the
                // entry's default text is shown instead.
                if (alternate != null && alternate.length() > 0) {
                	try {
                		URL url = new URL(RenvaZa.getInstance().getCore().getBaseUrl(), alternate);
                		RenvaZa.getInstance().showUrlPanel(url, xyc);
                	} catch (Exception ex) {
                		RenvaZa.getInstance().showHtmlPanel(alternateHtml, xyc, true);
                	}
                }
                else if (alternateHtml != null && alternateHtml.length() > 0) {
            		RenvaZa.getInstance().showHtmlPanel(alternateHtml, xyc, true);
                } 
                        
                if (msg != null)  {
                	RenvaZa.getInstance().showStatusMessage(msg);
                } 
        	}
			
        	if (currentError == CODE_1006) {                    // downloading a new visu
                String autoreload = entry.getValue("autoreload");
                RenvaZa.getInstance().stop();
                
                if (autoreload != null) {
                	try {
						// A missing or non-numeric autoreload value starts no timer.
						startReloadTimer(Integer.parseInt(autoreload));
					} catch (Exception e) {
					}	
                }
        	}    			
        }		
	}
	
	private void startReloadTimer(int autoreload) {

		// Only one reload timer can exist at a time, and a negative delay starts none.
		if (reloadTimer == null && autoreload >= 0) {
			reloadTimer = new PeriodicTask(
					new Controller() {
					  public void onIndex(int index) { 
						  reloadVisu();
					  	}
					  }, autoreload, 0);
			reloadTimer.start();
			reloadTimer.resumeTask();
		}	
	}
	
	private void resetDisplay() {
        RenvaZa.getInstance().showStatusMessage("");
        RenvaZa.getInstance().removeHtmlPanel();
	}
	
	private void reloadVisu() {
		RenvaZa.getInstance().reloadVisu();
		System.out.println("Reloading the visu after a detected download");
		// Clearing first resets the display; nulling the timer afterwards lets a later CODE_1006
		// start a new one.
		clearError();
		
		if (reloadTimer != null) {
			reloadTimer.pause();
			reloadTimer.stopTask();
			reloadTimer = null;
		}
	}
}
