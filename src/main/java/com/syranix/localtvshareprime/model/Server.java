/*
 * Holds one getServers entry for Gson; tvid and port are primitives, so a missing or null value
 * reads as 0 rather than null.
 */
package com.syranix.localtvshareprime.model;

/** A Tvheadend server as the backend lists it. */
public class Server {
    private int tvid;
    private String ip;
    private int port;

    public int getTvid() {
        return tvid;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
