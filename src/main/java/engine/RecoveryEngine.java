package engine;

import gui.AppSettings;
import gui.Localizer;

import java.awt.Component;
import java.awt.MediaTracker;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import util.FileFinder;
import util.LogPrintStream;

/**
 * The RecoveryEngine object is the internal implementation of the
 * file recovery algorithm.
 *
 * A session is started when loading plugins.
 * After this, the sessions must be configured properly, by selecting
 * a data stream, output paths, drives to use and so on.
 *
 * After complete configuration, the file recovery can be performed.
 *
 * The session can be closed at any point.
 *
 * @see StreamAnalyser
 * @see DataStream
 */
public class RecoveryEngine {

    /**
     * class tag to identify this in log
     */
    private static final String LOG_TAG = "RecoveryEngine";

    /**
     * Status code for success
     */
    public static final int STATUS_OK = 0;

    /**
     * Error code for 'data stream not ready'
     */
    public static final int ERROR_NOT_READY = 1;

    /**
     * Error code for 'could not open image/drive'
     */
    public static final int ERROR_OPEN_FAILED = 2;

    /**
     * Unused
     **/
    public static final int ERROR_UNUSED = 3;

    /**
     * Error code for 'IO error'
     */
    public static final int ERROR_IO = 4;

    /**
     * All drives being used are added to this map.
     * The key for the map values is the stream's name.
     */
    private HashMap driveStreams = new HashMap();
    /**
     * Map of all instantiated analysers.
     * The key for the map values is each analyser's getName().
     */
    private HashMap analysers = new HashMap();

    /**
     * Map of all instantiated renderers.
     * The key for the map values is each renderer's getName().
     */
    private HashMap renderers = new HashMap();

    /**
     * Map of all instantiated analysers that match the
     * configured mime filter. The key for the map values is
     * each analyser's getName()
     */
    private HashMap activeAnalysers = new HashMap();

    /**
     * Map of all analysers that match the  configured mime
     * filter. The key for the map values is sub-mime type.
     * Each analyser is included here for EACH sub-mime type
     * that it supports.
     */
    private HashMap mimeAnalysers = new HashMap();

    /**
     * Map with all FileSignatures and their analysers.
     * For each analyser that provides a signature for it's
     * sub-mime type, that signature is included here,
     * together with the analyser that registered it.
     * Note that signatures are only valid for files
     * that are being searched for, according to the
     * mime-filter.
     */
    private HashMap signatureAnalysers = new HashMap();

    /**
     * The directory to where recovered files will be put.
     */
    private String outputPath;

    /**
     * Prefix for all recovered files
     */
    private String filePrefix = "";


    /**
     * Optional progress listener. See AnalysisListener.
     */
    private AnalysisListener progressListener;

    /**
     * Error code for the last operation performed.
     * See constants above.
     *
     * @see #getLastError
     */
    private int lastError;

    private MediaTracker mediaTracker;

    private boolean ready;

    private Random random;

    private SignatureTree signatureTree = new SignatureTree();

    /**
     * Creates a new RecoveryEngine.
     *
     * Note that this does not load any plugins.
     * Use loadPlugins() to load the classes that extends Plugin.
     **/
    public RecoveryEngine() {
        random = new Random();
        mediaTracker = new MediaTracker(new Component() {
        });
    }

    /**
     * Gets the error code for the last operation performed
     *
     * @return the last recorder error code
     */
    public final int getLastError() {
        return lastError;
    }

    /**
     * Sets the lastError field
     *
     * @param lastError new error code
     */
    public final void setLastError(int lastError) {
        this.lastError = lastError;
    }

    /**
     * Closes this session.
     * The analysers and renderers are properly stopped and all
     * data is discarded.
     */
    public final void closeSession() {
        LogPrintStream.logTagged(LOG_TAG, "closing session");
        Iterator i;
        // Analysers and renderers are stopped before their maps are cleared, since afterwards they
        // can no longer be reached from here.
        for (i = analysers.values().iterator(); i.hasNext(); ) {
            StreamAnalyser a = (StreamAnalyser) i.next();
            a.stop();
        }
        for (i = renderers.values().iterator(); i.hasNext(); ) {
            AnalyserPlugin r = (AnalyserPlugin) i.next();
            r.stop();
        }
        // Only these three maps are emptied; the filter maps, signature registrations and
        // signature tree are kept.
        driveStreams.clear();
        analysers.clear();
        renderers.clear();
    }

    /**
     * Returns information of all loaded plugins, by userFriendlyName,
     * class name and respective mime types or mime sub-types.
     *
     * @return a string description of the loaded plugins
     */
    public final String getPluginsInfo() {
        String text = "Plugins Info:\r\n";
        text = text + "\r\nStreamAnalyser\r\n";
        Iterator i;
        for (i = analysers.values().iterator(); i.hasNext(); ) {
            StreamAnalyser a = (StreamAnalyser) i.next();
            text += a.getName();
            text += "\r\n";
            String[] keys = a.getKeys();
            for (int j = 0; j < keys.length; j++) {
                /* get file type texts from resources */
                String mimeText = "";
                // The localized text is optional; keys without a "mime_" resource get an empty
                // column.
                if (Localizer.hasString("mime_" + keys[j])) {
                    mimeText = Localizer.getString("mime_" + keys[j]);
                }
                text += "\t" + keys[j] + "\t(." + a.getDescription(keys[j]) + ")" + "\t" + mimeText + "\r\n";
            }
        }
        text += "\r\nStreamRenderer\r\n";
        for (i = renderers.values().iterator(); i.hasNext(); ) {
            AnalyserPlugin r = (AnalyserPlugin) i.next();
            text = text + r.getName() + "\r\n";
            String[] keys = r.getNames();
            for (int j = 0; j < keys.length; j++) {
                text = text + "\t" + keys[j] + "\r\n";
            }
        }
        return text;
    }

