/*
 * Shows the home menu with a version label and buttons that open malpractice capture, launch
 * verification, exam-number search, or close the screen. Each navigation button posts its
 * start-and-finish to a handler, so the menu is replaced rather than stacked. Exam search picks an
 * activity by device name, mirroring the device split used for verification. On creation the
 * stored device tracker is refreshed from SplashScreenActivity.devTrack and the app_version
 * resource.
 */
package com.dalsato.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalsato.dbcontoller.CredenceFleetOpenHelper;
import com.dalsato.dbcontoller.DbFileManager;
import com.dalsato.dbcontoller.DeviceTracker;
import com.dalsato.services.WebServiceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainMenuActivity extends Activity {

  private static final String TAG = MainMenuActivity.class.getSimpleName();

  TextView lblversion;

  Button btnver, btnmalpractice, btnexamsearch, btnexit;
  Handler malpracticeHandler;
  /**
   * Each handler is created on the UI thread in initializeControls, so posted runnables run there
   * after the click callback returns.
   */
  Handler verificationHandler,searchByExmnoHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_menu);
    initializeControls();
    initializeDeviceTracker();
  }

  private void initializeControls() {
    lblversion = (TextView) findViewById(R.id.lblVersion);
    btnver = (Button) findViewById(R.id.btnVerification);
    btnmalpractice = (Button) findViewById(R.id.btnMalpractice);
    btnexamsearch = (Button) findViewById(R.id.btnExamSearch);
    btnexit = (Button) findViewById(R.id.btnmenuexit);
    malpracticeHandler = new Handler();
    verificationHandler = new Handler();
    searchByExmnoHandler = new Handler();

    showVersion();

    // Every navigation button starts its target and then finishes this activity, so going back
    // from the target does not return here unless the target starts it again.
    btnmalpractice.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        malpracticeHandler.post(new Runnable() {

          @Override
          public void run() {

            Intent malpractice = new Intent(MainMenuActivity.this, CaptureMalpracticeActivity.class);
            startActivity(malpractice);
            finish();
          }
        });

      }
    });

    btnver.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        verificationHandler.post(new Runnable() {

          @Override
          public void run() {

            Intent intent = new Intent(MainMenuActivity.this, LaunchActivity.class);
            startActivity(intent);
            finish();
          }
        });

      }
    });

    btnexamsearch.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        
        searchByExmnoHandler.post(new Runnable() {

          @Override
          public void run() {
            
            Intent intent;
            
            // The tag is the anonymous Runnable's class name, and the device name is logged each
            // time the search button runs.
            Log.e(this.getClass().getName(),WebServiceUtil.getDeviceName());
            
            // Only the three listed device names lead anywhere; on any other device the click does
            // nothing and this screen stays open.
            if (WebServiceUtil.getDeviceName().equalsIgnoreCase("Alps vericheck")) {
              intent = new Intent(MainMenuActivity.this, VerificationSearchForHYFActivity.class);
              intent.putExtra("search", true);
              startActivity(intent);
              finish();
            } else if (WebServiceUtil.getDeviceName().equalsIgnoreCase("Samsung GT-I8190")|| WebServiceUtil.getDeviceName().equalsIgnoreCase("ZalraFen CID")) {
              intent = new Intent(MainMenuActivity.this, WaecVerificationSDKForCredenceActivity.class);
              intent.putExtra("search", true);
              startActivity(intent);
              finish();
            }
            
          }
        });

      }
    });

    // Closes only this activity; nothing is started in its place.
    btnexit.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        finish();
      }
    });
  }

  /**
   * Updates the stored device tracker when the device id or serial number differs from
   * SplashScreenActivity.devTrack, or the app version from the stored one. Nothing is written when
   * the database has no tracker.
   */
  private void initializeDeviceTracker() {

    // The timestamp carries milliseconds after a colon, e.g. pattern yyyy-MM-dd HH:mm:ss:SSS, and
    // is stored as the install date whenever the tracker is rewritten.
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    String datenow = dateFormat.format(cal.getTime());
    
    // check device tracker state in db and update
    DeviceTracker dbdevtrac = new CredenceFleetOpenHelper(
        DbFileManager.dyanamicDbfile().getAbsolutePath()).getDeviceTracker();
    // Must be non-null whenever the database holds a tracker, because its fields are read in the
    // comparison below.
    DeviceTracker devtrac = SplashScreenActivity.devTrack;

    String appversion = this.getResources().getString(R.string.app_version);

    // TextUtils.equals treats two nulls as equal, so a null stored value only triggers an update
    // when the new value is non-null, and vice versa.
    if (dbdevtrac != null
        && (!TextUtils.equals(dbdevtrac.getDeviceid(), devtrac.getDeviceid())
            || !TextUtils.equals(dbdevtrac.getDeviceSerialNo(), devtrac.getDeviceSerialNo()) || !TextUtils.equals(appversion,
            dbdevtrac.getAppversion()))) {

      dbdevtrac.setDeviceid(devtrac.getDeviceid());
      dbdevtrac.setDeviceSerialNo(devtrac.getDeviceSerialNo());
      dbdevtrac.setAppversion(appversion);
      // The installed flag is set to 1 on every rewrite, alongside the current timestamp.
      dbdevtrac.setIsAppInstalled(1L);
      dbdevtrac.setAppInstalledDate(datenow);
      new CredenceFleetOpenHelper(DbFileManager.dyanamicDbfile().getAbsolutePath())
          .updateDeviceTracker(dbdevtrac);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle action bar item clicks here.
    int id = item.getItemId();
    // The settings item is consumed without doing anything.
    if (id == R.id.action_settings) {
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void showVersion() {
    try {
      SharedPreferences prefs = this.getSharedPreferences("Versions", MODE_PRIVATE);

      String app = prefs.getString("app", SplashScreenActivity.getAppverison(this));
      String db = prefs.getString("db", "0.0.0.0");
      String vers = "App_Version:-" + app + "\nDb_Version:-" + db;
      lblversion.setText(vers);
    } catch (Exception ex) {

      // On any exception the label still shows the app version, with the database version fixed at
      // "0.0.0".
      String app = SplashScreenActivity.getAppverison(this);
      String db = "0.0.0";
      String vers = "App_Version:-" + app + "\nDb_Version:-" + db;
      lblversion.setText(vers);
    }

  }

}
