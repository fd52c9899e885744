/*
 * Mutable traffic counters for each direction, holding bytes and packets as long values. Packet
 * counts start at 0 and change only through their setters.
 */
package com.elrelix.security.model;

public class TrafficCounter {
    /**
     * All four counters default to 0 until they are assigned.
     */
    private long packetsUp;
    private long packetsDown;
    private long bytesUp;
    private long bytesDown;

    public TrafficCounter() {
    }

    // Only the byte counters are taken from the arguments; the packet counters stay at 0.
    public TrafficCounter(long bytesUp, long bytesDown, long packetsUp, long packetsDown) {
        this.bytesUp = bytesUp;
        this.bytesDown = bytesDown;
    }

    public long getBytesUp() {
        return bytesUp;
    }

    public long getBytesDown() {
        return bytesDown;
    }

    public long getPacketsUp() {
        return packetsUp;
    }

    public long getPacketsDown() {
        return packetsDown;
    }

    public void setBytesUp(long bytesUp) {
        this.bytesUp = bytesUp;
    }

    public void setBytesDown(long bytesDown) {
        this.bytesDown = bytesDown;
    }

    /**
     * To record packet counts for an instance built with the four-argument constructor, call this
     * and setPacketsDown after construction.
     */
    public void setPacketsUp(long packetsUp) {
        this.packetsUp = packetsUp;
    }

    public void setPacketsDown(long packetsDown) {
        this.packetsDown = packetsDown;
    }
}
