/*
 * Abstract RecyclerView adapter in which each row is a Block from mListBlock, with the block's
 * mFormat as its view type. Subclasses build and bind rows through onCreateView and onBindView.
 * This base supplies holders for section titles, expandable grouping titles, rows of up to four
 * article tiles and horizontal galleries. It also supplies helpers that fill those holders. Every
 * article tile stores its Article as a tag on its touch view, and the shared onArticleItemClick
 * listener reads that tag to open a gallery or the article screen with the full mList.
 */
package com.zenlano.lib.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.zenlano.lib.App;
import com.zenlano.lib.Constant;
import com.zenlano.lib.R;
import com.zenlano.lib.activities.ArticleActivity;
import com.zenlano.lib.activities.GalleryActivity;
import com.zenlano.lib.activities.GroupementActivity;
import com.zenlano.lib.objects.Article;
import com.zenlano.lib.objects.Block;
import com.zenlano.lib.tools.UITools;
import com.zenlano.lib.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter extends RecyclerView.Adapter<BaseListAdapter.BaseViewHolder> {

    public static final String TAG = BaseListAdapter.class.getSimpleName();

    public static final String INSERTION_PUSH_INSCRIPTION = "push_inscription";
    public static final String INSERTION_PUSH_INSCRIPTION_FINISEHD = "push_inscription_finished";
    public static final String INSERTION_NEWSLETTER = "newsletter";
    public static final int INSERT_TYPE_NEWSLETTER = 1;
    public static final String INSERTION_MAG = "mag";
    public static final int INSERT_TYPE_MAG = 0;
    public static final String INSERTION_NOTATION = "notation";
    public static final int INSERT_TYPE_NOTATION = 2;
    public static final String TYPE_INSERTION_MARKETING = "article_marketing";
    public static final String TYPE_INSERTION_PARTNER = "article_partner";
    public static final String TYPE_INSERTION_ADMOB = "article_admob";

    public Context mContext;
    /**
     * The default is overwritten by the constructor argument.
     */
    public boolean mIsSectionned = true;
    public List<Block> mListBlock = new ArrayList<>();
    /**
     * Passed whole to ArticleActivity on a tap together with the tapped article's id, independent
     * of the block rows.
     */
    public List<Article> mList = new ArrayList<>();

    public int indexBlockALaUne = -1;

    /**
     * The value 3 is only a default; the constructor always replaces it with 4 in landscape or 2
     * in portrait.
     */
    public int mNbArticlePerLine = 3;

    /**
     * Tile widths for 2, 3, 4 and 6 per row, computed once in the constructor from the screen
     * width at that time.
     */
    public int width2, width3, width4, width6;

    public abstract void refresh(List<Article> listArticles, Article mainArticle);

    public abstract void refreshEvenement();

    public abstract void refreshPushInscription();

    public abstract void refreshLineAd();



    public BaseListAdapter(Context context, boolean isSectionned) {
        super();
        mContext = context;
        mIsSectionned = isSectionned;

        mNbArticlePerLine = (Utils.isScreenLandscape(mContext))?4:2;
        Log.d(TAG, "****** BaseListAdapter setView mOrientation: "+((Utils.isScreenLandscape(mContext))?"landscape":"portrait") + " mNbArticlePerLine: "+mNbArticlePerLine);

        // The usable width is the screen width minus twice the horizontal margin (the left shift
        // by 1 doubles it). For example, 1080 px with a 48 px margin gives 984, so width2 = 492,
        // width3 = 328, width4 = 246 and width6 = 164.
        int size = Constant.SCREEN_WIDTH - (mContext.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin) << 1);
        width2 = size >> 1;
        width3 = size / 3;
        width4 = size >> 2;
        width6 = size / 6;

    }
    
    @Override
    public int getItemViewType(int position) {
    	// Positions index mListBlock, so subclasses must switch on mFormat in onCreateView and
    	// read the same list in onBindView.
    	return mListBlock.get(position).mFormat;
    }

    public abstract BaseViewHolder onCreateView(ViewGroup parent, int type);

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return onCreateView(parent, type);
    }

    public abstract void onBindView(BaseViewHolder holder, int position);

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        onBindView(holder, position);
    }

    @Override
    public int getItemCount() {
        // The row count comes from the blocks, not from mList; one block can hold several
        // articles.
        return mListBlock.size();
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class SectionViewHolder extends BaseViewHolder {

        TextView title;

        SectionViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
        }
    }

    public class GroupementViewHolder extends BaseViewHolder {

        ExpandableTextView title;

        GroupementViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.item_title);
        }
    }

    public class BaseArticleViewHolder extends BaseViewHolder {

        /**
         * Parallel arrays indexed by tile slot, which BlockViewHolder allocates before any setView
         * call fills a slot.
         */
        View[] rootView;
        ImageView[] picture;
        ImageView[] icon;
        View[] progress;
        TextView[] title;
        TextView[] chapo;
        View[] read;
        View[] touch;

        BaseArticleViewHolder(View view) {
            super(view);
        }

        /**
         * A null view leaves that slot's entries null. A non-null tile layout must contain
         * item_touch, because its listener is set without a check.
         */
        protected void setView(View view, int pos) {
            if(view == null) {
                return;
            }
            rootView[pos] = view;
            picture[pos] = view.findViewById(R.id.item_picture);
            icon[pos] = view.findViewById(R.id.item_icon);
            progress[pos] = view.findViewById(R.id.item_progress);
            title[pos] = view.findViewById(R.id.item_title);
            chapo[pos] = view.findViewById(R.id.item_chapo);
            read[pos] = view.findViewById(R.id.item_read);
            touch[pos] = view.findViewById(R.id.item_touch);

            touch[pos].setOnClickListener(onArticleItemClick);
        }
    }

    public class BlockViewHolder extends BaseArticleViewHolder {

        /**
         * size must be between 0 and 4, because only four tile ids exist in items; slot i binds to
         * item_(i+1).
         */
        BlockViewHolder(View itemView, int size) {
            super(itemView);
            rootView = new View[size];
            picture = new ImageView[size];
            icon = new ImageView[size];
            progress = new View[size];
            title = new TextView[size];
            chapo = new TextView[size];
            read = new View[size];
            touch = new View[size];


            int[] items = { R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4};
            for(int i = 0; i < size; i++) {
                View view = itemView.findViewById(items[i]);
                setView(view, i);
            }
        }
    }

    public class GalleryViewHolder extends BaseViewHolder {

        LinearLayout galleryView;

        GalleryViewHolder(View view) {
            super(view);
            galleryView = view.findViewById(R.id.item_gallery);
        }
    }

    /**
     * The progress view is shown first; a null article returns with the progress still visible and
     * the image untouched. The "crop_top" setting equal to 1 selects the dynamic-crop URL, and any
     * other value selects the fill URL.
     */
    public void displayImage(Article article, ImageView imageView, final View progress, String size, int height,int width) {
        if(progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        if( article == null) {
            return;
        }
        String url;
        if (App.getInstance().getIntValue("crop_top") == 1) {
            url = article.getLeadImageUrlDynamiqueCrop(size, height, width);
        }else{
             url = article.getLeadImageUrlFill(size,height, width);

        }
        if (url != null) {
            Glide.with(imageView.getContext()).load(url)
                    .error(R.drawable.img_default)
                    .listener(new RequestListener<String, GlideDrawable> () {

                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                            if(progress != null) {
                                progress.setVisibility(View.GONE);
                            }
                            // Returning false lets Glide go on to show the error drawable or set
                            // the loaded image itself.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if(progress != null) {
                                progress.setVisibility(View.GONE);
                            }
                            return false;
                        }

                    })
                    .crossFade()
                    .into(imageView);
        } else {
            // No image: the reused view's earlier load stops and the placeholder shows.
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.img_default);
            if(progress != null) {
                progress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Slots beyond the block's items become INVISIBLE, which keeps their space in the row. For
     * example, a 2-item block in a 4-slot holder hides slots 2 and 3. i must stay below the
     * holder's slot count.
     */
    public void displayArticle(BaseArticleViewHolder holder, Block block, int i, String size, int height, int width) {
        if( i >= block.mItems.size() ) {
            holder.rootView[i].setVisibility(View.INVISIBLE);
            return;
        } else {
            holder.rootView[i].setVisibility(View.VISIBLE);
        }
        Article article = block.getArticle(i);
        // This tag is what onArticleItemClick reads to find the tapped article.
        holder.touch[i].setTag(R.id.key_article, article);
        holder.title[i].setText(article.mTitle);
        // The chapo text is optional per layout, so only layouts that have it get the lead text.
        if( holder.chapo[i] != null) {
            holder.chapo[i].setText(article.mLead);
        }
        displayImage(article, holder.picture[i], holder.progress[i], size, height, width);
        holder.read[i].setVisibility(article.isRead() ? View.VISIBLE : View.GONE);
        // getIconResource returns -1 for no icon; the icon is then hidden so a recycled view loses
        // any earlier icon.
        int resId = article.getIconResource();
        if (resId != -1) {
            holder.icon[i].setVisibility(View.VISIBLE);
            holder.icon[i].setImageResource(resId);
        } else {
            holder.icon[i].setVisibility(View.GONE);
        }
    }

    public void addImageToGallery(GalleryViewHolder holder, Block block, String size, int height, int width) {
        // The gallery is rebuilt from scratch on each bind, because recycled holders still hold
        // the previous block's tiles.
        holder.galleryView.removeAllViews();
        holder.galleryView.setBackgroundColor(Color.WHITE);

        // Square tile side of 210 on tablets and 150 on phones, passed through
        // UITools.dpToPx; the same value is used for both width and height below.
        int tileSize = Constant.IS_TABLET ? 210 : 150;
        int imageWidth = UITools.dpToPx(mContext, tileSize);
        int nb = block.mItems.size();

        for (int i = 0; i < nb; i++) {
            Article article = block.getArticle(i);
            String url;
            if (App.getInstance().getIntValue("crop_top") == 1) {
                url = article.getLeadImageUrlDynamiqueCrop(size, height, width);
            }else{
                url = article.getLeadImageUrlFill(size,height, width);

            }
            ViewGroup galleryItem = (ViewGroup) View.inflate(mContext, R.layout.item_gallery, null);
            View gradient = galleryItem.findViewById(R.id.item_gradient);
            ImageView pictureCornerTopLeft = (ImageView) galleryItem.findViewById(R.id.item_corner_tl);
            ImageView pictureCornerTopRight = (ImageView) galleryItem.findViewById(R.id.item_corner_tr);
            ImageView pictureCornerBottomLeft = (ImageView) galleryItem.findViewById(R.id.item_corner_bl);
            ImageView pictureCornerBottomRight = (ImageView) galleryItem.findViewById(R.id.item_corner_br);
            // Corners reset for every tile. The first tile shows the left corners and the last
            // shows the right ones. A one-item gallery matches i == 0 only, so it gets just the
            // left corners.
            pictureCornerTopLeft.setVisibility(View.INVISIBLE);
            pictureCornerTopRight.setVisibility(View.INVISIBLE);
            pictureCornerBottomLeft.setVisibility(View.INVISIBLE);
            pictureCornerBottomRight.setVisibility(View.INVISIBLE);
            ImageView picture = galleryItem.findViewById(R.id.item_picture);
            // A null URL starts no load, and unlike displayImage no default image is set.
            if (url != null) {
                if (i == 0) {
                    pictureCornerTopLeft.setVisibility(View.VISIBLE);
                    pictureCornerBottomLeft.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(url)
                            .error(R.drawable.img_default)
                            .centerCrop()
                            .into( picture);
                } else if (i == nb - 1) {
                    pictureCornerTopRight.setVisibility(View.VISIBLE);
                    pictureCornerBottomRight.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(url)
                            .error(R.drawable.img_default)
                            .centerCrop()
                            .into( picture);
                } else {
                    // Middle tiles get a gradient background and fitCenter with a cross-fade; the
                    // end tiles use centerCrop.
                    gradient.setBackgroundResource(R.drawable.bg_gradient);
                    Glide.with(mContext).load(url)
                            .error(R.drawable.img_default)
                            .fitCenter()
                            .crossFade()
                            .into( picture);
                }
            }
            TextView title = galleryItem.findViewById(R.id.item_title);
            title.setText(article.mTitle);
            ImageView icon = galleryItem.findViewById(R.id.item_icon);
            int resId = article.getIconResource();
            if (resId != -1) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(resId);
            } else {
                icon.setVisibility(View.GONE);
            }
            View read = galleryItem.findViewById(R.id.item_read);
            read.setVisibility(article.isRead() ? View.VISIBLE : View.GONE);
            View touch = galleryItem.findViewById(R.id.item_touch);
            touch.setOnClickListener(onArticleItemClick);
            touch.setTag(R.id.key_article, article);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
            holder.galleryView.addView(galleryItem, layoutParams);

        }
    }


    /**
     * Shared by every tile. The view's context must be an Activity, because of the cast. A gallery
     * article opens the gallery only when it has slides; otherwise it falls through to the article
     * screen, whose last flag is true only inside GroupementActivity.
     */
    public View.OnClickListener onArticleItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Activity activity = (Activity) view.getContext();
            Article article = (Article) view.getTag(R.id.key_article);
            if(article == null) {
                return;
            }
            if( article.isTypeGallery() ) {
                if( article.mSlides!= null && article.mSlides.size() > 0) {
                    GalleryActivity.displayGalleryActivity(activity, article);
                    return;
                }
            }
            if( activity instanceof GroupementActivity ) {
                ArticleActivity.displayArticleActivity(activity, mList, article.mId, false, true);
            } else {
                ArticleActivity.displayArticleActivity(activity, mList, article.mId, false, false);
            }
        }
    };

}
