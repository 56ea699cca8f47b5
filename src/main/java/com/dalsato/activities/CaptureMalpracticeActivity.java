package com.dalsato.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.Malpractice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records a malpractice case (exam number and remark) against a candidate the database knows. The
 * centre code is the one LaunchActivity saved ("0" when none was), the time is now and the case
 * waits unsynched for the malpractice sync. Back returns to the main menu.
 */
public class CaptureMalpracticeActivity extends Activity {

	EditText txtExamNumber, txtRemark;
	Button btnSave;
	Handler mainMenuHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_malpractice);

		txtExamNumber = (EditText) findViewById(R.id.txtExamNumber);
		txtRemark = (EditText) findViewById(R.id.txtRemark);
		btnSave = (Button) findViewById(R.id.btnSaveMalpractice);
		mainMenuHandler = new Handler();

		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveMalpractice();
			}
		});
	}

	private void saveMalpractice() {
		String examnumber = txtExamNumber.getText().toString().trim();
		if (examnumber.isEmpty()) {
			Toast.makeText(this, "Please enter an exam number", Toast.LENGTH_LONG).show();
			return;
		}
		String dbPath = DbFileManager.dyanamicDbfile().getAbsolutePath();
		if (new CredenceFleetOpenHelper(dbPath).getCandidateDetailByExamnumber(examnumber) == null) {
			Toast.makeText(this, "Candidate not found", Toast.LENGTH_LONG).show();
			return;
		}
		String centreCode = PreferenceManager.getDefaultSharedPreferences(this).getString("SavecentreCode", "0");
		String logdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try {
			new CredenceFleetOpenHelper(dbPath).insertMalpractice(new Malpractice(null, examnumber, centreCode,
					txtRemark.getText().toString().trim(), logdate, 0));
		} catch (SQLException e) {
			Toast.makeText(this, "Malpractice not saved, please try again", Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, "Malpractice saved", Toast.LENGTH_LONG).show();
		txtExamNumber.setText("");
		txtRemark.setText("");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Like LaunchActivity: the main menu starts once the back handling has returned.
		mainMenuHandler.post(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(CaptureMalpracticeActivity.this, MainMenuActivity.class));
				finish();
			}
		});
	}
}
