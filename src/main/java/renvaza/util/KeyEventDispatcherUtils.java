package renvaza.util;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import renvaza.RenvaZa;

/**
 * This utility-class is used to support a systemwide handling of keyboard events.
 */

public class KeyEventDispatcherUtils implements KeyEventDispatcher
{
    private RenvaZa visu = null;

    public boolean dispatchKeyEvent( KeyEvent e )
    {
        visu.handleKeyAction( e );
		// Returning false lets the event go on to its normal target, so visu sees every key
		// without consuming it.
		return false;
	}

    public void addKeyEventDispatcher( RenvaZa visu )
    {
        this.visu = visu;
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher( this );
    }
}
