/*
 * Stores rectangles paired with element references and finds, for a query rectangle, the nearest
 * stored entry in each of four directions. Each private find method keeps only entries lying
 * wholly on one side of the query and ranks them first by overlap on the other axis, then by gap
 * size. The public getters turn the winning index into its bounds or its node, or return null when
 * no entry qualifies. Entries pile up through add until clear empties the index.
 */
package renvaza.util;

import java.awt.Rectangle;
import java.util.Vector;

public class NeighbourIndex {

	/**
	 * Holds NodeBounds in insertion order; the find methods return positions in this list.
	 */
	private Vector entries = new Vector();
	
	// Returns 0 if the ranges [a,b] and [c,d] overlap or touch, otherwise the negative size of the gap
	public static int overlap(int a, int b, int c, int d) 
	{
		// Narrows both ranges to their intersection. For [0,10] and [15,20], a becomes 15 and b
		// stays 10, so i is -5. For [0,10] and [5,20], i is 5 and the result is 0.
		if (a <= c)
			a = c;
		if (b >= d)	  
			b = d;
		int i = b - a;
		if (i > 0)
			return 0;
		return i;
	}

	public void clear() 
	{
		entries.removeAllElements();
	}

	public void add(Rectangle r, ElementReference node) 
	{
		entries.addElement(new NodeBounds(r, node));
	}

	public int count() 
	{
		return entries.size();
	}

	public NodeBounds getEntry(int i) 
	{
		// The cast holds because add is the only method here that inserts into entries.
		return (NodeBounds)entries.elementAt(i);
	}

	/**
	 * Keeps entries whose right edge is at or left of r.x. It prefers the highest vertical overlap
	 * value, so 0 beats any gap, then the smallest horizontal distance. On a full tie the earlier
	 * index stays, and it returns -1 when there is no candidate.
	 */
	private int findLeft(Rectangle r) 
	{
		int qualityOverlapMax = -32767;
		int qualityDistMin = 32767;
		int result = -1;
		for (int i = 0; i < count(); i++) 
		{
			int distance = r.x - (getEntry(i).getBounds().x + getEntry(i).getBounds().width);
			// A distance of 0 means the edges touch, which still counts as lying to the left.
			if (distance >= 0) 
			{
				int overlap = overlap(r.y, r.y + r.height, getEntry(i).getBounds().y, getEntry(i).getBounds().y + getEntry(i).getBounds().height);
				if (overlap > qualityOverlapMax) 
				{
					qualityOverlapMax = overlap;
					qualityDistMin = distance;
					result = i;
				} else if (qualityOverlapMax == overlap && distance < qualityDistMin) 
				{
					qualityDistMin = distance;
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Same ranking as findLeft, turned vertical: candidates end at or above r.y, and overlap is
	 * measured on x.
	 */
	private int findAbove(Rectangle r) 
	{
		int qualityOverlapMax = -32767;
		int qualityDistMin = 32767;
		int result = -1;
		for (int i = 0; i < count(); i++) 
		{
			int distance = r.y - (getEntry(i).getBounds().y + getEntry(i).getBounds().height);
			if (distance >= 0) 
			{
				int overlap = overlap(r.x, r.x + r.width, getEntry(i).getBounds().x, getEntry(i).getBounds().x + getEntry(i).getBounds().width);
				if (overlap > qualityOverlapMax) 
				{
					qualityOverlapMax = overlap;
					qualityDistMin = distance;
					result = i;
				} else if (qualityOverlapMax == overlap && distance < qualityDistMin) 
				{
					qualityDistMin = distance;
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of findLeft: candidates start at or right of r's right edge.
	 */
	private int findRight(Rectangle r) 
	{
		int qualityOverlapMax = -32767;
		int qualityDistMin = 32767;
		int result = -1;
		for (int i = 0; i < count(); i++) 
		{
			int distance = getEntry(i).getBounds().x - (r.x + r.width);
			if (distance >= 0) 
			{
				int overlap = overlap(r.y, r.y + r.height, getEntry(i).getBounds().y, getEntry(i).getBounds().y + getEntry(i).getBounds().height);
				if (overlap > qualityOverlapMax) 
				{
					qualityOverlapMax = overlap;
					qualityDistMin = distance;
					result = i;
				} else if (qualityOverlapMax == overlap && distance < qualityDistMin) 
				{
					qualityDistMin = distance;
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of findAbove: candidates start at or below r's bottom edge.
	 */
	private int findBelow(Rectangle r) 
	{
		int qualityOverlapMax = -32767;
		int qualityDistMin = 32767;
		int result = -1;
		for (int i = 0; i < count(); i++) 
		{
			int distance = getEntry(i).getBounds().y - (r.y + r.height);
			if (distance >= 0) 
			{
				int overlap = overlap(r.x, r.x + r.width, getEntry(i).getBounds().x, getEntry(i).getBounds().x + getEntry(i).getBounds().width);
				if (overlap > qualityOverlapMax) 
				{
					qualityOverlapMax = overlap;
					qualityDistMin = distance;
					result = i;
				} else if (qualityOverlapMax == overlap && distance < qualityDistMin) 
				{
					qualityDistMin = distance;
					result = i;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the stored rectangle of the left neighbour itself, or null when nothing lies to the
	 * left.
	 */
	public Rectangle getLeftBounds(Rectangle r) 
	{
		int i = findLeft(r);
		if (i < 0)
			return null;
		return getEntry(i).getBounds();
	}

	public Rectangle getAboveBounds(Rectangle r) 
	{
		int i = findAbove(r);
		if (i < 0)
			return null;
		return getEntry(i).getBounds();
	}

	public Rectangle getRightBounds(Rectangle r) 
	{
		int i = findRight(r);
		if (i < 0)
			return null;
		return getEntry(i).getBounds();
	}

	public Rectangle getBelowBounds(Rectangle r) 
	{
		int i = findBelow(r);
		if (i < 0)
			return null;
		return getEntry(i).getBounds();
	}

	/**
	 * Runs the same search as getLeftBounds but yields the paired node, so asking for both bounds
	 * and node repeats the scan.
	 */
	public ElementReference getLeftNode(Rectangle r) 
	{
		int i = findLeft(r);
		if (i < 0)
			return null;
		return getEntry(i).getNode();
	}

	public ElementReference getAboveNode(Rectangle r) 
	{
		int i = findAbove(r);
		if (i < 0)
			return null;
		return getEntry(i).getNode();
	}

	public ElementReference getRightNode(Rectangle r) 
	{
		int i = findRight(r);
		if (i < 0)
			return null;
		return getEntry(i).getNode();
	}

	public ElementReference getBelowNode(Rectangle r) 
	{
		int i = findBelow(r);
		if (i < 0)
			return null;
		return getEntry(i).getNode();
	}

}
