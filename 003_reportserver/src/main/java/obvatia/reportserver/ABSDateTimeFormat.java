package obvatia.reportserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ABSDateTimeFormat {
	
	Locale locale = null;
	
	SimpleDateFormat fmtDate = null;
	SimpleDateFormat fmtTimeNoSeconds = null;
	SimpleDateFormat fmtTimeSeconds = null;
	SimpleDateFormat fmtDateTimeNoSeconds = null;
	SimpleDateFormat fmtDateTimeSeconds = null;
	SimpleDateFormat fmtTimeNoSecondsDate = null;
	SimpleDateFormat fmtTimeSecondsDate = null;
	

	public ABSDateTimeFormat(Locale locale) {
		this.locale = locale;

		String formatDate = getDatePattern(locale);
		String formatTimeNoSeconds = getTimePattern(locale, false);
		String formatTimeSeconds = getTimePattern(locale, true);
		
		fmtDate = new SimpleDateFormat(formatDate, locale);
		fmtTimeNoSeconds = new SimpleDateFormat(formatTimeNoSeconds, locale);
		fmtTimeSeconds = new SimpleDateFormat(formatTimeSeconds, locale);

		// Combined formats join the date and time patterns with a single space, in both orders.
		fmtDateTimeNoSeconds = new SimpleDateFormat(formatDate + " " + formatTimeNoSeconds, locale);
		fmtDateTimeSeconds = new SimpleDateFormat(formatDate + " " + formatTimeSeconds, locale);

		fmtTimeNoSecondsDate = new SimpleDateFormat(formatTimeNoSeconds + " " + formatDate, locale);
		fmtTimeSecondsDate = new SimpleDateFormat(formatTimeSeconds + " " + formatDate, locale);
	}
	
	public static String getDatePattern( Locale loc ) {
        SimpleDateFormat f = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, loc);
        String pattern = f.toPattern();
        
        int pos = 0;
		
        // Pads single-letter month and day to two letters so dates have fixed width, e.g. "M/d/yy"
        // becomes "MM/dd/yyyy". Assumes the locale's short pattern contains an M and a d.
        if(pattern.indexOf("MM") < 0) {
        	pos = pattern.indexOf("M");
        	pattern = pattern.substring(0, pos) + "M" + pattern.substring(pos, pattern.length());
        }

        if(pattern.indexOf("dd") < 0) {
        	pos = pattern.indexOf("d");
        	pattern = pattern.substring(0, pos) + "d" + pattern.substring(pos, pattern.length());
        }
        
        // Widens any year field to four letters one y at a time, e.g. "yy" becomes "yyyy"; without
        // a y in the pattern indexOf gives -1 and substring throws.
        while(pattern.indexOf("yyyy") < 0) {
        	pos = pattern.indexOf("y");
        	pattern = pattern.substring(0, pos) + "y" + pattern.substring(pos, pattern.length());
        }
        
        return( pattern );
	}
	
	public static String getTimePattern( Locale loc, boolean includeSeconds ) {
		
		String pattern = null;
		
		String country = loc.getISO3Country();
		String seconds = (includeSeconds?":ss":"");
		
		// Only the USA locale gets a 12-hour clock with AM/PM marker; every other country uses
		// 24-hour time.
		if( country!=null && country.equals("USA") )
			pattern = "hh:mm"+seconds+" a";
		else
			pattern = "HH:mm"+seconds;
		
        return( pattern );
	}
}
