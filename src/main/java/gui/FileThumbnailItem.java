package gui;

import engine.AnalyserPlugin;
import engine.EndianStream;
import engine.FileDataStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.io.File;
import java.util.HashMap;

import javax.swing.Icon;

/**
 * A recovered file in the results list, with the analyser that found it, its mime type and the
 * properties that the analyser collected.
 */
public final class FileThumbnailItem implements ThumbnailItem {
    /** Thumbnails fit into a square of this size. */
    private static final int THUMBNAIL_SIZE = 64;

    private final RecoveryEngine engine;
    private final StreamAnalyser analyser;
    private final String mimeType;
    private final File file;
    private final HashMap properties;
    private Icon thumbnail;

    public FileThumbnailItem(RecoveryEngine engine, StreamAnalyser analyser, String mimeType, File file, HashMap properties) {
        this.engine = engine;
        this.analyser = analyser;
        this.mimeType = mimeType;
        this.file = file;
        this.properties = properties;
    }

    public File getFile() {
        return file;
    }

    public StreamAnalyser getAnalyser() {
        return analyser;
    }

    public String getMimeType() {
        return mimeType;
    }

    public HashMap getProperties() {
        return properties;
    }

    /** Opens a new stream over the recovered file; the renderers close it when done. */
    public EndianStream openStream() {
        return new EndianStream(new FileDataStream(file));
    }

    public Icon getThumbnail() {
        return thumbnail;
    }

    /**
     * The thumbnail comes from the selectable renderer for the mime type; without one, or when it
     * gives none, the analyser's own icon for the type is used.
     */
    public Icon createThumbnail() {
        AnalyserPlugin renderer = engine.findRenderer(mimeType, true);
        if (renderer != null) {
            thumbnail = renderer.getIcon(openStream(), mimeType, analyser, THUMBNAIL_SIZE);
        }
        if (thumbnail == null) {
            thumbnail = analyser.getIcon(mimeType);
        }
        return thumbnail;
    }

    public String toString() {
        return file.getName();
    }
}
