/*
 * Links two emulator instances over Bluetooth RFCOMM or TCP, with one side listening in server
 * mode and the other connecting. A ConnectionThread opens the socket and runs handshake(), which
 * checks version packets and reads the peer's name and id, ready and state packets. It then hands
 * each later packet to processPackets() one at a time through the pendingPacket slot. Outgoing
 * packets are queued to PacketSender, a thread that writes length-prefixed buffers. The handler
 * gets progress messages 3, 4, 5 and 1, and a final message 2 with the session status; sendAndWait
 * holds the connection thread until attachConsole() answers message 4.
 */
package com.ixravio.free.gba;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.ixravio.libs.gba.Console;
import com.ixravio.libs.gba.Link;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public final class LinkConnection {

    /**
     * Both Bluetooth sides use this UUID: the server registers it and the client connects to it.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("8b4e594c-f39c-457f-a4a4-a11c69f755c9");

    private final Handler handler;
    
    private Console console;
    /**
     * Handler message code that sendAndWait is blocked on; 0 means nothing is awaited.
     */
    private int waitingFor;
    private boolean serverMode;
    
    /**
     * Set by disconnect() so the ending thread does not report a deliberate close to the handler.
     */
    private boolean stopping;
    private ConnectionThread connectionThread;
    
    private PacketReader packetReader;
    private PacketSender packetSender;
    
    /**
     * Single-slot mailbox between the connection thread (queueIncoming) and processPackets
     * (takeIncoming), guarded by this object's monitor.
     */
    private ByteBuffer pendingPacket;
    /**
     * Set once the connection thread finishes, so takeIncoming returns null instead of blocking.
     */
    private boolean sessionEnded;

    public LinkConnection(Handler h) {
        handler = h;
    }
    
    /**
     * Runs on the connection thread. Returns 2 when a packet has the wrong type or version, and 1
     * or 3 from loadState; otherwise it never returns normally, because the packet loop ends only
     * by an IOException, which the thread maps to status 0.
     */
    private int handshake(InputStream is, OutputStream os) throws IOException {
        int result = 2;
        packetReader = new PacketReader(is);
        packetSender = new PacketSender(os);
        
        // The client speaks first; the server sends its own version only after checking the
        // client's.
        if (!isServerMode()) sendVersion();
        
        ByteBuffer buffer = packetReader.readPacket();
        if (buffer.getShort() != 1) return result;
        
        if (isServerMode()) {
            // Only the server checks the version value; the client checks just the packet type.
            if (buffer.getInt() != 6) return result;
            sendVersion();
        }

        handler.obtainMessage(3).sendToTarget();
        buffer = packetReader.readPacket();
        
        if (buffer.getShort() != 2) return result;
        byte[] siteName = new byte[32];
        buffer.get(siteName);
 
        int siteIdLength = (int) buffer.getShort();
        // The length comes from the peer, so it is checked against the bytes actually left before
        // allocating.
        if (siteIdLength < 0 || siteIdLength > buffer.remaining()) return result;
        byte[] siteId = new byte[siteIdLength];
        buffer.get(siteId);
        
        // Blocks until attachConsole() answers message 4; the console must be set before loadState
        // runs below.
        sendAndWait(handler.obtainMessage(4,
                new String[] { new String(siteName), new String(siteId) }));

        buffer = packetReader.readPacket();
        // Type 3 is the ready packet that the peer's attachConsole() sends.
        if (buffer.getShort() != 3) return result;
        if (!isServerMode()) {
            handler.obtainMessage(5).sendToTarget();
        }
        buffer = packetReader.readPacket();
        
        if (buffer.getShort() != 6) return result;
        result = loadState(buffer);
        if (result != 0) return result;

        // The server reports message 5 only after its state load succeeded; the client reported it
        // before reading the state.
        if (isServerMode()) {
            handler.obtainMessage(5).sendToTarget();
        }
        
        handler.obtainMessage(1).sendToTarget();
        
        // The session lasts until reading fails or the connection is closed.
        while (true) {
            queueIncoming(packetReader.readPacket());
        }
    }
    
    /**
     * Maps the console's result: 0 on success, 3 when it returns -5, and 1 for a bad length or any
     * other code.
     */
    private int loadState(ByteBuffer buffer) {
        int result;
        int stateLength = buffer.getInt();
        if (stateLength < 0 || stateLength > buffer.remaining()) return 1;
        byte[] state = new byte[stateLength];
        buffer.get(state);
        
        int loadResult = console.loadStateFromMemory(state);
        switch (loadResult) {
            case 0:
                result = 0;
                break;

            case -5:
                result = 3;
                break;
                
            default:
                result = 1;
        }
        return result;
    }
    
    private ByteBuffer newPacket(short type) {
        return newPacket(type, 0);
    }
    
    // Packet layout: int length, short type, payload
    private ByteBuffer newPacket(short type, int size) {
        // Example: newPacket(4, 4) allocates 4+2+4 = 10 bytes, writes length 6 and then the type,
        // leaving 4 bytes for the payload.
        return PacketSender.allocatePacket(size + 2).putShort(type);
    }
    
    /**
     * waitingFor is set after posting, but the lock is still held, so a quick completeWait cannot
     * run before it. An interrupt clears the wait and surfaces as InterruptedIOException, which
     * ends the session.
     */
    private synchronized void sendAndWait(Message message) throws IOException {
        message.sendToTarget();
        waitingFor = message.what;
        do {
            try {
                wait();
            } catch (InterruptedException e) {
                waitingFor = 0;
                throw new InterruptedIOException();
            }
        } while (waitingFor != 0);
    }
    
    private void startThread(ConnectionThread thread) {
        // Only one connection at a time: disconnect() must clear connectionThread before another
        // start.
        if (connectionThread != null) throw new IllegalStateException();
        stopping = false;
        connectionThread = thread;
        connectionThread.start();
    }
    
    private synchronized void completeWait(int waitResult) {
        // Wakes sendAndWait only when it waits for exactly this code; any other code is ignored.
        if (waitingFor == waitResult) {
            waitingFor = 0;
            notify();
        }
    }
    
    private synchronized void queueIncoming(ByteBuffer buffer) throws IOException {
        // The reader blocks until the consumer has taken the previous packet, so at most one
        // packet is pending.
        while (pendingPacket != null) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        pendingPacket = buffer;
        notify();
    }
    
    private void sendVersion() {
        // Version packet: length 6, type 1, value 6, which is 10 bytes on the wire.
        ByteBuffer versionBuffer = newPacket((short) 1, 4).putInt(6);
        packetSender.send(versionBuffer);
    }
    
    // null once the session has ended, so a frame waiting for the peer does not wait forever
    private synchronized ByteBuffer takeIncoming() {
        while (pendingPacket == null) {
            if (sessionEnded) return null;
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt is printed and the loop checks the slot and the session flag
                // again.
                e.printStackTrace();
            }
        }
        ByteBuffer result = pendingPacket;
        pendingPacket = null;
        // Wakes queueIncoming, which may be waiting for the slot to empty.
        notify();
        return result;
    }
    
    private synchronized void endSession() {
        sessionEnded = true;
        // Wakes every waiter on this monitor so takeIncoming sees the flag and returns null.
        notifyAll();
    }
    
    public void sendKeys(int keys) {
        ByteBuffer keysBuffer = newPacket((short) 4, 4).putInt(keys);
        packetSender.send(keysBuffer);
    }

    /**
     * Answers handler message 4. The console is stored before completeWait so that loadState sees
     * it, and the peer is told this side is ready with type 3.
     */
    public void attachConsole(Console c) {
        console = c;
        ByteBuffer connectedBuffer = newPacket((short) 3);
        packetSender.send(connectedBuffer);
        completeWait(4);        
    }
    
    public void disconnect(Link linkCable) {
        if (connectionThread == null) throw new IllegalStateException();
        // stopping is set before the thread ends so run() stays silent; close() unblocks socket
        // calls, which an interrupt alone may not end.
        stopping = true;
        connectionThread.interrupt();
        connectionThread.close();
        try {
            connectionThread.join();
            connectionThread = null;
        } catch (InterruptedException ignore) { }
        if (packetSender != null) {
            // Interrupting the sender wakes it from takeNext, and the InterruptedIOException ends
            // its loop.
            packetSender.interrupt();
            try {
                packetSender.join();
                packetSender = null;
            } catch (InterruptedException ignore) { }            
        }
        if (console != null) {
            linkCable.closeConsole(console);
            console = null;
        }
    }

    public void connectBluetooth(String address) {
        serverMode = false;
        try {
            // If the Bluetooth thread cannot be created, the error is printed and no thread
            // starts.
            startThread(new BluetoothClientThread(address));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public void sendStrings(String name, String id) {
        byte[] nameBytes = name.getBytes();
        byte[] idBytes = id.getBytes();
        // Layout is name bytes, short id length, id bytes; the receiving handshake reads exactly
        // 32 name bytes, so the name must be 32 bytes for the fields to line up.
        ByteBuffer chosenBuffer = newPacket((short) 2, nameBytes.length + 2 + idBytes.length)
                .put(nameBytes).putShort((short) idBytes.length).put(idBytes);
        packetSender.send(chosenBuffer);
    }
    
    public void connectTcp(InetAddress address, int port) {
        serverMode = false;
        startThread(new TcpClientThread(address, port));
    }
    
    public void listenTcp(ServerSocket listenSocket) {
        serverMode = true;
        startThread(new TcpServerThread(listenSocket));
    }
    
    public void sendData(byte[] data) {
        // Type 6 payload is an int length and then the state bytes, matching what loadState reads.
        ByteBuffer dataBuffer = newPacket((short) 6, data.length + 4).putInt(data.length).put(data);
        packetSender.send(dataBuffer);
    }

    public boolean isServerMode() {
        return serverMode;
    }
    
    public void listenBluetooth() {
        serverMode = true;
        try {
            startThread(new BluetoothServerThread());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Applies reset (5) and state (6) packets as they arrive and returns after the next keys
     * packet (4), so it blocks until the peer sends keys or the session ends. Unknown types are
     * dropped.
     */
    public void processPackets() {
        while (true) {
            ByteBuffer buffer = takeIncoming();
            if (buffer == null) return;
            switch (buffer.getShort()) {
                case 4:
                    int keys = buffer.getInt();
                    console.setKeys(keys);
                    return;
                    
                case 5:
                    console.reset(false);
                    continue;
                    
                case 6:
                    loadState(buffer);
                    continue;
            }
        }   
    }

    public void sendReset() {
        ByteBuffer resetBuffer = newPacket((short) 5);
        packetSender.send(resetBuffer);
    }
    
    private abstract class ConnectionThread extends Thread {
        @Override
        public void run() {
            // endSession runs before reporting, so a blocked processPackets returns; message 2
            // carries the status in arg1.
            int status = runSession();
            endSession();
            if (!stopping) {
                handler.obtainMessage(2, status, 0).sendToTarget();
            }
        }
        
        protected abstract int runSession();
        public abstract void close();
    }
    
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private class BluetoothServerThread extends ConnectionThread {
        
        private BluetoothServerSocket serverSocket;
        private BluetoothSocket clientSocket;
        
        public BluetoothServerThread() throws IOException {
            serverSocket = BluetoothAdapter.getDefaultAdapter()
                    .listenUsingRfcommWithServiceRecord("DCGBA", SERVICE_UUID);
        }

        @Override
        public void close() {
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException e) {
            }
            try {
                if (clientSocket != null) clientSocket.close();
            } catch (IOException e) {
            }
        }

        @Override
        protected int runSession() {
            try {
                clientSocket = serverSocket.accept();
                // Only one peer is accepted; the listening socket is closed right after.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            // Nulled so that a later close() touches only the client socket.
            serverSocket = null;
            int error;
            try {
                error = handshake(clientSocket.getInputStream(), clientSocket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                error = 0;
            }
            return error;
        }
        
    }
    
    private class TcpServerThread extends ConnectionThread {
        
        private ServerSocket serverSocket;
        private Socket clientSocket;
        
        public TcpServerThread(ServerSocket serverSocket) {
            this.serverSocket = serverSocket;
        }

        @Override
        public void close() {
            try {
                if (serverSocket != null) serverSocket.close();
            } catch (IOException e) {
            }
            try {
                if (clientSocket != null) clientSocket.close();
            } catch (IOException e) {
            }
        }

        @Override
        protected int runSession() {
            try {
                clientSocket = serverSocket.accept();
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            try {
                // readFully treats a timeout as no data and reads again; no-delay sends small
                // packets at once.
                clientSocket.setSoTimeout(500);
                clientSocket.setTcpNoDelay(true);
            } catch (SocketException ignore) { }
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
            int error;
            try {
                error = handshake(clientSocket.getInputStream(), clientSocket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                error = 0;
            }
            return error;
        }
        
    }
    
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private class BluetoothClientThread extends ConnectionThread {
        
        private final BluetoothSocket socket;
        
        public BluetoothClientThread(String id) throws IOException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(id);            
            socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
            // Discovery is cancelled before connecting, since a running discovery slows the
            // connection.
            adapter.cancelDiscovery();
        }
        
        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        @Override
        protected int runSession() {
            try {
                socket.connect();
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            int error;
            try {
                error = handshake(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                error = 0;
            }
            return error;
        }
        
    }
    
    private class TcpClientThread extends ConnectionThread {
        
        private final Socket socket;
        private InetSocketAddress address;
        
        public TcpClientThread(InetAddress host, int port) {
            address = new InetSocketAddress(host, port);
            socket = new Socket();
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        @Override
        protected int runSession() {
            try {
                socket.connect(address);
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
            // Cleared after connecting because the address is no longer needed.
            address = null;
            try {
                socket.setSoTimeout(500);
                socket.setTcpNoDelay(true);
            } catch (SocketException ignore) { }
            int error;
            try {
                error = handshake(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
                error = 0;
            }
            return error;
        }
        
    }
    
    private static class PacketReader {

        private static final int CHUNK_SIZE = 8192;

        private final InputStream input;
        private final byte[] header = new byte[4];

        public PacketReader(InputStream in) {
            input = in;
        }

        /**
         * Reads a 4-byte big-endian length and then that many bytes; the returned buffer starts at
         * the type short.
         */
        public ByteBuffer readPacket() throws IOException {
            readFully(header);
            // Big-endian packet length
            int size = (header[0] << 24 & 0xFF000000) |
                       (header[1] << 16 & 0x00FF0000) |
                       (header[2] << 8  & 0x0000FF00) |
                       (header[3] << 0  & 0x000000FF);
            if (size < 0) {
                // Not a valid length: hand back a packet of no known type
                return ByteBuffer.allocate(2);
            }
            // Grow the payload buffer as data arrives instead of allocating the full length up front
            byte[] payload = new byte[Math.min(size, CHUNK_SIZE)];
            int filled = 0;
            while (true) {
                readFully(payload, filled);
                if (payload.length == size) break;
                filled = payload.length;
                // Example: size 20000 reads 8192, grows to 16384, then to 20000 and stops; the
                // long math keeps filled*2 from overflowing.
                payload = Arrays.copyOf(payload, (int) Math.min((long) size, (long) filled * 2));
            }
            return ByteBuffer.wrap(payload);
        }

        public byte[] readFully(byte[] buffer) throws IOException {
            return readFully(buffer, 0);
        }

        private byte[] readFully(byte[] buffer, int offset) throws IOException {
            int bytesRead;
            // Loops until the buffer is full; a timeout counts as zero bytes, and -1 ends the
            // session with an IOException.
            for (int i = offset; i < buffer.length; i += bytesRead) {
                bytesRead = 0;
                try {
                    bytesRead = input.read(buffer, i, buffer.length - i);
                } catch (SocketTimeoutException e) {
                    // A quiet peer is not an error: read again.
                }
                if (bytesRead < 0) {
                    throw new IOException("Connection closed");
                }
            }
            return buffer;
        }

    }
    
    private static class PacketSender extends Thread {

        private final OutputStream output;
        /**
         * Holds ByteBuffers waiting to be written, guarded by this object's monitor.
         */
        private final ArrayList queue = new ArrayList(4);

        public PacketSender(OutputStream out) {
            output = out;
            // Starts on construction, so the writer runs as soon as handshake creates it.
            start();
        }
        
        private ByteBuffer takeNext() throws IOException {
            ByteBuffer result;
            synchronized (this) {
                while (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                result = (ByteBuffer) queue.remove(0);
            }
            return result;
        }
                
        public static ByteBuffer allocatePacket(int size) {
            // Prefixes the body length; callers fill exactly size bytes, so array() is the whole
            // packet.
            return ByteBuffer.allocate(size + 4).putInt(size);
        }
        
        private synchronized void enqueue(ByteBuffer buffer) {
                // Only takeNext waits, and only on an empty queue, so notify is needed just on
                // that transition.
                if (queue.isEmpty()) {
                    notify();
                }
                queue.add(buffer);
        }
        
        public void send(ByteBuffer buffer) {
            // Once the writer has stopped, the packet is dropped with a printed stack trace and
            // nothing is thrown to the caller.
            if (!isAlive()) {
                try {
                    throw new IOException("Sender thread is dead.");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                enqueue(buffer);
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Writes the whole backing array, so each buffer must be filled to capacity;
                    // any IOException, including an interrupt, ends the writer.
                    output.write(takeNext().array());
                    output.flush();
                } catch (IOException e) {
                    break;
                }
            }
        }

    }
    
}
