package com.zenlano.lib.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a feed list: its view type (mFormat), the articles it shows (at most mMaxItems when
 * set) and an optional label (section header).
 */
public class Block {
    public int mFormat;
    public int mMaxItems;
    public String mLabel;
    public List<Object> mItems = new ArrayList<>();

    public void addArticle(Article article) {
        mItems.add(article);
    }

    public Article getArticle(int index) {
        return (Article) mItems.get(index);
    }
}
