// Stand-in for the map SDK's SKPrepareMapTextureThread: there is no texture archive to unpack, so
// running it only reports success to the listener.
package com.skobbler.ngx;

import android.content.Context;

public class SKPrepareMapTextureThread extends Thread {

    private final String mapResourcesPath;
    private final String texturesFileName;
    private final SKPrepareMapTextureListener listener;

    public SKPrepareMapTextureThread(Context context, String mapResourcesPath, String texturesFileName,
            SKPrepareMapTextureListener listener) {
        this.mapResourcesPath = mapResourcesPath;
        this.texturesFileName = texturesFileName;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onMapTexturesPrepared(true);
        }
    }
}
