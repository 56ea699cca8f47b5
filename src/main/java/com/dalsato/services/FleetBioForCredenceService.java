package com.dalsato.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.dalsato.crossmatch.UareUBiomericWrapper;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.CandidateDetail;
import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The Credence twin of FleetBioForHYFService. The Credence screen loads the centre's templates
 * itself and hands them to Verify with each grabbed finger image.
 */
public class FleetBioForCredenceService extends Service {
	private static final String TAG = FleetBioForCredenceService.class.getSimpleName();

	private ServiceCallback serviceCallbacks;

	private final IBinder mBinder = new LocalCredenceBinder();

	UareUBiomericWrapper m_crossmatch;
	Engine m_engine = null;

	/** Cleared by LaunchActivity before the Credence screen loads the centre's templates. */
	boolean isFingerTemplatesLoaded;

	public void setFingerTemplatesLoaded(boolean isFingerTemplatesLoaded) {
		this.isFingerTemplatesLoaded = isFingerTemplatesLoaded;
	}

	@Override
	public void onCreate() {
		m_crossmatch = new UareUBiomericWrapper();
		Log.i(TAG, "onCreate started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand started");
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy started");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setCallbacks(ServiceCallback callbacks) {
		serviceCallbacks = callbacks;
	}

	/**
	 * Makes an ANSI-378 Fmd from the grabbed bitmap, matches it against the given templates, calls
	 * back with the matched candidate (id "0" when nothing matches) and stores the attendance of a
	 * matched candidate. Runs on the calling thread. allow is accepted as FleetBioForHYFService
	 * accepts it and changes nothing.
	 */
	public void Verify(List<CandidateFingerScore> templates, Bitmap bmpin, Attendance attn, boolean allow) {
		m_engine = UareUGlobal.GetEngine();
		Fmd fmd = null;

		try {
			// One byte per pixel; toGrayscale keeps the source dimensions.
			ByteBuffer im = ByteBuffer.allocate(bmpin.getWidth() * bmpin.getHeight());
			Bitmap new_bm = NueroFleetUtil.toGrayscale(bmpin, im);

			long time_start = SystemClock.elapsedRealtime();
			fmd = m_engine.CreateFmd(im.array(), new_bm.getWidth(), new_bm.getHeight(), 500, 5, 18, Fmd.Format.ANSI_378_2004);
			Log.i(TAG, "Fmd created from grayscale bitmap in " + (SystemClock.elapsedRealtime() - time_start) + "ms");
		} catch (UareUException e) {
			Log.e(TAG, "Error occured creating Fmd : " + e.getMessage());
		} catch (RuntimeException e) {
			Log.e(TAG, "Error occured creating Fmd", e);
		}

		Log.i(TAG, "CM:::  centercode:" + attn.getCentercode() + " stateid:" + attn.getStateid() + " subjectcode:"
				+ attn.getSubjectCode());

		verifyCandidateCrossMatch(templates, fmd, attn);
	}

	private void verifyCandidateCrossMatch(List<CandidateFingerScore> templates, Fmd fmdVerify, Attendance attn) {
		CandidateDetail candidate = null;

		if (templates == null || templates.isEmpty()) {
			toastHandlers.sendEmptyMessage(2);
		} else if (fmdVerify != null) {
			try {
				long timeStart = SystemClock.elapsedRealtime();
				CandidateFingerScore selectedCandidate = m_crossmatch.fingerMatcher(templates, fmdVerify);
				Log.i(TAG, "matching duration: " + (SystemClock.elapsedRealtime() - timeStart) + "ms, templates: "
						+ templates.size());
				if (selectedCandidate != null) {
					File dbfile = DbFileManager.dyanamicDbfile();
					candidate = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
							.getCandidateDetail(selectedCandidate.get_id());
				}
			} catch (Exception e) {
				Log.e(TAG, "Matching failed", e);
				candidate = null;
			}
		}

		if (candidate == null) {
			// Nothing matched (or no usable image): the caller gets id "0" and no attendance is stored.
			candidate = new CandidateDetail();
			candidate.setId("0");
			if (serviceCallbacks != null) {
				serviceCallbacks.onLoadCandidateData(candidate);
			}
			return;
		}

		if (serviceCallbacks != null) {
			serviceCallbacks.onLoadCandidateData(candidate);
		}
		attn.setExamnumber(candidate.getExamNum());
		markAttendance(attn, candidate);
	}

	private void markAttendance(Attendance attn, CandidateDetail can) {
		File dbfile = DbFileManager.dyanamicDbfile();
		try {
			new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).markAttendanceAttendanceRecord(attn,
					can.getRegisteredSubjectDetails(), attn.getSubjectCode());
			toastHandlers.sendEmptyMessage(3);
		} catch (RuntimeException e) {
			Log.e(TAG, "Attendance not saved", e);
			toastHandlers.sendEmptyMessage(4);
		}
	}

	/**
	 * Used for in-process binding: clients get this service instance directly and call its
	 * methods.
	 */
	public class LocalCredenceBinder extends Binder {
		public FleetBioForCredenceService getService() {
			return FleetBioForCredenceService.this;
		}
	}

	/** Toasts from any thread. Codes: 2 no finger data in the centre, 3 attendance taken, 4 not saved. */
	private final Handler toastHandlers = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				Toast.makeText(FleetBioForCredenceService.this, "No finger data found in this center", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(FleetBioForCredenceService.this, "Attendance taken", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(FleetBioForCredenceService.this, "Attendance not saved", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
}
