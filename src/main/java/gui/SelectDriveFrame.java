package gui;

/**
 * The drive page that the main window opens for an action.
 */
public interface SelectDriveFrame
{
    /** Sets the mime type filter (a regular expression) that the scan uses. */
    public void setFilter(String filter);

    public void setDefaultCloseOperation(int operation);
}
