/*
 * Lists files under a directory whose path matches a regular expression, also searching inside
 * zip-style archives found there. collectFiles gathers candidate files, findFiles tests each, and
 * scanZip reads archive entries, recursing into nested archives. Results are base names of
 * matching files plus matching entry names.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileFinder {

    private static final String TAG = "FileFinder";

    static String[] archiveExtensions = {".zip", ".jar", ".war", ".ear"};

    /**
     * Returns an array of files that match regex below the given path
     *
     * @param path
     * @param regex
     * @return String[] with all the names of matched files
     */
    public static String[] findFiles(String path, final String regex) {
        LogPrintStream.logTagged(TAG, "findFiles: path=" + path + " regex=" + regex);
        // Holds File objects: regex matches plus every archive.
        List matches = new ArrayList();

        // find files
        collectFiles(new File(path), new StringFilter() {
            public boolean accept(final String file_) {
                LogPrintStream.logTagged(TAG, "file: " + file_);
                // The regex must match the whole path string, not just the name, since
                // String.matches anchors both ends.
                return (file_.matches(regex) || isArchive(file_));
            }
        }, matches);

        LogPrintStream.logTagged(TAG, "matches:" + matches.size());
        List list = new ArrayList();
        // find zip files
        for (Iterator iterator = matches.iterator(); iterator.hasNext();) {
            File file = (File) iterator.next();

            String name = file + "";
            if (name.matches(regex)) {
                list.add(file.getName());
            }

            // An archive whose path also matches the regex contributes both its own name and its
            // matching entries.
            if (isArchive(file.getName())) {
                LogPrintStream.logTagged(TAG, "zip found: " + file.getName());
                try {
                    InputStream in = new FileInputStream(file);
                    scanZip(name, in, new StringFilter() {

                        public boolean accept(final String name) {
                            LogPrintStream.logTagged(TAG, "zip: " + name);
                            return name.matches(regex);
                        }
                    }, list);
                    in.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Object object = iterator.next();
            LogPrintStream.logTagged(TAG, "result match: " + object);
            LogPrintStream.logTagged(TAG, object.getClass().toString());
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    private static void collectFiles(File file, StringFilter filter, List files) {

        // Directories are never passed to the filter; only their contents, at any depth, are.
        if (file.isDirectory()) {
            File[] files_ = file.listFiles();
            // a folder that cannot be read lists nothing
            for (int i = 0; files_ != null && i < files_.length; i++) {
                collectFiles(files_[i], filter, files);
            }

        } else if (filter.accept("" + file)) {
            files.add(file);

        }
    }

    private static void scanZip(String prefix, InputStream in, StringFilter filter, List strings) {
        ZipInputStream fis = new ZipInputStream(in);
        ZipEntry zipEntry = null;
        try {
            while ((zipEntry = fis.getNextEntry()) != null) {

                // Entry names are tested as stored in the archive, including any folder part.
                if (filter.accept(zipEntry.getName())) {
                    strings.add(zipEntry.getName());
                    LogPrintStream.logTagged(TAG, "zip match: " + zipEntry.getName());
                }

                if (isArchive(zipEntry.getName())) {
                    // After getNextEntry, fis yields only the current entry's bytes, so the nested
                    // ZipInputStream reads just that inner archive and the outer loop then moves
                    // on.
                    scanZip(prefix + zipEntry, fis, filter, strings);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static boolean isArchive(String name) {

        // Case-sensitive. Besides a plain suffix, a name also counts when its last dot begins an
        // archive extension followed by more text: for "app.jarx" the last dot is at 3, the first
        // seven characters are "app.jar", so it returns true.
        for (int i = 0; i < archiveExtensions.length; i++) {
            if (name.endsWith(archiveExtensions[i])) {
                return true;
            }

            int index = name.lastIndexOf(".");
            // Skips this check when there is no dot or fewer than three characters follow it,
            // which would make substring overrun.
            if ((index == -1) || (index + 4 > name.length())) {
                continue;
            }

            if (name.substring(0, index + 4).endsWith(archiveExtensions[i])) {
                return true;
            }
        }
        return false;
    }
}
