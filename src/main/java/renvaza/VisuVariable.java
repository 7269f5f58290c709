/*
 * Keeps one variable value as a raw string and converts it between typed literals, the stored form
 * and display or default text, with the integer type code choosing each branch. setValue parses an
 * input literal into the stored form, convertValue and getNumberValue read it back as typed
 * objects, and validate checks candidate input against a type's range or literal prefix.
 * Replacement values go through one of three update methods, which flag registered ColumnSpec
 * listeners for redraw when the value changes. setValueAndMarkPending arms the pending flag that
 * lets setValueDebounced drop up to two differing values. A static table holds named global values
 * shared by all instances.
 */
package renvaza;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import renvaza.chart.ColumnSpec;
import renvaza.util.TextProcessor;

public class VisuVariable {

	/**
	 * Values of state. Each of the three update methods below moves STATE_MODIFIED (1) to
	 * STATE_SENT (2); inside this class state reaches 1 only through setState.
	 */
	public static final int STATE_UNMODIFIED = 0 ;
	public static final int STATE_MODIFIED = 1 ;
	public static final int STATE_SENT = 2 ;
	
	/**
	 * type is the code that picks every conversion and check below, for example 8 string, 10 enum,
	 * 7 duration, 18 date, 19 time of day and 20 date and time. For strings, length bounds the
	 * text: validate allows at most length - 1 characters.
	 */
	protected int originX, originY, length, type;
	protected String value, name;
	/**
	 * Enum table keyed by upper-case key, with descriptions as values; lookups upper-case the key
	 * first. It stays null until setEnumValues, and findEnumKey and enum validation need it set.
	 */
	protected Hashtable enumValues ;
	/**
	 * Must hold only ColumnSpec objects, since notifyListeners casts each element; addListener and
	 * addAllListeners skip entries already present.
	 */
	protected Vector listeners = new Vector() ;

	// 0 non modifiee, 1 modifiee non envoyee, 2 modifiee
	// et nouvelle valeur recue du serveur
	protected int state = 0 ;
	/**
	 * pending is set only by setValueAndMarkPending and is cleared by the other two setters.
	 * debounceCount counts the differing values that setValueDebounced has dropped while pending.
	 */
	private boolean pending = false;
	private int debounceCount = 0;
	
	/**
	 * With parse true the value goes through setValue, so a literal such as a quoted string or a
	 * D# date is converted to the stored form. With parse false the string is kept exactly, which
	 * is how clone copies an already converted value.
	 */
	public VisuVariable(int x, int y, int length, int type, String value, String programName, boolean parse) {
		originX = x;
		originY = y;
		this.length = length;
		this.type = type;
		name = programName;
		enumValues = null ;
		state = 0 ;
		if (parse) {
			setValue(value);
		} else {
			this.value = value;
		}
	}
	@Override
	public Object clone() {
		// parse is false so the stored raw value is not converted a second time. The enum table
		// reference is shared, and the listener vector is new but holds the same listener objects.
		VisuVariable newVar = new VisuVariable(this.originX,this.originY,this.length,this.type,this.value,this.name,false);
		newVar.enumValues = enumValues ;
		for(int i=0;i<listeners.size();i++) newVar.listeners.addElement(listeners.elementAt(i)) ;
		return newVar ;
	}
	public void setState(int state) {
		this.state = state ;
	}
	public int getState() {
		return this.state ;
	}
	public void clearListeners() {
		listeners.removeAllElements() ;
	}
	public void addListener(ColumnSpec listener) {
		if(listeners.contains(listener)) return ;
		listeners.addElement(listener) ;
	}
	/**
	 * Only flags each listener for redraw; the update methods call this when the incoming value
	 * differs from the stored one.
	 */
	public void notifyListeners() {
		for(int i=0;i<listeners.size();i++) {
			ColumnSpec listener = (ColumnSpec)listeners.elementAt(i) ;
			listener.markRedraw() ;
		}
	}
	public void setEnumValues(Hashtable enumValues) {
		this.enumValues = enumValues ;
	}
	/**
	 * Upper-cases desc, then returns the first key equal to it or whose description equals it
	 * ignoring case; with {"1" -> "Open"}, "open" returns "1". Returns null when nothing matches.
	 * Hashtable order is unspecified, so with several matches the key returned depends on the
	 * table.
	 */
	public String findEnumKey(String desc) {
		desc = desc.toUpperCase() ;
		Enumeration enumKeys = enumValues.keys() ;
		while(enumKeys.hasMoreElements()) {
			String key = (String)enumKeys.nextElement() ;
			if(key.equals(desc)) return key ;
			String elem = ((String)enumValues.get(key)).toUpperCase() ;
			if(elem.equals(desc)) return key ;
		}
		return null ;
	}
	/**
	 * Reverse of findEnumKey: gives the description for a stored key, and "0" for a null key, a
	 * missing table or an unknown key.
	 */
	public String lookupEnumValue(String key) {
		if(key==null || enumValues==null) return "0" ;
		Object value = enumValues.get(key.toUpperCase()) ;
		if(value==null) return "0" ;
		return (String)value ;
	}
	/**
	 * value must be a decimal long string, or new Long throws NumberFormatException. true gives
	 * text in the configured date pattern; false gives a D# literal that setValue can parse back.
	 */
	public String formatDate(String value, boolean displayFormat) {
		long longValue = new Long(value).longValue();
		if (displayFormat) {
			return TextProcessor.formatWithPattern(longValue, RenvaZa.getDateFormat(), 18);
		} else {
			StringBuffer result = new StringBuffer();
			result.append("D#");
			result.append(TextProcessor.formatDate(longValue));
			return result.toString();
		}
	}

