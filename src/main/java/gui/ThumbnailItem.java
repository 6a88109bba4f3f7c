package gui;

import javax.swing.Icon;

/**
 * An item of a list shown by ItemListRenderer: its text is toString(), its icon the thumbnail.
 */
public interface ThumbnailItem {
    /** Returns the thumbnail made so far, or null. */
    public Icon getThumbnail();

    /** Makes the thumbnail and returns it. */
    public Icon createThumbnail();
}
