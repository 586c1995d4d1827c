/*
 * Follows one server-sent-events stream per URL on an AsyncTask that reconnects until it is
 * cancelled. For each "status" event, it passes the user's name and last point, or a STOPPED
 * notice, to an SseCallback, and it reports each connection's loading and loaded states to a
 * StateListener. Session cookies are stored per URL in the cache directory between connections,
 * and deleteExpiredSessions deletes the old ones. start and stop replace the task, and stop
 * detaches the callback before cancelling the task.
 */
package com.garvetec.beacon.friendsmap;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SseListener {
	private String url = null;
	private String accountPassword = null;
	private FriendsMapManager.StateListener stateListener = null;
	private SseCallback callback = null;
	/**
	 * Null when nothing is running; since start calls stop first, each listener has at most one
	 * task.
	 */
	private SseTask sseTask;
	private File cacheDir;

	public interface SseCallback {
		void onLocationUpdate(String firstname, String lastname, double latitude, double longitude);
		void onStopped();
	}

	SseListener(Context context, String baseUrl, String accountPassword,
					   FriendsMapManager.StateListener stateListener, SseCallback callback) {
		this.url = baseUrl;
		this.accountPassword = accountPassword;
		this.stateListener = stateListener;
		this.callback = callback;
		this.cacheDir = context.getCacheDir();
	}

	void start() {
		Log.i("SSEListener", "startListening");
		stop();
		sseTask = new SseTask(cacheDir, accountPassword, stateListener, callback);
		// Each task loops until cancelled, so on AsyncTask's default serial executor one stream
		// would block every other task; the thread pool lets the streams run side by side.
		sseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	void stop() {
		if (sseTask == null)
			return;
		// Detaching before cancelling means an event still being parsed after the cancel is not
		// delivered to the manager.
		sseTask.detachCallback();
		// Sets the cancelled flag that both loops check, and interrupts the worker thread, e.g. to
		// cut a retry sleep short.
		sseTask.cancel(true);
		sseTask = null;
	}

	public static void deleteExpiredSessions(Context context) {
		File dir = context.getCacheDir();
		if (!dir.isDirectory())
			return;
		for (File cookie : dir.listFiles()) {
			if (!cookie.getName().startsWith("shared-account-session-"))
				continue;
			// Measured in seconds: 2,592,000.
			long exp = 30 * 24 * 60 * 60; // Un mois.
			long now = new Date().getTime();
			// lastModified is in milliseconds, hence the division; e.g. a file last written 31
			// days ago has 2,678,400 seconds passed and is deleted.
			long passed_since_last_access = (now - cookie.lastModified()) / 1000;
			if (passed_since_last_access <= exp)
				continue;
			if (!cookie.delete()) {
				Log.w("SSE", "Could not deleted temporary file " + cookie.getName());
			}
		}
	}

	/**
	 * Static, so the running task holds no reference to its SseListener.
	 */
	private static class SseTask extends AsyncTask<String, Void, Void> {
		private FriendsMapManager.StateListener stateListener = null;
		private String accountPassword;
		private File cacheDir;
		/**
		 * Written by detachCallback on the caller's thread and read on the worker thread; volatile
		 * makes the null visible there.
		 */
		private volatile SseCallback callback = null;

		SseTask(File cacheDir, String accountPassword,
				FriendsMapManager.StateListener stateListener, SseCallback callback) {
			super();
			this.cacheDir = cacheDir;
			this.accountPassword = accountPassword;
			this.stateListener = stateListener;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(String... strings) {
			String url = strings[0];
			boolean stopped = false;

			while (!isCancelled()) {
				// After a stream ended on STOPPED, reconnecting does not report loading again.
				if (!stopped)
					stateListener.onLoading();
				InputStream in = null;
				HttpURLConnection urlConnection = null;
				try {
					Log.i("SSE", "Opening a connection to " + url);
					URL loadUrl = new URL(url);
					urlConnection = (HttpURLConnection) loadUrl.openConnection();
					urlConnection.setConnectTimeout(10 * 1000);
					if (accountPassword != null)
						urlConnection.setRequestProperty("AccountPassword", accountPassword);
					// Request headers must be set before getInputStream opens the connection, and
					// the response's Set-Cookie can only be read after it, hence this order.
					loadCookie(url, urlConnection);
					in = new BufferedInputStream(urlConnection.getInputStream());
					saveCookie(url, urlConnection);
					stopped = readStream(in);
				} catch (IOException e) {
					// A failed connect or read counts as not stopped, so the retry waits 3 s and
					// reports loading again.
					stopped = false;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (urlConnection != null)
						urlConnection.disconnect();
				}
				// Waits 5 s before reconnecting after a STOPPED stream and 3 s otherwise; when
				// cancel interrupts the sleep, the loop condition then ends the task.
				if (!isCancelled()) {
					try {
						Log.i("SSEListener", "Sleeping for " + (stopped ? 5000 : 3000) + "ms");
						Thread.sleep(stopped ? 5000 : 3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		// Returns true when the last status received was STOPPED.
		boolean readStream(InputStream in) throws IOException {
			BufferedReader reader = null;
			boolean stopped = false;
			reader = new BufferedReader(new InputStreamReader(in));
			String line;
			String lastEvent = "";
			boolean firstLoop = true;

			// Ends at the end of the stream or on cancel; isCancelled is checked only after a line
			// arrives.
			while ((line = reader.readLine()) != null && !isCancelled()) {
				if (firstLoop) {
					firstLoop = false;
					Log.i("SSEListener", "Connected!");
					// The first line of any kind marks the connection as loaded.
					stateListener.onLoaded();
				}
				// lastEvent persists, so every data line after one "event: status" line is parsed
				// until another event line arrives.
				if (line.startsWith("event")) {
					String[] event = line.split(":\\s*", 2);
					// For example "event: status" and "event:status" split into "event" and
					// "status".
					lastEvent = event[1];
				}
				if (line.startsWith("data")) {
					if (lastEvent.equals("status")) { // On passe que si on a clairement un status
						try {
							// Skips "data:" and the space that may follow it.
							JSONObject jObject = new JSONObject(line.substring(5).trim());
							// Expects user.firstname, user.lastname, points.last.latitude,
							// points.last.longitude and status; any missing key throws
							// JSONException, so the line is skipped and stopped keeps its earlier
							// value.
							JSONObject userJSON = jObject.getJSONObject("user");
							String firstname = userJSON.getString("firstname");
							String lastname = userJSON.getString("lastname");
							JSONObject pointsJSON = jObject.getJSONObject("points");
							JSONObject lastPointJSON = pointsJSON.getJSONObject("last");
							double latitude = lastPointJSON.getDouble("latitude");
							double longitude = lastPointJSON.getDouble("longitude");
							Log.i("SSEListener", "Got data from => " + latitude + ", " + longitude);
							Log.i("SSEListener", String.format("Got data from %s %s => (%f, %f)",
									firstname, lastname, latitude, longitude));
							// Only the exact string "STOPPED" counts; any other status is
							// delivered as a location update.
							stopped = Objects.equals(jObject.getString("status"), "STOPPED");
							// The field is read once on each event, so detachCallback takes effect
							// in the middle of a stream.
							SseCallback callback = this.callback;
							if (callback != null) {
								if (stopped) {
									callback.onStopped();
								} else {
									callback.onLocationUpdate(firstname, lastname, latitude, longitude);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Log.i(SseListener.class.getName(), "Error trace, source=" + line.substring(5));
						}
					}
				}
			}
			in.close();
			return stopped;
		}

		void detachCallback() {
			callback = null;
		}

		/**
		 * Sends only the first line of the stored session file; with no file, no Cookie header is
		 * added.
		 */
		private void loadCookie(String url, HttpURLConnection urlConnection) {
			String file_name = sessionFileName(url);
			if (file_name == null)
				return;
			File session_file = new File(cacheDir, file_name);
			if (!session_file.exists() || session_file.isDirectory())
				return;
			String cookie;
			try {
				BufferedReader reader = new BufferedReader(new FileReader(session_file));
				cookie = reader.readLine();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			urlConnection.setRequestProperty("Cookie", cookie);
		}

		private void saveCookie(String url, HttpURLConnection urlConnection) {
			String file_name = sessionFileName(url);
			if (file_name == null)
				return;
			// The file is rewritten whenever a response carries Set-Cookie, which also resets the
			// modification time that deleteExpiredSessions checks.
			String cookie = urlConnection.getHeaderField("Set-Cookie");
			if (cookie == null)
				return;
			File session_file = new File(cacheDir, file_name);
			try {
				BufferedWriter writer = new BufferedWriter(new FileWriter(session_file));
				writer.write(cookie);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		private String sessionFileName(String url) {
			String encoded_url = null;
			try {
				// URL-safe and unwrapped so the name never contains '/' or a line break.
				encoded_url = Base64.encodeToString(url.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
			// The prefix matches the filter in deleteExpiredSessions, so only these files are ever
			// deleted there.
			return "shared-account-session-" + encoded_url;
		}
	}
}
