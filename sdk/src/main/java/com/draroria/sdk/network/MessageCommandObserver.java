/*
 * Receives the results of room requests: room messages, session events and server errors.
 */
package com.draroria.sdk.network;

import com.draroria.sdk.RemonException;
import com.draroria.sdk.data.room.SessionVO;

public interface MessageCommandObserver {
	void onRoomMessage(String msg);
	void onSessionEvent(String eventType, SessionVO vo);
	void onError(RemonException re);
}
