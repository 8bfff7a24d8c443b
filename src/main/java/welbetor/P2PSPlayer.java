/*
 * A video view that plays streams supplied by a background download service. Either the service
 * draws straight onto this view's surface ("raw" mode), or a local MediaPlayer reads an HTTP
 * stream that the service serves on 127.0.0.1. resume() binds the service, and
 * afterDataProviderCreated() replays the local playlist and starts a 100 ms timer. Each timer tick
 * polls position, end of stream, service errors and status text, and retries createPlayer().
 * Shared flags (_playing, _pausing, _preparing, _ended) and the _needSeekToOldPos/_oldPos pair
 * carry the playback position across player rebuilds after surface loss, player errors, completion
 * or a service crash. A per-device policy, matched against the hardware line of /proc/cpuinfo,
 * chooses between the TS and m3u8 URLs and sets related options.
 */
package welbetor;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import media.BufferingUpdateListener;
import media.CompletionListener;
import app.media.DownloadService;
import app.media.P2PManager;
import app.media.P2PMediaPlayer;
import media.PlayErrorListener;
import media.PreparedListener;
import media.SeekCompleteListener;
import media.VideoSizeChangedListener;
import media.listener.BufferingListener;
import media.listener.VideoSizeListener;

import info.FileTimeInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PSPlayer extends FrameLayout 
{
    /**
     * Remote interface of the bound service. It is null whenever the service is unbound, and most
     * public queries then return false, 0 or null.
     */
    public DownloadService _dataProvider;
    /**
     * Kept so closeService() can unbind exactly the connection that recreateDataProvider()
     * created.
     */
    public ServiceConnection _svcConn;
    public SurfaceHolder _holder;
    /**
     * Local decoder used only outside raw mode. It is null between rebuilds; closePlayer() always
     * nulls it, even while a prepare is still running.
     */
    public MediaPlayer _player;
	public SurfaceView _sf;
	public Handler _handler;
	public GestureDetector _gesture;
	/**
	 * When set, the next createPlayer() asks the service to seek to _oldPos before playback
	 * continues, for non-live streams only, and then clears the flag.
	 */
	public boolean _needSeekToOldPos = false; 
	public int _currentPos = 0;
	public int _oldPos = 0;
	/**
	 * Starts at -2, a value no playback position takes, so the first stall comparison in checkEOF
	 * never matches.
	 */
	public int _lastCheckPos = -2;
	/**
	 * Number of consecutive timer ticks in which the player position did not move after the
	 * service reported it had stopped.
	 */
	public int _samePosCount = 0;
	
	/**
	 * Intent to play: resume() and seeks set it, and pause(), stop() and end of stream clear it.
	 * playing() additionally requires a player or raw mode.
	 */
	public boolean _playing = false;
	public boolean _lastLoading = false;
	public boolean _ended = false;
	public boolean _everReady = false;
	public boolean _usingRaw = false;
	
	/**
	 * Incremented for each MediaPlayer created and decremented on each release path. It only
	 * appears in log lines.
	 */
	public int _activePlayerCount = 0;
	
	public CharSequence _lastErrorMsg;
	public TextView _debugText;
	public boolean _enableDebugMsg = false;
	public boolean _enableDebugKey = false;
	/**
	 * The key count and the down-state flag track the volume-key sequence that toggles the debug
	 * overlay; both reset after 2 s without a key.
	 */
	public int _debugKeyCount = 0;
	public boolean _debugKeyStateDown = false;
	public boolean _pausing = false;
	public boolean _seeking = false;
	public boolean _preparing = false;
	/**
	 * Raw mode only: set when the service's buffering callback reports 100 percent. ready()
	 * returns it, so prepared and seek-complete events wait for a full buffer.
	 */
	public boolean _rawBufferFinish = false;
	
	public TextView _statusText;
	public boolean _showingStatus = false;
	
	public View _pausingView;
	public View _loadingView;
	public View _controllerView;
	/**
	 * Captured from inTimeShiftMode() == 1 when a player finishes preparing. It chooses the live
	 * status label.
	 */
	public boolean _timeShift = false;
	public PreparedListener _onPrepared;
	public SeekCompleteListener _onSeekComplete;
	public CompletionListener _onComplete;
	public VideoSizeChangedListener _onVideoSizeChanged;
	public BufferingUpdateListener  _onBufferingUpdate;
	
	/**
	 * Message of the last exception seen in pause(), resume() or a seek. Each of those resets it
	 * to "" first.
	 */
	public String _lastErrMsg = "";
	
	public SimpleDateFormat _sdf = new SimpleDateFormat("HH:mm:ss"); 
	/**
	 * True between surfaceCreated and surfaceDestroyed. createPlayer() does nothing without it.
	 */
	public boolean _surfaceOK = false;
	/**
	 * Set when the service disconnects unexpectedly. In raw mode the next createPlayer() rebuilds
	 * the SurfaceView instead of attaching the surface.
	 */
	public boolean _recoverFromCrash = false;
	public PlayErrorListener _onPlayError = null;
	
	/**
	 * Local copy of the playlist, sent to the service each time it connects so entries survive a
	 * service restart.
	 */
	public List<PlayItem> _items = new ArrayList<PlayItem>();
	
	/**
	 * One playlist entry, holding the arguments passed to addFile().
	 */
	public class PlayItem
	{
		public PlayItem(String URL,String streamer, String opts,int Start, int Duration, int Type)
		{
			url = URL;
			start = Start;
			duration = Duration;
			type = Type;
			this.streamer = streamer;
			this.opts = opts;
		}
		public String url;
		public int start;
		public int duration;
		public int type;
		public String opts;
		public String streamer;
	}
	
	/**
	 * Message codes handled by _handler.
	 */
	public static final int msgRestart = 1000;
	public static final int msgHideStatus = 1001;
	public static final int msgTimer = 1002;
	public static final int msgInvalidateDebugKey = 1003;
	
	public int _videoWidth;
	public int _videoHeight;
	/**
	 * 0 fills the view, a negative value uses the video's own width/height ratio, and a positive
	 * value forces that ratio (see _updateAspect).
	 */
	public double _aspectRatio;
	
	/**
	 * Result of probing for an H.264 decoder. When false, setupPlayPolicy() forces traditional
	 * mode.
	 */
	public boolean _hasHardAVC;
	public String _codecList;

	//box type
	public static String getBoxType()
	{
		// Returns the text between "Hardware\t: " and the next newline, or "" if either is
		// missing. For example, "Hardware\t: abc123\n" gives "abc123". Only the first 64 KB of the
		// file is read.
		String cpuinfo = readFileAsString("/proc/cpuinfo");
		String t = "Hardware\t: ";
		int index = cpuinfo.indexOf(t);
		if(index == -1) return "";
		int index_first = cpuinfo.indexOf("\n",index);
		if(index_first == -1) return "";
		return cpuinfo.subSequence(index+t.length(), index_first).toString();
	}
	
	//play policy
	public static class AndroidBoxPolicy
	{
		public AndroidBoxPolicy(String name, boolean vodUseTS, boolean liveUseTS, boolean padding, boolean bufferEmptyToEnd, boolean traditionalMode)
		{
			this.name = name;
			this.vodUseTS = vodUseTS;
			this.liveUseTS = liveUseTS;
			this.padding = padding;
			this.bufferEmptyToEnd = bufferEmptyToEnd;
			this.traditionalMode = traditionalMode;
		}
		public String name;
		public boolean vodUseTS;
		public boolean liveUseTS;
		public boolean padding;
		public boolean bufferEmptyToEnd;
		public boolean traditionalMode;
	}
	
	/**
	 * Searched in order by prefix of the box type; the first match wins. The array is static and
	 * mutable, so a change made by setupPlayPolicy() affects every instance.
	 */
	public static AndroidBoxPolicy[] gAndroidBoxPolicy = 
		new AndroidBoxPolicy[]{
			new AndroidBoxPolicy("godbox", 
					true,//VOD use TS 
					false,//live use ts
					true,//is padding headers
					false,//buffer end reach eof
					false//traditional buffer mode
					),
			new AndroidBoxPolicy("Amlogic", 
					true,//VOD use TS 
					true,//live use ts
					true,//is padding headers
					true,//buffer end reach eof
					true//traditional buffer mode
					),
			new AndroidBoxPolicy("bigfish", 
					true,//VOD use TS 
					true,//live use ts
					true,//is padding headers
					true,//buffer end reach eof
					false//traditional buffer mode
					),
			new AndroidBoxPolicy("sun8i", 
					false,//VOD use TS 
					false,//live use ts
					false,//is padding headers
					true,//buffer end reach eof
					true//traditional buffer mode
					)
	};
	
	/**
	 * Outputs of setupPlayPolicy(): useTS and usePadding choose the stream URL in createPlayer(),
	 * bufferEmptyToEnd is read by checkEOF(), and traditionalMode picks the beginPlay() argument.
	 */
	public boolean useTS = false;
	public boolean usePadding = false;
	public boolean bufferEmptyToEnd = false;
	public boolean traditionalMode = false;
	//end play policy


	/**
	 * 是否已经发过事件
	 */
	public boolean _onPreparedCalled = false;
	/**
	 * Starts true so onTimer() reports seek completion only after innerSeek() clears it.
	 */
	public boolean _onSeekCompleteCalled = true;
	
	/**
	 * Any controller view must implement this; setControllerView() ignores views that do not.
	 */
	public interface IController
	{
		void statusChanged();
		void updatePosition(int pos, int duration);
		void playSourceChanged();
		void attachPlayer(P2PSPlayer player);
		void detachPlayer();
		void showController();
		void hideController();
	}
	/**
	 * When false, key events still reach FrameLayout, but both key handlers report them as
	 * unhandled.
	 */
	public boolean handleKey = false;
	public P2PSPlayer(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}
	public P2PSPlayer(Context context) 
	{
		super(context);
		init();
	}

	public DownloadService getService()
	{
		return _dataProvider;
	}
	
	/**
	 * Resets the outputs to defaults (no TS, padding on, traditional only without a hardware
	 * decoder), then applies the first matching box policy. For example, with no hardware decoder
	 * and no match, the result is the m3u8 URL with beginPlay("tsserver"). A match can force
	 * traditional mode on but never off.
	 */
	public void setupPlayPolicy(boolean live)
	{
		//no headers padding for 8.0
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Replaces the second table entry globally, so on API 26 and later every instance sees
			// the new values.
			P2PSPlayer.gAndroidBoxPolicy[1] = new AndroidBoxPolicy("Amlogic", 
					false,//VOD use TS 
					false,//live use ts
					false,//is padding headers
					true,//buffer end reach eof
					true//traditional buffer mode
					);		
		}

		useTS = false;
		usePadding = true;
		bufferEmptyToEnd = false;
		traditionalMode = false;
		try {
			if(!_hasHardAVC)
			{
				traditionalMode = true;	
			}
		} catch (Throwable e) {
			traditionalMode = true;	
		}
		String boxtype = getBoxType();
		//apply the first policy whose name prefixes the box type
		for(int i = 0; i < gAndroidBoxPolicy.length; i++)
		{
			// A case-sensitive prefix test. An empty box type matches no entry, so the defaults
			// stand.
			if(boxtype.startsWith(gAndroidBoxPolicy[i].name)) {
				usePadding = gAndroidBoxPolicy[i].padding;
				bufferEmptyToEnd = gAndroidBoxPolicy[i].bufferEmptyToEnd;
				if(gAndroidBoxPolicy[i].traditionalMode) traditionalMode = true;
				if(live)
				{
					if(gAndroidBoxPolicy[i].liveUseTS)
					{
						useTS = true;
					}
					else
					{
						useTS = false;
					}
				}
				else
				{
					if(gAndroidBoxPolicy[i].vodUseTS)
					{
						useTS = true;
					}
					else
					{
						useTS = false;
					}
				}
				break;
			}
		}

	}
	/**
	 * @param controllerView 控制器实例
	 * @param width 控件宽度，为 0 时为 ViewGroup.LayoutParams.WRAP_CONTENT
	 * @param height 控件高度，为 0 时为 ViewGroup.LayoutParams.WRAP_CONTENT
	 */
	public void setControllerView(View controllerView, int width, int height, int margin, boolean bottom)
	{
		// Passing the current view does nothing. Any old controller is detached and removed before
		// the new one is checked.
		if(controllerView == _controllerView) return;
		if(_controllerView!=null)
		{
			((IController)_controllerView).detachPlayer();
			this.removeView(_controllerView);
			_controllerView = null;
		}
		
		// Reached with null or a non-controller view, this leaves no controller, so it doubles as
		// a way to detach one.
		if(!(controllerView instanceof IController)) return;
		_controllerView = controllerView;
		
		int x = width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
		int y = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT: height;
		LayoutParams lpc = 
			new FrameLayout.LayoutParams(x,y);
		
		if(bottom)
		{
			lpc.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			lpc.bottomMargin = margin;
		}
		else
		{
			lpc.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			lpc.topMargin = margin;
		}
		
		this.addView(_controllerView);
		_controllerView.setLayoutParams(lpc);
		_controllerView.setVisibility(VISIBLE);
		_controllerView.requestLayout();
		
		((IController)_controllerView).attachPlayer(this);
	}
	
	/**
	 * Passing null removes the current loading view. While a view is set, updateStatusText()
	 * toggles its visibility on every status refresh.
	 */
	public void setLoadingView(View loadingView, int width, int height)
	{
		if(loadingView == _loadingView) return;
		if(_loadingView!=null)
		{
			this.removeView(_loadingView);
			_loadingView = null;
		}
		
		_loadingView = loadingView;
		if(_loadingView==null) return;
		
		int x = width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
		int y = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT: height;
		LayoutParams lpc = 
			new FrameLayout.LayoutParams(x,y);
		lpc.gravity = Gravity.CENTER;
		
		this.addView(_loadingView);
		_loadingView.setLayoutParams(lpc);
		_loadingView.requestLayout();
	}
	
	public void setPausingView(View pausingView, int width, int height)
	{
		if(pausingView == _pausingView) return;
		if(_pausingView!=null)
		{
			this.removeView(_pausingView);
			_pausingView = null;
		}
		
		_pausingView = pausingView;
		if(_pausingView==null) return;
		
		int x = width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
		int y = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT: height;
		LayoutParams lpc = 
			new FrameLayout.LayoutParams(x,y);
		lpc.gravity = Gravity.CENTER;
		
		this.addView(_pausingView);
		_pausingView.setLayoutParams(lpc);
		_pausingView.requestLayout();
		
		// The new view starts in the state that matches the current pause flag.
		_pausingView.setVisibility( _pausing ? View.VISIBLE:View.INVISIBLE );
	}

	/**
	 * Left-pads with zeros up to len and leaves longer strings unchanged. For example, ToTextN(7,
	 * 2) gives "07".
	 */
	public static String ToTextN(int v, int len)
	{
		String s = Integer.toString(v);
		while(s.length() < len)
		{
			s = "0"+s;
		}
		return s;
	}
	/**
	 * Converts milliseconds to HH:MM:SS. For example, 3725000 gives sec 3725, then h 1, m 2, s 5,
	 * so "01:02:05". Hours are not wrapped.
	 */
	public static String ToHHMMSS(int time)
	{
		int sec = time / 1000;
		
		int h = sec / (60 * 60);
		int m = sec / 60 % 60;
		int s = sec % 60;
		
		return ToTextN(h,2)+":"+ToTextN(m,2)+":"+ToTextN(s,2);
		
	}
	/**
	 * Builds the label line, then position/duration for non-live streams, then a wall-clock line
	 * when the time code is nonzero. The time code is used as epoch milliseconds.
	 */
	private void setTimeText(String prefix)
	{
		prefix+="    \n";
		if(!isLive())
		{
			prefix += ToHHMMSS(currentPosition());
			prefix += " / ";
			prefix += ToHHMMSS(duration());
			prefix += "    \n";
		}
		
		double timeCode = getTimeCode();
		if(timeCode!=0)
		{
			Date date = new Date();
			date.setTime((long)timeCode);
			prefix += "时间: ";
			prefix += _sdf.format(date);
			prefix += "    \n";
		}
		_statusText.setText(prefix);
	}
	/**
	 * Picks the label and loading flag in priority order: seeking, playing, paused, ended,
	 * otherwise loading if play is intended. In raw mode the service's buffering state overrides
	 * the loading flag. The controller is notified only when that flag changes.
	 */
	private void updateStatusText()
	{
		String prefix = "";
		boolean loading = false;
		if(_seeking)
		{
			prefix = "定位";
			loading = true;
		}
		else if(playing())
		{
			if(isLive())
			{
				prefix = _timeShift ? "回看" : "直播";
			}
			else
			{
				prefix = ended() ? "结束" : "点播";
			}
		}
		else if(_pausing)
		{
			prefix = "暂停";
		}
		else if(ended())
		{
			prefix = "结束";
		}
		else
		{
			loading = _playing; 
			prefix = _playing ? "加载" : "";
		}
		
		if(_usingRaw && _dataProvider!=null)
		{
			try {
				loading = _dataProvider.rawBufferring();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		if(_lastLoading!=loading)
		{
			_lastLoading = loading;
			if(_controllerView!=null)
				((IController)_controllerView).statusChanged();
		}

		//loadingview
		if(_loadingView!=null)
		{
			if(loading)
			{
				_loadingView.setVisibility(View.VISIBLE);
			}
			else
			{
				_loadingView.setVisibility(View.INVISIBLE);
			}
		}

		//status text
		if(!_showingStatus)
		{
			_statusText.setText("");
			return;
		}
		setTimeText(prefix);
	}
	/**
	 * Shows the status for 3 s. Removing the pending hide first means each call restarts the full
	 * delay.
	 */
	private void showStatusText()
	{
		_showingStatus = true;
		updateStatusText();
		
		_handler.removeMessages(msgHideStatus);
		_handler.sendEmptyMessageDelayed(msgHideStatus, 3000);
	}
	/**
	 * A single read of at most 64 KB. An empty file or any I/O failure gives "".
	 */
	public static String readFileAsString(String filePath)
	{
		String retString = "";
		File file = new File(filePath);
		FileInputStream fis = null;
		try  
		{
			fis = new FileInputStream(file);
			byte[] data = new byte[64 * 1024];
			int len = 0;
			len = fis.read(data);
			if(len <= 0) return "";
			retString = new String(data,0,len,"UTF-8");
		}
		catch (IOException e)  
		{
		} finally {
			if(fis!=null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return retString;
	}
	/**
	 * True if the UI mode is television. Otherwise it falls back to whether an eth0 network
	 * interface directory exists.
	 */
	public static boolean isTVBox(final Context c)
	{
		try
		{
			UiModeManager uiModeManager = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
			if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
				return true;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		try
		{
			return new File("/sys/class/net/eth0").exists();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Probes the codecs, then adds the surface first so it sits beneath the debug and status text.
	 * It then wires the surface callbacks and the handler, and starts the service. Binding happens
	 * later, in recreateDataProvider().
	 */
	private void init()
	{
		try
		{
			_hasHardAVC = P2PMediaPlayer.hasDecoderFor("video/avc");
		}
		catch (Throwable e)
		{
			_hasHardAVC = false;
		}
		try
		{
			_codecList = P2PMediaPlayer.listVideoDecoders(true);
		}
		catch (Throwable e)
		{
			_codecList = "";
		}
		
		
    	// Takes the full size the parent offers regardless of content, so the layout params set by
    	// _updateAspect() alone decide the surface size.
    	SurfaceView sf = new SurfaceView(getContext())
    	{
    	    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    	    {
    	        int width = getDefaultSize(0, widthMeasureSpec);
    	        int height = getDefaultSize(0, heightMeasureSpec);
    	        setMeasuredDimension(width, height);
    	    }
    	};
    	
    	LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    	this.addView(sf);
    	sf.setLayoutParams(lp);
    	
    	//create debugText
    	_debugText = new TextView(getContext());
    	_debugText.setVisibility(INVISIBLE);
    	this.addView(_debugText);
    	lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    	_debugText.setLayoutParams(lp);
    	_debugText.setTextColor(Color.GREEN);
    	_debugText.setGravity(Gravity.LEFT);
    	_debugText.setTextSize(20);
    	
    	
    	// Dragging moves the debug overlay vertically by the scroll distance, but only while it is
    	// visible.
    	_gesture = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
    	{
    		@Override 
    		public boolean onScroll(MotionEvent e1, MotionEvent e2, 
            float distanceX, float distanceY) 
    		{ 
    			if(_debugText.getVisibility()==View.VISIBLE)
    			{
    	        	LayoutParams lp = (LayoutParams) _debugText.getLayoutParams();
    	        	lp.topMargin += distanceY; 
    	        	_debugText.setLayoutParams(lp);
    			}
    			return true; 
    		} 
    	});
    	_debugText.setOnTouchListener(new OnTouchListener()
    	{
			@Override
			public boolean onTouch(View arg0, MotionEvent e)
			{
				// Returns false so the touch is not consumed by the overlay.
				if(_gesture != null) _gesture.onTouchEvent(e);
        		return false;
			}
        		
    	});
    	
    	_statusText = new TextView(getContext());
    	// Reuses the full-width, wrap-height params built for the debug text.
    	_statusText.setLayoutParams(lp);
    	_statusText.setGravity(Gravity.LEFT);
    	_statusText.setTextColor(Color.GREEN);
    	_statusText.setTextSize(32);
    	_statusText.setFocusable(false);
    	this.addView(_statusText);
    	
    	_sf = sf;
    	_sf.setFocusable(false);
    	_holder = _sf.getHolder();
    	_holder.addCallback(new SurfaceHolder.Callback()
    	{

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
			{
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) 
			{
				// A valid surface is a precondition of createPlayer(), so the player is built as
				// soon as one exists.
				_surfaceOK = true;
				createPlayer();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) 
			{
				_surfaceOK = false;
				// If the surface is lost while paused, the position is remembered so the rebuilt
				// player resumes there. A target that is already pending is kept.
				if(pausing() && (!_needSeekToOldPos))
				{
					_needSeekToOldPos = true;
					_oldPos = _currentPos;
				}
				closePlayer();
			}
    		
    	});
    	
    	_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    	_player = null;
    	_handler = new Handler()
    	{
			@Override
			public void handleMessage(Message msg) 
			{
				switch(msg.what)
				{
				case msgInvalidateDebugKey:
					_debugKeyCount = 0;
					_debugKeyStateDown = false;
					break;
				// Tears down the player and plays again. The error and completion listeners remove
				// msgTimer before posting this, so the timer is re-armed here.
				case msgRestart:
					closePlayer();
					resume();
					_handler.removeMessages(msgTimer);
					_handler.sendEmptyMessageDelayed(msgTimer,100);
					break;
				case msgHideStatus:
					_showingStatus = false;
					updateStatusText();
					break;
				// Reschedules itself every 100 ms. Only stop() ends the loop, because
				// removeCallbacksAndMessages(null) drops every pending message.
				case msgTimer:
					onTimer();
					_handler.removeMessages(msgTimer);
					_handler.sendEmptyMessageDelayed(msgTimer,100);
					break;
				}
				
			}
    	
    	};
    	
    	// Starting the service lets it outlive this view's binding; binding is done later by
    	// recreateDataProvider().
    	try
    	{
	    	Intent intent = new Intent(getContext(),P2PSService.class);
	    	getContext().startService(intent);
    	}
    	catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(!handleKey)
		{
			super.onKeyUp(keyCode, event);
			return false;
		}
		
		// Live streams, or no controller, get default handling; otherwise the controller receives
		// the key.
		if(_controllerView == null || isLive())
		{
			return super.onKeyUp(keyCode, event);
		}
		return _controllerView.onKeyUp(keyCode, event);
	}
	
	public void enableDebugKey(boolean enable)
	{
		_enableDebugKey = enable;
	}
	
	/**
	 * Enabling resets the overlay's layout params, undoing earlier drags and volume-key shifts.
	 */
	public void enableDebugText(boolean enable)
	{
		if(enable != _enableDebugMsg)
		{
			if(enable)
			{
				LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				_debugText.setLayoutParams(lp);
			}
		}
    	_enableDebugMsg = enable;
    	_debugText.setVisibility(enable ? VISIBLE : INVISIBLE); 
	}
	
	public void enableStatusText(boolean enable)
	{
    	_statusText.setVisibility(enable ? VISIBLE : INVISIBLE); 
    	updateStatusText();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Volume-up and volume-down must alternate, starting with up: each correct press adds 1,
		// and a repeated key resets the count. On the 11th alternating press the count exceeds 10
		// and the overlay toggles. While the overlay is visible, each press also moves it 50 px.
		// The key then continues to the normal routing below.
		if(_enableDebugKey && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))    	
    	{
    		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    		{
    			if(_enableDebugMsg)
    			{
    	        	LayoutParams lp = (LayoutParams) _debugText.getLayoutParams();
    	        	lp.topMargin -= 50; 
    	        	_debugText.setLayoutParams(lp);
    			}
    			if(!_debugKeyStateDown)
    			{
    				_debugKeyStateDown = true;
    				_debugKeyCount++;
    			}
    			else
    			{
    				_debugKeyCount = 0;
    				_debugKeyStateDown = false;
    			}
    		}
    		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    		{
    			if(_enableDebugMsg)
    			{
    	        	LayoutParams lp = (LayoutParams) _debugText.getLayoutParams();
    	        	lp.topMargin += 50; 
    	        	_debugText.setLayoutParams(lp);
    			}
    			if(!_debugKeyStateDown)
    			{
    				_debugKeyStateDown = false;
    				_debugKeyCount = 0;
    			}
    			else
    			{
    				_debugKeyCount++;
    				_debugKeyStateDown = false;
    			}
    		}
    		if(_debugKeyCount>10)
    		{
    			_debugKeyStateDown = false;
    			_debugKeyCount = 0;
    			
    			if(_enableDebugMsg)
    			{
    				enableDebugText(false);
    			}
    			else
    			{
    				enableDebugText(true);
    			}
    		}

			_handler.removeMessages(msgInvalidateDebugKey);
			_handler.sendEmptyMessageDelayed(msgInvalidateDebugKey,2000);
    	}
		
		
		if(!handleKey)
		{
			super.onKeyDown(keyCode, event);
			return false;
		}
		
		if(_controllerView == null || isLive())
		{
			return super.onKeyDown(keyCode, event);
		}
		return _controllerView.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns the service's status string, or "" when unbound or on failure.
	 */
	public String getStatus()
	{
		String result = "";
		try
		{
	    	if(_dataProvider !=null)
	    	{
	    		result = _dataProvider.getStatus();
	    	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * On each 100 ms tick it refreshes the debug overlay, updates the position and controller,
	 * records the resume point, delivers one-shot prepared and seek-complete events, retries
	 * player creation, checks end of stream and errors, and refreshes the status text.
	 */
	private void onTimer()
	{
    	if(_enableDebugMsg)
    	{
    		String text = _lastErrorMsg+"\n";
    		if(_usingRaw)
    		{
    			text+="RawBufferLength: ";
    			if(_dataProvider!=null)
    			{
    				try
					{
						text+= _dataProvider.getRawBufferLength() / 1000;
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
    			}
    			else
    			{
    				text+= "0";
    			}
    			text+="\n";
    		}
    		text += getStatus();
    		_debugText.setText(text);
    	}
    	
    	if(ready())
    	{
        	int p = currentPositionInner();
        	// -1 means unknown, so the last known position is kept.
        	if(p != -1) _currentPos = p;
        	if (_controllerView != null && !_pausing) 
        	{
        		((IController)_controllerView).updatePosition(_currentPos, duration());
        	}
        	if(_dataProvider!=null)
        	{
				try
				{
					// The flag goes up with the position of this tick, so a rebuild (surface loss,
					// completion) goes back to where playback is now.
					if(!_dataProvider.isLive() || _dataProvider.inTimeShiftMode() == 1)
					{
						_needSeekToOldPos = true;
						_oldPos = _currentPos;
					}
					else
					{
						_needSeekToOldPos = false;
					}
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
        	}
        	
        	// In non-raw mode the MediaPlayer prepared listener may already have sent this event;
        	// the flag limits it to once until stop(). In raw mode this is the only place it is
        	// sent.
        	if(!_onPreparedCalled)
        	{
        		_onPreparedCalled = true;
            	if(_controllerView!=null)
            		((IController)_controllerView).statusChanged();
    			if (_onPrepared != null) 
    			{
    				_onPrepared.onPrepared();
    			}
        	}
        	if(!_onSeekCompleteCalled)
        	{
        		_onSeekCompleteCalled = true;
            	if(_controllerView!=null)
            		((IController)_controllerView).statusChanged();
    			if (_onSeekComplete != null) 
    			{
    				_onSeekComplete.onSeekComplete();
    			}
        	}
        	
    	}
    	// Outside raw mode createPlayer() returns at once while a player exists, so this retries
    	// only until the service is ready.
    	if(!_usingRaw) createPlayer();//check status
    	try
    	{
    		checkEOF();
    	}
    	catch (Exception e)
		{
			e.printStackTrace();
		}
    	checkError();
    	
    	updateStatusText();
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		// Re-lays out the surface for the new bounds.
		_updateAspect(w,h);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Closes any existing connection first so only one is ever bound. Connecting is asynchronous:
	 * afterDataProviderCreated() runs on connect. It returns false only when binding throws; a
	 * false result from bindService is only logged.
	 */
	private boolean recreateDataProvider()
	{
		closeService();
    	Intent intent = new Intent(getContext(),P2PSService.class);
    	getContext().startService(intent);
    	_svcConn = new ServiceConnection()
    	{

			@Override
			public void onServiceConnected(final ComponentName name,
					IBinder service) 
			{
				_dataProvider = DownloadService.P2PSInterfaceStub.asInterface(service);
				
				afterDataProviderCreated();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				// Saves the position and flags the crash. Whether a seek happens on reconnect
				// depends on _needSeekToOldPos as last set by the timer.
				_oldPos = _currentPos;
				_recoverFromCrash = true;
				closeService();
				recreateDataProvider();
			}
    		
    	};
	    try
		{
		    Intent bindIntent = new Intent(getContext(),P2PSService.class);
		    if(!getContext().bindService(bindIntent, _svcConn, Context.BIND_AUTO_CREATE))
		    {
		    	Log.e("P2PSService", "Bind to play failed");
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Restarts the timer, resets the raw-mode flags, registers the size listener, calls
	 * beginPlay(), asks whether raw mode is in use, then replays the playlist. In raw mode the
	 * surface is attached before play(); otherwise play() comes first and the player is built
	 * after.
	 */
	private void afterDataProviderCreated()
	{
		_handler.removeMessages(msgTimer);
		_handler.sendEmptyMessage(msgTimer);
		
		_usingRaw = false;
		_rawBufferFinish = false;
		
	    try
		{
			_dataProvider.setOnVideoSizeChangedListener(new VideoSizeListener.Stub()
			{
				@Override
				public void onVideoSizeChanged(final int width, final int height) throws RemoteException {
			       	// Binder callbacks arrive off the UI thread, so the work is posted to the
			       	// handler before touching views.
			       	_handler.post(new Runnable()
			    	{
			    		@Override
			    		public void run() 
			    		{
			    			_videoWidth = width;
			    			_videoHeight = height;
			    			_updateAspect(-1,-1);
			    			if(_onVideoSizeChanged!=null) _onVideoSizeChanged.onVideoSizeChanged(width, height);
			    		}
			    		
			    	});
				}
				
			});
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}	
	    
	    try
		{
	    	_dataProvider.beginPlay(traditionalMode ? "tsserver" : null);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	    
	    try
		{
			_usingRaw = _dataProvider.usingRaw();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	    
	    if(_usingRaw)
    	{
			try
			{
				_dataProvider.setOnBufferingUpdateListener(new BufferingListener.Stub()
				{
					@Override
					public void onBufferingUpdate(final int percent) throws RemoteException {
				       	_handler.post(new Runnable()
				    	{
				    		@Override
				    		public void run() 
				    		{
				    			if(percent == 100) _rawBufferFinish = true;

				    			if(_onBufferingUpdate!=null) _onBufferingUpdate.onBufferingUpdate(percent);
				    		}
				    		
				    	});
					}
					
				});
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}	
    	}    		    
	    
		for(int i = 0; i < _items.size(); i++)
		{
			PlayItem pi = _items.get(i);
			try
			{
				// Sent with index -1, so entries are appended in their local order.
				_dataProvider.addFile(pi.url,pi.streamer, pi.opts,pi.start,pi.duration,-1,pi.type);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
    	if(_usingRaw)
    	{
        	// Cleared so checkError() watches the new service session.
        	_errorFired = false;
			createPlayer();
    	}
		
		if(_playing)
		{
			try
			{
				_dataProvider.play();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		if(!_usingRaw)
    	{
			_errorFired = false;
			createPlayer();
    	}
		
		
		
	}
	
	/**
	 * Returns -1 when unknown. In raw mode the service's raw time is clamped at 0 and then
	 * converted by the service to stream time. Otherwise the MediaPlayer position is converted the
	 * same way; if reading it throws, 0 is used.
	 */
	private int currentPositionInner()
	{
		if(!dataProviderCreated())
		{
			return -1;
		}
    	if(_usingRaw)
    	{
    		try
    		{
    		    int r = _dataProvider.getRawTime();	
    		    if(r == -1) return -1;
    		    int current = r < 0 ? 0 : r;
    		    return _dataProvider.getOutSidePlayerStreamTime(current);
    		}
    		catch (RemoteException e)
    		{
    			e.printStackTrace();
    			return -1;
    		}
    	}
    	if(_player == null || _preparing)
    	{
    		return -1;
    	}
    	int current = 0;
    	try
		{
		    current = _player.getCurrentPosition();
		}
    	catch (Throwable e)
		{
		}
        try 
        {
			current = current < 0 ? 0 : current;
		    return _dataProvider.getOutSidePlayerStreamTime(current);
		} 
        catch (Exception e)
		{
			e.printStackTrace();
		}
        return -1;
	}
	
	public boolean _errorFired;
	/**
	 * Reports a service error once per session: it closes the service, so _dataProvider becomes
	 * null, and notifies the listener with an empty Exception and a null message.
	 */
	private void checkError()
	{
		if(_dataProvider == null || _errorFired)
		{
			return;
		}
		try
		{
			if(_dataProvider.error())
			{
				_errorFired = true;
				closeService();
				callError(new Exception(), null);
        		if(_controllerView!=null)
        			((IController)_controllerView).statusChanged();
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Closes the player first, because in raw mode detaching the surface needs the service. The
	 * fields are cleared before unbinding so later code sees an unbound state.
	 */
	private void closeService()
	{
		closePlayer();	
		
		if(_dataProvider != null)
		{
			try
			{
				_dataProvider.setOnVideoSizeChangedListener(null);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				_dataProvider.endPlay();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			
		}
		
		ServiceConnection connection = _svcConn;
    	_svcConn = null;
    	_dataProvider = null;
    	if(connection!=null)
    	{
    		try
			{
				getContext().unbindService(connection);
			}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
	}
	
	/**
	 * Does nothing unless play is intended and no pause or prepare is in progress. Raw mode trusts
	 * the service's isEof(). Otherwise the stream ends when the player stalls after the service
	 * stops, or at once on boxes whose policy treats buffering after a stop as the end.
	 */
	private void checkEOF()
	{
    	if(_dataProvider == null) return;
    	
    	if(!_playing) return;
    	if(_pausing || _preparing) return;
    	try {
    		if(_usingRaw)
    		{
    			if(_dataProvider.isEof())
    			{
    				_playing = false;
    				_ended = true;
            		if(_onComplete!=null)
            		{
            			_onComplete.onCompletion();
            		}
            		if(_controllerView!=null)
                		((IController)_controllerView).statusChanged();
    			}
    		}
    		else
    		{
            	if(_dataProvider.stopped())
            	{
            		Log.v("P2PSPlayer","data provider stop");
            		// The provider has stopped but MediaPlayer may still be playing out its
            		// buffer. Completion is declared once the position has stayed the same for
            		// more than 30 timer ticks. At 100 ms per tick that is 31 ticks, about 3.1 s.
            		// A player already closed (completion, surface loss) no longer moves.
            		if(_player == null || _player.getCurrentPosition() == _lastCheckPos)
            		{
                		_samePosCount++;
                		Log.v("P2PSPlayer","data provider was stopped, same pos check: "+_samePosCount);
                		if(_samePosCount > 30)
                		{
                			_playing = false;
                			_ended = true;
                			try {
            					if(_player != null) _player.stop();
            				} catch (Exception e) {
            					e.printStackTrace();
            				}
                    		if(_onComplete!=null)
                    		{
                    			_onComplete.onCompletion();
                    		}
                    		if(_controllerView!=null)
                        		((IController)_controllerView).statusChanged();
                		}
            		}
            		else
            		{
                		// _player is non-null here, because the null case took the branch above.
                		_lastCheckPos = _player.getCurrentPosition();
                		_samePosCount = 0;
                		if(bufferEmptyToEnd && _dataProvider.bufferring())
                		{
                			_playing = false;
                			_ended = true;
		        			try {
		    					_player.stop();
		    				} catch (Exception e) {
		    					e.printStackTrace();
		    				}
		            		if(_onComplete!=null)
		            		{
		            			_onComplete.onCompletion();
		            		}
		            		if(_controllerView!=null)
		                		((IController)_controllerView).statusChanged();
                		}
                		Log.v("P2PSPlayer","data provider was stopped, pos: "+_lastCheckPos);
            		}
            	}
            	else
            	{
            		// The service is running again, so the stall tracking restarts.
            		_lastCheckPos = -2;
            		_samePosCount = 0;
            	}			
    		}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}
	
	
	public int getVideoWidth()
	{
		return _videoWidth;
	}
	public int getVideoHeight()
	{
		return _videoHeight;
	}
	/**
	 * Re-lays out the surface only when the ratio actually changes.
	 */
	public void setDisplayAspectRatio(double ratio)
	{
		if(_aspectRatio != ratio)
		{
			_aspectRatio = ratio;
			_updateAspect(-1,-1);
		}
	}
	public double getDisplayAspectRatio()
	{
		return _aspectRatio;
	}
	/**
	 * 按显示比例居中缩放画面；vw 为 -1 时使用控件自身尺寸
	 */
    private void _updateAspect(int vw, int vh)
    {
    	// For example, a 1920x1080 view with ratio 4/3: 1920 > ceil(1440), so w becomes 1440 and h
    	// stays 1080. Then left = 240 and top = 0, and the margins centre the surface. A zero-size
    	// view, or an unknown video size under a negative ratio, fills the view.
    	if(_sf == null) return;
    	double ratio = _aspectRatio;
    	if(vw == -1)
    	{
	    	vw = this.getWidth();
	    	vh = this.getHeight();
    	}
    	
    	if(vw==0||vh==0)
		{
			ratio = 0;
		}
    	if(ratio < 0)
    	{
        	if(_videoWidth!=0 && _videoHeight!=0)
        	{
        		ratio = (double)_videoWidth / (double)_videoHeight;
        	}
        	else
        	{
        		ratio = 0;
        	}
    	}
    	
    	if(ratio==0)
    	{
        	LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        	_sf.setLayoutParams(lp);
    	}
    	else
    	{
			double w = vw;
			double h = vh;
			
			// ceil sends a width that is already at the ratio, within a fraction of a pixel, into
			// the height-fitting branch.
			if( w > Math.ceil(ratio * h))
			{
				w = ratio * h;
			}
			else
			{
				h = w/ratio;
			}

	        int visibleWidth = (int)w; 
	        int visibleHeight = (int)h;
	        
	        LayoutParams lp = new FrameLayout.LayoutParams(visibleWidth, visibleHeight);
	        
	        int top = (vh - visibleHeight) / 2;
	        if(top < 0) top = 0;
	        int left = (vw - visibleWidth) / 2;
	        if(left < 0) left = 0;
	        
	        
	        lp.setMargins(left, top, left, top);	    
	        _sf.setLayoutParams(lp);
    	}
    }

    /**
     * In raw mode every call attaches the surface and applies any pending seek. Outside raw mode
     * it builds a new MediaPlayer only when none exists, play is intended, no prepare is running
     * and the service is ready. It then applies the pending seek, wires the listeners and starts
     * an asynchronous prepare.
     */
    private void createPlayer()
    {
    	
    	if(!_surfaceOK) return;
    	if(!dataProviderCreated()) return;
    	
    	if(_usingRaw)
    	{
    		// Removing and re-adding the view at index 0 destroys and recreates its surface.
    		// surfaceCreated then calls back in here with the crash flag cleared.
    		if(_recoverFromCrash)
    		{
    			_surfaceOK = false;
    			_recoverFromCrash = false;
    	    	LayoutParams lpc =  (LayoutParams) _sf.getLayoutParams();
    	    	this.removeView(_sf);
    	    	this.addView(_sf,0);
    	    	_sf.setLayoutParams(lpc);
    	    	_holder = _sf.getHolder();
    			return;
    		}
    		try
    		{
    			Surface surface = _sf.getHolder().getSurface();
    	    	if(!surface.isValid())
    	    	{
    	    		Log.v("P2PSService", "Surface for player is not valid");
    	    	}
				// The surface is handed over even when it is not valid; that case is only logged.
				_dataProvider.setSurface(surface);
				setKeepScreenOn(true);
			}
    		catch (RemoteException e)
			{
				e.printStackTrace();
			}
    		try 
    		{
        		if(_needSeekToOldPos)
        		{
        			if(!_dataProvider.isLive())
        			{
        				Log.v("P2PSPlayer","Seek to old pos: "+_oldPos);
        				_dataProvider.seek(_oldPos);
        			}
    				_needSeekToOldPos = false;
        		}
        		else
        		{
        			Log.v("P2PSPlayer","No need to seek to old pos: "+_oldPos);
        		}
			}
    		catch (RemoteException e)
			{
				e.printStackTrace();
			}
    		
    		
    		return;
    	}
    	
    	if(_player != null) return;
    	
    	// While the surface and service exist but no player does, onTimer() reaches this every 100
    	// ms, so the status stays visible.
    	showStatusText();
    	if(!_playing) return;
    	
    	if(_preparing) return;
    	try
		{
    		if(!_dataProvider.ready()) return;
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
    		return;
		}
    	
		try 
		{
    		if(_needSeekToOldPos)
    		{
    			if(!_dataProvider.isLive())
    			{
    				Log.v("P2PSPlayer","Seek to old pos: "+_oldPos);
    				_dataProvider.seek(_oldPos);
    			}
				_needSeekToOldPos = false;
    		}
    		else
    		{
    			Log.v("P2PSPlayer","No need to seek to old pos: "+_oldPos);
    		}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
    		return;
		}

    	// Stays true until onPrepared or onError. It stops createPlayer() from building a
    	// duplicate and closePlayer() from releasing a player in mid-prepare.
    	_preparing = true;
    	_activePlayerCount++;
    	_player = new MediaPlayer();
    	_player.setLooping(false);
    	_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    	_player.setDisplay(_holder);
    	Log.v("P2PSPlayer","create player: "+_player.hashCode()+", playercount="+_activePlayerCount);

    	
    	_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    	{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// closePlayer() nulls _player without releasing a preparing player, so a replaced
				// player releases itself here and balances the count.
				if(mp != _player)
				{
					Log.v("P2PSPlayer","onPrepared close old player: "+mp.hashCode());
					try {
    					mp.stop();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
					
					try
					{
						mp.release();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					_activePlayerCount--;
					return;
				}
				Log.v("P2PSPlayer","onPrepared start current player: "+mp.hashCode());
				_player.start();
				_player.setVolume(0.5f, 0.5f);
				_preparing = false;
				_seeking = false;
				_everReady = true;
				if(!_onPreparedCalled)
				{
					_onPreparedCalled = true;
					if(_onPrepared!=null) _onPrepared.onPrepared();
				}
				// A pause requested while the player was preparing takes effect now.
				if(_pausing)
				{
					pause();
				}
				
				
				try {
					if(_dataProvider.inTimeShiftMode() == 1)
					{
						_timeShift = true;
					}
					else
					{
						_timeShift = false;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				updateStatusText();
				if(_controllerView!=null)
					((IController)_controllerView).statusChanged();
			}
    		
    	});
    	
    	_player.setOnErrorListener(new MediaPlayer.OnErrorListener()
    	{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// An error from a player already replaced is released here; it never triggers a
				// restart.
				if(mp != _player)
				{
					Log.v("P2PSPlayer","onError release old player: "+mp.hashCode()+", playercount="+_activePlayerCount);
					try
					{
						mp.release();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					_activePlayerCount--;
					return false;
				}
				// Records the resume point before the restart for on-demand streams and time-shift
				// playback.
				if( _dataProvider != null)
				{
					try {
						if(!_dataProvider.isLive() || _dataProvider.inTimeShiftMode() == 1)
						{
							_needSeekToOldPos = true;
							_oldPos = _currentPos;
						}
						else
						{
							_needSeekToOldPos = false;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Cleared before closePlayer() so that it actually stops and releases this player.
				_preparing = false;
				_everReady = false;
				Log.v("P2PSPlayer","onError "+what+","+extra+" close current player: "+_player.hashCode()+", playercount="+_activePlayerCount);
				closePlayer();
				
    			_handler.removeMessages(msgTimer);
    			// The restart runs through the handler, and msgRestart re-arms the timer.
    			_handler.sendEmptyMessage(msgRestart);
				return false;
			}
    		
    	});
    	
    	_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    	{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				if(mp != _player)
				{
					mp.release();
					return;
				}
				// If the service has stopped, this returns without a restart, and checkEOF() sees
				// a null player as stalled and declares completion. Otherwise the seek flag is
				// set, keeping the _oldPos from the last tick, and the player is rebuilt.
				_preparing = false;
				closePlayer();

				
				if( _dataProvider != null)
				{
					try {
						if(_dataProvider.stopped()) return;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					try {
						if(!_dataProvider.isLive() || _dataProvider.inTimeShiftMode() == 1)
						{
							_needSeekToOldPos = true;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
    			_handler.removeMessages(msgTimer);
    			_handler.removeMessages(msgRestart);
				_handler.sendEmptyMessage(msgRestart);
			}
    		
    	});
    	_player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
    	{

			@Override
			public void onVideoSizeChanged(MediaPlayer mp,
					final int width, final int height) 
			{
		    	_videoWidth = width;
		    	_videoHeight = height;
		    	_updateAspect(-1,-1);
		    	if(_onVideoSizeChanged!=null) _onVideoSizeChanged.onVideoSizeChanged(width, height);
			}
    		
    	});
    	
    	_player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
    	{
			@Override
			public void onBufferingUpdate(MediaPlayer mp,
					final int percent)
			{
				if(_onBufferingUpdate!=null) _onBufferingUpdate.onBufferingUpdate(percent);
			}
    		
    	});
    	
    	try
    	{
    		String url = "http://127.0.0.1:"+Integer.toString(_dataProvider.port());
    		if(useTS)
    		{
    			if(usePadding)
    				url += "/livep.ts";
    			else
    				url += "/live.ts";
    		}
    		else
    		{
    			url += "/live.m3u8";
    		}
    		
    		_dataProvider.play();
        	Log.v("P2PSPlayer","Using url: "+url);

	    	_player.setDataSource(url);
	    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
	    	{
	    		_player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
	    	}
	    	_player.prepareAsync();
    	}
    	catch (Exception e)
		{
    		// _preparing is cleared first so closePlayer() releases the half-built player.
    		_preparing = false;
    		closePlayer();
			e.printStackTrace();
			return;
		}
    	setKeepScreenOn(true);
	}
    private void callError(Exception e, String errorMsg)
    {
    	if(_onPlayError != null)
    	{
    		_onPlayError.onPlayError(e, errorMsg);
    	}
    }
    /**
     * In raw mode it detaches the surface from the service. Otherwise it releases the player
     * unless a prepare is running, and calls stop() only on a player that has been ready. The
     * flags are reset, the controller notified and the screen allowed to sleep whether or not a
     * player existed.
     */
    private void closePlayer()
    {
    	if(_usingRaw)
    	{
    		if(dataProviderCreated())
    		{
    			try
				{
					_dataProvider.setSurface(null);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
    		}
    	}
    	if(_player!=null && !_preparing)
    	{
    		if(_everReady)
    		{
	    		try
				{
		    		_player.stop();
				}
	    		catch (Exception e)
				{
					e.printStackTrace();
				}
    		}
	    	try
			{
	    		_player.reset();
	    		_player.setSurface(null);
			}
	    	catch (Throwable e)
	    	{
	    		e.printStackTrace();
	    	}

	    	try
			{
	    		_player.release();
			}
	    	catch (Exception e)
			{
				e.printStackTrace();
			}
	    	_activePlayerCount--;
    	}
    	_ended = false;
    	_player = null;
    	_preparing = false;
    	_lastLoading = false;
    	if(_controllerView!=null)
    		((IController)_controllerView).statusChanged();
    	setKeepScreenOn(false);
    }
	
    public boolean dataProviderCreated()
    {
    	return _dataProvider != null;
    }
    
    /**
     * Index -1 appends, and 0 to size inserts; anything else returns false. While bound, the same
     * index is sent to the service; otherwise the entry reaches it later through the playlist
     * replay.
     */
    public boolean addFile(final String url,final String streamer,final String opts, final int start, final int duration, final int index, final int type)
	{
		if(index!=-1 && index < 0) return false;
		if(index > _items.size()) return false;
		
		PlayItem pi = new PlayItem(url,streamer,opts, start,duration, type);
		if(index==-1)
		{
			_items.add(pi);
		}
		else
		{
			_items.add(index,pi);
		}
		if(dataProviderCreated())
		{
			try
			{
				_dataProvider.addFile(url,streamer,opts, start,duration, index, type);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		if(_controllerView != null)
		{
			((IController)_controllerView).playSourceChanged();
		}
		return true;
	}
	
	/**
	 * Rejects out-of-range indexes, then removes the entry locally and, if bound, in the service.
	 */
	public boolean removeFile(final int index)
	{
		if(index < 0 || index >= _items.size()) return false;
		_items.remove(index);
		if(dataProviderCreated())
		{
			try
			{
				_dataProvider.removeFile(index);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		if(_controllerView != null)
		{
			((IController)_controllerView).playSourceChanged();
		}
		return true;
	}
	
	public void clear()
	{
		_items.clear();
		if(dataProviderCreated())
		{
			try
			{
				_dataProvider.clear();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		if(_controllerView != null)
		{
			((IController)_controllerView).playSourceChanged();
		}
	}
	
	/**
	 * Unbound, or an index outside the local playlist, gives false without asking the service.
	 */
	public boolean fileReady(int index)
	{
		if(index < 0 || index >= _items.size()) return false;
		if(dataProviderCreated())
		{
			try
			{
				return _dataProvider.fileReady(index);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		else
			return false;
	}
	
	public int fileCount()
	{
		return _items.size();
	}
	
	public void setOnPlayError(PlayErrorListener onError)
	{
		_onPlayError = onError;
	}
	
	public void setOnPreparedListener(PreparedListener l) 
	{
		this._onPrepared = l;
	}
	public void setOnSeekCompleteListener(SeekCompleteListener l) 
	{
		this._onSeekComplete = l;
	}
	public void setOnCompletionListener(CompletionListener l) 
	{
		_onComplete = l;
	}
	public void setOnVideoSizeChangedListener(VideoSizeChangedListener l) 
	{
		this._onVideoSizeChanged = l;
	}
	public void setOnBufferingUpdateListener(BufferingUpdateListener l) 
	{
		this._onBufferingUpdate = l;
	}
	
	public void showController(boolean show)
	{
		if(_controllerView!=null)
		{
			if(show)
			{
				((IController)_controllerView).showController();
			}
			else
			{
				((IController)_controllerView).hideController();
			}
		}
	}
	
	/**
	 * Reports whether the controller view is visible; it gives the same result as
	 * controllerShow().
	 */
	public boolean showController()
	{
		if(_controllerView == null) return false;
		return _controllerView.getVisibility() == VISIBLE;
	}
	
	/**
	 * The pause state is recorded first, even without a player, so onPrepared and surfaceDestroyed
	 * can act on it later. Raw mode pauses the service only; otherwise the local player and then
	 * the service are paused, once prepared.
	 */
	public void pause()
	{
		_lastErrMsg = "";
		_playing = false;
		_pausing = true;
		showStatusText();
		if(_controllerView!=null)
			((IController)_controllerView).statusChanged();
		if(_pausingView!=null)
		{
			_pausingView.setVisibility(View.VISIBLE);
			_pausingView.requestLayout();
		}
		if(_usingRaw)
		{
			if(_dataProvider!=null)
			{
				try {
					_dataProvider.pause();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		if(_player==null) return;
		if(_preparing) return;
		try
		{
			_player.pause();
			try {
				_dataProvider.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
				_lastErrMsg = e.getMessage();
			}
		}
		catch (IllegalStateException e)
		{
			_lastErrMsg = e.getMessage();
		}
	}
	
	/**
	 * Unbinds the service and resets all playback state. removeCallbacksAndMessages(null) also
	 * stops the timer loop, so the next resume() rebinds and starts afresh.
	 */
	public void stop()
	{
		if(_player == null)
			Log.v("P2PSPlayer","Stop no player");
		else
			Log.v("P2PSPlayer","Stop current player: "+_player.hashCode()+", playercount="+_activePlayerCount);
		
		closeService();
		_playing = false;
		_preparing = false;
		_seeking = false;
		_pausing = false;
		_needSeekToOldPos = false;
		_currentPos = 0;
		_oldPos = 0;
		_videoWidth = 0;
		_videoHeight = 0;
		_everReady = false;
		_onPreparedCalled = false;
		_onSeekCompleteCalled = true;
		_lastLoading = false;
		_handler.removeCallbacksAndMessages(null);
    	if(_controllerView!=null)
    		((IController)_controllerView).statusChanged();
    	if(_pausingView!=null)
    	{
			_pausingView.setVisibility(View.INVISIBLE);
    	}
    	if(_loadingView!=null)
    	{
			_loadingView.setVisibility(View.INVISIBLE);
    	}
	}
	
	public void release()
	{
		stop();
	}
	
	/**
	 * Re-adding the surface view destroys its surface, which closes the player through
	 * surfaceDestroyed, and clears the last frame; surfaceCreated then rebuilds it.
	 */
	public void clearScreen()
	{
    	LayoutParams lpc =  (LayoutParams) _sf.getLayoutParams();
    	this.removeView(_sf);
    	this.addView(_sf,0);
    	_sf.setLayoutParams(lpc);
    	_holder = _sf.getHolder();
	}
	
	/**
	 * Closes the local player, marks play intended with seek completion pending, and asks the
	 * service to seek. A nonzero time code seeks by time code; otherwise it seeks to a key frame
	 * or to the exact msec. If the service rejects the seek, it returns with that state already
	 * set.
	 */
	private void innerSeek(int msec, double timecode, boolean bkeyframe, boolean flag, boolean seekByServer)
	{
		Log.v("P2PSPlayer","seek: "+msec);
		_lastErrMsg = "";
		if(!dataProviderCreated())
		{
			return;
		}
		
		if(!_usingRaw) closePlayer();
		
		_ended = false;
		_playing = true;
		_pausing = false;
		_needSeekToOldPos = false;
		_oldPos = msec;
		
		_onSeekCompleteCalled = false;

    	if(_controllerView!=null)
    		((IController)_controllerView).statusChanged();
		
    	if(_pausingView!=null) _pausingView.setVisibility(View.INVISIBLE);
    	try
		{
    		if(timecode != 0)
    		{
    			if(!_dataProvider.seekByTimeCode(timecode, bkeyframe, flag, seekByServer)) return;
    		}
    		else
    		{
    			if(bkeyframe)
    			{
    				if(!_dataProvider.seekToKeyFrame(msec)) return;
    			}
    			else
    			{
    				if(!_dataProvider.seek(msec)) return;
    			}
    		}

    		_rawBufferFinish = false;//suppress SeekCompleteListener.onSeekComplete() call before raw buffer finish
    		if(!_usingRaw) _dataProvider.play();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		
		try
		{
			if(!_usingRaw)
			{
				closePlayer();
				// _needSeekToOldPos was cleared above, so the new player starts at the service's
				// new position instead of seeking back.
				createPlayer();
			}
	    	showStatusText();
	    	
		}
		catch (Exception e)
		{
			_lastErrMsg =  e.getMessage();
			e.printStackTrace();
		}
	}
	
	public void seekToKeyFrame(int mSec)
	{
		_pausing = false;
		innerSeek(mSec,0,true,false,false);
	}
	
	public void seek(int mSec)
	{
		_pausing = false;
		innerSeek(mSec,0,false,false,false);
	}
	
	public void seekByTimeCode(double timecode, boolean bkeyframe, boolean flag, boolean seekByServer)
	{
		_pausing = false;
		innerSeek(0,timecode,bkeyframe,flag,seekByServer);
	}
	
	/**
	 * Raw mode reports playing unless the service is buffering. Otherwise it needs a player and
	 * intended play. If the remote call fails, it falls back to the intent flag.
	 */
	public boolean playing()
	{
		if(_dataProvider == null) return false;
		if(_player == null && !_usingRaw) return false;
		if(!_playing) return false;
		if(_usingRaw)
		{
			try
			{
				return !_dataProvider.rawBufferring();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return _playing;
	}
	public void resume()
	{
		_lastErrMsg = "";
		_playing = true;
		_pausing = false;
		showStatusText();
		if(_controllerView!=null)
			((IController)_controllerView).statusChanged();
		if(_pausingView!=null) _pausingView.setVisibility(View.INVISIBLE);
		// When unbound, this binds and returns. afterDataProviderCreated() then starts playback
		// because _playing is already true.
		if(_dataProvider == null)
		{
			recreateDataProvider(); 
			return;
		}
		
		if(_usingRaw)
		{
			if(_dataProvider!=null)
			{
				try {
					_dataProvider.play();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// Without a prepared player the call stops here; the timer's createPlayer() retry starts
		// playback later.
		if(_preparing) return;
		
		if(_player==null) return;
		
		try
		{
    		if(!_dataProvider.ready()) return;
			_player.start();
			_dataProvider.play();
		}
		catch (Exception e)
		{
			_lastErrMsg = e.getMessage();
			e.printStackTrace();
		}
	}
	
	public int currentPosition()
	{
		int r = currentPositionInner();
		
		// Maps the unknown marker -1 to 0 for display.
		return r == -1 ? 0 : r;
	}
	public boolean isLive()
	{
		if(!dataProviderCreated()) return false;
    	try
		{
			return _dataProvider.isLive();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
    	return false;
	}
	
	public int duration()
	{
		if(!dataProviderCreated()) return 0;
    	try
		{
			return _dataProvider.duration();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
    	return 0;
	}
	
	/**
	 * Returns 0 when unknown, which makes setTimeText() omit the clock line.
	 */
	public double getTimeCode()
	{
		if(!dataProviderCreated()) return 0;
        try 
        {
        	if(_usingRaw)
        	{
    		    int r = _dataProvider.getRawTime();	
    		    if(r == -1) return 0;
        		return _dataProvider.getOutSidePlayerTimeCode(r);	
        	}
    		else if(_player==null || _preparing) 
    		{
    			return 0;
    		}
    		else
    		{
    			int p = 0;
    			try
				{
        			p = _player.getCurrentPosition();
				}
    			catch (Exception e)
    			{
    				return 0;
    			}
    			return _dataProvider.getOutSidePlayerTimeCode(p);
    		}	
		}
        catch (RemoteException e)
		{
			e.printStackTrace();
		}
        return 0;
	}

	public String getSupportedVideoCodecList()
	{
		return _codecList;
	}
	
	public SurfaceView getSurfaceView()
	{
		return _sf;
	}
	
	/**
	 * @return	是否疑似需要对接流量告知
	 */
	public boolean isExpensiveNetwork ()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		try
		{
			NetworkInfo network = connectivityManager.getActiveNetworkInfo();
			if(network==null) return false;
			int type = network.getType();
			return !(type==ConnectivityManager.TYPE_ETHERNET || type==ConnectivityManager.TYPE_WIFI);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean controllerShow()
	{
		if(_controllerView == null) return false;
		return _controllerView.getVisibility() == VISIBLE;
	}
	
	public boolean pausing()
	{
		return _pausing;
	}
	
	/**
	 * Raw mode needs the service ready and the buffer finished. Otherwise it needs a player, the
	 * service ready and no prepare in progress.
	 */
	public boolean ready()
	{
		if(!_usingRaw)
		{
			if(_player == null) return false;
		}
		if(_dataProvider == null) return false;
		
		try
		{
    		if(!_dataProvider.ready()) return false;
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
    		return false;
		}

		if(_usingRaw)
		{
			return _rawBufferFinish;
		}
		else
		{
			return !_preparing;
		}
	}
	
	/**
	 * This requires the mode value to be exactly 1, while hasTimeShiftMode() accepts any nonzero
	 * value.
	 */
	public boolean inTimeShiftMode()
	{
		if(!dataProviderCreated())
		{
			return false;
		}
		try
		{
			return _dataProvider.inTimeShiftMode() == 1;
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean isBufferring()
	{
		// Outside raw mode, buffering means seeking, or intending to play while not playing,
		// paused or ended. In raw mode the service's answer replaces this.
		boolean r = _seeking || ((!playing()) && (!_pausing) && (!_ended) && _playing);
		if(_usingRaw && _dataProvider!=null)
		{
			try
			{
				r = _dataProvider.rawBufferring();
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		return r;
	}
	
	public boolean ended()
	{
		return _ended;
	}

	public boolean hasTimeShiftMode()
	{
		if(!dataProviderCreated())
		{
			return false;
		}
		try
		{
			return _dataProvider.inTimeShiftMode() != 0;
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	public FileTimeInfo getFileTimeInfo(int index)
	{
		if(!dataProviderCreated())
		{
			return null;
		}
		try
		{
			return _dataProvider.getFileTimeInfo(index);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looks up the current item's id, fetches its JSON description and parses it. It returns null
	 * when unbound, on an empty description, on bad JSON or on a remote failure.
	 */
	public P2PManager.VideoInfo getCurrentFileInfo()
	{
		if(_dataProvider == null)
		{
			Log.e("P2PSService", "Service is not init");
			return null;
		}
		try
		{
			String vsid = _dataProvider.getCurrentPlayVsid();
			String info;
			try
			{
				info = _dataProvider.getFileInfo(vsid);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
				return null;
			}
			if(info==null || info.equals("")) return null;
			try {
				JSONObject obj = new JSONObject(info);
				P2PManager.VideoInfo vi = new P2PManager.VideoInfo();
				P2PManager.parseVideoInfo(obj, vi);
				return vi;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Asks the service; unbound or failing calls give false.
	 */
	public boolean noSignal()
	{
		try {
			if( _dataProvider != null)
			{
				return _dataProvider.noSignal();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
