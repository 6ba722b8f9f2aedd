/*
 * Converts between dates, clock times and the plain encodings the app stores them in: dates as
 * yyyyMMdd integers (9 March 2024 is 20240309), times as HHmm integers or strings, and seconds
 * since midnight. Integers are built arithmetically from Calendar fields, parsed back through
 * SimpleDateFormat, and shown as French-locale text, with Joda-Time used to drop time fields and
 * count days. Most methods read the current moment via Calendar.getInstance, so results depend on
 * the default time zone and the call instant. The only shared state is one "HH:mm" formatter.
 */
package com.jalveno.commun;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public class DateHelper 
{
	
	/**
	 * Used by GetTimeInSecondesToHHmm; GetTimeInSecondesToString builds its own formatter with the
	 * same pattern on each call.
	 */
	private static SimpleDateFormat sdfHHmm = new SimpleDateFormat("HH:mm", Locale.FRANCE);
	
	/**
	 * Calendar.MONTH is zero-based, hence the +1: 9 March 2024 gives 2024*10000 + 3*100 + 9 =
	 * 20240309. Every *AsInt date method here uses this packing, so the ints sort in date order.
	 */
	public static int GetCurrentDateAsInt()
	{
		Calendar calendar = Calendar.getInstance();
		int nAnnee = calendar.get(Calendar.YEAR);
		int nMois = calendar.get(Calendar.MONTH) + 1;
		int nJour = calendar.get(Calendar.DAY_OF_MONTH);
		
		return (nAnnee * 10000) + (nMois * 100) + nJour;
	}
	
	public static int GetTomorrowDateAsInt()
	{
		Calendar calendar = Calendar.getInstance();
		// add carries into month and year, so 31 December becomes 1 January of the next year.
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		
		int nAnnee = calendar.get(Calendar.YEAR);
		int nMois = calendar.get(Calendar.MONTH) + 1;
		int nJour = calendar.get(Calendar.DAY_OF_MONTH);
		
		return (nAnnee * 10000) + (nMois * 100) + nJour;
	}
	
	public static int GetDateAddDayAsInt(int nNbDayToAdd)
	{
		Calendar calendar = Calendar.getInstance();
		// Negative counts move backwards with the same carrying: -1 on 1 March 2024 gives
		// 20240229.
		calendar.add(Calendar.DAY_OF_YEAR, nNbDayToAdd);
		
		
		int nAnnee = calendar.get(Calendar.YEAR);
		int nMois = calendar.get(Calendar.MONTH) + 1;
		int nJour = calendar.get(Calendar.DAY_OF_MONTH);
		
		return (nAnnee * 10000) + (nMois * 100) + nJour;
	}

	public static int GetDateAsInt(Calendar calendar)
	{		
		int nAnnee = calendar.get(Calendar.YEAR);
		int nMois = calendar.get(Calendar.MONTH) + 1;
		int nJour = calendar.get(Calendar.DAY_OF_MONTH);
		
		return (nAnnee * 10000) + (nMois * 100) + nJour;
	}	
	
	public static int GetDateAsInt(Date dtDate)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String strDate = sdf.format(dtDate);
        return Integer.parseInt(strDate);
	}

	/**
	 * Inverse of the *AsInt methods: 20240309 becomes a calendar at midnight of that day in the
	 * default time zone. Unparseable text makes this return null, and GetFormattedDate(int,
	 * String) passes that result on as is.
	 */
	public static Calendar GetDateAsCalendar(int nDateAsInt)
	{
		try 
		{
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd", Locale.FRANCE);
			Date dtDate = formatter.parse(String.valueOf(nDateAsInt));
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dtDate);
			
			return calendar;
				
		} 
		catch (ParseException e) 
		{
			return null;
		}
	}	
	
	/**
	 * LocalDate keeps only year, month and day, and toDate turns them back into midnight; the
	 * pattern gives text such as "samedi 09 mars".
	 */
	public static String GetFormattedDate(Calendar cl)
	{
		LocalDate dJoda = LocalDate.fromCalendarFields(cl);
		SimpleDateFormat dfDate = new SimpleDateFormat ("EEEE dd MMMM", Locale.FRANCE);
        String strDate = dfDate.format(dJoda.toDate());
        return strDate;
	}

	/**
	 * "20240309" gives "09 mars 2024"; the text goes to an int, then a Calendar via
	 * GetDateAsCalendar, then the Calendar overload. Non-digit text throws NumberFormatException
	 * from parseInt.
	 */
	public static String GetFormattedDate(String strDateAsInt)
	{
		return GetFormattedDate(strDateAsInt,"dd MMMM yyyy");
	}	
	
	public static String GetFormattedDate(String strDateAsInt, String Format)
	{
		int nDateInt = Integer.parseInt(strDateAsInt);
		return GetFormattedDate(nDateInt,Format);
	}		
	
	public static String GetFormattedDate(int nDateInt, String Format)
	{
		Calendar cl = GetDateAsCalendar(nDateInt);
		return GetFormattedDate(cl,Format);
	}	
	
	public static String GetFormattedDate(Calendar cl, String Format)
	{
		LocalDate dJoda = LocalDate.fromCalendarFields(cl);
		SimpleDateFormat dfDate = new SimpleDateFormat (Format, Locale.FRANCE);
        String strDate = dfDate.format(dJoda.toDate());
        return strDate;
	}	
	
	public static String GetCurrentDateAsString()
	{
	    Calendar calendar = Calendar.getInstance();
		int nAnnee = calendar.get(Calendar.YEAR);
		int nMois = calendar.get(Calendar.MONTH) + 1;
		int nJour = calendar.get(Calendar.DAY_OF_MONTH);		

		return DateHelper.YMDToString(nAnnee, nMois, nJour);	
	}
	
	public static String GetCurrentTimeAsString()
	{
		Calendar calendar = Calendar.getInstance();
		return GetTimeAsString(calendar);
	}
	
	/**
	 * Four zero-padded digits with no separator: 9:05 gives "0905", the form FormatDBTime turns
	 * into "9:05".
	 */
	public static String GetTimeAsString(Calendar calendar)
	{
		int nHeures = calendar.get(Calendar.HOUR_OF_DAY);
		int nMinutes = calendar.get(Calendar.MINUTE);
		
	    String strTime = (nHeures < 10 ? "0" : "") + String.valueOf(nHeures);
	    strTime += (nMinutes < 10 ? "0" : "") + String.valueOf(nMinutes);
	    
    	return strTime;		
	}

	/**
	 * Same HHmm layout as an int, so leading zeros are lost: 9:05 gives 905.
	 */
	public static int GetCurrentTimeAsInt()
	{
	    Calendar calendar = Calendar.getInstance();	    
	    return (calendar.get(Calendar.HOUR_OF_DAY) * 100) + calendar.get(Calendar.MINUTE);
	}
	
	
	/**
	 * 930 becomes a calendar at 9:30, GetTimeAsString gives "0930", FormatDBTime gives "9:30". Any
	 * exception, including a null calendar from the parse step, yields null.
	 */
	public static String GetTimeToStringFromInteger(int nHeureInt)
	{
		try
        {
	        return DateHelper.FormatDBTime(DateHelper.GetTimeAsString(GetTimeToCalendarFromInteger(nHeureInt)));
        }
        catch (Exception e)
        {
        	return null;
        }
	}
	
	
	public static Calendar GetTimeToCalendarFromInteger(int nHeureInt)
	{
		try
		{
			SimpleDateFormat sdfDBTime = new SimpleDateFormat ("HHmm", Locale.FRANCE);		
			// One leading zero is added up to 959, so 930 becomes "0930" and 1045 stays; zero
			// becomes "00", replaced by "0000" before parsing.
			String strHeure = (nHeureInt <= 959 ? "0" : "") + String.valueOf(nHeureInt);
			Date dtTime = sdfDBTime.parse(strHeure.equals("00") ? "0000" : strHeure);
			Calendar calendar = Calendar.getInstance();
			// Hour and minute come from the parsed Date; year, month and day are set to 0, and
			// seconds and milliseconds keep the values from getInstance.
			calendar.set(0, 0, 0, dtTime.getHours(), dtTime.getMinutes());
			return calendar;
		}
		catch (Exception e) 
		{
			return null;
		}		
		
	}	
	
	/**
	 * Builds "yyyyMMdd HH:mm:ss", for example "20240309 14:05:07"; the month stays zero-based here
	 * and the +1 is applied in the packing. LogHelper uses this as its line prefix.
	 */
	public static String GetCurrentDateTimeAsString()
	{
	    Calendar calendar = Calendar.getInstance();
		int nAnnee = calendar.get(Calendar.YEAR);
		int nMois = calendar.get(Calendar.MONTH);
		int nJour = calendar.get(Calendar.DAY_OF_MONTH);
		int nHeures = calendar.get(Calendar.HOUR_OF_DAY);
		int nMinutes = calendar.get(Calendar.MINUTE);
		int nSecondes = calendar.get(Calendar.SECOND);
				
	    String strTime = String.valueOf((nAnnee * 10000) + ((nMois + 1) * 100) + nJour) + " ";	    
	    strTime += (nHeures < 10 ? "0" : "") + String.valueOf(nHeures) + ":";
	    strTime += (nMinutes < 10 ? "0" : "") + String.valueOf(nMinutes) + ":";
	    strTime += (nSecondes < 10 ? "0" : "") + String.valueOf(nSecondes);
			
		return strTime;	
	}
	
	
	/**
	 * Expects a 1-based month: (2024, 3, 9) gives "09/03/2024".
	 */
	public static String YMDToString(int nAnnee, int nMois, int nJour)
	{		
		String strDate = "";		
		strDate += (nJour < 10 ? "0" : "") + String.valueOf(nJour) + "/";
		strDate += (nMois < 10 ? "0" : "") + String.valueOf(nMois) + "/";		
		strDate += String.valueOf(nAnnee);
		return strDate;
	}
	
	/**
	 * Slices the digits: 20240309 gives "09/03/2024"; fewer than eight digits make substring
	 * throw, caught as an empty string.
	 */
	public static String IntDateToString(int nDateAsInt)
	{
		String strDate = "";
		try
		{
		    String strYMDDate = String.valueOf(nDateAsInt);
		    strDate += strYMDDate.substring(6,8) + "/";
		    strDate += strYMDDate.substring(4,6) + "/";		
		    strDate += strYMDDate.substring(0,4);
		}
		catch (Exception e)
        {
            strDate = "";
        }
		return strDate;
	}	
	
	/**
	 * Same slicing without a catch, so input shorter than eight characters throws.
	 */
	public static String StrDateToString(String strDateAs)
	{
		String strDate;
		
	    strDate = strDateAs.substring(6,8) + "/";
	    strDate += strDateAs.substring(4,6) + "/";		
	    strDate += strDateAs.substring(0,4);
	    
		return strDate;
	}
	
	/**
	 * "0930" parses to 930, split into hour 9 and minute 30, returned as "9:30" with only the
	 * minute padded; non-numeric input gives "".
	 */
	public static String FormatDBTime(String time)
	{
		try
		{
			int time_int = Integer.parseInt(time);
			int HH = time_int / 100;
			int MM = time_int - (HH * 100);
			return  String.valueOf(HH) + ":" +( MM < 10 ? "0" + String.valueOf(MM) : String.valueOf(MM) ) ;
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	
	/**
	 * Decimal hours to "HhMM": 1.5 gives hour 1 and round(0.5 * 60) = 30, so "1h30"; -1 returns
	 * "00h00". A null argument unboxes in the comparison and ends in the catch, giving "".
	 */
	public static String FormatTime(Double time)
	{
		try
		{
			if(time == -1)
            {
            	return "00h00";
            }
			
			int HH = time.intValue();
			Long MM = Math.round(((time - HH) * 60) ); 
			return  String.valueOf(HH) + "h" +( MM < 10 ? "0" + String.valueOf(MM) : String.valueOf(MM) ) ;
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Compares only month and day with today: 19850314 splits into year 1985, month 198503 -
	 * 198500 = 3 and day 19850314 - 19850000 - 300 = 14; the month is decremented to match the
	 * zero-based Calendar.MONTH.
	 */
	public static boolean IsAnniversaire(int nDateNaissAsInt)
	{
        int nAnnee = nDateNaissAsInt / 10000; 
        int nMois = (nDateNaissAsInt / 100) - (nAnnee * 100);
        Calendar calendar = Calendar.getInstance();
        int nMaintenantMois = calendar.get(Calendar.MONTH);
        int nMaintenantJour = calendar.get(Calendar.DAY_OF_MONTH);
        
        if((nMois - 1) == nMaintenantMois && nMaintenantJour == (nDateNaissAsInt - (nAnnee * 10000) - (nMois * 100)))
        {
        	return true;
        }
        else
        {
        	return false;
        }
	}

	/**
	 * Shifts today back by the raw year difference and subtracts one if the birth date still lies
	 * ahead. Birth 20000615 on 10 March 2024: difference 24, shifted today is 10 March 2000, the
	 * birth date is after it, so 23.
	 */
	public static int GetAgeAnnees(int nDateNaissAsInt)
	{
        int nAnnee = nDateNaissAsInt / 10000; 
        int nMois = (nDateNaissAsInt / 100) - (nAnnee * 100);
        Calendar calendarNow = Calendar.getInstance();
        // The clone gives the birth calendar today's time of day and time zone, so on the birthday
        // both instants are equal, after() is false and the full year counts.
        Calendar calendarNaiss = (Calendar) calendarNow.clone();
        calendarNaiss.set(nAnnee, nMois - 1, nDateNaissAsInt - (nAnnee * 10000) - (nMois * 100));
        
        int nNbAnnees = calendarNow.get(Calendar.YEAR) - calendarNaiss.get(Calendar.YEAR);

        calendarNow.add(Calendar.YEAR, -nNbAnnees);

        if (calendarNaiss.after(calendarNow))
        {
            nNbAnnees = nNbAnnees - 1;
        }

        return nNbAnnees;
	}

	public static int GetAgeMois(int nDateNaissAsInt)
	{
        int nAnnee = nDateNaissAsInt / 10000; 
        int nMois = (nDateNaissAsInt / 100) - (nAnnee * 100);
        Calendar calendarNow = Calendar.getInstance();
        Calendar calendarNaiss = (Calendar) calendarNow.clone();
        calendarNaiss.set(nAnnee, nMois - 1, nDateNaissAsInt - (nAnnee * 10000) - (nMois * 100));
        
        // Birth 20230120 on 10 March 2024: 12 + (3 - 1) = 14; shifted today is 10 January 2023,
        // the birth date is after it, so 13.
        int nNbMois = ((calendarNow.get(Calendar.YEAR) - nAnnee) * 12) + ((calendarNow.get(Calendar.MONTH) + 1) - nMois);
        
        calendarNow.add(Calendar.MONTH, -nNbMois);

        if (calendarNaiss.after(calendarNow))
        {
            nNbMois = nNbMois - 1;
        }

        return nNbMois;
	}	
	
	public static int GetCurrentTimeInSecondes()
	{
		return GetTimeInSecondes(Calendar.getInstance());
	}
	
	public static int GetTimeInSecondes(Calendar calendar)
	{
		// 14:05:07 gives 50400 + 300 + 7 = 50707.
		return (calendar.get(Calendar.HOUR_OF_DAY) * 3600) + (calendar.get(Calendar.MINUTE) * 60) + calendar.get(Calendar.SECOND);
	}

	/**
	 * Sets the seconds on today's midnight (a clock time, also on a daylight-saving day) and
	 * formats "HH:mm". 3723 gives "01:02". Values of 86400 or more wrap past midnight, so 90000
	 * gives "01:00".
	 */
	public static String GetTimeInSecondesToHHmm(int nTimeInSecondes)
	{
		Calendar c = GetCurrentDateAtMidnight();
		c.set(Calendar.SECOND, nTimeInSecondes);
		
		return sdfHHmm.format(c.getTime());
	}
	
	public static int GetTimeInMinutes(Calendar calendar)
	{		
		return (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
	}
	
	/**
	 * The lenient calendar carries seconds into the clock: 3723 gives 1:02, so 62; 90000 rolls to
	 * tomorrow's 01:00, so 60.
	 */
	public static int GetTimeInMinutes(int nTimeInSecondes)
	{
		Calendar c = GetCurrentDateAtMidnight();
		c.set(Calendar.SECOND, nTimeInSecondes);
		return GetTimeInMinutes(c);
	}
	
	public static String GetTimeInSecondesToString(int nTimeInSecondes)
	{

		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.FRANCE);
		Calendar c = GetCurrentDateAtMidnight();
		c.set(Calendar.SECOND, nTimeInSecondes);
		String formattedDate = sdf.format(c.getTime());
		return formattedDate;	
	}
	
	public static Calendar GetTimeInSecondesToCalendar(int nTimeInSecondes)
	{
		Calendar c = GetCurrentDateAtMidnight();
		c.set(Calendar.SECOND, nTimeInSecondes);
		return c;	
	}
	
	
	/**
	 * All four fields are cleared so that setting seconds afterwards yields an exact time of day.
	 */
	public static Calendar GetCurrentDateAtMidnight()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	
	/**
	 * Counts whole days from d1 to d2, negative when d2 comes first; 10:00 Monday to 09:00
	 * Wednesday gives 1.
	 */
	public static int GetNbDaysBetween2Date(Calendar d1, Calendar d2)
	{	
		Days daysCount = Days.daysBetween( new DateTime(d1), new DateTime(d2));
	    return daysCount.getDays();
	}	
	
	/**
	 * Each calendar is read in its own time zone; the time of day plays no part.
	 */
	public static boolean IsSameDay(Calendar cal1, Calendar cal2)
	{
        return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && 
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && 
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * 1430 and 905 become 870 and 545 minutes, so 325 either way round.
	 */
	public static int GetDiffTimeMin(int nTime1, int nTime2)
	{
		int nHeure1 = nTime1 / 100;
		int nMin1 = nTime1 - (nHeure1 * 100);
		
		int nHeure2 = nTime2 / 100;
		int nMin2 = nTime2 - (nHeure2 * 100);
		
		return Math.abs((nHeure1*60 + nMin1) - (nHeure2*60 + nMin2));		
	}
	
	
	/**
	 * Seconds and milliseconds keep the current values, and lenient carrying applies, so hour 25
	 * lands on tomorrow at 01.
	 */
	public static Calendar GetTimeFromInt(int nHeure, int nMin)
	{
	    Calendar now = Calendar.getInstance();
	    
	    now.set(Calendar.HOUR_OF_DAY, nHeure);
	    now.set(Calendar.MINUTE, nMin);	    
	    return now;
	}	
	
}
