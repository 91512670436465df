package ttt.htong.gs;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Plays the sound of an alarm: the chosen sound (pref.alarm), or the default notification sound
 * when pref.alarmUseDef is set or none was chosen.
 */
public class Alarm
{
	public static void play(Context ctx, alarmType type)
	{
		Uri uri;

		if(Global.pref.alarmUseDef || Global.pref.alarm == null || Global.pref.alarm.length() == 0)
		{
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		else
		{
			uri = Uri.parse(Global.pref.alarm);
		}

		Ringtone r = RingtoneManager.getRingtone(ctx, uri);

		if(r != null)
		{
			r.play();
		}
	}
}
