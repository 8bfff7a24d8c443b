/*
 * Sets up process-wide services when the app starts and hands them to screens through public
 * fields: an update manager with its download thread, a configured image loader, a main-thread
 * handler and a P2P session. Only when a license server is configured does it also set up the
 * license manager, fonts, preferences and play history. The license account is refreshed on a
 * self-rescheduling timer driven by needsFastSync, and getAuthState classifies the stored account
 * for screens that need a login. Screens also use the helpers here to start activities from the
 * application context, show one toast at a time, and create or update the shared VMS service.
 */
package com.torrozo;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;

import app.history.db.HistoryDatabase;
import app.license.AccountRefreshTask;
import app.license.AuthCheckTask;
import app.license.CidRefreshTask;
import app.license.LicenseManager;
import app.license.LicenseManager.AccountInfo;
import app.license.LicenseManager.LoginCallback;
import app.license.LicenseManager.ProductInfo;
import app.media.P2PManager;
import app.update.DownloadThread;
import app.update.UpdateManager;
import app.util.ToastHelper;
import app.vod.ui.AppComponent;

import b00li.vms.VMSCoreService;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import com.torrozo.user.LoginActivity;

import java.io.File;
import java.util.HashMap;

public class BonatvApplication  extends Application {
    /**
     * When true, the next scheduleAuthRefresh waits 30 seconds instead of 2 hours. It starts true
     * so the first refresh after launch comes quickly, is reset as soon as a refresh is posted,
     * and is set again by a failed refresh.
     */
    public boolean     needsFastSync = true;
	public Handler 	handler;
	public P2PManager	userSession;
	public LicenseManager		authManager;
	public UpdateManager updateManager;
	
	/**
	 * Result of getAuthState; the search screen accepts only NORMAL.
	 */
	public static enum AuthState {
		NONFOUD,
		EXPIRE,
		NORMAL
	};
	public HistoryDatabase playHistory = null;
    public DisplayImageOptions imageOptions;
	/**
	 * Created by the first successful initVmsService and updated in place by later calls.
	 */
	public VMSCoreService vmsService = null;
	public int pendingCount = 0;
	/** The app's version code, read once by the user center. */
	public int versionCode;
	
	 public Typeface regularTypeface, boldTypeface;

	 /**
	  * prefs and prefsEditor stay null until onCreate gets past the license server check, so the
	  * pref helpers test them before use.
	  */
	 public SharedPreferences prefs = null;

	    public Editor prefsEditor = null;
	public ToastHelper toastHelper;

	    /**
	     * Keeps only one toast live: the previous helper's toast is cancelled and the static
	     * current link cleared before a new helper replaces it. The duration passed is 3000 when
	     * long_display is true and 500 otherwise.
	     */
	    public void showToast(String message, boolean long_display) {

	        if (toastHelper != null) {
	            if (toastHelper.toast != null) {
	                toastHelper.toast.cancel();
	            }
	            ToastHelper.current = null;
	            toastHelper.canShow = true;
	        }
	        toastHelper = new ToastHelper(this);
	        ToastHelper.current = toastHelper;
	        toastHelper.show(message, long_display ? 3000 : 500);

	    }
	    

  
    
