/*
 * Shows rides as a paged list fetched with Volley from the rides API, with pull-to-refresh,
 * endless scrolling, opening a ride in RideActivity and bulk deletion. loadPage sends a GET for
 * one page; onPageLoaded passes the JSON to parseRides, which updates perPage and total and then
 * replaces or appends adapter items on the UI thread. The scroll listener requests the next page
 * once the last row is visible, held back by the loading flag, ignoreNextScroll and the total
 * count. swipeRefreshNoRides is shown when the adapter is empty and swipeRefresh otherwise; both
 * reload page 1.
 */
package com.garvetec.beacon.rides;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.RideActivity;
import com.garvetec.beacon.util.AuthHeaders;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RidesFragment extends Fragment {

    private final static String TAG = RidesFragment.class.getName();

    private SwipeRefreshLayout swipeRefresh;
    private SwipeRefreshLayout swipeRefreshNoRides;
    private RecyclerView recyclerView;
    private RidesAdapter adapter;

    private RequestQueue requestQueue = null;

    /**
     * loaded turns true once a page has been shown, so onStart stops loading on each start.
     * perPage starts at 1 so page arithmetic before the first reply divides by 1; total starts at
     * -1, which no item count can equal, so paging isn't cut off before the server reports a
     * total.
     */
    private boolean loaded = false;
    private int perPage = 1;
    private int total = -1;
    /**
     * loading is true from sending a page request until its reply or error arrives. firstResume
     * skips the empty-state check on the first onResume, when no reply has arrived yet;
     * ignoreNextScroll swallows the scroll event caused by removing deleted rows.
     */
    private boolean loading = false;
    private boolean firstResume = true;
    private boolean ignoreNextScroll = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rides, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter belongs to the fragment instance, so onViewCreated attaches the same items
        // to each new RecyclerView.
        if (adapter == null) {
            adapter = new RidesAdapter(getActivity(), new ArrayList<>());
        }

        adapter.setListener(new RidesAdapter.RideActionListener() {
            @Override
            public void onRideOpened(Ride ride) {
                Log.i(TAG, "Clicked on ride, id=" + ride.getId());
                Intent intent = new Intent(getActivity(), RideActivity.class);
                intent.putExtra("ride", ride);
                // Request code 1 is matched in onActivityResult, where RESULT_OK empties the list
                // and loads page 1 again.
                startActivityForResult(intent, 1);
            }

            @Override
            public void onRidesDeleted(List<Ride> rides) {
                deleteRides(rides);
            }
        });
    }

    /**
     * Posts a body of the form {"ids": [...]} with auth headers; onDeleteSuccess removes the ids
     * listed in the reply's deleted array. If building the JSON fails, nothing is sent.
     */
    private void deleteRides(List<Ride> rides) {
        Toast.makeText(getContext(), R.string.rides_fragment_deleting, Toast.LENGTH_SHORT)
            .show();

        JSONArray idsArray = new JSONArray();
        for(Ride ride : rides)
            idsArray.put(ride.getId());

        JSONObject jsonRequest = new JSONObject();

        try {
            jsonRequest.put("ids", idsArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JsonObjectRequest jsObjRequest;
        jsObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                DeviceHelper.getApiUrl(getContext(), R.string.ride_delete_url),
                jsonRequest,
                this::onDeleteSuccess,
                this::onDeleteError) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(RidesFragment.this.getActivity());
            }
        };

        // requestQueue is created in onViewCreated, so deletion needs the view to exist.
        requestQueue.add(jsObjRequest);
    }

    private void onDeleteSuccess(JSONObject response) {
        Toast.makeText(getContext(), R.string.rides_fragment_deleted, Toast.LENGTH_SHORT)
                .show();

        try {
            List<Long> rideIds = new ArrayList<>();
            JSONArray deleted = response.getJSONArray("deleted");

            for(int i = 0; i < deleted.length(); i++)
                rideIds.add(deleted.getLong(i));

            // Removing rows shifts the list and fires onScrolled; this flag keeps that one event
            // from starting a next-page load.
            ignoreNextScroll = true;

            if(adapter != null)
                adapter.removeRidesById(rideIds);
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
        }

        // Runs whether or not parsing the reply succeeded, so the list is resynced from page 1
        // either way. reloadRides calls loadPage with page 1, and page 1 replaces the items rather
        // than appending.
        new Handler().postDelayed(this::reloadRides, 400);
    }

    private void reloadRides() {
        loadPage(1, false);
    }

    private void onDeleteError(VolleyError volleyError) {
        Log.e(TAG, String.valueOf(volleyError.getMessage()));
        Toast.makeText(getContext(), R.string.ride_activity_could_not_delete, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is emptied at once and page 1 fetched; its reply replaces the items because
        // page 1 never appends.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            adapter.clearRides();
            loadPage(1, true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no context nothing is set up and requestQueue stays null.
        if (getContext() == null) {
            return;
        }

        requestQueue = Volley.newRequestQueue(getContext());

        recyclerView = view.findViewById(R.id.listView);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorAccent));
        swipeRefreshNoRides = view.findViewById(R.id.swipeRefreshNoRides);
        swipeRefreshNoRides.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorAccent));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(
            new DividerItemDecoration(getContext(), layoutManager.getOrientation())
        );

        // Loads the next page once the end of the list is reached
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // E.g. with perPage 20 and 40 rows loaded, the end is reached when
                // firstVisibleItem plus visibleCount is at least 40, and page 40 / 20 + 1 = 3 is
                // requested. findFirstVisibleItemPosition returns -1 when nothing is shown, which
                // the check below rejects.
                int visibleCount = layoutManager.getChildCount();
                int totalCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if(loading)
                    return;

                if(ignoreNextScroll) {
                    ignoreNextScroll = false;
                    return;
                }

                // Once the row count equals the server's total, every ride is loaded and no
                // further page is requested.
                if(totalCount == total)
                    return;

                if (firstVisibleItem + visibleCount >= totalCount && firstVisibleItem >= 0) {

                    Log.i(TAG, "Should load more items.");
                    Log.i(TAG, "Current Page -> " + (totalCount / perPage));

                    loadPage(totalCount / perPage + 1, true);
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        // Both layouts run the same page 1 load; only one of them is visible at a time.
        swipeRefresh.setOnRefreshListener(this::refreshRides);
        swipeRefreshNoRides.setOnRefreshListener(this::refreshRidesNoRides);
    }

    private void refreshRides() {
        loadPage(1, true);
    }

    private void refreshRidesNoRides() {
        loadPage(1, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Covers the first start and any later start before a page has been shown.
        if (!loaded) {
            loadPage(1, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume - rides: " + adapter.getItemCount());
        // From the second resume on, such as after returning from RideActivity, the visible layout
        // is chosen by whether the adapter holds any rows, the same rule showRides applies.
        if(firstResume) {
            firstResume = false;
        } else {
            if (adapter.getItemCount() <= 0) {
                swipeRefreshNoRides.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.GONE);
            } else {
                swipeRefreshNoRides.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Page 1 turns on both spinners by posting to each layout. For a later page with animate true
     * the method runs twice: the first pass adds the loading row and schedules a second pass 500
     * ms later with animate false, which sends the request. loading is set on the first pass, so
     * scrolls in between start no second load. The page number travels to onPageLoaded, where page
     * 1 replaces the items and later pages append.
     */
    private void loadPage(final int page, boolean animate) {
        if (getActivity() == null)
            return;

        if (page == 1) {
            swipeRefresh.post(this::showMainRefreshing);
            swipeRefreshNoRides.post(this::showNoRidesRefreshing);
        }

        loading = true;

        // Show the loading item first, then request the page a bit later
        if (page > 1 && animate) {
            getActivity().runOnUiThread(this::postLoadingItem);
            new Handler().postDelayed(() -> loadPageDelayed(page), 500);
            return;
        }

        Log.i(TAG, "Requesting rides..");

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ACCOUNT", getActivity().MODE_PRIVATE);
        String token = sharedPreferences.getString("token", "");

        Log.i(TAG, "Token present: " + !token.isEmpty());

        JsonObjectRequest jsObjRequest;
        jsObjRequest = new JsonObjectRequest(
                Request.Method.GET,
                DeviceHelper.getApiUrl(getContext(), R.string.rides_url) + "?page=" + String.valueOf(page),
                null,
                (response) -> onPageLoaded(page, response),
                this::onLoadError) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(RidesFragment.this.getContext());
            }
        };

        requestQueue.add(jsObjRequest);
    }

    private void showMainRefreshing() {
        swipeRefresh.setRefreshing(true);
    }

    private void showNoRidesRefreshing() {
        swipeRefreshNoRides.setRefreshing(true);
    }

    /**
     * RecyclerView rejects adapter changes while it is dispatching a scroll callback, so the
     * insert is posted to run in a later message.
     */
    private void postLoadingItem() {
        new Handler().post(this::addLoadingItem);
    }

    private void addLoadingItem() {
        adapter.addLoadingItem();
    }

    private void loadPageDelayed(final int page) {
        loadPage(page, false);
    }

    /**
     * Both spinners stop and loading clears before parsing, so a malformed reply still leaves the
     * list able to load again.
     */
    private void onPageLoaded(int page, JSONObject response) {
        swipeRefresh.setRefreshing(false);
        swipeRefreshNoRides.setRefreshing(false);
        loading = false;

        parseRides(response, page > 1);
    }

    private void onLoadError(VolleyError volleyError) {
        swipeRefresh.setRefreshing(false);
        swipeRefreshNoRides.setRefreshing(false);
        loading = false;
        // Drops the loading row of a later page; nothing else is appended.
        if (adapter.getItemCount() > 0)
            adapter.appendRides(new ArrayList<>());

        Log.e(TAG, "Error: " + volleyError.getClass().getName());
        Toast.makeText(getActivity(), getString(R.string.rides_fragment_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestQueue != null) {
            // The filter matches every request, so all queued and running requests are cancelled.
            requestQueue.cancelAll(request -> true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onViewCreated makes a new queue for each view.
        if (requestQueue != null)
            requestQueue.stop();
    }

    /**
     * A single malformed ride is reported and skipped while the rest are kept; a missing per_page,
     * total or data key aborts the whole page and leaves the adapter as it was. perPage and total
     * are stored before data is read, so they change even when data is missing.
     */
    private void parseRides(JSONObject json, boolean append) {
        List<Ride> rides = new ArrayList<>();
        try {
            perPage = json.getInt("per_page");
            total = json.getInt("total");
            JSONArray jsonArray = json.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    rides.add(Ride.fromJson(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Sentry.capture(e);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return;
        }

        // The adapter is changed on the UI thread, and only while getActivity() is non-null.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> showRides(append, rides));
    }

    private void showRides(boolean append, List<Ride> rides) {
        // E.g. a page 1 reply with an empty data array replaces the list with nothing, so the
        // empty-state layout is shown.
        loaded = true;

        if (append)
            adapter.appendRides(rides);
        else
            adapter.replaceRides(rides);

        if (adapter.getItemCount() <= 0) {
            swipeRefreshNoRides.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
        } else {
            swipeRefreshNoRides.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        }
    }
}
