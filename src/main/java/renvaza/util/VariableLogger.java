/*
 * Switches the page to one of two configured addresses when a watched variable takes any value
 * other than "1". The constructor reads both addresses and a two-part trigger specification from
 * RenvaZa. onEvent then tracks the alternate-selector variable and, on the opening trigger, shows
 * the chosen address at most once per five seconds.
 */
package renvaza.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import renvaza.VisuVariable;
import renvaza.RenvaZa;

/**
 * This class is to show an other HTML page on special state of an input (
 * coil ), so that it is possible to switch between two URL's/servers in
 * the case of redundant systems
 */

public class VariableLogger
{
    private boolean ready = false;
    private boolean useAltUrl = false;
    private String primaryUrl, altUrl;
    private String openTrigger, altTrigger;
    private RenvaZa visu;
    /**
     * Static, so the five-second spacing is shared by all instances. The constructor resets it, so
     * nothing opens within five seconds of creation.
     */
    private static long lastShowTime = 0;

    public VariableLogger( RenvaZa visu )
    {
        this.visu = visu;
        lastShowTime = System.currentTimeMillis();

        primaryUrl = visu.getRedundantSystemA();
        altUrl = visu.getRedundantSystemB();

        if( ( primaryUrl.length() > 0 ) &&
            ( altUrl.length() > 0 ) &&
            ( visu.getRedundantVariableNames().length() > 0 ) )
        {
            // The expected form is two "|"-separated parts, each of two ":"-separated tokens whose
            // second is the variable name: "a:OPEN|b:ALT" gives openTrigger OPEN and altTrigger
            // ALT. A malformed part leaves its trigger null, which equalsIgnoreCase never matches.
            StringTokenizer mainMarker = new StringTokenizer( visu.getRedundantVariableNames(), "|", false );

            if( mainMarker.countTokens() == 2 )
            {
                StringTokenizer markerPart = new StringTokenizer( mainMarker.nextToken(), ":", false );

                if( markerPart.countTokens() == 2 )
                {
                    markerPart.nextToken();
                    openTrigger = markerPart.nextToken();
                }

                markerPart = new StringTokenizer( mainMarker.nextToken(), ":", false );

                if( markerPart.countTokens() == 2 )
                {
                    markerPart.nextToken();
                    altTrigger = markerPart.nextToken();
                }
                ready = true;
            }
        }
    }

    public void onEvent( VisuVariable value )
    {
        if( !ready )
        {
            return;
        }

        // The selector is checked first, so a variable named by both triggers updates the choice
        // before the page is opened.
        if( value.getName().equalsIgnoreCase( altTrigger ) )
        {
            useAltUrl = value.getValue().equals( "1" );
        }

        if( value.getName().equalsIgnoreCase( openTrigger ) )
        {
            if( !value.getValue().equals( "1" ) )
            {
                if( System.currentTimeMillis() - lastShowTime > 5000 )
                {
                    URL url = null;
                    String target = "_self";

                    try
                    {
                        if( useAltUrl )
                        {
                            url = new URL( altUrl );
                        }
                        else
                        {
                            url = new URL( primaryUrl );
                        }
                    }
                    catch( MalformedURLException ex )
                    {
                        // A malformed address leaves url null, and the timer is still reset.
                        RenvaZa.logException( ex, "" );
                    }

                    lastShowTime = System.currentTimeMillis();

                    // Pages are only shown when not standalone, using the applet context, in the
                    // same frame.
                    if( !RenvaZa.standalone )
                    {
                        visu.getAppletContext().showDocument( url, target );
                    }
                }
            }
        }
    }
}
