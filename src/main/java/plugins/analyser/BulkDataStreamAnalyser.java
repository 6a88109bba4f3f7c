/*
 * Recognises what a data stream holds by reading its first bytes into a 1024-byte buffer and
 * testing them against a fixed, ordered table of FileSignature entries. The constructor builds
 * that table, registers each entry with the RecoveryEngine, and passes parallel arrays of MIME
 * types and extensions to the base class through setEntries. analyse then walks the table from the
 * front and records the first entry that has primary bytes and whose matches call succeeds. The
 * table is the only state shared between construction and analysis, and it is complete before
 * analyse can run because the constructor fills it.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.EndianStream;
import engine.FileSignature;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.util.HashMap;

import util.LogPrintStream;

/**
 * Identifies data streams by matching their first 1024 bytes against
 * a table of file signatures; the first matching signature wins. <p>
 * TODO: all the x- weirdness is going to be annoying. Should come up with a mapping. <p>
 */
public class BulkDataStreamAnalyser extends StreamAnalyser {

	/**
	 * Serves both as the name that getName returns and as the tag on log lines written when a
	 * signature matches, so changing it changes both.
	 */
	private final static String TAG = "BulkDataStreamAnalyser";

	/**
	 * The array order is the match priority: analyse stops at the first entry that matches, so an
	 * entry only wins for a stream on which every earlier entry failed. It is assigned once in the
	 * constructor and then only read by analyse. Its index positions line up with the three arrays
	 * passed to setEntries.
	 */
	private FileSignature[] signatures;

