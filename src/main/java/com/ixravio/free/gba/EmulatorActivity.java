/*
 * Runs an emulated console on screen. It loads a ROM from a VIEW intent into the shared Link,
 * starts an EmulatorThread and its service, and draws through a renderer built on a SurfaceView.
 * Key, controller, orientation and on-screen input sources are merged into one bit mask: the low
 * 16 bits go to the console and the upper bits trigger emulator hotkeys. Preference changes, menu
 * items, dialog fragments and activity results mostly suspend the emulator thread, change state,
 * then unsuspend it. Link play over Wi-Fi, Bluetooth or an NFC handoff runs through a
 * LinkConnection, whose events come back as Handler messages to handleLinkMessage.
 */
package com.ixravio.free.gba;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixravio.free.gba.compat.DeviceCompat;
import com.ixravio.free.gba.compat.NfcSupport;
import com.ixravio.free.gba.graphics.GlRenderer;
import com.ixravio.free.gba.graphics.Renderer;
import com.ixravio.free.gba.graphics.SurfaceRenderer;
import com.ixravio.free.gba.graphics.TextureLoader;
import com.ixravio.free.gba.input.InputSource;
import com.ixravio.free.gba.input.KeyInput;
import com.ixravio.free.gba.input.KeyRemapper;
import com.ixravio.free.gba.input.MogaInput;
import com.ixravio.free.gba.input.OrientationInput;
import com.ixravio.free.gba.input.touch.OnScreenControls;
import com.ixravio.free.gba.layout.DefaultLayoutProvider;
import com.ixravio.free.gba.layout.LayoutProvider;
import com.ixravio.free.gba.layout.SkinLayoutProvider;
import com.ixravio.free.gba.peripherals.GyroButtons;
import com.ixravio.free.gba.peripherals.GyroSensor;
import com.ixravio.free.gba.peripherals.LightSensor;
import com.ixravio.free.gba.peripherals.Peripheral;
import com.ixravio.free.gba.peripherals.Rumble;
import com.ixravio.free.gba.peripherals.SensitivityListener;
import com.ixravio.free.gba.peripherals.SolarButtons;
import com.ixravio.free.gba.peripherals.TiltSensor;
import com.ixravio.free.gba.settings.EmulatorSettings;
import com.ixravio.free.gba.settings.LayoutsActivity;
import com.ixravio.libs.gba.Console;
import com.ixravio.libs.gba.Link;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Several consoles can be open in the shared Link at once, and link.current is the one shown and
 * fed input. The static flags and instanceCount are shared by every instance of this activity in
 * the process.
 */
