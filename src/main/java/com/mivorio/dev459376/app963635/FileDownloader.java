package com.mivorio.dev459376.app963635;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Downloads files in an IntentService in the background, reporting progress and results through local broadcasts.
 */
public class FileDownloader
	extends IntentService
{
	// ---- INTENT ACTIONS
	public static final String ACTION_CANCEL	= "com.mivorio.dev459376.app963635.FileDownloader.action.CANCEL";
	
	// ---- LOCAL BROADCAST : SENDACTIONS
	public static final String BROADCAST_PROGRESS	= "com.mivorio.dev459376.app963635.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED	= "com.mivorio.dev459376.app963635.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_DOWNLOADED	= "com.mivorio.dev459376.app963635.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR		= "com.mivorio.dev459376.app963635.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev459376.app963635.FileDownloader.broadcast.DOWNLOADING";
	
	// ---- EXTRAS : INSERTS
	public static final String EXTRA_FROM_URI	= "com.mivorio.dev459376.app963635.extra.FROM_URI";
	public static final String EXTRA_TO_PATH	= "com.mivorio.dev459376.app963635.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP	= "com.mivorio.dev459376.app963635.extra.TIMESTAMP";
	/** NULL or the value for the HTTP "Accept" header of the request. */
	public static final String EXTRA_ACCEPT_HEADER	= "com.mivorio.dev459376.app963635.extra.ACCEPT_HEADER";
	/** An ArrayList of content types; if the response matches one, the download is rejected. **/
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES	= "com.mivorio.dev459376.app963635.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev459376.app963635.extra.OVERWRITE";
	
	// ---- EXTRAS : RESULTS
	public static final String EXTRA_ERROR_MESSAGE	= "com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES	= "com.mivorio.dev459376.app963635.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES	= "com.mivorio.dev459376.app963635.extra.TOTAL_BYTES";
	
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile String downloadUri;
	
	private volatile long requestTimestamp;
	
	private volatile boolean cancelled;
	
	/** Cancels that came for other downloads than the running one, with their timestamps, by URI. */
	private final HashMap<String, Long> queuedCancels = new HashMap<>();
	
	/**
	 * Replaced for each download. onStartCommand and onDestroy flag it so the transfer in progress
	 * stops.
	 */
	DownloadProgressListener progressListener;
	
	LocalBroadcastManager localBroadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		cancelled = true;
		if (this.progressListener != null)
		{
			// Tell the progressListener to cease so that it doesn't continue processing the remaining bytes of the request.
			this.progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * A cancel is handled here, not in onHandleIntent. That method takes queued intents one at a
	 * time, so a cancel sent there would only arrive after the current download ends. It is
	 * synchronized with onHandleIntent's taking of the next download.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				final String extrasFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long cancelRequestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean upToDateCancelRequest = isUpToDate(cancelRequestTimestamp, this.requestTimestamp);
				// A cancel without a URI stops whatever is running. An empty or different URI, or
				// a stale cancel, is kept for a download of that URI still in the queue.
				if (extrasFromUri != null)
				{
					if (extrasFromUri.length() == 0 || !extrasFromUri.equals(this.downloadUri) || !upToDateCancelRequest)
					{
						queuedCancels.put(extrasFromUri, cancelRequestTimestamp);
						return super.onStartCommand(intent, flags, startId);
					}
				}
				
				this.cancelled = true;
				if (this.progressListener != null)
				{
					// Tell the progressListener to cease so that it doesn't continue processing the remaining bytes of the request.
					this.progressListener.cancelled = true;
				}
				broadcastCancelled(this.downloadUri, intent);
			}
		}
		// A cancel is queued too, so that the service stops only after its last start; onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * If either timestamp is missing (0), the cancel counts as current. Otherwise it must be no
	 * older than the request.
	 */
	private static boolean isUpToDate(long cancelRequestTimestamp, long requestTimestamp)
	{
		return cancelRequestTimestamp != 0
				&& requestTimestamp != 0
				? cancelRequestTimestamp >= requestTimestamp
				: true;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		// These are recorded before the download starts so that cancel requests can be matched
		// against them. A cancel that came while the download was queued, and is no older than
		// its request, cancels it here.
		synchronized (this)
		{
			this.downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
			this.requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
			final Long cancelTimestamp = queuedCancels.remove(this.downloadUri);
			this.cancelled = cancelTimestamp != null && isUpToDate(cancelTimestamp, this.requestTimestamp);
		}
		if (this.cancelled)
		{
			broadcastCancelled(this.downloadUri, intent);
			return;
		}
		
		final String localPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptString = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Existing files are overwritten unless the caller passes false.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (this.downloadUri == null || localPath == null)
		{
			broadcastError(this.downloadUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File file = download(this.downloadUri, localPath, acceptString, unacceptableMimeTypes, overwrite, intent);
		
		// Cancellation is checked before the result, so a cancelled download reports only
		// CANCELLED, even if a file was returned.
		if (this.cancelled)
		{
			broadcastCancelled(this.downloadUri, intent);
			return;
		}
		
		if (file != null)
		{
			broadcastDownloaded(this.downloadUri, intent, file);
		}
	}
	
	private File download(String fromUri, String localPath, String acceptString, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent)
	{
		File result = null;
		
		if (fromUri == null || localPath == null)
		{
			return result;
		}

		File to = new File(localPath);

		// guess file name if path is a directory, only once
		if (to.isDirectory())
		{
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName != null)
			{
				to = new File(to, fileName);
			}
			else
			{
				// This exception comes before the try block and is not an IOException, so no error
				// broadcast is sent for it.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		// An existing file is returned without any network access and is then reported as
		// downloaded.
		if (overwrite == false && to.exists())
		{
			result = to;
			return result;
		}
		
		// Maintain the WiFi connection.
		final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// Without reference counting, a single release() frees the lock.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}
			
			// Broadcast what we're about to do.
			{
				final String progressPath = to.getAbsolutePath();
				Intent progressIntent = new Intent();
				progressIntent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Pass through the same extras for the caller to use.
				if (requestIntent != null)
				{
					// The caller's extras are copied first so that the URI and path put below
					// replace any extras with the same names.
					progressIntent.putExtras(requestIntent.getExtras());
				}

				// Echo the download URI and destination path for the caller's benefit.
				progressIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
				progressIntent.putExtra(FileDownloader.EXTRA_TO_PATH, progressPath);

				localBroadcastManager.sendBroadcast(progressIntent);
			}
			
			// The listener gets its own copy of the request intent.
			progressListener = new DownloadProgressListener(fromUri, new Intent(requestIntent));
			DownloadProgressListener listener = progressListener;
			
			if (fromUri == null)
			{
				throw new IllegalArgumentException("spec cannot be null");
			}
			
			// Both values are in milliseconds: 30 s and 60 s.
			int timeout = 30000;
			int timeoutLong = 60000;
			HttpURLConnection conn = HttpHelper.openConnection(fromUri, acceptString, null, timeout, timeoutLong);
			if (conn != null)
			{
				if (unacceptableMimeTypes != null && HttpHelper.hasMatchingContentType(conn, unacceptableMimeTypes))
				{
					// FileNotFoundException is an IOException, so the catch below reports it as an
					// error broadcast.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				
				HttpHelper.writeToFile(conn, to, listener);
				result = to;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// result stays null here, so onHandleIntent sends no DOWNLOADED broadcast.
			broadcastError(fromUri, e.getMessage(), requestIntent);
		}
		finally
		{
			// Clean up the wifi lock.
			if (wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}
		
		return result;
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Pass through the same extras for the caller to use.
		if (requestIntent != null)
		{
			broadcast.putExtras(requestIntent.getExtras());
		}
		
		// Echo the download URI for the caller's benefit.
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastDownloaded(String fromUri, Intent requestIntent, File file)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Pass through the same extras for the caller to use.
		if (requestIntent != null)
		{
			broadcast.putExtras(requestIntent.getExtras());
		}
		
		// Echo the download URI and destination path for the caller's benefit.
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, file.getAbsolutePath());
		
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String detail, Intent requestIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(FileDownloader.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Pass through the same extras for the caller to use.
		if (requestIntent != null)
		{
			broadcast.putExtras(requestIntent.getExtras());
		}
		
		// Echo the download URI and the error message for the caller's benefit.
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, detail);
		
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	
	
	final class DownloadProgressListener
		implements HttpHelper.ProgressCallback
	{
		private String fromUri;
		private Intent requestIntent;
		/** Set on the main thread while the worker thread transfers. */
		volatile boolean cancelled;
		/**
		 * Sets the progress step: 5% of this total, but at least 2097152 bytes (2 MiB). A
		 * 100,000,000-byte file steps every 5,000,000 bytes; an unknown or small total steps every
		 * 2 MiB.
		 */
		private long totalBytes;
		
		/**
		 * 
		 * @param fromUri The requested URI.
		 * @param requestIntent The original request / intent.
		 */
		DownloadProgressListener(String fromUri, Intent requestIntent)
		{
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		/** {@inheritDoc} */
		@Override
		public final int getStepSize()
		{
			// 5% of the total size, but at least 2 MB.
			return Math.max((int)(this.totalBytes * 0.05), 2097152);
		}

		/** {@inheritDoc} */
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		/** {@inheritDoc} */
		@Override
		public final boolean onProgress(long progressBytes)
		{
			// A cancel may come before this listener is made, so the service's flag counts too.
			this.cancelled |= FileDownloader.this.cancelled;
			if (!this.cancelled)
			{
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, this.totalBytes, requestIntent);
			}
			
			// Returns true once cancelled. No progress broadcast is sent after that.
			return this.cancelled;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent)
	{
		Intent progressIntent = new Intent();
		progressIntent.setAction(FileDownloader.BROADCAST_PROGRESS);
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Pass through the same extras for the caller to use.
		if (requestIntent != null)
		{
			progressIntent.putExtras(requestIntent.getExtras());
		}
		
		// Echo the download URI for the caller's benefit.
		progressIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		
		progressIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		progressIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		
		this.localBroadcastManager.sendBroadcast(progressIntent);
	}
}
