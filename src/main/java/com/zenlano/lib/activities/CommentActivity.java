/*
 * Shows the comments of one article received as a Parcelable extra and lets a logged-in user post
 * a new one. onStart loads the rows either from the server (when the article reports more than
 * five comments) or from the comments carried by the article, and CommentAdapter wraps them
 * between a header row and a bottom spacer row. The input form and a floating button take turns on
 * screen: the button shrinks and then the form slides in, while scrolling slides the form out and
 * brings the button back. After a successful post, the typed message is returned to the caller as
 * the activity result and the screen closes after two seconds.
 */
package com.zenlano.lib.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.zenlano.lib.ActivityLifecycle;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.managers.UserManager;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.tools.ChromeCustomTabs;
import com.zenlano.lib.tools.Parser;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

    public static final String TAG = "CommentActivity";
    public static final String ARG_ARTICLE = "article";
    public static final String ARG_DISPLAY_REACT = "display_react";
    public static final String DATA_MESSAGE = "data_message";
    public static final int REQUEST_CODE = 100;
    /**
     * Milliseconds used for every animation here, and also as the pause between hiding the button
     * and showing the form.
     */
    private static final int ANIMATION_TIME = 400;
    private static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
    private CommentAdapter mAdapter;

    private EditText mMessageView;
    private View mCommentReactView;
    private View mCommentProgress;
    private Article mArticle;
    private FloatingActionButton mReactButton;

    /**
     * Started for a result with REQUEST_CODE. The caller gets DATA_MESSAGE back only after a
     * successful post.
     */
    public static void displayCommentActivity(Activity activity, Article article, boolean display_react) {

        Intent intent = new Intent(activity, CommentActivity.class);

        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_ARTICLE, article);
        arguments.putBoolean(ARG_DISPLAY_REACT, display_react);
        intent.putExtras(arguments);

        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        Utils.lockScreen(this);

        setContentView(R.layout.activity_comment);

        setToolBar(R.string.comments);

        // mArticle stays null when the extra is absent.
        mArticle = null;
        if (getIntent().hasExtra(ARG_ARTICLE)) {
            mArticle = getIntent().getParcelableExtra(ARG_ARTICLE);
        }

        // When the flag is missing, the screen opens with the floating button rather than the
        // input form.
        boolean display_react = getIntent().hasExtra(ARG_DISPLAY_REACT) ? getIntent().getBooleanExtra(ARG_DISPLAY_REACT, false) : false;

        mAdapter = new CommentAdapter(this);
        ListView listView = (ListView) findViewById(R.id.comment_list);
        listView.setAdapter(mAdapter);
        // The listener reads mCommentReactView when a scroll happens, so assigning that field a
        // few lines below is early enough.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mCommentReactView.isShown()) {
                    // With existing comments, any scroll slides the form away. With no comments,
                    // the form stays and only the keyboard closes.
                    if (mArticle.getNbComments() != 0) {
                        hidePost();
                    } else {
                        hideSoftKeyboard();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mCommentReactView = findViewById(R.id.comment_react);
        mCommentProgress = findViewById(R.id.comment_progress);
        // The progress indicator starts hidden. It is shown only while a fetch or post request is
        // pending.
        mCommentProgress.setVisibility(View.GONE);
        mMessageView = (EditText) findViewById(R.id.comment_input);
        mCommentReactView.findViewById(R.id.comment_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user who is not logged in gets a dialog. Yes opens the connection screen, No
                // just closes the dialog, and nothing is posted either way.
                if (!UserManager.getInstance().isLogged()) {
                    Utils.displayDialog(CommentActivity.this,
                            R.string.not_connected,
                            android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ConnectionActivity.displayConnectionActivity(CommentActivity.this);
                                }
                            },
                            android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                } else {
                    postComment();
                }
            }
        });
        mReactButton = (FloatingActionButton) findViewById(R.id.comment_react_button);
        mReactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only starts the shrink. The form appears after this animation ends plus another
                // ANIMATION_TIME.
                hideFloatingButton();
            }
        });

        setDisplay(display_react);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so coming back to the screen fetches again. Articles with five
        // or fewer comments use the list they already carry.
        if (mArticle.getNbComments() > 5) {
            getComments();
        } else {
            mAdapter.refresh(mArticle.mComments);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Xiti.getInstance(this).sendScreenOther("commentaire");
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only recomputes the row width. Widths are applied when a row is inflated, so recycled
        // rows keep the width they were created with.
        mAdapter.refreshOrientation();
    }

    /**
     * Exactly one of the form and the floating button is visible after this call.
     */
    protected void setDisplay(boolean display_react) {
        if (display_react) {
            mCommentReactView.setVisibility(View.VISIBLE);
            mReactButton.setVisibility(View.GONE);
        } else {
            mCommentReactView.setVisibility(View.GONE);
            mReactButton.setVisibility(View.VISIBLE);
        }
    }

    public void getComments() {
        mCommentProgress.setVisibility(View.VISIBLE);
        // The configured URL template receives the channel slug and the article id, in that order,
        // as format arguments.
        String url = String.format(App.getInstance().getValue("url_get_comment", "https://api.magazine.example"), mArticle.mChannel.slug, mArticle.mId);
        Parser.getJsonObjectFromServer(
                url,
                false,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mCommentProgress.setVisibility(View.GONE);
                        // The progress indicator is hidden first. If the app is in the background,
                        // the response is then dropped and the list is left unchanged.
                        if (ActivityLifecycle.get().isBackground()) {
                            return;
                        }

                        List<Article.Comment> comments = new ArrayList<>();
                        JSONArray array = response.optJSONObject("response").optJSONArray("comments");
                        Gson gson = new Gson();
                        // Each element of response.comments is turned back into JSON text and
                        // mapped by Gson onto Article.Comment.
                        for (int i = 0; i < array.length(); i++) {
                            comments.add(gson.fromJson(array.optString(i), Article.Comment.class));
                        }
                        // refresh also adds the header and spacer rows around the fetched
                        // comments.
                        mAdapter.refresh(comments);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mCommentProgress.setVisibility(View.GONE);
                        Parser.displayError(error);
                    }
                });
    }

    public void postComment() {
        final String comment = mMessageView.getText().toString().trim();
        // The trimmed length must be between 10 and 2000 characters, inclusive. A message of 9
        // characters is rejected here, while 10 is sent.
        if (comment.length() < 10 || comment.length() > 2000) {
            Snackbar.make(mMessageView, R.string.comment_message_length_nok, Snackbar.LENGTH_LONG).show();
            return;
        }

        mCommentProgress.setVisibility(View.VISIBLE);

        Map<String, String> arguments = new HashMap<>();
        arguments.put("access_token", UserManager.getInstance().mUser.mAccessToken);
        arguments.put("comment[message]", comment);
        // The parent id is sent as an empty string.
        arguments.put("comment[parent_id]", "");
        arguments.put("comment[content_id]", mArticle.mId);
        arguments.put("comment[content_url]", mArticle.mUrl);
        arguments.put("comment[content_type]", mArticle.mType.slug);

        String url = App.getInstance().getValue("url_post_comment", "https://community.magazine.example");
        Parser.postJSON(
                url,
                arguments,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        mCommentProgress.setVisibility(View.GONE);
                        Snackbar.make(mMessageView, R.string.comment_message_ok, Snackbar.LENGTH_LONG).show();
                        // The delay leaves the success snackbar visible before the screen closes.
                        // The result re-reads the input field rather than using the captured
                        // comment.
                        mCommentProgress.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent data = new Intent();
                                data.putExtra(DATA_MESSAGE, mMessageView.getText().toString().trim());
                                // REQUEST_CODE (100) is passed as the result code, so callers have
                                // to compare against that value.
                                setResult(REQUEST_CODE, data);
                                finish();
                            }
                        }, 2000);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mCommentProgress.setVisibility(View.GONE);
                        Parser.displayError(error);
                        // Status 401 and 412 get their own messages. Otherwise the error's own
                        // localized message is used when it has one, and the generic text only
                        // when it has none; for example, an error with no network response but a
                        // message shows that message.
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            Snackbar.make(mMessageView, R.string.comment_message_access_refused, Snackbar.LENGTH_LONG).show();
                        } else if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 412) {
                            Snackbar.make(mMessageView, R.string.comment_message_data_invalidated, Snackbar.LENGTH_LONG).show();
                        } else if (error != null && error.getLocalizedMessage() != null) {
                            Snackbar.make(mMessageView, error.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(mMessageView, R.string.comment_message_error, Snackbar.LENGTH_LONG).show();
                        }
                    }
                });
    }

    protected void showFloatingButton() {
        ViewPropertyAnimator animator = mReactButton.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(INTERPOLATOR)
                .setDuration(ANIMATION_TIME);
        // The button is made visible before it grows, so the scale-up can be seen.
        mReactButton.setVisibility(View.VISIBLE);
        // A view's ViewPropertyAnimator keeps its last listener. Setting an empty one here
        // replaces the listener from hideFloatingButton, which would otherwise call showPost again
        // when this animation ends.
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    protected void hideFloatingButton() {
        ViewPropertyAnimator animator = mReactButton.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setInterpolator(INTERPOLATOR)
                .setDuration(ANIMATION_TIME);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            // Once the button has shrunk to nothing it is removed from layout, and the form is
            // brought in after another ANIMATION_TIME.
            @Override
            public void onAnimationEnd(Animator animator) {
                mReactButton.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPost();
                    }
                }, ANIMATION_TIME);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    /**
     * translationY 0 moves the form back to its layout position from wherever hidePost left it.
     */
    protected void showPost() {
        ViewPropertyAnimator animator = mCommentReactView.animate()
                .translationY(0)
                .setInterpolator(INTERPOLATOR)
                .setDuration(ANIMATION_TIME);
        mCommentReactView.setVisibility(View.VISIBLE);
        // The empty listener replaces the one from hidePost, which would otherwise hide the form
        // again and show the button at the end of this slide.
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    protected void hidePost() {
        // Slides the form down by its own height, which moves it off its layout position.
        ViewPropertyAnimator animator = mCommentReactView.animate()
                .translationY(mCommentReactView.getHeight())
                .setInterpolator(INTERPOLATOR)
                .setDuration(ANIMATION_TIME);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            // The form is removed, the keyboard closed and the button shown only after the slide
            // finishes.
            @Override
            public void onAnimationEnd(Animator animator) {
                mCommentReactView.setVisibility(View.GONE);
                hideSoftKeyboard();
                showFloatingButton();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
        // Set after start so the form is visible for the whole slide and the button stays hidden
        // until the end listener shows it.
        mCommentReactView.setVisibility(View.VISIBLE);
        mReactButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The keyboard is closed before finishing so it does not stay open over the previous
            // screen.
            hideSoftKeyboard();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void hideSoftKeyboard() {
        // A focused view is needed for its window token. With nothing focused, the method does
        // nothing.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    class CommentAdapter extends ArrayAdapter<Article.Comment> {

        private Context mContext;
        /**
         * The initial -1 is the numeric value of MATCH_PARENT, and refreshOrientation sets the
         * real value in the constructor.
         */
        private int lineWidth = -1;

        public static final int LINE_FIRST_ITEM = 0;
        public static final int LINE_ITEM = 1;
        public static final int LINE_SPACE = 2;
        /**
         * The number of row types (header, comment, spacer), which getViewTypeCount reports to the
         * list.
         */
        public static final int MAX_FORMAT = 3;

        public CommentAdapter(Context context) {
            super(context, 0);
            mContext = context;

            refreshOrientation();
        }

        public void refreshOrientation() {
            lineWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            // On a tablet in landscape, rows are given a fixed width of SCREEN_HEIGHT pixels
            // instead of filling the parent.
            if (Constant.IS_TABLET && Utils.isScreenLandscape(mContext)) {
                lineWidth = Constant.SCREEN_HEIGHT;
            }
        }

        /**
         * Adds an empty Comment at the start and another at the end. These stand for the header
         * and spacer rows, so the count is the number of comments plus 2, and an empty list still
         * gives 2 rows.
         */
        public void refresh(List<Article.Comment> comments) {
            if (comments == null) {
                return;
            }
            clear();
            addAll(comments);
            insert(new Article.Comment(), 0);
            add(new Article.Comment());
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return MAX_FORMAT;
        }

        /**
         * With three comments the count is 5: position 0 is the header, positions 1 to 3 are
         * comments and position 4 is the spacer.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return LINE_FIRST_ITEM;
            }

            if (position == getCount() - 1) {
                return LINE_SPACE;
            }

            return LINE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case LINE_FIRST_ITEM: {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.line_comment_header, parent, false);
                        convertView.setLayoutParams(
                                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                        View root = convertView.findViewById(R.id.comment_root);
                        ViewGroup.LayoutParams rootParams = root.getLayoutParams();
                        rootParams.width = lineWidth;
                        root.setLayoutParams(rootParams);

                        holder.name = (TextView) convertView.findViewById(R.id.comment_title);
                        holder.text = (TextView) convertView.findViewById(R.id.comment_nb);
                        // The header is filled only when it is inflated, since the article does
                        // not change during the screen's life.
                        holder.name.setText(mArticle.mTitle);
                        int nb = mArticle.getNbComments();
                        // The singular string is used for 0 or 1 comments and the plural
                        // otherwise. A null mCommentsNb is shown as "0".
                        holder.text.setText(String.format(getString(nb == 0 || nb == 1 ? R.string.nb_comment : R.string.nb_comments), mArticle.mCommentsNb == null ? "0" : mArticle.mCommentsNb));
                        break;
                    }
                    case LINE_ITEM: {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.line_comment, parent, false);
                        convertView.setLayoutParams(
                                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                        View root = convertView.findViewById(R.id.card_root);
                        ViewGroup.LayoutParams rootParams = root.getLayoutParams();
                        rootParams.width = lineWidth;
                        root.setLayoutParams(rootParams);

                        holder.avatar = (ImageView) convertView.findViewById(R.id.card_avatar);
                        holder.name = (TextView) convertView.findViewById(R.id.card_name);
                        holder.date = (TextView) convertView.findViewById(R.id.card_date);
                        holder.text = (TextView) convertView.findViewById(R.id.card_text);
                        holder.touch = convertView.findViewById(R.id.card_touch);
                        // The listener is attached once per inflated row and reads the comment
                        // from the tag at click time, so a recycled row opens the comment it
                        // currently shows.
                        holder.touch.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Article.Comment comment = (Article.Comment) v.getTag(R.id.key_article);
                                // A comment with a null or empty URL does nothing when tapped.
                                if (comment != null && comment.url != null && !comment.url.equals("")) {
                                    ChromeCustomTabs.launchStandardTab(CommentActivity.this, comment.url);
                                }
                            }
                        });
                        break;
                    }
                    case LINE_SPACE: {
                        convertView = new View(getContext());
                        convertView.setLayoutParams(
                                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mReactButton.getHeight() + UITools.dpToPx(getContext(), 10)));
                        break;
                    }
                }
                // Every row type stores a holder, including the spacer, whose holder has no fields
                // set.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Article.Comment comment = getItem(position);
            if (comment == null) {
                return convertView;
            }

            // Only comment rows are bound here. Header and spacer rows need nothing per position.
            if (type == LINE_ITEM) {
                // Blog articles always show the default user icon. Other articles load the
                // commenter's avatar at the avatar_size dimension in pixels.
                if (mArticle.isTypeBlog()) {
                    holder.avatar.setImageResource(R.drawable.icon_user);
                } else {
                    Glide.with(getContext())
                            .load(comment.avatar.getImage("carre", getResources().getDimensionPixelOffset(R.dimen.avatar_size)))
                            .centerCrop()
                            .crossFade()
                            .error(R.drawable.icon_user)
                            .into(holder.avatar);
                }
                holder.name.setText(comment.name);
                holder.date.setText(comment.getDate());
                // The comment text is stored as HTML and is rendered with Html.fromHtml.
                holder.text.setText(Html.fromHtml(comment.comment));
                holder.touch.setTag(R.id.key_article, comment);
            }

            return convertView;
        }

        /**
         * A header row uses only name and text. A comment row uses all five fields.
         */
        class ViewHolder {
            TextView name;
            TextView date;
            TextView text;
            ImageView avatar;
            View touch;
        }
    }

}