	/**
	 * The engine reference goes to the superclass and is also used directly in the loop below to
	 * register every signature. Constructing this analyser therefore changes the engine's state as
	 * well as building this object.
	 */
	public BulkDataStreamAnalyser(RecoveryEngine engine) {
		// The superclass constructor runs before the table exists, so nothing it does can see the
		// signatures. They reach the base class only through setEntries at the end of this
		// constructor.
		super(engine);

		// Each entry takes a MIME type, an extension (empty where none is given), then one to
		// three pairs of a byte array and an int, which FileSignature.matches interprets. For
		// example, entry 133 pairs two bytes with 0 and four bytes with 14, while entry 2 has a
		// single pair of six bytes with 257. The numbered markers record array positions, so
		// inserting or removing an entry shifts every later index. Because a shared prefix makes
		// the earlier entry win, reordering entries can change which type a stream gets. Several
		// entries repeat one MIME type with different bytes, so a type can be reached through more
		// than one pattern.
		signatures = new FileSignature[] {
			/*    0      */
			new FileSignature("application/x-pic","",new byte[]{2,-1,12,0},524),
			/*    1      */
			new FileSignature("application/x-pif","",new byte[]{},369),
			/*    2      */
			new FileSignature("application/x-tar","",new byte[]{117,115,116,97,114,0},257),
			/*    3      */
			new FileSignature("application/x-qbw","",new byte[]{},96),
			/*    4      */
			new FileSignature("application/x-dll","",new byte[]{},78),
			/*    5      */
			new FileSignature("application/x-dll","",new byte[]{},78),
			/*    6      */
			new FileSignature("application/x-scd","",new byte[]{},64),
			/*    7      */
			new FileSignature("application/x-pdb","",new byte[]{},60),
			/*    8      */
			new FileSignature("application/x-mg-pdb","",new byte[]{},60),
			/*    9      */
			new FileSignature("application/x-prc","",new byte[]{},60),
			/*    10     */
			new FileSignature("application/x-prc","",new byte[]{},60),
			/*    11     */
			new FileSignature("application/x-prc","",new byte[]{},60),
			/*    12     */
			new FileSignature("application/x-pqa","",new byte[]{},60,new byte[]{},64),
			/*    13     */
			new FileSignature("application/x-pdb","",new byte[]{},60),
			/*    14     */
			new FileSignature("application/x-prc","",new byte[]{},60),
			/*    15     */
			new FileSignature("application/x-hqx","",new byte[]{},34),
			/*    16     */
			new FileSignature("application/x-ldb","",new byte[]{},32),
			/*    17     */
			new FileSignature("application/x-ldb","",new byte[]{},32),
			/*    18     */
			new FileSignature("application/x-cv5","",new byte[]{0,67,65,78,86,65,83,53},24),
			/*    19     */
			new FileSignature("application/x-idf","",new byte[]{},20),
			/*    20     */
			new FileSignature("application/x-zoo","",new byte[]{},20),
			/*    21     */
			new FileSignature("application/x-ttf","",new byte[]{},11),
			/*    22     */
			new FileSignature("application/x-icw","",new byte[]{},8),
			/*    23     */
			new FileSignature("audio/x-rmid","",new byte[]{},8),
			/*    24     */
			new FileSignature("audio/wav","wav",new byte[]{},8),
			/*    25     */
			new FileSignature("application/x-frx","",new byte[]{},8,new byte[]{},32),
			/*    26     */
			new FileSignature("application/x-mac","mac",new byte[]{2,0,91,27},6),
			/*    27     */
			new FileSignature("application/x-pfb","",new byte[]{},6),
			/*    28     */
			new FileSignature("image/jpeg","jpg",new byte[]{69,120,105,102,0,0,73,73},6),
			/*    29     */
			new FileSignature("image/jpeg","jpg",new byte[]{},6),
			/*    30     */
			new FileSignature("application/x-icw","",new byte[]{},6),
			/*    31     */
			new FileSignature("application/x-fmt","",new byte[]{},5),
			/*    32     */
			new FileSignature("application/x-dxf","",new byte[]{},5),
			/*    33     */
			new FileSignature("application/x-frt","",new byte[]{0,0,0,33},4,new byte[]{0,0,0,1},528),
			/*    34     */
			new FileSignature("application/x-frt","",new byte[]{0,0,0,64},4,new byte[]{0,0,0,1},512),
			/*    35     */
			new FileSignature("application/x-flc","",new byte[]{18,-81},4,new byte[]{0,-15},132),
			/*    36     */
			new FileSignature("application/x-flc","",new byte[]{},4,new byte[]{},132),
			/*    37     */
			new FileSignature("application/x-cdd","",new byte[]{69,88,80,87,0,1},4),
			/*    38     */
			new FileSignature("application/x-icm","",new byte[]{75,67,77,83,2,0,0,0},4),
			/*    39     */
			new FileSignature("application/x-mdb","",new byte[]{},4),
			/*    40     */
			new FileSignature("application/x-qxd","",new byte[]{},4),
			/*    41     */
			new FileSignature("video/quicktime","",new byte[]{},4),
			/*    42     */
			new FileSignature("video/quicktime","",new byte[]{},4),
			/*    43     */
			new FileSignature("application/x-edb","",new byte[]{},4),
			/*    44     */
			new FileSignature("application/x-lzh","",new byte[]{},2,new byte[]{45},6),
			/*    45     */
			new FileSignature("application/x-lzh","",new byte[]{},2,new byte[]{45},6),
			/*    46     */
			new FileSignature("video/mpeg","",new byte[]{0,0,1,(byte)0xba},0,new byte[]{0,0,1,(byte)0xbb},12),
			/*    47     */
			new FileSignature("application/x-cur","cur",new byte[]{0,0,2,0},0,new byte[]{0,0},8),
			/*    48     */
			new FileSignature("application/x-wk-","",new byte[]{0,0,2,0},0,new byte[]{4,6,0,8},5),
			/*    49     */
			new FileSignature("application/x-wk3","",new byte[]{0,0,26,0,0,16,4},0),
			/*    50     */
			new FileSignature("application/x-wk4","",new byte[]{0,0,26,0,2,16,4},0),
			/*    51     */
			new FileSignature("application/x-123","123",new byte[]{0,0,26,0,3,16,4},0),
			/*    52     */
			new FileSignature("application/x-12m","",new byte[]{0,0,26,0,5,16,4},0),
			/*    53     */
			new FileSignature("application/x-pfm","",new byte[]{0,1},0,new byte[]{},6,new byte[]{},199),
			/*    54     */
			new FileSignature("application/x-fp3","",new byte[]{},525,new byte[]{0,1,0,0},0),
			/*    55     */
			new FileSignature("application/x-prz","",new byte[]{0,1,15,0,70,82,69,69,76,65,78,67,69,4,0,10},0),
			/*    56     */
			new FileSignature("application/x-pre","",new byte[]{0,1,64,0,68,69,66,82,64,0,4,0,1,0,0,0},0),
			/*    57     */
			new FileSignature("application/x-fp3","",new byte[]{},525,new byte[]{0,2,0,0},0),
			/*    58     */
			new FileSignature("application/x-fp3","",new byte[]{},525,new byte[]{0,3,0,0},0),
			/*    59     */
			new FileSignature("application/x-qda","",new byte[]{0,8,0,3,0,14,3,2},0),
			/*    60     */
			new FileSignature("application/x-qpc","",new byte[]{0,12,0,0,0,0,0,0},0),
			/*    61     */
			new FileSignature("","",new byte[]{0,62,29,67,111,114,101,108,68,82,65,87,33},0,new byte[]{},39),
			/*    62     */
			new FileSignature("application/x-drw","",new byte[]{1,-1,2,4,3,2,0,2},0),
			/*    63     */
			new FileSignature("audio/dss","",new byte[]{},0),
			/*    64     */
			new FileSignature("application/x-ebx","",new byte[]{3,0,-19,-2,11,4,0,0},0),
			/*    65     */
			new FileSignature("application/x-cws","",new byte[]{4},0,new byte[]{0,66,79,66,79,0,1},3),
			/*    66     */
			new FileSignature("application/x-cwl","",new byte[]{4,0,0,4,66,79,66,79},0),
			/*    67     */
			new FileSignature("application/x-anm","",new byte[]{4,1,0,0},0),
			/*    68     */
			new FileSignature("application/x-msexcel","",new byte[]{9,2,6,0},0),
			/*    69     */
			new FileSignature("application/x-msexcel","",new byte[]{9,4,6,0},0),
			/*    70     */
			new FileSignature("application/x-msexcel","",new byte[]{9,4,8,0},0),
			/*    71     */
			new FileSignature("","",new byte[]{},0,new byte[1],64,new byte[4],74),
			/*    72     */
			new FileSignature("application/x-mspowerpoint","",new byte[]{11,-83,-34,-19,0,0,0},0),
			/*    73     */
			new FileSignature("application/x-p3c","",new byte[]{12,70,-122,0,0,16,0,0},0),
			/*    74     */
			new FileSignature("application/x-lib","lib",new byte[]{},0),
			/*    75     */
			new FileSignature("application/x-ntf","",new byte[]{26,0,0,3,0,0,17,0},0),
			/*    76     */
			new FileSignature("application/x-nsf","",new byte[]{26,0,0,3,0,0,20,0},0),
			/*    77     */
			new FileSignature("application/x-aw","",new byte[]{30,1,8,0,0,0,52,12},0),
			/*    78     */
			new FileSignature("application/x-gzi","",new byte[]{},0),
			/*    79     */
			new FileSignature("application/x-tar.z","",new byte[]{},0),
			/*    80     */
			new FileSignature("application/x-lib","lib",new byte[]{},0),
			/*    81     */
			new FileSignature("application/x-pab","",new byte[]{},0,new byte[]{66,65,14,0},8),
			/*    82     */
			new FileSignature("application/x-oe-pst","",new byte[]{},0,new byte[]{83,77,14,0},8),
			/*    83     */
			new FileSignature("application/x-oe-ost","",new byte[]{},0,new byte[]{83,79,14,0},8),
			/*    84     */
			new FileSignature("application/x-bqy","",new byte[]{},0),
			/*    85     */
			new FileSignature("application/x-tlx","",new byte[]{},0),
			/*    86     */
			new FileSignature("application/x-pie","",new byte[]{},0),
			/*    87     */
			new FileSignature("image/x-ai","",new byte[]{},0,new byte[]{13},15),
			/*    88     */
			new FileSignature("image/eps","",new byte[]{},0,new byte[]{},15),
			/*    89     */
			new FileSignature("image/eps","",new byte[]{},0),
			/*    90     */
			new FileSignature("image/eps","",new byte[]{},0),
			/*    91     */
			new FileSignature("application/pdf","pdf",new byte[]{},0),
			/*    92     */
			new FileSignature("application/x-toc","",new byte[]{42,0,0,0,0,0,0,0},0),
			/*    93     */
			new FileSignature("application/x-ppd","",new byte[]{},0),
			/*    94     */
			new FileSignature("application/x-ppd","",new byte[]{},0),
			/*    95     */
			new FileSignature("application/x-mcd","",new byte[]{},0),
			/*    96     */
			new FileSignature("audio/x-rm","",new byte[]{},0),
			/*    97     */
			new FileSignature("audio/x-au","",new byte[]{},0),
			/*    98     */
			new FileSignature("application/x-cvi","",new byte[]{},0),
			/*    99     */
			new FileSignature("application/x-toc","",new byte[]{48,0,0,0,0,0,0,0},0),
			/*    100    */
			new FileSignature("","",new byte[]{48,38,-78,117,-114,102,-49,17,-90,-39,0,-86,0,98,-50,108},0),
			/*    101    */
			new FileSignature("application/x-icw","",new byte[]{},0),
			/*    102    */
			new FileSignature("application/msword","doc",new byte[]{49,-66,0,0,0,-85,0,0},0),
			/*    103    */
			new FileSignature("application/x-wri","",new byte[]{49,-66},0,new byte[]{0,0,0,-85,0,0,0,0,0,0,0,0},2),
			/*    104    */
			new FileSignature("application/x-wri","",new byte[]{50,-66},0,new byte[]{0,0,0,-85,0,0,0,0,0,0,0,0},2),
			/*    105    */
			new FileSignature("application/x-3dm","",new byte[]{},0),
			/*    106    */
			new FileSignature("application/x-icw","",new byte[]{},0),
			/*    107    */
			new FileSignature("application/x-dxf","",new byte[]{},0),
			/*    108    */
			new FileSignature("application/x-cnt","cnt",new byte[]{},0),
			/*    109    */
			new FileSignature("application/x-ccp","",new byte[]{},0),
			/*    110    */
			new FileSignature("text/html","",new byte[]{},0),
			/*    111    */
			new FileSignature("application/x-boo","",new byte[]{},0),
			/*    112    */
			new FileSignature("text/html","",new byte[]{},0),
			/*    113    */
			new FileSignature("application/x-mbd","",new byte[]{},0),
			/*    114    */
			new FileSignature("application/x-mif","",new byte[]{},0),
			/*    115    */
			new FileSignature("application/x-mif","",new byte[]{},0),
			/*    116    */
			new FileSignature("application/x-fm","",new byte[]{},0),
			/*    117    */
			new FileSignature("application/x-fm","",new byte[]{},0),
			/*    118    */
			new FileSignature("text/html","",new byte[]{},0),
			/*    119    */
			new FileSignature("application/x-mbw","",new byte[]{},0),
			/*    120    */
			new FileSignature("application/x-hlp","",new byte[]{63,95,3,0},0),
			/*    121    */
			new FileSignature("application/x-dwg","",new byte[]{},0),
			/*    122    */
			new FileSignature("application/x-dwg","",new byte[]{},0),
			/*    123    */
			new FileSignature("application/x-dwg","",new byte[]{},0),
			/*    124    */
			new FileSignature("application/x-dwg","",new byte[]{},0),
			/*    125    */
			new FileSignature("application/x-dwg","",new byte[]{},0),
			/*    126    */
			new FileSignature("application/x-fh3","",new byte[]{},0),
			/*    127    */
			new FileSignature("application/x-fh8","",new byte[]{},0),
			/*    128    */
			new FileSignature("application/x-fh9","",new byte[]{},0),
			/*    129    */
			new FileSignature("application/x-sld","",new byte[]{65,117,116,111,67,65,68,32,83,108,105,100,101,13,10,26,0},0),
			/*    130    */
			new FileSignature("application/x-slb","",new byte[]{65,117,116,111,67,65,68,32,83,108,105,100,101,32,76,105,98,114,97,114,121,32,49,46,48,13,10,26,0,0,0,0},0),
			/*    131    */
			new FileSignature("application/x-shx","",new byte[]{},0),
			/*    132    */
			new FileSignature("application/x-msexcel","",new byte[]{66,0,111,0,111,0,107,0},0),
			/*    133    */
			new FileSignature("image/bitmap","bmp",new byte[]{66,77},0,new byte[]{40,0,0,0},14),
			/*    134    */
			new FileSignature("application/x-adm","",new byte[]{},0),
			/*    135    */
			new FileSignature("application/x-usr","",new byte[]{},0),
			/*    136    */
			new FileSignature("application/x-crv","",new byte[]{},0),
			/*    137    */
			new FileSignature("application/x-cpt","",new byte[]{},0,new byte[]{},4),
			/*    138    */
			new FileSignature("application/x-otp","",new byte[]{},0),
			/*    139    */
			new FileSignature("application/x-smi","",new byte[]{67,83,72,15,0},0),
			/*    140    */
			new FileSignature("","",new byte[]{},0),
			/*    141    */
			new FileSignature("application/x-pic","",new byte[]{69,48,2,1,0,-1},0),
			/*    142    */
			new FileSignature("application/x-btr","",new byte[]{70,67,0,0},0),
			/*    143    */
			new FileSignature("application/x-aif","",new byte[]{},0,new byte[]{},8),
			/*    144    */
			new FileSignature("application/x-iff","",new byte[]{},0,new byte[]{},8),
			/*    145    */
			new FileSignature("","",new byte[]{},0),
			/*    146    */
			new FileSignature("application/x-mbx","",new byte[]{},0),
			/*    147    */
			new FileSignature("application/x-cgd","",new byte[]{},0),
			/*    148    */
			new FileSignature("image/gif","gif",new byte[]{},0),
			/*    149    */
			new FileSignature("image/gif","gif",new byte[]{},0),
			/*    150    */
			new FileSignature("application/x-pbd","",new byte[]{},0),
			/*    151    */
			new FileSignature("audio/mp3","",new byte[]{},0),
			/*    152    */
			new FileSignature("application/x-pp4","",new byte[]{},0,new byte[]{0,38,0},5),
			/*    153    */
			new FileSignature("image/tiff","",new byte[]{73,73,42,0},0),
			/*    154    */
			new FileSignature("","",new byte[]{73,73,42,0},0,new byte[]{1,74},238),
			/*    155    */
			new FileSignature("application/x-cabinet","",new byte[]{},0),
			/*    156    */
			new FileSignature("application/x-chm","",new byte[]{},0),
			/*    157    */
			new FileSignature("application/x-oe-mbx","",new byte[]{74,77,70,54,3,0,1,0},0),
			/*    158    */
			new FileSignature("application/x-oe-idx","idx",new byte[]{74,77,70,57,4,0,1,0},0),
			/*    159    */
			new FileSignature("application/x-68k","",new byte[]{74,111,121,33,112,101,102,102,109,54,56,107,0,0,0,1},0),
			/*    160    */
			new FileSignature("application/x-ppc","",new byte[]{74,111,121,33,112,101,102,102,112,119,112,99,0,0,0,1},0),
			/*    161    */
			new FileSignature("application/x-lnk","",new byte[]{76,0,0,0,1,20,2,0},0),
			/*    162    */
			new FileSignature("image/tiff","",new byte[]{77,77,0,42},0),
			/*    163    */
			new FileSignature("","",new byte[]{77,77,0,42},0,new byte[]{1,74},238),
			/*    164    */
			new FileSignature("application/x-cabinet","",new byte[]{},0),
			/*    165    */
			new FileSignature("application/x-ani","",new byte[]{},0,new byte[]{},68),
			/*    166    */
			new FileSignature("application/x-trn","",new byte[]{},0,new byte[]{},68),
			/*    167    */
			new FileSignature("application/x-tlb","",new byte[]{77,83,70,84,2,0,1,0,0,0,0,0,9,4,0,0},0),
			/*    168    */
			new FileSignature("","",new byte[]{},0),
			/*    169    */
			new FileSignature("audio/mid","mid",new byte[]{77,84,104,100,0,0,0,6},0),
			/*    170    */
			new FileSignature("application/x-exe","",new byte[]{77,90},0,new byte[]{0,0},26,new byte[]{64,0},24),
			/*    171    */
			new FileSignature("application/x-ffx","",new byte[]{},0),
			/*    172    */
			new FileSignature("application/x-pdb","",new byte[]{},0),
			/*    173    */
			new FileSignature("application/x-ilk","",new byte[]{},0),
			/*    174    */
			new FileSignature("application/x-nlm","",new byte[]{},0),
			/*    175    */
			new FileSignature("application/x-mspowerpoint","",new byte[]{80,0,80,0,52,0,48,0},0),
			/*    176    */
			new FileSignature("application/x-mspowerpoint","",new byte[]{80,0,105,0,99,0,116,0,117,0,114,0,101,0,115,0},0),
			/*    177    */
			new FileSignature("application/x-mspowerpoint","",new byte[]{80,0,111,0,119,0,101,0,114,0,80,0,111,0,105,0,110,0,116,0,32,0,68,0},0),
			/*    178    */
			new FileSignature("application/x-apd","",new byte[]{80,68,15,0},0),
			/*    179    */
			new FileSignature("application/x-zip-compressed","zip",new byte[]{},0),
			/*    180    */
			new FileSignature("application/x-zip-compressed","zip",new byte[]{},0),
			/*    181    */
			new FileSignature("application/x-zip-compressed","zip",new byte[]{80,75,3,4,10,0,0},0),
			/*    182    */
			new FileSignature("application/x-grp","",new byte[]{},0),
			/*    183    */
			new FileSignature("application/x-pp5","",new byte[]{},0),
			/*    184    */
			new FileSignature("","",new byte[]{},0),
			/*    185    */
			new FileSignature("application/x-reg","reg",new byte[]{},0),
			/*    186    */
			new FileSignature("application/x-ani","",new byte[]{},0,new byte[]{},8),
			/*    187    */
			new FileSignature("video/avi","avi",new byte[]{},8,new byte[]{},0),
			/*    188    */
			new FileSignature("application/x-cdr","",new byte[]{},0,new byte[]{},8),
			/*    189    */
			new FileSignature("application/x-cdt","",new byte[]{},0,new byte[]{},8),
			/*    190    */
			new FileSignature("application/x-cmx","",new byte[]{},0,new byte[]{},8),
			/*    191    */
			new FileSignature("application/x-pal","",new byte[]{},0,new byte[]{},8),
			/*    192    */
			new FileSignature("application/x-mmm","mmm",new byte[]{},0,new byte[]{},8),
			/*    193    */
			new FileSignature("application/x-pat","",new byte[]{},0,new byte[]{},8),
			/*    194    */
			new FileSignature("application/x-dcr","",new byte[]{},0,new byte[]{},8),
			/*    195    */
			new FileSignature("application/x-dxr","",new byte[]{},0,new byte[]{},8),
			/*    196    */
			new FileSignature("application/x-scc","",new byte[]{},0),
			/*    197    */
			new FileSignature("application/x-sfw","",new byte[]{},0),
			/*    198    */
			new FileSignature("application/x-pwp","",new byte[]{},0),
			/*    199    */
			new FileSignature("application/x-sit","",new byte[]{},0),
			/*    200    */
			new FileSignature("application/x-tlb","",new byte[]{},0,new byte[]{-1,4,2,0},12),
			/*    201    */
			new FileSignature("application/x-clx","",new byte[]{},0),
			/*    202    */
			new FileSignature("application/x-mif","",new byte[]{},0),
			/*    203    */
			new FileSignature("application/x-mpd","",new byte[]{},0),
			/*    204    */
			new FileSignature("application/x-spa","",new byte[]{},0),
			/*    205    */
			new FileSignature("application/x-mif","",new byte[]{},0),
			/*    206    */
			new FileSignature("application/x-afm","",new byte[]{},0),
			/*    207    */
			new FileSignature("application/x-sit","",new byte[]{},0),
			/*    208    */
			new FileSignature("application/x-tex","",new byte[]{},0),
			/*    209    */
			new FileSignature("application/x-fts","",new byte[]{},0),
			/*    210    */
			new FileSignature("application/x-upi","",new byte[]{},0),
			/*    211    */
			new FileSignature("application/x-vsd","",new byte[]{86,0,105,0,115,0,105,0,111,0,68,0,111,0,99,0,117,0,109,0,101,0,110,0,116,0},0),
			/*    212    */
			new FileSignature("application/msword","doc",new byte[]{87,0,111,0,114,0,100,0,68,0,111,0,99,0,117,0,109,0,101,0,110,0,116,0},0),
			/*    213    */
			new FileSignature("application/x-msexcel","",new byte[]{87,0,111,0,114,0,107,0,98,0,111,0,111,0,107,0},0),
			/*    214    */
			new FileSignature("application/x-pat","",new byte[]{87,76,108,0,0,0,0,0,-115,4,0,0},0),
			/*    215    */
			new FileSignature("application/x-cdr","",new byte[]{87,76,109,0},0),
			/*    216    */
			new FileSignature("application/x-lwp","",new byte[]{},0),
			/*    217    */
			new FileSignature("application/x-dxr","",new byte[]{},0,new byte[]{},8),
			/*    218    */
			new FileSignature("application/x-dcr","",new byte[]{},0,new byte[]{},8),
			/*    219    */
			new FileSignature("application/x-bdr","",new byte[]{88,84,1,0},0),
			/*    220    */
			new FileSignature("application/x-url","url",new byte[]{},0),
			/*    221    */
			new FileSignature("application/x-ecf","",new byte[]{},0),
			/*    222    */
			new FileSignature("application/x-url","url",new byte[]{},0),
			/*    223    */
			new FileSignature("application/x-dsn","",new byte[]{},0),
			/*    224    */
			new FileSignature("application/x-dun","",new byte[]{},0),
			/*    225    */
			new FileSignature("application/x-sam","",new byte[]{},0),
			/*    226    */
			new FileSignature("application/x-sam","",new byte[]{},0,new byte[]{},11,new byte[]{},21),
			/*    227    */
			new FileSignature("application/x-arj-compressed","",new byte[]{},0,new byte[]{2},10),
			/*    228    */
			new FileSignature("application/x-cgg","",new byte[]{100,0,71,71,12,0,7,0},0),
			/*    229    */
			new FileSignature("application/x-cgt","",new byte[]{100,0,84,71,12,0,7,0},0),
			/*    230    */
			new FileSignature("application/x-pt","",new byte[]{102,117,116,102,0,0,0,48},0),
			/*    231    */
			new FileSignature("application/x-dat","",new byte[]{},0),
			/*    232    */
			new FileSignature("application/x-isu","",new byte[]{113,-88,0,0,1,2},0),
			/*    233    */
			new FileSignature("application/x-dat","",new byte[]{},0),
			/*    234    */
			new FileSignature("application/x-fts","",new byte[]{},0),
			/*    235    */
			new FileSignature("application/x-pwd","",new byte[]{},0),
			/*    236    */
			new FileSignature("","",new byte[]{},0),
			/*    237    */
			new FileSignature("application/x-scm","",new byte[]{},0),
			/*    238    */
			new FileSignature("image/png","png",new byte[]{},0),
			/*    239    */
			new FileSignature("application/x-skr","",new byte[]{},0),
			/*    240    */
			new FileSignature("application/x-pkr","",new byte[]{},0),
			/*    241    */
			new FileSignature("application/msword","doc",new byte[]{-101,-91,33,0},0),
			/*    242    */
			new FileSignature("image/eps","",new byte[]{},0),
			/*    243    */
			new FileSignature("application/x-class","class",new byte[]{},0),
			/*    244    */
			new FileSignature("application/x-ole2","",new byte[]{},0),
			/*    245    */
			new FileSignature("","",new byte[]{-47,41,-30,-42,-38,53,-47,17,-112,52,0,-96,-55,3,73,-66},0),
			/*    246    */
			new FileSignature("application/x-dca","",new byte[]{-46,4,3,0,0,0},0),
			/*    247    */
			new FileSignature("image/wmf","",new byte[]{},0),
			/*    248    */
			new FileSignature("application/msword","doc",new byte[]{-37,-91,45,0},0),
			/*    249    */
			new FileSignature("application/x-pwl","",new byte[]{},0),
			/*    250    */
			new FileSignature("image/x-img","img",new byte[]{},0),
			/*    251    */
			new FileSignature("application/x-rpm","",new byte[]{},0),
			/*    252    */
			new FileSignature("application/x-hlb","",new byte[]{-14,-106,-44,85,0,0,0,1},0),
			/*    253    */
			new FileSignature("application/x-ind","",new byte[]{-8,-24,113,1,100,0,0,2},0),
			/*    254    */
			new FileSignature("application/msword","doc",new byte[]{-2,55,0,28},0),
			/*    255    */
			new FileSignature("application/msword","doc",new byte[]{-2,55,0,35},0),
			/*    256    */
			new FileSignature("application/x-cpi","",new byte[]{},0),
			/*    257    */
			new FileSignature("application/x-wpc","",new byte[]{},0,new byte[]{10,0,0},9),
			/*    258    */
			new FileSignature("application/x-wpc","",new byte[]{},0,new byte[]{10,0,1},9),
			/*    259    */
			new FileSignature("application/x-wpd","",new byte[]{},0,new byte[]{},9),
			/*    260    */
			new FileSignature("application/x-prs","",new byte[]{},0,new byte[]{1,16},8),
			/*    261    */
			new FileSignature("application/x-all","all",new byte[]{},0,new byte[]{1,19},8),
			/*    262    */
			new FileSignature("application/x-wpg","",new byte[]{},0,new byte[]{1,22,1,0},8),
			/*    263    */
			new FileSignature("application/x-wpg","",new byte[]{},0,new byte[]{1,22,2,0},8),
			/*    264    */
			new FileSignature("image/jpeg","jpg",new byte[]{-1,-40,-1,-37,0,-124,0,6},0),
			/*    265    */
			new FileSignature("image/jpeg","jpg",new byte[]{},0),
			/*    266    */
			new FileSignature("image/jpeg","jpg",new byte[]{},0)
		};

		// Three arrays are sized to the table so that index i in each one describes signatures[i].
		// setEntries receives them together and depends on that alignment, so all three must stay
		// the same length as the table.
		String[] mimeTypes = new String[signatures.length];
		// Java bytes are signed, so table values above 127 are written as negatives or, as in
		// entry 46, through a (byte) cast of a hex literal. The cast is required there because an
		// int constant outside the byte range is not narrowed implicitly in an array initializer.
		String[] extensions = new String[signatures.length];
		// Every icon slot is set to null in the loop below, because no entry in this table
		// supplies an icon. The base class therefore gets a full-length array of nulls, not a
		// shorter or absent one.
		String[] icons = new String[signatures.length];

		// A single pass fills the parallel arrays and registers each signature. The engine
		// therefore receives signatures in table order, one registration per entry, 267 in all for
		// indices 0 to 266.
		for (int i = 0; i < signatures.length; i++) {

			// The value is copied as stored. An entry built with an empty MIME type contributes an
			// empty string here, and so does any entry whose primary array is empty.
			mimeTypes[i] = signatures[i].mimeType;
			// Entries without an extension contribute the empty string they were built with, not
			// null. Only the icon array holds nulls.
			extensions[i] = signatures[i].extension;
			// Set explicitly, although a new String array already starts filled with null, so the
			// loop states the intent for each index.
			icons[i] = null;

			// Called once per table entry, with entries that have empty primary bytes included
			// even though analyse never selects them. The first argument is this analyser, so the
			// engine receives it alongside every signature.
			engine.registerSignature(this, signatures[i]);
		}

		// Called only after the loop, so the arrays are fully populated when the base class
		// receives them. With 267 table entries, each array holds 267 elements.
		setEntries(mimeTypes,extensions,icons);
	}

