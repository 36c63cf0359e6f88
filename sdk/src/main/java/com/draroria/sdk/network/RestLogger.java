/*
 * Retrofit call that POSTs one LogMessage as the JSON body to /log and parses the reply as a
 * LogMessage; the leading slash resolves against the base URL's host root.
 */
package com.draroria.sdk.network;

import com.draroria.sdk.data.LogMessage;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The log endpoint at Config's logUrl.
 */
public interface RestLogger {
    @POST("/log")
    Call<LogMessage> sendLog(@Body LogMessage msg);
}
