/*
 * Runs GameInstaller end to end against the local server. It serves an archive and a patch
 * manifest, holds the archive download halfway to check the progress screen, then lets the
 * download finish. Once Game has started, it checks the unpacked files, the manifest request, the
 * deleted archive and the version file.
 */
package com.quarinix.oac;

import static com.quarinix.oac.Harness.*;
import static org.junit.Assert.*;

import android.widget.ProgressBar;

import com.quarinix.oac.installer.GameInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * The app's start: the launcher activity downloads the game data, unpacks it, checks the patches
 * and starts the game.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void installerDownloadsUnpacksAndStartsTheGame() throws Exception {
        reset();
        StringBuilder blob = new StringBuilder();
        // The fixed seed makes the 1,500,000 random letters, and so the archive size, the same in
        // every run; random letters compress poorly, which keeps the archive near the 1 MB the
        // screens must show.
        Random random = new Random(1);
        while (blob.length() < 1500000) {
            blob.append((char) ('a' + random.nextInt(26)));
        }
        byte[] archive = serveZip("game/game_assets.zip", "Data/level1.txt", "level one", "readme.txt", "hello", "blob", blob.toString());
        // The manifest lists readme.txt with the CRC of "hello", the same content the archive
        // holds for that file.
        serve("game/patches/manifest.txt", "readme.txt=" + crc("hello") + "\n");
        // The archive's response stops after half its bytes until the latch is counted down, so
        // the progress can be seen mid-download.
        CountDownLatch gate = hold("game/game_assets.zip", archive.length / 2);

        GameInstaller installer = launch();
        await(() -> shows(installer, R.id.txtDownloadQ));
        assertEquals("The game needs 1 MB of data. Download it now?", text(installer, R.id.txtDownloadQ));

        click(installer, R.id.bt_ly_download_files_question_yes);
        await(() -> shows(installer, R.id.donloadProgressBar)
                && ((ProgressBar) installer.findViewById(R.id.donloadProgressBar)).getProgress() > 0);
        // Mid-download, the label must show between 0.01 and 0.99 of 1.00 MB; the lookahead rules
        // out 0.00, and either a dot or a comma may be the decimal sign.
        assertTrue(text(installer, R.id.txDownloading).matches("Downloading 0[.,](?!00)[0-9]{2} / 1[.,]00 MB"));
        gate.countDown();

        click(installer, R.id.bt_ly_success_downloaded_ok);
        // httpsPort is set to the local server's port before the OK click, and the manifest
        // request is then expected on that server.
        httpsPort = server.port();
        await(() -> "com.quarinix.oac.Game".equals(started(installer)));
        assertTrue(server.requests.contains("GET /game/patches/manifest.txt"));
        File data = dataDir();
        assertEquals("level one", new String(Files.readAllBytes(new File(data, "Data/level1.txt").toPath())));
        assertEquals("hello", new String(Files.readAllBytes(new File(data, "readme.txt").toPath())));
        // The archive must be gone from the data folder after unpacking, and gl_res_ver must hold
        // 103.
        assertFalse(new File(data, "GameAssets.zip").exists());
        assertEquals("103", new String(Files.readAllBytes(new File(data, "gl_res_ver").toPath())));
    }
}
