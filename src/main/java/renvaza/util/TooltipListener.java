/*
 * Mouse listener for text fields. On a click, and only when keypad use in dialogs is enabled, it
 * opens dialog 10 with the field's label, text and password flag. It copies the keypad's text back
 * into the field when that dialog reports ACTION_PERFORMED.
 */
package renvaza.util;

import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import renvaza.RenvaZa;

/**
 * To display the keypad associated with textfields
 */

public class TooltipListener implements MouseListener
{
    private boolean password = false;
    private String label = "";
    /**
     * Set on each click and read later by the keypad callback, so a listener shared by several
     * fields writes back to the last one clicked.
     */
    private TextField field = null;

    public TooltipListener( boolean password )
    {
        this.password = password;
	}
	
    public TooltipListener( String label, boolean password )
	{
		this.label = label;
        this.password = password;
	}
	
    public TooltipListener( String label )
    {
        this.label = label;
    }

	public void mouseClicked( MouseEvent event )
	{
        if( !RenvaZa.getInstance().isKeypadInDialogs() )
        {
            return;  //no keypad integrated
        }

		// Clicks on anything other than a TextField are ignored.
		if( !(event.getComponent() instanceof TextField) )
		{
			return;
		}

		field = (TextField)event.getComponent();

		// Passed to dialog 10 in this order: label, current text, password flag, result listener.
		Vector vec = new Vector();
		vec.addElement( label );
		vec.addElement( field.getText() );
		vec.addElement( new Boolean( password ) );
        vec.addElement( new ActionListener()
		{
			public void actionPerformed( ActionEvent event )
			{
                if( event.getSource() instanceof KeyboardPanel )
				{
                    KeyboardPanel panel = (KeyboardPanel)event.getSource();

                    // Other event IDs close the keypad without changing the field.
                    if( event.getID() == ActionEvent.ACTION_PERFORMED )
					{
						field.setText( panel.getText() );
					}

                    RenvaZa.getInstance().closeDialog( 10, false, null );
				}
			}
		} );

        RenvaZa.getInstance().showDialog( 10, vec );
	}
	
	public void mouseEntered( MouseEvent event ){}
	public void mouseExited( MouseEvent event ){}
	public void mousePressed( MouseEvent event ){}
	public void mouseReleased( MouseEvent event ){}
}
