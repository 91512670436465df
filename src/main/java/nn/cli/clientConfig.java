package nn.cli;

import android.content.Context;
import android.content.res.Resources;

import ttt.htong.gs.R;

/**
 * Timing of the socket client and the server-info URL that points it at the dispatch server.
 */
public class clientConfig
{
	public int ThreadWait = 100;           //ms
	public int ReconnectInterval = 5;      //s
	public int SelectInterval = 1;         //s
	public int ServerAliveInterval = 30;   //s
	public String SrvInfoUrl = null;

	public static clientConfig fromResource(Context ctx)
	{
		Resources r = ctx.getResources();
		clientConfig cfg = new clientConfig();

		cfg.ThreadWait = r.getInteger(R.integer.cli_thread_wait);
		cfg.ReconnectInterval = r.getInteger(R.integer.cli_reconnect_interval);
		cfg.SelectInterval = r.getInteger(R.integer.cli_select_interval);
		cfg.ServerAliveInterval = r.getInteger(R.integer.cli_server_alive_interval);
		cfg.SrvInfoUrl = r.getString(R.string.cli_srvinfo_url);

		return cfg;
	}
}
