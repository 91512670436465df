/*
 * Runs the access check off the UI thread before capture starts. It needs a non-empty key, fetches
 * the verification URL built by MRReader, and calls startCapture unless the response contains one
 * of the known marker strings. Each failure is sent through publishProgress, and onProgressUpdate
 * shows it on the UI thread as a log line and a toast.
 */
package com.prinotor.crpexport;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

class MRReader$StartRequestTask extends AsyncTask
{

    final MRReader reader;

    MRReader$StartRequestTask(MRReader reader1)
    {
        super();
        reader = reader1;
    }



    protected Object doInBackground(Object supers[])
    {
        // Reads the static key set through MRReader.authKey(String).
        if(reader.authKey().length() <= 0)
        {
            publishProgress("인증 설정 후 사용하세요.");
            return null;
        }
        String verifyUrl = reader.buildVerifyUrl();
        if(verifyUrl == null || verifyUrl.length() <= 0)
        {
            publishProgress("인증을 확인 할 수 없습니다.");
            return null;
        }
        // fetchUrl returns an empty string on any network error or non-200 status; that skips
        // every marker check below, so capture still starts.
        String credential = MRReader.fetchUrl(verifyUrl);
        try {
        if(credential != null && credential.length() > 0)
        {
            if(credential.contains("[Q[W[0]Q]W]"))
            {
                publishProgress("인증키를 확인할 수 없습니다. 개통 대리점에 확인해주세요.");
                return null;
            }
            if(credential.contains("[Q[W[-1]Q]W]"))
            {
                publishProgress("사용이 정지된 인증키입니다. 개통 대리점에 확인해주세요.");
                return null;
            }
            if(credential.contains("[Q[W[-2]Q]W]"))
            {
                publishProgress("인증 키를 다른 단말기에서 새로 등록하여 사용 할 수 없습니다. 개통 대리점에 확인해주세요.");
                return null;
            }
            if(credential.contains("[Q[W[-3]Q]W]"))
            {
                publishProgress("인증을 확인 할 수 없습니다.");
                return null;
            }
            if(credential.contains("[Q[W[-4]Q]W]"))
            {
                publishProgress("인증을 확인 할 수 없습니다. (패키지 이름 확인 불가)");
                return null;
            }
        }
        } catch (Exception e) { }

        reader.startCapture();
        return null;
    }

    protected void onProgressUpdate(Object supers[])
    {
        String msg = (String)supers[0];
        Log.e("MRReader", msg);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(reader.context, msg, 1).show();
    }

}
