package com.quarinix.oac.installer.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The installer's file helpers: checksums, the QA settings file, small text files, archive
 * extraction and the tracking query.
 */
public final class InstallerUtils {

    /**
     * CRC32 of the file's bytes, or -1 when it can't be read.
     */
    public static long calcChecksum(String path) {
        try (InputStream input = new FileInputStream(path)) {
            CRC32 crc = new CRC32();
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                crc.update(buffer, 0, read);
            }
            return crc.getValue();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * The value of the first "KEY=VALUE" line for key, trimmed; null without the file or the key.
     */
    public static String getOverriddenSetting(String file, String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0 && line.substring(0, eq).trim().equals(key)) {
                    return line.substring(eq + 1).trim();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The file's text, trimmed; null when it can't be read.
     */
    public static String ReadFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extracts the archive that the download wrote for this entry into the data path and the
     * entry's directory; true when it held an entry and every entry was written.
     */
    public static boolean unZip(FileInfo file, String dataPath) {
        String dir = file.directory.replace(".\\\\", "").replace(".\\", "").replace("\\", "/");
        String target = dir.length() > 0 && !dir.equals(".") && !dir.equals("./") ? dataPath + dir + "/" : dataPath;
        byte[] buffer = new byte[65536];
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(target + file.zipFilename))) {
            ZipEntry entry;
            boolean any = false;
            while ((entry = zip.getNextEntry()) != null) {
                any = true;
                File out = new File(target + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream output = new FileOutputStream(out)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            return any;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The tracking query's tail after g_ver: the download mode, the event and the two network
     * flags as 0 or 1.
     */
    public static String trackerQuery(int wifiMode, int eventType, boolean using3G, boolean hasWifi) {
        return "&wifi_mode=" + wifiMode + "&event=" + eventType + "&3g=" + (using3G ? 1 : 0) + "&wifi=" + (hasWifi ? 1 : 0);
    }
}
