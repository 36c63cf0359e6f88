/*
 * Room record used by the room requests and responses; its type is kept as a plain string and its
 * members as SessionVO entries.
 */
package com.draroria.sdk.data.room;

import java.util.Date;
import java.util.List;

public class RoomVO {
    public enum RoomType {
        P2P("P2P"), BROADCAST("BROADCAST"), CONFERENCE("CONFERENCE");

        /**
         * The string sent for each type; CreateRoomVO copies it into RoomVO.roomType.
         */
        public final String type;

        RoomType(String type) {
            this.type = type;
        }
    }

    public String roomId;
    public String roomName;
    public String roomType;
    public String master;
    public String serviceId;
    public String thumbnail;
    public int maxSessionLimit;
    public Date createdAt;
    public List<SessionVO> sessionList;
}
