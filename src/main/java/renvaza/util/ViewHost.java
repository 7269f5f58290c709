package renvaza.util;

import java.awt.Component;
import java.net.URL;

/**
 * Interface of the container hosting the RenvaZa view.
 */
public interface ViewHost
{
	void setInteractive(boolean interactive);

	void setParameter(String name, String value);

	/**
	 * Implementations may throw any exception; callers must handle it.
	 */
	void showDocument(URL url) throws Exception;

	void sendCommand(String name);

	/** Return the view component. */
	Component getComponent();
}
