/*
 * Shows the app's label as its only view, passes itself to Tools, then reads the settings asset
 * and starts the SDK with its appId and appSecret. A failure while reading, parsing or starting is
 * only logged, and the activity keeps running without the service. The static instance and the
 * pending callback let RequestPermission be called from other code while an activity is alive.
 * Only one permission request is tracked at a time.
 */
package com.my.sjustice;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.my.sjustice.tools.Tools;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.utils.MRGSStreamUtils;

import org.json.JSONObject;

/**
 * The launcher: hands itself to Tools, starts the SDK with the app's settings and answers the
 * engine's permission requests. The game engine's view is not part of this app's code; a plain
 * view stands in for it.
 */
public class StartActivity extends Activity
{
	public interface RequestPermissionCallback
	{
		void OnPermissionsResult(boolean result);
	}

	private static final String SETTINGS_ASSET = "mrgservice.json";
	private static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * Set in onCreate. onDestroy clears it only while it still points to that activity, so a newer
	 * instance created before an older one is destroyed stays registered.
	 */
	private static StartActivity mInstance;
	/**
	 * Holds the single pending permission callback. A second request made before the answer
	 * replaces the first callback, and that first callback is never called.
	 */
	private static RequestPermissionCallback mPermissionCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mInstance = this;

		TextView engineView = new TextView(this);
		engineView.setText(getApplicationInfo().loadLabel(getPackageManager()));
		setContentView(engineView);

		Tools.OnCreate(this);

		try
		{
			// getString throws when appId or appSecret is missing; the catch below turns that into
			// a log line.
			JSONObject settings = new JSONObject(MRGSStreamUtils.streamToString(getAssets().open(SETTINGS_ASSET)));
			MRGService.service(this, MRGServiceParams.init(settings.getString("appId"), settings.getString("appSecret"), MRGSPlatform.ANDROID));
		}
		catch(Exception e)
		{
			Log.e("SJ StartActivity", "Can't start MRGService: " + e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Tools.OnResume();
	}

	@Override
	protected void onDestroy()
	{
		if(mInstance == this)
		{
			mInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Asks Android for the permission; the callback gets true when it is granted.
	 */
	public static void RequestPermission(final String permission, final RequestPermissionCallback callback)
	{
		final StartActivity activity = mInstance;
		// The callback is stored and the request is made on the UI thread, the thread that
		// onRequestPermissionsResult also runs on.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				mPermissionCallback = callback;
				activity.requestPermissions(new String[] {permission}, PERMISSION_REQUEST_CODE);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RequestPermissionCallback callback = mPermissionCallback;
		if(requestCode == PERMISSION_REQUEST_CODE && callback != null)
		{
			// Cleared before the call, so each stored callback fires at most once.
			mPermissionCallback = null;
			// Only the first permission's result counts. An empty result array, as Android gives
			// when the request is cancelled, yields false.
			callback.OnPermissionsResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}
}
