/*
 * An immutable pair of route type and node whose only behaviour is toString; for example new
 * RouteInfo(1, 42) prints "RouteInfo{type=1, node=42}".
 */
package com.peltadex.android.horizoncalllibrary.routing;

/**
 * The route a protocol message took through the messaging network: a route type and a node
 * address. It is only carried along and logged; nothing dials it.
 */
public class RouteInfo {

    private final int type;
    private final long node;

    public RouteInfo(int type, long node) {
        this.type = type;
        this.node = node;
    }

    @Override
    public String toString() {
        return "RouteInfo{type=" + type + ", node=" + node + '}';
    }
}
