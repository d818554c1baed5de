import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With an accelerometer, the game asks for tilt steering; a tilt then steers the car. */
public class TiltTest {
    @Test
    public void tiltingTheStandInSteersTheCar() {
        System.setProperty("microedition.sensor.version", "1.0");
        org.microemu.cldc.sensor.Connection.setReadings(0, 300, 900);
        Phone.start();
        Phone.answer(19, Phone.FIRE);
        Phone.answer(65773, Phone.FIRE);
        assertTrue(GameScreen.sensorActive);
        Phone.waitFor("the main menu", Phone::atMainMenu, 30000);
        Phone.startPracticeRace();
        Phone.sleep(1500);
        int straight = RaceGame.player.posX;

        org.microemu.cldc.sensor.Connection.setReadings(600, 300, 900);
        Phone.waitFor("the tilt", () -> GameScreen.axisValue > 0, 5000);
        Phone.sleep(1500);
        // Tilting to positive X steers left, toward smaller x.
        assertTrue(RaceGame.player.posX < straight);
    }
}
