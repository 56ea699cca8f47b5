/*
 * A bound Android service that identifies a candidate by fingerprint against the templates loaded
 * for one centre, then records that candidate's attendance. LoadFingers starts a background thread
 * that replaces the shared candidateFingerScore list and reports the outcome through
 * toastHandlers. The three verify entry points each produce an Fmd and pass it to
 * verifyCandidateCrossMatch. That method asks the matcher for a candidate, reads the candidate's
 * details from the database, calls the registered ServiceCallback and marks attendance. Templates
 * must be loaded before a verify call, or a toast reports that no finger data exists;
 * publishAttendance exports every attendance row to CSV on its own thread.
 */
package com.dalsato.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import com.dalsato.dbcontoller.Subject;
import com.opencsv.CSVWriter;
import com.dalsato.neurotecfleet.CandidateFingerScore;
import com.dalsato.neurotecfleet.NueroFleetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class FleetBioForHYFService extends Service {
	public static final String APPLICATION_DATABASE_FOLDER = "CredenceFleetApp";
	public static final String FINGERS_FOLDER = "FingerTempale";
	public static final String FINGERS_ANSI_FOLDER = "FingerTemplateANSI";
	public static final String STUDENT_IMAGE_FOLDER = "StudentPassport";

	private static final String TAG = FleetBioForHYFService.class.getSimpleName();

	public static final String BROADCAST_ACTION = "com.credencfleet.services.displaycadidatedata";
	/**
	 * The templates matched against. LoadingFingerTemp replaces this list as a whole, and
	 * verifyCandidateCrossMatch reads it. While it is empty, verification shows a toast and does
	 * no matching.
	 */
	List<CandidateFingerScore> candidateFingerScore = new ArrayList<CandidateFingerScore>();
	List<CandidateDetail> candidates = new ArrayList<CandidateDetail>();
	private static boolean isallowed;
	private static String centerid;

	/**
	 * Set through setCallbacks. When it is null, matching still runs but nothing is reported, and
	 * a found candidate's attendance is not marked, because markAttendance is called only inside
	 * the null check.
	 */
	private ServiceCallback serviceCallbacks;
	private Attendance curAttendance;

	private Bitmap bmp;

	Intent intent;

	/**
	 * Returned by onBind, so a bound client reaches this instance through
	 * LocalHYFBinder.getService.
	 */
	private final IBinder mBinder = new LocalHYFBinder();

	UareUBiomericWrapper m_crossmatch;
	Engine m_engine = null;

	ExecutorService _executorService;

	/**
	 * Set to true after every load, including one that found no templates. It therefore means a
	 * load finished, not that templates exist.
	 */
	boolean isFingerTemplatesLoaded;

	public boolean isFingerTemplatesLoaded() {
		return isFingerTemplatesLoaded;
	}

	public void setFingerTemplatesLoaded(boolean isFingerTemplatesLoaded) {
		this.isFingerTemplatesLoaded = isFingerTemplatesLoaded;
	}

	private final Handler handler = new Handler();

	@Override
	public void onCreate() {
		m_crossmatch = new UareUBiomericWrapper();
		Log.i(TAG, "onCreate started");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand started");
		// If the system kills the started service, it restarts it and redelivers the last intent;
		// no code here reads that intent.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy started");
		super.onDestroy();
	}

	/**
	 * Public entry point for verification from an ANSI input.
	 */
	public void VerifyAnsiInput(Bitmap bmpin, Attendance attn, boolean allow, byte[] ansi) {
		// Only matching type 1 reaches verifyCandidateCrossMatch; type 2 just logs the attendance
		// keys. The bitmap argument is not read on either path.
		isallowed = allow;

		m_engine = UareUGlobal.GetEngine();
		Fmd fmd = null;

		Log.i(TAG, "Candidate Size Space - " + candidates.size());

		Log.i(TAG, "Selecting Matching Type - " + attn.getMatchingType());

		switch (attn.getMatchingType()) {
		case 1:
			// A fresh wrapper is made on each type-1 call, and verifyCandidateCrossMatch matches
			// with it.
			m_crossmatch = new UareUBiomericWrapper();

			try {
				long time_start = SystemClock.elapsedRealtime();
				// The ANSI 378-2004 bytes are imported straight into an Fmd without any image
				// conversion. If the import throws, the error is logged and fmd stays null.
				fmd = UareUGlobal.GetImporter().ImportFmd(ansi, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004);
				long time_elapsed = SystemClock.elapsedRealtime() - time_start;
				Log.i(TAG, "Fmd imported from ANSI bytes in " + time_elapsed + "ms");
			} catch (Exception e) {
				Log.e("UareUBiometricWrapper", "Error occured creating Fmd : " + e.getMessage());
			}

			Log.i(TAG, "CM:::  centercode:" + attn.getCentercode() + " examnum:" + attn.getExamnumber() + " stateid:"
					+ attn.getStateid() + " subjectcode:" + attn.getSubjectCode());

			verifyCandidateCrossMatch(fmd, attn);
			break;
		case 2:
			Log.i(TAG, "NT:::  centercode:" + attn.getCentercode() + " examnum:" + attn.getExamnumber() + " stateid:"
					+ attn.getStateid() + " subjectcode:" + attn.getSubjectCode());
			break;

		}

	}

	/**
	 * Public entry point for verification from a fingerprint bitmap.
	 */
	public void Verify(Bitmap bmpin, Attendance attn, boolean allow) {
		isallowed = allow;

		m_engine = UareUGlobal.GetEngine();
		Fmd fmd = null;

		Log.i(TAG, "Candidate Size Space - " + candidates.size());

		Log.i(TAG, "Selecting Matching Type - " + attn.getMatchingType());
		switch (attn.getMatchingType()) {
		case 1:
			m_crossmatch = new UareUBiomericWrapper();
			Log.i(TAG, "Identifying with Crossmatch - getting bitmap size " + bmpin.getByteCount());

			ByteBuffer im = null;
			Bitmap new_bm = null;
			try {
				// One byte per pixel, which toGrayscale fills. For example, a 256 by 360 image
				// needs 92,160 bytes.
				im = ByteBuffer.allocate(bmpin.getWidth() * bmpin.getHeight());
				new_bm = NueroFleetUtil.toGrayscale(bmpin, im);

			} catch (Exception e) {
				Log.e(TAG, "An error occurred");
			}

			try {
				long time_start = SystemClock.elapsedRealtime();
				// The width and height come from the grayscale bitmap, so they describe the same
				// pixels that were written into im.
				fmd = m_engine.CreateFmd(im.array(), new_bm.getWidth(), new_bm.getHeight(),  500, 5, 18, Fmd.Format.ANSI_378_2004);

				long time_elapsed = SystemClock.elapsedRealtime() - time_start;
				// Integer division logs whole seconds, so 850 ms logs as 0s; displayLogfmd
				// receives the full millisecond value.
				Log.i(TAG, "Fmd created from grayscale bitmap in " + time_elapsed / 1000 + "s");
				displayLogfmd(" Time taken to conversion of template: Fmd created from grayscale bitmap in "
						+ time_elapsed + "ms");

			} catch (Exception e) { // also a grayscale conversion that failed above and left no image
				Log.e("UareUBiometricWrapper", "Error occured creating Fmd : " + e.getMessage());

			}

			Log.i(TAG, "CM:::  centercode:" + attn.getCentercode() + " examnum:" + attn.getExamnumber() + " stateid:"
					+ attn.getStateid() + " subjectcode:" + attn.getSubjectCode());

			verifyCandidateCrossMatch(fmd, attn);
			break;

		case 2:
			Log.i(TAG, "NT:::  centercode:" + attn.getCentercode() + " examnum:" + attn.getExamnumber() + " stateid:"
					+ attn.getStateid() + " subjectcode:" + attn.getSubjectCode());

			break;
		}
	}

	/**
	 * Public entry point for verification with an already created Fmd.
	 */
	public void VerifyWithCM(Fmd fmd, Attendance attn, boolean allow) {
		// Skips both conversion and the matching-type switch. The caller's Fmd goes straight to
		// matching.
		isallowed = allow;

		Log.i(TAG, "CM ::: centercode:" + attn.getCentercode() + " examnum:" + attn.getExamnumber() + " stateid:"
				+ attn.getStateid() + " subjectcode:" + attn.getSubjectCode());

		verifyCandidateCrossMatch(fmd, attn);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setCallbacks(ServiceCallback callbacks) {
		serviceCallbacks = callbacks;
	}

	/**
	 * This method search throug crossmatch engine to compare verification
	 * sample
	 * 
	 * @param fmdVerify
	 */
	private void verifyCandidateCrossMatch(Fmd fmdVerify, Attendance attn) {

		// Reads the list reference as it stands at this moment. A load that is running replaces
		// the field rather than altering this list.
		if (candidateFingerScore.size() > 0) {
			try {
				long timeStart = SystemClock.elapsedRealtime();
				CandidateFingerScore selectedCandidate = m_crossmatch
						.fingerMatcher(candidateFingerScore, fmdVerify);
				long timeduration = SystemClock.elapsedRealtime() - timeStart;

				if (selectedCandidate == null) {
					displayLog("Fingerprint match not found: candidate Id   matching duration: " + timeduration
							+ "ms  Total of fingerprint template  " + candidateFingerScore.size());

					// A detail whose id is "0" tells the callback that no match was found. No
					// attendance is marked on this path.
					CandidateDetail candidateDetail = new CandidateDetail();
					candidateDetail.setId("0");

					if (serviceCallbacks != null) {
						Log.i(TAG, "do callback");
						serviceCallbacks.onLoadCandidateData(candidateDetail);
					}

				} else {
					displayLog("Fingerprint match found: candidate Id " + selectedCandidate.get_id()
							+ "  matching duration: " + timeduration + "ms  Total of fingerprint template  "
							+ candidateFingerScore.size());

					// The matched id keys a lookup in the database file that DbFileManager
					// currently resolves.
					File dbfile = DbFileManager.dyanamicDbfile();
					CandidateDetail candidate = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
							.getCandidateDetail(selectedCandidate.get_id());
					if (serviceCallbacks != null) {
						Log.i(TAG, "do callback");

						timeStart = SystemClock.elapsedRealtime();
						serviceCallbacks.onLoadCandidateData(candidate);
						// Copies the exam number stored in the database onto attn before marking.
						// The record then carries the matched candidate's number rather than the
						// caller's.
						attn.setExamnumber(candidate.getExamNum());
						markAttendance(attn, candidate);
						timeduration = SystemClock.elapsedRealtime() - timeStart;
					}
				}
			} catch (Exception e) {
				// Any exception in matching, lookup, callback or marking is only logged, and the
				// caller receives no further callback.
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			Toast.makeText(getApplicationContext(), "No finger data found in this center", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the record for attn's subject code against the candidate's registered subjects. It
	 * then posts message 3 so that the Attendance taken toast is shown by toastHandlers.
	 */
	private void markAttendance(Attendance attn, CandidateDetail can) {
		ArrayList<Subject> subs = can.getRegisteredSubjectDetails();

		File dbfile = DbFileManager.dyanamicDbfile();
		new CredenceFleetOpenHelper(dbfile.getAbsolutePath()).markAttendanceAttendanceRecord(attn, subs,
				attn.getSubjectCode());

		Message msg = new Message();
		msg.what = 3;
		toastHandlers.sendMessage(msg);
	}

	/**
	 * Returns at once while the thread loads templates. Only centreCode selects the templates; id
	 * is kept as the thread's centre id.
	 */
	public void LoadFingers(String id, int MatchingType, String centreCode) {

		LoadingFingerTemp loadFingerTemp = new LoadingFingerTemp(id, MatchingType, centreCode);
		loadFingerTemp.start();
	}

	public void publishAttendance() {
		new attendanceToCsv().start();
	}

	class LoadingFingerTemp extends Thread {
		String centerid, centreCode;
		int MatchingType;

		public LoadingFingerTemp(String centerid) {

			this.centerid = centerid;

		}

		public LoadingFingerTemp(String CenterID, int MatchingType, String centreCode) {

			this.centerid = CenterID;
			this.MatchingType = MatchingType;
			this.centreCode = centreCode;
		}

		@Override
		public void run() {
			try {
				Message message = new Message();

				// The loaded list then replaces this field, so matching uses only the templates of
				// the latest load. A new empty list, so a match already running keeps its own.
				candidateFingerScore = new ArrayList<CandidateFingerScore>();

				Log.i(TAG, "Start loading finger template");
				long start_time = SystemClock.elapsedRealtime();
				candidateFingerScore = loadFingerTemplates(centerid, MatchingType, centreCode);
				int size = candidateFingerScore.size();
				Log.i(TAG, "no of fingertemplate: " + size);
				long duration = SystemClock.elapsedRealtime() - start_time;
				Log.i(TAG, " fingerdata loading Duration: " + duration + "ms");
				Log.i(TAG, "no of fingertemplate: " + size);
				if (candidateFingerScore.size() != 0) {
					Log.i(TAG, " fingerdata loading Duration: " + duration + "ms");
					// countVal is set before the message is sent, so the handler's toast shows
					// this load's count.
					countVal = candidateFingerScore.size();
					setFingerTemplatesLoaded(true);
					message.what = 1;
					toastHandlers.sendMessage(message);
				}

				else {
					// An empty load still counts as finished and posts message 2, the No Finger
					// data found toast.
					setFingerTemplatesLoaded(true);
					message.what = 2;
					toastHandlers.sendMessage(message);
				}

			} catch (Exception e) {

				Log.e(TAG, e.getMessage(), e);
			}
		}

		@Deprecated
		private List<CandidateFingerScore> loadFingerTemplates(String centerId) {

			// Looks in a subfolder named by the centre id under the template folder.
			File path = new File(DbFileManager.getFingerTemplateFolder(), File.separator + centerId);

			path.getAbsolutePath();

			List<CandidateFingerScore> candidateFingerScore = NueroFleetUtil.getFingerTemplates(path);
			candidateFingerScore.size();

			return candidateFingerScore;
		}

		private List<CandidateFingerScore> loadFingerTemplates(String CenterID, int MatchingType, String centreCode) {
			Log.i(TAG, "Center code " + centreCode);
			// The matching type appears only in this log line; the templates themselves are
			// fetched by centreCode alone.
			Log.i(TAG, "template path: " + DbFileManager.getFingerTemplateFolder(MatchingType) + " - Matching Type :"
					+ MatchingType);

			Log.i(TAG, "getFingerTemplates() - Crossmatch");
			List<CandidateFingerScore> candidateFingerScore = NueroFleetUtil.getFingerTemplates(centreCode);
			int count = candidateFingerScore.size();
			Log.i(TAG, "template count: " + count);

			// Notify listeners how many templates were loaded
			Intent intent = new Intent();
			// Broadcasts the template count in the count extra to any registered receiver, empty
			// loads included.
			intent.setAction("com.fleettech.credencefleet.FINGERPRINT_TEMPLATES_LOADED");
			intent.putExtra("count", count);
			sendBroadcast(intent);

			return candidateFingerScore;
		}
	}

	public class LocalHYFBinder extends Binder {
		public FleetBioForHYFService getService() {

			return FleetBioForHYFService.this;
		}
	}

	int countVal = 0;

	/**
	 * Built with no Looper argument, so it runs on the thread that created the service, which is
	 * the main thread. Loader threads can therefore show toasts through it. Code 0 has a case
	 * here, but no shown code sends it.
	 */
	private Handler toastHandlers = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(FleetBioForHYFService.this, "Loading finger data", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(FleetBioForHYFService.this, countVal + " Finger data loaded", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(FleetBioForHYFService.this, "No Finger data found", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(FleetBioForHYFService.this, "Attendance taken", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Deletes and recreates casey.txt on each call, so the file holds only the latest line, with a
	 * line separator in front of it.
	 */
	public void displayLog(String log) {
		try {

			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "casey.txt");
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			try (FileOutputStream fileout = new FileOutputStream(file)) {
				String lineSeparator = System.getProperty("line.separator");
				fileout.write(lineSeparator.getBytes());
				fileout.write(log.getBytes());
			}

		} catch (IOException e) {

			System.out.println("Exception ");

		}
	}

	/**
	 * The file is not deleted, but FileOutputStream opens without append and truncates it.
	 * fmddd.txt likewise keeps only the latest line.
	 */
	public void displayLogfmd(String log) {
		try {

			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "fmddd.txt");
			if (!file.exists()) {
				file.createNewFile();
			}
			try (FileOutputStream fileout = new FileOutputStream(file)) {
				String lineSeparator = System.getProperty("line.separator");
				fileout.write(lineSeparator.getBytes());
				fileout.write(log.getBytes());
			}

		} catch (IOException e) {

			System.out.println("Exception ");

		}
	}

	/**
	 * Reads every attendance row. When there are none, no file is written, and any earlier
	 * AttendanceList.csv stays as it was.
	 */
	class attendanceToCsv extends Thread {
		@Override
		public void run() {
			super.run();
			File dbfile = DbFileManager.dyanamicDbfile();
			List<Attendance> attendancelist = new CredenceFleetOpenHelper(dbfile.getAbsolutePath())
					.getAttendanceList();

			if (attendancelist.size() > 0) {
				File file = new File(DbFileManager.getDatabaseFolder(), File.separator + "AttendanceList.csv");
				try {
					// Either way the export starts from an empty file, so rows from an earlier run
					// never remain.
					if (file.exists()) {
						file.delete();
						file.createNewFile();
					} else {
						file.createNewFile();
					}
					// The header order must match the order of the fields in each data row below.
					String columns[] = { "Id", "Stateid", "SubjectCode", "ExamNumber", "CentreCode", "Logdate" };
					try (CSVWriter csvWrite = new CSVWriter(new FileWriter(file))) {
						csvWrite.writeNext(columns);

						Log.i(TAG, "Attendance List Creation started");
						for (Attendance item : attendancelist) {

							String[] data = { item.getId().toString(), item.getStateid(), item.getSubjectCode(),
									item.getExamnumber(), item.getCentercode(), item.getLogdate() };
							csvWrite.writeNext(data);

						}
					}
					// Logged after try-with-resources has closed the writer, so the rows have been
					// flushed to the file by this point.
					Log.i(TAG, "Attendance List Creation ended");
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}

		}

	}

}