	public String formatTimeOfDay(String value, boolean displayFormat) {
		long longValue = new Long(value).longValue();
		if (displayFormat) {
			return TextProcessor.formatWithPattern(longValue, RenvaZa.getTimeFormat(), 19);
		} else {
			StringBuffer result = new StringBuffer();
			result.append("TOD#");
			result.append(TextProcessor.formatTimeOfDay(longValue));
			return result.toString();
		}
	}

	/**
	 * In the literal form the stored number is split into seconds into the day (value % 86400) and
	 * the start of the day. For 90061 these are 3661 and 86400, and the 3661 is scaled to 3661000
	 * ms for formatTimeOfDay, mirroring the division by 1000 in parseDateTime.
	 */
	public String formatDateTime(String value, boolean displayFormat) {
		long longValue = new Long(value).longValue();
		if (displayFormat) {
			return TextProcessor.formatWithPattern(longValue, RenvaZa.getDateTimeFormat(), 20);
		} else {
			long longTime = longValue % 86400; // 86400 = 24*60*60
			long longDate = longValue - longTime;

			StringBuffer result = new StringBuffer();
			result.append("DT#");
			result.append(TextProcessor.formatDate(longDate));
			result.append('-');
			result.append(TextProcessor.formatTimeOfDay(longTime * 1000));
			return result.toString();
		}
	}

	/**
	 * Traduit une valeur (au format long) en format texte de type TIME, soit pour un
	 * affichage, soit pour la valeur par defaut d'une balise
	 * 
	 * @param value
	 *            valeur au format long
	 * @param displayFormat
	 *            true = affichage, false = valeur par defaut
	 */
	public String formatDuration(String value, boolean displayFormat) {
		long longValue = new Long(value).longValue();
		if (displayFormat) {
			return TextProcessor.formatWithPattern(longValue, RenvaZa.getTimeFormat(), 7);
		} else {
			// Takes the millisecond count that parseDuration stores from parseTimeLiteral.
			return TextProcessor.formatDuration(longValue);
		}
	}

