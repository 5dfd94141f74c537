/*
 * Binds a list of urgent caller items to rows that show each caller's name and a call button, and
 * places a phone call when the button is pressed. getView inflates a row only when no recycled
 * view is given, caching its widgets in a holder and attaching one click listener. Every pass then
 * re-tags the button with the current position, so the listener reads the right item from the data
 * list. clickCall starts a call intent and returns true, or reports the exception and returns
 * false.
 */
package eltetor.smartsilent.utility;

import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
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

public class UrgentCallerCustomAdapter extends ArrayAdapter<UrgentCallerItem> {

	Context context;
	UrgentCallerItem rowItem;
	private EasyTracker easyTracker = null;

	ViewHolder holder = null;
	List<UrgentCallerItem> data = new ArrayList<UrgentCallerItem>();

	public UrgentCallerCustomAdapter(Context context, int resourceId,
			List<UrgentCallerItem> items) {
		super(context, resourceId, items);
		// data refers to the list handed to the superclass, so the click listener's lookup by
		// position matches what getItem returned for that row.
		this.data = items;
		this.context = context;
		easyTracker = EasyTracker.getInstance(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		rowItem = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (view == null) {

			view = mInflater.inflate(R.layout.urgent_caller_list_item, null);
			holder = new ViewHolder();

			holder.txtContactName= (TextView) view
					.findViewById(R.id.contact_name_number);
			holder.call= (ImageView) view.findViewById(R.id.action_call);

			holder.call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Recycled rows carry their current position in the tag
					UrgentCallerItem callerItem = data.get((Integer) v.getTag());
					String contact = callerItem.getPhoneNumber();
					if (clickCall(contact))
						easyTracker.send("app_action","display_callers","sleep_peacefully_caller_called",null);

				}
			});

			view.setTag(holder);

		} else {

			holder = (ViewHolder) view.getTag();
		}
		// This runs for recycled rows too; without it, the button would keep the position of the
		// row it was first built for and dial the wrong number.
		holder.call.setTag(position);
		holder.txtContactName.setText(rowItem.getUserName());

		return view;
	}

	public boolean clickCall(String contact) {
		try {

			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + contact));
			// startActivity needs this flag when the context is not an Activity.
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
			return true;
		} catch (Exception e) {
			easyTracker.sendException(new AnalyticsExceptionParser().getDescription(e), false);
			// Returning false keeps the caller-called event from being sent.
			return false;
		}
	}

	private class ViewHolder {
		TextView txtContactName;
		ImageView call;
	}

}
