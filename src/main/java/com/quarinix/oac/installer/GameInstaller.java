/*
 * Checks, downloads and installs the game's data files, then starts the game activity. onCreate
 * first deals with storage permissions and then calls initializeGameInstaller, which sets the
 * paths, reads the pack info and creates the UI handler. onStart starts a worker thread whose run
 * loop calls processState about every 10 ms until currentState reaches STATE_START_GAME.
 * processState is a state machine over currentState and downloadSubState; transitionToState resets
 * the sub-state, screens are posted to the main looper through showLayout, and handleButtonClick
 * moves the states on from button ids. Downloads are streamed in chunks to a file under DATA_PATH,
 * unzipped and recorded with the version marker "103", while patch work runs on separate
 * PatchDownloader threads that report back through volatile fields.
 */
package com.quarinix.oac.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarinix.oac.GLUtils.Device;
import com.quarinix.oac.GLUtils.HTTP;
import com.quarinix.oac.GLUtils.XPlayer;
import com.quarinix.oac.Game;
import com.quarinix.oac.R;
import com.quarinix.oac.installer.utils.DeviceSettingsHandler;
import com.quarinix.oac.installer.utils.FileInfo;
import com.quarinix.oac.installer.utils.HttpClient;
import com.quarinix.oac.installer.utils.InstallerUtils;
import com.quarinix.oac.installer.utils.TrackerTask;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Main game installer activity responsible for downloading and installing game data.
 * Handles game package downloads, updates, and installation of game assets.
 */
public class GameInstaller extends Activity implements Runnable {
    
    // Static fields for installer state
    public static boolean s_isPauseGame = false;
    /**
     * Static, so it lasts as long as the process does; when run() finds it true it skips every
     * check and launches the game activity at once. It is set on each path that decides to launch
     * the game.
     */
    public static boolean sbStarted = false;
    /**
     * Static telephony service, obtained in initializeGameInstaller and passed to
     * Device.setTelephonyManager before any Device getter is used in determineWifiMode.
     */
    public static TelephonyManager mDeviceInfo;
    
    
    // Android version detection
    public static final boolean sAndroid10PlusDetected = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    
    // Permission request tracking (Android 6.0+ only)
    public boolean mPermissionsGranted = false;
    
    // Initialization tracking (all versions)
    public boolean mIsInitialized = false;

    /**
     * Base directory for all data, and it must end with a slash because file names are appended to
     * it directly. initializeDataPath sets it, and initializeGameInstaller falls back to the fixed
     * sdcard path when it is null or when setting it throws.
     */
    public String DATA_PATH = null;
    /**
     * Always lies in the internal files directory, not under DATA_PATH, so deleting the data
     * directory leaves it in place; it is deleted only when the version marker is outdated.
     */
    public String PACK_INFO_PATH = null;
    /**
     * Marker file under DATA_PATH; needsVersionUpdate compares its content with "103" and
     * saveResourceVersion writes that value.
     */
    public String VERSION_FILE = null;
    /**
     * Optional key/value file read through InstallerUtils.getOverriddenSetting for the WIFI_MODE
     * and SKIP_VALIDATION overrides.
     */
    public String QA_CONFIG_FILE = null;
    /**
     * Empty until the first logo tick puts DEFAULT_DOWNLOAD_URL in it, so any download state
     * reached before that would have no address.
     */
    public String downloadUrl = "";
    
    // Flag to control game launch based on completion condition
    public boolean shouldLaunchGame = false;

    // State tracking
    public int currentState = 0;
    /**
     * Written by transitionToState. STATE_DOWNLOADING_FILES reads it to tell an arrival from the
     * download question or the mobile-data confirmation, which opens a ranged stream at once, from
     * any other arrival, which starts at the connect step.
     */
    public int previousState = 0;
    /**
     * Reset to DOWNLOAD_SUBSTATE_NONE by every transitionToState. Besides its download steps, it
     * serves most display states as a "screen already posted" flag, so each layout is shown once
     * and not on every 10 ms tick.
     */
    public int downloadSubState = 0;
    /**
     * Any value other than ERROR_NONE at the end of run() stops the game launch, even when
     * shouldLaunchGame is true.
     */
    public int lastErrorCode = 0;
    /**
     * Holds one of the DOWNLOAD_MODE_* values. determineWifiMode sets it during the first logo
     * tick, and hasNetworkConnection and the Wi-Fi screens read it.
     */
    public int wifiMode = 0; // 0=auto, 1=wifi_only, 2=wifi_3g_orange
    /**
     * Set once the Wi-Fi settings screen has been opened in Wi-Fi-only mode, so the screen is not
     * reopened on every tick. At the end of run() it also causes Wi-Fi to be switched back on when
     * it is found off.
     */
    public boolean wifiWasEnabled = false;
    /**
     * Set only when the mobile-data confirmation turns Wi-Fi off; run() turns Wi-Fi back on before
     * launching the game when this is set.
     */
    public boolean wifiWasDisabledByUs = false;

    // File management
    public Vector allFiles;
    /**
     * Rebuilt from scratch by each buildDownloadList call. It is empty rather than null once that
     * has run, even when allFiles is null.
     */
    public Vector filesToDownload;
    /**
     * Sum of compressedSize over the entries in filesToDownload, in bytes, computed by
     * buildDownloadList.
     */
    public long totalBytes = 0;
    /**
     * Uncompressed size of the files to download, in MB and rounded up. The progress percentage
     * divides by it times 1024, and the percentage stays 0 while it is 0.
     */
    public int totalRequiredMB = 0;
    public int totalCompressedMB = 0;
    /**
     * Compressed bytes still missing, in MB and rounded up, after subtracting partial files
     * already on disk. hasEnoughSpace and the download question text both use it.
     */
    public int remainingCompressedMB = 0;

    // Download tracking
    public HttpClient httpClient;
    /**
     * Opened by processState (the ranged-resume path or the connect step) and read chunk by chunk
     * by downloadFiles; closeDownload closes it and sets it to null.
     */
    public DataInputStream downloadStream;
    /**
     * A null value tells downloadFiles to open or resume the next file before reading. A non-null
     * value means a file is being written.
     */
    public BufferedOutputStream fileOutputStream;
    /**
     * Position in filesToDownload. downloadFiles advances it only after a file has been fully
     * written and unzipped.
     */
    public int currentFileIndex;
    public FileInfo currentFile;
    /**
     * Content length reported by the connect step, or -1 when unknown; it becomes the size of the
     * synthetic file entry.
     */
    public int downloadContentLength = -1;
    /**
     * Progress counter in kilobytes, not bytes. It is seeded from a partial file when a download
     * resumes and grown by each read.
     */
    public int filesDownloadProgress = 0;
    /**
     * Bytes still expected for the current file; when it reaches 0, downloadFiles closes the file
     * and extracts it.
     */
    public int currentFileBytes = 0;
    /**
     * Archive path of the file being written. It stays set when extraction fails and is cleared
     * once the archive has been extracted and deleted.
     */
    public String currentFileZipPath = null;

    // Timing
    public long logoShowTime = 0;
    /**
     * Start of the wait in STATE_WAITING_FOR_NETWORK, used for its 30-second limit.
     */
    public long networkWaitStartTime = 0;
    /**
     * Splits STATE_LOGO into its first tick, which does the setup, and the later ticks, which
     * check whether 3 seconds have passed.
     */
    public boolean hasShownLogo = false;
    /**
     * Bound to the main looper so that the worker thread can post view work. It is created last in
     * initializeGameInstaller, so showLayout has nothing to post to before initialization is
     * complete.
     */
    public Handler uiHandler;
    /**
     * Set in onPause and cleared in onResume. While it is set, the run loop idles except during
     * the two download sub-states.
     */
    public boolean isPaused;
    /**
     * Keeps onStart from starting a second loop thread when the activity becomes visible again.
     */
    public boolean isRunning;
    /**
     * Forced to false in initializeGameInstaller. When true, buildDownloadList checksums every
     * file of the right size and posts per-file progress.
     */
    public boolean enableCRCCheck = false;

    /**
     * System services fetched in initializeGameInstaller. The network checks dereference them
     * without null checks, so those checks depend on initialization having run.
     */
    public ConnectivityManager connectivityManager;
    public WifiManager wifiManager;
    public WifiManager.WifiLock wifiLock;
    public DecimalFormat decimalFormat;
    public XPlayer xPlayer;
    public ButtonClickListener buttonClickListener;
    /**
     * Registered in initializeGameInstaller and unregistered in onDestroy; the receiver is given
     * this installer as its target.
     */
    public AirplaneModeReceiver airplaneModeReceiver;
    
    /**
     * Written from patch threads through logPatchFailure and read on the loop thread, which is why
     * it is volatile. In patch sub-state 3 it turns a finished download into the error screen.
     */
    public volatile boolean patchFailureOccurred = false;
    
    // Window state
    public boolean hasWindowFocus = false;
    
    // Foreground service tracking
    public boolean isForegroundServiceRunning = false;
    
    /**
     * Patch progress: 0 starts a check, 1 waits, 2 acts on the list, 3 waits for a download and 4
     * launches the game. Only 0 and 4 are written with no other step involved.
     */
    public int patchSubState = 0;
    /**
     * Patch files still to fetch. Sub-state 2 copies it into a new list for the downloader and
     * then clears it, so the running thread and this list never share the same list object.
     */
    public List patchFilesRemaining = new ArrayList();
    public long patchTotalBytes = 0;
    public long patchDownloadedBytes = 0;
    /**
     * Set by the patch download thread and polled by processState in sub-state 3; volatile so the
     * loop thread sees the write.
     */
    public volatile boolean patchDownloadFinished = false;
    /**
     * Raised when the user confirms cancelling; volatile because it is shared with the patch
     * threads.
     */
    public volatile boolean patchCancelled = false;

