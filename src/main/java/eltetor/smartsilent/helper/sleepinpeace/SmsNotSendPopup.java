/*
 * Shows a popup listing the callers held in AppGlobalProp.smsNotSentContactNumbers. Each caller is
 * labelled with its contact name or, if there is none, its raw number. onCreate sets up the layout
 * and heading. onResume rebuilds the list from that shared global each time the activity comes
 * back to the foreground, so entries added while it was paused show up on resume. onCreate,
 * onResume, onBackPressed, onStop and onPause catch any Throwable and report its description to
 * EasyTracker rather than letting it escape. onStart and onStop pair activityStart and
 * activityStop on the tracker.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;
import eltetor.smartsilent.utility.Constants;
import eltetor.smartsilent.utility.SmsNotSendAdapter;
import eltetor.smartsilent.utility.SmsNotSendCallerItem;

import android.app.Activity;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SmsNotSendPopup extends Activity {

	/**
	 * Scratch item reused by the loop in onResume; after the loop it only holds the last entry
	 * built.
	 */
	SmsNotSendCallerItem smsNotSentCallerItem;
	/**
	 * Rows handed to the adapter; replaced by a new list on every onResume.
	 */
	List<SmsNotSendCallerItem> smsNotSentCallerList;
	ListView listView;
	/**
	 * Static, so it is shared by all instances and replaced each time onCreate runs.
	 */
	public static AppSharedPreference preference;
	CustomTextView sms_not_send_title;

	private EasyTracker easyTracker = null;
	String title = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Lifts every StrictMode check for the current thread, so work done here on the main
			// thread draws no StrictMode penalty.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			preference = new AppSharedPreference(SmsNotSendPopup.this);
			easyTracker = EasyTracker.getInstance(SmsNotSendPopup.this);
			setContentView(R.layout.sms_not_sent_popup);

			title = getIntent().getStringExtra("title");
			if (title == null) {
				title = "";
			}
			title = getResources().getString(R.string.app_name);

			sms_not_send_title = (CustomTextView) findViewById(R.id.sms_not_send_title);
			// The heading reads the app name, a hyphen, then the sms_not_send string.
			String set_to_textview = title + "-"
					+ getResources().getString(R.string.sms_not_send);
			sms_not_send_title.setText(set_to_textview);

		} catch (Throwable t) {

			// A failure during setup is only reported, and the activity stays open with whatever
			// views were set before the throw.
			EasyTracker tracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			tracker.sendException(parser.getDescription(t), false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {

			listView = (ListView) findViewById(R.id.sms_not_sent_list_view);
			List<SmsNotSendCallerItem> smsNotSentTemplist = null;
			// The size is read once, so the loop relies on the global list not shrinking while it
			// runs; if it does, get throws and the catch below reports it.
			int callerListSize = AppGlobalProp.smsNotSentContactNumbers.size();
			smsNotSentTemplist = new ArrayList<SmsNotSendCallerItem>();
			smsNotSentCallerList = new ArrayList<SmsNotSendCallerItem>();

			for (int i_count = 0; i_count < callerListSize; i_count++) {
				SmsNotSendCallerItem newitem = AppGlobalProp.smsNotSentContactNumbers
						.get(i_count);
				String tempNumber = newitem.getPhoneNumber();
				// A null or empty name falls back to the number itself, so a caller not in
				// contacts is shown by number.
				String name = Constants.getContactName(
						getApplicationContext(), tempNumber);
				String names = "";
				if (name != null && name.length() > 0) {
					names = name;
				} else {
					names = tempNumber;
				}
				// A fresh item is built rather than editing the global one, so the display name
				// never changes the entry held in AppGlobalProp.
				smsNotSentCallerItem = new SmsNotSendCallerItem();
				smsNotSentCallerItem.setUserName(names);
				smsNotSentCallerItem.setPhoneNumber(tempNumber);
				smsNotSentTemplist.add(smsNotSentCallerItem);
				smsNotSentCallerItem = smsNotSentTemplist.get(i_count);
				smsNotSentCallerList.add(smsNotSentCallerItem);
			}
			// The count goes into both the label and the value; three callers give the label
			// smart_silent_callers_displayed_3 and the value 3.
			easyTracker.send("app_action", "display_callers",
					"smart_silent_callers_displayed_" + callerListSize,
					(long) callerListSize);
			SmsNotSendAdapter adapter = new SmsNotSendAdapter(
					SmsNotSendPopup.this, R.layout.sms_not_sent_list_item,
					smsNotSentCallerList);
			listView.setAdapter(adapter);
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			tracker.sendException(parser.getDescription(t), false);
		}
	}

	/**
	 * Closes the popup; it takes a View so it can be bound as a click handler.
	 */
	public void closeMyPopup(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			finish();
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			tracker.sendException(parser.getDescription(t), false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees when this screen starts and
		// stops.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			tracker.sendException(parser.getDescription(t), false);
		}
	}

	@Override
	protected void onPause() {
		try {
			super.onPause();
		} catch (Throwable t) {
			EasyTracker tracker = EasyTracker
					.getInstance(MyApplication.getMyContext());
			AnalyticsExceptionParser parser = new AnalyticsExceptionParser();
			tracker.sendException(parser.getDescription(t), false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
