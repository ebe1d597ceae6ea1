package ru.xe.kon.core;

import ru.xe.kon.core.model.SystemDataField;

public class SystemDataUtil 
{

	/**
	 * Splits on "#" into at most 19 fields, the last one running to the end, as getByteArray
	 * writes them.
	 */
	public static String[] getSysData(byte[] file)
	{
		String[] result = new String[SystemDataField.LENGTH];
    	char[] charArray = new char[file.length];
    	
    	for(int i = 0; i < file.length; i++)
    	{
    		// Each byte is cast straight to a char, so only single-byte text survives the round
    		// trip.
    		charArray[i] = (char)file[i];
    	}
    	
    	String fileString = String.valueOf(charArray);
    	
    	int i = 0;
    	while (i < SystemDataField.LENGTH)
    	{
    		int pos = fileString.indexOf("#");
    		if(pos >= 0)
    		{
    			result[i] = fileString.substring(0, pos);
    			fileString = fileString.substring(pos + 1);
    		}
    		else
    		{
    			result[i] = fileString;
    			break;
    		}
    		i++;
    	}
    	return result;
	}
	
    //! Функция получения байтов для записи в файл из массива строк
    public static byte[] getByteArray(String[] sysNoPassword) 
    {
    	StringBuffer buffer = new StringBuffer(sysNoPassword[0]);
    	for(int i = 1; i < sysNoPassword.length; i++)
    	{
    		buffer.append("#");
    		buffer.append(sysNoPassword[i]);
    	}
    	// Uses the platform default encoding; null entries are written as the text "null".
    	return buffer.toString().getBytes();
    }

}