    // State constants
    static final int STATE_START = 0;
    /**
     * State ids are only compared with each other and the numbering has gaps; an id without a case
     * in processState does nothing on a tick.
     */
    static final int STATE_CHECKING_INSTALLATION = 2;
    static final int STATE_LOGO = 3;
    static final int STATE_NOT_ENOUGH_SPACE = 4;
    static final int STATE_NO_INTERNET = 5;
    static final int STATE_WIFI_SETTINGS = 6;
    static final int STATE_WAITING_FOR_NETWORK = 7;
    static final int STATE_QUESTION_DOWNLOAD = 9;
    static final int STATE_WIFI_DECLINED = 10;
    static final int STATE_DOWNLOADING_FILES = 12;
    static final int STATE_SUCCESS_DOWNLOAD = 13;
    static final int STATE_DOWNLOAD_ERROR = 14;
    static final int STATE_APP_CANCELED_BY_USER = 19;
    static final int STATE_VERIFYING_FILES = 20;
    static final int STATE_START_GAME = 21;
    static final int STATE_PATCHING = 22;

    // Download substates
    private static final int DOWNLOAD_SUBSTATE_NONE = 0;
    /**
     * LAYOUT_SHOWN, ERROR and SUCCESS do no download work; they only mark that a state's screen
     * has already been posted.
     */
    private static final int DOWNLOAD_SUBSTATE_CONNECT = 2;
    private static final int DOWNLOAD_SUBSTATE_CREATE_FILE_TABLE = 3;
    private static final int DOWNLOAD_SUBSTATE_DOWNLOADING = 4;
    private static final int DOWNLOAD_SUBSTATE_VERIFYING = 5;
    private static final int DOWNLOAD_SUBSTATE_ERROR = 6;
    private static final int DOWNLOAD_SUBSTATE_LAYOUT_SHOWN = 7;
    private static final int DOWNLOAD_SUBSTATE_BUILD_LIST = 8;
    private static final int DOWNLOAD_SUBSTATE_SUCCESS = 9;

    // Download modes
    private static final int DOWNLOAD_MODE_AUTOMATIC = 0;
    /**
     * Values returned by determineWifiMode. Wi-Fi-only mode makes hasNetworkConnection ignore
     * non-Wi-Fi networks, and the other two modes are handled the same way in the code shown.
     */
    private static final int DOWNLOAD_MODE_WIFI_ONLY = 1;
    private static final int DOWNLOAD_MODE_WIFI_ORANGE_IL = 2;

    // Error codes
    private static final int ERROR_NONE = 0;
    /**
     * Negative values mark a failure; launching the game requires ERROR_NONE.
     */
    private static final int ERROR_CANT_CONNECT = -1;
    private static final int ERROR_FILE_NOT_FOUND = -2;
    private static final int ERROR_FILE_SYSTEM = -4;

    /**
     * Used only when downloadUrl is still empty on the first logo tick.
     */
    private static final String DEFAULT_DOWNLOAD_URL = "https://assets.download.example/game/game_assets.zip";

    /**
     * Moves a downloaded file to its target path (copying when a rename is not possible)
     * and keeps it only if its checksum matches.
     */
    public static boolean moveFileVerified(GameInstaller installer, String sourcePath, String targetPath, long expectedChecksum) {
        // Puts the downloaded file in place by renaming it, or by copying it when the rename
        // fails, for example across file systems. The move counts as done only if the result has
        // the expected checksum and is not empty.
        File sourceFile = new File(sourcePath);
        File targetFile = new File(targetPath);
        File parentDir = targetFile.getParentFile();
        // A new parent directory also gets a .nomedia file.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
            createNoMedia(parentDir.getAbsolutePath());
        }
        // Removing an old target first means a failed rename or copy cannot leave stale content at
        // the target path.
        if (targetFile.exists()) {
            targetFile.delete();
        }

