/*
 * Android service that owns the network client: onCreate builds the client config, a GsCli2, the
 * notification manager and a ServiceHandler that is handed to the client and wrapped in a
 * Messenger. Binding returns that Messenger's binder. When the system restarts the sticky service
 * with a null intent, settings are reloaded from the prefinfo file, auto login is tried and GPS
 * tracking is recreated. onDestroy cancels notifications, closes the client and stops GPS.
 */
package ttt.htong.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import nn.cli.clientConfig;

import ttt.htong.gps.GpsTest2;
import ttt.htong.gs.Global;
import ttt.htong.gs.R;

public class GsDataService extends Service
{
	private int NOTIFICATION = 0;
	private GsCli2 mCli = null;
	private NotiManager mNM = null;
	private clientConfig mCliCfg = null;
	private Timer mLogTimer = null;
   private ServiceHandler mSH = null;
   private Messenger mMessenger = null;
   private final IBinder mBinder = new LocalBinder();
	
	/**
	 * getService returns the running service instance, but onBind hands out the Messenger's binder
	 * rather than this binder.
	 */
	public class LocalBinder extends Binder
	{
	    GsDataService getService()
	    {
	        return GsDataService.this;
	    }
	}

   public void onCreate()
   {
   	Global.init(this);
   	
      mCliCfg = clientConfig.fromResource(this);
      mCli = new GsCli2(mCliCfg, this);
      mNM = new NotiManager(this, getResources().getString(R.string.app_name));
      mSH = new ServiceHandler(mCli, this, mNM);
      
      mMessenger = new Messenger(mSH);
      
      // Set after the handler exists because the handler is itself built with mCli, so the link
      // between them is made in two steps.
      mCli.setSH(mSH);
      
      uploadLog();
      
      Log.i("GsDataService.onCreate", "Service created");
   }
   
   private void uploadLog()
   {
	   if(mLogTimer != null)
	   {
		   mLogTimer.cancel();
	   }
	   
	   TimerTask tt;
	   
	   tt = new TimerTask()
	   {
		 @Override
		 public void run()
		 {
		 }
	   };
   }
   
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      Log.i("GsDataService", "Received start id " + startId + ": " + intent);
      
      // A null intent means the system restarted the service after killing it, as START_STICKY
      // allows, so state is rebuilt from the saved file.
      if(intent == null)
      {
      	Log.i("GsDataService", "Service restart. try auto login.");
      	
      	Global.pref.fromString(Global.util.readFileText(getFilesDir() + "/prefinfo", false));
      	
         mSH.tryAutoLogin();
         
         if(Global.Gps != null)
         {
         	// The previous tracker is stopped before Global.Gps is replaced.
         	Global.Gps.stop();
         }
         
         Global.Gps = new GpsTest2();
         Global.Gps.create(this, mCli);
         Log.i("GsDataService", "Start service again");
      }
      
      return Service.START_STICKY;
   }
   
   public void onDestroy()
   {
      mNM.cancelAll();
      
      if(mCli != null)
      {
      	mCli.close();
      }
      
      if(Global.Gps != null)
      {
      	Global.Gps.stop();
      }
      
      Log.i("GsDataService.onDestroy", "Service destroyed");
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return mMessenger.getBinder();
   }
}
