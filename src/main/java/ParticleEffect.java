/*
 * Short-lived particle bursts carried by a pooled actor. spawn takes a free slot from RaceGame's
 * pool and fills up to 31 particles from one of four parameter sets, scaled by a strength value.
 * loadAtlas then advances each live particle once per call with gravity, damping and bounces.
 * paintOverlay projects the particles around the actor's screen position, scaled by its depth, and
 * draws squares, spinning triangles or streaks. The per-particle arrays are parallel, indexed
 * 0..particleCount-1, allocated once per pooled object and reused.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffect extends Actor {
    /**
     * Palette cycled by remaining life for particles whose color holds the -10 marker.
     */
    private static final int[] colors = new int[]{14083050, 10201778, 7108991};
    /**
     * Twelve values per pattern: [0,1] minimum and maximum count, [2,3] life, [4,5] speed, [6,7]
     * tint endpoints, [8] base angle, [9] angle spread, [10,11] size.
     */
    private static final int[] typeParams = new int[]{3, 31, 10, 30, 10240, 20480, 16045056, 16023040, 90, 80, 1024, 3072, 3, 3, 5, 10, 3072, 6144, 16755762, 16755762, 270, 90, 1024, 1024, 3, 10, 5, 30, 8192, 14336, 5332045, 3617571, 90, 80, 1024, 3072, 3, 10, 5, 20, 5120, 8192, 5332045, 6710886, 90, 80, 1024, 2048};
    /**
     * Shape pool per pattern; a uniform draw makes repeated entries likelier, e.g. pattern 2 gives
     * shape 2 or 3 for six of its nine entries.
     */
    private static final int[][] spawnPatterns = new int[][]{{4, 4, 0, 1, 2, 3, 3, 3}, {4}, {5, 0, 1, 2, 2, 2, 3, 3, 3}, {4, 0, 1, 2, 2, 2, 3, 3, 3}};
    private int[] particleX;
    private int[] particleY;
    private int[] velocityX;
    private int[] velocityY;
    private int[] lifeLeft;
    private int[] lifeStart;
    private int[] sizes;
    private int[] gravity;
    private int[] shapes;
    private int[] particleColors;
    private int particleCount;

    private static int typeParam(int typeIndex, int paramIndex) {
        return typeParams[typeIndex * 12 + paramIndex];
    }

    /**
     * Repositioning clears the effect: it is hidden, has no shadow and has zero particles, so
     * nothing moves or draws until spawn sets a count.
     */
    public final void setPosition(int x, int y, int z) {
        super.setPosition(x, y, z);
        this.visible = false;
        super.hasShadow = false;
        this.particleCount = 0;
    }

    static ParticleEffect spawn(int pattern, int speed, int color0, int color1, int slotX, int slotY, int slotZ, int decay) {
        ParticleEffect obj = null;
        int slot;
        // Returns null when no slot of kind 9 is free, in which case nothing is spawned.
        if ((slot = RaceGame.findFreeSlot(9, slotX, slotY, slotZ, 0)) >= 0) {
            obj = RaceGame.objectPool[slot];
            // set decay and configure particles
            obj.decaySpeed = decay;
            // Strength is clamped to 102..1024 and interpolates both the particle count and the
            // speed ceiling between each pattern's minimum and maximum.
            int strength = GraphicsUtil.clamp(speed, 102, 1024);
            int minCount = typeParam(pattern, 0);
            int count = minCount + GraphicsUtil.multiplyFixed(typeParam(pattern, 1) - minCount, strength);
            int minSpeed = typeParam(pattern, 4);
            int maxSpeed = typeParam(pattern, 5);
            int[] shapePool = spawnPatterns[pattern];
            int baseAngle = typeParam(pattern, 8);
            int angleSpread = typeParam(pattern, 9);
            // The ceiling is the minimum plus the average of the strength-scaled range and a
            // random part of that range, so weaker bursts also tend to move slower.
            int speedLimit = minSpeed + (GraphicsUtil.multiplyFixed(maxSpeed - minSpeed, strength) + GraphicsUtil.randomIndex(maxSpeed - minSpeed) >> 1);
            int minLife = typeParam(pattern, 2);
            int maxLife = typeParam(pattern, 3);
            int minSize = typeParam(pattern, 10);
            int maxSize = typeParam(pattern, 11);
            int tintFrom = typeParam(pattern, 6);
            int tintTo = typeParam(pattern, 7);
            if (obj.particleX == null) {
                obj.particleX = new int[31];
            }

            if (obj.particleY == null) {
                obj.particleY = new int[31];
            }

            if (obj.velocityX == null) {
                obj.velocityX = new int[31];
            }

            if (obj.velocityY == null) {
                obj.velocityY = new int[31];
            }

            if (obj.lifeLeft == null) {
                obj.lifeLeft = new int[31];
            }

            if (obj.lifeStart == null) {
                obj.lifeStart = new int[31];
            }

            if (obj.sizes == null) {
                obj.sizes = new int[31];
            }

            if (obj.shapes == null) {
                obj.shapes = new int[31];
            }

            if (obj.gravity == null) {
                obj.gravity = new int[31];
            }

            if (obj.particleColors == null) {
                obj.particleColors = new int[31];
            }

            // Capped at 31, the capacity of the arrays above.
            obj.particleCount = GraphicsUtil.min(count, 31);

            for (int i = 0; i < obj.particleCount; ++i) {
                // determine particle shape
                int shape = shapePool[GraphicsUtil.randomIndex(shapePool.length)];
                obj.shapes[i] = shape;
                int particleSpeed = minSpeed + GraphicsUtil.randomIndex(speedLimit - minSpeed);
                // assign color based on shape
                if (shape == 0) {
                    obj.particleColors[i] = color0;
                } else if (shape == 1) {
                    obj.particleColors[i] = color1;
                } else if (shape == 2) {
                    // -10 is a marker that is resolved at draw time to a palette color that
                    // changes as the particle ages.
                    obj.particleColors[i] = -10;
                } else if (shape == 3) {
                    obj.particleColors[i] = GraphicsUtil.scaleColor(4276029, 512 + GraphicsUtil.randomIndex(512));
                } else if (tintFrom != tintTo) {
                    obj.particleColors[i] = GraphicsUtil.blendColor(tintFrom, tintTo, GraphicsUtil.randomIndex(256));
                } else {
                    obj.particleColors[i] = tintFrom;
                }

                int angle = baseAngle;
                if (angleSpread > 0) {
                    // Spreads the angle about half the spread to either side of the base; pattern
                    // 0, with base 90 and spread 80, starts from 50.
                    angle = baseAngle - angleSpread / 2 + GraphicsUtil.randomIndex(angleSpread);
                }

                obj.velocityX[i] = GraphicsUtil.cos(angle) * particleSpeed >> 8;
                obj.velocityY[i] = GraphicsUtil.sin(angle) * particleSpeed >> 8;
                obj.particleX[i] = 0;
                obj.particleY[i] = 0;
                // The same downward pull for each particle; y grows upward here and is subtracted
                // when drawn.
                obj.gravity[i] = -1024;
                obj.lifeLeft[i] = minLife + GraphicsUtil.randomIndex(maxLife - minLife);
                // The initial life is kept so paintOverlay can derive the spin and arm length from
                // it.
                obj.lifeStart[i] = obj.lifeLeft[i];
                obj.sizes[i] = minSize;
                if (maxSize > minSize) {
                    obj.sizes[i] += GraphicsUtil.randomIndex(maxSize - minSize);
                }

                // adjust physics based on particle type
                if (obj.shapes[i] == 0 || obj.shapes[i] == 1 || obj.shapes[i] == 2) {
                    obj.shapes[i] = 6;
                } else if (obj.shapes[i] == 3) {
                    obj.shapes[i] = 5;
                }

                // Runs after the shape swap, so only pool shapes 0 to 2, now triangles, get their
                // size, horizontal speed and life rescaled.
                if (obj.shapes[i] == 6) {
                    obj.sizes[i] = GraphicsUtil.multiplyFixed(obj.sizes[i], 1331);
                    obj.velocityX[i] = GraphicsUtil.multiplyFixed(obj.velocityX[i], 2048);
                    obj.lifeLeft[i] = GraphicsUtil.multiplyFixed(obj.lifeLeft[i], 1536);
                }
            }
        }

        return obj;
    }

    /**
     * Advances the effect one tick: trackPos moves by the decaying speed, which loses 2% per call,
     * and each live particle is stepped.
     */
    public final void loadAtlas() {
        super.loadAtlas();
        this.trackPos += super.decaySpeed;
        super.decaySpeed = super.decaySpeed * 98 / 100;
        int anyAlive = 0;

        for (int i = 0; i < this.particleCount; ++i) {
            if (this.lifeLeft[i] > 0) {
                anyAlive = 1;
                this.velocityY[i] += this.gravity[i];
                // Damping of 921/1024 per tick: a vertical speed of 2000 becomes 976 after
                // gravity, then 877.
                this.velocityX[i] = this.velocityX[i] * 921 >> 10;
                this.velocityY[i] = this.velocityY[i] * 921 >> 10;
                this.particleX[i] += this.velocityX[i];
                this.particleY[i] += this.velocityY[i];
                // Ground bounce: y is clamped to 0 and the speed is reflected at half size, so
                // -600 becomes 300.
                if (this.particleY[i] < 0) {
                    this.particleY[i] = 0;
                    this.velocityY[i] = -(this.velocityY[i] / 2);
                }

                // With atlasX 2 the horizontal speed is reversed at half size on each tick a
                // particle is beyond ±114688.
                if (this.atlasX == 2 && (this.particleX[i] < -114688 || this.particleX[i] > 114688)) {
                    this.velocityX[i] = -(this.velocityX[i] / 2);
                }

                --this.lifeLeft[i];
            }
        }

        // Once every particle has expired, trackPos is reset to 0.
        if (anyAlive == 0) {
            this.trackPos = 0;
        }

    }

    public final void paintOverlay(Graphics g) {
        if (!super.onScreen) {
            return;
        }
        paintScreen(g);
        // Offsets and sizes are scaled by two thirds of depth, e.g. depth 768 gives 512.
        int speedScale = this.depth << 1;
        int scaledSpeed = speedScale / 3;

        for (int i = 0; i < this.particleCount; ++i) {
            if (this.lifeLeft[i] > 0) {
                // y is subtracted, so a positive particle y draws above the actor.
                int renderX = this.screenX + (GraphicsUtil.multiplyFixed(this.particleX[i], scaledSpeed) >> 10);
                int renderY = this.screenY - (GraphicsUtil.multiplyFixed(this.particleY[i], scaledSpeed) >> 10);
                int shape = this.shapes[i];
                int renderColor;
                if ((renderColor = this.particleColors[i]) == -10) {
                    renderColor = colors[this.lifeLeft[i] % colors.length];
                }

                g.setColor(renderColor);
                if (shape == 5) {
                    // square particle, scaled
                    int size = GraphicsUtil.multiplyFixed(this.sizes[i], scaledSpeed) >> 10;
                    if (size > 0) {
                        g.fillRect(renderX - (size >> 1), renderY - (size >> 1), size, size);
                    }
                    continue;
                }

                if (shape == 6) {
                    // spinning triangle particle
                    int size = GraphicsUtil.multiplyFixed(this.sizes[i], scaledSpeed) >> 10;
                    if (size > 1) {
                        // Rotation moves 30 per tick as lifeLeft drops and turns the other way for
                        // leftward particles; an odd starting life gives an arm three sizes long,
                        // an even one four.
                        int angle = (this.lifeStart[i] + this.lifeLeft[i]) * 30;
                        int spin = angle;
                        if (this.velocityX[i] < 0) {
                            spin = -angle;
                        }

                        int length;
                        if ((this.lifeStart[i] & 1) == 1) {
                            length = size * 3;
                        } else {
                            length = size << 2;
                        }

                        g.fillTriangle(renderX, renderY, renderX + (GraphicsUtil.sin(spin) * length >> 8), renderY + (GraphicsUtil.cos(spin) * length >> 8), renderX + (GraphicsUtil.sin(spin + 120) * size >> 8), renderY + (GraphicsUtil.cos(spin + 120) * size >> 8));
                    } else if (size > 0) {
                        // fallback square if scaled size is too small for triangle
                        g.fillRect(renderX - (size >> 1), renderY - (size >> 1), size, size);
                    }
                    continue;
                }

                if (shape == 4) {
                    // line particle
                    g.drawLine(renderX, renderY, renderX + (GraphicsUtil.multiplyFixed(this.velocityX[i], scaledSpeed) >> 10), renderY - (GraphicsUtil.multiplyFixed(this.velocityY[i], scaledSpeed) >> 10));
                }
            }
        }

        Screen.flushFrame(g, true);
    }
}
