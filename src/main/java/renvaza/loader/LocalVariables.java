/*
 * Caches VisuVariable entries by name and tells one optional LoaderListener when the cache
 * changes. A new name, a removal or a clear always notifies. Replacing an existing name notifies
 * only if the origin, type or length differs.
 */
package renvaza.loader;

import java.util.Hashtable;

import renvaza.VisuVariable;
import renvaza.util.StringUtil;

public class LocalVariables {
	private Hashtable entries = new Hashtable();
	private LoaderListener listener = null;

	public LocalVariables() {}
	
	public void store(String name, VisuVariable v) {
		// The entry returned by put is the one being replaced, so the old and new values can be
		// compared after storing.
		Object prev = entries.put(name, v);
		if (prev == null)
			notifyListener();
		else {
			VisuVariable var = (VisuVariable)prev; 
			if (	var.getOriginX() != v.getOriginX() ||
					var.getOriginY() != v.getOriginY() ||
					var.getType() != v.getType() ||
					var.getLength() != v.getLength())
					notifyListener();
		}
	}
	
	public void remove(String name) {
		entries.remove(name);
		notifyListener();
	}

	public void clear() {
		entries.clear();
		notifyListener();
	}

	public VisuVariable get(String name) {
		return (VisuVariable)entries.get(name);
	}

	public boolean contains(String name) {
		return entries.containsKey(name);	
	}
	
	public void setListener(LoaderListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Adds every cached entry to the caller's table.
	 */
	public void copyInto(Hashtable hash) {
		StringUtil.putAllEntries(hash, entries);
	}	
	
	private void notifyListener() {
		if (listener != null) 
			listener.onCacheChanged();
	}
}
