package com.zalnezo;

/**
 * One row of the filter screen: a service, whether it is ticked, and its bit in the services mask.
 */
public class FilterService {

    private String description;
    private boolean on;
    private int value;

    public FilterService(String description, boolean on, int value) {
        this.description = description;
        this.on = on;
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public int getValue() {
        return value;
    }
}
