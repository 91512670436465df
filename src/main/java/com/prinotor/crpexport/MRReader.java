/*
 * Captures mono 16-bit audio from the microphone and offers each buffer to a chain of
 * ReaderHandler decoders, forwarding onMRRead, status and stop callbacks to the attached
 * OnReadListener objects. start() runs a StartRequestTask that checks the access key with a
 * verification server and then calls startCapture, which opens an AudioRecord and launches the
 * CaptureLoop thread. That loop reads into readBuffer, passes each read to handle(), and rebuilds
 * the recorder after restart() or a failed read until stop() clears running. The volatile running,
 * paused and restarting flags carry requests from caller threads to the capture thread. The access
 * key, user id and server mode are static and shared by all instances.
 */
package com.prinotor.crpexport;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class MRReader
    implements OnReadListener, ReaderHandler
{

    /**
     * Access key sent with the verification request. Set the key through {@link MRReader#authKey(String)}
     */
    static String authKey = "";
    /**
     * Recorder buffer size in bytes; the constructor sets it to 100 times the platform minimum.
     */
    protected int bufferSize;
    /**
     * Recorder channel configuration
     */
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Supported sample encoding(s)
     */
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Supported sample rate at full speed
     */
    public static final int RECORDER_SAMPLERATE_FULL = 44100;
    /**
     * Supported sample rate at half speed
     */
    public static final int RECORDER_SAMPLERATE_HALF = 22050;
    /**
     * Sample rate used when creating the recorder.
     */
    public static int CURRENT_RECORDER_SAMPLERATE = RECORDER_SAMPLERATE_FULL;
    /**
     * Current recorder; startCapture sets it, and CaptureLoop replaces it on each rebuild and
     * releases it on exit.
     */
    protected AudioRecord audioRecord;
    Context context;
    public static final int STATUS_INIT = 0;
    public static final int STATUS_RECORDING = 1;
    public static final int resCheck_Wait = 0;
    public static final int resCheck_Wait_HH = 1;
    public static final int resCheck_Wait_LL = 3;
    public static final int resCheck_Wait_LL_OR_HH = 2;
    public static final int resStatus_Checked0Bit_OK = 10;
    public static final int resStatus_Checked1Bit = 8;
    public static final int resStatus_Checked1Bit_OK = 9;
    public static final int resStatus_StartCheck = 0;
    public static final int resStatus_StartChecked1 = 1;
    public static final int resStatus_StartChecked2 = 2;
    public static final int resStatus_StartChecked3 = 3;
    public static final int resStatus_StartChecked4 = 4;
    public static final int resStatus_StartChecked5 = 5;
    public static final int resStatus_StartChecked6 = 6;
    public static final int resStatus_StartChecked7_OK = 7;
    /**
     * Last status reported to listeners; it is changed only through setStatus, so each real change
     * fires onMRStatusChanged exactly once.
     */
    private int status = STATUS_INIT;
    /**
     * Cleared by stop(); the capture loop tests it at the top of each pass, so it exits only after
     * the current read returns.
     */
    volatile boolean running;
    /**
     * Set by restart() and cleared by the capture loop once it has rebuilt the recorder.
     */
    volatile boolean restarting;
    protected int minBufferSize;
    /**
     * Sized from the minimum buffer in bytes but counted in 16-bit samples; one pass reads at most
     * this many samples.
     */
    protected short readBuffer[];

    /**
     * Picks the verification host in buildVerifyUrl: 0 (domainMode) and 2 (domain2Mode) choose
     * host names, 1 (ipMode) and 3 (ip2Mode) choose IP addresses, and any other value falls to the
     * default host.
     */
    private static int serverMode = 0;

    private static String userId = "";
    private static String versionName = "2.0";
    /**
     * Decoder chain built in the constructor; handle() and reset() walk it in list order.
     */
    private ArrayList<ReaderHandler> handlers;
    /**
     * Null until the first listener is attached; every notify method returns early while it is
     * null or empty.
     */
    private List<OnReadListener> readListeners;
    public static boolean log;
    /**
     * Set by pause(); the loop keeps reading while paused but skips handle(), so the recorder
     * keeps being drained.
     */
    volatile boolean paused;

    public MRReader(Context context)
    {
        running = false;
        paused = false;
        restarting = false;
        handlers = null;
        readListeners = null;
        this.context = context;
        // The minimum is computed for the full sample rate.
        minBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE_FULL, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        bufferSize = 100 * minBufferSize;
        readBuffer = new short[minBufferSize];
        handlers = new ArrayList<ReaderHandler>();
        // Order matters: handle() stops at the first handler that returns true and resets the
        // others, so earlier entries take priority.
        handlers.add(new ReadHandler6(this, 0.8F, 1.05F, 0.95F, 1.05F, 1, new ValHandler(), 200L));
        handlers.add(new ReadHandler6(this, 0.8F, 1.05F, 0.95F, 1.05F, 1, new ValAccHandler(10), 5010L));
        handlers.add(new ReadHandler2(this, new ValAccHandler(10), 5010L));
        handlers.add(new ReadHandler2(this, new ValAccHandler(20), 10020L));
        handlers.add(new ReadHandler2(this, new ValHandler(), 200L));
        reset();
    }

    /**
     * @return String representation of access key
     */
    public static String authKey()
    {
        return authKey;
    }

    /**
     * Sets the access key; required before {@link MRReader#start()}.
     * @param authKey the access key
     */
    public static void authKey(String authKey)
    {
        com.prinotor.crpexport.MRReader.authKey = authKey;
    }

    /**
     * Returns null instead of throwing when construction fails; startCapture and the capture loop
     * both treat null as having no recorder.
     */
    final AudioRecord createAudioRecord()
    {
        AudioRecord gAudioRecord;
        try
        {
            gAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, CURRENT_RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            gAudioRecord = null;
        }
        return gAudioRecord;
    }

    /**
     * Makes a blocking HTTP GET with 3-second connect and read timeouts, applied to both the
     * request and the client. It returns the body, decoded with the platform default charset, for
     * status 200, and an empty string for any other status or any exception, so it never returns
     * null.
     */
    static String fetchUrl(String urlString)
    {
        String result;
        HttpGet httpGet = new HttpGet(urlString);
        HttpClient httpClient = new DefaultHttpClient();
        ByteArrayOutputStream out;
        HttpConnectionParams.setConnectionTimeout(httpGet.getParams(), 3000);
        HttpConnectionParams.setSoTimeout(httpGet.getParams(), 3000);
        HttpConnectionParams.setStaleCheckingEnabled(httpGet.getParams(), false);
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 3000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 3000);
        HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(), false);
        try
        {
            org.apache.http.HttpResponse httpResponse = httpClient.execute(httpGet);
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            String response;
            if(statusCode == 200)
            {
                out = new ByteArrayOutputStream();
                httpResponse.getEntity().writeTo(out);
                out.close();
                response = out.toString();
            }
            else
            {
                // Closes the body stream before the status error is thrown, and the catch below
                // turns that error into an empty result.
                httpResponse.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
            result = response;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        if(result == null)
              return "";
        return result;
    }

    /**
     * Stops and releases the given recorder; does nothing for {@code null}.
     * @param aRecord
     */
    static void releaseAudioRecord(AudioRecord aRecord)
    {
        if(aRecord == null)
            return;
        try
        {
            aRecord.stop();
            aRecord.release();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the StartRequestTask's background thread after verification. If the recorder cannot
     * be created, cannot start, or is not in the recording state afterwards, it releases the
     * recorder and returns false; otherwise it stores the recorder and starts the capture thread.
     */
    final boolean startCapture()
    {
        AudioRecord gAudioRecord = createAudioRecord();
        if(gAudioRecord == null)
            return false;
        try
        {
            gAudioRecord.startRecording();
        }
        catch(Exception e1)
        {
            releaseAudioRecord(gAudioRecord);
            return false;
        }
        if(gAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        {
            releaseAudioRecord(gAudioRecord);
            return false;
        }
        else
        {
        	// The status is set before the thread starts, so listeners see RECORDING first; the
        	// loop sets it again on every read, but setStatus only notifies on a change.
        	setStatus(STATUS_RECORDING);
        	audioRecord = gAudioRecord;
	        Thread capThread = new Thread(new CaptureLoop(this), "MRReader Thread");
	        capThread.setPriority(Thread.MAX_PRIORITY);
	        capThread.start();
        }
        return true;
    }

    /**
     * Builds the verification GET URL from the server mode, the user id (the package name when
     * empty), a per-install generated key and the access key; the termTel value is always empty.
     */
    final String buildVerifyUrl()
    {
    	String baseUrl;
    	String key;
    	String deviceId;
    	String packageName;
    	String _authKey;
    	String _userId;

    	_authKey = authKey;
    	if(_authKey == null || _authKey.length() == 0)
    		_authKey = "";
 	    
 	    deviceId = "";
 	    packageName = "";    	    
    	try {
    		packageName = context.getPackageName();
    	} catch (Exception e) {}
		_userId = userId;
    	if(_userId == null || _userId.length() == 0)
    		_userId = packageName;
    	
    	if(serverMode == 1)
    		baseUrl = "http://203.0.113.10/";
    	else if(serverMode == 2)
    		baseUrl = "http://auth.verify-service.example/";
    	else if(serverMode == 3)
    		baseUrl = "http://203.0.113.20/";
    	else
    		baseUrl = "http://main.verify-service.example/";
    	
    	key = "";
    	
    	try {
    		// The generated key persists in shared preferences, so later checks from the same
    		// install send the same value; it is 32 uppercase hex characters, a random UUID with
    		// its four dashes removed.
    		SharedPreferences pref = context.getSharedPreferences("sfmrreader.prefs", 0);
    		key = pref.getString("authkey", "");
    		if(key.length() == 0) {
    			key = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase(Locale.getDefault());
    			SharedPreferences.Editor edit = pref.edit();
    			edit.putString("authkey", key);
    			edit.commit();
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		// A preferences failure sends an empty genKey instead of aborting the request.
    		key = "";
    	}
    	
    	// Example: mode 0, an empty user id, package p and access key k give the default host
    	// followed by auth.php?ty=android&app=p&termTel=&genKey=<stored key>&authKey=k&package=p.
    	return String.format("%sauth.php?ty=android&app=%s&ac=verify&termTel=%s&genKey=%s&authKey=%s&package=%s", 
    			baseUrl,
    			_userId,
    			deviceId,
    			key,
    			_authKey,
    			packageName);
    }

    public static void domain2Mode()
    {
        serverMode = 2;
    }

    public static void domainMode()
    {
        serverMode = 0;
    }

    public static void ip2Mode()
    {
        serverMode = 3;
    }

    /**
     * Selects the first IP-address verification server.
     */
    public static void ipMode()
    {
        serverMode = 1;
    }

    public static String userId()
    {
        return userId;
    }

    /**
     * Sets the app identifier sent with the verification request; the package name is used when empty.
     * @param uId
     */
    public static void userId(String uId)
    {
        userId = uId;
    }

    public static String version()
    {
        return versionName;
    }

    /**
     * Notifies only on a real change; e.g. setting RECORDING while already RECORDING fires
     * nothing.
     */
    protected final void setStatus(int status)
    {
        int oldStatus = this.status;
        if(status != oldStatus)
        {
            this.status = status;
            onMRStatusChanged(oldStatus, this.status);
        }
    }

    public void attachOnReadListener(OnReadListener listener)
    {
        // The list is created lazily as copy-on-write, so listeners can be added or removed while
        // the capture thread is iterating over it.
        if(readListeners == null)
            readListeners = new CopyOnWriteArrayList<OnReadListener>();
        readListeners.add(listener);
    }

    public void detachOnReadListener(OnReadListener listener)
    {
        if(readListeners != null)
            readListeners.remove(listener);
    }

    /**
     * Offers the samples to each handler in order until one returns true; every later handler is
     * reset instead of called. E.g. if the second handler returns true, handlers three to five are
     * reset. Returns whether any handler claimed the buffer, and false when there are no handlers.
     */
    public boolean handle(short samples[], int size)
    {
        boolean result = false;
        if(handlers == null || handlers.size() <= 0) {
            return false;
        }

        for(Iterator<ReaderHandler> iterator = handlers.iterator(); iterator.hasNext();)
        {
            ReaderHandler handler = iterator.next();
            if(result)
                handler.reset();
            else
                result = handler.handle(samples, size);
        }

        return result;
    }

    public boolean isRecording()
    {
        if(audioRecord == null)
            return false;
        else
            return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * Passes a decoded read to every listener; an exception from one listener is printed and does
     * not stop the others.
     */
    public void onMRRead(char readData[], short nCap)
    {
        if(readListeners == null || readListeners.size() <= 0)
            return;
        OnReadListener readListener;
        for(Iterator<OnReadListener> iterator = readListeners.iterator(); iterator.hasNext();)
        {
            readListener = iterator.next();
            try
            {
                readListener.onMRRead(readData, nCap);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reached through setStatus, so it runs on whichever thread changed the status: the start
     * task's thread or the capture thread.
     */
    public void onMRStatusChanged(int oldStatus, int newStatus)
    {
        if(readListeners == null || readListeners.size() <= 0)
            return;
        OnReadListener readListener;
        for(Iterator<OnReadListener> iterator = readListeners.iterator(); iterator.hasNext();)
        {
            readListener = iterator.next();
            try
            {
                readListener.onMRStatusChanged(oldStatus, newStatus);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called by the capture loop once it has left its loop, before the last recorder is released.
     */
    public void onMRStop()
    {
        if(readListeners == null || readListeners.size() <= 0)
            return;
        OnReadListener readListener;
        for(Iterator<OnReadListener> iterator = readListeners.iterator(); iterator.hasNext();)
        {
            readListener = iterator.next();
            try
            {
                readListener.onMRStop();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Temporarily stops handling captured audio. Call {@link MRReader#resume()} to resume.
     */
    public void pause()
    {
        paused = true;
    }

    /**
     * Resets every handler; the capture loop calls it when it starts and after each rebuild that
     * produces a recorder.
     */
    public void reset()
    {
        if(handlers == null || handlers.size() <= 0)
        {
            return;
        } else
        {
            for(Iterator<ReaderHandler> iterator = handlers.iterator(); iterator.hasNext();)
            {
                ReaderHandler handler = iterator.next();
                handler.reset();
            }
            return;
        }
    }

    /**
     * Recreates the recorder on the capture thread and resumes handling.
     */
    public void restart()
    {
        // Has effect only while the capture loop is running, which acts on the flag at the start
        // of its next pass.
        restarting = true;
        paused = false;
    }

    /**
     * Resumes previously paused reads.
     * @see MRReader#pause()
     */
    public void resume()
    {
        paused = false;
    }

    public void start()
    {
        // Returns at once; verification and startCapture run on the AsyncTask, so a failed check
        // is reported only by a toast and capture does not start.
        new MRReader$StartRequestTask(this).execute();
    }

    public void stop()
    {
        // The loop notices this only after its current read returns; it then calls onMRStop and
        // releases the recorder.
        running = false;
    }

    /**
     * The capture loop run on the reader thread: reads the recorder into the handlers until stop(),
     * recreating the recorder after a restart request or a failed read.
     */
    static class CaptureLoop implements Runnable
    {

      final MRReader reader;

      CaptureLoop(MRReader reader)
      {
          this.reader = reader;
      }

      public void run()
      {
          reader.running = true;
          // Handlers start each capture session from their initial state.
          reader.reset();
          boolean audioReadFailed = false;
          do
          {
              if(!reader.running)
                  break;
              if(!reader.restarting && !audioReadFailed && reader.audioRecord != null)
              {
                  try
                  {
                      // A recorder rebuilt below is never started there, so this call starts
                      // recording again on the next pass.
                      if(reader.audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                    	  reader.audioRecord.startRecording();
                      int samples = reader.audioRecord.read(reader.readBuffer, 0, reader.readBuffer.length);
                      // read returns zero or a negative error code on failure, and that marks the
                      // read failed, so the next pass goes into the rebuild branch.
                      if(samples > 0)
                      {
                          reader.setStatus(MRReader.STATUS_RECORDING);
                          if(!reader.paused)
                            reader.handle(reader.readBuffer, samples);
                      } else
                      if(samples <= 0)
                          audioReadFailed = true;
                  }
                  catch(Exception e1)
                  {
                      e1.printStackTrace();
                      audioReadFailed = true;
                  }
              } else
              {
                  // Recreate the recorder after a restart request or a failed read
            	  reader.setStatus(MRReader.STATUS_INIT);
                  try
                  {
                      Thread.sleep(100L);
                  }
                  catch(Exception e)
                  {
                      e.printStackTrace();
                  }
                  if(reader.audioRecord != null)
                	  MRReader.releaseAudioRecord(reader.audioRecord);
                  try
                  {
                      Thread.sleep(50L);
                  }
                  catch(Exception e)
                  {
                      e.printStackTrace();
                  }
                  // A recorder is created and released once, then created again after a 50 ms
                  // pause; only the second instance is kept.
                  reader.audioRecord = reader.createAudioRecord();
                  if(reader.audioRecord != null)
                	  MRReader.releaseAudioRecord(reader.audioRecord);
                  try
                  {
                      Thread.sleep(50L);
                  }
                  catch(Exception e)
                  {
                      e.printStackTrace();
                  }
                  reader.audioRecord = reader.createAudioRecord();
                  // Both flags are cleared even when creation failed; the next pass then finds
                  // audioRecord null and rebuilds again, so a missing microphone is retried about
                  // every 1.2 s (100 + 50 + 50 + 1000 ms of sleeps).
                  reader.restarting = false;
                  audioReadFailed = false;
                  Log.i("MRReader", "Restarted");
                  if(reader.audioRecord == null)
                      try
                      {
                          Thread.sleep(1000L);
                      }
                      catch(Exception e)
                      {
                          e.printStackTrace();
                      }
                  else
                	  reader.reset();
              }
          } while(true);
          // Reached only after stop(); listeners are told before the final recorder is released,
          // and releaseAudioRecord ignores a null recorder.
          reader.onMRStop();
          MRReader.releaseAudioRecord(reader.audioRecord);
      }
    }
}
