package app.model;

/**
 * Four string fields, all null until a caller assigns them.
 */
public class Token {

    public String hash;
    public String salt;
    public String key;
    public String secret;
}
