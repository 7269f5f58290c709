/*
 * Holds an optional string and asks its CookieSettings to mark itself dirty when an existing value
 * is replaced.
 */
package renvaza.util;

public class CookieValue
{
    private CookieSettings listener;
    private String value;

	public CookieValue( CookieSettings listener )
	{
		this.listener = listener;
		value = null;
	}

    public void setLanguage( String val )
	{
        // This is a reference comparison. Setting from null never marks dirty, and an empty string
        // clears the value.
        boolean changed = value != null && val != value;

        if( val.length() == 0 )
		{
			value = null;
		}
		else
		{
            value = val;
		}

        if( changed )
        {
            listener.markDirty();
        }
	}

	public String getLanguage()
	{
		return value;
	}
}
