/*
 * Fetches line-oriented text responses from an HTTP server and turns them into RMS record-store
 * entries or into byte arrays written with DataOutputStream. Stream responses are split into lines
 * by getNextBytesForString. Its state (buffer, lastPos, readCount and the static outBaos) is set
 * up by initReading and carried from call to call. Whole-string responses are walked instead with
 * the lineBegin/lineEnd cursor that initGettingString resets. getDataAndSave reads its response as
 * sections in a fixed order, each headed by a count line, so every section must consume exactly
 * its own lines or later sections parse the wrong text. registration and getDataAndSave report
 * progress and I/O failures through the static errorString, while the city and country fetches
 * throw RuntimeException on I/O failure.
 */
package ru.xe.kon.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.model.ConnectionResult;
import ru.xe.kon.core.model.DayInfo;
import ru.xe.kon.core.model.SystemDataField;

/**
 * Implements KonHttpFacade on top of BaseFacade; reading state lives in fields, and outBaos and
 * store are static, so fetches running at the same time would share it.
 */
public class KonHttpFacadeImplMod extends BaseFacade implements
		KonHttpFacade {
	/**
	 * Base URL; each request appends a script name and a query string to it.
	 */
	protected final static String SERVER_URL = "http://prayer-times.example/";
	/**
	 * MONTH_BEGIN, CITY and APPLICATION_ID are used as query parameter names by
	 * getRequestProperties.
	 */
	protected final static String MONTH_BEGIN = "MONTH_BEGIN";
	protected final static String CITY = "CITY";
	protected final static String APPLICATION_ID = "APPLICATION_ID";
	/**
	 * String cursor: lineEnd is the index of the last '\n' consumed (-1 before the first line), so
	 * the next line starts at lineEnd+1; lineBegin keeps the previous lineEnd.
	 */
	protected int lineBegin, lineEnd;
	protected final static String NO_CONNECTION_MESSAGE = "Can not connect to server. Please check your Internet connection configurations for application.";

	/**
	 * Holds the bytes of the last stream read; getNextBytesForString scans it from lastPos up to
	 * readCount.
	 */
	protected byte[] buffer;
	/**
	 * Index in buffer of the next unscanned byte; set to -1 together with readCount once the
	 * stream ends.
	 */
	protected int lastPos;
	// count of bytes the last read put into buffer, -1 once the stream has ended
	protected int readCount;
	
	/**
	 * Resets the string cursor so the next string read returns the text before the first '\n'.
	 */
	protected void initGettingString() {
		lineBegin = 0;
		lineEnd = -1;
	}
	
	/**
	 * Setting lastPos and readCount both to the buffer size makes the first getNextBytesForString
	 * scan nothing and read from the stream at once.
	 */
	protected void initReading() {
		buffer = new byte[1024];
		lastPos = 1024;
		readCount = 1024;
	}
	
	/**
	 * Static line accumulator shared by all instances; getNextBytesForString resets it on each
	 * call and returns a copy of its contents.
	 */
	protected static ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
	/**
	 * The record store getDataAndSave has open, kept in a field so its finally block can close it.
	 */
	protected static RecordStore store;

	// returns the bytes up to the next '\n' or 0 byte, refilling the buffer from the stream as needed
	protected byte[] getNextBytesForString(InputStream in) throws IOException {
		outBaos.reset();
		
		int i;
		boolean stop = false;
		while(!stop){
			for(i = lastPos; i < readCount; i++){
				if(buffer[i] == 10 || buffer[i] == 0){
					break;
				}
			}
	
			// Copies the scanned segment, which is only part of a line when the line spans two
			// reads.
			if(i != lastPos)
				outBaos.write(buffer, lastPos, (i-lastPos));
			
			// No delimiter was found before the end of the bytes read. The partial line already
			// written stays in outBaos, and the buffer is refilled so the scan continues from
			// index 0.
			if(i == readCount){
				readCount = in.read(buffer);
				if(readCount < 0){
					// At end of stream lastPos and readCount become -1; every later call then
					// scans nothing, reads -1 again and returns an empty array.
					lastPos = readCount;
					stop = true;
				} else {
					lastPos = 0;
				}
			} else {
				stop = true;
				// Skips the delimiter; a '\r' before '\n' is not removed. Example: with "ab\ncd"
				// in buffer and lastPos 0, the call returns "ab" and leaves lastPos at 3.
				lastPos = i+1;
			}
		}
		return outBaos.toByteArray();
	}
	
	protected String getString(InputStream in) throws IOException {
		byte[] bytes = getNextBytesForString(in);
		// Decodes the line as UTF-8.
		return new String(bytes, 0, bytes.length, "UTF-8");
	}

	/**
	 * Returns the next line of dataString, or null once the last line was returned. Example with
	 * "5\nabc": the first call finds '\n' at 1 and returns "5"; the second finds none, returns
	 * "abc" and leaves lineEnd at -1; the third sees lineEnd < lineBegin and returns null.
	 */
	protected String getString(String dataString) {
		//if cursor at eof - do nothing and return null
		if(lineEnd < lineBegin && lineBegin != 0){
			return null;
		}
		
		//move cursor
		lineBegin = lineEnd;
		
		//search next eol
		lineEnd = dataString.indexOf('\n', lineBegin + 1);
				
		String line;
		if(lineEnd == -1){
			line = dataString.substring(lineBegin+1);
		} else {
			line = dataString.substring(lineBegin+1, lineEnd);
		}
		return line;
	}
	
	/**
	 * Removes and returns the first line of dataString without its '\n'; null for an empty buffer
	 * or one holding only '\n'. Example: "ab\ncd" returns "ab" and leaves "cd", and the next call
	 * returns "cd" and empties the buffer.
	 */
	protected String getString(StringBuffer dataString) {
		if(dataString.length() == 0)
			return null;
		
		if(dataString.length() == 1){
			if(dataString.charAt(0) == '\n'){
				dataString.setLength(0);
				return null;
			} else {
				String result = dataString.toString();
				dataString.setLength(0);
				return result;
			}
		}
		
		String result = null;
		int i;
		for(i = 0; dataString.length() > i; i++){
			if(dataString.charAt(i) == '\n')
				break;
		}
		if(dataString.length() <= i){
			result = dataString.toString();
			dataString.setLength(0);
		} else {
			char[] cs = new char[i];
			dataString.getChars(0, i, cs, 0);
			result = new String(cs);					
			
			dataString.delete(0, i+1);
		}
		return result;
	}

	
	public ConnectionResult getData(String[] sysData, boolean monthBegin) {
		return null;
	}
	
	/**
	 * Reads the response body; length comes from HttpConnection.getLength(), which is -1 when the
	 * server sends no length.
	 */
	protected byte[] convertStreamToBytes(InputStream in, int length) throws IOException{
		ByteArrayOutputStream outB = new ByteArrayOutputStream();
		
		if(length >= 0){
			byte[] chunk = new byte[1024];
			int remaining = length;
			// Stops early if the stream ends before length bytes, returning only what arrived.
			while(remaining > 0){
				int r = in.read(chunk, 0, Math.min(chunk.length, remaining));
				if(r < 0)
					break;
				outB.write(chunk, 0, r);
				remaining -= r;
			}
			
			return outB.toByteArray();
		} else {
			// Without a length, reads at most 20 blocks of 1024 bytes and treats a block that ends
			// in a run of zero bytes as the last one.
			int bytsCount = 20;
			// This local buffer shadows the buffer field used by getNextBytesForString.
			byte[] buffer = new byte[1024];
			int tailLength = 0;

			for(int i = 0; i < bytsCount; i++){
				buffer = new byte[1024]; 
				// a block is filled as far as the stream goes, so zeros at its end mean the data ended
				int got = 0, r;
				while(got < buffer.length && (r = in.read(buffer, got, buffer.length - got)) > 0)
					got += r;
				int n = buffer.length - 1;
				if(buffer[n] == 0){
					while(n >= 0 && buffer[n] == 0)
						n--; 
					
					// a long run of trailing zeros marks the end of the data
					if(buffer.length - n > 5){
						if(n < 0){
							tailLength = buffer.length;
						} else {
							tailLength = n + 1;
						}							
						break;
					}
				}
				
				outB.write(buffer);
			}
			
			// Writes the final partial block, since the break skips the write above; tailLength
			// equals the block size only when the block was all zeros, and stays 0 when no break
			// happened.
			if(tailLength != buffer.length){
				outB.write(buffer, 0, tailLength);
			}
			
			return outB.toByteArray();

		}

	}
	
	
	/**
	 * Asks the server for an application id: the first response line is a number and, when it is
	 * positive, the next line is the id. result is the same array as sysData, so the caller's
	 * array is updated in place and returned.
	 */
	public String[] registration(String[] sysData) {
		String[] result = sysData;
		
		HttpConnection connection = null;
		try{
			connection = (HttpConnection)Connector.open(SERVER_URL
					+"yananiqabulitu.php?YANGA_QULLANICI=BISMILLAAHIRRAXMAANIRRAXIIM");
			
			InputStream in = connection.openInputStream();
			
			byte[] read;
			try{
				read = convertStreamToBytes(in, (int)connection.getLength());
			} finally {
				in.close();
			}
			
			// Decoded with the platform default charset.
			String dataString = new String(read, 0, read.length);
			
			initGettingString();
			String   line = getString(dataString);
			int n = 0;
			if(line != null){
				try{
					// An empty body gives an empty first line, which fails to parse and raises the
					// RuntimeException below with the response code and message.
					n = Integer.parseInt(line.trim());
				}catch(NumberFormatException ex){
					throw new RuntimeException("line15 = " + line.trim() + "; code=" + String.valueOf(connection.getResponseCode())
							+";mesg="+connection.getResponseMessage()+"dataString="+dataString+" connection.getLength()="+connection.getLength());
				}
			}
				
			if(n > 0){	//next line holds the application id
				line = getString(dataString);
				if(line != null)
					result[SystemDataField.APPLICATION_ID] = line.trim();
			}
		}catch(IOException ex){
			// I/O failures are appended to errorString and sysData is returned unchanged; the
			// finally block closes the connection either way.
			errorString += (ex.getMessage()+","+ex.getClass().getName())+"(reg);";
		} finally {
			if(connection != null)
				try {
					connection.close();
				} catch (IOException ex) {
				}
		}
		return result;
	}
	
	protected String[] getRequestProperties(String[] sysData, boolean monthBegin){
		return getRequestProperties(sysData, monthBegin, true);
	}

	protected String[] getRequestProperties(String[] sysData){
		return getRequestProperties(sysData, false, false);
	}

	/**
	 * Builds a flat name/value array with names at even indices and values at odd ones. The short
	 * form holds only the application id; the full form adds the city, defaulting to "1" when
	 * empty, and the month flag. Example: the full form with no city gives APPLICATION_ID, id,
	 * CITY, "1", MONTH_BEGIN, "false", which the callers join as
	 * APPLICATION_ID=id&CITY=1&MONTH_BEGIN=false.
	 */
	protected String[] getRequestProperties(String[] sysData, boolean monthBegin, boolean isFull){
		String[] result = new String[isFull ? 6 : 2];
		result[0] = APPLICATION_ID;
		result[1] = sysData[SystemDataField.APPLICATION_ID];
		if(isFull){
			String city = sysData[SystemDataField.CITY]; 
			if (Util.isEmpty(city)) {
				city = "1";
			}
			
			result[2] = CITY;
			result[3] = city;
			
			result[4] = MONTH_BEGIN;
			result[5] = String.valueOf(monthBegin);
		
		}
		
		return result;
	}
	
	
	/**
	 * Parses up to seven space-separated integers and fills the unused slots with -1. Example: "5
	 * 30 12" yields 5, 30, 12, -1, -1, -1, -1.
	 */
	protected Integer[] getListFromString(String line) {
		Integer[] result = new Integer[7];
		
        line = line.trim();
        int l = -1;
        // indexOf with a negative start searches from 0; if the line has no space, the loop is not
        // entered.
        int r = line.indexOf(" ", l);
        int i = 0;
        while(r >= 0 && i < 7){
        	r = line.indexOf(" ", l+1);
    		String s;
        	if(r < 0)
        		s = line.substring(l+1).trim();
        	else
        		s = line.substring(l+1, r).trim();

        	// When no space is left r is -1, so the last token runs to the end of the line and the
        	// loop stops.
        	l = r;
        	int n;
        	try {
        		n = Integer.parseInt(s);
        	}catch(NumberFormatException ex){
        		// Two spaces in a row give an empty token, which fails to parse and raises this
        		// RuntimeException.
        		throw new RuntimeException("line = "+line+"; s = "+s+"; i = "+String.valueOf(i));
        	}
        	result[i] = new Integer(n);
        	
        	i++;
        }
        
        for(; i < 7; i++)
        	result[i] = new Integer(-1);
		
		return result;
	}

	
	protected void normilizeDayInfos(DayInfo[] dayInfos) {
		for (int j = 0; j < dayInfos.length; j++) {
			Integer[] time = dayInfos[j].getHours();
			for (int i = time.length - 1; i < 6; i++) {
				time[i] = new Integer(-1);
			}
			dayInfos[j].setHours(time);
			time = dayInfos[j].getMinutes();
			for (int i = time.length - 1; i < 6; i++) {
				time[i] = new Integer(-1);
			}
			dayInfos[j].setMinutes(time);
		}
	}
	
	/**
	 * Progress marker: getDataAndSave sets it to the number of the last step reached, appends
	 * exception text on failure and resets it to empty on success; registration also appends I/O
	 * failures.
	 */
	public static String errorString = "";
	
	/**
	 * Downloads and stores four sections, each headed by a count line: lines for ay1, hour/minute
	 * line pairs for ay21, lines for ay2 (read and discarded unless monthBegin is set), and the
	 * feedback record.
	 */
	public void getDataAndSave(String[] sysData, boolean monthBegin) {

		errorString = "1";
		
		// Cleared so the finally block never closes a store left over from an earlier call.
		store = null;
		InputStream in = null;
		HttpConnection connection = null;
		String[] requestProperties = getRequestProperties(sysData, monthBegin);
		try{
			StringBuffer data = new StringBuffer();
			boolean first = true;
			// Joins the name/value pairs into a query string separated by '&'.
			for(int i = 0; i < requestProperties.length/2; i++) {
					if (first) {
						first = !first;
					} else {
						data.append("&");
					}
					data.append(requestProperties[2 * i]);
					data.append("=");
					data.append(requestProperties[2 * i + 1]);
			}

			connection = (HttpConnection)Connector.open(SERVER_URL + "waqitcibaru.php?" + data.toString());

			in = connection.openInputStream();
			
			errorString = "2";
			
			initReading();
			initGettingString();
			// skipNAN is set so non-numeric lines before the first count are passed over.
			int n = getStringAndConvertToInt(in, true);
			
			errorString = "3";
			//get ay1-data
			store = RecordStore.openRecordStore("ru.xe.kon.ay1.data", true);
			errorString = "4";
			// Stops at the first empty line, leaving any remaining ay1 records untouched.
			for(int i = 0; i < n; i++){
				if(!getStringAndSave(in, store, i))
					break;
			}
			//clear stale records
			for(int i = store.getNumRecords()-1; i >= n; i--)
				store.setRecord(i+1, new byte[0], 0, 0);
			
			// The store is closed before the next one is opened; the field still refers to it,
			// which the finally block tolerates.
			try{
				if(store != null)
					store.closeRecordStore();
			}catch(RecordStoreNotOpenException e){
			}
			
			errorString = "5";
			n = getStringAndConvertToInt(in);

			errorString = "5";
			//get days-data
			store = RecordStore.openRecordStore("ru.xe.kon.ay21.data", true);
			errorString = "6";
			// Existing record count: days past it are appended, and earlier ones overwrite record
			// i+1.
			int k = store.getNumRecords();
			for(int i = 0; i < n; i++){
				// Each day takes two lines, hours then minutes; a null from either means the
				// stream has ended.
				Integer[] hs = getStringAndConverToArray(in);
				if(hs == null)
					break;
				Integer[] ms = getStringAndConverToArray(in);
				if(ms == null)
					break;
				
				// Encodes the pair as 14 ints, 56 bytes.
				byte[] writeData = convertTimeToByte(hs, ms);
				if(i >= k)
					store.addRecord(writeData, 0, writeData.length);
				else
					store.setRecord(i+1, writeData, 0, writeData.length);

			}

			errorString = "7";
			try{
				if(store != null)
					store.closeRecordStore();
			}catch(RecordStoreNotOpenException e){
			}
			
			errorString = "8";
			n = getStringAndConvertToInt(in);
			errorString = "9."+String.valueOf(n);
			// The ay2 lines are still read when monthBegin is false, so the stream reaches the
			// feedback section.
			if(!monthBegin) {
				for(int i = 0; i < n; i++)
					getStringAndSkip(in);
			} else {
				store = RecordStore.openRecordStore("ru.xe.kon.ay2.data", true);
				errorString = "10";
				for(int i = 0; i < n; i++){
					if(!getStringAndSave(in, store, i))
						break;
				}
				errorString = "11";
			}

			errorString = "12";
			//get id of record for feedback
			n = getStringAndConvertToInt(in);
			errorString = "13";
			// A positive count means the next line holds the feedback text, which is stored in
			// sysData.
			if(n > 0){
				String line = getString(in);
				sysData[SystemDataField.EMANGENCY_INFO] = line;
			}
			errorString = "";
		}catch(IOException ex){
			errorString += (ex.getMessage()+","+ex.getClass().getName())+"(1);";
		}catch(RecordStoreException ex){
			errorString += (ex.getMessage())+"(2);";
		} finally {
			try{
				// store may already be closed above; closing it again raises
				// RecordStoreNotOpenException, which is ignored. The ay2 store is closed only
				// here.
				if(store != null)
					store.closeRecordStore();
			}catch(RecordStoreNotOpenException e){
			}catch(RecordStoreException ex){
				errorString += (ex.getMessage())+"(3);";
			}
			
			try{
				if(in != null)
					in.close();
			}catch(IOException ex){
				errorString += (ex.getMessage())+"(4);";
			}
			
			if(connection != null)
				try {
					connection.close();
				} catch (IOException ex) {
				}
		}
	}
	
	/**
	 * Returns false without writing when Util.isEmpty reports the line empty, which the callers
	 * use to stop early. Otherwise index i maps to record id i+1 and is appended when i is past
	 * the current count, which assumes the ids run from 1 without gaps.
	 */
	protected boolean getStringAndSave(InputStream in, 
			RecordStore store, int i) throws RecordStoreNotOpenException,
			RecordStoreException, IOException {
		// read one line and store it as record i
		byte[] bytes = getNextBytesForString(in);
		String line = new String(bytes, 0, bytes.length, "UTF-8");
		byte[] writeData;
		if (Util.isEmpty(line))
			return false;

		writeData = KonFacadeImplFile.convertStringToByte(line);
		
		if (i >= store.getNumRecords())
			store.addRecord(writeData, 0, writeData.length);
		else
			store.setRecord(i + 1, writeData, 0, writeData.length);

		return true;
	}
	
	/**
	 * Same as getStringAndSave, but always appends, so i is not used and repeated calls grow the
	 * store.
	 */
	protected boolean getStringAndSave2(InputStream in, 
			RecordStore store, int i) throws RecordStoreNotOpenException,
			RecordStoreException, IOException {
		// read one line and append it as a new record
		byte[] bytes = getNextBytesForString(in);
		String line = new String(bytes, 0, bytes.length, "UTF-8");
		byte[] writeData;
		if (Util.isEmpty(line))
			return false;

		writeData = KonFacadeImplFile.convertStringToByte(line);
		
		store.addRecord(writeData, 0, writeData.length);

		return true;
	}
	
	protected Integer[] getStringAndConverToArray(InputStream in) throws IOException {
		byte[] bytes = getNextBytesForString(in);
		// the stream has ended, so there is no line to convert
		if(readCount < 0 && bytes.length == 0)
			return null;
		String line = new String(bytes, 0, bytes.length, "UTF-8");
		// An empty line read before the end still reaches getListFromString and yields seven -1
		// values.
		return getListFromString(line);
	}
	
	/**
	 * Writes seven hours then seven minutes as 4-byte big-endian ints; both arrays need at least
	 * seven non-null elements, and null input gives an empty array.
	 */
	protected byte[] convertTimeToByte(Integer[] hs, Integer[] ms) {
		if(hs == null || ms == null)
			return new byte[0];
		
		ByteArrayOutputStream outB = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(outB);
		
		try{
			for(int i = 0; i < 7; i++)
				out.writeInt(hs[i].intValue());
			for(int i = 0; i < 7; i++)
				out.writeInt(ms[i].intValue());
			out.flush();
		}catch(IOException ex){ex.printStackTrace();}

		return outB.toByteArray();
	}

	protected int getStringAndConvertToInt(InputStream in) throws UnsupportedEncodingException,
			IOException {
		return getStringAndConvertToInt(in, false);
	}

	/**
	 * A non-numeric line yields 0 unless skipNAN is set, in which case lines are read until one
	 * parses or the stream ends.
	 */
	protected int getStringAndConvertToInt(InputStream in, boolean skipNAN) throws UnsupportedEncodingException,
			IOException {
		byte[] bytes = getNextBytesForString(in);
		String line = new String(bytes, 0, bytes.length, "UTF-8");
		int n = 0;

		try {
			// The line is not trimmed, so spaces or a '\r' make it non-numeric.
			n = Integer.parseInt(line);
		} catch (NumberFormatException ex) {
			if(skipNAN){
				boolean ok = false;
				while(!ok){
					bytes = getNextBytesForString(in);
					line = new String(bytes, 0, bytes.length, "UTF-8");
					// After the stream ends each read returns an empty line, so this ends the loop
					// with n still 0.
					if(readCount < 0 && line.length() == 0)
						break;
					try{
						n = Integer.parseInt(line);
						ok = true;
					}catch(NumberFormatException ex1){
						ok = false;
					}
				}
			}
		}
		return n;
	}

	/**
	 * Reads one line and discards it, keeping the stream aligned with the response sections.
	 */
	protected void getStringAndSkip(InputStream in) throws IOException {
		getNextBytesForString(in);
	}

	/**
	 * String-cursor version: stores the next line of dataString.data as record i+1, or returns
	 * false once the last line was consumed.
	 */
	protected boolean getStringAndSave(StringWrapper dataString, RecordStore store, int i)
			throws RecordStoreNotOpenException, RecordStoreException {
		if(lineEnd < lineBegin && lineBegin != 0){
			return false;
		}

		//move cursor
		lineBegin = lineEnd;
		
		lineEnd = dataString.data.indexOf('\n', lineBegin + 1);
								
		byte[] writeData;
		if(lineEnd == -1){
			writeData = KonFacadeImplFile.convertStringToByte(dataString.data.substring(lineBegin + 1));
		} else {
			writeData = KonFacadeImplFile.convertStringToByte(dataString.data.substring(lineBegin + 1, lineEnd));
		}
		
		if(i >= store.getNumRecords())
			store.addRecord(writeData, 0, writeData.length);
		else
			store.setRecord(i+1, writeData, 0, writeData.length);

		return true;
	}

	/**
	 * Parses the next line of dataString.data into seven integers, or returns null once the last
	 * line was consumed.
	 */
	protected Integer[] getStringAndConverToArray(StringWrapper dataString)
		throws RecordStoreNotOpenException, RecordStoreException {
	if(lineEnd < lineBegin && lineBegin != 0){
		return null;
	}
	
	//move cursor
	lineBegin = lineEnd;
	
	lineEnd = dataString.data.indexOf('\n', lineBegin + 1);
										
	if(lineEnd == -1){
		return getListFromString(dataString.data.substring(lineBegin + 1));
	} else {
		return getListFromString(dataString.data.substring(lineBegin + 1, lineEnd));
	}
}

	/**
	 * Returns 0 at the end of the data; a non-numeric line raises a RuntimeException carrying that
	 * line.
	 */
	protected int getStringAndConvertToInt(StringWrapper dataString)
			{
		if(lineEnd < lineBegin && lineBegin != 0){
			return 0;
		}
		
		//move cursor
		lineBegin = lineEnd;
		
		//search next eol
		lineEnd = dataString.data.indexOf('\n', lineBegin + 1);
										
		int n = 0;
		try{
			if(lineEnd == -1){
				n = Integer.parseInt(dataString.data.substring(lineBegin + 1));
			} else {
				n = Integer.parseInt(dataString.data.substring(lineBegin + 1, lineEnd));
			}
		} catch (NumberFormatException ex) {
			throw new RuntimeException("line12 = "+(lineEnd == -1 ? dataString.data.substring(lineBegin + 1) : dataString.data.substring(lineBegin + 1, lineEnd)));
		}
		return n;
	}

	/**
	 * Only moves the cursor past the next line.
	 */
	protected void getStringAndSkip(StringWrapper dataString)
		{
		if(lineEnd < lineBegin && lineBegin != 0){
			return;
		}
		
		//move cursor
		lineBegin = lineEnd;
		
		//search next eol
		lineEnd = dataString.data.indexOf('\n', lineBegin + 1);
										
	}
	
	/**
	 * Fetches the city list for the country in sysData. The response is a count line, then an id
	 * line and a name line per city, encoded as an int count followed by an int id and a writeUTF
	 * name for each city.
	 */
	public byte[] getCitiesAndSave(String[] sysData) {
		InputStream in = null;
		HttpConnection connection = null;
		byte[] writeData = new byte[0];
		// initReading resets the stream reader before the first line is read.
		initReading();
		String[] requestProperties = getRequestProperties(sysData);
		try{
			StringBuffer data = new StringBuffer();
			boolean first = true;
            for(int i = 0; i < requestProperties.length/2; i++) {
                if (first) {
                    first = !first;
                } else {
                    data.append("&");
                }
                data.append(requestProperties[2 * i]);
                data.append("=");
                data.append(requestProperties[2 * i + 1]);
            }
            
            // The short request form always yields one pair, so COUNTRY is always preceded by '&'.
            if (first) {
                first = !first;
            } else {
                data.append("&");
            }
            data.append("COUNTRY");
            data.append("=");
            String country = sysData[SystemDataField.COUNTRY];
            // A null or empty country falls back to "1".
            if("".equals(country) || country == null)
                data.append("1");
            else
            	data.append(sysData[SystemDataField.COUNTRY]);
			
			connection = (HttpConnection)Connector.open(SERVER_URL + "shaharlarisemlege.php?" + data.toString());
			in = connection.openInputStream();
			
			int n = getStringAndConvertToInt(in);

			ByteArrayOutputStream outB = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outB);
			
			out.writeInt(n);
			
			int id = 0;
			for(int i = 0; i < n; i++){
				id = getStringAndConvertToInt(in);					
				// Stops at the first empty name line.
				if(!getCityAndSave(in, out, i, id))
					break;
			}
			
			writeData = outB.toByteArray();
			
		}catch(IOException ex){
			// Any I/O failure becomes a RuntimeException carrying NO_CONNECTION_MESSAGE; the
			// stream and connection are still closed in finally.
			throw new RuntimeException(NO_CONNECTION_MESSAGE);
		} finally {
			try{
				if(in != null)
					in.close();
			}catch(IOException ex){}
			
			if(connection != null)
				try {
					connection.close();
				} catch (IOException ex) {
				}
		}
		
		return writeData;
	}
	/**
	 * Writes one entry as the given id, then the name via writeUTF, which prefixes a two-byte
	 * length; an empty line writes nothing and returns false.
	 */
	protected boolean getCityAndSave(InputStream in, 
			DataOutputStream out,
			int i, int id) throws IOException {
			//get string for city
			byte[] bytes = getNextBytesForString(in);
			if(bytes == null || bytes.length == 0){
				return false;
			}
			String line = new String(bytes, 0, bytes.length, "UTF-8");
			
			out.writeInt(id);
			out.writeUTF(line);

		return true;
	}

	/**
	 * Same request and encoding as getCitiesAndSave, but it sends COUNTRY_ONLY=true instead of a
	 * country, and each entry is the response's id line and name line.
	 */
	public byte[] getCountriesAndSave(String[] sysData) {
		InputStream in = null;
		HttpConnection connection = null;
		byte[] writeData = new byte[0];
		initReading();
		String[] requestProperties = getRequestProperties(sysData);
		try{
			StringBuffer data = new StringBuffer();
			boolean first = true;
            for(int i = 0; i < requestProperties.length/2; i++) {
                if (first) {
                    first = !first;
                } else {
                    data.append("&");
                }
                data.append(requestProperties[2 * i]);
                data.append("=");
                data.append(requestProperties[2 * i + 1]);
            }
            
            if (first) {
                first = !first;
            } else {
                data.append("&");
            }
            data.append("COUNTRY_ONLY");
            data.append("=");
            data.append("true");
          
			connection = (HttpConnection)Connector.open(SERVER_URL + "shaharlarisemlege.php?" + data.toString());
			in = connection.openInputStream();
			
			int n = getStringAndConvertToInt(in);

			ByteArrayOutputStream outB = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(outB);
			
			out.writeInt(n);
			
			int id = 0;
			for(int i = 0; i < n; i++){
				id = getStringAndConvertToInt(in);					
				if(!getCityAndSave(in, out, i, id))
					break;
			}
			
			writeData = outB.toByteArray();
			
		}catch(IOException ex){
			throw new RuntimeException(NO_CONNECTION_MESSAGE);
		} finally {
			try{
				if(in != null)
					in.close();
			}catch(IOException ex){}
			
			if(connection != null)
				try {
					connection.close();
				} catch (IOException ex) {
				}
		}
		
		return writeData;
	}
	/**
	 * Same effect as getCityAndSave: writes the id and the line, or returns false for an empty
	 * line.
	 */
	protected boolean getCountriesAndSave(InputStream in, 
			DataOutputStream out,
			int i, int id) throws IOException {
		//get string for country
		byte[] bytes = getNextBytesForString(in);
		if(bytes == null || bytes.length == 0){
			return false;
		}
		String line = new String(bytes, 0, bytes.length, "UTF-8");
		
		out.writeInt(id);
		out.writeUTF(line);
	
		return true;
	}
	
	/**
	 * Reads and discards n lines from the stream.
	 */
	private void skip(InputStream in, int n) throws IOException {
		for(int i = 0; i < n; i++){
			getNextBytesForString(in);
		}
		
	}

}
