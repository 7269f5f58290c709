/*
 * Singly linked list node pairing a ColumnSpec with the next node.
 */
package renvaza.util;

import renvaza.chart.ColumnSpec;

public class ElementReference
{
	public ColumnSpec element = null;
	public ElementReference next = null;
}
