/*
 * Places each visible child of a container at the position stored for it, measured from the
 * container's insets. The container is sized to the farthest right and bottom edge among those
 * children. Constraints are kept per component from addLayoutComponent until
 * removeLayoutComponent. Both layoutContainer and the size queries hold the AWT tree lock while
 * they read the children.
 */
package renvaza.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Hashtable;

/**
 * Absolute (XY) layout: each component is placed at the position and size of the
 * XYConstraints (or ElementConstraints) it was added with. A width or height of 0 or less
 * takes the component's preferred size.
 */
public class Layout implements LayoutManager2 {

	/**
	 * Keyed by component; an entry exists only after an add with XYConstraints.
	 */
	private Hashtable constraints = new Hashtable();

	public Layout() {
	}

	public void addLayoutComponent(Component comp, Object c) {
		// Any other constraints object, or null, stores nothing, so the component is laid out with
		// default constraints.
		if (c instanceof XYConstraints)
			constraints.put(comp, ((XYConstraints) c).clone());
	}

	/**
	 * Adds by name store no constraints.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private XYConstraints getConstraints(Component comp) {
		XYConstraints c = (XYConstraints) constraints.get(comp);
		// The fallback is a new object on each call and is never stored.
		return c != null ? c : new XYConstraints();
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets ins = parent.getInsets();
			int n = parent.getComponentCount();
			for (int i = 0; i < n; i++) {
				Component comp = parent.getComponent(i);
				// Hidden components are neither moved nor counted in the container's size.
				if (!comp.isVisible())
					continue;
				XYConstraints c = getConstraints(comp);
				// The preferred size is asked only when a dimension falls back to it; for example,
				// constraints 10,20,0,30 with insets left 2 and top 3 give bounds 12, 23, the
				// preferred width and 30.
				Dimension pref = (c.width > 0 && c.height > 0) ? null : comp.getPreferredSize();
				comp.setBounds(ins.left + c.x, ins.top + c.y,
					c.width > 0 ? c.width : pref.width,
					c.height > 0 ? c.height : pref.height);
			}
		}
	}

	private Dimension layoutSize(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			Insets ins = parent.getInsets();
			int w = 0;
			int h = 0;
			int n = parent.getComponentCount();
			for (int i = 0; i < n; i++) {
				Component comp = parent.getComponent(i);
				if (!comp.isVisible())
					continue;
				XYConstraints c = getConstraints(comp);
				Dimension d = (c.width > 0 && c.height > 0) ? null
					: (preferred ? comp.getPreferredSize() : comp.getMinimumSize());
				// A child at x 50 with width 0 and a width of 40 from its size query widens the
				// result to 90.
				w = Math.max(w, c.x + (c.width > 0 ? c.width : d.width));
				h = Math.max(h, c.y + (c.height > 0 ? c.height : d.height));
			}
			// w and h start at 0, so the origin always lies inside the measured area.
			return new Dimension(w + ins.left + ins.right, h + ins.top + ins.bottom);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
