/*
 * Keeps the application's data in MIDP record stores and implements KonFacade on top of them, with
 * one store for each kind of data. Advertisement strings have their own store, and so do each
 * day's seven hour/minute slots and each day's info text. System strings share one store with a
 * country list and a city list written after them. The sysData field caches the system strings:
 * getSysData loads it lazily, every saveSysData replaces it, and saveData clears it to force a
 * reread. initData drives the load cycle: it registers when there is no id, compares the stored
 * year and month with the clock, fetches through konHttpFacade and records the outcome in the
 * DATA_LOADED slot. Throughout, array index i maps to record ID i+1; saveData deletes surplus
 * records, while saveSysData only overwrites and appends.
 */
package ru.xe.kon.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.model.City;
import ru.xe.kon.core.model.DayInfo;
import ru.xe.kon.core.model.SystemDataField;

public class KonFacadeImplFile extends BaseFacade implements KonFacade {
        FileFactory activity;
        /**
         * Created only when the constructor's onlyCreate is false. initData, updateCities,
         * updateOnlyCities and gettingDataFromServer call it, so they need an instance built that
         * way.
         */
        KonHttpFacade konHttpFacade;

        /**
         * Record store names, each opened as FILE_PREFIX plus the name. The SYS_DATA_FILE_NAME
         * store holds the system strings followed by the country and city records.
         */
        public static final String ADV_FILE_NAME = "ay1.data";
        public static final String DAY_INFO_TIME_FILE_NAME = "ay21.data";
        public static final String DAY_INFO_FILE_NAME = "ay2.data";
        public static final String SYS_DATA_FILE_NAME = "ay3.data";
        public static final String CITY_FILE_NAME = "ay4543.data";
        public static final boolean MONO = false;
        public static final boolean LIGHT = false;
        public static final String FILE_PREFIX = "ru.xe.kon.";

        public KonFacadeImplFile(FileFactory activity) {
                    this(activity, false);
        }

        public KonFacadeImplFile(FileFactory activity, boolean onlyCreate) {
                    super();
             this.activity = activity;
             if (!onlyCreate) {
                        konHttpFacade = new KonHttpFacadeImplMod();
             }
        }

            /**
             * Rewrites three stores in turn, each opened and closed on its own: the advertisement
             * strings, the time slots of each day and the info text of each day. It then puts
             * emagencyInfo into the system strings. Any RecordStoreException becomes
             * RuntimeException("FileNotFound").
             */
            public void saveData(String[] advertisings, DayInfo[] dayInfos, String emagencyInfo) {
        try {
                    RecordStore store = RecordStore.openRecordStore(FILE_PREFIX + ADV_FILE_NAME, true);
                    // get number of records
                    int numRecords = store.getNumRecords();
                    //save advertisings
                    for (int i = 0; i < advertisings.length; i++) {
                        byte[] writeData = convertStringToByte(advertisings[i]);
                        //add rec if such record does not exist
                        if (i >= numRecords){
                                    store.addRecord(writeData, 0, writeData.length);
                        } else {
                                    store.setRecord(i+1, writeData, 0, writeData.length);
                        }
            }
        // del others rec. = moreSize
                    for (int i = numRecords - 1; i >= advertisings.length; i--) {
                        // With 3 new entries and 5 stored records, IDs 1 to 3 were overwritten and
                        // this deletes IDs 5 then 4. With 5 new entries and 3 records the loop
                        // starts at 2 and does not run.
                        store.deleteRecord(i + 1);
            }
        // save dayInfos
                    store.closeRecordStore();
        // open file
                    store = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_TIME_FILE_NAME, true);
        // get count of records
                    numRecords = store.getNumRecords();
        // save data about dayInfos (time)
                    for (int i = 0; i < dayInfos.length; i++) {
                // convert data to byte
                        byte[] writeData = convertTimeToByte(dayInfos[i]);
                // add data to rms
                        if (i >= numRecords){
                                    store.addRecord(writeData, 0, writeData.length);
                        } else {
                                    store.setRecord(i+1, writeData, 0, writeData.length);
                        }
            }
        // del others rec. = moreSize
                    for (int i = numRecords - 1; i >= dayInfos.length; i--) {
                        store.deleteRecord(i + 1);
            }
        // save data about dayInfos (info)
                    store.closeRecordStore();
        // open file:
                    store = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_FILE_NAME, true);
        // get count of records
                    numRecords = store.getNumRecords();

