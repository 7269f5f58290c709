package renvaza.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Creates the views that show the HTML text or page of an error panel.
 */
public class HtmlPanelFactory {

	public static ViewHost create() {
		return new HtmlView();
	}

	/**
	 * A ViewHost showing HTML in a scrollable editor pane. The pane sits in an AWT Panel, so
	 * RenvaZa's own drawing does not paint over it.
	 */
	static class HtmlView implements ViewHost {
		/**
		 * The content type must be set before text is given, or the text is not read as HTML.
		 */
		private JEditorPane pane = new JEditorPane();
		private Panel host = new Panel(new BorderLayout());

		HtmlView() {
			pane.setContentType("text/html");
			host.add(new JScrollPane(pane), BorderLayout.CENTER);
		}

		public void setInteractive(boolean interactive) {
			pane.setEditable(interactive);
		}

		/**
		 * Shows 'value' as content of the MIME type 'name', e.g. "text/html".
		 */
		public void setParameter(String name, String value) {
			// setContentType replaces the editor kit and clears the document, so it must come
			// before setText.
			pane.setContentType(name);
			pane.setText(value);
		}

		public void showDocument(URL url) throws Exception {
			// An IOException from loading the page passes to the caller.
			pane.setPage(url);
		}

		/**
		 * Replaces the shown content by the HTML text 'name'.
		 */
		public void sendCommand(String name) {
			// The text is read with the content type set last, which is HTML unless setParameter
			// changed it.
			pane.setText(name);
		}

		public Component getComponent() {
			return host;
		}
	}
}
