package com.baidu.location.indoor;

import com.baidu.location.BDLocation;

class LocationRunnable implements Runnable {
	final r owner;

	LocationRunnable(r owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		r.b newOne = r.b(owner, owner.e);
		if (newOne != null) {
			if (owner.a != null) {
				owner.e = owner.e.b(newOne);
				long currentTime = System.currentTimeMillis();
				if (!newOne.b(2e-6D) && currentTime - owner.j > owner.b) {
					BDLocation bdLocation = new BDLocation(owner.c);
					bdLocation.setLatitude(owner.e.a);
					bdLocation.setLongitude(owner.e.b);
					owner.a.a(bdLocation);
					owner.j = currentTime;
				}
			}
		}
		// Reposts unconditionally, so the loop keeps running every 450 ms even when nothing new
		// arrives or nothing is delivered.
		owner.l.postDelayed(owner.m, 450L);
	}
}