    /**
     * Checks if a given class is a valid plugin, i.e.
     * if it extends Plugin.
     *
     * @param name   the name of the class to check
     * @param type the class object to check
     * @return true if the check passes, false otherwise
     */
    private boolean isPluginSubclass(String name, Class type) {
        if (type == null) {
            try {
                // Class.forName also initializes the class, so the static initializers of every
                // scanned class run here, even for classes that are not plugins.
                type = Class.forName(name);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Walks up the superclass chain comparing names with engine.Plugin. Plugin itself and
        // classes with no such ancestor give false.
        Class superClass = type.getSuperclass();
        if (superClass != null) {
            if (superClass.getName().equals("engine.Plugin")) {
                return true;
            }
            return isPluginSubclass(null, superClass);
        }
        return false;
    }

    /**
     * Loads the plugin of the given class name
     *
     * @param name the class name of the plugin
     * @return true if the plugin was loaded successfully
     */
    public final boolean loadPlugin(String name) {
        try {
            LogPrintStream.logTagged(LOG_TAG, "trying to load plugin " + name);
            Class c = Class.forName(name);
            Constructor constr;
            Class[] args = new Class[1];
            args[0] = RecoveryEngine.class;

            // A plugin needs a public constructor taking a RecoveryEngine. Any failure, including
            // a missing constructor or an exception from it or from start(), is logged and returns
            // false.
            constr = c.getConstructor(args);
            Plugin p = (Plugin) constr.newInstance(new Object[]{this});
            if (p == null) {
                return false;
            }
            p.start();
            LogPrintStream.logTagged(LOG_TAG, "Plugin loaded: " + name);
            return true;
        } catch (Exception e) {
            LogPrintStream.logErrorTagged(LOG_TAG, "Error loading plugin: " + name);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Searches a given folder in the file system for valid
     * plugins.
     *
     * @param path folder on the file system where the plugins are
     * @param sub  a subfolder to limit the search to
     */
    public final void scanFolderForPlugins(String path, String sub) {
        File dir = new File(path);
        LogPrintStream.logTagged(LOG_TAG, "runFolder: " + dir);
        String separator = "/";
        // Separator used in the class file paths: a backslash on Windows, but always '/' in jar
        // mode.
        if (AppSettings.osName.startsWith("windows")) {
            separator = "\\";
        }
        if (AppSettings.jarMode) {
            separator = "/";
        }
        LogPrintStream.logTagged(LOG_TAG, "searching at path: " + dir);
        String subPattern = sub.replace(File.separator.charAt(0), separator.charAt(0));
        // subPattern is placed inside a regex, so each backslash is doubled to match a literal
        // backslash.
        subPattern = subPattern.replaceAll("\\\\", "\\\\\\\\");

        // Pattern text: anything, then the subfolder, then anything, ending in ".class".
        String[] files = FileFinder.findFiles(dir.getAbsolutePath(), ".*" + subPattern + ".*\\.class");

        // When no files are found, an error is logged and nothing is loaded.
        if (files == null || files.length == 0) {
            LogPrintStream.logErrorTagged(LOG_TAG, "no plugins found!");
            return;
        }
        String subPackage = sub.replace(File.separator.charAt(0), '.');
        for (int i = 0; i < files.length; i++) {
            String className;
            // Paths that already start with the subfolder become class names by swapping
            // separators for dots. Others get the subfolder, as a package, put in front. Example:
            // plugins/analyser/Foo.class becomes plugins.analyser.Foo.
            if (files[i].startsWith(subPattern)) {
                className = files[i].replace(separator.charAt(0), '.');
            } else {
                className = subPackage + "." + files[i];
            }
            // Cuts from the first ".class", so the file Foo$Bar.class gives Foo$Bar.
            int j = className.indexOf(".class");
            if (j != -1) {
                className = className.substring(0, j);
            }
            if (isPluginSubclass(className, null)) {
                loadPlugin(className);
            }
        }
    }

    /**
     * Loads the analyser, data stream and renderer plugins from
     * the specified folder.
     *
     * @param path folder on the file system to look for the plugins
     * @see #scanFolderForPlugins
     */
    public final void loadPlugins(String path) {
        // Analysers load first, then data streams, then renderers.
        scanFolderForPlugins(path, "plugins" + File.separator + "analyser");
        scanFolderForPlugins(path, "plugins" + File.separator + "datastream");
        scanFolderForPlugins(path, "plugins" + File.separator + "renderer");
    }

    /**
     * A StreamAnalyser calls this method to register itself.
     * If there already is an analyser with the same name, nothing
     * happens.
     *
     * @param a the analyser instance
     */
    public final void addStreamAnalyser(StreamAnalyser a) {
        // The first analyser registered under a name stays; later ones with the same name are only
        // logged.
        if (analysers.containsKey(a.getName())) {
            LogPrintStream.logErrorTagged(LOG_TAG, "error: StreamAnalyser already there: " + a.getName());
            return;
        }
        analysers.put(a.getName(), a);
        LogPrintStream.logTagged(LOG_TAG, "StreamAnalyser added: " + a.getName());
        LogPrintStream.logTagged(LOG_TAG, "supported mime types: " + a.getKeysAsString());
    }

    /**
     * Registers a signature for mime-type of a given StreamAnalyser
     *
     * @param a   the analyser registering the signature
     * @param sig the file signature for the mime-type of this analyser
     */
    public final void registerSignature(StreamAnalyser a, FileSignature sig) {
        // Keyed by signature, so registering an equal signature again replaces its analyser.
        signatureAnalysers.put(sig, a);
    }

    /**
     * A DriveDataStream calls this method to register itself.
     * If there already is a DataStream with the same name nothing
     * is done.
     *
     * @param s the DataStream instance
     */
    public final void addDriveDataStream(Drive s) {
        if (driveStreams.containsKey(s.getStreamName())) {
            LogPrintStream.logErrorTagged(LOG_TAG, "error: DriveDataStream already there: " + s.getStreamName());
            return;
        }
        driveStreams.put(s.getStreamName(), s);
        LogPrintStream.logTagged(LOG_TAG, "DriveDataStream added: " + s.getStreamName());
    }

    /**
     * A StreamRenderer calls this method to register itself.
     * If there already is a renderer with the same name nothing
     * is done.
     *
     * @param r the renderer instance to register
     */
    public final void addStreamRenderer(AnalyserPlugin r) {
        if (renderers.containsKey(r.getName())) {
            LogPrintStream.logErrorTagged(LOG_TAG, "error: StreamRenderer already there: " + r.getName());
            return;
        }
        renderers.put(r.getName(), r);
        LogPrintStream.logTagged(LOG_TAG, "StreamRenderer added: " + r.getName());
    }

    /**
     * Gets an iterator over the registered drive data streams.
     *
     * @return the map's values
     */
    public final Iterator iterateDriveStreams() {
        return driveStreams.values().iterator();
    }

    /**
     * Gets an iterator over the registered analysers.
     *
     * @return the map's values
     */
    public final Iterator iterateAnalysers() {
        return analysers.values().iterator();
    }

    /**
     * Gets the registered drive data stream of the given name
     *
     * @param path the stream name
     * @return the drive registered under this name, or null if there is none
     */
    public final Drive getDriveDataStream(String path) {
        if (!driveStreams.containsKey(path)) {
            return null;
        }
        return (Drive) driveStreams.get(path);
    }

    /**
     * Gets the StreamAnalyser for the given name, if it is registered
     *
     * @param name the name of the StreamAnalyser desired
     * @return the registered analyser of the given name,
     * or null if there is none registered for this name
     */
    public final StreamAnalyser getStreamAnalyser(String name) {
        if (!analysers.containsKey(name)) {
            return null;
        }
        return (StreamAnalyser) analysers.get(name);
    }

    /**
     * Clears the signature tree and registers all signatures,
     * whose mime-type are in 'mimeAnalysers'.
     * Finally the signature tree is dumped.
     *
     * @see #signatureTree
     */
    private void buildSignatureTree() {
        LogPrintStream.logTagged(LOG_TAG, "building signature tree");
        signatureTree.reset();
        Iterator i = signatureAnalysers.keySet().iterator();
        while (i.hasNext()) {
            FileSignature sig = (FileSignature) i.next();
            // Signatures registered for mime types outside the filter stay in signatureAnalysers
            // but are left out of the tree.
            if (!mimeAnalysers.containsKey(sig.mimeType)) {
                continue;
            }
            StreamAnalyser a = (StreamAnalyser) signatureAnalysers.get(sig);
            signatureTree.addSignature(a, sig);
        }

        signatureTree.dump();
    }

    /**
     * Configures this session with the mime-type filter.
     * A String is given indicating a Java regular expression of
     * the sub-mime types to match. The regular expressions
     * are matched against all supported sub-mime types for
     * each analyser.
     * Analysers which do not support any matching sub-mime
     * types are 'de-activated'.
     * Signatures that do not match this mime filter are de-activated.
     *
     * @param filter the mime type filter to apply
     **/
    public final void setScanMimeFilter(String filter) {
        LogPrintStream.logTagged(LOG_TAG, "setScanMimeFilter: regex=" + filter);
        // Both maps are rebuilt from scratch on every call, so a new filter fully replaces the old
        // one.
        mimeAnalysers.clear();
        activeAnalysers.clear();
        Iterator i = analysers.values().iterator();
        while (i.hasNext()) {
            StreamAnalyser a = (StreamAnalyser) i.next();
            /* add the analyser for each of it's  types that match
            the filter */
            String[] names = a.getKeys();
            for (int j = 0; j < names.length; j++) {
                // String.matches needs the whole key to match the regex, so the filter "jpe" does
                // not select "jpeg". Use ".*" to select all.
                if (names[j].matches(filter)) {
                    LogPrintStream.logTagged(LOG_TAG, "analyser matches: " + a.getName() + " mimeType=" + names[j]);
                    /* compound analysers are not put into activeAnalysers */
                    if (!activeAnalysers.containsKey(a.getName()) && !a.isCompound()) {

                        activeAnalysers.put(a.getName(), a);
                    }
                    // mimeAnalysers keeps one analyser per key. When two analysers support the
                    // same key, the one iterated last, in HashMap order, replaces the other.
                    mimeAnalysers.put(names[j], a);
                }
            }
        }

        if (activeAnalysers.size() == 0) {
            LogPrintStream.logTagged(LOG_TAG, "Warning: no analysers matched");
        }

        // This must follow the map rebuild, because the tree keeps only signatures whose mime type
        // is now in mimeAnalysers. Until this method is called the tree is empty and no analyser
        // is active, so a scan finds nothing.
        buildSignatureTree();
    }

    /**
     * Specifies a listener for reporting progress on analysis
     *
     * @param progressListener the specified listener
     * @see AnalysisListener
     */
    public final void setProgressListener(AnalysisListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Gets the cache size to be used when analysing the stream,
     * as configured for the given amount of memory.
     *
     * @param maxMem maximum amount of memory available for caching
     * @return cache size in MB, to be used by cached DataStream implementations
     */
    private static int getScanCacheSize(long maxMem) {
        int retSize;
        // maxMem is in MB and the thresholds are strict, so exactly 16 uses Below32, and 128 or
        // more uses Above128.
        if (maxMem < 16) {
            retSize = AppSettings.settings.getInt("ScanCacheSize", "Below16");
        } else if (maxMem < 32) {
            retSize = AppSettings.settings.getInt("ScanCacheSize", "Below32");
        } else if (maxMem < 64) {
            retSize = AppSettings.settings.getInt("ScanCacheSize", "Below64");
        } else if (maxMem < 128) {
            retSize = AppSettings.settings.getInt("ScanCacheSize", "Below128");
        } else {
            retSize = AppSettings.settings.getInt("ScanCacheSize", "Above128");

        }
        LogPrintStream.logTagged(LOG_TAG, "ScanCacheSize=" + retSize + " MB");
        return retSize;
    }

    /**
     * Gets the configured number of blocks to read from the drive for making the full disk backup.
     *
     * @param d to backup
     * @return average number of blocks to read in a single operation, for full disk backup only.
     */
    private static int getBackupSectorsPerRead(Drive d) {
        int retVal;
        LogPrintStream.logTagged(LOG_TAG, "DriveType=" + d.getDriveType());
        // Drive types 1 to 5 each select their own settings key; any other value uses Others.
        switch (d.getDriveType()) {

            case Drive.TYPE_REMOVABLE:
                retVal = AppSettings.settings.getInt("BackupSectorsPerRead", "Removable");
                break;
            case Drive.TYPE_FLOPPY:
                retVal = AppSettings.settings.getInt("BackupSectorsPerRead", "Floppy");
                break;
            case Drive.TYPE_HDD:
                retVal = AppSettings.settings.getInt("BackupSectorsPerRead", "HDD");
                break;
            case Drive.TYPE_CD:
                retVal = AppSettings.settings.getInt("BackupSectorsPerRead", "CD");
                break;
            case Drive.TYPE_IMAGE:
                retVal = AppSettings.settings.getInt("BackupSectorsPerRead", "File");
                break;
            default:
                retVal = AppSettings.settings.getInt("BackupSectorsPerRead", "Others");

        }

        LogPrintStream.logTagged(LOG_TAG, "BackupSectorsPerRead=" + retVal + " sectors");
        return retVal;
    }

    /**
     * Gets the configured Read Ahead size for caching
     *
     * @param d to read from
     * @return read ahead size in KB
     */
    private static int getReadAheadSize(Drive d) {
        int retVal;
        LogPrintStream.logTagged(LOG_TAG, "DriveType=" + d.getDriveType());
        // Same key selection as getBackupSectorsPerRead, with the result in KB.
        switch (d.getDriveType()) {

            case Drive.TYPE_REMOVABLE:
                retVal = AppSettings.settings.getInt("ReadAheadSize", "Removable");
                break;
            case Drive.TYPE_FLOPPY:
                retVal = AppSettings.settings.getInt("ReadAheadSize", "Floppy");
                break;
            case Drive.TYPE_HDD:
                retVal = AppSettings.settings.getInt("ReadAheadSize", "HDD");
                break;
            case Drive.TYPE_CD:
                retVal = AppSettings.settings.getInt("ReadAheadSize", "CD");
                break;
            case Drive.TYPE_IMAGE:
                retVal = AppSettings.settings.getInt("ReadAheadSize", "File");
                break;
            default:
                retVal = AppSettings.settings.getInt("ReadAheadSize", "Others");

        }

        LogPrintStream.logTagged(LOG_TAG, "ReadAheadSize=" + retVal + " KB");
        return retVal;
    }

    /**
     * Searches the drive for recoverable files according
     * to the options set, listeners, filters and so on.
     * The method will return ONLY when the scan has finished.
     * In order to avoid GUI blockage, one must implement it's
     * own code to run this method in a second thread, and
     * then waiting for the signal that it has ended with a
     * status.
     *
     * @param drive data stream implementation for the drive
     * @return true if the scan ended without error
     **/
    public final boolean scanDrive(Drive drive) {
        LogPrintStream.logTagged(LOG_TAG, "Starting scan for " + drive.getStreamName());
        LogPrintStream.logTagged(LOG_TAG, "Active analysers: " + activeAnalysers.size());

        // Only drives reporting isImageFile() are scanned. Any other drive returns false with
        // ERROR_NOT_READY.
        if (!drive.isImageFile()) {
            setLastError(ERROR_NOT_READY);
            LogPrintStream.logErrorTagged(LOG_TAG, "Error: DriveDataStream not ready!");
            return false;
        }

        if (!drive.requestWrite(false)) {
            setLastError(ERROR_OPEN_FAILED);
            LogPrintStream.logErrorTagged(LOG_TAG, "Error: open failed!");
            return false;
        }

        LogPrintStream.logTagged(LOG_TAG, "Blocks: " + drive.getSectorCount());
        LogPrintStream.logTagged(LOG_TAG, "BlockSize: " + drive.getSectorSize());

        int blocksize = drive.getSectorSize();
        AnalyseResult result = new AnalyseResult();

        // Maximum heap in MB. For example, 256 selects the Above128 cache setting.
        long maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        LogPrintStream.logTagged(LOG_TAG, "max mem detected: " + maxMem + " MB");
        // Read-ahead is in KB and the cache size in MB; both are converted to bytes when the cache
        // is built below.
        int readAheadSize = getReadAheadSize(drive);
        int scanCacheSize = getScanCacheSize(maxMem);
        //Cache the Drive Stream
        CachedDataStream cachedDrive = new CachedDataStream(drive, readAheadSize * 1024, scanCacheSize * 1024 * 1024, drive.getSectorSize());
        EndianStream stream = new EndianStream(cachedDrive);

        // posLimit is the index of the last block. The loop counts blocks in i and byte offsets in
        // pos, and the two must move together.
        long posLimit = drive.getSectorCount() - 1;
        AnalyseResult previousResult = null;
        long pos = 0;
        long lastShout = System.currentTimeMillis();
        long startTime = lastShout;

        byte[] signatureData = new byte[1024];
        HashMap customProperties = null;
        HashMap attrib = new HashMap();

        // A snapshot of the active analysers is taken once; a filter change during the scan does
        // not affect it.
        StreamAnalyser[] scanAnalysers = (StreamAnalyser[]) activeAnalysers.values().toArray(new StreamAnalyser[activeAnalysers.values().size()]);

        // Errors from earlier operations are cleared so the return value reflects this scan only.
        setLastError(STATUS_OK);

        long i = 0;
        while (i <= posLimit) {

            // Each block is tried against every active analyser in order, then once more (a ==
            // scanAnalysers.length) against the signature tree. Compound analysers are never in
            // scanAnalysers, so they only run when one of their signatures hits.
            for (int a = 0; a < (scanAnalysers.length + 1); a++) {
                StreamAnalyser analyser = null;
                if (a == scanAnalysers.length) {

                    /*try signature match */
                    stream.seek(pos, DataStream.SEEK_START);
                    // A signature lookup needs a full 1024 bytes. Within the last 1024 bytes of
                    // the drive the read comes up short, and no signature match is tried.
                    if (stream.readBytes(1024, signatureData, 0) == 1024) {
                        /* try match now */
                        analyser = signatureTree.find(signatureData);
                        if (analyser != null) {
                            LogPrintStream.logTagged(LOG_TAG, "signature tree reports a hit for analyser: " + analyser);
                        }
                    }
                } else {
                    analyser = scanAnalysers[a];
                }

                // Rewind before every analyser, since the signature read and each analyse call
                // move the stream position.
                stream.seek(pos, DataStream.SEEK_START);

                if (analyser == null) {
                    continue;
                }

                boolean found = false;
                try {
                    found = analyser.analyse(stream, result, attrib);
                } catch (Exception ex) {
                    LogPrintStream.logError("Warning: Analyser exception (" + analyser.getName() + ")");
                    ex.printStackTrace();

                }

                if (!found) {
                    continue;
                } else {
                    if (i == 2054360) {
                        LogPrintStream.log("there's magic in the air");
                    }

                    LogPrintStream.logTagged(LOG_TAG, "stream data " + result.mimeType + " detected at block " + i + " (" + analyser.getName() + ")");
                    // A hit whose reported mime type is outside the filter is dropped. Result and
                    // attrib are reset so the next analyser on this block starts from a clean
                    // state.
                    if (!mimeAnalysers.containsKey(result.mimeType)) {
                        LogPrintStream.logTagged(LOG_TAG, "warning: ignoring (mime type not active)");
                        //get ready to start another
                        result.end = 0;
                        result.start = 0;
                        result.mimeType = "";
                        attrib.clear();
                        continue;
                    }

                    // A new file starting at block i closes the pending one. With no detected end,
                    // it is cut off just before this block (see finishStream).
                    if (previousResult != null) {
                        finishStream(previousResult, i, blocksize, stream, drive, customProperties);
                        // lastError was reset to STATUS_OK before the loop, so any code set now
                        // came from finishing the previous file. Pushing i past posLimit ends the
                        // outer loop once the bottom of this iteration has run.
                        if (lastError != STATUS_OK) {
                            /* stop the scan after this block */
                            i = posLimit + 1;
                            break;
                        }
                    }
                    // Hand the current result and attribute map over to previousResult and start
                    // with fresh objects, so the next analyse call cannot write into the data of
                    // the file still waiting for finishStream.
                    customProperties = attrib;
                    attrib = new HashMap();
                    previousResult = result;
                    result = new AnalyseResult();

                    if (previousResult.end != 0) {
                        LogPrintStream.logTagged(LOG_TAG, "stream end detected: " + previousResult.end);
                        if (previousResult.end >= 0 && previousResult.end <= drive.length() && previousResult.end >= previousResult.start) {
                            // Resume at the block holding the detected end; the increment at the
                            // bottom of the loop then moves both on to the first block after it.
                            // Example: sector size 512 and end 1300 give i = 2 and pos = 1024, and
                            // the search goes on at block 3, pos 1536.
                            pos = (previousResult.end / drive.getSectorSize()) * drive.getSectorSize();
                            i = previousResult.end / drive.getSectorSize();
                            LogPrintStream.logTagged(LOG_TAG, "stream end detected - seeking to block: " + i);
                        } else {
                            LogPrintStream.logTagged(LOG_TAG, "Error: invalid size or end pos");
                            // An end outside the drive or before the start is treated as unknown,
                            // so finishStream later cuts the file at the next detection.
                            previousResult.end = 0;
                        }
                    }
                    // The first accepted hit wins; the remaining analysers are not tried on this
                    // block.
                    break;
                }
            }

            // Progress is reported for the first blocks and then at most every 4 seconds. A
            // listener returning false stops the scan, and the pending file is still finished
            // below.
            if (i <= 2 || System.currentTimeMillis() - lastShout > 4000) {
                lastShout = System.currentTimeMillis();
                float percent = (float) (((float) i / posLimit) * 100.0);
                LogPrintStream.logTagged(LOG_TAG, "scan progress: " + percent + "%");
                if (progressListener != null && !progressListener.checkProgress(percent)) {
                    LogPrintStream.logTagged(LOG_TAG, "Scan canceled!");
                    break;
                }
            }
            pos += drive.getSectorSize();
            i++;
        }

        LogPrintStream.logTagged(LOG_TAG, "end of scan");
        LogPrintStream.logTagged(LOG_TAG, "lastError: " + lastError);
        // Closes the last pending file at the end of the drive. nextStart is the sector count, so
        // an unknown end becomes the drive's last byte.
        finishStream(previousResult, posLimit + 1, blocksize, stream, drive, customProperties);

        LogPrintStream.logTagged(LOG_TAG, "Scanning done");
        LogPrintStream.logTagged(LOG_TAG, "scan time: " + ((System.currentTimeMillis() - startTime) / 1000) + " s");
        drive.close();
        cachedDrive.clearCache();
        if (lastError == STATUS_OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A file of a given mime type has just been detected
     * We thus end the previously found file (if any),
     * by validating it (and truncating if necessary) and
     * then reporting it to the listener.
     *
     * @param previousResult   previous file information if any
     * @param nextStart        where is the next file start, i.stream. the end of this one
     * @param blocksize        size of a block, for computing file size
     * @param stream           the data stream being supplied
     * @param drive            drive being used, reported to the listener
     * @param customProperties properties collected by the analyser, reported to the listener
     */
    private void finishStream(AnalyseResult previousResult, long nextStart, int blocksize, EndianStream stream, Drive drive, HashMap customProperties) {
        /* first, one last stream file was found - end it and validate it */
        if (previousResult == null) {
            // Nothing is pending, because no earlier hit was accepted.
            return;
        }
        LogPrintStream.logTagged(LOG_TAG, "prior stream data is complete");
        // end == 0 means no end was detected, so the file runs up to the byte before the next
        // start. Example: nextStart 10 and blocksize 512 give end 5119. A real end at byte 0
        // cannot be told apart from this.
        if (previousResult.end == 0) {
            previousResult.end = nextStart * blocksize - 1;
            LogPrintStream.logTagged(LOG_TAG, "could not detect correct size");
        } else {
            long size = (previousResult.end - previousResult.start) + 1;
            LogPrintStream.logTagged(LOG_TAG, "detected data stream size: " + size);
            // A size larger than the whole drive is replaced in the same way as an unknown end.
            if (size > drive.length()) {
                LogPrintStream.logErrorTagged(LOG_TAG, "Error: invalid size");
                previousResult.end = nextStart * blocksize - 1;
            }
        }

        LogPrintStream.logTagged(LOG_TAG, "before validating: " + previousResult);
        // analyseRange sees the range before the listener does. The listener receives start and
        // end as they are left after this call.
        previousResult.analyser.analyseRange(stream, previousResult);
        LogPrintStream.logTagged(LOG_TAG, "after validating: " + previousResult);
        if (progressListener != null) {
            progressListener.analyse(previousResult.analyser, previousResult.mimeType, new SubDataStream(stream, previousResult.start, previousResult.end), drive, customProperties);
        }
    }

    /**
     * Set the output directory to where all recovered files will
     * be put.
     *
     * @param path the output path
     */
    public final void setOutputPath(String path) {
        outputPath = path;
        LogPrintStream.logTagged(LOG_TAG, "outputPath=" + path);
    }

    /**
     * Sets the prefix for all recovered files
     *
     * @param prefix the file prefix
     */
    public final void setFilePrefix(String prefix) {
        filePrefix = prefix;
    }

    /**
     * Creates a new file for storing the recovered data
     * from the stream.
     *
     * @param a            analyser for the stream
     * @param mimeType     the sub-mime type detected internally by
     *                     the analyser
     * @param recoverStream the stream to recover
     * @return the newly created file, or null on a write error
     **/
    public final File recoverFile(StreamAnalyser a, String mimeType, DataStream recoverStream) {
        // The analyser's description for the mime type is used as the file extension.
        String ext = a.getDescription(mimeType);

        String number;
        int numberLen = 4;
        File dest;
        int i = 0;
        // Picks the lowest number that has no existing file, zero-padded to four digits up to 999
        // and to five from 1000 on. Example: prefix "r" and extension "jpg" give r0001.jpg, later
        // r0999.jpg, then r01000.jpg. Gaps left by deleted files are reused.
        do {
            i++;
            number = (new Integer(i)).toString();
            if (i > 999) {
                numberLen = 5;
            }
            while (number.length() < numberLen) {
                number = "0" + number;
            }
            dest = new File(outputPath + File.separator + filePrefix + number + "." + ext);
        } while (dest.exists());

        LogPrintStream.logTagged(LOG_TAG, "recovering to file: " + dest + " size:" + recoverStream.length());
        try {
            // Copies in 4 MB chunks so the buffer stays bounded whatever the stream length.
            int chunk = 1024 * 1024 * 4;

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(dest, false));

            byte[] buf = new byte[chunk];
            long num = recoverStream.length();
            while (num > 0) {
                int bytesToWrite = (int) Math.min(num, chunk);
                recoverStream.readBytes(bytesToWrite, buf, 0);
                out.write(buf, 0, bytesToWrite);
                num -= bytesToWrite;
            }
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            setLastError(ERROR_IO);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure sets ERROR_IO and returns null instead of a file.
            setLastError(ERROR_IO);
            return null;
        }
        LogPrintStream.logTagged(LOG_TAG, "done");
        return dest;
    }

    /**
     * Looks for a registered renderer supporting given mime type
     *
     * @param mimeType      the mime type to render. The mime type must be
     *                      supported by the analyser that found the file...
     * @param forThumbnails indicating that the renderers returned
     *                      must be selectable ones
     * @return the renderer found
     * @see AnalyserPlugin#isSelectable
     */
    public final AnalyserPlugin findRenderer(String mimeType, boolean forThumbnails) {
        LogPrintStream.logTagged(LOG_TAG, "find renderer for mime type: " + mimeType + " forThumbnails: " + forThumbnails);

        AnalyserPlugin found = null;
        Iterator i = renderers.values().iterator();
        while (i.hasNext()) {
            AnalyserPlugin r = (AnalyserPlugin) i.next();
            if (!r.containsName(mimeType)) {
                continue;
            }
            // Thumbnail requests skip renderers that are not selectable.
            if (forThumbnails && !r.isSelectable()) {
                continue;
            }
            // Without a priority-1 renderer, the last match in HashMap iteration order is
            // returned, so the choice among equal renderers is not fixed.
            found = r;
            int prio = r.getValue(mimeType);
            LogPrintStream.logTagged(LOG_TAG, "renderer found: " + r.getName() + " priority: " + prio);
            if (prio == 1) {

                LogPrintStream.logTagged(LOG_TAG, "Renderer has preferred priority for this mime type");
                break;
            }
        }
        if (found != null) {
            return found;
        } else {
            LogPrintStream.logTagged(LOG_TAG, "warning: no renderer found!");
            return null;
        }
    }

    /**
     * Adds an image file as a drive.
     *
     * @param image the image file
     * @return the DataStream for the image file
     */
    public final FileDataStream addImageFile(File image) {
        FileDataStream f = new FileDataStream(image);
        // The file stream is registered as a drive under its stream name. If that name is already
        // taken, the existing entry stays and this stream is still returned.
        addDriveDataStream(f);
        return f;
    }

    /**
     * Copies the whole drive into the given backup file.
     *
     * @param d      the drive to back up
     * @param backup the file to write to
     * @return false if the drive or the file could not be opened, or the file not written
     */
    public final boolean backupDrive(Drive d, File backup) {
        LogPrintStream.logTagged(LOG_TAG, "Starting backup for " + d.getStreamName());
        LogPrintStream.logTagged(LOG_TAG, "Blocks: " + d.getSectorCount());
        LogPrintStream.logTagged(LOG_TAG, "BlockSize: " + d.getSectorSize());

        if (!d.requestWrite(false)) {
            setLastError(ERROR_OPEN_FAILED);
            LogPrintStream.logErrorTagged(LOG_TAG, "Error: open failed!");
            return false;
        }
        // The number of sectors per read comes from the settings for the drive type, and the
        // buffer holds one whole chunk.
        int sectorsPerRead = getBackupSectorsPerRead(d);
        OutputStream out;
        try {
            out = new FileOutputStream(backup);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return false;
        }

        byte[] buffer = new byte[sectorsPerRead * d.getSectorSize()];

        /* position of the last byte of the drive */
        long posLimit = d.getSectorCount() * d.getSectorSize() - 1;
        long lastShout = System.currentTimeMillis();
        long startTime = lastShout;
        long toWrite = sectorsPerRead * d.getSectorSize();
        long index = 0;
        boolean written = true;
        d.seek(0, DataStream.SEEK_START);

        // posLimit is the last byte offset, so the final chunk is shortened to end on it. Example:
        // 10 sectors of 512 bytes read 4 at a time give chunks of 2048, 2048 and 1024 bytes, then
        // index 5120 ends the loop. A drive with no sectors gives posLimit -1, and nothing is
        // copied.
        while (index < posLimit) {
            if (index + toWrite > posLimit) {
                toWrite = (posLimit - index + 1);
            }
            // On a short read, seek past the chunk so later reads stay aligned. The full chunk is
            // still written, which keeps output offsets equal to drive offsets.
            if (d.readBytes(toWrite, buffer, 0) != toWrite) {
                d.seek(index + toWrite, DataStream.SEEK_START);
            }
            try {
                out.write(buffer, 0, (int) toWrite);
            } catch (IOException e) {
                e.printStackTrace();
                setLastError(ERROR_IO);
                written = false;
                break;
            }

            // Progress is reported at most once per second. A listener returning false stops the
            // copy, and the drive and file are still closed.
            if (System.currentTimeMillis() - lastShout > 1000) {
                lastShout = System.currentTimeMillis();
                float percent = (float) (((float) index / posLimit) * 100.0);
                LogPrintStream.logTagged(LOG_TAG, "backup progress: " + percent + "%");
                if (progressListener != null && !progressListener.checkProgress(percent)) {
                    LogPrintStream.logTagged(LOG_TAG, "backup canceled!");
                    break;
                }
            }
            index += toWrite;
        }
        d.close();

        try {
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        LogPrintStream.logTagged(LOG_TAG, "backup done" + " - backup time: " + ((System.currentTimeMillis() - startTime) / 1000) + " s");
        return written;
    }


    /**
     * Overwrites the whole drive with the content of a fresh buffer.
     *
     * @param d the drive to wipe
     * @return false if the drive could not be opened for writing
     */
    public final boolean wipeDrive(Drive d) {
        LogPrintStream.logTagged(LOG_TAG, "Starting wipe for " + d.getStreamName());
        LogPrintStream.logTagged(LOG_TAG, "Blocks: " + d.getSectorCount());
        LogPrintStream.logTagged(LOG_TAG, "BlockSize: " + d.getSectorSize());

        // Opens with requestWrite(true), unlike scan and backup, which pass false.
        if (!d.requestWrite(true)) {
            setLastError(ERROR_OPEN_FAILED);
            LogPrintStream.logErrorTagged(LOG_TAG, "Error: open failed!");
            return false;
        }
        int sectorsPerRead = getBackupSectorsPerRead(d);
        // The buffer is never filled, so every chunk writes the array as it was allocated.
        byte[] buffer = new byte[sectorsPerRead * d.getSectorSize()];
        /* position of the last byte of the drive */
        long posLimit = d.getSectorCount() * d.getSectorSize() - 1;
        long lastShout = System.currentTimeMillis();
        long startTime = lastShout;
        long toWrite = sectorsPerRead * d.getSectorSize();
        long index = 0;
        d.seek(0, DataStream.SEEK_START);

        while (index < posLimit) {
            if (index + toWrite > posLimit) {
                toWrite = (posLimit - index + 1);
            }
            // A short write seeks past the chunk so the next write lands at the following offset.
            // Chunk sizes follow the same rule as in backupDrive.
            if (d.writeBytes(toWrite, buffer, 0) != toWrite) {
                d.seek(index + toWrite, DataStream.SEEK_START);
            }

            if (System.currentTimeMillis() - lastShout > 1000) {
                lastShout = System.currentTimeMillis();
                float percent = (float) (((float) index / posLimit) * 100.0);
                LogPrintStream.logTagged(LOG_TAG, "wipe progress: " + percent + "%");
                if (progressListener != null && !progressListener.checkProgress(percent)) {
                    LogPrintStream.logTagged(LOG_TAG, "wipe canceled!");
                    break;
                }
            }
            index += toWrite;
        }
        d.close();

        LogPrintStream.logTagged(LOG_TAG, "wipe done" + " - wipe time: " + ((System.currentTimeMillis() - startTime) / 1000) + " s");
        return true;
    }

}
