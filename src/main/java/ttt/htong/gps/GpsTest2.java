/*
 * Listens for GPS fixes and forwards each one. updateLoc hands the position to Global.Service and,
 * when that send returns false, writes it as text on the GsCli2 socket; it then moves the map
 * marker and stores the fix in Global.MyLastPos. create registers for updates and pushes the last
 * known fix at once, stop unregisters, and checkGps re-registers after ten minutes without a fix.
 * In test mode, doTest starts a thread that waits 15 seconds; if real GPS gave fewer than five
 * fixes by then, it feeds jittered positions near the first order's location through the same path
 * until stop.
 */
package ttt.htong.gps;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Random;

import nn.com.storeInf;
import nn.srv.Ord;
import nn.srv.nnLoc;
import nn.util.logUtil;

import ttt.htong.gs.Global;
import ttt.htong.service.GsCli2;
import ttt.pay.util.errUtil;

public class GpsTest2 implements LocationListener {
	private LocationManager mLM;
	
	/**
	 * Update limits for both create and checkGps: 10 s, passed as 10,000 ms, and 10 m of movement.
	 */
	private int MINSEC = 10;
	private int MINDIST = 10;//m
	
	/**
	 * Set by create and checkGps and cleared by stop; volatile because the doTest thread polls it
	 * to end its loop.
	 */
	private volatile boolean mStart = false;
	private Context mCtx = null;
	
	private GsCli2 mCli = null;
	
	//for test
	private long mChanged = 0;
	/**
	 * Makes doTest run at most once per instance.
	 */
	private boolean mTestCalled = false;
	
	/**
	 * nanoTime of the last fix, of create or of the last checkGps timeout; checkGps measures
	 * silence from it.
	 */
	private long mLastUpdate = 0;
	/**
	 * nanoTime of the last registration, so checkGps re-registers at most once per 600 s.
	 */
	private long mLastRestart = 0;
	
