package renvaza.util;

import renvaza.RenvaZa;

/**
 * This utility-class is used to support a systemwide handling of keyboard events.
 *
 * Microsoft's VM does not support java.awt.KeyboardFocusManager to register a
 * AWTKeyEvent-Dispatcher. So the functionality is no more supported in the RenvaZa
 * by defining the variable noPermanentKeyboard
 */

public final class KeyEventUtils
{
    private static boolean noPermanentKeyboard = false;
    private static KeyEventDispatcherUtils dispatcher = null;

	//==================================================================================================================
	// Public methods
	//==================================================================================================================
	/**
     * Use this Method to install a new systemwide AWTKeyEvent-Dispatcher.
	 * @param visu the Renvaza to handle the keyevents
	 */
    public static void install( RenvaZa visu )
	{
		// Each call registers another dispatcher, so calling this twice delivers every key twice.
		if( !noPermanentKeyboard )
		{
            dispatcher = new KeyEventDispatcherUtils();
            dispatcher.addKeyEventDispatcher( visu );
		}
	}

	//==================================================================================================================
	// Private methods
	//==================================================================================================================
    static
	{
		// Microsoft's VM does not support java.awt.KeyboardFocusManager to register
		// a AWTKeyEvent-Dispatcher, so check for it first

		checkKeyboardSupport();
	}

	/**
	 * Runs from the static initializer, so the flag is settled before install can be called.
	 */
	private static void checkKeyboardSupport()
	{
		try
		{
			// Class.forName throws ClassNotFoundException when the class is absent, which the
			// catch below turns into the flag.
			Class.forName( "java.awt.KeyboardFocusManager" );
			noPermanentKeyboard = false;
		}
		catch( Exception e )
		{
			System.out.println( "KeyEventUtils: Microsoft VM detected --> No permanent keyboard usage possible" );
			noPermanentKeyboard = true;
		}
	}
}
