/*
 * Keeps the user's bookmarked articles in one shared in-memory list and mirrors it to
 * bookmarks.json in the app's files directory as Gson JSON. Articles count as the same when their
 * mId values are equal, so duplicates are never added. Each add or remove rewrites the whole file.
 * If that write fails, the change is rolled back in memory. Observers are notified only after a
 * successful write. readArticlesFromFile has to be called to load earlier bookmarks, and onDestroy
 * drops the instance so the next getInstance starts empty.
 */
package com.zenlano.lib.managers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlano.lib.objects.Article;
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
import java.util.Observable;

public class BookmarkManager extends Observable {

    public static final String TAG = BookmarkManager.class.getSimpleName();

    public static final String FILE_BOOKMARK = "bookmarks.json";

    // unique instance manager
    private static BookmarkManager mInstance = null;

    /**
     * Public and mutable, so outside changes bypass both the file and observer notification.
     */
    public List<Article> mBookmarksList = new ArrayList<>();

    public static BookmarkManager getInstance() {
        if (mInstance == null) {
            mInstance = new BookmarkManager();
        }
        return mInstance;
    }

    private static void destroyInstance() {
        mInstance = null;
    }

    /**
     * Empties the list and clears the singleton. This instance must not be used afterwards, since
     * its list is null.
     */
    public void onDestroy() {
        mBookmarksList.clear();
        mBookmarksList = null;
        destroyInstance();
    }

    /**
     * setChanged is required because Observable ignores notifyObservers unless the changed flag is
     * set.
     */
    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }

    /**
     * Matches by mId rather than object identity, so a freshly parsed copy of a bookmarked article
     * is still found.
     */
    public boolean isExist(Article article) {
        if (article == null) {
            return false;
        }
        for (Article bookmark : mBookmarksList) {
            if (bookmark.mId.equals(article.mId)) {
                return true;
            }
        }
        return false;
    }

    private boolean addValue(Article article) {
        boolean found = false;
        for (Article bookmark : mBookmarksList) {
            if (bookmark.mId.equals(article.mId)) {
                found = true;
                break;
            }
        }
        if (!found) {
            mBookmarksList.add(article);
            return true;
        }
        return false;
    }

    /**
     * Returns right after removing, because continuing the for-each loop over a modified list
     * would throw ConcurrentModificationException.
     */
    private boolean removeValue(Article article) {
        for (Article bookmark : mBookmarksList) {
            if (bookmark.mId.equals(article.mId)) {
                mBookmarksList.remove(bookmark);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false both when the article is already bookmarked and when the file write fails.
     */
    public boolean saveFavoris(Context context, Article articleToStore) {
        if (addValue(articleToStore)) {
            try {
                saveArticlesToFile(context);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Erreur lors de la sauvegarde d'un favoris", e);
                mBookmarksList.remove(articleToStore);
            }
        }
        return false;
    }

    public boolean removeFavoris(Context context, Article articleToStore) {
        if (removeValue(articleToStore)) {
            try {
                saveArticlesToFile(context);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Erreur lors de la suppression d'un favoris", e);
                // The rollback appends the article, so after a failed removal it moves to the end
                // of the list.
                mBookmarksList.add(articleToStore);
            }
        }
        return false;
    }

    private void saveArticlesToFile(Context context) throws IOException {
        File dir = context.getFilesDir();
        File file = new File(dir, FILE_BOOKMARK);

        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;

        try {
            // Passing false truncates the file, so each save writes the complete list.
            fileWriter = new FileWriter(file, false);
            bufferedWriter = new BufferedWriter(fileWriter);
            new Gson().toJson(mBookmarksList, bufferedWriter);
            bufferedWriter.flush();
            bufferedWriter.close();

            // Reached only after a successful flush, so observers never see a change that was not
            // written.
            notifyChanged();
        } catch (Exception e) {
            Log.e(TAG, "Erreur lors de la sauvegarde d'un favoris", e);
            // Rethrown so saveFavoris and removeFavoris can undo their in-memory change.
            throw e;
        } finally {
            Utils.close(fileWriter);
            Utils.close(bufferedWriter);
            Log.i(TAG, "saveBookmarks file: " + file.length() + " nb bookmarks: " + ((mBookmarksList != null) ? mBookmarksList.size() : 0));
        }
    }

    /**
     * Replaces the list with the file's contents and gives each parsed article the context. A
     * missing file, a null parse result or a read error leaves the current list as it was.
     */
    public void readArticlesFromFile(Context context) {
        File dir = context.getFilesDir();
        File file = new File(dir, FILE_BOOKMARK);
        if (file.exists()) {
            FileInputStream fileInputStream = null;
            InputStreamReader inputStreamReader = null;
            try {
                fileInputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(fileInputStream);
                Type type = new TypeToken<ArrayList<Article>>() {}.getType();
                List<Article> articles = new Gson().fromJson(inputStreamReader, type);
                if (articles != null) {
                    for (Article article : articles) {
                        article.setmContext(context);
                    }
                    mBookmarksList.clear();
                    mBookmarksList.addAll(articles);
                }
                inputStreamReader.close();
            } catch (Exception e) {
                Log.e(TAG, "Erreur lors de la r\u00e9cup\u00e9ration des favoris", e);
            } finally {
                Utils.close(fileInputStream);
                Log.i(TAG, "read file: " + file.length() + " nb bookmarks: " + ((mBookmarksList != null) ? mBookmarksList.size() : 0));
            }
        } else {
            Log.i(TAG, "file read don't exist!!!!");
        }
    }
}
