/*
 * Holds one channel entry from a list fetch: id, name, service id and status, all plain strings
 * that nothing in the class changes after construction.
 */
package com.draroria.sdk.data;

/**
 * A live channel as the channel lists return it.
 */
public class Room {
    private String id;
    private String name;
    private String serviceId;
    private String status;

    public Room(String id, String name, String serviceId, String status) {
        this.id = id;
        this.name = name;
        this.serviceId = serviceId;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Concatenation prints a null field as the text null inside the quotes, so a missing name
        // shows as name='null'.
        return "Room{id='" + id + "', name='" + name + "', serviceId='" + serviceId + "', status='" + status + "'}";
    }
}
