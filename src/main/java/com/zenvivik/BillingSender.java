/*
 * Runs on its own thread to report a PurchaseRecord to a remote endpoint, then tells
 * ZenvivikService the outcome through a startService call carrying an action string and extras.
 * run() takes one of three paths. With no record it sends a boot notice holding only the package
 * name. When isBillingValid() is true it sends the failed action. Otherwise it posts the record's
 * toString() as a form body and sends completed or failed depending on the reply. Context and
 * record are fixed at construction and only read afterwards, and any unexpected exception in run()
 * is logged and turned into the NONE action.
 */
package com.zenvivik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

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
 * Extends Thread so the HTTP call runs off the caller's thread; callers use start(), which invokes
 * run() on the new thread.
 */
public class BillingSender extends Thread {
	private Context context = null;
	private PurchaseRecord billingInfo = null;
	
	static String TAG = BillingSender.class.getCanonicalName();
	
	// Intent actions
	private final String actionBillingCompleted = "com.zenvivik.action.SEND_BILLING_COMPLETED";
	private final String actionBillingFailed = "com.zenvivik.action.SEND_BILLING_FAILED";
	private final String actionAppBillingBooted = "com.zenvivik.action.APP_BILLING_BOOTED";
	private final String actionNone = "com.zenvivik.action.NONE";
	
	/**
	 * Static and non-final, so one assignment changes the target for every instance in the
	 * package.
	 */
	static String billingUrl = "http://admin.tracker.example/sdk/referer/";
	/**
	 * Both limits are in milliseconds, so connecting and each socket read wait at most ten
	 * seconds.
	 */
	private static final int socketTimeout = 10000;
	private static final int connectTimeout = 10000;
	private static final String charsetName = "UTF-8";
	/**
	 * The reply body must equal this text exactly, so trailing spaces or a newline make the send
	 * count as failed.
	 */
	private static final String successResponse = "correct!";
	
	/**
	 * Leaves billingInfo null, which sends run() down the boot-notice path.
	 */
	private BillingSender(Context context) { 
		initContext(context);
		this.billingInfo = null;
	}
	
	public BillingSender(Context context, PurchaseRecord bInfo) {
		initContext(context);
		initBillingInfo(bInfo);
	}

	/**
	 * Keeps only the first non-null context; a null argument leaves the field null, and a set
	 * value is never replaced.
	 */
	private void initContext(Context context) {
		if(context != null && this.context == null) 
			this.context = context;
	}
	private void initBillingInfo(PurchaseRecord bInfo) {
		if(bInfo != null && billingInfo == null) 
			this.billingInfo = bInfo;
	}
	private Context getContext() {
		return this.context;
	}
	private PurchaseRecord getBillingInfo() {
		return this.billingInfo;
	}

	private static void log(String message) {
		Log.v(BillingSender.TAG, message);
	}
	
	private static void logMessage(String message) {
		log(message);
	}
	
	private static boolean isSuccessResponse(String response) {
		return (response.equals(successResponse))? true: false;
	}

	/**
	 * Returns the record's isPurchased() flag. A null record throws inside the try and yields
	 * false, and so does any exception from isPurchased(). The first assignment is always
	 * overwritten by the try or the catch.
	 */
	private boolean isBillingValid() {
		boolean isValid = (billingInfo != null)? true: false;

		try {
			isValid = (billingInfo.isPurchased()? true: false);
		} catch(Exception ex) {
			isValid = false;
		}
		return isValid;
	}
	private boolean isBillingInvalid() {
		return (!isBillingValid())? true: false;
	}

	/**
	 * Makes the same decision as the last two branches of run(): a true isBillingValid() sends the
	 * failed action, otherwise the record's text is posted.
	 */
	private void sendBilling() {
		if(this.isBillingValid()) {
			notifyBillingFailed();
			return;
		}

		String url = billingUrl;
		String params = billingInfo.toString();
		postBilling(url, params);
	}

