/*
 * Two public float coordinates, read and written directly.
 */
package com.belriza.util;

public class Point {
    public float x;
    public float y;
}
