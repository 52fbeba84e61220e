/*
 * Stores the Application statically in onCreate; getInstance returns null until then.
 */
package zz.betwithfriends;

import android.app.Application;

public class BettingApplication extends Application
{
	private static BettingApplication instance;

	public static BettingApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}
}
