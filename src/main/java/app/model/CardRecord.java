package app.model;

/**
 * Text fields start null; status is an int that defaults to zero.
 */
public class CardRecord {

    public String remark;
    public String cardNo;
    public String operator;
    public String time;
    public String cardType;
    public String door;
    public int status;
}
