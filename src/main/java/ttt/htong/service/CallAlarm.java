/*
 * Runs a background thread that once per second looks for queued new orders that have become
 * showable and then raises the new-order alert. push queues single new orders (dataType 11) and
 * order lists (dataType 100). It drops queued entries for an order when that order arrives again
 * or gets a cancel state change (dataType 17). Each check removes orders that Global.Data reports
 * as showable, posts notification 501, plays the new-order sound and sends message 500 to the
 * ServiceHandler. The queue changes only inside methods synchronized on this object, so the
 * polling thread and callers of push, clear and removeAssign do not interleave.
 */
package ttt.htong.service;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import nn.srv.Ord;
import nn.srv.nrData;
import nn.srv.nrNew;
import nn.srv.nrOrdList;
import nn.srv.nrStateChange;
import nn.util.logUtil;

import ttt.htong.gs.Alarm;
import ttt.htong.gs.Global;
import ttt.htong.gs.R;
import ttt.htong.gs.alarmType;

public class CallAlarm extends Thread
{
   /**
    * volatile so that a close() call from another thread is seen by the loop in run without extra
    * locking.
    */
   private volatile boolean mStop = false;
   private Context mCtx = null;
   /**
    * Holds nrNew entries or nrOrdList copies made by push; list entries are removed once their
    * mItems becomes null.
    */
   private ArrayList<nrData> mOrds = new ArrayList<nrData>();
   private ServiceHandler mSVH;

   public CallAlarm(Context c, ServiceHandler h)
   {
      super("DelayCall");
      mCtx = c;
      mSVH = h;
   }
   
   /**
    * mStop is reset here, so calling close() before start() does not stop the thread. A failing
    * check is logged and the loop goes on; because the exception skips the sleep, the next check
    * runs at once.
    */
   public void run()
   {
      mStop = false;
      
      while(mStop == false)
      {
         try
         {
            checkAlarm();
            Thread.sleep(1 * 1000);
         }
         catch(Exception e)
         {
         	Log.e("", "", e);
            logUtil.w(e);
         }
      }
   }
   
   public void close()
   {
      mStop = true;
   }
   
   /**
    * Nothing happens while the queue is empty. The alert is also held back, with the queue
    * untouched, while the number of real new orders is above the penalty limit: with getCallShow()
    * 3, four new orders skip the check and three do not.
    */
   private synchronized void checkAlarm() throws Exception
   {
      Ord o = null;
      boolean show = false;
		int NonShownCalls = 0;
		int ReceivedCount = 0;
      
		if(mOrds.size() > 0)
		{
			NonShownCalls = Global.Data.realNewOrdCount();
			ReceivedCount = NonShownCalls;
			
			
			//Penalty.CallShow가 0이면 주문 개수와 상관없이 알람이 울린다.
			if(Global.CrCfg.Penalty.getCallShow() > 0 && ReceivedCount > Global.CrCfg.Penalty.getCallShow())
			{
				return;
			}
			
	   	Iterator<nrData> it = mOrds.iterator();
	   	
	   	while(it.hasNext())
	   	{
	   		nrData s = it.next();

	   		switch(s.dataType)
	   		{
		   		case 11:
					{
						// A single order that is not yet showable stays queued and is checked
						// again on the next tick; a showable one is removed so it alarms only
						// once.
						boolean shown = Global.Data.isNewOrdShowableBySeq(((nrNew)s).get().nSEQ);
						Log.d("", "Check in call alarm. " + (show));
						
						if(shown)
						{
							it.remove();
							Log.d("", "Showable new order exists in call alarm");
						}
						else
						{
							Log.d("", "No showable new order in call alarm");
						}
						
	   				show |= shown;
	   			}
		   			break;
		   			
	   			case 100:
						Log.d("", "Check ordlist in alarm list.(1)");
						// Showable orders are stripped from the list's mItems inside
						// checkAlarmFromList, and the list entry itself goes once nothing is left
						// in it.
						Ord found = checkAlarmFromList((nrOrdList)s);
						// A later list with nothing showable keeps the order found before.
						if(found != null) o = found;
						show |= (found != null);
						
						if(((nrOrdList)s).mItems == null)
						{
							it.remove();
						}
	   				break;
	   		}
	   	}
		}
      
      // The notification text uses FROM -> TO only when a list supplied the order; a showable
      // single order leaves o null, so the fixed fallback text is shown.
      if(show)
      {
      	if(Global.OfcCfg.HideNotiNewCall == false)
      	{
		      new NotiManager(mCtx, mCtx.getResources().getString(R.string.app_name)).show(
					501, (o != null) ? o.FROM + " -> " + o.TO : "신규 오더가 있습니다.");
      	}
      	
      	// The sound and the handler message follow even when HideNotiNewCall suppresses the
      	// notification.
      	Alarm.play(mCtx, alarmType.newOrder);

      	// Message what 500 with both args 0, handed to the ServiceHandler.
      	Message m = Message.obtain(null, 500, 0, 0, null);
      	mSVH.send(m);
      }
   }
   
