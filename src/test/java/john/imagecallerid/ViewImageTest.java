/*
 * Exercises the ViewImage screen against a fake host. The host has a contacts provider under the
 * com.android.contacts authority, a proxy ITelephony placed in TelephonyManager's static cache
 * that records each method called, and PNG files written into the image folder. The tests check
 * the caption, the tile count and where the caller's bitmap lands, and the stored lastsel. They
 * also check what tiles and the end button do to the call, and when the ad banner appears. host
 * runs before each test and removeImages after it, so no listener, proxy call or file carries
 * over.
 */
package john.imagecallerid;

import static john.imagecallerid.CallerViewTest.db;
import static john.imagecallerid.CallerViewTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.google.android.gms.ads.AdView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(PhoneServiceRunner.class)
public class ViewImageTest {

	/**
	 * Absolute path on the machine running the tests; removeImages empties and deletes it after
	 * each test.
	 */
	static final File FOLDER = new File("/sdcard/.Image Caller ID/");
	/**
	 * KNOWN is the only number the Contacts provider returns a row for; any other, such as
	 * UNKNOWN, finds no contact.
	 */
	static final String KNOWN = "5550007";
	static final String UNKNOWN = "5550000";

	/**
	 * Names of the ITelephony methods the screen called, in call order, filled by the proxy set up
	 * in host.
	 */
	final List<String> phoneCalls = new ArrayList<String>();

