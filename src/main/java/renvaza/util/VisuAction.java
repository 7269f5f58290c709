/*
 * Holds one configured action, made of a type code, two lists of postfix expressions, a name text
 * and a local flag, and performs it against the RenvaZa runtime. execute runs the action only when
 * the caller's local flag matches the stored one, and then calls run. run dispatches on the type:
 * it toggles or sets type-0 variables through the core's write queue, loads a dialog with optional
 * argument bindings, carries out an "intern ..." command parsed from the name, writes an
 * assignment computed by evaluate, or opens a link. run returns true when a branch completes
 * normally, and false for rejected input and for the link, login and connect commands.
 */
package renvaza.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.chart.ColumnSpec;
import renvaza.expr.Constant;
import renvaza.expr.Expression;
import renvaza.expr.Operator;
import renvaza.expr.TextExpression;
import renvaza.expr.VariableRef;
import renvaza.loader.LoadException;
import renvaza.loader.VisuLoader;

public class VisuAction {

    public static final int TOGGLE        = 0;
    public static final int SET_TRUE      = 1;
    public static final int SET_FALSE     = 2;
    public static final int SHOW_DIALOG   = 3;
    public static final int INTERN        = 4;
    public static final int LOAD          = 5;
    public static final int ASSIGN        = 6;
    public static final int OPEN_LINK     = 7;

    /**
     * Codes handed to sendWriteAccess by the intern write-access commands.
     */
    public static final int REQUEST_WRITE        = 0;
    public static final int RELEASE_WRITE        = 1;
    public static final int GLOBAL_RELEASE_WRITE = 2;

    private int      type;
    private Vector   params;
    private Vector   extraParams;
    private String   name;
    /**
     * execute compares this with the caller's flag to decide whether the action runs at all.
     */
    private boolean  local;

    /**
     * A single shared placeholder that evaluate puts into slot 0 of every stack it builds.
     */
    private static Constant emptyValue = new Constant();

    public VisuAction( int type, Vector params, Vector extraParams,
                       String name, boolean local ) {
        this.type        = type;
        this.params      = params;
        this.extraParams = extraParams;
        // name must not be null, because the String copy constructor rejects null.
        this.name        = new String( name );
        this.local       = local;
    }

    public int getType() { return type; }
    public String getName() { return name; }
    public Vector getParams() { return params; }
    public Vector getExtraParams() { return extraParams; }

    public boolean execute( RenvaZa p, ColumnSpec spec, boolean local ) {
        // run always receives local as false here, so writes queued through execute are non-local.
        if ( this.local == local )
            return run( p, type, params, extraParams, name, spec, false );
        else
            return false;
    }

