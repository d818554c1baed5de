// Stand-in for the phone's accelerometer: MicroEmulator's Connector.open("sensor:...") loads this
// class for the "sensor" scheme. Whoever drives it sets the readings, either with setReadings (a
// test) or with the system property sensor.acceleration=x,y,z (a run); a daemon thread hands the
// current readings to the listener every 50 ms until the connection is closed.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements SensorConnection, ConnectionImplementation, Runnable {
    private static final int[] readings = parse(System.getProperty("sensor.acceleration"));
    private DataListener listener;
    private ChannelInfo[] channels;
    private volatile boolean open;

    public static void setReadings(int x, int y, int z) {
        synchronized (readings) {
            readings[0] = x;
            readings[1] = y;
            readings[2] = z;
        }
    }

    private static int[] parse(String text) {
        int[] values = new int[3];
        if (text != null) {
            String[] parts = text.split(",");
            for (int i = 0; i < parts.length && i < 3; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        }
        return values;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        SensorInfo[] found = SensorManager.findSensors("acceleration", "user");
        if (found.length == 0 || !name.startsWith("sensor:acceleration")) {
            throw new IOException("No sensor at " + name);
        }
        channels = found[0].getChannelInfos();
        open = true;
        return this;
    }

    /**
     * bufferSize is ignored here and each batch carries one value per channel; in JSR-256 it sets
     * how many values each channel buffers before dataReceived is called.
     */
    public void setDataListener(DataListener listener, int bufferSize) {
        this.listener = listener;
        Thread thread = new Thread(this, "sensor");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        while (open) {
            Data[] batch = new Data[channels.length];
            synchronized (readings) {
                for (int i = 0; i < batch.length; i++) {
                    final ChannelInfo channel = channels[i];
                    final int[] value = {readings[i]};
                    batch[i] = new Data() {
                        public ChannelInfo getChannelInfo() {
                            return channel;
                        }

                        public int[] getIntValues() {
                            return value;
                        }
                    };
                }
            }
            DataListener target = listener;
            if (target != null) {
                target.dataReceived(this, batch, false);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        open = false;
        listener = null;
    }
}
