/*
 * Launch activity that prepares the app's files, shows new messages and then opens the home screen
 * named in theme.json. processThread picks one of three paths. On the first run it copies every
 * top-level asset into the external files directory. With the toUpdate preference set, it replaces
 * the current files with those in the tmp subdirectory and removes tmp after a full copy.
 * Otherwise it goes straight on. The copying runs on a worker thread. A handler then calls
 * gotoHome on the main thread and dismisses the progress dialog. gotoHome shows each message from
 * message.json with an id above the stored messageID. Only when no message dialog is open does it
 * start TabBarHome, ListHome or NineHome and finish.
 */
package com.torteto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torteto.jkys.R;
import com.torteto.util.TorteToUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity {

	/**
	 * Progress dialog for the first-run copy, dismissed by fthandler.
	 */
	private ProgressDialog ftpd;
	/**
	 * Progress dialog for the update copy, dismissed by doUpdatehandler.
	 */
	private ProgressDialog updatepd;
	private String preferencesName;
	// messages still on screen; the home screen opens when the last one is closed
	private int openMessages;

	/**
	 * Keeps the tmp directory and goto.png out of the files CopyAllUpdateFile deletes.
	 */
	public class localFilter implements FilenameFilter {
		public boolean accept(File directory, String filename) {
			return !(filename.equals("tmp") || filename.equals("goto.png"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preference file name is "com.torteto." plus the memberLoginFail string;
		// isFirstTimeRun, NeedToUpdate and displayMessage all share it.
		preferencesName = "com.torteto." + getResources().getString(R.string.memberLoginFail);
		processThread();
	}

	private void displayMessage() {
		SharedPreferences settings = getSharedPreferences(preferencesName, MODE_PRIVATE);
		// messageID holds the highest message id shown so far; it defaults to 0, so only ids above
		// 0 show on a fresh install.
		int oldMessageID = settings.getInt("messageID", 0);
		int maxID = oldMessageID;
		try {
			JSONObject messageJSONObject = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), "message.json");
			JSONArray messageJA = messageJSONObject.getJSONArray("messages");
			for (int i = 0; i < messageJA.length(); i++) {
				JSONObject specMessageJO = messageJA.getJSONObject(i);
				int newMessageID = specMessageJO.getInt("id");
				// Example: with 3 stored and ids 2, 4 and 5 in the file, messages 4 and 5 show and
				// 5 is saved.
				if (newMessageID > oldMessageID) {
					Dialog dialog = new AlertDialog.Builder(Home.this)
							.setTitle(specMessageJO.getString("title"))
							.setMessage(specMessageJO.getString("content"))
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setCancelable(true)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									// When the last dialog closes, gotoHome runs again;
									// displayMessage then finds nothing above the saved id and the
									// home screen opens.
									if (--openMessages == 0) {
										gotoHome();
									}
								}
							}).create();
					dialog.show();
					openMessages++;
					if (newMessageID > maxID) {
						maxID = newMessageID;
					}
				}
			}
			// The id is saved only after the whole loop, so a JSON error partway leaves the stored
			// id unchanged.
			Editor editor = settings.edit();
			editor.putInt("messageID", maxID);
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void gotoHome() {
		// Stays "tabbar" when theme.json cannot be read or lacks "app-type".
		String appType = "tabbar";
		try {
			JSONObject themeJSONObject = TorteToUtil.readJSON(getExternalFilesDir(null).toString(), "theme.json");
			appType = themeJSONObject.getString("app-type");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		displayMessage();
		// Finishing Home would take its message dialogs with it, so it waits for them.
		if (openMessages > 0) {
			return;
		}
		Intent intent = new Intent();
		// Any app-type other than these three starts nothing, and Home stays on screen.
		if (appType.equals("tabbar")) {
			intent.setClass(Home.this, TabBarHome.class);
			Home.this.startActivity(intent);
			Home.this.finish();
		} else if (appType.equals("list")) {
			intent.setClass(Home.this, ListHome.class);
			Home.this.startActivity(intent);
			Home.this.finish();
		} else if (appType.equals("9")) {
			intent.setClass(Home.this, NineHome.class);
			Home.this.startActivity(intent);
			Home.this.finish();
		}
	}

	private void processThread() {
		if (isFirstTimeRun()) {
			// The first-run flag has already been cleared by isFirstTimeRun, so this path runs
			// once per install.
			ftpd = ProgressDialog.show(Home.this, "载入资源", "第一次运行，载入资源…");
			new Thread() {
				public void run() {
					CopyAssets();
					// The message goes to a handler created on the main thread, so gotoHome runs
					// there and not on this worker.
					fthandler.sendEmptyMessage(0);
				}
			}.start();
		} else if (NeedToUpdate()) {
			updatepd = ProgressDialog.show(Home.this, "载入资源", "发现更新，载入资源…");
			new Thread() {
				public void run() {
					// The update files in tmp are removed only when every copy succeeded.
					if (CopyAllUpdateFile()) {
						CleanTempFile();
					} else {
						// A file that failed to copy is still in tmp: keep it for the next launch.
						getSharedPreferences(preferencesName, MODE_PRIVATE).edit().putBoolean("toUpdate", true).commit();
					}
					doUpdatehandler.sendEmptyMessage(0);
				}
			}.start();
		} else {
			gotoHome();
		}
	}

	private void CleanTempFile() {
		// Deletes only the files directly inside tmp, then tmp itself.
		File dir = new File(getExternalFilesDir(null).toString() + "/tmp");
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (File fi : files) {
				fi.delete();
			}
		}
		dir.delete();
	}

	private boolean CopyAllUpdateFile() {
		boolean copied = true;
		File olddir = new File(getExternalFilesDir(null).toString());
		// Every top-level entry of the external files directory is deleted except tmp and
		// goto.png, before any new file is copied.
		File[] oldfiles = olddir.listFiles(new localFilter());

		for (File fi : oldfiles) {
			fi.delete();
		}

		File newdir = new File(getExternalFilesDir(null).toString() + "/tmp");
		File[] newfiles = newdir.listFiles();
		// Each file in tmp is copied under the same name into the parent directory; a failure
		// clears copied but the loop goes on with the other files.
		for (File fi : newfiles) {
			try {
				InputStream in = new FileInputStream(fi);
				OutputStream out = new FileOutputStream(getExternalFilesDir(null).toString() + "/"
						+ fi.getName());
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				copied = false;
			} catch (IOException e) {
				e.printStackTrace();
				copied = false;
			}
		}
		return copied;
	}

	private boolean NeedToUpdate() {
		boolean result = false;
		SharedPreferences settings = getSharedPreferences(preferencesName, MODE_PRIVATE);
		// The flag is reset to false as soon as it is read; in this file only a failed update copy
		// sets it back to true.
		boolean ntu = settings.getBoolean("toUpdate", false);

		if (ntu) {
			Log.i("toUpdate()", "Need to update!");
			Editor editor = settings.edit();
			editor.putBoolean("toUpdate", false);
			editor.commit();
			result = true;
		}
		return result;
	}

	private void CopyAssets() {
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		// Each asset is copied on its own; an error is logged and the loop moves on to the next
		// asset.
		for (String filename : files) {
			try {
				InputStream in = assetManager.open(filename);
				OutputStream out = new FileOutputStream(getExternalFilesDir(null).toString() + "/"
						+ filename);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				Log.e("tag", e.getMessage());
			}
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 4096-byte chunks until read returns -1; the caller flushes and closes both
		// streams.
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	private Handler fthandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// gotoHome runs before the progress dialog is dismissed.
			Home.this.gotoHome();
			ftpd.dismiss();
		}
	};

	private Handler doUpdatehandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Home.this.gotoHome();
			updatepd.dismiss();
		}
	};

	private boolean isFirstTimeRun() {
		boolean result = true;
		SharedPreferences settings = getSharedPreferences(preferencesName, MODE_PRIVATE);
		// A missing key counts as a first run, and the flag is written false before CopyAssets
		// starts.
		boolean ftr = settings.getBoolean("isFirstTimeRun", true);

		if (ftr) {
			Log.i("isFirstTimeRun()", "First Time Run");
			Editor editor = settings.edit();
			editor.putBoolean("isFirstTimeRun", false);
			editor.commit();
		} else {
			Log.i("isFirstTimeRun()", "Not First Time Run");
			result = false;
		}

		return result;

	}
}
