/*
 * Looks up string settings in the private "ConfigRecord" shared preferences, which are opened on
 * first use through AppContext and cached in a static field.
 */
package eltetor.smartsilent.config;

import eltetor.smartsilent.utility.AppContext;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigStore {

	public static SharedPreferences configPreferences;
	private static Context context = null;

	public static String getConfigValue(String parameterName){
		String value = "";
		if(parameterName!=null){
			try{
				if(configPreferences == null && AppContext.getContext() != null)
					configPreferences = AppContext.getContext().getSharedPreferences("ConfigRecord", Context.MODE_PRIVATE);
				// Keys are trimmed, so " name" and "name" match. A null name, a missing key or any
				// exception, including a non-string stored value, leaves the empty string.
				boolean isKey = configPreferences.contains(parameterName.trim());
				if(isKey)
					value = configPreferences.getString(parameterName.trim(), value);
				}catch(Exception e){}

		}
		return value;
	}

}
