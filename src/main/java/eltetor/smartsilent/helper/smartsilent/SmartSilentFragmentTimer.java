/*
 * Shows a popup for picking how long silent mode should last: 15 minutes, 30 minutes,
 * indefinitely, or a duration from an hour spinner. Each choice has a row and a checkbox, and
 * onCheckedChanged keeps one of them checked, recording its code (1 to 4) in int_currentChecked.
 * onResume restores the default choice and saved spinner position from preferences, and
 * onItemSelected tracks the spinner. OK passes the code, the static selectedTime, the spinner
 * position and the MANUAL flag to SmartSilentGlobal.fragmentConfirmOkclick. onAttach casts the
 * host activity to ParentCloseListener and reads parentName: "0" turns the popup into a switch-on
 * variant, and "1" makes OK also close the parent.
 */
package eltetor.smartsilent.helper.smartsilent;

import eltetor.smartsilent.CustomButton;
import eltetor.smartsilent.CustomTextView;
import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;
import eltetor.smartsilent.anal.AnalyticsExceptionParser;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.android.gms.analytics.ExceptionReporter;

import java.util.Calendar;

public class SmartSilentFragmentTimer extends Fragment implements View.OnClickListener,
		AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Set in onAttach from the host activity; both buttons call onParentClose on it.
	 */
	private ParentCloseListener callback;
	private String f_flag = null;
	/**
	 * Static, so it is shared by every instance; each onCreateView replaces it.
	 */
	public static AppSharedPreference preference;
	private EasyTracker easyTracker = null;
	/**
	 * Duration in minutes, read by the OK handler; the hour-spinner choice leaves it unchanged, so
	 * the spinner position carries that duration instead.
	 */
	static int selectedTime = 15;
	CheckBox chkBox_15min=null, chkBox_30min=null, chkBox_forever=null,chkBox_hour=null;
	CustomTextView txt_title_of_mode = null;
	CustomButton btnOk=null,btnCancel=null;
	Spinner spinner = null;
	/**
	 * int_currentChecked codes are 1 = 15 min, 2 = 30 min, 3 = indefinite, 4 = hour spinner.
	 * initialPosition comes from SPINNER_SELECTED_POSITION (-1 when absent) and preferencePosition
	 * from DEFAULT_TIME.
	 */
	int int_currentChecked = 4,initialPosition,preferencePosition;
	Calendar cal = null;
	/**
	 * Spinner position last taken by onItemSelected; -1 until then.
	 */
	int position=-1,dinamicLayout;
	SmartSilentGlobal smartSilentGlobal;
	String parentName,str_manual = null;
	/**
	 * Set by onResume so the next spinner event restores the saved position rather than counting
	 * as a user pick.
	 */
	boolean b_first_load;
	RelativeLayout layout_15min,layout_30min,layout_spinner,layout_indefinitely;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lifts every StrictMode restriction for the current thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		easyTracker = EasyTracker.getInstance(getActivity());
		// When the default handler is Google Analytics' ExceptionReporter, crash descriptions are
		// formatted by AnalyticsExceptionParser.
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	      if (uncaughtExceptionHandler instanceof ExceptionReporter) {
	          ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
	          exceptionReporter.toString();
	          exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
	      }
		preference = new AppSharedPreference(getActivity());
		smartSilentGlobal = new SmartSilentGlobal(getActivity());

		dinamicLayout = R.layout.smartsilent_fragment_timer;
		View rootView = inflater.inflate(dinamicLayout, container, false);

		f_flag=preference.getString("SILENTMODE_POPUP");
		
		layout_15min = (RelativeLayout) rootView.findViewById(R.id.layout_15min);
		layout_30min = (RelativeLayout) rootView.findViewById(R.id.layout_30min);
		layout_spinner = (RelativeLayout) rootView.findViewById(R.id.layout_spinner);
		layout_indefinitely = (RelativeLayout) rootView.findViewById(R.id.layout_indefinitely);
		
		layout_15min.setOnClickListener(this);
		layout_30min.setOnClickListener(this);
		layout_spinner.setOnClickListener(this);
		layout_indefinitely.setOnClickListener(this);
		
		chkBox_15min = (CheckBox) rootView.findViewById(R.id.check_15min);
		chkBox_30min = (CheckBox) rootView.findViewById(R.id.check_30min);
		chkBox_forever = (CheckBox) rootView.findViewById(R.id.check_time_forever);
		chkBox_hour = (CheckBox) rootView.findViewById(R.id.check_hour);
		txt_title_of_mode = (CustomTextView) rootView.findViewById(R.id.txt_smart_silent_popup_confirm_title);
		spinner = (Spinner) rootView.findViewById(R.id.hour_spinner);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
		         R.array.hour_spinner_array, R.layout.title_spinner_item);
		adapter.setDropDownViewResource(R.layout.title_spinner_dropdown);
		spinner.setAdapter(adapter);
		// Temporary index; onItemSelected later moves it to the saved position.
		spinner.setSelection(1);
		
		btnOk = (CustomButton) rootView.findViewById(R.id.btn_ok);
		btnOk.setFocusable(true);
		btnOk.setFocusableInTouchMode(true);
		btnOk.requestFocus();
		
		btnCancel = (CustomButton) rootView.findViewById(R.id.btn_cancel);
		
		chkBox_15min.setOnCheckedChangeListener(this);
		chkBox_30min.setOnCheckedChangeListener(this);
		chkBox_forever.setOnCheckedChangeListener(this);
		chkBox_hour.setOnCheckedChangeListener(this);
		
		if(str_manual != null && str_manual.equalsIgnoreCase("yes"))
			txt_title_of_mode.setText(getResources().getString(R.string.select_mode));
		else
			txt_title_of_mode.setText(preference.getString("SMART_SILENT_MODE"));
		
		spinner.setOnItemSelectedListener(this);
		
		// Parent "0" gives the switch-on variant: other title and OK text, no cancel, and MANUAL
		// stored as "yes". parentName is then cleared, so later checks of it in this instance see
		// null.
		if(parentName != null && parentName.equalsIgnoreCase("0")){
			txt_title_of_mode.setText(getResources().getString(R.string.select_mode2));
			btnOk.setText(getResources().getString(R.string.but_switch_on));
			btnCancel.setVisibility(View.GONE);
			preference.strictPutString("MANUAL", "yes");
			parentName = null;
		}
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// MANUAL is read at click time, so it reflects whatever was stored at creation or
				// resume.
				str_manual = preference.getString("MANUAL");
				smartSilentGlobal.fragmentConfirmOkclick(int_currentChecked,SmartSilentFragmentTimer.selectedTime,position,str_manual,spinner);
				easyTracker.send("ui_action", "button_click","popup_timer_ok_click", null);
				
				// Only parent "1" closes the parent on OK; cancel always closes it.
				if(parentName != null && parentName.equalsIgnoreCase("1"))
					callback.onParentClose();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				easyTracker.send("ui_action", "button_click","popup_timer_cancel_click", null);
				callback.onParentClose();
			}
		});
			
		return rootView;
	}	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		 // Checking one box unchecks the others, and each of those unchecks re-enters here with
		 // isChecked false; updateUserInterface then re-checks the current box. That box is
		 // already checked, so no further event fires. For example, with code 4 and a tap on 30
		 // min: code becomes 2, selectedTime 30, and the hour uncheck re-checks 30 min with no
		 // effect. It also means a tap that clears the current box re-checks it, so one box always
		 // stays checked. The != guards stop a box that is already current being handled twice.
		 if (isChecked) {
 	            if (chkBox_15min.isChecked() && int_currentChecked != 1) {
 	            	int_currentChecked = 1;
 	            	SmartSilentFragmentTimer.selectedTime = 15;
 	            	chkBox_30min.setChecked(false);
 					chkBox_forever.setChecked(false);
 					chkBox_hour.setChecked(false);
 	            } else if (chkBox_30min.isChecked() && int_currentChecked != 2) {
 	            	int_currentChecked = 2;
 	            	SmartSilentFragmentTimer.selectedTime = 30;
 	            	chkBox_15min.setChecked(false);
 					chkBox_forever.setChecked(false);
 					chkBox_hour.setChecked(false);
 	            } else if (chkBox_forever.isChecked() && int_currentChecked != 3) {
 	            	int_currentChecked = 3;
 	            	// 525600 minutes, one year, used as the indefinite duration.
 	            	SmartSilentFragmentTimer.selectedTime = 60*24*365 ;
 	            	chkBox_15min.setChecked(false);
 					chkBox_30min.setChecked(false);
 					chkBox_hour.setChecked(false);
 	            } else if (chkBox_hour.isChecked() && int_currentChecked != 4) {
 	            	int_currentChecked = 4;
 	            	chkBox_15min.setChecked(false);
 					chkBox_30min.setChecked(false);
 					chkBox_forever.setChecked(false);
 	            }
 	                 
 	       } else {
 	            updateUserInterface(int_currentChecked);
 	       }
		 
		 btnOk.requestFocus();
		
	}

	/**
	 * Logs the cancel and calls closeMyPopup; any Throwable is reported to analytics instead of
	 * propagating.
	 */
	public void cancelThis(View view) {
		try {
			easyTracker.send("ui_action", "button_click","SmartSilentModePopupNewConfirm_cancel_click", null);
			closeMyPopup(null);
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication
					.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser()
					.getDescription(t), false);
		}
	}
	
	public void closeMyPopup(View v) {
	}
	
	/**
	 * Checks the box for a code; onCheckedChanged then updates int_currentChecked and clears the
	 * others. Codes outside 1 to 4 change nothing.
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
        }                 
    }
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
				
			// The first event after onResume restores the saved position, storing 0 when none was
			// saved. That setSelection may fire another event, which takes the else branch.
			if(b_first_load){
				if (initialPosition==-1) {
					preference.strictPutInt("SPINNER_SELECTED_POSITION", 0);
					initialPosition = 0;
				}
				b_first_load = false;
				spinner.setSelection(initialPosition);
			}else{
					// With the hour spinner as default (4), each selection also checks the hour
					// box. Otherwise the first selection here only records the position and sets
					// preferencePosition to 4, so an event from restoring the position does not
					// override a non-hour default; later selections check the hour box.
					if (preferencePosition == 4){
						this.position = position;
						this.spinner.setSelection(position);
						updateUserInterface(preferencePosition); 
					} else{
						this.position = position;
						spinner.setSelection(position);
						String item = (String) spinner.getSelectedItem();
						preferencePosition = 4;
					}
			}
				
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		  
		try {
			// DEFAULT_TIME holds a code 1 to 4; its box is checked here.
			preferencePosition = preference.getInt("DEFAULT_TIME");
			updateUserInterface(preferencePosition); 
			initialPosition = preference.getInt("SPINNER_SELECTED_POSITION", -1);
			b_first_load = true;
			
			if(parentName != null && parentName.equalsIgnoreCase("0"))
				preference.strictPutString("MANUAL", "yes");
				
		} catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t),false);
		}
	}
	
	/**
	 * Ends the host activity.
	 */
	public void callFinish(){
		getActivity().finish();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
	        // If the activity does not implement the interface, the ClassCastException is reported
	        // and callback stays null.
	        callback = (ParentCloseListener) activity;
	        parentName = callback.getParentName();
        }
        catch (Throwable t) {
			EasyTracker _easyTracker = EasyTracker.getInstance(MyApplication.getMyContext());
			_easyTracker.sendException(new AnalyticsExceptionParser().getDescription(t),false);
		}
    }
	
	/**
	 * Implemented by the host: it closes the popup, and its parent name "0" or "1" selects the
	 * behaviours above.
	 */
	public interface ParentCloseListener {
        public void onParentClose();
        
        public String getParentName();
    }

	@Override
	public void onClick(View v) {
		// A tap anywhere on a row checks that row's box, and onCheckedChanged handles the
		// exclusivity.
		switch(v.getId()){
		case R.id.layout_30min:
			chkBox_30min.setChecked(true);
			break;
			
		case R.id.layout_indefinitely:
			chkBox_forever.setChecked(true);
			break;
			
		case R.id.layout_15min:
			chkBox_15min.setChecked(true);
			break;
			
			case R.id.layout_spinner:
				chkBox_hour.setChecked(true);
				break;
		}
		
	}
	
	
}
