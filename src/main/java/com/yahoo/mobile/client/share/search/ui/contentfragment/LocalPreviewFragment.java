/*
 * Fills a scrollable detail screen for one place from a LocalData parcel given in the fragment
 * arguments, with title, rating, review count, open status, distance, address, website, price and
 * opening hours. onCreate must run first because it reads the arguments into localData and
 * shareEnabled, which onCreateView then uses to bind every view and attach click listeners. The
 * listeners read the same localData to start dial, map, browser or share actions. The header photo
 * loads asynchronously into detailImageView, and a scroll listener moves that image and swaps the
 * action bar background. The field hoursExpanded is the one piece of UI state shared by both hours
 * listeners.
 */
package com.yahoo.mobile.client.share.search.ui.contentfragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.data.LocalData;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoadListener;
import com.yahoo.mobile.client.share.search.interfaces.IImageLoader;
import com.yahoo.mobile.client.share.search.settings.SearchSettings;
import com.yahoo.mobile.client.share.search.ui.view.RatingView;
import com.yahoo.mobile.client.share.search.util.BrowserUtils;
import com.yahoo.mobile.client.share.search.util.LocalInfoUtils;
import com.yahoo.mobile.client.share.search.util.ReviewSourceUtils;
import com.yahoo.mobile.client.share.search.util.TypefaceUtils2;
import com.yahoo.mobile.client.share.search.util.UrlUtils;

import java.util.ArrayList;

public class LocalPreviewFragment extends Fragment {
	private final static String TAG = "d";
	private IImageLoader imageLoader;
	/**
	 * True while the full weekly hours container is shown; both HoursToggleListener instances flip
	 * this same field.
	 */
	private boolean hoursExpanded = false;
	/**
	 * Read from the arguments in onCreate; decides in onCreateView whether the share view gets a
	 * listener or is hidden.
	 */
	private boolean shareEnabled = false;
	/**
	 * Stays null when no arguments were supplied, in which case onCreateView binds no data and
	 * attaches no data-driven listeners.
	 */
	private LocalData localData;
	private TextView addressLine1View;
	private TextView addressLine2View;
	private TextView titleView;
	private TextView typeView;
	private TextView distanceView;
	private TextView hoursView;
	private TextView todayHoursLabel;
	private TextView mondayHoursView;
	private TextView tuesdayHoursView;
	private TextView wednesdayHoursView;
	private TextView thursdayHoursView;
	private TextView fridayHoursView;
	private TextView saturdayHoursView;
	private TextView sundayHoursView;
	private TextView priceView;
	private TextView dotSeparatorView;
	private TextView hoursLabel;
	private TextView websiteLabel;
	private TextView websiteView;
	private TextView openStatusView;
	private TextView reviewCountView;
	private TextView viewMoreView;
	private TextView hoursToggleView;
	private RatingView ratingView;
	private Button callButton;
	private Button directionsButton;
	private Button menuButton;
	private View shareView;
	private LinearLayout hoursFullContainer;
	private LinearLayout hoursToggleContainer;
	private ScrollView scrollView;
	private ImageView reviewSourceIcon;
	private ImageView detailImageView;
	/**
	 * Last vertical scroll offset handled by ScrollListener, used to skip callbacks where the
	 * offset did not change.
	 */
	private int lastScrollY=0;
	private View metadataView;
	private View rootView;

