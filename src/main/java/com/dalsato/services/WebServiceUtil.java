package com.dalsato.services;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.dalsato.activities.R;
import com.dalsato.dbcontoller.Attendance;
import com.dalsato.dbcontoller.Malpractice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebServiceUtil {

	/**
	 * Manufacturer and model, e.g. "Alps vericheck" or "Samsung GT-I8190". Callers compare it
	 * ignoring case to pick the HYF or Credence screens.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer == null || manufacturer.isEmpty()) {
			return Build.MODEL;
		}
		return Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + " " + Build.MODEL;
	}

	// *************************************
	// Exam server sync. Wire format (see stubs/com/dalsato/examserver/ExamSyncServer.java): POST
	// plain UTF-8 text, one record a line, fields tab-separated and each URL-encoded; the server
	// answers 200 with the ids it accepted, one a line.
	// *************************************

	/** The exam server's base address: default preference "sync_server_url", else R.string.sync_server_url. */
	public static String getSyncServerUrl(Context context) {
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString("sync_server_url", null);
		if (url == null || url.trim().isEmpty()) {
			url = context.getString(R.string.sync_server_url);
		}
		url = url.trim();
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Sends attendance records (id, stateid, subjectcode, papercode, examnumber, centrecode,
	 * logdate) and returns the ids the server accepted. Throws IOException when the server cannot
	 * be reached or does not answer 200, so nothing counts as accepted.
	 */
	public static Set<Long> sendAttendance(Context context, List<Attendance> records) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (Attendance a : records) {
			rows.add(new String[] { String.valueOf(a.getId()), a.getStateid(), a.getSubjectCode(), a.getPaperCode(),
					a.getExamnumber(), a.getCentercode(), a.getLogdate() });
		}
		return post(getSyncServerUrl(context) + "attendance", rows);
	}

	/** Sends malpractice records (id, examnumber, centrecode, remark, logdate); as sendAttendance. */
	public static Set<Long> sendMalpractice(Context context, List<Malpractice> records) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (Malpractice m : records) {
			rows.add(new String[] { String.valueOf(m.getId()), m.getExamnumber(), m.getCentrecode(), m.getRemark(),
					m.getLogdate() });
		}
		return post(getSyncServerUrl(context) + "malpractice", rows);
	}

	private static Set<Long> post(String url, List<String[]> rows) throws IOException {
		StringBuilder body = new StringBuilder();
		for (String[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				body.append(i == 0 ? "" : "\t").append(URLEncoder.encode(row[i] == null ? "" : row[i], "UTF-8"));
			}
			body.append('\n');
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Server answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) != -1;) {
				answer.write(chunk, 0, n);
			}
			in.close();
			Set<Long> accepted = new HashSet<Long>();
			for (String line : answer.toString("UTF-8").split("\r?\n")) {
				try {
					accepted.add(Long.valueOf(URLDecoder.decode(line, "UTF-8").trim()));
				} catch (NumberFormatException e) {
					// blank line or an id this app never sends
				}
			}
			return accepted;
		} finally {
			connection.disconnect();
		}
	}
}
