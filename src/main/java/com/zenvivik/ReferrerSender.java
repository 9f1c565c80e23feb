/*
 * Runs on its own thread to report an InstallInfo to a remote endpoint, then tells ZenvivikService
 * the outcome through startService intents. run() takes one of three paths. Without an InstallInfo
 * it gathers this app's package name, label, version code, version name and the current time, and
 * sends APP_BOOTED. With one that isNewInstall() or isEmpty(), it sends SEND_FAILED. Otherwise it
 * posts toString() as a form body and sends SEND_COMPLETED or SEND_FAILED according to the reply.
 * Completed and failed intents both carry the InstallInfo's package name and date, and unexpected
 * exceptions are logged and turned into the NONE action.
 */
package com.zenvivik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Extends Thread; start() runs run() off the calling thread.
 */
public class ReferrerSender extends Thread {
	private Context context = null;
	private InstallInfo installInfo = null;
	
	static String TAG = ReferrerSender.class.getCanonicalName();
	
	private final String actionSendCompleted = "com.zenvivik.action.SEND_COMPLETED";
	private final String actionSendFailed = "com.zenvivik.action.SEND_FAILED";
	private final String actionAppBooted = "com.zenvivik.action.APP_BOOTED";
	private final String actionNone = "com.zenvivik.action.NONE";
	
	/**
	 * Static and non-final, so one assignment changes the target for all instances.
	 */
	static String refererUrl = "http://admin.tracker.example/sdk/referer/";
	/**
	 * Both limits are in milliseconds, ten seconds each, for connecting and for each socket read.
	 */
	private static final int socketTimeout = 10000;
	private static final int connectTimeout = 10000;
	private static final String charsetName = "UTF-8";
	/**
	 * The reply body must match this text exactly for a send to count as completed.
	 */
	private static final String successResponse = "correct!";
	
	/**
	 * Leaves installInfo null, which sends run() down the APP_BOOTED path.
	 */
	public ReferrerSender(Context context) {
		initContext(context);
		initInstallInfo(null);
	}
	
	public ReferrerSender(Context context, InstallInfo installInfo) {
		initContext(context);
		initInstallInfo(installInfo);
	}

	/**
	 * Keeps only the first non-null context; later calls never replace a set value.
	 */
	private void initContext(Context context) {
		if(context != null && this.context == null) 
			this.context = context;
	}
	private void initInstallInfo(InstallInfo installInfo) {
		if(installInfo != null && this.installInfo == null) 
			this.installInfo = installInfo;
	}
	private Context getContext() {
		return this.context;
	}
	private InstallInfo getInstallInfo() {
		return this.installInfo;
	}
	
	/* 
	 * Logging
	 */
	private static void log(String message) {
		Log.v(ReferrerSender.TAG, message);
	}
	
	private static void logMessage(String message) {
		log(message);
	}
	
	private static boolean isSuccessResponse(String response) {
		return (response.equals(successResponse))? true: false;
	}

	/**
	 * True only for a non-null info marked as a new install. A null info throws inside the try and
	 * yields false.
	 */
	private boolean hasValidData() {
		boolean hasData = (installInfo != null)? true: false;
		try {
			hasData = (installInfo.isNewInstall()? true: false);
		} catch(Exception ex) {
			hasData = false;
		}
		return hasData;
	}
	
	/**
	 * 通知用のデータの送信処理
	 */
	private void sendReferrer() {
		// Makes the same decision as the else branch of run(): report failure for a new install or
		// for empty data, otherwise post.
		boolean hasData = this.hasValidData();
		// hasInfo is false for a null info or one holding only placeholders. For example, calling
		// only setStatus(1) leaves isEmpty() true, because status is not checked, so both flags
		// lead to failure.
		boolean hasInfo = (installInfo != null && !installInfo.isEmpty())? true: false;
		
		if(hasData || !hasInfo) {
			// Notify Failed.
			notifyFailed();
			return;
		}
		
		String url = refererUrl;
		String params = installInfo.toString();
		postReferrer(url, params);
	}
	/**
	 * Returns exactly the negation of sendReferrer's failure test: true when the info is not a new
	 * install and holds at least one non-placeholder field.
	 */
	private boolean shouldSend() {
		boolean data = this.hasValidData();
		boolean no_data = (installInfo == null || installInfo.isEmpty());
		return (!data && !no_data);
	}
	
