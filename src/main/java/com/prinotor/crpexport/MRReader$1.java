package com.prinotor.crpexport;

import android.util.Log;

class MRReader$1
  implements Runnable
{

  final MRReader reader;

  MRReader$1(MRReader reader1)
  {
      reader = reader1;
  }

  public void run()
  {
      reader.running = true;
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
                  if(reader.audioRecord.getRecordingState() != 3)
                	  reader.audioRecord.startRecording();
                  int samples = reader.audioRecord.read(reader.readBuffer, 0, reader.readBuffer.length);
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
      reader.onMRStop();
      MRReader.releaseAudioRecord(reader.audioRecord);
  }
}
