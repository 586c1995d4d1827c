/*
 * Shows friends' live locations on a Google map and lets the user open screens to add or remove
 * friends. Setup happens in onViewCreated: a FriendsMapManager is built with a listener that shows
 * and hides the progress bar, its streams are started, and the map is loaded asynchronously and
 * then handed to the manager. The lifecycle callbacks forward to the MapView and start or stop the
 * manager's streams. The add and remove screens both use request code 1, and a RESULT_OK from
 * either makes the manager rebuild its streams and markers.
 */
package com.garvetec.beacon.friendsmap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.FriendStore;
import com.garvetec.beacon.activities.FriendsMapAddFriendActivity;
import com.garvetec.beacon.activities.FriendsMapRemoveActivity;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class FriendsMapFragment extends Fragment {
	private static final String TAG = FriendsMapFragment.class.getCanonicalName();

	/**
	 * Null until onViewCreated, which is why the lifecycle callbacks check it before forwarding.
	 */
	private MapView mapView = null;
	/**
	 * Assigned only in onMapLoaded; the location permission request is also issued only from
	 * there.
	 */
	private com.google.android.gms.maps.GoogleMap googleMap = null;
	private FriendsMapManager friendsMap;
	/**
	 * Ensures the toast check runs on the first onLoaded only, not on every later reconnect.
	 */
	private boolean firstRun = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_friends_map, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.friends_map_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Uses the same request code as the add-friend screen, so onActivityResult treats both
			// the same way.
			case R.id.remove:
				Intent intent = new Intent(getContext(), FriendsMapRemoveActivity.class);
				startActivityForResult(intent, 1);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Without this, onCreateOptionsMenu is never called and the remove item does not appear.
		setHasOptionsMenu(true);

		MaterialProgressBar progressBar = view.findViewById(R.id.progressBar);

		// With no friend streams, no SseListener exists to report loading or loaded, so the bar
		// would otherwise stay visible.
		if (FriendStore.getFriendStreams(getContext()).size() <= 0) {
			progressBar.setVisibility(View.GONE);
		}

		// These callbacks are reached from SseTask worker threads through the manager, so every
		// view change is posted to the UI thread.
		friendsMap = new FriendsMapManager(getActivity(), true, new FriendsMapManager.StateListener() {
			private void showProgressBar(MaterialProgressBar progressBar) {
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoading() {
				getActivity().runOnUiThread(() -> showProgressBar(progressBar));
			}

			@Override
			public void onLoaded() {
				getActivity().runOnUiThread(() -> hideProgressBar(progressBar));
			}

			private void hideProgressBar(MaterialProgressBar progressBar) {
				progressBar.setVisibility(View.GONE);
				if (firstRun) {
					firstRun = false;
					// allFinished is true when every stream's last status was STOPPED, and
					// markerCount counts one entry per stream.
					if (friendsMap.allFinished() && friendsMap.markerCount() > 0) {
						Toast.makeText(getContext(),
								R.string.friends_map_none,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Streams start before the map exists; updates that arrive before onMapLoaded creates the
		// markers find a null marker and are dropped.
		friendsMap.startSseListeners();

		mapView = view.findViewById(R.id.map);
		// MapView needs its lifecycle calls forwarded by hand, starting with onCreate.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(map -> onMapLoaded(map));

		FloatingActionButton fab = view.findViewById(R.id.fab);
		fab.setOnClickListener(view1 -> openAddFriend(view1));

		new Handler().postDelayed(() -> logSizes(progressBar), 2500);
	}

	private void onMapLoaded(com.google.android.gms.maps.GoogleMap map) {
		Log.i(TAG, "Map loaded!");

		mapView.onResume();
		googleMap = map;

		ThemeHelper.applyMapTheme(getContext(), map);

		// A placeholder view at zoom 15; the manager moves the camera to the first received
		// location at zoom 12.
		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 15));
		// setMap must come before resetMarkers, which adds the hidden markers to this map.
		friendsMap.setMap(map);
		friendsMap.resetMarkers();

		if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(true);
		}
		else {
			// The answer is handled in onRequestPermissionsResult, which matches on the permission
			// name rather than on this request code.
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		}
	}

	private void openAddFriend(View view) {
		Intent intent = new Intent(getContext(), FriendsMapAddFriendActivity.class);
		startActivityForResult(intent, 1);
	}

	private void logSizes(MaterialProgressBar progressBar) {
		mapView.getHeight();
		progressBar.getHeight();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (permissions.length == 1 &&
				permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
				grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Returns early unless fine or coarse location is now held; setMyLocationEnabled needs
			// one of them.
			if (android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}

			// googleMap is non-null here because the request is issued only after the map has
			// loaded.
			googleMap.setMyLocationEnabled(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK from the add or remove screen means the stored friend list may have changed,
		// so reset rebuilds the streams and markers.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && friendsMap != null) {
			friendsMap.reset();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onViewCreated has already started the streams; SseListener.start stops any
		// running task first, so this never leaves two tasks reading one stream.
		friendsMap.startListening();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
		// Stops the background tasks while the fragment is not visible; onResume starts them
		// again.
		friendsMap.stopListening();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}
}
