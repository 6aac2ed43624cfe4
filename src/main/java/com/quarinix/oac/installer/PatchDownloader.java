/*
 * A single Runnable whose run() picks one job from classId: two jobs keep game patch files in line
 * with a remote manifest, and the other two pass menu and font results on to androidx objects. The
 * manifest check reads "path=crc" lines and compares each named file under DATA_PATH with its
 * expected CRC. Cached mtime/CRC pairs in the "patch_crc_cache" preferences let it skip unchanged
 * files. It hands a list of outdated {path, crc} pairs to the installer and sets patchSubState.
 * The download job takes a list of that same shape as subject. It fetches each file into a
 * ".patchtmp" file, resuming where possible, posts progress to the installer's uiHandler, checks
 * the CRC, moves the file into place and refreshes the same cache. Both jobs share state through
 * the installer's fields.
 */
package com.quarinix.oac.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.AppCompatTextHelper$1;
import androidx.core.provider.FontRequestWorker$2;
import androidx.core.view.MenuHostHelper;

import com.quarinix.oac.installer.utils.HttpClient;
import com.quarinix.oac.installer.utils.InstallerUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A single Runnable type whose run() picks its job from classId: 0 checks the patch manifest,
 * 1 opens an overflow menu popup, 2 and 3 deliver a font result, and any other value downloads
 * patch files.
 */
public final class PatchDownloader implements Runnable {
    /**
     * Selects the job in run(): 0 checks the manifest, 1 opens the overflow menu, 2 and 3 deliver
     * a font result, and every other value downloads patch files.
     */
    public final int classId;
    /**
     * What subject and owner hold depends on classId; for the manifest check both are cast to
     * GameInstaller, and for the download subject is the list of pairs and owner the installer.
     */
    public final Object subject;
    public final Object owner;

    public PatchDownloader(Object first, Object second, int classId) {
        this.classId = classId;
        this.subject = first;
        this.owner = second;
    }

    /**
     * Same as the three-argument constructor but with the roles reversed: first becomes owner and
     * second subject; the boolean is never read and only picks this overload.
     */
    public PatchDownloader(Object first, Object second, int classId, boolean swapped) {
        this.classId = classId;
        this.owner = first;
        this.subject = second;
    }

