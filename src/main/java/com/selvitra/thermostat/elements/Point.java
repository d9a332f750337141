/*
 * A mutable pair of float coordinates; the no-argument constructor leaves both at 0.
 */
package com.selvitra.thermostat.elements;

/**
 * A point with float coordinates, used for the hit areas and drawing positions of the custom
 * views.
 */
public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
