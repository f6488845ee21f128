/*
 * Serves a podcast feed, episode audio and a status page over local HTTP. It hosts the app's
 * services the way the system would and resets static singletons before each test. The constructor
 * wipes leftover static state, starts the server and registers the binders for the intents that
 * are only ever bound. Tests then drive the app with until(), which keeps calling pump(); pump()
 * delivers queued service starts, idles the main looper and destroys services that stopped
 * themselves. close() must run last: it releases the latches that a big.mp3 response may be
 * waiting on, then stops the server.
 */
package com.mivorio.dev459376.app963635;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * What the podcast screens run on: a feed, episodes (/audio/epN.mp3, 64 KiB; episode 3 is
 * /audio/big.mp3, 5 MiB; it waits for sending before its body, and for held after 3 MiB; both open
 * when the rig closes) and a SHOUTcast status page (/7.html) served on 127.0.0.1; the services the
 * screens start and bind, run as the system runs them; mounted external storage; and all media
 * playable for 60 s.
 */
final class PodcastTestRig implements AutoCloseable
{
	/**
	 * Prefix for the app's action names, so tests can build them as P + "audio.action.PLAY".
	 */
	static final String P = "com.mivorio.dev459376.app963635.";
	/**
	 * Prefix for extra names.
	 */
	static final String X = P + "extra.";

	final Application app = RuntimeEnvironment.getApplication();
	final HttpServer server;
	/**
	 * Only close() counts this down, so big.mp3 holds back its last 2 MiB until then or until the
	 * 20 s wait runs out.
	 */
	final CountDownLatch held = new CountDownLatch(1);
	/**
	 * Its count starts at 0, so big.mp3 begins at once; a test assigns a latch of count 1 to hold
	 * the body until it counts down. It is volatile because server threads read it.
	 */
	volatile CountDownLatch sending = new CountDownLatch(0);
	/**
	 * Number of feed items; openList() waits for exactly this many rows.
	 */
	volatile int episodes = 3;
	/** The body of /7.html; null answers 404 */
	volatile String status7 = "<html><body>12,1,30,100,9,128,Song A</body></html>";
	/**
	 * Controllers keyed by the service class name. They are created on first start and removed
	 * once pump() destroys them, so a later start gets a fresh instance.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	final List<Intent> started = new ArrayList<>();
	/**
	 * Start id of each service's latest start, which pump() compares with the id passed to
	 * stopSelf.
	 */
	private final Map<String, Integer> lastStart = new HashMap<>();
	final AudioCacheService cache;
	final AudioService audio;
	/**
	 * Shared by all services, so every start gets a unique, rising id.
	 */
	private int startId;

	PodcastTestRig() throws Exception
	{
		// Clears the static broadcast manager so receivers registered in an earlier test are not
		// kept.
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
		// Sets the static cache maps to null so this test does not see entries from an earlier
		// one.
		Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
		maps.setAccessible(true);
		maps.set(null, null);
		Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 60000 ms duration and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		// Port 0 lets the system pick a free port; url() reads back the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool runs each exchange on its own thread, so a big.mp3 response blocked on a
		// latch does not stall feed or status requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
		// Points the feed address at this server before any screen or service can fetch it.
		PlaylistManagerTest.Manager.feedUrl = url("/feed.xml");

		// Bound with the intents the app binds them with
		cache = (AudioCacheService) service(AudioCacheService.class.getName()).get();
		for (String action : new String[] {null, P + "AudioCache.action.START"})
			bindable(new Intent(action, null, app, AudioCacheService.class), cache);
		audio = (AudioService) service(AudioService.class.getName()).get();
		for (String action : new String[] {P + "audio.action.START", P + "audio.action.PLAY"})
			bindable(new Intent(action, null, app, AudioService.class), audio);
	}

	/** Robolectric lists binds among the started services; these are only ever bound */
	private final List<Intent.FilterComparison> onlyBound = new ArrayList<>();

