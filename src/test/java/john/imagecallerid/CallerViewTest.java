/*
 * Drives CallerView through the shadow TelephonyManager and checks which ViewImage screen it
 * starts or finishes. ring replays the host's order, a PHONE_STATE broadcast and then a ringing
 * state, and returns the started intent. open builds the screen from that intent. The tests use
 * both to cover the switch row, repeated broadcasts and the idle state.
 */
package john.imagecallerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallerViewTest {

	/** Each test's application is a new process, with no listener registered yet. */
	@Before
	public void newProcess() {
		// Statics outlive a test under Robolectric even though the application is rebuilt, so the
		// field is cleared by hand.
		CallerView.callState = null;
	}

	static SQLiteDatabase db() {
		// Same file name and version the app opens, so a test can change the rows the app reads.
		return new Databasehelper(RuntimeEnvironment.getApplication(), "caller.db", null, 1)
				.getWritableDatabase();
	}

	static void callState(int state, String number) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
		// Idling the main looper delivers the queued state change before the test looks at
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's PHONE_STATE broadcast, then ringing: returns the intent CallerView started. */
	static Intent ring(String number) {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		callState(TelephonyManager.CALL_STATE_RINGING, number);
		// Null when nothing was started, which the switch-off test relies on.
		return shadowOf(app).getNextStartedActivity();
	}

	static ViewImage open(String number) {
		return Robolectric.buildActivity(ViewImage.class, ring(number)).setup().get();
	}

	@Test
	public void ringingOpensTheScreenWithTheNumber() {
		Intent started = ring("5551234");
		assertEquals(ViewImage.class.getName(), started.getComponent().getClassName());
		assertEquals("5551234", started.getStringExtra("number"));
	}

	@Test
	public void ringingAfterSeveralBroadcastsOpensOneScreen() {
		RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertNotNull(ring("5551234"));
		// The extra broadcast must not add a second listener: one ring starts one screen, and the
		// queue is then empty.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void ringingWithTheSwitchNotOnOpensNothing() {
		db().execSQL("update switch set status = ?", new Object[] { "off" });
		assertNull(ring("5551234"));
	}

	@Test
	public void idleClosesTheOpenScreen() {
		ViewImage screen = open("5551234");
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(screen.isFinishing());
		assertFalse(CallerView.isactive);
	}

	@Test
	public void idleWithNoScreenMarkedOpenDoesNothing() {
		ViewImage screen = open("5551234");
		// With the flag cleared, CallerView treats the screen as already gone, so idle must leave
		// it running.
		CallerView.isactive = false;
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(screen.isFinishing());
	}
}
