/*
 * Callback with a single no-argument method that implementers run when invoked.
 */
package renvaza.loader;

public interface Callback {
	public void call();
}
