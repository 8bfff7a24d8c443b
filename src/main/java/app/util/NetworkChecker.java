/*
 * Checks whether the internet can be reached by sending an HTTP request from a background thread
 * and reporting the result through a callback. Each CheckThread builds its Handler in its
 * constructor, so results arrive on the looper of the creating thread, not on the worker. A 200
 * status reports true, and any other status or exception reports false. interruptAll interrupts
 * each thread held in the threads list.
 */
package app.util;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 检测网络是否有互联网已经连接
 *
 */
public class NetworkChecker {

    public CheckThread lastThread = null;
    public List<CheckThread> threads = new ArrayList<CheckThread>();

    /**
     * 回调接口
     */
    public interface CheckCallback {

        void onResult(boolean connected);
    }

    public class CheckThread extends Thread {

        public CheckCallback callback;
        public Handler handler;
        public String url;
        public HttpURLConnection urlConnect;


        public CheckThread(String url, CheckCallback callback) {
            this.callback = callback;
            this.url = url;

            // Message 1001 means connected and 1002 means not connected; the Handler binds to the
            // constructing thread's looper, so that thread must have one.
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1001:
                            notifyResult(true);
                            break;
                        case 1002:
                            notifyResult(false);
                            break;
                    }
                }
            };
        }

        @Override
        public void run() {

            try {
                if (url == null) {
                    // A null address falls back to a fixed default site.
                    url = "http://www.baidu.com";
                }

                URL checkUrl = new URL(url);
                urlConnect=(HttpURLConnection)checkUrl.openConnection();

                urlConnect.setRequestProperty("User-Agent", "Android Application:"+Build.VERSION.SDK_INT);
                urlConnect.setRequestProperty("Connection", "close");
                // Connect and read may each wait up to 30 seconds, so a failed check can take
                // about a minute before reporting false.
                urlConnect.setConnectTimeout(30000);
                urlConnect.setReadTimeout(30000);
                urlConnect.connect();

                if(urlConnect.getResponseCode() == HttpURLConnection.HTTP_OK){
                    handler.sendEmptyMessage(1001);
                } else {
                    handler.sendEmptyMessage(1002);
                }

            } catch (MalformedURLException e) {
                Log.v("NetWork", "checked Network Internet Failed,MalformedURLException");
                handler.sendEmptyMessage(1002);
                e.printStackTrace();

            } catch (Exception e) {
                Log.v("NetWork", "checked Network Internet Failed");
                handler.sendEmptyMessage(1002);
                e.printStackTrace();

            }finally{
                if (urlConnect != null) {
                    try {
                        // For a non-2xx response getInputStream throws, which is caught and
                        // logged; disconnect still runs afterward.
                        if (null!=urlConnect.getInputStream()) {
                            urlConnect.getInputStream().close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("NetWork", "Close InputStream failed");
                    }
                    urlConnect.disconnect();
                }
            }
        }

        public final void notifyResult(boolean connected) {
            if (callback != null) {
                callback.onResult(connected);
            }
        }
    }

    public void interruptAll(){
        if (threads!=null){
            for (int i = 0; i < threads.size(); i++) {
                CheckThread checkThread = threads.get(i);
                // This only sets each thread's interrupt flag; run never checks that flag itself.
                checkThread.interrupt();
            }
        }
    }

}
