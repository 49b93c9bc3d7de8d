/*
 * Mirrors the backend's channel-info JSON for Gson: data is the list under "data", and each
 * ChannelInfo holds one channel's number, name, programme title, short description and logo. A
 * reply without "data" makes getData return null, so callers must check it before iterating.
 */
package com.syranix.localtvshareprime.model;

import java.util.List;

/** The backend's answer to getChannelInfo: {"data": [...]} with the programme now on. */
public class ChannelInfoResponse {
    private List<ChannelInfo> data;

    public List<ChannelInfo> getData() {
        return data;
    }

    public static class ChannelInfo {
        private String number;
        private String name;
        private String title;
        private String shortDesc;
        private String logo;

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getShortDesc() {
            return shortDesc;
        }

        public String getLogo() {
            return logo;
        }
    }
}
