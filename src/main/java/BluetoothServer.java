/*
 * Runs a Bluetooth SPP server on its own thread for one client. run opens the service, blocks
 * until a client connects, and then keeps reading packets the size of receiveBuffer into that
 * array. Meanwhile send writes the whole outgoing array from the caller's thread. Both arrays
 * belong to the caller and are used in place. The read loop ends after more than five reads in a
 * row fail, and it then releases everything through stop.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * SPP Bluetooth server that exchanges fixed-size packets with one client.
 */
public final class BluetoothServer implements Runnable
{
    private LocalDevice device;
    private final byte[] receiveBuffer;
    private final byte[] outgoing;
    private final String serviceUrl;
    private boolean running = false;
    private Connection notifier = null;     // StreamConnectionNotifier
    private Connection connection = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    public int errorCount = 0;

    public BluetoothServer(byte[] outgoing, byte[] receiveBuffer)
    {
        this.outgoing = outgoing;
        this.receiveBuffer = receiveBuffer;

        // Builds the btspp service URL from a fixed service id, a name and connection options.
        StringBuffer urlBuffer = new StringBuffer(128);
        urlBuffer.append("btspp");
        urlBuffer.append("://localhost:");
        urlBuffer.append("000000000000100080006E666A6A7372");
        urlBuffer.append(";name=");
        urlBuffer.append("JSR");
        urlBuffer.append(";master=false;encrypt=false;authenticate=false");
        this.serviceUrl = urlBuffer.toString();
    }

    // make discoverable (general, else limited inquiry), start server thread
    public final boolean start()
    {
        try
        {
            if (device == null)
            {
                device = LocalDevice.getLocalDevice();
            }
            // If general discoverability is refused, limited discoverability is tried instead.
            if (!device.setDiscoverable(DiscoveryAgent.GIAC))
            {
                device.setDiscoverable(DiscoveryAgent.LIAC);
            }
        }
        catch (Exception e)
        {
            return false;
        }

        // return false if already running
        if (running)
            return false;

        new Thread(this).start();
        return true;
    }

    // close all streams in order, set discoverable(0)
    public final void stop()
    {
        running = false;

        // The data streams close first, then the client connection, then the notifier. Each close
        // ignores its own failure, so the later ones still run.
        if (input != null)
        {
            try { input.close(); } catch (Exception e) { }
            input = null;
        }
        if (output != null)
        {
            try { output.close(); } catch (Exception e) { }
            output = null;
        }
        if (connection != null)
        {
            try { connection.close(); } catch (Exception e) { }
            connection = null;
        }
        if (notifier != null)
        {
            try { notifier.close(); } catch (Exception e) { }
            notifier = null;
        }
        try
        {
            device.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        }
        catch (Exception e) { }
    }

    // write the outgoing packet to the stream
    public final boolean send()
    {
        // Nothing is written unless a client connection exists.
        if (!running || connection == null)
            return false;
        try
        {
            output.write(outgoing);
            output.flush();
            return true;
        }
        catch (Exception e)
        {
            // Write failures add to the count that the read loop tests.
            errorCount++;
        }
        return false;
    }

    // returns 0=idle, 1=waiting, 2=connected
    public final int getState()
    {
        // 0 means not started or stopped, 1 means the notifier is open while waiting or after a
        // failed accept, and 2 means a client is connected.
        if (notifier != null)
        {
            if (running && connection != null)
                return 2;
            return 1;
        }
        return 0;
    }

    // server thread
    public final void run()
    {
        running = false;
        try
        {
            notifier = Connector.open(serviceUrl);
            // acceptAndOpen blocks this thread until a client connects.
            connection = ((StreamConnectionNotifier)notifier).acceptAndOpen();
            input = ((StreamConnection)connection).openDataInputStream();
            output = ((StreamConnection)connection).openDataOutputStream();
            device.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        }
        catch (Exception e) { }
        errorCount = 0;

        // If opening or accepting failed, running stays false, the loop is skipped, and stop
        // releases whatever was opened.
        if (connection != null)
            running = true;

        while (running)
        {
            try
            {
                // readFully blocks until the whole buffer is filled, so each packet is exactly
                // receiveBuffer.length bytes.
                input.readFully(receiveBuffer);
                errorCount = 0;
            }
            catch (Exception e)
            {
                errorCount++;
            }

            // A success resets the count, so only a sixth failure in a row ends the loop.
            if (errorCount > 5)
                running = false;
        }
        stop();
    }
}
