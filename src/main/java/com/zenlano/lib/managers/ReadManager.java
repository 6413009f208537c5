/*
 * Keeps the ids of articles the user has read, each with its publish date, in a process-wide
 * singleton and persists them as JSON in unread.json in the app's files directory.
 * readArticlesFromFile loads the saved list into memory. setRead adds an entry and rewrites the
 * file on a background thread. isRead answers lookups against the in-memory list, and cleanRead
 * drops entries older than thirty days once the list holds fifty or more. setRead, cleanRead and
 * saveArticlesToFile synchronize on the same instance, and onDestroy clears the list and drops the
 * singleton so the next getInstance starts with an empty one.
 */
package com.zenlano.lib.managers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.ReadArticle;
import com.zenlano.lib.tools.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ReadManager {
    public static final String TAG = "ReadManager";
    /**
     * Name of the JSON file inside context.getFilesDir() that both saveArticlesToFile and
     * readArticlesFromFile use, so the two must agree on it.
     */
    public static final String FILE_READ = "unread.json";
    /**
     * Retention window in milliseconds for cleanRead: 1000 × 60 × 60 × 24 is one day, and times 30
     * gives 2,592,000,000 ms.
     */
    public static final long TIME_SAVE = (1000L * 60 * 60 * 24) * 30;
    private static ReadManager mInstance;
    /**
     * In-memory read list: isRead scans it linearly, Gson serializes it whole, and
     * readArticlesFromFile refills it in place.
     */
    public List<ReadArticle> mListArticles = new ArrayList<>();

    private static void destroyInstance() {
        mInstance = null;
    }

    public static ReadManager getInstance() {
        if (mInstance == null) {
            mInstance = new ReadManager();
        }
        return mInstance;
    }

    public void onDestroy() {
        mListArticles.clear();
        mListArticles = null;
        ReadManager.destroyInstance();
    }

    /**
     * Flags the article object as read even when its id is already stored, but adds an id and
     * publish-date entry only for a new id, then writes the whole list on a new thread; a null
     * article does nothing.
     */
    public synchronized void setRead(final Context context, Article article) {
        if (article != null) {
            article.mIsRead = true;
            for (ReadArticle readArticle : mListArticles) {
                if (readArticle.mId.equals(article.mId)) {
                    //already read
                    return;
                }
            }
            ReadArticle readArticle = new ReadArticle();
            readArticle.mId = article.mId;
            readArticle.mPublishedAt = article.mPublishedAt;
            mListArticles.add(readArticle);

            // The thread's saveArticlesToFile needs the same lock as this method, so the write
            // waits until the entry has been added and setRead has returned.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveRead(context);
                    } catch (Exception e) {                        Log.e(TAG, "Erreur lors du taggage d'un article à 'lu'", e);
                    }
                }
            }).start();
        }
    }

    public void saveRead(Context context) {
        saveArticlesToFile(context);
    }

    /**
     * Only lists of 50 or more entries are pruned; entries whose publish time is older than
     * TIME_SAVE are dropped, and the file is rewritten only when at least one was removed.
     */
    public synchronized void cleanRead(Context context) {
        Log.d(TAG, "cleanRead mListArticles: " + mListArticles.size());
        if (mListArticles.size() < 50) {
            return;
        }
        List<ReadArticle> removedArticles = new ArrayList<ReadArticle>();
        // Matches are gathered first and removed afterwards, because removing from the list while
        // this for-each loop walks it would throw ConcurrentModificationException. An entry
        // published 31 days ago is more than 2,592,000,000 ms old and goes, while one from 29 days
        // ago stays.
        for (ReadArticle readArticle : mListArticles) {
            long publishedAt = Article.stringToLong(readArticle.mPublishedAt);
            long now = System.currentTimeMillis();
            if (now - publishedAt > ReadManager.TIME_SAVE) {
                removedArticles.add(readArticle);
            }
        }
        if (removedArticles.isEmpty()) {
            return;
        }
        Log.d(TAG, "cleanRead removedArticles: " + removedArticles.size());
        mListArticles.removeAll(removedArticles);
        Log.d(TAG, "cleanRead mListArticles AFTER: " + mListArticles.size());
        saveArticlesToFile(context);
    }

    public boolean isRead(String id) {
        for (ReadArticle readArticle : mListArticles) {
            if (readArticle.mId.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites the file (append flag false) with the full list as a JSON array; an IOException
     * is only logged, leaving the file in whatever state the write reached.
     */
    public synchronized void saveArticlesToFile(final Context context) {
        File home = context.getFilesDir();
        File file = new File(home, FILE_READ);

        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            fw = new FileWriter(file, false);
            bw = new BufferedWriter(fw);
            Gson gson = new Gson();
            gson.toJson(mListArticles, bw);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            Log.e(TAG, "Erreur lors du taggage d'un article à 'lu'", e);
        } finally {
            Utils.close(fw);
            Utils.close(bw);

            Log.i(TAG, "saveRead file: " + file.length() + " nb read: " + (mListArticles != null ? mListArticles.size() : 0));
        }
    }

    public void readArticlesFromFile(final Context context) {
        File home = context.getFilesDir();
        File file = new File(home, FILE_READ);
        if (!file.exists()) {
            Log.i(TAG, "file read don't exist!!!!");
            return;
        }

        FileInputStream fis = null;
        InputStreamReader isr = null;

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ReadArticle>>() {
            }.getType();
            // The TypeToken gives Gson the generic element type, so the array comes back as
            // ReadArticle objects.
            List<ReadArticle> list = gson.fromJson(isr, type);

            Log.i(TAG, "myList: " + list);
            // The list is replaced only when parsing returned a non-null result; a missing file or
            // a parse exception leaves the current entries untouched.
            if (list != null) {
                Log.i(TAG, "myList size: " + list.size());

                this.mListArticles.clear();
                this.mListArticles.addAll(list);
            }

            isr.close();
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de la récupération des articles lus", e);
        } finally {
            Utils.close(fis);

            Log.i(TAG, "read file: " + file.length() + " nb read: " + (this.mListArticles != null ? this.mListArticles.size() : 0));
        }
    }
}
