/*
 * Exercises MivorioActivity through real screens of the app built by Robolectric: action bar title
 * and up button, the navigation drawer and its list of top-level screens, the locked drawer on a
 * detail screen, the bar colour on the episode screen, the one-shot delayed ad load, the parent
 * and index rules, ColumnGridLayoutManager's span count, the scrim inset layouts and the Glide
 * module. The episode screen binds AudioService and AudioCacheService, so startEpisode registers
 * real instances of both as bind targets before building it. The other tests build their screen
 * directly and read views by id.
 */
package com.mivorio.dev459376.app963635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** MivorioActivity and the parts it rests on, through the screens as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	private static final String PACKAGE = "com.mivorio.dev459376.app963635";
	private static final int PRIMARY = 0xFF3F51B5; // colorPrimary of AppTheme

	/** A top-level screen whose parent screens do not exist. */
	public static class OrphanWebsite extends Website728363 {
		@Override
		public String[] getParentClassNamesArray() {
			// No class has this name, so for this screen getIndex gives -1 and isReachable gives
			// false, as parentCheckerAndIndexRules checks.
			return new String[] { "NoSuchScreen" };
		}
	}

	private static boolean showsHomeAsUp(AppCompatActivity a) {
		// Tests the DISPLAY_HOME_AS_UP bit of the display options; the drawer screen and the
		// detail screen set it, the orphan screen does not.
		return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	@Test
	public void screenOpensWithItsLayoutAndTitleInTheActionBar() {
		Website728364 a = Robolectric.buildActivity(Website728364.class).setup().get();
		assertEquals("Web page 2", a.getSupportActionBar().getTitle().toString());
		assertTrue(a.getSupportActionBar().isShowing());
		View webView = a.findViewById(R.id.webView1);
		// The screen's own layout sits inside mivorio_content with one layout level in between, so
		// the WebView's grandparent is that container.
		assertEquals(a.findViewById(R.id.mivorio_content), webView.getParent().getParent());
	}

	@Test
	public void drawerListsTheTopLevelScreensAndOpensThePickedOne() {
		Website728363 a = Robolectric.buildActivity(Website728363.class).setup().get();
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.mivorio_drawer_layout);
		assertTrue(showsHomeAsUp(a));
		// The launcher screen leaves the drawer unlocked, so the home button toggles it.
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
		// The toggle in the action bar opens the drawer.
		shadowOf(a).clickMenuItem(android.R.id.home);
		// The drawer slides in when frames are drawn; one late frame ends the slide.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));

		ListView list = (ListView) a.findViewById(R.id.mivorio_drawer_list);
		// Class names of the top-level screens in drawer order, without the package, which is
		// added below.
		String[] classes = a.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(6, list.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(AppIndexProvider.getActivityTitle(a, i), list.getAdapter().getItem(i));
			// The click passes a null view and uses the position as the id.
			list.performItemClick(null, i, i);
			Intent started = shadowOf(a).getNextStartedActivity();
			// Item 0 is this Website728363 screen, already shown, so clicking it starts nothing;
			// every other item starts the class named at its position in the array.
			if (i == 0) {
				assertNull("the screen shown is not started again", started);
			} else {
				assertEquals(a.getPackageName() + "." + classes[i], started.getComponent().getClassName());
			}
		}
		// The sixth and last entry is the podcast screen.
		assertEquals("Podcast", list.getAdapter().getItem(5));
	}

	/** The episode screen, with the two services it binds running as the app runs them. */
	private static Podcast_1580908184_2be5638071_Episode startEpisode() {
		Context context = RuntimeEnvironment.getApplication();
		// Each service is created here and its binder registered for the exact intent the screen
		// binds with, so bindService returns it.
		bind(new Intent(PACKAGE + ".audio.action.START", null, context, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		bind(new Intent(PACKAGE + ".AudioCache.action.START", null, context, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
		return Robolectric.buildActivity(Podcast_1580908184_2be5638071_Episode.class).setup().get();
	}

	private static void bind(Intent intent, IBinder binder) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	@Test
	public void detailScreenShowsUpWhichFinishesIt() {
		Podcast_1580908184_2be5638071_Episode a = startEpisode();
		assertTrue(showsHomeAsUp(a));
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.mivorio_drawer_layout);
		// A detail screen keeps the drawer locked closed, and its home button finishes the
		// activity instead of opening a drawer.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void toolbarSwatchReachesTheEpisodeHeaderAndControls() {
		Podcast_1580908184_2be5638071_Episode a = startEpisode();
		// Both backgrounds must be plain ColorDrawables of the bar colour; any other drawable type
		// makes the cast fail.
		assertEquals(PRIMARY, ((ColorDrawable) a.findViewById(R.id.episode_header).getBackground()).getColor());
		assertEquals(PRIMARY, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
		// The title colour readable on the dark bar colour.
		assertEquals(0xFFFFFFFF, ((android.widget.TextView) a.findViewById(R.id.track_text)).getCurrentTextColor());
	}

	@Test
	public void delayedAdLoadRunsOnceAfterAShortWhileAndTheBannerStaysGone() {
		Website728363 a = Robolectric.buildActivity(Website728363.class).setup().get();
		View banner = a.findViewById(R.id.contentAdLayout);
		// The banner starts hidden and empty.
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(0, ((ViewGroup) banner).getChildCount());
		// Making it visible by hand shows when the delayed load runs, because the load hides it
		// again.
		banner.setVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		// After 500 ms the load has not run yet; by 2.5 s in total it has.
		assertEquals("not yet", View.VISIBLE, banner.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertEquals("the screen's onDelayedAdLoad ran", View.GONE, banner.getVisibility());
		// Visible again and left for a minute, it stays visible, so the load is not scheduled a
		// second time.
		banner.setVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
		assertEquals("only once", View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void parentCheckerAndIndexRules() {
		Website728365 top = Robolectric.buildActivity(Website728365.class).setup().get();
		// Website728365 is the third drawer entry, index 2, titled Web page 3.
		assertEquals(2, AppIndexProvider.getIndex(top));
		assertTrue(new MivorioActivity.ParentChecker().isReachable(top, "material"));
		assertEquals("Web page 3", AppIndexProvider.getActivityTitle(top, 2));

		// Not a top-level screen, and its parents do not load: no index, no drawer toggle.
		OrphanWebsite orphan = Robolectric.buildActivity(OrphanWebsite.class).setup().get();
		assertEquals(-1, AppIndexProvider.getIndex(orphan));
		assertFalse(new MivorioActivity.ParentChecker().isReachable(orphan, "material"));
		// Without an index and without reachable parents the screen shows no toggle and its drawer
		// stays locked closed.
		assertFalse(showsHomeAsUp(orphan));
		DrawerLayout drawer = (DrawerLayout) orphan.findViewById(R.id.mivorio_drawer_layout);
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
	}

	/** The worked example of calculateSpanCount: reference 1080 px (360dp at xxhdpi), count 2, a 1600 px list. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void columnGridPicksTheSpanCountClosestToTheReferenceColumnWidth() {
		Website728363 a = Robolectric.buildActivity(Website728363.class).setup().get();
		// 360dp at xxhdpi, a factor of 3, gives 1080 px.
		assertEquals(1080, ThemeUtils.getReferenceWidth(a));
		ColumnGridLayoutManager wide = new ColumnGridLayoutManager(a, 2);
		ColumnGridLayoutManager narrow = new ColumnGridLayoutManager(a, 2);
		ViewGroup content = (ViewGroup) a.findViewById(R.id.mivorio_content);
		content.addView(list(a, wide), new FrameLayout.LayoutParams(1600, 100));
		content.addView(list(a, narrow), new FrameLayout.LayoutParams(1080, 100));
		shadowOf(Looper.getMainLooper()).idle();
		// The expected values fit a column of 1080 / 2 = 540 px: three columns of a 1600 px list
		// are 533 px wide, closer than two of 800, while a 1080 px list splits exactly into two of
		// 540.
		assertEquals(3, wide.getSpanCount());
		assertEquals(2, narrow.getSpanCount());

		// Attached again, it counts from the requested 2 again, not from the 3 it chose
		View list = content.getChildAt(content.getChildCount() - 2);
		content.removeView(list);
		content.addView(list, new FrameLayout.LayoutParams(1600, 100));
		shadowOf(Looper.getMainLooper()).idle();
		// Reattached at 1600 px it starts again from the requested 2 and reaches 3 once more.
		assertEquals(3, wide.getSpanCount());
	}

	private static RecyclerView list(Context context, ColumnGridLayoutManager manager) {
		RecyclerView view = new RecyclerView(context);
		view.setLayoutManager(manager);
		return view;
	}

	@Test
	public void scrimViewsObtainTheirInsetForeground() {
		Website728363 a = Robolectric.buildActivity(Website728363.class).setup().get();
		ScrimInsetsFrameLayout drawer = (ScrimInsetsFrameLayout) a.findViewById(R.id.mivorio_drawer);
		// A translucent insetForeground for two of the views; the fourth view gets an empty
		// attribute set and so has no scrim.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#44000000").build();
		View[] views = { drawer, new ScrimInsetsLinearLayout(a, attrs), new ScrimInsetsRelativeLayout(a, attrs),
				new ScrimInsetsLinearLayout(a, Robolectric.buildAttributeSet().build()) };
		Rect insets = new Rect(0, 63, 0, 126);
		// fitSystemWindows returns true for every view, with or without a scrim.
		assertTrue(((ScrimInsetsFrameLayout) views[0]).fitSystemWindows(insets));
		assertTrue(((ScrimInsetsLinearLayout) views[1]).fitSystemWindows(insets));
		assertTrue(((ScrimInsetsRelativeLayout) views[2]).fitSystemWindows(insets));
		assertTrue(((ScrimInsetsLinearLayout) views[3]).fitSystemWindows(insets));
		// Drawing turns on only where a scrim was obtained.
		assertFalse(views[0].willNotDraw());
		assertFalse(views[1].willNotDraw());
		assertFalse(views[2].willNotDraw());
		assertTrue(views[3].willNotDraw());
	}

	@Test
	public void glideStartsWithTheModuleFromTheManifest() throws Exception {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The field is read by reflection; getDeclaredField throws NoSuchFieldException if Glide
		// has no field of this name.
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		// PREFER_ARGB_8888 here shows that the module named in the manifest applied its option
		// when Glide was first built.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}
