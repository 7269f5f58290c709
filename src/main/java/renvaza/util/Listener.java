/*
 * Callback interface that receives a single int through onValue.
 */
package renvaza.util;

public interface Listener {

	public void onValue (int i);
	
}
