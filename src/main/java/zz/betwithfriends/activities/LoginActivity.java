/*
 * Shows a username and password screen and sends the credentials through a request built by
 * BEHandler on a Volley queue that is created on the first attempt. On first run it clears the
 * first-run flag, stores the current time as the last check date, and opens the subscribe screen
 * for non-premium users. If PreferenceManager already reports a logged user, it opens the lobby
 * list and finishes without wiring the login button. A successful response stores the user and the
 * logged flag, then opens the lobby list. The lost-account link opens a mail chooser prefilled
 * with the app version and the device details from createEmailContent.
 */
package zz.betwithfriends.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zz.betwithfriends.R;
import zz.betwithfriends.data.PreferenceManager;
import zz.betwithfriends.utils.connectivity.BEHandler;
import zz.betwithfriends.utils.connectivity.BERequest;

@SuppressWarnings("ALL")
public class LoginActivity extends AppCompatActivity
{
	Context context;
	EditText loginID;
	EditText enterKey;

	/**
	 * Created lazily by login and reused for later attempts.
	 */
	RequestQueue queue;
	PreferenceManager manager;
	/**
	 * Only looked up when no user is logged, so it stays null on the path that skips the form.
	 */
	Button loginButton;

	/**
	 * Takes the shared PreferenceManager at construction, so onCreate can read first-run and login
	 * state before anything else.
	 */
	public LoginActivity()
	{
		manager = PreferenceManager.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		context = this;
		// The subscribe screen is started on top of this one, so the login form is still
		// underneath when it closes.
		if (manager.isFirstRun())
		{
			manager.setFirstRun(false);
			manager.setLastCheckDate(System.currentTimeMillis());
			if (!manager.isPremium())
			{
				Intent subscribeIntent = new Intent(this, SubscribeActivity.class);
				startActivity(subscribeIntent);
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Window w = getWindow();
			// Lets the window extend past the screen decorations.
			w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		TextView lostAccount = (TextView) findViewById(R.id.lost_account);
		// ORs in the underline flag so the view's other paint flags stay set.
		lostAccount.setPaintFlags(lostAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		lostAccount.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Stays null if the package lookup fails, and the subject then leaves the version
				// blank.
				String version = null;
				try
				{
					PackageManager manager = context.getPackageManager();
					PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
					version = info.versionName;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				// ACTION_SENDTO with a mailto URI narrows the chooser to apps that handle email.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", "feedback@mail.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback " + context.getString(R.string.app_name) + " " + (version == null ? "" : version) + " android");
				String text = createEmailContent();
				emailIntent.putExtra(Intent.EXTRA_TEXT, text);
				context.startActivity(Intent.createChooser(emailIntent, "Recover account"));
			}
		});
		loginID = (EditText) findViewById(R.id.loginID);
		enterKey = (EditText) findViewById(R.id.loginKey);
		loginID.setHint("Username");
		loginID.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Swallows Enter key-downs in the username field so they do nothing; every other
				// key is left to default handling.
				return ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER));
			}
		});
		loginID.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{

			}
		});
		enterKey.setHint("Password");
		enterKey.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// The field is disabled before sending so further Enter presses cannot start a
				// second request while one is pending.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					enterKey.setEnabled(false);
					login(loginID.getText().toString(), enterKey.getText().toString());
					return true;
				}
				else
				{
					return false;
				}
			}
		});
		// Already logged users skip the form entirely.
		if (!manager.isLogged())
		{
			loginButton = (Button) findViewById(R.id.login);
			assert loginButton != null;
			loginButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					//noinspection ConstantConditions
					loginButton.setEnabled(false);
					login(loginID.getText().toString(), enterKey.getText().toString());
				}
			});
		}
		else
		{
			startActivity(new Intent(context, LobbyListActivity.class));
			finish();
		}
	}

	/**
	 * Builds the request with one listener for responses and one for errors, then queues it; those
	 * listeners are the only code that re-enables the controls disabled before the call.
	 */
	public void login(final String loginID, final String loginKey)
	{
		if (queue == null)
		{
			queue = Volley.newRequestQueue(context);
		}
		BERequest request = BEHandler.getInstance().loginRequest(loginID, loginKey, new Response.Listener()
		{
			@Override
			public void onResponse(Object response)
			{
				// Nothing happens on a null response, including no change to the controls.
				if (response != null)
				{
					JSONObject jsonResult = new JSONObject();
					String userID = "", userKey = "";
					try
					{
						// Expects a body such as {"data":[{"userID":"7","userKey":"k"}]}; a
						// missing key or an empty array throws here and leaves both fields empty.
						jsonResult = new JSONObject(String.valueOf(response));
						JSONArray jsonData = jsonResult.getJSONArray("data");
						JSONObject jsonObject = jsonData.getJSONObject(0);
						userID = jsonObject.getString("userID");
						userKey = jsonObject.getString("userKey");

					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// Reached even when parsing failed: a body that isn't JSON leaves jsonResult
					// empty and takes the error branch.
					if (jsonResult.has("data"))
					{
						// Both fields stay empty if "data" held no usable first element.
						if (userKey.length() != 0 && userID.length() != 0)
						{
							// Stores the typed login name with the server's userID and userKey;
							// the password is not kept.
							manager.setUser(loginID, userID, userKey);
							// The lobby opens before the logged flag is set, and finish then
							// closes the login screen.
							context.startActivity(new Intent(context, LobbyListActivity.class));
							manager.setLogged(true);
							finish();
						}
						else
						{
							loginButton.setEnabled(true);
							enterKey.setEnabled(true);
							Toast.makeText(context, "No userID & userKey found", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						String error = "";
						try
						{
							error = jsonResult.getString("error");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// If the "error" key is missing, the toast is blank.
						Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
						loginButton.setEnabled(true);
						enterKey.setEnabled(true);
					}
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// A timeout is reported like any other error, and the controls come back so the
				// user can try again.
				Toast.makeText(context, "Local error: " + error, Toast.LENGTH_LONG).show();
				// Null when onCreate took the logged path, which is why only this listener checks
				// it.
				if (loginButton != null)
				{
					loginButton.setEnabled(true);
				}
				enterKey.setEnabled(true);
			}
		});
		queue.add(request);
	}

	public String createEmailContent()
	{
		String version = Build.VERSION.RELEASE;
		int sdk = Build.VERSION.SDK_INT;
		// Joins the SDK level and release name, for example "Android SDK: 28 (9)".
		String androidVersion = "Android SDK: " + sdk + " (" + version + ")\n";
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String deviceModel = "Device Model: " + manufacturer + " " + model + "\n";
		String displayLanguage = "Display language: " +
				Locale.getDefault().getLanguage() +
				"\n";
		// The three leading newlines leave room for the user's message above the device details in
		// the email body.
		String text = "\n\n\n" + androidVersion + deviceModel + displayLanguage;
		return text;
	}
}
