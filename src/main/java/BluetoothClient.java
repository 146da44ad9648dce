/*
 * Connects to a remote service described by a Bluetooth service record, first with the URL the
 * record supplies and then with a URL built from the host address and a channel found in the
 * record. Once the streams open, a thread running this object keeps filling the caller's read
 * buffer, while send writes the whole write buffer. The connected flag gates send: the reader
 * thread sets it, and close or too many errors clear it. close releases everything and runs before
 * each open and when the reader loop ends.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import javax.bluetooth.DataElement;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothClient implements Runnable {
  
  /**
   * Each read in run fills the whole array, so its length fixes the size of every incoming
   * message.
   */
  private final byte[] readBuffer;
  /**
   * send writes all of it, so the caller must fill it before calling send.
   */
  private final byte[] writeBuffer;
  
  private Connection connection = null;
  private DataInputStream inputStream = null;
  private DataOutputStream outputStream = null;
  
  private boolean connected = false;  
  /**
   * Both failed reads and failed sends raise it, and each successful read resets it.
   */
  private int errorCount = 0;
  
  private static final UUID RFCOMM_UUID;
  
  /**
   * Static and reused, so buildUrl locks it while building.
   */
  private static StringBuffer urlBuffer;
  
  static {
    RFCOMM_UUID = new UUID("0003", true);
    urlBuffer = new StringBuffer(128);
  }
  
  BluetoothClient(final byte[] writeBuffer, final byte[] readBuffer) {
    this.writeBuffer = writeBuffer;
    this.readBuffer = readBuffer;
  }
  
  public final boolean connect(final ServiceRecord serviceRecord) {
    // Asks for no authentication or encryption and lets either side be master; if that fails, the
    // built URL is tried.
    if (open(serviceRecord.getConnectionURL(0, false))) return true;
    return open(buildUrl(serviceRecord));
  }
  
  private boolean open(final String url) {
    // Releases any streams left from an earlier attempt before opening new ones.
    close();
    try {
      connection = Connector.open(url);
      inputStream = ((StreamConnection) connection).openDataInputStream();
      outputStream = ((StreamConnection) connection).openDataOutputStream();
    } catch (final Exception e) {
      return false;
    }
    // The reader thread sets connected, not open, so send can still return false just after
    // connect returns true.
    new Thread(this).start();
    return true;
  }
  
  public final void close() {
    // Cleared first so the reader loop ends after its current read.
    connected = false;
    
    if (inputStream != null) {
      // Close errors are ignored so the remaining resources are still released.
      try { inputStream.close(); } catch (Exception e) {}
      inputStream = null;
    }
    if (outputStream != null) {
      try { outputStream.close(); } catch (Exception e) {}
      outputStream = null;
    }
    
    if (connection != null) {
      try { connection.close(); } catch (Exception e) {}
      connection = null;
    }
  }
  
  public final boolean send() {
    if (connected && connection != null) {
      try {
        outputStream.write(writeBuffer);
        outputStream.flush();
        return true;
      } catch (Exception e) {
        ++errorCount;
      }
    }
    return false;
  }
  
  public final void run() {
    errorCount = 0;
    
    if (connection != null) connected = true;
    
    while (connected) {
      try {
        // Blocks until readBuffer is full; if close shuts the stream, the read throws and the
        // count rises.
        inputStream.readFully(readBuffer);
        errorCount = 0;
      } catch (final Exception e) {
        ++errorCount;
      }
      // Six failures with no successful read between them, e.g. counts 1 to 6, end the loop.
      if (errorCount > 5) connected = false;
    }
    close();
  }
  
  private static String buildUrl(final ServiceRecord serviceRecord) {
    synchronized (urlBuffer) {
      urlBuffer.setLength(0);
      urlBuffer.append("btspp");
      urlBuffer.append("://");
      urlBuffer.append(serviceRecord.getHostDevice().getBluetoothAddress());
      urlBuffer.append(":");
      // Attribute 0x0004 is the protocol descriptor list; if no channel is found, -1 ends up in
      // the URL.
      urlBuffer.append(findChannel(serviceRecord.getAttributeValue(0x0004), RFCOMM_UUID));
      urlBuffer.append(";master=false;encrypt=false;authenticate=false");
      return urlBuffer.toString();
    }
  }
  
  // Searches the protocol descriptor list for a sequence holding the target UUID and a channel number.
  private static int findChannel(final DataElement element, final UUID target) {
    int channel = -1;
    switch (element.getDataType()) {
    case DataElement.DATSEQ:
    case DataElement.DATALT: {
      final Enumeration elements = (Enumeration) element.getValue();
      boolean isRequestedService = false;
      while (elements.hasMoreElements()) {
        final DataElement child = (DataElement) elements.nextElement();
        switch (child.getDataType()) {
        case DataElement.UUID: {
          if (target.equals(child.getValue())) isRequestedService = true;
          break;
        }
        case DataElement.U_INT_1: {
          channel = (int) child.getLong();
          break;
        }
        case DataElement.DATSEQ:
        case DataElement.DATALT: {
          // Searches nested sequences depth first and returns the first channel any child yields.
          channel = findChannel(child, target);
          if (channel >= 0) return channel;
          break;
        }
        }
      }
      // Needs the target UUID and a one-byte integer as siblings, e.g. target plus 5 gives 5.
      if (isRequestedService && channel >= 0) return channel;
      break;
    }
    }
    return -1;
  }
  
}
