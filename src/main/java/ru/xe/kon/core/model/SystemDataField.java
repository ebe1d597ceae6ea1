/*
 * Indices of the values in the string array that the facade loads and saves as system data, one
 * slot per setting.
 */
package ru.xe.kon.core.model;

/**
 * перечисление - хранит порядковые номера 
 * хранимых пар ключ-значение на одну запись
 * 
 */
final public class SystemDataField {
	public final static int EMANGENCY_INFO = 0;
	public final static int CITY = 1;
	public final static int APPLICATION_ID = 2;
	public final static int CURRENT_MONTH = 3;
	public final static int CURRENT_YEAR = 4;
	public final static int DATA_LOADED = 5;
	public final static int REMIND_D = 6; 
	public final static int REMIND_TIME = 7;
	public final static int REMIND_II = 8;
	public final static int REMIND_NAMAZ_TIME = 9; 
	public final static int CURRENT_ADS_INDEX = 10;
	/**
	 * Each coordinate is split into whole degrees and minutes, and each part has its own slot.
	 */
	public final static int LONGITUDE = 11; //deg
	public final static int LONGITUDE_MINS = 12; //mins
	public final static int LATITUDE = 13; //deg
	public final static int LATITUDE_MINS = 14; //mins
	/**
	 * Slots 15 to 17 hold a choice group's selected index as text.
	 */
	public final static int PRAY_TIME_METHOD = 15; //choiseGroupindex
	public final static int PRAY_TIME_ASR_METHOD = 16; //choiseGroupindex
	public final static int TIME_ZONE = 17; //choiseGroupindex
	public final static int COUNTRY = 18;
	
	/**
	 * Array size, one past the highest index, 18.
	 */
	public final static int LENGTH = 19;
}
