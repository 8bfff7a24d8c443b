package b00li.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 設定好webView可以開啟JavaScript及相關預設設定
 *
 */
@SuppressLint("NewApi")
public class AppWebView extends WebView {
    public AppWebView(Context context) {
        super(context);
        this.initSettings();
    }

    public AppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initSettings();
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initSettings();
    }

    public AppWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.initSettings();
    }

    /**
     * Called from every constructor; being final keeps a subclass from overriding it while the
     * base constructor is still running.
     */
    public final void initSettings() {
        WebSettings settings = this.getSettings();
        // 開啟 JavaScript
        settings.setJavaScriptEnabled(true);
        settings.setLightTouchEnabled(false);
        settings.setNeedInitialFocus(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // These setters are missing on older runtimes, where the call throws an Error; catching it
        // lets initialisation carry on with the platform default.
        try {
            settings.setAllowFileAccessFromFileURLs(false);
        } catch (Error e) {
            // do nothing
        }
        try {
            settings.setAllowUniversalAccessFromFileURLs(false);
        } catch (Error e) {
            // do nothing
        }
        this.setInitialScale(100);
        settings.setUseWideViewPort(true);
        // 讓頁面適當縮至螢幕大小，對無「width=device-width」等viewport設定的網頁才有效
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Returning true consumes every long press, so the WebView's own long-press handling never
        // runs.
        this.setOnLongClickListener(new OnLongClickListener() {

            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * evaluateJavascript only exists from KitKat on; older devices run the code through a
     * javascript: URL instead. In both paths the script's result is discarded.
     */
    public void execWebScript(String code) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            this.loadUrl("javascript: " + code);

        } else {
            this.evaluateJavascript(code, null);
        }
    }

    public long lastDownTime = 0;
    public long lastUpTime = 0;

    // Swallow repeated downs that arrive within the double-tap timeout, and their ups
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Times are in nanoseconds and divided by 1000000 to get milliseconds. With a 300
                // ms double-tap timeout, any down within 400 ms of the last accepted down is
                // consumed here. Only accepted events update the timestamp, and an up is consumed
                // with its down.
                long curTime = System.nanoTime();
                long delta = (curTime - lastDownTime);
                if (delta / 1000000 <= 100 + ViewConfiguration.getDoubleTapTimeout()) {
                    return true;
                }
                lastDownTime = curTime;
                break;
            }
            case MotionEvent.ACTION_UP: {
                long curTime = System.nanoTime();
                // No down accepted since the last accepted up: this up's down was consumed.
                if (lastDownTime < lastUpTime) {
                    return true;
                }
                lastUpTime = curTime;
                break;
            }
        }
        return super.onTouchEvent(e);
    }
}