	/**
	 * 各種通知処理
	 */
	private void notifyAppBooted() {
		PackageManager pm = context.getPackageManager();
		try {
			// Reads this app's own package; if lookup fails, NameNotFoundException drops the
			// notice silently.
			PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			ApplicationInfo appInfo = pm.getApplicationInfo(pkgInfo.packageName, 0);
			
			// pkgName
			String pkgName = pkgInfo.packageName;
			
			// appName
			String appName = (String) pm.getApplicationLabel(appInfo);
			
			// verCode, verName
			int verCode = pkgInfo.versionCode;
			String verName = pkgInfo.versionName;
			
			Intent intent = new Intent(context, ZenvivikService.class);
			intent.setAction(actionAppBooted);
			intent.putExtra("pkgName", pkgName);
			intent.putExtra("appName", appName);
			intent.putExtra("verCode", verCode);
			intent.putExtra("verName", verName);
			// The install date is the moment this runs, formatted by Date.toGMTString() in GMT.
			intent.putExtra("installDate", (new Date().toGMTString()));
			// The cast selects the String overload of putExtra, so the extra exists with a null
			// value.
			intent.putExtra("referrer", (String) null);

			context.startService(intent);

			return;
		} catch(PackageManager.NameNotFoundException nnfe) {
			// DO Nothing
			return;
		}
	}
	
	private void notifyCompleted() {
		Intent intent = new Intent(context, ZenvivikService.class);
		intent.setAction(actionSendCompleted);
		// Unset fields arrive as their placeholders, for example "no_pkgname".
		intent.putExtra("pkgName", installInfo.getPkgName());
		intent.putExtra("installDate", installInfo.getDate());
		context.startService(intent);
	}
	
	private void notifyFailed() {
		Intent intent = new Intent(context, ZenvivikService.class);
		intent.setAction(actionSendFailed);
		// Dereferences installInfo, so this needs a non-null info; run() calls it only in the
		// branch where the field is set.
		intent.putExtra("pkgName", installInfo.getPkgName());
		intent.putExtra("installDate", installInfo.getDate());
		context.startService(intent);
	}
	
	private static void noop() {
		/* Do Nothing */
		return;
	}
	
	/* 
	 * 通信系 
	 */
	private void postReferrer(String url, String params) {
		try {
			// Builds a single POST: a fixed-length UTF-8 body labelled form-encoded, ten-second
			// limits, and success only on HTTP 200 with the exact reply.
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			// Set timeout
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
			httpClient.setParams(httpParams);
			
			StringEntity postEntity = new StringEntity(params, charsetName);
			postEntity.setChunked(false);
			postEntity.setContentType("application/x-www-form-urlencoded");
			
			// データを設定
			httpPost.setEntity(postEntity);
			
			// データを送信
			HttpResponse response = httpClient.execute(httpPost);

			// 結果を取得
			int statusCode = response.getStatusLine().getStatusCode();

			HttpEntity responseEntity = response.getEntity();
			String responseData = EntityUtils.toString(responseEntity, charsetName);
			
			// For example, a 200 whose body is "correct!" passes, while a 200 with any other text
			// or a 404 goes to failed.
			if(!(statusCode == HttpStatus.SC_OK && isSuccessResponse(responseData))) {
				// Notify Failed.
				notifyFailed();
				// The generic catch swallows this throw, so failure is reported once and the
				// completed intent is skipped.
				throw new Exception("sending referrer is faild.");
			}
			
			// Notify Completed.
			Intent intent = new Intent(context, ZenvivikService.class);
			intent.setAction(actionSendCompleted);
			intent.putExtra("pkgName", installInfo.getPkgName());
			intent.putExtra("installDate", installInfo.getDate());
			context.startService(intent);
			
			return;
		} catch(IOException ex) {
			// Timeouts, connection errors and reply-read errors arrive as IOException and report
			// failure; other exceptions are dropped.
			notifyFailed();
		} catch(Exception ex) {
			// ignored
		}
	}
	
