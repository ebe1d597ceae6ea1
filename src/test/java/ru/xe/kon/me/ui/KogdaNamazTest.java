/*
 * End-to-end tests that run the MIDlet in the headless phone against the local server. Each test
 * starts from empty record stores, so startApp registers and loads the month as on a first launch.
 * The tests call commandAction directly and check what is shown through Phone's helpers and what
 * is stored through the facade's sysData. started() builds a fresh MIDlet on the same stores to
 * act as a restart.
 */
package ru.xe.kon.me.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import ru.xe.kon.Phone;
import ru.xe.kon.core.KonUtils;
import ru.xe.kon.core.model.DayInfo;
import ru.xe.kon.core.model.SystemDataField;

public class KogdaNamazTest {
    KogdaNamaz midlet;

    @Before
    public void start() throws Exception {
        Phone.reset();
        midlet = started();
    }

    static KogdaNamaz started() {
        // A new instance reads the record stores left by earlier ones, as after restarting the
        // phone.
        KogdaNamaz midlet = new KogdaNamaz();
        midlet.startApp();
        return midlet;
    }

    String[] sys() {
        return midlet.facade.getSysData();
    }

    static int today() {
        return Calendar.getInstance().get(Calendar.DATE);
    }

    DayInfo day(int day) {
        return midlet.facade.getDayInfo(new Integer(day));
    }

