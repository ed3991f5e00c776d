/*
 * Holds a username and password as two public fields.
 */
package quatezo.android.datamodel;

public class User {
    public String username;
    public String password;
}
