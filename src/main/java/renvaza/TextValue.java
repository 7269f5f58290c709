package renvaza;

public class TextValue extends VisuVariable {
	
	protected String text ;
	
	/**
	 * Origin is always 0,0; the text is kept apart from the value.
	 */
	public TextValue(int n,int t,String value, String programName, boolean f, String text) {
		super(0, 0, n, t, value, programName, f);
		this.text = text ;
	}
	
    @Override
	public Object clone() {
		// The clone starts from the stored value as is and has no copied listeners.
		return new TextValue(length, type, value, name, false, text) ;
	}
	
    @Override
	public String getText() {
		return text ;
	}
	
}
