/*
 * Tests a string; FileFinder's scans keep only names it accepts.
 */
package util;

interface StringFilter {
    boolean accept(final String str);
}
