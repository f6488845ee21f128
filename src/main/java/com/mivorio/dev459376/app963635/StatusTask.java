/*
 * Fetches the page over HttpURLConnection with 10-second timeouts. It reads the body into memory
 * and hands it to StreamInfo.parse. Any failure gives null.
 */
package com.mivorio.dev459376.app963635;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (7.html) of the SHOUTcast server that serves a URI.
 */
public class StatusTask extends MetadataTask<String>
{
	public StatusTask(OnArtworkLoadedListener listener)
	{
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... uris)
	{
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uris[0];
		// The item carries only the URI; no other tags are known at this point.
		item = builder.build();

		Uri uri = Uri.parse(uris[0]);
		HttpURLConnection connection = null;
		try
		{
			// Only the scheme and authority are kept, so a stream served from any path on a host
			// and port is asked for /7.html on that same host and port.
			connection = (HttpURLConnection) new URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html").openConnection();
			// SHOUTcast servers answer 7.html only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				// Any status other than 200 counts as no information.
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Cancelling stops the read early, and the text read so far is still parsed.
			while (!isCancelled() && (n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return StreamInfo.parse(out.toString("UTF-8"));
		}
		catch (IOException | IllegalArgumentException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
