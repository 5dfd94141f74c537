/*
 * Supplies quote text from a database table, filling that table from a bundled asset file or a
 * remote text file. getQuoteDB is the entry point. It caches the quote count in the "max_quotes"
 * preference and loads the asset file when the table is empty. It wraps the index back to 1 once
 * the index passes the count, and starts a background download when ten or fewer quotes remain
 * past the index. Context and preferences are static fields set by loadFile or getQuoteDB, so
 * checkDownloadAvailability and getURLContent depend on one of those having run first.
 */
package eltetor.smartsilent.helper.quotes;

import eltetor.smartsilent.MyApplication;
import eltetor.smartsilent.anal.EasyTracker;
import eltetor.smartsilent.database.DatabaseAdapter;
import eltetor.smartsilent.utility.AppSharedPreference;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

public class InspirationalQuoteStore
{

	private static AppSharedPreference preferences;
	/**
	 * Collects every downloaded quote; nothing clears it, so repeated downloads keep appending.
	 */
	public static ArrayList<String> quoteHeader = new ArrayList<String>();
	private static Context context = null;
	private static EasyTracker easyTracker = null;
	/**
	 * Set by populateQuote for the analytics message sent when reloading the table yields no
	 * quotes.
	 */
	private static String userTrackInfo = "";

	/**
	 * Loads inspirational_quotes.txt and store it in DB
	 * 
	 * @param cntxt
	 */
	public static void loadFile(Context cntxt)
	{
		try
		{
			context = cntxt;
			preferences = new AppSharedPreference(context);
			String filename = "inspirational_quotes.txt";

			// The Hindi asset is used when the saved language, or the app default when none is
			// saved, is hi_IN; every other language gets the default file.
			String locale_lang = preferences.getString("lang");
			if (locale_lang == null || locale_lang.equals(""))
				locale_lang = MyApplication.APP_LANG;

			if (locale_lang.equalsIgnoreCase("hi_IN"))
				filename = "inspirational_quotes_hi.txt";

			InputStream in = readFile((byte) 0, filename);

			parseFileDB(in);

		} catch (Exception e)
		{
		}
	}

	/**
	 * 
	 * @param location
	 *            - where the quotes file is located. 0 = file is in the assets
	 *            folder.
	 * @param path
	 *            - quotes file name
	 * @return InputStream, or null if the file could not be opened
	 */
	private static InputStream readFile(byte location, String path)
	{
		// Only location 0 (assets) is handled; any other value, or an asset that fails to open,
		// returns null, which parseFileDB ignores.
		InputStream in = null;
		switch (location)
		{
			case 0:
				try
				{
					in = context.getAssets().open(path);

				} catch (IOException e)
				{
				}
				break;
			default:
				break;
		}
		return in;
	}