	/**
	 * Everything up to the first '#' is dropped, so D#, DATE# and lower-case prefixes parse alike;
	 * without a '#', indexOf is -1 and the whole string is parsed.
	 */
	public String parseDate(String value) {
		value = value.substring(value.indexOf("#") + 1) ;
		long longValue = TextProcessor.parseDate(value);
		return longValue+"" ;
	}
	public String parseTimeOfDay(String value) {
		value = value.substring(value.indexOf("#") + 1) ;
		long longValue = TextProcessor.parseTime(value);
		return longValue+"" ;
	}
	/**
	 * The date comes from the text after the first '#' and the time from the text after the last
	 * '-', so the time must be the final part. The time is parsed in milliseconds and reduced to
	 * seconds before it is added.
	 */
	public String parseDateTime(String value) {
		long longDate = TextProcessor.parseDate(value.substring(value.indexOf("#") + 1));
		long longTime = TextProcessor.parseTime(value.substring(value.lastIndexOf("-") + 1));
		longTime /= 1000 ; // millisecondes -> secondes
		long longValue = longDate + longTime;
		return longValue+"" ;
	}
	/**
	 * Stores the parseTimeLiteral result in milliseconds as text, so "T#1h30m" becomes "5400000";
	 * a bad literal becomes "-1" and an overflowing one "0".
	 */
	public String parseDuration(String value) {
		value = value.substring(value.indexOf("#") + 1) ;
		long longValue = parseTimeLiteral(value);
		return longValue+"" ;
	}

