/*
 * Polls the server for status and passes the events it finds to its own ErrorController. Each poll
 * sends "|a|statusCode|language|" and reads the pipe-separated reply that follows that prefix in
 * the same buffer. statusCode is a bitmask of what to ask for; 0 stops polling. Download and error
 * flags raise errors, and a reply with no event clears the error.
 */
package renvaza.loader;

import java.util.StringTokenizer;

import renvaza.RenvaZa;

public class StatusReader {
	private static final int FLAG_DOWNLOAD = 0x01;
	private static final int FLAG_ERROR = 0x02;
	private static final int MAX_FAILURES = 5;
	private static final int STATE_RETRY = 2;

	/**
	 * Both the download and error information are requested until replies narrow the mask or
	 * failures set it to 0.
	 */
	private int statusCode = FLAG_DOWNLOAD | FLAG_ERROR;
	private int failureCount = 0;
	private int repeatCount = 0;
	
	private ErrorController errorController = new ErrorController();
	
	public StatusReader() {
	}

	public void readStatus() {

		if (statusCode != 0 && !RenvaZa.getInstance().getCore().isLoginPending()) {
			StringBuffer buf = new StringBuffer();
			buf.append('|');  
			buf.append('a');
			buf.append('|');  
			buf.append(statusCode);
			buf.append('|');  
			buf.append(VisuLoader.getCurrentLanguage());
			buf.append('|');
			
			String prefix = buf.toString();

			if (!RenvaZa.getInstance().getCore().sendHttpRequest(null, buf, -1)) {
				// nothing to read
				logFailure("ReadStatus failed due to communication error");
				return;
			}
			
			String data = buf.toString().substring(prefix.length());
		
			StringTokenizer tokens = new StringTokenizer(data, "|");
			int count = tokens.countTokens();
			
			// A reply needs at least the flags token and one value.
			if (count == 0 || count == 1) {
				logFailure("ReadStatus failed due to invalid response: " + data);
				return;
			}
			
			String token = tokens.nextToken();
			try {
				boolean eventRaised = false;
				
				long flags = Long.parseLong(token); 			
				// This flag value marks a general error, and its code follows as the next token.
				if (flags == 0x80000000L) {
					reportError(Integer.parseInt(tokens.nextToken().trim())); 			
					eventRaised = true;
				}
				else {
					// After STATE_RETRY (2) differing replies, the mask keeps only the bits the
					// reply shares; for example, mask 3 with reply flags 1 becomes 1, and error
					// codes are no longer requested.
					if (flags != statusCode) {
						repeatCount++;
						if (repeatCount >= STATE_RETRY)
							statusCode = (int)flags & statusCode;
					}
					else  
						repeatCount = 0;
					
					if ((flags & FLAG_DOWNLOAD) != 0) {
						token = tokens.nextToken().trim();
						
						long lastStamp = Long.parseLong(token); 			
						// A local timestamp of -1 never counts as a download.
						if (lastStamp != RenvaZa.getInstance().getTimeStamp() && RenvaZa.getInstance().getTimeStamp() != -1) {
							eventRaised = true;
							handleDownload();
						}
					}
					
					if ((flags & FLAG_ERROR) != 0) {
						// applyErrorCode is evaluated first, so it runs even when a download was
						// already raised.
						eventRaised = applyErrorCode(Integer.parseInt(tokens.nextToken().trim())) || eventRaised; 			
					}
				}
				failureCount = 0;
				if (!eventRaised)
					errorController.clearError();
			}
			catch (Exception ex) {
				// Missing tokens or unparsable numbers count as a failed read.
				logFailure("ReadStatus failed due to invalid response: " + data);
				return;
			}
		}
	}
	
	private void reportError(int errorCode) {
		switch (errorCode) {
			case 0x01:
				logFailure("General Error: Invalid Request");
			break;
			case 0x02:
				System.out.println("General Error: PLC not available");
				errorController.raiseError(ErrorController.CODE_1000);
			break;
			default:
				System.out.println("General Error: unknown");
				errorController.raiseError(ErrorController.CODE_1001);
			break;
		}
	}

	private void handleDownload() {
		System.out.println("Download detected");
		errorController.raiseError(ErrorController.CODE_1006);
	}
	
	private boolean applyErrorCode(int error) {

		if (error == 0)
			return false;
		
		switch (error) {
			case 1: 	
				errorController.raiseError(ErrorController.CODE_1002);
			break;
			
			case 2: 
			case 3: 
			case 4: 
			case 8: 
				errorController.raiseError(ErrorController.CODE_1004);
			break;
			
			// After CODE_1003 (4) is stored, the CODE_1005 (6) raise that follows has no effect.
			case 5: 
			case 6: 
			case 7: 
				errorController.raiseError(ErrorController.CODE_1003);
				// falls through
			default:
				errorController.raiseError(ErrorController.CODE_1005);
			break;
		}
		
		return true;
	}
	
	/**
	 * Only the first failure of a streak is printed; the fifth in a row sets statusCode to 0, and
	 * a successful parse resets the count.
	 */
	private void logFailure(String error) {
		if (failureCount == 0)
			System.out.println(error);
		failureCount++;
		if (failureCount >= MAX_FAILURES) {
			statusCode = 0;
			System.out.println("Stopped ReadStatus");
		}	
	}
	
}