	private static void parseFileDB(InputStream in)
	{
		if (in != null)
		{
			try
			{
				int l_index = 0;
				Scanner configScanner = new Scanner(in);
				while (configScanner.hasNextLine())
				{
					// Every line read is counted, blank ones included, so "quoteText" is set only
					// when the very first line of the file is a quote line.
					l_index++;
					try
					{
						// Parsing each line from the quotes file; the quote text
						// follows the "aksepak" separator.
						String line = configScanner.nextLine().trim();
						if (!"".equals(line) && line.contains("Quote"))
						{

							// quote text is retrieved after splitting on the
							// separator
							String strValue = line.split("aksepak")[1].trim();

							if (l_index == 1)
							{
								preferences.putString("quoteText", strValue);
							}

							// Each quote opens and closes its own database connection.
							DatabaseAdapter db = new DatabaseAdapter(context);
							db.open();
							db.storeQuotesDB(strValue);
							db.close();

						}

					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				if (configScanner != null)
					configScanner.close();
			} catch (Throwable e)
			{
			}

		}
	}

	/**
	 * Get quotes from DB, first it checks DB, if not found, old file is loaded. If
	 * few quotes are left, a download from the server is started
	 * 
	 * @param context
	 * @param i
	 * @return
	 */
	public static String getQuoteDB(Context context, int i)
	{
		InspirationalQuoteStore.context = context.getApplicationContext();
		preferences = new AppSharedPreference(context);
		String quote = "";
		try
		{
			int max_quotes = 0;

			// The cached count is reused when present; otherwise the table is counted and, if that
			// gives 0, the asset file is loaded and the table counted again without caching the
			// result.
			if (preferences.checkContains("max_quotes"))
				max_quotes = preferences.getCustomInt("max_quotes");
			else
			{
				max_quotes = countQuotes(context);
				if (max_quotes > 0)
					preferences.putInt("max_quotes", max_quotes);
				else
				{
					loadFile(context);
					max_quotes = countQuotes(context);
				}
			}

			// Download Quotes From server if less than 10 quotes are
			// left in db
			if (max_quotes > 0 && i <= max_quotes)
			{
				if ((max_quotes - i) <= 10)
				{
					QuoteLoadAsync quote_load_async = new QuoteLoadAsync();
					quote_load_async.execute("start");
				}
			}
			else
			{
				i = 1;
			}

			quote = populateQuote(i, context);
			if (quote != null)
			{
				preferences.putString("quoteText", quote);
			}
			else if (quote.equals("") || quote.equalsIgnoreCase("null"))
			{
				quote = populateQuote(i, context);
				if (quote != null)
					preferences.putString("quoteText", quote);
				else if (quote.equals("") || quote.equalsIgnoreCase("null"))
					quote = preferences.getString("quoteText");
			}

			// Saves the index after any wrap, so callers can read back where the sequence now
			// stands.
			preferences.putInt("quote_i", i);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return quote;
	}

	/**
	 * Downloads the inspirational_quotes file from remote server and stores the
	 * quotes in DB
	 */
	public static void getURLContent()
	{

		StringBuilder content = new StringBuilder();
		try
		{

			URL url = new URL("http://quotes.example/inspirational_quotes.txt");
			URLConnection urlConnection = url.openConnection();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				if (line.contains("Quote"))
				{
					// Apostrophes become spaces before insertion.
					String strValue = line.split("aksepak")[1].trim().replaceAll("'", " ");

					DatabaseAdapter db = new DatabaseAdapter(context);
					db.open();
					db.storeQuotesDB(strValue);
					db.close();
					quoteHeader.add(strValue);
				}
			}
			bufferedReader.close();
			// Removing the cached count makes the next getQuoteDB recount the table with the new
			// rows, and the stored download time is what checkDownloadAvailability compares
			// against.
			preferences.remove("max_quotes");
			Calendar cal = Calendar.getInstance();
			long last_download = cal.getTimeInMillis();
			preferences.strictPutLong("last_download", last_download);
		} catch (Exception e)
		{
		}

	}

	/**
	 * After getting row id, call DB query to get quote text
	 * 
	 * @param mRowId
	 * @return quote_text
	 */
	private static String populateQuote(int mRowId, Context context)
	{
		DatabaseAdapter mDBHelper;
		mDBHelper = new DatabaseAdapter(context);
		mDBHelper.open();
		easyTracker = EasyTracker.getInstance(context);

		// Row id 0 is mapped to 1, and if several rows come back the last row's text wins.
		Cursor quote = mDBHelper.getQuoteByRowid((mRowId == 0) ? 1 : mRowId);
		String quote_text = "";
		quote.moveToFirst();
		while (!quote.isAfterLast())
		{
			int indexOfQuote = quote.getColumnIndex("quote_text");
			quote_text = quote.getString(indexOfQuote);
			quote.moveToNext();
		}
		quote.close();

		// An empty result reloads the asset file and recounts, caching the count when it is
		// positive and sending an analytics event otherwise; the empty text is still returned.
		if (quote_text != null && quote_text.equalsIgnoreCase(""))
		{
			loadFile(context);
			int max_quotes = countQuotes(context);
			Calendar calendar = Calendar.getInstance();
			int cur_hour = calendar.get(Calendar.HOUR_OF_DAY);
			int cur_min = calendar.get(Calendar.MINUTE);
			int date = calendar.get(Calendar.DAY_OF_MONTH);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			String user_name = preferences.getString("s_user_name");
			userTrackInfo = user_name + " | " + "Time = " + year + "." + (month + 1) + "." + date + " "
					+ cur_hour + ":" + cur_min;
			if (max_quotes > 0)
			{

				preferences.putInt("max_quotes", max_quotes);
			}
			else
			{
				easyTracker.send("app_action", "quotes_reinsertion_" + "failed" + " FOR " + userTrackInfo,
						null, null);
			}

		}

		mDBHelper.close();

		return quote_text;

	}

	/**
	 * 
	 * @param context
	 * @return total quote count
	 */
	public static int countQuotes(Context context)
	{
		DatabaseAdapter mDBHelper;
		mDBHelper = new DatabaseAdapter(context);
		mDBHelper.open();

		Cursor noquote = mDBHelper.getQuotesCount();
		noquote.moveToFirst();
		// Defaults to 1 when the cursor has no rows, so an empty result still reports one quote.
		int l_str_t, l_int_noquotes = 1;
		while (!noquote.isAfterLast())
		{
			l_str_t = noquote.getColumnIndex("total_count");
			l_int_noquotes = noquote.getInt(l_str_t);
			noquote.moveToNext();
		}
		noquote.close();
		mDBHelper.close();

		return l_int_noquotes;
	}

	/**
	 * Check download availability to download from server If last modified is
	 * greater than last download, we will download quotes File from server
	 * 
	 */
	public static void checkDownloadAvailability()
	{

		long last_download = preferences.getLong("last_download", 0);

		long last_modified = LastModified("http://quotes.example/inspirational_quotes.txt");

		// Downloads only when the server's Last-Modified time is newer than the stored one; with
		// no stored time (0), any positive value triggers a download.
		if (last_modified > last_download)
			getURLContent();

	}

	/**
	 * Async task to execute in background
	 */
	public static class QuoteLoadAsync extends AsyncTask<String, String, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... strings)
		{

			// The timestamp check and any download run on the task's background thread, never on
			// the UI thread.
			InspirationalQuoteStore.checkDownloadAvailability();

			return null;
		}

		@Override
		protected void onPostExecute(String s)
		{
			super.onPostExecute(s);
		}
	}

	/**
	 * Check whether quote is updated in server side or not
	 * 
	 * @param url
	 * @return last modified date of quote file in LONG format
	 */
	public static long LastModified(String url)
	{
		// The setting is static, so redirect following is turned off for every HttpURLConnection
		// in the process, not just this one.
		HttpURLConnection.setFollowRedirects(false);

		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection) new URL(url).openConnection();
		} catch (MalformedURLException e)
		{
		} catch (IOException e)
		{
		}

		// getLastModified gives 0 when the header is absent, and 0 never exceeds the stored time,
		// so no download follows.
		long date = con.getLastModified();
		con.disconnect();

		return date;

	}
}
