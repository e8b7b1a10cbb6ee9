/*
 * An empty class: it has no fields or methods and holds no state.
 */
package com.calvevel.eqbeta.Networking;

public class  NetworkBackgroundTask {
}
