// Stand-in for baoyz SwipeMenuListView's SwipeMenuCreator (library not available): fills a row's menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
