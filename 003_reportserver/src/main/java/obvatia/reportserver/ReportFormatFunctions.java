/*
 * Turns report values into display text: dates and times through per-locale format sets, numbers
 * through rounding, custom separators, zero handling and field clipping, and digit strings into
 * Interleaved 2 of 5 barcode text. A caller registers a locale with addLocale and passes the
 * returned index to getFormat, which reads the format set from a shared static list.
 * removeAllLocales empties that list, so indices handed out earlier stop resolving. The getFormat
 * and formatNumberInet overloads unwrap boxed or generic arguments and funnel into one int-based
 * method each, and formatNumberInet ends in formatNumber, which uses round.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ReportFormatFunctions {

	// each date time format is created for every locale in the report request
	// this way we create the format only one time
	private static List locales=Collections.synchronizedList(new ArrayList());

	/**
	 * Returns the index of the format set whose locale prints the same as newLocale, or appends a
	 * new one; registering en_US, de_DE, then en_US again returns 0, 1, 0. The scan and the add
	 * share one lock, so two threads cannot append the same locale twice.
	 */
	public static int addLocale(Locale newLocale) {
		synchronized (locales) {
			Iterator it=locales.iterator();
			int i=0;
			while (it.hasNext()) {
				ABSDateTimeFormat fmt=(ABSDateTimeFormat) it.next();
				if (fmt.locale.toString().equals(newLocale.toString())) return i;
				i++;
			}
			ABSDateTimeFormat fmt=new ABSDateTimeFormat(newLocale);
			locales.add(fmt);
			return locales.size()-1;
		}
	}

	public static void removeAllLocales() {
		locales.clear();
	}


	public static String dummy(String stringValue) {
		return stringValue;
	}

	/**
	 * Picked at compile time for a String value, which is taken as already formatted and returned
	 * unchanged.
	 */
	public static String getFormat(String dateFormatted, Number indexLocale, Number orderDateTime, Number secondsType) {
		return dateFormatted;
	}

	/**
	 * A Timestamp becomes a java.sql.Date with the same milliseconds, so its time of day survives
	 * for the time formats. Time and Date go to their own overloads, a String passes through, null
	 * gives null, and any other type yields its class name.
	 */
	public static String getFormat(Object datetime, Number indexLocale, Number orderDateTime, Number secondsType) {
		// TIMESTAMP - date + time
		// TIME - just time
		// DATE - just date
		if (datetime==null) {
			return null;
		} 
		if (datetime instanceof java.sql.Timestamp) {
			return getFormat(new java.sql.Date(((java.sql.Timestamp)datetime).getTime()), indexLocale, orderDateTime, secondsType);
		}
		if (datetime instanceof java.sql.Time) {
			return getFormat((java.sql.Time)datetime, indexLocale, orderDateTime, secondsType);
		}		
		if (datetime instanceof java.sql.Date) {
			return getFormat((java.sql.Date)datetime, indexLocale, orderDateTime, secondsType);
		}
		if (datetime instanceof String) {		
			return (String)datetime;
		}		
		return datetime.getClass().getName();
	}

	/**
	 * Integer callers land here, as Integer is the more specific parameter; the Integers are
	 * unboxed, so a null one throws NullPointerException for any dated value.
	 */
	public static String getFormat(Object datetime, Integer indexLocale, Integer orderDateTime, Integer secondsType) {
		// TIMESTAMP - date + time
		// TIME - just time
		// DATE - just date
		if (datetime==null) {
			return null;
		} 
		if (datetime instanceof java.sql.Timestamp) {
			return getFormat(new java.sql.Date(((java.sql.Timestamp)datetime).getTime()), indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
		}
		if (datetime instanceof java.sql.Time) {
			return getFormat((java.sql.Time)datetime, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
		}		
		if (datetime instanceof java.sql.Date) {
			return getFormat((java.sql.Date)datetime, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
		}		
		if (datetime instanceof String) {		
			return (String)datetime;
		}		
		return datetime.getClass().getName();
	}

	public static String getFormat(Time time, Number indexLocale, Number orderDateTime, Number secondsType) {
		Date date= new Date(time.getTime());
		return getFormat(date, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
	}

	public static String getFormat(Time time, int indexLocale, int orderDateTime, int secondsType) {
		Date date= new Date(time.getTime());
		return getFormat(date, indexLocale, orderDateTime, secondsType);
	}


	public static String getFormat(Date date, Number indexLocale, Number orderDateTime, Number secondsType) {
		return getFormat(date, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
	}
	/**
	 * Catch-all for int arguments when the static type is no date type: it prints the value to
	 * standard output and returns an empty string.
	 */
	public static String getFormat(Object test, int indexLocale, int orderDateTime, int secondsType) {
		System.out.println(test);
		return "";
	}
	/**
	 * indexLocale must come from addLocale; an out-of-range index throws from the list. Example:
	 * order 1 with secondsType 2 uses fmtTimeNoSecondsDate, and any secondsType other than 2 keeps
	 * seconds. An order outside 0 to 3, like a null date, gives an empty string.
	 */
	public static String getFormat(Date date, int indexLocale, int orderDateTime, int secondsType) {
		// order: 0 - (date)+time 1 - time+(date) 2 - date only 3 - time only
		// secondsType: 2 - no seconds, normal - with seconds
		if (date==null) {
			return "";
		} 
		ABSDateTimeFormat fmt=(ABSDateTimeFormat)locales.get(indexLocale);  
		switch (orderDateTime) {
		case 0: 
			// date+time
			if (secondsType!=2) return fmt.fmtDateTimeSeconds.format(date); else 
				return fmt.fmtDateTimeNoSeconds.format(date);
		case 1:
			// time + date
			if (secondsType!=2) return fmt.fmtTimeSecondsDate.format(date); else
				return fmt.fmtTimeNoSecondsDate.format(date);
		case 2:
			// date only
			return fmt.fmtDate.format(date);
		case 3:
			// time only

			if (secondsType!=2) return fmt.fmtTimeSeconds.format(date); else
				return fmt.fmtTimeNoSeconds.format(date);
		}
		return "";
	}

	public static String getFormat(java.sql.Timestamp date, Number indexLocale, Number orderDateTime, Number secondsType) {
		return getFormat(date, indexLocale.intValue(), orderDateTime.intValue(), secondsType.intValue());
	}
	/**
	 * Reached only when the static type is Timestamp, since the Object dispatchers turn Timestamps
	 * into Date first.
	 */
	public static String getFormat(java.sql.Timestamp date, int indexLocale, int orderDateTime, int secondsType) {
		// order: 0 - (date)+time 1 - time+(date) 2 - date only 3 - time only
		// secondsType: 2 - no seconds, normal - with seconds
		if (date==null) {
			return "";
		} 
		ABSDateTimeFormat fmt=(ABSDateTimeFormat)locales.get(indexLocale);  
		switch (orderDateTime) {
		case 0: 
			// date+time
			if (secondsType!=2) return fmt.fmtDateTimeSeconds.format(date); else 
				return fmt.fmtDateTimeNoSeconds.format(date);
		case 1:
			// time + date
			if (secondsType!=2) return fmt.fmtTimeSecondsDate.format(date); else
				return fmt.fmtTimeNoSecondsDate.format(date);
		case 2:
			// date only
			return fmt.fmtDate.format(date);
		case 3:
			// time only

			if (secondsType!=2) return fmt.fmtTimeSeconds.format(date); else
				return fmt.fmtTimeNoSeconds.format(date);
		}
		return "";
	}

	/**
	 * Rounds half away from zero: working on the absolute value makes Math.round treat negatives
	 * symmetrically, so -2.5 at 0 decimals gives -3. The int factor holds 10^decimals only up to 9
	 * decimals; decimals of 0 or less leave it at 1.
	 */
	public static double round(double num, int decimals) {
		boolean neg=false;
		if (num<0) {
			num=-num;
			neg=true;
		}
		// Snapping to six decimals before and after scaling absorbs binary error: 2.675 to 2
		// decimals scales to 267.49999999999997, the snap makes it 267.5, and the result is 2.68,
		// not 2.67.
		num=(double)Math.round(num*1000000)/1000000;
		int factor=1;
		for (int i=0; i<decimals; i++) factor*=10;
		num=num*factor;
		num=(double)Math.round(num*1000000)/1000000;
		double result=(double)Math.round(num)/factor;
		if (neg) result=-result;
		return result;
	}

	public static String formatNumberInet(Number n, Boolean suppressIfZero,  Number fieldsClipping, Boolean useLeadingZero, String zeroValueString, Number nDecimalPlaces, Number nDecimalPlaces2,  Number roundingType, Number roundingType2, Boolean roundingInet, Number negativeType, String decimalSeparator) {
		if (n==null) return "";
		return formatNumberInet(n, suppressIfZero,  fieldsClipping, useLeadingZero, zeroValueString, nDecimalPlaces, nDecimalPlaces2, roundingType, roundingType2, roundingInet,  negativeType, decimalSeparator, null);
	}

	/**
	 * nDecimalPlaces2 and roundingType2 stand in when the first value is null; fieldsClipping,
	 * roundingInet and negativeType are unboxed unchecked and must not be null.
	 */
	public static String formatNumberInet(Number n, Boolean suppressIfZero,  Number fieldsClipping, Boolean useLeadingZero, String zeroValueString, Number nDecimalPlaces, Number nDecimalPlaces2, Number roundingType, Number roundingType2, Boolean roundingInet, Number negativeType, String decimalSeparator, String thousandsSeparator) {
		if (n==null) return "";
		String rez=formatNumberInet(n, suppressIfZero, fieldsClipping.intValue(), useLeadingZero, zeroValueString,  nDecimalPlaces==null?nDecimalPlaces2.intValue():nDecimalPlaces.intValue(), roundingType==null?roundingType2.intValue():roundingType.intValue(), roundingInet.booleanValue(), negativeType.intValue(), decimalSeparator, thousandsSeparator);
		if (ExceptionHandler.isDebugWorkingMode()) ExceptionHandler.addToLog(rez+"=formatNumberInet(n="+n.doubleValue()+" suppressIfZero="+(suppressIfZero==null?"null":""+suppressIfZero.booleanValue())+
				" fieldsClipping="+(fieldsClipping==null?"null":""+fieldsClipping.longValue())+" useLeadingZero="+(useLeadingZero==null?"null":""+useLeadingZero.booleanValue())+" zeroValueString="+(zeroValueString)+
				" nDecimalPlaces="+nDecimalPlaces+" nDecimalPlaces2="+nDecimalPlaces2+" roundingType="+(roundingType==null?"null":""+roundingType.longValue())+" roundingType2="+(roundingType2.longValue())+" roundingInet="+(roundingInet==null?"null":""+roundingInet.booleanValue())+
				" negativeType="+(negativeType==null?"null":""+negativeType.longValue())+" decimalSeparator="+(decimalSeparator)+" thousandsSeparator="+(thousandsSeparator)+")");
		return rez;
	}

	/**
	 * Plain double text with no rounding or separators, so 5 becomes "5.0".
	 */
	public static String formatNumberInet(Number n) {
		if (ExceptionHandler.isDebugWorkingMode()) System.out.println("formatNumberInet("+n.doubleValue()+")");
		return ""+n.doubleValue();
	}

	public static String formatNumberInet(Number n, Boolean suppressIfZero, int fieldsClipping, Boolean useLeadingZero, String zeroValueString, int nDecimalPlaces, int roundingType, boolean roundingInet, int negativeType, String decimalSeparator, String thousandsSeparator) {
		if (n==null) return "";

		if (ExceptionHandler.isDebugWorkingMode()) ExceptionHandler.addToLog("called formatNumberInet(n=" + n + ", " + nDecimalPlaces + ", " + roundingType + ", " + negativeType + ", " + "\"" + decimalSeparator + "\", \"" + thousandsSeparator + "\")");
		// The value is rounded to exactly the number of decimals displayed.
		int roundingDecimals = nDecimalPlaces;

		// Only code 0 drops the sign, so -3.5 prints as 3.5; every other code keeps it.
		boolean negatives=true;
		switch(negativeType) {
		case 0:
			negatives=false;
			break;
		case 1:
			negatives=true;
			break;
		case 2:
			negatives=true;
			break;
		case 3:
			negatives=true;
			break;
		}
		String formatted=formatNumber(n, suppressIfZero.booleanValue(), nDecimalPlaces, roundingDecimals, negatives, decimalSeparator, thousandsSeparator, useLeadingZero.booleanValue(), zeroValueString);

		// a value wider than the field is replaced by '#' characters
		if (fieldsClipping>=0 && formatted!=null && formatted.length()>fieldsClipping) {
			// "12345.67" with fieldsClipping 5 becomes "#####"; a negative limit turns clipping
			// off, and 0 empties any non-empty text.
			formatted="";
			for (int i=0; i<fieldsClipping; i++) formatted=formatted.concat("#");
		}
		return formatted;


	}


	public static String formatNumber(Number n, boolean suppressIfZero, int decimals, int roundingDecimals, boolean negatives, boolean useLeadingZero, String zeroValueString) {
		return formatNumber(n, suppressIfZero, decimals, roundingDecimals, negatives, null, null, useLeadingZero, zeroValueString);
	}

	/**
	 * Uses the default locale's number format, replacing only the first character of each
	 * separator given; grouping is on only when a thousands separator is passed. zeroValueString
	 * must not be null.
	 */
	public static String formatNumber(Number n, boolean suppressIfZero, int decimals, int roundingDecimals, boolean negatives, String decimalSeparator, String thousandsSeparator, boolean useLeadingZero, String zeroValueString) {
		DecimalFormat nfDecimal=(DecimalFormat)NumberFormat.getInstance();
		if (decimalSeparator!=null || thousandsSeparator!=null) {
			DecimalFormatSymbols symbols=nfDecimal.getDecimalFormatSymbols();
			if (decimalSeparator!=null) symbols.setDecimalSeparator(decimalSeparator.charAt(0));
			if (thousandsSeparator!=null) symbols.setGroupingSeparator(thousandsSeparator.charAt(0));
			nfDecimal.setDecimalFormatSymbols(symbols);
		}
		NumberFormat numberFormat=nfDecimal;
		numberFormat.setGroupingUsed(thousandsSeparator!=null);
		numberFormat.setMinimumFractionDigits(decimals);
		double val = n.doubleValue();
		if (!negatives && val<0) val=-val;
		// A positive count rounds to that many decimals; 0 rounds to a whole number (1234.56
		// becomes 1235). A negative count -k rounds to the nearest 10^k, since factor starts at
		// 10: with -1 it is 100, so 1234.56 gives 12.3 times 100, 1230.
		if (roundingDecimals > 0) {
			val = round(val, roundingDecimals);
		} else if (roundingDecimals == 0) {
			val = round(val/10, 1)*10;
		} else {
			double factor = 10;
			for (int i=0; i< (-1*roundingDecimals);i++) {
				factor=factor*10;
			}
			val = round(val/factor, 1)*factor;
		}
		String s = numberFormat.format(val);
		boolean hasZeroValue=false;   

		// Reparsing tests the value as shown, so 0.004 at 2 decimals prints "0.00" and counts as
		// zero; on a parse failure the value is treated as non-zero.
		try{
			Number numberFormatted=numberFormat.parse(s);
			hasZeroValue=numberFormatted.doubleValue()==0;
		} catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		s=suppressIfZero && hasZeroValue?"":s;
		// Suppression runs first, so it wins over the zero text.
		if ((zeroValueString.length()>0) && (s!=null) && (s.length()>0) && (hasZeroValue)) {
			s=zeroValueString;
		}

		// Without a leading zero, "0.50" becomes ".50"; text not starting with zero and separator,
		// such as "-0.50", loses its first '0' to give "-.50". A bare "0" and the zero text stay.
		boolean deleteLeadingZero=Math.abs(val)<1 && !useLeadingZero;
		if (deleteLeadingZero && s!=null && s.length()>0 && !s.equals("0") && !s.equals(zeroValueString)) {
			if (s.startsWith("0"+(decimalSeparator==null?"":decimalSeparator))) {
				s=s.substring(1, s.length());
			} else {
				int i = s.indexOf("0");
				if (i>=0) {
					s = s.substring(0, i)+s.substring(i+1, s.length());
				}
			}
		}

		return s;


	}


	/**
	 * Keeps only ASCII digits, appends a check digit weighting digits 3, 1, 3, ... from the right,
	 * pads to even length and maps each digit pair to one character. "1234" totals 4*3+3+2*3+1 =
	 * 22, so the check digit is 8, and "012348" gives '"', '8', 'Q'. Input without digits encodes
	 * "00"; null throws on trim.
	 */
	public static String Interleaved2of5Mod10(String DataToEncode) {
		/**
		 * first modulus check digit is calculated
		 * second the barcode is generated
		 */

		String Printable_string="";
		String OnlyCorrectData="";
		StringBuilder DataToPrint = new StringBuilder("");
		int i=1;
		int CurrentChar=0;
		int weightedTotal=0;
		int CheckDigit=0;

		DataToEncode=DataToEncode.trim();

		for (i=1;i<=DataToEncode.length();i++){
			CurrentChar=DataToEncode.charAt(i-1);
			if (CurrentChar<58 && CurrentChar>47){
				OnlyCorrectData=OnlyCorrectData+DataToEncode.charAt(i-1);
			}
		}
		DataToEncode=OnlyCorrectData;
		//Checksum calculation
		int Factor=3;
		for(i=DataToEncode.length();i>=1;i--){
			CurrentChar=DataToEncode.charAt(i-1)-48;
			weightedTotal=weightedTotal+(CurrentChar*Factor);
			Factor=4-Factor;
		}
		// A remainder of 0 needs check digit 0, not 10.
		i=weightedTotal%10;
		if (i!=0){
			CheckDigit=10-i;
		}
		else
		{
			CheckDigit=0;
		}

		DataToEncode=DataToEncode+CheckDigit;

		if (DataToEncode.length()%2==1){
			DataToEncode="0"+DataToEncode;
		}

		// Pair values 0 to 93 map to characters 33 to 126, and 94 to 99 to characters 197 to 202.
		for (i=1;i<=DataToEncode.length();i=i+2){
			CurrentChar=(DataToEncode.charAt(i-1)-48)*10+(DataToEncode.charAt(i)-48);
			if (CurrentChar<94){
				DataToPrint.append((char)(CurrentChar+33));
			}
			if (CurrentChar>93){
				DataToPrint.append((char)(CurrentChar+103));
			}
		}

		Printable_string='Ë'+DataToPrint.toString()+'Ì'+" ";

		return Printable_string;
	}

	/**
	 * Numeric arguments select these instead of the String encoders and get a fixed label naming
	 * the type, not barcode text.
	 */
	public static String Interleaved2of5(int n) {
		return "-int-";
	}
	public static String Interleaved2of5(long n) {
		return "-long-";
	}

	/**
	 * Same filter, padding and pair mapping as Interleaved2of5Mod10; "123" pads to "0123" and
	 * yields '"' and '8'.
	 */
	public static String Interleaved2of5String (String DataToEncode) {
		/** the barcode is generated from the digits only, without a check digit */

		String Printable_string="";
		String OnlyCorrectData="";
		StringBuilder DataToPrint = new StringBuilder("");
		int i=1;
		int CurrentValue=0;
		int CurrentChar=0;
		int weightedTotal=0;

		DataToEncode=DataToEncode.trim();
		for (i=1;i<=DataToEncode.length();i++){
			CurrentChar=DataToEncode.charAt(i-1);
			if (CurrentChar<58 && CurrentChar>47){
				OnlyCorrectData=OnlyCorrectData+DataToEncode.charAt(i-1);
			}
		}
		DataToEncode=OnlyCorrectData;
		if (DataToEncode.length()%2==1){
			DataToEncode="0"+DataToEncode;
		}
		for (i=1;i<=DataToEncode.length();i=i+2){
			CurrentChar=(DataToEncode.charAt(i-1)-48)*10+(DataToEncode.charAt(i)-48);
			if (CurrentChar<94){
				DataToPrint.append((char)(CurrentChar+33));
			}
			if (CurrentChar>93){
				DataToPrint.append((char)(CurrentChar+103));
			}
		}

		Printable_string='Ë'+DataToPrint.toString()+'Ì'+" ";
		return Printable_string;
	}


}
