/*
 * Runs as a bound service: a client gets this instance through LocalAttSrvBinder and calls
 * doAttendanceMigrationTask or doAttendanceMalpracticeTask, and each call queues a Runnable on the
 * executor made in onCreate. Each Runnable reads its pending rows from the database, posts them
 * through WebServiceUtil, marks the accepted ids synched one at a time and reports through
 * showToast, which hands the text to the main thread. Tasks must be queued between onCreate and
 * onDestroy, since the executor exists only then.
 */
package com.dalsato.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Malpractice;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the unsynched attendance and malpractice records to the exam server (address from
 * WebServiceUtil.getSyncServerUrl) and marks synched only the records the server accepted. The
 * work runs on one background thread, so a second request waits for the first rather than sending
 * the same records twice; the outcome is shown as a toast.
 */
public class AttendanceExportService extends Service {
	private static final String TAG = AttendanceExportService.class.getSimpleName();

	private final IBinder mBinder = new LocalAttSrvBinder();

	/**
	 * Single-threaded, so attendance and malpractice tasks run one after another in the order they
	 * were queued and never overlap.
	 */
	ExecutorService _executorService;

	/**
	 * Bound to the main looper because a Toast must be shown from the UI thread, while the tasks
	 * run on the executor's thread.
	 */
	private final Handler toastHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		_executorService = Executors.newSingleThreadExecutor();
		Log.i(TAG, "onCreate started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand started");
		// START_STICKY asks the system to restart the service after it is killed; the intent is
		// never read, so a null one is harmless.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy started");
		// shutdown lets a queued or running task finish, but any later execute call throws
		// RejectedExecutionException.
		_executorService.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Pushes the unsynched attendance in the background. */
	public void doAttendanceMigrationTask() {
		_executorService.execute(new AttendanceMigration());
	}

	/** Pushes the unsynched malpractice records in the background. */
	public void doAttendanceMalpracticeTask() {
		_executorService.execute(new MalpracticeMigration());
	}

	class AttendanceMigration implements Runnable {
		@Override
		public void run() {
			String dbPath = DbFileManager.dyanamicDbfile().getAbsolutePath();
			try {
				List<Attendance> pending = new CredenceFleetOpenHelper(dbPath).getAttendanceNonSynchList();
				if (pending.isEmpty()) {
					showToast("No attendance to synch");
					return;
				}
				Set<Long> accepted = WebServiceUtil.sendAttendance(AttendanceExportService.this, pending);
				int marked = 0;
				for (Attendance attendance : pending) {
					// Only accepted ids are marked: if ids 4, 5 and 6 are pending and the server
					// answers 4 and 6, two rows are marked, the toast reads "2 of 3", and 5 is
					// sent again on the next run.
					if (accepted.contains(attendance.getId())) {
						new CredenceFleetOpenHelper(dbPath).markAttendanceSynched(attendance.getId());
						marked++;
					}
				}
				showToast(marked + " of " + pending.size() + " attendance records synched");
			} catch (Exception e) {
				Log.e(TAG, "Attendance synch failed", e);
				showToast("Attendance synch failed: " + e.getMessage());
			}
		}
	}

	class MalpracticeMigration implements Runnable {
		@Override
		public void run() {
			String dbPath = DbFileManager.dyanamicDbfile().getAbsolutePath();
			try {
				List<Malpractice> pending = new CredenceFleetOpenHelper(dbPath).getMalpracticeNonSynchList();
				if (pending.isEmpty()) {
					showToast("No malpractice to synch");
					return;
				}
				Set<Long> accepted = WebServiceUtil.sendMalpractice(AttendanceExportService.this, pending);
				int marked = 0;
				for (Malpractice malpractice : pending) {
					if (accepted.contains(malpractice.getId())) {
						new CredenceFleetOpenHelper(dbPath).markMalpracticeSynched(malpractice.getId());
						marked++;
					}
				}
				showToast(marked + " of " + pending.size() + " malpractice records synched");
			} catch (Exception e) {
				Log.e(TAG, "Malpractice synch failed", e);
				showToast("Malpractice synch failed: " + e.getMessage());
			}
		}
	}

	private void showToast(final String text) {
		Log.i(TAG, text);
		toastHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AttendanceExportService.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** In-process binding: clients get this service instance directly. */
	public class LocalAttSrvBinder extends Binder {
		public AttendanceExportService getService() {
			return AttendanceExportService.this;
		}
	}
}
