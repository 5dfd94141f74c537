/*
 * Feeds a list with one row per entry of the days_alert_array resource, showing each day's name
 * and a tick image. getView reuses recycled rows through a ViewHolder stored as the view tag. It
 * picks the tick image by asking whether MyApplication.SELECTED_WEEK_DAYS contains the 1-based row
 * number as a string.
 */
package eltetor.smartsilent.helper.sleepinpeace;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WeekDayAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Static, so every adapter shares one inflater, and each constructor call replaces it.
	 */
	private static LayoutInflater l_inflater = null;
	private String[] dayLst;

	public WeekDayAdapter(Context c) {
		mContext = c;
		l_inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dayLst = c.getResources().getStringArray(R.array.days_alert_array);
	}

	public int getCount() {
		return dayLst.length;
	}

	/**
	 * Every row returns a null item and an id of 0, so callers must rely on the position itself.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View l_view = convertView;
		ViewHolder l_holder;
		if (convertView == null) {
			l_view = l_inflater.inflate(R.layout.sleepinpeace_day_row_item,
					null);
			l_holder = new ViewHolder();
			l_holder.dayCheck = (ImageView) l_view.findViewById(R.id.day_enable);
			l_holder.dayName = (TextView) l_view.findViewById(R.id.day_name);

			l_view.setTag(l_holder);
		} else {
			l_holder = (ViewHolder) l_view.getTag();
		}

		// Row positions start at 0 but the selection is keyed from 1, so position 0 is looked up
		// as "1".
		if (MyApplication.SELECTED_WEEK_DAYS.contains("" + (position + 1))) {
			l_holder.dayCheck.setImageResource(R.drawable.sleep_com_tick);
		} else {
			l_holder.dayCheck.setImageResource(R.drawable.sleep_com_tick1);
		}
		l_holder.dayName.setText(dayLst[position]);

		return l_view;
	}

	public static class ViewHolder {
		public ImageView dayCheck = null;
		public TextView dayName = null;
	}
}
