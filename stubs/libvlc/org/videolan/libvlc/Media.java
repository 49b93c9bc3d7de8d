/*
 * Stand-in for libVLC's Media: the URI to play. Options are accepted and not interpreted.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
    }

    Uri getUri() {
        return uri;
    }
}
