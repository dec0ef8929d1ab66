package com.baidu.location.indoor;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;

/**
 * Owner of the indoor-location loop: takes fixes with a(BDLocation), and once k() has started the
 * loop, its LocationRunnable moves the reckoned position e every 450 ms and hands the listener
 * the newest fix at that position.
 */
public class r {
    /**
     * Receives the delivered locations.
     */
    public interface a {
        void a(BDLocation location);
    }

    a a;
    /** Least milliseconds between two deliveries. */
    long b;
    /** The newest fix. */
    BDLocation c;
    /** True while a fix has arrived that no tick has taken yet. */
    boolean d;
    /** The position reckoned so far. */
    b e = new b();
    /** When the last delivery was. */
    long j;
    final Handler l = new Handler(Looper.getMainLooper());
    final LocationRunnable m = new LocationRunnable(this);

    public r(a listener, long interval) {
        this.a = listener;
        this.b = interval;
    }

    public void a(BDLocation fix) {
        c = fix;
        d = true;
    }

    /**
     * Starts the loop on the main looper.
     */
    public void k() {
        l.post(m);
    }

    /**
     * The move from {@code from} to the fix that arrived since the last tick, or null when none did.
     */
    static b b(r owner, b from) {
        if (!owner.d) return null;
        owner.d = false;
        b move = new b();
        move.a = owner.c.getLatitude() - from.a;
        move.b = owner.c.getLongitude() - from.b;
        return move;
    }

    /**
     * A latitude (a) and longitude (b) pair: a position or a move.
     */
    static class b {
        double a;
        double b;

        b b(b move) {
            b sum = new b();
            sum.a = a + move.a;
            sum.b = b + move.b;
            return sum;
        }

        /**
         * True when this move is within eps on both axes, too small to report.
         */
        boolean b(double eps) {
            return Math.abs(a) <= eps && Math.abs(b) <= eps;
        }
    }
}
