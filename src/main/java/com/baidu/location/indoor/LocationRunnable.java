/*
 * Adds the offset returned by moveSince to owner.position while a listener is set, and delivers a
 * copy of latestFix carrying the new coordinates when that offset is not within 2e-6 and more than
 * owner.interval ms have passed since the last delivery. Posts owner.runnable again 450 ms later
 * on every run.
 */
package com.baidu.location.indoor;

import com.baidu.location.BDLocation;

class LocationRunnable implements Runnable {
	final IndoorLocationLoop owner;

	LocationRunnable(IndoorLocationLoop owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		IndoorLocationLoop.LatLng move = IndoorLocationLoop.moveSince(owner, owner.position);
		if (move != null) {
			if (owner.listener != null) {
				owner.position = owner.position.plus(move);
				long currentTime = System.currentTimeMillis();
				if (!move.isWithin(2e-6D) && currentTime - owner.lastDeliveryTime > owner.interval) {
					BDLocation bdLocation = new BDLocation(owner.latestFix);
					bdLocation.setLatitude(owner.position.latitude);
					bdLocation.setLongitude(owner.position.longitude);
					owner.listener.onLocation(bdLocation);
					owner.lastDeliveryTime = currentTime;
				}
			}
		}
		owner.handler.postDelayed(owner.runnable, 450L);
	}
}
