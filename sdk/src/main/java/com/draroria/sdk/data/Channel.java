/*
 * Holds one channel record (ids, channel type, media-server type, status, start time and a string
 * config map) and turns server JSON into such records. Both getChannels overloads pass each array
 * element to getChannel, which fills a Builder whose defaults supply what the JSON does not carry.
 * Parse failures are printed and swallowed, so callers see null channels or shorter lists instead
 * of exceptions.
 */
package com.draroria.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable {
    private static final long serialVersionUID = 6319258363587089824L;

    private String id = null;
    private String serviceId = null;
    private ChannelType type = null;
    private String msType = null;
    private ChannelStatus status = null;
    private long startTime = 0;
    private Map<String, String> config = new HashMap<>();

    public Channel() {}
    private Channel(Builder b) {
        this.id = b.id;
        this.serviceId = b.serviceId;
        this.type = b.type;
        this.status = b.status;
        this.startTime = b.startTime;
        // The builder's map is taken by reference, so two channels built from one Builder share a
        // config map.
        this.config = b.config;
        this.msType = b.msType;
    }

    public static class Builder {
        private String id = null;
        private String serviceId = null;
        private String msType = null;
        /**
         * P2P is the default, and type(null) restores it, so a built channel never has a null
         * type.
         */
        private ChannelType type = ChannelType.P2P;
        private ChannelStatus status = null;
        /**
         * Set when the Builder is created; getChannel never calls startTime, so parsed channels
         * carry their parse time.
         */
        private long startTime = System.currentTimeMillis();
        private Map<String, String> config = new HashMap<>();

        public Builder(String id, String serviceId) {
            this.id = id;
            this.serviceId = serviceId;
        }

        public Builder type(final ChannelType v) {
            this.type = (v == null ? ChannelType.P2P : v);
            return this;
        }

        public Builder status(final ChannelStatus v) {
            this.status = v;
            return this;
        }

        public Builder startTime(final long v) {
            this.startTime = v;
            return this;
        }

        public Builder addConfig(final String k, final String v) {
            this.config.put(k,v);
            return this;
        }

        public Builder msType(final String k) {
            this.msType = k;
            return this;
        }

        public Channel build() {
            return new Channel(this);
        }

    }

    /**
     * Returns the previous value under k, or null if there was none.
     */
    public String addConfig(final String k, final String v) {
        return this.config.put(k,v);
    }

    /**
     * Each element is serialized back to text and reparsed by getChannel(String). Any exception,
     * such as invalid JSON or a non-object element, is printed and ends the loop, which returns
     * only the channels read before it; an object that getChannel cannot read adds a null entry.
     */
    public static List<Channel> getChannels(final String s) {
        List<Channel> list = new ArrayList<>();
        JSONArray jlist = null;
        try {

            jlist = new JSONArray(s);

            int length = jlist.length();
            for (int i = 0; i < length; i++) {
                list.add(Channel.getChannel(jlist.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Reads objects directly without reparsing. A JSONException ends the loop and returns what was
     * collected; a null array throws NullPointerException, which is not caught.
     */
    public static List<Channel> getChannels(final JSONArray cs) {
        List<Channel> chs = new ArrayList<>();

        try {
            for(int i=0; i<cs.length();i++) {
                final JSONObject c = cs.getJSONObject(i);
                chs.add(Channel.getChannel(c));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chs;
    }

    public static Channel getChannel(final JSONObject cobj) {
        Channel ch = null;

        // getString throws when a key is absent, so id, serviceId, type, status and msType must
        // all be present or null is returned. Unknown status text gives null from
        // ChannelStatus.fromString; a null ChannelType becomes P2P in Builder.type. Config is left
        // empty.
        try {
            ch = new Builder(cobj.getString("id"), cobj.getString("serviceId"))
                    .type(cobj.getString("type")==null? ChannelType.P2P : ChannelType.fromString(cobj.getString("type")))
                    .status(cobj.getString("status")==null? ChannelStatus.NOTHING : ChannelStatus.fromString(cobj.getString("status")))
                    .msType(cobj.getString("msType")==null? "Ms" : cobj.getString("msType") )
                    .build();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ch;
    }

    /**
     * Returns null for text that is not a JSON object as well as for an object the other overload
     * rejects.
     */
    public static Channel getChannel(final String s) {
        JSONObject cobj = null;
        Channel ch = null;

        try {
            cobj = new JSONObject(s);
            ch = Channel.getChannel(cobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ch;
    }


    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public ChannelType getType() {
        return type;
    }

    public void setType(ChannelType type) {
        this.type = type;
    }

    public String getMsType() {
        return msType;
    }

    public void setMsType(final String msType) {
        this.msType = msType;
    }

    public ChannelStatus getStatus() {
        return status;
    }

    public void setStatus(ChannelStatus status) {
        this.status = status;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void setConfig(final Map<String, String> config) {
        this.config = config;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "id='" + id + '\'' +
                ", serviceId='" + serviceId + '\'' +
                ", type=" + type +
                ", msType='" + msType + '\'' +
                ", status=" + status +
                ", startTime=" + startTime +
                ", config=" + config +
                '}';
    }
}
