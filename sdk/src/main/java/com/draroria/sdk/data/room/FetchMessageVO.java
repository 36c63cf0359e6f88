/*
 * Bodies for fetchMessages: the request gives a session token, a message id and a page size, and
 * the response returns the sender, the messages and the id of the last one.
 */
package com.draroria.sdk.data.room;

import java.util.ArrayList;
import java.util.UUID;

public class FetchMessageVO {
    public static class Request {
        public String command = "fetchMessages";
        public String tx = UUID.randomUUID().toString().replaceAll("-", "");
        public String sessionToken;
        public String messageId;
        public int size;
    }

    public static class Response {
        public String command;
        public String tx;
        public String from;
        public ArrayList<MessageVO> messages;
        public String lastMessageId;
    }
}
