/*
 * KogdaNamaz runs the prayer-times app as a MIDlet. On first start it builds the facade, moves the
 * stored advertising counter forward, arms the next alarm and shows today's times. After that,
 * every user action comes through commandAction, which opens the month, country/city, coordinates
 * or reminder screens, or reloads the data. Settings live in the sysData string array, which is
 * read with getSysData, changed by field index and written back with saveSysData. The country and
 * city arrays are kept alongside their lists, so showCountries must run before selectCountry, and
 * selectCountry before selectCity. A RuntimeException from any handler is shown in an Alert that
 * then returns to mainForm.
 */
package ru.xe.kon.me.ui;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.FileFactory;
import ru.xe.kon.core.KonFacade;
import ru.xe.kon.core.KonFacadeImplFile;
import ru.xe.kon.core.KonFacadeImplFileMono;
import ru.xe.kon.core.KonUtils;
import ru.xe.kon.core.model.City;
import ru.xe.kon.core.model.DayInfo;
import ru.xe.kon.core.model.SystemDataField;

public class KogdaNamaz extends MIDlet implements CommandListener, FileFactory {

	/**
	 * Fully qualified name that Phone.reset passes to the emulator to launch this MIDlet, so it
	 * has to be changed together with the class name or package.
	 */
	public static final String CLASS_NAME = "ru.xe.kon.me.ui.KogdaNamaz";

	private static final String[] METHODS = new String[]{"Карачи", "ISNA", "Всемирная исламская лига", "Умм аль-Кура", "Египет"};
	private static final String[] ASR_METHODS = new String[]{"Шафии", "Ханафи"};
	/**
	 * The reminder group reports the position of a label: KogdaNamazTest expects index 4 ("15
	 * мин") to store 15 in REMIND_D and index 0 to clear the alarm.
	 */
	private static final String[] REMINDS = new String[]{"Выкл", "0 мин", "5 мин", "10 мин", "15 мин", "20 мин", "30 мин", "40 мин", "50 мин"};

	Display display;
	KonFacade facade;
	AlarmRunner alarmRunner;
	/**
	 * Launch counter read from sysData; showMain picks the ad at adsIndex % ads.length, so with 2
	 * ads a counter of 5 shows ad 1.
	 */
	int adsIndex;

	Form mainForm;
	List countryList;
	List cityList;
	/**
	 * Kept parallel to countryList and cityList, so a selected list index maps straight to the
	 * City whose id is saved.
	 */
	City[] countries;
	City[] cities;
	Form gpsForm;
	CityGPSSettings gpsSettings;
	Form remindForm;
	RemindSettings remindSettings;

	Command monthCommand = new Command("Месяц", Command.SCREEN, 1);
	Command cityCommand = new Command("Город", Command.SCREEN, 2);
	Command gpsCommand = new Command("Координаты", Command.SCREEN, 3);
	Command remindCommand = new Command("Напоминание", Command.SCREEN, 4);
	Command reloadCommand = new Command("Обновить", Command.SCREEN, 5);
	Command exitCommand = new Command("Выход", Command.EXIT, 6);
	Command backCommand = new Command("Назад", Command.BACK, 1);
	Command saveCommand = new Command("Сохранить", Command.OK, 1);

