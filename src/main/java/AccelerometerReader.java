/*
 * Reads a three-channel acceleration sensor into the shared SensorDevice.values array. The
 * constructor picks the sensor, keeps its URL and channel names, and starts a thread. That
 * thread's run opens the connection and registers this object as the listener. dataReceived then
 * stores each channel's latest integer sample in slots 0 to 2, matched by name.
 * SensorDevice.available[0] tells whether readings can be expected, and close releases the
 * connection.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class AccelerometerReader implements Runnable, DataListener, SensorDevice {
    private SensorConnection connection;
    private String url;
    private String[] channelNames = new String[3];

    public AccelerometerReader() {
        SensorDevice.available[0] = false;
        for (int i = 0; i < SensorDevice.values.length; i++) {
            SensorDevice.values[i] = 0;
        }
        // Each sensor found overwrites url and channelNames, so the last one scanned is used. A
        // sensor without exactly three channels, or with a channel of data type 1 or 4 (double or
        // object data in JSR 256), ends the constructor before the reading thread starts.
        for (SensorInfo sensorInfo : SensorManager.findSensors("acceleration", "user")) {
            this.url = sensorInfo.getUrl();
            ChannelInfo[] channels = sensorInfo.getChannelInfos();
            if (channels.length != 3) return;
            for (int j = 0; j < channels.length; j++) {
                ChannelInfo channel = channels[j];
                this.channelNames[j] = channel.getName();
                switch (channel.getDataType()) {
                    case 1:
                        return;
                    case 2:
                        SensorDevice.available[0] = true;
                        break;
                    case 4:
                        return;
                }
            }
        }
        new Thread(this).start();
    }

    public void run() {
        try {
            this.connection = (SensorConnection) Connector.open(this.url);
            // A buffer size of 1 asks the sensor to hand over each sample on its own.
            this.connection.setDataListener(this, 1);
            SensorDevice.available[0] = true;
        } catch (IOException e) {
            SensorDevice.available[0] = false;
            e.printStackTrace();
        }
    }

    public void dataReceived(SensorConnection sensorConnection, Data[] dataArray, boolean z) {
        for (int i = 0; i < dataArray.length; i++) {
            // Channels are matched by name, not by their position in dataArray. Only the first
            // integer of each Data is kept, which fits the int data type the constructor requires.
            if (dataArray[i].getChannelInfo().getName().compareTo(this.channelNames[0]) == 0) {
                SensorDevice.values[0] = dataArray[i].getIntValues()[0];
            } else if (dataArray[i].getChannelInfo().getName().compareTo(this.channelNames[1]) == 0) {
                SensorDevice.values[1] = dataArray[i].getIntValues()[0];
            } else if (dataArray[i].getChannelInfo().getName().compareTo(this.channelNames[2]) == 0) {
                SensorDevice.values[2] = dataArray[i].getIntValues()[0];
            }
        }
    }

    /**
     * Any failure while closing is swallowed, and the connection is cleared either way, so close
     * can be called more than once.
     */
    public final void close() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
            this.connection = null;
        } catch (Throwable th) {
        }
    }
}
