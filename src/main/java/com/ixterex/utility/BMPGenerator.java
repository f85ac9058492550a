/*
 * Makes a headerless DIB decodable as a BMP file by writing the 14-byte BMP file header in front
 * of it. The header's pixel-data offset depends on the bit depth and color count in the DIB's own
 * info header, which encodeBMP reads first. swapEndian supplies the little-endian byte order that
 * BMP fields use.
 */
package com.ixterex.utility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BMPGenerator {
	static final int BITMAP_FILE_HEADER_SIZE = 14;
	static final int BITMAP_INFO_HEADER_SIZE = 40;

	/*
	 * Prepend a bitmap header so Android's BitmapFactory can decode it
	 * DIB images may have one of five headers, change needed to support the others
	 */
	public static byte[] encodeBMP (byte[] sourceArray) throws IOException {
     
	    // Only the length of this array is used, as the finished file size: a 1,000-byte DIB gives
	    // 1,014.
	    byte[] targetArray = new byte[BITMAP_FILE_HEADER_SIZE + sourceArray.length];
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream (targetArray.length);
	    DataOutputStream dataOutputStream = new DataOutputStream (byteArrayOutputStream);
	    dataOutputStream.writeByte ('B');
	    dataOutputStream.writeByte ('M');
	    dataOutputStream.writeInt (swapEndian (targetArray.length));
	    dataOutputStream.writeInt (0);
	    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream (sourceArray);
	    // Skips the size, width, height and planes fields to reach the 2-byte bit count at DIB
	    // offset 14.
	    byteArrayInputStream.skip (4 + 4 + 4 + 2);
	    int b1 = byteArrayInputStream.read () & 0xff;
	    int b2 = byteArrayInputStream.read () & 0xff;
	    // Skips four 4-byte fields to reach the colors-used field at DIB offset 32.
	    byteArrayInputStream.skip (4 + 4 + 4 + 4);
	    int b3 = byteArrayInputStream.read () & 0xff;
	    int b4 = byteArrayInputStream.read () & 0xff;
	    int b5 = byteArrayInputStream.read () & 0xff;
	    int b6 = byteArrayInputStream.read () & 0xff;
	    byteArrayInputStream.close ();
	    int bitsPerPixel = (b2 << 8) | (b1 << 0);
	    int colorsUsed = (b6 << 24) | (b5 << 16) | (b4 << 8) | (b3 << 0);
	    if (colorsUsed <= 0) {
	        if (bitsPerPixel > 8) {
	        	// target image is full color
	        	colorsUsed = 0;
	        } else {
	        	// calculate number of colors
	        	colorsUsed = 1 << bitsPerPixel;
	        }
	    }
	    // Each color-table entry is 4 bytes: 8 bpp with colors-used 0 gives 14 + 40 + 256 * 4 =
	    // 1078, and 24 bpp gives 54.
	    int pixelDataOffset = BITMAP_FILE_HEADER_SIZE + BITMAP_INFO_HEADER_SIZE + colorsUsed * 4;
	    dataOutputStream.writeInt (swapEndian (pixelDataOffset));
	    dataOutputStream.write (sourceArray, 0, sourceArray.length);
	    byte[] tempbytes = byteArrayOutputStream.toByteArray ();
	    byteArrayOutputStream.close ();
	    if (tempbytes.length != targetArray.length) {
	        throw new RuntimeException ("bad math");
	    }
	    return tempbytes;
	}

    /**
     * Reverses the byte order, so 0x00000436 becomes 0x36040000 and writeInt emits the bytes 36 04
     * 00 00.
     */
    static final int swapEndian(int i)
    {
            return (i & 0xff) << 24
                            | ((i >> 8) & 0xff) << 16
                            | ((i >> 16) & 0xff) << 8
                            | ((i >> 24) & 0xff) << 0;
    }
        
	private BMPGenerator() {
	 	// no external instantiation
	};
}