	protected void startApp() {
		// A non-null display means startApp has already run, for example on resume after pauseApp,
		// so only the current screen is shown again and nothing is loaded twice.
		if (display != null) {
			display.setCurrent(display.getCurrent());
			return;
		}
		display = Display.getDisplay(this);
		facade = KonFacadeImplFile.MONO ? new KonFacadeImplFileMono(this) : new KonFacadeImplFile(this);
		// KonFacadeTest shows that true loads the month from the server and false keeps the
		// built-in data.
		facade.initData(!KonFacadeImplFile.LIGHT);

		String[] sysData = facade.getSysData();
		adsIndex = Util.getInt(sysData, SystemDataField.CURRENT_ADS_INDEX);
		// The incremented counter is saved at once, so the next launch shows the next
		// advertisement.
		sysData[SystemDataField.CURRENT_ADS_INDEX] = String.valueOf(adsIndex + 1);
		facade.saveSysData(sysData);

		alarmRunner = new AlarmRunner(display);
		alarmRunner.setFacade(facade);
		// будильник срабатывает один раз - ставим следующий заново
		alarmRunner.showAndInitAlarm(getToday(), getDay());
		showMain();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	private int getDay() {
		return Calendar.getInstance().get(Calendar.DATE);
	}

	/**
	 * Looks up today's DayInfo by the day of the month on the device calendar.
	 */
	private DayInfo getToday() {
		return facade.getDayInfo(new Integer(getDay()));
	}

	void showMain() {
		String[] sysData = facade.getSysData();
		DayInfo dayInfo = getToday();
		String[][] table = facade.getFullTimeTable();

		mainForm = new Form("Когда намаз");
		mainForm.append(KonUtils.getCurrentDate() + "\n");
		// column 0 holds the labels, column d the times of day d
		int day = getDay();
		for (int i = 0; i < 7; i++) {
			// Guards a table shorter than today's date: with 30 columns of days, the 31st prints
			// "--:--" instead of throwing.
			mainForm.append(table[i][0] + "  " + (day < table[i].length ? table[i][day] : "--:--") + "\n");
		}
		if (!Util.isEmpty(dayInfo.getInfo())) {
			mainForm.append(dayInfo.getInfo() + "\n");
		}
		String emergency = facade.getEmagencyInfo();
		if (!Util.isEmpty(emergency)) {
			mainForm.append(emergency + "\n");
		}
		String[] ads = facade.getAdvertisings();
		if (ads.length > 0) {
			mainForm.append(ads[adsIndex % ads.length] + "\n");
		}
		// A default of -1 for a missing or unreadable REMIND_D means no reminder is set, so the
		// reminder line is left out.
		if (Util.getInt(sysData, SystemDataField.REMIND_D, -1) != -1) {
			mainForm.append("Напоминание к " + sysData[SystemDataField.REMIND_NAMAZ_TIME] + "\n");
		}
		mainForm.addCommand(monthCommand);
		mainForm.addCommand(cityCommand);
		mainForm.addCommand(gpsCommand);
		mainForm.addCommand(remindCommand);
		mainForm.addCommand(reloadCommand);
		mainForm.addCommand(exitCommand);
		show(mainForm);
	}

	void showMonth() {
		String[] names = facade.getDaysNames();
		String[][] table = facade.getFullTimeTable();
		Form form = new Form("Месяц");
		// строка 0 - заголовок: "День" и названия времён
		for (int d = 0; d < table[0].length && d < names.length; d++) {
			StringBuffer line = new StringBuffer(names[d]);
			for (int j = 0; j < 7; j++) {
				line.append(" ").append(table[j][d]);
			}
			form.append(line.append("\n").toString());
		}
		form.addCommand(backCommand);
		show(form);
	}

	private List getList(String title, City[] items) {
		List list = new List(title, List.IMPLICIT);
		// A null array gives an empty list instead of failing.
		for (int i = 0; items != null && i < items.length; i++) {
			list.append(items[i].getName(), null);
		}
		list.addCommand(backCommand);
		return list;
	}

	void showCountries() {
		// Called before getCountries so that getCountries reads what the update stored.
		facade.updateCities();
		countries = facade.getCountries();
		countryList = getList("Страна", countries);
		show(countryList);
	}

	void selectCountry(int index) {
		String[] sysData = facade.getSysData();
		// The country id is saved before updateOnlyCities, so the city list is fetched for the
		// newly chosen country.
		sysData[SystemDataField.COUNTRY] = String.valueOf(countries[index].getId());
		facade.saveSysData(sysData);
		facade.updateOnlyCities();
		cities = facade.getCities();
		cityList = getList("Город", cities);
		show(cityList);
	}

	void selectCity(int index) {
		String[] sysData = facade.getSysData();
		sysData[SystemDataField.CITY] = String.valueOf(cities[index].getId());
		// CITY is saved before reloadData, so the month is loaded for the new city and showMain
		// shows it.
		facade.saveSysData(sysData);
		facade.reloadData();
		showMain();
	}

	void showGPS() {
		TextField longitude = new TextField("Долгота, градусы", null, 4, TextField.NUMERIC);
		TextField longitudeMins = new TextField("Долгота, минуты", null, 4, TextField.NUMERIC);
		TextField latitude = new TextField("Широта, градусы", null, 4, TextField.NUMERIC);
		TextField latitudeMins = new TextField("Широта, минуты", null, 4, TextField.NUMERIC);
		ChoiceGroup method = new ChoiceGroup("Метод расчёта", ChoiceGroup.POPUP, METHODS, null);
		ChoiceGroup asrMethod = new ChoiceGroup("Аср", ChoiceGroup.POPUP, ASR_METHODS, null);
		ChoiceGroup timeZone = new ChoiceGroup("Часовой пояс", ChoiceGroup.POPUP);
		// Builds 27 entries from UTC-12 to UTC+14; entry k stands for offset k-12, so entry 15 is
		// UTC+3.
		for (int i = -12; i <= 14; i++) {
			timeZone.append("UTC" + (i < 0 ? "" : "+") + i, null);
		}
		gpsForm = new Form("Координаты");
		gpsForm.append(longitude);
		gpsForm.append(longitudeMins);
		gpsForm.append(latitude);
		gpsForm.append(latitudeMins);
		gpsForm.append(method);
		gpsForm.append(asrMethod);
		gpsForm.append(timeZone);
		// The settings object keeps the fields: initCityGPSSettings fills them from stored data,
		// and saveCityGPSSettings reads them back when Сохранить is pressed on gpsForm.
		gpsSettings = CityGPSSettings.getInstance(longitude, longitudeMins, latitude, latitudeMins, method, asrMethod, timeZone, facade);
		gpsSettings.initCityGPSSettings();
		gpsForm.addCommand(saveCommand);
		gpsForm.addCommand(backCommand);
		show(gpsForm);
	}

	void showRemind() {
		ChoiceGroup group = new ChoiceGroup("Напомнить за", ChoiceGroup.EXCLUSIVE, REMINDS, null);
		remindForm = new Form("Напоминание");
		remindForm.append(group);
		remindSettings = RemindSettings.getInstanse(group, facade, alarmRunner);
		remindSettings.initRemindSettings();
		remindForm.addCommand(saveCommand);
		remindForm.addCommand(backCommand);
		show(remindForm);
	}

	/**
	 * Every screen goes through here, so commandAction receives its commands; a screen shown any
	 * other way would ignore them.
	 */
	private void show(Displayable displayable) {
		displayable.setCommandListener(this);
		display.setCurrent(displayable);
	}

	public void commandAction(Command c, Displayable d) {
		try {
			// Save and back are shared by several screens, so the displayable decides the action.
			// Back on cityList is tested before the general back, so it returns to the country
			// list and not to mainForm.
			if (c == exitCommand) {
				notifyDestroyed();
			} else if (c == monthCommand) {
				showMonth();
			} else if (c == cityCommand) {
				showCountries();
			} else if (c == gpsCommand) {
				showGPS();
			} else if (c == remindCommand) {
				showRemind();
			} else if (c == reloadCommand) {
				facade.reloadData();
				showMain();
			} else if (c == List.SELECT_COMMAND && d == countryList) {
				selectCountry(countryList.getSelectedIndex());
			} else if (c == List.SELECT_COMMAND && d == cityList) {
				selectCity(cityList.getSelectedIndex());
			} else if (c == saveCommand && d == gpsForm) {
				gpsSettings.saveCityGPSSettings();
				showMain();
			} else if (c == saveCommand && d == remindForm) {
				// Today's DayInfo and date are passed so the new reminder is counted from the
				// current day.
				remindSettings.saveRemindSettings(getToday(), getDay());
				showMain();
			} else if (c == backCommand && d == cityList) {
				show(countryList);
			} else if (c == backCommand) {
				show(mainForm);
			}
		} catch (RuntimeException ex) {
			// Failures such as a failed reloadData become an error Alert, after which the display
			// returns to mainForm.
			display.setCurrent(new Alert("Ошибка", ex.getMessage(), null, AlertType.ERROR), mainForm);
		}
	}
}
