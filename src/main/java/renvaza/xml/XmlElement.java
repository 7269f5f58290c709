package renvaza.xml;

import java.util.Vector;

/**
 * A XML element
 */
public class XmlElement extends XmlNode {

	/**
	 * Sentinel name; an element with it writes only its children. XmlDocument uses the same
	 * name.
	 */
	static final String ROOT_TAG = " r o o t ";

	protected String tagName = "";
	protected Vector attributeNames = new Vector();
	/**
	 * Parallel to attributeNames; both vectors grow together, one value per name.
	 */
	protected Vector attributeValues = new Vector();
	protected Vector children = new Vector();
	
	/**
	 * Create a XML element with the specified tagname
	 * 
	 * @param tagName The tagname of the element
	 */
	public XmlElement(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Write the element and its subelements into the buffer
	 * 
	 * @param buf The StringBuffer object where the XML representation of the element will be written
	 * @param indent The nesting depth of the element
	 */
	public void write(StringBuffer buf, int indent) {

	    boolean isRoot = tagName.compareTo(ROOT_TAG) == 0;

		// Check, if all children are TextNodes
		boolean textOnly = true;
		// Stays true when every child is text, or there are none.
		for (int i = 0; i < children.size(); i++)
			if (((XmlNode)children.elementAt(i)).nodeType() != TEXT) {
				textOnly = false;
				break;
			}
		
		if (!isRoot) {
	
			// Write the opening Tag
			writeIndent(buf, indent);
			buf.append('<');
			buf.append(tagName);
			for (int i = 0; i < attributeNames.size(); i++) {
				buf.append(' ');
				buf.append((String)attributeNames.elementAt(i));
				buf.append("=\"");
				new TextNode((String)attributeValues.elementAt(i)).write(buf, indent);
				buf.append('"');
			}
			// A space follows the opening tag and precedes the closing one, e.g. <a x="1"> hi
			// </a>.
			buf.append("> ");
		}

		// write children
		for (int i = 0; i < children.size(); i++) {
			XmlNode node = (XmlNode)children.elementAt(i);
			if (!textOnly && node.nodeType() == XmlNode.TEXT)
				writeIndent(buf, indent + 1);
			node.write(buf, indent + 1);
		}

		if (!isRoot) {
			// Write the closing tag
			if (!textOnly)
				writeIndent(buf, indent);
			buf.append(" </");
			buf.append(tagName);
			buf.append('>');
		}
	}

	public int nodeType() {
		return ELEMENT;
	}
		
	public void addAttribute(String name, String value) {
		attributeNames.addElement(name);
		attributeValues.addElement(value);
	}	
	
	public void addAttribute(String name, int value) {
		addAttribute(name, new Integer(value).toString());
	}	

	public void addChild(XmlNode child) {
		children.addElement(child);		
	}
	
	/**
	 * Collapses each run of adjacent text children into the first, e.g. [T"a", T"b", E, T"c"]
	 * becomes [T"ab", E, T"c"], and recurses into elements. Any non-text child must be an
	 * XmlElement.
	 */
	void mergeTextChildren() {
		for (int i = 0; i < children.size(); i++) {
			XmlNode node = (XmlNode)children.elementAt(i);
			int startIndex = i;
			int lastIndex = i;
			
			if (node.nodeType() == TEXT) {
				for (int j = i + 1; j < children.size(); j++) {
					if (((XmlNode)children.elementAt(j)).nodeType() != TEXT)
						break;
					lastIndex = j;	
				}
				StringBuffer buf = new StringBuffer();
				for (int j = startIndex; j <= lastIndex; j++) {
					// merged nodes are removed, so the next one is always right after the first
					TextNode textNode = (TextNode)children.elementAt(j > startIndex ? startIndex + 1 : startIndex);
					buf.append(textNode.getText());
					if (j > startIndex)
						children.removeElementAt(startIndex + 1);
				}
				((TextNode)children.elementAt(startIndex)).setText(buf.toString());
			}
			else {
				 ((XmlElement)node).mergeTextChildren();
			}	
		}	
	}
}
