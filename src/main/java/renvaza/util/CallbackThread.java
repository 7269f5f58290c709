/*
 * Defers a variable write to its own thread. run polls the RenvaZa instance every 10 ms until
 * isPainting returns false, then passes key and value to the loader's writeVariable.
 */
package renvaza.util;

import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;

public class CallbackThread extends Thread{
	
	private RenvaZa visu = null;
	private VisuLoader loader = null;
	private String key = null;
	private String value = null;

	public CallbackThread(RenvaZa visu, VisuLoader loader, String key, String value) {
		super();
		this.visu = visu;
		this.loader = loader;
		this.key = key;
		this.value = value;
	}

	@Override
	public void run() 
	{
		try{
			while (visu.isPainting())
			{
				sleep(10);
			}
			// An interrupt during the wait ends run through the empty catch, so the write never
			// happens.
			loader.writeVariable(key, value);
		} catch (InterruptedException e) {}
	}

}
