/*
 * Lists saved locations from a readable database in a RecyclerView and lets the user add one
 * through the location page while fewer than three are saved. The database is opened when the view
 * is created and closed when it is destroyed, so the adapter can only use it in between. On each
 * resume, if a location is pending in the newLocation setting, its forecast is downloaded half a
 * second later.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.blogspot.belratia.wearher.pocketweather.R;
import com.blogspot.belratia.wearher.pocketweather.SavedLocation;
import com.blogspot.belratia.wearher.pocketweather.adapter.LocationAdapter;
import com.blogspot.belratia.wearher.pocketweather.database.ATableOpenHelper;

public class LocationListFragment extends ViewControllerFragment {
    public static String TAG = "f";

    private RecyclerView recyclerView;
    /**
     * Open only between onViewCreated and onDestroyView, and shared with the adapter.
     */
    private SQLiteDatabase database;



    /**
     * Empty public constructor, which the platform uses when it recreates the fragment.
     */
    public LocationListFragment()
    {
    }

    @Override
    public void onResume() {
        super.onResume();
        getViewController().refresh();
        // A missing or empty setting means no location is waiting.
        final String pendingLocation = getViewController().getSetting("newLocation");
        if((pendingLocation!=null)&&(!pendingLocation.equals("")))
        {
            // open the newly added location after a short delay
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The delay runs on its own thread so the UI thread is not blocked.
                        // Navigation is posted back and happens only if isAdded() holds at that
                        // moment.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Posting through recyclerView moves the download call back onto the UI
                    // thread.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isAdded())
                                getViewController().downloadForecast(LocationListFragment.this, pendingLocation);
                        }
                    });
                }
            }).start();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_locations_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViewController().setTitle(getString(R.string.location_list));
        getViewController().setBackButtonVisible(false);
        getViewController().setHomeButtonVisible(false);
        recyclerView = (RecyclerView) view.findViewById(R.id.groups_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        // The adapter reads from this database. onDestroyView() closes it and detaches the adapter.
        ATableOpenHelper helper = new ATableOpenHelper(getContext());
        database = helper.getReadableDatabase();
        recyclerView.setAdapter(new LocationAdapter(database, recyclerView, this));
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding stops at three saved locations: a count above 2 shows the limit message
                // instead of opening the location page.
                if(SavedLocation.count(getContext())>2)
                    getViewController().showMessage(getContext(), getString(R.string.location_limit_title),
                            getString(R.string.location_limit_content));
                else {
                    // The progress dialog is shown before the location page opens.
                    getViewController().showProgressDialog(getContext(),
                            "", getString(R.string.location_loading), false);
                    getViewController().showLocationPage(true, true);
                }
            }
        });
        getViewController().onCreateAdView(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        database.close();
        recyclerView.setAdapter(null);
    }
}
