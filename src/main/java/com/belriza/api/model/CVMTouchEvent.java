package com.belriza.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The touches of one input event.
 */
public class CVMTouchEvent {
    private List<CVMTouch> touches = new ArrayList<CVMTouch>();

    public void addTouch(CVMTouch touch) {
        touches.add(touch);
    }
}
