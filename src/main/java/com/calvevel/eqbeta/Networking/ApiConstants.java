/*
 * Seven distinct int codes, 1 through 7, each naming one kind of backend call.
 */
package com.calvevel.eqbeta.Networking;

public class ApiConstants {

    public static final int EVENT_SCREEN=1;
    public static final int TICKET_NUMBER=2;
    public static final int Routing_Server=3;
    public static final int ROUTE_NAVIGATION=4;
    public static final int OVERLAY_LIST=5;
    public static final int CUSTOMPOI_SEARCH=6;
    public static final int SEARCHPOI_LIST=7;
}
