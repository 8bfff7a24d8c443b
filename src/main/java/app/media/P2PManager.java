/*
 * Connects to a bound download service and relays its events and file reads to callers on one
 * Handler thread. The constructor starts and binds the service; once connected, listeners are
 * registered that post file-list, progress and finished events to the handler, event pulling
 * starts and readyListener fires. readFile counts outstanding reads per DataCallback in
 * requestCounts, and each answer or send failure releases one count before the callback runs. On
 * disconnection, or when the binder cannot be wrapped, the manager drops the service, cancels file
 * entries and calls connect again after 5 s; a disconnection also fails every callback still
 * holding requests.
 */
package app.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import media.listener.DownloadFinishedListener;
import media.listener.FileDownloadProgressListener;
import media.listener.FileListChangedListener;
import media.listener.HttpDataListener;
import welbetor.P2PSService;

public class P2PManager {
	
	/**
	 * Mutable counter stored per callback, so increments need no map update.
	 */
	public static class RefCount {
		public int count;
		public RefCount(int c) {
			count = c;
		}
	}
	public static class StreamInfo {
	}
	public static class VideoInfo {
		public StreamInfo[] streams;
	}

	public static class FileEntry {
		public FileHandle handle;
	}

	public interface ProgressListener {
		void onProgress(String file, int percent);
	}

	public interface FileListListener {
		void onFileListChanged(String file);
	}

	public interface ReadyListener {
		void onReady();
	}

	public interface FinishedListener {
		void onFinished(String file);
	}

	public interface FileHandle {
		void cancel(String reason);
	}

	/**
	 * Service answer of one readFile: the request is released and the caller's callback runs on
	 * the manager's handler thread.
	 */
	public static class ReadCallback extends HttpDataListener.Stub {
		public final P2PManager manager;
		public final DataCallback callback;

		public ReadCallback(P2PManager manager, boolean background, DataCallback callback) {
			this.manager = manager;
			this.callback = callback;
		}

		/**
		 * Binder calls arrive off the handler thread; posting moves release and delivery onto it.
		 */
		@Override
		public void onData(final boolean isError, final boolean isNotFound, final byte[] data) {
			manager.handler.post(new Runnable() {
				@Override
				public void run() {
					releaseRequest(manager, callback);
					callback.onData(isError, isNotFound, data);
				}
			});
		}
	}
	
	public ProgressListener progressListener;
	public ServiceConnection serviceConnection;
	public FileListListener fileListListener;
	public ReadyListener readyListener;
	public Map<String, FileEntry> fileEntries = new HashMap<String, FileEntry>();

	public Context context;
	public DownloadService service;
	public FinishedListener finishedListener;
	public Handler handler;
	public boolean localStorage;
	public boolean sharedStorage;
	public Map<DataCallback, RefCount> requestCounts = new HashMap<DataCallback, RefCount>();
	
