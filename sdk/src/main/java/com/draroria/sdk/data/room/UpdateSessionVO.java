/*
 * Bodies for updateSession: the request sends a whole SessionVO under a session token with a
 * preset command and a fresh dashless UUID tx, and the response returns the session.
 */
package com.draroria.sdk.data.room;

import java.util.UUID;

public class UpdateSessionVO {
    public static class Request {
        public String command = "updateSession";
        public String tx = UUID.randomUUID().toString().replaceAll("-", "");
        public String sessionToken;
        public SessionVO session;
    }

    public static class Response {
        public String command;
        public String tx;
        public SessionVO session;
    }
}
