/*
 * Holds a maximum and a current position that step commands move, with small and large step sizes;
 * reset restores every field to its starting value.
 */
package renvaza.chart;

class StepController {

	private double max=1000,stepsmall=1,steplarge=10,current=0,limit=1000,offset=0,zoom=1,count=10;
	private int bufferlength=1000,bufferhalflength=10000;

	public StepController() {
	}

	public void setMax(double max) {
		this.max=max;
	}

	public void setCurrent(double current) { 
		this.current=current;
	}

	// type 1 changes the maximum, type 2 moves the current position
	public void adjustByStep(int type,boolean dir,boolean large) {

		// The maximum always moves by 100 whatever the step sizes, and dir true lowers it; no
		// bound is applied to the current position here.
		switch(type) {
			case 1 : 
				if (dir) {
					max-=100;
			    	} else {
					max+=100;
			    	}
				break;
			case 2:
				if (dir) {
					if (large) {
						current+=steplarge;
					} else {
						current+=stepsmall;
			    		}
			    	} else {
					if (large) {
					       	current-=stepsmall;
			    		} else {
						current-=steplarge;
			    		}
			    	}
				break;
		}
	}
	
	public void reset() {
		max=1000;
		stepsmall=1;
		steplarge=10;
		current=0;
		limit=1000;
		bufferlength=1000;
		bufferhalflength=10000;
		offset=0;
		zoom=1;
		count=10;
	}

	void onReset() {
	}
	
	public double getCurrent() {
		return current;
	}
	
	public double getMax() {
		return max;
	}

	public double getOffset() {
		return offset;
	}

	public double getLimit() {
		return max;
	}
	
	public boolean setSteps(double large,double small) {
		boolean bChanged=false;
		steplarge=large;
		// A zero small step is derived as a fifth of the large one, so 10 gives 2 and the call
		// returns false; an explicit small step returns true.
		if (small==0) {
			stepsmall=steplarge/5;
		} else {
			stepsmall=small;
			bChanged=true;
		}
		return bChanged;
	}
}
