/*
 * Base class for the app's screens: onAttach takes the host Context as the ViewController through
 * which subclasses set the title, toolbar and buttons, navigate and show dialogs. onDetach
 * dismisses every dialog registered through addDialog or addProgressDialog, so none outlives the
 * fragment's attachment.
 */
package com.blogspot.belratia.wearher.pocketweather.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.blogspot.belratia.wearher.pocketweather.MainActivity;

import java.util.ArrayList;

public class ViewControllerFragment extends Fragment
{
    public static String logTag = "belratiaCode" + ViewControllerFragment.class.getSimpleName();
    /**
     * Null until onAttach, so getViewController returns null before the fragment is attached.
     */
    ViewController viewController = null;
    /**
     * Dialogs registered with this fragment; emptied in onDetach after each one is dismissed.
     */
    ArrayList<android.support.v7.app.AlertDialog> dialogs = new ArrayList<>();
    ArrayList<ProgressDialog> progressDialogs = new ArrayList<>();

    /**
     * Contract the host activity must implement; fragments reach navigation (the show methods
     * taking animated and addToBackStack), settings, progress, ads and full-screen control only
     * through it.
     */
    public interface ViewController
    {
        void showTemperaturePlotFull(boolean animated, boolean addToBackStack);
        void showProgressDialog(Context context, String title, String description, boolean determinate);
        void showDialog(android.support.v7.app.AlertDialog dialog);
        void showPressurePlot(boolean animated, boolean addToBackStack);
        void showPressurePlotFull(boolean animated, boolean addToBackStack);
        void showMessage(Context context, String title, String message);
        void showError(String description);
        void saveSetting(String key, String value);
        void showHumidityPlot(boolean animated, boolean addToBackStack);
        void showMeteogramFull(boolean animated, boolean addToBackStack);
        void setPermissionHandler(ViewControllerFragment handler);
        void setBackHandler(MainActivity.BackHandler backHandler);
        void setTitle(String title);
        void setBackButtonVisible(boolean backButtonVisible);
        void showLocationPage(boolean addToBackStack, boolean animated);
        void checkForecastAge(ViewControllerFragment fragment, Context context, long locationId);
        void showHomePage(boolean animated, boolean addToBackStack, String location);
        String getSetting(String key);
        void setHomeButtonVisible(boolean homeButtonVisible);
        void setProgressVisible(boolean progressVisible);
        void setStartupMode(boolean startupMode);
        void showTemperaturePlot(boolean animated, boolean addToBackStack);
        void showTutorial(boolean addToBackStack, boolean animated, int textNo);
        void showVisibilityPlotFull(boolean animated, boolean addToBackStack);
        void refresh();
        void showUvbIndexPlotFull(boolean animated, boolean addToBackStack);
        void maybeShowInterstitial();
        void exitFullScreen();
        void showLocationPage(boolean addToBackStack, boolean animated, String location);
        void showHumidityPlotFull(boolean animated, boolean addToBackStack);
        void showWindPlot(boolean animated, boolean addToBackStack);
        void downloadForecast(ViewControllerFragment fragment, String locationId);
        void onCreateAdView(View view);
        void showWindPlotFull(boolean animated, boolean addToBackStack);
        boolean isStartupMode();
        void setToolbarVisibility(int visibility);
        void showPrecipitationPlot(boolean animated, boolean addToBackStack);
        void showPrecipitationPlotFull(boolean animated, boolean addToBackStack);
        void showConfiguration(boolean animated, boolean addToBackStack);
        void showMeteogram(boolean animated, boolean addToBackStack);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The cast fails for any host that does not implement ViewController; the rethrow adds
            // the host's description so the mismatch surfaces at attach time.
            viewController = (ViewController)context;

        }catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement ViewController");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dismissing before clearing means a dialog still showing when the fragment detaches is
        // closed rather than leaving its window behind.
        for(android.support.v7.app.AlertDialog dialog : dialogs)
        {
            dialog.dismiss();
        }

        dialogs.clear();

        for(ProgressDialog dialog : progressDialogs)
        {
            dialog.dismiss();
        }

        progressDialogs.clear();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onPrepare() {
    }

    /**
     * Dialogs added here are dismissed in onDetach(). A dialog added twice is dismissed
     * twice.
     */
    public void addDialog(android.support.v7.app.AlertDialog dialog)
    {
        dialogs.add(dialog);
    }

    /**
     * Same rule as addDialog, for ProgressDialog instances.
     */
    public void addProgressDialog(ProgressDialog dialog){
        progressDialogs.add(dialog);
    }

    public ViewController getViewController()
    {
        // Returns the host cast in onAttach; onDetach does not clear it, so it still refers to the
        // old host afterward.
        return this.viewController;
    }

    /**
     * Empty by default, so permission results are ignored unless a subclass overrides it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

    }
}
