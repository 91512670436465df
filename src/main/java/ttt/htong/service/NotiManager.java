/*
 * Posts and clears notifications whose title is fixed at construction. The constructor fetches the
 * system notification manager and, from API 26, registers the one channel that show posts into.
 * Calling show with an id already posted replaces that notification, and cancelAll removes every
 * notification the app has posted.
 */
package ttt.htong.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Posts the app's notifications under one title.
 */
public class NotiManager
{
	private static final String CHANNEL = "gs";

	private Context mCtx;
	private String mTitle;
	private NotificationManager mNM;

	public NotiManager(Context ctx, String title)
	{
		mCtx = ctx;
		mTitle = title;
		mNM = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		if(Build.VERSION.SDK_INT >= 26)
		{
			mNM.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public void show(int id, String text)
	{
		// Older platforms have no channels, so the builder without one is used there.
		Notification.Builder b = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(mCtx, CHANNEL) : new Notification.Builder(mCtx);

		b.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setContentTitle(mTitle)
			.setContentText(text);

		mNM.notify(id, b.build());
	}

	public void cancelAll()
	{
		mNM.cancelAll();
	}
}
