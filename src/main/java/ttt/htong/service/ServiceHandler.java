package ttt.htong.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;

import nn.cli.GsSrvInfo;
import nn.cli.clientConfig;
import nn.srv.Ord;
import nn.srv.nnLoc;
import nn.srv.nrData;
import nn.srv.nrNew;
import nn.srv.nrOrdList;
import nn.srv.nrStateChange;
import nn.util.logUtil;

import ttt.htong.gs.Global;

/**
 * The service's side of its Messenger: it registers the bound clients, sends positions to the
 * dispatch server and hands what the server sends to Global.Data, the CallAlarm and the clients.
 */
public class ServiceHandler extends Handler
{
	public static final int NOTIFICATION = 1;
	public static final int MSG_CLI_EVENT = 0;  //obj: GsCliEvent

	private GsCli2 mCli;
	private Context mCtx;
	private NotiManager mNM;
	private CallAlarm mAlarm;
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();

	public ServiceHandler(GsCli2 cli, Context ctx, NotiManager nm)
	{
		super(Looper.getMainLooper());
		mCli = cli;
		mCtx = ctx;
		mNM = nm;

		mAlarm = new CallAlarm(ctx, this);
		mAlarm.start();
	}

	@Override
	public void handleMessage(Message msg)
	{
		if(msg.replyTo != null)
		{
			synchronized(mClients)
			{
				mClients.add(msg.replyTo);
			}
		}

		if(msg.obj instanceof nnLoc)
		{
			mCli.writeUTF(msg.obj.toString());
		}
	}

	/**
	 * Sends the message to every registered client; a client that is gone is dropped.
	 */
	public void send(Message m)
	{
		synchronized(mClients)
		{
			for(int i = mClients.size() - 1; i >= 0; i--)
			{
				try
				{
					mClients.get(i).send(Message.obtain(m));
				}
				catch(Exception e)
				{
					mClients.remove(i);
				}
			}
		}
	}

	public void handleRequest(nrData r)
	{
		try
		{
			switch(r.dataType)
			{
				case 11:
					Global.Data.addNew(((nrNew)r).get());
					mAlarm.push(r);
					break;

				case 100:
					Ord[] ords = ((nrOrdList)r).get();
					if(ords != null)
					{
						for(Ord o : ords) Global.Data.addNew(o);
						mAlarm.push(r);
					}
					break;

				case 17:
					nrStateChange sc = (nrStateChange)r;
					mAlarm.push(r);

					if(sc.mReason == nrStateChange.reason.assign)
					{
						mAlarm.removeAssign(sc.mOrdSeq);
						Global.Data.assign(sc.mOrdSeq);
					}
					else if(sc.mReason != null)
					{
						Global.Data.removeNew(sc.mOrdSeq);
					}
					break;
			}
		}
		catch(Exception e)
		{
			Log.e("ServiceHandler.handleRequest", "", e);
			logUtil.w(e);
		}

		send(Message.obtain(null, r.dataType, r));
	}

	private static final String[] EVENT_TEXT = {"서버에 연결되었습니다.", "서버에 연결하지 못했습니다.", "서버에 다시 연결되었습니다.", "서버에 다시 연결하지 못했습니다."};

	public void handleCliEvent(GsCliEvent evt)
	{
		mNM.show(NOTIFICATION, EVENT_TEXT[evt.ordinal()]);
		send(Message.obtain(null, MSG_CLI_EVENT, evt));

		// In auto mode a failed first connect starts the retries.
		if(evt == GsCliEvent.CONNFAILED && Global.Login.IsLogin)
		{
			mCli.reConnect();
		}
	}

	/**
	 * With a saved login, fetches the server's place from the config URL and connects in auto mode.
	 */
	public void tryAutoLogin()
	{
		if(Global.pref.saveLogin == false) return;

		final String url = clientConfig.fromResource(mCtx).SrvInfoUrl;

		new Thread(new Runnable() {
			public void run() {
				GsSrvInfo srv = mCli.getSrvMs2(url);

				if(srv == null)
				{
					Log.e("ServiceHandler.tryAutoLogin", "No server info from " + url);
					return;
				}

				mCli.setAutoMode();
				mCli.connect(srv);
			}
		}).start();
	}
}
