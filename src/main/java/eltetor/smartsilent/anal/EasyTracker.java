/*
 * Wraps Google Analytics behind one shared instance: getInstance creates it once and rebinds its
 * Context on every call, and the tracker and activity-reporting methods use that Context. Each
 * send builds a fresh tracker for the property id read from app resources, sets the current
 * screen_name, copies every stored custom dimension onto the hit and sends it. Custom dimensions
 * stay in the instance table and go with all later event and exception hits until a key is
 * overwritten; sendView does not attach them.
 */
package eltetor.smartsilent.anal;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.R;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class EasyTracker {
	private Context context;
	public String screen_name = "";
	/**
	 * Resolved once, at class initialisation, through MyApplication.getMyContext(), so that
	 * context must be available before EasyTracker is first touched.
	 */
	private static final String PROPERTY_ID = MyApplication.getMyContext().getResources().getString(R.string.ga_trackingId);
	/**
	 * Raw table keyed by dimension index (autoboxed Integer) with String values; putting an
	 * existing key replaces its earlier value.
	 */
	private Hashtable customdomensions = new Hashtable();
	private static EasyTracker tracker;

	public static EasyTracker getInstance(Context cntxt) {
		if (tracker == null) {
			tracker = new EasyTracker();
		}
		// The Context is replaced on every call, so the last caller's Context is the one later
		// sends and activity reports use.
		tracker.setContext(cntxt);
		return tracker;
	}

	public void setContext(Context cntxt) {
		context = cntxt;
	}

	/**
	 * Builds a new Tracker on each call rather than caching one, with verbose logging,
	 * advertising-id collection and exception reporting switched on.
	 */
	synchronized public Tracker getGoogleTracker() {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		Tracker t = null;
		if (analytics != null) {
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			t = analytics.newTracker(PROPERTY_ID);
			t.enableAdvertisingIdCollection(true);
			t.enableExceptionReporting(true);
		}

		return t;
	}

	/**
	 * Set a custom dimension sent with every following hit.
	 */
	public void customDimension(int key, String value) {
		// Hashtable rejects null values, so a null value throws NullPointerException here.
		customdomensions.put(key, value);
	}


	/**
	 * This is the event sender method.
	 * The fourth argument is ignored; the event value is always 0.
	 * NB. you can also set a single or array of custom dimension before calling this method
	 * @param category
	 * @param action
	 * @param label
	 */
	public void send(String category, String action, String label, String value) {
		Tracker t = getGoogleTracker();
		t.setScreenName(screen_name);
		// Build and send an Event.
		HitBuilders.EventBuilder ev = new HitBuilders.EventBuilder();
		Set keys = customdomensions.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			// Keys were stored as autoboxed ints, so the cast back to Integer holds for every
			// entry.
			int key = (Integer) i.next();
			ev.setCustomDimension(key, (String) customdomensions.get(key));
		}
		ev.setCategory(category);
		ev.setAction(action);
		ev.setLabel(label);
		ev.setValue(0);
		t.send(ev.build());
	}

	public void send(String category, String action, String label, long value) {
		Tracker t = getGoogleTracker();
		t.setScreenName(screen_name);
		// Build and send an Event.
		HitBuilders.EventBuilder ev = new HitBuilders.EventBuilder();
		Set keys = customdomensions.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			int key = (Integer) i.next();
			ev.setCustomDimension(key, (String) customdomensions.get(key));
		}
		ev.setCategory(category);
		ev.setAction(action);
		ev.setLabel(label);
		ev.setValue(value);
		t.send(ev.build());
	}

	/**
	 * Same screen and dimension handling as the event senders, but builds an exception hit
	 * carrying the given description and fatal flag.
	 */
	public void sendException(String description, boolean fatal) {
		Tracker t = getGoogleTracker();
		t.setScreenName(screen_name);

		HitBuilders.ExceptionBuilder ex = new HitBuilders.ExceptionBuilder();
		Set keys = customdomensions.keySet();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			int key = (Integer) i.next();
			ex.setCustomDimension(key, (String) customdomensions.get(key));
		}
		ex.setDescription(description);
		ex.setFatal(fatal);
		t.send(ex.build());
	}

	/**
	 * The parameter shadows the screen_name field, so the field is left unchanged; the hit is a
	 * bare event labelled "view" with no category, action or custom dimensions.
	 */
	public void sendView(String screen_name) {
		Tracker t = getGoogleTracker();
		t.setScreenName(screen_name);
		t.send(new HitBuilders.EventBuilder().setLabel("view").build());
	}

	/**
	 * Both activity hooks use the Context last passed to getInstance or setContext.
	 */
	public void activityStart(Activity activity) {
		GoogleAnalytics mGa = GoogleAnalytics.getInstance(context);
		mGa.reportActivityStart(activity);
	}

	public void activityStop(Activity activity) {
		GoogleAnalytics mGa = GoogleAnalytics.getInstance(context);
		mGa.reportActivityStop(activity);
	}

}
