// Stand-in for Google app indexing: a page-view action that is never sent anywhere.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Action {

	public static final String TYPE_VIEW = "ViewAction";

	private Action() {
	}

	public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
		return new Action();
	}
}