    public static boolean run( RenvaZa visu, int type, Vector params, Vector extraParams,
                               String name, ColumnSpec spec, boolean local ) {
        switch ( type ) {
        case TOGGLE:
            // Needs exactly one VariableRef parameter naming an existing variable of type 0. A
            // current value of exactly "1" queues "0"; any other value, such as "" or "2", queues
            // "1". Listeners are notified after the write is queued.
            if ( params.size() == 1
                 && params.elementAt( 0 ) instanceof VariableRef ) {
                VariableRef ref = (VariableRef) params.elementAt( 0 );
                VisuVariable v = visu.getCore().findVariable(  ref.getName() );
                if ( v != null && v.getType() == 0 ) {
                    if ( v.getValue().equals( "1" ) )
                        visu.getCore().enqueueWrite( ref.getName(), "0", local, true  );
                    else
                        visu.getCore().enqueueWrite( ref.getName(), "1", local, true  );
                    v.notifyListeners();
                } else
                    return false;
            } else
                return false;
            break;

        case SET_TRUE:
            if ( params.size() == 1
                 && params.elementAt( 0 ) instanceof VariableRef ) {
                VariableRef ref = (VariableRef) params.elementAt( 0 );
                VisuVariable v = visu.getCore().findVariable(  ref.getName() );
                if ( v != null && v.getType() == 0 ) {
                    // A local set records the pending name and value pair, while a non-local set
                    // clears any pending pair.
                    if ( local )
                        visu.setPendingPair( ref.getName(), "1" );
                    else
                        visu.clearPendingPair();
                    visu.getCore().enqueueWrite( ref.getName(), "1", local, true  );
                    v.notifyListeners();
                } else
                    return false;
            } else
                return false;
            break;

        case SET_FALSE:
            if ( params.size() == 1
                 && params.elementAt( 0 ) instanceof VariableRef ) {
                VariableRef ref = (VariableRef) params.elementAt( 0 );
                VisuVariable v = visu.getCore().findVariable(  ref.getName() );
                if ( v != null && v.getType() == 0 ) {
                    if ( local )
                        visu.setPendingPair( ref.getName(), "0" );
                    else
                        visu.clearPendingPair();
                    visu.getCore().enqueueWrite( ref.getName(), "0", local, true  );
                    v.notifyListeners();
                } else
                    return false;
            } else
                return false;
            break;

        case SHOW_DIALOG:
            // A dialog name such as "Popup(a:=1, b := x)" yields local variables a → "1" and b →
            // "x" and loads "Popup". A '(' at index 0 is not treated as arguments. Every
            // comma-separated argument must contain ":=" and the text must contain ')', otherwise
            // substring throws. The second parameter is read as cached variables only when
            // arguments are present. With null params, the action's own name is used as the dialog
            // name.
            Hashtable localVars = null, cachedVars = null;
            String dialogName;
            if ( params != null ) {
                if ( params.elementAt( 0 ) instanceof TextExpression )
                    dialogName = firstItemName( params );
                else if ( params.elementAt( 0 ) instanceof VariableRef )
                    dialogName = ((VariableRef) params.elementAt( 0 )).getObject().toString();
                else
                    dialogName = "";
                if ( dialogName.indexOf( '(' ) > 0 ) {
                    localVars = new Hashtable();
                    String arg = dialogName.substring( dialogName.indexOf( '(' ) + 1,
                                                       dialogName.indexOf( ')' ) );
                    StringTokenizer st = new StringTokenizer( arg, "," );
                    while ( st.hasMoreTokens() ) {
                        String token = st.nextToken();
                        localVars.put( token.substring( 0, token.indexOf( ":=" )).trim(),
                                       token.substring( token.indexOf( ":=" )+2, token.length()).trim() );
                    }
                    dialogName = dialogName.substring( 0, dialogName.indexOf( '(' ) );
                    if ( params.size() == 2 )
                        cachedVars  = (Hashtable) params.elementAt( 1 );
                }
            } else
                dialogName = name;

            visu.loadVisu( dialogName, localVars, cachedVars, null, false, "", true );
            break;

        case INTERN:
            // Matching is done on the lowercased name, so text passed on from this string is
            // lowercase too. The link and connect_to branches take their text from name to keep
            // its case. "intern languagedialog" must be tested before its prefix "intern
            // language", and "intern loginconfig" before "intern login".
            String text = name.toLowerCase();
            if ( text.startsWith( "intern languagedialog" ) ) {
                Vector v = new Vector();
                Enumeration e = visu.getCore().getTextTable().elements();
                while ( e.hasMoreElements() )
                    v.addElement( e.nextElement() );
                visu.showDialog( 11, v );
            }
            else if ( text.startsWith( "intern language" ) ) {
                // 15 is the length of "intern language". The rest is passed untrimmed, so "intern
                // language english" passes " english".
                VisuLoader.setCurrentLanguage( text.substring( 15, text.length() ),
                                               true );
            }
            else if ( text.startsWith( "intern exitprogram" ) ) {
                System.exit( 0 );
            }
            else if ( text.startsWith( "intern definereceipt" ) ) {
                // 20, 18 and 19 below are the lengths of "intern definereceipt", "intern
                // readreceipt" and "intern writereceipt". An empty argument leaves the current
                // page as it is.
                visu.setCurrentPage( text.substring( 20, text.length() ).trim() );
            }
            else if ( text.startsWith( "intern readreceipt" ) ) {
                String arg = text.substring( 18, text.length() ).trim();
                if ( arg.length() > 0 )
                    visu.setCurrentPage( arg );
                visu.runReceiptAction( 1 );
            }
            else if ( text.startsWith( "intern writereceipt" ) ) {
                String arg = text.substring( 19, text.length() ).trim();
                if ( arg.length() > 0 )
                    visu.setCurrentPage( arg );
                visu.runReceiptAction( 2 );
            }
            else if ( text.startsWith( "intern loadwatch" ) ) {
                String arg = text.substring( 16, text.length() ).trim();
                // 16 is the length of "intern loadwatch". An argument with a '.' after its first
                // character is loaded directly as a receipt, and load errors are ignored. Any
                // other non-empty argument becomes the current page before dialog 5 opens.
                if ( arg.length() > 0 && arg.indexOf( '.' ) > 0 ) {
                    try {
                        visu.getCore().loadReceipt( arg );
                    } catch (LoadException lx ) { }
                } else if ( arg.length() > 0 ) {
                    visu.setCurrentPage( arg );
                    visu.showDialog( 5, null );
                } else
                    visu.showDialog( 5, null );
            }
            else if ( text.startsWith( "intern savewatch" ) ) {
                // This mirrors loadwatch: a name containing a dot is written directly, otherwise
                // dialog 6 opens.
                String arg = text.substring( 16, text.length() ).trim();
                if ( arg.length() > 0 && arg.indexOf( '.' ) > 0 ) {
                    visu.writeValues( arg );
                } else if ( arg.length() > 0 ) {
                    visu.setCurrentPage( arg );
                    visu.showDialog( 6, null );
                } else
                    visu.showDialog( 6, null );
            }
            else if ( text.startsWith( "intern changeuserlevel" ) ||
                      text.startsWith( "intern changepassword" ) ) {
                Hashtable varTable = visu.getCore().getVariableTable();
                VisuVariable v = (VisuVariable) varTable.get( "currentuserlevel" );
                if ( v == null ) break;
                // The level variable's value must be an integer text, otherwise the Integer
                // constructor throws.
                int currentLevel = new Integer( v.getValue() ).intValue();
                String[] levelPasswords = new String[ 8 ];
                VisuVariable pw;
                // Up to eight passwords are read from "currentpasswords[0]" to
                // "currentpasswords[7]". Reading stops at the first missing one, and later slots
                // stay null.
                for ( int ll=0; ll<8; ll++ ) {
                    pw = (VisuVariable) varTable.get( "currentpasswords[" + ll + "]" );
                    if ( pw == null ) break;
                    levelPasswords[ll] = pw.getValue();
                }

                Vector dialogArgs;
                if ( text.startsWith( "intern changeuserlevel" ) ) {
                    dialogArgs = new Vector();
                    // The dialog arguments are, in order, the title, the current level as an
                    // Integer and the password array.
                    dialogArgs.addElement( new String( "Change user level" ) );
                    dialogArgs.addElement( new Integer( currentLevel ) );
                    dialogArgs.addElement( levelPasswords );
                    visu.showDialog( 3, dialogArgs );
                }
                if ( text.startsWith( "intern changepassword" ) ) {
                    dialogArgs = new Vector();
                    dialogArgs.addElement( new String( "Change password of user level" ) );
                    dialogArgs.addElement( new Integer( currentLevel ) );
                    dialogArgs.addElement( levelPasswords );
                    visu.showDialog( 4, dialogArgs );
                }
            }
            else if ( text.startsWith( "intern loginconfig" ) ) {
                try {
                    visu.showDialog( 9, visu.getCore().loadLoginConfig() );
                } catch (LoadException lx) {
                    RenvaZa.logException( lx, "" );
                }
            }
            else if ( text.startsWith( "intern link" ) ) {
                URL url = null;
                String target = "_self";
                try {
                    // 11 is the length of "intern link". A trailing "new" opens the link in a new
                    // window ("_blank"), then one trailing space is dropped. A target ending in
                    // "login.htm" gets the current user name appended as a query.
                    text = name.substring( 11, name.length() ).trim();
                    if ( text.endsWith( "new" ) ) {
                        target = "_blank";
                        text = text.substring( 0, text.length()-3 );
                    }
                    if ( text.endsWith( " " ) )
                        text = text.substring( 0, text.length()-1 );
                    if ( text.toLowerCase().endsWith( "login.htm" ) )
                        text = text + "?username=" +
                            VisuLoader.getVariable( "currentusername" ).getValue();
                    url = new URL( text );
                }
                catch ( MalformedURLException mx ) { RenvaZa.logException( mx, "" ); }
                if( ! RenvaZa.linksDisabled ) visu.getAppletContext().showDocument( url, target );
                // This branch returns false even when the link was opened.
                return false;
            }
            else if ( text.startsWith( "intern login" ) ) {
                String username = VisuLoader.getVariable( "currentusername" ).getValue();
                String password = VisuLoader.getVariable( "currentpassword" ).getValue();
                // The login request is "|5|user|password|". The buffer starts with the request,
                // and only the text after the request's length is parsed as the reply.
                String request = "|5|" + username + "|" + password + "|";
                StringBuffer response = new StringBuffer( request );

                visu.getCore().sendHttpRequest( null, response,
                                              5 );
                request = response.toString().substring( request.length() );
                StringTokenizer st = new StringTokenizer( request, "|", false );
                // A reply whose first '|'-separated token starts with "false" rejects the login.
                // Otherwise the next three tokens are the user id, the user level and the file to
                // load, and all three are also stored in the cookie, joined by '@'.
                if ( ! st.nextToken().startsWith( "false" ) ) {
                    String userid   = st.nextToken();
                    String userlvl  = st.nextToken();
                    String visufile = st.nextToken();
                    visu.getCore().setNoUserLevel( true );
                    VisuLoader.setVariableValue( "currentuserid",
                                         userid );
                    VisuLoader.setVariableValue( "currentuserlevel",
                                         userlvl );
                    visu.loadVisu( visufile, null, null, null, false, "", true );
                    visu.setCookieValue( username + "@" + userid + "@" + userlvl + "@" + visufile );
                }
                return false;
            }
            else if ( text.startsWith( "intern connect_to" ) ) {
                // 18 is the length of "intern connect_to " including the space. The host is the
                // text up to the first '|' and the file to load is the text after it, so a '|' is
                // required.
                String host = name.substring( 18, name.indexOf( '|' )).trim();
                visu.loadVisu( name.substring( name.indexOf( '|' ) + 1, name.length() ).trim(),
                           null, null, null, true, host, true );
                return false;
            }
            else if ( text.startsWith( "intern requestwriteaccess" ) ) {
                visu.getCore().sendWriteAccess( REQUEST_WRITE );
            }
            else if ( text.startsWith( "intern releasewriteaccess" ) ) {
                visu.getCore().sendWriteAccess( RELEASE_WRITE );
            }
            else if ( text.startsWith( "intern globalreleasewriteaccess" ) ) {
                visu.getCore().sendWriteAccess( GLOBAL_RELEASE_WRITE );
            }
            else {
                try {
                    // a program and its arguments as written, started without a shell
                    Runtime.getRuntime().exec( name.trim().split( "\\s+" ) );
                } catch ( Exception rte ) { }
            }
            break;

        case ASSIGN:
            // The target is the first variable in extraParams, or "" when there is none. Doubles,
            // Integers, Longs and Strings are written as their text. Any other result is written
            // as "1" or "0" according to isTrue. Every write here is non-local.
            String varName = firstItemName( extraParams );
            Expression rhs = evaluate( params );
            if ( rhs == null || rhs.getObject() == null )
                return false;
            if ( rhs.getObject() instanceof Double ) {
                Double value = (Double) rhs.getObject();
                visu.getCore().enqueueWrite( varName, value.toString(), false, true );
            } else if ( rhs.getObject() instanceof Integer ) {
                Integer value = (Integer) rhs.getObject();
                visu.getCore().enqueueWrite( varName, value.toString(), false, true );
            } else if ( rhs.getObject() instanceof Long ) {
                Long value = (Long) rhs.getObject();
                visu.getCore().enqueueWrite( varName, value.toString(), false, true );
            } else if ( rhs.getObject() instanceof String ) {
                visu.getCore().enqueueWrite( varName, rhs.getObject().toString(), false, true );
            } else {
                if ( rhs.isTrue() )
                    visu.getCore().enqueueWrite( varName, "1", false, true );
                else
                    visu.getCore().enqueueWrite( varName, "0", false, true );
            }
            break;

        case OPEN_LINK:
            Expression exp = evaluate( params );
            if ( exp == null || exp.getObject() == null )
                return false;

            String target = "_self";
            // The evaluated text gets the same handling as "intern link": a trailing "new" selects
            // a new window, one trailing space is dropped, and the user name is appended to a
            // login.htm target.
            text = exp.getObject().toString();
            if ( text.endsWith( "new" ) ) {
                target = "_blank";
                text = text.substring( 0, text.length()-3 );
            }
            if ( text.endsWith( " " ) )
                text = text.substring( 0, text.length()-1 );
            URL url = null;
            try {
                if ( text.toLowerCase().endsWith( "login.htm" ) )
                    text = text + "?username=" +
                        VisuLoader.getVariable( "currentusername" ).getValue();
                url = new URL( text );
            }
            catch ( MalformedURLException mx ) { RenvaZa.logException( mx, "" ); }

            if( ! RenvaZa.linksDisabled ) visu.getAppletContext().showDocument( url, target );
            return false;

        default:
            return false;
        }
        return true;
    }

