import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {

    /**
     * Closes the sensor before stopping sounds; when no sensor was set up, Game.sensor is null and
     * only the sound and destroy steps run.
     */
    protected final void destroyApp(boolean releaseNow) {
        if (Game.sensor != null) {
            Game.sensor.close();
        }

        SoundManager.stopAll();
        notifyDestroyed();
    }

    protected final void pauseApp() {
        Game.setPaused(true);
        notifyPaused();
    }

    private Thread thread = null;
    private boolean initPending = true;

    /**
     * Runs on every resume, but the sensor probe and table setup happen only on the first call,
     * guarded by initPending.
     */
    protected final void startApp() {
        Game.setApp(this);

        if (initPending) {
            try {
                // Both the sensor API class and its version property must be present before the
                // sensor implementation is loaded by name.
                if (Class.forName("javax.microedition.sensor.SensorManager") != null && System.getProperty("microedition.sensor.version") != null) {
                    // Any failure here, including a missing class or a cast error, is caught below
                    // as a Throwable and leaves Game.sensor null.
                    SensorDevice optimizedSensor = (SensorDevice) Class.forName("AccelerometerReader").newInstance();
                    Game.sensor = optimizedSensor;
                    Game.sensorData[0] = 0;
                    Game.sensorData[1] = 0;
                    Game.sensorData[2] = 0;

                    // A sensor object that reports supported[0] false is discarded, so the rest of
                    // startup treats the device as sensorless.
                    if (Game.sensor != null && !SensorDevice.available[0]) {
                        Game.sensor = null;
                        Game.sensorActive = false;
                    } else {
                        Game.sensorActive = true;
                    }
                } else {
                    Game.sensor = null;
                }
            } catch (Throwable sensorLoadError) {
                Game.sensor = null;
            }

            // The settings tables are built only without a sensor; the load state of slot 5 is
            // read before the arrays are replaced and put back into the new loaded array.
            if (Game.sensor == null) {
                int packLoadState = ModelLoader.getLoadState(5);
                ModelLoader.types = new int[8];
                ModelLoader.types[0] = 4;
                ModelLoader.types[3] = 7;
                ModelLoader.types[4] = 8;
                ModelLoader.types[5] = 9;
                ModelLoader.types[6] = 10;
                ModelLoader.types[7] = -1;
                ModelLoader.actions = new int[8][];
                ModelLoader.actions[0] = new int[]{11, 12};
                ModelLoader.actions[3] = new int[]{11, 12};
                ModelLoader.actions[4] = new int[]{11, 12};
                ModelLoader.actions[5] = new int[]{-101};
                ModelLoader.actions[7] = new int[]{-100, 4, 0, 90};
                ModelLoader.limits = new int[8];
                ModelLoader.limits[5] = -1;
                ModelLoader.flags = new byte[8];
                ModelLoader.flags[0] = ModelLoader.flags[3] = ModelLoader.flags[4] = 3;
                ModelLoader.flags[6] = 1;
                // loaded and renderers take their length from limits, so all per-slot tables stay
                // eight entries long.
                ModelLoader.loaded = new int[ModelLoader.limits.length];
                ModelLoader.renderers = new Renderer[ModelLoader.limits.length];
                ModelLoader.loaded[5] = packLoadState;
            }
        }

        // Cleared even when the probe failed, so a later resume never repeats it.
        initPending = false;

        // Only one game thread is started across resumes; if starting fails, the error is shown
        // and the MIDlet exits.
        if (thread == null) {
            try {
                thread = new Thread(this);
                thread.start();
            } catch (Exception startupError) {
                startupError.printStackTrace();
                Game.showError(startupError.toString());
                notifyDestroyed();
            }
        }
    }

    public final void run() {
        try {
            // A sixth of the first measured frame time is the step passed to every subsystem's
            // init.
            int initialStepTime = Game.frameTime(false) / 6;
            Game.setFrameTime(initialStepTime);
            InputHandler.init(initialStepTime);
            GameState.init();
            ModelLoader.load(initialStepTime);
            Renderer.init(initialStepTime);

            // A hotel height between 1 and 249 aborts startup with a message; zero means the
            // images are off and is accepted.
            if (Game.hotelHeight > 0 && Game.hotelHeight < 250) {
                throw new RuntimeException("The hotel images does not fit on this screen. You should turn them off.");
            }

            ModelLoader.loaded[0] = 1;
            ModelLoader.loaded[1] = 1;
            int packLoadState;
            int initialChoice;

            // A negative load state means no stored choice for slot 5; then the user is asked and
            // the answer stored, but only when the renderer mode is above 1.
            if ((packLoadState = ModelLoader.getLoadState(5)) >= 0 || Renderer.mode == 1) {
                Renderer.render(packLoadState, initialStepTime);
            }

            if (packLoadState < 0 && Renderer.mode > 1) {
                Game.refresh(true, true);
                initialChoice = InputHandler.readChoice(null, 0);
                Renderer.render(initialChoice, Game.frameTime(false));
                ModelLoader.store(5, initialChoice, 0, true, true);
            }

            Game.ready = true;
            Game.refresh(true, true);

            // A reply of 20 clears slots 0 and 1; any other key sets both to 1.
            if (InputHandler.waitKey(19, InputHandler.lastKey, -1, null, 0) == 20) {
                ModelLoader.loaded[0] = 0;
                ModelLoader.loaded[1] = 0;
            } else {
                ModelLoader.loaded[0] = 1;
                ModelLoader.loaded[1] = 1;
            }

            if (Game.sensor != null) {
                if (InputHandler.waitKey(65773, InputHandler.lastKey, -1, null, 0) == 20) {
                    // The sign of the third sensor value decides whether tilt is inverted; the
                    // calibration values are recorded either way.
                    if (SensorDevice.values[2] >= 0) {
                        Game.sensorData[0] = SensorDevice.values[0];
                        Game.sensorData[1] = Game.sensorOffset;
                        Game.tiltInverted = false;
                    }

                    if (SensorDevice.values[2] < 0) {
                        Game.sensorData[0] = SensorDevice.values[0];
                        Game.sensorData[1] = Game.sensorOffset;
                        Game.tiltInverted = true;
                    }

                    Game.sensorActive = true;
                    ModelLoader.loaded[ModelLoader.sensorIndex] = 0;
                } else {
                    Game.sensorActive = false;
                    ModelLoader.loaded[ModelLoader.sensorIndex] = 1;
                }
            }

            CarModel splashModel = CarModel.load("/splash.s3", null, Game.frameTime(false));
            Game.refresh(true, true);
            FrameRenderer splashRenderer = new FrameRenderer();
            FrameRenderer[] frameRenderers = new FrameRenderer[]{splashRenderer};
            InputHandler splashInput;
            (splashInput = new InputHandler()).setRepeat(16, true);
            Game.setViewport(0, -24);

            // Splash frames are numbered from 1 to frameCount inclusive.
            for (int frame = 1; frame <= splashModel.frameCount; ++frame) {
                splashRenderer.renderFrame(0, splashModel, frame, 16384);
                splashInput.drawFrames(frameRenderers, -1, -24, -1, 933920, 0);
                splashInput.waitFor(40, true, 2000);
                splashInput.waitForInput(40, true, false);
            }

            Game.present();
            GameState.setState(true, 0);
            int gameKey;

            // The main loop runs only while the key is 41, 43 or 61; any other key ends the game
            // and releases the models.
            while ((gameKey = InputHandler.getKey(false)) == 41 || gameKey == 43 || gameKey == 61) {
                int stepTime = Game.frameTime(true);
                InputHandler.clearKeys();
                Game.present();
                GameState.handleKey(gameKey, stepTime);
                Game.refresh(true, true);
                Game.clear(false, false);
                GameState.updateGame();
                Game.setViewport(0, -1);
                Game.setViewport(1, -1);
                Game.clear(true, false);

                if (GameState.isPaused()) {
                    GameState.drawState((MathUtil) null, GameState.stateIndex, 0);
                }

                GameState.tick();
                Game.present();
            }

            Game.frameTime(true);
            ModelLoader.release();
            Game.refresh(true, false);
        } catch (Exception gameError) {
            gameError.printStackTrace();
            Game.showError(gameError.toString());
        }

        notifyDestroyed();
    }
}
