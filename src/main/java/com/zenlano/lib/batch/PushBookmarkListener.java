/*
 * Handles a push notification's bookmark action by finding an article id, fetching that article
 * from the server and saving it as a bookmark, with a toast for each outcome. The id is the last
 * colon-separated part of the wrapped push intent's "id" extra, or, when that extra is absent, the
 * ID_DEEPLINK extra that PushService attaches. The fetch is asynchronous, so saving and all toasts
 * except the blank-id one happen later in the Volley callbacks using the receiver's context.
 */
package com.zenlano.lib.batch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenlano.lib.App;
import com.zenlano.lib.R;
import com.zenlano.lib.managers.BookmarkManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.Utils;

import org.json.JSONObject;

public class PushBookmarkListener extends BroadcastReceiver {

  public final static String TAG = PushBookmarkListener.class.getSimpleName();

  @Override
  public void onReceive(final Context context, final Intent intent) {

    Log.d(TAG, "Push bookmarked!");

    Intent batchIntent = intent.getParcelableExtra(PushService.INTENT_BATCH);

    String deeplink = batchIntent.getStringExtra("id");

    String idArticle = null;

    if (deeplink != null) {
      // For example "goto:content:news:123" gives "123"; a string made only of colons splits to an
      // empty array, which the length check guards.
      String[] tabDeeplink = deeplink.split(":");

      if (tabDeeplink.length > 0) {
        idArticle = tabDeeplink[tabDeeplink.length - 1];
      }
    }
    else {
      idArticle = intent.getStringExtra(PushService.ID_DEEPLINK);
    }

    // On vérifie que l'identifiant de l'article est valide
    if (!Utils.isBlank(idArticle)) {
      // The configured value is used as a format template filled with the section "actualite" and
      // the id; String.format ignores surplus arguments, so the fallback URL is requested
      // unchanged.
      String urlOneArticle = App.getInstance().getValue("url_one_article", "https://api.magazine.example");
      String url = String.format(urlOneArticle, "actualite", idArticle);

      Parser.getJsonObjectFromServer(
              url,
              true,
              new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  Gson gson = new Gson();

                  // optString returns an empty string when "response" is missing, and Gson returns
                  // null for empty input, which leads to the failure toast below.
                  Article article = gson.fromJson(response.optString("response"), Article.class);
                  BookmarkManager bookmarkManager = BookmarkManager.getInstance();
                  // Reloads the stored bookmarks first so the duplicate check compares against
                  // what is saved on disk, not a stale in-memory list.
                  bookmarkManager.readArticlesFromFile(context);

                  if (article == null) {
                    Toast.makeText(context, R.string.bookmark_saved_nok, Toast.LENGTH_SHORT).show();
                  }
                  else {
                    // on vérifie que l'article n'est pas déjà présent lors de la récupération
                    if (bookmarkManager.isExist(article)) {
                      Toast.makeText(context, R.string.bookmark_saved_already, Toast.LENGTH_SHORT).show();
                    }
                    else {
                      // saveFavoris reports success as a boolean, so a failed write gets the same
                      // failure toast as a fetch error.
                      if (bookmarkManager.saveFavoris(context, article)) {
                        Toast.makeText(context, R.string.bookmark_saved_ok, Toast.LENGTH_SHORT).show();
                      }
                      else {
                        Toast.makeText(context, R.string.bookmark_saved_nok, Toast.LENGTH_SHORT).show();
                      }
                    }
                  }

                }
              },
              new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  Parser.displayError(error);

                  Toast.makeText(context, R.string.bookmark_saved_nok, Toast.LENGTH_SHORT).show();
                }
              }
      );
    }
    else {
      // A blank or missing id never reaches the server.
      Toast.makeText(context, R.string.bookmark_saved_nok, Toast.LENGTH_SHORT).show();
    }

  }

}
