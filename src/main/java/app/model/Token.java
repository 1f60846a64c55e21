/*
 * Groups four public String fields, each null until assigned, with no behavior.
 */
package app.model;

public class Token {

    public String osdpKey;
    public String baudRate;
    public String address;
    public String aesEnabled;
}
