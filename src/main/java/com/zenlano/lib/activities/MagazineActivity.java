/*
 * Shows a magazine screen whose layout depends on BaseHomeActivity.mMag. When it reports a single
 * magazine, one centred image is shown on colorBg with dark text; otherwise a two-image layout is
 * shown, left-aligned on colorPrimaryDark with white text. Images load through Glide, with
 * img_default as the fallback. The download view hands off to Utils.getMag, each resume reports
 * the "magazine" screen through Xiti, and the menu's close item finishes the activity.
 */
package com.zenlano.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.zenlano.lib.R;
import com.zenlano.lib.tools.Utils;
import com.zenlano.lib.tools.Xiti;

public class MagazineActivity extends BaseActivity {
	/* LOGCAT */
	public static final String TAG = MagazineActivity.class.getSimpleName();

	/**
	 * No extras are passed, because the screen reads all of its data from the static
	 * BaseHomeActivity.mMag.
	 */
	public static void displayMagazineActivity(Context context) {
		Intent intent = new Intent(context, MagazineActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.lockScreen(this);
		setContentView(R.layout.activity_magazine);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.logo_header);
		// Once the toolbar is the action bar, the menu inflated in onCreateOptionsMenu, including
		// its close item, appears in it.
		setSupportActionBar(toolbar);

		View lRoot = findViewById(R.id.mag_root);

		View lLayout2 = findViewById(R.id.mag_layout_2_imgs);
		View lLayout1 = findViewById(R.id.mag_layout_1_img);

		TextView text1 = (TextView) findViewById(R.id.mag_text1);
		TextView text3 = (TextView) findViewById(R.id.mag_text3);
        TextView text4 = (TextView) findViewById(R.id.mag_text4);

		TextView lSimpleText = (TextView) findViewById(R.id.mag_text2);
		lSimpleText.setText(String.format(getString(R.string.mag_text2)));

		/* DISABLE LAYOUT */
		lLayout2.setVisibility(View.GONE);
		lLayout1.setVisibility(View.GONE);

		// A null mMag falls to the two-image branch, where every image load is skipped and the
		// image views keep what the layout gives them.
		if (BaseHomeActivity.mMag != null && BaseHomeActivity.mMag.hasOneMag()) {
			lRoot.setBackgroundResource(R.color.colorBg);
			lLayout1.setVisibility(View.VISIBLE);
            text1.setGravity(Gravity.CENTER_HORIZONTAL);
            lSimpleText.setGravity(Gravity.CENTER_HORIZONTAL);
            text3.setGravity(Gravity.CENTER_HORIZONTAL);
            text4.setGravity(Gravity.CENTER_HORIZONTAL);
            // Only text1 and text3 are recoloured; lSimpleText and text4 keep the colour set in
            // the layout.
            text1.setTextColor(getResources().getColor(R.color.colorTextDark));
            text3.setTextColor(getResources().getColor(R.color.colorTextDark));

			ImageView lImgSmall = (ImageView) findViewById(R.id.mag_img);
			if (BaseHomeActivity.mMag != null) {
				// If the kiosque1 load fails, img_default is shown instead.
				Glide.with(this)
						.load(BaseHomeActivity.mMag.kiosque1)
						.error(R.drawable.img_default)
						.crossFade()
						.into(lImgSmall);
			}
		} else {
			lRoot.setBackgroundResource(R.color.colorPrimaryDark);
			lLayout2.setVisibility(View.VISIBLE);
            text1.setGravity(Gravity.LEFT);
            lSimpleText.setGravity(Gravity.LEFT);
            text3.setGravity(Gravity.LEFT);
            text4.setGravity(Gravity.LEFT);

            text1.setTextColor(Color.WHITE);
            text3.setTextColor(Color.WHITE);

			// In the two-image layout, the small view shows kiosque2 and the large view shows
			// kiosque1, the same image the single layout uses.
			ImageView lImgSmall = (ImageView) findViewById(R.id.mag_small);
			if (BaseHomeActivity.mMag != null) {
				Glide.with(this)
						.load(BaseHomeActivity.mMag.kiosque2)
						.error(R.drawable.img_default)
						.crossFade()
						.into(lImgSmall);
			}

			ImageView lImgLarge = (ImageView) findViewById(R.id.mag_large);
			if (BaseHomeActivity.mMag != null) {
				Glide.with(this)
						.load(BaseHomeActivity.mMag.kiosque1)
						.error(R.drawable.img_default)
						.crossFade()
						.into(lImgLarge);
			}
		}

		View lvDownload = findViewById(R.id.mag_download);
		lvDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity itself is passed, so Utils.getMag works from this screen's context.
				Utils.getMag(MagazineActivity.this);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to this screen from another one reports it again.
		Xiti.getInstance(this).sendScreenOther("magazine");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mag, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_close is handled here; any other item goes to the base class.
        if (item.getItemId() == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
