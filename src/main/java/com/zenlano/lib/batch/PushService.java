package com.zenlano.lib.batch;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.batch.android.Batch;
import com.batch.android.BatchPushPayload;
import com.batch.android.PushNotificationType;
import com.bumptech.glide.Glide;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.HomeActivity;
import com.zenlano.lib.activities.LauncherActivity;
import com.zenlano.lib.tools.Utils;

import java.util.concurrent.ExecutionException;

/**
 * Builds and shows notifications for Batch pushes. It also shows again the pushes sent back by the
 * delay alarm.
 */
public class PushService extends JobIntentService {

  public final static String TAG = PushService.class.getSimpleName();

  public final static String INTENT_BATCH = "intentBatch";
  public final static String ID_DEEPLINK = "idDeeplink";
  public final static String NOTIFICATION_ID = "idNotification";

  /**
   * JobIntentService requires the same job id for all work enqueued for this service.
   */
  static final int JOB_ID = 1999;

  static void enqueueWork(Context context, Intent work) {
    enqueueWork(context, PushService.class, JOB_ID, work);
  }

  @Override
  protected void onHandleWork(Intent intent) {

    // Si les notifications n'ont pas été désactivées par l'utilisateur
    if (Batch.Push.getNotificationsType(this) == null || !Batch.Push.getNotificationsType(this).contains(PushNotificationType.NONE)) {

      int id;

      // A direct Batch push gets a fresh id. Otherwise the intent came from the delay alarm,
      // carrying the original Batch intent and its id.
      if (Batch.Push.shouldDisplayPush(this, intent)) {
        // On récupère le code d'identification aléatoirement
        id = (int) (Math.random() * Integer.MAX_VALUE);

        // Si la notif doit être affichée, on l'affiche
        displayNotification(intent, id);
      }
      else {
        Intent batchIntent = intent.getParcelableExtra(INTENT_BATCH);
        // -1 if the extra is missing.
        id = intent.getIntExtra(NOTIFICATION_ID, -1);

        if (Batch.Push.shouldDisplayPush(this, batchIntent)) {
          displayNotification(batchIntent, id);
        }
      }
    }
  }

