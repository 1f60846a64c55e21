package app.model;

/**
 * Plain holder; every field stays null until a caller assigns it.
 */
public class Credentials {

    public String token;
    public String password;
    public String username;
    public String sessionId;
}
