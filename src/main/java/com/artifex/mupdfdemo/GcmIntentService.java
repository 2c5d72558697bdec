/*
 * Handles push intents on the IntentService worker thread in two modes chosen by the intent
 * action. A received message reports its receipt to the server, then posts a notification only if
 * its book id matches the stored magazine id, equals "all", or its category is in the stored
 * comma-separated list. Tapping that notification sends an intent with action "notif_clicked" back
 * to this same service, which reports the click and then opens a URL viewer, opens MuPDFActivity,
 * or opens nothing, depending on the notif_type extra. Both server reports run in fire-and-forget
 * AsyncTasks. The instance fields are scratch state that onHandleIntent rewrites for each intent.
 */
package com.artifex.mupdfdemo;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.weldalia.booksforge.gp.ngkidsmay2015.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class GcmIntentService extends IntentService {

	private static final String LOG_TAG = "GCMIntentService";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	String bookId = "";
	String category = "";
	String bookIdSharedPreference = "";
	String categorySharedPreference = "";
	String categories[];
	boolean isCategoryExist = false;

	/**
	 * SENDER_ID is passed as the IntentService name, which names the worker thread.
	 */
	public GcmIntentService() {
		super(SENDER_ID);
	}

	/**
	 * Sends a GET to the mark-received endpoint carrying the device subscriber id and the message
	 * id; any failure, such as a missing phone-state permission or a network error, is caught and
	 * only printed.
	 */
	private void registerNotificationReceived(String notifID) {
		class MarkReceivedTask extends AsyncTask<String, Void, Void> {
			protected Void doInBackground(String... params) {
				String notificationID = params[0];

				try {

					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String imsi = tm.getSubscriberId();

					HttpClient httpclient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(
							httpclient.getParams(), 10000);

					String feedbackUrl = "https://notifications.example/booksforge/notify/mark_recieved/?imsi=" + imsi
							+ "&message_id="
							+ notificationID;

					HttpGet httpget = new HttpGet(feedbackUrl);
					httpclient.execute(httpget);
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		}

		MarkReceivedTask task = new MarkReceivedTask();
		// The two extra nulls are ignored because doInBackground reads only params[0].
		task.execute(notifID, null, null);
	}

	/**
	 * Same request as the received report, but to the mark-clicked endpoint, and it also logs the
	 * response.
	 */
	private void registerNotificationClicked(String notifID) {
		class MarkClickedTask extends AsyncTask<String, Void, Void> {
			protected Void doInBackground(String... params) {
				String notificationID = params[0];

				try {

					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String imsi = tm.getSubscriberId();

					HttpClient httpclient = new DefaultHttpClient();
					HttpConnectionParams.setConnectionTimeout(
							httpclient.getParams(), 10000);

					String feedbackUrl = "https://notifications.example/booksforge/notify/mark_clicked/?imsi=" + imsi
							+ "&message_id="
							+ notificationID;
					Log.w(LOG_TAG, "Feedback url clicked: " + feedbackUrl);

					HttpGet httpget = new HttpGet(feedbackUrl);
					HttpResponse response = httpclient.execute(httpget);
					Log.i(LOG_TAG, "SEND FEEDBACK, " + response.toString());
					Log.i("GCM", "SEND FEEDBACK, " + response.toString());
					httpclient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		}

		MarkClickedTask task = new MarkClickedTask();
		task.execute(notifID, null, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		final Context context = getApplicationContext();


		bookId = extras.getString("bookid", "");
		category = extras.getString("category_id", "");
		// Both preferences are keyed off the magazine_id resource string, and the category list
		// uses that key with "_category" appended.
		bookIdSharedPreference = SharedPreferenceUtility.getValue(getApplicationContext(), getResources().getString(R.string.magazine_id));
		categorySharedPreference = SharedPreferenceUtility.getValue(getApplicationContext(), getResources().getString(R.string.magazine_id)+"_category");
		// Splitting yields the stored ids, for example "3,7" gives ["3","7"], so category "7"
		// matches; an empty stored value gives [""], which matches an absent category, since that
		// defaults to "".
		categories = categorySharedPreference.split(",");

		// Reset here because the field lives on the service instance and would otherwise carry
		// over from an earlier intent.
		isCategoryExist = false;
		for (int i=0; i<categories.length;i++) {

			if (categories[i].equals(category)) {
				isCategoryExist = true;
			}
		}

		String notificationId = "";
		try {
			// Yields null when the key is absent; the id later goes through Integer.parseInt in
			// showNotification, so it must be a decimal int.
			notificationId = extras.getString("notification_id");
		}
		catch (Exception e) {
			e.printStackTrace();
		}


		if (action.contentEquals("notif_clicked")) {
			Log.i(LOG_TAG, "notif action = notif_clicked !!!! ");
		}

		if (extras != null) {

			// contains, not equals, so the "notif_clicked" action set by the generate methods
			// takes this branch.
			if (action.contains("notif_click")) {

				Log.i(LOG_TAG, "Notification clicked");

				registerNotificationClicked(notificationId);

				Intent executionIntent = new Intent();

				// notif_type is "url", "default" or "text" when the intent comes from the generate
				// methods; any other value falls through to MuPDFActivity.
				if (extras.getString("notif_type", "no_type").equals("url")) {

					String URL = extras.getString("url", "error_url");

					executionIntent = new Intent(Intent.ACTION_VIEW);
					executionIntent.setData(Uri.parse(URL));
				}
				else if (extras.getString("notif_type", "no_type").equals("default")) {
					executionIntent = new Intent(context, MuPDFActivity.class);
					executionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				else if (extras.getString("notif_type", "no_type").equals("text")) {
					// A text notification only reports the click; no activity is launched.
					executionIntent = null;
				}
				else {
					Log.i(LOG_TAG, "Notification clicked - default");
					executionIntent = new Intent(context, MuPDFActivity.class);
					executionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}

				if (executionIntent!=null) {
					Log.i(LOG_TAG, "Notification clicked - launching intent");
					// Needed because the activity is started from the application context, not
					// from an activity.
					executionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(executionIntent);
				}

			} else {

				Log.i(LOG_TAG, "Received notification");

				String message = extras.getString("message", "");

				String type = extras.getString("type", "");
				Log.i(LOG_TAG, "notificationID: " + notificationId + ", type: " + type + ", message: " + message);

				// Receipt is reported before filtering, so messages that are filtered out or have
				// an unknown type are still marked received.
				registerNotificationReceived(notificationId);

				// Example: stored id "42" with bookid "42", or bookid "all", or a category found
				// above, all pass; otherwise nothing is shown.
				if (bookId.equals(bookIdSharedPreference) || bookId.equals("all") || isCategoryExist) {
					if (type.equals("text")) {
						generateNotification(context, message, notificationId);
					} else if (type.equals("url")) {
						String url = extras.getString("url", "");
						generateURLNotification(context, message, url, notificationId);
					}
					else if (type.equals("default")) {
						generateWebviewNotification(context, message, notificationId);
					}
				}
			}
		}
	}

	private void generateNotification(Context context, String message, String notificationID) {

		// The tap is routed to this service rather than straight to an activity, so the click can
		// be reported before anything opens.
		Intent notificationIntent = new Intent(context, GcmIntentService.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction("notif_clicked");
		notificationIntent.putExtra("notif_type", "text");
		notificationIntent.putExtra("notification_id", notificationID);

		Log.e(LOG_TAG, "send intent with notification_id: "+notificationID);

		// The time-based request code makes each PendingIntent distinct, so several notifications
		// keep their own extras; FLAG_CANCEL_CURRENT replaces any PendingIntent that still
		// matches.
		PendingIntent contentIntent = PendingIntent.getService(context,
				(int) System.currentTimeMillis(), notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		showNotification(
				context,
				notificationID,
				context.getString(R.string.app_name),
				message,
				contentIntent,
				true,
				false
		);
	}

	private void generateURLNotification(Context context, String message, String url, String notificationID) {

		Intent notificationIntent = new Intent(context, GcmIntentService.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Carries the target URL through the tap so the click branch can build its ACTION_VIEW
		// intent.
		notificationIntent.putExtra("url", url);
		notificationIntent.setAction("notif_clicked");
		notificationIntent.putExtra("notif_type", "url");
		notificationIntent.putExtra("notification_id", notificationID);

		PendingIntent contentIntent = PendingIntent.getService(context,
				(int) System.currentTimeMillis(), notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		showNotification(context,
				notificationID,
				context.getString(R.string.app_name),
				message,
				contentIntent,
				true,
				false);
	}

	private void generateWebviewNotification(Context context, String message, String notificationID) {

		Intent notificationIntent = new Intent(context, GcmIntentService.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.setAction("notif_clicked");
		notificationIntent.putExtra("notif_type", "default");
		notificationIntent.putExtra("notification_id", notificationID);

		PendingIntent contentIntent = PendingIntent.getService(context,
				(int) System.currentTimeMillis(), notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		showNotification(context,
				notificationID,
				context.getString(R.string.app_name),
				message,
				contentIntent,
				true,
				false);
	}

	/**
	 * Builds an expandable big-text notification with the given tap intent and flags, then posts
	 * it under the numeric form of notificationID, so a repeated id replaces the notification
	 * already shown; a null or non-numeric id makes parseInt throw NumberFormatException.
	 */
	public static void showNotification(Context context, String notificationID, String title, String message, PendingIntent contentIntent, boolean autoCancel, boolean ongoing) {

		NotificationCompat.Builder builder;

		// Lollipop and later use not_icon for the small icon; older versions use app_icon. All
		// other settings are the same in both branches.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.not_icon)
					.setAutoCancel(autoCancel)
					.setOngoing(ongoing)
					.setContentTitle(title)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle()
									.setBigContentTitle(title)
									.bigText(message)
					);
		}
		else
		{
			builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.app_icon)
					.setAutoCancel(autoCancel)
					.setOngoing(ongoing)
					.setContentTitle(title)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle()
									.setBigContentTitle(title)
									.bigText(message)
					);
		}

		builder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(Integer.parseInt(notificationID), builder.build());
	}

}
