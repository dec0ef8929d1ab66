package com.baidu.location.indoor;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;

/**
 * Owner of the indoor-location loop: takes fixes with receiveFix, and once start has begun the
 * loop, its LocationRunnable moves the reckoned position every 450 ms and hands the listener the
 * newest fix at that position.
 */
public class IndoorLocationLoop {
    /**
     * Receives the delivered locations.
     */
    public interface Listener {
        void onLocation(BDLocation location);
    }

    Listener listener;
    /** Least milliseconds between two deliveries. */
    long interval;
    /** The newest fix. */
    BDLocation latestFix;
    /** True while a fix has arrived that no tick has taken yet. */
    boolean hasNewFix;
    /** The position reckoned so far. */
    LatLng position = new LatLng();
    /** When the last delivery was. */
    long lastDeliveryTime;
    final Handler handler = new Handler(Looper.getMainLooper());
    final LocationRunnable runnable = new LocationRunnable(this);

    public IndoorLocationLoop(Listener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
    }

    public void receiveFix(BDLocation fix) {
        latestFix = fix;
        hasNewFix = true;
    }

    /**
     * Starts the loop on the main looper.
     */
    public void start() {
        handler.post(runnable);
    }

    /**
     * The move from {@code from} to the fix that arrived since the last tick, or null when none did.
     */
    static LatLng moveSince(IndoorLocationLoop owner, LatLng from) {
        if (!owner.hasNewFix) return null;
        owner.hasNewFix = false;
        LatLng move = new LatLng();
        move.latitude = owner.latestFix.getLatitude() - from.latitude;
        move.longitude = owner.latestFix.getLongitude() - from.longitude;
        return move;
    }

    /**
     * A latitude and longitude pair: a position or a move.
     */
    static class LatLng {
        double latitude;
        double longitude;

        LatLng plus(LatLng move) {
            LatLng sum = new LatLng();
            sum.latitude = latitude + move.latitude;
            sum.longitude = longitude + move.longitude;
            return sum;
        }

        /**
         * True when this move is within eps on both axes, too small to report.
         */
        boolean isWithin(double eps) {
            return Math.abs(latitude) <= eps && Math.abs(longitude) <= eps;
        }
    }
}
