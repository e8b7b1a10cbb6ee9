/*
 * Carries a response type code and an error message that starts as an empty string, not null.
 */
package com.calvevel.eqbeta.Networking;

public class ApiResponse {

    public int ResponseType;
    public String ErrorMessage="";
}
