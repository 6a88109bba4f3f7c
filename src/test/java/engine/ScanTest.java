/*
 * Tests the scan engine on disk images built in memory. One engine with the plugins from the run
 * path is set up for the class; the helpers build minimal files of each type, and image writes
 * them into a temporary image at 512-byte boundaries after an empty first sector, recording each
 * file's offset. scan runs the engine over an image with a mime filter and collects each hit
 * through a listener whose progress check never cancels. The other tests cover the signature tree,
 * I/O errors, the hex dump and the cached, sub-range and byte-order streams.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gui.AppSettings;
import gui.TestApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every analyser finds its type in a scanned image, and the rules the scan rests on. */
public class ScanTest {
    private static RecoveryEngine engine;

    @BeforeClass
    public static void loadPlugins() throws Exception {
        TestApp.folder();
        AppSettings.initPaths();
        engine = new RecoveryEngine();
        // Plugins are loaded from the run path that initPaths has just set.
        engine.loadPlugins(AppSettings.runPath.toString());
    }

    /** A file made for the test, the type its analyser reports, and whether it finds the end. */
    static final class Made {
        final String mimeType;
        final byte[] bytes;
        final boolean endFound;
        /**
         * Set by image once the file's place in the image is known.
         */
        long offset;

        Made(String mimeType, byte[] bytes, boolean endFound) {
            this.mimeType = mimeType;
            this.bytes = bytes;
            this.endFound = endFound;
        }
    }

    static ByteBuffer buffer(int size, ByteOrder order) {
        return ByteBuffer.allocate(size).order(order);
    }

    /**
     * Builds a TIFF header and one IFD entry holding the maker name; the test expects NIKON to be
     * found as NEF and Canon as CR2.
     */
    public static byte[] tiff(ByteOrder order, String maker) {
        ByteBuffer b = buffer(32, order);
        byte mark = (byte) (order == ByteOrder.BIG_ENDIAN ? 'M' : 'I');
        b.put(mark).put(mark).putShort((short) 42).putInt(8);
        // One IFD entry for the Make tag, type ASCII, whose text starts at 8 header + 2 count + 12
        // entry + 4 next-IFD bytes = 26; a five-letter maker plus its zero ends at 32, the buffer
        // size.
        b.putShort((short) 1).putShort((short) 0x010F).putShort((short) 2).putInt(maker.length() + 1).putInt(26).putInt(0);
        b.put(maker.getBytes());
        return b.array();
    }

    /** A CIFF heap whose last four bytes point at its directory of one entry. */
    static byte[] crw() {
        ByteBuffer b = buffer(52, ByteOrder.LITTLE_ENDIAN);
        // The int after II is the heap start, 26, and HEAPCCDR follows it.
        b.put((byte) 'I').put((byte) 'I').putInt(26).put("HEAPCCDR".getBytes());
        // The last four bytes hold 10, which from the heap start of 26 points at byte 36, where
        // the one-entry count is stored.
        b.putShort(36, (short) 1).putInt(48, 10);
        return b.array();
    }

    static byte[] mp4() {
        ByteBuffer b = buffer(60, ByteOrder.BIG_ENDIAN);
        // An ftyp box of 20 bytes (size, type, major brand, version, one compatible brand), then a
        // moov box of 16 bytes.
        b.putInt(20).put("ftypisom".getBytes()).putInt(0x200).put("isom".getBytes());
        b.putInt(16).put("moov".getBytes()).putLong(0);
        // An mdat header whose size of 24 reaches the end: 20 + 16 + 24 = 60.
        b.putInt(24).put("mdat".getBytes());
        return b.array();
    }

    static byte[] asf() {
        byte[] asf = new byte[30];
        byte[] guid = { 0x30, 0x26, (byte) 0xB2, 0x75, (byte) 0x8E, 0x66, (byte) 0xCF, 0x11, (byte) 0xA6, (byte) 0xD9, 0x00, (byte) 0xAA, 0x00, 0x62, (byte) 0xCE, 0x6C };
        System.arraycopy(guid, 0, asf, 0, 16);
        // Only the first 16 bytes are set, and the test expects the analyser not to find this
        // file's end.
        return asf;
    }

    /** An X3F header and the PROP tag at the given offset, which ends the file 8 bytes on. */
    static byte[] x3f(int prop) {
        // FOVb at 0 and PROP at prop, then the file ends, so x3f(32) is 40 bytes long.
        ByteBuffer b = buffer(prop + 8, ByteOrder.LITTLE_ENDIAN);
        b.put("FOVb".getBytes()).position(prop);
        b.put("PROP".getBytes());
        return b.array();
    }