	@Override
	public void run() {
		// Prepares a Looper that is never looped; the quit() at the end releases it.
		Looper.prepare();
		
		try {
			// The one-argument constructor leads here, so only the app's own details are sent and
			// there is no HTTP call.
			if(this.installInfo == null) {
				// get package info
				PackageManager pm = this.context.getPackageManager();
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
					ApplicationInfo appInfo = pm.getApplicationInfo(pkgInfo.packageName, 0);
					
					// pkgName
					String pkgName = pkgInfo.packageName;
					
					// appName
					String appName = (String) pm.getApplicationLabel(appInfo);
					
					// verCode, verName
					int verCode = pkgInfo.versionCode;
					// versionName may be null, in which case the extra is stored as null.
					String verName = pkgInfo.versionName;
					
					// notify boot
					Intent intent = new Intent(context, ZenvivikService.class);
					intent.setAction(actionAppBooted);
					intent.putExtra("pkgName", pkgName);
					intent.putExtra("appName", appName);
					intent.putExtra("verCode", verCode);
					intent.putExtra("verName", verName);
					intent.putExtra("installDate", (new Date().toGMTString()));
					intent.putExtra("referrer", (String) null);
					context.startService(intent);
				} catch(PackageManager.NameNotFoundException nnfe) {
					// DO Nothing
				}
			} else {
				// hasData is true only when the info is marked as a new install.
				boolean hasData = this.hasValidData();
				boolean hasInfo = (installInfo != null && !installInfo.isEmpty())? true: false;
				
				// installInfo is non-null here, so !hasInfo means isEmpty(). An info with status 1
				// is reported failed even when its fields are set, while one with set fields and
				// the default status is posted.
				if(hasData || !hasInfo) {
					notifyFailed();
				} else {
					String url = refererUrl;
					String params = installInfo.toString();
					// Repeats postReferrer inline: same request, same success test, same exception
					// handling.
					try {
						HttpPost httpPost = new HttpPost(url);
						DefaultHttpClient httpClient = new DefaultHttpClient();
						
						// Set timeout
						HttpParams httpParams = httpClient.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
						HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
						httpClient.setParams(httpParams);
						
						StringEntity postEntity = new StringEntity(params, charsetName);
						postEntity.setChunked(false);
						postEntity.setContentType("application/x-www-form-urlencoded");
						
						// データを設定
						httpPost.setEntity(postEntity);
						
						// データを送信
						HttpResponse response = httpClient.execute(httpPost);

						// 結果を取得
						int statusCode = response.getStatusLine().getStatusCode();

						HttpEntity responseEntity = response.getEntity();
						String responseData = EntityUtils.toString(responseEntity, charsetName);
						
						// Both HTTP 200 and the exact reply text are needed; anything else reports
						// failure.
						if(!(statusCode == HttpStatus.SC_OK && isSuccessResponse(responseData))) {
							// Notify Failed.
							notifyFailed();
							// The catch below ignores this throw, so SEND_FAILED goes out only
							// once.
							throw new Exception("sending referrer is faild.");
						}
						
						// Notify Completed.
						Intent intent = new Intent(context, ZenvivikService.class);
						intent.setAction(actionSendCompleted);
						intent.putExtra("pkgName", installInfo.getPkgName());
						intent.putExtra("installDate", installInfo.getDate());
						context.startService(intent);
					} catch(IOException ex) {
						// I/O failures during the send or the reply read report SEND_FAILED.
						notifyFailed();
					} catch(Exception ex) {
						// ignored
					}
				}
			}
		} catch(Exception ex) {
			try {
				// Notify Failed.
				Log.e("ERROR", ex.toString());
				Intent intent = new Intent(context, ZenvivikService.class);
				// The NONE action carries no extras; an exception while sending it is ignored.
				intent.setAction(actionNone);
				context.startService(intent);
			} catch(Exception ix) {
				// ignored
			}
		}
		// Reached on every path, including after the outer catch, so the Looper prepared at the
		// start is always quit.
		Looper.myLooper().quit();
	}
}
