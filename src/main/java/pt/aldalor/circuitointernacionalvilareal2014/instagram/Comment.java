/*
 * Holds one comment as three final strings (username, comment text and profile picture), set once
 * by the constructor and serializable.
 */
package pt.aldalor.circuitointernacionalvilareal2014.instagram;

import java.io.Serializable;

public class Comment implements Serializable{
    public final String username, comment, profile_picture;

    public Comment(String _username, String _comment, String profile_picture) {
        this.username = _username;
        this.comment = _comment;
        this.profile_picture = profile_picture;
    }
}
