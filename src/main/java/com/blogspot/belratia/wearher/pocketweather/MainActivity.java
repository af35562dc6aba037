/*
 * Hosts every screen of the weather app in a single content frame and serves as the ViewController
 * that its fragments call back into for navigation, dialogs, toolbar and drawer state, one-shot
 * settings hand-off and forecast downloads. Each show method first tries to return to a back-stack
 * entry named after the fragment class; otherwise it builds a new fragment and passes it to
 * showFragment, which replaces the frame and then offers an interstitial ad. Back presses go first
 * to a registered BackHandler, then to the open drawer, then to the back stack. The adsSuppressed
 * flag, set on first run or through setStartupMode, blocks interstitials and changes how
 * exitFullScreen treats the last screen. Most UI work is posted to the toolbar's message queue, so
 * it runs on the UI thread after onCreate has assigned the toolbar.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.blogspot.belratia.wearher.pocketweather.consent.ConsentManager;
import com.blogspot.belratia.wearher.pocketweather.fragments.ConfigurationFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.ForecastListFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.HomePageFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.HumidityPlotFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.HumidityPlotFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.LocationListFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.LocationPageFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.MeteogramFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.MeteogramFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.PrecipitationFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.PrecipitationFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.PressureFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.PressureFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.SunAndMoonFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.TemperaturePlotFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.TemperaturePlotFragment2;
import com.blogspot.belratia.wearher.pocketweather.fragments.TutorialInfoFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.UvbIndexFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.UvbIndexFullFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.ViewControllerFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.VisibilityFullFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.VisibilityPlotFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.WebInfoFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.WindFragment;
import com.blogspot.belratia.wearher.pocketweather.fragments.WindFullPlotFragment;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity
        implements ViewControllerFragment.ViewController {
    /**
     * Name of the private SharedPreferences file that maybeShowRateDialog uses for its rateNumber,
     * rateTimer and rateDone entries. It is public so other classes can open the same file.
     */
    public static final String
            prefsName = MainActivity.class.getSimpleName() + "Data";
    /**
     * Log tag used for the ad, consent and permission messages written by this activity.
     */
    static final String
            logTag = "appCode" + MainActivity.class.getSimpleName();
    /**
     * Static, so it reflects whichever instance last ran onResume or onPause. isActivityResumed
     * reads it without needing an activity reference.
     */
    private static boolean resumed = false;
    /**
     * Epoch milliseconds of the last interstitial shown. It is static, so the 5-minute spacing
     * carries across activity recreation within the process. The starting value of 0 lets the
     * first loaded ad show at once.
     */
    private static long lastAdShownAt = 0L;
    /**
     * Keyed by location id, holding the earliest forecast timestamp as a string. It is static, so
     * it survives activity recreation but not the process, and it holds back the repeated
     * "forecast ageing" prompt in checkForecastAge.
     */
    private static HashMap<Long, String> forecastStamps = new HashMap<>();
    /**
     * Fragment that receives forwarded permission results. Each setPermissionHandler call replaces
     * it.
     */
    private ViewControllerFragment permissionHandler;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Stays null until onCreateOptionsMenu runs, so setSettingsItemVisible has no effect before
     * then.
     */
    private Menu optionsMenu;
    /**
     * Holds only the most recent progress dialog. refresh and onDetachedFromWindow dismiss only
     * this one.
     */
    private ProgressDialog progressDialog;
    /**
     * Optional hook that gets the first chance at back presses in onBackPressed and
     * exitFullScreen.
     */
    private BackHandler backHandler;
    /**
     * The single tracked alert. showMessage and showDialog dismiss the previous one before storing
     * the new one, so at most one tracked alert stays open.
     */
    private AlertDialog alertDialog;
    /**
     * Stays null until the runnable posted by loadInterstitialAd has run.
     */
    private InterstitialAd interstitialAd;
    /**
     * True in startup mode. It blocks interstitials in maybeShowInterstitial and makes
     * exitFullScreen move the task to the back instead of popping the last screen.
     */
    private boolean adsSuppressed = false;
    /**
     * Queue of one-shot key/value hand-offs: saveSetting appends to it and getSetting removes what
     * it returns.
     */
    private ArrayList<PendingValue> pendingValues = new ArrayList<>();

    /**
     * Replaces whatever is in frame_content with the given fragment. When an entry is recorded, it
     * is named after the fragment's simple class name, which is the name the show methods later
     * pass to popBackStackImmediate to return to it. Without the back-stack entry, pressing back
     * skips this screen.
     */
    private void showFragment(
            final FragmentActivity activity, final Fragment fragment,
            final boolean addToBackStack, boolean animated) {
        final String backStackTag = fragment.getClass().getSimpleName();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animated) {
            // The four animations are, in order, enter, exit, pop-enter and pop-exit. They only
            // apply when animated is true.
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_in,
                    R.anim.slide_left_out, R.anim.slide_right_out);
        }
        if (addToBackStack) {
            transaction.replace(R.id.frame_content, fragment);
            transaction.addToBackStack(backStackTag);
        } else {
            transaction.replace(R.id.frame_content, fragment);
        }
        // An IllegalStateException is printed, not rethrown. maybeShowInterstitial still
        // runs afterwards.
        try {
            transaction.commit();
            // Runs the replace synchronously, so the new fragment is attached before this method
            // returns and before any later back-stack lookup.
            fragmentManager.executePendingTransactions();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
        // Each navigation here may show an interstitial. maybeShowInterstitial applies its own
        // suppression and 5-minute spacing.
        maybeShowInterstitial();
    }

    /**
     * Toggles the toolbar menu's settings item. It does nothing until onCreateOptionsMenu has
     * stored the menu, or if that menu has no such item.
     */
    private void setSettingsItemVisible(boolean status) {
        if (optionsMenu == null)
            return;
        MenuItem item;
        if ((item = optionsMenu.findItem(R.id.action_settings)) != null)
            item.setVisible(status);
    }

    /**
     * Returns true when the last lifecycle callback seen by any instance was onResume rather than
     * onPause.
     */
    public static boolean isActivityResumed() {
        return resumed;
    }

    /**
     * Counts calls (one per onCreate) in preferences and shows a rating prompt once enough calls
     * and enough time have accumulated. Choosing "rate" opens the store and stops further prompts.
     * Choosing "later" leaves the counters reset, so both thresholds start over.
     */
    private void maybeShowRateDialog() {
        SharedPreferences preferences
                = getSharedPreferences(prefsName, MODE_PRIVATE);
        int rateCtrl = preferences.getInt("rateNumber", 0);
        // A missing timer defaults to now, and a stored 0 is also replaced with now, so the 10-day
        // clock starts on the first call.
        long rateTimer = preferences.getLong("rateTimer",
                System.currentTimeMillis());
        boolean rateDone = preferences.getBoolean("rateDone", false);
        if (rateTimer == 0)
            rateTimer = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences.edit();
        // The incremented count and the timer are saved before the threshold test, so every call
        // is counted, even those that return early.
        editor.putInt("rateNumber", rateCtrl + 1);
        editor.putLong("rateTimer", rateTimer);
        editor.putBoolean("rateDone", rateDone);
        editor.apply();
        // 1000*60*60*24*10 = 864,000,000 ms (10 days), which fits in an int before it is added to
        // the long timer. Example: the stored count reaches 10 on the eleventh call. If the timer
        // was set 11 days earlier and rateDone is false, the prompt is shown; at 9 days it
        // returns.
        if (rateDone || rateCtrl < 10
                || System.currentTimeMillis() < rateTimer
                + 1000 * 60 * 60 * 24 * 10)
            return;
        // Resets the count to 0 and the timer to now before showing the prompt, so dismissing it
        // or choosing "later" requires another 10 calls and 10 days. commit writes synchronously,
        // replacing the values queued by the earlier apply.
        editor.putInt("rateNumber", 0);
        editor.putLong("rateTimer", System.currentTimeMillis());
        editor.putBoolean("rateDone", false);
        editor.commit();
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.rateTitle)
                .setMessage(R.string.rateMessage)
                .setPositiveButton(R.string.rateOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openAppStore();
                        SharedPreferences preferences
                                = getSharedPreferences(prefsName, MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // Setting rateDone makes the first check in the threshold test return
                        // early on every later call.
                        editor.putBoolean("rateDone", true);
                        editor.apply();
                    }
                })
                .setNegativeButton(R.string.rateLater,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
        b.create();
        b.show();
    }

    /**
     * Posted to the toolbar so it runs on the UI thread after current work. Each run creates a
     * fresh interstitial, which replaces any earlier one, and starts loading it. Nothing happens
     * if called before onCreate has set the toolbar.
     */
    private void loadInterstitialAd() {
        if (toolbar == null)
            return;
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                interstitialAd = new InterstitialAd(MainActivity.this);
                interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(logTag, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        String reason;
                        // Maps the failure code to text only for the debug log. Unlisted codes log
                        // an empty reason.
                        switch (i) {
                            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                reason = "Internal error";
                                break;
                            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                reason = "Invalid request";
                                break;
                            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                reason = "Network Error";
                                break;
                            case AdRequest.ERROR_CODE_NO_FILL:
                                reason = "No fill";
                                break;
                            default:
                                reason = "";
                        }
                        Log.d(logTag, String.format("onAdFailedToLoad (%s)", reason));
                    }

                    @Override
                    public void onAdOpened() {
                        Log.d(logTag, "onAdOpened");
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d(logTag, "onAdClosed");
                        // Starts loading the next interstitial as soon as one closes, so a loaded
                        // ad is ready for the next maybeShowInterstitial.
                        interstitialAd.loadAd(ConsentManager.buildAdRequest(MainActivity.this));

                        super.onAdClosed();
                    }

                });
                AdRequest adRequest = ConsentManager.buildAdRequest(MainActivity.this);
                interstitialAd.loadAd(adRequest);
            }
        });
    }

    @Override
    public void showMessage(final Context context,
                            String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        if (alertDialog != null)
            alertDialog.dismiss();
        alertDialog = b.show();
    }

    @Override
    public void showProgressDialog(Context context, String title,
                          String message, boolean determinate) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        if (determinate) {
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(
                    ProgressDialog.STYLE_HORIZONTAL);
        }
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.show();
    }

    @Override
    public void showDialog(AlertDialog dialog) {
        if (alertDialog != null)
            alertDialog.dismiss();
        alertDialog = dialog;
    }

    @Override
    public void setBackHandler(final BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void setPermissionHandler(ViewControllerFragment viewControllerFragment) {
        this.permissionHandler = viewControllerFragment;
    }

    @Override
    public void checkForecastAge(final ViewControllerFragment fragment,
                                  final Context context, final long locationId) {
        if (toolbar == null)
            return;
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                SavedLocation savedLocation
                        = new SavedLocation();
                savedLocation.loadById(context, locationId + "");
                WeatherRecord weatherRecord = new WeatherRecord();
                long time = weatherRecord.findEarliestTimestamp(context, locationId);
                // The cast applies to the sum, and both divisions are integer divisions. Example:
                // if the earliest record is 24 h old, (86400+5400)/3600 = 25, 25/3 = 8, and 8+1 =
                // 9, which gives the reminder branch. The reminder needs an age of at least 19.5 h
                // (75600/3600 = 21 → 7 → 8). The outdated branch needs at least 115.5 h
                // (421200/3600 = 117 → 39 → 40).
                int hourDiff = (int) (TimeUtils.currentUtcSeconds() + 5400L - time)
                        / 3600 / 3 + 1;
                // This branch ignores forecastStamps, so it prompts on every call while the data
                // stays this old.
                if (hourDiff >= 40
                        && !ForecastDownloadTask.isDownloading()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.forecast_outdated));
                    builder.setMessage(getString(R.string.forecast_download_question));
                    builder.setPositiveButton(context.getString(R.string.dowload),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    downloadForecast(fragment, locationId + "");
                                }
                            });
                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    // Tracked through showDialog, so a newer dialog or detaching the window closes
                    // it.
                    showDialog(builder.show());
                } else if (hourDiff >= 8
                        && !ForecastDownloadTask.isDownloading()) {
                    // Prompts only the first time a location is seen or when its earliest
                    // timestamp differs from the one recorded at the last prompt. Repeated calls
                    // with unchanged data return here without a dialog.
                    if (forecastStamps.get(locationId) == null)
                        forecastStamps.put(locationId, time + "");
                    else {
                        String test
                                = forecastStamps.get(locationId);
                        if ((time + "").equals(test))
                            return;
                        forecastStamps.put(locationId, time + "");
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // This reminder is titled with the location name, while the outdated prompt
                    // uses a generic title.
                    builder.setTitle(savedLocation.getName());
                    builder.setMessage(getString(R.string.forecast_download_question));
                    builder.setPositiveButton(context.getString(R.string.dowload),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    downloadForecast(fragment, locationId + "");
                                }
                            });
                    builder.setNegativeButton(getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    showDialog(builder.show());
                }
            }
        });
    }

    @Override
    public void downloadForecast(ViewControllerFragment fragment,
                                 String toLocation) {
        Context context;
        if ((context = fragment.getContext()) == null)
            return;
        ConnectivityManager cManager = (ConnectivityManager)
                context.getSystemService(CONNECTIVITY_SERVICE);
        if (cManager != null) {
            NetworkInfo nwInfo = cManager.getActiveNetworkInfo();
            if (nwInfo == null || !nwInfo.isConnected()) {
                showMessage(fragment.getContext(), "",
                        getString(R.string.downloading_check_network_connection));
                return;
            }
        }
        ForecastDownloadTask.startDownload(fragment, toLocation);
    }

    @Override
    public void showError(String s) {
        if (toolbar == null) return;
        Snackbar.make(toolbar, s, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

    @Override
    public void saveSetting(String key, String value) {
        PendingValue pendingValue = new PendingValue();
        pendingValue.key = key;
        pendingValue.value = value;
        pendingValues.add(pendingValue);
    }

    /**
     * Shows the home page without a location argument.
     */
    public void showHomePage(boolean animated,
                                   boolean addToBackStack) {
        String tag = HomePageFragment.class.getSimpleName();
        // With flag 0, popBackStackImmediate pops every entry above the one with this name and
        // leaves that entry on top. It returns true only if something was popped. If there is no
        // match, or the match is already on top, it returns false and a new instance is shown. The
        // other show methods use the same pattern with their own class names.
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new HomePageFragment(),
                animated, addToBackStack);
    }

    @Override
    public void showTutorial(boolean addToBackStack, boolean animated, int fragment) {
        Bundle bundle = new Bundle();
        bundle.putString("textNo", fragment + "");
        TutorialInfoFragment tFragment = new TutorialInfoFragment();
        tFragment.setArguments(bundle);
        showFragment(this,
                tFragment, addToBackStack, animated);
    }

    @Override
    public void showHomePage(boolean animated,
                               boolean addStack,
                               String location) {
        String tag = HomePageFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        Bundle bundle = new Bundle();
        bundle.putString("location", location);
        HomePageFragment fragment
                = new HomePageFragment();
        fragment.setArguments(bundle);
        // Backdates the last-ad time by 30 s so the 5-minute spacing blocks interstitials for
        // another 4.5 minutes. Example: if set at t, maybeShowInterstitial needs t - 30000 < now -
        // 300000, that is, now > t + 270000 ms.
        lastAdShownAt = System.currentTimeMillis() - 30000;
        showFragment(this, fragment, animated, addStack);
    }

    /**
     * Dispatches navigation drawer items to the matching show method, always animated and added to
     * the back stack, then offers an interstitial and closes the drawer. Ids with no match still
     * reach the interstitial offer and close the drawer.
     */
    public boolean onNavItemSelected(MenuItem item) {
        setProgressVisible(false);
        int id = item.getItemId();
        if (id == R.id.nav_location) {
            showLocationListFragment(true, true);
        } else if (id == R.id.nav_forecast) {
            showForecastFragment(true, true);
        } else if (id == R.id.nav_temperature_plot) {
            showTemperaturePlot(true, true);
        } else if (id == R.id.nav_pressure_plot) {
            showPressurePlot(true, true);
        } else if (id == R.id.nav_humidity_plot) {
            showHumidityPlot(true, true);
        } else if (id == R.id.nav_wind_plot) {
            showWindPlot(true, true);
        } else if (id == R.id.nav_visibility_plot) {
            showVisibilityPlot(true, true);
        } else if (id == R.id.nav_uvb_index_plot) {
            showUvbIndexPlot(true, true);
        } else if (id == R.id.nav_precip_plot) {
            showPrecipitationPlot(true, true);
        } else if (id == R.id.nav_mete) {
            showMeteogram(true, true);
        } else if (id == R.id.nav_config) {
            showConfiguration(true, true);
        } else if (id == R.id.nav_rate) {
            openAppStore();
        } else if (id == R.id.nav_info) {
            showWebInfo(true, true);
        } else if (id == R.id.nav_sun_moon) {
            showSunAndMoon(true, true);
        } else if (id == R.id.nav_consent) {
            if (toolbar != null) {
                // The consent form is loaded in a runnable posted to the toolbar queue, after the
                // drawer-closing call below has been issued.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        ConsentManager consentManager = new ConsentManager(MainActivity.this);
                        consentManager.loadConsentForm(MainActivity.this);
                    }
                };
                toolbar.post(runnable);
            }
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null) {
                drawer.closeDrawer(Gravity.START);
            }
            // The consent item returns early, so it skips maybeShowInterstitial and no interstitial
            // follows it.
            return true;
        }
        maybeShowInterstitial();
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void setTitle(final String title) {
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle(title);
                toolbar.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });
    }

    @Override
    public void setBackButtonVisible(boolean visibility) {
        WeatherUnits.hideSoftKeyboard(MainActivity.this);
        if (visibility) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.removeDrawerListener(drawerToggle);
            // A new toggle is built because the current one's listener is removed on the line
            // above. syncState updates the icon to the drawer's current state.
            drawerToggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
            // The up arrow goes through exitFullScreen, so a BackHandler can intercept it exactly
            // as it does a back press.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitFullScreen();
                }
            });
            drawerLayout.removeDrawerListener(drawerToggle);
            // Locking the drawer closed keeps a swipe from opening it while the up arrow is shown.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void showLocationPage(boolean addToBackStack, boolean animated) {
        String tag = LocationPageFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this, new LocationPageFragment(),
                addToBackStack, animated);
    }

    @Override
    public void showLocationPage(boolean addToBackStack, boolean animated, String location) {
        String tag = LocationPageFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        Bundle bundle = new Bundle();
        bundle.putString("id", location);
        LocationPageFragment pageFragment
                = new LocationPageFragment();
        pageFragment.setArguments(bundle);
        showFragment(this, pageFragment,
                addToBackStack, animated);
    }

    @Override
    public String getSetting(String key) {
        PendingValue found = null;
        for (PendingValue item
                : pendingValues) {
            if (item.key.equals(key))
                found = item;
        }
        if (found != null) {
            String value = found.value;
            pendingValues.remove(found);
            return value;
        }
        return null;
    }

    @Override
    public void setToolbarVisibility(final int visibility) {
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                if (toolbar == null) return;
                toolbar.setVisibility(visibility);
                drawerLayout.setDrawerLockMode(
                        visibility == View.GONE
                                ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                                : DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });
    }

    @Override
    public void setHomeButtonVisible(final boolean visible) {
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                setSettingsItemVisible(visible);
            }
        });
    }

    public void showLocationListFragment(boolean animated, boolean addToBackStack) {
        String tag = LocationListFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new LocationListFragment(),
                animated, addToBackStack);
    }

    @Override
    public void setProgressVisible(boolean visible) {
    }

    public void showForecastFragment(boolean animated,
                                     boolean addToBackStack) {
        String tag = ForecastListFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this, new ForecastListFragment(),
                animated, addToBackStack);
    }

    @Override
    public void setStartupMode(boolean startupMode) {
        this.adsSuppressed = startupMode;
    }

    @Override
    public void showTemperaturePlot(boolean animated,
                                  boolean addToBackStack) {
        String tag = TemperaturePlotFragment2.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new TemperaturePlotFragment2(),
                animated, addToBackStack);
    }

    @Override
    public void showTemperaturePlotFull(boolean animated, boolean addToBackStack) {
        String tag = TemperaturePlotFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new TemperaturePlotFragment(),
                animated, addToBackStack);
    }

    @Override
    public void showPressurePlot(boolean animated, boolean addToBackStack) {
        String tag = PressureFragment2.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new PressureFragment2(),
                animated, addToBackStack);
    }

    @Override
    public void showPressurePlotFull(boolean animated, boolean addToBackStack) {
        String tag = PressureFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new PressureFragment(),
                animated, addToBackStack);
    }

    @Override
    public void showHumidityPlot(boolean animated, boolean addToBackStack) {
        String tag = HumidityPlotFragment2.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new HumidityPlotFragment2(),
                animated, addToBackStack);
    }

    @Override
    public void showHumidityPlotFull(boolean animated, boolean addToBackStack) {
        String tag = HumidityPlotFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new HumidityPlotFragment(),
                animated, addToBackStack);
    }

    @Override
    public void showWindPlot(boolean animated, boolean addToBackStack) {
        String tag = WindFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new WindFragment(),
                animated, addToBackStack);
    }

    @Override
    public void exitFullScreen() {
        if (backHandler != null
                && backHandler.consumeBackPress())
            return;
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // on the last screen in startup mode the app goes to background instead of popping
        if (adsSuppressed && count <= 1) {
            if (count == 1)
                moveTaskToBack(true);
        } else
            getSupportFragmentManager().popBackStack();
    }

    public void showVisibilityPlot(boolean animated, boolean addToBackStack) {
        String tag = VisibilityPlotFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new VisibilityPlotFragment(),
                animated, addToBackStack);
    }

    @Override
    public void refresh() {
        if (progressDialog != null
                && progressDialog.isShowing()) {
            progressDialog.hide();
            progressDialog.dismiss();
        }
    }

    @Override
    public void showVisibilityPlotFull(final boolean animated, boolean addToBackStack) {
        String tag = VisibilityFullFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new VisibilityFullFragment(),
                animated, addToBackStack);
    }

    /**
     * Tries the store app's market scheme first. If starting that fails, it tries the web store
     * page, and if that also fails, it shows a message dialog with an OK button that only closes
     * it.
     */
    public void openAppStore() {
        try {
            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())
                    ));
        } catch (Exception ae) {
            try {
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + getPackageName())
                        ));
            } catch (Exception se) {
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setMessage("2131558570 ;(");
                ab.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                ab.create();
                ab.show();
            }
        }
    }

    public void showUvbIndexPlot(boolean animated, boolean addToBackStack) {
        String tag = UvbIndexFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new UvbIndexFragment(),
                animated, addToBackStack);
    }

    @Override
    public void maybeShowInterstitial() {
        if (toolbar == null) return;
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                // No interstitials while adsSuppressed is set, for example during the first-run
                // tutorial or while setStartupMode(true) is in effect.
                if (adsSuppressed)
                    return;
                long time = System.currentTimeMillis();
                if (interstitialAd == null)
                    loadInterstitialAd();
                if (interstitialAd.isLoaded()
                        && lastAdShownAt < (time - (1000 * 60 * 5))) {
                    lastAdShownAt = time;
                    interstitialAd.show();
                } else
                    Log.d(logTag, "Ad not loaded!");
            }
        });
    }

    @Override
    public void showUvbIndexPlotFull(boolean animated, boolean addToBackStack) {
        String tag = UvbIndexFullFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new UvbIndexFullFragment(),
                animated, addToBackStack);
    }

    @Override
    public void onBackPressed() {
        if (backHandler != null
                && backHandler.consumeBackPress())
            return;
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            int count;
            // Only pops while more than one entry remains, so the last screen is never removed and
            // the frame is never left empty. Each pop is also an interstitial opportunity through
            // maybeShowInterstitial.
            if ((count = getSupportFragmentManager().getBackStackEntryCount()) > 1) {
                super.onBackPressed();
                maybeShowInterstitial();
            } else if (count == 1)
                moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The toolbar must be assigned before anything that checks or posts on it. Several methods
        // return early while it is null.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String locationId
                = getIntent().getStringExtra("location");
        // A location id passed in the launching intent is stored as the "location" preference
        // before any screen is shown.
        if (locationId != null)
            WeatherUnits.putStringPreference(this, "location", locationId);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawerLayout = drawer;
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        return onNavItemSelected(item);
                    }
                });
        // ConsentManager is constructed in a posted runnable. Any exception it throws is logged,
        // and the activity continues.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                try {
                    new ConsentManager(MainActivity.this);
                } catch (Exception e) {
                    Log.e(logTag, "MA 130: "
                            + e.getLocalizedMessage());
                }
            }
        });
        loadInterstitialAd();
        // Runs on every onCreate, including recreation, so rotations also count toward the rating
        // threshold.
        maybeShowRateDialog();
        // With no saved locations, ads are suppressed and tutorial 0 is shown. Otherwise the home
        // page is shown only when the back stack is empty, so a fragment stack restored after
        // recreation is kept.
        if (SavedLocation.count(getApplicationContext()) <= 0) {
            adsSuppressed = true;
            showTutorial(true, true, 0);
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            showHomePage(true, true);
    }

    @Override
    public void onCreateAdView(final View adContainer) {
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                final AdView adView = adContainer.findViewById(R.id.ad);
                final LinearLayout layout
                        = adContainer.findViewById(R.id.linearLayoutAd);
                if (adView == null || layout == null) return;
                final AdRequest adRequest = ConsentManager.buildAdRequest(MainActivity.this);
                adView.setAdListener(new AdListener() {
                    // Per-listener flag set after the first successful load. It keeps the fallback
                    // layout hidden on later failures, except after a no-fill result.
                    private boolean adLoaded;

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // INVISIBLE hides the fallback layout but keeps its space in the layout.
                        layout.setVisibility(View.INVISIBLE);
                        adView.setVisibility(View.VISIBLE);
                        adLoaded = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (!adLoaded)
                            layout.setVisibility(View.VISIBLE);
                        String message;
                        switch (i) {
                            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                                message = "Internal error";
                                break;
                            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                                message = "Invalid request";
                                break;
                            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                                message = "Network error";
                                break;
                            case AdRequest.ERROR_CODE_NO_FILL:
                                message = "No fill";
                                // A no-fill result shows the fallback layout even when an earlier
                                // ad had loaded.
                                layout.setVisibility(View.VISIBLE);
                                break;
                            default:
                                message = "Unknown error";
                        }
                        Log.d(logTag, message);
                        // Waits 10 s on a background thread, then loads again on the UI thread
                        // through adView.post. Because each failure schedules another attempt,
                        // retries repeat about every 10 s for as long as loading keeps failing.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                adView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adView.loadAd(ConsentManager.buildAdRequest(MainActivity.this));
                                    }

                                });
                            }
                        }).start();

                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // Requests a fresh banner after the user returns from an opened ad.
                        adView.loadAd(ConsentManager.buildAdRequest(MainActivity.this));
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                        Log.d(logTag, "Called: onAdLeftApplication");
                    }
                });
                adView.loadAd(adRequest);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (alertDialog != null)
            alertDialog.dismiss();
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int id = mi.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(mi);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        try {
            // Results go only to the fragment last set through setPermissionHandler, and only
            // when its isAdded() returns true. Exceptions there are logged and dropped.
            if (permissionHandler != null
                    && permissionHandler.isAdded())
                permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
            Log.e(logTag, "Permission error!");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                try {
                    NavigationView navigationView = findViewById(R.id.nav_view);
                    Menu menu = navigationView.getMenu();
                    if (menu != null) {
                        MenuItem item = menu.findItem(R.id.nav_consent);
                        if (item != null)
                            item.setVisible(ConsentManager.isEea(MainActivity.this));
                    }
                } catch (Exception e) {
                    Log.e(logTag, "MA 155: " + e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void showWindPlotFull(boolean animated, boolean addToBackStack) {
        String tag = WindFullPlotFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new WindFullPlotFragment(),
                animated, addToBackStack);
    }

    @Override
    public boolean isStartupMode() {
        return adsSuppressed;
    }

    @Override
    public void showPrecipitationPlot(boolean animated, boolean addToBackStack) {
        String tag = PrecipitationFragment2.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new PrecipitationFragment2(),
                animated, addToBackStack);
    }

    @Override
    public void showPrecipitationPlotFull(boolean animated, boolean addToBackStack) {
        String tag = PrecipitationFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new PrecipitationFragment(),
                animated, addToBackStack);
    }

    @Override
    public void showConfiguration(boolean animated, boolean addToBackStack) {
        String tag = ConfigurationFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new ConfigurationFragment(),
                animated, addToBackStack);
    }

    @Override
    public void showMeteogram(boolean animated, boolean addToBackStack) {
        String tag = MeteogramFragment2.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new MeteogramFragment2(),
                animated, addToBackStack);
    }

    @Override
    public void showMeteogramFull(boolean animated, boolean addToBackStack) {
        String tag = MeteogramFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new MeteogramFragment(),
                animated, addToBackStack);
    }

    public void showWebInfo(boolean animated, boolean addToBackStack) {
        String tag = WebInfoFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new WebInfoFragment(),
                animated, addToBackStack);
    }

    public void showSunAndMoon(boolean animated, boolean addToBackStack) {
        String tag = SunAndMoonFragment.class.getSimpleName();
        if (getSupportFragmentManager().popBackStackImmediate(tag, 0))
            return;
        showFragment(this,
                new SunAndMoonFragment(),
                animated, addToBackStack);
    }

    /**
     * Returning true from consumeBackPress ends back handling in both onBackPressed and
     * exitFullScreen. Returning false lets the default drawer or back-stack handling run.
     */
    public interface BackHandler {
        boolean consumeBackPress();
    }

    /**
     * One queued key/value pair held in pendingValues until getSetting consumes it.
     */
    private class PendingValue {
        String key;
        String value;
    }

}
