package renvaza.xml;

/**
 * XML text node
 */
public class TextNode extends XmlNode {

	protected String text = "";
	
	public TextNode() {}
	
	public TextNode(String text) {
		this.text = text;
	}

	public void write(StringBuffer buf, int indent) {
        for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // Characters at or below space, including space itself, above 127 and the markup
                // characters '&', '<' and '"' become numeric references, e.g. ' ' gives "&#32;"
                // and 'é' gives "&#233;"; a surrogate pair gives one reference. All others are
                // copied as is.
                if (ch <= ' ' || ch > 127 || ch == '&' || ch == '<' || ch == '"') {
                        int codePoint = text.codePointAt(i);
                        buf.append("&#");
                        buf.append(codePoint);
                        buf.append(";");
                        i += Character.charCount(codePoint) - 1;
                }
	            else
                	buf.append(ch);
        }
	}
	
	public int nodeType() {
		return TEXT;
	}
	
	/**
	 * Sets the text of an text node
	 * 
	 * @param text The text of an text node
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Sets the text of an text node
	 * 
	 * @param val The text of an text node
	 */
	public void setText(int val) {
		this.text = new Integer(val).toString();
	}
	
	public String getText() {
		return text;
	}
}
