/*
 * Plain mutable record of one archived file's location, byte offset, sizes, archive name and
 * CRC-32 checksum.
 */
package com.quarinix.oac.installer.utils;

public final class FileInfo {
    public String directory;
    public String filename;
    public int startOffset;
    public int compressedSize;
    public int uncompressedSize;
    public String zipFilename;
    public long crc32;
}
