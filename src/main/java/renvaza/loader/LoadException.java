/*
 * Checked exception with an optional detail message and no other state.
 */
package renvaza.loader;

public class LoadException extends Exception {
	public LoadException() { }
	
	public LoadException(String message) {
		super(message);
	}

}
