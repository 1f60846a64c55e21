package app.model;

/**
 * Text fields start null; count is an int that defaults to zero.
 */
public class CardRecord {

    public String address3;
    public String name1;
    public String address2;
    public String address1;
    public String name2;
    public String name3;
    public int count;
}
