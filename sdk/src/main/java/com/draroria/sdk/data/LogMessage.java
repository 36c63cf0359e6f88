/*
 * Pairs a topic name with a Gson JSON object of log data.
 */
package com.draroria.sdk.data;

import com.google.gson.JsonObject;

public class LogMessage {
    private String topic;
    private JsonObject messages;

    public LogMessage(String topic, JsonObject messages) {
        this.topic = topic;
        this.messages = messages;
    }

    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public JsonObject getMessage() {
        return this.messages;
    }

    public void setMessage(JsonObject messages) {
        this.messages = messages;
    }

    /**
     * Builds JSON-shaped text by hand; topic is inserted without escaping, so the result parses as
     * JSON only when topic has no quotes or backslashes.
     */
    @Override
    public String toString() {
        return "{" +
                "\"topic\":\"" + topic + "\"" +
                ", \"messages\":" + messages +
                "}";
    }

}
