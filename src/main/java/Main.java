/*
 * Drives the MIDlet lifecycle and the whole startup and menu flow through static state in
 * GameScreen, ResourceLoader and SensorDevice. The first startApp call probes for an accelerometer
 * by reflection. Without one, it rebuilds the ResourceLoader settings tables. It then starts one
 * worker thread whose run method loads subsystems under a progress budget, settles the locale,
 * asks setup questions, plays the splash frames and loops over the game menu. When run ends,
 * normally or by an exception, the MIDlet destroys itself; destroyApp releases the sensor and
 * stops all sounds.
 */
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {

    /**
     * Closes the sensor before stopping sounds; when no sensor was set up, GameScreen.sensor is null and
     * only the sound and destroy steps run.
     */
    protected final void destroyApp(boolean releaseNow) {
        if (GameScreen.sensor != null) {
            GameScreen.sensor.close();
        }

        Sound.stopAll();
        notifyDestroyed();
    }

    protected final void pauseApp() {
        // GameScreen is told to pause before the platform is notified.
        GameScreen.requestPause(true);
        notifyPaused();
    }

    /**
     * Stays non-null once a start succeeds, so a later startApp call after a pause does not launch
     * a second worker.
     */
    private Thread thread = null;
    /**
     * Keeps the sensor probe and the table rebuild to the first startApp call; it is cleared
     * whether or not the probe worked.
     */
    private boolean initPending = true;

    protected final void startApp() {
        // Runs on every start or resume, not only the first.
        GameScreen.start(this);

        if (initPending) {
            try {
                // Class.forName throws rather than returning null when the class is absent. A
                // missing API therefore ends in the catch block, and a missing version property
                // takes the else branch.
                if (Class.forName("javax.microedition.sensor.SensorManager") != null && System.getProperty("microedition.sensor.version") != null) {
                    // Any failure here, including a missing class or a cast error, is caught below
                    // as a Throwable and leaves GameScreen.sensor null.
                    SensorDevice optimizedSensor = (SensorDevice) Class.forName("AccelerometerReader").newInstance();
                    GameScreen.sensor = optimizedSensor;
                    GameScreen.sensorData[0] = 0;
                    GameScreen.sensorData[1] = 0;
                    GameScreen.sensorData[2] = 0;

                    // A reader that reports channel 0 unavailable is dropped and tilt is marked
                    // inactive.
                    if (GameScreen.sensor != null && !SensorDevice.available[0]) {
                        GameScreen.sensor = null;
                        GameScreen.sensorActive = false;
                    } else {
                        GameScreen.sensorActive = true;
                    }
                } else {
                    GameScreen.sensor = null;
                }
            } catch (Throwable sensorLoadError) {
                GameScreen.sensor = null;
            }

            // The settings tables are built only without a sensor; the stored locale of slot 5 is
            // read before the arrays are replaced and put back into the new optionValues array.
            if (GameScreen.sensor == null) {
                int storedLocale = ResourceLoader.getOption(5);
                // Slots 1 and 2 keep the default 0. Entries 1, 2 and 6 stay null.
                ResourceLoader.slots = new int[8];
                ResourceLoader.slots[0] = 4;
                ResourceLoader.slots[3] = 7;
                ResourceLoader.slots[4] = 8;
                ResourceLoader.slots[5] = 9;
                ResourceLoader.slots[6] = 10;
                ResourceLoader.slots[7] = -1;
                ResourceLoader.entries = new int[8][];
                ResourceLoader.entries[0] = new int[]{11, 12};
                ResourceLoader.entries[3] = new int[]{11, 12};
                ResourceLoader.entries[4] = new int[]{11, 12};
                ResourceLoader.entries[5] = new int[]{-101};
                ResourceLoader.entries[7] = new int[]{-100, 4, 0, 90};
                ResourceLoader.optionDefaults = new int[8];
                ResourceLoader.optionDefaults[5] = -1;
                ResourceLoader.kinds = new byte[8];
                ResourceLoader.kinds[0] = ResourceLoader.kinds[3] = ResourceLoader.kinds[4] = 3;
                ResourceLoader.kinds[6] = 1;
                // optionValues and renderers take their length from optionDefaults, so all per-slot
                // tables stay eight entries long.
                ResourceLoader.optionValues = new int[ResourceLoader.optionDefaults.length];
                ResourceLoader.renderers = new TextObject[ResourceLoader.optionDefaults.length];
                ResourceLoader.optionValues[5] = storedLocale;
            }
        }

        initPending = false;

        // If thread creation fails, the error is shown and the MIDlet destroyed; thread stays
        // null.
        if (thread == null) {
            try {
                thread = new Thread(this);
                thread.start();
            } catch (Exception startupError) {
                startupError.printStackTrace();
                GameScreen.showError(startupError.toString());
                notifyDestroyed();
            }
        }
    }

    public final void run() {
        try {
            // A sixth of the progress budget is the step passed to every subsystem's init.
            int progressStep = GameScreen.beginProgress(false) / 6;
            GameScreen.loadTilesets(progressStep);
            ListMenu.loadResources(progressStep);
            Game.init();
            ResourceLoader.checkVersion(progressStep);
            TextObject.initLocales(progressStep);

            // A view height between 1 and 249 aborts startup with a message; 0 is accepted.
            if (GameScreen.viewHeight > 0 && GameScreen.viewHeight < 250) {
                throw new RuntimeException("The hotel images does not fit on this screen. You should turn them off.");
            }

            // These two options are set to 1 here and then overwritten by the yes/no answer below.
            ResourceLoader.optionValues[0] = 1;
            ResourceLoader.optionValues[1] = 1;
            int storedLocale;
            int chosenLocale;

            // A negative stored locale means no stored choice for slot 5; then the user is asked and
            // the answer stored, but only when there is more than one locale.
            if ((storedLocale = ResourceLoader.getOption(5)) >= 0 || TextObject.localeCount == 1) {
                // With a single locale, it is loaded even when the stored value is negative, and
                // that value is passed on as is.
                TextObject.loadLocale(storedLocale, progressStep);
            }

            if (storedLocale < 0 && TextObject.localeCount > 1) {
                // The progress display is closed so the locale list can be shown. The chosen
                // locale then loads under a fresh progress budget and is stored in slot 5.
                GameScreen.endProgress(true, true);
                chosenLocale = ListMenu.runLocaleSelect(null, 0);
                TextObject.loadLocale(chosenLocale, GameScreen.beginProgress(false));
                ResourceLoader.selectEntry(5, chosenLocale, 0, true, true);
            }

            GameScreen.orientationCheck = true;
            GameScreen.endProgress(true, true);

            // Answer 20 sets options 0 and 1 to 0; any other answer sets both to 1.
            if (ListMenu.selectFromList(19, ListMenu.yesNoKeys, -1, null, 0) == 20) {
                ResourceLoader.optionValues[0] = 0;
                ResourceLoader.optionValues[1] = 0;
            } else {
                ResourceLoader.optionValues[0] = 1;
                ResourceLoader.optionValues[1] = 1;
            }

            if (GameScreen.sensor != null) {
                if (ListMenu.selectFromList(65773, ListMenu.yesNoKeys, -1, null, 0) == 20) {
                    // The two tests cover every sign of values[2]. Both store values[0] and
                    // sensorOffset as the calibration, and the sign only sets tiltInverted, for
                    // example a reading of -3 gives tiltInverted true.
                    if (SensorDevice.values[2] >= 0) {
                        GameScreen.sensorData[0] = SensorDevice.values[0];
                        GameScreen.sensorData[1] = GameScreen.sensorOffset;
                        GameScreen.tiltInverted = false;
                    }

                    if (SensorDevice.values[2] < 0) {
                        GameScreen.sensorData[0] = SensorDevice.values[0];
                        GameScreen.sensorData[1] = GameScreen.sensorOffset;
                        GameScreen.tiltInverted = true;
                    }

                    GameScreen.sensorActive = true;
                    // The sensor option is stored as 0 when tilt is enabled and 1 when it is
                    // declined.
                    ResourceLoader.optionValues[ResourceLoader.sensorIndex] = 0;
                } else {
                    GameScreen.sensorActive = false;
                    ResourceLoader.optionValues[ResourceLoader.sensorIndex] = 1;
                }
            }

            SpriteSheet splashModel = SpriteSheet.readResource("/splash.s3", null, GameScreen.beginProgress(false));
            GameScreen.endProgress(true, true);
            Element splashRenderer = new Element();
            Element[] frameRenderers = new Element[]{splashRenderer};
            ListMenu splashInput;
            (splashInput = new ListMenu()).setFlag(16, true);
            GameScreen.startAnimation(0, -24);

            // Frames run from 1 through frameCount inclusive; each is shown by runMenu with 2000
            // as its last argument, then closed. A frameCount of 0 shows nothing.
            for (int frame = 1; frame <= splashModel.frameCount; ++frame) {
                splashRenderer.setAsSprite(0, splashModel, frame, 16384);
                splashInput.setItems(frameRenderers, -1, -24, -1, 933920, 0);
                splashInput.runMenu(40, true, 2000);
                splashInput.closeMenu(40, true, false);
            }

            GameScreen.collectGarbage();
            Game.enterState(true, 0);
            int gameKey;

            // Only keys 41, 43 and 61 start a round; any other key ends the loop. Each round
            // passes the key to Game.startMode.
            while ((gameKey = ListMenu.runGameMenu(false)) == 41 || gameKey == 43 || gameKey == 61) {
                int stepTime = GameScreen.beginProgress(true);
                ListMenu.closeTitle();
                GameScreen.collectGarbage();
                Game.startMode(gameKey, stepTime);
                GameScreen.endProgress(true, true);
                GameScreen.showBottomBar(false, false);
                Game.updateGame();
                GameScreen.startAnimation(0, -1);
                GameScreen.startAnimation(1, -1);
                GameScreen.showBottomBar(true, false);

                if (Game.isPaused()) {
                    // The high score table is shown with the current save slot only when Game
                    // reports a pause after the round.
                    Game.showHighScoreTable((Widget) null, Game.saveSlot, 0);
                }

                Game.tick();
                GameScreen.collectGarbage();
            }

            GameScreen.beginProgress(true);
            // Runs once, after the menu loop ends, under its own progress display.
            ResourceLoader.prepare(0);
            GameScreen.endProgress(true, false);
        } catch (Exception gameError) {
            gameError.printStackTrace();
            GameScreen.showError(gameError.toString());
        }

        notifyDestroyed();
    }
}
