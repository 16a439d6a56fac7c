/*
 * Static bridge that exposes Android services (clipboard, display metrics, storage paths,
 * connectivity, package info, intents, dialogs, toasts and permission checks) through static
 * methods. Most of them act through the one Activity that OnCreate stores, so OnCreate must run
 * first. OnCreate also records the APK path and whether other audio is playing, and OnResume
 * refreshes that audio flag. Methods that touch the UI post their work with runOnUiThread and
 * return at once, so their results arrive later through callbacks. ReadAsset opens an expansion
 * archive in the OBB directory once, caches it, and falls back to the APK's own assets.
 */
package com.my.sjustice.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.my.sjustice.StartActivity;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Tools
{
	/**
	 * Set only by OnCreate and null until then, so any method that uses it throws
	 * NullPointerException if it is called earlier.
	 */
	private static Activity mActivity;
	/**
	 * Filled by OnCreate from applicationInfo.sourceDir; it stays null if that lookup threw.
	 */
	private static String mApkFileName;

	public static void CopyToClipboard(String text)
	{
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Text", text);
		clipboard.setPrimaryClip(clip);
	}

	public static String GetApkPath()
	{
		return mApkFileName;
	}

	public static String GetClipboard()
	{
		ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();

		String text = null;
		// Only the first clip item is read; the result is null when the clipboard is empty or that
		// item carries no text.
		if(clip != null && clip.getItemCount() > 0)
		{
			ClipData.Item item = clip.getItemAt(0);
			if(item.getText() != null)
			{
				text = item.getText().toString();
			}
		}

		return text;
	}

	public static float GetDPI()
	{
		float res = 0.f;
		try
		{
			DisplayMetrics metrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Averages the horizontal and vertical physical density, e.g. xdpi 400 and ydpi 420
			// give 410; it stays 0 if the query throws.
			res = 0.5f * (metrics.xdpi + metrics.ydpi);
		}
		catch(Exception e)
		{
			Log.e("iFly Tools", "Can't get dpi info: " + e.toString());
		}
		return res;
	}

	public static int GetDisplayHeight()
	{
		Point size = new Point();
		try
		{
			// getRealSize reports the full display, including system decoration areas; on failure
			// the Point stays at 0,0, so the result is 0.
			mActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
		}
		catch(Exception e)
		{
			Log.e("iFly Tools", "Can't get display info: " + e.toString());
		}
		return size.y;
	}

	public static int GetDisplayWidth()
	{
		Point size = new Point();
		try
		{
			// Makes its own display query, separate from GetDisplayHeight, so a rotation between
			// the two calls can mix orientations.
			mActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
		}
		catch(Exception e)
		{
			Log.e("iFly Tools", "Can't get display info: " + e.toString());
		}
		return size.x;
	}

	/**
	 * Picks the first removable volume, else the first emulated one, else the primary external
	 * files dir; returns null if none exist. E.g. dirs [emulated, removable card] returns the card
	 * path.
	 */
	public static String GetExternalPath()
	{
		String res = null;

		File[] dirs = mActivity.getExternalFilesDirs(null);
		File oldDefaultPath = null;

		for(File dir : dirs)
		{
			// A volume that is not available now has a null entry
			if(dir == null)
			{
				continue;
			}

			boolean isRemovable = Environment.isExternalStorageRemovable(dir);
			boolean isEmulated = Environment.isExternalStorageEmulated(dir);

			if(isRemovable)
			{
				res = dir.getAbsolutePath();
				break;
			}

			// Only the first emulated volume is kept; later ones are ignored.
			if(isEmulated && (oldDefaultPath == null))
			{
				oldDefaultPath = dir;
			}
		}

		if(res == null && oldDefaultPath != null)
		{
			res = oldDefaultPath.getAbsolutePath();
		}

		if(res == null)
		{
			// getExternalFilesDir returns null when shared storage is not mounted, which leaves
			// res null.
			File rdir = mActivity.getExternalFilesDir(null);
			if(rdir != null)
			{
				res = rdir.getAbsolutePath();
			}
		}

		return res;
	}

	public static String GetNoBackupFilesDir()
	{
		// Prefers the directory excluded from backup and falls back to the plain files dir.
		File r = mActivity.getNoBackupFilesDir();
		if(r == null)
		{
			r = mActivity.getFilesDir();
		}
		if(r != null)
		{
			return r.getPath();
		}
		return null;
	}

	/**
	 * A snapshot of AudioManager.isMusicActive taken at OnCreate and OnResume; it is not updated
	 * between those calls.
	 */
	private static boolean mIsExternalMusicPlaying = false;

	public static boolean IsExternalMusicPlaying()
	{
		return mIsExternalMusicPlaying;
	}

	public static boolean IsWifiConnection()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Checks only the active network; with no active network the result is false.
		return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static void NeedRequestPermission(final String permission, final StartActivity.RequestPermissionCallback callback)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				int hasPermission = ContextCompat.checkSelfPermission(mActivity, permission);
				// The callback gets true when the permission is NOT granted, meaning a request is
				// needed.
				callback.OnPermissionsResult(hasPermission != PackageManager.PERMISSION_GRANTED);
			}
		});
	}

	/**
	 * Must be called before the other methods. Both lookups here run once per call, and a failed
	 * package lookup is only logged.
	 */
	public static void OnCreate(Activity activity)
	{
		mActivity = activity;

		AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		mIsExternalMusicPlaying = audioManager.isMusicActive();
		logDebug("START: IsExternalMusicPlaying: " + mIsExternalMusicPlaying);

		try
		{
			PackageInfo pi = mActivity.getPackageManager().getPackageInfo(mActivity.getApplication().getPackageName(), 0);
			mApkFileName = pi.applicationInfo.sourceDir;
		}
		catch(Exception e)
		{
			logDebug("Can't read APK path: " + e.getMessage());
		}

		logDebug("APK path: " + mApkFileName);
	}

	public static void OnResume()
	{
		AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		mIsExternalMusicPlaying = audioManager.isMusicActive();
		logDebug("RESUME: IsExternalMusicPlaying: " + mIsExternalMusicPlaying);
	}

	/**
	 * The URL is rewritten by getFacebookUrl on the UI thread; failures such as no app handling
	 * the intent are logged, not thrown.
	 */
	public static void OpenFacebookUrl(final String url)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					String uri = getFacebookUrl(mActivity, url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));
					mActivity.startActivity(intent);
				}
				catch(Exception e)
				{
					Log.e("SJ Tools", "Can't open facebook url \"" + url + "\": " + e.getLocalizedMessage());
				}
			}
		});
	}

	public static void OpenUrl(final String url)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					mActivity.startActivity(intent);
				}
				catch(Exception e)
				{
					Log.e("SJ Tools", "Can't open url \"" + url + "\": " + e.getLocalizedMessage());
				}
			}
		});
	}

	public static int PackageVersion(String packageName)
	{
		PackageManager pm = mActivity.getPackageManager();
		try
		{
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			// Returns -1 when the package is not installed.
			return packageInfo.versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return -1;
		}
	}

	private static ZipFile mObbFile = null;
	/**
	 * Ensures the OBB lookup runs once per process even when no archive is found, so an archive
	 * that appears later is not seen until restart.
	 */
	private static boolean mObbFileChecked = false;

	// Looks in the expansion (OBB) file first, then falls back to the APK assets.
	public static byte[] ReadAsset(String name)
	{
		try
		{
			// Archive entries carry an "assets/" prefix, while AssetManager below takes the bare
			// name.
			String fileName = "assets/" + name;

			if((mObbFile == null) && !mObbFileChecked)
			{
				mObbFileChecked = true;
				File externalStorage = mActivity.getObbDir();
				if(externalStorage.exists())
				{
					String packageName = mActivity.getPackageName();
					int versionCode = mActivity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
					logDebug("OBB fileName = " + externalStorage + "/main." + versionCode + "." + packageName + ".obb");

					// The name follows main.<versionCode>.<package>.obb, e.g. version 5 of package
					// a.b gives main.5.a.b.obb inside the OBB dir.
					File obb = new File(externalStorage + "/main." + versionCode + "." + packageName + ".obb");
					if(obb.exists())
					{
						mObbFile = new ZipFile(obb);
					}
				}
			}

			if(mObbFile != null)
			{
				final ZipEntry zipEntry = mObbFile.getEntry(fileName);
				if(zipEntry != null)
				{
					final InputStream inputStream = mObbFile.getInputStream(zipEntry);
					// The buffer is sized from the entry's uncompressed size, and the loop keeps
					// reading until it is full.
					int size = (int) zipEntry.getSize();
					int offs = 0;
					byte[] bytes = new byte[size];
					while(size > 0)
					{
						int read = inputStream.read(bytes, offs, size);
						size -= read;
						offs += read;
					}
					inputStream.close();
					return bytes;
				}

				// A missing entry falls through to the APK assets below.
				logDebug("File " + name + " not found in OBB archive");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure on the OBB path, including opening the archive, also falls back to the
			// APK assets.
			logDebug("Can't read asset file from OBB file");
		}

		AssetManager assetManager = mActivity.getAssets();
		try
		{
			InputStream inputStream = assetManager.open(name, AssetManager.ACCESS_BUFFER);
			// The buffer is sized from available() and then filled by the same loop as above.
			int size = inputStream.available();
			int offs = 0;
			byte[] bytes = new byte[size];
			while(size > 0)
			{
				int read = inputStream.read(bytes, offs, size);
				size -= read;
				offs += read;
			}
			inputStream.close();
			return bytes;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached only when neither the archive nor the APK assets yield the file.
		return null;
	}

	public static void RequestPermission(String permission, StartActivity.RequestPermissionCallback callback)
	{
		// Pure delegation; the request flow itself lives in StartActivity.
		StartActivity.RequestPermission(permission, callback);
	}

	public static void SendEmail(final String to, final String subj, final String text)
	{
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// The recipient is given both in the mailto data and in the EXTRA_EMAIL array, and
				// the chooser lets the user pick the mail app.
				Intent intent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", to, null));
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
				intent.putExtra(Intent.EXTRA_SUBJECT, subj);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				mActivity.startActivity(Intent.createChooser(intent, "Send email..."));
			}
		});
	}

	public static void ShowAlertDialogOk(final String title, final String message, final String ok, final DialogsCallback callback)
	{
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// The dialog is not cancelable, so only the button dismisses it; the callback
				// receives DialogInterface.BUTTON_POSITIVE.
				new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
						.setCancelable(false)
						.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								callback.OnComplete(which);
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		});
	}

	public static void ShowAlertDialogOkCancel(final String title, final String message, final String ok, final String cancel, final DialogsCallback callback)
	{
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// Both buttons share one callback, which tells them apart by which
				// (BUTTON_POSITIVE or BUTTON_NEGATIVE).
				new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
						.setCancelable(false).setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						callback.OnComplete(which);
					}
				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						callback.OnComplete(which);
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		});
	}

	/**
	 * Receives the dialog's button constant for the pressed button.
	 */
	public interface DialogsCallback
	{
		void OnComplete(int which);
	}

	public static void Toast(final String msg)
	{
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// Posted to the UI thread, so Toast can be called from any thread.
				Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Rewrites the URL only when the com.facebook.katana package is installed; otherwise it is
	 * returned unchanged.
	 */
	private static String getFacebookUrl(Context context, String url)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			logDebug("try find fb app to open url \"" + url + "\"...");
			int versionCode = pm.getPackageInfo("com.facebook.katana", 0).versionCode;

			// Versions at or above this code take the whole URL as href; older ones get a page
			// path instead.
			if(versionCode >= 3002850)
			{
				logDebug("Has new FB app, final URL = fb://facewebmodal/f?href=" + url);
				return "fb://facewebmodal/f?href=" + url;
			}
			else
			{
				logDebug("Has old FB app, final URL = fb://page/" + splitFacebookUrl(url));
				return "fb://page/" + splitFacebookUrl(url);
			}
		}
		catch(PackageManager.NameNotFoundException ignore)
		{
		}

		return url;
	}

	public static String getStringExtra(String name)
	{
		// An absent extra yields "", while a present extra that is not a String makes
		// getStringExtra return null.
		if(!mActivity.getIntent().hasExtra(name))
		{
			return "";
		}
		String res = mActivity.getIntent().getStringExtra(name);
		logDebug("getStringExtra(" + name + ") = " + res);
		return res;
	}

	private static void logDebug(String message)
	{
		Log.d("Unity iFly Tools", message);
	}

	private static String splitFacebookUrl(String url)
	{
		try
		{
			// Exactly two parts means the marker occurs once with text after it. Because split
			// drops trailing empty strings, "x.facebook.com/" gives one part and the URL is kept
			// as it is.
			String[] parts = url.split("facebook.com/");
			if(parts.length == 2)
			{
				url = parts[1];
			}
		}
		catch(Exception ignore)
		{
		}

		return url;
	}
}
