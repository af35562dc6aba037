/*
 * Fetches the new instance token whenever it changes and stores it through
 * WeatherUnits.setFireBaseData; only the event is logged, not the token itself.
 */
package com.blogspot.belratia.wearher.pocketweather;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFireBaseTokenService extends FirebaseInstanceIdService {
  private static String logTag = "belratiaCode" + MyFireBaseTokenService.class.getSimpleName();

  @Override
  public void onTokenRefresh() {
    // Get updated InstanceID token.
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    Log.d(logTag, "Refreshed token");

    WeatherUnits.setFireBaseData(getApplicationContext(), refreshedToken);
  }

}
