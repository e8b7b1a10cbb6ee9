/*
 * Turns bundles sent through a ResultReceiver into calls on one EQLocationService.CallBack. Each
 * known key is checked on its own, so one bundle can trigger several callbacks, always in the
 * order of the checks below. Nothing is delivered while no callback is set. Results run on the
 * thread whose Looper the Handler was bound to at construction.
 */
package com.calvevel.eqsdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.calvevel.eqsdk.APIConfigModels.EQConfigAPIResponse;
import com.calvevel.eqsdk.Models.EQNotification;
import com.calvevel.eqsdk.Models.EQRouteInfo;
import com.calvevel.eqsdk.Models.UserNotification;
import com.calvevel.eqsdk.Models.UserNotifications;
import com.calvevel.eqsdk.Networking.EQError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * custom callback class for getting routingdata.
 */
public class EQLocationReceiver extends ResultReceiver {
    /**
     * Null until setReceiver is called; results that arrive earlier are dropped.
     */
    private EQLocationService.CallBack mcallBack;
    String mtimeRequired;

    public EQLocationReceiver() {
        // new Handler() binds to the constructing thread's Looper, so the receiver must be created
        // on a thread that has one; onReceiveResult then runs on that thread.
        super(new Handler());
    }

    public void setReceiver(EQLocationService.CallBack callBack) {
        mcallBack = callBack;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mcallBack != null) {
            if (resultData.containsKey("routeinfo")) {

                EQRouteInfo eqRouteInfo = resultData.getParcelable("routeinfo");

                mcallBack.onRouteCalculation(eqRouteInfo);
            }
            if (resultData.containsKey("destinationreached")) {
                String isDestinationReached = resultData.getString("destinationreached");
                mcallBack.onDestinationReached(isDestinationReached);
            }
            if (resultData.containsKey("searchiconvisibility")) {
                String isSearchIconVisible = resultData.getString("searchiconvisibility");
                mcallBack.onSearchIconVisibilty(isSearchIconVisible);
            }
            if (resultData.containsKey("dismissedittext")) {
                String isSingleTap = resultData.getString("dismissedittext");
                mcallBack.onSingleTapDismissEvent(isSingleTap);
            }
            if (resultData.containsKey("notification")) {

                EQNotification eqNotification = resultData.getParcelable("notification");

                // This is the only callback that also receives resultCode.
                mcallBack.onNotificationReceived(resultCode, eqNotification);
            }
            if (resultData.containsKey("notificationlist")) {
                UserNotifications userNotifications = resultData.getParcelable("notificationlist");

                mcallBack.onNotificationListReceived(userNotifications);
            }

            if (resultData.containsKey("notificationdetail")) {
                UserNotification userNotification = resultData.getParcelable("notificationdetail");
                mcallBack.onNotificationDetailReceived(userNotification);
            }
            if (resultData.containsKey("apiconfig")) {
                // The value is a JSON string. It must contain an apiEndpoints object and the
                // skmapsApi and eventScreen strings. For example,
                // {"apiEndpoints":{},"skmapsApi":"k","eventScreen":"s"} yields "k" and "s".
                String apiConfigResponce = resultData.getString("apiconfig");
                String mSkmapKey = null;
                String meventScreen=null;
                try {

                    JSONObject mApiResponseObject = new JSONObject(apiConfigResponce);
                    // The object is discarded, but a missing apiEndpoints key throws here, so both
                    // reads below are skipped and both values stay null.
                    mApiResponseObject.getJSONObject("apiEndpoints");
                    mSkmapKey = mApiResponseObject.getString("skmapsApi");
                    meventScreen = mApiResponseObject.getString("eventScreen");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The callback still fires when parsing failed, with null fields in place of the
                // missing values.
                EQConfigAPIResponse apiConfig = new EQConfigAPIResponse();
                apiConfig.setSkmapsApi(mSkmapKey);
                apiConfig.setEventScreen(meventScreen);
                mcallBack.onConfgApiLoaded(apiConfig);

            }
            if (resultData.containsKey("error")) {
                // Errors are checked last, so any other keys in the same bundle are delivered
                // first.
                EQError error = resultData.getParcelable("error");
                mcallBack.onError(error);
            }
        }

    }
}
