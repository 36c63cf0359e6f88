/*
 * Gathers the data sent when a session starts: the service key and id as credentials, an ICE
 * server list, device environment details, an optional token, and room fields that depend on the
 * role set in Config. The RemonContext constructor fills all of this from the context. The
 * two-argument constructor sets only credentials and ICE servers and leaves env and token null.
 * Room URL and media-server URL are set only through their setters.
 */
package com.draroria.sdk.data;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonContext;
import com.draroria.sdk.util.RemondroidUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitMessage implements Serializable{

	private Map<String, String> credential;
	private List<IceServer> iceServers;
	private Map<String, String> env;
    private String token;
    private String roomurl;
    private String roomid;
    private String id;
    /**
     * The flags are kept as the strings "true" and "false" rather than booleans; both start at
     * "false".
     */
    private String sendonly = "false";
    private String recvonly = "false";
    private String msurl;

	public InitMessage(Map<String, String> credential, List<IceServer> iceServers){
		this.credential = credential;
		this.iceServers = iceServers;
	}

	public InitMessage(RemonContext recon) {
		Config config = recon.getConfig();

		this.credential = new HashMap<>();
		this.credential.put("key", config.getKey());
		this.credential.put("serviceId", config.getServiceId());

		// Starts as an empty list; nothing in this constructor adds servers.
		iceServers = new ArrayList<>();

        this.env = new HashMap<>();
        this.env.put("device", recon.getDevice());
        this.env.put("os", recon.getOs());
        this.env.put("carrier", recon.getCarrier());
        // Concatenating with "" turns whatever getOsVersion returns into text for the string map.
        this.env.put("osVersion", recon.getOsVersion() + "");
        this.env.put("networkType", recon.getNetworkTypeForInit());
        this.env.put("location", recon.getLocation());
        this.env.put("country", RemondroidUtils.getCountry(recon.getContext()));
        this.env.put("sdkVersion",recon.getKafkaLog().getSdkVersion());

        // Caster is checked first, so if Config reports both roles the message is send-only. A
        // viewer gets recvonly and uses the room id as both roomid and id; with neither role both
        // flags stay "false" and roomid stays null.
        if(recon.getConfig().isCaster()){
            this.sendonly = "true";
            this.roomid = recon.getConfig().getRoomId();
        } else if(recon.getConfig().isViewer()){
            this.recvonly = "true";
            this.roomid = recon.getConfig().getRoomId();
            this.id = recon.getConfig().getRoomId();
        }

        // Without a configured token the field stays null.
        if( recon.getConfig().getToken() != null) {
            this.token = recon.getConfig().getToken();
        }
	}

	public Map<String, String> getCredential() {
		return credential;
	}

	public void setCredential(Map<String, String> credential) {
		this.credential = credential;
	}

	public List<IceServer> getIceServers() {
		return iceServers;
	}

	public void setIceServers(List<IceServer> iceServers) {
		this.iceServers = iceServers;
	}

    public Map<String, String> getEnv() {
        return env;
    }

    public void setEnv(Map<String, String> env) {
        this.env = env;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

	public String getRoomurl() {
		return roomurl;
	}

	public void setRoomurl(String roomurl) {
		this.roomurl = roomurl;
	}

	public String getRoomid() {
		return roomid;
	}

	public void setRoomid(String roomid) {
		this.roomid = roomid;
	}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSendonly() {
        return sendonly;
    }

    public void setSendonly(String sendonly) {
        this.sendonly = sendonly;
    }

    public String getRecvonly() {
        return recvonly;
    }

    public void setRecvonly(String recvonly) {
        this.recvonly = recvonly;
    }



    public String getMsurl() {
        return msurl;
    }

    public void setMsurl(String msurl) {
        this.msurl = msurl;
    }

    @Override
	public String toString() {
		return "InitMessage{" +
				"credential=" + credential +
				", iceServers=" + iceServers +
				", env=" + env +
				", token='" + token + '\'' +
                ", roomurl='" + roomurl + '\'' +
                ", roomid='" + roomid + '\'' +
                ", id='" + id + '\'' +
                ", sendonly='" + sendonly + '\'' +
                ", recvonly='" + recvonly + '\'' +
                ", msurl='" + msurl + '\'' +
                '}';
	}
}
