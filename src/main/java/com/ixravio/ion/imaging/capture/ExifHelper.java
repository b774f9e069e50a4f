package com.ixravio.ion.imaging.capture;

import android.media.ExifInterface;
import android.util.Log;

import com.ixravio.ion.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Reads JPEG orientation by scanning markers by hand, and reads or rewrites EXIF through Commons
 * Imaging.
 */
public class ExifHelper {
    private static final String TAG = "CameraExif";
    private static final int BYTE_ORDER = 0;

    /**
     * Returns 0, 90, 180 or 270. Returns 0 for null, malformed data, no orientation tag, or any
     * value other than 1, 3, 6, 8.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }

        int offset = 0;
        int length = 0;

        // Walk the JPEG markers looking for the EXIF segment
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Get the length and check if it is reasonable.
            length = pack(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length) {
                Log.e(TAG, "Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8
                    && pack(jpeg, offset + 2, 4, false) == 0x45786966
                    && pack(jpeg, offset + 6, 2, false) == 0) {
                // Skips the 2 length bytes and 6 identifier bytes, leaving offset at the TIFF
                // header.
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            length = 0;
        }

        // Parse the EXIF (TIFF) header and entries
        if (length > 8) {
            // Identify the byte order.
            int tag = pack(jpeg, offset, 4, false);
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                Log.e(TAG, "Invalid byte order");
                return 0;
            }
            // This byte order applies to every later read.
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                Log.e(TAG, "Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;

            // Get the count and go through all the elements.
            count = pack(jpeg, offset - 2, 2, littleEndian);
            // Each entry is 12 bytes, with the value at +8. Only the first IFD is scanned, and
            // length >= 12 keeps reads in bounds.
            while (count-- > 0 && length >= 12) {
                // Get the tag and check if it is orientation.
                tag = pack(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112) {
                    int orientation = pack(jpeg, offset + 8, 2, littleEndian);
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_NORMAL:
                            return 0;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            return 180;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            return 90;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            return 270;
                    }
                    Log.i(TAG, "Unsupported orientation");
                    return 0;
                }
                offset += 12;
                length -= 12;
            }
        }

        Log.i(TAG, "Orientation not found");
        return 0;
    }

    /**
     * Reads up to 4 bytes into an int without bounds checks. {0x01, 0x02} gives 0x0102 big-endian
     * and 0x0201 little-endian.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }

        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }

    /**
     * jpegBytes must be a JPEG because of the cast. Returns an empty set when no EXIF exists, and
     * null only on an Imaging exception.
     */
    public static TiffOutputSet readExif(byte[] jpegBytes) {
        try {
            final JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(jpegBytes);
            TiffOutputSet tiffOutputSet = null;

            //  if there is meta data in the jpeg, get the EXIF metadata
            if (metadata != null) {
                final TiffImageMetadata exif = metadata.getExif();
                //  if the EXIF metadata is not null, get the output set from it
                if (exif != null) {
                    tiffOutputSet = exif.getOutputSet();
                }
            }
            //  if there is no EXIF meta data (bc exif == null or metadata == null)
            //  create a new empty TiffOutputSet
            if (tiffOutputSet == null) {
                tiffOutputSet = new TiffOutputSet();
            }
            return tiffOutputSet;
        } catch (IOException | ImageWriteException | ImageReadException exception) {
            Logger.e("ExifHelper",
                    "could not read or write the EXIF information via Imaging library: "
                        + exception.getMessage());
            return null;
        }
    }

    //  this method will add TAG/ value EXIF entries to the jpeg exif meta data
    //  pass in the TAGs to be added, and the short values to put into those tags' locations
    public static ByteArrayOutputStream updateExifMetaData(TiffOutputSet tos,
                                                           ByteArrayOutputStream jpeg,
                                                           Map<TagInfoShort, Short> tagEntriesMap) {

        // tos is modified in place. Existing tags are replaced rather than duplicated. On failure,
        // returns null and jpeg is not changed.
        final ByteArrayOutputStream exifStream = new ByteArrayOutputStream();
        try {
            //  get the exif directory of tags from the jpeg.
            //  this will be the structure we'll add to to update the exif info:
            //  recall we are appending to the existing exif info
            final TiffOutputDirectory exifDirectory = tos.getOrCreateExifDirectory();

            //  add the Tag/ value of exif info
            for (Map.Entry<TagInfoShort, Short> entry : tagEntriesMap.entrySet()) {
                TagInfoShort tagEntry = entry.getKey();
                //  remove any matching tag entry before adding the new one
                if (exifDirectory.findField(tagEntry) != null) {
                    exifDirectory.removeField(tagEntry);
                }

                exifDirectory.add(tagEntry, entry.getValue());
            }

            //  create the exif exifRewriter from the gathered exif data
            final ExifRewriter exifRewriter = new ExifRewriter();
            //  using lossless overwrites so no data compression is lost
            //  writes the byteStream to the OutputStream
            exifRewriter.updateExifMetadataLossless(jpeg.toByteArray(), exifStream, tos);
            return exifStream;
        } catch (IOException | ImageWriteException | ImageReadException exception) {
            Logger.e("ExifHelper",
                    "could not read or write the EXIF information via Imaging library: "
                        + exception.getMessage());
        }
        return null;
    }
}
