/*
 * Checks the indoor loop on Robolectric's paused main looper, where each tick runs the posted
 * runnable by moving fake time on 450 ms. fix builds the BDLocation inputs and is also used by
 * Example. The tests pin down three rules: a new fix is delivered at its own position, a move that
 * is too small is dropped, and a delivery closer than the interval to the last one is held back.
 */
package com.baidu.location.indoor;

import android.os.Looper;

import com.baidu.location.BDLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationLoopTest {
    private final List<BDLocation> delivered = new ArrayList<>();

    public static BDLocation fix(double latitude, double longitude) {
        BDLocation location = new BDLocation();
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * One 450 ms tick of the main looper; a few real milliseconds pass first, as the loop reads the
     * wall clock for its interval.
     */
    private static void tick() throws InterruptedException {
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
    }

    @Test
    public void firstFixIsDeliveredAtItsPositionAndTheLoopKeepsTicking() throws InterruptedException {
        // An interval of 0, so only the size of the move decides.
        IndoorLocationLoop owner = new IndoorLocationLoop(delivered::add, 0);
        owner.start();
        // The loop's first run finds no fix and delivers nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, delivered.size());

        owner.receiveFix(fix(39.9, 116.3));
        tick();
        assertEquals(1, delivered.size());
        assertEquals(39.9, delivered.get(0).getLatitude(), 1e-9);
        assertEquals(116.3, delivered.get(0).getLongitude(), 1e-9);

        // With no new fix since the last tick, these ticks deliver nothing.
        tick();
        tick();
        assertEquals(1, delivered.size());
        owner.receiveFix(fix(39.91, 116.3));
        tick();
        assertEquals(2, delivered.size());
    }

    @Test
    public void smallMoveIsNotDelivered() throws InterruptedException {
        IndoorLocationLoop owner = new IndoorLocationLoop(delivered::add, 0);
        owner.start();
        owner.receiveFix(fix(39.9, 116.3));
        tick();
        // A move of 1e-6 degrees on each axis stays below the loop's reporting threshold.
        owner.receiveFix(fix(39.9 + 1e-6, 116.3 - 1e-6));
        tick();
        assertEquals(1, delivered.size());
    }

    @Test
    public void farMoveWaitsForTheInterval() throws InterruptedException {
        IndoorLocationLoop owner = new IndoorLocationLoop(delivered::add, 300);
        owner.start();
        owner.receiveFix(fix(39.9, 116.3));
        tick();
        // Only a few milliseconds after the first delivery, inside the 300 ms interval, so nothing
        // is delivered even though the move is 0.05 degrees.
        owner.receiveFix(fix(39.95, 116.3));
        tick();
        assertEquals(1, delivered.size());

        // Past the interval now; the fix delivered is this newest one at 40.0, not the earlier
        // 39.95.
        Thread.sleep(310);
        owner.receiveFix(fix(40.0, 116.3));
        tick();
        assertEquals(2, delivered.size());
        assertEquals(40.0, delivered.get(1).getLatitude(), 1e-9);
    }
}
