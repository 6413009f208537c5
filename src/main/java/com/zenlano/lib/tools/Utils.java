package com.zenlano.lib.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.ArticleActivity;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.BookmarkActivity;
import com.zenlano.lib.activities.ElectionActivity;
import com.zenlano.lib.activities.GalleryActivity;
import com.zenlano.lib.activities.MagazineActivity;
import com.zenlano.lib.activities.SettingsActivity;
import com.zenlano.lib.activities.VideoActivity;
import com.zenlano.lib.objects.MenuEntry;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class Utils {
	public static final String TAG = Utils.class.getSimpleName();
	public static final int SCREENLAYOUT_SIZE_LARGE = Configuration.SCREENLAYOUT_SIZE_LARGE;
	public static final int SCREENLAYOUT_SIZE_XLARGE = Configuration.SCREENLAYOUT_SIZE_XLARGE;

	/**
	 * Formats dates as a four-digit year, two-digit month and two-digit day joined by hyphens,
	 * with the locale fixed when the class loads.
	 */
	public static final DateFormat FORMAT_DATE_TOKEN = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


	/**
	 * True when firstInstallTime equals lastUpdateTime, meaning the package has not been updated
	 * since it was installed. If the package lookup fails, the error is logged and the method
	 * returns false.
	 */
	public static boolean isFirstInstall() {
		try {
			return App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).firstInstallTime == App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "isFirstInstall : " + e.getMessage());
		}
		return false;
	}

	/**
	 * Mirrors isFirstInstall, but both return false when the package lookup fails, so in that case
	 * they are not opposites.
	 */
	public static boolean isInstallFromUpdate() {
		try {
			return App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).firstInstallTime != App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "isInstallFromUpdate : " + e.getMessage());
		}
		return false;
	}

	/**
	 * A null activity counts as destroyed. Below API 17, isFinishing is used instead, which is
	 * also true for an activity that is still finishing and not yet destroyed.
	 */
	public static boolean isActivityDestroyed(Activity activity) {
		if(activity == null) return true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return activity.isDestroyed();
		else
			return activity.isFinishing();
	}

	/**
	 * Depends on Constant.IS_TABLET being set first. Tablets leave the orientation to the system,
	 * while phones are locked to portrait.
	 */
	public static void lockScreen(Activity activity) {
		if (Constant.IS_TABLET) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * @param context on which check
	 * @return true is tablet, else false
	 */
	public static boolean isTablet(Context context){
		Configuration configuration = context.getResources().getConfiguration();
		int screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
		try {
			Field f = configuration.getClass().getDeclaredField("screenLayout");
			screenLayout = f.getInt(configuration);
			// Large and xlarge size buckets count as a tablet. This returns directly whenever the
			// reflective read succeeds.
			return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == SCREENLAYOUT_SIZE_LARGE
					|| (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == SCREENLAYOUT_SIZE_XLARGE;
		} catch (Exception e) {
			Log.e(TAG, "isTablet : " + e.getMessage());
		}
		// Reached only after an exception, with screenLayout still set to SMALL, so the fallback
		// returns false.
		screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayout == SCREENLAYOUT_SIZE_LARGE || screenLayout == SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * @param context on which check
	 * @return true is large screen, else false
	 */
	public static boolean isLarge(Context context){
		Configuration configuration = context.getResources().getConfiguration();
		// Only the large bucket matches here. An xlarge screen returns false, unlike isTablet.
		return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * @param str - String
	 * @return - String replace accent with non-accent
	 */
	public static String stripAccents(String str) {
		// NFD splits a precomposed letter into its base letter plus combining marks, and the regex
		// removes the marks, so "Café" becomes "Cafe".
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		return str.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	}

	/**
	 * @param context - Context
	 * @return True if screen size is landscape, else false
	 */
	public static boolean isScreenLandscape(Context context) {
		// Uses the stored Constant sizes rather than the given context. A square size counts as
		// portrait.
		return Constant.SCREEN_WIDTH > Constant.SCREEN_HEIGHT;
	}

	/**
	 * @param toolbar - The toolbar to look for logo icon on it.
	 * @return Where to find a naive but working toolbar logo/navigation icon.
	 */
	@Nullable
	public static View getToolbarLogoIcon(Toolbar toolbar) {
		// Toolbar copies the logo description onto the logo view's content description, so a known
		// description makes that view findable. When none is set, a placeholder is applied for the
		// search and cleared again below.
		boolean isLogoDescUninitialized = TextUtils.isEmpty(toolbar.getLogoDescription());
		String logoContentDescription = String.valueOf(!isLogoDescUninitialized ? toolbar.getLogoDescription() : "logoContentDescription");
		toolbar.setLogoDescription(logoContentDescription);
		ArrayList<View> potentialViews = new ArrayList<>();
		toolbar.findViewsWithText(potentialViews, logoContentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		View logoIcon = null;
		if (!potentialViews.isEmpty()) {
			// Takes the first match. The result stays null when the toolbar shows no logo.
			logoIcon = potentialViews.get(0);
		}
		//Restore initialized state
		if (isLogoDescUninitialized) {
			toolbar.setLogoDescription(null);
		}
		return logoIcon;
	}

	/**
	 * Opens the store page of this application.
	 *
	 * @param context
	 */
	public static void launchPlayStore(Context context) {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(String.format("market://details?id=%s", App.getInstance().getValue("package")))
		);
		context.startActivity(intent);
	}

    /**
     * A label of -1 leaves that button out. The message is a string resource shown in
     * R.id.dialog_msg of the custom layout. A null activity returns silently, and nothing is shown
     * while the activity is finishing.
     */
    public static void displayDialog(Activity activity, int message, int labelPositiveButton, DialogInterface.OnClickListener onPositiveClick, int labelNegativeButton, DialogInterface.OnClickListener onNegativeClick) {
        if (activity == null) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        View customDialog = activity.getLayoutInflater().inflate(R.layout.alert_dialog, null);
        dialogBuilder.setView(customDialog);
        if (labelPositiveButton != -1) {
            dialogBuilder.setPositiveButton(labelPositiveButton, onPositiveClick);
        }
        if (labelNegativeButton != -1) {
            dialogBuilder.setNegativeButton(labelNegativeButton, onNegativeClick);
        }
        Dialog dialog = dialogBuilder.create();
        ((TextView) customDialog.findViewById(R.id.dialog_msg)).setText(message);

        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

	public static String encodeStr(String s) {
		String res = "";
		try {
			// Uses form encoding, so "a b&c" becomes "a+b%26c". The empty string is returned only
			// if the UTF-8 charset is rejected.
			res = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "encodeStr : " + e.getMessage());
		}
		return res;
	}

	/**
	 * retourne la couleur hexadécimale associée à la clé dans la map,
	 * ou "#000000" si elle est absente
	 *
	 * @param map  couleur
	 * @param rgba
	 * @return String correspondant à la couleur hexadécimal
	 */
	public static String getColorHexa(HashMap<String, String> map, String rgba) {
		// Black is used both when the key is absent and when it maps to null.
		String color = "#000000";

		if (map.get(rgba) != null) {
			color = map.get(rgba);
		}

		return color;
	}

	public static void openLink(Activity activity, final String url) {
		Log.d(TAG, "****** openLink url: " + url);

		String scheme = Uri.parse(url).getScheme();
		// Content links have the shape scheme:type:slug. For example, "video:news:my-slug" splits
		// into three parts and opens VideoActivity with type "news" and slug "my-slug". Article,
		// postblog and live links all open ArticleActivity.
		if ("article".equalsIgnoreCase(scheme) || "video".equalsIgnoreCase(scheme)
				|| "diaporama".equalsIgnoreCase(scheme)
				|| "postblog".equalsIgnoreCase(scheme)
				|| "live".equalsIgnoreCase(scheme)) {
			String[] parts = url.split(":");
			// With fewer than three parts there is no other branch, so the link is ignored.
			if (parts.length > 2) {
				String type = parts[1];
				String slug = parts[2];
				if ("diaporama".equalsIgnoreCase(scheme)) {
					GalleryActivity.displayGalleryActivity(activity, type, slug);
				} else if ("video".equalsIgnoreCase(scheme)) {
					VideoActivity.displayVideoActivity(activity, type, slug);
				} else {
					ArticleActivity.displayArticleActivity(null, activity, type, slug);
				}
				return;
			}

		} else if (!Utils.manageUrlScheme(activity, url)) {
			if (!url.startsWith("http")) {
				return;
			}
			ChromeCustomTabs.launchStandardTab(activity, url);
		}
	}

	/**
	 * Callbacks for targets inside the host screen, the menu and a section by position, instead of
	 * a new activity.
	 */
	public interface LinkListener {
		void onGotoMenu();

		void onGotoSection(int indexEntry, int indexSection);
	}

	private static boolean manageUrlScheme(Activity activity, final String scheme) {
		// With no listener, goto:menu and goto:rubric still report success but notify nobody.
		// canOpenExternal is false.
		return manageUrlScheme(activity, scheme, null, false);
	}

	/**
	 * Returns true when the string was consumed. Prefixes from the comma-separated "scheme_others"
	 * config are checked first, then the app's own prefix is stripped, then the rest is split on
	 * ':' and routed by its first part.
	 */
	public static boolean manageUrlScheme(Activity activity, String scheme, LinkListener listener, boolean canOpenExternal) {
		Log.i(TAG, "manageUrlScheme scheme: " + scheme);
		if (scheme == null) {
			return false;
		}

		String[] schemesOthers = App.getInstance().getValue("scheme_others").split(",");
		for (String sch : schemesOthers) {
			if (scheme.startsWith(sch)) {
				openOtherApp(activity, scheme);
				return true;
			}
		}

		if (scheme.startsWith(App.getInstance().getValue("scheme"))) {
			// For the configured prefix P, the string P + "goto:bookmarks" becomes
			// "goto:bookmarks".
			scheme = scheme.substring(App.getInstance().getValue("scheme").length());
		}

		String[] parts = scheme.split(":");
		if (parts.length > 1) {
			if ("goto".equalsIgnoreCase(parts[0])) {
				// Text after '?' is ignored for newsstand, results, menu and app-settings. Rubric
				// and bookmarks compare the whole second part.
				if ("newsstand".equalsIgnoreCase(parts[1].split("\\?")[0])) {
					MagazineActivity.displayMagazineActivity(activity);
					return true;
				} else if ("results".equalsIgnoreCase(parts[1].split("\\?")[0])) {
					ElectionActivity.displayEventActivity(activity);
					return true;
				} else if ("menu".equalsIgnoreCase(parts[1].split("\\?")[0])) {
					if (listener != null) {
						listener.onGotoMenu();
					}
					return true;
				} else if ("rubric".equalsIgnoreCase(parts[1])) {
					// Needs at least four parts. The slug is parts[3], and parts[2] is not read.
					if (parts.length < 4) return false;
					String slug = parts[3].split("\\?")[0];
					int indexEntry = 0, indexSection = 0;
					MenuEntry matchedEntry = null;
					// indexEntry counts every entry before the match, while indexSection skips
					// direct-action entries. For entries A (direct action), B and C, the slug of C
					// gives indexEntry 2 and indexSection 1.
					for (MenuEntry entry : BaseHomeActivity.mMenuIndex.mListEntry) {
						if (entry.mSlug.equals(slug)) {
							matchedEntry = entry;
							break;
						}
						if (!entry.isDirectAction()) indexSection++;
						indexEntry++;
					}

					if (matchedEntry != null) {
						if (listener != null) {
							listener.onGotoSection(indexEntry, indexSection);
						}
						return true;
					} else {
						// An unknown rubric returns false, so the caller can fall back.
						return false;
					}
				} else if ("content".equalsIgnoreCase(parts[1])) {
					if (parts.length < 4) return false;
					String slug = parts[3].split("\\?")[0];

					// The type comes from BaseHomeActivity.mSlug, and canOpenExternal is passed
					// through.
					ArticleActivity.displayArticleActivity(null, activity, BaseHomeActivity.mSlug, slug, canOpenExternal);
					return true;
				} else if ("browser".equalsIgnoreCase(parts[1])) {
					if (parts.length < 5) return false;
					ChromeCustomTabs.launchStandardTab(activity, parts[3] + ":" + parts[4].split("\\?")[0]);
					return true;
				} else if ("app-settings".equalsIgnoreCase(parts[1].split("\\?")[0])) {
					SettingsActivity.displaySettingsActivity(activity);
					return true;
				} else if ("bookmarks".equalsIgnoreCase(parts[1])) {
					BookmarkActivity.displayBookmarkActivity(activity);
					return true;
				}
			} else if ("market".equalsIgnoreCase(parts[0])) {
				// The whole string is used as the URI. Unlike external-url there is no catch here,
				// so a missing handler throws.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
				activity.startActivity(browserIntent);

				return true;
			} else if ("system".equalsIgnoreCase(parts[0])) {
				if ("external-url".equalsIgnoreCase(parts[1])) {
					try {
						String externalUrl = scheme.substring(parts[0].length() + parts[1].length() + 2);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
						activity.startActivity(browserIntent);
						return true;
					} catch (ActivityNotFoundException e) {
						Log.i(TAG, "Aucune application compatible trouvée", e);
						return false;
					}
				}
			}
		}
		// Single-part strings, unknown goto targets and other first parts end here as not handled.
		return false;
	}

	/**
	 * Each fixed URL prefix maps to one package id, and an unmapped prefix does nothing.
	 * manageUrlScheme has already returned true for its prefix match either way.
	 */
	private static void openOtherApp(Activity activity, String url) {
		String pkg = null;

		if (url.startsWith("gamxpr://")) {
			pkg = "com.zenlano.lexpress";
		} else if (url.startsWith("gamxpn://")) {
			pkg = "com.zenlano.lexpansion";
		} else if (url.startsWith("gament://")) {
			pkg = "com.zenlano.lentreprise";
		} else if (url.startsWith("gamcm://")) {
			pkg = "com.zenlano.cotemaison";
		} else if (url.startsWith("gamsty://")) {
			pkg = "com.zenlano.lexpressstyle";
		} else if (url.startsWith("gamva://")) {
			pkg = "com.zenlano.votreargent";
		} else if (url.startsWith("cuponation://")) {
			pkg = "com.codepromo.lexpress.app";
		}

		if (pkg == null) return;

		Intent intent;
		if (isPackageExist(activity, pkg)) {
			// An installed app is started in a new task. The full URL is passed as data and under
			// "scheme", and "appforeground_" carries whether this app is currently in the
			// foreground.
			intent = activity.getPackageManager().getLaunchIntentForPackage(pkg);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			Bundle bundle = new Bundle();
			bundle.putString("scheme", url);
			bundle.putBoolean("appforeground_", ActivityLifecycle.get().isForeground());
			intent.putExtras(bundle);
		} else {
			// When the app is not installed, its store page is opened instead.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
		}
		activity.startActivity(intent);
	}

	public static void share(Context context, String title, String extra, String link, boolean newTask) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		if (newTask) sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharingIntent.setType("text/plain");

		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// The text body is extra when it is non-empty, otherwise the title, followed by a newline
		// and the link.
		if (extra == null || "".equals(extra)) {
			sharingIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
		} else {
			sharingIntent.putExtra(Intent.EXTRA_TEXT, extra + "\n" + link);
		}
		// Launch share menu
		Intent share = Intent.createChooser(sharingIntent, context.getString(R.string.share));
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK. setFlags
		// replaces the chooser's own flags.
		if (newTask) share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(share);
	}

	public static void getMag(Context context) {

		// The config value is used as a package id, both for launching and for the store fallback.
		String magPackageName = App.getInstance().getValue("url_mag_store");
		Intent intent;
		if (isPackageExist(context, magPackageName)) {
			intent = context.getPackageManager().getLaunchIntentForPackage(magPackageName);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + magPackageName));
		}
		context.startActivity(intent);
	}

	private static String removeAccent(String str) {
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		// The range U+0300 to U+036F is the Combining Diacritical Marks block, so this matches
		// stripAccents.
		str = str.replaceAll("[\u0300-\u036F]", "");
		return str;
	}

	public static String getFormattedName(String str) {
		// Java's \w covers only ASCII letters, digits and underscore, so accented letters turn
		// into '-' before removeAccent runs: "Été 2" becomes "-t--2". Colons are kept.
		str = str.toLowerCase(Locale.getDefault()).replaceAll("[^\\w:]", "-");

		return removeAccent(str);
	}

	public static void launchMediametrie() {
		// The URL is chosen by Constant.IS_TABLET from two config keys. Both the response and any
		// error are ignored, since only sending the request matters.
		Parser.getStringFromServer(App.getInstance().getValue(Constant.IS_TABLET ? "mediametrie_tablet" : "mediametrie"),
				false, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	/**
	 * @param scheme - scheme event
	 */
	public static void sendAdjustEvent(String scheme) {
		// The string is passed to AdjustEvent as its event token.
		AdjustEvent adjustEvent = new AdjustEvent(scheme);
		Adjust.trackEvent(adjustEvent);
	}

	/**
	 * Null is ignored, and any exception on close is logged and swallowed.
	 */
	public static void close(Closeable closable) {
		try {
			if (closable != null) {
				closable.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Erreur lors de la fermeture d'une stream", e);
		}
	}

	private static boolean isPackageExist(Context context, String target) {
		PackageManager pm = context.getPackageManager();
		// Scans the installed application list for an exact package name match.
		List<ApplicationInfo> apps = pm.getInstalledApplications(0);

		for (ApplicationInfo app : apps) {
			if (app.packageName.equals(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param activity          - Context
	 * @param email             - email
	 * @param subject           - objet du mail
	 * @param message           - message du mail
	 * @throws ActivityNotFoundException
	 */
	public static void sendEmail(Context activity, String email, String subject, String message) throws ActivityNotFoundException {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to email-capable apps. The declared
		// ActivityNotFoundException applies when nothing can handle the intent.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		activity.startActivity(Intent.createChooser(intent, "Send mail..."));
	}

	/**
	 * @param email - string à vérifier si c'est un email
	 * @return True si c'est un email valide, sinon false
	 */
	public static boolean isEmailValid(String email) {
		String expression = "^[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * fonction retournant vrai si la chaine est nulle ou vide
	 * renvoyer faux si la chaine n'est pas nullle ou composée d'autre chose que d'espace
	 * sinon la verification est faites sans prendre en compte les espaces en début et en fin de chaine
	 * @param content
	 * @return boolean
	 */
	public static boolean isBlank(String content) {
		// Whitespace-only input such as "  " also counts as blank.
		return content == null || "".equals(content.trim());
	}
	

	public static String getVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);

			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersion : " + e.getMessage());
			// Falls back to the empty string if the app's own package cannot be found.
			return "";
		}
	}


    public static String loadJSONFromAsset(Context context, String jsonFileName) {
        AssetManager manager = context.getAssets();
        InputStream is = null;
        String json = null;
        try {
            is = manager.open(jsonFileName);
            // The buffer is sized by available() and filled in a single read. Zero bytes read,
            // including an empty asset, leaves json null, and an IOException also returns null.
            byte[] buffer = new byte[is.available()];
            if (is.read(buffer) > 0) {
                json = new String(buffer, "UTF-8");
            }
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "Erreur lors du parsing du fichier json local", e);
        }
		return json;
	}

    public static String loadJSONFromExternalStorage(String path, String jsonFileName){
        FileInputStream is = null;
        String json = null;
        try {
            // path is concatenated directly onto the storage root, so it needs a leading
            // separator: "/data" resolves to the root, then "/data", then the file.
            File externalStorage = new File(Environment.getExternalStorageDirectory() + path, jsonFileName);
            is = new FileInputStream(externalStorage);
            byte[] buffer = new byte[is.available()];
            if (is.read(buffer) > 0) {
                json = new String(buffer, "UTF-8");
            }
            is.close();

        } catch (IOException e) {
            Log.e(TAG, "Erreur lors du parsing du fichier json externe", e);
        }
        return json;
    }

	public static Snackbar getSnackbar(View view, int resId, int duration) {
		Snackbar snackbar = Snackbar.make(view, resId, duration);
		// Finds the Snackbar's text view by R.id.snackbar_text and allows it up to four lines.
		TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		textView.setMaxLines(4);
		return snackbar;
	}

	// DAILYMOTION IFRAME
	public static String getDailymotionEntete(String strBody) {
		String link = "";
		// Matches divs whose type attribute is entete_dailymotion and takes the src of the first
		// iframe in each. The last match wins, and "" is returned when there is none. A matched
		// div without an iframe makes get(0) throw IndexOutOfBoundsException.
		Elements elements = Jsoup.parse(strBody).select("div[type=entete_dailymotion]");
		for (Element element : elements) {
			Element elem = element.select("iframe").get(0);
			link = elem.attr("src");
		}
		return link;
	}

	// YOUTUBE IFRAME
	public static String getYoutubeEntete(String strBody) {
		String link = "";
		// Same as the Dailymotion lookup, but for divs whose type is entete_youtube.
		Elements elements = Jsoup.parse(strBody).select("div[type=entete_youtube]");
		for (Element element : elements) {
			Element elem = element.select("iframe").get(0);
			link = elem.attr("src");
		}
		return link;
	}

	public static String removeVideoFrombody(String strBody, String tag) {
		Document document = Jsoup.parse(strBody);
		// tag is any CSS selector. Returning only the body's children drops the head and the body
		// tag itself.
		Elements elements = document.select(tag);
		elements.remove();
		return document.body().children().outerHtml();
	}

	// BRIGHTCOVE IFRAME
	public static StringBuilder getBrightcoveHtmlEntete(String strBody) {
		StringBuilder contentBuilder = new StringBuilder();
		// Emits one body with a video element plus a player script for each matching div. Several
		// matches are concatenated.
		Elements elements = Jsoup.parse(strBody).select("div[type=entete_brightcove]");
		for (Element element : elements) {
			Element elem = element.select("iframe").get(0);
			String link = elem.attr("src");
			if (link != null) {
				int firstSlashPos = link.indexOf('/', 7);
				int secondSlashPos = link.indexOf('/', firstSlashPos + 1);
				int underBarPos = link.indexOf('_', secondSlashPos);
				int thirdSlashPos = link.indexOf('/', underBarPos);
				String account_id = (String) link.subSequence(firstSlashPos + 1, secondSlashPos);
				int equalPos = link.indexOf('=');
				// The video id is everything after the first '=' in the src, "V" in that example.
				String video_id = (String) link.subSequence(equalPos + 1, link.length());
				String player_id = (String) link.subSequence(secondSlashPos + 1, underBarPos);
				String embed_id = (String) link.subSequence(underBarPos + 1, thirdSlashPos);

				Element body = new Element(Tag.valueOf("body"), "");
				body.attr("style", "margin: 0; padding: 0");
				Element video = body.appendElement("video");
				video.attr("width", "100%");
				video.attr("height", "100%");
				video.attr("data-account", account_id);
				video.attr("data-type", "brightcove");
				video.attr("data-video-id", video_id);
				video.attr("data-player", player_id);
				video.attr("data-embed", embed_id);
				video.attr("data-application-id", "");
				video.attr("class", "video-js");
				video.attr("controls", "");

				// Appending an Element writes its outer HTML into the builder.
				contentBuilder.append(body);
				contentBuilder.append(generateBrightcoveScript(account_id, player_id, embed_id));
			}
		}
		return contentBuilder;
	}

	private static Element generateBrightcoveScript(String account_id, String player_id, String embed_id) {
		Element script = new Element(Tag.valueOf("script"), "");
		// Rejoins account, player and embed into the player script path, for example
		// "A/P_E/index.min.js".
		script.attr("src", "https://players.brightcove.net/" + account_id + "/" + player_id + "_" + embed_id + "/index.min.js");
		return script;
	}
}
