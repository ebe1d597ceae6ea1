/*
 * Declares the server calls used by the facades: registration that returns updated system data,
 * day data fetched with or without saving, and city and country lists as bytes.
 */
package ru.xe.kon.core;

import ru.xe.kon.core.model.ConnectionResult;

public interface KonHttpFacade 
{

	/**
	 * @return - массив с новыми значениями (обновлёнными)
	 */
	public String[] registration(String[] sysData);
	
	public ConnectionResult getData(String[] sysData, boolean monthBegin);
	public void getDataAndSave(String[] sysData, boolean monthBegin);
	public byte[] getCitiesAndSave(String[] sysData);
	public byte[] getCountriesAndSave(String[] sysData);
}
