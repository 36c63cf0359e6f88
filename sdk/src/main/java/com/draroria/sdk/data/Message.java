/*
 * Represents one signaling message (command, result code, body, token, receiver, service id and an
 * optional Channel) and parses it from JSON text. getMessage fills a Builder from the JSON object,
 * defaulting optional fields, and hands any nested channel object to Channel.getChannel. A parse
 * failure is printed and yields null rather than an exception. The Builder takes a token up front;
 * every other field is optional.
 */
package com.draroria.sdk.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable {
    private static final long serialVersionUID = -8100913285389377118L;

    private String command;
    private String code;
    private String body;
    private String token;
    private String receiver;
    private Channel channel;
    private String serviceId;

    public Message() {}

    private Message(Builder b) {
        this.command = b.command;
        this.code = b.code;
        this.body = b.body;
        this.token = b.token;
        this.receiver = b.receiver;
        this.channel = b.channel;
        this.serviceId = b.serviceId;
    }

    /**
     * Fields left unset stay null in the built Message; build copies references, so the Channel
     * object is shared, not duplicated.
     */
    public static class Builder {
        private String command;
        private String code;
        private String body;
        private String token;
        private String receiver;
        private Channel channel;
        private String serviceId;

        /**
         * The token passed here can be overwritten later by token(...).
         */
        public Builder(String token) {
            this.token = token;
        }

        public Builder command(final String v) {
            this.command = v;
            return this;
        }
        public Builder code(final String v) {
            this.code = v;
            return this;
        }
        public Builder body(final String v) {
            this.body = v;
            return this;
        }
        public Builder token(final String v) {
            this.token = v;
            return this;
        }
        public Builder receiver(final String v) {
            this.receiver = v;
            return this;
        }
        public Builder channel(final Channel v) {
            this.channel = v;
            return this;
        }
        public Builder serviceId(final String v) {
            this.serviceId = v;
            return this;
        }
        public Message build() {
            return new Message(this);
        }

    }

    /**
     * The token for the Builder constructor is read with getString, which throws when the key is
     * absent, so token is required; command is also read with getString and is required. Absent
     * code and body become "", while absent receiver, serviceId and channel become null. For
     * {"token":"t","command":"join"} the result has command "join", code "", body "" and null
     * receiver. Any JSONException, including text that is not a JSON object, is printed and null
     * is returned.
     */
    public static Message getMessage(final String s) {
        JSONObject mobj = null;
        Message m = null;

        try {
            mobj = new JSONObject(s);
            // A nested channel that Channel.getChannel rejects leaves channel null instead of
            // failing the message, since that method catches its own JSONException.
            m = new Message.Builder(mobj.getString("token"))
                    .command(mobj.getString("command")==null? "" : mobj.getString("command"))
                    .code(!mobj.has("code")? "" : mobj.getString("code"))
                    .body(!mobj.has("body")? "" : mobj.getString("body"))
                    .token(!mobj.has("token")? null : mobj.getString("token"))
                    .receiver(!mobj.has("receiver")? null : mobj.getString("receiver"))
                    .serviceId(!mobj.has("serviceId")? null : mobj.getString("serviceId"))
                    .channel(!mobj.has("channel")? null : Channel.getChannel(mobj.getJSONObject("channel")))
                    .build();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return m;
    }


    public static long getSerialVersionUID() {
        return serialVersionUID;
    }


    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        return "Message{" +
                "command='" + command + '\'' +
                ", code='" + code + '\'' +
                ", body='" + body + '\'' +
                ", token='" + token + '\'' +
                ", receiver='" + receiver + '\'' +
                ", channel=" + channel +
                ", serviceId='" + serviceId + '\'' +
                '}';
    }
}
