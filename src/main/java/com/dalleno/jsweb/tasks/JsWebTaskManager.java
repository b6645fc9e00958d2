/*
 * Runs scripts on a schedule using the injected ScheduledExecutorService. inittasks schedules each
 * TaskItem once, and every run calls scheduleTask again from inside its own runnable, so a task
 * has at most one pending run at a time. In workmode "1" the delay is taken from the calendar
 * fields of the task; in any other mode it is the fixed loop interval. Each run looks up its
 * engine in the scanner by script name and passes it a per-script map from scriptParams, so values
 * a script puts there are still present on its next run. setScanner and setExecutorService must be
 * called before inittasks, because scheduling and every run use both.
 */
package com.dalleno.jsweb.tasks;

import com.dalleno.jsweb.engine.JsEngine;
import com.dalleno.jsweb.spring.NashornJsApiScanner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JsWebTaskManager {

	List<TaskItem> taskItems = new ArrayList<TaskItem>();
	ScheduledExecutorService executorService;
	NashornJsApiScanner scanner;

	public void setTaskItems(List<TaskItem> taskItems) {
		this.taskItems = taskItems;
	}

	/**
	 * Keyed by script name and created on a script's first run, then reused, so task items that
	 * share a script name also share one map.
	 */
	Map<String, Map<String, Object>> scriptParams = new HashMap<>();

	public void inittasks() {

		for (TaskItem task : taskItems) {

			scheduleTask(task);
		}
	}

	public void shutdown() {
		if (executorService != null)
			executorService.shutdown();
	}

	private void scheduleTask(TaskItem task) {
		String scriptName = task.getScriptName();
		// Any other workmode, including null, takes the fixed-interval branch.
		if (Objects.equals(task.getWorkmode(), "1")) {
			Date now = new Date();
			Date next = computeNextRunDate(task, now);
			// No future moment matches the fields, so the task is not scheduled again and its
			// chain of runs ends here.
			if (next == null)
				return;
			executorService.schedule(new Runnable() {

				@Override
				public void run() {
					// The engine is looked up when the task fires, not when it is scheduled, so a
					// replacement engine in the scanner map is used from the next run on.
					JsEngine engine = scanner.getJsonEngineMap().get(scriptName);

					try {
						if (!scriptParams.containsKey(scriptName)) {
							scriptParams.put(scriptName, new HashMap<>());
						}
						// A script name with no engine makes engine null; the NullPointerException
						// is caught below and the task is still rescheduled.
						engine.run(scriptParams.get(scriptName));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// pause one second before computing the next run
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					// The next run is scheduled only after this one finishes, so runs of the same
					// task never overlap.
					scheduleTask(task);
				}
			}, next.getTime() - now.getTime(), TimeUnit.MILLISECONDS);
		} else {
			// This value is parsed with Long.parseLong when scheduling, so a non-numeric value,
			// including the default empty string, throws NumberFormatException out of
			// scheduleTask.
			String miliseconds = task.getLoopmiliseconds();
			executorService.schedule(new Runnable() {

				@Override
				public void run() {
					JsEngine engine = scanner.getJsonEngineMap().get(scriptName);

					try {
						if (!scriptParams.containsKey(scriptName)) {
							scriptParams.put(scriptName, new HashMap<>());
						}
						engine.run(scriptParams.get(scriptName));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The interval is counted from the end of the previous run, so a slow script
					// pushes back every later run.
					scheduleTask(task);
				}
			}, Long.parseLong(miliseconds), TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * 计算下次运行的时间
	 * 
	 * @param task
	 * @param now
	 * @return
	 */
	private Date computeNextRunDate(TaskItem task, Date now) {
		String sYear = task.getYear();
		String sMonth = task.getMonth();
		String sDay = task.getDay();
		String sHour = task.getHour();
		String sMinite = task.getMinite();
		String sSecond = task.getSecond();
		Calendar nowc = Calendar.getInstance();

		nowc.setTime(now);
		// An empty field takes the current value. MONTH is zero-based in Calendar, so a set month
		// string is used as is: "0" means January.
		int year = 0, month = 0, day = 0, hour = 0, minite = 0, second = 0;
		year = (Objects.equals(sYear, "")) ? (nowc.get(Calendar.YEAR)) : (Integer.parseInt(sYear));
		month = (Objects.equals(sMonth, "")) ? (nowc.get(Calendar.MONTH)) : (Integer.parseInt(sMonth));
		day = (Objects.equals(sDay, "")) ? (nowc.get(Calendar.DAY_OF_MONTH)) : (Integer.parseInt(sDay));
		hour = (Objects.equals(sHour, "")) ? (nowc.get(Calendar.HOUR_OF_DAY)) : (Integer.parseInt(sHour));
		minite = (Objects.equals(sMinite, "")) ? (nowc.get(Calendar.MINUTE)) : (Integer.parseInt(sMinite));
		second = (Objects.equals(sSecond, "")) ? (nowc.get(Calendar.SECOND)) : (Integer.parseInt(sSecond));

		// unset fields, smallest first, that may be rolled forward
		List<Integer> unsetFields = new ArrayList<>();
		if (Objects.equals(sSecond, "")) {
			unsetFields.add(Calendar.SECOND);
		}
		if (Objects.equals(sMinite, "")) {
			unsetFields.add(Calendar.MINUTE);
		}
		if (Objects.equals(sHour, "")) {
			unsetFields.add(Calendar.HOUR_OF_DAY);
		}
		if (Objects.equals(sDay, "")) {
			unsetFields.add(Calendar.DATE);
		}
		if (Objects.equals(sMonth, "")) {
			unsetFields.add(Calendar.MONTH);
		}
		if (Objects.equals(sYear, "")) {
			unsetFields.add(Calendar.YEAR);
		}
		Calendar next = Calendar.getInstance();
		next.set(year, month, day, hour, minite, second);
		// Each pass rebuilds the candidate from the same values and bumps only the current field.
		// Example: hour "3", the rest empty, now 10:20:30. The second, minute and date passes all
		// start from today 03:20:30. Adding a second gives 03:20:31 and adding a minute gives
		// 03:21:30, and both are still past. Adding a day gives tomorrow 03:20:30, so the loop
		// breaks. With no empty fields the loop is skipped and the fixed moment is judged below.
		for (int field : unsetFields) {
			next = Calendar.getInstance();
			next.set(year, month, day, hour, minite, second);

			if (next.compareTo(nowc) > 0) {
				continue; // next c > now
			}
			next.add(field, 1);
			if (next.compareTo(nowc) > 0) {
				break;
			}

		}
		// When no candidate lies after now, as with every field set to a moment that has passed,
		// there is no next run and null is returned.
		return next.compareTo(nowc) > 0 ? next.getTime() : null;
	}

	public void setScanner(NashornJsApiScanner scanner) {
		this.scanner = scanner;
	}

	public void setExecutorService(ScheduledExecutorService executorService) {
		this.executorService = executorService;
	}



}
