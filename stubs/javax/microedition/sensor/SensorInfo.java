// Stand-in for the JSR-256 sensor API, which MicroEmulator lacks: only what the game calls.
package javax.microedition.sensor;

public interface SensorInfo {
    String getUrl();

    ChannelInfo[] getChannelInfos();
}
