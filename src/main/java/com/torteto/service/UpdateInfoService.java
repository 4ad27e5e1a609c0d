/*
 * Android service that, each time it is started, schedules a single background check 5 seconds
 * later comparing the server's package description with the stored package.json. When they differ,
 * it rebuilds a tmp folder under the external files dir: it writes the new package.json, downloads
 * changed message, theme and ad files or copies unchanged ones, and copies unchanged columns with
 * their images. Changed or added columns go to a DownloadJSONThread, which reports back to
 * DownloadHandler. DownloadHandler records the pending update and passes a code to updateHandler,
 * which shows the matching toast.
 */
package com.torteto.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.torteto.jkys.R;
import com.torteto.updater.DownloadJSONThread;
import com.torteto.util.TorteToAPI;
import com.torteto.util.TorteToUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoService extends Service {
	/**
	 * Kept between starts so getNewInfo can cancel a check that has not run yet.
	 */
	private Timer updateTimer;
	private TimerTask updateTask;
	/**
	 * Built in onStart and read only by DownloadHandler as the SharedPreferences file name.
	 */
	private String preferencesName;
	
	/**
	 * Maps result codes to toasts: 0 means an update is staged, 1 means the package is unchanged,
	 * 2 means the service is unavailable. Other codes show nothing.
	 */
	private Handler updateHandler = new Handler(){

		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				TorteToUtil.displayToast(UpdateInfoService.this.getBaseContext(), R.string.to_update);
				break;
			case 1:
				TorteToUtil.displayToast(UpdateInfoService.this.getBaseContext(), R.string.no_update);
				break;
			case 2:
				TorteToUtil.displayToast(UpdateInfoService.this.getBaseContext(), R.string.service_unable);
				break;

			}
			super.handleMessage(msg);
		}
		
	};
	

	/**
	 * Returning null means the service can only be started, never bound.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		// preferencesName must be set before the check runs, because DownloadHandler uses it as the
		// preferences file name.
		preferencesName = "com.torteto." + getResources().getString(R.string.memberLoginFail);
		getNewInfo();
		super.onStart(intent, startId);
	}

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. The boolean results are ignored.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }
	
	/**
	 * Each call starts a new Timer and cancels the earlier one with any pending task. The check runs
	 * once, 5 seconds later, off the main thread.
	 */
	private void getNewInfo(){
		// A repeated start cancels the old timer, so only the latest start's check runs.
		if(updateTimer != null){
			updateTimer.cancel();
		}
		updateTimer = new Timer();
		if(updateTask != null){
			updateTask.cancel();
		}
		updateTask = new TimerTask(){

			@Override
			public void run() {
				// One message serves the whole run and is sent at most once, only on the
				// unavailable or unchanged paths.
				Message msg = new Message();
				try{
					String newMessageInfo;
					String newThemeInfo = "";
					String newAdInfo = "";
					
					String apiurl = TorteToAPI.getAPIURL(UpdateInfoService.this);
					String oldPackInfo = TorteToUtil.readString(UpdateInfoService.this.getExternalFilesDir(null).toString(), "package.json");
					String newPackInfo = TorteToAPI.getPackageInfoString(apiurl);
					
					// Compares raw text, so any difference at all in whitespace or key order
					// counts as a change and triggers staging.
					if(newPackInfo.equals("Service Unable")){
						msg.what = 2;
						updateHandler.sendMessage(msg);
					}else if(newPackInfo.equals(oldPackInfo)){
						msg.what = 1;
						updateHandler.sendMessage(msg);
					}else{
						try {
							
							// If either text is not valid JSON, or a key read below is missing,
							// the JSONException caught further down ends the run with no toast.
							JSONObject oldPackInfoJO = new JSONObject(oldPackInfo);
							JSONObject newPackInfoJO = new JSONObject(newPackInfo);
							
							try{
								// tmp is wiped first because CopyUpdateFile skips files that
								// already exist, so files left from an earlier run would otherwise
								// survive into this one.
								File tempDIR = new File(UpdateInfoService.this.getExternalFilesDir(null) + "/tmp");
								if(!tempDIR.exists()){
									tempDIR.mkdirs();
								}else{
									DeleteRecursive(tempDIR);
									tempDIR.mkdirs();
								}
								
								// Write failures are only printed, and staging carries on without
								// the file.
								File f = new File(UpdateInfoService.this.getExternalFilesDir(null) + "/tmp/package.json");
								if (!f.exists()){
									f.createNewFile();
								}
								FileOutputStream outputStream = new FileOutputStream(f);
								outputStream.write(newPackInfo.getBytes());
								outputStream.flush();
								outputStream.close();
							}catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							String oldMessage = oldPackInfoJO.getString("message-url");
							String newMessage = newPackInfoJO.getString("message-url");
							// An unchanged URL reuses the current message.json; a changed one is
							// downloaded now and written straight to tmp rather than passed to the
							// thread.
							if(oldMessage.equals(newMessage)){
								CopyUpdateFile("message.json");
							}else{
								newMessageInfo = TorteToAPI.getPackageInfoString(newMessage);
								try{
									File f = new File(UpdateInfoService.this.getExternalFilesDir(null) + "/tmp/message.json");
									if (!f.exists()){
										f.createNewFile();
									}
									FileOutputStream outputStream = new FileOutputStream(f);
									outputStream.write(newMessageInfo.getBytes());
									outputStream.flush();
									outputStream.close();
								}catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							// The "theme" value is used directly as the download address when it
							// differs.
							String oldTheme = oldPackInfoJO.getString("theme");
							String newTheme = newPackInfoJO.getString("theme");
							
							// The downloaded text stays in newThemeInfo, and a non-empty value
							// later counts as a reason to start the thread.
							if(oldTheme.equals(newTheme)){
								CopyUpdateFile("theme.json");
							}else{
								newThemeInfo = TorteToAPI.getPackageInfoString(newTheme);
								try{
									File f = new File(UpdateInfoService.this.getExternalFilesDir(null) + "/tmp/theme.json");
									if (!f.exists()){
										f.createNewFile();
									}
									FileOutputStream outputStream = new FileOutputStream(f);
									outputStream.write(newThemeInfo.getBytes());
									outputStream.flush();
									outputStream.close();
								}catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							String oldAd = oldPackInfoJO.getString("ad-url");
							String newAd = newPackInfoJO.getString("ad-url");
							
							// Same pattern as theme: the downloaded ad text is kept in newAdInfo
							// for the thread.
							if(oldAd.equals(newAd)){
								CopyUpdateFile("ad.json");
							}else{
								newAdInfo = TorteToAPI.getPackageInfoString(newAd);
								try{
									File f = new File(UpdateInfoService.this.getExternalFilesDir(null) + "/tmp/ad.json");
									if (!f.exists()){
										f.createNewFile();
									}
									FileOutputStream outputStream = new FileOutputStream(f);
									outputStream.write(newAdInfo.getBytes());
									outputStream.flush();
									outputStream.close();
								}catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							// Columns are matched by index, not by URL. Example: old [A, B] and
							// new [B, A, C] queue all three indices 0, 1 and 2, because no index
							// keeps its URL.
							JSONArray oldColumnsJA = oldPackInfoJO.getJSONArray("columns");
							JSONArray newColumnsJA = newPackInfoJO.getJSONArray("columns");
							
							int newColumnsNumber = newColumnsJA.length();
							
							ArrayList<String> needToUpdateColumns = new ArrayList<>();
							ArrayList<Integer> needToUpdateColumnsNumbers = new ArrayList<>();
							ArrayList<Integer> needToUpdateNews = new ArrayList<>();
							ArrayList<Integer> needToUpdateSliders = new ArrayList<>();
							ArrayList<Integer> needToUpdateOrders = new ArrayList<>();
							
							for(int i = 0; i < newColumnsNumber; i++){
								String columnFileName = "column_" + i + ".json";
								JSONObject newColumnJO = newColumnsJA.getJSONObject(i);
								if(i < oldColumnsJA.length()){
									JSONObject oldColumnJO = oldColumnsJA.getJSONObject(i);
									if(newColumnJO.getString("url").equals(oldColumnJO.getString("url"))){
										
										CopyUpdateFile("column_" + i + ".json");
										
										// Reads the column from the current data folder, which
										// holds the same content just copied into tmp.
										JSONObject columnJO = TorteToUtil.readJSON(UpdateInfoService.this.getExternalFilesDir(null).toString(), columnFileName);
										String tabIcon = columnJO.getString("tab-icon");
										
										// Icon file name is "a" plus the tab-icon with hyphens
										// removed plus ".png"; for example "home-icon" gives
										// "ahomeicon.png".
										CopyUpdateFile("a" + tabIcon.replace("-", "") + ".png");
										
										
										if(columnJO.has("custom-tab-icon") && !columnJO.getString("custom-tab-icon").equals("")){
											// The local name joins the last two path segments with
											// "_"; for example ".../icons/x.png" becomes
											// "icons_x.png".
											String[] filename = columnJO.getString("custom-tab-icon").split("/");
											CopyUpdateFile(filename[filename.length - 2] + "_" + filename[filename.length - 1]);
										}
										
										// The old entry's type selects which image references to
										// carry over into tmp.
										if(oldColumnJO.getString("type").equals("news")){
											JSONArray categoriesJA = columnJO.getJSONArray("categories");
											for(int j = 0; j < categoriesJA.length(); j++){
												JSONObject specCategoryJO = categoriesJA.getJSONObject(j);
												// Categories without "items" and items without
												// "img-url" are skipped; slider items below have no
												// such checks.
												if(specCategoryJO.has("items")){
													JSONArray itemsJA = specCategoryJO.getJSONArray("items");
													for(int k = 0; k < itemsJA.length(); k++){
														JSONObject itemJO = itemsJA.getJSONObject(k);
														if(itemJO.has("img-url")){
															CopyUpdateFile(TorteToUtil.getImgFileName(itemJO.getString("img-url")));
														}
													}
												}
											}
										}else if(oldColumnJO.getString("type").equals("slider")){
											JSONArray mItemsJA = columnJO.getJSONArray("items");
											for(int j = 0; j < mItemsJA.length(); j++){
												JSONObject mSpecItemJO = mItemsJA.getJSONObject(j);
												CopyUpdateFile(TorteToUtil.getImgFileName(mSpecItemJO.getString("img-url")));
											}
										}else if(oldColumnJO.getString("type").equals("order")){
											Log.i("order", "here"); 
											// Order columns have two image groups: category images
											// prefixed "order_category_" and, for every dynamic
											// key under "sections", section images prefixed
											// "order_sections_".
											JSONObject mItemsJO = columnJO.getJSONObject("items");
											
											JSONArray mCategoryJA = mItemsJO.getJSONArray("category");
											for(int j = 0; j < mCategoryJA.length(); j++){
												JSONObject mSpecCategoryJO = mCategoryJA.getJSONObject(j);
												CopyUpdateFile("order_category_" + TorteToUtil.getImgFileName2(mSpecCategoryJO.getString("img")));
											}
											
											JSONObject mSectionsJO = mItemsJO.getJSONObject("sections");
											// Key order does not matter, because each copy is
											// independent.
											Iterator<String> keys= mSectionsJO.keys();
											while(keys.hasNext()){
												String currentDynamicKey = keys.next();
												
												JSONArray mSectionsJA = mSectionsJO.getJSONArray(currentDynamicKey);
												for(int j = 0; j < mSectionsJA.length(); j++){
													JSONObject mSpecSectionsJO = mSectionsJA.getJSONObject(j);
													CopyUpdateFile("order_sections_" + TorteToUtil.getImgFileName2(mSpecSectionsJO.getString("img")));
												}
												
											}
										}
									}else{
										// Changed URL: queue the URL and index together. The
										// per-type lists hold indices only, so a column of any
										// other type appears in just the first two lists.
										needToUpdateColumns.add(newColumnJO.getString("url"));
										needToUpdateColumnsNumbers.add(i);
										if(newColumnJO.getString("type").equals("news")){
											needToUpdateNews.add(i);
										}else if(newColumnJO.getString("type").equals("slider")){
											needToUpdateSliders.add(i);
										}else if(newColumnJO.getString("type").equals("order")){
											needToUpdateOrders.add(i);
										}
									}
								}else{
									// An index past the end of the old list is a new column and is
									// queued the same way.
									needToUpdateColumns.add(newColumnJO.getString("url"));
									needToUpdateColumnsNumbers.add(i);
									if(newColumnJO.getString("type").equals("news")){
										needToUpdateNews.add(i);
									}else if(newColumnJO.getString("type").equals("slider")){
										needToUpdateSliders.add(i);
									}else if(newColumnJO.getString("type").equals("order")){
										needToUpdateOrders.add(i);
									}
								}
							}
							
							// newThemeInfo and newAdInfo stay "" unless they were downloaded
							// above. A changed message alone also starts the thread: its file is
							// already in tmp, and the thread's success sets toUpdate.
							if(needToUpdateColumns.size() > 0 || !newThemeInfo.equals("") || !newAdInfo.equals("") || !oldMessage.equals(newMessage)){
								// If nothing qualifies, for example when only some other package
								// field changed, no thread starts, no toast is shown, and tmp
								// simply holds the copies.
								new DownloadJSONThread(UpdateInfoService.this.getBaseContext(), DownloadHandler, needToUpdateColumns, needToUpdateColumnsNumbers, needToUpdateNews, needToUpdateSliders, needToUpdateOrders, newThemeInfo, newAdInfo).start();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// Runs once, on the Timer's own thread, so the network and file work stays off the main
		// thread.
		updateTimer.schedule(updateTask, 5000);
	}
	
	// Copies an unchanged file from the current data into the tmp update folder, unless it is already there
	private void CopyUpdateFile(String filename){
		// mkdir creates one level only; the parent is the external files dir itself.
		File dir = new File(getExternalFilesDir(null).toString() + "/tmp");
		if(!dir.exists()){
			dir.mkdir();
		}
		
		File file = new File(getExternalFilesDir(null).toString() + "/tmp", filename);
		// Existing files are left alone, so a file downloaded earlier in this run is never
		// replaced by the older copy.
		if(!file.exists()){
			String oldFile = getExternalFilesDir(null).toString() + "/" + filename;
			String updateTempFile = getExternalFilesDir(null).toString() + "/tmp/" 
									+ filename;

			try{
				InputStream in = new FileInputStream(oldFile);
				OutputStream out = new FileOutputStream(updateTempFile);
				copyFile(in, out);
				in.close();
				out.flush();
				out.close();
			} catch(Exception e) {
			
			}
		}
	}
	
	private void copyFile(InputStream in, OutputStream out) 
			throws IOException {
		// Copies in 4096-byte chunks until read returns -1, writing only the bytes read. The
		// caller closes both streams.
		byte[] buffer = new byte[4096];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Receives the result from DownloadJSONThread. On 1 it records toUpdate in the preferences
	 * named by preferencesName and then shows the update toast. On 2 it shows the service-unavailable
	 * toast.
	 */
	public Handler DownloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// a new message each time: a sent one is recycled once it has been handled
			Message toastMsg = new Message();
			// Only codes 1 and 2 are handled; any other code from the thread does nothing.
			switch(msg.what){
			case 1:
				final SharedPreferences settings = getSharedPreferences(preferencesName, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("toUpdate", true);
				// commit writes synchronously, so the flag is stored before the toast is queued.
				editor.commit();
				
				toastMsg.what = 0;
				// Routed through updateHandler so every toast comes from the same handler that
				// maps codes to strings.
				updateHandler.sendMessage(toastMsg);
				break;
			case 2:
				toastMsg.what = 2;
				updateHandler.sendMessage(toastMsg);
				break;
			}
		}
	};
}
