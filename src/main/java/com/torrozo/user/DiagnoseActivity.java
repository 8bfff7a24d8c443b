/*
 * Runs three network checks as soon as the screen opens and shows each result as an icon and a
 * text line. Two HTTP checks run on NetworkChecker CheckThreads: one against a check URL from
 * string resources and one against the play host's crossdomain.xml. A P2P read from the RTMFP host
 * runs separately on the AsyncTask pool. All results reach the UI as integer codes sent to
 * resultHandler, which updates the matching row. Cancel and onStop both call interruptAll to stop
 * the check threads.
 */
package com.torrozo.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.diagnose.ui.DiagnoseDataReceiver;
import app.diagnose.ui.DiagnoseHttpCallback;
import app.diagnose.ui.DiagnoseStatusCallback;
import app.media.P2PManager;
import app.util.NetworkChecker;

import b00li.widget.CustomTextView;

import com.torrozo.BonatvApplication;
import com.torrozo.R;

/**
 * 网络诊断。
 */
public class DiagnoseActivity extends Activity {
    
    public Button okButton;
    public Button cancelButton;
    
    public BonatvApplication application;
    /**
     * Owns the HTTP check threads. Only threads added to its threads list are reached by
     * interruptAll.
     */
    public NetworkChecker diagnoser;
    /**
     * Created with the no-argument constructor inside onCreate, so it is bound to the main
     * thread's Looper. Worker threads can post codes to it, and the view changes in handleMessage
     * run on the UI thread.
     */
    public Handler resultHandler;
    
    /**
     * Holds the application's userSession. It may be null, in which case connectP2p reports a P2P
     * failure without trying a connection.
     */
    public P2PManager rtmfpConnection;
    
    public ImageView statusIcon;
    public ImageView httpIcon;
    public ImageView p2pIcon;
    
    public CustomTextView resultText;
    public CustomTextView httpText;
    public CustomTextView p2pText;
    
    /**
     * 连接云端服务器。
     */
    public static void connectP2p(final DiagnoseActivity activity) {
        // Called on a background thread from onCreate. Two failures both send code 10006 so the
        // P2P row still shows a result: a null connection, and any exception thrown while starting
        // the read (such as a null vmsService). Otherwise the outcome is left to
        // DiagnoseDataReceiver.
        try {
            if (activity.rtmfpConnection == null) {
                activity.resultHandler.sendEmptyMessage(10006);
            } else {
                // The P2P test reads "/global/player.swf" from the host given by
                // vmsService.getRtmfphost().
                activity.rtmfpConnection.readFile(null, activity.application.vmsService.getRtmfphost(), "/global/player.swf", false, new DiagnoseDataReceiver(activity));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.resultHandler.sendEmptyMessage(10006);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the findViewById calls below, or they all return null.
        setContentView(R.layout.activity_diagnose);
        
        application = (BonatvApplication) this.getApplication();
        // userSession doubles as the P2P manager used by connectP2p.
        rtmfpConnection = application.userSession;
        
        statusIcon = (ImageView) this.findViewById(R.id.iv_status_result);
        resultText = (CustomTextView) this.findViewById(R.id.tv_result_text);
        httpIcon = (ImageView) this.findViewById(R.id.iv_http_result);
        httpText = (CustomTextView) this.findViewById(R.id.tv_http_text);
        p2pIcon = (ImageView) this.findViewById(R.id.iv_p2p_result);
        p2pText = (CustomTextView) this.findViewById(R.id.tv_p2p_text);
        
        okButton = (Button) this.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DiagnoseActivity.this.finish();
            }
        });
        
        diagnoser = new NetworkChecker();
        // The handler must exist before any check starts, because connectP2p and the callbacks
        // reach it through this activity. Codes outside 10001–10006 are ignored.
        resultHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                
                switch(msg.what) {
                // Codes come in success/failure pairs, one pair per row: 10001/10002 overall
                // status, 10003/10004 HTTP, 10005/10006 P2P. Each code makes the row's icon
                // visible, then sets the ok or failed drawable and text.
                case 10001:
                    if (statusIcon != null) {
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.diagnose_ok_icon);
                    }
                    if (resultText != null) {
                        resultText.setText(R.string.user_center_diagnose_ok);
                    }
                    break;
                case 10002:
                    if (statusIcon != null) {
                        statusIcon.setVisibility(View.VISIBLE);
                        statusIcon.setImageResource(R.drawable.diagnose_failed_icon);
                    }
                    if (resultText != null) {
                        resultText.setText(R.string.user_center_diagnose_failed);
                    }
                    break;
                case 10003:
                    if (httpIcon != null) {
                        httpIcon.setVisibility(View.VISIBLE);
                        httpIcon.setImageResource(R.drawable.diagnose_ok_icon);
                    }
                    if (httpText != null) {
                        httpText.setText(R.string.user_center_diagnose_ok);
                    }
                    break;
                case 10004:
                    if (httpIcon != null) {
                        httpIcon.setVisibility(View.VISIBLE);
                        httpIcon.setImageResource(R.drawable.diagnose_failed_icon);
                    }
                    if (httpText != null) {
                        httpText.setText(R.string.user_center_diagnose_failed);
                    }
                    break;
                case 10005:
                    if (p2pIcon != null) {
                        p2pIcon.setVisibility(View.VISIBLE);
                        p2pIcon.setImageResource(R.drawable.diagnose_ok_icon);
                    }
                    if (p2pText != null) {
                        p2pText.setText(R.string.user_center_diagnose_ok);
                    }
                    break;
                case 10006:
                    if (p2pIcon != null) {
                        p2pIcon.setVisibility(View.VISIBLE);
                        p2pIcon.setImageResource(R.drawable.diagnose_failed_icon);
                    }
                    if (resultText != null) {
                        p2pText.setText(R.string.user_center_diagnose_failed);
                    }
                    break;
                }
            }
        };
        
        // The first check uses the diagnose_check_url resource with DiagnoseStatusCallback.
        // lastThread is overwritten by the next check, so only the threads list keeps both.
        diagnoser.lastThread = diagnoser.new CheckThread(
                getString(R.string.diagnose_check_url), 
                new DiagnoseStatusCallback(this));
        diagnoser.lastThread.start();
        // Registering the thread here is what lets interruptAll stop it from Cancel or onStop.
        diagnoser.threads.add(diagnoser.lastThread);
        // vmsService must be non-null here. A playhost of X is checked as X/crossdomain.xml.
        String playhost = application.vmsService.getPlayhost();
        diagnoser.lastThread = diagnoser.new CheckThread(
            playhost + "/crossdomain.xml", 
            new DiagnoseHttpCallback(this)
            );
        diagnoser.lastThread.start();
        diagnoser.threads.add(diagnoser.lastThread);
        
        Runnable connectRun = new Runnable() {

            @Override
            public void run() {
                connectP2p(DiagnoseActivity.this);
            }
            
        };
        // Runs connectP2p on AsyncTask's default executor so the P2P attempt stays off the main
        // thread. This Runnable is not in diagnoser.threads, so interruptAll does not reach it.
        AsyncTask.execute(connectRun);
        
        cancelButton = (Button) this.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Stops the check threads before closing. onStop would also stop them once the
                // activity is hidden.
                diagnoser.interruptAll();
                
                DiagnoseActivity.this.finish();
            }
        });
    }

    @Override
    public void onStop() {
        // Guards against onStop arriving before onCreate assigned diagnoser.
        if (diagnoser != null) {
            diagnoser.interruptAll();
        }
        super.onStop();
    }
}
