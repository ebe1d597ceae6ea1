/*
 * Contract for the data layer: saving and reading advertisement strings, per-day info, system
 * strings, emergency text and city and country lists, plus the calls that start a load or a reload
 * through a server.
 */
package ru.xe.kon.core;

import ru.xe.kon.core.model.City;
import ru.xe.kon.core.model.DayInfo;

public interface KonFacade {

        void saveSysData(String[] data);

        void saveData(String[] advertisings, DayInfo dayInfos[], String emergencyInfo);

        String[] getAdvertisings();

        DayInfo[] getDayInfos();

        DayInfo getDayInfo(Integer day);

        String getEmagencyInfo();

        void initData();

        void reloadData();

        void initData(boolean gettingDataFromServer);

        void gettingDataFromServer(boolean monthBegin);

        String[] getSysData();

        String[] getDaysNames();

        String[][] getFullTimeTable();

        City[] getCities();

        void updateCities();

        void updateOnlyCities();

        City[] getCountries();

}
