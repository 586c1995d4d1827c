/*
 * Keeps one SseListener and one map marker per friend stream from FriendStore, both keyed by the
 * stream URL, and turns stream events into marker updates. Events arrive on SseTask worker
 * threads, and marker changes are posted to the activity's UI thread. Each stream's loading flag
 * is merged into one onLoading or onLoaded call to the owner's StateListener, and each stream's
 * STOPPED flag can be checked through allFinished. Callers use startSseListeners, then setMap,
 * then resetMarkers; reset needs setMap to have run first.
 */
package com.garvetec.beacon.friendsmap;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garvetec.beacon.FriendStore;
import com.garvetec.beacon.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FriendsMapManager {
	private static final String TAG = FriendsMapManager.class.getCanonicalName();

	/**
	 * Serves two purposes: SseListener reports one stream's progress through it, and the owner
	 * receives the merged state for all streams through it.
	 */
	public interface StateListener {
		void onLoading();
		void onLoaded();
	}

	private Activity activity;
	private boolean centerOnFirst;
	private StateListener stateListener = null;
	private com.google.android.gms.maps.GoogleMap map = null;
	/**
	 * Maps a stream URL to its marker; the value is null until resetMarkers creates one, and
	 * updates for a null marker are dropped.
	 */
	private HashMap<String, Marker> markers = new HashMap<>();
	private HashMap<String, SseListener> sseListeners = new HashMap<>();
	/**
	 * True means the stream has not yet received its first line.
	 */
	private Map<String, Boolean> loadingStates = new ConcurrentHashMap<>();
	/**
	 * Written from worker threads, hence concurrent maps; true means the stream's last status was
	 * STOPPED.
	 */
	private Map<String, Boolean> finishedStates = new ConcurrentHashMap<>();
	/**
	 * Never cleared, so the camera is centered once per manager, even across reset.
	 */
	private boolean cameraCentered;

	public FriendsMapManager(Activity activity, boolean centerOnFirstMarker) {
		this.activity = activity;
		centerOnFirst = centerOnFirstMarker;
	}

	public FriendsMapManager(Activity activity, boolean centerOnFirstMarker, StateListener stateListener) {
		this(activity, centerOnFirstMarker);
		this.stateListener = stateListener;
	}

	public void startListening() {
		for (SseListener sseListener : sseListeners.values()) {
			sseListener.start();
		}
	}

	public void stopListening() {
		for (SseListener sseListener : sseListeners.values()) {
			sseListener.stop();
		}
	}

	/**
	 * map.clear removes every marker from the map, so the stored Marker objects are stale;
	 * restarting the streams and recreating the markers restores one marker per current friend.
	 */
	void reset() {
		map.clear();
		startSseListeners();
		resetMarkers();
	}

	public void setMap(com.google.android.gms.maps.GoogleMap map) {
		this.map = map;
	}

	/**
	 * Any old tasks are stopped and forgotten first, so running this again never leaves two tasks
	 * reading the same stream, nor a removed friend's stream.
	 */
	public void startSseListeners() {
		for (SseListener sseListener : sseListeners.values()) {
			sseListener.stop();
		}
		sseListeners.clear();
		// Drops every key, including removed friends; the loop below adds null placeholders that
		// resetMarkers later fills in.
		markers.clear();
		loadingStates.clear();
		finishedStates.clear();
		Iterable<Pair<String, String>> friendsSseLinks = FriendStore.getFriendStreams(activity);
		for (Pair<String, String> friendSseLink : friendsSseLinks) {
			String sseLink = friendSseLink.first;
			String accountPassword = friendSseLink.second;
			markers.put(sseLink, null);
			Log.i("SSE", "buildSSEListener - " + sseLink);
			sseListeners.put(sseLink, createSseListener(sseLink, accountPassword));
			sseListeners.get(sseLink).start();
			finishedStates.put(sseLink, false);
			loadingStates.put(sseLink, true);
		}
	}

	/**
	 * Returns true when there are no streams.
	 */
	boolean allFinished() {
		for (boolean finished : finishedStates.values()) {
			if (!finished)
				return false;
		}
		return true;
	}

	/**
	 * Counts keys, including null placeholders, so after startSseListeners this equals the number
	 * of friend streams.
	 */
	int markerCount() {
		return markers.size();
	}

	public void resetMarkers() {
		// put on an existing key does not change the map's structure, so nulling entries during
		// this iteration is allowed.
		for (String sseLink : markers.keySet()) {
			Marker marker = markers.get(sseLink);
			if (marker != null) {
				marker.remove();
				markers.put(sseLink, null);
			}
		}

		LatLng defaultPos = new LatLng(0.0, 0.0);
		Iterable<Pair<String, String>> friendsSseLinks = FriendStore.getFriendStreams(activity);
		for (Pair<String, String> friendSseLink : friendsSseLinks) {
			String sseLink = friendSseLink.first;

			// Each marker starts hidden at (0, 0), drawn below the others, until the first
			// location for its stream arrives.
			Marker marker = map.addMarker(
					new MarkerOptions().position(defaultPos));

			marker.setZIndex(-1f);
			marker.setVisible(false);
			markers.put(sseLink, marker);
		}
	}

	private SseListener createSseListener(String sseLink, String accountPassword) {
		SseListener.SseCallback callback = new SseListener.SseCallback() {
			@Override
			public void onLocationUpdate(String firstname, String lastname, double latitude, double longitude) {
				// Any non-STOPPED update marks the stream as unfinished again.
				finishedStates.put(sseLink, false);
				Marker marker = markers.get(sseLink);
				// Updates that arrive before setMap and resetMarkers, or for a URL with no marker,
				// are dropped.
				if (map == null || activity == null || marker == null) {
					return;
				}
				// Builds the icon text from the initials, e.g. "ada" and "lovelace" give "AL" with
				// title "ada lovelace"; only "bob" gives "B"; no names give "?".
				boolean noFirst = firstname == null || firstname.length() < 1;
				boolean noLast = lastname == null || lastname.length() < 1;
				String letter;
				String name;
				if (noFirst && noLast) {
					letter = "?";
					name = activity.getString(R.string.friends_map_no_name);
				}
				else if (noLast) {
					letter = String.valueOf(firstname.toUpperCase().charAt(0));
					name = firstname;
				}
				else if (noFirst) {
					letter = String.valueOf(lastname.toUpperCase().charAt(0));
					name = lastname;
				}
				else {
					letter = String.format("%c%c", firstname.toUpperCase().charAt(0), lastname.toUpperCase().charAt(0));
					name = firstname + " " + lastname;
				}
				Log.i(TAG, letter + " -> " + latitude + ", " + longitude);
				final String finalLetter = letter;
				final String finalName = name;
				// Marker and map calls must run on the UI thread, and this callback runs on an
				// SseTask worker thread.
				activity.runOnUiThread(() -> placeMarker(latitude, longitude, marker, finalLetter, finalName));
			}

			private void placeMarker(double latitude, double longitude, Marker marker, String letter, String name) {
				// With centerOnFirst set, the first location placed by any stream moves the camera
				// there at zoom 12.
				if (centerOnFirst && ! cameraCentered) {
					map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
					cameraCentered = true;
				}

				com.google.maps.android.ui.IconGenerator iconFactory;
				// A new red-style IconGenerator is built for every update, and the initials are
				// rendered as the marker's bitmap.
				iconFactory = new com.google.maps.android.ui.IconGenerator(activity);
				iconFactory.setStyle(com.google.maps.android.ui.IconGenerator.STYLE_RED);
				marker.setVisible(true);
				marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(letter)));
				marker.setTitle(name);
				marker.setPosition(new LatLng(latitude, longitude));
			}

			@Override
			public void onStopped() {
				// A STOPPED status hides the marker but keeps it, so a later location update shows
				// it again.
				finishedStates.put(sseLink, true);
				Marker marker = markers.get(sseLink);
				if (map == null || activity == null || marker == null) {
					return;
				}
				activity.runOnUiThread(() -> hideMarker(marker));
			}

			private void hideMarker(Marker marker) {
				marker.setVisible(false);
			}
		};

		// Records this stream's own state, then recomputes the merged state for the owner.
		return new SseListener(activity, sseLink, accountPassword, new StateListener() {
			@Override
			public void onLoading() {
				loadingStates.put(sseLink, true);
				notifyListener();
			}

			@Override
			public void onLoaded() {
				loadingStates.put(sseLink, false);
				notifyListener();
			}
		}, callback);
	}

	/**
	 * Reports onLoaded only when no stream is still loading; e.g. with three streams where one is
	 * still true, it reports onLoading. With no streams it reports onLoaded.
	 */
	private void notifyListener()
	{
		if (null == stateListener)
			return;
		Log.i(TAG, "notifyIsLoaded");
		boolean allLoaded = true;
		for (boolean loading : loadingStates.values()) {
			if (loading) {
				allLoaded = false;
				break;
			}
		}
		Log.i(TAG, "allLoaded: " + allLoaded);
		if (allLoaded)
			stateListener.onLoaded();
		else
			stateListener.onLoading();
	}
}
