// Stand-in for the Yahoo search SDK's SearchActivity (SDK not available): a plain screen showing
// the query it was given.
package com.yahoo.mobile.client.share.search.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SearchActivity extends Activity {

    private static final String EXTRA_QUERY = "query";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the query text is shown here; unlike the SDK's screen, no search is run.
        TextView queryView = new TextView(this);
        queryView.setText(getIntent().getStringExtra(EXTRA_QUERY));
        setContentView(queryView);
    }

    public static class IntentBuilder {

        private String mQuery;

        public IntentBuilder setQueryString(String query) {
            mQuery = query;
            return this;
        }

        public Intent buildIntent(Context context) {
            return new Intent(context, SearchActivity.class).putExtra(EXTRA_QUERY, mQuery);
        }
    }
}
