/*
 * Holds one picture's data in fixed public fields so that it can be handed from screen to screen
 * in one object.
 */
package pt.aldalor.circuitointernacionalvilareal2014.instagram;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An Instagram picture with its author, date, tags, likes and comments, passed to
 * InstagramImageDetail under the extra INSTAGRAMIMAGE.
 */
public class InstagramImage implements Serializable{
    /**
     * The fields are final and set only once, in the constructor.
     */
    public final String url, profile_picture, username, taken_at, tags;
    public final int number_likes;
    /**
     * The list passed in is stored as it is, not copied. Serializing the image works only if every
     * Comment in it is serializable too.
     */
    public final ArrayList<Comment> comment_list;

    public InstagramImage(String url, String profile_picture, String username, String taken_at,
            String tags, int number_likes, ArrayList<Comment> comment_list) {
        this.url = url;
        this.profile_picture = profile_picture;
        this.username = username;
        this.taken_at = taken_at;
        this.tags = tags;
        this.number_likes = number_likes;
        this.comment_list = comment_list;
    }
}
