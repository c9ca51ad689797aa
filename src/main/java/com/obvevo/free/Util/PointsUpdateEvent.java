/*
 * Message event; a successful redeem is expected to post exactly one.
 */
package com.obvevo.free.Util;

public class PointsUpdateEvent {

    private final String message;

    public PointsUpdateEvent(String message) {
        this.message = message;
    }
}