    static String times(DayInfo day) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < 7; i++) result.append(KonUtils.getTimeFormat(day.getHours()[i], day.getMinutes()[i])).append(' ');
        return result.toString();
    }

    @Test
    public void firstStartRegistersLoadsTheMonthAndShowsToday() throws Exception {
        assertTrue(Integer.parseInt(sys()[SystemDataField.APPLICATION_ID]) > 0);
        assertEquals("Казахстан", midlet.facade.getCountries()[1].getName());
        assertEquals("Казань", midlet.facade.getCities()[0].getName());
        assertEquals(KonUtils.getDaysInCurrentMonth(), midlet.facade.getDayInfos().length);
        assertEquals(2, midlet.facade.getAdvertisings().length);
        assertTrue(midlet.facade.getEmagencyInfo().startsWith("Казань"));
        DayInfo today = day(today());
        // The day text is the Russian weekday name; it is lowercased because the server
        // capitalises the first letter.
        assertEquals(new SimpleDateFormat("EEEE", new Locale("ru")).format(new java.util.Date()), today.getInfo().toLowerCase());
        String shown = Phone.text((Form) Phone.screen(midlet, "Когда намаз"));
        String[] labels = {"Фаджр", "Восход", "Зенит", "Зухр", "Аср", "Магриб", "Иша"};
        for (int i = 0; i < 7; i++) {
            // showMain joins each label and its time with two spaces.
            assertTrue(shown, shown.contains(labels[i] + "  " + times(today).split(" ")[i]));
        }
        // A missing time prints as "--", so no "-" means every one of today's 7 times was filled.
        assertFalse(times(today).contains("-"));
        assertTrue(shown.contains(today.getInfo()) && shown.contains(midlet.facade.getAdvertisings()[0]));
    }

    @Test
    public void monthScreenHasALineForEachDay() throws Exception {
        midlet.commandAction(midlet.monthCommand, midlet.mainForm);
        Form month = (Form) Phone.screen(midlet, "Месяц");
        int n = KonUtils.getDaysInCurrentMonth();
        assertEquals(n + 1, month.size());
        // Item 0 is the label row, so item n is day n, and the expected text spells out the
        // padding given to the day number.
        assertEquals("  " + n + "   " + times(day(n)).trim() + "\n", ((StringItem) month.get(n)).getText());
    }

    @Test
    public void monthScreenOpensWhenTheDaysHaveNoTexts() throws Exception {
        // Removes the stored data so the month screen has to open without day texts and still show
        // one line per day plus the label row.
        RecordStore.deleteRecordStore("ru.xe.kon.ay2.data");
        midlet.commandAction(midlet.monthCommand, midlet.mainForm);
        assertEquals(KonUtils.getDaysInCurrentMonth() + 1, ((Form) Phone.screen(midlet, "Месяц")).size());
    }

    @Test
    public void choosingACountryAndACityLoadsThatCity() throws Exception {
        String kazan = times(day(today()));
        midlet.commandAction(midlet.cityCommand, midlet.mainForm);
        // Index 1 is Казахстан (id 2), whose cities are Алматы (id 4) and Астана; selecting with
        // index 0 picks Алматы, hence CITY "4".
        midlet.countryList.setSelectedIndex(1, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.countryList);
        assertEquals("Алматы", midlet.cityList.getString(0));
        assertEquals(2, midlet.cityList.size());
        midlet.commandAction(List.SELECT_COMMAND, midlet.cityList);
        assertEquals("4", sys()[SystemDataField.CITY]);
        assertNotEquals(kazan, times(day(today())));
        assertTrue(Phone.text(midlet.mainForm).contains("Алматы"));
        // the chosen country is read back after a restart
        assertEquals("2", started().facade.getSysData()[SystemDataField.COUNTRY]);
    }

    /**
     * Stores a marker in EMANGENCY_INFO and a month, so the test can tell whether a restart
     * reloaded the data from the server.
     */
    void markOld(KogdaNamaz app, int month) {
        String[] sys = app.facade.getSysData();
        sys[SystemDataField.EMANGENCY_INFO] = "old";
        sys[SystemDataField.CURRENT_MONTH] = String.valueOf(month);
        app.facade.saveSysData(sys);
    }

    @Test
    public void dataIsLoadedAgainOnRefreshAndInANewMonthOnly() throws Exception {
        String server = midlet.facade.getEmagencyInfo();
        int month = Calendar.getInstance().get(Calendar.MONTH);
        markOld(midlet, month);
        KogdaNamaz again = started();
        assertEquals("old", again.facade.getEmagencyInfo());
        again.commandAction(again.reloadCommand, again.mainForm);
        assertEquals(server, again.facade.getEmagencyInfo());
        // (month + 1) % 12 wraps December to January; a stored month that differs from the current
        // one makes the next start reload the data.
        markOld(again, (month + 1) % 12);
        assertEquals(server, started().facade.getEmagencyInfo());
    }

    @Test
    public void manualCoordinatesAreStoredAndShownAgain() throws Exception {
        midlet.commandAction(midlet.gpsCommand, midlet.mainForm);
        // Minutes of 75 and a latitude of 120 are out of range; the test expects them back as 45
        // and 90, an empty field as 0, and CITY set to -1.
        String[] typed = {"49", "75", "120", ""};
        for (int i = 0; i < 4; i++) ((TextField) midlet.gpsForm.get(i)).setString(typed[i]);
        midlet.commandAction(midlet.saveCommand, midlet.gpsForm);
        assertEquals("-1", sys()[SystemDataField.CITY]);
        assertEquals("19", sys()[SystemDataField.TIME_ZONE]);
        midlet.commandAction(midlet.gpsCommand, midlet.mainForm);
        String[] shown = {"49", "45", "90", "0"};
        for (int i = 0; i < 4; i++) assertEquals(shown[i], ((TextField) midlet.gpsForm.get(i)).getString());
    }

    void remind(int index) {
        midlet.commandAction(midlet.remindCommand, midlet.mainForm);
        ((ChoiceGroup) midlet.remindForm.get(0)).setSelectedIndex(index, true);
        midlet.commandAction(midlet.saveCommand, midlet.remindForm);
    }

    /**
     * Millisecond time of prayer i on the day dayOffset days from now, with seconds cleared so the
     * comparison works in whole minutes.
     */
    long at(int dayOffset, DayInfo day, int i) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, day.getHours()[i].intValue());
        c.set(Calendar.MINUTE, day.getMinutes()[i].intValue());
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void reminderRegistersAnAlarmBeforeTheNextPrayer() throws Exception {
        long now = System.currentTimeMillis();
        long before = 15 * 60000L;
        remind(4);
        assertEquals("15", sys()[SystemDataField.REMIND_D]);
        DayInfo today = day(today());
        // If tomorrow lies outside the stored month, its hours are null and today's times are used
        // instead.
        DayInfo next = day(today() + 1).getHours() == null ? today : day(today() + 1);
        long expected = at(1, next, 0);
        // Only Fajr, Zuhr, Asr, Maghrib and Isha get reminders. The expected alarm is the earliest
        // of today's prayers whose time minus 15 minutes is still ahead, otherwise tomorrow's
        // Fajr.
        int[] prayers = {0, 3, 4, 5, 6};
        for (int i = 0; i < prayers.length; i++) {
            long prayer = at(0, today, prayers[i]);
            if (prayer - before > now && prayer < expected) expected = prayer;
        }
        // The alarm is set 15 minutes before the prayer, so adding them back must give the
        // prayer's minute.
        assertEquals(expected / 60000, (Phone.alarm() + before) / 60000);
        String time = sys()[SystemDataField.REMIND_NAMAZ_TIME];
        assertEquals(new SimpleDateFormat("HH:mm").format(new java.util.Date(expected)), time);
        assertTrue(Phone.text(midlet.mainForm).contains(time));
        remind(0);
        assertEquals(0, Phone.alarm());
    }

    @Test
    public void afterTheDaysLastPrayerTheReminderGoesToTheNextDay() throws Exception {
        String[] sys = sys();
        sys[SystemDataField.REMIND_D] = "0";
        midlet.facade.saveSysData(sys);
        DayInfo passed = new DayInfo();
        // Every time of this day is at 00:00 or 00:01, so none is ahead; day 40 has no following
        // day, and with a 0-minute lead the alarm is expected at the coming midnight.
        passed.setHours(new Integer[]{0, 0, 0, 0, 0, 0, 0});
        passed.setMinutes(new Integer[]{0, 1, 1, 1, 1, 1, 1});
        midlet.alarmRunner.showAndInitAlarm(passed, 40);
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        assertEquals(midnight.getTimeInMillis() / 60000, Phone.alarm() / 60000);
    }

    @Test
    public void storedMinutesNotInTheListSelectOff() throws Exception {
        String[] sys = sys();
        // 7 minutes is not among the choices, so the form has to fall back to index 0, "Выкл".
        sys[SystemDataField.REMIND_D] = "7";
        midlet.facade.saveSysData(sys);
        midlet.commandAction(midlet.remindCommand, midlet.mainForm);
        assertEquals(0, ((ChoiceGroup) midlet.remindForm.get(0)).getSelectedIndex());
    }
}
