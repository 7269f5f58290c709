/*
 * A variable placed at origin 0,0 that carries an extra fixed text, returned by getText, which
 * clone copies without reparsing the value.
 */
package renvaza;

public class TextValue extends VisuVariable {
	
	protected String text ;
	
	public TextValue(int length,int type,String value, String programName, boolean parse, String text) {
		super(0, 0, length, type, value, programName, parse);
		this.text = text ;
	}
	
    @Override
	public Object clone() {
		return new TextValue(length, type, value, name, false, text) ;
	}
	
    @Override
	public String getText() {
		return text ;
	}
	
}
