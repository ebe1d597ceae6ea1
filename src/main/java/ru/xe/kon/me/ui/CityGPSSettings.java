/*
 * Moves location settings between the stored system data and the form's coordinate fields and
 * choice groups. initCityGPSSettings fills the fields and selects the stored method, Asr method
 * and time zone indices. saveCityGPSSettings reads them back, caps degrees, converts minute
 * entries of 60 or more and stores each choice's selected index as text through the facade. Both
 * methods reload sysData from the facade and keep no copy of it.
 */
package ru.xe.kon.me.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.KonFacade;
import ru.xe.kon.core.model.SystemDataField;

public class CityGPSSettings {
	private TextField longitudeField;
	private TextField longitudeMinsField;
	private TextField latitudeField;
	private TextField latitudeMinsField;
	private ChoiceGroup prayTimeMethodGroup;
	private ChoiceGroup prayTimeAsrMethodGroup;
	private ChoiceGroup timeZoneGroup;
	private KonFacade facade;
	
	public CityGPSSettings(TextField longitudeField, TextField longitudeMinsField, TextField latitudeField,
			TextField latitudeMinsField, ChoiceGroup prayTimeMethodGroup, ChoiceGroup prayTimeAsrMethodGroup,
			ChoiceGroup timeZoneGroup, KonFacade facade) {
		super();
		this.longitudeField = longitudeField;
		this.longitudeMinsField = longitudeMinsField;
		this.latitudeField = latitudeField;
		this.latitudeMinsField = latitudeMinsField;
		this.prayTimeMethodGroup = prayTimeMethodGroup;
		this.prayTimeAsrMethodGroup = prayTimeAsrMethodGroup;
		this.timeZoneGroup = timeZoneGroup;
		this.facade = facade;
	}

	public void initCityGPSSettings() {
    	String[] sysData = facade.getSysData();

    	longitudeField.setString(String.valueOf(Util.getInt(sysData, SystemDataField.LONGITUDE)));
    	longitudeMinsField.setString(String.valueOf(Util.getInt(sysData, SystemDataField.LONGITUDE_MINS)));
    	latitudeField.setString(String.valueOf(Util.getInt(sysData, SystemDataField.LATITUDE)));
    	latitudeMinsField.setString(String.valueOf(Util.getInt(sysData, SystemDataField.LATITUDE_MINS)));
    	
    	// The stored selections are item indices of each group; 2, 1 and 19 are passed to
    	// Util.getInt as the extra argument for these three groups.
    	prayTimeMethodGroup.setSelectedIndex(Util.getInt(sysData, SystemDataField.PRAY_TIME_METHOD, 2), true);
    	prayTimeAsrMethodGroup.setSelectedIndex(Util.getInt(sysData, SystemDataField.PRAY_TIME_ASR_METHOD, 1), true);
    	timeZoneGroup.setSelectedIndex(Util.getInt(sysData, SystemDataField.TIME_ZONE, 19), true);
	}
	
	/**
	 * Returns the selected index as text, or null if getSelectedIndex throws; saveCityGPSSettings
	 * stores that null as it is.
	 */
	private String getChoisValue(ChoiceGroup choiceGroup) {
		String result = null;
		try{
			result = String.valueOf(choiceGroup.getSelectedIndex());
		}catch (Exception ex){
			result = null;
		}
		return result;
	}
	
	// цифры значения как доля градуса -> минуты
	private int getMins(int m) {
		int result = 0;
		int value = m;
		int ten = 1;
		// ten becomes 10 to the power of the digit count: for 75 it is 100, so the result is
		// 75*60/100 = 45. A value of zero or below leaves ten at 1 and returns m*60.
		for(;m>0;m/=10){
			ten*=10;
		}
		result = value * 60/ten;
		return result;
	}

	public void saveCityGPSSettings() {
		String[] sysData = facade.getSysData();
		
    	int i  = Util.getInt(longitudeField.getString());
    	// Only the upper bound is capped; negative values are kept as entered. Latitude is capped
    	// at 90.
    	if(i > 180){
    		i = 180;
    	}
    	sysData[SystemDataField.LONGITUDE] = String.valueOf(i);
    	i  = Util.getInt(longitudeMinsField.getString());
    	// Minutes under 60 are kept. Values of 60 or more are read as digits of a decimal degree
    	// fraction, e.g. 75 becomes 45 and 600 becomes 36.
    	i = (i >= 60)? getMins(i) : i;
    	sysData[SystemDataField.LONGITUDE_MINS] = String.valueOf(i);
    	
    	i  = Util.getInt(latitudeField.getString());
    	if(i > 90){
    		i = 90;
    	}
    	sysData[SystemDataField.LATITUDE] = String.valueOf(i);
    	i  = Util.getInt(latitudeMinsField.getString());
    	// Same conversion as for longitude minutes.
    	i = (i >= 60)? getMins(i) : i;
    	sysData[SystemDataField.LATITUDE_MINS] = String.valueOf(i);
    	
    	// Each choice is saved as its selected index, which is how initCityGPSSettings restores
    	// it.
    	sysData[SystemDataField.PRAY_TIME_METHOD] = getChoisValue(prayTimeMethodGroup);
    	sysData[SystemDataField.PRAY_TIME_ASR_METHOD] = getChoisValue(prayTimeAsrMethodGroup);
    	sysData[SystemDataField.TIME_ZONE] = getChoisValue(timeZoneGroup);
    	// Saving coordinates always sets the city entry to "-1".
    	sysData[SystemDataField.CITY] = "-1";
    	facade.saveSysData(sysData);
	}

	/**
	 * Factory that calls the constructor with the same arguments.
	 */
	public static CityGPSSettings getInstance(TextField longitudeField, TextField longitudeMinsField, 
			TextField latitudeField,TextField latitudeMinsField, ChoiceGroup prayTimeMethodGroup, ChoiceGroup prayTimeAsrMethodGroup,
			ChoiceGroup timeZoneGroup, KonFacade facade){
		return new CityGPSSettings(longitudeField, longitudeMinsField, latitudeField, latitudeMinsField, prayTimeMethodGroup,
				prayTimeAsrMethodGroup, timeZoneGroup, facade);
	}
	
}
