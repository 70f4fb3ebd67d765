/*
 * Stand-in for the photo_manager Flutter plugin's OrderByCond (not served): a sort key and its
 * direction.
 */
package com.fluttercandies.photo_manager.core.entity.filter;

public final class OrderByCond {
    public final String key;
    public final boolean asc;

    public OrderByCond(String key, boolean asc) {
        this.key = key;
        this.asc = asc;
    }
}
