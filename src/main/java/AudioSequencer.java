/*
 * Searches for nearby Bluetooth devices offering one service UUID and connects to as many as
 * allowed, on a background thread. start checks that the object is idle, clears earlier
 * results and starts run. run adds pre-known devices, waits for the inquiry, then searches each
 * device in turn, waiting for the completion callback each time, and finally connects to the
 * collected service records. The listener callbacks fill the shared vectors and wake the waiting
 * thread through the object's monitor. state reports progress: 0 idle, 1 running, 2 finished with
 * at least one connection.
 */
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class AudioSequencer implements DiscoveryListener, Runnable {

    private LocalDevice localDevice;
    private DiscoveryAgent discoveryAgent;

    /**
     * Upper bound on simultaneous connections; one BluetoothClient is preallocated for each.
     */
    public final int maxDevices;

    private final Vector foundDevices;
    private final Vector serviceRecords;
    private final BluetoothClient[] connections;
    public int connectedCount = 0;

    private final UUID[] searchUuids = new UUID[1];
    /**
     * Attribute IDs 0 and 4 request the service record handle and the protocol descriptor list.
     */
    private static final int[] attributeIds = {0, 4};
    private int searchId = 0;

    public int state = 0;

    public AudioSequencer(byte[][] writeBuffers, byte[][] readBuffers) {
        // With 4 read buffers, 4 write buffers and a stack limit of 7, this is 4.
        maxDevices = Math.min(Math.min(writeBuffers.length, readBuffers.length),
                getIntProperty("bluetooth.connected.devices.max", 7));

        foundDevices = new Vector(32);
        serviceRecords = new Vector(32);
        connections = new BluetoothClient[maxDevices];
        for (int i = 0; i < maxDevices; i++) {
            connections[i] = new BluetoothClient(writeBuffers[i], readBuffers[i]);
        }
        searchUuids[0] = new UUID("000000000000100080006E666A6A7372", false);
    }

    private void reset() {
        state = 0;
        foundDevices.removeAllElements();
        serviceRecords.removeAllElements();
        connectedCount = 0;
    }

    /**
     * Inquiry can report a device already added from the pre-known list, so duplicates are
     * skipped.
     */
    public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        if (!foundDevices.contains(device)) {
            foundDevices.addElement(device);
        }
    }

    /**
     * Wakes run, which is waiting on this object after starting the inquiry.
     */
    public final void inquiryCompleted(int discType) {
        synchronized (this) {
            notify();
        }
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] records) {
        // Only the first record of each reply is kept.
        serviceRecords.addElement(records[0]);
    }

    public final void serviceSearchCompleted(int transId, int responseCode) {
        synchronized (this) {
            notify();
        }
    }

    public final int getServiceCount() {
        return serviceRecords.size();
    }

    /**
     * Returns false while a scan is running or connected, or when the local Bluetooth stack cannot
     * be reached.
     */
    public final boolean start() {
        if (state != 0) {
            return false;
        }
        reset();
        try {
            if (localDevice == null) {
                localDevice = LocalDevice.getLocalDevice();
            }
            discoveryAgent = localDevice.getDiscoveryAgent();
        } catch (Exception e) {
            return false;
        }
        state = 1;
        new Thread(this).start();
        return true;
    }

    /**
     * Cancels the inquiry and the latest service search, clears the results and closes every
     * connection slot.
     */
    public final void stop() {
        if (discoveryAgent != null) {
            discoveryAgent.cancelInquiry(this);
            discoveryAgent.cancelServiceSearch(searchId);
            discoveryAgent = null;
        }
        reset();
        for (int i = 0; i < maxDevices; i++) {
            connections[i].close();
        }
    }

    /**
     * Indices at or beyond connectedCount always report false.
     */
    public final boolean send(int index) {
        if (index < connectedCount) {
            return connections[index].send();
        }
        return false;
    }

    public final int send() {
        int count = 0;
        for (int i = connectedCount - 1; i >= 0; i--) {
            if (connections[i].send()) {
                count++;
            }
        }
        return count;
    }

    public final void run() {
        state = 1;
        try {
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            RemoteDevice[] preknownDevices = discoveryAgent.retrieveDevices(DiscoveryAgent.PREKNOWN);
            if (preknownDevices != null) {
                for (int i = preknownDevices.length - 1; i >= 0; i--) {
                    foundDevices.addElement(preknownDevices[i]);
                }
            }

            // The inquiry starts while this thread holds the monitor, and the callback must
            // acquire it to notify, so the notify cannot come before wait.
            synchronized (this) {
                discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                wait();
            }

            // Devices are searched one at a time; searchId keeps the latest search so stop can
            // cancel it.
            for (int i = foundDevices.size() - 1; i >= 0; i--) {
                synchronized (this) {
                    searchId = discoveryAgent.searchServices(attributeIds, searchUuids,
                            (RemoteDevice) foundDevices.elementAt(i), this);
                    wait();
                }
            }

            connectedCount = 0;
            // Records are tried from last to first, and connections stop once maxDevices are open;
            // a failed connect reuses the same slot for the next record.
            for (int i = serviceRecords.size() - 1; i >= 0; i--) {
                if (connectedCount < maxDevices
                        && connections[connectedCount].connect(
                                (ServiceRecord) serviceRecords.elementAt(i))) {
                    connectedCount++;
                }
            }
        } catch (Exception e) {
        }
        // Any exception ends the scan early, and the final state depends only on how many
        // connections succeeded.
        if (connectedCount > 0) {
            state = 2;
        } else {
            state = 0;
        }
    }

    /**
     * Falls back when the property is missing or not numeric, since parseInt throws in both cases.
     */
    private static int getIntProperty(String key, int fallback) {
        int value = fallback;
        try {
            value = Integer.parseInt(LocalDevice.getProperty(key));
        } catch (Exception e) {
        }
        return value;
    }
}
