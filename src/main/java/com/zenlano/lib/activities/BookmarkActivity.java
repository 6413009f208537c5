/*
 * Shows the user's saved articles in a list where a left swipe reveals a delete button and a tap
 * opens the article. The list is filled from the shared BookmarkManager's mBookmarksList, and
 * every row position is used directly as an index into that same list. The activity registers as
 * an Observer of the manager in onStart and unregisters in onDestroy; while registered, each
 * notification reloads the adapter. displayScreen shows either the list or the empty view,
 * depending on whether that list has entries.
 */
package com.zenlano.lib.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.managers.BookmarkManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BookmarkActivity extends BaseActivity implements Observer {

    public static final String TAG = "BookmarkActivity";

    private BookmarkAdapter mAdapter;
    private SwipeMenuListView mListView;

    public static void displayBookmarkActivity(Activity activity) {
        Intent intent = new Intent(activity, BookmarkActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the superclass call has already ended the activity, setup stops here so no views are
        // built for a screen that is closing.
        if (isFinishing()) {
            return;
        }

        Utils.lockScreen(this);

        setContentView(R.layout.activity_bookmark);

        setToolBar(R.string.bookmarks);

        mAdapter = new BookmarkAdapter(this);
        // Every row gets the same swipe menu: one delete button, 80 dp wide and converted to
        // pixels for the current density.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Add a button
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                // Set button background
                deleteItem.setBackground(R.color.colorApp);
                // Set button width
                deleteItem.setWidth(UITools.dpToPx(BookmarkActivity.this, 80));
                // Set button icon
                deleteItem.setIcon(R.drawable.icon_trash);
                // Add the button to the menu
                menu.addMenuItem(deleteItem);
            }
        };

        mListView = (SwipeMenuListView) findViewById(R.id.bookmark_list);
        mListView.setAdapter(mAdapter);
        mListView.setMenuCreator(creator);
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mListView.setOnMenuItemClickListener(
                new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                        BookmarkManager manager = BookmarkManager.getInstance();
                        // The position indexes the manager's list directly. This works because
                        // refresh copies that list into the adapter in the same order.
                        Article article = manager.mBookmarksList.get(position);
                        // On failure only a snackbar is shown and the row stays. On success
                        // displayScreen switches to the empty view if this was the last bookmark.
                        if (!manager.removeFavoris(BookmarkActivity.this, article)) {
                            Snackbar.make(mListView, R.string.bookmark_removed_nok, Snackbar.LENGTH_LONG)
                                    .show();
                        } else {
                            displayScreen();
                        }
                        return false;
                    }
                });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Article article = BookmarkManager.getInstance().mBookmarksList.get(position);
                ArticleActivity.displayArticleActivity(mListView, BookmarkActivity.this, article.mChannel.slug, article.mId);
            }
        });
        displayScreen();
    }

    @Override
    public void onStart() {
        super.onStart();
        // java.util.Observable ignores an observer that is already registered, so repeated onStart
        // calls do not cause duplicate updates.
        BookmarkManager.getInstance().addObserver(this);
        mAdapter.refresh(BookmarkManager.getInstance().mBookmarksList);
    }

    @Override
    public void onResume() {
        super.onResume();
        Xiti.getInstance(this).sendScreenOther("favoris");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BookmarkManager.getInstance().deleteObserver(this);
    }

    /**
     * Called by the manager's notifyObservers. The data argument is ignored, and the whole list is
     * reloaded from the manager.
     */
    public void update(Observable observable, Object data) {
        mAdapter.refresh(BookmarkManager.getInstance().mBookmarksList);
    }

    /**
     * Exactly one of the two views is visible at a time: the empty view when there are no
     * bookmarks, otherwise the list.
     */
    private void displayScreen() {
        findViewById(R.id.bookmark_empty)
                .setVisibility(BookmarkManager.getInstance().mBookmarksList.isEmpty() ? View.VISIBLE : View.GONE);
        mListView
                .setVisibility(BookmarkManager.getInstance().mBookmarksList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    class BookmarkAdapter extends ArrayAdapter<Article> {

        public BookmarkAdapter(Context context) {
            // The resource id is 0 because getView inflates its own row layout.
            super(context, 0);
        }

        public void refresh(List<Article> articles) {
            // A null list keeps the current rows instead of clearing them.
            if (articles == null) {
                return;
            }
            clear();
            addAll(articles);
            notifyDataSetChanged();
            // Keeps the empty view in step with the new contents after every reload.
            displayScreen();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row layout is inflated once, and its child views are cached in a ViewHolder
            // stored as the view's tag for reuse.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.line_bookmark, parent, false);
                convertView.setLayoutParams(
                        new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                holder.title = (TextView) convertView.findViewById(R.id.item_title);
                holder.picture = (ImageView) convertView.findViewById(R.id.item_picture);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Article article = getItem(position);
            if (article == null) {
                return convertView;
            }

            holder.title.setText(article.mTitle);
            Glide.with(getContext())
                    .load(article.getLeadImageUrl("carre", Constant.SCREEN_WIDTH >> 1))
                    .centerCrop()
                    .error(R.drawable.img_default)
                    .crossFade()
                    .into(holder.picture);

            return convertView;
        }

        class ViewHolder {
            TextView title;
            ImageView picture;
        }
    }

}
