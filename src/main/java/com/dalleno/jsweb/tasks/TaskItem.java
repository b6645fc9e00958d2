package com.dalleno.jsweb.tasks;

/**
 * Holds one schedule entry as strings: a script name, calendar fields where an empty string means
 * "use the current value", a loop interval, and a work mode. In mode "1" JsWebTaskManager reads
 * the calendar fields; in any other mode it reads the loop interval.
 */
public class TaskItem {

	String scriptName;
	/**
	 * The calendar fields are parsed with Integer.parseInt when not empty, so any other value must
	 * be a plain integer.
	 */
	String year = "";
	String month = "";
	String day = "";
	String hour = "";
	String minute = "";
	String second = "";
	String loopMilliseconds = "";
	/**
	 * The default "1" selects calendar scheduling, so an entry with no work mode set uses the date
	 * fields.
	 */
	String workMode = "1";

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getMinite() {
		return minute;
	}

	public void setMinite(String minite) {
		this.minute = minite;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public String getLoopmiliseconds() {
		return loopMilliseconds;
	}

	public void setLoopmiliseconds(String loopmiliseconds) {
		this.loopMilliseconds = loopmiliseconds;
	}

	public String getWorkmode() {
		return workMode;
	}

	public void setWorkmode(String workMode) {
		this.workMode = workMode;
	}

}