    /** An MPEG-2 pack header, one packet of the given length and the program end code. */
    static byte[] mpeg(int packet) {
        ByteBuffer b = buffer(24 + packet, ByteOrder.BIG_ENDIAN);
        // The 4-byte pack start code and 10 header bytes fill bytes 0 to 13.
        b.putInt(0x000001BA).put(new byte[] { 0x44, 0, 4, 0, 4, 1, 1, (byte) 0x89, (byte) 0xC3, (byte) 0xF8 });
        // The packet's start code and 16-bit length fill bytes 14 to 19, so its payload starts at
        // 20; for 40000 the short cast keeps the low 16 bits, which read unsigned as 40000.
        b.putInt(0x000001E0).putShort((short) packet).position(20 + packet);
        // The end code sits at 20 + packet, making mpeg(16) 40 bytes long.
        b.putInt(0x000001B9);
        return b.array();
    }


    static byte[] raf() {
        ByteBuffer b = buffer(120, ByteOrder.BIG_ENDIAN);
        b.put("FUJIFILMCCD-RAW ".getBytes()).putInt(100, 104).putInt(104, 16);
        return b.array();
    }

    /** 2 rows of 32768 columns at 1 bit, plus the 8 header bytes; MRW files are big-endian. */
    static byte[] mrw() {
        // 2 * 32768 bits / 8 = 8192 bytes, plus the 8 header bytes, gives 8200.
        ByteBuffer b = buffer(8200, ByteOrder.BIG_ENDIAN);
        b.put(new byte[] { 0, 'M', 'R', 'M' });
        // 32768 cast to a short keeps its 16 bits, which read unsigned as 32768.
        b.putShort(24, (short) 2).putShort(26, (short) 32768).put(32, (byte) 1);
        return b.array();
    }

    public static byte[] riff(String form) {
        ByteBuffer b = buffer(40, ByteOrder.LITTLE_ENDIAN);
        // The RIFF size of 32 counts the bytes after the first 8, so 8 + 32 = 40 is the whole
        // file.
        b.put("RIFF".getBytes()).putInt(32).put(form.getBytes());
        return b.array();
    }