    @Override  
    public void onCreate() {  
        super.onCreate();  
        String updateUrl = this.getResources().getString(R.string.app_update_url);
        // The update manager is a static singleton, so it is built only the first time. The
        // download thread is started only when none is running.
        if (UpdateManager.instance == null) {
			try {
				UpdateManager.instance = new UpdateManager(this, updateUrl);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
        }		
		updateManager = UpdateManager.instance;
        
		updateManager.listener = new AppComponent(this);
		if (updateManager.thread == null) {
			updateManager.thread = new DownloadThread(updateManager);
			updateManager.thread.start();
		}
        
    	// imageloader
        File cacheDir = null;  
        // External storage is used only when it is mounted and write permission is granted, and
        // the directory must already exist or be creatable; otherwise the app's internal cache
        // directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment  
                .getExternalStorageState())  
                && hasExternalStoragePermission() == true) {  
            // 指定sd卡上缓存图片存放的目录  
            cacheDir = new File(Environment.getExternalStorageDirectory(),  
                    "imageloader/Cache");  
        }  
        if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs()))  
            cacheDir = getCacheDir();// 没有sd卡时将图片缓存到系统目录  
        // The memory cache is capped at 2 * 1024 * 1024 = 2,097,152 bytes. Three loader threads
        // run below normal priority, the newest requests are served first (LIFO), and downloads
        // use a 10000 ms connect timeout and a 30000 ms read timeout.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)  
                // 定义缓存图片的最大宽度高度  
                .memoryCacheExtraOptions(480, 800).threadPoolSize(3)// 定义线程池数量  
                .threadPriority(Thread.NORM_PRIORITY - 2)// 定义线程优先级  
                .denyCacheImageMultipleSizesInMemory()// 不缓存多种分辨率的图片到内存中  
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))  
                .memoryCacheSize(2 * 1024 * 1024)// 内存缓存大小  
                .tasksProcessingOrder(QueueProcessingType.LIFO)// 指定图片加载的顺序  
                .diskCache(new UnlimitedDiskCache(cacheDir))  
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())  
                .imageDownloader(new BaseImageDownloader(this, 10000, 30000)) // 连接超时10秒，读取超时30秒  
                .build(); // 创建ImageLoaderConfiguration  
        // 单例模式  
        ImageLoader.getInstance().init(config); // 全局初始化, 我们配置的ImageLoaderConfiguration
		
        // image loader options
        this.imageOptions = new DisplayImageOptions.Builder()
                        .showStubImage(R.drawable.loading)        // display the Default Pic while loading 
                        .showImageForEmptyUri(R.drawable.no_image)        // when an empty URI is given
                        .showImageOnFail(R.drawable.load_err)        // when error occurred
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .build();

		// Created in onCreate, so it is bound to the main thread's looper; scheduleAuthRefresh
		// clears all of its messages each time it runs.
		this.handler = new Handler();
		this.userSession = new P2PManager(this, false, false);

		// With no license server configured (an empty array, or a single empty entry), setup stops
		// here. authManager, fonts, prefs and playHistory then stay null, so getLongPref returns 0,
		// putBooleanPref returns false and getTypeface returns null.
		String servers[] = getResources().getStringArray(R.array.user_license_servers);
		if (servers.length == 0 || (servers.length == 1 && servers[0].equals("")))
			return;

		authManager = new LicenseManager(this, this.userSession, servers[0], getResources().getString(R.string.app_id));	
		scheduleAuthRefresh();
		
		// fonts
	    regularTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/msneogothic.ttf");
	    boldTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/msneogothicbold.ttf");
		prefs = this.getApplicationContext().getSharedPreferences(this.getApplicationContext().getString(R.string.preference_file_name), MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		// HistoryDatabase is run on a thread of its own rather than on the main thread.
		playHistory = new HistoryDatabase(this.getBaseContext());
		new Thread(playHistory).start();
    }

    @Override  
    public void onLowMemory() {
        super.onLowMemory();
          
    }  

    @Override  
    //监听系统设置变化  
    public void onConfigurationChanged(Configuration newConfig) {  
        super.onConfigurationChanged(newConfig);  

    }  
      
    @Override  
    public void onTerminate() { 
		// Pending license checks are stopped and the license handler emptied. The update thread is
		// interrupted and cleared, so onCreate would start a new one.
		if (authManager != null) {
			authManager.stopChecks();
			authManager.handler.removeCallbacksAndMessages(null);
		}
		if (updateManager != null){
			if (updateManager.thread != null){
				try{
					updateManager.thread.interrupt();
				}catch(Exception e){
					e.printStackTrace();
				}
				
				updateManager.thread = null;
			}
		}		
        super.onTerminate();
    }     

	/**
	 * A stored CID with tokens gives NORMAL. A CID without tokens gives EXPIRE when its product is
	 * found with leftTime at or below zero; otherwise the account is cleared and NONFOUD is
	 * returned. No account info, or no CID, gives NONFOUD.
	 */
	public AuthState getAuthState() {
		AuthState state = AuthState.NONFOUD;
		AccountInfo info = this.authManager.loadAccountInfo(); 
		if(info != null && info.hasCid()) {
			if (!info.hasCidTokens()) {
				ProductInfo prod = info.findProductByCid();
                if (prod != null && prod.leftTime <= 0)
                	return AuthState.EXPIRE;
                
				// CID not found, clean token of invalid cid
				authManager.clearAccount();
			} else
				state = AuthState.NORMAL;
		}
		return state;
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
	 * context, not from an Activity.
	 */
	public void startLoginActivity(String cid) {
		Intent intent = new Intent(this, LoginActivity.class);
		if (cid != null)
			intent.putExtra("cid", cid);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.getBaseContext().startActivity(intent);
	}

	/**
	 * Returns 0 both for a missing key and when preferences were never set up.
	 */
	public long getLongPref(String key) {
		long value = 0;
		if (this.prefs != null)
			value = this.prefs.getLong(key, 0);
		
		return value;
	}
	
    public Typeface getTypeface(boolean bold) {
        if (bold)
            return boldTypeface;
        else
            return regularTypeface;
    }

	/**
	 * uid, playHost, refer and rtmfpHost must all be non-null and non-empty, or nothing changes
	 * and false is returned. A null vodUid falls back to uid, while vodHost and vodRtmfpHost are
	 * passed through unchecked, even when null.
	 */
	public boolean initVmsService(String uid, String playHost, String refer, String rtmfpHost,
		String vodUid, String vodHost, String vodRtmfpHost) {
		boolean result = false;
		if (uid != null && !uid.isEmpty()
			&& playHost != null && !playHost.isEmpty()
			&& refer != null && !refer.isEmpty()
			&& rtmfpHost != null && !rtmfpHost.isEmpty() 
			){
			if (vodUid == null)
				vodUid = uid;
			
			// An existing service is updated field by field rather than recreated, so code holding
			// the old reference sees the new hosts.
			if (this.vmsService != null) {
				this.vmsService.setUid(uid);
				this.vmsService.setPlayhost(playHost);
				this.vmsService.setReferer(refer);
				this.vmsService.setRtmfphost(rtmfpHost);
				this.vmsService.setVodUid(vodUid);
				this.vmsService.setVodHost(vodHost);
				this.vmsService.setVodRtmfphost(vodRtmfpHost);
			}else{
				this.vmsService = VMSCoreService.getInstance(uid, playHost, refer, rtmfpHost, vodUid, vodHost, vodRtmfpHost);
			}
			
			result = true;	
		}		
		return result;
	}

    /**
     * commit() writes synchronously and its result is returned; false also covers preferences that
     * were never set up.
     */
    public boolean putBooleanPref(String key, boolean value) {
    	boolean result = false;
	    if(this.prefs != null && this.prefsEditor != null){
	        this.prefsEditor.putBoolean(key, value);
	        result = this.prefsEditor.commit();
	    }
	    return result;
	}

    /**
     * Every map entry becomes a string extra, and a null or empty map adds none. A missing
     * activity is logged instead of thrown.
     */
    public void  startActivityWithExtras(Class<?> cls, HashMap<String,String> extra) {
        Intent intent = new Intent(this.getBaseContext(), cls);

        if (extra != null && extra.keySet().size() > 0) {

            for (String key: extra.keySet()) {
                intent.putExtra(key, extra.get(key));
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.getBaseContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    public void  showToastResource(int stringId, boolean long_display) {
        String msg = this.getResources().getString(stringId);
        if (msg == null)
            return;

        showToast(msg, long_display);
    }
    
    /**
     * Keeps at most one refresh pending on handler by clearing it first. When the refresh fires,
     * its callback reschedules in both outcomes. An error with code "AUTH" also clears the stored
     * account, and any error sets needsFastSync so the retry comes after 30 seconds; a success
     * waits 2 hours.
     */
    public void scheduleAuthRefresh() {
		this.handler.removeCallbacksAndMessages(null);
		this.handler.postDelayed(new Runnable() {
            public void run() {
            	LoginCallback callback = new LoginCallback() {
					public void onError(String code, String message) {
						if (code.equals("AUTH")) {
							authManager.clearAccount();
						}
						
						BonatvApplication.this.needsFastSync = true;
						
						// retry in next cycle
						BonatvApplication.this.scheduleAuthRefresh();
					}
					
					public void onSuccess(AccountInfo accountInfo) {
						// refresh again with delay
						BonatvApplication.this.scheduleAuthRefresh();						
					}
				};
            
				// No stored info, or info with neither an account nor a CID, posts a fresh auth
				// check. Info with an account is refreshed by account, and info with only a CID is
				// refreshed with info.cid.
				AccountInfo info = authManager.loadAccountInfo();
				if (info == null || (!info.hasAccount() && !info.hasCid())) {
					authManager.handler.post(new AuthCheckTask(authManager, callback));
				} else if (info.hasAccount()) {
					authManager.refreshAccount(info, null, null, 
						new AccountRefreshTask(authManager, callback, info));
				} else 
					authManager.refreshAccount(info, info.cid, null, 
						new CidRefreshTask(authManager, callback, info));
            }
		}, this.needsFastSync ? 30 * 1000 : 7200 * 1000);	// 30 seconds, otherwise 2 hours
		// Reset after posting, so the delay just chosen used the old value. Later schedules wait 2
		// hours until an error sets it again.
		this.needsFastSync = false;
    }
	
    /**
     * checkCallingOrSelfPermission also reports the app's own grant, so this tells whether the app
     * itself may write to external storage.
     */
    private boolean hasExternalStoragePermission() {
        int perm = this.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        return perm == PackageManager.PERMISSION_GRANTED;
    }
}
