/*
 * Wraps a given Context as an Activity so that getPackageManager answers with the package manager
 * of that context's application context.
 */
package ru.dornezo.zarchiver;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class ZArchiver extends Activity {

	private Context context = null;
	
	public ZArchiver(Context context){
		this.context = context;
	}
	
	@Override
	public PackageManager getPackageManager() {
		return context.getApplicationContext().getPackageManager();
	}
	
}