	/**
	 * Registers the binder from onBind for this exact intent, so bindService with an equal intent
	 * connects to this instance. onBind runs once, here.
	 */
	private void bindable(Intent intent, Service service)
	{
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		// The null-action cache intent and the audio START intent are marked as only bound. The
		// PLAY intent and the cache START intent are still delivered as starts.
		if (intent.getAction() == null || intent.getAction().endsWith("audio.action.START"))
			onlyBound.add(new Intent.FilterComparison(intent));
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/feed.xml"))
		{
			// The feed has items 1 to episodes. Only item 1 carries an author, and item 3's
			// enclosure points at big.mp3. Every enclosure declares length 1, whatever its real
			// size.
			StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
				+ "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>");
			for (int i = 1; i <= episodes; i++)
				rss.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
					.append("</description><pubDate>Mon, 02 Mar 2020 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>")
					.append(i == 1 ? "<itunes:author>Ann</itunes:author>" : "")
					.append("<enclosure url=\"").append(url(i == 3 ? "/audio/big.mp3" : "/audio/ep" + i + ".mp3")).append("\" type=\"audio/mpeg\" length=\"1\"/></item>");
			body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
		}
		else if (path.equals("/7.html") && status7 != null)
		{
			body = status7.getBytes(StandardCharsets.UTF_8);
		}
		else if (path.startsWith("/audio/"))
		{
			// 5 << 20 = 5,242,880 bytes for big.mp3 and 64 << 10 = 65,536 bytes for the rest, all
			// zero.
			body = new byte[path.endsWith("big.mp3") ? 5 << 20 : 64 << 10];
		}
		else
		{
			// A length of -1 sends the headers with no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", path.startsWith("/audio/") ? "audio/mpeg" : "text/html");
		// The full length is declared up front. If the held wait times out, the rest is never
		// written and the stream closes short of it.
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			// For big.mp3, first = 3 << 20 = 3,145,728 bytes. For other paths it equals the
			// length, so neither latch is consulted.
			int first = path.endsWith("big.mp3") ? 3 << 20 : body.length;
			if (first < body.length)
				sending.await(20, TimeUnit.SECONDS);
			out.write(body, 0, first);
			out.flush();
			// Flushing first lets the client read the first 3 MiB while the remainder waits on
			// held.
			if (first < body.length && held.await(20, TimeUnit.SECONDS))
				out.write(body, first, body.length - first);
		}
		catch (IOException | InterruptedException e)
		{
			// the client went away
		}
	}

	/**
	 * Creates each service once (onCreate runs here) and caches its controller. The playlist
	 * manager class name is replaced by PlaylistManagerTest.Manager. An unknown class name fails
	 * the test with an AssertionError.
	 */
	private ServiceController<? extends Service> service(String className)
	{
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null)
		{
			try
			{
				Class<?> cls = className.equals(Podcast_1580908184_2be5638071_PlaylistManager.class.getName()) ? PlaylistManagerTest.Manager.class : Class.forName(className);
				controller = Robolectric.buildService(cls.asSubclass(Service.class)).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/**
	 * Hands the services the app started to them, and ends those that stopped themselves after
	 * their last start, as the system does; keeps the intents in started
	 */
	void pump()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Intents registered as only bound are dropped here, so a bind is not run as
			// onStartCommand.
			if (onlyBound.contains(new Intent.FilterComparison(intent)))
				continue;
			started.add(intent);
			String name = intent.getComponent().getClassName();
			// Starts with flags 0 and the next id, creating the service first if it is not live.
			service(name).withIntent(intent).startCommand(0, ++startId);
			lastStart.put(name, startId);
		}
		// Runs work the services posted to the main looper before their stop state is read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry<String, ServiceController<? extends Service>> e = it.next();
			ShadowService service = shadowOf(e.getValue().get());
			// A stopSelf() without an id (id 0), or one naming the latest start, ends the service.
			// With starts 4 and 7, stopSelf(4) leaves it running and stopSelf(7) destroys it.
			if (e.getValue().get() != cache && e.getValue().get() != audio && service.isStoppedBySelf()
				&& (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStart.get(e.getKey())))
			{
				e.getValue().destroy();
				it.remove();
			}
		}
	}

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Runs the app until the condition holds */
	void until(Condition condition) throws Exception
	{
		// A 20 s budget; the condition is checked after every pump, including the first.
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			pump();
			if (condition.holds())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Polls every 5 ms, giving server threads time to answer between pumps.
			Thread.sleep(5);
		}
	}

	/** The last started intent with that action (ends with), or null */
	Intent started(String action)
	{
		// Scans from the newest intent and matches by suffix, so started("audio.action.PLAY")
		// finds the full action; intents with no action are skipped.
		for (int i = started.size() - 1; i >= 0; i--)
			if (started.get(i).getAction() != null && started.get(i).getAction().endsWith(action))
				return started.get(i);
		return null;
	}

	/** The episode list, once it shows the feed's episodes */
	ActivityController<Podcast_1580908184_2be5638071> openList() throws Exception
	{
		// setup() runs create, start and resume, and the list then loads the feed from this
		// server.
		ActivityController<Podcast_1580908184_2be5638071> list = Robolectric.buildActivity(Podcast_1580908184_2be5638071.class).setup();
		RecyclerView recycler = (RecyclerView) list.get().findViewById(R.id.recycler);
		// Waits until the adapter holds one row per episode and at least one row is attached.
		until(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == episodes && recycler.getChildCount() > 0);
		return list;
	}

	/** A row of the list, once it is laid out */
	View row(RecyclerView list, int position) throws Exception
	{
		// Waits until no layout is pending, so the returned itemView is bound to this position.
		until(() -> list.findViewHolderForAdapterPosition(position) != null && !list.isLayoutRequested());
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static Menu optionsMenu(android.app.Activity activity)
	{
		// Runs the activity's own create and prepare callbacks, so visibility set in
		// onPrepareOptionsMenu is reflected.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static ContextMenu contextMenu(View view)
	{
		// createContextMenu calls the view's context-menu listener, filling this builder.
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		view.createContextMenu(menu);
		return menu;
	}

	/** The titles of a menu's visible items */
	static List<String> titles(Menu menu)
	{
		// Hidden items are left out.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	static MenuItem item(Menu menu, String title)
	{
		// Matches hidden items too; the error lists only the visible titles.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		throw new AssertionError("no " + title + " in " + titles(menu));
	}

	@Override
	public void close()
	{
		// Releases both latches so any handler thread still waiting ends before the server stops;
		// stop(0) does not wait for exchanges to finish.
		sending.countDown();
		held.countDown();
		server.stop(0);
	}
}