        // The copy fallback streams the file in 1 MiB blocks and leaves the source untouched until
        // the checksum has passed.
        if (!sourceFile.renameTo(targetFile)) {
            FileInputStream input = null;
            FileOutputStream output = null;
            try {
                input = new FileInputStream(sourceFile);
                output = new FileOutputStream(targetFile);
                byte[] buffer = new byte[1048576];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
                try {
                    // Syncs to the device before the checksum reads the file back; a failed sync
                    // is ignored.
                    output.getFD().sync();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // On a copy error the partial target is deleted and the source is kept, so the
                // caller can try again.
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                return false;
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The zero-length check rejects an empty file even when its checksum matches. On success
        // the source is deleted if it still exists, which is the case only after a copy.
        long checksum = InstallerUtils.calcChecksum(targetPath);
        long length = targetFile.length();
        if (checksum == expectedChecksum && length > 0L) {
            if (sourceFile.exists()) {
                sourceFile.delete();
            }
            return true;
        }
        // On a mismatch the target is deleted. After a successful rename the source no longer
        // exists, so the file is gone altogether and has to be downloaded again.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        return false;
    }

    /**
     * Marks the patch as failed and appends the failure to the patch log file
     */
    public static void logPatchFailure(GameInstaller installer, String fileName, String stage, String message, Exception error) {
        // The flags are set before the log is written, so patch sub-state 3 sees the failure even
        // when writing the log fails, since those errors are swallowed.
        installer.patchFailureOccurred = true;
        installer.lastErrorCode = ERROR_FILE_SYSTEM;
        try {
            // The log goes to a fixed sdcard path, independent of DATA_PATH.
            File logDir = new File("/sdcard/android/media/com.quarinix.oac/");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File logFile = new File("/sdcard/android/media/com.quarinix.oac/patch_failures.log");
            // Opened in append mode, so entries from earlier runs are kept and each failure adds
            // to the end.
            Writer writer = new FileWriter(logFile, true);
            try {
                // Line format: "[timestamp] stage fileName - message", with the timestamp in US
                // locale and milliseconds.
                writer.write("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + "] "
                        + stage + " " + fileName + " - " + message + "\n");
                if (error != null) {
                    // The stack trace is captured as text and always followed by a newline, so the
                    // next entry starts on its own line.
                    StringWriter stackTrace = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stackTrace);
                    error.printStackTrace(printWriter);
                    printWriter.flush();
                    writer.write(stackTrace.toString());
                    if (!stackTrace.toString().endsWith("\n")) {
                        writer.write("\n");
                    }
                }
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes the download question, progress texts and progress bar
     */
    public static void updateDownloadProgressViews(GameInstaller installer) {
        // Reads installer fields and writes views, so it has to run on the UI thread. Any
        // exception is printed and the screen keeps its old values.
        try {
            NumberFormat sizeFormat = new DecimalFormat("#");
            String remainingSize = sizeFormat.format(installer.remainingCompressedMB > 0 ? installer.remainingCompressedMB : 0L);
            // The kilobyte counter is compared with the total in kilobytes. Example: 51,200 KB
            // done of 200 MB gives 51200*100/(200*1024) = 25 percent.
            int percent = installer.totalRequiredMB > 0
                    ? installer.filesDownloadProgress * 100 / (installer.totalRequiredMB * 1024) : 0;

            TextView questionText = installer.findViewById(R.id.txtDownloadQ);
            // The question text is updated only while something remains, and the {SIZE}
            // placeholder gets the remaining compressed MB.
            if (questionText != null && installer.remainingCompressedMB > 0) {
                questionText.setText(installer.getString(R.string.DOWNLOAD_FILES_QUESTION).replace("{SIZE}", remainingSize));
            }

            TextView downloadingText = installer.findViewById(R.id.txDownloading);
            if (downloadingText != null && installer.totalRequiredMB > 0) {
                // Kilobytes are turned into MB and capped at the total, so rounding in the
                // estimate cannot show more than 100 percent of the size.
                float downloadedMB = (float) (installer.filesDownloadProgress / 1024.0);
                float totalMB = installer.totalRequiredMB;
                float shownMB = downloadedMB > totalMB ? totalMB : downloadedMB;
                downloadingText.setText(installer.getString(R.string.DOWNLOADING)
                        .replace("{SIZE}", installer.decimalFormat.format(shownMB))
                        .replace("{TOTAL_SIZE}", installer.decimalFormat.format(totalMB)));
            }

            TextView messageText = installer.findViewById(R.id.txMessageInfo);
            if (messageText != null) {
                messageText.setText(installer.getString(R.string.DONT_TURN_OFF_YOUR_PHONE));
            }

            // The progress bar always uses a 0-100 scale, taking the percentage worked out above.
            ProgressBar progressBar = installer.findViewById(R.id.donloadProgressBar);
            if (progressBar != null) {
                progressBar.setMax(100);
                progressBar.setProgress(percent);
                progressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Activity lifecycle - called when the activity is created
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // On API 23-28, missing storage permissions postpone initialization; on API 29+ and below
        // 23 the installer starts at once.
        super.onCreate(savedInstanceState);
        
        // Android 6.0+ permission handling
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10+ stores data in the app-specific directory, so it needs no runtime
            // storage permission.
            mPermissionsGranted = true;
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            // The dialog buttons pass ids 0 and 1 to GameInstallerClickListener. Either branch
            // returns without initializing, and initialization then waits for
            // onRequestPermissionsResult or a later onResume.
            if (!checkStoragePermissions()) {
                // Check if we should show rationale
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // Show explanation dialog
                    new AlertDialog.Builder(this)
                        .setTitle("Storage Permission Required")
                        .setMessage("Order & Chaos Online requires storage access to download game data and save your progress. Please grant storage permissions.")
                        .setPositiveButton("Grant Permissions", new GameInstallerClickListener(0, this))
                        .setNegativeButton("Exit", new GameInstallerClickListener(1, this))
                        .setCancelable(false)
                        .show();
                    // onStart still runs after this return and starts the loop thread while
                    // nothing is initialized yet.
                    return; // Don't continue with initialization
                } else {
                    // Permissions denied, request them
                    requestStoragePermissions();
                    return; // Don't continue with initialization until permissions granted
                }
            } else {
                mPermissionsGranted = true;
            }
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            mPermissionsGranted = true;
        }
        
        // Initialize the installer
        initializeGameInstaller();
    }
    
    /**
     * Initialize all game installer components
     */
    public final void initializeGameInstaller() {
        // Called from onCreate, onResume, onRequestPermissionsResult and
        // requestStoragePermissions, and this flag makes every call after the first do nothing. It
        // is set before any work, so an early return below also counts as initialized.
        if (mIsInitialized) {
            return; // Already initialized
        }
        
        mIsInitialized = true;
        
        // Android 10+ uses app-specific directory for better compatibility
        try {
            // Any failure or null result leaves the fixed sdcard path. That path ends with a
            // slash, as the later concatenations require.
            initializeDataPath();
            if (DATA_PATH == null) {
                DATA_PATH = "/sdcard/quarinix/oac/";
            }
        } catch (Exception e) {
            DATA_PATH = "/sdcard/quarinix/oac/";
        }
        
        // Check for finish game intent
        Intent intent = getIntent();
        // An intent carrying finishGame=true closes the activity here, before the services,
        // receiver and handler are set up.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getBoolean("finishGame")) {
                this.finish();
                return;
            }
        }

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mDeviceInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Initialize device info
        Device.setTelephonyManager(mDeviceInfo);

        // Load settings from XML
        try {
            // Device settings are parsed from a raw resource into a handler that is not kept in a
            // field. Parse errors are printed and startup continues.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            DeviceSettingsHandler handler = new DeviceSettingsHandler();
            handler.deviceList = new ArrayList();
            sp.parse(new InputSource(getResources().openRawResource(R.raw.gi_settings)), handler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Drop the stale pack info when the installed resources are outdated
        if (needsVersionUpdate()) {
            File packFile = new File(PACK_INFO_PATH);
            if (packFile.exists()) {
                packFile.delete();
            }
            allFiles = null;
        } else if(DATA_PATH != null && !new File(DATA_PATH).exists()) {
            saveResourceVersion();
        } else if (DATA_PATH == null) {
            DATA_PATH = "/sdcard/quarinix/oac/";
        }

        // Runs after the possible deletion above, so a stale pack list is never loaded.
        parsePackInfo();
        
        // Register airplane mode receiver
        airplaneModeReceiver = new AirplaneModeReceiver();
        airplaneModeReceiver.installer = this;
        IntentFilter filterAirplaneMode = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(airplaneModeReceiver, filterAirplaneMode);          

        // Initialization
        currentState = STATE_START;
        downloadSubState = DOWNLOAD_SUBSTATE_NONE;
        lastErrorCode = ERROR_NONE;
        isPaused = false;
        shouldLaunchGame = false;
        enableCRCCheck = false;

        buttonClickListener = new ButtonClickListener();
        buttonClickListener.installer = this;

        // Every screen change from the worker thread goes through this handler, so it must exist
        // before processState posts anything.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Activity lifecycle - called when the activity becomes visible
     */
    @Override
    public final void onStart() {
        // The thread is started only once per activity instance, and run() itself does not return
        // until the state reaches STATE_START_GAME.
        super.onStart();
        if (!isRunning) {
            isRunning = true;
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pausing only idles the loop; a download in progress keeps running in the background.
        isPaused = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        
        // Android 6.0+ (API 23+): Check permissions if not already granted
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            // Covers a user who granted the permission from system settings and came back, after
            // onCreate had returned early.
            if (!mPermissionsGranted && !mIsInitialized) {
                // Check if permissions were just granted
                if (checkStoragePermissions()) {
                    mPermissionsGranted = true;
                    if (!mIsInitialized) {
                        initializeGameInstaller();
                    }
                }
            }
        }
        
        isPaused = false;

        // Returning with a connection from the Wi-Fi settings screen or from the network wait
        // moves straight to downloading. The previous state is then neither the question nor the
        // mobile-data confirmation, so the download starts at the connect step.
        if (hasNetworkConnection()) {
            if (currentState == STATE_WIFI_SETTINGS || currentState == STATE_WAITING_FOR_NETWORK) {
                transitionToState(STATE_DOWNLOADING_FILES);
            }
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();        
        // Streams are closed first so that the download thread's next read fails, instead of
        // writing into a destroyed activity's files.
        closeDownload();
        
        // Stops the foreground service through its STOP action; the flag is cleared even if the
        // request throws.
        if (isForegroundServiceRunning) {
            try {
                Intent serviceIntent = new Intent(this, InstallerForegroundService.class);
                serviceIntent.setAction("com.quarinix.oac.installer.action.STOP");
                startService(serviceIntent);
            } catch (Exception e) {
            } finally {
                isForegroundServiceRunning = false;
            }
        }
        
        // Releases the Wi-Fi lock taken in the download's first step.
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
        
        // Unregistered here because initializeGameInstaller registered it.
        if (airplaneModeReceiver != null) {
            unregisterReceiver(airplaneModeReceiver);
            airplaneModeReceiver = null;
        }
        
        // Unless the game is about to start, the whole process is ended, which also discards
        // static state such as sbStarted.
        if (!shouldLaunchGame) {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        hasWindowFocus = hasFocus;
        // s_isPauseGame is the static opposite of focus; run() waits on it before starting the
        // game activity.
        s_isPauseGame = !hasWindowFocus;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is always consumed: on a first release by this check, and on repeats by the
        // fallthrough below. Only the three volume keys return false, so the system still changes
        // the volume.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors onKeyUp: the three volume keys pass to the system and every other key press is
        // consumed.
        return keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Android 10+ needs no runtime storage permissions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // On Android 10+ a result always counts as granted, whatever the arrays contain.
            mPermissionsGranted = true;
            if (!mIsInitialized) {
                initializeGameInstaller();
            }
            return;
        }

        // 2001 matches the code used in requestStoragePermissions. A single denied entry shows the
        // dialog again, with listener ids 2 and 3, and an empty grantResults array passes the loop
        // and is treated as granted.
        if (requestCode == 2001) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this)
                        .setTitle("Storage Permission Required")
                        .setMessage("Order & Chaos Online requires storage access to download game data and save your progress. The app cannot download files without these permissions.\n\nPlease grant storage permissions when prompted.")
                        .setPositiveButton("Grant Permissions", new GameInstallerClickListener(2, this))
                        .setNegativeButton("Exit", new GameInstallerClickListener(3, this))
                        .setCancelable(false)
                        .show();
                    return;
                }
            }
            mPermissionsGranted = true;
            initializeGameInstaller();
        }
    }

    /**
     * Main thread loop - handles state processing
     */
    @Override
    public final void run() {
        // Gives this worker thread a Looper, so objects created here that need one can be built;
        // Looper.loop is never run on it.
        Looper.prepare();

        // If already started
        if(sbStarted) {
            lastErrorCode = ERROR_NONE;
            shouldLaunchGame = true;
            currentState = STATE_START_GAME;
            Intent intent2 = new Intent();
            intent2.setClassName(getPackageName(), "com.quarinix.oac.Game");
            startActivity(intent2);
            finish();
            return;
        }

        // Reset installer state
        currentState = STATE_START;
        downloadSubState = DOWNLOAD_SUBSTATE_NONE;
        lastErrorCode = ERROR_NONE;
        shouldLaunchGame = false;
        // Created before any tick, because the progress text formats with it.
        decimalFormat = new DecimalFormat("#,##0.00");

        // Main loop
        while (currentState != STATE_START_GAME) {
            // While paused only an active download keeps running
            if (isPaused && !((currentState == STATE_DOWNLOADING_FILES && downloadSubState == DOWNLOAD_SUBSTATE_DOWNLOADING) ||
                    (currentState == STATE_DOWNLOADING_FILES && downloadSubState == DOWNLOAD_SUBSTATE_BUILD_LIST))) {
                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {
                    // Silent fail
                }
                continue;
            }

            // Set refresh interval
            try {
                // About 10 ms between ticks keeps the loop from spinning; each tick does a small
                // step, such as up to ten 1 MiB reads.
                Thread.sleep(10L);
            } catch (Exception ex) {
                // Silent fail
            }

            // An exception in a tick is printed and the loop carries on, so the same state is
            // tried again on the next tick.
            try {
                processState();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Main finished
        if((lastErrorCode == ERROR_NONE) && shouldLaunchGame) {
            // Wi-Fi is switched back on if it was turned off for the mobile-data download, or if
            // it was on before and is now off.
            if (wifiWasDisabledByUs) {
                // WiFi was turned off for the mobile data download: turn it back on
                wifiManager.setWifiEnabled(true);
            } else if (wifiWasEnabled && !wifiManager.isWifiEnabled()) {
                // User had it enabled before, re-enable it
                wifiManager.setWifiEnabled(true);
            }
            
            // Create .nomedia file to hide game files from gallery
            createNoMedia(DATA_PATH);
            
            sbStarted = true;
            shouldLaunchGame = true;

            // Launch game activity
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.quarinix.oac.Game");

            // Wait until the installer window has focus again
            while(s_isPauseGame) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                    // Silent fail
                }
            }
            startActivity(intent);
        }

        // Exit the installer
        finish();
    }

    public final void initializeDataPath() {
        // Android 10+ uses the app's external files directory, or internal storage when that is
        // unavailable; older versions use a fixed sdcard path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ stores data in the app-specific directory
            File externalFilesDir = getExternalFilesDir(null);
            if (externalFilesDir != null) {
                DATA_PATH = externalFilesDir.getAbsolutePath() + "/";
                if (!externalFilesDir.exists()) {
                    externalFilesDir.mkdirs();
                }
            } else {
                DATA_PATH = this.getFilesDir().getAbsolutePath() + "/";
                if (!this.getFilesDir().exists()) {
                    this.getFilesDir().mkdirs();
                }
            }
        } else {
            DATA_PATH = "/sdcard/quarinix/oac/";
        }
        
        // The pack info and the marker are derived from the path chosen above, so the marker moves
        // with DATA_PATH while the pack info stays internal.
        PACK_INFO_PATH = this.getFilesDir().getAbsolutePath() + "/pack.info";
        VERSION_FILE = DATA_PATH + "gl_res_ver";

        if (DATA_PATH == null) {
            DATA_PATH = this.getFilesDir().getAbsolutePath() + "/";
        }

        QA_CONFIG_FILE = DATA_PATH + "qaTestingConfigs.txt";

        try {
            // Tells the game side where the data lives; errors are ignored and do not stop the
            // installer.
            Game.setDataPath(DATA_PATH);
        }
        catch (Exception ignored) {
        }
    }

