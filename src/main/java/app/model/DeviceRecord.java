/*
 * Serializable record of three strings; status and count start as "0".
 */
package app.model;

import java.io.Serializable;

public class DeviceRecord implements Serializable {

    public String label;
    public String status = "0";
    public String count = "0";
}
