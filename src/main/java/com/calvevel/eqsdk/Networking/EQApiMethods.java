/*
 * Retrofit builds the HTTP calls from these annotations. Each method returns an unexecuted Call
 * that the caller must execute or enqueue. Query parameter names on the wire differ from the Java
 * parameter names in several methods.
 */
package com.calvevel.eqsdk.Networking;

import com.calvevel.eqsdk.Models.ReadReceivedNotification;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * The SDK's Retrofit endpoints; every call returns the raw body as a String.
 */
public interface EQApiMethods {

    /**
     * The coordinates string is sent as given; its format is up to the caller.
     */
    @GET("/config/deviceId")
    Call<String> getAPIConfig(@Query("coordinates") String coordinates);

    @GET("/api/User/RegisterDevice")
    Call<String> registerDevice(@Query("deviceId") String deviceId);

    /**
     * The converter serializes the ReadReceivedNotification into the POST body.
     */
    @POST("/api/User/UpdateUserNotification")
    Call<String> updateUserNotification(@Body ReadReceivedNotification notification);

    @GET("/api/Navigation/GetSearchResultPOI")
    Call<String> getSearchResultPOI(@Query("searchvalue") String searchvalue);

    /**
     * The argument named layername goes out as the maplayer parameter.
     */
    @GET("/api/User/GetLayers")
    Call<String> getOverlayList(@Query("maplayer") String layername);

    /**
     * searchKeyWord goes out as the searchcategory parameter.
     */
    @GET("/api/User/GetSearchPOI")
    Call<String> getPOISearch(@Query("searchcategory") String searchKeyWord);

    /**
     * The two point parameters go out in argument order, start first then end.
     */
    @GET("/route")
    Call<String> getRoutingUrlData(@Query("point") String startCoordinates,
                                   @Query("point") String endCoordinates,
                                   @Query("type") String type,
                                   @Query("vehicle") String vehicle,
                                   @Query("points_encoded") String pointsEncoded);

    /**
     * This overload adds a heading parameter between vehicle and points_encoded; the argument
     * count decides which overload is called.
     */
    @GET("/route")
    Call<String> getRoutingUrlData(@Query("point") String startCoordinates,
                                   @Query("point") String endCoordinates,
                                   @Query("type") String type,
                                   @Query("vehicle") String vehicle,
                                   @Query("heading") String heading,
                                   @Query("points_encoded") String pointsEncoded);
}
