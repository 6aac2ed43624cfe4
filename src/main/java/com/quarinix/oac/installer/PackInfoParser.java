/*
 * Turns each non-blank line of the pack info file into a FileInfo and appends it to the files
 * vector, then returns that same vector. files is never created here, so the caller must assign it
 * before calling parse. Repeated calls keep adding to it.
 */
package com.quarinix.oac.installer;

import com.quarinix.oac.installer.utils.FileInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads the pack info file: one file a line, seven tab-separated fields in the order directory,
 * filename, zipFilename, startOffset, compressedSize, uncompressedSize, crc32. Blank lines are
 * skipped.
 */
public final class PackInfoParser {
    public Vector files;

    public Vector parse(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // With the -1 limit, empty trailing fields are kept, so seven fields are found
                // even if the last ones are empty. A line with fewer than seven fields, or a
                // non-numeric number field, throws and ends the parse.
                String[] fields = line.split("\t", -1);
                FileInfo info = new FileInfo();
                info.directory = fields[0];
                info.filename = fields[1];
                info.zipFilename = fields[2];
                info.startOffset = Integer.parseInt(fields[3].trim());
                info.compressedSize = Integer.parseInt(fields[4].trim());
                info.uncompressedSize = Integer.parseInt(fields[5].trim());
                info.crc32 = Long.parseLong(fields[6].trim());
                files.add(info);
            }
        } finally {
            // Runs on exceptions too, so a bad line never leaves the reader open.
            reader.close();
        }
        return files;
    }
}
