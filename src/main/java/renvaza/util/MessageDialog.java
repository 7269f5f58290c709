/*
 * Shows a fixed 440 by 250 dialog panel with a filled title strip and three centred text lines,
 * taken from the first three elements of the given vector. All three buttons are always added, and
 * the mode decides which are visible. In mode 8 only Yes and No show; each reports 1 or 0 to the
 * result listener and then closes the dialog. In every other mode only Ok shows, and it closes the
 * dialog without reporting anything.
 */
package renvaza.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import renvaza.RenvaZa;

public class MessageDialog extends VisuPanel {
    private Vector lines;
    private String title;
    /**
     * Fill colour of the title strip drawn in paintContent; the title text on it is white.
     */
    Color accentColor = new Color( 42, 70, 133 );
    Button okButton   = new Button();
    Button yesButton  = new Button();
    Button noButton   = new Button();
    Label line1 = new Label();
    Label line2 = new Label();
    Label line3 = new Label();
    /**
     * Only the Yes and No handlers call this, and those buttons are hidden unless the mode is 8.
     */
    Listener resultListener;

    public MessageDialog( Layout lay, RenvaZa visu, int mode, String title,
                          Vector vector, Listener recv) {
        super( lay, visu, mode, 0 );
        // The first rectangle is the second inset by one pixel on each side (1 + 438 + 1 = 440, 1
        // + 248 + 1 = 250).
        layout( new Rectangle (   1,   1, 438, 248 ),
                  new Rectangle ( 0,   0, 440, 250 ) );

        this.title = title;
        lines = vector;
        resultListener = recv;
        if ( mode == 8 )
            okButton.setVisible( false );
        else {
            yesButton.setVisible( false );
            noButton.setVisible( false );
        }
        okButton.setLabel( "Ok" );
        okButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    renvaZa.closeDialog( elementId, false, null );
                }
            }
        );
        yesButton.setLabel( "Yes" );
        yesButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    // The answer reaches the listener before closeDialog runs, while the dialog is
                    // still open.
                    resultListener.onValue( 1 );
                    renvaZa.closeDialog( elementId, false, null );
                }
            }
        );
        noButton.setLabel( "No" );
        noButton.addActionListener(
            new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e ) {
                    resultListener.onValue( 0 );
                    renvaZa.closeDialog( elementId, false, null );
                }
            }
        );
        // The vector must hold at least three Strings; fewer elements make elementAt throw, and a
        // non-String element makes the cast throw.
        line1.setText( (String) vector.elementAt( 0 ) );
        line1.setAlignment( Label.CENTER );
        line2.setText( (String) vector.elementAt( 1 ) );
        line2.setAlignment( Label.CENTER );
        line3.setText( (String) vector.elementAt( 2 ) );
        line3.setAlignment( Label.CENTER );
        add( line1,      createDefaultElement(   5,  30, 430, 20  ) );
        add( line2,      createDefaultElement(   5,  60, 430, 20  ) );
        add( line3,      createDefaultElement(   5,  90, 430, 20  ) );
        // The Ok button is centred: 195 + 50 / 2 = 220, half of 440. Yes (165 to 215) and No (225
        // to 275) sit symmetrically around 220 with a 10-pixel gap.
        add( okButton,   createDefaultElement( 195, 210,  50, 30  ) );
        add( yesButton,  createDefaultElement( 165, 210,  50, 30  ) );
        add( noButton,   createDefaultElement( 225, 210,  50, 30  ) );
        initCanvas();
        if ( getScale() < 1.0D ) {
            // Container.validateTree must run while holding the AWT tree lock; only then are the
            // component fonts scaled down.
            synchronized ( getTreeLock() ) {
                validateTree();
            }
            ComponentRegistry.scaleFonts( this );
        }
    }

    @Override
    protected void paintContent( Graphics graphics ) {
        graphics.setColor( accentColor );
        // The strip starts at the converted (3, 2) and spans the panel width minus the converted
        // 6-unit width, at the converted height of 20.
        Rectangle rectangle = toScreenNoOffset( new Rectangle( 3, 2, 6, 20 ) );
        Rectangle rectangle2 = new Rectangle( rectangle.x, rectangle.y, panelBounds.width - rectangle.width, rectangle.height );
        graphics.fillRect( rectangle2.x, rectangle2.y, rectangle2.width, rectangle2.height );
        // Only x and y of this converted rectangle are used, as the baseline point of the title.
        rectangle2 = toScreenNoOffset( new Rectangle( 4, 17, 0, 0 ) );
        graphics.setColor( Color.white );
        graphics.drawString( title, rectangle2.x, rectangle2.y );
    }

    @Override
    protected Dimension getDefaultSize() {
        return new Dimension( 440, 250 );
    }
}