                    // Walks the same dayInfos as the time store, so time record k and info record
                    // k describe the same day; getDayInfos and getDayInfo read them back as such a
                    // pair.
                    for (int i = 0; i < dayInfos.length; i++) {
                // convert data (info text) to byte
                        byte[] writeData = convertStringToByte(dayInfos[i].getInfo());
                // add data to file
                        if (i >= numRecords){
                                    store.addRecord(writeData, 0, writeData.length);
                        } else {
                                    store.setRecord(i+1, writeData, 0, writeData.length);
                        }
            }
        // del others rec. = moreSize
                    for (int i = numRecords - 1; i >= dayInfos.length; i--) {
                        store.deleteRecord(i + 1);
            }
                    store.closeRecordStore();
        // save sysData
            sysData = null;
                    // sysData was just cleared, so this rereads the store instead of the cache. A
                    // store with no records still yields an array of SystemDataField.LENGTH nulls,
                    // so the emergency slot can always be set.
                    String[] systemData = getSysData();
                    if (systemData == null || systemData.length == 0) systemData = new String[SystemDataField.LENGTH];
                    systemData[SystemDataField.EMANGENCY_INFO] = emagencyInfo;
                    saveSysData(systemData);
        } catch (RecordStoreException ex) {
                    throw new RuntimeException("FileNotFound");
        }
    }

            /**
             * Writes s with DataOutputStream.writeUTF, a two-byte length followed by modified
             * UTF-8. Null becomes a zero-length array, which convertByteToString turns back into
             * null.
             */
            public static byte[] convertStringToByte(String s){
        if (s == null) return new byte[0];
        //convert string to byte
        ByteArrayOutputStream outB = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outB);
        try {
            out.writeUTF(s);
            out.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return outB.toByteArray();

    }

            /**
             * Null or empty bytes give null. Bytes that readUTF cannot decode print a stack trace
             * and leave result at its initial empty string.
             */
            protected String convertByteToString(byte[] s){
        //convert byte to string
        if (Util.isEmpty(s)) return null;
        String result = "";
            ByteArrayInputStream inB = new ByteArrayInputStream(s);
            DataInputStream in = new DataInputStream(inB);
        try {
                    result = in.readUTF();
        } catch (IOException ex) {
                    ex.printStackTrace();
        }

        return result;
    }
    // get system data
    public String[] getSysData() {
         // Loads only while the cache is null. Afterwards every caller gets the same cached array,
         // so a caller's changes to it are seen by later calls even before they are saved.
         if (sysData == null) {
                    RecordStore store = null;
                    int j = 0;
                    try{
                     store = RecordStore.openRecordStore(FILE_PREFIX + SYS_DATA_FILE_NAME, true);
                } catch (RecordStoreException ex) {
                     // An open failure returns a fresh array of nulls and leaves the cache null,
                     // so the next call tries the store again.
                     return new String[SystemDataField.LENGTH];
                }
                try {
                            //read data
                     int length = store.getNumRecords();
                     // Only the first SystemDataField.LENGTH records are strings. The country and
                     // city records that saveSysData appends after them are not read here.
                     if (length > SystemDataField.LENGTH) length = SystemDataField.LENGTH;
                     sysData = new String[SystemDataField.LENGTH];
                     for (int i = 0; i < length; i++) {
                    //only string data
                                        sysData[i] = convertByteToString(store.getRecord(i + 1));
                                        j = i;
                     }
                    } catch (Exception ex) {
                    // j holds the index of the last record read without error, and also 0 when the
                    // first read fails, so the message tells roughly how far the read got.
                    throw new RuntimeException(new StringBuffer().append("SDG:").append(String.valueOf(j)).append(":").append(ex.getMessage()).toString());
                    } finally {
                    try {
                                    if (store != null) store.closeRecordStore();
                                } catch (RecordStoreNotOpenException e) {
                    } catch (RecordStoreException ex) {
                    // Returning from finally replaces the normal result: a close failure hands
                    // back a fresh array of nulls, although sysData keeps what was read.
                    return new String[SystemDataField.LENGTH];
                    }
            }
        }
        return sysData;
    }

    protected void saveSysData() {
             saveSysData(sysData);
    }

            public void saveSysData(String[] data) {
        saveSysData(data, null);
    }

            public void saveSysData(String[] data, byte[] cityData) {
        saveSysData(data, cityData, null);
    }

            /**
             * Caches data before writing, so getSysData returns it even if the write then fails.
             * With both lists given, the strings go to IDs 1..n, countries to n+1 and cities to
             * n+2; getCountries and getCities read them as the second-to-last and last records.
             * Existing records are overwritten and missing ones appended, never deleted. Example:
             * 5 strings in a 7-record store overwrite IDs 1 to 7. Any failure becomes
             * RuntimeException("Exception").
             */
            public void saveSysData(String[] data, byte[] cityData, byte[] countryData) {
        RecordStore store = null;
        sysData = data;
        try {
                    store = RecordStore.openRecordStore(FILE_PREFIX + SYS_DATA_FILE_NAME, true);
                    if (sysData != null) {
                        int numRecords = store.getNumRecords();
                        int i = 0;
                        int n = sysData.length;
                for (i = 0; i < n; i++) {
                    byte[] writeData = convertStringToByte(sysData[i]);
                    if (i >= numRecords){
                                    store.addRecord(writeData, 0, writeData.length);
                    } else {
                                    store.setRecord(i+1, writeData, 0, writeData.length);
                   }
                }
                // countries are stored right after the system data, cities after them
                if (countryData != null) {
                    if (n >= numRecords){
                                    store.addRecord(countryData, 0, countryData.length);
                    } else {
                                    store.setRecord(n+1, countryData, 0, countryData.length);
                    }
                }
                // n advances whether or not countryData was given. An existing city record is
                // therefore overwritten at ID n+2, and a missing country list leaves the record
                // before it untouched.
                n++;
                if (cityData != null) {
                    if (n >= numRecords){
                                    store.addRecord(cityData, 0, cityData.length);
                    } else {
                                    store.setRecord(n+1, cityData, 0, cityData.length);
                    }
                    n++;
                }
            }
                } catch (Exception ex) {
                    throw new RuntimeException("Exception");
                } finally {
                    try {
                                if (store != null) store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                
                } catch (RecordStoreException ex) {
                }
        }
    }

    // get advertising
    public String[] getAdvertisings() {
        String[] result;
        RecordStore store = null;
                    try{
                     store = RecordStore.openRecordStore(FILE_PREFIX + ADV_FILE_NAME, true);
            // get count of records
                     int count = store.getNumRecords();
                            // result of advertisings:
                     result = new String[count];
                                //read data
                     int i = -1;
                     int j = 0;
                     // A null line from an empty record is dropped by writing the next line into
                     // the same slot. With 4 records where the second is empty, result ends as a,
                     // c, d, null and j is 3.
                     while (i + 1 < count){
                                i++;
                    //only string data
                                        String line = convertByteToString(store.getRecord(i + 1));
                    //add advertising
                    result[j] = line;
                    if (line != null) j++;
                     }
                     // When any record was dropped, the j non-null entries are copied into an
                     // exact-size array, so the returned array holds no nulls.
                     if (j != count) {
                                        String[] newResult = new String[j];
                                        j = 0;
                        for (int q = 0; q < count; q++ ){
                                  if (result[q] != null) {
                                         newResult[j] = result[q];
                                  j++;
                                                    if (j == newResult.length) break;
                                   }
                       }
                                        result = newResult;
            }
                    } catch (RecordStoreException ex) {
                     // Any store error, on opening or on reading a record, gives an empty array
                     // instead of an exception.
                     return new String[0];
                    } finally {
            try {
                                    if (store != null) store.closeRecordStore();
                    } catch (RecordStoreNotOpenException e) {
                     
                    } catch (RecordStoreException ex) {
        }
    }
    return result;
    }

    //get dayInfos
    public DayInfo[] getDayInfos() {
                    DayInfo dayInfo = null;
                    RecordStore store = null;

                    RecordStore store1 = null;
                    try{
                    store = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_TIME_FILE_NAME, true);
                    store1 = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_FILE_NAME, true);
            //count of records
                    int count = KonUtils.getDaysInCurrentMonth();
                    // Returns at most one entry per day of the current month, and fewer if fewer
                    // time records exist. A 30-day month with 31 stored records gives 30 entries.
                    count = count > store.getNumRecords() ? store.getNumRecords() : count ;
                    DayInfo[] result = new DayInfo[count];
                    for (int i = 1; i <= count; i++) {
                        dayInfo = new DayInfo();
                        byte[] readedData = store.getRecord(i);

                        convertByteToTime(readedData, dayInfo);
                //read info about namaz:
                        readedData = null;
                        // A day with no info record gets no text.
                        if (i <= store1.getNumRecords()) readedData = store1.getRecord(i);
                        dayInfo.setInfo(convertByteToString(readedData));
                        result[i - 1] = dayInfo;
            }
            return result;
            
                    } catch (RecordStoreException ex) {
                     // Any store error surfaces as RuntimeException("FileNotFound"). The finally
                     // block closes both stores and ignores errors from closing them.
                     throw new RuntimeException("FileNotFound");
                    } finally {
                    try {
                                    if (store != null) store.closeRecordStore();
                                } catch (RecordStoreNotOpenException e) {
                      
                    } catch (RecordStoreException ex) {
                    }

                    try {
                                    if (store1 != null) store1.closeRecordStore();
                                } catch (RecordStoreNotOpenException e) {
                     
                    } catch (RecordStoreException ex) {
            }
        }
    }

    //get dayInfo
    public DayInfo getDayInfo(Integer day) {
             DayInfo result = null;
             RecordStore store = null;
                    RecordStore store1 = null;
                            try {
                    // A null day means day 1. Days count from 1 and match record IDs, so day 0 or
                    // a negative day makes getRecord throw, which ends in
                    // RuntimeException("FileNotFound").
                    int n = day != null ? day.intValue() : 1;
                    //open hranilishe (time)
                            store = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_TIME_FILE_NAME, true);
            //if this day does not exist
            if (n > store.getNumRecords()) {
                        // A day past the last time record yields a DayInfo with nothing set, and
                        // the finally block still closes the time store.
                        return new DayInfo();}
    		//open hranilishe (info)
                        store1 = RecordStore.openRecordStore(FILE_PREFIX + DAY_INFO_FILE_NAME, true);
            //getting info about this day
                        result = new DayInfo();

                        byte[] readedData = null;
                    //reading time
                                        if (n <= store.getNumRecords()) readedData = store.getRecord(n);
                                        convertByteToTime(readedData, result);
                    //reading something about namaz
                                        readedData = null;
                                        if (n <= store1.getNumRecords()) readedData = store1.getRecord(n);
                                        result.setInfo(convertByteToString(readedData));

                    } catch (RecordStoreException ex) {
                       throw new RuntimeException("FileNotFound");
                    } finally {
                                try {
                                                if (store != null) store.closeRecordStore();
                                    } catch (RecordStoreNotOpenException e) {
                     
                                    } catch (RecordStoreException ex) {
                                    }
                    try {
                                    if (store1 != null) store1.closeRecordStore();
                                } catch (RecordStoreNotOpenException e) {
                     
                                } catch (RecordStoreException ex) {
                    }
                    }
                    return result;
    }

            public String getEmagencyInfo() {
                    String result = null;
                    String[] systemData = getSysData();
                    if (systemData != null) result = systemData[SystemDataField.EMANGENCY_INFO];
                    return result;
    }

            /**
             * A load that did not finish leaves KonHttpFacadeImplMod.errorString set; it is thrown,
             * so that initData does not mark the data as loaded.
             */
            public void gettingDataFromServer(boolean monthBegin) {
        try {
                    konHttpFacade.getDataAndSave(getSysData(), monthBegin);
        } catch (Exception ex) {
        }
                    // Any exception from konHttpFacade, including one from a null konHttpFacade,
                    // is swallowed above, so only errorString decides whether this throws.
                    if (KonHttpFacadeImplMod.errorString.length() > 0) throw new RuntimeException(KonHttpFacadeImplMod.errorString);
    }

            /**
             * Copies each stored day's info text into the entry with the same index in dayInfos,
             * changing the passed objects. Only indexes present in both arrays are touched, so
             * with 31 new days over 30 stored ones, day 31 keeps its own text.
             */
            protected void appendDayInfo(DayInfo[] dayInfos ) {
                    DayInfo[] oldDayInfos = getDayInfos();
                    DayInfo oldDayInfo;
                    int n  = dayInfos.length;
                    if (n > oldDayInfos.length) n = oldDayInfos.length;
                    for (int i = 0; i < n; i++ ) {
                oldDayInfo = oldDayInfos[i];
                             if (oldDayInfo != null) dayInfos[i].setInfo(oldDayInfo.getInfo());
            }
    }

            /**
             * true runs the full initData cycle. false fills the stores from ConstantData without
             * calling konHttpFacade.
             */
            public void initData(boolean gettingDataFromServer) {
                    if (gettingDataFromServer) {
                initData();
        } else {
                    saveData(ConstantData.getAdvertisingsFromSource(), ConstantData.getDayInfosFromSource(), ConstantData.getEmagencyInfo());
        }
    }

         
            public void reloadData() {
                    String[] systemData = getSysData();
                    // Writes into the cached array and saves it, so the initData call below sees
                    // DATA_LOADED as false and takes the fetch path.
                    systemData[SystemDataField.DATA_LOADED] = "false";
                    saveSysData(systemData);
                    initData();
    }

            public static boolean first = false;

            /**
             * In order, this registers when there is no APPLICATION_ID and saves the returned
             * strings with the city and country lists. It then decides whether this month's data
             * is loaded. If not, it records the current year and month with DATA_LOADED false,
             * fetches through gettingDataFromServer, and sets DATA_LOADED true only if that call
             * returned normally. The outer catch swallows every exception, so a failing step just
             * ends the method.
             */
            public void initData() {
                    String[] systemData = getSysData();
                    try {
                                boolean dataLoaded = false;
                                int year = 0;
                                int month = 0;
                                Calendar calendar;
            //if no user:
        if (systemData[SystemDataField.APPLICATION_ID] == null) {
            systemData = konHttpFacade.registration(systemData);
            // A registration that yields no id stops here without saving anything in this method;
            // the next initData call tries again.
            if (systemData[SystemDataField.APPLICATION_ID] == null)  return;
            saveSysData(systemData, konHttpFacade.getCitiesAndSave(systemData), konHttpFacade.getCountriesAndSave(sysData));
        }

        if (systemData[SystemDataField.DATA_LOADED] == null) {
            dataLoaded = false;
        } else {
            // Case and surrounding spaces are ignored, so " TRUE " counts as loaded; any other
            // value counts as not loaded.
            dataLoaded = "true".equals(systemData[SystemDataField.DATA_LOADED].trim().toLowerCase());
        }
        calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, with January as 0. It is stored in the same form below, so
        // the comparison stays consistent.
        month = calendar.get(Calendar.MONTH);

        if (dataLoaded){
            if (systemData[SystemDataField.CURRENT_YEAR] != null && systemData[SystemDataField.CURRENT_MONTH] != null){
                String currYear = systemData[SystemDataField.CURRENT_YEAR];
                String currMonth = systemData[SystemDataField.CURRENT_MONTH];
                // Empty stored values become -1, which never equals a calendar year or month, so
                // the data is fetched again.
                if (Util.isEmpty(currYear)) currYear = "-1";
                if (Util.isEmpty(currMonth)) currMonth = "-1";
                int sysYear;
                try {
                    sysYear = Integer.parseInt(currYear);
                } catch (NumberFormatException ex) {
                    // A non-numeric stored value throws here and the outer catch swallows it, so
                    // fetching is skipped for as long as DATA_LOADED stays true.
                    throw new RuntimeException(new StringBuffer().append("currYear = ").append(currYear).toString());
                }
                int sysMonth;
                try {
                    sysMonth = Integer.parseInt(currMonth);
                } catch (NumberFormatException ex) {
                    throw new RuntimeException(new StringBuffer().append("currMonth = ").append(currMonth).toString());
                }
                // Example: a stored month of 4 while the clock gives 5 means a new month, so the
                // data is fetched again.
                if ((year != sysYear) || (month != sysMonth)) { //load new month data
                                        dataLoaded = false;

                }
            } else {  //new load data
                        dataLoaded = false;

            }

        }
                                if (! dataLoaded) {
            //set that data are not loaded yet
                        systemData[SystemDataField.CURRENT_YEAR] = String.valueOf(year);
                        systemData[SystemDataField.CURRENT_MONTH] = String.valueOf(month);
                        systemData[SystemDataField.DATA_LOADED] = String.valueOf(dataLoaded);
                        // The new year and month are saved with DATA_LOADED false before fetching,
                        // so a fetch that never finishes still leaves the flag false and the next
                        // start retries.
                        saveSysData(systemData);
            /*
            getting data about namaz or emergency information
            * */
                                try {
                    dataLoaded = true;
                    gettingDataFromServer(true);
                                } catch (Exception ex) {
                                    // Marks the load as not done in the current system strings and
                                    // stops. The stored year and month stay at the current ones.
                                    systemData = getSysData();
                                    systemData[SystemDataField.DATA_LOADED] = String.valueOf(false);
                                    saveSysData(systemData);
                                    return;
                                }
            //set that data loaded already
                        systemData = getSysData();
                        systemData[SystemDataField.DATA_LOADED] = String.valueOf(true);
                        saveSysData(systemData);
        }
        } catch (Exception ex) {
        }
    }

            /**
             * Writes the first seven hours, then the first seven minutes, as four-byte ints, 56
             * bytes in all, which is the layout convertByteToTime reads. Each of those entries is
             * unboxed for writeInt, so each must be non-null. A null dayInfo gives an empty array.
             */
            protected byte[] convertTimeToByte(DayInfo dayInfo){
        if (dayInfo == null) return new byte[0];
        ByteArrayOutputStream outB = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(outB);
        try {
                    Integer[] times = dayInfo.getHours();
                    for (int i = 0; i < 7; i++){
                out.writeInt(times[i]);
            }
                    times = dayInfo.getMinutes();
                    for (int i = 0; i < 7; i++){
                        out.writeInt(times[i]);
            }
            out.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return outB.toByteArray();
    }

            protected void convertByteToTime(byte[] s, DayInfo dayInfo){
        // Missing or empty data sets all seven hours and all seven minutes to -1.
        if (s == null || s.length == 0) {
                    Integer[] time = new Integer[7];
            for (int i = 0; i < 7; i++) {
                time[i] = new Integer(-1);
            }
            dayInfo.setHours(time);
                    time = new Integer[7];
            for (int i = 0; i < 7; i++) {
                time[i] = new Integer(-1);
            }
            dayInfo.setMinutes(time);
        } else {
                    ByteArrayInputStream inB = new ByteArrayInputStream(s);
                    DataInputStream in = new DataInputStream(inB);
                // Data shorter than 56 bytes ends in EOFException. The trace is printed and the
                // array still being filled is not set, so a 40-byte record sets the hours but
                // leaves the minutes as they were.
                try {
                                Integer[] time = new Integer[7];
                    for (int i = 0; i < 7; i++) {
                        time[i] = new Integer(in.readInt());
            }
                    dayInfo.setHours(time);
                                    time = new Integer[7];
                    for (int i = 0; i < 7; i++) {
                        time[i] = new Integer(in.readInt());
            }
                    dayInfo.setMinutes(time);
                } catch (IOException ex) {
                                        ex.printStackTrace();
                }
        }
    }

    public String[] getDaysNames() {

        // For an n-day month, returns n+1 labels: a header label at index 0, then each day number
        // padded with two spaces on each side, so a 30-day month ends with "  30  ".
        int n = KonUtils.getDaysInCurrentMonth();
                    String[] result = new String[n + 1];
        result[0] = "День  ";
        for (int i = 0; i < n; i++) {
            result[i + 1] = "  " + String.valueOf(i+1) + "  ";
        }
        return result;
    }

    public String[][] getFullTimeTable() {
        //  получаем dayInfos;
        DayInfo[] dayInfos = getDayInfos();
        int n = dayInfos.length;
        // Row j is time slot j and column 0 holds that row's label. Column i+1 is day i, so 30
        // days give a 7 by 31 table, and result[3][1] is slot 3 of the first day.
        String[][] result = new String[7][n + 1];
        result[0][0] = "Фаджр";
        result[1][0] = "Восход";
        result[2][0] = "Зенит";
        result[3][0] = "Зухр";
        result[4][0] = "Аср";
        result[5][0] = "Магриб";
        result[6][0] = "Иша";
        Integer[] hours;
        Integer[] minutes;
        for (int i = 0; i < n; i++) {
            hours = dayInfos[i].getHours();
            minutes = dayInfos[i].getMinutes();
            for (int j = 0; j < 7; j++) {
                // Each DayInfo from getDayInfos carries seven hours and seven minutes, since
                // convertByteToTime fills seven of each, using -1 when the record is empty.
                result[j][i + 1] = KonUtils.getTimeFormat(hours[j], minutes[j]);
            }
        }
        return result;
    }

    //получение списка городов из файла
    public City[] getCities() {
            RecordStore store = null;
        City[] result = null;
        try{
            store = RecordStore.openRecordStore(FILE_PREFIX + SYS_DATA_FILE_NAME, true);
        } catch (RecordStoreException ex) {

                    }
                    try {
                    //Cities is in the end
                                int length = store.getNumRecords() ;
                    // Cities are taken from the last record of the system store, the slot
                    // saveSysData writes after the strings and countries. It is decoded as a count
                    // followed by id and name pairs.
                    result = convertByteToCities(store.getRecord(length));
                    } catch (Exception ex) {
                            throw new RuntimeException("Exception");
                    } finally {
                    try {
                                    if (store != null) store.closeRecordStore();
                                } catch (RecordStoreNotOpenException e) {
                                     }catch (RecordStoreException ex) {
                    // A close failure returns from finally, replacing the list that was read with
                    // an empty one.
                    return new City[0];
                    }
                    }
                    return result;
    }

        public City[] getCountries() {
                RecordStore store = null;
        City[] result = null;
        try{
            store = RecordStore.openRecordStore(
                                FILE_PREFIX + SYS_DATA_FILE_NAME, true);
        } catch (RecordStoreException ex) {

                    }
                    try {
            //Countries are right before the cities
                                int length = store.getNumRecords() ;
                    // Countries are the second-to-last record, so this relies on the city record
                    // being stored after them.
                    result = convertByteToCities(store.getRecord(length - 1));
                    } catch (Exception ex) {
                            throw new RuntimeException("Exception");
                    } finally {
                    try {
                                    if (store != null) store.closeRecordStore();
                                } catch (RecordStoreNotOpenException e) {

                                    }catch (RecordStoreException ex) {
                    return new City[0];
                    }
                    }
                    return result;
    }


            /**
             * Reads a four-byte id and then a writeUTF name, the format convertCityToByte writes.
             * Empty input gives null; truncated input prints a trace and returns a City holding
             * only what was read.
             */
            protected City convertByteToCity(byte[] s){
        City result = null;
        if (Util.isEmpty(s)) return null;
        ByteArrayInputStream inB = new ByteArrayInputStream(s);
        DataInputStream in = new DataInputStream(inB);
        try {
                    result = new City();
                    result.setId(in.readInt());
                    result.setName(in.readUTF());
        } catch (IOException ex) {
                    ex.printStackTrace();
        }
        return result;
    }

            /**
             * Unlike the other encoders, this lets IOException reach the caller. A null city gives
             * an empty array, which convertByteToCity reads back as null.
             */
            public static byte[] convertCityToByte(City city) throws IOException {
        if (city == null) return new byte[0];
        ByteArrayOutputStream outB = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(outB);
        out.writeInt(city.getId());
            out.writeUTF(city.getName());
            out.flush();

        return outB.toByteArray();
    }

            public void updateCities() {
                    // Fetches both lists using the cached sysData and stores them after the system
                    // strings, countries first, then cities.
                    saveSysData(sysData, konHttpFacade.getCitiesAndSave(sysData), konHttpFacade.getCountriesAndSave(sysData));
    }


            public void updateOnlyCities() {
                    // No country data is passed, so the country record is left as it is and only
                    // the city record after it is written.
                    saveSysData(sysData, konHttpFacade.getCitiesAndSave(sysData));
    }

    //преобразует список городов из байтов
            protected City[] convertByteToCities(byte[] s){
        City[] result = null;
        if (Util.isEmpty(s)) return null;
        ByteArrayInputStream inB = new ByteArrayInputStream(s);
                    DataInputStream in = new DataInputStream(inB);
                        try {
                    // Expects a four-byte count, then that many pairs of int id and writeUTF name.
                    // If the data ends early, the trace is printed and the array comes back with
                    // its remaining entries null.
                    int n = in.readInt();
                    result = new City[n];
                    for (int i = 0; i < n; i++ ) {
                                    result[i] = new City(in.readInt(), in.readUTF());
                    }
        } catch (IOException ex) {
                    ex.printStackTrace();
        }
        return result;
    }

            /**
             * Cache of the system strings shared by getSysData, saveSysData, saveData and the
             * update methods; while it is null, the next getSysData reads the store.
             */
            String[] sysData = null;

}
