/*
 * Splash screen that gathers startup data before opening HomeActivity. After the consent prompt
 * completes or fails, it fetches remote config, builds the shared Insertion and menu Index
 * (falling back to a bundled JSON asset), starts the live-event listener and loads the magazine
 * from the network or its cache. Then loadDatas sets push notification types, optionally shows an
 * interstitial, and prepareAndStartApp reads user, read, bookmark and campaign data from files.
 * startApp opens HomeActivity only when mAdFinished and mDataLoaded are both set, and shows a
 * no-connection dialog when the menu or insertion is missing. Launcher shortcuts are built on a
 * separate thread that reports back through handler.
 */
package com.zenlano.lib.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.batch.android.Batch;
import com.batch.android.PushNotificationType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryConsentListener;
import com.ogury.core.OguryError;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.managers.BookmarkManager;
import com.zenlano.lib.managers.EventManager;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.managers.SmartAdManager;
import com.zenlano.lib.managers.ToasterManager;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.objects.EventInfeed;
import com.zenlano.lib.objects.Index;
import com.zenlano.lib.objects.Insertion;
import com.zenlano.lib.objects.Mag;
import com.zenlano.lib.tools.Connectivity;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends BaseActivity {
	public static final String TAG = "LauncherActivity";

	/**
	 * Both flags are reset in onStart and must both be true before startApp leaves for
	 * HomeActivity.
	 */
	private boolean mAdFinished;
	private boolean mDataLoaded;
	/**
	 * Receives the shortcut thread's message, whose bundle maps each shortcut title to an optional
	 * icon bitmap.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage: "+msg.toString());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
				List<ShortcutInfo> shortcutInfos = new ArrayList<>();
				Bundle bundle = msg.getData();
				if (BaseHomeActivity.mInsertion.mShortcutsInfos != null) {
					for (Insertion.Shortut info : BaseHomeActivity.mInsertion.mShortcutsInfos) {

						// A shortcut is built only when it has a non-empty title and a deep link;
						// the title serves as both its id and its short label.
						if(info.title != null && !"".equalsIgnoreCase(info.title)
								&& info.deep_link !=null && !"".equalsIgnoreCase(info.deep_link)){

							ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getApplicationContext(), info.title)
									.setShortLabel(info.title)
									.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(info.deep_link)));


							// An icon is set only when one is configured and the message bundle
							// holds a bitmap under that title.
							if (!"".equalsIgnoreCase(info.icon_android) && bundle.getParcelable(info.title)!=null) {
								builder.setIcon(Icon.createWithBitmap((Bitmap) bundle.getParcelable(info.title)));
							}
							if (info.subtitle != null && !"".equals(info.subtitle)){
								builder.setLongLabel(info.subtitle);
							}

							shortcutInfos.add(builder.build());
						}

						// An empty shortcut list removes all dynamic shortcuts rather than
						// publishing none.
						if (!shortcutInfos.isEmpty()) {
							shortcutManager.setDynamicShortcuts(shortcutInfos);
						}else{
							shortcutManager.removeAllDynamicShortcuts();
						}
					}
					super.handleMessage(msg);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);

		//Check rotation
		Utils.lockScreen(this);
		// Configuration loading waits for the consent prompt, and runs on both completion and
		// error so startup never stalls there.
		OguryChoiceManager.ask(this, new OguryConsentListener() {
			@Override
			public void onComplete(OguryChoiceManager.Answer answer) {
				Log.d("BaseActivity", "OguryChoiceManager ask : onComplete (" + answer.name() + ")");
				getConfiguration();
			}

			@Override
			public void onError(OguryError oguryError) {
				Log.d("BaseActivity", "OguryChoiceManager ask : onError (" + oguryError.getMessage() + ")");
				getConfiguration();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Resetting on every start makes a returning launcher wait for the whole sequence again
		// before opening HomeActivity.
		mAdFinished = false;
		mDataLoaded = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Xiti.getInstance(this).sendScreenOther("launch");
		SmartAdManager.getInstance().resume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SmartAdManager.getInstance().destroy();
	}


	/**
	 * Firebase
	 */
	private void getConfiguration() {

		mAdFinished = false;

		//Init firebase remote config
		mRemoteConfig = FirebaseRemoteConfig.getInstance();
		// Remote config fetches are limited to one per hour, and the bundled XML defaults apply
		// until fetched values are activated.
		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
		mRemoteConfig.setConfigSettingsAsync(configSettings);
		mRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);
		activateFetchConfiguration();

	}

	private void activateFetchConfiguration() {
		if(mRemoteConfig != null && !isFinishing()) {

			//Récupérer la durée du cache
			mRemoteConfig.getLong("and_cache_duration");
			try {
				// Fetches with a 600-second cache expiration; on success the fetched values are
				// activated.
				mRemoteConfig.fetch(600)
						.addOnCompleteListener(this, new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								if (task.isSuccessful()) {
									mRemoteConfig.activate();
									Log.i(TAG, "Firebase fetch succeeded");
								} else {
									Log.i(TAG, "Firebase fetch failed");
								}

								// setConfiguration runs whether the fetch succeeds or fails, so
								// startup continues with defaults or cached values.
								setConfiguration();
							}
						});
			} catch (IllegalStateException ex) {
				Log.e(TAG, "Firebase fetch failed", ex);
				setConfiguration();
			}
		} else {
			Log.i(TAG, "Firebase activate fetch unreached");
			// When config is missing or the activity is finishing, the fetch is skipped but
			// setConfiguration still runs.
			setConfiguration();
		}
	}

	private void setConfiguration() {
		// Insertion is built from remote config before the menu, and later steps read it.
		BaseHomeActivity.mInsertion = new Insertion(mRemoteConfig);
		//Init menu
		BaseHomeActivity.mMenuIndex = new Index();
		try {

			if(mRemoteConfig != null) {
				// The menu comes from the "and_rubric" JSON array; if it can't be parsed, the
				// bundled local index is used instead.
				JSONArray index = new JSONArray(mRemoteConfig.getString("and_rubric"));
				BaseHomeActivity.mMenuIndex.fromJson(index);
			} else {
				getLocalConfig();
			}
		} catch (JSONException ex) {
			getLocalConfig();
			Log.e(TAG, "Erreur parsing Firebase json", ex);
		} finally {
			// In finally so the live-event listener and the magazine load start even when the menu
			// JSON fails to parse.
			getEncartEvenementiel();
			getMag();
		}

		Log.i(TAG, "getConfiguration mInsertion: " + BaseHomeActivity.mInsertion);
		// Shortcuts are built only on API levels that have ShortcutManager and only while a
		// network connection is present.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && Connectivity.isConnected(this)) {
			setLauncherShortcuts();
		}
	}

	private void setLauncherShortcuts() {
		GlideThread glideThread = new GlideThread(this, handler);
		glideThread.start();
	}



	private void getEncartEvenementiel() {
		//Récupérer le live event
		if(BaseHomeActivity.mInsertion != null && BaseHomeActivity.mInsertion.mRealtimeDb) {
			DatabaseReference reference = FirebaseDatabase.getInstance().getReference("encart_evenementiel");
			reference.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
                    // The listener stays registered, so every later change in the database is
                    // pushed to EventManager too, not only the first value.
                    EventManager manager  = EventManager.getInstance();

                    try {
                        manager.changeEventValues(dataSnapshot.getValue(EventInfeed.class));
                    } catch (DatabaseException ex) {
                        Log.e(TAG, "Erreur de parsing du json realtime db", ex);
                    }
				}

				@Override
				public void onCancelled(DatabaseError error) {
					// Failed to read value
					Log.w(TAG, "Failed to read value.", error.toException());
				}
			});
		}
	}

	private void getLocalConfig() {
		String sJson = Utils.loadJSONFromAsset(this, "feed_index_local.json");

		try {
			JSONArray jIndex = new JSONArray(sJson);

			// If the asset fails to parse, this line is never reached, and startApp's empty-menu
			// check decides what happens next.
			BaseHomeActivity.mMenuIndex = new Index();
			BaseHomeActivity.mMenuIndex.fromJson(jIndex);
		} catch (JSONException ex) {
			Log.e(TAG, "Erreur lors du parsing du fichier d'index local", ex);
		}
	}

	private void getMag() {
		// Without insertion or menu there is nothing to load; startApp then shows the
		// no-connection dialog because one of them is null.
		if(BaseHomeActivity.mInsertion == null || BaseHomeActivity.mMenuIndex == null) {
			mDataLoaded = true;
			startApp();
		} else {
			//Get magazine
			Parser.getJsonObjectFromServer(App.getInstance().getValue("url_mag", "http://services.publisher.example"), true, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {

					BaseHomeActivity.mMag = new Mag();
					// The magazine is built by Gson from the raw response, replacing the empty Mag
					// created just before.
					BaseHomeActivity.mMag = new Gson().fromJson(response.toString(), Mag.class);

					Log.i(TAG, "getMag mMag: " + BaseHomeActivity.mMag);

					loadDatas();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.i(TAG, "getMag onErrorResponse");
					Parser.displayError(error);
					try {
						// On a network error the cached response for the same URL is used; any
						// failure there, including no cache entry, is logged.
						Cache.Entry entry = Parser.getCache(App.getInstance().getValue("url_mag", "http://services.publisher.example"));

						BaseHomeActivity.mMag = new Gson().fromJson(new String(entry.data), Mag.class);
					} catch (Exception ex) {
						Log.e(TAG, "Erreur lors de la récupération du mag en cache", ex);
					} finally {
						// In finally so startup goes on to loadDatas whether or not a cached
						// magazine was found.
						loadDatas();
					}
				}
			});
		}
	}

	private void loadDatas() {
		SharedPreferences sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		//Set default notifications types and save previous settings
		if(sharedPreferences.getBoolean("pref_first_launch", true)) {
			EnumSet<PushNotificationType> pushTypes = Batch.Push.getNotificationsType(this);
			if(pushTypes != null) {
				Batch.Push.setNotificationsType(pushTypes);
				sharedPreferences.edit().putBoolean("notifications", !pushTypes.contains(PushNotificationType.NONE)).apply();
			}

			sharedPreferences.edit().putBoolean("pref_first_launch", false).apply();
		} else {
			EnumSet pushTypes;
			// On later launches the stored preference decides: on enables alert, lights, sound and
			// vibrate and sends an Adjust event, off sets NONE.
			if(sharedPreferences.getBoolean("notifications", true)) {
				pushTypes = EnumSet.of(PushNotificationType.ALERT, PushNotificationType.LIGHTS, PushNotificationType.SOUND, PushNotificationType.VIBRATE);
				Utils.sendAdjustEvent(App.getInstance().getValue("adjust_state_push"));
			} else {
				pushTypes = EnumSet.of(PushNotificationType.NONE);
			}
			Batch.Push.setNotificationsType(pushTypes);
		}

		Log.d("LauncherActivity_123", "BaseHomeActivity.mInsertion != null => " + (BaseHomeActivity.mInsertion != null));
		Log.d("LauncherActivity_123", "BaseHomeActivity.mInsertion.mDisplay != null => " + (BaseHomeActivity.mInsertion.mDisplay != null));
		Log.d("LauncherActivity_123", "BaseHomeActivity.mInsertion.mDisplay.isDisplayable(BaseHomeActivity.mInsertion.mDisplay.smartad_interstitiel, this) => "+BaseHomeActivity.mInsertion.mDisplay.isDisplayable(BaseHomeActivity.mInsertion.mDisplay.smartad_interstitiel, this));
		// The interstitial is skipped when insertion or its display settings are missing or it
		// isn't displayable; otherwise startup continues only after the ad closes.
		if(BaseHomeActivity.mInsertion == null || BaseHomeActivity.mInsertion.mDisplay == null || !BaseHomeActivity.mInsertion.mDisplay.isDisplayable(BaseHomeActivity.mInsertion.mDisplay.smartad_interstitiel, this)) {
			prepareAndStartApp();
		} else {
					SmartAdManager.getInstance().displayAd(this, new SmartAdManager.SmartAdListener() {
						@Override
						public void onAdClosed() {
							prepareAndStartApp();
						}
					}, true);
				}

	}

	private void prepareAndStartApp() {
		getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
		// Persisted user, read, bookmark and campaign data are loaded before HomeActivity starts.
		UserManager.getInstance().readUserFromFile(LauncherActivity.this);
		ReadManager.getInstance().readArticlesFromFile(LauncherActivity.this);
		BookmarkManager.getInstance().readArticlesFromFile(LauncherActivity.this);
		ToasterManager.getInstance().readCampagnReadFromFile(LauncherActivity.this);

		// Both flags are set together here, so this path always lets startApp proceed when the
		// menu and insertion exist.
		mAdFinished = true;
		mDataLoaded = true;

		startApp();
	}

	/**
	 * Synchronized because it can be reached from several network and ad callbacks.
	 */
	private synchronized void startApp() {
		if(BaseHomeActivity.mMenuIndex == null || BaseHomeActivity.mMenuIndex.mListEntry.isEmpty() || BaseHomeActivity.mInsertion == null) {
			// The dialog is posted to the UI thread because callers may run on callback threads;
			// pressing OK closes the launcher.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utils.displayDialog(LauncherActivity.this, R.string.no_connection, android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, -1, null);
				}
			});
		} else {
			Log.w(TAG, "startApp mAdFinished: " + mAdFinished + " mDataLoaded: " + mDataLoaded);
			if(mAdFinished && mDataLoaded) {
				finish();
				Intent intent = new Intent(this, HomeActivity.class);
				// The launch intent's extras are forwarded so HomeActivity receives whatever the
				// launcher was started with.
				if(getIntent().getExtras() != null) {
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
			}
		}
	}
}