    /** A compound file of one stream: a 28-byte header, then the text. */
    static byte[] ole2(String stream, String text) throws Exception {
        // copyOf pads with zeros to 100 bytes, so the text must fit in the 72 bytes after the
        // header.
        byte[] content = Arrays.copyOf(new byte[28], 100);
        System.arraycopy(text.getBytes(), 0, content, 28, text.length());
        POIFSFileSystem fs = new POIFSFileSystem();
        fs.createDocument(new ByteArrayInputStream(content), stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.writeFilesystem(out);
        return out.toByteArray();
    }

    /** A zip of one stored entry, which only the bulk signature table knows. */
    static byte[] zip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry("a.txt");
            byte[] text = "recovered".getBytes();
            CRC32 crc = new CRC32();
            crc.update(text);
            // A stored entry needs its size and CRC before putNextEntry, or ZipOutputStream
            // throws.
            e.setMethod(ZipEntry.STORED);
            e.setSize(text.length);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(text);
        }
        return out.toByteArray();
    }

    /** Writes the files into an image, each at a sector boundary, and sets their offsets. */
    static File image(List<Made> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first sector stays empty, so no file starts at offset 0.
        out.write(new byte[512]);
        for (Made m : files) {
            m.offset = out.size();
            // Each file is padded with zeros to the next multiple of 512, e.g. a 40-byte file at
            // 1024 puts the next one at 1536.
            out.write(m.bytes);
            while (out.size() % 512 != 0) out.write(0);
        }
        // The image ends with 2048 zero bytes after the last file's padding.
        out.write(new byte[2048]);
        File image = File.createTempFile("scan", ".img");
        Files.write(image.toPath(), out.toByteArray());
        return image;
    }

    /** What the listener hears: type, recovered bytes and the analyser's properties. */
    static final class Heard {
        final String mimeType;
        final byte[] bytes;
        final HashMap properties;

        Heard(String mimeType, byte[] bytes, HashMap properties) {
            this.mimeType = mimeType;
            this.bytes = bytes;
            this.properties = properties;
        }
    }

    static List<Heard> scan(File image, String filter) {
        final List<Heard> heard = new ArrayList<>();
        engine.setScanMimeFilter(filter);
        engine.setProgressListener(new AnalysisListener() {
            // Never cancels the scan.
            public boolean checkProgress(float progress) {
                return true;
            }

            public void analyse(StreamAnalyser fileType, String mimeType, DataStream mds, Drive drive, HashMap typeMap) {
                // Reads the whole hit, so each recovered file must fit an int-sized array.
                byte[] bytes = new byte[(int) mds.length()];
                mds.readBytes(bytes.length, bytes, 0);
                heard.add(new Heard(mimeType, bytes, typeMap));
            }
        });
        // The image is scanned as a plain file stream; a false result fails the test.
        assertTrue(engine.scanDrive(new FileDataStream(image)));
        return heard;
    }

    @Test
    public void eachAnalyserFindsItsTypeAtItsOffset() throws Exception {
        List<Made> files = List.of(
            new Made("image/jpeg", TestApp.jpeg(), false),
            new Made("image/x-nef", tiff(ByteOrder.LITTLE_ENDIAN, "NIKON"), false),
            new Made("image/x-crw", crw(), true),
            new Made("audio/mp3", TestApp.mp3(), true),
            // MPEG-2 layer III at 64 kbit/s and 22.05 kHz: frames of 72 * 64000 / 22050 = 208 bytes
            new Made("audio/mp3", TestApp.frames(208, 0xFF, 0xF3, 0x80, 0x64), true),
            new Made("video/mp4", mp4(), true),
            new Made("video/x-ms-asf", asf(), false),
            new Made("image/x-x3f", x3f(32), true),
            // a PROP tag at the end of the first 1024 bytes searched, and across their edge
            new Made("image/x-x3f", x3f(1019), true),
            new Made("image/x-x3f", x3f(1021), true),
            new Made("video/mpeg", mpeg(16), true),
            new Made("video/mpeg", mpeg(40000), true),
            new Made("image/raf", raf(), true),
            new Made("image/mrw", mrw(), true),
            new Made("video/avi", riff("AVI "), true),
            new Made("audio/wav", riff("WAVE"), true),
            new Made("audio/wav", buffer(40, ByteOrder.BIG_ENDIAN).put("RIFX".getBytes()).putInt(32).put("WAVE".getBytes()).array(), true),
            new Made("application/x-cdr", riff("CDRA"), true),
            new Made("application/msword", ole2("WordDocument", ""), false),
            new Made("application/x-mspowerpoint", ole2("PowerPoint Document", ""), false),
            new Made("application/x-pub", ole2("\001CompObj", "Microsoft Publisher"), false),
            new Made("application/x-zip-compressed", zip(), false),
            // last: it leaves the stream big-endian
            new Made("image/x-cr2", tiff(ByteOrder.BIG_ENDIAN, "Canon"), false));
        File file = image(files);
        byte[] image = Files.readAllBytes(file.toPath());
        // The filter .* keeps every type.
        List<Heard> heard = scan(file, ".*");

        List<String> types = new ArrayList<>();
        for (Heard h : heard) types.add(h.mimeType);
        List<String> expected = new ArrayList<>();
        for (Made m : files) expected.add(m.mimeType);
        // Hits must arrive one per file, in the order the files lie in the image.
        assertEquals(expected, types);
        for (int i = 0; i < files.size(); i++) {
            Made m = files.get(i);
            byte[] recovered = heard.get(i).bytes;
            // Each recovered file must match the image at its offset; where the end is found it
            // must equal the made file exactly, otherwise the made file is only a prefix and more
            // bytes may follow.
            assertArrayEquals(m.mimeType, Arrays.copyOfRange(image, (int) m.offset, (int) m.offset + recovered.length), recovered);
            if (m.endFound) assertArrayEquals(m.mimeType, m.bytes, recovered);
            else assertArrayEquals(m.mimeType, m.bytes, Arrays.copyOf(recovered, m.bytes.length));
        }
        // the image renderer previews and thumbnails what the RAF analyser finds
        assertEquals("ImageStreamRenderer", engine.findRenderer("image/raf", true).getName());
    }

    /**
     * The 120-second limit fails the test if a search does not stop.
     */
    @Test(timeout = 120000)
    public void analysersOfFilesWithoutTheirEndStopAtTheEndOfTheStreamOrSearch() throws Exception {
        // a CIFF heap whose directory pointer is lost
        List<Heard> heard = scan(TestApp.image(Arrays.copyOf(crw(), 48)), ".*");
        // Cutting the 52-byte CRW to 48 bytes drops the directory pointer, and the type must still
        // be reported.
        assertEquals("image/x-crw", heard.get(0).mimeType);
        // an X3F without its PROP tag in the 50 MB it is searched for
        File image = TestApp.image(x3f(32));
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(image, "rw")) {
            // The 4 bytes at 512 + 32 are zeroed to erase the PROP tag, and the file is grown to
            // 52 MB, beyond the 50 MB that is searched.
            f.seek(512 + 32);
            f.write(new byte[4]);
            f.setLength(52L * 1024 * 1024);
        }
        heard = scan(image, "image/x-x3f");
        assertEquals("image/x-x3f", heard.get(0).mimeType);
        image.delete();
    }

    @Test
    public void theMimeFilterDropsHitsOfOtherTypes() throws Exception {
        File image = TestApp.image(TestApp.jpeg(), TestApp.mp3());
        // The photo and video filters come from the settings file: the photo one keeps the JPEG
        // and drops the MP3, and the video one keeps neither.
        List<Heard> heard = scan(image, AppSettings.settings.getString("Filter", "photo"));
        assertEquals(1, heard.size());
        assertEquals("image/jpeg", heard.get(0).mimeType);
        heard = scan(image, AppSettings.settings.getString("Filter", "video"));
        assertEquals(0, heard.size());
    }

    @Test
    public void anMp3FrameIsCrcProtectedWhenItsProtectionBitIsZero() throws Exception {
        byte[] withCrc = TestApp.mp3();
        // Byte 1 of every 417-byte step, the step the test takes as the frame length, becomes
        // 0xFA, whose lowest bit is 0, so every frame reads as CRC protected.
        for (int i = 1; i < withCrc.length; i += 417) withCrc[i] = (byte) 0xFA;
        List<Heard> heard = scan(TestApp.image(TestApp.mp3(), withCrc), ".*");
        assertEquals(2, heard.size());
        assertEquals("false", heard.get(0).properties.get("prop_CRCPotected"));
        assertEquals("true", heard.get(1).properties.get("prop_CRCPotected"));
    }

    @Test
    public void theSignatureTreeSharesPrefixesAndEndsOnAnAnalyser() {
        StreamAnalyser a = engine.getStreamAnalyser("JPEGStreamAnalyser");
        StreamAnalyser b = engine.getStreamAnalyser("MP3StreamAnalyser");
        SignatureTree tree = new SignatureTree();
        // Bytes 1, 2, 3 from offset 0 end on a; b's signature also needs a 9 at offset 10.
        assertTrue(tree.addSignature(a, new FileSignature("a", "a", new byte[] { 1, 2, 3 }, 0)));
        assertTrue(tree.addSignature(b, new FileSignature("b", "b", new byte[] { 1, 2, 4 }, 0, new byte[] { 9 }, 10)));
        // a path may not go on below a node that ends on an analyser
        assertEquals(false, tree.addSignature(b, new FileSignature("c", "c", new byte[] { 1, 2, 3, 4 }, 0)));
        byte[] data = new byte[16];
        data[0] = 1;
        data[1] = 2;
        data[2] = 3;
        assertSame(a, tree.find(data));
        data[2] = 4;
        // 1, 2, 4 matches the first part of b's signature but lacks the 9 at offset 10, so nothing
        // is found.
        assertNull(tree.find(data));
        data[10] = 9;
        assertSame(b, tree.find(data));
        // Data shorter than any signature finds nothing.
        assertNull(tree.find(new byte[] { 1, 2 }));
        // a path that matches part of the way does not hide a later one
        tree.addSignature(b, new FileSignature("d", "d", new byte[] { 5, 6 }, 3));
        // other starts 1, 0, so it leaves the 1, 2 path, while the 5, 6 at offset 3 still leads to
        // b.
        byte[] other = new byte[16];
        other[0] = 1;
        other[3] = 5;
        other[4] = 6;
        assertSame(b, tree.find(other));
        // a signature that ends inside a longer one's path does not hide it
        assertTrue(tree.addSignature(b, new FileSignature("e", "e", new byte[] { 1, 2 }, 0)));
        data[2] = 3;
        // With the shorter 1, 2 signature added, 1, 2, 3 still finds a, and 1, 2, 7 ends on b.
        assertSame(a, tree.find(data));
        data[2] = 7;
        assertSame(b, tree.find(data));
    }

    @Test
    public void aMissingImageClosesAndAFileThatCannotBeWrittenEndsInAnIoError() throws Exception {
        // Closing a stream over a missing file still reports success.
        assertTrue(new FileDataStream(new File(TestApp.folder(), "missing.img")).close());
        File image = TestApp.image(TestApp.jpeg());
        // a full disk
        assertEquals(false, engine.backupDrive(new FileDataStream(image), new File("/dev/full")));
        // /dev/full, a Linux device whose writes fail for lack of space, makes the backup above
        // fail with the I/O error code.
        assertEquals(RecoveryEngine.ERROR_IO, engine.getLastError());
        // Reset, so the next check sees only recoverFile's error.
        engine.setLastError(RecoveryEngine.STATUS_OK);
        // An output folder that does not exist makes recoverFile fail.
        engine.setOutputPath(new File(TestApp.folder(), "missing").getPath());
        assertNull(engine.recoverFile(engine.getStreamAnalyser("JPEGStreamAnalyser"), "image/jpeg", new FileDataStream(image)));
        assertEquals(RecoveryEngine.ERROR_IO, engine.getLastError());
    }

    @Test
    public void theHexDumpOfTheAnalysersShowsEachLinesPosition() {
        java.io.PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(out, true));
        try {
            // 40 bytes give lines of 16, 16 and 8, each starting with its offset as eight hex
            // digits.
            util.HexDump.dump(new byte[40], 40);
        } finally {
            System.setOut(console);
        }
        String[] lines = out.toString().split("\n");
        assertTrue(lines[1], lines[1].startsWith("00000010"));
        assertTrue(lines[2], lines[2].startsWith("00000020"));
    }

    /** A stream over the bytes 0, 1, 2, ... of the given length. */
    static FileDataStream counting(int length) throws Exception {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) i;
        File f = File.createTempFile("count", ".bin");
        Files.write(f.toPath(), bytes);
        return new FileDataStream(f);
    }

    @Test
    public void cachedReadsCrossBlockAndLineEdgesAndStopAtTheEnd() throws Exception {
        // 16-byte blocks, lines of 2 blocks, a cache of 2 lines
        CachedDataStream cached = new CachedDataStream(counting(100), 32, 64, 16);
        byte[] out = new byte[40];
        // counting(100) gives the bytes 0 to 99; 40-byte reads from 10, 30, 5 and 60 cross block
        // and line edges, and the read from 60 spans three 32-byte lines, more than the 2-line
        // cache holds.
        for (int start : new int[] { 10, 30, 5, 60 }) {
            assertTrue(cached.seek(start, DataStream.SEEK_START));
            assertEquals(40, cached.readBytes(40, out, 0));
            for (int i = 0; i < 40; i++) assertEquals("at " + (start + i), (byte) (start + i), out[i]);
        }
        assertTrue(cached.seek(90, DataStream.SEEK_START));
        // From 90 only 10 bytes are left, so 10 are read and the last is 99.
        assertEquals(10, cached.readBytes(40, out, 0));
        assertEquals(99, out[9]);
        // Seeking to the length, 100, fails.
        assertEquals(false, cached.seek(100, DataStream.SEEK_START));
    }

    @Test
    public void aSubStreamStaysWithinItsBounds() throws Exception {
        // Both bounds, 20 and 29, are inclusive, giving 10 bytes.
        SubDataStream sub = new SubDataStream(counting(100), 20, 29);
        assertEquals(10, sub.length());
        byte[] out = new byte[50];
        assertEquals(10, sub.readBytes(50, out, 0));
        assertEquals(20, out[0]);
        assertEquals(29, out[9]);
        // At the end, a read returns 0.
        assertEquals(0, sub.readBytes(1, out, 0));
        assertTrue(sub.seek(4, DataStream.SEEK_START));
        assertTrue(sub.seek(2, DataStream.SEEK_CURRENT));
        // A seek from the current position adds to it, 4 + 2 = 6, so the next read starts at byte
        // 26 and returns the 4 bytes left.
        assertEquals(6, sub.position());
        assertEquals(4, sub.readBytes(50, out, 0));
        assertEquals(26, out[0]);
        assertEquals(false, sub.seek(40, DataStream.SEEK_START));
        // After the failed seek the position reads 9, the last index in the sub-stream.
        assertEquals(9, sub.position());
    }

    @Test
    public void theEndianStreamReadsBothByteOrders() throws Exception {
        EndianStream e = new EndianStream(counting(16));
        e.seek(1, DataStream.SEEK_START);
        // Read without setting an order, bytes 1 and 2 come out little-endian as 0x0201.
        assertEquals(0x0201, e.readShort());
        assertEquals(0x06050403, e.readInt());
        e.setByteOrder(EndianStream.BIG_ENDIAN);
        // The new order applies from the next read, so seeking back rereads the same bytes
        // big-endian.
        e.seek(1, DataStream.SEEK_START);
        assertEquals(0x0102, e.readShort());
        assertEquals(0x03040506, e.readInt());
    }
}
