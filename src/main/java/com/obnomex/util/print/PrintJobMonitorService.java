/*
 * Runs as a started service that polls the print manager on a background scheduler and stops
 * itself once no print job has been active for longer than two poll periods. onCreate fetches the
 * print manager before scheduling the poll, because run reads it. onDestroy shuts the scheduler
 * down so no poll outlives the service. The idle clock starts when the instance is constructed, so
 * a service started before any job is queued still gets one grace window.
 */
package com.obnomex.util.print;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps polling the print jobs and stops itself once no job has been active for a while.
 */
public class PrintJobMonitorService extends Service implements Runnable {
	//constants
	private static final int POLL_PERIOD = 3; //secs
	
	//members
	private PrintManager mPrintMgr = null;
	private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private long mLastPrintJobTime = SystemClock.elapsedRealtime();
	
	/*
	 * ==========================================================================================================================
	 * CONSTRUCTORS
	 * ==========================================================================================================================
	 */ 
		
	public PrintJobMonitorService() {
		super();
	}
	
	/*
	 * ==========================================================================================================================
	 * LIFECYCLE/OVERRIDES
	 * ==========================================================================================================================
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only, so clients cannot bind to it.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// start polling the print jobs
		mPrintMgr = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// The first poll runs one period (3 s) after creation, then every 3 s on the single
		// scheduler thread.
		mExecutor.scheduleAtFixedRate(this, POLL_PERIOD, POLL_PERIOD, TimeUnit.SECONDS);
	}
	
	@Override
	public void onDestroy() {
		mExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);	
	}
	
	/*
	 * ==========================================================================================================================
	 * PUBLIC
	 * ==========================================================================================================================
	 */
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void run() {
		List<PrintJob>jobs = mPrintMgr.getPrintJobs();
		//monitoring created, queued AND started print jobs
		for (Iterator<PrintJob> iterator = jobs.iterator(); iterator.hasNext();) {
			PrintJob pj = iterator.next();
			PrintJobInfo pji = pj.getInfo();
			int state = pji.getState();
			// Created, queued and started jobs count as active; jobs in any other state leave the
			// timestamp alone.
			if (state == PrintJobInfo.STATE_CREATED || pj.isQueued() || pj.isStarted()) {
				mLastPrintJobTime = SystemClock.elapsedRealtime();
			}
		}
		
		// POLL_PERIOD<<1 is 6, so the limit is 6000 ms. Example: the last active job is seen at
		// t=9 s. The polls at 12 s and 15 s measure 3000 and 6000 ms, and neither is above the
		// limit. The poll at 18 s measures 9000 ms and stops the service.
		if ((SystemClock.elapsedRealtime() - mLastPrintJobTime) > TimeUnit.SECONDS.toMillis(POLL_PERIOD<<1)) {
			stopSelf();
		}
	}

}
