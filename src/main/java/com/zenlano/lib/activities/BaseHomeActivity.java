/*
 * Abstract home screen that shows a toolbar, a navigation drawer built from the static menu index,
 * and a ViewPager of ListFragment pages built from the same index's pager entries. Opening a
 * drawer entry moves the pager to the page with the same slug, and selecting a page highlights the
 * matching drawer entry. The static fields mMenuIndex, mInsertion and mMag are read here but
 * filled elsewhere; when mMenuIndex is null, setMenu falls back to a bundled JSON asset, and if it
 * is still null onCreate finishes the task. Page selections send Xiti and mediametrie stats and
 * call the subclass hook onRefreshPage, while EventManager notifications refresh the current list
 * fragment.
 */
package com.zenlano.lib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.batch.android.Batch;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.adapters.MenuAdapter;
import com.zenlano.lib.fragments.BaseFragment;
import com.zenlano.lib.fragments.BaseListFragment;
import com.zenlano.lib.fragments.ListFragment;
import com.zenlano.lib.managers.BookmarkManager;
import com.zenlano.lib.managers.EventManager;
import com.zenlano.lib.managers.ReadManager;
import com.zenlano.lib.managers.SmartAdManager;
import com.zenlano.lib.managers.ToasterManager;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.objects.Index;
import com.zenlano.lib.objects.Insertion;
import com.zenlano.lib.objects.Mag;
import com.zenlano.lib.objects.MenuEntry;
import com.zenlano.lib.services.DownloadElectionZoneService;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseHomeActivity extends BaseActivity implements Observer
{
	public static final String				TAG				= "BaseHomeActivity";

	/**
	 * Label and slug of the entry currently shown, shared statically; set by setMenu and replaced
	 * on every page selection.
	 */
	public static String					mSlug			= null;
	public static String					mChannel		= null;
	/**
	 * Shared menu index: mListEntry feeds the drawer and mListPagerEntry feeds the pager, so the
	 * two lists can differ in length and order.
	 */
	public static Index						mMenuIndex;
	public static Insertion					mInsertion;
	/**
	 * Only drives the visibility of the magazine action in onPrepareOptionsMenu.
	 */
	public static Mag						mMag;
	public Toolbar							mToolbar;
	private DrawerLayout					mDrawer;
	private ViewPager						mViewPager;
	protected SectionsPagerAdapter			mAdapter;
	private MenuAdapter						mMenuAdapter;
	private View							mSwypeViewRight;
	private View							mSwypeViewLeft;
	/**
	 * Index of the page used by onResume, update and sendStatsPage to pick the fragment and the
	 * stats to send.
	 */
	protected int							mCurrentPosition	= 0;
	/**
	 * Set once a swipe hint is shown during the current drag, so onPageScrolled shows at most one
	 * hint per drag; cleared when the drag ends.
	 */
	private boolean							mPagerRTL			= false;
	private boolean							mPagerLTR			= false;
	private int								mPagerState			= ViewPager.SCROLL_STATE_IDLE;
	private TextView						mSwypeText;
	/**
	 * Stops setMenu and getLocalConfig from calling each other again when the bundled config
	 * leaves mMenuIndex null.
	 */
	private boolean                         localConfigAlreadyCalled = false;

	// pour vérification autorisation de téléchargement du fichier zone de vote
	private static final int				REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Both permissions are requested together, but onRequestPermissionsResult only looks at the
	 * first result.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The finishing check must come after super.onCreate, since returning before it would
		// break the activity lifecycle.
		super.onCreate(savedInstanceState);

		// check if this is finishing
		if (isFinishing()) return;

		// open/close the activity with transition fade
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		/*
		 * set the layout
		 * lock the screen (block the orientation)
		 */
		Utils.lockScreen(this);
		// Must run before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.activity_home);

		mCurrentPosition = 0;

		// notification ?
		mSchemeBundle = getIntent().getExtras();

		// set the toolbar
		mToolbar = findViewById(R.id.toolbar);
		// An empty title leaves only the logo visible in the toolbar.
		mToolbar.setLogo(R.drawable.logo_header);
		mToolbar.setTitle("");
		setSupportActionBar(mToolbar);

		// set the menu
		mDrawer = findViewById(R.id.drawer_layout);
		// The toggle turns the toolbar's navigation icon into the drawer button; syncState makes
		// the icon match the drawer's current open or closed state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this, mDrawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		mDrawer.setDrawerListener(toggle);
		toggle.syncState();
		
		// we update the menu
		setMenu();

		/*
		 * Si l'index n'a pas été téléchargé
		 * on ferme l'activity
		 */
		if (mMenuIndex == null)
		{
			// finishAffinity closes this activity and the ones below it in the task, and the
			// return keeps setPager from running without an index.
			Toast.makeText(this, R.string.config_not_loaded, Toast.LENGTH_LONG).show();
			finishAffinity();
			return;
		}
		else if (mMenuIndex.mListPagerEntry != null && mMenuIndex.mListEntry.get( 0 ) != null)
		{
			// Tags crash reports with the first menu entry's slug; onPageSelected overwrites this
			// key on each page change.
			FirebaseCrashlytics.getInstance().setCustomKey("elementId", mMenuIndex.mListEntry.get( 0 ).mSlug);
		}

		// we display the pager
		setPager();

		// listener d'action du menu
		mLinkListener = new Utils.LinkListener()
		{
			@Override
			public void onGotoMenu()
			{
				mDrawer.openDrawer(GravityCompat.START);
			}

			@Override
			public void onGotoSection(int menuIndex, int slugIndex)
			{
				MenuEntry entry = mMenuIndex.mListEntry.get(menuIndex);
				if (entry != null)
				{
					if (entry.isDirectAction())
					{
						Utils.openLink(BaseHomeActivity.this, entry.mDirectAction);
					}
					else
					{
						mViewPager.setCurrentItem(slugIndex);
					}
				}
			}
		};

		// check the scheme
		checkScheme( false );

		// Any failure while reading the election configuration is only logged, so the home screen
		// still opens.
		try 
		{
			if (mInsertion != null && mInsertion.mElectionParam != null && mInsertion.mElectionParam.hasAreas()) 
			{
				verifyStoragePermissions(this);
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "Erreur lors de la vérification de la MAJ des zones : " + e.getMessage());
		}
	}

	/**
	 * Stores the zone file's url and name in app_prefs, then compares the stored version_zones (1
	 * when absent) with the configured version. For example, a stored 1 against a configured 3
	 * saves 3 as temp_version_zones and starts the download at once if write permission is already
	 * held; otherwise it asks for permission and the download waits for
	 * onRequestPermissionsResult.
	 */
	private void verifyStoragePermissions( Activity activity )
	{
		SharedPreferences prefs = getSharedPreferences( "app_prefs", Context.MODE_PRIVATE );

		prefs.edit().putString( "url_zones", BaseHomeActivity.mInsertion.mElectionParam.apis.areas.url ).apply();
		prefs.edit().putString( "name_zones", BaseHomeActivity.mInsertion.mElectionParam.apis.areas.filename ).apply();

		int version_zones = prefs.getInt( "version_zones", 1 );

		if (version_zones < BaseHomeActivity.mInsertion.mElectionParam.apis.areas.version )
		{
			prefs.edit().putInt( "temp_version_zones", BaseHomeActivity.mInsertion.mElectionParam.apis.areas.version ).apply();

			// Check if we have write permission
			int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (permission != PackageManager.PERMISSION_GRANTED)
			{
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(
						activity,
						PERMISSIONS_STORAGE,
						REQUEST_EXTERNAL_STORAGE
				);
			}
			else 
			{
				this.startDownloadElectionZones();
			}
		}
	}

	/**
	 * Explicit intent to DownloadElectionZoneService with no extras, so the service gets its
	 * parameters some other way.
	 */
	private void startDownloadElectionZones()
	{
		Intent intent = new Intent( this, DownloadElectionZoneService.class );
		startService( intent );
	}

	/**
	 * A grant on the first permission starts the download; a denial or an empty result, as when
	 * the dialog is dismissed, drops the pending temp_version_zones. Other request codes are
	 * ignored.
	 */
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch( requestCode )
		{
			case REQUEST_EXTERNAL_STORAGE:
			{
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					this.startDownloadElectionZones();
				}
				else
				{
					getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().remove("temp_version_zones").apply();
				}

				return;
			}
		}
	}

	/**
	 * An open drawer consumes the back press; otherwise the activity finishes directly instead of
	 * calling the superclass.
	 */
	public void onBackPressed()
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registration stays active while the activity is stopped, because the matching
		// deleteObserver is in onDestroy.
		EventManager.getInstance().addObserver(this);

		// smart ad
		SmartAdManager.getInstance().displayOverlay(this, (ViewGroup)findViewById(R.id.home_thumbnail_container) );
	}

	/**
	 * mAdapter.getItem returns null when the current page has not been instantiated or its weak
	 * reference was cleared, and the instanceof test also rejects null. The Xiti page name is
	 * "home" for position 0 and "list" for any other position.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// refresh la view
		BaseFragment baseFragment = (BaseFragment)mAdapter.getItem(mCurrentPosition);
		if (baseFragment != null && baseFragment instanceof BaseListFragment)
		{
			BaseListFragment listFragment = (BaseListFragment)baseFragment;

			// refresh read list
			listFragment.updateReadList();

			// refresh ad
			listFragment.updateAdList();

			// update de son pushModule
			listFragment.updatePushModule();
		}

		// xiti
		if (mChannel != null)
		{
			String pagename = mCurrentPosition == 0 ? "home" : "list";
			Xiti.getInstance(this).sendScreenList( mMenuIndex.mListPagerEntry.get( mCurrentPosition ).mXtn2, mMenuIndex.mListPagerEntry.get( mCurrentPosition ).mSlug, "", pagename );
		}

		// mediametrie -- feed stats
		sendStatsPage();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Marks pending toasters as read whenever the screen leaves the foreground.
		ToasterManager.getInstance().setToasterRead();
	}

	@Override
	protected void onDestroy()
	{
		// Resets the stored overlay step to 1, then releases the listeners and state held by the
		// singleton managers.
		super.onDestroy();

		// save last overlay step
		getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putInt("overlay_step", 1).apply();

		// clean les readlistener sur le toaster s'il en reste
		ReadManager.getInstance().cleanRead(this);

		// clean managers
		BookmarkManager.getInstance().onDestroy();
		ReadManager.getInstance().onDestroy();
		UserManager.getInstance().onDestroy();
		ToasterManager.getInstance().cleanRead(this);
		ToasterManager.getInstance().onDestroy();

		EventManager.getInstance().deleteObserver(this);
	}

	/**
	 * Called through EventManager's notifyObservers; only a BaseListFragment on the current page
	 * refreshes its event.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		// rafraichissement de son evenement
		BaseFragment baseFragment = (BaseFragment)mAdapter.getItem(mCurrentPosition);
		if (baseFragment != null && baseFragment instanceof BaseListFragment)
		{
			BaseListFragment listFragment = (BaseListFragment)baseFragment;
			listFragment.updateEvenement();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	/**
	 * The connection icon follows the login state, the magazine item shows only when mMag exists
	 * and holds a magazine, and the login button is hidden while a fragment tagged "one_article"
	 * is attached.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// login/logout
		MenuItem connection = menu.findItem(R.id.action_connection);
		connection.setIcon(UserManager.getInstance().isLogged() ? R.drawable.icon_connected : R.drawable.icon_disconnected);

		// magazine
		MenuItem item = menu.findItem(R.id.action_mag);
		item.setVisible(mMag != null && !mMag.hasNoMag());

        // hide login button in article page
		if (getFragmentManager().findFragmentByTag("one_article") != null)
		{
			connection.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Reads the platform's status_bar_height dimension; 0 is returned when the resource is not
	 * found.
	 */
	public int getStatusBarHeight()
	{
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/*
	 * set the menu
	 */
	public void setMenu()
	{
		// Channel and slug are taken from the drawer list at mCurrentPosition, not from the pager
		// list.
		if (mMenuIndex != null)
		{
			mChannel = mMenuIndex.mListEntry.get(mCurrentPosition).mLabel;
			mSlug = mMenuIndex.mListEntry.get(mCurrentPosition).mSlug;

			// on deplace le bandeau sous la status bar
			View v = findViewById(R.id.header_image);
			// Top padding equal to the status bar height keeps the header image below the status
			// bar.
			v.setPadding(v.getPaddingLeft(), getStatusBarHeight(), v.getPaddingRight(), v.getPaddingBottom());

			mMenuAdapter = new MenuAdapter(this, mMenuIndex.mListEntry);
			ListView menu = (ListView) findViewById(R.id.menu_list);
			menu.setAdapter(mMenuAdapter);
			menu.setBackgroundColor(getResources().getColor(R.color.colorMenuListBg));

			menu.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				// Highlights the tapped row, tags the visit in Batch, then opens a direct link or
				// scans every pager entry. The scan has no break, so when two pager entries share
				// the slug the pager ends on the last one. The drawer closes in every case.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					mMenuAdapter.mSelectedPosition = position;
					mMenuAdapter.notifyDataSetInvalidated();

					// on recherche la position du menu dans le pager
					int pos = 0;

					MenuEntry entry = mMenuIndex.mListEntry.get(position);

					// Batch Tag vists -- user
					Batch.User.editor().addTag("visited_categories", entry.mSlug).save();
					Log.d(TAG, "[BATCH] Tag MenuEntry :" + entry.mSlug);

					if (entry.isDirectAction())
					{
						Utils.openLink(BaseHomeActivity.this, entry.mDirectAction);
					}
					else
					{
						for (MenuEntry pagerEntry : mMenuIndex.mListPagerEntry)
						{
							if (pagerEntry.mSlug.equals(entry.mSlug))
							{
								mViewPager.setCurrentItem(pos);
							}
							pos++;
						}
					}

					mDrawer.closeDrawer(GravityCompat.START);
				}
			});
		}
		else if(!localConfigAlreadyCalled)
		{
			// Loads the bundled config, which calls setMenu again once the index is parsed.
			getLocalConfig();
		}
	}

	/*
	 * Création du pager
	 */
	private void setPager()
	{
		// set the swype text
		mSwypeViewLeft = findViewById(R.id.swype_view_left);
		// Both swipe hints start hidden and are only shown by onPageScrolled during a drag.
		mSwypeViewLeft.setVisibility(View.GONE);
		mSwypeViewRight = findViewById(R.id.swype_view_right);
		mSwypeViewRight.setVisibility(View.GONE);

		// set the fragments
		mViewPager = (ViewPager)findViewById(R.id.home_pager);

		// color de la pale de derrière
		if (Constant.IS_TABLET)
		{
			mViewPager.setBackgroundColor(Color.argb(255, 226, 226, 226));
		}

		// Create the adapter that will return a fragment for each section
		mAdapter = new SectionsPagerAdapter();

		// set the change listener on the pager
		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
		{
			// Hints appear only while dragging and before one is shown. An offset just above 0
			// means the drag moves toward the next page; an offset just below 1 means the pager
			// reports the previous page, so the drag moves back. For example, with
			// mCurrentPosition 2 of 5 pages and offset 0.05, the right hint shows the label of
			// entry 3.
			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
			{
				boolean canShowHint = mPagerState == ViewPager.SCROLL_STATE_DRAGGING && !mPagerRTL && !mPagerLTR;

				if (canShowHint)
				{
					if (positionOffset > 0 && positionOffset < 0.1f)
					{
						if (mCurrentPosition < mMenuIndex.mListPagerEntry.size()-1)
						{
							mPagerRTL = true;
							mSwypeText = (TextView) mSwypeViewRight.findViewById(R.id.swype_text);
							mSwypeText.setText(mMenuIndex.mListPagerEntry.get(mCurrentPosition+1).mLabel);
							mSwypeViewRight.startAnimation(AnimationUtils.loadAnimation(BaseHomeActivity.this, R.anim.fade_in));
							mSwypeViewRight.setVisibility(View.VISIBLE);
						}
					}
					else if (positionOffset < 1 && positionOffset > 0.9f)
					{
						if (mCurrentPosition > 0)
						{
							mPagerLTR = true;
							mSwypeText = (TextView) mSwypeViewLeft.findViewById(R.id.swype_text);
							mSwypeText.setText(mMenuIndex.mListPagerEntry.get(mCurrentPosition - 1).mLabel);
							mSwypeViewLeft.startAnimation(AnimationUtils.loadAnimation(BaseHomeActivity.this, R.anim.fade_in));
							mSwypeViewLeft.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			// Updates the shared channel and slug, then highlights the first drawer entry whose
			// slug matches before calling the subclass hook. sendStatsPage checks
			// mCurrentPosition, not the selected position.
			@Override
			public void onPageSelected(int position)
			{
				mChannel = mMenuIndex.mListPagerEntry.get(position).mLabel;
				mSlug = mMenuIndex.mListPagerEntry.get(position).mSlug;
				if (mSlug != null) {
					FirebaseCrashlytics.getInstance().setCustomKey("elementId", mSlug);
				}

				// Xiti
				Xiti.getInstance(BaseHomeActivity.this).sendScreenList(mMenuIndex.mListPagerEntry.get(position).mXtn2, mMenuIndex.mListPagerEntry.get(position).mSlug, "", position == 0 ? "home" : "list" );

				// on recherche la position du menu dans le chemin courant
				int pos = 0;
				for (MenuEntry menuEntry : mMenuIndex.mListEntry)
				{
					if (menuEntry.mSlug.equals(mSlug))
					{
						mMenuAdapter.mSelectedPosition = pos;
						mMenuAdapter.notifyDataSetInvalidated();
						break;
					}
					pos++;
				}

				onRefreshPage(position);

				// mediametrie -- feed stats
				sendStatsPage();
			}

			// Any state other than dragging, whether idle or settling, ends the drag: both flags
			// reset and any visible hint fades out.
			@Override
			public void onPageScrollStateChanged(int state)
			{
				mPagerState = state;
				if (state != ViewPager.SCROLL_STATE_DRAGGING)
				{
					mPagerRTL = false;
					mPagerLTR = false;

					if (mSwypeViewLeft.isShown())
					{
						mSwypeViewLeft.startAnimation(AnimationUtils.loadAnimation(BaseHomeActivity.this, R.anim.fade_out));
						mSwypeViewLeft.setVisibility(View.GONE);
					}

					if (mSwypeViewRight.isShown())
					{
						mSwypeViewRight.startAnimation(AnimationUtils.loadAnimation(BaseHomeActivity.this, R.anim.fade_out));
						mSwypeViewRight.setVisibility(View.GONE);
					}
				}
			}
		};

		// The listener is attached before the adapter, so it already receives the first callbacks
		// the adapter causes.
		mViewPager.addOnPageChangeListener(listener);
		mViewPager.setAdapter(mAdapter);
	}

	// abstract refresh page method
	public abstract void onRefreshPage(int position);

	/**
	 * Mediametrie is only launched when the current position is the first page.
	 */
	private void sendStatsPage()
	{
		// mediametrie -- feed stats
		if (mCurrentPosition == 0)
		{
			Utils.launchMediametrie();
		}
	}

	/**
	 * instantiateItem creates each ListFragment itself and keeps a weak reference per position;
	 * getItem returns that reference, which is how the superclass obtains the fragment. Only the
	 * first page created gets the start flag.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter
	{
		private SparseArray<WeakReference<Fragment>> mPageReferenceMap = new SparseArray<WeakReference<Fragment>>();
		private boolean mStartPage = true;

		public SectionsPagerAdapter()
		{
			super(getFragmentManager());
		}

		public Fragment getItem(int position)
		{
			return getFragment(position);
		}

		public Fragment getFragment(int position)
		{
			WeakReference<Fragment> weak = mPageReferenceMap.get(position);
			if (weak != null) {
				return weak.get();
			}
			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
			// Removing the reference makes getItem return null for pages the pager has let go.
			mPageReferenceMap.remove(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Fragment fragment = ListFragment.newInstance(mMenuIndex.mListPagerEntry.get(position), mStartPage);
			if (mStartPage == true)
			{
				mStartPage = false;
			}
			// The reference must be stored before the superclass call, because that call fetches
			// the fragment through getItem.
			mPageReferenceMap.put(position, new WeakReference<Fragment>(fragment));
			return super.instantiateItem(container, position);
		}

		// Show as many pages as there are pager entries
		@Override
		public int getCount()
		{
			return mMenuIndex.mListPagerEntry.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes every notifyDataSetChanged rebuild all pages instead of keeping
			// the existing ones.
			return POSITION_NONE;
		}
	}

	/**
	 * Sets the guard flag first so the setMenu call below cannot re-enter this method. A parse
	 * error is only logged; if the array cannot be built, mMenuIndex stays null and onCreate then
	 * finishes the task.
	 */
	private void getLocalConfig()
	{
		localConfigAlreadyCalled = true;

		// parsing du fichier JSON
		String jsonstring = Utils.loadJSONFromAsset(BaseHomeActivity.this, "feed_index_local.json");

		try
		{
			// create a json object
			JSONArray jsonFeed = new JSONArray(jsonstring);

			// parse the menu index -- standard menu
			mMenuIndex = new Index();
			mMenuIndex.fromJson(jsonFeed);

			// update la config actuel
			setMenu();

		}
		catch (JSONException je)
		{
			Log.e(TAG, "Erreur lors du parsing du fichier d'index local : " + je.getMessage());
		}
	}
}
