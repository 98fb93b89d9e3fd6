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
import android.hardware.SensorManager;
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
 * Runs emulation for the consoles held by the shared Link: surface, input, sound, peripherals,
 * save states and link play.
 */
public class EmulatorActivity extends FragmentActivity {
    private KeyInput keyInput;
    private AudioTrack audioTrack;
    private ServerSocket nfcServerSocket;
    private LinkConnection linkConnection;
    private SharedPreferences emulatorPrefs;
    private SurfaceView surfaceView;
    private boolean fastForward;
    private boolean fastForwardHold;
    private boolean linkRomPending;
    private String linkRomName;
    boolean landscape;
    private ProgressDialog progressDialog;
    private final KeyRemapper keyRemapper = KeyRemapper.createIfEnabled();
    private NfcSupport nfcSupport;
    private final BroadcastReceiver scanModeReceiver = new BroadcastReceiver() {

        @Override
        @SuppressLint("InlinedApi")
        public void onReceive(Context context, Intent intent) {
            if (android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(intent.getAction())) {
                int var3 = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_SCAN_MODE, 0);
                // This is the Bluetooth server dialog; the receiver is registered only while it
                // shows. -3 is the neutral button.
                Button var4 = progressDialog.getButton(-3);
                // The button is disabled while the device is discoverable and re-enabled when
                // discoverability ends.
                if (var3 == android.bluetooth.BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                    var4.setText(R.string.discoverable_now);
                    var4.setEnabled(false);
                } else {
                    var4.setText(R.string.make_discoverable);
                    var4.setEnabled(true);
                }
            }
        }
    };
    private ArrayList inputs;
    private OrientationInput sensorInput;
    private final InputSource.StateListener inputListener = new InputSource.StateListener() {
        private int lastState;

        @Override
        public void onStateChanged() {
            Iterator var1 = inputs.iterator();

            int var2;
            // Every source's state is ORed together, so a key held on any one source stays held
            // until all sources have released it.
            for (var2 = 0; var1.hasNext(); var2 |= ((InputSource) var1.next()).getState()) {
                ;
            }

            // XOR with the previous combined state gives the bits that flipped. For example,
            // 0x20001 followed by 0x00001 gives 0x20000: a hotkey was released while the console
            // key in bit 0 is still held.
            int var3 = lastState ^ var2;
            lastState = var2;
            // the upper bits carry the emulator's own hotkeys, the lower 16 bits the console keys
            if ((-65536 & var3) != 0) {
                handleInputChanges(var2, var3);
            }

            // The console keys are passed on at every change, even when only hotkeys moved, so the
            // emulator always gets the full current key set.
            emulatorThread.setKeys(65535 & var2);
        }
    };
    /**
     * The link connection posts its messages here, and they run handleLinkMessage.
     */
    private final Handler handler = new ActivityHandler(this);
    private EmulatorThread emulatorThread;
    private boolean fullScreen;
    private final EmulatorActivity.SurfaceCallback surfaceCallback = new EmulatorActivity.SurfaceCallback();
    OnScreenControls onScreenControls;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences var1, String var2) {
            // Emulation is suspended while each preference is applied.
            emulatorThread.suspend();
            onPreferenceChanged(var1, var2);
            emulatorThread.unsuspend();
        }
    };
    final Link link = Link.getInstance();
    private final HashMap activeSensors = new HashMap();
    /**
     * These flags limit each warning to once per process.
     */
    private static boolean glWarningShown;
    private static boolean gyroWarningShown;
    private static boolean solarWarningShown;
    /**
     * Counts live activities. The count decides who writes battery saves and whether consoles are
     * closed on destroy.
     */
    private static int instanceCount;

    public EmulatorActivity() {
        super();
        this.inputs = new ArrayList();
    }

    private Peripheral updateInputSensor(String name, SharedPreferences prefs) {
        // A peripheral already active under this name is detached first, so each name has at most
        // one attached peripheral.
        Peripheral sensor = (Peripheral) this.activeSensors.remove(name);
        if (sensor != null) {
            sensor.detach();
            sensor = null;
        }

        if ("rumble".equals(name)) {
            if (prefs.getBoolean(this.gsv(19), true)) {
                Vibrator vibrator = (Vibrator) this.getSystemService(this.gsv(20));
                if (DeviceCompat.hasVibrator(vibrator)) {
                    sensor = new Rumble(vibrator, this.emulatorThread);
                }
            }
        } else if ("gyro".equals(name)) {
            SensorManager sensorManager = (SensorManager) this.getSystemService(this.gsv(22));
            // Sensor type 4 is the gyroscope. Without one, GyroButtons stands in, and the warning
            // appears only once per process.
            if (sensorManager.getSensorList(4).size() > 0) {
                sensor = new GyroSensor(sensorManager, this.emulatorThread);
            } else {
                if (!gyroWarningShown) {
                    gyroWarningShown = true;
                    this.showAlertDialog(R.string.gyro_warning);
                }

                sensor = new GyroButtons(this.emulatorThread);
            }
        } else if ("tilt".equals(name)) {
            SensorManager sensorManager = (SensorManager) this.getSystemService(this.gsv(22));
            // Type 1 is the accelerometer. Without one, no peripheral is made and the warning is
            // shown on every call.
            if (sensorManager.getSensorList(1).size() > 0) {
                sensor = new TiltSensor(sensorManager, this.getWindowManager(), this.emulatorThread);
            } else {
                this.showAlertDialog(R.string.tilt_warning);
            }
        } else if ("solar".equals(name)) {
            // The light sensor (type 5) is used only when it is chosen in preferences and present.
            // Every other case falls back to SolarButtons.
            if ("light_sensor".equals(prefs.getString(this.gsv(25), (String) null))) {
                SensorManager sensorManager = (SensorManager) this.getSystemService(this.gsv(22));
                if (sensorManager.getSensorList(5).size() > 0) {
                    sensor = new LightSensor(sensorManager, this.emulatorThread);
                }
            }

            if (sensor == null) {
                sensor = new SolarButtons(this.emulatorThread);
                if (!solarWarningShown) {
                    solarWarningShown = true;
                    this.showAlertDialog(R.string.solar_warning);
                }
            }
        }

        // A null result is not stored, so the name stays out of activeSensors.
        if (sensor != null) {
            this.activeSensors.put(name, sensor);
        }

        return sensor;
    }

    /**
     * Only one progress dialog exists at a time, and any earlier one is dismissed. Back cannot
     * cancel it. The Cancel button clears the field first, so disconnectLink does not dismiss the
     * dialog again.
     */
    private ProgressDialog showProgressDialog(CharSequence title, CharSequence msg) {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

        this.progressDialog = new ProgressDialog(this);
        ProgressDialog var3 = this.progressDialog;
        var3.setIndeterminate(true);
        var3.setCancelable(false);
        var3.setTitle(title);
        var3.setMessage(msg);
        var3.setButton(-2, this.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface var1, int var2) {
                progressDialog = null;
                disconnectLink();
            }
        });
        return var3;
    }

    private static AudioTrack createAudioTrack(SharedPreferences prefs) {
        int sampleRateInHz = EmulatorSettings.parseSoundFrequency(prefs.getString("soundFrequency", null));
        // 3 and 2 are the platform constants for stereo output and 16-bit PCM.
        int bufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, 3, 2);
        // The buffer is at least 8820 bytes, even when the platform minimum is smaller. That is
        // 2205 stereo 16-bit frames, or 50 ms at 44100 Hz.
        if (8820 >= bufferSizeInBytes) {
            bufferSizeInBytes = 8820;
        }

        // Stream 3 is the music stream, and mode 1 is streaming.
        AudioTrack var4 = new AudioTrack(3, sampleRateInHz, 3, 2, bufferSizeInBytes, 1);
        if (var4.getState() != 1) {
            // A track that failed to initialize (any state other than 1, STATE_INITIALIZED) is
            // released and null is returned, so emulation runs without sound.
            var4.release();
            var4 = null;
        } else {
            // The volume preference is a percentage: 100 maps to 1.0 and 50 to 0.5.
            DeviceCompat.setVolume(var4, (float) prefs.getInt("soundVolume", 100) / 100.0F);
        }

        return var4;
    }

    private void applyAudioTrack(AudioTrack track) {
        this.emulatorThread.setAudioTrack(track);
        // With no track, volume keys go back to the default stream; Integer.MIN_VALUE is
        // USE_DEFAULT_STREAM_TYPE.
        this.setVolumeControlStream(track != null ? 3 : Integer.MIN_VALUE);
        this.link.current.enableSound(track != null);
    }

    private Console loadMatchingRom(String expectedName, String romPath) {
        Console var4 = null;
        String var5;
        // A console is returned only when the chosen file has the name the peer asked for; a
        // different ROM is unloaded again and null is returned.
        if ((var5 = this.link.loadRom(romPath, this.emulatorPrefs.getBoolean(this.gsv(17), true))) != null) {
            if (!var5.equals(expectedName)) {
                this.link.unloadRom(var5);
            } else {
                var4 = this.openConsole(var5);
            }
        }

        return var4;
    }

    private boolean loadRom(String romPath) {
        boolean loaded = true;
        String romName = this.link.loadRom(romPath, this.emulatorPrefs.getBoolean(this.gsv(17), true));
        Log.w("EmuDebug", "loadRom var2 = " + romName + ", var2 len = " + (romName == null ? 0 : romName.length()));
        if (romName == null) {
            Toast.makeText(this, R.string.load_rom_failed, 1).show();
            loaded = false;
        } else {
            Log.w("EmuDebug", "chay vao day roi, var1 = " + romPath);
            Console console = this.link.openConsole(romName);
            console.open(new File(romPath));
            this.startEmulatorService();
            this.startConsole(console);
        }

        return loaded;
    }

    private ServerSocket createWifiServerSocket(int port) {
        WifiInfo wifiInfo = ((WifiManager) this.getSystemService(this.gsv(36))).getConnectionInfo();
        int ipAddress;
        // An address of 0 means Wi-Fi has no IPv4 address. null is returned, and callers report
        // Wi-Fi unavailable or push no NFC message.
        if (wifiInfo != null && (ipAddress = wifiInfo.getIpAddress()) != 0) {
            InetAddress inetAddress = null;

            try {
                // WifiInfo reports the IPv4 address as an int with the first octet in the low
                // byte, so the bytes are taken lowest first: 0x0100A8C0 gives 192.168.0.1.
                inetAddress = InetAddress.getByAddress(new byte[]{(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)});
            } catch (UnknownHostException var5) {
                // On failure inetAddress stays null, and the socket then binds to all local
                // addresses.
                ;
            }

            try {
                // The backlog is 1 because a link takes a single peer.
                return new ServerSocket(port, 1, inetAddress);
            } catch (IOException var4) {
                // fall back to any free port
                if (port != 0) {
                    try {
                        return new ServerSocket(0, 1, inetAddress);
                    } catch (IOException var3) {
                        ;
                    }
                }
            }
        }

        return null;
    }

    void connectWifiClient(String host, int port) {
        if (this.canStartLink()) {
            InetAddress socketAddress = null;
            if (AddressUtils.isValidAddress(host)) {
                try {
                    socketAddress = InetAddress.getByName(host);
                } catch (UnknownHostException var5) {
                    socketAddress = null;
                }
            }

            // An address that fails the check or does not resolve shows a toast, and no connection
            // is made.
            if (socketAddress == null) {
                Toast.makeText(this, R.string.invalid_ip_address, 0).show();
            } else {
                // Ports outside 1..65535, including 0 from an empty field, fall back to 6374.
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
                        // The server socket is made lazily on a free port and kept until a push
                        // completes, so repeated NFC taps advertise the same address and port.
                        if (nfcServerSocket == null) {
                            nfcServerSocket = createWifiServerSocket(0);
                        }

                        if (nfcServerSocket != null) {
                            NfcSupport.NdefMessageBuilder var1;
                            (var1 = nfcSupport.createMessageBuilder()).addUri(Uri.parse("gbalink://" + nfcServerSocket.getInetAddress().getHostAddress() + ':' + nfcServerSocket.getLocalPort()));
                            return var1;
                        }
                    }

                    return null;
                }

                @Override
                public void onPushComplete() {
                    // Push completion is handed to the activity handler, so the link starts on the
                    // handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (canStartLink()) {
                                emulatorThread.suspend();
                                startWifiServer(nfcServerSocket);
                                emulatorThread.unsuspend();
                                // The socket now belongs to the link connection. Clearing the
                                // field keeps closeLinkServer from closing a socket that is in
                                // use.
                                nfcServerSocket = null;
                            }

                        }
                    });
                }
            }, this);
        }

    }

    private void closeLinkServer() {
        // Only a socket still waiting for an NFC push is closed here; one passed to
        // startWifiServer is no longer held.
        if (this.nfcServerSocket != null) {
            try {
                this.nfcServerSocket.close();
            } catch (IOException var2) {
                ;
            }

            this.nfcServerSocket = null;
        }

        this.nfcSupport = null;
    }

    private void showOptionsMenu() {
        this.emulatorThread.suspend();
        DeviceCompat.clearLowProfile(this.surfaceView);
        this.openOptionsMenu();
    }

    private void syncCheats() {
        ConsoleSession var1 = this.link.current.getSession();
        boolean var2 = this.emulatorPrefs.getBoolean(this.gsv(30), true);
        // Cheats are reloaded only when the enabled preference and the session's loaded state
        // disagree. When enabled, cheats for every open console are loaded.
        if (var2 != var1.isLoaded()) {
            var1.clear();
            if (var2) {
                Iterator var3 = this.link.getConsoles().iterator();

                while (var3.hasNext()) {
                    Console var4 = (Console) var3.next();
                    var1.load(var4);
                }
            }
        }

    }

    private void applyPreferences() {
        // onPreferenceChanged is replayed for each of these keys, so the startup state matches
        // what a change would produce.
        String[] var1 = new String[]{this.gsv(5), this.gsv(6), this.gsv(7), this.gsv(8), this.gsv(9), this.gsv(10), this.gsv(11), this.gsv(12)};
        SharedPreferences var2 = this.emulatorPrefs;
        String[] var6 = var1;
        int var5 = var1.length;

        String var3;
        for (int var4 = 0; var4 < var5; ++var4) {
            var3 = var6[var4];
            this.onPreferenceChanged(var2, var3);
        }

        View var7 = this.surfaceView;
        boolean var9;
        // Low profile applies only in full screen with the matching preference on.
        if (this.fullScreen && this.emulatorPrefs.getBoolean(this.gsv(13), false)) {
            var9 = true;
        } else {
            var9 = false;
        }

        DeviceCompat.setLowProfile(var7, var9);
    }

    private void closeConsole() {
        // Closing the last console finishes the activity rather than leaving no console active.
        if (this.link.getConsoles().size() <= 1) {
            this.finish();
        } else {
            Console var1 = this.link.current;
            // The console is detached before it is closed, then the first remaining console
            // becomes active.
            this.setActiveConsole((Console) null);
            this.link.closeConsole(var1);
            this.setActiveConsole((Console) this.link.getConsoles().get(0));
        }

    }

    private void startEmulatorService() {
        if (this.emulatorThread == null) {
            this.emulatorThread = new EmulatorThread(this.link);
            this.startService(new Intent(this, EmulatorService.class));
        }

    }

    private void releaseEmulator() {
        if (this.surfaceView != null) {
            // Renderer teardown is posted to the emulator thread, so it must run before that
            // thread is shut down and its field cleared.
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

    private void takeScreenshot() {
        File var1;
        if (this.saveScreenshotToFile((var1 = createScreenshotFile(this.link.current.getRomName())).getAbsolutePath())) {
            Intent var2;
            (var2 = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")).setData(Uri.fromFile(var1));
            this.sendBroadcast(var2);
        }

    }

    private void openLoadStateDialog() {
        String var2;
        // The slot screen opens only when save states exist for this ROM.
        if (SaveSlotsActivity.hasSaveStates(var2 = this.link.current.getRomName())) {
            this.startActivityForResult((new Intent(this, SaveSlotsActivity.class)).putExtra("romName", var2), 1);
        } else {
            Toast.makeText(this, R.string.savestate_not_avail, 0).show();
        }

    }

    private void openSaveStateDialog() {
        String var1 = this.link.current.getRomName();
        this.startActivityForResult((new Intent(this, SaveSlotsActivity.class)).putExtra("romName", var1).putExtra("saveMode", true), 2);
    }

    private void onLinkStarted() {
        // The thread gets the connection only once the link is up. Fast forward is switched off,
        // since it is not allowed during link play.
        this.emulatorThread.setLinkConnection(this.linkConnection);
        if (this.fastForward) {
            this.setFastForward(false);
        }

        ActivityCompat.invalidateOptionsMenu(this);
    }

    private void updateFastForwardSpeed() {
        String var1 = this.emulatorPrefs.getString("fastForwardSpeed", (String) null);
        // Speed is 1.0 when fast forward is off; otherwise it is parsed from the preference.
        this.emulatorThread.setSpeed(this.fastForward ? EmulatorSettings.parseFastForwardSpeed(var1) : 1.0F);
    }

    Renderer.Texture applyRendererSettings(Renderer renderer) {
        // The texture is 240x160, with linear filtering unless it is turned off.
        Renderer.Texture var2 = renderer.createTexture(240, 160, this.emulatorPrefs.getBoolean("linearFiltering", true));
        TextureLoader var3;
        if ((var3 = renderer.getTextureLoader()) != null) {
            String var4 = this.emulatorPrefs.getString("shader", "none");
            if (!"none".equals(var4)) {
                try {
                    // Shaders come from another installed package's assets. If that package is
                    // missing, the error is logged and the texture stays unshaded.
                    var3.loadTexture(var2, var4, this.createPackageContext("com.fastemulator.shaderpack", 0).getAssets());
                } catch (PackageManager.NameNotFoundException var6) {
                    var6.printStackTrace();
                }
            }
        }

        return var2;
    }

    private void configureConsole(Console console) {
        console.loadConfig(this.getAssets());
        SharedPreferences var2 = this.emulatorPrefs;
        if (var2.getBoolean(this.gsv(30), true)) {
            console.getSession().load(console);
        }

        console.setOption(this.gsv(31), var2.getString(this.gsv(31), "auto"));
        console.setOption(this.gsv(34), var2.getString(this.gsv(32), "auto"));
        // The stored value is offset by 8: the default 2 becomes 10.
        console.setIntOption(this.gsv(33), var2.getInt(this.gsv(33), 2) + 8);
        console.setBoolOption(this.gsv(29), var2.getBoolean(this.gsv(29), true));
        console.setBoolOption(this.gsv(35), var2.getBoolean(this.gsv(35), true));
    }

    private Console openConsole(String name) {
        Link var2 = this.link;
        boolean var3 = this.linkConnection.isServerMode();
        Console var4;
        // The console is created with 1 in server mode and 0 otherwise. Link consoles always reset
        // without BIOS boot and are attached to the connection.
        if ((var4 = var2.createConsole(name, var3 ? 1 : 0)) != null) {
            var4.loadConfig(this.getAssets());
            var4.setBoolOption(this.gsv(29), true);
            var4.reset(false);
            this.linkConnection.attachConsole(var4);
        }

        return var4;
    }

    private static File createScreenshotFile(String name) {
        return new File(AppStorage.getScreenshotDir(), name + '_' + System.currentTimeMillis() + ".png");
    }

    private void handleInputChanges(int state, int changes) {
        // Only bits that changed and are now set count, so each hotkey fires on press and not on
        // release. State 0x20000 with changes 0x20000 triggers one quick save; state 0 with the
        // same changes does nothing.
        int var3 = state & changes;
        // 0x20000 quick-saves and 0x10000 quick-loads, both using slot 0 of the console currently
        // shown.
        if ((131072 & var3) != 0) {
            this.quickSave(this.link.current);
        }

        if ((65536 & var3) != 0) {
            this.quickLoad(this.link.current);
        }

        // in hold mode fast forward follows both press and release
        if ((262144 & (!this.fastForwardHold ? var3 : changes)) != 0 && this.linkConnection == null) {
            // In hold mode both press and release toggle, so fast forward runs only while the key
            // is held. The whole branch is skipped during link play.
            this.setFastForward(!this.fastForward);
        }

        // 0x80000 takes a screenshot.
        if ((524288 & var3) != 0) {
            this.takeScreenshot();
        }

        // 0x100000 opens the options menu, which also suspends emulation.
        if ((1048576 & var3) != 0) {
            this.showOptionsMenu();
        }

    }

    private void addInput(InputSource source) {
        source.setListener(this.inputListener);
        this.inputs.add(source);
    }

    private void removeInput(InputSource source) {
        source.clearListener();
        this.inputs.remove(source);
    }

    private void quickLoad(Console console) {
        this.loadSlot(console, 0);
    }

    private void loadSlot(Console console, int saveSlot) {
        File var3;
        if ((var3 = SaveSlotsActivity.getStateFile(console.getRomName(), saveSlot)).exists()) {
            this.loadStateFromFile(console, var3);
        }

    }

    private void loadStateFromFile(Console console, File stateFile) {
        this.emulatorThread.suspend();
        int var3;
        // 0 means success. The state is then pushed to a linked peer so both sides match, and
        // queued audio is flushed.
        if ((var3 = console.loadState(stateFile.getAbsolutePath())) == 0) {
            if (this.linkConnection != null) {
                this.linkConnection.sendData(console.saveStateToMemory());
            }

            if (this.audioTrack != null) {
                this.audioTrack.flush();
            }
        } else {
            // Codes -3 to -5 have their own messages; every other code gets a generic one.
            Toast.makeText(this, getSaveStateErrorResId(var3), 1).show();
        }

        this.emulatorThread.unsuspend();
    }

    private void quickSave(Console console) {
        this.saveSlot(console, 0);
    }

    private void startWifiServer(ServerSocket socket) {
        this.linkConnection = new LinkConnection(this.handler);
        this.linkConnection.listenTcp(socket);
        // The message shows the address and port actually bound, which may differ from 6374.
        this.showProgressDialog(this.getText(R.string.wifi_server), this.getString(R.string.wifi_server_listening, socket.getInetAddress().getHostAddress(), Integer.valueOf(socket.getLocalPort()))).show();
    }

    @SuppressLint("InlinedApi")
    void startBluetoothServer() {
        if (this.canStartLink()) {
            this.linkConnection = new LinkConnection(this.handler);
            this.linkConnection.listenBluetooth();
            ProgressDialog var1;
            (var1 = this.showProgressDialog(this.getText(R.string.bluetooth_server), this.getText(R.string.server_listening))).setButton(-3, this.getText(R.string.make_discoverable), (DialogInterface.OnClickListener) null);
            IntentFilter var2 = new IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            // This registration is paired with the unregister in the dismiss listener.
            this.registerReceiver(this.scanModeReceiver, var2);
            var1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    EmulatorActivity.this.unregisterReceiver(EmulatorActivity.this.scanModeReceiver);
                }
            });
            var1.show();
            // getButton returns the button only after show().
            var1.getButton(-3).setOnClickListener(new View.OnClickListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onClick(View view) {
                    Intent var2 = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                    EmulatorActivity.this.startActivity(var2);
                }
            });
        }

    }

    private Dialog showAlertDialog(int messageId) {
        return (new AlertDialog.Builder(this)).setTitle(android.R.string.dialog_alert_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(messageId).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).show();
    }

    private Dialog createLinkErrorDialog(int linkCode) {
        int var2;
        switch (linkCode) {
            case 2:
                var2 = R.string.link_error_protocol_incompatible;
                break;
            case 3:
                var2 = R.string.link_error_use_bios;
                break;
            default:
                var2 = R.string.link_error_generic;
        }

        return (new AlertDialog.Builder(this)).setTitle(R.string.connect_failed).setIcon(android.R.drawable.ic_dialog_alert).setMessage(var2).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) null).create();
    }

    void disconnectLink() {
        if (this.linkConnection != null) {
            // The progress dialog is closed before the connection is torn down.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }

            this.linkConnection.disconnect(this.link);
            this.linkConnection = null;
            this.emulatorThread.setLinkConnection((LinkConnection) null);
            this.linkRomName = null;
            // Cheats that were cleared for link play are restored according to the preference.
            this.syncCheats();
            ActivityCompat.invalidateOptionsMenu(this);
        }

    }

    private Dialog createRomListDialog() {
        ArrayAdapter var1 = new ArrayAdapter(this, android.R.layout.select_dialog_item, this.link.getConsoles());
        return (new AlertDialog.Builder(this)).setTitle(R.string.load_rom).setAdapter(var1, new DialogInterface.OnClickListener() {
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
        ArrayAdapter var1 = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, this.link.getConsoles());
        return (new AlertDialog.Builder(this)).setTitle(R.string.switch_console).setSingleChoiceItems(var1, this.link.indexOfCurrent(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setActiveConsole((Console) link.getConsoles().get(which));
                dialog.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).create();
    }

    private static int getSaveStateErrorResId(int code) {
        int var1;
        switch (code) {
            case -5:
                var1 = R.string.savestate_error_use_bios;
                break;
            case -4:
                var1 = R.string.savestate_error_rom_mismatch;
                break;
            case -3:
                var1 = R.string.savestate_error_version;
                break;
            default:
                var1 = R.string.savestate_error;
        }

        return var1;
    }

    private boolean saveScreenshotToFile(String path) {
        // Returns true only when the PNG was written and the stream closed. PNG ignores the
        // quality argument.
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
        File var3 = SaveSlotsActivity.getStateFile(console.getRomName(), saveSlot);
        this.saveStateToFile(console, var3);
    }

    private void saveStateToFile(Console console, File stateFile) {
        this.emulatorThread.suspend();
        String var3 = stateFile.getAbsolutePath();
        int var4 = console.saveState(var3);
        // The screenshot is written next to the state file, with a suffix, and only after a
        // successful save.
        if (var4 == 0) {
            this.saveScreenshotToFile(var3 + this.gsv(28));
        }

        this.emulatorThread.unsuspend();
    }

    void startConsole(Console console) {
        this.configureConsole(console);
        this.setActiveConsole(console);
        // Options are set and the console made active before the reset.
        console.reset(this.emulatorPrefs.getBoolean("bootBios", false));
        int var2;
        // When more than one console is open, a toast shows the new console's number.
        if ((var2 = this.link.getConsoles().size()) > 1) {
            Toast.makeText(this, this.getString(R.string.console_number, Integer.valueOf(var2)), 0).show();
        }

    }

    private void connectBluetoothClient(String address) {
        if (this.canStartLink()) {
            this.linkConnection = new LinkConnection(this.handler);
            this.linkConnection.connectBluetooth(address);
            this.showProgressDialog(this.getText(R.string.bluetooth_client), this.getText(R.string.client_connecting)).show();
        }

    }

    void setActiveConsole(Console console) {
        // Setting the console that is already current does nothing. The old console loses its
        // keys, screen buffer, sound and all peripherals before the switch.
        if (this.link.current != console) {
            if (this.link.current != null) {
                Console var2;
                (var2 = this.link.current).setKeys(0);
                var2.setScreenBuffer(null);
                var2.enableSound(false);
                Iterator var4 = this.activeSensors.values().iterator();
                while (var4.hasNext()) {
                    Peripheral var3 = (Peripheral) var4.next();
                    var3.detach();
                }
                this.activeSensors.clear();
            }

            this.link.current = console;
            if (console != null) {
                // Audio still queued from the previous console is flushed, and sound is enabled
                // only when a track exists.
                if (this.audioTrack != null) {
                    this.audioTrack.flush();
                    console.enableSound(true);
                }

                // Each add-on the ROM declares gets its peripheral; unknown names create none.
                Iterator var5 = console.addons.iterator();
                while (var5.hasNext()) {
                    String var6 = (String) var5.next();
                    this.updateInputSensor(var6, this.emulatorPrefs);
                }
            }

        }
    }

    void onCloseConfirmed(boolean var1) {
        if (!var1) {
            // An unticked box turns off the close confirmation for later closes; commit writes
            // synchronously.
            this.emulatorPrefs.edit().putBoolean("confirmOnClose", false).commit();
        }

        this.closeConsole();
    }

    @Override
    protected void onActivityResult(int requestCode, int var2, Intent var3) {
        switch (requestCode) {
            case 1:
                // -1 is RESULT_OK. Codes 1 and 2 come back from the slot screens with the chosen
                // slot.
                if (var2 != -1) {
                    break;
                }

                this.loadSlot(this.link.current, var3.getIntExtra("saveSlot", 0));
                break;
            case 2:
                if (var2 != -1) {
                    break;
                }

                this.saveSlot(this.link.current, var3.getIntExtra("saveSlot", 0));
                break;
            case 3:
                if (var2 == -1) {
                    // Emulation is suspended while a picked ROM is loaded.
                    this.emulatorThread.suspend();
                    this.loadRom(var3.getData().getPath());
                    this.emulatorThread.unsuspend();
                }
                break;
            case 4:
                // Codes 4 and 5 return from the Bluetooth enable request and continue the action
                // that made it.
                if (var2 == -1) {
                    this.startBluetoothServer();
                }
                break;
            case 5:
                if (var2 == -1) {
                    this.pickBluetoothDevice();
                }
                break;
            case 6:
                if (var2 != -1) {
                    break;
                }

                this.connectBluetoothClient(var3.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
                break;
            case 7:
                // Results that arrive after the link has ended are ignored.
                if (this.linkConnection == null) {
                    break;
                }

                // A cancelled browser, or a file holding the wrong ROM, sets linkRomPending, and
                // onResume then shows the locate dialog again.
                if (var2 != -1 || this.loadMatchingRom(this.linkRomName, var3.getData().getPath()) == null) {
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
        boolean var2 = DeviceCompat.hasHardwareKeyboard(newConfig);
        if (this.landscape != var2) {
            this.landscape = var2;
            this.surfaceCallback.updateVideoLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        // Every instance is counted, including ones that finish at once, and onDestroy decrements
        // the count for each.
        ++instanceCount;
        super.onCreate(savedInstanceBundle);
        Intent var2;
        // Only VIEW intents carry a ROM; any other action closes the activity.
        if (!"android.intent.action.VIEW".equals((var2 = this.getIntent()).getAction())) {
            this.finish();
        } else {
            DeviceCompat.hideTitleBar(this);
            this.emulatorPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences var3;
            (var3 = this.emulatorPrefs).registerOnSharedPreferenceChangeListener(this.prefsListener);
            // A newer instance replaces the consoles of an older one: battery saves are written
            // first, then everything is closed so this instance starts fresh.
            if (this.link.current != null && instanceCount > 1) {
                Iterator var4 = this.link.getConsoles().iterator();
                while (var4.hasNext()) {
                    Console var5 = (Console) var4.next();
                    var5.saveBattery();
                }

                this.link.current = null;
                this.link.closeAll();
            }

            String var6;
            Uri var8;
            // BIOS and ROM are loaded only when no console is left; otherwise the existing session
            // is reused.
            if (this.link.current == null) {
                if (var3.getBoolean("useBios", false)) {
                    var6 = var3.getString("biosFile", (String) null);
                } else {
                    var6 = null;
                }

                // A BIOS failure is reported but does not stop startup. With useBios off, null is
                // passed as the path.
                if (!this.link.loadBios(var6)) {
                    Toast.makeText(this, R.string.load_bios_failed, 1).show();
                }

                // Without data, or with a ROM that fails to load, the activity finishes before any
                // view is set up.
                if ((var8 = var2.getData()) == null || !this.loadRom(var8.getPath())) {
                    this.finish();
                    return;
                }

                if (var3.getBoolean("autoSave", false)) {
                    // Auto-save restores slot 10, the slot onStop writes.
                    this.loadSlot(this.link.current, 10);
                }
            }

            // This is needed when the session was reused, because loadRom, which normally starts
            // the service, did not run.
            this.startEmulatorService();
            if (savedInstanceBundle != null) {
                // Fast forward survives recreation through the saved bundle.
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

            try {
                // This controller input is optional; any failure constructing it is logged and
                // skipped.
                this.addInput(new MogaInput(this));
            } catch (Throwable var7) {
                Log.d("gba", "Cannot create MOGA controller: " + var7.getMessage());
            }

            // Preferences are applied only after the surface and the key input exist, because
            // several handlers use them.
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

    @Override
    protected void onDestroy() {
        --instanceCount;
        super.onDestroy();
        // Input listeners are cleared first, so inputs stop calling into this activity during
        // teardown.
        Iterator var2 = this.inputs.iterator();
        while (var2.hasNext()) {
            InputSource var4 = (InputSource) var2.next();
            var4.clearListener();
        }

        // The link is torn down first, then the emulator thread and audio, then the NFC server
        // socket.
        this.disconnectLink();
        this.releaseEmulator();
        this.closeLinkServer();
        // Consoles are closed only when the activity is really finishing and no other instance is
        // left; on recreation they stay in the shared Link.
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
            // A null from the remapper means the event was consumed.
            if ((event = this.keyRemapper.translate(event)) == null) {
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int var1, KeyEvent var2) {
        switch (var1) {
            case KeyEvent.KEYCODE_BACK:
                // Back opens the options menu unless the on-screen menu is visible or the key
                // input already handles the menu key.
                if (this.onScreenControls != null && this.onScreenControls.isMenuVisible() || this.keyInput.handlesMenuKey()) {
                    break;
                }
                this.showOptionsMenu();
                break;
            case KeyEvent.KEYCODE_CAMERA:
            // Camera and search keys are consumed and do nothing.
            case KeyEvent.KEYCODE_SEARCH:
                break;
            default:
                return super.onKeyDown(var1, var2);
        }

        return true;
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void onNewIntent(Intent newIntent) {
        if ("android.nfc.action.NDEF_DISCOVERED".equals(newIntent.getAction())) {
            Parcelable[] var4 = newIntent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
            Uri var2;
            // Only the first NDEF message and its first record are read. The URI carries the host
            // and port written by createMessage.
            if ((var2 = this.nfcSupport.createMessageBuilder(var4[0]).getUri(0)) != null) {
                this.connectWifiClient(var2.getHost(), var2.getPort());
            }
        } else if (newIntent.getData() != null) {
            File var5 = new File(this.getIntent().getData().getPath());
            File var3;
            // The same file as the running one is ignored. A different file closes every console
            // before it is loaded, and the activity finishes if loading fails.
            if ((var3 = new File(newIntent.getData().getPath())).compareTo(var5) != 0) {
                this.setActiveConsole((Console) null);
                this.link.closeAll();
                // The intent is replaced so the next comparison is made against the new file.
                this.setIntent(newIntent);
                if (!this.loadRom(var3.getAbsolutePath())) {
                    this.finish();
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean var2 = true;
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
                var2 = super.onOptionsItemSelected(item);
        }

        return var2;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.emulatorThread.pause();
        Iterator var2 = this.inputs.iterator();

        while (var2.hasNext()) {
            InputSource var3 = (InputSource) var2.next();
            var3.onPause();
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem var2 = menu.findItem(R.id.menu_fast_forward);
        int var3;
        if (this.fastForward) {
            var3 = R.string.no_fast_forward;
        } else {
            var3 = R.string.fast_forward;
        }
        var2.setTitle(var3);

        int var4 = this.link.getConsoles().size();
        boolean var6 = this.linkConnection != null;
        MenuItem var5 = menu.findItem(R.id.menu_switch_console);
        // Switching consoles and close-all appear only with several consoles open. Disconnect
        // appears only while linked, and fast forward and cheats are hidden then.
        boolean var8 = var4 > 1;
        var5.setVisible(var8);
        var5 = menu.findItem(R.id.menu_close_all);
        var8 = var4 > 1;
        var5.setVisible(var8);
        var5 = menu.findItem(R.id.menu_link_disconnect);
        var8 = var6;
        var5.setVisible(var8);
        var5 = menu.findItem(R.id.menu_fast_forward);
        var8 = !var6;
        var5.setVisible(var8);
        var5 = menu.findItem(R.id.menu_cheats);
        var8 = !var6;
        var5.setVisible(var8);
        menu.findItem(R.id.menu_link_play).setVisible(this.canStartLink());
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Iterator var2 = this.inputs.iterator();

        while (var2.hasNext()) {
            InputSource var3 = (InputSource) var2.next();
            var3.onResume();
        }

        // A locate-ROM request deferred by onActivityResult is shown now.
        if (this.linkRomPending) {
            this.linkRomPending = false;
            this.showDialogFragment(new EmulatorActivity.LinkRomDialog());
        }

        // Emulation resumes here only with window focus; otherwise onWindowFocusChanged resumes it
        // later.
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
        SharedPreferences var1 = this.emulatorPrefs;
        Iterator var3 = this.inputs.iterator();

        while (var3.hasNext()) {
            InputSource var2 = (InputSource) var3.next();
            var2.loadPreferences(var1);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the sole remaining instance writes battery saves.
        if (instanceCount == 1) {
            Iterator var1 = this.link.getConsoles().iterator();

            while (var1.hasNext()) {
                Console var2 = (Console) var1.next();
                var2.saveBattery();
            }
        }

        // Auto-save writes slot 10 only while a single console is open.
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
    public void onWindowFocusChanged(boolean var1) {
        super.onWindowFocusChanged(var1);
        if (var1) {
            View var3 = this.surfaceView;
            boolean var2;
            // Low profile is reapplied on each focus gain, and only in full screen with the
            // immersive preference on.
            if (this.fullScreen && this.emulatorPrefs.getBoolean("fullScreenImmersive", false)) {
                var2 = true;
            } else {
                var2 = false;
            }

            DeviceCompat.setLowProfile(var3, var2);
        }

        if (this.emulatorThread != null) {
            // Losing focus, for example to the options menu or a dialog, pauses emulation.
            if (!var1) {
                this.emulatorThread.pause();
            } else {
                this.emulatorThread.resume();
            }
        }

    }

    void resetConsole() {
        // Without a link, reset follows the bootBios preference. With a link, BIOS boot is skipped
        // and the peer is told to reset too.
        if (this.linkConnection == null) {
            this.link.current.reset(this.emulatorPrefs.getBoolean("bootBios", false));
        } else {
            this.link.current.reset(false);
            this.linkConnection.sendReset();
        }

    }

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

    void handleLinkMessage(Message msg) {
        // Messages that arrive after disconnectLink has cleared the connection are dropped, since
        // every case works on the connection.
        if (this.linkConnection != null) {
            // Emulation stays suspended for each message, so console state does not change while
            // it is read or sent.
            this.emulatorThread.suspend();
            switch (msg.what) {
                case 1:
                    // What 1 means the connection is up. The waiting dialog is closed before link
                    // play starts.
                    if (this.progressDialog != null) {
                        this.progressDialog.dismiss();
                        this.progressDialog = null;
                    }
                    this.onLinkStarted();
                    break;
                case 2:
                    // What 2 is a failure or disconnect. A progress dialog still showing means the
                    // link never came up, so the code in arg1 picks an error dialog. Otherwise an
                    // established link was lost and only a short toast is shown.
                    if (this.progressDialog != null) {
                        this.createLinkErrorDialog(msg.arg1).show();
                    } else {
                        Toast.makeText(this, R.string.link_disconnected, 0).show();
                    }
                    this.disconnectLink();
                    break;
                case 3: {
                    // What 3: cheats are cleared for the whole session before the ROM hash and
                    // file name go to the peer. disconnectLink reloads them through syncCheats.
                    Console console = this.link.current;
                    console.getSession().clear();
                    this.linkConnection.sendStrings(console.getRomHash(), console.getRomFile().getName());
                    break;
                }
                case 4: {
                    // the remote side asks for a ROM: [0] is its name, [1] its file name
                    String[] romInfo = (String[]) msg.obj;
                    // A console that is already loaded under the requested name is tried first.
                    // Only if that fails is a file of the given name looked for next to the
                    // current ROM.
                    if (this.openConsole(romInfo[0]) == null) {
                        File romFile = new File(this.link.current.getRomFile().getParentFile(), romInfo[1]);
                        // The file name comes from the peer and is used only when it is a bare
                        // name, so it cannot point outside the current ROM's directory. Every
                        // other outcome stores the name and asks the user to locate the game.
                        if (!isPlainFileName(romInfo[1]) || this.loadMatchingRom(romInfo[0], romFile.getAbsolutePath()) == null) {
                            this.linkRomName = romInfo[0];
                            this.showDialogFragment(new LinkRomDialog());
                        }
                    }
                    break;
                }
                case 5:
                    // What 5: the peer wants the current state, which is sent from memory.
                    this.linkConnection.sendData(this.link.current.saveStateToMemory());
                    break;
                default:
                    break;
            }
            this.emulatorThread.unsuspend();
        }
    }

    void onPreferenceChanged(SharedPreferences prefs, String key) {
        String var3;
        if ("maxFrameSkips".equals(key)) {
            this.emulatorThread.setMaxFrameSkips(prefs.getInt(key, 2));
        } else if ("enableSound".equals(key)) {
            boolean var4 = prefs.getBoolean(key, true);
            // Turning sound on creates a track only if none exists; turning it off releases the
            // track. Either way the result reaches the thread, the volume stream and the console.
            if (var4 && this.audioTrack == null) {
                this.audioTrack = createAudioTrack(prefs);
            } else if (!var4 && this.audioTrack != null) {
                this.audioTrack.release();
                this.audioTrack = null;
            }

            this.applyAudioTrack(this.audioTrack);
        } else if ("soundVolume".equals(key)) {
            if (this.audioTrack != null) {
                float var6 = (float) prefs.getInt("soundVolume", 100) / 100.0F;
                DeviceCompat.setVolume(this.audioTrack, var6);
            }
        } else if ("soundFrequency".equals(key)) {
            // A new frequency needs a new track; nothing happens while sound is off.
            if (prefs.getBoolean("enableSound", true)) {
                if (this.audioTrack != null) {
                    this.audioTrack.release();
                }
                this.audioTrack = createAudioTrack(prefs);
                this.applyAudioTrack(this.audioTrack);
            }
        } else if ("useSensor".equals(key)) {
            var3 = prefs.getString(key, null);
            // Any value other than null or "none" turns tilt input on. The input is added once and
            // removed when turned off.
            if (var3 != null && !var3.equals("none")) {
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
            // Rumble and solar peripherals are rebuilt only when the current ROM declares that
            // add-on.
            if (this.link.current.addons.contains("rumble")) {
                this.updateInputSensor("rumble", prefs);
            }
        } else {
            if ("gyroSensitivity".equals(key)) {
                // The sensitivity, 5 by default, goes to every active peripheral that accepts one.
                Iterator var7 = this.activeSensors.values().iterator();
                while (var7.hasNext()) {
                    Peripheral value;
                    if ((value = (Peripheral) var7.next()) instanceof SensitivityListener) {
                        ((SensitivityListener) value).setSensitivity(prefs.getInt(key, 5));
                    }
                }
            } else if ("solarEmulation".equals(key)) {
                if (this.link.current.addons.contains("solar")) {
                    this.updateInputSensor("solar", prefs);
                }
            } else if ("fullScreenMode".equals(key)) {
                boolean var5 = prefs.getBoolean("fullScreenMode", true);
                if (this.fullScreen != var5) {
                    this.fullScreen = var5;
                    WindowManager.LayoutParams var9;
                    (var9 = this.getWindow().getAttributes()).flags = var5 ? var9.flags | 1024 : (var9.flags & -1025);
                    this.getWindow().setAttributes(var9);
                }
            } else if (!"screenOrientation".equals(key) && !"lockScreenOrientation".equals(key)) {
                if ("enableCheats".equals(key)) {
                    // During link play cheats stay cleared; disconnectLink syncs them afterwards.
                    if (this.linkConnection == null) {
                        this.syncCheats();
                    }
                } else if ("fastForwardSpeed".equals(key)) {
                    if (this.fastForward) {
                        this.updateFastForwardSpeed();
                    }
                } else if ("fastForwardTrigger".equals(key)) {
                    // Switching to hold mode turns off a fast forward that was toggled on, since
                    // hold mode toggles on both press and release.
                    this.fastForwardHold = "hold".equals(prefs.getString(key, (String) null));
                    if (this.fastForwardHold && this.fastForward) {
                        this.setFastForward(false);
                    }
                }
            } else {
                // Both orientation keys recompute the lock.
                this.setRequestedOrientation(this.getOrientationLock(prefs));
            }
        }

    }

    void openRomBrowser(int requestCode, int titleId) {
        Intent intent = new Intent(this, FileBrowserActivity.class);
        intent.putExtra("title", this.getString(titleId));
        intent.putExtra("filters", this.getResources().getStringArray(R.array.gba_rom_filters));
        // The browser opens at the current ROM's file.
        intent.setData(Uri.fromFile(this.link.current.getRomFile()));
        this.startActivityForResult(intent, requestCode);
    }

    private void setFastForward(boolean fastForward) {
        this.fastForward = fastForward;
        // The speed change is applied while emulation is suspended.
        this.emulatorThread.suspend();
        this.updateFastForwardSpeed();
        this.emulatorThread.unsuspend();
    }

    void hostWifiGame() {
        if (this.canStartLink()) {
            ServerSocket serverSocket;
            // Hosting tries port 6374 and falls back to any free port; null means Wi-Fi has no
            // address.
            if ((serverSocket = this.createWifiServerSocket(6374)) == null) {
                Toast.makeText(this, R.string.wifi_not_available, 0).show();
            } else {
                this.startWifiServer(serverSocket);
            }
        }

    }

    Renderer createRenderer(SurfaceHolder surface) {
        return this.emulatorPrefs.getBoolean("enableGl", true) ? new GlRenderer(surface) : new SurfaceRenderer(surface);
    }

    LayoutProvider createVideoLayout() {
        DefaultLayoutProvider var1 = new DefaultLayoutProvider(this);
        return new SkinLayoutProvider(LayoutsActivity.getProfile(this.emulatorPrefs), var1);
    }

    private void showDialogFragment(DialogFragment fragment) {
        fragment.show(this.getSupportFragmentManager(), (String) null);
    }

    @SuppressLint("InlinedApi")
    private int getOrientationLock(SharedPreferences prefs) {
        int orientation = EmulatorSettings.parseOrientation(prefs.getString(this.gsv(7), this.gsv(22)));
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                break;
            default:
                boolean var4 = false;
                // Any active peripheral that accepts a sensitivity counts as a motion sensor here.
                Iterator var5 = this.activeSensors.values().iterator();
                while (var5.hasNext()) {
                    if (!((Peripheral) var5.next() instanceof SensitivityListener)) {
                        continue;
                    }
                    var4 = true;
                    break;
                }

                // motion sensors need a fixed orientation: lock the current one
                if (var4 && prefs.getBoolean(this.gsv(27), false)) {
                    // Configuration orientation 1 is portrait and 2 is landscape. A display
                    // rotated by 180 or 270 degrees maps to the reverse variant from API level 9;
                    // older levels get the plain one.
                    label64:
                    switch (this.getResources().getConfiguration().orientation) {
                        case 1:
                            switch (this.getWindowManager().getDefaultDisplay().getOrientation()) {
                                case Surface.ROTATION_180:
                                case Surface.ROTATION_270:
                                    if (Build.VERSION.SDK_INT >= 9) {
                                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                                        // Breaking out of the outer switch keeps the reverse value
                                        // from being overwritten by the plain one below.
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

    boolean canStartLink() {
        // A link needs exactly one console and no existing connection.
        return this.link.getConsoles().size() == 1 && this.linkConnection == null;
    }

    private static boolean isPlainFileName(String name) {
        // Rejects empty names, "." and "..", path separators of either kind and NUL, then checks
        // that File keeps the name whole.
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && name.equals(new File(name).getName());
    }

    void pickBluetoothDevice() {
        this.startActivityForResult(new Intent(this, BluetoothDeviceListActivity.class), 6);
    }

    /**
     * Strings are fetched from native code by index.
     */
    native String gsv(int p0);

    public static class CloseAllDialog extends DialogFragment implements DialogInterface.OnClickListener {
        @Override
        public Dialog onCreateDialog(Bundle var1) {
            return (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.close_all).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.confirm_close_all).setPositiveButton(R.string.close_all, this).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).create();
        }

        @Override
        public void onClick(DialogInterface var1, int var2) {
            // Finishing closes all consoles in onDestroy when this is the last instance.
            this.getActivity().finish();
        }
    }

    public static class CloseRomDialog extends DialogFragment implements DialogInterface.OnClickListener {
        public CloseRomDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle var1) {
            return (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.close).setIcon(android.R.drawable.ic_dialog_alert).setView(this.getActivity().getLayoutInflater().inflate(R.layout.close_rom_dialog, null))
                    .setPositiveButton(R.string.close, this).setNegativeButton(android.R.string.cancel, null).create();
        }

        @Override
        public void onClick(DialogInterface var1, int var2) {
            CheckBox var3 = (CheckBox) ((Dialog) var1).findViewById(R.id.confirm_on_close);
            boolean var4 = var3.isChecked();
            EmulatorActivity var5 = (EmulatorActivity) this.getActivity();
            var5.onCloseConfirmed(var4);
        }
    }

    public static class ResetDialog extends DialogFragment implements DialogInterface.OnClickListener {
        public ResetDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle var1) {
            return (new AlertDialog.Builder(this.getActivity())).setTitle(R.string.reset).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.confirm_reset).setPositiveButton(R.string.reset, this).setNegativeButton(android.R.string.cancel, null).create();
        }

        @Override
        public void onClick(DialogInterface var1, int var2) {
            EmulatorActivity var3 = (EmulatorActivity) this.getActivity();
            var3.resetConsole();
        }
    }

    public static class LinkRomDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The dialog cannot be cancelled: the user must either locate the game or disconnect.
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
                // -2 is the negative button and -1 the positive.
                case -2:
                    activity.disconnectLink();
                    break;
                case -1:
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
            // The Wi-Fi entries always come first, so indexes 0 and 1 mean the same with or
            // without Bluetooth.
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
                    // When Bluetooth is off, enabling is requested with code 4 or 5, and
                    // onActivityResult continues from there.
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
        /**
         * A weak reference, so queued link messages do not hold a destroyed activity; messages for
         * a collected activity are dropped.
         */
        private final WeakReference activityRef;

        public ActivityHandler(EmulatorActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EmulatorActivity var2;
            if ((var2 = (EmulatorActivity) this.activityRef.get()) != null) {
                var2.handleLinkMessage(msg);
            }

        }
    }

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
            // A width or height of 0 means the surface is not sized yet or was destroyed, so
            // layout waits for surfaceChanged.
            if (this.consoleWidth != 0 && this.consoleHeight != 0) {
                this.layoutRects = this.layoutProvider.getLayout(this.consoleWidth, this.consoleHeight, EmulatorActivity.this.landscape);
                Rect var1;
                // Stretch-to-fit uses the whole surface, and only when the surface is at least as
                // wide as it is tall. Otherwise the "video" rectangle is taken out of the layout
                // map, so the remaining entries are button areas.
                if (this.consoleWidth >= this.consoleHeight && EmulatorActivity.this.emulatorPrefs.getBoolean("stretchToFit", false)) {
                    var1 = new Rect(0, 0, this.consoleWidth, this.consoleHeight);
                } else {
                    var1 = (Rect) this.layoutRects.remove("video");
                }

                // The picture is filtered only when it is shown smaller than the surface in either
                // dimension.
                this.scaled = var1.width() < this.consoleWidth || var1.height() < this.consoleHeight;
                final Rect videoRect = var1;
                // Renderer size, video rectangle and button layout are applied on the emulator
                // thread, the same thread that draws with the renderer.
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
        public void releaseRenderer() {
            // Filtering follows whether the picture is scaled down. The frame is drawn before the
            // on-screen buttons so the buttons stay on top.
            this.renderer.setFiltered(this.scaled);
            emulatorThread.renderFrame(this.renderer);
            if (onScreenControls != null) {
                onScreenControls.drawButtons(this.renderer);
            }
            this.renderer.destroy();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Sizes that arrive while no renderer exists are skipped.
            if (this.renderer != null) {
                this.consoleWidth = width;
                this.consoleHeight = height;
                this.updateVideoLayout();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            this.layoutProvider = EmulatorActivity.this.createVideoLayout();
            this.pendingHolder = holder;
            emulatorThread.runOnEmulatorThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failure to create the renderer is logged and leaves renderer null.
                        // surfaceChanged and surfaceDestroyed then do nothing.
                        renderer = createRenderer(pendingHolder);
                    } catch (Throwable var2) {
                        var2.printStackTrace();
                        return;
                    }
                    emulatorThread.attachRenderer(applyRendererSettings(renderer), SurfaceCallback.this);
                    if (onScreenControls != null) {
                        onScreenControls.onRenderReady(renderer);
                    }

                }
            });
            this.pendingHolder = null;
            // The software-renderer warning is shown at most once per process because the flag is
            // static.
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
                // Detaching and flushing run on the emulator thread, while the fields here are
                // reset at once.
                emulatorThread.runOnEmulatorThread(new Runnable() {
                    @Override
                    public void run() {
                        emulatorThread.detachRenderer(renderer);
                        if (onScreenControls != null) {
                            onScreenControls.onRendererReleased(renderer);
                        }

                        renderer.flush();
                    }
                });
                this.renderer = null;
                this.layoutProvider = null;
                // Zero sizes make updateVideoLayout a no-op until the next surface is sized.
                this.consoleWidth = 0;
                this.consoleHeight = 0;
            }
        }
    }

    public static class AddServerDialog extends DialogFragment implements DialogInterface.OnClickListener {
        /**
         * Static, so the last address and port carry over to later dialogs in the same process.
         */
        private static CharSequence lastAddress;
        private static CharSequence lastPort;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View var2 = getActivity().getLayoutInflater().inflate(R.layout.wifi_connect, null);
            EditText var3 = (EditText) var2.findViewById(R.id.port);
            var3.setHint(getActivity().getString(R.string.port_hint, Integer.valueOf(6374)));
            if (lastAddress != null) {
                ((TextView) var2.findViewById(R.id.ip_address)).setText(lastAddress);
            }
            if (lastPort != null) {
                var3.setText(lastPort);
            }
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.wifi_client).setView(var2).setPositiveButton(
                    R.string.connect, this).setNegativeButton(android.R.string.cancel, null).create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Dialog var3 = (Dialog) dialog;
            lastAddress = ((TextView) var3.findViewById(R.id.ip_address)).getText();
            lastPort = ((TextView) var3.findViewById(R.id.port)).getText();
            int port = 0;
            try {
                // An unparseable port stays 0, which connectWifiClient replaces with 6374.
                port = Integer.parseInt(lastPort.toString());
            } catch (NumberFormatException var6) {
                ;
            }
            ((EmulatorActivity) getActivity()).connectWifiClient(lastAddress.toString(), port);
        }
    }
}
