/*
 * Stand-in for libVLC's LibVLC (org.videolan.android:libvlc-all), whose native libraries can't
 * load on the JVM. It holds nothing: Media and MediaPlayer take it as their owner.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public LibVLC(Context context, ArrayList<String> options) {
    }

    public void release() {
    }
}
