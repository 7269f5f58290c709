/*
 * Base type for XML tree nodes; each node writes itself into a buffer and reports TEXT or ELEMENT.
 */
package renvaza.xml;

public abstract class XmlNode {	
	
	public static final int TEXT = 0;
	public static final int ELEMENT = 1;


	public abstract void write(StringBuffer buffer, int indent);

	public abstract int nodeType();

	// no indentation is written
	protected static void writeIndent(StringBuffer buf, int count) {
	}	
}
