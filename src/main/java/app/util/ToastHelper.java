/*
 * Shows a centred custom-layout toast and blocks new ones until a countdown of the given length
 * ends. show sets the text and minimum width, then starts the timer and displays the toast only
 * while canShow is true. The timer's onFinish cancels the toast and allows the next one. A call
 * made while a toast is up changes its text but shows no new toast.
 */
package app.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.device.AppUtils;

import com.torrozo.R;

public class ToastHelper {

    public Context context;
    public Toast toast;
    public static ToastHelper current;
    public View view;
    public LinearLayout container;
    public TextView textView;
    public boolean canShow ;
    public ToastTimer timer;


    public void show(String content,int duration) {
        // A new timer is built on every call but started only when the toast is actually shown.
        timer = new ToastTimer(duration, 1000);
        textView.setText(content);
        int contentSize = (int) AppUtils.measureTextWidth(textView, content);

        // The minimum width is the measured text width plus twice this dimension: 200 px of text
        // and a 60 px dimension give 320 px.
        int btnSize = (int) context.getResources().getDimension(R.dimen.search_spinner_type_width) * 2;

        container.setMinimumWidth(contentSize + btnSize);
        toast.setView(view);
        if (canShow) {
            timer.start();
            canShow = false;
            toast.show();
        }
    }

    public class ToastTimer extends CountDownTimer {

        public ToastTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long arg0) {

        }

        @Override//计时完毕时触发
        public void onFinish() {
            if (toast != null) {
                toast.cancel();
            }
            current = null;
            // Setting canShow back to true is what lets the next show call display a toast.
            canShow = true;


        }
    }

    public ToastHelper(Context context) {
        new Handler();
        view = LayoutInflater.from(context).inflate(R.layout.custom_toast_succ, null, false);
        //设置Toast内容
        container = (LinearLayout) view.findViewById(R.id.toast_custom_parent);
        textView = (TextView) view.findViewById(R.id.tvToastContent);
        canShow = true;
        if (toast == null) {
            toast = new Toast(context);
        }
        this.context = context;
        toast.setGravity(Gravity.CENTER, 0, 0);
        // LENGTH_LONG sets the system display time, while the timer passed to show decides when
        // the toast is cancelled and a new one may appear.
        toast.setDuration(Toast.LENGTH_LONG);
    }

}