   private synchronized void checkAlarm_old() throws Exception
   {
      Ord o = null;
      boolean show = false;
      
      if(mOrds.size() <= 0)
      {
      	return;
      }
      
      int NonShownCalls = Global.Data.realNewOrdCount();
      int ReceivedCount = NonShownCalls;
      
      
      //Penalty.CallShow가 0이면 주문 개수와 상관없이 알람이 울린다.
      if(Global.CrCfg.Penalty.getCallShow() > 0 && ReceivedCount > Global.CrCfg.Penalty.getCallShow())
      {
      	return;
      }
      
   	Iterator<nrData> it = mOrds.iterator();
   	
   	while(it.hasNext())
   	{
   		nrData s = it.next();

   		switch(s.dataType)
   		{
	   		case 11:
	   			o = ((nrNew)s).get();
	   			do
	   			{
		   			int elapsed = Global.util.timeDiff(o.REG);
		   			
		   			if(elapsed >= Global.CrCfg.Penalty.CallDelay)
		   			{
		   				show |= true;
		   			}
		   			
		   			Log.d("", "Check(1) in call alarm. " + (show) + " , delay: " + Global.CrCfg.Penalty.CallDelay + " , elapsed: " + elapsed + " , ord: " + o.nSEQ);
		   			boolean otherOfc = ((Global.Login.OfcSeq != null) && (Global.Login.OfcSeq.equals(o.mOfcSeq) == false));
		   			
		   			int delayTime = Global.CrCfg.Penalty.PtCallDelays.getDelay(o.mOfcSeq);
		   			
		   			//나와 다른멀티회사
		   			if(otherOfc && delayTime > 0 && show)
		   			{
		   				show &= elapsed >= delayTime;
		   			}

		   			Log.d("", "Check(2) in call alarm. " + show);
		   			
		   			show = Global.Data.isNewOrdShowableBySeq(o.nSEQ);
		   			
		   			Log.d("", "Check(3) in call alarm. " + show);
		   			
		   			if(show)
		   			{
		   				it.remove();
		   				Log.d("", "Showable new order exists in call alarm");
		   			}
		   			else
			   			Log.d("", "No showable new order in call alarm");
		   				
	   			} while(false);
	   			break;
	   			
   			case 100:
   				nrOrdList ol = (nrOrdList)s;
					show |= ((o = checkAlarmFromList(ol)) != null);
					if(ol.mItems == null)
						it.remove();
					
   				break;
   		}
   	}
      
      if(show)
      {
      	if(Global.OfcCfg.HideNotiNewCall == false)
      	{
		      new NotiManager(mCtx, mCtx.getResources().getString(R.string.app_name)).show(
					501, (o != null) ? o.FROM + " -> " + o.TO : "신규 오더가 있습니다.");
      	}
      	
      	Alarm.play(mCtx, alarmType.newOrder);

      	Message m = Message.obtain(null, 500, 0, 0, null);
      	mSVH.send(m);
      }
   }
   
   /**
    * Removes every non-null order in the list that Global.Data reports as showable and writes the
    * rest back to mItems, or null when none remain. It returns the last showable order, or null.
    * Example: [A showable, B not, null] leaves mItems [B, null] and returns A.
    */
   private Ord checkAlarmFromList(nrOrdList ol)
   {
   	Ord o = null;
   	Ord[] ords;
   	boolean show = false;
   	
   	ords = ol.get();
   	
   	if(ords != null)
   	{
	   	Log.d("", "Check order list in alarm list. count: " + ((ords != null) ? ords.length : 0));
			// Copied into an ArrayList because the list from Arrays.asList cannot shrink through
			// its iterator.
			List<Ord> list = new ArrayList<Ord>(Arrays.asList(ords));
			Iterator<Ord> it = list.iterator();
			
			while(it.hasNext())
			{
				Ord ord = it.next();
				
				if(ord != null)
				{
					boolean shown = Global.Data.isNewOrdShowableBySeq(ord.nSEQ);

					if(shown)
					{
						show = true;
						o = ord;
					}
					
			   	if(shown)
			   	{
			   		Log.d("", "Remove alarm call alarm list. " + ord.nSEQ);
			   		it.remove();
			   	}
				}
			}
			
			if(list.size() > 0)
			{
				ol.mItems = list.toArray(new Ord[list.size()]);
			}
			else
			{
				ol.mItems = null;
			}
   	}
   		
   	if(show)
   	{
   		Log.d("", "Alarm in alarm list: " + show);
   	}
   	
   	return show ? o : null;
   }
   
   /**
    * Empties the queue so that no pending order alarms any more.
    */
   public synchronized void clear()
   {
   	mOrds.clear();
   }
   
