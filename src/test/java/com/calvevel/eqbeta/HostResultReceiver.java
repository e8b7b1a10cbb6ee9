package com.calvevel.eqbeta;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * ResultReceiver as Android runs it: send() posts onReceiveResult to the Handler the receiver was
 * made with (the app's EQLocationReceiver is made on the main thread). Robolectric's own shadow
 * calls onReceiveResult at once on the sending thread, so the callbacks the services send from
 * their threads (the config's map, the menu) would run off the main thread and race the user's
 * taps. Named in robolectric.properties, it takes the place of that shadow and leaves send() to
 * Android's code.
 */
@Implements(ResultReceiver.class)
public class HostResultReceiver {
}
