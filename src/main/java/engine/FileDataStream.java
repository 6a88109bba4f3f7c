package engine;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import util.LogPrintStream;

/**
 * represents a disk file containing a filesystem, a CDROM image etc. as DataStream
 */
public final class FileDataStream extends Drive {
    private File file;
    private static final String tag = "FileDriveStream";
    private RandomAccessFile randomAccessFile;

    public FileDataStream(File file){
        this(file.getAbsolutePath());
    }

    private FileDataStream(String filePath){
        this.path = filePath;
        this.displayName = filePath;
        this.imageFile = true;
        this.available = true;
        this.sectorSize = 512;
        driveType = Drive.TYPE_IMAGE;
        this.file = new File(filePath); 
        try {
            // Opened read-only. If opening fails, the error is printed and randomAccessFile stays
            // null. length, seek, readBytes, position and close check for null, so the stream then
            // behaves as empty.
            randomAccessFile = new RandomAccessFile(file,"r");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public final boolean requestWrite(boolean mode) {
        // Only write access is refused; a request for read access opens the file.
        if (mode) {
            LogPrintStream.logErrorTagged(tag, "warning: cannot write to image files");
            return false;
        }
        try {
            // close() releases the file, so a later scan or backup opens it again. A file that
            // could not be opened at all fails here.
            if (!randomAccessFile.getChannel().isOpen()) randomAccessFile = new RandomAccessFile(file,"r");
        } catch (Exception e){
            LogPrintStream.logErrorTagged(tag, "cannot open image file: " + file);
            return false;
        }
        return true;
    }

    public final boolean close() {
        try {
            if (randomAccessFile != null) randomAccessFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public final long length() {
        if (randomAccessFile==null){
            return 0;
        }
        try {
            // Asks the file, not the handle, which close() releases after a scan or backup.
            return file.length();
        } catch (Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    public final boolean seek(long pos, int seekMode) {
        if (randomAccessFile == null){
            return false;
        }
        try {
            long to;
            switch (seekMode){
                case DataStream.SEEK_START:
                    to = pos;
                    break;
                case DataStream.SEEK_CURRENT:
                    to = randomAccessFile.getFilePointer()+pos;
                    break;
                case DataStream.SEEK_END:
                    to = randomAccessFile.length()-pos;
                    break;
                default:
                    return false;
            }
            seekFile(to);
            // Success means the file pointer reached the target. seekFile swallows exceptions,
            // such as the one thrown for a negative position, so this comparison is the only
            // failure signal.
            if (randomAccessFile.getFilePointer() == to) return true;
            return false;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public final long readBytes(long cnt, byte[] output, int offset) {
        if (randomAccessFile == null) return 0;
        try {
            long pos = randomAccessFile.getFilePointer();
            // readFully throws when fewer than cnt bytes remain, so a read that crosses the end
            // returns 0 rather than a partial count. cnt is cast to int.
            randomAccessFile.readFully(output,offset,(int)cnt);
            return (randomAccessFile.getFilePointer()-pos);
        } catch (Exception e){
            return 0;
        }
    }

    public final long position() {
        if (randomAccessFile == null) return 0;
        try {
            return randomAccessFile.getFilePointer();
        } catch (IOException e){
            e.printStackTrace();
            return 0;
        }
    }

    private void seekFile(long position) {
        if (randomAccessFile == null) return;
        try {
            randomAccessFile.seek(position);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    public final String getStreamName(){
        return "FileDataStream_"+file.getPath();
    }

    /**
     * Image files are never written; the method always returns 0.
     */
    public final long writeBytes(long cnt, byte[] source, int offset){
        return 0;
    }

}