	/**
	 * Opens a maps search built from the street address and city; nothing happens unless both are
	 * non-empty.
	 */
	private final class DirectionsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent localIntent = new Intent(Intent.ACTION_VIEW);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context rather than from an Activity.
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(!TextUtils.isEmpty(localData.getAddress()) && !TextUtils.isEmpty(localData.getCity())){
				localIntent.setData(Uri.parse("http://maps.google.com/?q="+localData.getAddress()+","+localData.getCity()));
				getActivity().getApplicationContext().startActivity(localIntent);
			}
		}

	}

	/**
	 * Opens the menu URL in a browser through BrowserUtils, or hides the clicked view if the URL
	 * is empty.
	 */
	private final class MenuClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(!TextUtils.isEmpty(localData.getMenuUrl())){
				BrowserUtils.openUrl(getActivity(),localData.getMenuUrl(),null,null);
			}else{
				v.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Opens the dialer prefilled with the phone number; the call is skipped when the host activity
	 * is gone or finishing, so a late click does not start it.
	 */
	private final class DialClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent localIntent = new Intent(Intent.ACTION_DIAL);
			localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(!TextUtils.isEmpty(localData.getPhone())){
				localIntent.setData(Uri.parse("tel:" + localData.getPhone()));
				if(getActivity()!=null&&!getActivity().isFinishing()){
					getActivity().getApplicationContext().startActivity(localIntent);
				}
			}
		}

	}
	
	/**
	 * Opens the place's website through BrowserUtils when one is present.
	 */
	private final class WebsiteClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(!TextUtils.isEmpty(localData.getWebsite())){
				BrowserUtils.openUrl(getActivity(),localData.getWebsite(),null,null);
			}
		}

	}
	
	/**
	 * Opens the read-more URL with the "sch_local_screen" value as the last argument, or hides the
	 * clicked view when there is no URL.
	 */
	private final class ReadMoreClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(!TextUtils.isEmpty(localData.getReadMore())){
				BrowserUtils.openUrl(getActivity(),localData.getReadMore(),null,"sch_local_screen");
			}else{
				v.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Returns the same LocalData to the calling activity under the "localdataitem" key, with
	 * RESULT_OK, and closes that activity; it is attached only when shareEnabled is true.
	 */
	private final class ShareClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("localdataitem",localData);
			getActivity().setResult(Activity.RESULT_OK,returnIntent);     
			getActivity().finish();
		}

	}
	
	
	/**
	 * Shows or hides the weekly hours and rotates the toggle icon 180 degrees around its centre
	 * over 300 ms. Collapsed to expanded rotates from 0 to -180, and expanded to collapsed rotates
	 * from -180 back to 0. fillAfter keeps the final angle after the animation ends.
	 */
	private final class HoursToggleListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(hoursExpanded){
				hoursFullContainer.setVisibility(View.GONE);
				AnimationSet animSet = new AnimationSet(true);
		        animSet.setFillAfter(true);
		        animSet.setFillEnabled(true);
				RotateAnimation rotate= new RotateAnimation(hoursExpanded?-180f:0f,hoursExpanded?0f:-180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(300);
				rotate.setFillAfter(true);
				animSet.addAnimation(rotate);
				hoursToggleView.startAnimation(animSet);
			}else{
				hoursFullContainer.setVisibility(View.VISIBLE);
				AnimationSet animSet = new AnimationSet(true);
		        animSet.setFillAfter(true);
		        animSet.setFillEnabled(true);
				RotateAnimation rotate= new RotateAnimation(hoursExpanded?-180f:0f,hoursExpanded?0f:-180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotate.setDuration(300);
				rotate.setFillAfter(true);
				animSet.addAnimation(rotate);
				hoursToggleView.startAnimation(animSet);
			}
			// The flag flips only after the animation angles are chosen, since both branches read
			// the old value.
			hoursExpanded = !hoursExpanded;
		}

	}
	
	/**
	 * Reacts to scrolling of the detail ScrollView by switching the action bar background and
	 * applying a parallax offset to the header image.
	 */
	private final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {

		@Override
		public void onScrollChanged() {
			int y = scrollView.getScrollY();
	        // The tree observer can report changes that are not this view's scroll, so an
	        // unchanged offset returns early.
	        if(y==lastScrollY)return;
	        lastScrollY =y;
	        // The threshold is the image height minus the action bar height. With an image 600 px
	        // tall and a bar 150 px tall, offsets of 450 and more give the black background and
	        // smaller offsets give the transparent one.
	        if(y>=detailImageView.getHeight()-(getActivity().getActionBar().getHeight())){
	        	//scrolled past the full image
	        	getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.yssdk_black_background));
	        }else {
				getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.yssdk_transparent_background));
		    }
	        // parallax effect on the header image
	        detailImageView.setTranslationY((float)(y * -0.4));
		}

	}
	
	/**
	 * Receives the header photo from the image loader and shows it cropped to fill the image view;
	 * the single-argument callback ignores its drawable.
	 */
	private IImageLoadListener imageLoadListener = new IImageLoadListener() {

        @Override
        public void onImageReady(Drawable drawable) { }

        @Override
        public void onImageReady(Drawable drawable, Uri uri) {
        	// Locks on the listener object itself, so concurrent deliveries to this listener set
        	// the drawable one at a time.
        	synchronized(this){
	            // A null URI or drawable leaves the image view as inflated.
	            if (uri == null||drawable==null) {
	                return;
	            }
	        	else {
	        		detailImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        		detailImageView.setImageDrawable(drawable);
	        	}
        	}
        }
	};
  
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    // The arguments are copied into fields here so that onCreateView, which runs afterwards,
	    // can read them.
	    super.onCreate(savedInstanceState);
	    // The arguments are read on every creation, a restored one included.
	    Bundle args = getArguments();
	    if(args != null) {
	    	localData = args.getParcelable("localdataitem");
	    	shareEnabled = args.getBoolean("local_share_boolean");
	    }
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Every view is looked up from the inflated layout before any data is bound, because the
		// listeners and the code below use these fields.
		rootView = inflater.inflate(R.layout.yssdk_local_preview, container, false);
		metadataView = rootView.findViewById(R.id.local_metadata);
		detailImageView =(ImageView)rootView.findViewById(R.id.local_detail_image);
		detailImageView =(ImageView)rootView.findViewById(R.id.local_detail_image);
		titleView = (TextView)rootView.findViewById(R.id.local_title);
		ratingView =(RatingView)rootView.findViewById(R.id.local_rating);
		reviewSourceIcon = (ImageView)rootView.findViewById(R.id.local_review_source);
		openStatusView = (TextView)rootView.findViewById(R.id.local_isopen);
		distanceView = (TextView)rootView.findViewById(R.id.local_distance);
		addressLine1View = (TextView)rootView.findViewById(R.id.local_address1);
		addressLine2View = (TextView)rootView.findViewById(R.id.local_address2);
		typeView = (TextView)rootView.findViewById(R.id.local_type);
		hoursLabel = (TextView)rootView.findViewById(R.id.local_hours_textView);
		hoursView = (TextView)rootView.findViewById(R.id.local_hours);
		hoursFullContainer = (LinearLayout)rootView.findViewById(R.id.local_hours_full);
		hoursToggleContainer = (LinearLayout)rootView.findViewById(R.id.local_hours_toggle_container);
		todayHoursLabel = (TextView)rootView.findViewById(R.id.local_hours_todayTextView);
		mondayHoursView = (TextView)rootView.findViewById(R.id.local_monday_hours);
		tuesdayHoursView = (TextView)rootView.findViewById(R.id.local_tuesday_hours);
		wednesdayHoursView = (TextView)rootView.findViewById(R.id.local_wednesday_hours);
		thursdayHoursView = (TextView)rootView.findViewById(R.id.local_thursday_hours);
		fridayHoursView = (TextView)rootView.findViewById(R.id.local_friday_hours);
		saturdayHoursView = (TextView)rootView.findViewById(R.id.local_saturday_hours);
		sundayHoursView = (TextView)rootView.findViewById(R.id.local_sunday_hours);
		priceView = (TextView)rootView.findViewById(R.id.local_symbolic_price);
		dotSeparatorView = (TextView)rootView.findViewById(R.id.local_dot_separator);
		websiteLabel = (TextView)rootView.findViewById(R.id.local_website_textView);
		websiteView = (TextView)rootView.findViewById(R.id.local_website);
		viewMoreView = (TextView)rootView.findViewById(R.id.local_view_more);
		reviewCountView = (TextView)rootView.findViewById(R.id.local_review_count);
		hoursToggleView = (TextView)rootView.findViewById(R.id.local_hours_toggle);
		menuButton = (Button)rootView.findViewById(R.id.local_menu);
		callButton = (Button)rootView.findViewById(R.id.local_call);
		directionsButton = (Button)rootView.findViewById(R.id.local_directions);
		// The icon typeface is applied to the hours toggle and the share icon so they draw as icon
		// glyphs.
		Typeface fontAwesomeFont = TypefaceUtils2.getIconTypeface(getActivity().getApplicationContext());
		hoursToggleView.setTypeface(fontAwesomeFont);
		TextView shareIconTextView = (TextView)rootView.findViewById(R.id.tv_send_icon);
		shareIconTextView.setTypeface(fontAwesomeFont);
		shareView = rootView.findViewById(R.id.local_share);
		if(shareEnabled){
				shareView.setOnClickListener(new ShareClickListener());
		}else{
			shareView.setVisibility(View.GONE);
		}
		// Tapping either today's hours text or the toggle row expands or collapses the weekly
		// hours.
		hoursView.setOnClickListener(new HoursToggleListener());
		hoursToggleContainer.setOnClickListener(new HoursToggleListener());
		scrollView = (ScrollView)rootView.findViewById(R.id.local_scrollView);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollListener());
		imageLoader = SearchSettings.getInstance().getImageLoader(getActivity().getApplicationContext());
        // Starts the action bar transparent, which matches what ScrollListener sets while the
        // offset is below the image threshold.
        getActivity().getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.yssdk_transparent_background));
        if(localData !=null){
	        // The photo is requested only when a URL exists; the result arrives later through
	        // imageLoadListener.
	        if(!TextUtils.isEmpty(localData.getPhotourl())){
				Uri uri = Uri.parse(localData.getPhotourl());
				imageLoader.loadImage(uri,imageLoadListener);
			}
	        titleView.setText(Html.fromHtml(localData.getTitle()));
	        // The rating is drawn only for the exact lowercase sources "yahoo" and "yelp"; any
	        // other source leaves the rating view unset.
	        if(!TextUtils.isEmpty(localData.getRating())){
	        	if("yahoo".equals(localData.getReviewSource())){
	        		LocalInfoUtils.setYahooRating(ratingView, localData.getRating(), getActivity().getApplicationContext());
	        	}else if("yelp".equals(localData.getReviewSource())){
	        		LocalInfoUtils.setYelpRating(ratingView, localData.getRating(), getActivity().getApplicationContext());
	        	}
	        }
	        openStatusView.setTextColor(getResources().getColor(R.color.yssdk_local_red));
	        String sourceName=localData.getReviewSource();
	        String sourceCount=localData.getNumberOfReviews();
	        // The count text is the review count, a space, the yssdk_local_on string and a space.
	        // The source display name is appended only for yahoo, while yelp instead gets its icon
	        // made visible just below.
	        if(sourceCount!=null&&sourceName!=null){
	        	String countString = sourceCount+" "+getActivity().getResources().getString(R.string.yssdk_local_on)+" ";
	        	if(sourceName.equalsIgnoreCase("yahoo")){
	        		countString=countString+ReviewSourceUtils.getDisplayName(sourceName);
	        	}
	        	reviewCountView.setText(countString);
	        }
	        if(sourceName!=null&&sourceName.equalsIgnoreCase("yelp")){
	        	reviewSourceIcon.setVisibility(View.VISIBLE);
	        }
	        LocalInfoUtils.setOpenStatus(openStatusView, localData.getIsopen(), getActivity().getApplicationContext());
	        typeView.setText(localData.getType());
	        distanceView.setText(localData.getDistance()+" "+getActivity().getResources().getString(R.string.yssdk_local_mi));
	        addressLine1View.setText(localData.getAddress());
	        addressLine2View.setText(localData.getCity()+" "+localData.getState()+" "+localData.getZip());
	        if(!TextUtils.isEmpty(localData.getWebsite())){
	        	websiteView.setText(UrlUtils.getDisplayUrl(localData.getWebsite()));
	        	websiteView.setOnClickListener(new WebsiteClickListener());
	        }else{
				websiteView.setVisibility(View.GONE);
				websiteLabel.setVisibility(View.GONE);
			}
	        // A non-numeric price string makes Integer.parseInt throw NumberFormatException, which
	        // is not caught here. A value such as "2" is passed to formatPrice as 2.
	        if(!TextUtils.isEmpty(localData.getSymbolicPrice())){
	            int priceInt = Integer.parseInt(localData.getSymbolicPrice());
	            priceView.setText(LocalInfoUtils.formatPrice(priceInt));
	        } else{
	        	// With no price, the dot that separates the price from the neighbouring text is
	        	// hidden as well.
	        	dotSeparatorView.setVisibility(View.GONE);
	        }
	        // Today's hours and each weekday line are formatted even when missing; formatHours
	        // receives whatever the getters return, null included.
	        hoursView.setText(LocalInfoUtils.formatHours(localData.getHours()));
			mondayHoursView.setText(LocalInfoUtils.formatHours(localData.getMonHours()));
			tuesdayHoursView.setText(LocalInfoUtils.formatHours(localData.getTueHours()));
			wednesdayHoursView.setText(LocalInfoUtils.formatHours(localData.getWedHours()));
			thursdayHoursView.setText(LocalInfoUtils.formatHours(localData.getThuHours()));
			fridayHoursView.setText(LocalInfoUtils.formatHours(localData.getFriHours()));
			saturdayHoursView.setText(LocalInfoUtils.formatHours(localData.getSatHours()));
			sundayHoursView.setText(LocalInfoUtils.formatHours(localData.getSunHours()));
			// Without today's hours, the hours label, today's text, the toggle and the today label
			// are hidden, so the expand control cannot be tapped.
			if(localData.getHours()==null){
				hoursLabel.setVisibility(View.GONE);
				hoursView.setVisibility(View.GONE);
				hoursToggleView.setVisibility(View.GONE);
				todayHoursLabel.setVisibility(View.GONE);
			}
			
			// All three action buttons start hidden and each is shown again only when its data is
			// present.
			callButton.setVisibility(View.GONE);
			directionsButton.setVisibility(View.GONE);
			menuButton.setVisibility(View.GONE);
			// Collects the shown buttons in order call, directions, menu so that their spacing can
			// be set afterwards.
			ArrayList<TextView> visibleButtons = new ArrayList<TextView>();
			if(!TextUtils.isEmpty(localData.getPhone())){
				visibleButtons.add(callButton);
				callButton.setOnClickListener(new DialClickListener());
				callButton.setVisibility(View.VISIBLE);
			}
			// Directions is offered when latitude and longitude are both non-empty; the click
			// itself uses the address and city.
			if(!TextUtils.isEmpty(localData.getLat())&&!TextUtils.isEmpty(localData.getLong())){
				visibleButtons.add(directionsButton);
				directionsButton.setOnClickListener(new DirectionsClickListener());
				directionsButton.setVisibility(View.VISIBLE);
			}
			if(!TextUtils.isEmpty(localData.getMenuUrl())){
				visibleButtons.add(menuButton);
				menuButton.setOnClickListener(new MenuClickListener());
				menuButton.setVisibility(View.VISIBLE);
			}
			// The first shown button gets no left padding and each later one gets 5 px. For
			// example, with only directions and menu shown, directions gets 0 and menu gets 5.
			for(int i =0; i<visibleButtons.size();i++){
				TextView button = visibleButtons.get(i);
				if(i==0){
					button.setPadding(0, 0, 0, 0);
				}else{
					button.setPadding(5, 0, 0, 0);
				}
			}
        	// The view-more link is hidden for yahoo and linked to the read-more URL for yelp. For
        	// other sources it keeps its layout visibility and has no listener.
        	if("yahoo".equals(localData.getReviewSource())){
				viewMoreView.setVisibility(View.GONE);
			} else if("yelp".equals(localData.getReviewSource())){
				viewMoreView.setOnClickListener(new ReadMoreClickListener());
			}
        }
		return rootView;
	}

}
