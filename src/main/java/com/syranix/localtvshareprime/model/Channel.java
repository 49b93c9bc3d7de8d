/*
 * Holds one channel record from the backend. The class has only getters, so its fields get their
 * values by reflective deserialization such as Gson's, and any field missing from the JSON stays
 * null. channelID is a boxed Integer, so it can be null and must be checked before unboxing. port
 * is text here, unlike the int port of Server.
 */
package com.syranix.localtvshareprime.model;

/**
 * A channel. In a state's channel list it carries the logo and the programme now on; as one of
 * a channel's sources it carries the Tvheadend server, account and uuid to play it from.
 */
public class Channel {
    private Integer channelID;
    private String name;
    private String number;
    private String logo;
    private String title;
    private String shortDesc;
    private String account;
    private String tvheadendsPassword;
    private String ip;
    private String port;
    private String uuid;

    public Integer getChannelID() {
        return channelID;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLogo() {
        return logo;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getAccount() {
        return account;
    }

    public String getTvheadendsPassword() {
        return tvheadendsPassword;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUuid() {
        return uuid;
    }
}
