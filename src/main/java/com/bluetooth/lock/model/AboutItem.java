package com.bluetooth.lock.model;

/**
 * One row of the About screen: a label and its value.
 */
public class AboutItem {
    public String title;
    public String value;
}
