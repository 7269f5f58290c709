package renvaza.xml;

/**
 * XmlDocument represents a XML document.
 */
public class XmlDocument {

	protected XmlElement root = new XmlElement(XmlElement.ROOT_TAG);

	/**
	 * Create an empty XML document
	 */
	public XmlDocument() {
	}

	public XmlElement getRoot() {
		return root;
	}
	
	/**
	 * Merges text nodes in place before writing, so the tree changes; always returns true.
	 */
	public boolean render(StringBuffer out) {
		root.mergeTextChildren();
		root.write(out, 0);
		return true;
	}
}
