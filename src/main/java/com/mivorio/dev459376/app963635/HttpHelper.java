/*
 * Opens GET connections with redirects handled by hand, checks a response's content type, and
 * copies a response body into a file. writeToFile expects a connection from openConnection,
 * reports progress to a ProgressCallback in byte steps, and always disconnects the connection it
 * is given.
 */
package com.mivorio.dev459376.app963635;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP GET requests and their transfer into files.
 */
public final class HttpHelper
{
	/**
	 * Told the size of a transfer, then its progress each time another step of bytes is in.
	 */
	public interface ProgressCallback
	{
		/** The number of bytes between two calls of onProgress; read after setTotalBytes. */
		int getStepSize();
		
		/** The Content-Length, or 0 when unknown. */
		void setTotalBytes(long totalBytes);
		
		/** @return true to stop the transfer. */
		boolean onProgress(long progressBytes);
	}
	
	private HttpHelper()
	{
	}
	
	/**
	 * Opens a GET request, following up to five redirects (also between http and https).
	 * @return the connection with a 2xx response; never null.
	 * @throws FileNotFoundException for a 404, IOException for any other failure.
	 */
	public static HttpURLConnection openConnection(String url, String accept, Map<String, String> extraHeaders, int connectMs, int readMs) throws IOException
	{
		URL location = new URL(url);
		// redirects counts the follow-ups already made; a 3xx seen when it is 5 is thrown as an
		// error, so at most six requests are sent.
		for (int redirects = 0; ; redirects++)
		{
			HttpURLConnection conn = (HttpURLConnection) location.openConnection();
			conn.setConnectTimeout(connectMs);
			conn.setReadTimeout(readMs);
			// Redirects are followed in the loop below, so each hop gets the same timeouts and
			// headers and may switch between http and https.
			conn.setInstanceFollowRedirects(false);
			if (accept != null)
			{
				conn.setRequestProperty("Accept", accept);
			}
			if (extraHeaders != null)
			{
				for (Map.Entry<String, String> header : extraHeaders.entrySet())
				{
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			int code = conn.getResponseCode();
			if (code >= 200 && code < 300)
			{
				return conn;
			}
			String next = conn.getHeaderField("Location");
			// The message is built before disconnect, while the response line can still be read.
			String message = "HTTP " + code + " " + conn.getResponseMessage() + ": " + location;
			conn.disconnect();
			if (code >= 300 && code < 400 && next != null && redirects < 5)
			{
				location = new URL(location, next);
				continue;
			}
			throw (code == HttpURLConnection.HTTP_NOT_FOUND ? new FileNotFoundException(message) : new IOException(message));
		}
	}
	
	/**
	 * @return true if the response's content type is one of types, or matches an entry "major/*".
	 */
	public static boolean hasMatchingContentType(HttpURLConnection conn, Collection<String> types)
	{
		String contentType = conn.getContentType();
		if (contentType == null)
		{
			return false;
		}
		int semicolon = contentType.indexOf(';');
		contentType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
		for (String type : types)
		{
			String t = type.trim().toLowerCase(Locale.US);
			if (t.equals(contentType) || (t.endsWith("/*") && contentType.startsWith(t.substring(0, t.length() - 1))))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Streams the response body into "to" through "to.part", which replaces "to" once complete.
	 * The callback hears each time the count passes another step; when it answers true, the
	 * partial file is deleted and this returns without a result.
	 */
	public static void writeToFile(HttpURLConnection conn, File to, ProgressCallback callback) throws IOException
	{
		File part = new File(to.getPath() + ".part");
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try
		{
			long totalBytes = 0;
			String length = conn.getHeaderField("Content-Length");
			if (length != null)
			{
				try
				{
					// A missing, negative or unparsable Content-Length leaves 0, meaning unknown,
					// and the completeness check below is then skipped.
					totalBytes = Math.max(Long.parseLong(length.trim()), 0);
				}
				catch (NumberFormatException e)
				{
				}
			}
			long step = 0;
			if (callback != null)
			{
				callback.setTotalBytes(totalBytes);
				step = callback.getStepSize();
			}
			
			File parent = to.getParentFile();
			if (parent != null)
			{
				// Missing folders are made first; if that fails, opening the part file throws.
				parent.mkdirs();
			}
			in = conn.getInputStream();
			out = new FileOutputStream(part);
			byte[] buffer = new byte[32768];
			long count = 0;
			long nextStep = step;
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
				count += n;
				if (step > 0 && count >= nextStep)
				{
					// One call per crossing, even when a read passes several steps: with step
					// 100000 and 32768-byte reads, the fourth read reaches 131072, reports it and
					// sets nextStep to 200000.
					nextStep = (count / step + 1) * step;
					if (callback.onProgress(count))
					{
						// A cancel returns with complete still false, so the finally block deletes
						// the part file and disconnects.
						return;
					}
				}
			}
			// Closed here so a close failure is thrown rather than swallowed, and nulled so the
			// finally block does not close it again.
			out.close();
			out = null;
			if (totalBytes > 0 && count < totalBytes)
			{
				throw new IOException("Incomplete download: " + count + " of " + totalBytes + " bytes");
			}
			// The old file is removed so the rename can put the part file in its place.
			to.delete();
			if (!part.renameTo(to))
			{
				throw new IOException("Unable to write " + to.getPath());
			}
			complete = true;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
			// Any exit before the rename, by error or by cancel, leaves no part file behind.
			if (!complete)
			{
				part.delete();
			}
			conn.disconnect();
		}
	}
}
