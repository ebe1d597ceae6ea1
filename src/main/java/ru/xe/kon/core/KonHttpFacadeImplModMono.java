/*
 * Downloads the month's data over HTTP and writes it into the same record store that
 * KonFacadeImplFileMono reads. getDataAndSave sends the request properties as a query string, then
 * reads the reply as counted sections: ads, hour and minute arrays per day, day info strings and
 * an optional emergency text. Each saved item goes through the inherited addRec at curPos, and
 * record 1's size table is rewritten with the new block ends. errorString records the step reached
 * and collects error messages, and it becomes empty only once the whole reply has been read.
 */
package ru.xe.kon.core;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.model.SystemDataField;

public class KonHttpFacadeImplModMono extends KonHttpFacadeImplMod implements KonHttpFacade
{

	public void getDataAndSave(String[] sysData, boolean monthBegin) 
	{
		errorString = "1";
		store = null;
		InputStream inputStream = null;
		HttpConnection c = null;
		String[] requestProperties = getRequestProperties(sysData, monthBegin);
		try
		{
			StringBuffer beforSend = new StringBuffer();
			boolean isFirstSend = true;
			// requestProperties holds names and values in turn, so ["a","1","b","2"] becomes
			// a=1&b=2, and an odd last element is dropped.
			for(int i = 0; i < requestProperties.length / 2; i++)
			{
				if(isFirstSend)
				{
					isFirstSend = !isFirstSend;
				}
				else
				{
					beforSend.append("&");
				}
				beforSend.append(requestProperties[2*i]);
				beforSend.append("=");
				beforSend.append(requestProperties[2*i + 1]);
			}
			c = (HttpConnection)Connector.open("http://data.example/waqitcibaru.php?" + beforSend.toString());
			inputStream = c.openInputStream();
			errorString = "2";

			int maxKolvo = 0;
			initReading();
			initGettingString();
			
			// Each section of the reply starts with its item count.
			maxKolvo = getStringAndConvertToInt(inputStream);

 			errorString = "3";
 			
			store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
			errorString = errorString + ";" + String.valueOf(store.getRecord(1)) + ";" + String.valueOf(store.getRecord(2)) + ";" + String.valueOf(store.getRecord(3));
            byte[] data2 = null;
            int[] sizes = null;
        		data2 = store.getRecord(1);
        		sizes = ConvertUtils.getSizes(data2);
        	// Writing starts at sizes[0], as in saveData, so the header, the system fields and the
        	// cities record are kept.
        	curPos = sizes[0];
        	int numRecords = store.getNumRecords();
 			errorString = "4";
			for(int i = 0; i < maxKolvo; i++)
			{
				// An empty string ends the section early.
				if(!getStringAndSave(inputStream, store, i, numRecords))
				{
					break;
				}
			}
 			// curPos has moved past each saved ad, so it now marks the end of the ad block.
 			sizes[1] = curPos;
 			errorString = "5";
 			maxKolvo = getStringAndConvertToInt(inputStream);
 			errorString = "5";
			// bytes for time
 			errorString = "6";
			for(int i = 0; i < maxKolvo; i++)
			{
				// A null hour or minute array ends the time section.
				Integer[] hour = getStringAndConverToArray(inputStream);
				if(hour == null)
				{
					break;
				}
				Integer[] minute = getStringAndConverToArray(inputStream);
				if(minute == null)
				{
					break;
				}
				byte[] writeData = convertTimeToByte(hour, minute);
				addRec(store, numRecords, writeData);
			}
			
			sizes[2] = curPos;
 			errorString = "7";
 			errorString = "8";
			maxKolvo = getStringAndConvertToInt(inputStream);
			errorString = "9." + String.valueOf(maxKolvo);
			// When monthBegin is false the info strings are read and dropped, and sizes[3] keeps
			// the value read from record 1.
			if(!monthBegin)
			{
				for(int i = 0; i < maxKolvo; i++)
				{
					getStringAndSkip(inputStream);
				}
			}
			else
			{
	 			errorString = "10";
				for(int i = 0; i < maxKolvo; i++)
				{
					if(!getStringAndSave(inputStream, store, i, numRecords))
					{
						break;
					}
				}
				sizes[3] = curPos;
	 			errorString = "11";
			}
			// curPos 0 targets record 1, so the new size table overwrites the old one.
			curPos = 0;
			byte[] bufData = ConvertUtils.convertSizesToByte(sizes);
			addRec(store, numRecords, bufData);
			

			errorString = "12";
			maxKolvo = getStringAndConvertToInt(inputStream);
 			errorString = "13";
			// The emergency text only changes the caller's array, so the caller has to save it.
			if(maxKolvo > 0)
			{
				String info = getString(inputStream);
				sysData[SystemDataField.EMANGENCY_INFO] = info;
			}
 			// Only reaching this point clears errorString; exceptions other than the two caught
 			// below propagate and leave the last step marker.
 			errorString = "";
		}
		catch (IOException e) {
			errorString += e.getMessage() + "," + e.getClass().getName() + "(1);";
		} catch (RecordStoreException e) {
			errorString += e.getMessage() + "(2);";
		} 
		finally
		{
        	try
        	{
            	if(store != null)
            	{
            		store.closeRecordStore();
            	}
        	}catch (RecordStoreNotOpenException rsnoe) {}
        	catch (RecordStoreException rse) {
    			errorString += rse.getMessage() + "(3);";
        	}

			if(inputStream != null)
			{
				try {
					inputStream.close();
				} catch (IOException e) {
	    			errorString += e.getMessage() + "(4);";
				}
			}
			if(c != null)
			{
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}
	}

    /**
     * Decodes the next string as UTF-8 and stores it in the same encoding that getAdvertisings
     * reads back; an empty string saves nothing and returns false.
     */
    protected boolean getStringAndSave(InputStream in, RecordStore store, int i, int numRec) throws RecordStoreNotOpenException, RecordStoreException, IOException
    {
    	byte[] bufferForString = getNextBytesForString(in);
    	String result = new String(bufferForString, 0, bufferForString.length, "UTF-8");
    	if(Util.isEmpty(result))
    	{
    		return false;
    	}
		byte[] writeData = KonFacadeImplFileMono.convertStringToByte(result);
        addRec(store, numRec, writeData);
        return true;
    }

}
