/*
 * Robolectric tests drive the link play menu of EmulatorActivity over TCP, Bluetooth and NFC,
 * against a Peer that runs the other side as a LinkConnection on the same Link singleton. Each
 * test starts the activity on a.gba and sets up the peer or a fake transport. It then polls with
 * await, which idles the main looper so that messages posted by connection threads are handled.
 * Private fields of the activity and its connection are read by reflection to check the link
 * state, and consoles are checked through ints read from their save-state blobs. tearDown closes
 * any peer before it destroys the activity, then removes the test ROMs.
 */
package com.ixravio.free.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.widget.TextView;

import com.ixravio.free.gba.compat.DeviceCompat;
import com.ixravio.free.gba.compat.NfcSupport;
import com.ixravio.libs.gba.Console;
import com.ixravio.libs.gba.Link;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/**
 * Two EmulatorActivity instances can't coexist (the newer closes the older one's consoles in the
 * shared Link), so the other app side is a LinkConnection driven as EmulatorActivity drives one.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkPlayTest
{
	/**
	 * The two key masks differ, so awaitKeysBothWays can tell whose keys reached which remote
	 * console.
	 */
	private static final int PEER_KEYS = 0x0123, APP_KEYS = 0x0204;
	private static final String DEVICE = "00:11:22:33:44:55";
	/**
	 * RFCOMM service UUID used for the client sockets the Bluetooth tests create for DEVICE.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("8b4e594c-f39c-457f-a4a4-a11c69f755c9");

	private ActivityController<EmulatorActivity> controller;
	private Peer peer;

	/** Runs b.gba, unloaded again so that the app side must find the file itself. */
	private static final class Peer implements Handler.Callback
	{
		/**
		 * Both the peer and the activity under test use this one Link instance, so the consoles of
		 * both sides live in it.
		 */
		final Link link = Link.getInstance();
		/**
		 * The handler is on the main looper, so the connection's messages reach handleMessage only
		 * when the test idles that looper, as await and the dialog helpers do.
		 */
		final LinkConnection conn = new LinkConnection(new Handler(Looper.getMainLooper(), this));
		final Console own;
		/**
		 * These fields are volatile because the frame thread and the test thread both read them;
		 * ended stays -1 until message 2 stores its arg1.
		 */
		volatile Console remote;
		volatile boolean running;
		volatile int ended = -1;
		Thread frames;

		Peer() throws IOException
		{
			// The console is created from the loaded hash and the ROM is then unloaded at once, so
			// own keeps running while the app side has to locate b.gba on disk.
			final String hash = link.loadRom(TestRoms.write("b.gba", "BBBB").getPath(), true);
			own = link.createConsole(hash, -1);
			link.unloadRom(hash);
		}

		@Override
		public boolean handleMessage(Message msg)
		{
			// Message codes: 1 starts the frame loop, 2 stops it and records arg1, 3 answers with
			// this side's ROM hash and file name, 4 creates and attaches the console for the hash
			// received, and 5 sends this console's state. Every code, known or not, is reported as
			// handled.
			switch (msg.what)
			{
			case 1:
				running = true;
				// The loop has no pacing: it sends PEER_KEYS and processes packets as fast as it
				// can until running is cleared.
				frames = new Thread(() -> {
					while (running)
					{
						conn.sendKeys(PEER_KEYS);
						conn.processPackets();
					}
				});
				frames.start();
				break;
			case 2:
				running = false;
				ended = msg.arg1;
				break;
			case 3:
				conn.sendStrings(own.getRomHash(), "b.gba");
				break;
			case 4:
				// The console index depends on this side's role: 1 in server mode and 0 as client.
				remote = link.createConsole(((String[]) msg.obj)[0], conn.isServerMode() ? 1 : 0);
				conn.attachConsole(remote);
				break;
			case 5:
				conn.sendData(own.saveStateToMemory());
				break;
			}
			return true;
		}

		void close() throws InterruptedException
		{
			// running is cleared and the thread joined first, so the frame loop stops using conn
			// before it is disconnected; the join gives up after 5 s.
			running = false;
			if (frames != null)
				frames.join(5000);
			conn.disconnect(link);
			link.closeConsole(own);
		}
	}

	@After
	public void tearDown() throws Exception
	{
		// The peer closes before the activity is destroyed. A test that closes the peer itself
		// sets it to null, so it is not closed twice.
		if (peer != null)
			peer.close();
		if (controller != null)
			controller.pause().stop().destroy();
		TestRoms.closeAll();
	}

	private EmulatorActivity start() throws IOException
	{
		// Window focus is given up front, as a visible app has it; the TCP test drops it again
		// before choosing Disconnect.
		controller = TestRoms.startEmulator(TestRoms.write("a.gba", "AAAA")).windowFocusChanged(true);
		return controller.get();
	}

	/**
	 * Polls for up to 10 s, idling the main looper each round so that handler messages from the
	 * link threads run, and fails naming what was awaited.
	 */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/**
	 * Looks only at fields declared on the owner's runtime class, not its superclasses; a
	 * reflective failure becomes an AssertionError, so the test fails.
	 */
	private static Object field(Object owner, String name)
	{
		try
		{
			final Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Frame count (offset 40) or keys (44) from the state blob. */
	private static int state(Console console, int offset)
	{
		// A missing console or state gives -1, so awaits such as "> 30" or "== PEER_KEYS" stay
		// false until the console exists.
		final byte[] state = console == null ? null : console.saveStateToMemory();
		return state == null ? -1 : ByteBuffer.wrap(state).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
	}

	/** The app side's console for the peer (LinkConnection.console). */
	private static Console appRemote(EmulatorActivity a)
	{
		// linkConnection is null whenever no link is active, and then so is the result.
		final Object conn = field(a, "linkConnection");
		return conn == null ? null : (Console) field(conn, "console");
	}

	static AlertDialog latestDialog()
	{
		// The looper is idled first so that a dialog posted to it has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void chooseLinkType(EmulatorActivity a, int which)
	{
		// The tests pass 1 to join over Wi-Fi, 2 to host over Bluetooth and 3 to join over
		// Bluetooth.
		shadowOf(a).clickMenuItem(R.id.menu_link_play);
		shadowOf(latestDialog()).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void joinWifi(EmulatorActivity a, String address, int port)
	{
		chooseLinkType(a, 1);
		final AlertDialog add = latestDialog();
		((TextView) add.findViewById(R.id.ip_address)).setText(address);
		((TextView) add.findViewById(R.id.port)).setText(String.valueOf(port));
		click(add, DialogInterface.BUTTON_POSITIVE);
	}

	private static BluetoothAdapter bluetooth()
	{
		// The connect permission is granted and the adapter enabled before the activity starts
		// using Bluetooth.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** Each side's console for the other gets the other's keys, frame by frame. */
	private void awaitKeysBothWays(EmulatorActivity a) throws InterruptedException
	{
		((EmulatorThread) field(a, "emulatorThread")).setKeys(APP_KEYS);
		// The app's remote console must first show PEER_KEYS at offset 44, and only then is the
		// peer's remote console checked for APP_KEYS.
		await("handshake", () -> state(appRemote(a), 44) == PEER_KEYS);
		await("app keys at the peer", () -> state(peer.remote, 44) == APP_KEYS);
	}

	@Test
	public void tcpLinkFromAddServerDialogExchangesRomKeysResetAndDisconnect() throws Exception
	{
		final EmulatorActivity a = start();
		peer = new Peer();
		// Port 0 picks a free loopback port, and a backlog of 1 is enough for a single joining
		// app; the peer listens and the app joins as client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		peer.conn.listenTcp(server);
		joinWifi(a, "127.0.0.1", server.getLocalPort());
		awaitKeysBothWays(a);
		// The app found b.gba next to a.gba for the peer's game.
		assertEquals(peer.own.getRomHash(), appRemote(a).getRomHash());

		// Waiting for more than 30 frames makes a reset visible as a drop, for example from 31 or
		// more back to a lower count.
		await("frames", () -> state(peer.remote, 40) > 30);
		final int frames = state(peer.remote, 40);
		shadowOf(a).clickMenuItem(R.id.menu_reset);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		await("reset at the peer", () -> state(peer.remote, 40) < frames);

		// The options menu takes the window focus before Disconnect is picked.
		a.onWindowFocusChanged(false);
		shadowOf(a).clickMenuItem(R.id.menu_link_disconnect);
		// Disconnect clears the app's connection synchronously, while the peer learns of the end
		// later through message 2.
		assertNull(field(a, "linkConnection"));
		await("peer session end", () -> peer.ended >= 0);
	}

	@Test
	public void bluetoothServerLinksWithClientAndPeerDisconnectEndsIt() throws Exception
	{
		final BluetoothAdapter adapter = bluetooth();
		final EmulatorActivity a = start();
		peer = new Peer();
		chooseLinkType(a, 2);
		// The activity's listening socket is read through its connection thread so that the shadow
		// can report an incoming device on it.
		final BluetoothServerSocket server = (BluetoothServerSocket) field(
				field(field(a, "linkConnection"), "connectionThread"), "serverSocket");
		final BluetoothDevice device = adapter.getRemoteDevice(DEVICE);
		final BluetoothSocket accepted = shadowOf(server).deviceConnected(device);
		final BluetoothSocket client = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
		// Whatever the peer's client socket writes is fed straight into the accepted socket's
		// input, so it reaches the app.
		shadowOf(client).setOutputStream(shadowOf(accepted).getInputStreamFeeder());
		// The app already holds the accepted socket's own output stream: carry what it writes over.
		final InputStream fromApp = shadowOf(accepted).getOutputStreamSink();
		final OutputStream toPeer = shadowOf(client).getInputStreamFeeder();
		// Copies the app's output byte by byte, flushing each one, until end of stream or an IO
		// error. As a daemon thread it cannot keep the test JVM alive.
		final Thread carrier = new Thread(() -> {
			try
			{
				for (int b; (b = fromApp.read()) >= 0; toPeer.flush())
					toPeer.write(b);
			} catch (IOException ignore)
			{
			}
		});
		carrier.setDaemon(true);
		carrier.start();
		peer.conn.connectBluetooth(DEVICE);
		awaitKeysBothWays(a);

		// With the peer closed, closing the accepted socket's input feeder gives the app end of
		// stream, so its link ends and it shows the disconnect toast.
		peer.close();
		peer = null;
		shadowOf(accepted).getInputStreamFeeder().close();
		await("app link end", () -> field(a, "linkConnection") == null);
		assertEquals(a.getString(R.string.link_disconnected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bluetoothClientConnectsToPickedPairedDeviceAndCancels() throws Exception
	{
		final BluetoothAdapter adapter = bluetooth();
		final BluetoothDevice device = adapter.getRemoteDevice(DEVICE);
		shadowOf(device).setName("Peer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		final EmulatorActivity a = start();
		chooseLinkType(a, 3);
		// Joining over Bluetooth starts the device list for a result. The test builds that
		// activity from the same intent, checks the "name newline address" entry, clicks it and
		// hands the result back.
		final ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		final BluetoothDeviceListActivity list = Robolectric
				.buildActivity(BluetoothDeviceListActivity.class, pick.intent).setup().get();
		assertEquals("Peer\n" + DEVICE, list.getListView().getItemAtPosition(0));
		shadowOf(list.getListView()).performItemClick(0);
		final Intent result = shadowOf(list).getResultIntent();
		assertEquals(DEVICE, result.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
		shadowOf(a).receiveResult(pick.intent, shadowOf(list).getResultCode(), result);

		// The method reference binds a socket created once, for DEVICE and SERVICE_UUID, and polls
		// its isConnected.
		await("connected", device.createRfcommSocketToServiceRecord(SERVICE_UUID)::isConnected);
		// Cancel ends the session, blocked in its first read, without hanging.
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(field(a, "linkConnection"));
	}

	@Test
	public void cancellingWhileHostingEndsTheWaitingThreadCleanly() throws Exception
	{
		bluetooth();
		final EmulatorActivity a = start();
		// Every uncaught exception on any thread is collected, so a crash in a waiting thread
		// fails the final assertion; the previous handler is restored in finally.
		final ArrayList<Throwable> crashes = new ArrayList<>();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try
		{
			// Cancel closes the socket that accept waits on. Wi-Fi hosting stops at a hidden
			// string here, so its connection is driven as startWifiServer and its Cancel drive it.
			final LinkConnection wifi = new LinkConnection(new Handler(Looper.getMainLooper()));
			wifi.listenTcp(new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")));
			Thread waiting = (Thread) field(wifi, "connectionThread");
			wifi.disconnect(Link.getInstance());
			// The thread is checked right after disconnect returns, so the test requires that
			// disconnect has already ended the accept wait.
			assertFalse(waiting.isAlive());

			chooseLinkType(a, 2);
			waiting = (Thread) field(field(a, "linkConnection"), "connectionThread");
			click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
			assertNull(field(a, "linkConnection"));
			assertFalse(waiting.isAlive());
		} finally
		{
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void joinErrorsInvalidAddressAndRefusedConnection() throws Exception
	{
		final EmulatorActivity a = start();
		// 300 exceeds an octet's range, so the address is rejected with a toast and no connection
		// is made.
		joinWifi(a, "300.1.2.3", 0);
		assertEquals(a.getString(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
		assertNull(field(a, "linkConnection"));

		// The socket is opened and closed only to get a port with no listener, so the join is
		// refused and ends in the generic error dialog.
		final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		joinWifi(a, "127.0.0.1", closed.getLocalPort());
		await("refused connection", () -> field(a, "linkConnection") == null);
		assertEquals(a.getString(R.string.link_error_generic), shadowOf(latestDialog()).getMessage());
	}

	@Test
	public void nfcMessageCarriesGbalinkUriThatTheAppJoins() throws Exception
	{
		// NFC hardware and the feature flag are both set, so createNfcSupport gets a working
		// adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		final EmulatorActivity a = start();
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final Uri uri = Uri.parse("gbalink://127.0.0.1:" + server.getLocalPort());
		final NfcSupport nfc = DeviceCompat.createNfcSupport(a);
		nfc.enablePush(new NfcSupport.NdefPushCallback() {
			@Override
			public NfcSupport.NdefMessageBuilder createMessage()
			{
				final NfcSupport.NdefMessageBuilder builder = nfc.createMessageBuilder();
				builder.addUri(uri);
				return builder;
			}

			@Override
			public void onPushComplete()
			{
			}
		}, a);
		// The push callback that enablePush registered builds the message, as a push would; the
		// assertion checks that the URI comes back out of it.
		final NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(a)).getNdefPushMessageCallback()
				.createNdefMessage(null);
		assertEquals(uri, nfc.createMessageBuilder(message).getUri(0));

		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message }));
		// The app joins the URI from the discovered intent. One accept, waiting at most 10 s,
		// proves that the connection happened before Cancel ends the session.
		server.setSoTimeout(10000);
		server.accept().close();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(field(a, "linkConnection"));
		server.close();
	}
}
