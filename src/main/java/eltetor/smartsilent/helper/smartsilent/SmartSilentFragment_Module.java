/*
 * Presents four mutually exclusive duration choices (15, 30, a number of hours picked from a
 * spinner, and indefinite) and passes the chosen code, minutes value and spinner position to
 * SmartSilentGlobal.fragmentConfirmOkclick when OK is tapped. The lifecycle order matters:
 * onAttach reads the host's ParentCloseListener and parent name, onCreateView wires the views and
 * listeners, and onResume restores the saved default choice and spinner position. Row taps and
 * spinner picks all lead to checkbox changes, and onCheckedChanged keeps a single box checked
 * while it updates int_currentChecked and selectedTime. onResume shows either the picker or the
 * disable button based on MyApplication.IS_SMART_SILENT_ON. It then starts a background task that
 * ends in smartSilentUpdate, which writes the active-state message.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.AppGlobalProp;
import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.ExceptionReporter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SmartSilentFragment_Module extends Fragment implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Static, so every instance shares it; each onCreateView replaces it, and disableAction does
	 * nothing while it is still null.
	 */
	public static AppSharedPreference preference;
	private String f_flag = null;
	
	private EasyTracker easyTracker = null;

	private boolean b_first_load;

	/**
	 * Static value shared across instances; onCheckedChanged sets it to 15, 30 or 525600, while
	 * the hour choice leaves it unchanged and relies on the spinner position instead.
	 */
	static int selectedTime = 15;
	SmartSilentGlobal smartSilentGlobal;

	View view = null;
	RelativeLayout layout_15min, layout_30min, layout_spinner,
			layout_indefinitely;
	CheckBox chkBox_15min = null;
	CheckBox chkBox_30min = null;
	CheckBox chkBox_forever = null;
	CheckBox chkBox_hour = null;
	CustomTextView txt_title_of_mode = null;

	CustomButton btnOk = null;
	Spinner spinner = null;
	int initialPosition;
	/**
	 * Code of the checked box: 1 = 15, 2 = 30, 3 = indefinite, 4 = hours from the spinner, the
	 * same scheme updateUserInterface uses for the values read from DEFAULT_TIME.
	 */
	int int_currentChecked = 4;
	Calendar cal = null;
	/**
	 * position stays -1 until onItemSelected records a spinner pick; preferencePosition holds the
	 * DEFAULT_TIME code loaded in onResume.
	 */
	int position = -1, preferencePosition;

	String str_manual = null;
	CustomButton btnDisable = null;
	int dinamicLayout;

	CustomTextView ss_text1 = null;
	LinearLayout lview = null;
	
	private Calendar mCalendar = null;
	
	LinearLayout layoutTimerViews = null;
	private ParentCloseListener callback;
	
	String parentName;
	
	LinearLayout disableBtnLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		easyTracker = EasyTracker.getInstance(getActivity());
		Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
	    if (myHandler instanceof ExceptionReporter) 
	    {
	        ExceptionReporter exceptionReporter = (ExceptionReporter)myHandler;
	        exceptionReporter.toString();
	        exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
	    }
	    
	    preference = new AppSharedPreference( getActivity() );
	    smartSilentGlobal = new SmartSilentGlobal( getActivity() );

		dinamicLayout = R.layout.smartsilent_fragment;

		view = inflater.inflate(dinamicLayout, container, false);
		
		f_flag = preference.getString("SILENTMODE_POPUP");

		layout_15min = (RelativeLayout) view.findViewById(R.id.layout_15min);
		layout_30min = (RelativeLayout) view.findViewById(R.id.layout_30min);
		layout_spinner = (RelativeLayout) view.findViewById(R.id.layout_spinner);
		layout_indefinitely = (RelativeLayout) view.findViewById(R.id.layout_indefinitely);
		btnDisable = (CustomButton) view.findViewById(R.id.btn_disable);
		
		ss_text1 = (CustomTextView) view.findViewById(R.id.ss_text1);

		layout_15min.setOnClickListener(this);
		layout_30min.setOnClickListener(this);
		layout_spinner.setOnClickListener(this);
		layout_indefinitely.setOnClickListener(this);

		chkBox_15min = (CheckBox) view.findViewById(R.id.check_15min);
		chkBox_30min = (CheckBox) view.findViewById(R.id.check_30min);
		chkBox_forever = (CheckBox) view.findViewById(R.id.check_time_forever);
		chkBox_hour = (CheckBox) view.findViewById(R.id.check_hour);
		txt_title_of_mode = (CustomTextView) view.findViewById(R.id.txt_smart_silent_popup_confirm_title);

		spinner = (Spinner) view.findViewById(R.id.hour_spinner);

		final ArrayAdapter<CharSequence> l_adapter = ArrayAdapter
				.createFromResource(getActivity(),
						R.array.hour_spinner_array,
						R.layout.title_spinner_item);
		l_adapter
				.setDropDownViewResource(R.layout.title_spinner_dropdown);
		spinner.setAdapter(l_adapter);
		// Index 1 is only a starting value; onItemSelected later moves the spinner to the stored
		// SPINNER_SELECTED_POSITION.
		spinner.setSelection(1);

		btnOk = (CustomButton) view.findViewById(R.id.btn_ok);
		btnOk.setFocusable(true);
		btnOk.setFocusableInTouchMode(true);
		btnOk.requestFocus();

		 chkBox_15min.setOnCheckedChangeListener(this);
		 chkBox_30min.setOnCheckedChangeListener(this);
		 chkBox_forever.setOnCheckedChangeListener(this);
		 chkBox_hour.setOnCheckedChangeListener(this);
		 
		 layoutTimerViews = (LinearLayout) view.findViewById(R.id.layout_hole_view);
		 
		 lview = (LinearLayout) view.findViewById(R.id.ss_text);
		 disableBtnLayout = (LinearLayout) view.findViewById(R.id.disable_btn_layout);
		
		// str_manual is set only by the OK handler, so a fresh view falls through to the stored
		// mode title.
		if (str_manual != null && str_manual.equalsIgnoreCase("yes")) {

			txt_title_of_mode.setText(getResources().getString(
					R.string.select_mode));

		} else {

			txt_title_of_mode.setText(preference.getString(
					"SMART_SILENT_MODE", ""));

		}
		
		spinner.setOnItemSelectedListener(this);

		
		// A parent name of "0" switches to the switch-on labels and stores MANUAL as "yes";
		// parentName is then cleared so this runs once per attach.
		if( parentName != null && parentName.equalsIgnoreCase("0") ) 
		{
			txt_title_of_mode.setText(getResources().getString(R.string.select_mode2));
			btnOk.setText(getResources().getString(R.string.but_switch_on));
			preference.strictPutString("MANUAL", "yes");
			parentName = null;
		}

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Re-read on every tap because the disable button and the "0" parent path can both
				// rewrite MANUAL after the view is built.
				str_manual = preference.getString("MANUAL", "");

				smartSilentGlobal.fragmentConfirmOkclick(int_currentChecked,
						selectedTime, position, str_manual,spinner);
					
				easyTracker.send("ui_action", "button_click", "tool_timer_ok_click", null);
				
				if( parentName != null && parentName.equalsIgnoreCase("1") ) 
				{
					callback.onParentClose();
				}

			}
		});

		btnDisable.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The finally block makes sure the disable step and the MANUAL flag are applied
				// even if sending the tracking event throws.
				try
				{
					easyTracker.send("ui_action", "button_click", "tool_timer_cancel_click", null);
				}
				catch( Exception ex )
				{	
				}
				finally
				{
					disableAction();
					preference.strictPutString("MANUAL", "yes");
				}
				
			}
		});
		
		return view;

	}

	/**
	 * Runs for every box change, including the ones made here through setChecked, so unchecking
	 * the other boxes re-enters this method with isChecked false.
	 */
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {

		if (isChecked) {
			// The previously chosen box is still checked at this point, but its code equals
			// int_currentChecked, so these guards pass over it and pick out the box that was just
			// checked.
			if (chkBox_15min.isChecked() && int_currentChecked != 1) {

				// The new code is stored before the other boxes are unchecked, so the nested calls
				// restore the new box rather than the old one. Example: with code 4 and the 15 box
				// ticked, code becomes 1, unchecking the hour box re-enters with false, and
				// updateUserInterface(1) finds the 15 box already checked.
				int_currentChecked = 1;
				selectedTime = 15;
				chkBox_30min.setChecked(false);
				chkBox_forever.setChecked(false);
				chkBox_hour.setChecked(false);

			} else if (chkBox_30min.isChecked() && int_currentChecked != 2) {

				int_currentChecked = 2;
				selectedTime = 30;
				chkBox_15min.setChecked(false);
				chkBox_forever.setChecked(false);
				chkBox_hour.setChecked(false);

			} else if (chkBox_forever.isChecked() && int_currentChecked != 3) {

				int_currentChecked = 3;
				// 525600 equals 365 × 24 × 60.
				selectedTime = 525600;
				chkBox_15min.setChecked(false);
				chkBox_30min.setChecked(false);
				chkBox_hour.setChecked(false);

			} else if (chkBox_hour.isChecked() && int_currentChecked != 4) {

				// selectedTime keeps its previous value; the number of hours travels as the
				// spinner position passed alongside it on OK.
				int_currentChecked = 4;
				chkBox_15min.setChecked(false);
				chkBox_30min.setChecked(false);
				chkBox_forever.setChecked(false);

			}

		} else {
			// A box was cleared, so the box for the current code is checked again; tapping the
			// active choice therefore never leaves the panel with nothing selected.
			updateUserInterface(int_currentChecked);
		}

		btnOk.requestFocus();

	}

	public void cancelThis(View v) {
		easyTracker.send("ui_action", "button_click", "SmartSilentModePopupNewConfirm_cancel_click", null);
		closeMyPopup(null);
	}

	public void closeMyPopup(View v) {

	}

	/**
	 * Checks the box for a code, and a code outside 1–4 changes nothing. Checking a box fires
	 * onCheckedChanged, which is what updates int_currentChecked and selectedTime.
	 */
	public void updateUserInterface(int int_currentChecked) {

		switch (int_currentChecked) {

		case 1:

			chkBox_15min.setChecked(true);
			break;

		case 2:

			chkBox_30min.setChecked(true);
			break;

		case 3:

			chkBox_forever.setChecked(true);
			break;

		case 4:

			chkBox_hour.setChecked(true);
			break;

		default:
			break;
		}

	}

	/**
	 * The position parameter shadows the field, hence this.position below.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedView,
			int position, long id) {

		// onResume sets b_first_load, so the first selection event after each resume is treated as
		// the restore step. A missing stored position (-1) is saved as 0.
		if (b_first_load) {
			if (initialPosition == -1) {
				preference.strictPutInt("SPINNER_SELECTED_POSITION", 0);
				initialPosition = 0;
			}

			b_first_load = false;
			// If this differs from the current item, the spinner fires again and, with
			// b_first_load now false, the else branch records it.
			spinner.setSelection(initialPosition);

		} else {
			// When hours is the default, every pick also re-checks the hour box. Otherwise the
			// first pick only records the position and sets preferencePosition to 4, so later
			// picks take this branch.
			if (preferencePosition == 4) {
				this.position = position;
				spinner.setSelection(position);
				updateUserInterface(preferencePosition);
			} else {
				this.position = position;
				spinner.setSelection(position);
				String selectedItem = (String) spinner.getSelectedItem();
				preferencePosition = 4;
			}

		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// nothing
	}

	@Override
	public void onResume() {

		super.onResume();
		
		try{
			String s = MyApplication.APP_READY;
			
			// Example: a stored 2 checks the 30 box, and the resulting onCheckedChanged sets code
			// 2, selectedTime 30, and unchecks the hour box.
			preferencePosition = preference.getInt("DEFAULT_TIME");

			updateUserInterface(preferencePosition);

			initialPosition = preference.getInt("SPINNER_SELECTED_POSITION",
					-1);

			b_first_load = true;

			if( parentName != null && parentName.equalsIgnoreCase("0") ) 
			{
				preference.strictPutString("MANUAL", "yes");
			}
		
			try
			{
				// The task does its preference and tracker setup on a worker thread, then calls
				// smartSilentUpdate from onPostExecute.
				SmartSilentResume smartSilentResume = new SmartSilentResume();
			    smartSilentResume.execute("start");
			    // done in background thread
			}
			catch( Throwable ex )
			{	
			}
			
			String strOn = MyApplication.IS_SMART_SILENT_ON;
			
			// While the mode is on, the duration picker is hidden and only the disable button
			// shows; otherwise the button area is invisible but still takes up layout space.
			if( strOn != null && strOn.equalsIgnoreCase("yes") )
			{
				layoutTimerViews.setVisibility(View.GONE);
				btnDisable.setVisibility(View.VISIBLE);
				disableBtnLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutTimerViews.setVisibility(View.VISIBLE);
				btnDisable.setVisibility(View.GONE);
				disableBtnLayout.setVisibility(View.INVISIBLE);
			}
		}
		catch( Throwable ex )
		{	
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex) , false);
		}
	}
	
	public void callFinish()
	{
		getActivity().finish();
	}

	@Override
	public void onAttach(Activity activity) 
	{

	    super.onAttach(activity);
	    
	    try
	    {
	    
		    // The host activity must implement ParentCloseListener; if it does not, the cast error
		    // is sent to analytics instead of propagating.
		    callback = (ParentCloseListener) activity;
		    
		    parentName = callback.getParentName();		    
	    }
	    catch( Throwable ex )
		{	
		    EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(ex) , false);
		}
	}
	
	/**
	 * getParentName returns a tag that this fragment compares with "0" (switch-on labels, MANUAL
	 * set to "yes") and "1" (onParentClose called after OK).
	 */
	public interface ParentCloseListener
	{
	    public void onParentClose();
	    
	    public String getParentName();
	}

	/**
	 * A row tap only checks its box, and onCheckedChanged does the rest, so the spinner row
	 * selects the hour choice.
	 */
	@Override
	public void onClick(View v) {
		
		switch( v.getId() )
		{
		    case R.id.layout_15min:
		    		chkBox_15min.setChecked(true);
		    		break;
		    		
		    case R.id.layout_30min:
		    	chkBox_30min.setChecked(true);
		    	break;
		    	
		    case R.id.layout_spinner:
		    	chkBox_hour.setChecked(true);
		    	break;
		    	
		    case R.id.layout_indefinitely:
		    	chkBox_forever.setChecked(true);
		    	break;
		    	
		    default :
		    	break;
		    		
		}
	}
	
	/**
	 * Builds the active-state message from the end time in smartSilentGlobal's calendar, in
	 * 12-hour form.
	 */
	public void smartSilentOn()
	{		
		View line = view.findViewById(R.id.bkrule1);
		line.setVisibility(View.GONE);
		
		Calendar cal = smartSilentGlobal.getCalendar();
		
		int hour = cal.get( Calendar.HOUR_OF_DAY );
		int min = cal.get( Calendar.MINUTE );
		
		lview.setVisibility(View.VISIBLE);
		
		String time = "";
		Calendar mycal = Calendar.getInstance();
		int todayDate = mycal.get(Calendar.DATE);
		int alarmSetDate = cal.get(Calendar.DATE);
		
		ss_text1.setText( getResources().getString(R.string.smartsilenton) + getResources().getString(R.string.smartsilenton2) );
		
		String ampm = " AM";
		
		// Converts to 12-hour form. For example, 14:07 gives "2:07 PM", 12:30 stays "12:30 PM",
		// and 0:05 gives "12:05 AM".
		if(hour >= 12)
		{
			ampm = " PM";
		}
		
		if(hour > 12)
		{
			hour -= 12;
		}
		if(hour == 0)
		{
			hour = 12;
		}
		
		// Compares day-of-month values. Example: an end time of 2:07 PM on March 5, viewed on the
		// 4th, gives "Mar 5 2:07 PM", with the month name always in US English.
		if(alarmSetDate != todayDate) 
		{
			String date = "";
			date = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
			date += " " + cal.get(Calendar.DATE);
			time = date + " " + time;
		}
		
		// Minutes under 10 get a leading zero, so 7 shows as "07".
		String hour_min = "" + hour + ":" + min + ampm;
		if( min < 10 )
		{
			hour_min = "" + hour + ":0" + min + ampm;
		}
		
		time = time + hour_min;
		
		int preferencePosition = preference.getInt("DEFAULT_TIME");
		String smsOn = preference.getString( "SEND_SMS_ON", "" );
		
		// Code 3 drops the time and the smartsilenton0 text entirely; if SEND_SMS_ON is "no", the
		// time is shown with the smartsilenton2 ending, and otherwise with the smartsilenton1
		// ending.
		if( preferencePosition == 3 || smsOn.equalsIgnoreCase("no") )
		{
			String till = getResources().getString(R.string.smartsilenton0);
			String space = " ";
			
			if( preferencePosition == 3 )
			{
				time = "";
				till = "";	
				space = "";
			}
			
			ss_text1.setText( getResources().getString(R.string.smartsilenton) +  space + till + space + time + getResources().getString(R.string.smartsilenton2) );
		}
		else
		{
			if( hour == -1 )
			{
				ss_text1.setText( getResources().getString(R.string.smartsilenton) +  getResources().getString(R.string.smartsilenton1));
			}
			else
			{
				ss_text1.setText( "" + getResources().getString(R.string.smartsilenton) +  " " +  getResources().getString(R.string.smartsilenton0) + " " +  time + getResources().getString(R.string.smartsilenton1));
			}
		}
	}
	
	/**
	 * If the flag is "yes", opens SmartSilentDisable; if it is null or empty, resets the stored
	 * state here (flag "no", hour and minute -1, caller list cleared). Any other non-empty flag
	 * changes nothing.
	 */
	public void disableAction()
	{
		try
		{
			if( preference != null )
			{	
				String str = MyApplication.IS_SMART_SILENT_ON;
				if( str != null && str.length() > 0 )
				{
					if( str.equalsIgnoreCase("yes") )
					{
						Intent newIntent = new Intent( getActivity(), SmartSilentDisable.class );
						// FLAG_ACTIVITY_NO_HISTORY drops the activity from the back stack once the
						// user leaves it.
						newIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
						startActivity( newIntent );
					}
				}
				else 
				{
					MyApplication.IS_SMART_SILENT_ON = "no";
		            preference.strictPutString( "isSmartSilentOn", "no" );
		            preference.strictPutInt( "hourofday", -1 );
		            preference.strictPutInt( "minute", -1 );
		            smartSilentGlobal.clearCallerList();
				}
	            
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Chooses between the active message and the plain view from the in-memory flag; any exception
	 * is swallowed.
	 */
	public void smartSilentUpdate()
	{
		try
		{
			String strOn = MyApplication.IS_SMART_SILENT_ON;
			if( strOn != null && strOn.equalsIgnoreCase("yes") )
			{
				smartSilentOn();
			}
			else
			{
				lview.setVisibility(View.GONE);
				smartSilentOff();
			}
		}
		catch( Exception ex )
		{
		}
	}
	
	/**
	 * Restores the divider that smartSilentOn hides.
	 */
	public void smartSilentOff()
	{
		try
		{
			View line = view.findViewById(R.id.bkrule1);
			line.setVisibility(View.VISIBLE);
		}
		catch( Exception ex )
		{	
		}
	}
	
	/**
	 * 
	 * To execute in background thread asynchronously
	 *
	 */
	private class SmartSilentResume extends AsyncTask<String, String, String> {

	    private int rowCount = 0;
	    
	    String smartOn;
	    
	    @Override
		protected void onPreExecute() { 
	    						
	    }
	    
	    @Override
	    protected String doInBackground(String... l_params) {

	        String l_status = "completed";
	    	
	    	 try {
	                // Reports app activation to the Facebook SDK event logger; a failure is
	                // ignored so the rest of the setup still runs.
	                AppEventsLogger.activateApp( getActivity(), AppGlobalProp.App_Id);
	        	} catch ( Exception e) {
	        }
	    	
	    	 // An absent or empty SILENTMODE_POPUP is stored as "yes", so later reads see a value.
	    	 smartOn = preference.getString("SILENTMODE_POPUP");
	    	 
	    	 if( smartOn == null || smartOn.equalsIgnoreCase("") )
			 {
	    		 preference.strictPutString("SILENTMODE_POPUP", "yes");
				 smartOn = "yes";	
			 }
	    	 
	    	 try
			 {
	    		 easyTracker = EasyTracker.getInstance(getActivity());
			 }
			 catch( Exception ex )
			 {	
			 }
	    	 
	    	 mCalendar = new GregorianCalendar();
	    	 mCalendar.setTimeInMillis(System.currentTimeMillis());
	        
	        return l_status ;
	    }
	    
	    @Override
		protected void onProgressUpdate(String... l_text) {
	        
	    }

	    @Override
		protected void onPostExecute(String l_result) {
	    	
	    	// onPostExecute runs on the main thread, so the view changes in smartSilentUpdate
	    	// happen on the UI thread.
	    	smartSilentUpdate();
	    }
	}
	
}
