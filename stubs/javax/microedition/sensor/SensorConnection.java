// Stand-in for the JSR-256 sensor API, which MicroEmulator lacks: only what the game calls.
package javax.microedition.sensor;

public interface SensorConnection extends javax.microedition.io.Connection {
    void setDataListener(DataListener listener, int bufferSize);
}
