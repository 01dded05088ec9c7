package com.belriza.api.model;

/**
 * One pointer of a touch event, at a position normalised to the stream's size; type 0 is down,
 * 1 move, 2 up.
 */
public class CVMTouch {
    private int index;
    private float x;
    private float y;
    private float pressure;
    private float radius;
    private int type;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setType(int type) {
        this.type = type;
    }
}
