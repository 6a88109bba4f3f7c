/*
 * Recognises TIFF-structured images, including several camera raw variants, and gathers their
 * metadata. analyse calls parseHeader, which checks the byte-order mark and magic number, records
 * the stream start and resets the per-stream fields. It then calls readIfds on the first IFD
 * offset. readIfds walks the tag entries and recurses into sub-IFDs, storing width, height,
 * resolution, strip offset, a refined MIME type and text tags in shared fields and in the caller's
 * properties map. analyse finally copies these into the AnalyseResult. All IFD offsets are
 * relative to dataStart, so parseHeader must run before readIfds.
 */
package plugins.analyser;

import engine.AnalyseResult;
import engine.DataStream;
import engine.EndianStream;
import engine.RecoveryEngine;
import engine.StreamAnalyser;

import java.util.HashMap;

import util.HexDump;
import util.LogPrintStream;

public class TiffStreamAnalyser extends StreamAnalyser {
	
	private static final String TAG = "TiffStreamAnalyser";
	
	/**
	 * Scratch space for hex dumps and text tags; each read into it is capped at 128 bytes or
	 * fewer.
	 */
	private byte[] buffer = new byte[4096];
	
	/**
	 * Offset of the first IFD relative to dataStart, as read from the header.
	 */
	private int ifdOffset;
	/**
	 * Strip data offset. A strip-offset tag with one value sets it directly; otherwise it takes
	 * the largest entry of the offset table, and stripIndex records that entry's position.
	 */
	private int stripOffset;
	private int stripIndex;
	private int spareCount;
	private int dataLength;
	/**
	 * Stream position of the byte-order mark; every IFD and value offset is added to it before
	 * seeking.
	 */
	private long dataStart;
	/**
	 * Starts as image/tiff in parseHeader and is overwritten by tags that identify a camera
	 * format, so the last such tag read wins.
	 */
	private String mimeType;
	/**
	 * Stream passed to analyse, kept in a field so the recursive readIfds calls can read from it.
	 */
	private EndianStream reader;
	
	private int imageWidth;
	private int imageHeight;
	private int xResolution;
	private int yResolution;
	private int resolutionUnit;
	
	/**
	 * Caller's map, set at the start of analyse; readIfds adds text tags to it under prop_ keys.
	 */
	private HashMap properties;

	
	public TiffStreamAnalyser(RecoveryEngine engine) {
		super(engine);
		
		// 100 MiB, i.e. 104857600 bytes; readIfds also uses a quarter of it as the cap on strip
		// table entries.
		maxStreamSize = 100 * 1024 * 1024;
		
		// The three arrays below are kept in the same order with twelve entries each, so index 7
		// pairs image/x-phaseone with the tif extension and the Phase One icon.
		String mimeTypes[] = {
				"image/tiff",
				"image/x-mef",
				"image/x-orf",
				"image/x-nef",
				"image/x-kdc",
				"image/x-cr2",
				"image/x-dcr",
				"image/x-phaseone",
				"image/x-mos",
				"image/x-dng",
				"image/x-dcs",
				"image/x-sti"
		};

		String extensions[] = {
			"tif",
			"mef",
			"orf",
			"nef",
			"kdc",
			"cr2",
			"dcr",
			"tif",
			"mos",
			"dng",
			"dcs",
			"sti"
		};

		String icons[] = {
			null,
			"ico_mamiya.gif",
			"ico_olympus.png",
			"ico_nikon.png",
			"ico_kodak.png",
			"ico_canon.png",
			"ico_kodak.png",
			"ico_phaseone.png",
			"ico_leaf.png",
			"ico_adobe.png",
			"ico_kodak.png",
			null
		};
									

		setEntries(mimeTypes, extensions, icons);
	}


