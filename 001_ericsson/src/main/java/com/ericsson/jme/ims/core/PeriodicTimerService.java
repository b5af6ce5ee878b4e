/*
 * Lazily created singleton that owns one shared Timer and a table of PeriodicTimerTask objects
 * keyed by ID. getInstance must run before any other method, because it creates both the timer and
 * the table. Tasks made by createPeriodicTimerTask are bound to that timer and registered under
 * their ID, then run through shedule or shedulePeriodical with delays in seconds.
 */
package com.ericsson.jme.ims.core;

import java.util.Hashtable;
import java.util.Timer;

public class PeriodicTimerService {

	private static PeriodicTimerService instance = null;

	private static Hashtable tasks = null;

	private static Timer timer = null;

	private static int taskCounter = 0;
	
	private PeriodicTimerService() {
		//singleton
	}

	/**
	 * Synchronized so that concurrent first calls create only one timer and one table.
	 */
	public synchronized static PeriodicTimerService getInstance() {
		if (instance == null){
			instance = new PeriodicTimerService();
			tasks = new Hashtable();
			timer = new Timer();
		}
		return instance;
	}
	
	/**
	 * One time task scheduler
	 * @param timerTask
	 * @param delay delay in seconds
	 */
	public void shedule(PeriodicTimerTask timerTask, int delay) {
		// The delay is in seconds and is multiplied by 1000 into Timer's milliseconds; for example
		// 5 becomes 5000.
		timer.schedule(timerTask, delay*1000 );		
	}
	
	/**
	 * Periodic task scheduler
	 * @param timerTask
	 * @param delay delay and period in seconds
	 */
	public void shedulePeriodical(PeriodicTimerTask timerTask, int delay) {
		// The same value serves as both the first delay and the repeat period; for example 10 runs
		// after 10 s and then every 10 s.
		timer.schedule(timerTask, delay*1000, delay*1000);
	}
	
	public PeriodicTimerTask createPeriodicTimerTask(PeriodicEventListener listener) {
		// The counter is pre-incremented, so the first generated IDs are "1", "2" and so on.
		String taskID = Integer.toString(++taskCounter);
		PeriodicTimerTask ttt = new PeriodicTimerTask(timer, taskID, listener);
		tasks.put(taskID, ttt);
		return ttt;	
	}
	
	public PeriodicTimerTask createPeriodicTimerTask(PeriodicEventListener listener, String taskID) {
			PeriodicTimerTask ttt = new PeriodicTimerTask(timer, taskID, listener);
			// A task already registered under the same ID is replaced in the table.
			tasks.put(taskID, ttt);
			return ttt;	
	}
	
	public PeriodicTimerTask getPeriodicTimerTask(String taskID) {
		return (PeriodicTimerTask) tasks.get(taskID);
	}
	
	public PeriodicTimerTask removeTimerTask(String taskID) {
		// Removes only the table entry; no cancel is called on the task or the timer here.
		return (PeriodicTimerTask) tasks.remove(taskID);
	}
}
