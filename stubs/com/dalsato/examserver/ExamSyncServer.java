/*
 * Stand-in for the exam server that receives the app's attendance and malpractice sync
 * (AttendanceExportService through WebServiceUtil). The real server is outside this project. This
 * one keeps in memory what it is sent and lists it. Plain Java, no Android classes:
 *
 *   java -cp target/classes com.dalsato.examserver.ExamSyncServer [port]     (port 8085 if omitted)
 *
 * Wire format, plain text in UTF-8: one record a line, fields separated by a tab, each field
 * URL-encoded (java.net.URLEncoder, UTF-8) so tabs and line breaks inside a field survive.
 *   POST /attendance   id, stateid, subjectcode, papercode, examnumber, centrecode, logdate
 *   POST /malpractice  id, examnumber, centrecode, remark, logdate
 *     answers 200 with the ids it accepted, one a line. A line with the wrong number of fields, or
 *     without id or exam number, is refused: its id is not in the answer. A record sent again with
 *     the same id replaces the stored one, so a retried sync stores it once.
 *   GET /attendance, GET /malpractice   every stored record, in the same line format.
 */
package com.dalsato.examserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExamSyncServer {
	public static final String ATTENDANCE = "attendance";
	public static final String MALPRACTICE = "malpractice";

	private final HttpServer server;
	/** kind -> (id -> fields) */
	private final Map<String, Map<String, String[]>> stored = new LinkedHashMap<>();

	/** Listens on the loopback address; port 0 picks a free port (see getPort). */
	public ExamSyncServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/" + ATTENDANCE, new RecordHandler(ATTENDANCE, 7, 4));
		server.createContext("/" + MALPRACTICE, new RecordHandler(MALPRACTICE, 5, 1));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored records of a kind (ATTENDANCE or MALPRACTICE), fields decoded. */
	public synchronized List<String[]> records(String kind) {
		Map<String, String[]> byId = stored.get(kind);
		return byId == null ? new ArrayList<String[]>() : new ArrayList<>(byId.values());
	}

	private synchronized List<String> accept(String kind, int fieldCount, int examField, String body) {
		Map<String, String[]> byId = stored.computeIfAbsent(kind, k -> new LinkedHashMap<>());
		List<String> accepted = new ArrayList<>();
		for (String line : body.split("\r?\n")) {
			if (line.isEmpty()) {
				continue;
			}
			String[] fields = line.split("\t", -1);
			if (fields.length != fieldCount) {
				continue;
			}
			for (int i = 0; i < fields.length; i++) {
				fields[i] = URLDecoder.decode(fields[i], StandardCharsets.UTF_8);
			}
			if (fields[0].trim().isEmpty() || fields[examField].trim().isEmpty()) {
				continue;
			}
			byId.put(fields[0], fields);
			accepted.add(fields[0]);
		}
		return accepted;
	}

	private class RecordHandler implements HttpHandler {
		final String kind;
		final int fieldCount, examField;

		RecordHandler(String kind, int fieldCount, int examField) {
			this.kind = kind;
			this.fieldCount = fieldCount;
			this.examField = examField;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			StringBuilder answer = new StringBuilder();
			int status = 200;
			if ("POST".equals(exchange.getRequestMethod())) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String id : accept(kind, fieldCount, examField, body)) {
					answer.append(URLEncoder.encode(id, StandardCharsets.UTF_8)).append('\n');
				}
			} else if ("GET".equals(exchange.getRequestMethod())) {
				for (String[] fields : records(kind)) {
					for (int i = 0; i < fields.length; i++) {
						answer.append(i == 0 ? "" : "\t").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8));
					}
					answer.append('\n');
				}
			} else {
				status = 405;
			}
			byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
		ExamSyncServer server = new ExamSyncServer(port);
		System.out.println("Exam sync server listening on http://127.0.0.1:" + server.getPort() + "/");
	}
}