	/**
	 * An 8x8 all-black PNG from the JVM's ImageIO, small but decodable, used both as the contact
	 * photo and as every folder image.
	 */
	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** The host's contacts: number KNOWN is Ann, id 7, with a photo. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			if (uri.getLastPathSegment().equals("photo")) {
				// The photo row holds one value, so the screen must ask for exactly one column;
				// MatrixCursor rejects a row of another width.
				MatrixCursor photo = new MatrixCursor(projection);
				photo.addRow(new Object[] { png() });
				return photo;
			}
			// Number lookups get two values per row, name then id, so the projection must name two
			// columns; the last path segment must be the number itself.
			MatrixCursor found = new MatrixCursor(projection);
			if (uri.getLastPathSegment().equals(KNOWN))
				found.addRow(new Object[] { "Ann", "7" });
			return found;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void host() {
		CallerView.callState = null;
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// Every method returns true if its return type is boolean and null otherwise; null is
		// harmless for the void methods.
		ITelephony phone = (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
				new Class<?>[] { ITelephony.class }, (proxy, method, args) -> {
					phoneCalls.add(method.getName());
					return method.getReturnType() == boolean.class ? true : null;
				});
		// With the service handle cache on, TelephonyManager hands out the cached sITelephony,
		// here the proxy, instead of fetching the real service.
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", phone);
	}

	@After
	public void removeImages() {
		// listFiles gives null when the folder does not exist, as in tests that wrote no images.
		File[] files = FOLDER.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		// File.delete removes only an empty directory, which is why the files go first.
		FOLDER.delete();
	}

	static void images(String... names) throws IOException {
		// mkdirs also creates missing parents and does nothing if the folder already exists.
		FOLDER.mkdirs();
		for (String name : names)
			Files.write(new File(FOLDER, name).toPath(), png());
	}

	static ListAdapter tiles(ViewImage screen) {
		return ((GridView) screen.findViewById(R.id.gridView1)).getAdapter();
	}

	static int callersTile(ViewImage screen) {
		// Index of the caller's bitmap src in the screen's finalsource list, or -1 if it is
		// absent.
		return screen.finalsource.indexOf(screen.src);
	}

	static void tap(ViewImage screen, int tile) {
		// Fires the grid's item click listener for that position, as a tap on the tile would.
		shadowOf((GridView) screen.findViewById(R.id.gridView1)).performItemClick(tile);
	}

	@Test
	public void knownCallerShowsNameAndPhotoWithoutTheirOwnFile() throws IOException {
		// ann7.png stands for the caller's own file and is expected to be dropped: two files plus
		// the photo give three tiles, with the photo on tile 1.
		images("a.png", "b.png", "ann7.png");
		ViewImage screen = open(KNOWN);
		assertEquals("Ann\n" + KNOWN,
				((TextView) screen.findViewById(R.id.name)).getText().toString());
		assertNotSame(screen.conbm, screen.src);
		assertEquals(3, tiles(screen).getCount());
		assertSame(screen.src, tiles(screen).getItem(1));
	}

	@Test
	public void knownCallerKeepsAFileNamedWithoutADot() throws IOException {
		// Expected 2: the dotless file a is kept, ann7.png is dropped, and the caller adds one
		// tile.
		images("a", "ann7.png");
		assertEquals(2, tiles(open(KNOWN)).getCount());
	}

	@Test
	public void unknownCallerGetsThePlaceholderAndEveryFile() throws IOException {
		// No contact matches, so neither file is dropped: two files plus the placeholder conbm
		// give three tiles.
		images("a.png", "ann7.png");
		ViewImage screen = open(UNKNOWN);
		assertEquals("Unknown\n" + UNKNOWN,
				((TextView) screen.findViewById(R.id.name)).getText().toString());
		assertSame(screen.conbm, screen.src);
		assertEquals(3, tiles(screen).getCount());
	}

	@Test
	public void oddFileCountKeepsSrcposOnTheCallersTile() throws IOException {
		// One file plus the caller makes an even count of two tiles; srcpos must still index the
		// caller's tile.
		images("a.png");
		ViewImage screen = open(UNKNOWN);
		assertSame(screen.src, tiles(screen).getItem(screen.srcpos));
	}

	@Test
	public void moreThanNineFilesPutTheCallerAtLastselAndMoveItOn() throws IOException {
		// Ten files exceed the nine-tile cap. With lastsel 1 the caller lands on tile 0 and 3 is
		// stored; with lastsel 8 it lands on tile 7 and 1 is stored, so the position moves on each
		// call and wraps.
		images("0.png", "1.png", "2.png", "3.png", "4.png", "5.png", "6.png", "7.png", "8.png",
				"9.png");
		ViewImage screen = open(UNKNOWN);
		assertEquals(9, tiles(screen).getCount());
		assertSame(screen.src, tiles(screen).getItem(0));
		assertEquals(3, DatabaseUtils.longForQuery(db(), "select lastsel from selection", null));

		db().execSQL("update selection set lastsel = ?", new Object[] { 8 });
		screen = open(UNKNOWN);
		assertSame(screen.src, tiles(screen).getItem(7));
		assertEquals(1, DatabaseUtils.longForQuery(db(), "select lastsel from selection", null));
	}

	@Test
	public void noFolderShowsTheCallerAlone() {
		// With no folder at all, the grid holds only the caller's tile.
		ViewImage screen = open(KNOWN);
		assertEquals(1, tiles(screen).getCount());
		assertSame(screen.src, tiles(screen).getItem(0));
	}

	@Test
	public void keysAndBackLeaveTheScreenOpen() {
		ViewImage screen = open(KNOWN);
		// Back is neither handled as a key nor allowed to finish the screen, so only answering or
		// ending the call closes it.
		assertFalse(screen.dispatchKeyEvent(
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
	}

	@Test
	public void tappingTheCallersTileAnswers() throws IOException {
		images("a.png", "b.png");
		ViewImage screen = open(KNOWN);
		tap(screen, callersTile(screen));
		// The ringer is silenced before the call is answered, in that order.
		assertEquals(Arrays.asList("silenceRinger", "answerRingingCall"), phoneCalls);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withNoPhoneServiceTheCallersTilePressesTheHeadsetHook() {
		// Clearing the cached service stands for a phone with no reachable ITelephony, forcing the
		// fallback.
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sITelephony", null);
		ViewImage screen = open(KNOWN);
		tap(screen, callersTile(screen));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last two broadcasts must be the media button press and then its release, as from a
		// headset button.
		Intent down = sent.get(sent.size() - 2);
		Intent up = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_BUTTON, down.getAction());
		assertEquals(KeyEvent.ACTION_DOWN,
				down.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT).getAction());
		assertEquals(Intent.ACTION_MEDIA_BUTTON, up.getAction());
		assertEquals(KeyEvent.ACTION_UP,
				up.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT).getAction());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anotherTileOrTheEndButtonEndsTheCall() throws IOException {
		images("a.png");
		ViewImage screen = open(KNOWN);
		// With two tiles, 1 minus the caller's index is the other tile: 0 gives 1, and 1 gives 0.
		tap(screen, 1 - callersTile(screen));
		assertTrue(screen.isFinishing());
		screen = open(KNOWN);
		screen.findViewById(R.id.button1).performClick();
		assertTrue(screen.isFinishing());
		// One endCall per screen: first for the wrong tile, then for the end button.
		assertEquals(Arrays.asList("endCall", "endCall"), phoneCalls);
	}

	@Test
	public void adBannerWaitsForTheNetwork() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication()
				.getSystemService(ConnectivityManager.class);
		// Kept so the default connected network can be restored later in the test.
		NetworkInfo network = cm.getActiveNetworkInfo();
		ViewImage screen = open(KNOWN);
		LinearLayout ads = screen.findViewById(R.id.adViewLayoutView);
		assertTrue(ads.getChildAt(0) instanceof AdView);

		// With no active network, the banner must not be added while the screen opens.
		shadowOf(cm).setActiveNetworkInfo(null);
		screen = open(KNOWN);
		ads = screen.findViewById(R.id.adViewLayoutView);
		assertEquals(0, ads.getChildCount());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The banner appears only after the clock moves on, so the screen rechecks the network
		// after a delay of at most five seconds.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}
}