	public Hashtable getEnumValues() {
		return enumValues ;
	}
	
	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}
	public void setOriginY(int y) {
		originY = y;
	}

	public int getLength() {
		return length;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * value must not be null, since the type branches call methods on it. Booleans become "1" or
	 * "0", with "true" in any case giving "1". Date and time literals become number strings
	 * through the parse methods, and strings lose one pair of surrounding single quotes ("'abc'"
	 * becomes "abc"). Every other type is stored as given. validate runs here with no limits and
	 * no display format.
	 */
	public void setValue(String value) {
		if (!validate(value, "", "", null, false)) { // verifier`si la valeur est correcte pour le type de variable
			if (type != 8 && this.value == null) { // si la veleur recuperee n'est pas valide
				this.value = "0";				// on affecte une 0 pour le type numerique
													// et une chaine vide pour le type string
			} else if (type == 8 && this.value == null) {
				this.value = "";
			}
		}
		
		// que l'on va modifier selon le type de la variable
		String intToString;
		switch (type) {
			case 0 : // bool
				if (value.toLowerCase().equals("true")) {
					intToString = "1";
				} else {
					intToString = "0";
				}
				break;
			case 18 : // date
				intToString = parseDate(value);
				break;
			case 19 : // tps journee
				intToString = parseTimeOfDay(value);
				break;
			case 20 : // date et heure
				intToString = parseDateTime(value);
				break;
			case 7 : // tps
				intToString = parseDuration(value);
				break;
			case 8 :// string
				if (value.startsWith("'") && 
						value.endsWith("'")) { // ajout d'un systeme de securitr qui
					// verifie le premier et le dernier caractere
					intToString = value.substring(1, value.length() - 1);
				} else {
					intToString = value;
				}
				break;
			default :
				intToString = value;
		}
		
		this.value = intToString;
		
	}
	
	/**
	 * Effectue une mise à jour différée de la valeur de la variable :
	 * tant que la variable est en attente, les deux premieres valeurs
	 * differentes sont ignorees
	 */
	public void setValueDebounced(String value) {
	    // this.value must be non-null here. While pending, the first two values that differ from
	    // the stored one are dropped and the third is stored. After setValueAndMarkPending("5"),
	    // incoming "6", "6", "6" is dropped twice and stored on the third call. A value equal to
	    // the stored one goes straight through and ends the pending phase.
	    if (!this.value.equals(value))
	    {
	        if (pending && debounceCount < 2)
	        {
	            debounceCount++;
	            return;
	        }
	        this.notifyListeners();
	    }

	    // Any value reaching this point, changed or not, moves a variable in state 1 to state 2.
	    if (this.state == 1)
	    {
	        this.state = 2;
	    }
	    this.pending = false;
	    this.debounceCount = 0;

	    // For non-string types an empty incoming string is stored as "0" so the numeric
	    // conversions can parse it; strings keep the empty text.
	    if (value != null &&
	            value.length() == 0 && this.type != 8)
	       {
	           // ecrire "0" a la place de la chaine vide:
	           this.value = "0" ;
	       }
	       else this.value = value ;
	}

    /**
     * Effectue une mise à jour non différée de la valeur de la variable
     */
    public void setValueImmediate(String value) {
        // Same steps as setValueDebounced without the drop check; it also ends any pending phase.
        if (!this.value.equals(value))
		{
            this.notifyListeners();		
		}
		if (this.state == 1)
		{
			this.state = 2;
		}
        this.pending = false;
        this.debounceCount = 0;

        if (value != null &&
            value.length() == 0 && this.type != 8)
           {
               // ecrire "0" a la place de la chaine vide:
               this.value = "0" ;
           }
           else this.value = value ;
    }

    /**
     * Effectue une mise à jour immédiate de la valeur de la variable
     * et marque la variable comme en attente pour les prochaines mises à jour différées
     */
    public void setValueAndMarkPending(String value) {

        if (!this.value.equals(value)) {
            this.notifyListeners();
        }
        if (this.state == 1) {
            this.state = 2;
        }

        if (value != null &&
                value.length() == 0 && this.type != 8) {
            // ecrire "0" a la place de la chaine vide:
            this.value = "0";
        } else this.value = value;

        this.pending = true; // pour forcer le test debounce sur la prochaine lecture
        // Resetting the count gives the next pending phase its full two drops.
        this.debounceCount = 0;
    }

    public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	// renvoie la valeur de la variable selon le type de la variable
	public Object convertValue(boolean displayFormat) {
		Object resValue = null;
		if (type != 8) {
			if (value == null || value.length() == 0) {
				return null;
			}
			if (value.equals("???")) {
				return value;
			}
		}
		switch (type) {
			case 0 :	// bool
				resValue = new Boolean(value.equals("1") ? "true" : "false");
				break;
			case 1 :	// int	
			case 2 :	// uint
			case 3 :	// i16
			case 4 :	// i32
			case 14 : // sint
			case 15 : // u8
			case 16 : // u16
				// The decimal part is cut off the stored field itself, not a copy, so "12.7"
				// becomes Integer 12 and later reads of value see "12".
				if (value.indexOf(".") >= 0) {
					value = value.substring(0, value.indexOf("."));
				}
				resValue = new Integer(value);
				break;
			case 5 :	// dint
			case 17 : // u32
				resValue = new Long(value);
				break;
			case 6 :	// Real
				resValue = new Double(value);
				break;
			case 22 : // LReal
				resValue = new Double(value);
				break;
			case 7 :	// tps
				resValue = formatDuration(value, displayFormat);
				break;
			case 8 :	// string
				// Values of variables whose name starts with currentpassword come back as one '*'
				// per character, so "abc" shows as "***".
				if (name.startsWith("currentpassword")) {
					StringBuffer replaceStr = new StringBuffer();
					for (int i = 0; i < value.length(); i++) {
						replaceStr.append('*');
					}
					resValue = replaceStr.toString();
				} else {
					resValue = value;
				}
				break;
			case 10 : // enum
				resValue = lookupEnumValue(value);
				break;
			case 18 : // date
				resValue = formatDate(value, displayFormat);
				break;
			case 19 : // tps journee
				resValue = formatTimeOfDay(value, displayFormat);
				break;
			case 20 : // date et heure
				resValue = formatDateTime(value, displayFormat);
				break;
			default :
				resValue = value;
		}
		return resValue;
	}
	
	// Valeur typee de la variable en fonction du type
	public Object getTypedValue() {
		return convertValue(false);
	}
	
	// Renvoie la valeur sous forme de nombre, 0 si la valeur est vide
	public Number getNumberValue() {
		Object resValue = null;
		if (type != 8 && value.length() == 0) {
			resValue = new Double(0);
		} else {
			switch (type) {
				case 0 :	// bool
				case 10:	// enum
					resValue = new Integer(value);
					break;
				case 18 : // date
				case 19 : // tps journee
				case 20 : // date et heure
				case 7 :	// tps
					resValue = new Long(value);
					break;
				case 8 :	// string
					resValue = new Double(value);
					break;
				default :
					resValue = getTypedValue();
			}
		}
		return (Number) resValue;
	}
	
	// verifie si la saisie est valide pour le type de la variable,
	// displayFormat indique si les formats de date et d'heure propres sont appliques
	public boolean validate(String newValue, String minValue, String maxValue, StringBuffer valError, boolean displayFormat) {
		if (type != 10 && type != 18 && type != 7 && type != 19 && type != 20 && type != 0) {
			try	{
				if (type == 8) {
					// With length 11, up to 10 characters pass.
					if (newValue.length() > length - 1) {
						return false;
					} else {
						if (minValue.length() == 0 && maxValue.length() == 0) {
							return true;
						}
						int newLength = newValue.length();
						if (minValue.length() > 0 && newLength < new Double(minValue).doubleValue()) {
							if (valError != null) {
								valError.append(newLength + " < Min");
							}
							return false;
						} else if (maxValue.length() > 0 && newLength > new Double(maxValue).doubleValue()) {
							if (valError != null) {
								valError.append(newLength + " > Max");
							}
							return false;
						}
					}
				} else {
					double d = new Double(newValue).doubleValue();
					if (minValue.length() > 0 && d < new Double(minValue).doubleValue()) {
						if(valError != null) valError.append(d+" < Min") ;
						return false ;
					} else if (maxValue.length() > 0 && d > new Double(maxValue).doubleValue()) {
						if(valError != null) valError.append(d+" > Max") ;
						return false ;
					}
				}
			} catch(NumberFormatException e) {
				return false ;
			}
			
		}
		switch(type) {
			case 0 : // bool
				if (!newValue.toLowerCase().equals("true")	// case should not matter
						&& !newValue.toLowerCase().equals("false"))
					return false ;
				newValue = newValue.toLowerCase().equals("true") ? "1" : "0" ;
				break;
			case 1 : // int
				try {
					int valInteger = new Integer(newValue).intValue();
					// Range -32768 to 32767, so "40000" is rejected.
					if (valInteger < Short.MIN_VALUE || valInteger > Short.MAX_VALUE) {
						return false ;
					}
				} catch(NumberFormatException e) {
					return false ;
				}
				break;
			case 4 : // i32
				try {
					int valInteger = new Integer(newValue).intValue();
					if (valInteger < Integer.MIN_VALUE || valInteger > Integer.MAX_VALUE) {
						return false ;
					}
				} catch(NumberFormatException e) {
					return false ;
				}
				break;
			case 2 : // uint
				try {
					int valInteger = new Integer(newValue).intValue();
					if (valInteger < 0 || valInteger > 255) {
						return false ;
					}
				} catch(NumberFormatException e) {
					return false ;
				}
				break;
			case 3 : // i16
				try {
					int valInteger = new Integer(newValue).intValue();
					if (valInteger < 0 || valInteger > 65535) {
						return false ;
					}
				} catch(NumberFormatException e) {
					return false ;
				}
				break;
			case 14 : // sint
				try {
					int valInteger = new Integer(newValue).intValue();
					if (valInteger < -128 || valInteger > 127) {
						return false ;
					}
				} catch(NumberFormatException e) {
					return false ;
				}
				break;
			case 15 : // u8
				try {
					int valInteger = new Integer(newValue).intValue();
					if (valInteger < 0 || valInteger > 255) {
						return false ;
					}
				} catch(NumberFormatException e) {
					return false ;
				}
				break;
			case 16 : // u16
				try {
					int valInteger = new Integer(newValue).intValue();
					if (valInteger < 0 || valInteger > 65535) {
						return false ;
					}
				} catch(NumberFormatException e) {
					return false ;
				}
				break;				
			case 6 : // REAL
				try {
					new Float(newValue).floatValue() ;
				}	catch (NumberFormatException e) {
					return false ;
				}
				break ;
			case 22 : // LREAL
				try {
					 new Double(newValue).doubleValue();
				} catch (NumberFormatException e) {
					return false;
				}
				break;				
			case 5 : // dint
			case 17 : // u32
				try	{
					// Accepts 0 to 4294967295; parsing as long lets values above the int range
					// reach this check.
					long maxLong = new Long("4294967295").longValue() ;
					long valLong = new Long(newValue).longValue() ;
					if (valLong < 0 || valLong > maxLong) {
						return false ;
					}
				} catch (NumberFormatException e) {
					return false ;
				}
				break ;
			case 10 : // enum
				// Same matching as findEnumKey: the upper-cased input must equal a key exactly or
				// a description ignoring case. enumValues must be set here.
				String desc = newValue.toUpperCase() ;
				Enumeration enumKeys = enumValues.keys() ;
				while(enumKeys.hasMoreElements()) {
					String v = (String)enumKeys.nextElement() ;
					if(v.equals(desc)) return true ;
				}
				Enumeration enumValuesEnum = enumValues.elements() ;
				while(enumValuesEnum.hasMoreElements()) {
					String v = (String)enumValuesEnum.nextElement() ;
					if(v.toUpperCase().equals(desc)) return true ;
				}
				return false ;
			case 18 : // date : si c'est renvaZa, le parametre de convert est a true
				// With displayFormat, the user text is first turned into a literal through the
				// configured pattern. Only the prefix is then checked, in the four spellings
				// listed, so mixed case such as "Date#" fails.
				if(displayFormat) {
					newValue = TextProcessor.parseWithPattern(newValue, RenvaZa.getDateFormat(), type) ;
				}
				if (!newValue.startsWith("d#") && !newValue.startsWith("D#")
					&& !newValue.startsWith("DATE#") && !newValue.startsWith("date#")) {
					return false;
				}
				break;
			case 19 : // tps journee : si c'est RenvaZa, le parametre de convert est a true
				if(displayFormat) {
					newValue = TextProcessor.parseWithPattern(newValue, RenvaZa.getTimeFormat(), type) ;
				}
				if (!newValue.startsWith("tod#") && !newValue.startsWith("TOD#")
					&& !newValue.startsWith("TIME_OF_DAY#") && !newValue.startsWith("time_of_day#")) {
					return false;
				}
				break;
			case 20 : // date et heure : si c'est RenvaZa, le parametre de convert est a true
				if(displayFormat) {
					newValue = TextProcessor.parseWithPattern(newValue, RenvaZa.getDateTimeFormat(), type) ;
				}
				if (!newValue.startsWith("dt#") && !newValue.startsWith("DT#")
					&& !newValue.startsWith("DATE_AND_TIME#") && !newValue.startsWith("date_and_time#")) {
					return false;
				}
				break;
			case 7 : // tps : si c'est renvaZa, le parametre de convert est a true
				if(displayFormat) {
					newValue = TextProcessor.parseWithPattern(newValue, RenvaZa.getTimeFormat(), type) ;
				}
				if (!newValue.startsWith("t#") && !newValue.startsWith("T#")
					&& !newValue.startsWith("TIME#") && !newValue.startsWith("time#")) {
					return false;
				}
				// Durations are also parsed. -1 (bad syntax) rejects, while 0 from an overflow
				// still passes; "T#1h" gives 3600000 and passes, and "T#1x" gives -1 and fails.
				long timeDuration = parseTimeLiteral(newValue.substring(newValue.indexOf("#") + 1)) ;
				if (timeDuration < 0) {
					return false;
				}
		}
		return true ;// valeur valide
	}
	
	/**
	 * Shared by all instances. putGlobalValue keeps the first value stored under a name and
	 * ignores later ones until clearGlobals. Names are upper-cased on both put and get, so lookups
	 * ignore case.
	 */
	private static Hashtable globals = new Hashtable() ;
	public static void putGlobalValue(String desc, String value) {
		desc = desc.toUpperCase() ;
		if(globals.get(desc)==null)
			globals.put(desc,value) ;
	}
	
	/**
	 * Both getters parse the stored text as Integer, throwing NumberFormatException for
	 * non-integer text, and return null for an unknown name.
	 */
	public static Object getGlobalInteger(String desc) {
		desc = desc.toUpperCase() ;
		Object val = globals.get(desc) ;
		if(val!=null) {
			return new Integer((String)val) ;
		}
		return null ;
	}
	public static Number getGlobalNumber(String desc) {
		desc = desc.toUpperCase() ;
		Object val = globals.get(desc) ;
		if(val!=null) {
			return new Integer((String)val) ;
		}
		return null ;
	}
	public static void clearGlobals() {
		globals.clear() ;
	}
	/**
	 * Base variables carry no text; TextValue overrides this.
	 */
	public String getText() { return "" ; }
	
	/**
	 * Adds the other variable's listeners in their order, skipping any already present; a null
	 * argument does nothing.
	 */
	public void addAllListeners(VisuVariable var) {
		if(var != null) {
			for (int i = 0; i < var.listeners.size(); i++) {
				if(!listeners.contains(var.listeners.elementAt(i))) {
					listeners.add(var.listeners.elementAt(i));
				}
			}
		}
	}
	
	public boolean isDigit(char ch) {
		return (ch >= '0' && ch <= '9') ;
	}
	
	// Analyse une duree IEC (ex. 1d2h3m4s5ms) et la renvoie en millisecondes :
	// -1 si la syntaxe est invalide, 0 en cas de depassement
	public long parseTimeLiteral(String value) {
		// Accumulated result in milliseconds; 1d2h is 86400000 + 7200000 =
		// 93600000.
		long valueMs = 0;
		// lastBeforePoint is the integer part of the current segment. restAfterPoint holds its
		// fraction digits, and divideFactor is 10 to the number of those digits. lastUnit is the
		// rank of the previous unit: 1 d, 2 h, 3 m, 4 s, 5 ms.
		long lastBeforePoint = 0;
		long restAfterPoint = 0;
		long divideFactor = 0;
		int lastUnit = 0;
		
		int length = value.length() ;
		
		if (length == 0) {
			return -1;
		}
		
		int index = 0;
		boolean overflow = false;
		boolean error = false;
		boolean finished = false;

		// Each pass reads one segment: digits, an optional fraction, then one unit. Segments may
		// follow one another directly, as in 1h30m (5400000), or after one '_' that comes before a
		// digit, as in 1h_30m.
		while (!finished && isDigit(value.charAt(index))) {

			long count = 0;
			long lastCount;

			int power = 0;
			lastBeforePoint = 0;
			while (!finished && isDigit(value.charAt(index))) {
				lastCount = count;
				count = 10 * count + (value.charAt(index) - '0');
				// power counts digits from the first non-zero one. More than ten of them, or ten
				// after a prefix above 429496729, would exceed 4294967295, so the segment is
				// marked as overflow.
				if (count != 0) {
					++power;
				}
				if (power > 10
					|| power == 10 && lastCount > 429496729
					|| power != 0 && count <= lastCount) {
					overflow = true;
				}
				
				lastBeforePoint = count;
				if (index < length - 1) {
					index++;
				} else {
					finished = true;
				}
			}

			// Nachkommastellen
			divideFactor = 1;
			restAfterPoint = 0;
			// Fraction digits: for 1.5h restAfterPoint is 5 and divideFactor 10, so the hour
			// branch adds 3600000 + 3600000 / 10 * 5 = 5400000.
			if (value.charAt(index) == '.') {
				if (index < length - 1) {
					index++;
				} else {
					finished = true;
				}

				while (!finished && isDigit(value.charAt(index))) {
					divideFactor *= 10;
					restAfterPoint = 10 * restAfterPoint + (value.charAt(index) - '0');
					if (index < length - 1) {
						index++;
					} else {
						finished = true;
					}
				}
			}

			// Einheiten
			switch (value.charAt(index)) {
				// Each branch errors when lastUnit is already at or past its own rank, so units
				// must come in falling order, each at most once. After the first segment the count
				// must also stay below the next larger unit: 1h70m fails, while 70m alone gives
				// 4200000.
				case 's' :
				case 'S' :
					if (	lastUnit != 0 && lastBeforePoint >= 60	|| lastUnit >= 4) {
							error = true;
					} else {
						lastCount = valueMs;
						if (lastBeforePoint > 4294967) {
							overflow = true;
						}
						// Seconds multiply before dividing, so 1.25s adds 1000 + 1000 * 25 / 100 =
						// 1250.
						valueMs += 1000 * lastBeforePoint + 1000 * restAfterPoint / divideFactor;
						if (valueMs < lastCount) {
							overflow = true;
						}
						if (lastBeforePoint == 4294967 && valueMs < 4294967000L) {
							overflow = true;
						}
					}
					lastUnit = 4;
					break;
				case 'm' :
					// A lower-case 'm' followed by 's' is milliseconds, and the extra index step
					// skips the 's'; 1s500ms gives 1000 + 500 = 1500.
					if (length - 1 > index && value.charAt(index + 1) == 's') {
						
						lastCount = valueMs;
						if (	lastUnit != 0 && lastBeforePoint >= 1000 || lastUnit == 5) {
								error = true;
						} else {
								valueMs += lastBeforePoint;
						}
						if (valueMs < lastCount) {
								overflow = true;
						}
						if (index < length - 1) {
								index++;
						} else {
								finished = true;
						}
						lastUnit = 5;

					} else {
						if (	lastUnit != 0 && lastBeforePoint >= 60 || lastUnit >= 3) {
								error = true;
						} else {
								lastCount = valueMs;
								if (lastBeforePoint > 71582) {
									overflow = true;
								}
								valueMs += 60000 * lastBeforePoint + 60000 / divideFactor * restAfterPoint;

								if (valueMs < lastCount) {
									overflow = true;
								}
								if (lastBeforePoint == 71582 && valueMs < 4294920000L) {
									overflow = true;
								}
						}
						lastUnit = 3;
					}
					break;
				// Upper-case twin of the branch above, where only "MS" counts as milliseconds.
				case 'M' :
					if (length - 1 > index && value.charAt(index + 1) == 'S') {
						lastCount = valueMs;
						if (	lastUnit != 0 && lastBeforePoint >= 1000 || lastUnit == 5) {
								error = true;
						} else {
								valueMs += lastBeforePoint;
						}
						if (valueMs < lastCount) {
								overflow = true;
						}
						if (index < length - 1) {
								index++;
						} else {
								finished = true;
						}
						lastUnit = 5;

					} else {
						if (	lastUnit != 0 && lastBeforePoint >= 60 || lastUnit >= 3) {
								error = true;
						} else {
								lastCount = valueMs;
								if (lastBeforePoint > 71582) {
									overflow = true;
								}
								valueMs += 60000 * lastBeforePoint + 60000 / divideFactor * restAfterPoint;
								if (valueMs < lastCount) {
									overflow = true;
								}
								if (lastBeforePoint == 71582 && valueMs < 4294920000L) {
									overflow = true;
								}
						}
						lastUnit = 3;
					}
					break;
				case 'h' :
				case 'H' :
					if (	lastUnit != 0	&& lastBeforePoint >= 24 || lastUnit >= 2) {
							error = true;
					} else {
						lastCount = valueMs;
						if (lastBeforePoint > 1193) {
							overflow = true;
						}
						valueMs += 60 * 60000 * lastBeforePoint + 60 * 60000 / divideFactor * restAfterPoint;
						if (valueMs < lastCount) {
							overflow = true;
						}
						if (lastBeforePoint == 1193 && valueMs < 4294800000L) {
							overflow = true;
						}
					}
					lastUnit = 2;
					break;
				case 'd' :
				case 'D' :
					// Days are allowed only as the first unit, so 1h2d is an error.
					if (	lastUnit == 0) {

						if (lastBeforePoint > 49) {
							overflow = true;
						}
						valueMs += 86400000L * lastBeforePoint + 86400000L / divideFactor * restAfterPoint;

						if (lastBeforePoint == 49 && valueMs < 4233600000L) {
							overflow = true;
						}
					} else {
						error = true;
					}
					lastUnit = 1;
					break;
				default :
					// A segment with no unit letter, such as "12", or with an unknown letter, as
					// in "1x", ends here and makes the result -1.
					--index;
					error = true;
			}

			// Moves past the unit letter.
			if (index < length - 1) {
				index++;
			} else {
				finished = true;
			}

			// An underscore is skipped only when a digit follows it; "1h_" and "1h_m" are errors.
			if (!finished && value.charAt(index) == '_' && length > index) {
				if (length - 1 > index && isDigit(value.charAt(index + 1))) {
					++index;
				} else {
					error = true;
				}
			}
		}

		// Syntax errors take precedence over overflow, so a literal with both gives -1.
		if (error) {
			return -1;
		} else if (overflow) {
			return 0;
		} else {
			return valueMs;
		}
	}
	
}
