/*
 * Schedules the next prayer reminder as a MIDP push alarm that launches KogdaNamaz.
 * showAndInitAlarm reads the stored offset and last reminder index and fills the hours and minutes
 * tables through initTime. getRemindTime then picks the first upcoming time less the offset,
 * initAlarm registers it with PushRegistry, and the chosen index, prayer time and reminder time
 * are saved back. The tables, offset d and index ii are static, so every instance shares them. A
 * facade must be set before any alarm call.
 */
package ru.xe.kon.me.ui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.KonFacade;
import ru.xe.kon.core.KonUtils;
import ru.xe.kon.core.model.DayInfo;
import ru.xe.kon.core.model.SystemDataField;

public class AlarmRunner {
	
	private Display display;
	public static Date namazTime;
	/**
	 * Reminder offset in minutes before the prayer time; -1 when reminders are off.
	 */
	public static int d = 0; 
	/**
	 * Eight slots: today's times at indices 0 to 6 and the next day's first time at index 7.
	 */
	public static Integer[] hours;
	public static Integer[] minutes;
	public static boolean nextDay = false;
	/**
	 * Index into hours and minutes of the last scheduled reminder; 7 means the next day's first
	 * time.
	 */
	public static int ii = 0;
	private KonFacade facade;
	private String[] sysData;

	public AlarmRunner(Display display) {
		this.display = display;
	}
	public AlarmRunner() {
	}


	public void setDisplay(Display display) {
		this.display = display;
	}
	
	public void setFacade(KonFacade facade) {
		this.facade = facade;
	}


	public void showAndInitAlarm(DayInfo dayInfo, int day){
		this.showAndInitAlarm(dayInfo, day, false);
	}
	
	public void showAndInitAlarm(DayInfo dayInfo, int day, boolean withDerigistr){
		sysData = facade.getSysData();
		
		// An empty offset is treated as -1, reminders off; a non-numeric value makes parseInt
		// throw.
		String dString = sysData[SystemDataField.REMIND_D];
		if (Util.isEmpty(dString)){
			d = -1;
		}else {
			d = Integer.parseInt(dString);
		}
		if (d != -1){
			dString = sysData[SystemDataField.REMIND_II];
			if(Util.isEmpty(dString)){
				ii = 0;
			}else{
				ii = Integer.parseInt(dString);
			}
			// initTime must fill the tables and ii must be loaded before initAlarm, because
			// getRemindTime reads both and writes REMIND_TIME into sysData, which is saved below.
			initTime(dayInfo, day);
			initAlarm();
			sysData[SystemDataField.REMIND_II] = String.valueOf(ii);
			// Stores the prayer time itself for the chosen index, without the offset.
			sysData[SystemDataField.REMIND_NAMAZ_TIME] = KonUtils.getTimeFormat(hours[ii], minutes[ii]);
			facade.saveSysData(sysData);
		}else if(withDerigistr){
			// With reminders off, registering time 0 removes any pending alarm for the MIDlet.
			initAlarm(0);
		}
	}
	

    private void initAlarm() {
		initAlarm(getRemindTime().getTime());
	}

	private void initAlarm(long time) {
		try {
			// Registration failures only print a stack trace, and showAndInitAlarm still saves the
			// system data.
			PushRegistry.registerAlarm(KogdaNamaz.CLASS_NAME, time);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
    }
	private Date getRemindTime(){
		Calendar c = Calendar.getInstance();
		Calendar cm = null; 
		
    	Date currentTime = new Date();
    	int day, month, year, h, m;
    	int im = 7;
    	m = 11;
    	h = -1;
    	// After a next-day reminder (ii is 7) the scan starts at 1. Because 1 and 2 are skipped,
    	// the first candidate is then index 3 and index 0 is not retried.
    	int k = (ii==7)? 1 : 0;
    	c.setTime(new Date());
    	
    	day = c.get(Calendar.DAY_OF_MONTH);
		month = c.get(Calendar.MONTH);
		year = c.get(Calendar.YEAR);
		// Candidates are walked in order. When a time is earlier than the previous candidate, the
		// date moves one day forward with month and year rollover, so times past midnight fall on
		// the next date. h starts at -1, so the first candidate never advances the day.
		for(int i = k; i<8; i++){
			if(i == 1 || i == 2){//индексы 1 и 2 пропускаются
				continue;
			}
			if(h> hours[i]  || 
					(h == hours[i] && m > minutes[i])){
				day++;
				if(day>KonUtils.getDaysInMonth(month)){
					day = 1 ;
					month++;
					if(month>11){
						month = 0;
						year++;
					}
				}
			}
			h = hours[i];
			m = minutes[i];
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DATE, day);
			c.set(Calendar.HOUR_OF_DAY, h);
			c.set(Calendar.MINUTE, m);
			c.set(Calendar.SECOND, 0);
			
			// The offset is subtracted, e.g. prayer 13:05 with d 10 gives 12:55, and the first
			// such moment after now wins.
			KonUtils.addMinsToCalendar(c, -d);
			
			if (currentTime.getTime() < c.getTime().getTime()) {
				im = i;
				cm = c;
				break;
			}
		}
		ii = im;
		if(cm == null){//завтра - самый ранний
			ii = 7;
			cm = Calendar.getInstance();
			cm.setTime(new Date());
			
			day = cm.get(Calendar.DAY_OF_MONTH);
			month = cm.get(Calendar.MONTH);
			year = cm.get(Calendar.YEAR);
			
			day++;
			if(day>KonUtils.getDaysInMonth(month)){
				day = 1 ;
				month++;
				if(month>11){
					month = 0;
					year++;
				}
			}
			// Index 7 holds the next day's first time that initTime set, used here with tomorrow's
			// date less the offset.
			h = hours[7];
			m = minutes[7];
			cm.set(Calendar.YEAR, year);
			cm.set(Calendar.MONTH, month);
			cm.set(Calendar.DATE, day);
			cm.set(Calendar.HOUR_OF_DAY, h);
			cm.set(Calendar.MINUTE, m);
			cm.set(Calendar.SECOND, 0);
			
			KonUtils.addMinsToCalendar(cm, -d);
		}
		
		int mm = cm.get(Calendar.MINUTE);
		// Saved as the hour followed by a two-digit minute, e.g. 12:55 gives "1255" and 9:05 gives
		// "905".
		sysData[SystemDataField.REMIND_TIME] = "" + cm.get(Calendar.HOUR_OF_DAY) + (mm < 10? "0" : "") + mm;
		
		return cm.getTime();
    }

	private void initTime(DayInfo dayInfo, int day) {
		// New tables are built on each call; any value copied into index 7 in the loop is replaced
		// below.
		hours = new Integer[8];
		minutes = new Integer[8];
		Integer []hs = dayInfo.getHours();
		Integer []ms = dayInfo.getMinutes();
		for(int i = 0; i< hs.length; i++){
			hours[i] = hs[i];
			// Missing minutes default to zero.
			if(ms.length > i){
				minutes[i] = ms[i];
			}else{
				minutes[i] = new Integer(0);
			}
		}
		
		//8-й элемент - первое время следующего дня
		
		DayInfo dayInfo1 = facade.getDayInfo(new Integer(day + 1));
		// Without times for day + 1, today's first time stands in for tomorrow's.
		if(dayInfo1.getHours() != null){
			hours[7] = dayInfo1.getHours()[0];
			minutes[7] = dayInfo1.getMinutes()[0];
		}else{
			hours[7] = hours[0];
			minutes[7] = minutes[0];
		}
		
	}
}
