import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Rules the races rest on: practice tracks from their setup, time easing, collisions, the car
 * ahead and lane changes.
 */
public class RaceRulesTest {
    @Test
    public void equalPracticeSetupsGiveEqualTracks() {
        Game.saveSlot = 1;
        RaceGame.setCustomLevel(2, 20, 3, 1);
        // The seed comes from the parameters.
        assertEquals(777 + 20000 + 300 + 10 + 2, RaceGame.getLevelData(-2, 1));
    }

    @Test
    public void easingHoldsItsEndsOutsideTheSpan() {
        assertEquals(100, RaceGame.lerp(100, 200, 5, 10, 20, false));
        assertEquals(200, RaceGame.lerp(100, 200, 25, 10, 20, false));
        assertEquals(150, RaceGame.lerp(100, 200, 15, 10, 20, false));
    }

    /** Runs the collision pass over near (depth 0) and far (depth 100), both in reach. */
    private static int collide(RoadObject near, RoadObject far) throws Exception {
        RaceGame.objects = new RoadObject[]{near, far};
        Field count = RaceGame.class.getDeclaredField("objectCount");
        count.setAccessible(true);
        count.setInt(null, 2);
        Method collide = RaceGame.class.getDeclaredMethod("collideObjects");
        collide.setAccessible(true);
        collide.invoke(null);
        return count.getInt(null);
    }

    private static RoadObject at(RoadObject object, int z) {
        object.setPosition(0, 0, z);
        return object;
    }

    @Test
    public void onlyAHitRemovesWhatItTouches() throws Exception {
        // Within reach of each other, but the base class reports no hit: both stay.
        assertEquals(2, collide(at(new RoadObject(), 0), at(new RoadObject(), 100)));
        // A car (not removable itself) that hits an obstacle removes the obstacle.
        RoadObject car = at(new RoadObject() {
            public boolean overlaps(RoadObject other) {
                return true;
            }
        }, 100);
        car.removedOnHit = false;
        RoadObject obstacle = at(new RoadObject(), 0);
        assertEquals(1, collide(obstacle, car));
        assertEquals(car, RaceGame.objects[0]);
        // A kind-8 obstacle stays when it is hit.
        Obstacle pole = new Obstacle();
        pole.setLayer(8);
        assertEquals(2, collide(at(pole, 0), car));
        // Two removable objects that hit each other both go.
        RoadObject wreck = at(new RoadObject() {
            public boolean overlaps(RoadObject other) {
                return true;
            }
        }, 100);
        assertEquals(0, collide(at(new RoadObject(), 0), wreck));
    }

    /** Two cars on the road, the first in lane laneA at depth 0, the other in laneB at depth z. */
    private static Car[] onTheRoad(int laneA, int laneB, int z) {
        Car[] cars = {new Car(), new Car()};
        cars[0].setPosition(Car.laneCenters[laneA], 0, 0);
        cars[1].setPosition(Car.laneCenters[laneB], 0, z);
        RaceGame.cars = cars;
        return cars;
    }

    @Test
    public void carsThatMeetEndToEndArePushedApartAlongTheRoad() {
        Car[] cars = onTheRoad(2, 2, 57000);
        cars[0].overlaps(cars[1]);
        assertEquals(Car.laneCenters[2], cars[0].posX);
        assertEquals(28500 - 14336, cars[0].worldZ);
        assertEquals(28500 + 14336, cars[1].worldZ);
    }

    @Test
    public void aCarSeesTheCarAheadInItsLane() throws Exception {
        Car[] cars = onTheRoad(2, 2, 200000);
        Method find = Car.class.getDeclaredMethod("findCarAhead");
        find.setAccessible(true);
        assertSame(cars[1], find.invoke(cars[0]));
    }

    @Test
    public void anOncomingCarKeepsItsLaneWhileTheOuterOneIsTaken() throws Exception {
        // A level's sprites need the started game, and the level needs its pools, which the
        // cases above replace.
        Phone.toMainMenu();
        RaceGame.cars = new Car[32];
        RaceGame.objects = new RoadObject[64];
        Game.playerSlots[0] = 0;
        RaceGame.loadLevel(0, 0);
        RaceGame.resetLevel();
        // An AI car driving left, due a lane change, with a car beside it in lane 1.
        Car car = onTheRoad(2, 1, 0)[0];
        Field type = Car.class.getDeclaredField("carType");
        type.setAccessible(true);
        type.setInt(car, 1);
        car.goingLeft = true;
        car.maxSpeed = 20000;
        Field timer = Car.class.getDeclaredField("laneChangeTimer");
        timer.setAccessible(true);
        timer.setInt(car, 100);
        car.update();
        Field lane = Car.class.getDeclaredField("currentLane");
        lane.setAccessible(true);
        assertEquals(2, lane.getInt(car));
    }
}
