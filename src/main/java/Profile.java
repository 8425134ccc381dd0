import javax.microedition.lcdui.Image;

/**
 * The user's own profile, kept in MXit.profile. saveProfile stores every field but the avatars.
 */
public final class Profile {
    public String displayName = "";
    // [0] is the small header avatar, [1] the large one
    public Image[] avatars = new Image[2];
    // null when there is no status message
    public String statusMessage;
    public int mood;
    public String fullName = "";
    public String title = "";
    public String firstName = "";
    public String lastName = "";
    public String email = "";
    public boolean hideNumber;
    // "YYYY-MM-DD", or "" when unknown
    public String birthDate = "";
    // 0 and 1 as the texts 252 and 251, 2 when not given
    public int gender = 2;

    public final String moodText() {
        return MXit.getString(901 + mood);
    }
}
