// Stand-in for the map SDK's SKPrepareMapTextureListener: told when the map textures are ready.
package com.skobbler.ngx;

public interface SKPrepareMapTextureListener {

    void onMapTexturesPrepared(boolean success);
}
