import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccelerometerReaderTest {
    @Test
    public void readsTheStandInAccelerometerByChannelName() throws Exception {
        org.microemu.cldc.sensor.Connection.setReadings(120, -340, 980);
        SensorDevice sensor = (SensorDevice) Class.forName("AccelerometerReader").newInstance();
        try {
            assertTrue(SensorDevice.available[0]);
            long deadline = System.currentTimeMillis() + 5000;
            while (SensorDevice.values[2] != 980 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertArrayEquals(new int[]{120, -340, 980}, SensorDevice.values);
        } finally {
            sensor.close();
        }
    }
}