public class EmulatorActivity extends FragmentActivity {
    private KeyInput keyInput;
    private AudioTrack audioTrack;
    /**
     * Created lazily when an NFC push message is built. After the push completes it is handed to
     * startWifiServer, and closeLinkServer closes it if it was never handed over.
     */
    private ServerSocket nfcServerSocket;
    /**
     * Non-null from the moment a link session starts connecting until disconnectLink.
     * canStartLink, the menu, fast forward, cheat syncing and resetConsole all branch on it.
     */
    private LinkConnection linkConnection;
    private SharedPreferences emulatorPrefs;
    private SurfaceView surfaceView;
    private boolean fastForward;
    /**
     * True when the fast-forward trigger preference is "hold". In that mode the hotkey toggles
     * fast forward on both press and release, so it lasts only while held.
     */
    private boolean fastForwardHold;
    /**
     * Set when a ROM for a link session was not picked or did not match. The next onResume clears
     * it and shows LinkRomDialog again.
     */
    private boolean linkRomPending;
    /**
     * Name of the ROM the remote side asked for. Result code 7 compares a picked file against it
     * through loadMatchingRom.
     */
    private String linkRomName;
    /**
     * Holds DeviceCompat.hasHardwareKeyboard for the current configuration, and is passed to the
     * layout provider as its landscape flag.
     */
    boolean landscape;
    /**
     * At most one progress dialog is tracked, because showProgressDialog dismisses the previous
     * one. The link callbacks null it once it is dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * May be null, and dispatchKeyEvent checks for that before translating.
     */
    private final KeyRemapper keyRemapper = KeyRemapper.createIfEnabled();
    private NfcSupport nfcSupport;
    /**
     * Registered only while the Bluetooth server dialog is up. It keeps that dialog's neutral
     * button in step with the adapter's scan mode: disabled while the device is discoverable, and
     * enabled again otherwise.
     */
    private final BroadcastReceiver scanModeReceiver = new BroadcastReceiver() {

        @Override
        @SuppressLint("InlinedApi")
        public void onReceive(Context context, Intent intent) {
            if (android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(intent.getAction())) {
                // A missing extra reads as 0, which is not the discoverable mode, so the button is
                // re-enabled.
                int scanMode = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_SCAN_MODE, 0);
                Button neutralButton = progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (scanMode == android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    neutralButton.setText(R.string.discoverable_now);
                    neutralButton.setEnabled(false);
                } else {
                    neutralButton.setText(R.string.make_discoverable);
                    neutralButton.setEnabled(true);
                }
            }
        }
    };
    /**
     * Every source is added through addInput, so its listener is inputListener and its state is
     * part of the combined mask.
     */
    private ArrayList inputs;
    private OrientationInput sensorInput;
    /**
     * Recomputes the combined state from every input source each time any one of them changes, and
     * remembers the last mask so it can tell which bits flipped.
     */
    private final InputSource.StateListener inputListener = new InputSource.StateListener() {
        private int lastState;

        @Override
        public void onStateChanged() {
            Iterator it = inputs.iterator();

            int state;
            // The loop body is empty: the update clause ORs each source's state into state.
            for (state = 0; it.hasNext(); state |= ((InputSource) it.next()).getState()) {
                ;
            }

            // XOR leaves only the bits that changed. For example, lastState 0x00001 and state
            // 0x20001 give changes 0x20000, which is an upper-bit hotkey (quick save), so
            // handleInputChanges runs.
            int changes = lastState ^ state;
            lastState = state;
            // the upper bits carry the emulator's own hotkeys, the lower 16 bits the console keys
            if ((-65536 & changes) != 0) {
                handleInputChanges(state, changes);
            }

            // Only the low 16 console-key bits reach the emulator: 0x20001 becomes 0x0001.
            emulatorThread.setKeys(65535 & state);
        }
    };
    /**
     * ActivityHandler holds only a weak reference, so a message that arrives after the activity
     * has been collected is dropped.
     */
    private final Handler handler = new ActivityHandler(this);
    private EmulatorThread emulatorThread;
    private boolean fullScreen;
    private final EmulatorActivity.SurfaceCallback surfaceCallback = new EmulatorActivity.SurfaceCallback();
    OnScreenControls onScreenControls;
    /**
     * Every preference change is applied while the emulator thread is suspended, so the thread
     * never sees a half-applied change.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            emulatorThread.suspend();
            onPreferenceChanged(prefs, key);
            emulatorThread.unsuspend();
        }
    };
    final Link link = Link.getInstance();
    /**
     * Maps an addon name ("rumble", "gyro", "tilt", "solar") to the peripheral attached for it,
     * with at most one per name. setActiveConsole empties it on every console switch.
     */
    private final HashMap activeSensors = new HashMap();
    /**
     * Process-wide once-only flags: each warning dialog appears at most once, however many times
     * the activity is recreated.
     */
    private static boolean glWarningShown;
    private static boolean gyroWarningShown;
    private static boolean solarWarningShown;
    /**
     * Counts live instances of this activity. onCreate, onStop and onDestroy use it to decide
     * whether consoles and battery saves belong to this instance.
     */
    private static int instanceCount;

    public EmulatorActivity() {
        super();
        this.inputs = new ArrayList();
    }

    /**
     * Detaches any peripheral already stored under name, then builds a replacement from the name,
     * the preferences and the sensors the device has. A name that matches no branch only detaches.
     * The result is stored and returned, or null when nothing could be built.
     */
    private Peripheral updateInputSensor(String name, SharedPreferences prefs) {
        Peripheral sensor = (Peripheral) this.activeSensors.remove(name);
        if (sensor != null) {
            sensor.detach();
            sensor = null;
        }

        if ("rumble".equals(name)) {
            // Rumble needs the boolean preference read through gsv(19), which defaults to true,
            // and a vibrator reported by DeviceCompat.
            if (prefs.getBoolean(this.gsv(19), true)) {
                Vibrator vibrator = (Vibrator) this.getSystemService(this.gsv(20));
                if (DeviceCompat.hasVibrator(vibrator)) {
                    sensor = new Rumble(vibrator, this.emulatorThread);
                }
            }
        } else if ("gyro".equals(name)) {
            SensorManager sensorManager = (SensorManager) this.getSystemService(this.gsv(22));
            if (sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0) {
                sensor = new GyroSensor(sensorManager, this.emulatorThread);
            } else {
                if (!gyroWarningShown) {
                    gyroWarningShown = true;
                    this.showAlertDialog(R.string.gyro_warning);
                }

                // Without a gyroscope, GyroButtons is always used, even after the warning has
                // already been shown once.
                sensor = new GyroButtons(this.emulatorThread);
            }
        } else if ("tilt".equals(name)) {
            SensorManager sensorManager = (SensorManager) this.getSystemService(this.gsv(22));
            if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
                sensor = new TiltSensor(sensorManager, this.getWindowManager(), this.emulatorThread);
            } else {
                // With no accelerometer there is no fallback: the warning shows every time and
                // sensor stays null.
                this.showAlertDialog(R.string.tilt_warning);
            }
        } else if ("solar".equals(name)) {
            // A LightSensor is tried only when the preference read through gsv(25) is
            // "light_sensor" and the device has a light sensor.
            if ("light_sensor".equals(prefs.getString(this.gsv(25), (String) null))) {
                SensorManager sensorManager = (SensorManager) this.getSystemService(this.gsv(22));
                if (sensorManager.getSensorList(Sensor.TYPE_LIGHT).size() > 0) {
                    sensor = new LightSensor(sensorManager, this.emulatorThread);
                }
            }

            // Any other case falls back to SolarButtons, including the one where the light sensor
            // was not chosen. The first time, the solar warning is shown as well.
            if (sensor == null) {
                sensor = new SolarButtons(this.emulatorThread);
                if (!solarWarningShown) {
                    solarWarningShown = true;
                    this.showAlertDialog(R.string.solar_warning);
                }
            }
        }

        // Only real peripherals are stored, so the next call for a missing sensor finds nothing to
        // detach.
        if (sensor != null) {
            this.activeSensors.put(name, sensor);
        }

        return sensor;
    }

    /**
     * Replaces any earlier progress dialog with an indeterminate one that Back cannot dismiss;
     * only its Cancel button ends it. The caller must call show() on the result.
     */
    private ProgressDialog showProgressDialog(CharSequence title, CharSequence msg) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        this.progressDialog = new ProgressDialog(this);
        ProgressDialog dialog = this.progressDialog;
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The field is cleared before disconnectLink so that disconnectLink does not
                // dismiss a dialog that is already closing.
                progressDialog = null;
                disconnectLink();
            }
        });
        return dialog;
    }

    /**
     * Builds a 16-bit stereo streaming track at the preferred sample rate, with a buffer of at
     * least 8820 bytes. That is 2205 stereo frames of 4 bytes each, which would be 50 ms at 44100
     * Hz. The volume preference of 0 to 100 is scaled to 0.0 to 1.0, so 75 becomes 0.75.
     */
    private static AudioTrack createAudioTrack(SharedPreferences prefs) {
        int sampleRateInHz = EmulatorSettings.parseSoundFrequency(prefs.getString("soundFrequency", null));
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (8820 >= bufferSizeInBytes) {
            bufferSizeInBytes = 8820;
        }

        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes, AudioTrack.MODE_STREAM);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            // A track that failed to initialize (any state other than 1, STATE_INITIALIZED) is
            // released and null is returned, so emulation runs without sound.
            track.release();
            track = null;
        } else {
            DeviceCompat.setVolume(track, (float) prefs.getInt("soundVolume", 100) / 100.0F);
        }

        return track;
    }

    /**
     * A null track means no sound. Volume keys then fall back to the default stream, and the
     * current console's sound is turned off. link.current must be non-null here.
     */
    private void applyAudioTrack(AudioTrack track) {
        this.emulatorThread.setAudioTrack(track);
        this.setVolumeControlStream(track != null ? AudioManager.STREAM_MUSIC : AudioManager.USE_DEFAULT_STREAM_TYPE);
        this.link.current.enableSound(track != null);
    }

    /**
     * Loads the file a link peer needs and keeps it only if the loaded ROM's name equals
     * expectedName. A different name is unloaded again and null is returned. A match is opened as
     * a linked console through openConsole.
     */
    private Console loadMatchingRom(String expectedName, String romPath) {
        Console console = null;
        String romName;
        if ((romName = this.link.loadRom(romPath, this.emulatorPrefs.getBoolean(this.gsv(17), true))) != null) {
            if (!romName.equals(expectedName)) {
                this.link.unloadRom(romName);
            } else {
                console = this.openConsole(romName);
            }
        }

        return console;
    }

    /**
     * Loads and starts a ROM as the active console; it returns false and shows a toast when the
     * Link cannot load the file.
     */
    private boolean loadRom(String romPath) {
        boolean loaded = true;
        String romName = this.link.loadRom(romPath, this.emulatorPrefs.getBoolean(this.gsv(17), true));
        Log.w("EmuDebug", "loadRom var2 = " + romName + ", var2 len = " + (romName == null ? 0 : romName.length()));
        if (romName == null) {
            Toast.makeText(this, R.string.load_rom_failed, Toast.LENGTH_LONG).show();
            loaded = false;
        } else {
            Log.w("EmuDebug", "chay vao day roi, var1 = " + romPath);
            Console console = this.link.openConsole(romName);
            console.open(new File(romPath));
            // The emulator thread must exist before startConsole, because setActiveConsole builds
            // peripherals that take emulatorThread.
            this.startEmulatorService();
            this.startConsole(console);
        }

        return loaded;
    }

    /**
     * Opens a listening socket on the device's Wi-Fi address with a backlog of one pending
     * connection. It returns null when there is no connection info or the address is 0, which
     * means Wi-Fi is not connected, or when no port can be bound.
     */
    private ServerSocket createWifiServerSocket(int port) {
        WifiInfo wifiInfo = ((WifiManager) this.getSystemService(this.gsv(36))).getConnectionInfo();
        int ipAddress;
        if (wifiInfo != null && (ipAddress = wifiInfo.getIpAddress()) != 0) {
            InetAddress inetAddress = null;

            try {
                // WifiInfo gives the IPv4 address as a little-endian int, so the lowest byte comes
                // first. For example 0x0101A8C0 becomes bytes C0 A8 01 01, which is 192.168.1.1.
                inetAddress = InetAddress.getByAddress(new byte[]{(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)});
            } catch (UnknownHostException e) {
                ;
            }

            try {
                // If inetAddress stayed null, ServerSocket binds to all local addresses instead.
                return new ServerSocket(port, 1, inetAddress);
            } catch (IOException e) {
                // fall back to any free port
                if (port != 0) {
                    // If the requested port is busy, any free port is tried. Port 0 already means
                    // any port, so it is not retried.
                    try {
                        return new ServerSocket(0, 1, inetAddress);
                    } catch (IOException ignored) {
                        ;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Starts a Wi-Fi client link when a link can start. The host must pass
     * AddressUtils.isValidAddress and resolve, or a toast is shown instead.
     */
    void connectWifiClient(String host, int port) {
        if (this.canStartLink()) {
            InetAddress socketAddress = null;
            if (AddressUtils.isValidAddress(host)) {
                try {
                    socketAddress = InetAddress.getByName(host);
                } catch (UnknownHostException e) {
                    socketAddress = null;
                }
            }

            if (socketAddress == null) {
                Toast.makeText(this, R.string.invalid_ip_address, Toast.LENGTH_SHORT).show();
            } else {
                // A port outside 1 to 65535 is replaced by 6374, the port hostWifiGame listens on.
                // For example, the 0 that AddServerDialog passes for an empty field becomes 6374.
                if (port <= 0 || port > 65535) {
                    port = 6374;
                }

                this.linkConnection = new LinkConnection(this.handler);
                this.linkConnection.connectTcp(socketAddress, port);
                this.showProgressDialog(this.getText(R.string.wifi_client), this.getText(R.string.client_connecting)).show();
            }
        }

    }

    private void initNfcLink() {
        this.nfcSupport = DeviceCompat.createNfcSupport(this);
        if (this.nfcSupport != null) {
            this.nfcSupport.enablePush(new NfcSupport.NdefPushCallback() {
                @Override
                public NfcSupport.NdefMessageBuilder createMessage() {
                    if (canStartLink()) {
                        if (nfcServerSocket == null) {
                            nfcServerSocket = createWifiServerSocket(0);
                        }

                        if (nfcServerSocket != null) {
                            NfcSupport.NdefMessageBuilder builder;
                            (builder = nfcSupport.createMessageBuilder()).addUri(Uri.parse("gbalink://" + nfcServerSocket.getInetAddress().getHostAddress() + ':' + nfcServerSocket.getLocalPort()));
                            return builder;
                        }
                    }

                    // Null is returned when no link can start or no socket could be opened, so no
                    // address is offered.
                    return null;
                }

                @Override
                public void onPushComplete() {
                    // Posted to the handler, so the server starts on the main thread the handler
                    // was created on.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (canStartLink()) {
                                emulatorThread.suspend();
                                startWifiServer(nfcServerSocket);
                                emulatorThread.unsuspend();
                                // LinkConnection now owns the socket, so the field is cleared and
                                // closeLinkServer will not close it. If a link could not start,
                                // the socket is kept for the next push.
                                nfcServerSocket = null;
                            }

                        }
                    });
                }
            }, this);
        }

    }

    /**
     * Closes an NFC socket that was never handed to a link, and drops the NFC support object.
     */
    private void closeLinkServer() {
        if (this.nfcServerSocket != null) {
            try {
                this.nfcServerSocket.close();
            } catch (IOException e) {
                ;
            }

            this.nfcServerSocket = null;
        }

        this.nfcSupport = null;
    }

    /**
     * The suspension started here is ended by onOptionsMenuClosed.
     */
    private void showOptionsMenu() {
        this.emulatorThread.suspend();
        DeviceCompat.clearLowProfile(this.surfaceView);
        this.openOptionsMenu();
    }

    /**
     * Acts only when the cheats preference read through gsv(30) (default true) disagrees with
     * whether the session has cheats loaded. The session is cleared, and when cheats are on they
     * are reloaded for every open console.
     */
    private void syncCheats() {
        ConsoleSession session = this.link.current.getSession();
        boolean enabled = this.emulatorPrefs.getBoolean(this.gsv(30), true);
        if (enabled != session.isLoaded()) {
            session.clear();
            if (enabled) {
                Iterator it = this.link.getConsoles().iterator();

                while (it.hasNext()) {
                    Console console = (Console) it.next();
                    session.load(console);
                }
            }
        }

    }

    /**
     * Replays onPreferenceChanged for the keys returned by gsv(5) to gsv(12), so the thread,
     * audio, inputs and window match the stored preferences at start-up.
     */
    private void applyPreferences() {
        String[] keys = new String[]{this.gsv(5), this.gsv(6), this.gsv(7), this.gsv(8), this.gsv(9), this.gsv(10), this.gsv(11), this.gsv(12)};

        String key;
        for (int i = 0; i < keys.length; ++i) {
            key = keys[i];
            this.onPreferenceChanged(this.emulatorPrefs, key);
        }

        boolean lowProfile;
        // Low profile applies only when fullScreen, as left by the replay above, is set and the
        // flag read through gsv(13) is true.
        if (this.fullScreen && this.emulatorPrefs.getBoolean(this.gsv(13), false)) {
            lowProfile = true;
        } else {
            lowProfile = false;
        }

        DeviceCompat.setLowProfile(this.surfaceView, lowProfile);
    }

    /**
     * Closing the last console finishes the activity. Otherwise the console is deactivated first,
     * which releases its keys, screen, sound and sensors, then closed, and the first remaining
     * console becomes current.
     */
    private void closeConsole() {
        if (this.link.getConsoles().size() <= 1) {
            this.finish();
        } else {
            Console console = this.link.current;
            this.setActiveConsole((Console) null);
            this.link.closeConsole(console);
            this.setActiveConsole((Console) this.link.getConsoles().get(0));
        }

    }

    /**
     * Does nothing when a thread already exists, so it can be called again from onCreate after
     * loadRom.
     */
    private void startEmulatorService() {
        if (this.emulatorThread == null) {
            this.emulatorThread = new EmulatorThread(this.link);
            this.startService(new Intent(this, EmulatorService.class));
        }

    }

    /**
     * surfaceDestroyed is called by hand first, because it posts the renderer release to
     * emulatorThread, which must still exist. Only then are the thread shut down, the service
     * stopped and the audio track released.
     */
    private void releaseEmulator() {
        if (this.surfaceView != null) {
            this.surfaceCallback.surfaceDestroyed(this.surfaceView.getHolder());
        }

        if (this.emulatorThread != null) {
            this.emulatorThread.shutdown();
            this.emulatorThread = null;
            this.stopService(new Intent(this, EmulatorService.class));
        }

        if (this.audioTrack != null) {
            this.audioTrack.release();
            this.audioTrack = null;
        }

    }

    /**
     * Writes a PNG named after the ROM with a millisecond timestamp. On success it asks the media
     * scanner to index the file.
     */
    private void takeScreenshot() {
        File file;
        if (this.saveScreenshotToFile((file = createScreenshotFile(this.link.current.getRomName())).getAbsolutePath())) {
            Intent intent;
            (intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")).setData(Uri.fromFile(file));
            this.sendBroadcast(intent);
        }

    }

    /**
     * Opens the slot picker only when the ROM has save states; the chosen slot comes back as
     * request 1.
     */
    private void openLoadStateDialog() {
        String romName;
        if (SaveSlotsActivity.hasSaveStates(romName = this.link.current.getRomName())) {
            this.startActivityForResult((new Intent(this, SaveSlotsActivity.class)).putExtra("romName", romName), 1);
        } else {
            Toast.makeText(this, R.string.savestate_not_avail, Toast.LENGTH_SHORT).show();
        }

    }

    private void openSaveStateDialog() {
        String romName = this.link.current.getRomName();
        // The save-mode picker returns as request 2.
        this.startActivityForResult((new Intent(this, SaveSlotsActivity.class)).putExtra("romName", romName).putExtra("saveMode", true), 2);
    }

    /**
     * Called when the link connects. The thread starts exchanging data, fast forward is switched
     * off, and the menu is rebuilt so the link items change.
     */
    private void onLinkStarted() {
        this.emulatorThread.setLinkConnection(this.linkConnection);
        if (this.fastForward) {
            this.setFastForward(false);
        }

        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * The speed is 1.0 unless fast forward is on, in which case it is the parsed fastForwardSpeed
     * preference.
     */
    private void updateFastForwardSpeed() {
        String speed = this.emulatorPrefs.getString("fastForwardSpeed", null);
        this.emulatorThread.setSpeed(this.fastForward ? EmulatorSettings.parseFastForwardSpeed(speed) : 1.0F);
    }

    /**
     * Creates a 240 by 160 texture, filtered according to linearFiltering. When the renderer has a
     * texture loader and a shader other than "none" is chosen, the shader is loaded from another
     * installed package's assets. If that package is missing, the error is printed and the texture
     * is returned without a shader.
     */
    Renderer.Texture applyRendererSettings(Renderer renderer) {
        Renderer.Texture texture = renderer.createTexture(240, 160, this.emulatorPrefs.getBoolean("linearFiltering", true));
        TextureLoader loader;
        if ((loader = renderer.getTextureLoader()) != null) {
            String shader = this.emulatorPrefs.getString("shader", "none");
            if (!"none".equals(shader)) {
                try {
                    loader.loadTexture(texture, shader, this.createPackageContext("com.fastemulator.shaderpack", 0).getAssets());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        return texture;
    }

    /**
     * Loads the built-in config and cheats, when the gsv(30) preference allows them, then copies
     * the preference-driven options onto the console.
     */
    private void configureConsole(Console console) {
        console.loadConfig(this.getAssets());
        SharedPreferences prefs = this.emulatorPrefs;
        if (prefs.getBoolean(this.gsv(30), true)) {
            console.getSession().load(console);
        }

        console.setOption(this.gsv(31), prefs.getString(this.gsv(31), "auto"));
        // The option named by gsv(34) takes its value from the preference key gsv(32).
        console.setOption(this.gsv(34), prefs.getString(this.gsv(32), "auto"));
        // The stored preference is offset by 8, so the default of 2 sets 10.
        console.setIntOption(this.gsv(33), prefs.getInt(this.gsv(33), 2) + 8);
        console.setBoolOption(this.gsv(29), prefs.getBoolean(this.gsv(29), true));
        console.setBoolOption(this.gsv(35), prefs.getBoolean(this.gsv(35), true));
    }

    /**
     * Creates the second console for a link session from a ROM the Link already holds. Mode 1 is
     * used when this side is the server and 0 when it is the client. Its options are forced rather
     * than read from preferences, it is reset without booting the BIOS, and it is attached to the
     * connection. linkConnection must be non-null.
     */
    private Console openConsole(String name) {
        boolean serverMode = this.linkConnection.isServerMode();
        Console console;
        if ((console = this.link.createConsole(name, serverMode ? 1 : 0)) != null) {
            console.loadConfig(this.getAssets());
            console.setBoolOption(this.gsv(29), true);
            console.reset(false);
            this.linkConnection.attachConsole(console);
        }

        return console;
    }

    /**
     * For example, ROM "Game" gives "Game_<millis>.png" in the screenshot directory.
     */
    private static File createScreenshotFile(String name) {
        return new File(AppStorage.getScreenshotDir(), name + '_' + System.currentTimeMillis() + ".png");
    }

    /**
     * pressed holds only bits that went from 0 to 1 in this update. Bit 17 is quick save, bit 16
     * is quick load, bit 18 is fast forward, bit 19 is a screenshot and bit 20 is the options
     * menu.
     */
    private void handleInputChanges(int state, int changes) {
        int pressed = state & changes;
        if ((131072 & pressed) != 0) {
            this.quickSave(this.link.current);
        }

        if ((65536 & pressed) != 0) {
            this.quickLoad(this.link.current);
        }

        // in hold mode fast forward follows both press and release
        if ((262144 & (!this.fastForwardHold ? pressed : changes)) != 0 && this.linkConnection == null) {
            this.setFastForward(!this.fastForward);
        }

        if ((524288 & pressed) != 0) {
            this.takeScreenshot();
        }

        if ((1048576 & pressed) != 0) {
            this.showOptionsMenu();
        }

    }

    /**
     * Sources report through inputListener from this point on.
     */
    private void addInput(InputSource source) {
        source.setListener(this.inputListener);
        this.inputs.add(source);
    }

    private void removeInput(InputSource source) {
        source.clearListener();
        this.inputs.remove(source);
    }

    /**
     * Slot 0 is the quick-save slot shared with quickSave. Autosave uses slot 10.
     */
    private void quickLoad(Console console) {
        this.loadSlot(console, 0);
    }

    /**
     * A slot without a state file is silently skipped.
     */
    private void loadSlot(Console console, int saveSlot) {
        File stateFile;
        if ((stateFile = SaveSlotsActivity.getStateFile(console.getRomName(), saveSlot)).exists()) {
            this.loadStateFromFile(console, stateFile);
        }

    }

    /**
     * A result of 0 means success. The new state is then sent to a link peer so both sides match,
     * and queued audio from before the load is flushed. Any other code becomes a toast through
     * getSaveStateErrorResId.
     */
    private void loadStateFromFile(Console console, File stateFile) {
        this.emulatorThread.suspend();
        int result;
        if ((result = console.loadState(stateFile.getAbsolutePath())) == 0) {
            if (this.linkConnection != null) {
                this.linkConnection.sendData(console.saveStateToMemory());
            }

            if (this.audioTrack != null) {
                this.audioTrack.flush();
            }
        } else {
            Toast.makeText(this, getSaveStateErrorResId(result), Toast.LENGTH_LONG).show();
        }

        this.emulatorThread.unsuspend();
    }

    private void quickSave(Console console) {
        this.saveSlot(console, 0);
    }

    private void startWifiServer(ServerSocket socket) {
        this.linkConnection = new LinkConnection(this.handler);
        this.linkConnection.listenTcp(socket);
        this.showProgressDialog(this.getText(R.string.wifi_server), this.getString(R.string.wifi_server_listening, socket.getInetAddress().getHostAddress(), Integer.valueOf(socket.getLocalPort()))).show();
    }

    /**
     * Starts a Bluetooth server with a progress dialog whose neutral button asks to make the
     * device discoverable.
     */
    @SuppressLint("InlinedApi")
    void startBluetoothServer() {
        if (this.canStartLink()) {
            this.linkConnection = new LinkConnection(this.handler);
            this.linkConnection.listenBluetooth();
            ProgressDialog dialog;
            (dialog = this.showProgressDialog(this.getText(R.string.bluetooth_server), this.getText(R.string.server_listening))).setButton(DialogInterface.BUTTON_NEUTRAL, this.getText(R.string.make_discoverable), (DialogInterface.OnClickListener) null);
            IntentFilter filter = new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            // Registered only while the dialog is shown; the dismiss listener unregisters it.
            this.registerReceiver(this.scanModeReceiver, filter);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    EmulatorActivity.this.unregisterReceiver(EmulatorActivity.this.scanModeReceiver);
                }
            });
            dialog.show();
            // The listener is set on the button View after show(), because the buttons exist only
            // then. Setting it on the View stops a tap from closing the dialog, as a normal dialog
            // button would.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    EmulatorActivity.this.startActivity(intent);
                }
            });
        }

    }

    private Dialog showAlertDialog(int messageId) {
        return (new AlertDialog.Builder(this)).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageId).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).show();
    }

    /**
     * Code 2 means the protocols are incompatible, code 3 asks for the BIOS, and any other code
     * gets a generic message.
     */
    private Dialog createLinkErrorDialog(int linkCode) {
        int messageId;
        switch (linkCode) {
            case 2:
                messageId = R.string.link_error_protocol_incompatible;
                break;
            case 3:
                messageId = R.string.link_error_use_bios;
                break;
            default:
                messageId = R.string.link_error_generic;
        }

        return (new AlertDialog.Builder(this)).setTitle(R.string.connect_failed).setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageId).setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Does nothing when there is no link. Otherwise it closes the progress dialog, tears down the
     * connection, unhooks it from the thread, forgets the requested ROM name, and reapplies the
     * cheat setting, which message 3 cleared when the link started.
     */
    void disconnectLink() {
        if (this.linkConnection != null) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }

            this.linkConnection.disconnect(this.link);
            this.linkConnection = null;
            this.emulatorThread.setLinkConnection((LinkConnection) null);
            this.linkRomName = null;
            this.syncCheats();
            ActivityCompat.invalidateOptionsMenu(this);
        }

    }

    /**
     * Lists the open consoles. Picking one calls loadRom again on that console's ROM file path.
     * "Another game" opens the file browser as request 3.
     */
    private Dialog createRomListDialog() {
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, this.link.getConsoles());
        return (new AlertDialog.Builder(this)).setTitle(R.string.load_rom).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadRom(((Console) link.getConsoles().get(which)).getRomFile().getPath());
            }
        }).setNeutralButton(R.string.another_game, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openRomBrowser(3, R.string.load_rom);
            }
        }).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).create();
    }

    private Dialog createConsoleSwitchDialog() {
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, this.link.getConsoles());
        // The current console is preselected. Picking another one makes it active and closes the
        // dialog.
        return (new AlertDialog.Builder(this)).setTitle(R.string.switch_console).setSingleChoiceItems(adapter, this.link.indexOfCurrent(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setActiveConsole((Console) link.getConsoles().get(which));
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).create();
    }

    /**
     * Maps a negative loadState code to a message: -5 asks for the BIOS, -4 means the ROM does not
     * match, -3 means a version mismatch, and any other code gets a generic message.
     */
    private static int getSaveStateErrorResId(int code) {
        int resId;
        switch (code) {
            case -5:
                resId = R.string.savestate_error_use_bios;
                break;
            case -4:
                resId = R.string.savestate_error_rom_mismatch;
                break;
            case -3:
                resId = R.string.savestate_error_version;
                break;
            default:
                resId = R.string.savestate_error;
        }

        return resId;
    }

    /**
     * Writes the emulator's current frame as a PNG and returns true only if both writing and
     * closing succeed. The quality argument 100 has no effect, because PNG is lossless.
     */
    private boolean saveScreenshotToFile(String path) {
        Bitmap bitmap = this.emulatorThread.captureScreen();
        BufferedOutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(path));
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
        } catch (Throwable e) {
            try {
                out.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }

        try {
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void saveSlot(Console console, int saveSlot) {
        File stateFile = SaveSlotsActivity.getStateFile(console.getRomName(), saveSlot);
        this.saveStateToFile(console, stateFile);
    }

    /**
     * The screenshot is stored beside the state file, with the suffix returned by gsv(28), and
     * only when the save returned 0.
     */
    private void saveStateToFile(Console console, File stateFile) {
        this.emulatorThread.suspend();
        String path = stateFile.getAbsolutePath();
        int result = console.saveState(path);
        if (result == 0) {
            this.saveScreenshotToFile(path + this.gsv(28));
        }

        this.emulatorThread.unsuspend();
    }

    /**
     * Configures the console before making it active, then resets it, booting the BIOS when
     * bootBios is set. When more than one console is open, a toast shows the count, for example 2.
     */
    void startConsole(Console console) {
        this.configureConsole(console);
        this.setActiveConsole(console);
        console.reset(this.emulatorPrefs.getBoolean("bootBios", false));
        int count;
        if ((count = this.link.getConsoles().size()) > 1) {
            Toast.makeText(this, this.getString(R.string.console_number, count), Toast.LENGTH_SHORT).show();
        }

    }

    private void connectBluetoothClient(String address) {
        if (this.canStartLink()) {
            this.linkConnection = new LinkConnection(this.handler);
            this.linkConnection.connectBluetooth(address);
            this.showProgressDialog(this.getText(R.string.bluetooth_client), this.getText(R.string.client_connecting)).show();
        }

    }

    /**
     * Does nothing when console is already current. The old console gets its keys cleared, its
     * screen unhooked and its sound off, and every attached peripheral is detached. The new
     * console gets sound only if an audio track exists, and one peripheral per addon it lists.
     * Passing null performs only the teardown.
     */
    void setActiveConsole(Console console) {
        if (this.link.current != console) {
            if (this.link.current != null) {
                Console previous;
                (previous = this.link.current).setKeys(0);
                previous.setScreenBuffer(null);
                previous.enableSound(false);
                Iterator it = this.activeSensors.values().iterator();
                while (it.hasNext()) {
                    Peripheral sensor = (Peripheral) it.next();
                    sensor.detach();
                }
                this.activeSensors.clear();
            }

            this.link.current = console;
            if (console != null) {
                if (this.audioTrack != null) {
                    this.audioTrack.flush();
                    console.enableSound(true);
                }

                Iterator it = console.addons.iterator();
                while (it.hasNext()) {
                    String addon = (String) it.next();
                    this.updateInputSensor(addon, this.emulatorPrefs);
                }
            }

        }
    }

    void onCloseConfirmed(boolean confirmOnClose) {
        if (!confirmOnClose) {
            // An unticked box stores false, so later closes skip the confirmation. commit writes
            // the value at once.
            this.emulatorPrefs.edit().putBoolean("confirmOnClose", false).commit();
        }

        this.closeConsole();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_OK) {
                    break;
                }

                this.loadSlot(this.link.current, data.getIntExtra("saveSlot", 0));
                break;
            case 2:
                if (resultCode != RESULT_OK) {
                    break;
                }

                this.saveSlot(this.link.current, data.getIntExtra("saveSlot", 0));
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    this.emulatorThread.suspend();
                    this.loadRom(data.getData().getPath());
                    this.emulatorThread.unsuspend();
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    this.startBluetoothServer();
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    this.pickBluetoothDevice();
                }
                break;
            case 6:
                if (resultCode != RESULT_OK) {
                    break;
                }

                this.connectBluetoothClient(data.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
                break;
            case 7:
                if (this.linkConnection == null) {
                    break;
                }

                // A cancelled pick, or a ROM whose name differs from linkRomName, marks the link
                // ROM as pending, so the dialog comes back on resume.
                if (resultCode != RESULT_OK || this.loadMatchingRom(this.linkRomName, data.getData().getPath()) == null) {
                    this.linkRomPending = true;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean hasKeyboard = DeviceCompat.hasHardwareKeyboard(newConfig);
        // Only a real change rebuilds the layout, because it posts work to the emulator thread.
        if (this.landscape != hasKeyboard) {
            this.landscape = hasKeyboard;
            this.surfaceCallback.updateVideoLayout();
        }
    }

    /**
     * Accepts only VIEW intents; anything else finishes at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        ++instanceCount;
        super.onCreate(savedInstanceBundle);
        Intent intent;
        if (!"android.intent.action.VIEW".equals((intent = this.getIntent()).getAction())) {
            this.finish();
        } else {
            DeviceCompat.hideTitleBar(this);
            this.emulatorPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences prefs;
            (prefs = this.emulatorPrefs).registerOnSharedPreferenceChangeListener(this.prefsListener);
            // Another live instance already has consoles running. Their battery saves are written
            // and all consoles are closed, so this instance starts from the new intent.
            if (this.link.current != null && instanceCount > 1) {
                Iterator it = this.link.getConsoles().iterator();
                while (it.hasNext()) {
                    Console console = (Console) it.next();
                    console.saveBattery();
                }

                this.link.current = null;
                this.link.closeAll();
            }

            String biosPath;
            Uri romUri;
            if (this.link.current == null) {
                if (prefs.getBoolean("useBios", false)) {
                    biosPath = prefs.getString("biosFile", null);
                } else {
                    biosPath = null;
                }

                // A BIOS failure only warns. A missing or unloadable ROM finishes the activity.
                if (!this.link.loadBios(biosPath)) {
                    Toast.makeText(this, R.string.load_bios_failed, Toast.LENGTH_LONG).show();
                }

                if ((romUri = intent.getData()) == null || !this.loadRom(romUri.getPath())) {
                    this.finish();
                    return;
                }

                if (prefs.getBoolean("autoSave", false)) {
                    // With autoSave on, slot 10, which onStop writes, is restored.
                    this.loadSlot(this.link.current, 10);
                }
            }

            // Needed when consoles were already running, for example when the activity was
            // recreated; after loadRom it does nothing.
            this.startEmulatorService();
            if (savedInstanceBundle != null) {
                // Restores fast forward across recreation, together with the speed it implies.
                this.fastForward = savedInstanceBundle.getBoolean("inFastForward", false);
                this.updateFastForwardSpeed();
            }

            this.landscape = DeviceCompat.hasHardwareKeyboard(this.getResources().getConfiguration());
            SurfaceView surfaceView = new SurfaceView(this);
            this.surfaceView = surfaceView;
            surfaceView.getHolder().addCallback(this.surfaceCallback);
            surfaceView.setKeepScreenOn(true);
            surfaceView.setFocusableInTouchMode(true);
            surfaceView.requestFocus();

            this.setContentView(surfaceView);
            this.keyInput = new KeyInput(surfaceView);
            this.addInput(this.keyInput);

            // The MOGA source is optional. Any Throwable, including missing classes, is logged and
            // ignored.
            try {
                this.addInput(new MogaInput(this));
            } catch (Throwable e) {
                Log.d("gba", "Cannot create MOGA controller: " + e.getMessage());
            }

            // Must come after surfaceView exists, because the on-screen controls are built on it.
            this.applyPreferences();
            this.initNfcLink();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.emulator, menu);
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // Ends the suspension that showOptionsMenu started.
        this.emulatorThread.unsuspend();
    }

    /**
     * Stops input callbacks, ends any link, releases the renderer, thread and audio, and closes
     * the NFC socket. Consoles are closed only when the activity is finishing and no other
     * instance is alive.
     */
    @Override
    protected void onDestroy() {
        --instanceCount;
        super.onDestroy();
        Iterator it = this.inputs.iterator();
        while (it.hasNext()) {
            InputSource input = (InputSource) it.next();
            input.clearListener();
        }

        this.disconnectLink();
        this.releaseEmulator();
        this.closeLinkServer();
        if (this.isFinishing() && instanceCount == 0) {
            this.setActiveConsole((Console) null);
            this.link.closeAll();
        }

        if (this.surfaceView != null) {
            this.surfaceView.getHolder().removeCallback(this.surfaceCallback);
        }

        if (this.emulatorPrefs != null) {
            this.emulatorPrefs.unregisterOnSharedPreferenceChangeListener(this.prefsListener);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (this.keyRemapper != null) {
            // A null translation means the remapper swallowed the key, so it is reported as
            // handled.
            if ((event = this.keyRemapper.translate(event)) == null) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Back opens the options menu unless the on-screen menu is visible or keyInput handles the
     * menu key. Both paths return true, so Back never closes the activity. Camera and search keys
     * are swallowed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (this.onScreenControls != null && this.onScreenControls.isMenuVisible() || this.keyInput.handlesMenuKey()) {
                    break;
                }
                this.showOptionsMenu();
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_SEARCH:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onNewIntent(Intent newIntent) {
        if ("android.nfc.action.NDEF_DISCOVERED".equals(newIntent.getAction())) {
            Parcelable[] messages = newIntent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
            Uri uri;
            if ((uri = this.nfcSupport.createMessageBuilder(messages[0]).getUri(0)) != null) {
                this.connectWifiClient(uri.getHost(), uri.getPort());
            }
        } else if (newIntent.getData() != null) {
            File currentFile = new File(this.getIntent().getData().getPath());
            File newFile;
            // Only a different file replaces the session: all consoles are closed, the new intent
            // is kept, and the new ROM is loaded. The same path is ignored.
            if ((newFile = new File(newIntent.getData().getPath())).compareTo(currentFile) != 0) {
                this.setActiveConsole((Console) null);
                this.link.closeAll();
                this.setIntent(newIntent);
                if (!this.loadRom(newFile.getAbsolutePath())) {
                    this.finish();
                }
            }
        }

    }

    /**
     * Most items open a dialog or activity. Fast forward toggles directly, and any id not listed
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_load_state:
                this.openLoadStateDialog();
                break;
            case R.id.menu_save_state:
                this.openSaveStateDialog();
                break;
            case R.id.menu_fast_forward:
                this.setFastForward(!this.fastForward);
                break;
            case R.id.menu_cheats:
                this.startActivity(new Intent(this, CheatsActivity.class));
                break;
            case R.id.menu_settings:
                this.startActivity(new Intent(this, EmulatorSettings.class));
                break;
            case R.id.menu_screenshot:
                this.takeScreenshot();
                break;
            case R.id.menu_reset:
                this.showDialogFragment(new ResetDialog());
                break;
            case R.id.menu_link_play:
                this.showDialogFragment(new LinkTypeDialog());
                break;
            case R.id.menu_another_game:
                this.createRomListDialog().show();
                break;
            case R.id.menu_link_disconnect:
                this.disconnectLink();
                break;
            case R.id.menu_switch_console:
                this.createConsoleSwitchDialog().show();
                break;
            case R.id.menu_close:
                // The confirmation is on until its box is unticked (onCloseConfirmed).
                if (this.emulatorPrefs.getBoolean("confirmOnClose", true)) {
                    this.showDialogFragment(new CloseRomDialog());
                } else {
                    this.closeConsole();
                }
                break;
            case R.id.menu_close_all:
                this.showDialogFragment(new CloseAllDialog());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the thread and lets each input source stop its own listening.
        this.emulatorThread.pause();
        Iterator it = this.inputs.iterator();

        while (it.hasNext()) {
            InputSource input = (InputSource) it.next();
            input.onPause();
        }

    }

    /**
     * Recomputed before each show. Fast forward and cheats are hidden while linked, console
     * switching and "close all" need at least two consoles, and link play needs canStartLink.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem fastForwardItem = menu.findItem(R.id.menu_fast_forward);
        int titleId;
        if (this.fastForward) {
            titleId = R.string.no_fast_forward;
        } else {
            titleId = R.string.fast_forward;
        }
        fastForwardItem.setTitle(titleId);

        int consoleCount = this.link.getConsoles().size();
        boolean linked = this.linkConnection != null;
        MenuItem item = menu.findItem(R.id.menu_switch_console);
        item.setVisible(consoleCount > 1);
        item = menu.findItem(R.id.menu_close_all);
        item.setVisible(consoleCount > 1);
        item = menu.findItem(R.id.menu_link_disconnect);
        item.setVisible(linked);
        item = menu.findItem(R.id.menu_fast_forward);
        item.setVisible(!linked);
        item = menu.findItem(R.id.menu_cheats);
        item.setVisible(!linked);
        menu.findItem(R.id.menu_link_play).setVisible(this.canStartLink());
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Iterator it = this.inputs.iterator();

        while (it.hasNext()) {
            InputSource input = (InputSource) it.next();
            input.onResume();
        }

        // Shows the link ROM dialog that onActivityResult marked as pending.
        if (this.linkRomPending) {
            this.linkRomPending = false;
            this.showDialogFragment(new EmulatorActivity.LinkRomDialog());
        }

        // Without window focus the thread stays paused until onWindowFocusChanged resumes it.
        if (this.hasWindowFocus()) {
            this.emulatorThread.resume();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("inFastForward", this.fastForward);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Iterator it = this.inputs.iterator();

        while (it.hasNext()) {
            InputSource input = (InputSource) it.next();
            // Each source rereads its settings on every start, so changes made in the settings
            // screens take effect.
            input.loadPreferences(this.emulatorPrefs);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Battery saves are written only when this is the sole instance.
        if (instanceCount == 1) {
            Iterator it = this.link.getConsoles().iterator();

            while (it.hasNext()) {
                Console console = (Console) it.next();
                console.saveBattery();
            }
        }

        // Autosave writes slot 10 only when one console is open, so not during a two-console link
        // session.
        if (this.link.getConsoles().size() == 1 && this.emulatorPrefs.getBoolean("autoSave", false)) {
            this.saveSlot(this.link.current, 10);
        }

    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        this.emulatorThread.onTrackball(event.getX(), event.getY());
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            boolean lowProfile;
            // Low profile needs both full screen and the fullScreenImmersive preference.
            if (this.fullScreen && this.emulatorPrefs.getBoolean("fullScreenImmersive", false)) {
                lowProfile = true;
            } else {
                lowProfile = false;
            }

            DeviceCompat.setLowProfile(this.surfaceView, lowProfile);
        }

        // Losing focus, for example to a dialog or the menu, pauses emulation; regaining it
        // resumes.
        if (this.emulatorThread != null) {
            if (!hasFocus) {
                this.emulatorThread.pause();
            } else {
                this.emulatorThread.resume();
            }
        }

    }

    void resetConsole() {
        // A linked reset never boots the BIOS and tells the peer to reset too.
        if (this.linkConnection == null) {
            this.link.current.reset(this.emulatorPrefs.getBoolean("bootBios", false));
        } else {
            this.link.current.reset(false);
            this.linkConnection.sendReset();
        }

    }

    /**
     * Returns true when Bluetooth is already on. Otherwise it asks the system to enable it and
     * returns false, and the flow continues in onActivityResult with requestCode (4 or 5).
     */
    @SuppressLint("InlinedApi")
    boolean ensureBluetoothEnabled(int requestCode) {
        boolean returnCode;
        if (DeviceCompat.isBluetoothEnabled()) {
            returnCode = true;
        } else {
            this.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), requestCode);
            returnCode = false;
        }

        return returnCode;
    }

    /**
     * Ignored when no link is active, so late messages after a disconnect do nothing. Message 1
     * means connected, 2 an error or disconnect, 3 a request for this side's ROM identity, 4 the
     * peer's ROM info, and 5 a request for a state snapshot.
     */
    void handleLinkMessage(Message msg) {
        if (this.linkConnection != null) {
            this.emulatorThread.suspend();
            switch (msg.what) {
                case 1:
                    if (this.progressDialog != null) {
                        this.progressDialog.dismiss();
                        this.progressDialog = null;
                    }
                    this.onLinkStarted();
                    break;
                case 2:
                    if (this.progressDialog != null) {
                        // While the connecting dialog is still up, the error is shown as a dialog
                        // chosen by arg1; after connecting it becomes a short toast.
                        this.createLinkErrorDialog(msg.arg1).show();
                    } else {
                        Toast.makeText(this, R.string.link_disconnected, Toast.LENGTH_SHORT).show();
                    }
                    this.disconnectLink();
                    break;
                case 3: {
                    Console console = this.link.current;
                    // Cheats are cleared for the session, and the ROM hash and file name are sent
                    // to the peer.
                    console.getSession().clear();
                    this.linkConnection.sendStrings(console.getRomHash(), console.getRomFile().getName());
                    break;
                }
                case 4: {
                    // the remote side asks for a ROM: [0] is its name, [1] its file name
                    String[] romInfo = (String[]) msg.obj;
                    // The peer's ROM is first opened from what the Link already holds. Failing
                    // that, a file of the same name is looked for beside the current ROM: current
                    // /roms/a.gba and name "b.gba" give /roms/b.gba.
                    if (this.openConsole(romInfo[0]) == null) {
                        File romFile = new File(this.link.current.getRomFile().getParentFile(), romInfo[1]);
                        // A name that is not a plain file name, such as "../b.gba", skips the
                        // lookup. The user is then asked to locate the game.
                        if (!isPlainFileName(romInfo[1]) || this.loadMatchingRom(romInfo[0], romFile.getAbsolutePath()) == null) {
                            this.linkRomName = romInfo[0];
                            this.showDialogFragment(new LinkRomDialog());
                        }
                    }
                    break;
                }
                case 5:
                    this.linkConnection.sendData(this.link.current.saveStateToMemory());
                    break;
                default:
                    break;
            }
            this.emulatorThread.unsuspend();
        }
    }

    /**
     * Applies a single changed preference. An unknown key changes nothing. The rumble and solar
     * keys act only when the current console lists that addon.
     */
    void onPreferenceChanged(SharedPreferences prefs, String key) {
        String sensorMode;
        if ("maxFrameSkips".equals(key)) {
            this.emulatorThread.setMaxFrameSkips(prefs.getInt(key, 2));
        } else if ("enableSound".equals(key)) {
            boolean enabled = prefs.getBoolean(key, true);
            // Sound is created only when turned on and missing, and released only when turned off
            // and present. applyAudioTrack runs either way.
            if (enabled && this.audioTrack == null) {
                this.audioTrack = createAudioTrack(prefs);
            } else if (!enabled && this.audioTrack != null) {
                this.audioTrack.release();
                this.audioTrack = null;
            }

            this.applyAudioTrack(this.audioTrack);
        } else if ("soundVolume".equals(key)) {
            if (this.audioTrack != null) {
                float volume = (float) prefs.getInt("soundVolume", 100) / 100.0F;
                DeviceCompat.setVolume(this.audioTrack, volume);
            }
        } else if ("soundFrequency".equals(key)) {
            if (prefs.getBoolean("enableSound", true)) {
                if (this.audioTrack != null) {
                    this.audioTrack.release();
                }
                // createAudioTrack may return null, in which case applyAudioTrack turns sound off.
                this.audioTrack = createAudioTrack(prefs);
                this.applyAudioTrack(this.audioTrack);
            }
        } else if ("useSensor".equals(key)) {
            sensorMode = prefs.getString(key, null);
            // Any mode other than null or "none" keeps a single OrientationInput registered.
            if (sensorMode != null && !sensorMode.equals("none")) {
                if (this.sensorInput == null) {
                    this.sensorInput = new OrientationInput(this);
                    this.addInput(this.sensorInput);
                }
            } else if (this.sensorInput != null) {
                this.removeInput(this.sensorInput);
                this.sensorInput = null;
            }
        } else if ("enableVKeypad".equals(key)) {
            if (!prefs.getBoolean(key, true)) {
                if (this.onScreenControls != null) {
                    this.removeInput(this.onScreenControls);
                    this.onScreenControls = null;
                }
            } else if (this.onScreenControls == null) {
                this.onScreenControls = new OnScreenControls(this.surfaceView);
                this.addInput(this.onScreenControls);
            }
        } else if ("enableRumble".equals(key)) {
            if (this.link.current.addons.contains("rumble")) {
                this.updateInputSensor("rumble", prefs);
            }
        } else {
            if ("gyroSensitivity".equals(key)) {
                // The new sensitivity, default 5, goes to every attached peripheral that accepts
                // it.
                Iterator it = this.activeSensors.values().iterator();
                while (it.hasNext()) {
                    Peripheral value;
                    if ((value = (Peripheral) it.next()) instanceof SensitivityListener) {
                        ((SensitivityListener) value).setSensitivity(prefs.getInt(key, 5));
                    }
                }
            } else if ("solarEmulation".equals(key)) {
                if (this.link.current.addons.contains("solar")) {
                    this.updateInputSensor("solar", prefs);
                }
            } else if ("fullScreenMode".equals(key)) {
                boolean fullScreenMode = prefs.getBoolean("fullScreenMode", true);
                // The window's fullscreen flag is changed only when the setting actually differs.
                if (this.fullScreen != fullScreenMode) {
                    this.fullScreen = fullScreenMode;
                    WindowManager.LayoutParams params;
                    (params = this.getWindow().getAttributes()).flags = fullScreenMode ? params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN : (params.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    this.getWindow().setAttributes(params);
                }
            } else if (!"screenOrientation".equals(key) && !"lockScreenOrientation".equals(key)) {
                if ("enableCheats".equals(key)) {
                    if (this.linkConnection == null) {
                        this.syncCheats();
                    }
                } else if ("fastForwardSpeed".equals(key)) {
                    if (this.fastForward) {
                        this.updateFastForwardSpeed();
                    }
                } else if ("fastForwardTrigger".equals(key)) {
                    this.fastForwardHold = "hold".equals(prefs.getString(key, (String) null));
                    // Switching to hold mode turns off any fast forward that is running, so the
                    // next press starts from off.
                    if (this.fastForwardHold && this.fastForward) {
                        this.setFastForward(false);
                    }
                }
            } else {
                // Both orientation keys lead to the same recomputation of the orientation lock.
                this.setRequestedOrientation(this.getOrientationLock(prefs));
            }
        }

    }

    /**
     * The browser starts at the current ROM file, limited to the ROM filters, and returns under
     * requestCode.
     */
    void openRomBrowser(int requestCode, int titleId) {
        Intent intent = new Intent(this, FileBrowserActivity.class);
        intent.putExtra("title", this.getString(titleId));
        intent.putExtra("filters", this.getResources().getStringArray(R.array.gba_rom_filters));
        intent.setData(Uri.fromFile(this.link.current.getRomFile()));
        this.startActivityForResult(intent, requestCode);
    }

    private void setFastForward(boolean fastForward) {
        this.fastForward = fastForward;
        // The speed changes while the emulator thread is suspended.
        this.emulatorThread.suspend();
        this.updateFastForwardSpeed();
        this.emulatorThread.unsuspend();
    }

    /**
     * Hosts on port 6374, or on any free port when that one is busy. A toast is shown when Wi-Fi
     * is unavailable.
     */
    void hostWifiGame() {
        if (this.canStartLink()) {
            ServerSocket serverSocket;
            if ((serverSocket = this.createWifiServerSocket(6374)) == null) {
                Toast.makeText(this, R.string.wifi_not_available, Toast.LENGTH_SHORT).show();
            } else {
                this.startWifiServer(serverSocket);
            }
        }

    }

    /**
     * enableGl, default true, chooses GlRenderer; otherwise SurfaceRenderer.
     */
    Renderer createRenderer(SurfaceHolder surface) {
        return this.emulatorPrefs.getBoolean("enableGl", true) ? new GlRenderer(surface) : new SurfaceRenderer(surface);
    }

    LayoutProvider createVideoLayout() {
        DefaultLayoutProvider defaultLayout = new DefaultLayoutProvider(this);
        // The layout comes from the chosen skin profile, with the default layout as fallback.
        return new SkinLayoutProvider(LayoutsActivity.getProfile(this.emulatorPrefs), defaultLayout);
    }

    private void showDialogFragment(DialogFragment fragment) {
        fragment.show(this.getSupportFragmentManager(), (String) null);
    }

    /**
     * Landscape, portrait and reverse landscape are returned as parsed. For any other value, when
     * a sensitivity-aware peripheral is attached and the gsv(27) preference is set, the current
     * orientation is locked.
     */
    @SuppressLint("InlinedApi")
    private int getOrientationLock(SharedPreferences prefs) {
        int orientation = EmulatorSettings.parseOrientation(prefs.getString(this.gsv(7), this.gsv(22)));
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                break;
            default:
                boolean hasMotionSensor = false;
                Iterator it = this.activeSensors.values().iterator();
                while (it.hasNext()) {
                    if (!((Peripheral) it.next() instanceof SensitivityListener)) {
                        continue;
                    }
                    hasMotionSensor = true;
                    break;
                }

                // motion sensors need a fixed orientation: lock the current one
                if (hasMotionSensor && prefs.getBoolean(this.gsv(27), false)) {
                    label64:
                    switch (this.getResources().getConfiguration().orientation) {
                        case 1:
                            switch (this.getWindowManager().getDefaultDisplay().getOrientation()) {
                                case Surface.ROTATION_180:
                                case Surface.ROTATION_270:
                                    if (Build.VERSION.SDK_INT >= 9) {
                                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                                        break label64;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case 2:
                            switch (this.getWindowManager().getDefaultDisplay().getOrientation()) {
                                case Surface.ROTATION_180:
                                case Surface.ROTATION_270:
                                    if (Build.VERSION.SDK_INT >= 9) {
                                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                        break label64;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
        return orientation;
    }

    /**
     * A link needs exactly one open console and no connection already in progress.
     */
    boolean canStartLink() {
        return this.link.getConsoles().size() == 1 && this.linkConnection == null;
    }

    /**
     * Accepts only a single non-empty path segment. "b.gba" passes. ".", "..", "dir/b.gba", "a\\b"
     * and any name containing a NUL character fail, as does anything File.getName would shorten.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && name.equals(new File(name).getName());
    }

    void pickBluetoothDevice() {
        // The chosen address comes back as request 6.
        this.startActivityForResult(new Intent(this, BluetoothDeviceListActivity.class), 6);
    }

    /**
     * Native lookup that returns a string by index. The results serve as preference keys, console
     * option names, system service names and a file suffix.
     */
    native String gsv(int index);

    public static class CloseAllDialog extends DialogFragment implements DialogInterface.OnClickListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.close_all).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.confirm_close_all).setPositiveButton(R.string.close_all, this).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finishing the activity leads onDestroy to close all consoles when this is the last
            // instance.
            this.getActivity().finish();
        }
    }

    public static class CloseRomDialog extends DialogFragment implements DialogInterface.OnClickListener {
        public CloseRomDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.close).setIcon(android.R.drawable.ic_dialog_alert).setView(this.getActivity().getLayoutInflater().inflate(R.layout.close_rom_dialog, null))
                    .setPositiveButton(R.string.close, this).setNegativeButton(android.R.string.cancel, null).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The checkbox state goes to onCloseConfirmed, which stops asking when it is unticked.
            CheckBox checkBox = (CheckBox) ((Dialog) dialog).findViewById(R.id.confirm_on_close);
            boolean checked = checkBox.isChecked();
            EmulatorActivity activity = (EmulatorActivity) this.getActivity();
            activity.onCloseConfirmed(checked);
        }
    }

    public static class ResetDialog extends DialogFragment implements DialogInterface.OnClickListener {
        public ResetDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.reset).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.confirm_reset).setPositiveButton(R.string.reset, this).setNegativeButton(android.R.string.cancel, null).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            EmulatorActivity activity = (EmulatorActivity) this.getActivity();
            // resetConsole decides between a local reset and a linked one.
            activity.resetConsole();
        }
    }

    public static class LinkRomDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Not cancelable, so the user must either locate the game or disconnect.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.link_remote).setMessage(R.string.link_load_rom_message).setPositiveButton(R.string.locate_game, this).setNegativeButton(R.string.link_disconnect, this).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            EmulatorActivity activity = (EmulatorActivity) getActivity();
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    activity.disconnectLink();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // The file picked for the peer comes back as request 7.
                    activity.openRomBrowser(7, R.string.locate_game_title);
                    break;
                default:
                    break;
            }
        }
    }

    public static class LinkTypeDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            List<String> linkTypes;
            // The item order fixes the indices onClick expects. Without Bluetooth only the Wi-Fi
            // entries 0 and 1 exist.
            if (DeviceCompat.hasBluetooth()) {
                linkTypes = new ArrayList<String>();
                linkTypes.add(getString(R.string.wifi_server));
                linkTypes.add(getString(R.string.wifi_client));
                linkTypes.add(getString(R.string.bluetooth_server));
                linkTypes.add(getString(R.string.bluetooth_client));
            } else {
                linkTypes = new ArrayList<String>();
                linkTypes.add(getString(R.string.wifi_server));
                linkTypes.add(getString(R.string.wifi_client));
            }
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.link_remote).setItems(linkTypes.toArray(new CharSequence[linkTypes.size()]),
                    this).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            EmulatorActivity activity = (EmulatorActivity) getActivity();
            switch (which) {
                case 0:
                    activity.hostWifiGame();
                    break;
                case 1:
                    activity.showDialogFragment(new AddServerDialog());
                    break;
                case 2:
                    // If Bluetooth is off, the enable request returns as code 4 for the server or
                    // 5 for the client.
                    if (activity.ensureBluetoothEnabled(4)) {
                        activity.startBluetoothServer();
                    }
                    break;
                case 3:
                    if (activity.ensureBluetoothEnabled(5)) {
                        activity.pickBluetoothDevice();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static class ActivityHandler extends Handler {
        private final WeakReference activityRef;

        public ActivityHandler(EmulatorActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EmulatorActivity activity;
            // Messages are dropped once the activity has been collected.
            if ((activity = (EmulatorActivity) this.activityRef.get()) != null) {
                activity.handleLinkMessage(msg);
            }

        }
    }

    /**
     * Manages the renderer for the surface. surfaceCreated builds it on the emulator thread.
     * surfaceChanged records the surface size in consoleWidth and consoleHeight and recomputes the
     * layout. drawFrame draws each frame through the listener given to attachRenderer, and
     * surfaceDestroyed releases it.
     */
    private final class SurfaceCallback implements SurfaceHolder.Callback, EmulatorThread.EmulatorListener {
        Map layoutRects;
        Renderer renderer;
        SurfaceHolder pendingHolder;
        int consoleWidth;
        int consoleHeight;
        private LayoutProvider layoutProvider;
        private boolean scaled;

        private SurfaceCallback() {
        }

        public void updateVideoLayout() {
            // A size of 0, as after surfaceDestroyed, means there is no surface yet, so layout is
            // skipped.
            if (this.consoleWidth != 0 && this.consoleHeight != 0) {
                this.layoutRects = this.layoutProvider.getLayout(this.consoleWidth, this.consoleHeight, EmulatorActivity.this.landscape);
                Rect rect;
                // Stretch to fit applies only when the surface is at least as wide as it is tall,
                // and then the video fills all of it. Otherwise the "video" rect is taken out of
                // the map, and the rects left over are the button positions.
                if (this.consoleWidth >= this.consoleHeight && EmulatorActivity.this.emulatorPrefs.getBoolean("stretchToFit", false)) {
                    rect = new Rect(0, 0, this.consoleWidth, this.consoleHeight);
                } else {
                    rect = (Rect) this.layoutRects.remove("video");
                }

                // For example, a 1280 by 720 surface with a 960 by 640 video rect is scaled, so
                // beginFrame is told to clear.
                this.scaled = rect.width() < this.consoleWidth || rect.height() < this.consoleHeight;
                final Rect videoRect = rect;
                emulatorThread.runOnEmulatorThread(new Runnable() {
                    @Override
                    public void run() {
                        renderer.setSize(consoleWidth, consoleHeight);
                        emulatorThread.setVideoRect(renderer, videoRect);
                        if (onScreenControls != null) {
                            onScreenControls.rebuildButtons(renderer, layoutRects);
                        }
                    }
                });
                this.layoutRects = null;
            }
        }

        @Override
        public void drawFrame() {
            // The frame is cleared first when the picture is scaled down. The frame is drawn before the
            // on-screen buttons so the buttons stay on top.
            this.renderer.beginFrame(this.scaled);
            emulatorThread.renderFrame(this.renderer);
            if (onScreenControls != null) {
                onScreenControls.drawButtons(this.renderer);
            }
            this.renderer.endFrame();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Size changes are ignored until a renderer exists.
            if (this.renderer != null) {
                this.consoleWidth = width;
                this.consoleHeight = height;
                this.updateVideoLayout();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Builds the layout provider on this thread, while the renderer itself is created and
            // attached on the emulator thread.
            this.layoutProvider = EmulatorActivity.this.createVideoLayout();
            this.pendingHolder = holder;
            emulatorThread.runOnEmulatorThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        renderer = createRenderer(pendingHolder);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // If creation fails, renderer stays null and nothing is attached, so
                        // surfaceChanged later does nothing.
                        return;
                    }
                    emulatorThread.attachRenderer(applyRendererSettings(renderer), SurfaceCallback.this);
                    if (onScreenControls != null) {
                        onScreenControls.onRenderReady(renderer);
                    }

                }
            });
            this.pendingHolder = null;
            // Warns once per process, and only when the GL renderer runs in software.
            if (!glWarningShown && this.renderer instanceof GlRenderer) {
                glWarningShown = true;
                if (((GlRenderer) this.renderer).isSoftware()) {
                    EmulatorActivity.this.showAlertDialog(R.string.opengl_renderer_warning);
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (this.renderer != null) {
                // Detaching and releasing run on the emulator thread, while the fields here are
                // reset at once.
                emulatorThread.runOnEmulatorThread(new Runnable() {
                    @Override
                    public void run() {
                        emulatorThread.detachRenderer(renderer);
                        if (onScreenControls != null) {
                            onScreenControls.onRendererReleased(renderer);
                        }

                        renderer.release();
                    }
                });
                // Clearing the sizes makes updateVideoLayout skip until a new surface reports its
                // size.
                this.renderer = null;
                this.layoutProvider = null;
                this.consoleWidth = 0;
                this.consoleHeight = 0;
            }
        }
    }

    public static class AddServerDialog extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Static, so the last address and port fill in the next dialog for the rest of the
         * process.
         */
        private static CharSequence lastAddress;
        private static CharSequence lastPort;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.wifi_connect, null);
            EditText portField = (EditText) view.findViewById(R.id.port);
            portField.setHint(getActivity().getString(R.string.port_hint, 6374));
            if (lastAddress != null) {
                ((TextView) view.findViewById(R.id.ip_address)).setText(lastAddress);
            }
            if (lastPort != null) {
                portField.setText(lastPort);
            }
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.wifi_client).setView(view).setPositiveButton(
                    R.string.connect, this).setNegativeButton(android.R.string.cancel, null).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Dialog connectDialog = (Dialog) dialog;
            lastAddress = ((TextView) connectDialog.findViewById(R.id.ip_address)).getText();
            lastPort = ((TextView) connectDialog.findViewById(R.id.port)).getText();
            // An empty or non-numeric port stays 0, which connectWifiClient replaces with 6374.
            int port = 0;
            try {
                port = Integer.parseInt(lastPort.toString());
            } catch (NumberFormatException e) {
                ;
            }
            ((EmulatorActivity) getActivity()).connectWifiClient(lastAddress.toString(), port);
        }
    }
}
