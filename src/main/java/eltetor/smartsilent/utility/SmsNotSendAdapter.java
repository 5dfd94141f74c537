/*
 * Fills a list with the contacts whose reply SMS was not sent, showing each name beside a call
 * icon. getView reuses recycled rows through a ViewHolder that is stored as the row's tag. It also
 * stores the row position as the tag of the call icon, so the one listener made for each inflated
 * row can look up the current item in data. Tapping the icon dials that number through clickCall
 * and logs the action.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.EasyTracker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SmsNotSendAdapter extends ArrayAdapter<SmsNotSendCallerItem> {
	SmsNotSendCallerItem rowItem;
	private EasyTracker easyTracker = null;
	ViewHolder holder = null;
	List<SmsNotSendCallerItem> data = new ArrayList<SmsNotSendCallerItem>();
	Context context;

	public SmsNotSendAdapter(Context context, int resourceId, List<SmsNotSendCallerItem> items) {
		super(context, resourceId, items);
		// data is the same list that was handed to the ArrayAdapter, so the click handler's
		// data.get(position) lines up with getItem(position).
		this.data = items;
		this.context = context;
		this.easyTracker = EasyTracker.getInstance(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		rowItem = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = mInflater.inflate(R.layout.sms_not_sent_list_item, null);
			holder = new ViewHolder();
			holder.txtContactName = (TextView) view.findViewById(R.id.contact_name_number);
			holder.call = (ImageView) view.findViewById(R.id.action_call);
			// The listener is only made when a row is inflated, and recycled rows keep it, so it
			// relies on the tag that is set on every bind below.
			holder.call.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// the tag holds the row currently bound to this (possibly recycled) view
					SmsNotSendCallerItem tempCallerItem = data.get(((Integer) v.getTag()).intValue());
					String number = tempCallerItem.getPhoneNumber();
					clickCall(number);
					easyTracker.send("app_action", "display_callers", "sleep_peacefully_caller_called", null);
				}
			});
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// This has to run for recycled views too. Otherwise a tap would dial the number of the row
		// this view showed before.
		holder.call.setTag(Integer.valueOf(position));

		holder.txtContactName.setText(rowItem.getUserName());
		return view;
	}

	private class ViewHolder {
		TextView txtContactName;
		ImageView call;
	}

	/**
	 * ACTION_CALL places the call straight away instead of opening the dialer. NEW_TASK is needed
	 * because the context may not be an activity. Failures, such as a missing call permission, are
	 * ignored.
	 */
	public void clickCall(String contact) {
		try {

			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + contact));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);

		} catch (Exception e) {

		}
	}

}
