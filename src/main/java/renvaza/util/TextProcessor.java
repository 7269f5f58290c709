/*
 * Converts between numeric date and time values and text, with dates counted in seconds since
 * 1970-01-01 and times of day or durations in milliseconds. parseDate and parseTime read fixed
 * textual forms into these counts, while formatDate, formatTimeOfDay and formatDuration write them
 * back. combineDateTime and splitDateTime map between that pair and a single epoch millisecond
 * value through the default Calendar. formatWithPattern and parseWithPattern share one tokenizer,
 * parsePatternToken, which reads a pattern such as "dd.MM.yyyy" one field at a time and records in
 * a PatternState how many extra characters the field spans, whether it is zero-padded and whether
 * a quote is open.
 */
package renvaza.util;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class TextProcessor
{
	/**
	 * Counts seconds from 1970-01-01 to the start of the given day by adding 365 days per year,
	 * one day per leap year passed, the fixed month lengths and the day offset. Leap years are
	 * taken as every fourth year from 1972: for 1972-03-01 passedYears is 2, remainder 2 with
	 * month 3 gives one leap day, so (730 + 1 + 31 + 28) days = 790 days = 68256000 seconds.
	 */
	public static long dateToEpochSeconds( int year, int month,
											int day)
	{
		int[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int leapYearDays = 0;
		int passedYears = year - 1970;
		int passedLeapYears = passedYears / 4;
		switch(passedYears % 4)
		{
			case 0: leapYearDays = passedLeapYears;
				break;
			case 1: leapYearDays = passedLeapYears;
				break;
			case 2: if(month < 3)
					leapYearDays = passedLeapYears;
				else
					leapYearDays = ++passedLeapYears;
				break;
			case 3: leapYearDays = ++passedLeapYears;
				break;
		}
		long epochSeconds = 0;
		// The 24L makes the rest of the product long.
		epochSeconds = (passedYears * 365 + leapYearDays) * 24L;
		epochSeconds *= 3600;
		for(int i = 0; i < month - 1; i++)
		{
			epochSeconds += daysPerMonth[i] * 24 * 3600;
		}
		// Day is 1-based, so day 1 adds nothing.
		epochSeconds += (day - 1) * 24 * 3600;
		return epochSeconds;
	}
	/**
	 * Reads "yyyy-M-d" text with a four-digit year and one- or two-digit month and day, ignoring
	 * any text after a third dash, and returns its epoch seconds. Any other shape, or a month
	 * above 12, returns 0, and non-digit fields make the Integer constructor throw
	 * NumberFormatException.
	 */
	public static long parseDate( String strUTCDate)
	{
		long iEpochSeconds = 0;
		int month = 0, year = 0, day = 0;
		String str = strUTCDate;
		int pos = str.indexOf('-');
		if(pos != 4)  return 0;
		year = new Integer(str.substring(0,pos));
		str = str.substring(pos+1);
		pos = str.indexOf('-');
		if(pos == 1 || pos == 2)
			month = new Integer(str.substring(0,pos));
		else return 0;
		if(month > 12) return 0;
		str = str.substring(pos+1);
		pos = str.indexOf('-');
		if(pos == 1 || pos == 2)
			day = new Integer(str.substring(0,pos));
		else
			if(str.length() == 1 || str.length() == 2)
				day = new Integer(str.substring(0,str.length()));
			else
				return 0;
		iEpochSeconds = dateToEpochSeconds(year, month, day);
		return iEpochSeconds;
	}
	/**
	 * Sums the parts into milliseconds; for example 1 h 2 min 3 s 4 ms gives 3723004.
	 */
	public static long timeToMillis( int hours, int minutes,
										int seconds, int milliSeconds)
	{
		int totalSeconds = hours * 3600 + minutes * 60 + seconds;
		totalSeconds *= 1000;
		totalSeconds += milliSeconds;
		return totalSeconds;
	}
	/**
	 * Accepts "H:m", "H:m:s" and "H:m:s.f" with one- or two-digit fields and one to three
	 * fractional digits, returning milliseconds since midnight, or 0 for any other shape. The
	 * fraction is scaled by its length, so "12:30:05.5" gives 500 ms and 45005500 in total.
	 */
	public static long parseTime( String strTime)
	{
		String str = strTime;
		long millis = 0, milliseconds = 0, seconds = 0, minutes = 0, hours = 0;
		int pos = str.indexOf(':');
		if((pos != 1) && (pos != 2)) return 0;
		hours = new Long(str.substring(0,pos));
		int len = 0;
		str = str.substring(pos+1);
		len = str.length();
		pos = str.indexOf(':');
		if((pos == 1) || (pos == 2))
			minutes = new Long(str.substring(0,pos));
		else
			if((len == 1) || (len == 2))
			{
				minutes = new Long(str);
				return timeToMillis((int)hours, (int)minutes,
										0, 0);
			}
			else
				return 0;
		if((len == 1) || (len == 2)) return timeToMillis((int) hours,
													(int) minutes,
													0, 0);
		str = str.substring(pos+1);
		len = str.length();
		pos = str.indexOf('.');
		if((pos == -1) && ((len == 1) || (len == 2)))
		{
			seconds = new Long(str);
			return timeToMillis((int)hours, (int)minutes,
									(int)seconds, 0);
		}
		if((pos == 1) || (pos == 2))
			seconds = new Long(str.substring(0,pos));
		else
			return 0;
		str = str.substring(pos+1);
		len = str.length();
		if((len == 1) || (len == 2) || (len == 3))
		{
			milliseconds = new Long(str);
			// Scales to three places: one digit is multiplied by 100, two digits by 10, three
			// digits by 1.
			milliseconds *= Math.pow(10, (3 - len));
		}
		else
			return 0;
		millis = timeToMillis((int) hours, (int) minutes, (int) seconds, 0) + milliseconds;
		return  millis;
	}
	/**
	 * Turns epoch seconds into "yyyy-MM-dd" by stepping through 1461-day four-year cycles starting
	 * in 1970, in which only the third year (days 730 to 1095 of the cycle) is a leap year.
	 */
	public static String formatDate(long iSeconds)
	{
		int iMonth = 0, iYear = 0, iDays = 0, iMonats[] = {31, 28, 31, 30,
															31, 30, 31, 31,
															30, 31, 30, 31};
		long sec = 0;
		StringBuffer sbResult = new StringBuffer();
		sec = iSeconds;
		iYear = 1970;
		iYear += (int)(sec / (86400 * 1461)) * 4;
		sec %= 1461 * 86400;
		// For 790 days the value is past day 730, so the year is 1972 with a 29-day February and
		// 60 days left; subtracting January and February leaves 0, giving 1972-03-01.
		if(sec < (86400 * 730))
		{
			iYear += (int)(sec / (86400 * 365));
			sec %= 86400 * 365;
			iMonats[1] = 28;
		}
		else
			if(sec < (86400 * 1096))
			{
				iMonats[1] = 29;
				iYear += 2;
				sec -= 86400 * 730;
			}
			else
			{
				iYear += 3;
				iMonats[1] = 28;
				sec -= 86400 * 1096;
			}
		// The loop leaves iMonth as the 0-based month; the remaining seconds then hold the 0-based
		// day plus a time of day, and the part below one day is dropped by the division.
		for(iMonth = 0; sec >= iMonats[iMonth] * 86400; iMonth++)
			sec -= iMonats[iMonth] * 86400;
		iMonth++;
		iDays = (int)(sec / 86400);
		sbResult.append(iYear + "-");
		if(iMonth < 10)
			sbResult.append("0" + iMonth + "-");
		else
			sbResult.append(iMonth + "-");
		// iDays is 0-based, so iDays below 9 means a printed day below 10.
		if(iDays < 9)
			sbResult.append("0" + (iDays+1));
		else
			sbResult.append((iDays+1));
		return sbResult.toString();
	}
	/**
	 * Writes milliseconds as "T#" followed by the non-zero minute, second and millisecond parts,
	 * so 61500 gives "T#1m1s500ms" and 0 gives "T#0ms". Whole hours stay in the minute count, so
	 * 3600000 gives "T#60m".
	 */
	public static String formatDuration(long millis)
	{
		StringBuffer sbResult = new StringBuffer();
		long milli = 0, minute = 0, seconds = 0;
		long sec = millis;
		sbResult.append("T");
		sbResult.append("#");
			if(sec == 0)
			{
				sbResult.append("0ms");
				return sbResult.toString();
			}
			minute = sec / 60000;
			sec %= 60000;
			seconds = sec / 1000;
			sec %= 1000;
			milli = sec;
			if(minute != 0)
				sbResult.append(minute + "m");
			if(seconds != 0)
				sbResult.append(seconds + "s");
			if(milli != 0)
				sbResult.append(milli + "ms");
		return sbResult.toString();
	}
	/**
	 * Writes milliseconds as "h:m:s" without zero padding, adding a dot and a three-digit
	 * millisecond part only when it is non-zero; 45005500 gives "12:30:5.500". Hours are not
	 * wrapped at 24.
	 */
	public static String formatTimeOfDay(long millis)
	{
		StringBuffer sbResult = new StringBuffer();
		long milli = 0, seconds = 0, minute = 0, hour = 0;
		long sec = millis;
		hour = sec / 3600000;
		sec %= 3600000;
		minute = sec / 60000;
		sec %= 60000;
		seconds = sec / 1000;
		sec %= 1000;
		milli = sec;
		sbResult.append(hour + ":");
		sbResult.append(minute + ":");
		sbResult.append(seconds);
		if(milli != 0)
		{
			sbResult.append(".");
			appendPadded(sbResult, (int)milli, 3);
		}
		return sbResult.toString();
	}
	/**
	 * Maps a unit text to its length in milliseconds: "s" gives 1000, "m" 60000, "ms" 1 and "h"
	 * 3600000. Any other first character gives 0, and an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static long unitMillis( String strUnit)
	{
		long millis = 0;
		char unit = strUnit.charAt(0);
		switch(unit)
		{
			case 's':  millis = 1000;
				break;
			case 'm':
						if((strUnit.length() > 1) && ((strUnit.charAt(1)) == 's'))
							millis = 1;
						else
							millis = 60000;
				break;
			case 'h': millis = 3600000;
		}
		return millis;
	}
	/**
	 * Joins a date in epoch seconds and a time of day in milliseconds into one epoch millisecond
	 * value. It formats both, splits the text back into fields and sets them on a Calendar in the
	 * default time zone. A millisecond token exists only when the time has a non-zero millisecond
	 * part, and it is added after the Calendar conversion.
	 */
	public static long combineDateTime( long iSeconds,
											long millis)
	{
		String strDate = formatDate(iSeconds);
		StringTokenizer dateTok = new StringTokenizer(strDate, "-");
		String strTime = formatTimeOfDay(millis);
		StringTokenizer timeTok = new StringTokenizer(strTime, ":.");
		Calendar calTemp = Calendar.getInstance();
		// clear() zeroes the Calendar's millisecond field, which set(...) does not touch.
		calTemp.clear();
		calTemp.set(new Integer(dateTok.nextToken()).intValue(),
						new Integer(dateTok.nextToken()).intValue() - 1,
						new Integer(dateTok.nextToken()).intValue(),
						new Integer(timeTok.nextToken()).intValue(),
						new Integer(timeTok.nextToken()).intValue(),
						new Integer(timeTok.nextToken()).intValue());
		long millis2 = calTemp.getTime().getTime();
		if(timeTok.hasMoreTokens())
			millis2 += new Integer(timeTok.nextToken()).intValue();
		return millis2;
	}
	/**
	 * Reverses combineDateTime: it reads the local calendar fields of the epoch millisecond value,
	 * writes the epoch seconds of that day into iSeconds and writes the time of day in
	 * milliseconds into millis.
	 */
	public static void splitDateTime( long iIECDateTime,
										LongHolder iSeconds,
										LongHolder millis)
	{
		Calendar calTemp = Calendar.getInstance();
		calTemp.setTime(new Date(iIECDateTime));
		iSeconds.setValue(dateToEpochSeconds(calTemp.get(Calendar.YEAR),
													calTemp.get(Calendar.MONTH)+1,
													calTemp.get(Calendar.DAY_OF_MONTH)));
		millis.setValue(timeToMillis(calTemp.get(Calendar.HOUR_OF_DAY),
												calTemp.get(Calendar.MINUTE),
												calTemp.get(Calendar.SECOND),
												calTemp.get(Calendar.MILLISECOND)));
	}
	/**
	 * Codes returned by parsePatternToken; Escape marks a quote, which produces no output and
	 * consumes no input.
	 */
	private static class TokenType
	{
		public static final int Escape = 0;
		public static final int Hour12 = 1;
		public static final int Hour24 = 2;
		public static final int Minute = 3;
		public static final int Second = 4;
		public static final int Millisecond = 5;
		public static final int AmPmShort = 6;
		public static final int AmPmLong = 7;
		public static final int Day = 8;
		public static final int Month = 9;
		public static final int YearShort = 10;
		public static final int Year = 11;
		public static final int Literal = 12;
	}
	/**
	 * Classifies the pattern character at nPos and, for doubled letters, reports in
	 * state.extraChars how many following characters belong to the same field; callers add
	 * extraChars and then step one more. "hh", "HH", "mm", "ss", "dd", "MM" and "yy" set padded,
	 * "yyyy" is a four-digit Year with extraChars 3, "ms" and "tt" take one extra character
	 * without padding, and unknown characters become literals.
	 */
	private static int parsePatternToken( String strPattern, int nPos,
											PatternState state)
	{
		// The per-token fields are reset on each call, but inQuote carries over between calls so
		// that quoted text can span several characters.
		state.extraChars = 0;
		state.literal = ' ';
		state.padded = false;
		char c1 = strPattern.charAt(nPos);
		Character c2 = null, c3 = null, c4 = null;
		if(nPos +1 < strPattern.length())
			c2 = new Character(strPattern.charAt(nPos +1));
		if(nPos +2 < strPattern.length())
			c3 = new Character(strPattern.charAt(nPos +2));
		if(nPos +3 < strPattern.length())
			c4 = new Character(strPattern.charAt(nPos +3));
		// A quote only toggles inQuote and returns Escape; inside quotes, pattern letters are
		// copied as literals.
		if(c1 == '\'')
			state.inQuote = !state.inQuote;
		else
			if((state.inQuote != true))
				switch(c1)
				{
					case 'h': if((c2 != null) && (c2.charValue() == 'h'))
							{
								state.padded = true;
								state.extraChars = 1;
							}
						return TokenType.Hour12;
					case 'H': if((c2 != null) && (c2.charValue() == 'H'))
							{
								state.padded = true;
								state.extraChars = 1;
							}
						return TokenType.Hour24;
					// A single 'm' is Minute, "mm" is padded Minute, and "ms" is Millisecond,
					// which this code never marks padded.
					case 'm': if(c2 != null)
							{
								switch(c2.charValue())
								{
									case 'm':  state.padded = true;
										state.extraChars = 1;
										return TokenType.Minute;
									case 's':  state.extraChars = 1;
										return TokenType.Millisecond;
								}
							}
						return TokenType.Minute;
					case 's': if((c2 != null) && (c2.charValue() == 's'))
							{
								state.padded = true;
								state.extraChars = 1;
							}
						return TokenType.Second;
					case 't': if((c2 != null) && (c2.charValue() == 't'))
							{
								state.extraChars = 1;
								return TokenType.AmPmLong;
							}
						return TokenType.AmPmShort;
					case 'd': if((c2 != null) && (c2.charValue() == 'd'))
							{
								state.padded = true;
								state.extraChars = 1;
							}
						return TokenType.Day;
					case 'M': if((c2 != null) && (c2.charValue() == 'M'))
							{
								state.padded = true;
								state.extraChars = 1;
							}
						return TokenType.Month;
					// Three y's give a padded YearShort with extraChars 1, leaving the third y to
					// be read as an unpadded YearShort on the next call.
					case 'y': if((c2 != null) && (c2.charValue() == 'y'))
							{
								state.padded = true;
								if((c3 != null) && (c4 != null) &&
										(c3.charValue() == 'y') &&
										((c4.charValue() == 'y')))
								{
									state.padded = false;
									state.extraChars = 3;
									return TokenType.Year;
								}
								state.extraChars++;
							}
						return TokenType.YearShort;
					default:  state.literal = c1;
						return TokenType.Literal;
				}
			else
			{
				// quoted characters are taken as they are
				state.literal = c1;
				return TokenType.Literal;
			}
		return TokenType.Escape;
	}
	/**
	 * Renders a value through a pattern. For DATE (18) and DATE_AND_TIME (20) the value is seconds
	 * since 1970: its date comes from formatDate and its time from the seconds within the day. For
	 * TIME (7) and TIME_OF_DAY (19) it is milliseconds, split into hours below 24, minutes,
	 * seconds, milliseconds and whole days. Any other type throws IllegalArgumentException. For
	 * example, 790 days in seconds with "dd.MM.yyyy" gives "01.03.1972".
	 */
	public static String formatWithPattern( long iDateTime,
													String strPattern, int iDataType)
	{
		// 7 = TIME, 19 = TIME_OF_DAY, 18 = DATE, 20 = DATE_AND_TIME
		if((iDataType == 7) ||
			(iDataType == 19) ||
			(iDataType == 18) ||
			(iDataType == 20))
		{}
		else
			throw new IllegalArgumentException("iDataType");
		long nHours = 0, nMinutes = 0, nSeconds = 0, nMilliseconds = 0, nDay = 0;
		long nMonth = 0, nYear = 0;
		StringBuffer sbResult = new StringBuffer();
		if((iDataType == 18) ||
			(iDataType == 20))
		{
			// date values are seconds since 1970
			String strDate = formatDate(iDateTime);
			StringTokenizer dateTok = new StringTokenizer(strDate, "-");
			// Milliseconds stay 0 for date types, since the value holds whole seconds.
			String strTime = formatTimeOfDay(iDateTime % 86400 * 1000);
			StringTokenizer timeTok = new StringTokenizer(strTime, ":.");
			// The fields are read back from the Calendar after it has normalized them.
			Calendar calTemp = Calendar.getInstance();
			calTemp.clear();
			calTemp.set(new Integer(dateTok.nextToken()).intValue(),
							new Integer(dateTok.nextToken()).intValue() - 1,
							new Integer(dateTok.nextToken()).intValue(),
							new Integer(timeTok.nextToken()).intValue(),
							new Integer(timeTok.nextToken()).intValue(),
							new Integer(timeTok.nextToken()).intValue());
			nDay = calTemp.get(Calendar.DAY_OF_MONTH);
			nMonth = calTemp.get(Calendar.MONTH) + 1;
			nYear = calTemp.get(Calendar.YEAR);
			nHours = calTemp.get(Calendar.HOUR_OF_DAY);
			nMinutes = calTemp.get(Calendar.MINUTE);
			nSeconds = calTemp.get(Calendar.SECOND);
		}
		else
		{
			// time values are milliseconds
			nMilliseconds = iDateTime % 1000;
			nSeconds = iDateTime % 60000 / 1000;
			nMinutes = iDateTime % 3600000 / 60000;
			nHours = iDateTime % 86400000 / 3600000;
			nDay = iDateTime / 86400000;
		}

		PatternState state = new TextProcessor().new PatternState();
		int nPos = 0;
		while(nPos < strPattern.length())
		{
			int nZeroes = 0;
			String nValue = "";
			int operation = parsePatternToken(strPattern, nPos, state);
			// Skipping extraChars plus the nPos++ below moves past the whole field, for example 2
			// characters for "dd".
			nPos += state.extraChars;
			switch(operation)
			{
				case TokenType.AmPmShort:

					if(nHours >= 12)
						nValue = "P";
					else
						nValue = "A";
					break;
				case TokenType.AmPmLong:

					if(nHours >= 12)
						nValue = "PM";
					else
						nValue = "AM";
					break;
				case TokenType.Day:

					nValue = Long.toString(nDay);
					if((state.padded == true) && (nDay < 10))
						nZeroes = 1;
					break;
				case TokenType.YearShort:

					nValue = Long.toString(nYear % 100);
					if((state.padded == true) && ((nYear % 100)) < 10)
						nZeroes = 1;
					break;
				case TokenType.Year:

					nValue = Long.toString(nYear);
					break;
				case TokenType.Month:

					nValue = Long.toString(nMonth);
					if((state.padded == true) && (nMonth < 10))
						nZeroes = 1;
					break;
				case TokenType.Second:

					nValue = Long.toString(nSeconds);
					if((state.padded == true) && (nSeconds < 10))
						nZeroes = 1;
					break;
				case TokenType.Hour24:

					nValue = Long.toString(nHours);
					if((state.padded == true) && (nHours < 10))
						nZeroes = 1;
					break;
				case TokenType.Hour12:

					// On the 12-hour clock hour 0 prints as 12 and hours above 12 wrap, so 13 with
					// "hh" prints "01"; the 12 printed for midnight gets no extra zero.
					if(nHours == 0)
						nValue = "12";
					else if(nHours <= 12)
						nValue = Long.toString(nHours);
					else
						nValue = Long.toString(nHours % 12);
					if((state.padded == true) && (nHours != 0) && ((nHours <= 12 ? nHours : nHours % 12) < 10))
						nZeroes = 1;
					break;
				case TokenType.Minute:

					nValue = Long.toString(nMinutes);
					if((state.padded == true) && (nMinutes < 10))
						nZeroes = 1;
					break;
				case TokenType.Millisecond:

					nValue = Long.toString(nMilliseconds);
					if(state.padded == true)
						if(nMilliseconds < 10)
							nZeroes = 2;
						else
							if(nMilliseconds < 100)
								nZeroes = 1;
					break;
				case TokenType.Escape: break;
				case TokenType.Literal:

					StringBuffer tmpStrBuf = new StringBuffer();
					tmpStrBuf.append(state.literal);
					nValue = tmpStrBuf.toString();

			}
			// Escape tokens (quotes) add nothing, not even padding.
			if(operation != TokenType.Escape)
			{
				for(long i = 0; i < nZeroes; i++)
					sbResult.append('0');
				sbResult.append(nValue);
			}
			nPos++;
		}
		return sbResult.toString();
	}
	/**
	 * Reads consecutive digits from nStartPos, up to nMax significant digits, and returns their
	 * value, recording in result how many characters were consumed. With bOmitZeroes, leading
	 * zeroes are consumed but not counted, so "007" with nMax 2 gives 7 and consumes 3; without it
	 * "05" gives 5. A digit beyond nMax is left unconsumed, so "123" with nMax 2 gives 12 and
	 * consumes 2. No digits give 0, with nothing consumed and no error.
	 */
	private static int parseDigits( String strBuffer, int nStartPos,
									boolean bOmitZeroes, int nMax,
									ParseResult result)
	{
		int nResult = 0, nDigits = 0;
		boolean bSearchingForValue = true;
		int nScanPos = nStartPos;
		StringBuffer tmpBuf = new StringBuffer();

		while(nScanPos < strBuffer.length() &&
				(strBuffer.charAt(nScanPos) >= '0') &&
				(strBuffer.charAt(nScanPos) <= '9'))
		{
			// leading zeroes are skipped for padded fields
			if(bSearchingForValue && bOmitZeroes && ((strBuffer.charAt(nScanPos) == '0')))
			{
				nScanPos++;
			}
			else
				if(nDigits < nMax)
				{
					bSearchingForValue = false;
					tmpBuf.append(strBuffer.charAt(nScanPos));
					nDigits++;
					nScanPos++;
				}
				else
				{
					nDigits++;
					break;
				}
		}

		result.nConsumedChars = nScanPos - nStartPos;
		if(nDigits == 0)
		{
			nResult = 0;
		}
		else
		{
			try
			{
				nResult = Integer.parseInt(tmpBuf.toString());
			}
			catch(Exception e)
			{
				// A failed parse only sets the error flag; the value stays 0.
				result.bHasError = true;
			}
		}
		return nResult;
	}
	/**
	 * Reads szString field by field as szPattern describes and rebuilds the value as text:
	 * "T#...", "TOD#hh:mm:ss.mmm", "DATE#yyyy-MM-dd" or "DT#yyyy-MM-dd-hh:mm:ss" for types 7, 19,
	 * 18 and 20. Any mismatch returns "???", and other types throw IllegalArgumentException. For
	 * example, "01:30:05" with "HH:mm:ss" and type 7 gives "T#01h30m05s".
	 */
	public static String parseWithPattern( String szString,
											String szPattern, int iDataType)
	{
		if((iDataType != 7) &&
			(iDataType != 19) &&
			(iDataType != 18) &&
			(iDataType != 20))
		{
			throw new IllegalArgumentException("iDataType");
		}
		else
		{
			int nCurPos = 0, nYear = 0, nMonth = 0, nDay = 0;
			int nHours = 0, nMinutes = 0, nSeconds = 0, nMilliseconds = 0;
			PatternState state = new TextProcessor().new PatternState();
			for(int i = 0; i < szPattern.length(); i++)
			{
				int operation = parsePatternToken(szPattern, i, state);

				i += state.extraChars;
				ParseResult result = new TextProcessor().new ParseResult();
				switch(operation)
				{
					// AM/PM adjusts the hour already read, so it only takes effect when it follows
					// the hour field in the pattern: 12 with "A" becomes 0, and 5 with "P" becomes
					// 17.
					case TokenType.AmPmShort:

						if(szString.charAt(nCurPos) == 'P')
						{
							if(nHours < 12)
								nHours += 12;
						}
						else if(nHours == 12)
							nHours = 0;
						result.nConsumedChars = 1;
						break;
					case TokenType.AmPmLong:

						if(szString.charAt(nCurPos) == 'P')
						{
							if((szString.length() > nCurPos + 1) && (szString.charAt(nCurPos + 1) == 'M'))
								if(nHours < 12)
									nHours += 12;
						}
						else if(nHours == 12)
							nHours = 0;
						result.nConsumedChars = 2;
						break;
					case TokenType.Day:

						nDay = parseDigits(szString, nCurPos, state.padded, 2, result);
						break;
					case TokenType.YearShort:

						// Two-digit years are placed in 2000 to 2099.
						nYear = 2000 + parseDigits(szString, nCurPos, state.padded, 2, result);
						break;
					case TokenType.Year:

						nYear = parseDigits(szString, nCurPos, state.padded, 4, result);
						break;
					case TokenType.Month:

						nMonth = parseDigits(szString, nCurPos, state.padded, 2, result);
						break;
					case TokenType.Second:

						nSeconds = parseDigits(szString, nCurPos, state.padded, 2, result);
						break;
					case TokenType.Escape: break;
					case TokenType.Hour24:
					case TokenType.Hour12:

						nHours = parseDigits(szString, nCurPos, state.padded, 2, result);
						break;
					case TokenType.Minute:

						nMinutes = parseDigits(szString, nCurPos, state.padded, 2, result);
						break;
					case TokenType.Millisecond:

						nMilliseconds = parseDigits(szString, nCurPos, state.padded, 3, result);
						break;
					case TokenType.Literal:

						if(state.literal != szString.charAt(nCurPos))
						{
							result.bHasError = true;
						}
						result.nConsumedChars = 1;

				}
				if(operation != TokenType.Escape)
				{
					nCurPos += result.nConsumedChars;
				}
				// Running out of input before the pattern ends is an error, unless the next
				// pattern character is a quote.
				if((nCurPos >= szString.length()) &&
						(i + 1 < szPattern.length()) &&
						((szPattern.charAt(i + 1) != '\'')))
					result.bHasError = true;
				if(result.bHasError)
				{
					return "???";
				}
			}
			// Input left over after the pattern has been fully read is also rejected.
			if(nCurPos != szString.length())
				return "???";
			StringBuffer sbResult = new StringBuffer();
			switch(iDataType)
			{
				case 7:
					sbResult.append("T#");
					if(nDay != 0)
					{
						appendPadded(sbResult, nDay, 2);
						sbResult.append('d');
					}
					if(nHours != 0)
					{
						appendPadded(sbResult, nHours, 2);
						sbResult.append('h');
					}
					if(nMinutes != 0)
					{
						appendPadded(sbResult, nMinutes, 2);
						sbResult.append('m');
					}
					appendPadded(sbResult, nSeconds, 2);
					sbResult.append('s');
					if(nMilliseconds != 0)
					{
						// Milliseconds in the TIME form carry no padding, so 5 ms gives "5ms".
						appendPadded(sbResult, nMilliseconds, 1);
						sbResult.append("ms");
					}
					break;
				case 19:
					sbResult.append("TOD#");
					appendPadded(sbResult, nHours, 2);
					sbResult.append(':');
					appendPadded(sbResult, nMinutes, 2);
					sbResult.append(':');
					appendPadded(sbResult, nSeconds, 2);
					sbResult.append('.');
					appendPadded(sbResult, nMilliseconds, 3);
					break;
				case 18:
					sbResult.append("DATE#");
					appendPadded(sbResult, nYear, 4);
					sbResult.append('-');
					appendPadded(sbResult, nMonth, 2);
					sbResult.append('-');
					appendPadded(sbResult, nDay, 2);
					break;
				case 20:
					sbResult.append("DT#");
					appendPadded(sbResult, nYear, 4);
					sbResult.append('-');
					appendPadded(sbResult, nMonth, 2);
					sbResult.append('-');
					appendPadded(sbResult, nDay, 2);
					sbResult.append('-');
					appendPadded(sbResult, nHours, 2);
					sbResult.append(':');
					appendPadded(sbResult, nMinutes, 2);
					sbResult.append(':');
					appendPadded(sbResult, nSeconds, 2);
					break;
				default:
					break;
			}
			return sbResult.toString();
		}
	}

	/**
	 * Appends i with at least nPadding digits (minimum 1) using a DecimalFormat of that many
	 * zeros; 5 with 3 gives "005", and wider values keep all their digits.
	 */
	private static void appendPadded(StringBuffer sb, int i, int nPadding)
	{
		StringBuffer formatStr = new StringBuffer();
		for(int i1 = 0; i1 < Math.max(1, nPadding); i1++)
			formatStr.append('0');
		DecimalFormat sbDecFormat = new DecimalFormat(formatStr.toString());
		sb.append(sbDecFormat.format(i));
	}
	/**
	 * A non-static inner class, hence the new TextProcessor().new PatternState() calls; one
	 * instance is reused across all tokens of a pattern so that inQuote can persist.
	 */
	private class PatternState
	{
		public int extraChars;
		public char literal;
		public boolean padded;
		public boolean inQuote;
	}
	/**
	 * The outcome of one token: how many input characters it consumed and whether it failed; a
	 * fresh instance is made for each pattern token.
	 */
	private class ParseResult
	{
		public int nConsumedChars;
		public boolean bHasError;
	}

}
