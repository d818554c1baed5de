// Stand-in for the JSR-256 sensor API, which MicroEmulator lacks: only what the game calls.
package javax.microedition.sensor;

public interface ChannelInfo {
    String getName();

    /** 1 double, 2 int, 4 object. */
    int getDataType();
}
