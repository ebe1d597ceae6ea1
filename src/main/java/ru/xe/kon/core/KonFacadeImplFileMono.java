/*
 * Stores and reads the app's data in one MIDP record store. Record 1 holds a size table whose
 * entries mark where each block ends. The system data fields follow from record 2, then comes the
 * cities record at sizes[0], then the advertisements, the day times and the day info strings. The
 * save methods write records through the inherited addRec and curPos, and getSysData keeps the
 * last system data array cached in sysData, which the save methods replace. initData ties these
 * together: it registers with the server when no application id is stored, then reloads the
 * month's data when the stored year, month, loaded flag or ads show it is stale.
 */
package ru.xe.kon.core;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.model.City;
import ru.xe.kon.core.model.DayInfo;
import ru.xe.kon.core.model.SystemDataField;

public class KonFacadeImplFileMono extends KonFacadeImplFile implements KonFacade
{

	/**
	 * Passes true to the parent and swaps in the Mono HTTP facade, whose getDataAndSave writes
	 * into the same store name used here.
	 */
	public KonFacadeImplFileMono(FileFactory activity) {
		super(activity, true);
		konHttpFacade = new KonHttpFacadeImplModMono();
	}

	/**
	 * Rewrites the ad, day time and day info blocks after the cities record, then the size table,
	 * then stores emagencyInfo in the system data. dayInfos supplies both day blocks, so the time
	 * and info blocks always have the same count.
	 */
	public void saveData(String[] advertisings, DayInfo[] dayInfos, String emagencyInfo) 
	{
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
            int numRec = store.getNumRecords();
            int[] sizes = null;
            // addRec writes at curPos and advances it, so it is reset before each write pass.
            curPos = 0;
        	if(numRec > 0)
        	{
        		// An existing size table is reused for its sizes[0] start; the other entries are
        		// recomputed below.
        		byte[] data = store.getRecord(1);
        		sizes = ConvertUtils.getSizes(data);
        	}
        	else
        	{
				// A new store gets a fresh size table with 21 slots reserved for the header, the
				// system data and the cities, filled with empty records so later record numbers line up.
				sizes = new int[4];
				for(int i = 0; i < 4; i++)
				{
					sizes[i] = 0;
				}
				sizes[0] = SystemDataField.LENGTH + 2;
				byte[] bufData = ConvertUtils.convertSizesToByte(sizes);
				addRec(store, numRec, bufData);
	        	for(int i = 0; i < sizes[0]; i++)
	        	{
					byte[] writeData = convertStringToByte(null);
					addRec(store, numRec, writeData);
	        	} 
	        	// The new layout now exists, so later writes overwrite it instead of appending.
	        	numRec = store.getNumRecords();
        	}
        	// Ad writes start at position sizes[0], matching getAdvertisings, which reads records
        	// sizes[0]+1 to sizes[1].
        	curPos = sizes[0];
        	// Each size entry is the running total of records, for example sizes[0]=21 with 3 ads
        	// gives sizes[1]=24, and 5 days then gives sizes[2]=29 and sizes[3]=34.
        	sizes[1] = sizes[0] + advertisings.length;
        	for(int i = 0; i < advertisings.length; i++)
        	{
        		byte[] writeData = convertStringToByte(advertisings[i]);
                addRec(store, numRec, writeData);
        	}

        	sizes[2] = sizes[1] + dayInfos.length;
        	for(int i = 0; i < dayInfos.length; i++)
        	{
        		byte[] writeData = convertTimeToByte(dayInfos[i]);
                addRec(store, numRec, writeData);
        	}
        	
        	// getDayInfo pairs time record sizes[1]+day with info record sizes[2]+day, so the two
        	// blocks must line up one for one.
        	sizes[3] = sizes[2] + dayInfos.length;
        	for(int i = 0; i < dayInfos.length; i++)
        	{
        		byte[] writeData = convertStringToByte(dayInfos[i].getInfo());
                addRec(store, numRec, writeData);
        	}
        	// With the blocks written, curPos goes back to 0 so the updated size table overwrites
        	// record 1.
        	curPos = 0;
			byte[] bufData = ConvertUtils.convertSizesToByte(sizes);
			addRec(store, numRec, bufData);
        	
        	// Clearing the cache makes getSysData reread the fields from this store; passing true
        	// keeps the store open for saveSysData.
        	sysData = null;
        	String[] sysNoPassword = getSysData(store, true);
        	// A failed open gives a fresh empty array, and a store too short for system data gives
        	// an all-null one; either way the emergency field can still be set.
        	if(sysNoPassword == null || sysNoPassword.length == 0)
        	{
        		sysNoPassword = new String[SystemDataField.LENGTH];
        	}
           	sysNoPassword[SystemDataField.EMANGENCY_INFO] = emagencyInfo;
        	// Passing false lets saveSysData close the store when it is done with it.
        	saveSysData(sysNoPassword, null, store, false);
        } catch (RecordStoreException e) {
        	// Any store failure surfaces as an unchecked exception with a fixed message.
        	throw new RuntimeException("FileNotFound");
		}
	}

	public String[] getSysData()
	{
		return getSysData(null, false);
	}
	
	/**
	 * Returns cached system data if present; otherwise reads records 2..20 into slots 0..18.
	 */
	public String[] getSysData(RecordStore storeExt, boolean notCloseExt)
	{
		// The cache is used whenever it is set, and it is filled below even when the store is too
		// short, so a short store leaves an all-null array cached.
		if(sysData == null)
		{
			RecordStore store = null;
			
			try
			{
				// A caller-supplied store is used as is and is closed only when notCloseExt is
				// false.
				if(storeExt != null)
				{
					store = storeExt;
				}
				else
				{
					store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
				}
			}
			catch (RecordStoreException e) 
			{
				// An open failure returns an unsaved empty array and leaves the cache unset, so
				// the next call tries again.
				return new String[SystemDataField.LENGTH];
			}

			try {
				sysData = new String[SystemDataField.LENGTH];
				byte[] data2 = null;

				// Fields live in records 2 to LENGTH+1, so fewer than LENGTH+1 records means
				// nothing has been saved yet.
				if(store.getNumRecords() < SystemDataField.LENGTH + 1)
				{
					return sysData;
				}
				for(int i = 0; i < SystemDataField.LENGTH; i++)
				{
					data2 = store.getRecord(i + 2);
					sysData[i] = convertByteToString(data2);
				}
			}catch (Exception e) {throw new RuntimeException("Exception");}
			finally{ 
				try{
					if(store != null && !notCloseExt)
					{
						store.closeRecordStore();
					}
				}catch (RecordStoreNotOpenException rse) {
				} catch (RecordStoreException e) 
				{
					// Returning from finally replaces the result with an empty array when closing
					// fails, although sysData stays cached.
					return new String[SystemDataField.LENGTH];
				}
			}
		}
		
		return sysData;
	}

	protected void saveSysData()
	{
		saveSysData(null, false);
	}  
	
    protected void saveSysData(RecordStore storeExt, boolean notCloseExt)
	{
		saveSysData(sysData, null, storeExt, notCloseExt);
	}
	
	public void saveSysData(String[] sysNoPassword)
	{
		saveSysData(sysNoPassword, null);
	}
	
	public void saveSysData(String[] sysNoPassword, byte[] resultHttp)
	{
		saveSysData(sysNoPassword, resultHttp, null, false);
	}
	
	/**
	 * The cache is replaced first, so a null array clears it and writes nothing. Fields are
	 * written one per record from position 1, and resultHttp, when given, follows them as the
	 * record getCities reads at sizes[0].
	 */
	public void saveSysData(String[] sysNoPassword, byte[] resultHttp, RecordStore storeExt, boolean notCloseExt)
	{
		sysData = sysNoPassword;
        RecordStore store = null;
		try {
			if(storeExt != null)
			{
				store = storeExt;
			}
			else
			{
				store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
			}
			
			if(sysData != null)
			{
	            int numRec = store.getNumRecords();
	            int[] sizes = null;
	            curPos = 0;
	        	if(numRec > 0)
	        	{
	        		byte[] data = store.getRecord(1);
	        		sizes = ConvertUtils.getSizes(data);
	        		// Existing store: starting at 1 skips record 1, so the size table is kept.
	        		curPos = 1;
	        	}
	        	else
	        	{
					// Empty store: a size table with only sizes[0] set is written first so that
					// readers find the layout.
					sizes = new int[4];
					for(int i = 0; i < 4; i++)
					{
						sizes[i] = 0;
					}
					sizes[0] = SystemDataField.LENGTH + 2;
					byte[] bufData = ConvertUtils.convertSizesToByte(sizes);
					addRec(store, numRec, bufData);
	        	}
	            for(int i = 0; i < SystemDataField.LENGTH; i++)
	            {
					byte[] writeData = convertStringToByte(sysData[i]);
					addRec(store, numRec, writeData);
	            }
	           	if(resultHttp != null)
	           	{
	           		addRec(store, numRec, resultHttp);
	           	}
			}
		}catch (Exception e) {throw new RuntimeException("Exception");}
		finally{ 
			try{
				if(store != null && !notCloseExt)
				{
					store.closeRecordStore();
				}
			}catch (RecordStoreNotOpenException rse) {
			} catch (RecordStoreException e) 
			{
			}
		}
	}
	
	/**
	 * Reads the ad block; with sizes[0]=21 and sizes[1]=24 it reads records 22, 23 and 24. An
	 * empty store, a short size table or a reversed range gives an empty array, and a store error
	 * becomes a RuntimeException.
	 */
	public String[] getAdvertisings()
	{
		String[] result = new String[0];
        RecordStore store = null;
    	String advertising = null;
		try {
            
			store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
            int numRec = store.getNumRecords();
            if(numRec == 0)
            {
            	return result;
            }
            byte[] data2 = null;
            int[] sizes = null;
	        
            data2 = store.getRecord(1);
            sizes = ConvertUtils.getSizes(data2);
            if(sizes == null || sizes.length < 4)
            {
            	return result;
            }
            int startPos = sizes[0];
			int totalPos = sizes[1];
			if(totalPos - startPos < 0)
			{
				return result;
			}
			
			result = new String[totalPos - startPos];
	        int k = 0;
	        for(int i = startPos; i < totalPos; i++)
	        {
	        	// Record ids are 1-based, hence the +1 on the 0-based position.
	        	data2 = store.getRecord(i + 1);
	        	advertising = convertByteToString(data2);
	 			result[k] = advertising;
	 			k++;
	        }
        } catch (RecordStoreException e) {
        	throw new RuntimeException("FileNotFound");
		}
        finally{
        	try
        	{
            	if(store != null)
            	{
            		store.closeRecordStore();
             	}
        	}catch (RecordStoreNotOpenException rsnoe) {}
        	catch (RecordStoreException rse) {
        	}
    	}
        
        return result;
	}
	
	/**
	 * Builds one DayInfo per time record sizes[1]+1 to sizes[2], pairing the n-th one with info
	 * record sizes[2]+n.
	 */
	public DayInfo[] getDayInfos()
	{
		DayInfo[] result = new DayInfo[0];
		DayInfo dayInfo = null;
        RecordStore store = null;
		try {
            
			store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
            int numRec = store.getNumRecords();
            if(numRec == 0)
            {
            	return result;
            }
            byte[] data2 = null;
            int[] sizes = null;
	        
            data2 = store.getRecord(1);
            sizes = ConvertUtils.getSizes(data2);
            if(sizes == null || sizes.length < 4)
            {
            	return result;
            }
			int totalPos = sizes[2];
			int startPos = sizes[1];
			result = new DayInfo[totalPos - startPos];
			int startInfo = totalPos;
	        for(int i = startPos + 1; i <= totalPos; i++)
	        {
	        	dayInfo = new DayInfo();
	        	data2 = store.getRecord(i);
	        	convertByteToTime(data2, dayInfo);
        		data2 = null;
        		startInfo++;
        		// A missing info record leaves data2 null, and it is passed to convertByteToString
        		// as is.
        		if(startInfo <= store.getNumRecords())
        		{
        			data2 = store.getRecord(startInfo);
        		}
        		dayInfo.setInfo(convertByteToString(data2));
	        	result[i - startPos - 1] = dayInfo;
	        }
        } catch (RecordStoreException e) {
        	throw new RuntimeException("FileNotFound");
		}
        finally{
        	try
        	{
            	if(store != null)
            	{
            		store.closeRecordStore();
             	}
        	}catch (RecordStoreNotOpenException rsnoe) {}
        	catch (RecordStoreException rse) {
        	}
    	}
        
        return result;
	}

	/**
	 * day is 1-based and null means day 1. With sizes[1]=24 and sizes[2]=29, day 3 reads time
	 * record 27 and info record 32. An empty store, a short size table or a day past the last
	 * record gives an empty DayInfo.
	 */
	public DayInfo getDayInfo(Integer day) {
		DayInfo result = null;
        RecordStore store = null;
        RecordStore store2 = null;
		try {
			
			int intDay = day != null ? day.intValue() : 1;
			
			store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
            int numRec = store.getNumRecords();
            if(numRec == 0)
            {
            	return new DayInfo();
            }
            byte[] data2 = null;
            int[] sizes = null;
	        
            data2 = store.getRecord(1);
            sizes = ConvertUtils.getSizes(data2);
            if(sizes == null || sizes.length < 4)
            {
            	return new DayInfo();
            }
			int totalPos = sizes[2] + intDay;
			
			int startPos = intDay + sizes[1];
			
			if(startPos > store.getNumRecords() || totalPos > store.getNumRecords())
			{
        		return new DayInfo();
			}
			result = new DayInfo();
        	data2 = store.getRecord(startPos);
        	convertByteToTime(data2, result);
    		data2 = store.getRecord(totalPos);
    		result.setInfo(convertByteToString(data2));
        	
        } catch (RecordStoreException e) {
        	throw new RuntimeException("FileNotFound");
		}
        finally{
        	try
        	{
            	if(store != null)
            	{
            		store.closeRecordStore();
             	}
        	}catch (RecordStoreNotOpenException rsnoe) {}
        	catch (RecordStoreException rse) {
        	}
    	}
        
        return result;
	}

	public City[] getCities()
	{
		City[] result = new City[0];
		
        RecordStore store = null;
        try {
        	store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
        }
        catch (RecordStoreException e) {
        	// Unlike the other readers, an open failure here keeps the store's own message.
        	throw new RuntimeException(e.getMessage());
		}
		try {
            int numRec = store.getNumRecords();
            if(numRec == 0)
            {
            	return result;
            }
            byte[] data2 = null;
            int[] sizes = null;
            
            data2 = store.getRecord(1);
            sizes = ConvertUtils.getSizes(data2);
            if(sizes == null || sizes.length < 4)
            {
            	return result;
            }
        	
        	// The cities list is the single record at sizes[0], stored by saveSysData after the
        	// system fields.
        	data2 = store.getRecord(sizes[0]);
        	result = convertByteToCities(data2);
        } catch (Exception e) {
        	throw new RuntimeException("Exception");
		}
		finally{
        	try
        	{
            	if(store != null)
            	{
            		store.closeRecordStore();
             	}
        	}catch (RecordStoreNotOpenException rsnoe) {}
        	catch (RecordStoreException rse) 
        	{
        		// A close failure replaces any result with an empty array.
        		return new City[0];
        	}
    	}
		
		return result;
	}

	public void initData() 
	{
		String[] sysNoPassword = getSysData();
		byte[] resultHttp = null;
		
		// With no application id, registration runs first. The method returns quietly if the
		// server gave no id, and otherwise stores the new fields together with the cities bytes.
		if(sysNoPassword[SystemDataField.APPLICATION_ID] == null)
		{
			
			sysNoPassword = konHttpFacade.registration(sysNoPassword);
			
			if(sysNoPassword[SystemDataField.APPLICATION_ID] == null)
			{
				return;
			}
			resultHttp = konHttpFacade.getCitiesAndSave(sysNoPassword);
			saveSysData(sysNoPassword, resultHttp);
		}
		
    	// The flag counts only as the text true, ignoring case and surrounding spaces; null counts
    	// as false.
    	boolean dataLoaded = (sysNoPassword[SystemDataField.DATA_LOADED] == null) ? false : "true".equals(sysNoPassword[SystemDataField.DATA_LOADED].trim().toLowerCase());  
        
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        
        int currentYear = c.get(Calendar.YEAR);
		// Calendar months are 0-based, and the stored month is saved in the same form below, so
		// the two compare directly.
		int currentMonth = c.get(Calendar.MONTH);
		if (dataLoaded) {
			if (sysNoPassword[SystemDataField.CURRENT_YEAR] == null || sysNoPassword[SystemDataField.CURRENT_MONTH] == null)
			{
				dataLoaded = false;
			}
			else 
			{
				String currYear = sysNoPassword[SystemDataField.CURRENT_YEAR];
				String currMonth = sysNoPassword[SystemDataField.CURRENT_MONTH];
				
				// Empty stored values become -1, which never matches and forces a reload;
				// non-numeric values throw instead.
				if (Util.isEmpty(currYear)) {
					currYear = "-1";
				}
				if (Util.isEmpty(currMonth)) {
					currMonth = "-1";
				}
				int sysYear = -1;
				try
				{
					sysYear = Integer.parseInt(currYear);
				}catch (NumberFormatException e)
				{
					throw new RuntimeException("currYear = " + currYear);
				}
				int sysMonth = -1;
				try
				{
					sysMonth = Integer.parseInt(currMonth);
				}catch (NumberFormatException e)
				{
					throw new RuntimeException("currMonth = " + currMonth);
				}
							
				if (currentYear != sysYear || currentMonth != sysMonth) {
					dataLoaded = false;
				}
			}
		}
		
		if(dataLoaded)
		{
			// Data marked as loaded but with no ads is treated as stale.
			String[] ads = getAdvertisings();
			if(ads == null || ads.length == 0)
			{
				dataLoaded = false;
			}
		}
		
		if (!dataLoaded) 
		{
			// The new month is saved with the flag false before downloading, so a load that stops
			// midway is retried next time.
			sysNoPassword[SystemDataField.CURRENT_YEAR] = String.valueOf(currentYear);
			sysNoPassword[SystemDataField.CURRENT_MONTH] = String.valueOf(currentMonth);
			sysNoPassword[SystemDataField.DATA_LOADED] = String.valueOf(dataLoaded);
			saveSysData(sysNoPassword);
			
			// загрузка времени намазов за текущий месяц
			try 
			{

				dataLoaded = true;
				gettingDataFromServer(true);
			}
			catch (Exception e) 
			{
				// The flag is stored as false before the failure is rethrown with the server-step
				// message.
				sysNoPassword = getSysData();
				sysNoPassword[SystemDataField.DATA_LOADED] = String.valueOf(false);
				saveSysData(sysNoPassword);
				throw new RuntimeException(e.getMessage());
			}
			// getDataAndSave may have put the emergency info into the cached array, so that array
			// is read back instead of reusing sysNoPassword.
			sysNoPassword = getSysData();
			sysNoPassword[SystemDataField.DATA_LOADED] = String.valueOf(true);
			saveSysData(sysNoPassword);
		}
	}

	
	/**
	 * Errors are printed; a load that did not finish leaves KonHttpFacadeImplMod.errorString set,
	 * which is thrown so that initData's catch runs.
	 */
	public void gettingDataFromServer(boolean monthBegin)
	{
		try 
		{
			konHttpFacade.getDataAndSave(getSysData(), monthBegin);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		// errorString is static, so it holds the outcome of the latest getDataAndSave call,
		// including a step marker left by an exception that call did not catch.
		if(KonHttpFacadeImplMod.errorString.length() > 0)
		{
			throw new RuntimeException(KonHttpFacadeImplMod.errorString);
		}
	}

}
