package ru.xe.kon.core;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BaseFacade {
    public BaseFacade() {

    }

    /**
     * Overwrites record curPos + 1 while records exist and appends past the end; curPos advances
     * on every call, so successive calls lay records out in order from 1.
     */
    protected void addRec(RecordStore store, int numRecords, byte[] writeData) throws RecordStoreException {
               // check if there is not such record
        if (curPos >= numRecords) {
            store.addRecord(writeData, 0, writeData.length);
        } else {
                    // set number of record
                    // = curPos + 1
             store.setRecord(curPos + 1, writeData, 0, writeData.length);
         }
         //increase current position
          curPos++;
    }

    /**
     * Zero-based position of the next write; record IDs in RecordStore start at 1.
     */
    protected int curPos = 0;

}