    public final void parsePackInfo() {
        // allFiles is replaced only when pack.info exists, and it keeps its old value when the
        // file is missing or parsing throws.
        try {
            File packFile = new File(PACK_INFO_PATH);

            if (packFile.exists()) {
                PackInfoParser parser = new PackInfoParser();
                parser.files = new Vector();
                Vector files = parser.parse(PACK_INFO_PATH);
                allFiles = files;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the QA config or the server which networks may be used for the download
     */
    public final int determineWifiMode() {
        // QA overrides win: WIFI_ONLY or TRUE, WIFI_3G or FALSE, and WIFI_3G_ORANGE_IL map to the
        // three modes. Any other value falls through to asking the server.
        String overriddenSetting = InstallerUtils.getOverriddenSetting(QA_CONFIG_FILE, "WIFI_MODE");
        if (overriddenSetting != null) {
            if ("WIFI_ONLY".equals(overriddenSetting) || "TRUE".equals(overriddenSetting)) {
                return DOWNLOAD_MODE_WIFI_ONLY;
            }
            if ("WIFI_3G".equals(overriddenSetting) || "FALSE".equals(overriddenSetting)) {
                return DOWNLOAD_MODE_AUTOMATIC;
            }
            if ("WIFI_3G_ORANGE_IL".equals(overriddenSetting)) {
                return DOWNLOAD_MODE_WIFI_ORANGE_IL;
            }
        }

        // A fresh XPlayer and HTTP pair is created, and the HTTP object goes into XPlayer's static
        // client field, which the request and the wait loop below read.
        XPlayer player = new XPlayer();
        player.isComplete = false;
        HTTP http = new HTTP();
        http.thread = null;
        http.connection = null;
        http.inputStream = null;
        http.isRunning = false;
        XPlayer.httpClient = http;
        xPlayer = player;

        try {
            http.close();
            // The query carries the game code, network and SIM country, operator, roaming flag,
            // device and model, all taken from Device.
            String request = "version=2&game=" + Device.getDemoCode() + "&network_country_ISO="
                    + Device.getNetworkCountryIso() + "&network_operator=" + Device.getNetworkOperator()
                    + "&network_operator_name=" + Device.getNetworkOperatorName() + "&sim_country_iso="
                    + Device.getSimCountryIso() + "&sim_operator=" + Device.getSimOperator() + "&sim_operator_name="
                    + Device.getSimOperatorName() + "&is_network_roaming=" + Device.getIsRoaming()
                    + "&android_build_device=" + Device.getDevice() + "&android_build_model=" + Device.getPhoneModel();
            // The error code is overwritten before the request; only a value of 0 afterwards lets
            // the response's mode keywords count.
            XPlayer.lastErrorCode = -100;
            XPlayer.httpClient.sendRequest(request);
            player.isComplete = false;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed send marks the exchange complete, so the wait loop ends on its first pass.
            player.isComplete = true;
        }

        // Wait up to 200 x 50ms for the server answer
        int attempts = 0;
        HTTP client;
        while (true) {
            client = XPlayer.httpClient;
            if (!client.isRunning) {
                xPlayer.isComplete = true;
            }
            if (xPlayer.isComplete || attempts >= 200) {
                break;
            }
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            attempts++;
        }

        String response = client.response;
        // No response, an error code or a response without a known keyword all give automatic
        // mode. The response is checked for WIFI_ONLY before WIFI_3G_ORANGE_IL, by substring.
        if (response == null) {
            return DOWNLOAD_MODE_AUTOMATIC;
        }
        if (XPlayer.lastErrorCode == 0) {
            if (response.contains("WIFI_ONLY")) {
                return DOWNLOAD_MODE_WIFI_ONLY;
            }
            if (response.contains("WIFI_3G_ORANGE_IL")) {
                return DOWNLOAD_MODE_WIFI_ORANGE_IL;
            }
        }
        return DOWNLOAD_MODE_AUTOMATIC;
    }

    public final void processState() {
        // Process the current state
        switch (currentState) {
        // The start state only moves on to the installation check on the next tick.
        case STATE_START:
        {
            transitionToState(STATE_CHECKING_INSTALLATION);
            break;
        }

        case STATE_CHECKING_INSTALLATION:
        {
            // SKIP_VALIDATION=1 in the QA file launches the game at once without any checks.
            if (!"1".equals(InstallerUtils.getOverriddenSetting(this.QA_CONFIG_FILE, "SKIP_VALIDATION")))
            {
                // A current marker goes to the patch check, and the branch below runs only when
                // the marker is outdated and the pack list has entries.
                if (!this.needsVersionUpdate())
                {
                    this.transitionToState(STATE_PATCHING);
                }
                else if (this.allFiles != null && this.allFiles.size() != 0)
                {
                    String extStorageState = Environment.getExternalStorageState();
                    boolean isValid;
                    // Unmounted storage or any failed check below ends in the logo state, which
                    // repeats the checks with screens for the user.
                    if (!Environment.MEDIA_MOUNTED.equals(extStorageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
                    {
                        isValid = false;
                    }
                    else
                    {
                        // The marker is read again here. On this branch it was just found
                        // outdated, so unless the file changed in between this sets isValid to
                        // false and leads to STATE_LOGO.
                        if (this.needsVersionUpdate())
                        {
                            isValid = false;
                        }
                        else
                        {
                            isValid = true;

                            if (isValid)
                            {
                                this.buildDownloadList();

                                if (this.filesToDownload != null && this.filesToDownload.size() > 0)
                                {
                                    if (!this.hasEnoughSpace())
                                    {
                                        isValid = false;
                                    }
                                }

                                if (isValid)
                                {
                                    if (this.filesToDownload == null || this.filesToDownload.size() == 0)
                                    {
                                        this.transitionToState(STATE_PATCHING);
                                    }
                                    else
                                    {
                                        isValid = false;
                                    }
                                }
                            }
                        }
                    }
                    if (!isValid)
                    {
                        this.transitionToState(STATE_LOGO);
                    }
                }
                else
                {
                    // No pack list at all: the logo state handles the full single-archive
                    // download.
                    this.transitionToState(STATE_LOGO);
                }
            }
            else
            {
                this.transitionToState(STATE_START_GAME);
                this.lastErrorCode = ERROR_NONE;
                this.shouldLaunchGame = true;
            }
            break;
        }

        case STATE_LOGO:
        {
            long currentTime = System.currentTimeMillis();
            
            // The first logo tick shows the screen, sets the default URL, asks for the network
            // mode, which can block for up to 10 s, and reports the start to the tracker on its
            // own thread.
            if(!hasShownLogo) {
                showLayout(R.layout.gi_layout_logo);
                logoShowTime = System.currentTimeMillis();
                hasShownLogo = true;

                if(downloadUrl == null || downloadUrl.length() == 0) {
                    downloadUrl = DEFAULT_DOWNLOAD_URL;
                }
                
                try {
                    // Try to determine WiFi mode
                    wifiMode = determineWifiMode();

                } catch (Exception e) {
                    wifiMode = DOWNLOAD_MODE_AUTOMATIC; // Default to automatic
                }
                
                // Track installer initialization on background thread
                try {
                    boolean hasNetwork = isWifiConnected();
                    TrackerTask tracker = new TrackerTask(wifiMode, 0, false, hasNetwork);
                    new Thread(tracker).start();
                } catch (Exception e) {
                }
            } else {
                // Later ticks wait until 3 seconds after the logo appeared. The pack list is
                // reloaded in case it was missing at startup.
                if((System.currentTimeMillis() - logoShowTime) >= 3000L) {
                    if (this.allFiles == null) {
                        parsePackInfo();
                    }

                    // Resources are up to date: start the game right away
                    if(!needsVersionUpdate()) {
                        sbStarted = true;
                        shouldLaunchGame = true;
                        lastErrorCode = ERROR_NONE;
                        currentState = STATE_START_GAME;
                    }
                    else {
                        // Without a pack list the archive address is probed with a 3 s connect
                        // timeout. Reaching it starts the download, while failing to reach it, or
                        // having no address, shows the error screen.
                        if (this.allFiles == null || this.allFiles.size() == 0) {
                            if (hasNetworkConnection()) {
                                if(downloadUrl != null && downloadUrl.length() != 0) {
                                    try {
                                        URL url = new URL(downloadUrl);
                                        URLConnection connection = url.openConnection();
                                        connection.setConnectTimeout(3000);
                                        connection.connect();
                                        if (connection instanceof HttpURLConnection) {
                                            ((HttpURLConnection) connection).disconnect();
                                        }

                                        transitionToState(STATE_DOWNLOADING_FILES);
                                        return;
                                    } catch (Exception e) {
                                    }
                                }
                                transitionToState(STATE_DOWNLOAD_ERROR);
                            } else {
                                // No usable network for the current mode shows the no-Wi-Fi
                                // question.
                                transitionToState(STATE_NO_INTERNET);
                            }
                        }
                        else {
                            String state = Environment.getExternalStorageState();
                            // remainingCompressedMB may still be 0 here if no list has been built
                            // yet, and then any free space passes this check.
                            if((!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) || !hasEnoughSpace()) {
                                transitionToState(STATE_NOT_ENOUGH_SPACE);
                            } else {
                                if (needsVersionUpdate()) {
                                    // Missing files lead to the download question, while nothing
                                    // missing leads to the verification screen.
                                    buildDownloadList();

                                    if (this.filesToDownload != null && this.filesToDownload.size() > 0) {
                                        transitionToState(STATE_QUESTION_DOWNLOAD);
                                    }
                                    else {
                                        transitionToState(STATE_VERIFYING_FILES);
                                    }
                                }
                                else {
                                    transitionToState(STATE_SUCCESS_DOWNLOAD);
                                }
                            }
                        }
                    }
                }
            }
            break;
        }

        case STATE_NOT_ENOUGH_SPACE:
        {
            // The out-of-space screen is posted once; only its button leaves the state.
            if(downloadSubState != DOWNLOAD_SUBSTATE_LAYOUT_SHOWN) {
                showLayout(R.layout.gi_layout_sd_space_info);
                downloadSubState = DOWNLOAD_SUBSTATE_LAYOUT_SHOWN;
            }
            break;
        }

        case STATE_NO_INTERNET:
        case STATE_WIFI_DECLINED:
        {
            if(downloadSubState != DOWNLOAD_SUBSTATE_LAYOUT_SHOWN) {
                // Both states share the show-once logic and differ only in the layout: the
                // no-Wi-Fi question or the mobile-data confirmation.
                showLayout(currentState == STATE_NO_INTERNET ? R.layout.gi_layout_download_files_no_wifi_question : R.layout.gi_layout_confirm_3g);
                downloadSubState = DOWNLOAD_SUBSTATE_LAYOUT_SHOWN;
            }
            break;
        }

        case STATE_WIFI_SETTINGS: 
        {
            boolean isConnected = false;
            // In Wi-Fi-only mode the system Wi-Fi settings open once, and onResume moves on to
            // downloading when the user comes back connected.
            if (this.wifiMode == DOWNLOAD_MODE_WIFI_ONLY)
            {
                if (!wifiWasEnabled)
                {
                    Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    wifiSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(wifiSettingsIntent);
                    wifiWasEnabled = true;
                }
            }
            else if (this.wifiMode == DOWNLOAD_MODE_AUTOMATIC || this.wifiMode == DOWNLOAD_MODE_WIFI_ORANGE_IL)
            {
                // In the other modes a connected Wi-Fi or any active network keeps the state as it
                // is, waiting for onResume. Only when there is no connection does the timed
                // network wait start.
                if (this.wifiManager.isWifiEnabled())
                {
                    NetworkInfo wifiInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifiInfo != null && wifiInfo.isConnected())
                    {
                        isConnected = true;
                    }
                }
                if (!isConnected)
                {
                    NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
                    {
                        isConnected = true;
                    }
                }
                if (!isConnected)
                {
                    networkWaitStartTime = System.currentTimeMillis();
                    this.transitionToState(STATE_WAITING_FOR_NETWORK);
                }
            }
            break;
        }

        case STATE_WAITING_FOR_NETWORK:
        {
            // After 30 s without a network, with the installer in front, the app is sent to the
            // background; onResume resumes the download once a network is available.
            if (this.hasWindowFocus && System.currentTimeMillis() - networkWaitStartTime > 30000L)
            {
                moveTaskToBack(true);
            }
            break;
        }

        case STATE_QUESTION_DOWNLOAD:
        {
            // The list is rebuilt before the question is shown, so the size placeholder uses
            // current figures. The answer comes through handleButtonClick.
            if (downloadSubState == DOWNLOAD_SUBSTATE_NONE) {
                if (this.allFiles != null && this.allFiles.size() > 0) {
                    buildDownloadList();
                }
                showLayout(R.layout.gi_layout_download_files_question);
                this.downloadSubState = DOWNLOAD_SUBSTATE_LAYOUT_SHOWN;
            }
            break;
        }

        case STATE_DOWNLOADING_FILES:
        {
            // Keep the download running through a foreground service
            if (!isForegroundServiceRunning) {
                try {
                    Intent serviceIntent = new Intent(this, InstallerForegroundService.class);
                    serviceIntent.setAction("com.quarinix.oac.installer.action.START");
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                    isForegroundServiceRunning = true;
                } catch (Exception e) {
                }
            }

            // Coming from the download question: open the stream right at the first missing file
            boolean resumeFailed = false;
            // Arriving from the question or the mobile-data confirmation opens the stream at the
            // first missing file, skipping the connect and list steps. An empty filesToDownload
            // makes get(0) throw, which ends in the error screen.
            if (downloadSubState == DOWNLOAD_SUBSTATE_NONE
                    && (previousState == STATE_QUESTION_DOWNLOAD || previousState == STATE_WIFI_DECLINED)) {
                try {
                    if (httpClient == null) {
                        httpClient = new HttpClient();
                    }
                    File packFile = new File(PACK_INFO_PATH);
                    int packInfoSize = packFile.exists() ? (int) packFile.length() : 0;
                    FileInfo firstFile = (FileInfo) filesToDownload.get(0);
                    // When pack.info exists, the first file's offset is shifted by the pack info
                    // size plus 4. Example: a 1,000-byte pack.info and startOffset 0 give 1,004;
                    // without pack.info the offset is used as it is.
                    int rangeStart = packInfoSize > 0 ? firstFile.startOffset + (packInfoSize + 4) : firstFile.startOffset;

                    // Skip the part of the first file that is already on disk
                    long resumedBytes = 0L;
                    try {
                        // The archive path is built the same way as in downloadFiles, so the bytes
                        // skipped here match the file that is later appended to.
                        String cleanDir = firstFile.directory.replace(".\\\\", "");
                        cleanDir = cleanDir.replace(".\\", "");
                        cleanDir = cleanDir.replace("\\", "/");

                        String partialPath;
                        if (cleanDir.length() > 0 && !cleanDir.equals(".") && !cleanDir.equals("./")) {
                            partialPath = DATA_PATH + cleanDir + "/" + firstFile.zipFilename;
                        } else {
                            partialPath = DATA_PATH + firstFile.zipFilename;
                        }

                        File partialFile = new File(partialPath);
                        // Only a file shorter than the full compressed size counts as partial; its
                        // length is added to the offset and seeds the kilobyte progress. Example:
                        // 3,145,728 bytes on disk give 3,072 KB.
                        if (partialFile.exists() && partialFile.length() < firstFile.compressedSize) {
                            resumedBytes = partialFile.length();
                            filesDownloadProgress = (int) (resumedBytes / 1024L);
                        }
                    } catch (Exception e) {
                    }

                    // currentFileIndex is reset to 0 because the range is set for the first entry
                    // of filesToDownload.
                    downloadStream = new DataInputStream(httpClient.openConnection(downloadUrl, 0L, rangeStart + resumedBytes));
                    currentFileIndex = 0;
                    downloadSubState = DOWNLOAD_SUBSTATE_DOWNLOADING;
                } catch (Exception e) {
                    e.printStackTrace();
                    lastErrorCode = ERROR_CANT_CONNECT;
                    transitionToState(STATE_DOWNLOAD_ERROR);
                    resumeFailed = true;
                }
            }

            // Main downloading state machine
            if (!resumeFailed) {
                switch (downloadSubState) {

                    case DOWNLOAD_SUBSTATE_NONE: {
                        // Initialize download
                        filesDownloadProgress = 0;
                        currentFileBytes = 0;

                        // Acquire WiFi lock to keep WiFi active during downloads
                        if (wifiLock == null) {
                            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
                        }
                        if (!wifiLock.isHeld()) {
                            wifiLock.acquire();
                        }

                        // Create HTTP client
                        httpClient = new HttpClient();
                        lastErrorCode = ERROR_NONE;
                        downloadSubState = DOWNLOAD_SUBSTATE_CONNECT;
                        showLayout(R.layout.gi_layout_checking_required_files);
                        break;
                    }

                    case DOWNLOAD_SUBSTATE_CONNECT: {
                        try {
                            // Open connection to download URL
                            downloadStream = new DataInputStream(httpClient.openConnection(downloadUrl));

                            // Get content length if available
                            downloadContentLength = (httpClient.connection != null) ?
                                    httpClient.connection.getContentLength() : -1;

                            downloadSubState = DOWNLOAD_SUBSTATE_CREATE_FILE_TABLE;
                        } catch (Exception e) {
                            e.printStackTrace();
                            lastErrorCode = ERROR_CANT_CONNECT;
                            transitionToState(STATE_DOWNLOAD_ERROR);
                            // Clean up on error
                            if (httpClient != null) {
                                httpClient.close();
                                httpClient = null;
                            }
                        }
                        break;
                    }

                    case DOWNLOAD_SUBSTATE_CREATE_FILE_TABLE: {
                        // closeDownload also discards the client, and the resume path later
                        // creates a new one.
                        try {
                            // Close any previous connection
                            closeDownload();

                            // Create artificial file table for single large file download
                            allFiles = new Vector();
                            FileInfo artificialFile = new FileInfo();
                            artificialFile.directory = "";
                            artificialFile.filename = "GameAssets.zip";
                            artificialFile.zipFilename = "GameAssets.zip";
                            artificialFile.startOffset = 0;

                            // Use downloadContentLength if available
                            if (downloadContentLength > 0) {
                                artificialFile.compressedSize = downloadContentLength;
                                artificialFile.uncompressedSize = downloadContentLength;
                            } else {
                                // Unknown length: use 2,000,000,000 bytes as the upper bound
                                artificialFile.compressedSize = 2000000000;
                                artificialFile.uncompressedSize = 2000000000;
                            }

                            allFiles.add(artificialFile);

                            downloadSubState = DOWNLOAD_SUBSTATE_BUILD_LIST;
                        } catch (Exception e) {
                            e.printStackTrace();
                            lastErrorCode = ERROR_FILE_SYSTEM;
                            transitionToState(STATE_DOWNLOAD_ERROR);
                        }
                        break;
                    }

                    case DOWNLOAD_SUBSTATE_BUILD_LIST: {
                        // Build download list from scanned files
                        buildDownloadList();

                        // The space check uses the remaining-MB figure the list build has just
                        // computed.
                        if (!hasEnoughSpace()) {
                            transitionToState(STATE_NOT_ENOUGH_SPACE);
                            break;
                        }

                        // An empty list with a current marker means success. An empty list with an
                        // outdated marker leads to verification, and a non-empty list leads to the
                        // download question.
                        if (filesToDownload.size() == 0) {
                            if (!needsVersionUpdate()) {
                                downloadSubState = DOWNLOAD_SUBSTATE_SUCCESS;
                                transitionToState(STATE_SUCCESS_DOWNLOAD);
                                showLayout(R.layout.gi_layout_success_downloaded);
                            } else {
                                transitionToState(STATE_VERIFYING_FILES);
                            }
                        } else {
                            transitionToState(STATE_QUESTION_DOWNLOAD);
                        }
                        break;
                    }

                    case DOWNLOAD_SUBSTATE_DOWNLOADING: {
                        // Download file parts
                        downloadFiles();
                        break;
                    }

                    default:
                        break;
                }
            }

            // Update the UI
            if (downloadSubState == DOWNLOAD_SUBSTATE_DOWNLOADING) {
                // Progress is posted to the UI thread once per downloading tick.
                uiHandler.post(new ProgressUpdater(this, filesDownloadProgress, totalRequiredMB, totalCompressedMB));
            }
            break;
        }

        case STATE_SUCCESS_DOWNLOAD:
        {
            // The success screen is posted once; its OK button leads to the patch check.
            if (downloadSubState != DOWNLOAD_SUBSTATE_SUCCESS) {
                showLayout(R.layout.gi_layout_success_downloaded);
                downloadSubState = DOWNLOAD_SUBSTATE_SUCCESS;
            }
            break;
        }

        case STATE_DOWNLOAD_ERROR:
        {
            // The error screen is posted once; its buttons retry or cancel.
            if (downloadSubState != DOWNLOAD_SUBSTATE_ERROR) {
                showLayout(R.layout.gi_layout_download_files_error);
                downloadSubState = DOWNLOAD_SUBSTATE_ERROR;
            }
            break;
        }

        case STATE_APP_CANCELED_BY_USER:
        {
            // The "download any time" screen is posted once, and its OK button closes the
            // installer without starting the game.
            if(downloadSubState != DOWNLOAD_SUBSTATE_LAYOUT_SHOWN) {
                showLayout(R.layout.gi_layout_download_anytime);
                downloadSubState = DOWNLOAD_SUBSTATE_LAYOUT_SHOWN;
            }
            break;
        }

        case STATE_VERIFYING_FILES:
        {
            // Verification runs on the UI thread, with FileVerifier after 100 ms and
            // GameInstallerRunnable 1 after 3 s. This loop only shows the screen and leaves the
            // sub-state on VERIFYING.
            if(downloadSubState == DOWNLOAD_SUBSTATE_NONE) {
                showLayout(R.layout.gi_layout_verifying_files);
                downloadSubState = DOWNLOAD_SUBSTATE_VERIFYING;

                uiHandler.postDelayed(new FileVerifier(this), 100L);
                uiHandler.postDelayed(new GameInstallerRunnable(1, this), 3000L);
            }
            break;
        }

        case STATE_PATCHING:
        {
            // Sub-state 0 resets the patch counters, posts GameInstallerRunnable 0 and starts a
            // PatchDownloader thread with mode 0. Sub-state 1 has no branch here, so ticks wait
            // until patchSubState becomes 2.
            if (this.patchSubState == 0)
            {
                this.patchFilesRemaining.clear();
                this.patchTotalBytes = 0;
                this.patchDownloadedBytes = 0;
                this.patchSubState = 1;
                this.uiHandler.post(new GameInstallerRunnable(0, this));
                
                Thread patchThread = new Thread(new PatchDownloader(this, this, 0));
                patchThread.start();
            }
            else if (this.patchSubState == 2)
            {
                // With nothing left to patch, the next tick launches the game.
                if (this.patchFilesRemaining.isEmpty())
                {
                    this.patchSubState = 4; // PATCH_SUBSTATE_FINISHED
                }
                else
                {
                    // Clears the flags of any earlier run before starting the download thread, so
                    // an old failure or finish flag cannot end this run.
                    this.showLayout(R.layout.gi_layout_download_files);
                    this.patchDownloadFinished = false;
                    this.patchDownloadedBytes = 0;
                    this.patchTotalBytes = 0;
                    this.patchFailureOccurred = false;
                    
                    // The downloader gets a copy of the list, so the list field can be cleared and
                    // refilled without touching the running thread.
                    ArrayList tempList = new ArrayList(this.patchFilesRemaining);
                    this.patchFilesRemaining.clear();
                    
                    Thread patchThread = new Thread(new PatchDownloader(this, tempList, 4, false));
                    patchThread.start();
                    
                    this.patchSubState = 3; // PATCH_SUBSTATE_DOWNLOADING
                }
            }
            else if (this.patchSubState == 3)
            {
                // Sub-state 3 waits for the download thread's finished flag. A recorded failure
                // leads to the error screen with patchSubState still 3, which lets the retry
                // button restart the patch check.
                if (this.patchDownloadFinished)
                {
                    if (this.patchFailureOccurred)
                    {
                        this.lastErrorCode = ERROR_FILE_SYSTEM;
                        this.transitionToState(STATE_DOWNLOAD_ERROR);
                    }
                    else
                    {
                        this.patchSubState = 4; // PATCH_SUBSTATE_FINISHED
                    }
                }
            }
            else if (this.patchSubState == 4)
            {
                // Resets the patch flow for any later run and marks the install complete, which
                // ends the run loop with the game launched.
                this.patchSubState = 0;
                sbStarted = true;
                shouldLaunchGame = true;
                lastErrorCode = ERROR_NONE;
                this.currentState = STATE_START_GAME;
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Builds the download list by comparing local files with required files
     */
    public final void buildDownloadList() {
        // A new empty list is created before the null check, so callers never see null. When
        // allFiles is null the totals keep their earlier values.
        filesToDownload = new Vector();

        if (allFiles == null) return;

        totalBytes = 0;
        totalRequiredMB = 0;

        long totalRemainingBytes = 0;
        long totalRequiredBytes = 0;

        for (int i = 0; i < allFiles.size(); i++) {
            boolean shouldDownload = false;
            FileInfo requiredFile = (FileInfo) allFiles.get(i);

            // Turns Windows-style relative directories into a relative path under DATA_PATH.
            // Example: ".\data\maps" becomes "data/maps".
            String cleanDir = requiredFile.directory.replace(".\\\\", "");
            cleanDir = cleanDir.replace(".\\", "");
            cleanDir = cleanDir.replace("\\", "/");

            String fullPath = DATA_PATH + cleanDir + "/" + requiredFile.filename;

            File localFile = new File(fullPath);

            // A file is kept when it exists with exactly the uncompressed size and, if CRC
            // checking is on, a matching checksum. A checksum mismatch deletes it, and any other
            // case puts it on the list.
            if (localFile.exists()) {
                if (localFile.length() == requiredFile.uncompressedSize) {
                    if (enableCRCCheck) {
                        long itemChecksum = requiredFile.crc32;
                        long localChecksum = InstallerUtils.calcChecksum(fullPath);
                        if (localChecksum != itemChecksum) {
                            new File(fullPath).delete();
                        }
                        if (localChecksum != itemChecksum) {
                            shouldDownload = true;
                        } else {
                            shouldDownload = false;
                        }
                    } else {
                        shouldDownload = false;
                    }
                } else {
                    shouldDownload = true;
                }
            } else {
                shouldDownload = true;
            }

            if (shouldDownload) {
                filesToDownload.add(requiredFile);
                
                // A shorter file at the extracted path counts as partial, and its length is taken
                // off the remainder. Example: 10,485,760 bytes compressed with 4,194,304 on disk
                // leaves 6,291,456.
                long fileRemainingBytes = requiredFile.compressedSize;
                if (localFile.exists() && localFile.length() < requiredFile.compressedSize) {
                    fileRemainingBytes -= localFile.length();
                }

                totalBytes += requiredFile.compressedSize;
                totalRequiredBytes += requiredFile.uncompressedSize;
                totalRemainingBytes += fileRemainingBytes;
            }
            // With CRC checking on, progress is posted after every file. Example: file 3 of 12
            // gives 25 percent.
            if (enableCRCCheck) {
                int percent = ((i + 1) * 100) / allFiles.size();
                uiHandler.post(new CrcProgressUpdater(this, percent, i + 1, allFiles.size()));
            }
        }

        // Each total is floored to MiB and then raised by one, so any non-empty total rounds up.
        // Example: 0 bytes gives 1 MB and exactly 1,048,576 bytes gives 2 MB.
        totalRequiredMB = ((int)(totalRequiredBytes >> 20)) + 1;
        totalCompressedMB = ((int)(totalBytes >> 20)) + 1;
        remainingCompressedMB = ((int)(totalRemainingBytes >> 20)) + 1;
    }

    /**
     * Checks if the installed resource version differs from the current one
     */
    public final boolean needsVersionUpdate() {
        // Anything that does not equal the string "103", as returned by InstallerUtils.ReadFile,
        // counts as outdated.
        return !"103".equals(InstallerUtils.ReadFile(VERSION_FILE));
    }

    /**
     * Checks if there's enough SD card space for download
     */
    public final boolean hasEnoughSpace() {
        String path;

        // Use external files directory for Android 10+ compatibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File filesDir = getExternalFilesDir(null);
            if (filesDir != null) {
                path = filesDir.getAbsolutePath();
            } else {
                path = Environment.getExternalStorageDirectory().getPath();
            }
        } else {
            path = Environment.getExternalStorageDirectory().getPath();
        }

        StatFs stats = new StatFs(path);
        // Available blocks times block size, in whole MB. Example: 2,000,000 blocks of 4,096 bytes
        // give 8,192,000,000 bytes, which is 7,812 MB. Only the compressed remainder is compared.
        long availableBytes = (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
        availableBytes = availableBytes / (1024 * 1024); // Convert to MB

        return ((int) availableBytes) >= remainingCompressedMB;
    }

    /**
     * Checks if device is connected to Wi-Fi
     */
    public final boolean isWifiConnected() {
        // True only when Wi-Fi is switched on and the Wi-Fi network reports itself connected.
        boolean isWifiEnabled = wifiManager.isWifiEnabled();
        if (isWifiEnabled) {
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if device has any network connection
     */
    public final boolean hasNetworkConnection() {
        if (isWifiConnected()) {
            return true;
        }

        boolean result = false;

        // Check for mobile data connection
        if (wifiMode == DOWNLOAD_MODE_AUTOMATIC || wifiMode == DOWNLOAD_MODE_WIFI_ORANGE_IL) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                int connectionType = activeNetwork.getType();
                if (connectionType == ConnectivityManager.TYPE_WIFI) {
                    result = false; // Already checked WiFi above
                } else {
                    // Any connection is OK in automatic mode
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Closes the current download connection and clears resources
     */
    public final void closeDownload() {
        // All three closes share one try block, so an exception on an earlier close skips the
        // later ones and leaves their fields set.
        try {
            if (downloadStream != null) {
                downloadStream.close();
                downloadStream = null;
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
                fileOutputStream = null;
            }
            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Transitions to a new state
     */
    public final void transitionToState(int newState) {
        // Every transition resets the sub-state to NONE, so the target state starts its own
        // sequence and shows its screen again.
        previousState = currentState;
        currentState = newState;
        downloadSubState = DOWNLOAD_SUBSTATE_NONE;
    }

    /**
     * Shows a layout on the UI thread
     */
    public final void showLayout(int layoutResId) {
        // The layout is set later on the UI thread, so it is not on screen yet when this returns.
        uiHandler.post(new LayoutShower(layoutResId, this));
    }

    /**
     * Attaches the click listener to every button of the view tree
     */
    public final void setupButtonsRecursive(View view) {
        // Walks the view tree depth first. A Button or any subclass gets the shared listener, and
        // other non-group views are ignored.
        if (view instanceof Button) {
            view.setOnClickListener(buttonClickListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupButtonsRecursive(group.getChildAt(i));
            }
        }
    }

    /**
     * Downloads the current file of the download list in chunks, then extracts it.
     * Moves to the success state when all files are done and to the error state on failure.
     */
    public final void downloadFiles() {
        // Once every file has been extracted, the stream is closed, the marker is written, the
        // success state is entered and tracker event 2 is sent.
        if (currentFileIndex >= filesToDownload.size()) {
            // All files downloaded and extracted
            closeDownload();
            saveResourceVersion();
            transitionToState(STATE_SUCCESS_DOWNLOAD);
            boolean noWifi = !isWifiConnected();
            new Thread(new TrackerTask(wifiMode, 2, noWifi, false)).start();
            return;
        }

        FileInfo compressedFile;

        // Up to ten reads of at most 1 MiB each per call, so one tick moves at most about 10 MiB
        // before the loop checks pause and state again.
        for (int attempt = 0; attempt < 10; attempt++) {
            compressedFile = (FileInfo) filesToDownload.get(currentFileIndex);
            // 1 = file complete, 0 = error, -1 = more data to read
            int result;

            try {
                // Opening a file happens only when none is open: its archive path is derived from
                // the entry's directory, and the file is created or resumed.
                if (fileOutputStream == null) {
                    currentFile = compressedFile;

                    // Use original filename to store under original directory
                    String cleanDir = compressedFile.directory.replace(".\\\\", "");
                    cleanDir = cleanDir.replace(".\\", "");
                    cleanDir = cleanDir.replace("\\", "/");

                    // Store compressed file in original directory (don't flatten)
                    if (cleanDir.length() > 0 && !cleanDir.equals(".") && !cleanDir.equals("./")) {
                        currentFileZipPath = DATA_PATH + cleanDir + "/" + compressedFile.zipFilename;
                    } else {
                        currentFileZipPath = DATA_PATH + compressedFile.zipFilename;
                    }

                    File zipFile = new File(currentFileZipPath);

                    File parentDir = zipFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                        createNoMedia(parentDir.getAbsolutePath());
                    }

                    boolean isAppend = false;

                    if (zipFile.exists()) {
                        // An empty or already complete archive is started again. A shorter one is
                        // appended to with the exact remainder. Example: 50,000,000 bytes expected
                        // with 20,000,000 on disk gives append mode and 30,000,000 bytes left.
                        if (zipFile.length() <= 0 || zipFile.length() >= compressedFile.compressedSize) {
                            // Zero byte or completed file: delete and recreate
                            zipFile.delete();
                            zipFile.createNewFile();
                            currentFileBytes = compressedFile.compressedSize;
                            isAppend = false;
                        } else {
                            // Partial file: resume download
                            currentFileBytes = compressedFile.compressedSize - (int)zipFile.length();
                            isAppend = true;
                        }
                    } else {
                        // File doesn't exist: create it
                        createNoMedia(parentDir.getAbsolutePath());
                        zipFile.createNewFile();
                        currentFileBytes = compressedFile.compressedSize;
                        isAppend = false;
                    }

                    FileOutputStream baseStream = new FileOutputStream(currentFileZipPath, isAppend);
                    // A 1 MiB write buffer matches the maximum read chunk.
                    fileOutputStream = new BufferedOutputStream(baseStream, 1024 * 1024);
                }

                if (currentFileBytes > 0) {
                    // Reads are capped at the bytes still expected, so the stream is never read
                    // past the end of this file.
                    int bytesToRead = Math.min(currentFileBytes, 1048576);
                    byte[] bytesBuffer = new byte[bytesToRead];

                    int bytesRead = downloadStream.read(bytesBuffer);

                    // An early end of stream on a file of known size throws EOFException, which
                    // the generic catch reports as a file-system error. With the unknown-size
                    // marker, end of stream counts as completion.
                    if (bytesRead == -1) {
                        // A known-size file must not end early
                        if (currentFile.compressedSize < 2000000000) {
                            throw new EOFException("Unexpected EOF. Expected " + currentFileBytes + " more bytes.");
                        }
                        // Stream of unknown length finished
                        currentFileBytes = 0;
                        result = -1;
                    } else {
                        // Correct the remaining-bytes counter by the actual bytes
                        // read, not the requested chunk size.
                        currentFileBytes -= bytesRead;

                        fileOutputStream.write(bytesBuffer, 0, bytesRead);
                        // Use actual bytes read (not bytesToRead) so the counter
                        // stays in sync on short reads / near-EOF.
                        filesDownloadProgress += bytesRead / 1024;

                        result = -1;
                    }
                } else {
                    // File download complete, close the output stream
                    fileOutputStream.close();
                    fileOutputStream = null;
                    currentFileBytes = 0;  // Reset for next file

                    try {
                        Thread.sleep(100L);
                    } catch (Exception sleepEx) {
                        // Silent fail
                    }

                    // Extract the downloaded archive once its size is complete
                    File zipFile = new File(currentFileZipPath);
                    if (!zipFile.exists()) {
                        currentFileZipPath = null;
                        result = 0;
                    } else if (zipFile.length() == 0) {
                        currentFileZipPath = null;
                        result = 0;
                    } else if (currentFile.compressedSize < 2000000000 && zipFile.length() != currentFile.compressedSize) {
                        currentFileZipPath = null;
                        result = 0;
                    } else {
                        // A failed extraction leaves the archive and its path in place and leads
                        // to the error screen.
                        if (InstallerUtils.unZip(currentFile, DATA_PATH)) {
                            zipFile.delete();
                            currentFile = null;
                            currentFileZipPath = null;
                            result = 1;
                        } else {
                            result = 0;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Each failure closes the stream and records an error: a missing file, a timeout
                // (which also calls HttpClient.incrementConnectionTimeout) or a socket error as a
                // connection error, and anything else as a file-system error.
                lastErrorCode = ERROR_FILE_NOT_FOUND;
                closeDownload();
                result = 0;
            } catch (SocketTimeoutException e) {
                HttpClient.incrementConnectionTimeout();
                lastErrorCode = ERROR_CANT_CONNECT;
                closeDownload();
                result = 0;
            } catch (SocketException e) {
                lastErrorCode = ERROR_CANT_CONNECT;
                closeDownload();
                result = 0;
            } catch (Exception e) {
                e.printStackTrace();
                lastErrorCode = ERROR_FILE_SYSTEM;
                closeDownload();
                result = 0;
            }

            // A finished file advances the index and ends this call, so the next tick opens the
            // next file.
            if (result == 1) {
                // File completed, move to next file
                currentFileIndex++;
                break;
            }
            if (result == 0) {
                // A download closed by the user's cancel stays on the cancel's screen
                if (currentState == STATE_DOWNLOADING_FILES) {
                    transitionToState(STATE_DOWNLOAD_ERROR);
                }
                break;
            }
            // An exhausted file ends the call, and the next call takes the branch that closes and
            // extracts it.
            if (result == -1 && currentFileBytes <= 0) {
                break;
            }
        }
    }

    /**
     * Handles button clicks based on current context
     * Called by ButtonClickListener
     */
    public final void handleButtonClick(int buttonId) {

        // OK on the success screen always runs the patch check next.
        if (buttonId == R.id.bt_ly_success_downloaded_ok) {
            lastErrorCode = ERROR_NONE;
            transitionToState(STATE_PATCHING);
        } else if (buttonId == R.id.bt_ly_download_files_question_yes) {
            // Sends tracker event 1 and prepares the data directory. The transition records the
            // question as the previous state, so the downloading state opens a ranged stream at
            // the first missing file.
            boolean hasNetwork = isWifiConnected();
            TrackerTask tracker = new TrackerTask(wifiMode, 1, !hasNetwork, false);
            Thread trackerThread = new Thread(tracker);
            trackerThread.start();
            
            // Create .nomedia before starting download
            createNoMedia(DATA_PATH);
            
            lastErrorCode = ERROR_NONE;
            transitionToState(STATE_DOWNLOADING_FILES);

            // Show ads layout or progress
            showLayout(R.layout.gi_layout_download_files_ads);
        } else if (buttonId == R.id.bt_ly_download_files_question_no) {
            transitionToState(STATE_APP_CANCELED_BY_USER);
        } else if (buttonId == R.id.bt_ly_download_anytime_ok) {
            // Closing without launching: shouldLaunchGame stays false, so onDestroy ends the
            // process.
            shouldLaunchGame = false;
            transitionToState(STATE_START_GAME);
            finish();        } else if (buttonId == R.id.bt_ly_download_files_error_yes) {
            // Retry closes everything and starts from the first file. A failed patch download,
            // marked by sub-state 3, repeats the patch check, and otherwise the download restarts
            // at the connect step when a network is available.
            currentFileIndex = 0;

            closeDownload();

            if (patchSubState == 3) {
                // A failed patch download runs the patch check again from its first step
                patchSubState = 0;
                transitionToState(STATE_PATCHING);
            } else if (hasNetworkConnection()) {
                transitionToState(STATE_DOWNLOADING_FILES);
            } else {
                transitionToState(STATE_NO_INTERNET);
            }
        } else if (buttonId == R.id.bt_ly_download_files_error_no) {
            transitionToState(STATE_APP_CANCELED_BY_USER);
        } else if (buttonId == R.id.bt_ly_sd_space_ok) {
            // The out-of-space OK button also closes without launching the game.
            shouldLaunchGame = false;
            transitionToState(STATE_START_GAME);
            finish();        } else if (buttonId == R.id.bt_ly_download_files_no_wifi_question_yes) {
            transitionToState(STATE_WIFI_SETTINGS);
        } else if (buttonId == R.id.bt_ly_download_files_no_wifi_question_no) {
            // User declined WiFi: cancel in WiFi-only mode
            if (wifiMode == DOWNLOAD_MODE_WIFI_ONLY) {
                transitionToState(STATE_APP_CANCELED_BY_USER);
            } else {
                transitionToState(STATE_WIFI_DECLINED);
            }
        } else if (buttonId == R.id.bt_ly_confirm_3g_yes) {
            // User confirmed 3G download - disable WiFi if it's enabled
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
                wifiWasDisabledByUs = true;
            }

            transitionToState(STATE_DOWNLOADING_FILES);
        } else if (buttonId == R.id.bt_ly_confirm_3g_no) {
            transitionToState(STATE_APP_CANCELED_BY_USER);
        } else if (buttonId == R.id.bt_ly_download_files_cancel) {
            // The cancel question is shown only during a download or patch, and the state stays
            // the same until the user answers.
            if (currentState == STATE_DOWNLOADING_FILES || currentState == STATE_PATCHING) {
                showLayout(R.layout.gi_layout_download_files_cancel_question);
            }
        } else if (buttonId == R.id.bt_ly_download_files_cancel_question_yes) {
            // Confirming the cancel switches to the cancel screen before closing the stream, so
            // the failing read keeps that screen. It also clears the launch flag and sets
            // patchCancelled.
            transitionToState(STATE_APP_CANCELED_BY_USER);
            shouldLaunchGame = false;
            patchCancelled = true;
            closeDownload();
        } else if (buttonId == R.id.bt_ly_download_files_cancel_question_no) {
            // Declining the cancel restores the screen that belongs to the running state.
            if (currentState == STATE_DOWNLOADING_FILES) {
                showLayout(R.layout.gi_layout_download_files_ads);
            } else if (currentState == STATE_PATCHING) {
                showLayout(R.layout.gi_layout_download_files);
            }
        }
    }

    /**
     * Saves the current resource version to file
     */
    public final void saveResourceVersion() {
        // Deletes any old marker, or creates its directory, and writes "103" with no newline,
        // matching the exact comparison in needsVersionUpdate. Errors are printed and leave the
        // marker missing or unchanged.
        try {
            File versionFile = new File(VERSION_FILE);

            if (versionFile.exists()) {
                versionFile.delete();
            } else {
                File parentDir = new File(versionFile.getParent());
                parentDir.mkdirs();
            }

            try {
                File outputFile = new File(VERSION_FILE);
                File outputParent = outputFile.getParentFile();
                if (outputParent != null && !outputParent.exists()) {
                    outputParent.mkdirs();
                }
                FileOutputStream output = new FileOutputStream(outputFile);
                output.write("103".getBytes());
                output.flush();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request storage permissions (Android 6.0+)
     */
    public final void requestStoragePermissions() {
        // Skip runtime permissions on Android 10+
        if (sAndroid10PlusDetected || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10+ needs no runtime request, so initialization continues here directly.
            mPermissionsGranted = true;
            if (!mIsInitialized) {
                initializeGameInstaller();
            }
            return;
        }
        
        // The answer arrives in onRequestPermissionsResult under code 2001.
        ActivityCompat.requestPermissions(this,
            new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            },
            2001); // PERMISSION_REQUEST_CODE
    }
    
    /**
     * Check if storage permissions are granted
     */
    public final boolean checkStoragePermissions() {
        // Android 10+ uses app-specific directory - no permissions needed
        if (sAndroid10PlusDetected || android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Below Android 10 both read and write permission must be granted for this to return
            // true.
            return true;
        }
        
        int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        
        return writePermission == PackageManager.PERMISSION_GRANTED &&
               readPermission == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Create .nomedia file to hide game files from gallery/media scanner
     */
    public static void createNoMedia(String directoryPath) {
        // Creates the directory if needed and an empty .nomedia file in it; errors are ignored, so
        // a missing file does not stop the install.
        try {
            File dir = new File(directoryPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File nomediaFile = new File(directoryPath + "/.nomedia");
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }
        } catch (Exception e) {
            // Silent fail
        }
    }
}