   /**
    * Type 11: any queued entry for the same order is dropped first, so a resent order is queued
    * once. Type 17: for the three cancel reasons only the queued entries for that order are
    * dropped and nothing is added. Type 100: a new nrOrdList is built from a copy of the array,
    * the queue is purged of each of its orders, and then it is appended. A null array and other
    * types add nothing.
    */
   public synchronized void push(nrData s)
   {
   	switch(s.dataType)
   	{
   		case 11:
   			checkDuplicate(((nrNew)s).get().nSEQ);
		   	mOrds.add(s);
   			break;
   		
   		case 17:
   			nrStateChange sc = (nrStateChange)s;
   	      
   			switch(sc.mReason)
      		{ //기사가 관련이 있는 취소
   				case cancelLocal:
   				case cancelStore: //업체가 취소
   				case cancel:
   					checkDuplicate(sc.mOrdSeq);
   					break;
   				default:
   					break;
      		}
   			break;
   			
   		case 100:
   			Log.d("", "Push ordlist in alarm list.");
   			
   			Ord[] ords = ((nrOrdList)s).get();
				
				if(ords != null)
				{
					nrOrdList cl = new nrOrdList(new ArrayList<Ord>(Arrays.asList(ords)), s.dataType);
					
					for(Ord o : ords)
					{
						if(o != null) checkDuplicate(o.nSEQ);
					}
					
			   	mOrds.add(cl);
				}
	   		break;
   	}
   	
   	Log.i("CallAlarm", "Data size is "+mOrds.size());
   }
   
   /**
    * Removes a single order matching seq and takes seq out of every queued list, dropping lists
    * that become empty. Callers hold the lock, as push does.
    */
   private void checkDuplicate(int seq)
   {
   	if(mOrds.size() > 0)
		{
	   	Iterator<nrData> it = mOrds.iterator();
	   	
	   	while(it.hasNext())
	   	{
	   		nrData s = it.next();

	   		switch(s.dataType)
	   		{
		   		case 11:
	   				if(((nrNew)s).get().nSEQ == seq)
		   			{
		   				it.remove();
		   			}
		   			break;
		   			
	   			case 100:
	   				nrOrdList l = (nrOrdList)s;
	   				checkStoredList(seq, l);
						if(l.mItems == null)
						{
							it.remove();
						}
	   				break;
	   		}
	   	}
		}
   }

   /**
    * Removes only the last entry whose nSEQ equals seq, scanning from the end; list indexes match
    * array indexes, so remove(i) hits that entry. Example: nSEQ [5, 7, 5] with seq 5 becomes [5,
    * 7], and a list left empty sets mItems to null.
    */
   private void checkStoredList(int seq, nrOrdList l)
   {
   	try
   	{
   		if(l.mItems != null && l.mItems.length > 0)
   		{
   	   	List<Ord> list = new ArrayList<Ord>(Arrays.asList(l.mItems));
   	   	int i = l.mItems.length - 1;
   	   	for(; i >= 0; i--)
   	   	{
   				if(l.mItems[i] != null && seq == l.mItems[i].nSEQ)
   				{
   					list.remove(i);
   					break;
   				}
   	   	}

   	   	if(list.size() > 0)
   	   	{
   	   		l.mItems = list.toArray(new Ord[list.size()]);
   	   	}
   	   	else
   	   	{
   	   		l.mItems = null;
   	   	}
   		}
   	}
   	catch(Exception e)
   	{
   		Log.e("CallAlarm", "", e);
   		logUtil.w(e);
   	}
   }
   
   private void checkStoredList(Ord o, nrOrdList l)
   {
   	checkStoredList(o.nSEQ, l);
   }
   
   /**
    * Does nothing while AsAlarmInDelay is set. Otherwise it drops a single order with oseq. A list
    * holding oseq is rebuilt one slot shorter, copying only non-null entries other than oseq, so
    * unfilled slots stay null at the tail. A list whose only item is oseq is removed whole. Errors
    * are logged, not thrown.
    */
   public synchronized void removeAssign(int oseq)
   {
   	try
   	{
   		if(Global.CrCfg.AsAlarmInDelay) return;
   		if(mOrds != null && mOrds.size() <= 0) return;
   	
	   	Iterator<nrData> it = mOrds.iterator();
	   	
	   	while(it.hasNext())
	   	{
	   		nrData s = it.next();
	   		
	   		switch(s.dataType)
	   		{
		   		case 11:
	   				if(((nrNew)s).get().nSEQ == oseq)
		   			{
		   				it.remove();
		   			}
		   			break;
		   			
	   			case 100:
	   				nrOrdList l = (nrOrdList)s;
						if(l.mItems != null && l.mItems.length > 0)
						{
							boolean found = false;
							for(int i = 0; i < l.mItems.length; i++)
							{
								if(l.mItems[i] != null && l.mItems[i].nSEQ == oseq)
								{
									found = true;
									break;
								}
							}
							
							if(found && l.mItems.length > 1)
							{
								Ord ords[] = l.mItems;
								
								l.mItems = new Ord[l.mItems.length - 1];
								
					      	for(int i = 0, n = 0; i < ords.length; i++)
					      	{
					      		if(ords[i] != null && ords[i].nSEQ != oseq)
					      		{
					      			l.mItems[n++] = ords[i];
					      		}
					      	}
							}
							else
							{
								if(found)
								{
									it.remove();
								}
							}
						}
	   				break;
	   		}
	   	}
   	}
   	catch(Exception e)
   	{
   		Log.e("CallAlarm", "", e);
   		logUtil.w(e);
   	}
   }
}