	/**
	 * Clears any earlier registration first, so a second call does not leave two listeners;
	 * exceptions are logged and swallowed.
	 */
	public void create(Context ctx, GsCli2 cli) {
		try {
			this.mLastUpdate = System.nanoTime();
			this.mLastRestart = this.mLastUpdate;
			
			if(this.mStart) {
				this.stop();
			}
			
			if(this.mStart == false) {
				this.mStart = true;
			
				this.mCtx = ctx;
				this.mCli = cli;
				
				mLM = (LocationManager)this.mCtx.getSystemService(Context.LOCATION_SERVICE);
				if(mLM == null) return;
				
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setCostAllowed(true);
				
				// The minimum time is in milliseconds, hence the * 1000.
				mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.MINSEC * 1000, this.MINDIST, this);
				
				// Sends a cached fix right away so receivers need not wait for the first live
				// update.
				Location loc = mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(loc != null) {
					Log.d("", "Find first location. lon: " + loc.getLongitude() + ", lat: " + loc.getLatitude());
					this.updateLoc(loc);
				}
				
				
			}
		} catch(Exception e) {
			Log.e("GpsTest", "", e);
			logUtil.w(e);
		}
	}
	
	public void doTest() {
		if(this.mTestCalled) return;
		this.mTestCalled = true;
		
		if(Global.TestMode) {
			Thread testThread = new Thread(new Runnable() {
				public void run() {
					try {
						// Gives real GPS 15 s; five or more fixes in that time means no fake
						// positions are sent.
						Thread.sleep(15*1000);
						
						if(mChanged >= 5) return;
						
						double lon = 0.0;
						double lat = 0.0;
						
						if(Global.Data.mMySeq != null && Global.Data.mMySeq.size() > 0) {
							// Only the first order is used: its guest coordinates if its latitude
							// is non-zero, else its store's; the break stops after it.
							for(Ord o : Global.Data.mMySeq) {
								if(o.mGstLat != 0.0) {
									lon = o.mGstLon;
									lat = o.mGstLat;
								} else {
									storeInf si = Global.Data.getStore(o.FROMSEQ);
									if(si != null) {
										lon = si.mLon;
										lat = si.mLat;
									}
								}
								break;
							}
						}
						
						Random rand = new Random();
						
						// Ends once stop() is called; no position is sent after that.
						while(mStart) {
							Thread.sleep(5000);
							
							// lon stays 0.0 until a base is found, so nothing is sent before then.
							if(lon != 0.0 && mStart) {
								double reslon = 0.0;
								double reslat = 0.0;
								
								// Each axis moves by up to 1/400 degree either way, and
								// nextInt(100) > 50 is true for 49 of 100 values. Example: lon
								// 127.0 with nextFloat 0.4 gives 127.001 or 126.999.
								if(rand.nextInt(100) > 50) {
									reslon = lon + rand.nextFloat()/400.0;
								} else {
									reslon = lon - rand.nextFloat()/400.0;
								}
								
								if(rand.nextInt(100) > 50) {
									reslat = lat + rand.nextFloat()/400.0;
								} else {
									reslat = lat - rand.nextFloat()/400.0;
								}
								
								nnLoc myLoc = new nnLoc(reslon, reslat, true);
								
								if(!Global.Service.sendToService(myLoc)) {
									// Copied to a local because stop() may null mCli between the
									// check and the write.
									GsCli2 cli = GpsTest2.this.mCli;
									if(cli != null) {
										cli.writeUTF(myLoc.toString());
									}
								}
								
								MapActivity.updateGsLonLat(reslon, reslat, true);
								
							}
							
							// Retries finding a base on each pass when the order list was empty at
							// the start.
							if(lon == 0.0 && Global.Data.mMySeq != null && Global.Data.mMySeq.size() > 0) {
								
								for(Ord o : Global.Data.mMySeq) {
									if(o.mGstLat != 0.0) {
										lon = o.mGstLon;
										lat = o.mGstLat;
									} else {
										storeInf si = Global.Data.getStore(o.FROMSEQ);
										if(si != null) {
											lon = si.mLon;
											lat = si.mLat;
										}
									}
									break;
								}
							}
						}
						
						
					} catch(Exception e) {
						Log.e("GpsTest.doTest", "", e);
					}
				}
			});
			
			testThread.start();
		}
	}
	
	/**
	 * The GPS provider's last known location, or null before create.
	 */
	public Location getLastLocation() {
		return (mLM != null) ? mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
	}
	
	public void stop() {
		if(this.mStart) {
			mLM.removeUpdates(this);
			this.mStart = false;
			this.mCtx = null;
			this.mCli = null;
		}
	}
	
	/**
	 * Counts fixes only in test mode, for doTest's five-fix check.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		Log.d("", "Location upate. lon: " + loc.getLongitude() + ", lat: " + loc.getLatitude());
		
		this.updateLoc(loc);
		
		if(Global.TestMode) {
			// The post-increment compares the old value; when that old value is Long.MAX_VALUE the
			// counter wraps, and it is set back to 1 so it stays positive.
			if(this.mChanged++ == Long.MAX_VALUE) {
				this.mChanged = 1;
			}
		}
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i("GpsTest", "Gps disable");
		// Reports the loss with a zeroed location whose flag is false, unlike the true sent with
		// real fixes.
		Global.Service.sendToService(new nnLoc(0.0, 0.0, false));
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i("GpsTest", "Gps enable");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	private void updateLoc(Location loc) {
		try {
			
			// Resetting here keeps checkGps from re-registering while fixes are arriving.
			this.mLastUpdate = System.nanoTime();
			nnLoc myLoc = new nnLoc(loc.getLongitude(), loc.getLatitude(), true);
			
			if(!Global.Service.sendToService(myLoc)) {
				if(this.mCli != null) {
					this.mCli.writeUTF(myLoc.toString());
				}
			}
			
			MapActivity.updateGsLonLat(loc.getLongitude(), loc.getLatitude(), true);
			
			Global.MyLastPos = myLoc;
		} catch(Exception e) {
			Log.e("GpsTest.updateLoc", "", e);
			logUtil.w(e);
		}
	}
	
	/**
	 * Meant to be polled, and it uses the ctx given here. Example: after 601 s without a fix and
	 * 700 s since the last registration, it removes and re-requests updates. If that registration
	 * was only 200 s ago, it re-registers nothing, but the silence timer still resets, so the next
	 * try needs another 600 s without fixes.
	 */
	public void checkGps(Context ctx) {
		try {
			
			// Integer division turns nanoseconds into whole seconds.
			long diff = (System.nanoTime() - this.mLastUpdate)/1000000000;
			if(diff > 600) {
				
				diff = (System.nanoTime() - this.mLastRestart)/1000000000;
				if(diff > 600) {
					
					LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
					if(lm != null) {
					
						if(this.mStart) {
							lm.removeUpdates(this);
						}
						
						// Re-registers only while the provider is enabled; otherwise mLastRestart
						// stays unchanged.
						if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.MINSEC * 1000, this.MINDIST, this);
							this.mStart = true;
							
							this.mLastRestart = System.nanoTime();
						}
					}
				}
				
				this.mLastUpdate = System.nanoTime();
			}
		} catch(Exception e) {
			Log.e("", "", e);
			errUtil.w(e);
		}
	}
	
	

}
