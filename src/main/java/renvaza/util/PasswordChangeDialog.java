/*
 * Dialog panel for changing a level's password: the level is picked from a choice, and the old
 * password, new password and confirmation are typed into masked fields. The constructor places the
 * components and scales fonts when the panel is shrunk, and paintContent draws a title bar. OK
 * checks the old password against levelPasswords at the selected index and requires the two new
 * entries to match. It then stores the new one upper-cased through the core and closes the dialog;
 * otherwise it shows a message and stays open.
 */
package renvaza.util;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import renvaza.RenvaZa;

/**
 * <b>Level password changing</b><br>
 * <br>
 * This panel is actually a dialog where one can change the password of the
 * selected level. The old password the new one and the confirmation of the
 * new one are expected
 */

public class PasswordChangeDialog extends VisuPanel
{
    private boolean ready;
    private RenvaZa visu;

    protected Choice levelChoice;
    protected TextField oldPassword;
    protected TextField newPassword;
    protected TextField confirmPassword;

    protected int userLevel;
    protected String[] levelPasswords;

    protected String title;

    Color fillColor = new Color( 42,70,133 );

    /**
     * A single listener instance for the OK button, defined as the inner class below.
     */
    OkActionListener okAction = new OkActionListener();

    public PasswordChangeDialog( Layout layout, RenvaZa visu, int id, String title, Integer userLevel, String[] levelPasswords )
    {
        super( layout, visu, id, 0 );

        layout( new Rectangle( 1, 1,458, 198 ),new Rectangle( 0, 0, 460, 200 ) );

        // Unboxed here, so a null level throws. The value must lie in 0..7 for the select call
        // below to accept it.
        this.userLevel = userLevel.intValue();
        this.levelPasswords = levelPasswords;
        this.title = title;

        Label levelLabel = new Label( "User Level :" );
        Label oldPasswordLabel = new Label( "Old Password:" );
        Label newPasswordLabel = new Label( "New Password:" );
        Label confirmPasswordLabel = new Label( "Password Confirmation:" );

        levelChoice = new Choice();
        // Item positions are used as indexes into levelPasswords, so that array needs an entry for
        // each of the eight levels.
        levelChoice.addItem( "Level 0" );
        levelChoice.addItem( "Level 1" );
        levelChoice.addItem( "Level 2" );
        levelChoice.addItem( "Level 3" );
        levelChoice.addItem( "Level 4" );
        levelChoice.addItem( "Level 5" );
        levelChoice.addItem( "Level 6" );
        levelChoice.addItem( "Level 7" );
        levelChoice.select( this.userLevel );

        oldPassword = new TextField( 40 );
        oldPassword.setEchoChar( '*' );
        // Clicking opens the keypad when it is enabled, with the input hidden.
        oldPassword.addMouseListener( new TooltipListener( "Old password", true ) );

        newPassword = new TextField( 40 );
        newPassword.setEchoChar( '*' );
        newPassword.addMouseListener( new TooltipListener( "New password", true ) );

        confirmPassword = new TextField( 40 );
        confirmPassword.setEchoChar( '*' );
        confirmPassword.addMouseListener( new TooltipListener( "Password confirmation", true ) );

        Button okButton = new Button( "OK" );
        Button cancelButton = new Button( "Cancel" );

        okButton.addActionListener( okAction );

        cancelButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent event )
            {
                // Cancel closes without storing anything.
                PasswordChangeDialog.this.renvaZa.closeDialog( PasswordChangeDialog.this.elementId, false, null );
            }
        } );

        add( levelLabel, createDefaultElement( 10, 40, 100, 20 ) );
        add( levelChoice, createDefaultElement( 10, 65, 100, 20 ) );
        add( oldPasswordLabel, createDefaultElement( 140, 40, 200, 20 ) );
        add( oldPassword, createDefaultElement( 140, 65, 200, 20 ) );
        add( newPasswordLabel, createDefaultElement( 140, 90, 200, 20 ) );
        add( newPassword, createDefaultElement( 140, 115, 200, 20 ) );
        add( confirmPasswordLabel, createDefaultElement( 140, 140, 200, 20 ) );
        add( confirmPassword, createDefaultElement( 140, 165, 200, 20 ) );
        add( okButton, createDefaultElement( 360, 40, 70, 22 ) );
        add( cancelButton, createDefaultElement( 360, 70, 70, 22 ) );

        initCanvas();
        // When the panel is drawn below full scale, the tree is validated under the AWT tree lock
        // before the fonts are scaled.
        if( getScale() < 1 )
        {
            synchronized( this.getTreeLock() )
            {
                validateTree();
            }

            ComponentRegistry.scaleFonts( this );
        }
    }

    @Override
    protected void paintContent( Graphics g )
    {
        g.setColor( fillColor );

        // The bar starts at the mapped point (3, 2), is as tall as 20 mapped units, and stops
        // short of the right edge by the mapped width of 6.
        Rectangle r = toScreenNoOffset( new Rectangle( 3, 2, 6, 20 ) );
        Rectangle r2 = new Rectangle( r.x, r.y, panelBounds.width - r.width , r.height );
        g.fillRect( r2.x, r2.y, r2.width, r2.height );

        // Baseline for the white title text.
        Rectangle s = toScreenNoOffset( new Rectangle( 4, 17, 0, 0 ) );
        g.setColor( Color.white );
        g.drawString( title, s.x, s.y );
    }

    @Override
    protected Dimension getDefaultSize()
    {
        return new Dimension( 460, 200 );
    }

    class OkActionListener implements ActionListener
    {
        public void actionPerformed( ActionEvent evt )
        {
            // The selected level decides which stored password is checked and which one is
            // replaced.
            int levelToChange = PasswordChangeDialog.this.levelChoice.getSelectedIndex();

            String old = PasswordChangeDialog.this.oldPassword.getText();
            String master = PasswordChangeDialog.this.levelPasswords[ levelToChange ];

            // The old password comparison ignores case, so a stored "ABC" accepts "abc".
            if( old.toLowerCase().equals( master.toLowerCase() ) )
            {
                // The new password and its confirmation must match exactly, including case.
                if( PasswordChangeDialog.this.newPassword.getText().equals( PasswordChangeDialog.this.confirmPassword.getText() ) )
                {
                    // The new password is upper-cased in the field before being passed to
                    // setLevelPassword, so "abc" is stored as "ABC".
                    PasswordChangeDialog.this.newPassword.setText( PasswordChangeDialog.this.newPassword.getText().toUpperCase() );
                    RenvaZa.getInstance().getCore().setLevelPassword( levelToChange, PasswordChangeDialog.this.newPassword.getText() );
                    PasswordChangeDialog.this.renvaZa.closeDialog( PasswordChangeDialog.this.elementId, false, null );
                }
                else
                {
                    // On a mismatch, or a wrong old password below, only a message is shown and
                    // the dialog stays open.
                    PasswordChangeDialog.this.renvaZa.showMessage( "The password and it's\nconfirmation are not equal." );
                }
            }
            else
            {
                PasswordChangeDialog.this.renvaZa.showMessage( "Old password is not correct." );
            }
        }
    }
}
