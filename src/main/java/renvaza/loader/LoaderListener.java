package renvaza.loader;

/**
 * Receives LocalVariables change notifications, registered through LocalVariables.setListener.
 */
public interface LoaderListener {
	
	/**
	 * Called if a variable in the variable cache changed.
	 */
	public void onCacheChanged();
}
