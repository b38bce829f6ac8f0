/*
 * Shows, during a ringing call, a grid of square thumbnails in which one tile is the caller's
 * contact photo and the rest come from a folder on external storage. Tapping that tile answers the
 * call, and tapping any other tile or the end button rejects it. onCreate computes the tile size,
 * reads and advances a rotating slot number in the selection table, and resolves the caller
 * through getcontactid. It then builds the grid through loadimage, which depends on the contactId
 * and isavailable set first. The static callback lets CallerView finish the screen when the call
 * goes idle, and AdBanner retries a banner until the network is up.
 */
package john.imagecallerid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

public class ViewImage extends Activity {

	Bitmap bm;
	Bitmap conbm;
	Bitmap bm1;
	GridView gv;
	int height;
	Bitmap src;
	TextView tv;
	String contactId = "";
	String contactName = "Unknown";
	/**
	 * source holds every folder thumbnail; finalsource is what the grid shows, with the caller
	 * tile inserted at srcpos.
	 */
	ArrayList<Bitmap> source = new ArrayList<Bitmap>();
	ArrayList<Bitmap> finalsource = new ArrayList<Bitmap>();
	SQLiteDatabase sdb;
	Databasehelper db;
	Cursor cur;
	/**
	 * srcsel is the 1-based slot read from the selection table; srcpos is the 0-based grid index
	 * of the caller tile that a tap is compared against.
	 */
	int srcsel;
	ViewAdapter va;
	int srcpos;
	String incommingnumber;
	/**
	 * Static so CallerView can post to it; any message finishes the current screen.
	 */
	public static Handler.Callback callback;
	Button end;
	/**
	 * Becomes false when the caller has no contact or no photo; loadimage then stops leaving out
	 * the caller's own files.
	 */
	Boolean isavailable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.viewimage);
		
		AdBanner();
		// These flags let the screen appear over the lock screen while the phone rings.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		

		gv = (GridView) findViewById(R.id.gridView1);
		tv = (TextView) findViewById(R.id.name);
		end = (Button) findViewById(R.id.button1);
		
		// Marks the screen as up so the idle branch in CallerView knows a callback exists to close
		// it.
		CallerView.isactive = true;

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		// Tiles are square, a fifth of the screen height; for example, 1920 px gives 384 px tiles
		// and a 288 px end button.
		height = metrics.heightPixels / 5;
		int bh = (height / 4) * 3;
		end.setHeight(bh);
		
		 
		bm = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.contact);
		// conbm is the default tile used when the caller has no contact or no photo.
		conbm = ThumbnailUtils.extractThumbnail(bm, height, height, 3);
		
		try {
			db = new Databasehelper(getApplicationContext(), "caller.db", null, 1);
			sdb = db.getWritableDatabase();
			cur = sdb.query("selection", null, null, null, null, null, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cur.getCount() != 0) {
			cur.moveToFirst();
			srcsel = cur.getInt(cur.getColumnIndex("lastsel"));
			// The stored slot advances by two and wraps past 9, so successive calls place the
			// caller at slots 1, 3, 5, 7, 9, 2, 4, 6, 8 and back to 1. This call uses the value
			// read before the update: 8 is used now, and 10 - 9 = 1 is stored.
			int tempsrcsel = srcsel + 2;
			if (tempsrcsel <= 9)
				sdb.execSQL("update selection set lastsel=" + tempsrcsel);
			else {
				tempsrcsel = tempsrcsel - 9;
				sdb.execSQL("update selection set lastsel=" + tempsrcsel);
			}
		}

		cur.close();
		sdb.close();
		db.close();

		try {
			Intent it = getIntent();
			// A missing extra is caught here, leaving the number null.
			incommingnumber = it.getExtras().getString("number");
		} catch (Exception e) {
			e.printStackTrace();
		}

		callback = new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				finish();
				return false;
			}
		};

		// getcontactid must come before loadimage because it sets contactId, src and isavailable,
		// which the folder scan reads.
		getcontactid(incommingnumber);
		loadimage();

		// With more than nine folder images, eight are drawn at random with replacement, so a
		// picture can repeat. The caller tile then goes in at the rotating slot, giving nine
		// tiles.
		if (source.size() > 9) {

			Random randomGenerator = new Random();
			int randomInt;

			for (int idx = 1; idx <= 8; ++idx) {
				randomInt = randomGenerator.nextInt(source.size());
				finalsource.add(source.get(randomInt));
				Log.i("ImageCaller", String.valueOf(randomInt));
			}

			finalsource.add(srcsel - 1, src);
			srcpos = srcsel - 1;
		} else {
			// Otherwise the whole folder is shown with the caller tile in the middle, and
			// finalsource is the same list as source. Four images give srcpos 2 and five tiles;
			// the size is read before the insert, so srcpos matches.
			finalsource = source;
			srcpos = source.size() / 2;
			finalsource.add(source.size() / 2, src);
		}

		va = new ViewAdapter(this, finalsource, gv);
		gv.setAdapter(va);

		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				// Only the caller's tile answers; the reflective route is tried first, and the
				// headset-button broadcast is the fallback when it throws.
				if (pos == srcpos) {
					try{
						answerPhoneAidl(ViewImage.this);
					}
					catch (Exception e) { 
			            e.printStackTrace();
			            answerPhoneHeadsethook(ViewImage.this);
			        }
					finish();
				} else {
					// Any other tile rejects the call, so picking the caller's face is what
					// answers it.
					callend();
					finish();
				}
			}
		});

		end.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				callend();
				finish();
			}
		});

	}

	@SuppressLint("SdCardPath")
	private void loadimage() {

		// Clearing first keeps a repeat scan from adding the folder's images twice.
		source.clear();
		File f = new File("/sdcard/.Image Caller ID/");
		File fi[] = f.listFiles();
		// The folder may not exist yet
		if (fi == null)
			return;
		String p = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap ibm;
		for (int i = 0; i < fi.length; i++) {
			if (isavailable) {
				// When the caller has a photo, files whose name without extension ends with the
				// contact id are left out. With id "42", "a42.png" gives "a42" and is skipped; a
				// name without a dot is compared whole.
				int dot = fi[i].getName().lastIndexOf(".");
				p = dot < 0 ? fi[i].getName() : fi[i].getName().substring(0, dot);
				if (!p.endsWith(contactId)) {
					bm = BitmapFactory
							.decodeFile(fi[i].getAbsolutePath(), options);
					ibm = ThumbnailUtils.extractThumbnail(bm, height, height, 3);
					source.add(ibm);
				}
			} else {
				// Without a caller photo, every file in the folder is used.
				bm = BitmapFactory.decodeFile(fi[i].getAbsolutePath(),
						options);
				ibm = ThumbnailUtils.extractThumbnail(bm, height, height, 3);
				source.add(ibm);
			}
		}

	}

	private void getcontactid(String number) {

		ContentResolver cr = getContentResolver();
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] projection = new String[] {
				PhoneLookup.DISPLAY_NAME, PhoneLookup._ID };

		Cursor cursor = cr.query(uri, projection, null, null, null);

		if (cursor != null) {

			// If several rows match, the last row's name and id win; no match keeps "Unknown" and
			// an empty id.
			while (cursor.moveToNext()) {
				contactName = cursor.getString(cursor
						.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
				contactId = cursor.getString(cursor
						.getColumnIndexOrThrow(PhoneLookup._ID));
			}

			
			cursor.close();
		}
		
		tv.setText(contactName + "\n" + number);
		
		// An empty id means no contact, so the default tile stands for the caller.
		if (contactId.equals("")) {
			src = conbm;
			isavailable = false;
		} else {
			src = loadContactPhoto(contactId);
		}

	}

	public Bitmap loadContactPhoto(String id) {

		Bitmap u;
		ContentResolver cr = getContentResolver();
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				Long.valueOf(id));

		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
				cr, uri);

		// A contact without a photo also falls back to the default tile and turns off the
		// filtering in loadimage.
		if (input == null) {
			u = conbm;
			isavailable = false;
		} else {
			bm = BitmapFactory.decodeStream(input);
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bm1 = ThumbnailUtils.extractThumbnail(bm, height, height, 3);
			u = bm1;
		}
		return u;

	}

	/**
	 * Reaches the telephony service's hidden getITelephony method by reflection to end the call;
	 * any failure is only printed, so the screen still finishes.
	 */
	public void callend() {
		try {
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
			telephonyService.endCall(); // End call using ITelephony object    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning false without calling super keeps key presses from reaching the screen's
		// views.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored, so the call must be settled through the grid or the end button.
		return;
	}

	@Override
	protected void onUserLeaveHint() {
		return;
	}
	
	/**
	 * Uses the same reflective handle as callend, but throws on any failure so the tap handler can
	 * fall back to the headset route.
	 */
	private void answerPhoneAidl(Context context) throws Exception {
	    // Set up communication with the telephony service
	    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    final Class<?> c = Class.forName(tm.getClass().getName());
	    final Method m = c.getDeclaredMethod("getITelephony");
	    m.setAccessible(true);
	    final ITelephony telephonyService = (ITelephony) m.invoke(tm);

	    // Silence the ringer and answer the call!
	    telephonyService.silenceRinger();
	    telephonyService.answerRingingCall();
	}

	/**
	 * Sends a down and then an up headset-hook key event as ordered broadcasts, delivered only to
	 * receivers holding the given permission.
	 */
	private void answerPhoneHeadsethook(Context context) {
	    // Simulate a press of the headset button to pick up the call
	    Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
	    buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
	    context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

	    Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
	    buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
	    context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
	}
	
	/*****************Ad*******************/
	
	
	Handler handler = new Handler();
	/**
	 * Retries AdBanner, which posts this again every five seconds until the network is available.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			AdBanner();
		}
	};
	
	public void AdBanner(){
		
		UtilService us= new UtilService();
		// The banner is added only when a network is available; otherwise a retry is queued 5000
		// ms later.
		if(us.isNetworkAvailable(getBaseContext())){
			LinearLayout layout = (LinearLayout) findViewById(R.id.adViewLayoutView);
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
	    	layout.addView(adView);
		}
        else
        	handler.postDelayed(runnable, 5000);
		
	}

	@Override
	protected void onDestroy() {
		// Removing the pending retry keeps AdBanner from running after the screen is gone.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