	/**
	 * Returns the constant tag rather than computing a name, so every instance reports the same
	 * name.
	 */
	public final String getName() {

		return TAG;
	}

	/**
	 * There is nothing to set up, because the signature table is complete once construction
	 * finishes.
	 */
	public final void prepare() {}

	/**
	 * Reads one block from the current stream position and tests it against the table in order. On
	 * the first hit it fills the result's mimeType, start and analyser fields and returns true. It
	 * returns false when the read yields nothing or no entry matches, and in those cases it writes
	 * nothing to the result.
	 */
	public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap options) {

		// A fresh buffer is allocated on each call, so calls share no buffer state. Its 1024-byte
		// size bounds how much of the stream is available to each matches call.
		byte[] toRead = new byte[1024];
		// Captured before the read advances the stream, so the start reported in the result is
		// where the examined bytes began, not where reading stopped.
		long oldPos = stream.position();
		// a shorter stream is matched against what it holds, the rest of the buffer left zero
		if (stream.readBytes(toRead.length,toRead,0) <= 0) {
			// Any return of zero or less from readBytes ends the analysis at once with no match
			// and no change to the result.
			return false;
		}

		// first matching signature wins
		for (int i = 0; i < signatures.length; i++) {

			// Assigned inside the condition below. The length test runs first and short-circuits,
			// so matches is only called for entries that have at least one primary byte.
			FileSignature sig;
			// a signature without bytes tells nothing and is skipped, as the signature tree does
			if ((sig = signatures[i]).primarySignature.length > 0 && sig.matches(toRead)) {

				// Logs the matching entry's toString under the analyser tag before the result is
				// filled. Only one match is ever logged per call, because the method returns right
				// after.
				LogPrintStream.logTagged(TAG,new StringBuffer("match: ").append(sig.toString()).toString());

				// The MIME type comes from the entry, so an entry built with an empty type yields
				// an empty mimeType in the result even though it counts as a match.
				result.mimeType = sig.mimeType;
				// Uses the position saved before the read, which makes the reported start
				// independent of how many bytes readBytes consumed.
				result.start = oldPos;
				// Records which analyser produced this result, so later stages can tell it came
				// from this table-driven analyser.
				result.analyser = this;

				// Returning here is what gives earlier table entries priority over later ones. No
				// further entry is tested once one matches.
				return true;
			}
		}

		// Reached when every entry was skipped or failed to match. The result keeps whatever
		// values it held before the call.
		return false;
	}

	/**
	 * Reports true for every call, whatever analyse found or was given. How that answer is used is
	 * left to the code that asks for it.
	 */
	public final boolean isCompound() {

		return true;
	}
}