    /**
     * The first element whose type is at least TYPE_VARIABLE is cast to VariableRef and its name
     * is returned; "" is returned when no element qualifies.
     */
    public static String firstItemName( Vector name ) {
        for ( int l=0; l<name.size(); l++ )
            if ( ((Expression) name.elementAt( l )).getType() >= Expression.TYPE_VARIABLE )
                return ((VariableRef) name.elementAt( l )).getName();
        return "";
    }

    // Evaluates postfix code: operands are pushed, operators work on the stack.
    public static  Expression evaluate( Vector input ) {
        Expression[] stack;
        // Slot 0 is reserved for the result, so operands are pushed from index 1.
        // Operator.evaluate takes the stack and the current position and returns the new position.
        int actpos = 1;
        if ( input.size() > 0 ) {
            // input.size() + 1 slots hold every item plus slot 0. For [a, b, op], a goes to slot 1
            // and b to slot 2 before op runs.
            stack = new Expression[ input.size()+1 ];
            stack[0] = emptyValue;

            // With one item, that item is itself the result in slot 0.
            if (input.size() == 1)
                stack[0] = (Expression) input.elementAt( 0 );

            for ( int l=0; l<input.size(); l++ )
                if ( ((Expression) input.elementAt( l )).getType() == Expression.TYPE_OPERATOR )
                    actpos = ((Operator) input.elementAt( l )).evaluate( stack, actpos );
                else
                    stack[actpos++] = (Expression) input.elementAt( l );
            // The value returned is whatever slot 0 holds at the end: emptyValue, the single item,
            // or what an operator left there. A position that has dropped to 0, or an empty input,
            // gives null.
            if ( actpos > 0 )
                return stack[0];
            else
                return null;
        }

        else
        	 return null;
    }

    /**
     * Builds a new action with the same type, name and flag. Each parameter expression is replaced
     * by its copy made against the template, and null lists stay null.
     */
    public Object copy( ColumnSpec template ) {
        Vector copyParams = null;
        if ( params != null ) {
            copyParams = new Vector();
            for ( int k=0; k<params.size(); k++ )
                copyParams.addElement( ((Expression) params.elementAt(k)).copy(template) );
        }
        Vector copyExtra = null;
        if ( extraParams != null ) {
            copyExtra = new Vector();
            for ( int k=0; k<extraParams.size(); k++ )
                copyExtra.addElement( ((Expression) extraParams.elementAt(k)).copy(template) );
        }

        return new VisuAction( type, copyParams,
                                        copyExtra, name, local );
    }

}
