package ru.xe.kon.core.model;

/**
 * Один день: 7 времён (часы и минуты, в порядке строк getFullTimeTable) и текст дня.
 */
public class DayInfo {
	/**
	 * Index i of hours and minutes together gives one time. hours is null for a day outside the
	 * stored month.
	 */
	private Integer[] hours;
	private Integer[] minutes;
	private String info;

	public Integer[] getHours() {
		return hours;
	}

	public void setHours(Integer[] hours) {
		this.hours = hours;
	}

	public Integer[] getMinutes() {
		return minutes;
	}

	public void setMinutes(Integer[] minutes) {
		this.minutes = minutes;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}
}
