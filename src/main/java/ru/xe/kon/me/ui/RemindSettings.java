/*
 * Links the reminder choice group to the stored reminder offset and reschedules the alarm on save.
 * The ds table maps each item index of the group to an offset in minutes. Index 0 gives -1, which
 * AlarmRunner treats as reminders off. initRemindSettings selects the item that matches the stored
 * offset. saveRemindSettings stores the selected item's offset and then has AlarmRunner schedule
 * or cancel the alarm.
 */
package ru.xe.kon.me.ui;

import javax.microedition.lcdui.ChoiceGroup;

import ru.xe.common.lang.Util;
import ru.xe.kon.core.KonFacade;
import ru.xe.kon.core.model.DayInfo;
import ru.xe.kon.core.model.SystemDataField;

public class RemindSettings {
	
	private ChoiceGroup remindGroup;
	private KonFacade facade;
	private AlarmRunner alarmRunner;
	/**
	 * Offsets in minutes; each position equals the choice group's item index.
	 */
	private static final int[] ds = new int[]{-1, 0,  5, 10, 15, 20, 30, 40, 50};

	public static RemindSettings getInstanse(ChoiceGroup remindGroup, KonFacade facade, AlarmRunner alarmRunner) {
		return new RemindSettings(remindGroup, facade, alarmRunner);
	}

	public static RemindSettings getInstanse(ChoiceGroup remindGroup, KonFacade facade) {
		// Builds an instance without an AlarmRunner, which saveRemindSettings needs.
		return new RemindSettings(remindGroup, facade, null);
	}

	public RemindSettings(ChoiceGroup remindGroup, KonFacade facade, AlarmRunner alarmRunner) {
		super();
		this.remindGroup = remindGroup;
		this.facade = facade;
		this.alarmRunner = alarmRunner;
	}

	/**
	 * находит индекс элемент лист ds, уст, как выбранный - если 
	 * не найден - по умолч 0
	 */
	public void initRemindSettings() {
		String[] sysData = facade.getSysData();
    	
		String reminD = sysData[SystemDataField.REMIND_D];
		int d = -1;
		try{
			if(!Util.isEmpty(reminD)){
				d = Integer.parseInt(reminD);
			}
			
		}catch(Exception ex){
			//ignore
		}
		// A stored value that can't be parsed or isn't in the list leaves index 0, the -1 entry,
		// selected.
		int dIndex = 0;
		for(int i = 0; i<ds.length;i++){
			if(ds[i] == d){
				dIndex = i;
				break;
			}
		}
		
		remindGroup.setSelectedIndex(dIndex, true);
	}
	
	public void saveRemindSettings(DayInfo dayInfo, int day) {
		String[] sysData = facade.getSysData();
    	
		
		int dIndex = remindGroup.getSelectedIndex();
		// Maps the selected item back to its minute value through ds.
		sysData[SystemDataField.REMIND_D] = String.valueOf(ds[dIndex]);
		
    	// This save must come first because showAndInitAlarm reloads sysData from the facade and
    	// reads the new offset. Passing true there cancels a pending alarm when the off entry is
    	// chosen. That call needs the AlarmRunner given at construction, which the two-argument
    	// factory leaves null.
    	facade.saveSysData(sysData);
    	
    	// run init namaz alarm
    	alarmRunner.showAndInitAlarm(dayInfo, day, true);
	}

}
