/*
 * Binds each IncomingCallerItem to a list row that shows its user name, with a call icon that
 * dials the item's phone number and reports the tap to the tracker. Rows are recycled through a
 * ViewHolder kept in the row's tag. The icon's own tag is refreshed with the position on every
 * bind, so a reused row dials its current item.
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

public class IncomingCallerCustomAdapter extends ArrayAdapter<IncomingCallerItem> {
	Context context;
	/**
	 * Overwritten on every getView call; only the most recently bound item is kept here.
	 */
	IncomingCallerItem	rowItem;
	private EasyTracker easyTracker = null;
	ViewHolder          holder  = null;
	/**
	 * Replaced by the constructor with the list handed to ArrayAdapter, so click lookups by
	 * position see the adapter's items.
	 */
	List<IncomingCallerItem> data = new ArrayList<IncomingCallerItem>();

	public IncomingCallerCustomAdapter(Context context, int resourceId,
			List<IncomingCallerItem> items){
		super(context, resourceId, items);
		this.data 	= items;
		this.context = context;
		easyTracker = EasyTracker.getInstance(context);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View	     view        = convertView;
		rowItem             = getItem(position);
		LayoutInflater mInflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(view == null){
			// Inflated with a null parent, so the root layout parameters from the XML are not
			// applied.
			view  = mInflater.inflate(R.layout.incoming_caller_list_item, null);
			holder          = new ViewHolder();
			holder.txtContactName  = (TextView) view.findViewById(R.id.contact_name_number);
			holder.call          = (ImageView)view.findViewById(R.id.action_call);
			// The listener is attached once per new row; a recycled row keeps it and relies on the
			// tag to find its item.
			holder.call.setOnClickListener(new View.OnClickListener() { // Button Click
				public void onClick(View v) {
					// the tag holds the row currently bound to this (possibly recycled) view
					int clickedPosition = (Integer) v.getTag();
					IncomingCallerItem callerItem = data.get(clickedPosition);
					String number = callerItem.getPhoneNumber();
					clickCall(number);
					easyTracker.send("app_action", "display_callers","smart_silent_caller_called", null);
				}
			});
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Done on both new and recycled rows, after the branch, so a click always resolves to the
		// row's present position.
		holder.call.setTag(position);

		holder.txtContactName.setText(rowItem.getUserName());
		return view;
	}
	// call click action
	public void clickCall(String contact){
		try{
			// ACTION_CALL places the call at once instead of opening the dialer; any failure, such
			// as a missing call permission, is ignored.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+contact));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			context.startActivity(callIntent);
		}catch(Exception e){

		}
	}

	private class ViewHolder{
		ImageView call;
		TextView txtContactName;
	}

}
