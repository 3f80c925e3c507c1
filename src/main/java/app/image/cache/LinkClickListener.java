package app.image.cache;

/**
 * <p>A listener interface that lets a class know
 * when a link is pressed.</p>
 *
 */
public interface LinkClickListener {
    /**
     * Called when a link is pressed.
     *
     * @param link The link pressed
     */
    void onLinkedClicked(String link);
}
