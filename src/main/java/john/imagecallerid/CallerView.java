/*
 * Installs, on the first broadcast the process receives, one call-state listener. That listener
 * opens the caller image screen when the phone rings and the stored switch reads "on", and tells
 * that screen to close when the line goes idle. It keeps the database handle opened here for all
 * later rings.
 */
package john.imagecallerid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Receives broadcasts and, on the first one, registers the call-state listener that raises the
 * image screen on ringing and closes it on idle.
 */
public class CallerView extends BroadcastReceiver {
	TelephonyManager telephony;
	Databasehelper db;
	SQLiteDatabase sdb;
	Cursor cur;

	public static Boolean isactive=false;
	// The one listener of this process; later broadcasts find it registered and do nothing.
	static PhoneStateListener callState;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// callState is static, so registration happens once per process; a repeat broadcast
		// returns here instead of adding a second listener.
		if (callState != null)
			return;

		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			db = new Databasehelper(context, "caller.db", null, 1);
			sdb = db.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		callState = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					
					cur = sdb.query("switch", null, null, null, null, null, null);
					// Only the first column of the first row of the switch table decides; an empty
					// table leaves the screen off.
					if (cur.getCount() != 0) {
						cur.moveToFirst();
						if (cur.getString(0).equals("on")) {
							Intent intent = new Intent(context, ViewImage.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// ViewImage reads this extra to look up the contact; NEW_TASK is
							// needed because the start comes from a receiver context, not an
							// activity.
							intent.putExtra("number", incomingNumber);
							context.startActivity(intent);
						}
					}
					cur.close();
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					
					
					// isactive is set by ViewImage.onCreate, so the close message is sent only
					// after the screen has been shown; clearing it means a later idle with no new
					// screen sends nothing.
					if (isactive) {
						Handler handler = new Handler(ViewImage.callback);
						handler.sendEmptyMessage(state);
						isactive = false;
					}
					break;
				}

			}
		};
		telephony.listen(callState, PhoneStateListener.LISTEN_CALL_STATE);

	}

}
