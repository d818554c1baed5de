/**
 * The tilt sensor as the game sees it: AccelerometerReader fills these arrays from the phone's
 * accelerometer, and GameScreen reads them to steer.
 */
interface SensorDevice {
    /** [0] is true once the sensor reports three integer channels. */
    boolean[] available = new boolean[1];

    /** The latest X, Y and Z readings. */
    int[] values = new int[3];

    void close();
}
