/*
 * Callback for passing a single integer index to an implementer.
 */
package renvaza.util;

public interface Controller
{
	public void onIndex( int index );
}
