/*
 * Holds a fixed, publicly shared array of four integer constants.
 */
package com.bluetooth.lock;

public final class ResourceIds {
    public final static int[] ids = new int[]{2130968663, 2130968907, 2130969195, 2130969290};
}
