/*
 * Drives a home-screen widget that shows one article at a time, with left and right arrows, a
 * title that opens the article in the app, and a search button. The provider turns broadcasts
 * (system updates, refresh and update actions, and arrow, title and search clicks) into a queue of
 * widget ids, then starts the nested foreground UpdateService. The service drains that queue on a
 * worker thread. For a full update it loads the menu index from Firebase Remote Config or a
 * bundled asset, finds the list's feed URL and fetches it with Volley. Otherwise it rebuilds views
 * from the articles held in memory or in the Volley cache. Each widget's position and list size
 * live in AppWidgetPrefs, which both the click handlers and the view builder use.
 */
package com.zenlano.lib.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.BaseHomeActivity;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.LauncherActivity;
import com.zenlano.lib.fragments.BaseListFragment;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Index;
import com.zenlano.lib.objects.MenuEntry;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;
import com.yahoo.mobile.client.share.search.ui.activity.SearchActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWidget extends AppWidgetProvider {

    public static final String TAG = AppWidget.class.getSimpleName();
    /**
     * Full broadcast actions, matched exactly in onReceive: ACTION_UPDATE resets every widget to
     * its first article and fetches again, while ACTION_REFRESH only redraws.
     */
    public static final String ACTION_UPDATE = "com.zenlano.cotemaison.WIDGET_UPDATE";
    public static final String ACTION_REFRESH = "com.zenlano.cotemaison.WIDGET_REFRESH";
    /**
     * Click actions are sent with a "_" plus timestamp suffix, so onReceive matches them by
     * prefix; the suffix keeps each PendingIntent distinct.
     */
    public static final String ACTION_LEFT = "left";
    public static final String ACTION_RIGHT = "right";
    public static final String ACTION_CLICK = "click";
    public static final String ACTION_SEARCH = "search";
    /**
     * Set on the service intent to ask for a network fetch rather than a redraw from the articles
     * already held.
     */
    public static final String ACTION_DO_UPDATE = "com.zenlano.cotemaison.WIDGET_DO_UPDATE";
    public static final String AUTHORITY = "com.zenlano.cotemaison";
    /**
     * Slug of the menu entry whose URL getEntryUrl returns as the feed.
     */
    public static final String LIST_SLUG = "une";
    /**
     * Scheme placed in the deep link string that launchApp passes in the "scheme" extra.
     */
    public static final String SCHEME = "gamcm";
    public static final String EXTRA_APPWIDGET_ITEM_ID = "appwidget_item";

    /**
     * Id of the foreground notification that onCreate shows on Android O and later.
     */
    public static final int APP_WIDGET_NOTIFICATION_ID = 4521;

    /**
     * Ignores appWidgetManager and queues a redraw of one widget, with no fetch.
     */
    public static void install(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        AppWidget.refresh(context, widgetId);
    }

    /**
     * Mise à jour d'un widget
     *
     * @param context
     * @param appWidgetId
     */
    private static void refresh(Context context, int appWidgetId) {
        refreshAll(context, new int[]{appWidgetId}, false);
    }

    /**
     * Mise à jour de tous les widgets
     *
     * @param context
     * @param appWidgetIds
     */
    private static void refreshAll(Context context, final int[] appWidgetIds, boolean update) {
        // Ids are queued before the start, so the worker thread finds them; a worker stops once
        // the queue is empty. On O and later, ContextCompat.startForegroundService obliges the
        // service to call startForeground, which onCreate does.
        UpdateService.requestUpdate(appWidgetIds);
        Intent intent = new Intent(context, UpdateService.class);
        // Without ACTION_DO_UPDATE, the service only redraws from the articles in memory or in the
        // cache.
        if (update) {
            intent.setAction(ACTION_DO_UPDATE);
        }
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.i(TAG, "Receive: " + action);

        if (action.startsWith(ACTION_LEFT)) {
            Xiti.getInstance(context).sendAppWidget("news", 56);
            // The widget id travels in the data URI's query, as set by createIntent; "appWidgetId"
            // is the value of AppWidgetManager.EXTRA_APPWIDGET_ID.
            int id = Integer.parseInt(intent.getData().getQueryParameter("appWidgetId"));
            if (id > -1) {
                int position = AppWidgetPrefs.loadPosition(context, id);
                // At position 0 a left click does nothing, so the position never goes below the
                // first article.
                if (position > 0) {
                    AppWidgetPrefs.savePosition(context, id, position - 1);
                    refresh(context, id);

                }
            }
        } else if (action.startsWith(ACTION_RIGHT)) {
            Xiti.getInstance(context).sendAppWidget("news", 56);
            int id = Integer.parseInt(intent.getData().getQueryParameter("appWidgetId"));
            if (id > -1) {
                // Size is the list length that buildUpdate saved last. For example, with size 3 a
                // click moves position 1 to 2, and at position 2 nothing happens.
                int size = AppWidgetPrefs.loadArticleSize(context, id);
                int position = AppWidgetPrefs.loadPosition(context, id);
                if (position < size - 1) {
                    AppWidgetPrefs.savePosition(context, id, position + 1);
                    refresh(context, id);
                }
            }
        } else if (action.startsWith(ACTION_CLICK)) {
            // Opens the article whose id buildUpdate put in the extra.
            launchApp(context, intent);
            super.onReceive(context, intent);
        } else if (action.startsWith(ACTION_SEARCH)) {
            Xiti.getInstance(context).sendAppWidget("result", 56);
            Intent activityIntent = new SearchActivity.IntentBuilder().buildIntent(context);
            // NEW_TASK lets an activity start from the receiver's context, which is not an
            // activity.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(activityIntent);
            super.onReceive(context, intent);
        } else if (ACTION_REFRESH.equals(action)) { // refresh the specific widget is specific in the intent
            // An id of 0 or more redraws only that widget; with no extra the default is -1, and
            // every instance of this provider is redrawn.
            if (intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) > -1) { // refresh a specific widget
                refresh(context, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            } else { // refresh all the widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName componentName = new ComponentName(context, getClass());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
                refreshAll(context, appWidgetIds, false);
            }
        } else if (ACTION_UPDATE.equals(action)) { // update all widgets
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            // A full update puts each widget back on its first article before the fetch.
            for (int id : appWidgetIds) {
                AppWidgetPrefs.savePosition(context, id, 0);
            }
            refreshAll(context, appWidgetIds, true);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Rien à faire ?
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }
        // Same as ACTION_UPDATE, but for the ids the system passes: back to the first article,
        // then a network fetch.
        for (int id : appWidgetIds) {
            AppWidgetPrefs.savePosition(context, id, 0);
        }
        // Lancement de la mise à jour des widgets
        refreshAll(context, appWidgetIds, true);

    }

    @Override
    public void onEnabled(Context context) {
        Log.i(TAG, "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        // Arrêt du service de mise à jour
        Intent intent = new Intent(context, UpdateService.class);
        // onDisabled runs when the last widget instance is removed, and the update service is
        // stopped then.
        intent.setAction("STOP");
        context.stopService(intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.i(TAG, "onDeleted");
        super.onDeleted(context, appWidgetIds);
    }

    public void launchApp(Context context, Intent intent) {
        String articleId = intent.getStringExtra(EXTRA_APPWIDGET_ITEM_ID);

        Intent appIntent = null;
        Log.i(TAG, "launchApp isAppExist: " + ActivityLifecycle.get().isAppExist());
        if (ActivityLifecycle.get().isAppExist()) {
            appIntent = new Intent(context, HomeActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            appIntent = new Intent(context, LauncherActivity.class);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        Bundle bundle = new Bundle();
        bundle.putString("scheme", "appwidget_" + SCHEME + "://goto:content:id:" + articleId);

        appIntent.putExtras(bundle);

        // Donnée unique pour distinguer chaque intent
        appIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));

        context.startActivity(appIntent);
    }

    /**
     * Service de mise à jour des widgets
     */
    public static class UpdateService extends Service implements Runnable {

        /**
         * Guards sAppWidgetIds and sThreadRunning together, so a worker starts only when none is
         * draining the queue.
         */
        private static Object sLock = new Object();
        private static boolean sThreadRunning;
        private static Queue<Integer> sAppWidgetIds = new LinkedList<>();
        /**
         * True from the start of doUpdate until a fetch response or error arrives; while it is
         * set, onStart does not ask for another fetch.
         */
        private static boolean sUpdateInProgress = false;
        /**
         * Holds the views that buildUpdate built last. Every build replaces it, so builds run on
         * the main thread.
         */
        private static RemoteViews sRemoteViews = null;
        /**
         * The worker reads this for every queued id. onStart recomputes it on each start, so a
         * later start can switch a running loop between fetching and redrawing.
         */
        private static boolean sDoUpdate = false;
        private static FirebaseRemoteConfig mRemoteConfig;
        /**
         * A Handler built without a looper binds to the looper of the thread that initialises the
         * class; posted builds and image loads run there.
         */
        private static Handler mHandler = new Handler();
        /**
         * Articles shown by every widget. A successful fetch replaces them, and buildUpdate
         * reloads them from the Volley cache when null or empty.
         */
        private static List<Article> articles;
        /**
         * Menu index from Remote Config or the bundled asset. It is null until loaded, and while
         * it is null buildUpdate only starts the load.
         */
        private static Index mMenuIndex = null;

        /**
         * Requête de mise à jour des widgets
         *
         * @param appWidgetIds Array des widgets à mettre à jour
         */
        public static void requestUpdate(final int[] appWidgetIds) {

            synchronized (sLock) {
                for (int id : appWidgetIds) {
                    // Duplicates are kept, so an id queued twice is processed twice.
                    sAppWidgetIds.add(id);
                }
            }
        }

        /**
         * Tester que la liste d'attente des widgets n'est pas vide
         *
         * @return true/false; widgets en liste d'attente ou non
         */
        private static boolean hasMoreUpdates() {
            synchronized (sLock) {
                boolean hasMore = !sAppWidgetIds.isEmpty();
                if (!hasMore) {
                    // The flag is cleared under the same lock that onStart checks. An id queued
                    // after this point therefore makes onStart start a new worker instead of
                    // waiting unread.
                    sThreadRunning = false;
                }
                return hasMore;
            }
        }

        /**
         * Prochain Id de widget à mettre à jour
         *
         * @return l'id du widget
         */
        private static int getNextUpdate() {
            synchronized (sLock) {
                // Returns 0 on an empty queue; the loop calls this only after hasMoreUpdates
                // returned true.
                if (sAppWidgetIds.peek() == null) return 0;
                return sAppWidgetIds.poll();
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // On O and later, a service started through startForegroundService has to call
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "cote_maison_channel_id")
                        .setSmallIcon(R.drawable.ic_push)
                        .setContentTitle("Widget Côté Maison")
                        .setContentText("Chargement de l'article en cours")
                        ;

                startForeground(APP_WIDGET_NOTIFICATION_ID, builder.build());
            }
        }

        @Override
        public void onStart(Intent intent, int startId) {
            super.onStart(intent, startId);
            // A "STOP" intent ends the service and leaves the queue as it is.
            if (intent != null && "STOP".equals(intent.getAction())) {
                stopSelf();
                return;
            }
            // A fetch is chosen only for ACTION_DO_UPDATE when no fetch is pending; any other
            // start means a redraw.
            sDoUpdate = false;
            if (intent != null && ACTION_DO_UPDATE.equals(intent.getAction()) && !sUpdateInProgress) {
                sDoUpdate = true;
            }
            synchronized (sLock) {
                // Starts only one worker at a time; ids queued while it runs are picked up by its
                // loop.
                if (!sThreadRunning) {
                    sThreadRunning = true;
                    new Thread(this).start();
                }
            }
        }

        @Override
        public void run() {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            while (hasMoreUpdates()) {
                int appWidgetId = getNextUpdate();
                // doUpdate only starts asynchronous work, so the loop does not wait for the
                // network.
                if (sDoUpdate) {
                    doUpdate(appWidgetManager, appWidgetId);
                } else {
                    // Built on the main thread, as after a fetch: the builds share sRemoteViews, and the
                    // image load that a build posts must come after the widget's update.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refresh(appWidgetManager, appWidgetId);
                        }
                    });
                }
            }
            // Called once the queue is drained; posted redraws and network callbacks may still run
            // after this.
            stopSelf();
        }

        /**
         * Shows or hides the text, both arrows and the image together; buildUpdate hides them when
         * the article list is empty.
         */
        private void setRemoteViews(RemoteViews remoteViews, boolean visible) {
            if (visible) {
                remoteViews.setViewVisibility(R.id.appwidget_text, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_arrow_left, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_arrow_right, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_image, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.appwidget_text, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_arrow_left, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_arrow_right, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.appwidget_image, View.INVISIBLE);
            }
        }

        /**
         * Constuction de la vue du widget avec les titres d'article en cache
         *
         * @param appWidgetId l'id du widget à mettre
         * @return les View à mettre à jour
         */
        private RemoteViews buildUpdate(final int appWidgetId) {

            sRemoteViews = new RemoteViews(getPackageName(), R.layout.appwidget);
            if (mMenuIndex == null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                getConfig(appWidgetManager, appWidgetId); // attente chargement de la configuration
                return sRemoteViews;
            } else {
                setRemoteViews(sRemoteViews, true);
            }

            Log.i(TAG, "buildUpdate articles: " + (articles != null ? articles.size() : "null"));

            // An empty list also triggers a cache read, so cached articles replace a fetch that
            // returned none, when the cache holds any.
            if (articles == null || articles.isEmpty()) {
                articles = loadFromCache();
            }

            // With no cache entry, the layout is returned without content and the saved size keeps
            // its old value.
            if (articles == null) return sRemoteViews;
            // Récupération des articles en cache
            int size = articles.size();
            // Sauvegarde de la taille de la liste
            AppWidgetPrefs.saveArticleSize(getApplicationContext(), appWidgetId, size);
            // Liste d'articles est vide ?
            if (size == 0) {
                setRemoteViews(sRemoteViews, false);
            } else {
                // Récupération de la position dans le widget
                int position = AppWidgetPrefs.loadPosition(getApplicationContext(), appWidgetId);
                // Ajustement de la position si besoin
                if (position > size - 1) {
                    position = size - 1;
                    AppWidgetPrefs.savePosition(getApplicationContext(), appWidgetId, position);
                }
                // The first article has no left arrow; the arrow image and its click area are
                // hidden together.
                if (position <= 0) {
                    position = 0;
                    sRemoteViews.setViewVisibility(R.id.appwidget_arrow_left, View.INVISIBLE);
                    sRemoteViews.setViewVisibility(R.id.appwidget_left, View.INVISIBLE);
                } else {
                    sRemoteViews.setViewVisibility(R.id.appwidget_arrow_left, View.VISIBLE);
                    sRemoteViews.setViewVisibility(R.id.appwidget_left, View.VISIBLE);
                    // Instanciation de l'action pour le click gauche
                    final PendingIntent leftPendingIntent = PendingIntent.getBroadcast(this, 0, createIntent(AppWidget.ACTION_LEFT,
                            appWidgetId), PendingIntent.FLAG_CANCEL_CURRENT);
                    sRemoteViews.setOnClickPendingIntent(R.id.appwidget_left, leftPendingIntent);
                }
                if (position >= size - 1) {
                    sRemoteViews.setViewVisibility(R.id.appwidget_arrow_right, View.INVISIBLE);
                    sRemoteViews.setViewVisibility(R.id.appwidget_right, View.INVISIBLE);
                } else {
                    sRemoteViews.setViewVisibility(R.id.appwidget_arrow_right, View.VISIBLE);
                    sRemoteViews.setViewVisibility(R.id.appwidget_right, View.VISIBLE);
                    // Instanciation de l'action pour le click droit
                    final PendingIntent rightPendingIntent = PendingIntent.getBroadcast(this, 0, createIntent(AppWidget.ACTION_RIGHT,
                            appWidgetId), PendingIntent.FLAG_CANCEL_CURRENT);
                    sRemoteViews.setOnClickPendingIntent(R.id.appwidget_right, rightPendingIntent);
                }
                // Récupération de l'article en fonction de la position
                final Article currentArticle = articles.get(position);
                sRemoteViews.setTextViewText(R.id.appwidget_text, currentArticle.mTitle);
                // The placeholder stays until the posted image load replaces it.
                sRemoteViews.setImageViewResource(R.id.appwidget_image, com.zenlano.lib.R.drawable.img_default);
                // Récupération de l'imageview

                // The load posted below writes into this widget's own views, whatever is built
                // before it runs.
                final RemoteViews remoteViews = sRemoteViews;
                // Runs after refresh has pushed these views with updateAppWidget; the Glide target
                // then pushes its bitmap to the same widget id.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String imgUrl = null;
                        try {
                            // Remote value "crop_top" equal to 1 selects the dynamically cropped
                            // URL; both variants ask for a "carre" image of 100 passed through
                            // UITools.dpToPx on each side.
                            if (App.getInstance().getIntValue("crop_top") == 1) {
                                imgUrl = currentArticle.getLeadImageUrlDynamiqueCrop(
                                        "carre",
                                        UITools.dpToPx(getApplicationContext(), 100),
                                        UITools.dpToPx(getApplicationContext(), 100));
                            } else {
                                imgUrl = currentArticle.getLeadImageUrlFill("carre",
                                        UITools.dpToPx(getApplicationContext(), 100),
                                        UITools.dpToPx(getApplicationContext(), 100));
                            }
                        } catch (NullPointerException e) {
                            // When building the URL fails, imgUrl stays null, no load starts and
                            // the placeholder remains.
                            Log.e(TAG, "run: ", e);
                        }

                        AppWidgetTarget awt = new AppWidgetTarget(getApplicationContext(),
                                remoteViews, R.id.appwidget_image, new int[]{appWidgetId});
                        if (imgUrl != null) {
                            Glide.with(getApplicationContext())
                                    .load(imgUrl)
                                    .asBitmap()
                                    .into(awt);
                        }
                    }
                });
                // Action au clic sur le titre : ouverture de l'article
                final Intent appIntent = new Intent(getApplicationContext(), AppWidget.class);
                // The timestamp suffix makes this a distinct PendingIntent, and onReceive matches
                // it by prefix.
                appIntent.setAction(ACTION_CLICK + "_" + System.currentTimeMillis());
                appIntent.putExtra(AppWidget.EXTRA_APPWIDGET_ITEM_ID, currentArticle.mId);

                final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, appIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                sRemoteViews.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);

                // Sélectionne la recherche dans l'appWidget
                final Intent searchIntent = new Intent(getApplicationContext(), AppWidget.class);
                searchIntent.setAction(ACTION_SEARCH + "_" + System.currentTimeMillis());

                final PendingIntent searchPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, searchIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                sRemoteViews.setOnClickPendingIntent(R.id.appwidget_search, searchPendingIntent);
            }

            return sRemoteViews;
        }

        /**
         * Selection de la ressource pour les widgets
         *
         * @param action Droite ou gauche
         * @return L'intent à envoyer en broadcast
         */
        private Intent createIntent(String action, int appWidgetId) {
            Intent newIntent = new Intent(getApplicationContext(), AppWidget.class);
            newIntent.setAction(action + "_" + System.currentTimeMillis());
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    Integer.toString(appWidgetId));
            newIntent.setData(builder.build());
            return newIntent;
        }

        /**
         * Mise à jour des titres depuis le cache ou depuis le serveur pour le widget en cours
         *
         * @param appWidgetManager
         * @param appWidgetId
         */
        private synchronized void doUpdate(final AppWidgetManager appWidgetManager, final int appWidgetId) {
            sUpdateInProgress = true;
            if (mMenuIndex == null) {
                getConfig(appWidgetManager, appWidgetId);
            } else {
                updateArticles(appWidgetManager, appWidgetId);
            }
        }

        /**
         * Loads the menu index asynchronously. The completion listener then always calls
         * updateArticles, whether or not the fetch succeeded; after a failed fetch, "and_rubric"
         * is read from the active or default values.
         */
        private void getConfig(final AppWidgetManager appWidgetManager, final int appWidgetId) {
            // récupération de la configuration Firebase
            mRemoteConfig = FirebaseRemoteConfig.getInstance();
            if (mRemoteConfig != null) {
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build();
                // Minimum fetch interval of 3600 seconds, with defaults taken from the bundled
                // XML.
                mRemoteConfig.setConfigSettingsAsync(configSettings);

                mRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);

                // The fetch's cache expiration, in seconds, comes from the config itself and is
                // read before this fetch completes.
                long cacheExpiration = mRemoteConfig.getLong("and_cache_duration");
                mRemoteConfig.fetch(cacheExpiration)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    // After config data is successfully fetched, it must be activated before newly fetched
                                    // values are returned.
                                    mRemoteConfig.activate();
                                    Log.i(TAG, "Firebase fetch succeeded");
                                } else {
                                    Log.i(TAG, "Firebase fetch failed");
                                }
                                // Every completed fetch builds a fresh index; a parse failure
                                // falls back to the bundled asset.
                                mMenuIndex = new Index();
                                // Hook to retrieve json from Firebase
                                try {
                                    JSONArray jsonArray = new JSONArray(mRemoteConfig.getString("and_rubric"));
                                    mMenuIndex.fromJson(jsonArray);
                                } catch (JSONException e) {
                                    getLocalConfig();
                                    Log.e(TAG, "Erreur parsing Firebase json", e);
                                } finally {
                                    // Placed in finally, so articles are fetched even when parsing
                                    // fails; getEntryUrl returns null unless the index holds the
                                    // entry.
                                    updateArticles(appWidgetManager, appWidgetId);
                                }
                                Log.i(TAG, "getInsertion mInsertion: " + BaseHomeActivity.mInsertion);
                            }
                        });
            } else {
                // Without a Remote Config instance, the bundled asset is the only source.
                getLocalConfig();
                updateArticles(appWidgetManager, appWidgetId);
            }
        }

        /**
         * Chargement du fichier json local
         */
        private void getLocalConfig() {
            // When the asset does not parse, mMenuIndex is left unchanged.
            String jsonString = Utils.loadJSONFromAsset(this, "feed_index_local.json");
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                mMenuIndex = new Index();
                mMenuIndex.fromJson(jsonArray);
            } catch (JSONException e) {
                Log.e(TAG, "Erreur lors du parsing du fichier d'index local : " + e.getMessage());
            }
        }

        /**
         * Returns the URL of the first menu entry whose slug is LIST_SLUG, or null when the index
         * lacks it. Relative URLs get the API host as a prefix; absolute ones, starting with
         * "http", are used as given.
         */
        private String getEntryUrl() {
            // Load the index if needed
            if (mMenuIndex == null) {
                try {
                    try {
                        JSONArray jsonArray = new JSONArray(mRemoteConfig.getString("and_rubric"));
                        mMenuIndex = new Index();
                        mMenuIndex.fromJson(jsonArray);
                    } catch (JSONException e) {
                        getLocalConfig();
                        Log.e(TAG, "Erreur parsing Firebase json", e);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erreur lors de l'appel au feed index distant", e);
                    // Erreur, chargement de l'index de secours
                    getLocalConfig();
                }
            }

            String entryUrl = null;
            if (mMenuIndex != null && mMenuIndex.mListEntry != null) {
                // Looking for the requested entry
                for (MenuEntry entry : mMenuIndex.mListEntry) {
                    if (entry.mSlug.equals(LIST_SLUG)) {
                        if (entry.mUrl.startsWith("http")) {
                            entryUrl = entry.mUrl;
                        } else {
                            entryUrl = "https://api.magazine.example" + entry.mUrl;
                        }
                        break;
                    }
                }
            }
            return entryUrl;
        }

        /**
         * Fetches the feed with Volley. The success and error callbacks both clear
         * sUpdateInProgress and redraw the widget, the error path from cache. With no entry URL,
         * nothing is requested or redrawn.
         */
        private void updateArticles(final AppWidgetManager appWidgetManager, final int appWidgetId) {
            final String entryUrl = getEntryUrl();
            if (entryUrl == null) return;

            Parser.getJsonObjectFromServer(entryUrl, true, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    sUpdateInProgress = false;
                    // Récupération et sauvegarde des titres de article
                    final JSONArray articlesJsonArray = response.optJSONArray("response");

                    // Replaces the shared list that every widget uses.
                    articles = BaseListFragment.getArticleListFromJson(articlesJsonArray, getApplicationContext());
                    refresh(appWidgetManager, appWidgetId);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Parser.displayError(error);

                    // Sets articles to null when nothing is cached; buildUpdate then tries the
                    // cache again.
                    articles = loadFromCache();

                    sUpdateInProgress = false;
                    refresh(appWidgetManager, appWidgetId);
                }
            });
        }

        /**
         * Builds, then pushes, in that order, so a Glide load posted by buildUpdate runs after
         * this update.
         */
        private void refresh(final AppWidgetManager appWidgetManager, final int appWidgetId) {
            final RemoteViews remoteViews = buildUpdate(appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        /**
         * Reads the raw cached response for the feed URL from the Volley cache and parses its
         * "response" array. Returns null when there is no entry or decoding fails.
         */
        private List<Article> loadFromCache() {
            List<Article> articles = null;
            // Récupération des articles en cache
            final Cache.Entry cacheEntry = Parser.getCache(getEntryUrl());

            if (cacheEntry != null) {
                // Décodage de la réponse
                try {
                    // The bytes are decoded with the platform default charset.
                    final JSONObject response = new JSONObject(new String(cacheEntry.data));
                    // Récupération et sauvegarde des titres de article
                    final JSONArray articlesJsonArray = response.optJSONArray("response");
                    articles = BaseListFragment.getArticleListFromJson(articlesJsonArray, getApplicationContext());
                } catch (Exception e) {
                    Log.e(TAG, "Erreur lors de la récupération des articles en cache", e);
                }
            }
            return articles;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
