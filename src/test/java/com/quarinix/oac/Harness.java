package com.quarinix.oac;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quarinix.oac.installer.GameInstaller;
import com.quarinix.oac.stubs.FileServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the installer tests share: the stand-in server that the code's addresses are pointed at,
 * the launch from the launcher intent, and waiting on the installer's thread.
 */
public final class Harness {
    public static FileServer server;
    /** Where the code's https addresses go: the server's port, or another (nothing listens on deadPort). */
    public static volatile int httpsPort;
    public static int deadPort;

    /**
     * Starts the stand-in once per JVM: https URLs open http://127.0.0.1:PORT plus their path, and
     * plain http goes through it as a proxy. Then empties its folder, its log and the data folder.
     */
    public static void reset() throws IOException {
        if (server == null) {
            server = new FileServer(Files.createTempDirectory("oac-server").toFile());
            try (ServerSocket socket = new ServerSocket(0)) {
                deadPort = socket.getLocalPort();
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http://127.0.0.1:" + httpsPort + url.getFile()).openConnection();
                }
            });
        }
        httpsPort = server.port();
        delete(server.root);
        server.root.mkdirs();
        server.requests.clear();
        delete(dataDir());
        GameInstaller.sbStarted = false;
        space(100000);
    }

    public static File dataDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** Free space in 4 KiB blocks where the installer looks for it. */
    public static void space(int blocks) {
        ShadowStatFs.registerStats(dataDir(), blocks, blocks, blocks);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static File file(File dir, String path, byte[] content) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    public static File serve(String path, String content) throws IOException {
        return file(server.root, path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a zip archive of name/content pairs at path. */
    public static byte[] serveZip(String path, String... entries) throws IOException {
        File file = file(server.root, path, new byte[0]);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return Files.readAllBytes(file.toPath());
    }

    public static long crc(String content) {
        CRC32 crc = new CRC32();
        crc.update(content.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /** Starts the activity that the manifest's launcher intent names, through its lifecycle. */
    @SuppressWarnings("unchecked")
    public static GameInstaller launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<GameInstaller> type = (Class<GameInstaller>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static boolean shows(GameInstaller installer, int id) {
        return installer.findViewById(id) != null;
    }

    public static String text(GameInstaller installer, int id) {
        return ((TextView) installer.findViewById(id)).getText().toString();
    }

    /** Waits for the button's screen, then clicks it. */
    public static void click(GameInstaller installer, int id) throws InterruptedException {
        await(() -> shows(installer, id));
        View button = installer.findViewById(id);
        button.performClick();
    }

    /** Ends the installer's thread where a test leaves it waiting on a screen. */
    public static void stop(GameInstaller installer) throws InterruptedException {
        installer.currentState = 21;
        await(installer::isFinishing);
    }

    /**
     * Points the https addresses at a server that answers with the stand-in's files: the one at
     * path (from its Range start) sends its bytes before {@code held} in slices 10 ms apart (the
     * installer shows its progress after ten reads) and the rest after the gate opens; any other
     * is sent whole, a missing one gets 404.
     */
    public static CountDownLatch hold(String path, int held) throws IOException {
        CountDownLatch gate = new CountDownLatch(1);
        loopback(client -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String wanted = in.readLine().split(" ")[1];
            int from = 0;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.startsWith("Range: bytes=")) {
                    from = Integer.parseInt(line.substring(13, line.indexOf('-')));
                }
            }
            File file = new File(server.root, wanted);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            boolean holding = wanted.equals("/" + path);
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + (!file.isFile() ? "404 Not Found" : from > 0 ? "206 Partial" : "200 OK")
                    + "\r\nContent-Length: " + (body.length - from) + "\r\nConnection: close\r\n\r\n").getBytes());
            int split = holding ? Math.max(held, from) : body.length;
            int slice = holding ? Math.max(1, (split - from) / 20) : Math.max(1, split - from);
            for (int at = from; at < split; at += slice) {
                out.write(body, at, Math.min(slice, split - at));
                out.flush();
                Thread.sleep(holding ? 10 : 0);
            }
            if (holding) {
                gate.await();
            }
            out.write(body, split, body.length - split);
        });
        return gate;
    }

    public interface Answer {
        void to(Socket client) throws Exception;
    }

    /** Points the https addresses at a loopback server that answers each connection on a thread of its own. */
    public static void loopback(Answer answer) throws IOException {
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        httpsPort = socket.getLocalPort();
        daemon(() -> {
            while (true) {
                Socket client = socket.accept();
                daemon(() -> {
                    try (client) {
                        answer.to(client);
                    }
                });
            }
        });
    }

    public interface Job {
        void run() throws Exception;
    }

    public static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static String started(GameInstaller installer) {
        Intent next = shadowOf(installer).peekNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
