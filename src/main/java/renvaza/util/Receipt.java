package renvaza.util;

import java.util.Vector;

/**
 * A named list of VisuVariables (a receipt or watch list page); RenvaZa writes, reads and sends
 * the variables of the current page.
 */
public class Receipt {
	private String name;
	private Vector variables;

	public Receipt(String name, Vector vars) {
		this.name = name;
		// A null list becomes an empty one, so getVariables never returns null.
		this.variables = (vars != null) ? vars : new Vector();
	}

	public String getName() {
		return name;
	}

	public Vector getVariables() {
		// Returns the receipt's own list, so changes by the caller change the receipt.
		return variables;
	}
}