    /**
     * Splits on both '/' and '\' and reports whether any segment is exactly "..", e.g. "data/../x"
     * gives true while "data/a..b" gives false; both jobs skip such entries.
     */
    private static boolean hasParentSegment(String relativePath) {
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private final void checkPatchManifest() {
        HttpClient httpClient = new HttpClient();
        try {
            SharedPreferences sharedPreferences = ((GameInstaller) this.subject).getSharedPreferences("patch_crc_cache", Context.MODE_PRIVATE);
            BufferedInputStream manifestStream = httpClient.openConnection("https://download.patch-host.example/game/patches/manifest.txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(manifestStream));
            ArrayList<String[]> outdatedFiles = new ArrayList<>();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                String trimmed = line.trim();
                String[] parts;
                // The split limit of 2 keeps everything after the first '=' as the CRC, e.g.
                // "maps/a.bin=305419896" gives path "maps/a.bin" and CRC text "305419896"; blank
                // lines and lines without '=' are ignored.
                if (!trimmed.isEmpty() && trimmed.contains("=") && (parts = trimmed.split("=", 2)).length == 2) {
                    String relativePath = parts[0].trim();
                    if (hasParentSegment(relativePath)) {
                        continue;
                    }
                    long expectedCrc;
                    try {
                        // A CRC that is not a decimal long drops just this line, not the whole
                        // check.
                        expectedCrc = Long.parseLong(parts[1].trim());
                    } catch (NumberFormatException unused) {
                        continue;
                    }
                    // No separator is inserted, so the relative path is appended to DATA_PATH
                    // exactly as written in the manifest.
                    String filePath = ((GameInstaller) this.subject).DATA_PATH + relativePath;
                    File file = new File(filePath);
                    // File.lastModified() returns 0 for a missing file, which never equals the -1
                    // default used for an empty cache.
                    long lastModified = file.lastModified();
                    // Flattens separators into the preference key, e.g. "maps/a.bin" becomes
                    // "maps_a.bin", stored as "maps_a.bin_mtime" and "maps_a.bin_crc".
                    String cacheKey = relativePath.replace('/', '_').replace('\\', '_');
                    String mtimeKey = cacheKey + "_mtime";
                    String crcKey = cacheKey + "_crc";
                    long cachedMtime = sharedPreferences.getLong(mtimeKey, -1L);
                    long cachedCrc = sharedPreferences.getLong(crcKey, -1L);
                    // Cached mtime and CRC still match the manifest: no need to recompute
                    if (cachedMtime == lastModified && cachedCrc == expectedCrc) {
                        continue;
                    }
                    // Only reached when the cache misses or is stale, so the full checksum is
                    // computed just for files touched since they were last verified.
                    long calcChecksum = InstallerUtils.calcChecksum(filePath);
                    if (calcChecksum == expectedCrc) {
                        editor.putLong(mtimeKey, lastModified);
                        editor.putLong(crcKey, calcChecksum);
                    } else {
                        // The CRC is kept as the original trimmed text; the download job parses it
                        // again with Long.parseLong.
                        outdatedFiles.add(new String[]{relativePath, parts[1].trim()});
                        // Dropping both keys forces a full checksum on the next check even if the
                        // mtime later matches.
                        editor.remove(mtimeKey);
                        editor.remove(crcKey);
                    }
                }
            }
            // Cache edits are applied only after the whole manifest has been read; if an exception
            // is thrown earlier, none of them are written.
            editor.apply();
            bufferedReader.close();
            httpClient.close();
            // The list and sub-state are set together under the installer's lock, so a reader
            // synchronizing on it sees both or neither.
            synchronized (this.owner) {
                GameInstaller gameInstaller = (GameInstaller) this.owner;
                gameInstaller.patchFilesRemaining = outdatedFiles;
                gameInstaller.patchSubState = 2;
            }
        } catch (Exception e) {
            httpClient.close();
            synchronized (this.owner) {
                ((GameInstaller) this.owner).patchSubState = 4;
            }
        }
    }

    /**
     * subject is the list of {path, crc} pairs and owner is the installer. Each file goes to a
     * ".patchtmp" file, and the target is only handed over after the temp file's CRC matches.
     */
    private final void downloadPatchFiles() {
        // The try/finally sets patchDownloadFinished whether the loop completes, breaks on cancel
        // or throws.
        try {
            Iterator iterator = ((List) this.subject).iterator();
            while (iterator.hasNext()) {
                String[] entry = (String[]) iterator.next();
                String relativePath = entry[0];
                if (hasParentSegment(relativePath)) {
                    continue;
                }
                // Parsed outside the per-file try, so a non-numeric CRC here throws out of the
                // whole loop and the remaining files are not attempted.
                long expectedCrc = Long.parseLong(entry[1]);
                String targetPath = ((GameInstaller) this.owner).DATA_PATH + relativePath;
                String tmpPath = targetPath + ".patchtmp";
                InputStream inputStream = null;
                HttpClient httpClient = null;
                FileOutputStream fileOutputStream = null;
                boolean cancelled = false;
                try {
                    try {
                        File file = new File(tmpPath);
                        File parentFile = file.getParentFile();
                        // Missing parent directories are created and given a no-media marker;
                        // existing directories are left untouched.
                        if (parentFile != null && !parentFile.exists()) {
                            parentFile.mkdirs();
                            GameInstaller.createNoMedia(parentFile.getAbsolutePath());
                        }
                        // Resume from a partially downloaded temp file if there is one
                        long length = (file.exists() && file.length() > 0) ? file.length() : 0L;
                        httpClient = new HttpClient();
                        String url = "https://download.patch-host.example/game/patches/" + relativePath;
                        // A resumed request asks for bytes starting at the temp file's current
                        // length.
                        if (length > 0) {
                            inputStream = httpClient.openConnection(url, length, 0L);
                            HttpURLConnection httpConnection = httpClient.connection;
                            int responseCode = httpConnection != null ? httpConnection.getResponseCode() : -1;
                            // Server ignored the range request: restart the download from scratch
                            if (responseCode == 200) {
                                try {
                                    inputStream.close();
                                } catch (Exception unused) {
                                }
                                httpClient.close();
                                httpClient = new HttpClient();
                                // length is reset below so the output stream truncates rather than
                                // appends; if delete fails the file is only scheduled for deletion
                                // on exit.
                                if (!file.delete()) {
                                    file.deleteOnExit();
                                }
                                inputStream = httpClient.openConnection(url);
                                length = 0;
                            }
                        } else {
                            inputStream = httpClient.openConnection(url);
                        }
                        URLConnection connection = httpClient.connection;
                        // For a resumed request the content length covers only the remaining
                        // bytes, so the total adds the resumed offset: 4 MiB on disk plus a 6 MiB
                        // response gives 10 MiB. With no content length the total falls back to
                        // the offset, or -1, which turns progress reporting off.
                        int contentLength = connection != null ? connection.getContentLength() : -1;
                        ((GameInstaller) this.owner).patchTotalBytes = contentLength > 0 ? contentLength + length : length > 0 ? length : -1L;
                        ((GameInstaller) this.owner).patchDownloadedBytes = length;
                        long startTime = System.currentTimeMillis();
                        // Appends when resuming, otherwise overwrites the temp file.
                        fileOutputStream = new FileOutputStream(tmpPath, length > 0);
                        byte[] buffer = new byte[1048576];
                        while (true) {
                            int read = inputStream.read(buffer);
                            // Cancellation is checked after each read, so the bytes from that last
                            // read are not written.
                            if (read == -1 || ((GameInstaller) this.owner).patchCancelled) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, read);
                            GameInstaller gameInstaller = (GameInstaller) this.owner;
                            gameInstaller.patchDownloadedBytes += read;
                            long totalBytes = gameInstaller.patchTotalBytes;
                            if (totalBytes > 0) {
                                long downloadedBytes = gameInstaller.patchDownloadedBytes;
                                // The counter starts at the resumed offset, so progress resumes
                                // from it: 5,242,880 of 10,485,760 bytes gives 50.
                                int percent = (int) ((100 * downloadedBytes) / totalBytes);
                                float downloadedMb = ((float) downloadedBytes) / 1048576.0f;
                                float totalMb = ((float) totalBytes) / 1048576.0f;
                                long elapsed = System.currentTimeMillis() - startTime;
                                long etaSeconds = 0L;
                                if (elapsed > 0) {
                                    // Remaining bytes times elapsed milliseconds over downloaded
                                    // bytes, converted to seconds: 8 MiB left after 2 MiB in 4000
                                    // ms gives 8*4000/(2*1000) = 16 seconds.
                                    etaSeconds = ((gameInstaller.patchTotalBytes - gameInstaller.patchDownloadedBytes) * elapsed) / (gameInstaller.patchDownloadedBytes * 1000);
                                }
                                // Values over 60 seconds are split into minutes and seconds, e.g.
                                // 125 becomes "2m 5s" while 60 stays "60s".
                                String eta = etaSeconds > 60 ? (etaSeconds / 60) + "m " + (etaSeconds % 60) + "s" : etaSeconds + "s";

                                // One progress update is posted to the UI thread for each chunk
                                // read, at most 1 MiB apart.
                                gameInstaller.uiHandler.post(new ProgressUpdateRunnable(this, percent, downloadedMb, totalMb, eta));
                            }
                        }
                        // On cancel the temp file is left in place, so a later run can resume from
                        // its length.
                        if (((GameInstaller) this.owner).patchCancelled) {
                            cancelled = true;
                        } else {
                            long calcChecksum = InstallerUtils.calcChecksum(tmpPath);
                            if (calcChecksum == expectedCrc) {
                                // The target is replaced only after the temp file's CRC matched
                                // the manifest value.
                                boolean replaced = GameInstaller.moveFileVerified((GameInstaller) this.owner, tmpPath, targetPath, calcChecksum);
                                if (replaced) {
                                    // Recording the new mtime and CRC lets the next manifest check
                                    // skip this file without recomputing its checksum.
                                    String cacheKey = relativePath.replace('/', '_').replace('\\', '_');
                                    ((GameInstaller) this.owner).getSharedPreferences("patch_crc_cache", Context.MODE_PRIVATE).edit().putLong(cacheKey + "_mtime", new File(targetPath).lastModified()).putLong(cacheKey + "_crc", calcChecksum).apply();
                                } else {
                                    GameInstaller.logPatchFailure((GameInstaller) this.owner, relativePath, "apply", "failed to replace target file", null);
                                    // The temp file is removed so a later attempt downloads from
                                    // scratch rather than resuming it.
                                    new File(tmpPath).delete();
                                }
                            } else {
                                // A corrupt temp file is deleted instead of resumed, since
                                // appending to it could never produce the expected CRC.
                                new File(tmpPath).delete();
                                GameInstaller.logPatchFailure((GameInstaller) this.owner, relativePath, "verify", "CRC mismatch expected=" + expectedCrc + " actual=" + calcChecksum, null);
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions are logged per file and the loop moves on to the next entry.
                        GameInstaller.logPatchFailure((GameInstaller) this.owner, relativePath, "download", e.getMessage(), e);
                    }
                } catch (Throwable th) {
                    // Reached only for Throwables the inner catch does not take; streams and the
                    // client are closed before rethrowing, which ends the loop.
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (Exception unused) {
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception unused) {
                        }
                    }
                    if (httpClient != null) {
                        httpClient.close();
                    }
                    throw th;
                }
                // Normal per-file cleanup, run after both success and a logged exception.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception unused) {
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception unused) {
                    }
                }
                if (httpClient != null) {
                    httpClient.close();
                }
                // A cancelled download stops the remaining files as well
                if (cancelled) {
                    break;
                }
            }
        } finally {
            ((GameInstaller) this.owner).patchDownloadFinished = true;
        }
    }

    @Override
    public final void run() {
        // Each case returns on its own; only the manifest check and the download touch the
        // installer.
        switch (this.classId) {
            case 0:
                checkPatchManifest();
                return;
            case 1:
                // Notifies the menu callback of the mode change before trying to show the overflow
                // popup.
                ActionMenuPresenter actionMenuPresenter = (ActionMenuPresenter) this.subject;
                MenuBuilder menuBuilder = actionMenuPresenter.mMenu;
                if (menuBuilder != null) {
                    MenuBuilder.Callback callback = menuBuilder.mCallback;
                    if (callback != null) {
                        callback.onMenuModeChange(menuBuilder);
                    }
                }
                View view = actionMenuPresenter.mMenuView;
                // A view without a window token is not attached, so the popup is not shown, but
                // the posted runnable is still cleared below.
                if (view != null && view.getWindowToken() != null) {
                    ActionMenuPresenter.OverflowPopup overflowPopup = (ActionMenuPresenter.OverflowPopup) this.owner;
                    if (overflowPopup.isShowing()) {
                        actionMenuPresenter.mOverflowPopup = overflowPopup;
                    } else {
                        if (overflowPopup.mAnchorView != null) {
                            // The popup is shown only when an anchor view is set; otherwise
                            // mOverflowPopup keeps its previous value.
                            overflowPopup.showPopup(0, 0, false, false);
                            actionMenuPresenter.mOverflowPopup = overflowPopup;
                        }
                    }
                }
                // Cleared in every outcome so that another open request can be posted.
                actionMenuPresenter.mPostedOpenRunnable = null;
                return;
            case 2:
                // The owner's mMenuProviders field is cast to the font callback, and the Typeface
                // in subject is delivered only when that callback is set.
                AppCompatTextHelper$1 fontCallback = (AppCompatTextHelper$1) ((MenuHostHelper) this.owner).mMenuProviders;
                if (fontCallback != null) {
                    fontCallback.onFontRetrieved((Typeface) this.subject);
                }
                return;
            // Hands subject to the owner's accept method.
            case 3:
                ((FontRequestWorker$2) this.owner).accept(this.subject);
                return;
            default:
                // Any classId other than 0 to 3 runs the download, including values from either
                // constructor.
                downloadPatchFiles();
                return;
        }
    }
}
