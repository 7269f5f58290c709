/*
 * Pairs one numeric value with a long timestamp, and both can be changed after creation.
 */
package renvaza.chart;

class ValueTime {

	protected double value;
	protected long time;
	
	public 
	ValueTime(double value, long time) {
		
		this.value = value;
		this.time = time;
	}
	
	public double getValue() {return value;}
	public long getTime() {return time;}
	
	public void setValue(double x) {value = x;}
	public void setTime(long t) {time = t;}
	
	@Override
	public String toString() {
		// Ends with a newline, so consecutive samples print on separate lines.
		return ("Value : "+value+"  Time : "+time+"\n");
	}
}