  private void displayNotification(final Intent intent, final int id) {

    // Objet notification
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.channel_id));

    // Récupération des infos de la notif via l'intent
    BatchPushPayload pushPayload = null;
    try {
      pushPayload = BatchPushPayload.payloadFromReceiverIntent(intent);
    } catch (BatchPushPayload.ParsingException e) {
      e.printStackTrace();
    }

    Intent pushIntent = null;

    String deeplink = null;

    if (pushPayload != null && pushPayload.hasDeeplink()) {
      deeplink = pushPayload.getDeeplink();
    }

    // If the app is running, activities above HomeActivity are cleared; otherwise the launcher
    // starts in a new task. Both receive the deeplink as "scheme", possibly null.
    if (ActivityLifecycle.get().isAppExist()) {
      pushIntent = new Intent(this, HomeActivity.class);
      pushIntent.putExtra("scheme", deeplink);
      pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    else {
      pushIntent = new Intent(this, LauncherActivity.class);
      pushIntent.putExtra("scheme", deeplink);
      pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    Batch.Push.appendBatchData(intent, pushIntent);

    PendingIntent pendingIntent = PendingIntent.getActivity(this, id, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    builder.setContentIntent(pendingIntent);

    // On récupère les infos du push
    String classe = intent.getStringExtra("categorie");
    String urlSmall = intent.getStringExtra("url_visuel");
    String hasDelay = intent.getStringExtra("has_delay");
    String hasShare = intent.getStringExtra("has_share");
    String hasBookmark = intent.getStringExtra("has_bookmarks");
    String urlBig = null;

    if (pushPayload != null && pushPayload.hasBigPicture()) {
      urlBig = pushPayload.getBigPictureURL(this);
    }

    // The category is shown upper-case as summary text; blank becomes null so no summary line
    // appears.
    classe = Utils.isBlank(classe) ? null : classe.toUpperCase();

    Bitmap imageSmallPush = null;
    Bitmap imageBigPush = null;

    try {
      if (!Utils.isBlank(urlSmall)) {
        // Blocking Glide fetch on the work thread, cropped to 300x300. On failure the notification
        // is still shown without the image.
        imageSmallPush = Glide.with(this).load(urlSmall).asBitmap().centerCrop().into(300, 300).get();
      }
    } catch (InterruptedException | ExecutionException e) {
      Log.e(TAG, "Erreur lors de la récupération de l'image d'illustration du push", e);
    }

    try {
      if (!Utils.isBlank(urlBig)) {
        // 1250x625, a 2:1 crop for the big-picture style.
        imageBigPush = Glide.with(this).load(urlBig).asBitmap().centerCrop().into(1250, 625).get();
      }
    } catch (InterruptedException | ExecutionException e) {
      Log.e(TAG, "Erreur lors de la récupération de l'image d'illustration du push", e);
    }

    // Icône de la notif
    builder.setSmallIcon(R.drawable.ic_push)

            // Couleur de la notif
            .setColor(ContextCompat.getColor(this, R.color.colorPush))

            // Comportement, on émet toujours un son de base
            .setDefaults(Notification.DEFAULT_ALL)

            // Elle s'affiche en pop-up
            .setPriority(Notification.PRIORITY_HIGH)

            // Titre de la notif
            .setContentTitle(Utils.isBlank(intent.getStringExtra("title")) ? App.getInstance().getValue("app_name") : intent.getStringExtra("title"))

            // Texte de la notif
            .setContentText(intent.getStringExtra("msg"))

            // Faire disparaître la notif si l'utilisateur la sélectionne
            .setAutoCancel(true);

    // On met un visuel à la notification si elle en a un seulement
    if (imageSmallPush != null) {
      builder.setLargeIcon(imageSmallPush);
    }

    // Si le share est utilisable
    if (!Utils.isBlank(hasShare) && hasShare.equals("true")) {

      // On ajoute le bouton de partage
      Intent shareIntent = new Intent(this, PushShareListener.class);
      // The whole Batch intent goes along, so the listener can read "msg" and "url".
      shareIntent.putExtra(INTENT_BATCH, intent);

      // All three actions share the request code id, but they target different receivers, so their
      // PendingIntents stay distinct.
      PendingIntent shareMsgIntent = PendingIntent.getBroadcast(this, id, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.addAction(R.drawable.icon_sharing_white, getString(R.string.share), shareMsgIntent);
    }

    // Si les favoris sont utilisable
    if (!Utils.isBlank(hasBookmark) && hasBookmark.equals("true")) {

      String idArticle = null;

      if (deeplink != null) {

        // Strips the app's scheme prefix, then expects "goto:content:x:<id>". For example
        // "goto:content:x:123" gives "123". Otherwise idArticle stays null.
        if (deeplink.startsWith(App.getInstance().getValue("scheme"))) {

          deeplink = deeplink.substring(App.getInstance().getValue("scheme").length());

        }

        String[] tabDeeplink = deeplink.split(":");

        if (tabDeeplink.length > 1 && tabDeeplink[0].equalsIgnoreCase("goto") && tabDeeplink[1].equalsIgnoreCase("content") && tabDeeplink.length > 3) {
          idArticle = tabDeeplink[3];
        }

      }

      Intent saveIntent = new Intent(this, PushBookmarkListener.class);
      saveIntent.putExtra(INTENT_BATCH, intent);
      saveIntent.putExtra(ID_DEEPLINK, idArticle);

      PendingIntent bookmarkIntent = PendingIntent.getBroadcast(this, id, saveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.addAction(R.drawable.icon_bookmarks_white, getString(R.string.bookmark), bookmarkIntent);
    }

    // Si la temporisation est utilisable
    if (!Utils.isBlank(hasDelay) && hasDelay.equals("true")) {

      // On ajoute le bouton "Plus tard"
      Intent delayIntent = new Intent(this, PushDelayedListener.class);
      delayIntent.putExtra(INTENT_BATCH, intent);
      // The listener needs the id to cancel this notification and to reuse it when the push is
      // shown again.
      delayIntent.putExtra(NOTIFICATION_ID, id);

      PendingIntent laterIntent = PendingIntent.getBroadcast(this, id, delayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      builder.addAction(R.drawable.icon_time_white, getString(R.string.later), laterIntent);
    }

    // On récupère le manager pour pouvoir afficher la notification
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

    // Si on a une grande image, on la met dans sa propre view
    if (imageBigPush != null) {
      // on ajoute l'image et on modifie l'apparence
      NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();

      // Titre de la notification
      style.setBigContentTitle(Utils.isBlank(intent.getStringExtra("title")) ? App.getInstance().getValue("app_name") : intent.getStringExtra("title"));

      // Catégorie affichée à l'ouverture de la notification, absente si vide
      style.setSummaryText(Utils.isBlank(classe) ? null : classe);

      style.bigPicture(imageBigPush);

      builder.setStyle(style);

      // Petit texte au dessus de la notif, tout en haut
      builder.setSubText("");
    }
    else {
      // Texte à l'ouverture de la notification
      NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
      style.setBigContentTitle(Utils.isBlank(intent.getStringExtra("title")) ? App.getInstance().getValue("app_name") : intent.getStringExtra("title"))
              .bigText(intent.getStringExtra("msg"))
              .setSummaryText(Utils.isBlank(classe) ? null : classe);

      builder.setStyle(style);
    }

    Notification notification = builder.build();

    // On affiche la notification
    try {
      // Batch is told before notify. An exception from either is only logged, and the push is then
      // not shown.
      Batch.Push.onNotificationDisplayed(this, intent);
      notificationManager.notify(id, notification);
    }
    catch(Exception e) {
      Log.e(TAG, "displayNotification: ", e);
    }
  }
}
