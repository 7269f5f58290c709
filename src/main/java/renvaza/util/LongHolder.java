/*
 * Mutable box holding one long, so code can pass a value around and update it through a shared
 * object.
 */
package renvaza.util;

public class LongHolder
{
    private long value;

    public LongHolder(long value)
    {
        this.value = value;
    }

    /**
     *  Gets the value.
     */
    public long getValue()
    {
        return value;
    }

    /**
     *  Sets the value.
     */
    public void setValue(long value)
    {
        this.value = value;
    }
}
