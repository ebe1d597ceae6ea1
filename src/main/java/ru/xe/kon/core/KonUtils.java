/*
 * Formats times and dates for display and steps a Calendar back by minutes, taking month lengths,
 * and leap years from the current year.
 */
package ru.xe.kon.core;

import java.util.Calendar;
import java.util.Date;

public class KonUtils 
{
	/**
	 * Null or negative values print as "--"; 5 gives "05", and values of 100 or more keep all
	 * their digits.
	 */
	public static String getTwoDigitFormat(Integer digit)
	{
		int _digit = digit == null ? -1 : digit.intValue();
		String result;
		if(_digit >= 0)
		{
			result = String.valueOf(_digit);
			if(result.length() == 1)
			{
				result = "0" + result;
			}
		}
		else
		{
			result = "--";
		}
		return result;
	}
	
	
	/**
	 * For example, hour 7 and a null minute give "07:--".
	 */
	public static String getTimeFormat(Integer hour, Integer minute)
	{
		return getTwoDigitFormat(hour) + ":" + getTwoDigitFormat(minute);
	}
	
	public static String getCurrentDate()
	{
		StringBuffer result = new StringBuffer();
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		int day = c.get(Calendar.DATE);
		if(day < 10)
		{
			result.append("0");
		}
		result.append(String.valueOf(day));
		result.append(".");

		// Calendar months are 0-based, so month index 2 is written as 03.
		int month = c.get(Calendar.MONTH) + 1;
		if(month < 10)
		{
			result.append("0");
		}
		result.append(String.valueOf(month));
		result.append(".");
		
		int year = c.get(Calendar.YEAR);
		result.append(String.valueOf(year));
		
		return result.toString();
	}
	
	public static int getDaysInCurrentMonth()
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		int month = c.get(Calendar.MONTH);
		return getDaysInMonth(month);
	}
	
	/**
	 * month is a 0-based Calendar constant, and any other value gets 31 days. February's length
	 * depends on the current year, not on a year passed in.
	 */
	public static int getDaysInMonth(int month)
	{
		int result = 31;
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		
		switch (month)
		{
		case Calendar.FEBRUARY:
			result = 28;
			int year = c.get(Calendar.YEAR);
			if((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
			{
				//високосный год
				result++;
			}
			break;
		case Calendar.APRIL:
			result = 30;
			break;
		case Calendar.JUNE:
			result = 30;
			break;
		case Calendar.SEPTEMBER:
			result = 30;
			break;
		case Calendar.NOVEMBER:
			result = 30;
			break;
		}
		
		return result;
	}

	/**
	 * Only borrowing is handled: a negative minute total takes one hour, then a day, month or year
	 * as each drops below its range. For example, 00:10 on day 1 of month 0 with minutes=-20
	 * becomes 23:50 on day 31 of month 11 of the previous year.
	 */
	public static void addMinsToCalendar(Calendar c, int minutes) 
	{
		int day = c.get(Calendar.DATE);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int currMinute = c.get(Calendar.MINUTE);
		currMinute += minutes;
		if(currMinute < 0)
		{
			currMinute += 60;
			hour--;
			if(hour < 0)
			{
				hour += 24;
				day--;
				if(day < 1)
				{
					month--;
					if(month < 0)
					{
						month += 12;
						year--;
					}
					day = getDaysInMonth(month);
				}
			}
		}
		
		c.set(Calendar.YEAR, year );
		c.set(Calendar.MONTH, month );
		c.set(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		// A total of 60 or more is passed to set unchanged.
		c.set(Calendar.MINUTE, currMinute);
	}

}
