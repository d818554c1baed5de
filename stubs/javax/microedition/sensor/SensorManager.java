// Stand-in for the JSR-256 sensor API, which MicroEmulator lacks: only what the game calls.
package javax.microedition.sensor;

/** Finds the one sensor this stand-in phone has: a 3-axis accelerometer with integer channels. */
public final class SensorManager {
    static final String ACCELEROMETER_URL = "sensor:acceleration;contextType=user;model=stub";

    private SensorManager() {
    }

    public static SensorInfo[] findSensors(String quantity, String contextType) {
        if (!"acceleration".equals(quantity) || (contextType != null && !"user".equals(contextType))) {
            return new SensorInfo[0];
        }
        final ChannelInfo[] channels = {new Channel("axis_x"), new Channel("axis_y"), new Channel("axis_z")};
        return new SensorInfo[]{new SensorInfo() {
            public String getUrl() {
                return ACCELEROMETER_URL;
            }

            public ChannelInfo[] getChannelInfos() {
                return channels;
            }
        }};
    }

    /** An integer channel (data type 2) named after its axis. */
    public static final class Channel implements ChannelInfo {
        private final String name;

        Channel(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getDataType() {
            return 2;
        }
    }
}