	public void readFile(final String root, final String file, final String urlCookie,
			final boolean background, final DataCallback callback) {

		// Without a service the error is still posted, so the callback never runs inside readFile.
		if (service == null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onData(true, false, null);
				}
			});
			return;
		}
		// A callback shared by reads is counted, e.g. two pending reads give 2, and its entry goes
		// only when both are answered.
		synchronized (this) {
			if (requestCounts.containsKey(callback)) {
				requestCounts.get(callback).count++;
			} else {
				requestCounts.put(callback, new RefCount(1));
			}
		}
		try {
			service.readHttpRtmfpFile(root, file, urlCookie, new ReadCallback(this, background, callback));
		} catch (RemoteException e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					releaseRequest(P2PManager.this, callback);
					callback.onData(true, false, null);
				}
			});
		}
	}

	public P2PManager(Context context, boolean localStorage, boolean sharedStorage) {
		this.context = context;
		// new Handler() binds to the constructing thread's Looper, so that thread must have one;
		// all posted callbacks run there.
		handler = new Handler();
		this.localStorage = localStorage;
		this.sharedStorage = sharedStorage;
		connect();
	}
	
	// Required fields are read so that missing ones raise a JSONException; only the stream list is kept.
	public static void parseVideoInfo(JSONObject obj, VideoInfo vi) throws JSONException {

		obj.getString("vsid");
		obj.getString("vid");
		obj.getInt("downloadPolicy");
		obj.getString("extra");
		obj.getBoolean("forDownload");
		obj.getBoolean("forPlay");
		obj.getBoolean("live");
		obj.getLong("onDiskSize");
		obj.getInt("percent");
		obj.getString("root");
		obj.getLong("useTime");
		obj.optLong("totalFileSize", 0L);
		obj.optInt("duration", 0);
		obj.optInt("pformat", 0);
		obj.optInt("format", 0);
		obj.optString("urls", "");
		obj.optString("streamers", "");
		obj.optString("name", "");
		obj.optString("tags", "");
		obj.optString("description", "");
		obj.optString("page", "");
		obj.optString("fromType", "");
		obj.optString("thumbnail", "");
		obj.optString("captions", "");
		obj.optString("movieLevelName", "");
		obj.optInt("movieLevel", 0);
		obj.optInt("rate", 0);
		obj.optInt("rateCount", 0);
		// Streams are optional, but each entry must be an object or getJSONObject throws; only the
		// number of streams is kept.
		JSONArray streams = obj.optJSONArray("streams");
		if (streams != null) {
			vi.streams = new StreamInfo[streams.length()];
			for (int i = 0; i < vi.streams.length; i++) {
				StreamInfo si = new StreamInfo();
				JSONObject s = streams.getJSONObject(i);
				s.optString("vsid", "");
				s.optString("definition", "");
				s.optString("lang", "");
				s.optString("format", "");
				s.optString("videoCodec", "");
				s.optString("audioCodec", "");
				s.optString("externalLink", "");
				s.optInt("width", 0);
				s.optInt("height", 0);
				s.optInt("dataRate", 0);
				s.optInt("fps", 0);
				vi.streams[i] = si;
			}
		}
	}
	
	/**
	 * Unknown callbacks are ignored; at zero the entry is removed so the next read starts a new
	 * count.
	 */
	public static void releaseRequest(P2PManager manager, DataCallback callback) {
		synchronized (manager) {
			RefCount count = manager.requestCounts.get(callback);
			if (count != null) {
				count.count--;
				if (count.count == 0) {
					manager.requestCounts.remove(callback);
				}
			}
		}
	}
	
	/**
	 * The map is swapped under the lock and handles are cancelled outside it, so new entries can
	 * be added meanwhile; entries without a handle are skipped.
	 */
	public final void cancelAll() {
		Map<String, FileEntry> entries;
		synchronized (this) {
			entries = fileEntries;
			fileEntries = new HashMap<String, FileEntry>();
		}
		if (entries == null) return;
		for (FileEntry entry: entries.values()) {
			if (entry.handle != null) {
				entry.handle.cancel("");
			}
		}
	}


	/**
	 * The service is started as well as bound, and binding is skipped while a service is held.
	 */
	public final void connect() {
    	if (service != null) {
    		Log.e("P2PSService", "Service is already there");
    		return;
    	}
    	Log.v("P2PSService", "Initializing P2PService for download");
		Intent i = new Intent(context, P2PSService.class);
		context.startService(i);
		serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			try {
				// If wrapping the binder throws, service keeps whatever it held before, and the
				// branch below tears that down.
				service = DownloadService.P2PSInterfaceStub.asInterface(boundService);
			}
			catch (Throwable exc) {
				exc.printStackTrace();
				Log.e("P2PSService", "Failed to bind to service interface, restart in 5s");
				Log.v("P2PSService", "Closing P2PSMgr");
				DownloadService current = service;
				if (current != null) {
					try {
						current.setBackground(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					try {
						service.setOnFileListChangedListener(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					try {
						service.setOnFileDownloadProgressListener(null);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					try {
						service.stopPullEvents();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				ServiceConnection connection = serviceConnection;
				if (connection != null) {
					try {
						context.unbindService(connection);
					} catch (Exception e) {
						e.printStackTrace();
					}
					serviceConnection = null;
				}
				service = null;
				cancelAll();
				// Reconnection is retried on the handler after 5 s.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						P2PManager.this.connect();
					}
				}, 5000);
				return;
			}
			
			try {
				service.enableLocalStorage(localStorage, sharedStorage);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			try {
				service.setBackground(false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
            try {
                // Each relay reads the listener field when the post runs, so listeners may be set
                // or changed after connecting.
                service.setOnFileListChangedListener(new FileListChangedListener.Stub() {
					@Override
					public void onFileListChanged(final String file) throws RemoteException {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (fileListListener != null) fileListListener.onFileListChanged(file);
							}
						});
					}
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            
            try {
                service.setOnFileDownloadProgressListener(new FileDownloadProgressListener.Stub() {
					@Override
					public void onFileDownloadProgress(final String file, final int percent)
							throws RemoteException {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (progressListener != null) progressListener.onProgress(file, percent);
							}
						});
					}
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            try {
                service.setOnFileDownloadFinishedListener(new DownloadFinishedListener.Stub() {
					@Override
					public void onDownloadFinished(final String file) throws RemoteException {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (finishedListener != null) finishedListener.onFinished(file);
							}
						});
					}
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
			
			try {
				// readyListener is told only after all listeners are registered and pulling has
				// started.
				service.startPullEvents();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			ReadyListener listener = readyListener;
			if (listener != null)
				listener.onReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
			// Unbound so the system does not bind it again beside the fresh one connect() makes.
			try {
				context.unbindService(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			serviceConnection = null;
			cancelAll();
			// Requests are swapped out under the lock; each callback is failed once, however many
			// reads it had outstanding.
			Map<DataCallback, RefCount> requestCounts;
			synchronized (P2PManager.this) {
				requestCounts = P2PManager.this.requestCounts;
				P2PManager.this.requestCounts = new HashMap<DataCallback, RefCount>();
			}
			if (requestCounts != null) {
				for (DataCallback callback: requestCounts.keySet()) {
					callback.onData(true, false, null);
				}
			}
			Log.e("P2PSService", "Service crash, restart in 5s");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					P2PManager.this.connect();
				}
			}, 5000);
		}
	    };

	    try {
			Intent bindIntent = new Intent(context, P2PSService.class);
			// A false result is only logged; no retry is scheduled for it.
			if(!context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
				Log.e("P2PSService", "Bind to manager failed");
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
