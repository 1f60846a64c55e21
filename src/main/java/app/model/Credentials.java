/*
 * Groups four public String fields, each null until assigned, with no behavior.
 */
package app.model;

public class Credentials {

    public String version;
    public String serial;
    public String model;
    public String firmwareName;
}
