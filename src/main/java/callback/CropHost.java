package callback;

/**
 * Host of a tool fragment: closes it once the user confirms or cancels, naming it by its tag.
 */
public interface CropHost {

    void confirmFragment(String tag);

    void cancelFragment(String tag);
}
