/*
 * Runs a local HTTP server on a free port that answers a fixed RSS feed and a tiny silent WAV for
 * any path under /audio/. A test can wait for the feed to be requested, hold the feed reply behind
 * a gate, or replace the feed text. The feed is built only after the server starts, because its
 * enclosure URLs need the bound port.
 */
package com.mivorio.dev459376.app963635;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Serves a podcast feed (/feed.xml) and small WAV episodes (/audio/...) on 127.0.0.1. */
final class PlaylistTestServer implements AutoCloseable
{
	final HttpServer server;
	/**
	 * Counted down on each feed request before any gate wait, so a test can tell that a fetch has
	 * begun.
	 */
	final CountDownLatch feedRequested = new CountDownLatch(1);
	/** When set, the feed is answered only once it opens */
	volatile CountDownLatch feedGate;
	/**
	 * Read on every request, so a test may swap the feed between fetches.
	 */
	volatile String feed;

	PlaylistTestServer() throws IOException
	{
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread per request means a feed held at the gate does not stop audio requests from
		// being answered.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/feed.xml", exchange -> {
			feedRequested.countDown();
			try
			{
				// The wait gives up after 10 seconds even if the gate never opens, and the feed is
				// then sent anyway.
				if (feedGate != null)
					feedGate.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException ignored)
			{
			}
			send(exchange, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/audio/", exchange -> send(exchange, "audio/wav", wav()));
		server.start();
		feed = rss();
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Two episodes with an enclosure and one item without */
	String rss()
	{
		// The middle item has no enclosure, so it has no audio to list.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>The show</title><itunes:author>Channel</itunes:author>"
			+ "<item><title>Episode 1</title><description><![CDATA[<p>First</p>]]></description>"
			+ "<pubDate>Mon, 02 Mar 2020 10:00:00 GMT</pubDate><itunes:title>Other</itunes:title>"
			+ "<enclosure url=\"" + url("/audio/ep1.wav") + "\" type=\"audio/wav\" length=\"1\"/>"
			+ "<itunes:duration>1:02:03</itunes:duration><itunes:author>Ann</itunes:author></item>"
			+ "<item><title>News</title><description>No audio</description></item>"
			+ "<item><title>Episode 2</title><description>Second</description>"
			+ "<enclosure url=\"" + url("/audio/ep2.wav") + "\" type=\"audio/wav\" length=\"1\"/>"
			+ "<itunes:duration>125</itunes:duration></item>"
			+ "</channel></rss>";
	}

	/** A 0.1 s silent 8 kHz mono WAV */
	static byte[] wav()
	{
		// 800 one-byte samples at 8000 Hz make 0.1 s, behind the standard 44-byte RIFF/WAVE
		// header.
		int samples = 800;
		ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 44 + 800 − 8 = 36 + 800.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		// PCM format 1 with one channel at 8000 Hz; byte rate 8000 and block align 1 follow from
		// one 8-bit byte per sample.
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
			.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		// 8-bit WAV samples are unsigned, so 0x80 is the silent midpoint.
		for (int i = 0; i < samples; i++)
			b.put((byte) 0x80);
		return b.array();
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		// The body length is known up front, so the reply carries a fixed Content-Length.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
