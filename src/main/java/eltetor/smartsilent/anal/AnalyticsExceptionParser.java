/*
 * Turns a Throwable into a plain-text description. The description is the throwable's printed
 * stack trace, wrapped between a start marker and an end marker with CRLF line endings. The
 * two-argument form is the Google Analytics ExceptionParser hook and ignores the thread name; the
 * one-argument form builds the same text.
 */
package eltetor.smartsilent.anal;

import com.google.android.gms.analytics.ExceptionParser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class AnalyticsExceptionParser implements ExceptionParser {

	@Override
	public String getDescription(String Thread, Throwable t) {

		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		// A null throwable yields only the two markers with nothing between them.
		if (t != null) {
			t.printStackTrace(printWriter);
		}
		String stacktrace = result.toString();
		printWriter.close();

		return ("****Error start****\r\n" + stacktrace + "****error****\r\n");
	}

	public String getDescription(Throwable t) {

		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		if (t != null) {
			t.printStackTrace(printWriter);
		}
		String stacktrace = result.toString();
		printWriter.close();

		return ("****Error start****\r\n" + stacktrace + "****error****\r\n");
	}

}
