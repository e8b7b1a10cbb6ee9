/*
 * Pairs an int request type code with an untyped body; the constructor assigns both public fields,
 * which stay writable afterwards.
 */
package com.calvevel.eqbeta.Networking;

public class ApiRequest {

    public Object body;
    public int  RequestType;

    public ApiRequest(int requestType,Object Body){
        this.RequestType=requestType;
        this.body=Body;
    }
}