	// Reads the IFD at ifdofs, collects image properties and recurses into the sub-IFDs it references.
	private void readIfds(int level, int ifdofs, int parentTag, int maxIfdCount) {
		int i;

		// Levels 0 to 5 are parsed, and a sub-IFD at level 6 is skipped with a warning. This also
		// ends any chain of IFDs that point back at each other.
		if(level > 5) {
			LogPrintStream.logErrorTagged(TAG, "warning: level too high: "+ level);
			return;
		}
		
		int ifdcounter = 0;
		System.out.println("-------------------------------------");
		
		// ifdofs is cleared at the end of the body, so the loop runs at most once per call; a zero
		// or negative offset skips it.
		while(ifdofs > 0 && ifdcounter < maxIfdCount) {
			LogPrintStream.logTagged(TAG, "ifdcounter: "+ ifdcounter +", level: "+ level +", ifdofs: "+ ifdofs); 

			if(!reader.seek(dataStart + ifdofs, DataStream.SEEK_START)) {
				LogPrintStream.logErrorTagged(TAG, "error: could not seek to ifdofs="+ ifdofs);
				break;
			}
				
			// The entry count is read as a signed short, so a count with the top bit set comes
			// back negative and the entry loop below does not run.
			int entries = reader.readShort();
			if(entries > 5000) {
				LogPrintStream.logErrorTagged(TAG, "warning: entries too high: "+ entries +" -truncating"); 
				break;
			}
			
			int sz, val;
			// Each pass consumes one 12-byte entry: a 2-byte tag, a 2-byte type, a 4-byte count
			// and a 4-byte value or offset.
			for(i = 1; i <= entries; ++i) {
				int tagid = reader.readShort();
				int tagType = reader.readShort();
				int tagCount = reader.readInt();
				String tagTypeName = null;
				// sz is the byte size of one value of the field type; unknown types count as one
				// byte, so tagSizeBytes then equals the count.
				switch (tagType) {
				case 13:
					tagTypeName = "IFD";
					sz = 4; 
					break;
				case 12: 
					tagTypeName = "DOUBLE";
					sz = 8; 
					break;
				case 11: 
					tagTypeName = "FLOAT";
					sz = 4; 
					break;
				case 10: 
					tagTypeName = "SRATIONAL"; 
					sz = 8; 
					break;
				case 9: 
					tagTypeName = "SLONG";
					sz = 4; 
					break;
				case 8: 
					tagTypeName = "SSHORT";
					sz = 2; 
					break;
				case 7: 
					tagTypeName = "UNDEF";
					sz = 1; 
					break;
				case 6: 
					tagTypeName = "SBYTE";
					sz = 1; 
					break;
				case 5: 
					tagTypeName = "RATIONAL";
					sz = 8; 
					break;
				case 4: 
					tagTypeName = "LONG";
					sz = 4; 
					break;
				case 3:
					tagTypeName = "SHORT";
					sz = 2;
					break;
				case 2:
					tagTypeName = "ASCII";
					sz = 1;
					break;
				case 1: 
					tagTypeName = "BYTE";
					sz = 1; 
					break;
				default: 
					tagTypeName = "unknown"; 
					sz = 1; 
					break;
				}
				
				// When tagSizeBytes exceeds 4, the data did not fit in the entry and val holds its
				// offset from dataStart. For example, a RATIONAL with count 1 takes 8 bytes, so
				// val is an offset.
				long tagSizeBytes = sz * tagCount;
				// One or two SHORTs sit in the 4-byte field, and val is the first. The second read keeps
				// the stream aligned on the next entry. More SHORTs are stored at the offset.
				if(sz == 2 && tagSizeBytes <= 4) {
					val = reader.readShort();
					reader.readShort();  // read dummy
				} else {
					val = reader.readInt();
				}

				if(tagSizeBytes > 4) {
					tagTypeName += "/ofs";
				}
				
				LogPrintStream.logTagged(TAG, i +"/"+ entries +", level "+ level +", tag "+ (tagid & 0xFFFF) +", type "+ tagType +"("+ tagTypeName +"), count "+ tagCount +", valueofs "+ (val & 0xFFFFFFFF) +", tagsz "+ tagSizeBytes);
				
				// Dumps the first min(32, tagCount) bytes found at the offset. mark and reset
				// bracket the seek so that reading resumes at the next entry.
				if(tagSizeBytes > 4) {
					reader.mark();
					int len = Math.min(32, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						if(reader.readBytes(len, buffer, 0) > 0) {
							HexDump.dump(buffer, len);
						}
					}
					reader.reset();
				}

				long l;
				int len;
				String str;
				
				// The tag is masked to 16 bits because it was read as a signed short: 0x8769
				// arrives as -30871 and the mask restores 34665, so the case labels above 0x7FFF
				// can match.
				switch(tagid & 0xFFFF) {
				case 0x0100:
					LogPrintStream.logTagged(TAG, "image width: "+ val);
					imageWidth = val;
					break;
				case 0x0101:
					LogPrintStream.logTagged(TAG, "image length: "+ val);
					imageHeight = val;
					break;
				case 0x0111:
					LogPrintStream.logTagged(TAG, "Strip offset");
					// A single strip keeps its offset in val itself; several strips store a table
					// of 4-byte offsets at val.
					if(tagCount == 1) {
						stripOffset = val;  // offset to image data
					} else {
						// find the highest strip offset; the offset table has to fit within the stream
						reader.mark();
						if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
							// Stops after tagCount entries or after 26214400 (maxStreamSize / 4),
							// whichever comes first.
							for(int j = 0; j < tagCount && j < maxStreamSize / 4; ++j) {
								int ofs = reader.readInt();
								if(ofs > stripOffset) {
									stripOffset = ofs;
									stripIndex = j;
								}
							}
						}
						reader.reset();
					}
					break;
				case 0x0117:
					LogPrintStream.logTagged(TAG, "Strip byte counts");
					if(tagCount != 1) {
						// read up to the strip count corresponding to the highest offset
						reader.mark();
						if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
							for(int j = 0; j < tagCount && j < maxStreamSize / 4; ++j) {
								reader.readInt();
								if(j == stripIndex) {
									break;
								}
							}
						}
						reader.reset();
					}
					break;
				case 0x011a:  // x resolution
					LogPrintStream.logTagged(TAG, "XResolution: "+ val);
					xResolution = val;
					break;
				case 0x011b:  // y resolution
					LogPrintStream.logTagged(TAG, "YResolution: "+ val);
					yResolution = val;
					break;
				case 0x0128:  // resolution unit
					LogPrintStream.logTagged(TAG, "resolution unit: "+ val);
					resolutionUnit = val;
					break;
				case 0x0116:
					LogPrintStream.logTagged(TAG, "rows per strip: "+ val);
					break;
				case 0x0132:
					LogPrintStream.logTagged(TAG, "DateTime");
					reader.mark();
					len = Math.min(64, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						l = reader.readBytes(len, buffer, 0);
						str = new String(buffer, 0, (int)l);
						properties.put("prop_DateTime", str);
					}
					reader.reset();
					break;
				case 0x010F:
					LogPrintStream.logTagged(TAG, "Maker");
					reader.mark();
					len = Math.min(32, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						l = reader.readBytes(len, buffer, 0);
						// TODO: convert charset
						str = new String(buffer, 0, (int)l);
						properties.put("prop_Maker", str);
						// Matched on the lowercased prefix, e.g. "NIKON CORPORATION" selects
						// image/x-nef. A maker matching none of the prefixes leaves the current
						// MIME type unchanged.
						if(str.toLowerCase().startsWith("mamiya"))
							mimeType = "image/x-mef";
						else if(str.toLowerCase().startsWith("olympus"))
							mimeType = "image/x-orf";
						else if(str.toLowerCase().startsWith("nikon"))
							mimeType = "image/x-nef";
						else if(str.toLowerCase().startsWith("kodak"))
							mimeType = "image/x-kdc";
						else if(str.toLowerCase().startsWith("phase one"))
							mimeType = "image/x-phaseone";
						else if(str.toLowerCase().startsWith("canon"))
							mimeType = "image/x-cr2";
						else if(str.toLowerCase().startsWith("sinar"))
							mimeType = "image/x-sti";
					}
					reader.reset();
					break;
				case 0x0110:
					LogPrintStream.logTagged(TAG, "Model");
					reader.mark();
					len = Math.min(32, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						l = reader.readBytes(len, buffer, 0);
						str = new String(buffer, 0, (int)l);
						properties.put("prop_Model", str);
						// When this entry follows the Maker entry, a Kodak maker with a model
						// starting with DCS ends as image/x-dcs rather than image/x-kdc.
						if(str.toLowerCase().startsWith("dcs"))
							mimeType = "image/x-dcs";
					}
					reader.reset();
					break;
				case 0x0131:
					LogPrintStream.logTagged(TAG, "Software");
					reader.mark();
					len = Math.min(64, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						l = reader.readBytes(len, buffer, 0);
						str = new String(buffer, 0, (int)l);
						properties.put("prop_Software", str);
					}
					reader.reset();
					break;
				case 0x013B:
					LogPrintStream.logTagged(TAG, "Artist");
					reader.mark();
					len = Math.min(128, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						l = reader.readBytes(len, buffer, 0);
						str = new String(buffer, 0, (int)l);
						properties.put("prop_Artist", str);
					}
					reader.reset();
					break;
				case 0x013C:
					LogPrintStream.logTagged(TAG, "Host computer");
					reader.mark();
					len = Math.min(64, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						l = reader.readBytes(len, buffer, 0);
						str = new String(buffer, 0, (int)l);
						properties.put("prop_HostComputer", str);
					}
					reader.reset();
					break;
				case 0x8298:
					LogPrintStream.logTagged(TAG, "Copyright");
					reader.mark();
					len = Math.min(64, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						l = reader.readBytes(len, buffer, 0);
						str = new String(buffer, 0, (int)l);
						properties.put("prop_Copyright", str);
					}
					reader.reset();
					break;
				case 0x0201:  
					LogPrintStream.logTagged(TAG, "JPEG interchange format");
					break;
				case 0x02BC:  // xmp
					if(level == 0)
						LogPrintStream.log("xmp meta tag found, val="+ val +" len="+ tagCount);
					break;
				case 0xA005:  // interoperability IFD
					LogPrintStream.logTagged(TAG, "Interoperability IFD");
					reader.mark();
					// val is the offset of the interoperability IFD; one IFD is read there, one
					// level deeper.
					readIfds(level+1, val, tagid, 1);
					reader.reset();
					break;
				case 0xC612:  // dng
					LogPrintStream.logTagged(TAG, "special DNG file tag found");
					// Set regardless of Maker, so a DNG tag read after the Maker entry overrides
					// any camera-specific type.
					mimeType = "image/x-dng";
					break;
				case 0x0142:
					LogPrintStream.logTagged(TAG, "tile width: "+ val);
					break;
				case 0x0143:
					LogPrintStream.logTagged(TAG, "tile length: "+ val);
					break;
				case 0x0144:
					LogPrintStream.logTagged(TAG, "tile offsets: "+ val);
					break;
				case 0x0145:
					LogPrintStream.logTagged(TAG, "tile byte counts: "+ val);
					break;
				case 0x8606:
					LogPrintStream.logTagged(TAG, "Leaf SubIFD proprietary format");
					mimeType = "image/x-mos";
					break;
				case 0x014A:  // sub IFD
					LogPrintStream.logTagged(TAG, "SubIFD");
					reader.mark();
					// At most ten sub-IFDs are followed. With several, val points to a table of
					// 4-byte offsets that are read one by one; with one or none, val is itself the
					// IFD offset.
					if(tagCount > 10) tagCount = 10;
					if(tagCount > 1) {
						if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
							for(int j = 0; j < tagCount; ++j) {
								int ofs = reader.readInt();
								LogPrintStream.logTagged(TAG, " next SubIFD offset: "+ ofs);
								reader.mark();
								// The inner mark and reset keep the reader on the next table entry
								// across the recursive call.
								readIfds(level+1, ofs, tagid, 4);
								reader.reset();
							}
						}
					} else {
						readIfds(level+1, val, tagid, 4);
					}
					reader.reset();
					break;
				case 0x8769:  // Exif SubIFD
					LogPrintStream.logTagged(TAG, "Exif SubIFD");
					reader.mark();
					// Up to two Exif IFDs are followed, using the same table-or-direct rule as
					// SubIFD, with one IFD read per offset.
					if(tagCount > 2) tagCount = 2;
					if(tagCount > 1) {
						if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
							while(tagCount > 0) 
							{
								int ofs = reader.readInt();
								reader.mark();
								LogPrintStream.logTagged(TAG, " next Exif SubIFD: "+ ofs);
								readIfds(level+1, ofs, tagid, 1);
								reader.reset();
								tagCount--;
							}
						}
					} else {
						readIfds(level+1, val, tagid, 1);
					}
					reader.reset();
					break;
				case 0x927C:  // Maker Note
					LogPrintStream.logTagged(TAG, "Canon Maker Note SubIFD");
					if(parentTag == 0x8769) {
						reader.mark();
						readIfds(level+1, val, tagid, 1);
						reader.reset();
					}
					break;
				case 0x8825:  // GPS Info IFD
					LogPrintStream.logTagged(TAG, "GPS Info IFD");
					reader.mark();
					readIfds(level+1, val, tagid, 1);
					reader.reset();
					break;
				case 0x010E:  // Image Description
					LogPrintStream.logTagged(TAG, "Image Description");
					reader.mark();
					len = Math.min(128, tagCount);
					if(reader.seek(dataStart + val, DataStream.SEEK_START)) {
						l = reader.readBytes(len, buffer, 0);
						str = new String(buffer, 0, (int)l);
						properties.put("prop_ImageDescription", str);
					}
					reader.reset();
					break;
				}
			}
			
			++ifdcounter;
			if(ifdcounter > 8) {
				LogPrintStream.logErrorTagged(TAG, "warning: ifdcounter too high: "+ ifdcounter);
				break;
			}

			// the link to the next IFD is not followed
			ifdofs = 0;
			System.out.println("------------------");
		}
	}


	public final void prepare() {
	}

	
	private boolean parseHeader(EndianStream stream) {
		reader = stream;

		// Saved before any read, because header and tag offsets are added to it.
		dataStart = stream.position();
		// Both accepted marks are made of two equal bytes, so they read the same before any byte
		// order is set; any other value rejects the stream.
		short byteOrder = stream.readShort();
		if(byteOrder == 0x4D4D) {
			LogPrintStream.logTagged(TAG, "TIFF Big Endian");
			stream.setByteOrder(EndianStream.BIG_ENDIAN);
		} else if(byteOrder == 0x4949) {
			LogPrintStream.logTagged(TAG, "TIFF Little Endian");
			stream.setByteOrder(EndianStream.LITTLE_ENDIAN);
		} else return false;
		
		// Read only after setByteOrder, so 42 is recognised in either order.
		short magic = stream.readShort();
		if(magic != 42 && magic != 0x5352) 
			return false;  // 0x5352 is the ORF magic
		LogPrintStream.logTagged(TAG, "TIFF magic ok");

		if(magic == 0x5352)
			LogPrintStream.logTagged(TAG, "ORF magic found");
		
		// The fields below must be cleared here because readIfds only updates a field when it
		// finds the matching tag; otherwise values from a previous stream would remain.
		this.ifdOffset = stream.readInt();
		stripOffset = 0;
		stripIndex = 0;
		
		imageWidth = 0;
		imageHeight = 0;
		xResolution = yResolution = 0;
		resolutionUnit = 0;
		dataLength = 0;
		mimeType = "image/tiff";
		
		return true;
	}
	
	public final boolean analyse(EndianStream stream, AnalyseResult result, HashMap properties) {
		this.properties = properties;
		
		if(!parseHeader(stream))
			return false;
		
		// Starts at level 0 with no parent tag. The 999 limit does not bind, because each readIfds
		// call reads at most one IFD.
		readIfds(0, ifdOffset, 0, 999);

		result.start = dataStart;
		// result.end is set only when a positive data length is known; otherwise it is left
		// untouched.
		if(dataLength > 0)
			result.end = dataStart + dataLength - 1;

		result.mimeType = mimeType;
		result.analyser = this;

		// For example, width 4000 and height 3000 give "4000 x 3000".
		if(imageWidth > 0 && imageHeight > 0) {
			properties.put("prop_ImageSize", imageWidth +" x "+ imageHeight);
		}

		if (resolutionUnit > 0 && xResolution > 0 && yResolution > 0) {
			String runit;
			// Unit code 1 means none, 2 inch and 3 cm. For example, 300, 300 and unit 2 give "300
			// x 300 per inch".
			switch(resolutionUnit) {
			case 1: runit = "(unit n/a)"; break;
			case 2: runit = "per inch"; break;
			case 3: runit = "per cm"; break;
			default: runit = "(unknown unit)"; break;
			}
			properties.put("prop_ImageResolution", xResolution +" x "+ yResolution +" "+ runit);
		}

		return true;
	}

	public final String getName() {
		return "TiffStreamAnalyser";
	}

}
