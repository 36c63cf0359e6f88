/*
 * Describes one participant of a channel (ids, user name, master flag, network type, location,
 * device model) and builds it from JSON in two ways. getPeers reads a JSONArray field by field
 * into a Builder and logs failures, while getPeer maps a JSON string onto the fields by reflection
 * through Gson. Only getPeer can fill model, because getPeers never reads it.
 */
package com.draroria.sdk.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draroria.sdk.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class Peer implements Serializable{
	private static final long serialVersionUID = 1L;

	private String id;
	private String channelId;
	private String userId;
	private String userName;
	private boolean master = false;
	private String networkType;
	private String location;
	private String model;

    public Peer() {}

    private Peer(Builder b) {
        this.id = b.id ;
        this.channelId = b.channelId ;
        this.userId = b.userId;
        this.userName = b.userName;
        this.master = b.master;
        this.location = b.location;
	    this.networkType = b.networkType;
	    this.model = b.model;
    }

    public static class Builder {
        private String id = null;
        private String channelId = null;
        private String userId = null;
        private String userName = null;
	    private boolean master = false;
	    private String location = null;
	    private String model = null;
	    private String networkType = null;


        /**
         * id and channelId are the only values the constructor takes; the others stay null or
         * false until set.
         */
        public Builder(String id, String channelId) {
            this.id = id ;
            this.channelId = channelId ;
        }

        public Builder userId(final String v) {
            this.userId = (v==null? null : v );
            return this;
        }

        public Builder userName(final String v) {
            this.userName = (v==null? null : v);
            return this;
        }

	    public Builder master(final boolean v) {
		    this.master = v;
		    return this;
	    }

	    public Builder networkType(final String v) {
		    this.networkType = v;
		    return this;
	    }

	    public Builder model(final String v) {
		    this.model = v;
		    return this;
	    }

	    public Builder location(final String v) {
		    this.location = v;
		    return this;
	    }


        public Peer build() {
            return new Peer(this);
        }
    }

	/**
	 * Each key is read with getString, which throws when absent, so every element needs id,
	 * channelId, master, userId, userName, networkType and location. The first element that fails
	 * is logged under the tag "Peer" and ends the loop, so the list holds only the peers before
	 * it. Because length() sits inside the try, a null array also ends up logged and returns an
	 * empty list. master is finally taken from getBoolean.
	 */
	public static List<Peer> getPeers(final JSONArray peers) {
		List<Peer> peerList = new ArrayList<>();

		try {
            int length = peers.length();
            for(int i=0;i<length;i++) {
                JSONObject p = peers.getJSONObject(i);

                Peer peer = new Peer.Builder(p.getString("id"), p.getString("channelId"))
                        .master(p.getString("master") == null ? false : p.getBoolean("master"))
                        .userId(p.getString("userId") == null ? null : p.getString("userId"))
		                .userName(p.getString("userName") == null ? null : p.getString("userName"))
		                .networkType(p.getString("networkType") == null ? null : p.getString("networkType"))
		                .location(p.getString("location") == null ? null : p.getString("location"))
                        .build();


                peerList.add(peer);
            }
		} catch (Exception e) {
			Logger.e("Peer", e.toString());
		}

		return peerList;
	}

    /**
     * Gson matches JSON keys to field names by reflection, so keys must be id, channelId, userId,
     * userName, master, networkType, location and model. Unknown keys are ignored, and missing
     * ones keep the defaults of the no-argument constructor. Malformed JSON throws Gson's
     * JsonSyntaxException to the caller.
     */
    public static Peer getPeer(final String s) {
        Gson gson = new Gson();
        Type type = new TypeToken<Peer>() {}.getType();

        return gson.fromJson(s, type);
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

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
