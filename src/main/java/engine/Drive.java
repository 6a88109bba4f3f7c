package engine;

import gui.ThumbnailItem;

import javax.swing.Icon;

import util.Utils;

/**
 * Drive is an abstract class that represents a certain "drive", it may be a 
 * physical device, like a harddisk, a floppy, or a CDROM, or it may be a 
 * logical device. Such as a subset of a harddisk, an image file, physical
 * memory, or any other data block that can be seen as one (continuous) block
 * of data.
 */

public abstract class Drive extends DataStream implements Comparable, ThumbnailItem {
    protected String path = "unknown";
    protected String displayName = "unknown";
    protected int driveType = TYPE_UNKNOWN;
    /**
     * Default sector size. getSectorCount divides by it, so it must not be 0.
     */
    protected int sectorSize = 512;
    protected boolean imageFile = false;
    protected boolean available = true;
    protected String volumeLabel;
    
    public final String getDisplayName(){
        return displayName;
    }
    
    public String toString(){
        String text = getDisplayName();
        // append size info
        long size = length();
        String sizeText="";
        // Integer division in steps of 1024: 1,500,000 bytes shows as "1 MB", and anything under
        // 1024 bytes shows as "0 KB".
        if (size < 1024*1024){
            sizeText = ""+((size/1024))+" KB";
        } else if (size < 1024*1024*1024){
            sizeText=""+((size/1024/1024))+" MB";
        } else  sizeText=""+((size/1024/1024/1024))+" GB";
        text+=new StringBuffer(", ").append(sizeText).toString();
        return text;
    }
    
    /**
     * Compares the full toString() text, so drives with the same name are ordered by the size
     * text, and "10 GB" sorts before "9 GB". Passing anything other than a Drive throws
     * ClassCastException.
     */
    public int compareTo(Object o){
        Drive d = (Drive)o;
        return toString().compareTo(d.toString());
    }
    
    /**
     * Values for driveType. getThumbnail maps each value to its own icon.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_REMOVABLE = 1;
    public static final int TYPE_FLOPPY = 2;
    public static final int TYPE_HDD = 3;
    public static final int TYPE_CD = 4;
    public static final int TYPE_IMAGE = 5;
    
    /** return the name of the current stream (if we are reading from a file, the filepath, from a device the path to it) */
    public abstract String getStreamName();
    
    public final int getSectorSize(){
        return sectorSize;
    }
    
    public final int getSectorCount(){
        // Counts whole sectors only: 1000 bytes at 512 per sector gives 1. The result is cast to
        // int.
        return (int)(length()/sectorSize);
    }
    
    /** return the complete path to this resource */
    public final String getPath(){
        return this.path;
    }
    
    public void release(){
    }
    
    /** get the type of drive this instance represents, a drive can be:
     * - unknown type
     * - removable drive
     *        - floppy disk
     *        - usb drive
     *        - memory stick
     * - seperate harddisk
     * - cdrom drive
     * - imagefile
     */
    public final int getDriveType(){
        return this.driveType;
    }
    
    /** return if this physical drive or logical drive represents an image file */
    public boolean isImageFile(){
        return this.imageFile;
    }
    
    public final boolean isAvailable(){
        return this.available;
    }

    /** return thumbnail icon for hdd, dvd etc */
    public final Icon getThumbnail(){
        String iconName = null;
        // Unknown drive types fall back to the removable-drive icon.
        switch (driveType){
            case TYPE_REMOVABLE : iconName = "ico_removable.gif";
            break;
            case TYPE_FLOPPY : iconName = "ico_floppy.gif";
            break;
            case TYPE_HDD : iconName = "ico_hdd.gif";
            break;
            case TYPE_CD : iconName = "ico_cd.gif";
            break;
            case TYPE_IMAGE : iconName = "ico_imagefile.gif";
            break;
            default : iconName = "ico_removable.gif";
        }

        // The icon is loaded again on every call; it is not kept.
        return Utils.loadIcon(iconName);
    }

    /** NOT used for this item */
    public final Icon createThumbnail(){
        return null;
    }

    /** return true if it supports a format string e.g. "Application File" as described by one of the engine's stream analysers */
    public boolean supportsFormat(String formatString){
        return false;
    }
}
