/*
 * Pairs a rectangle with an ElementReference node, both replaceable through setters, and carries a
 * dirty flag.
 */
package renvaza.util;

import java.awt.Rectangle;

public class NodeBounds
{
    private Rectangle bounds = null;
    private ElementReference node = null;
    /**
     * Starts false. This class only ever sets it to true and never clears it.
     */
    private boolean dirty = false;

    public NodeBounds( Rectangle bounds, ElementReference node )
    {
        this.bounds = bounds;
        this.node = node;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public void setBounds( Rectangle bounds )
    {
        this.bounds = bounds;
    }

	public ElementReference getNode()
	{
		return node;
	}

    public void setNode( ElementReference node )
    {
        this.node = node;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void markDirty()
    {
        dirty = true;
    }
}