	/*
	 *  Notifications
	 */
	private void notifyAppBooted() {
		// Reads back this app's own package, so pkgName equals context.getPackageName().
		// NameNotFoundException drops the notice silently.
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			pm.getApplicationInfo(pkgInfo.packageName, 0);
			
			// pkgName
			String pkgName = pkgInfo.packageName;
			
			Intent intent = new Intent(context, ZenvivikService.class);
			intent.setAction(actionAppBillingBooted);
			intent.putExtra("pkgName", pkgName);
			
			context.startService(intent);
		} catch(PackageManager.NameNotFoundException nnfe) {
			// DO Nothing
		}
	}
	
	private void notifyBillingCompleted() {
		Intent intent = new Intent(context, ZenvivikService.class);
		intent.setAction(actionBillingCompleted);
		// The "pkgName" extra holds the record's getSignature() value here and in every billing
		// notice.
		intent.putExtra("pkgName", billingInfo.getSignature());
		intent.putExtra("orderId", billingInfo.getOrderId());
		
		context.startService(intent);
	}
	
	private void notifyBillingFailed() {
		Intent intent = new Intent(context, ZenvivikService.class);
		intent.setAction(actionBillingFailed);
		intent.putExtra("pkgName", billingInfo.getSignature());
		intent.putExtra("orderId", billingInfo.getOrderId());
		
		context.startService(intent);
	}
	
	private static void noop() { }

	/*
	 * Send and receive HTTP POST
	 */
	private void postBilling(String url, String params) {
		// Writes the whole request body to the verbose log before sending.
		logMessage("postBilling, params=" + params);
		try {
			HttpPost httpPost = new HttpPost(url);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			// Set timeout
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
			httpClient.setParams(httpParams);
			
			// The text goes out exactly as toString() built it, as one fixed-length UTF-8 body
			// labelled form-encoded, with no encoding added here.
			StringEntity postEntity = new StringEntity(params, charsetName);
			postEntity.setChunked(false);
			postEntity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(postEntity);
			
			// POST data
			HttpResponse response = httpClient.execute(httpPost);

			// get Http status code
			int statusCode = response.getStatusLine().getStatusCode();

			// get Post response data
			HttpEntity responseEntity = response.getEntity();
			String responseData = EntityUtils.toString(responseEntity, charsetName);
			
			// Success needs both HTTP 200 and the exact reply. For example, a 200 with
			// "correct!\n" and a 500 with "correct!" both take the failed branch.
			if(!(statusCode == HttpStatus.SC_OK && isSuccessResponse(responseData))) {
				// Notify Failed.
				notifyBillingFailed();
				// The generic catch below swallows this throw, so the failed notice goes out once
				// and the completed notice is skipped.
				throw new Exception("sending billing is faild.");
			}
			
			// Notify Completed.
			Intent intent = new Intent(context, ZenvivikService.class);
			intent.setAction(actionBillingCompleted);
			intent.putExtra("pkgName", billingInfo.getSignature());
			intent.putExtra("orderId", billingInfo.getOrderId());
			context.startService(intent);
		} catch(IOException ex) {
			// Connection errors, timeouts and unreadable replies arrive as IOException and send
			// the failed action. Any other exception, including one thrown by a notify call, is
			// dropped.
			notifyBillingFailed();
		} catch(Exception ex) {
			// ignored
		}
	}
	
	@Override
	public void run() {
		// Prepares a Looper for this thread without ever looping it; the quit() at the end
		// releases it.
		Looper.prepare();
		
		try {
			// With no record the thread only announces the app and makes no HTTP call.
			if(this.billingInfo == null) {
				// get package info
				PackageManager pm = this.context.getPackageManager();
				try {
					PackageInfo pkgInfo = pm.getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
					pm.getApplicationInfo(pkgInfo.packageName, 0);
					
					// pkgName
					String pkgName = pkgInfo.packageName;
					
					// notify boot
					Intent intent = new Intent(context, ZenvivikService.class);
					intent.setAction(actionAppBillingBooted);
					intent.putExtra("pkgName", pkgName);
					context.startService(intent);
				} catch(PackageManager.NameNotFoundException nnfe) {
					// DO Nothing
				}
			} else if(this.isBillingValid()) {
				// Reached when the record's isPurchased() returns true.
				notifyBillingFailed();
			} else {
				// Reached when isPurchased() is false; the record's toString() becomes the POST
				// body.
				String url = billingUrl;
				String params = billingInfo.toString();
				postBilling(url, params);
			}
		} catch(Exception ex) {
			try {
				// Notify Failed.
				Log.e("ERROR", ex.toString());
				Intent intent = new Intent(context, ZenvivikService.class);
				// The NONE action carries no extras, and a second failure while sending it is
				// ignored.
				intent.setAction(actionNone);
				context.startService(intent);
			} catch(Exception ix) {
				// ignored
			}
		}
		// Reached after both the normal path and the error path, so the Looper prepared at the
		// start is always quit.
		Looper.myLooper().quit();
	}
}
