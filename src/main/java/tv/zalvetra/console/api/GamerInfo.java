/*
 * Holds a gamer's uuid and username as final fields, set once by the constructor and only read
 * back through the two getters.
 */
package tv.zalvetra.console.api;

/**
 * The signed-in gamer.
 */
public class GamerInfo {
    private final String uuid;
    private final String username;

    public GamerInfo(String uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }
}
