/*
 * Mutable holder for one int, read and replaced through its getter and setter.
 */
package renvaza.util;

public class IntBox {
	
	private int value;
	
	public IntBox(int v)
	{
		value = v;
	}
	
	public int getValue()
	{
		return value;
	}
	
	public void setValue(int v)
	{
		value = v;
	}

}
