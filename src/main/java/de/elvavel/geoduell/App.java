/*
 * Application subclass that starts ACRA crash reporting as the process starts, sending reports as
 * JSON by HTTP PUT to the endpoint configured in the annotation.
 */
package de.elvavel.geoduell;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formUri = "http://crashreports.example:5984/acra-geoduell/_design/acra-storage/_update/report",
				formUriBasicAuthLogin="reporter",
				formUriBasicAuthPassword="<PASSWORD>",
				httpMethod = HttpSender.Method.PUT,
				reportType = HttpSender.Type.JSON)

public class App extends Application {

	@Override
	public final void onCreate() {
		super.onCreate();
		
		ACRA.init(this);
	}
	
}
