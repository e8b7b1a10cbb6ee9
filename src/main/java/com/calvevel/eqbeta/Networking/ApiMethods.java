/*
 * Retrofit GET endpoints for a backend, each returning the raw response body as a String inside a
 * Call that the caller runs with execute or enqueue. Arguments become query parameters under the
 * names given in the annotations. The routing method sends its start and end coordinates as two
 * repeated point parameters, in that order.
 */
package com.calvevel.eqbeta.Networking;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ApiMethods {

    @GET("/config/deviceId")
    Call<String> getAPIConfig(@Query("coordinates") String coordinates);
    @GET("/api/user/GetEventScreen")
    Call<String> getEventDetails(@Query("_rev") String id);
    @GET("/api/navigation/GetSearchResultForSeat")
    Call<String> getTickets(@Query("ticketno")String ticketno);
    @GET("/api/Navigation/GetCurrentRouteServer")
    Call<String> getRoutingServer();
    @GET("/route")
    Call<String> getRoutingUrlData(@Query("point") String startCoordinates,
                                    @Query("point") String endCoordinates,
                                    @Query("type") String type,
                                    @Query("vehicle") String vehicle);
    @GET("/api/User/GetLayers")
    Call<String> getOverlayList(@Query("maplayer") String layername);
    @GET("/api/User/GetSearchPOI")
    Call<String> getPOISearch(@Query("searchcategory") String searchKeyWord);

    @GET("/api/Navigation/GetSearchResultPOI")
    Call<String> getSearchResultPOI(@Query("searchvalue") String searchvalue);
}
