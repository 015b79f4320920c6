/*
 * Shows a three-page pager of tip screens over a parallax background, with a circle indicator and
 * a button that leaves the screen. initTips wires the adapter, indicator and button; scrolling the
 * pager moves the background by a percentage of total progress, and the last page relabels the
 * button. Leaving goes to the edit profile screen, carrying all incoming extras, when the starting
 * intent has action 2, and otherwise to the main screen with the stored user id; both paths finish
 * this activity.
 */
package com.fenretec.mobile.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretec.mobile.R;
import com.fenretec.mobile.ui.customwidgets.ParallaxBackground;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.tips_layout)
public class TipsActivity extends TBAbstractFragmentActivity {
    
    private static final String TAG = TipsActivity.class.getSimpleName();
    @ViewById(R.id.pager_tips)
    protected ViewPager viewPager;
    
    @ViewById(R.id.tips_page_indicator)
    protected CirclePageIndicator pageIndicator;
    
    @ViewById(R.id.skip_btn)
    protected Button skipBtn;
    
    @ViewById(R.id.masterBackground)
    protected ParallaxBackground parallaxBackground;
    
    private TipsPagerAdapter pagerAdapter;
    
    private String userId;
    private Typeface tf;
        
    @AfterInject
    protected void initParallaxBackground() {
    
    	
    }
    
    @AfterViews
    protected void initTips() {
    	final Intent intent = getIntent();
        // Kept for switchToMainActivity, which forwards it as the identifier extra.
        userId = intent.getStringExtra("identifier");
        
        tf = Typeface.createFromAsset(getAssets(), "font/JosefinSans-Regular.ttf");
    	
        // An existing adapter is reused if the views are set up again.
        if(pagerAdapter ==null) {
            pagerAdapter = new TipsPagerAdapter();
        }
        
        viewPager.setAdapter(pagerAdapter);
        pageIndicator.setViewPager(viewPager);
        skipBtn.setTypeface(tf);
        skipBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Action 2 from the starting intent sends the user to profile editing; a missing
                // action defaults to -1 and goes to the main screen.
                if(intent.getIntExtra("action", -1) == 2) {
                	switchToEditProfileActivity(intent);
                } else {
                	switchToMainActivity();
                }
                
            }
            
        });
        
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int position, float percent, int pixoffset) {
                int totalpages = pagerAdapter.getCount();
                // Overall progress as a percentage of all pages: with 3 pages, position 1 at half
                // scroll gives 100*1.5/3 = 50; the last page at rest gives 66 after the int cast.
                float finalPercentage = 100*(position+percent)/totalpages;                
                setBackgroundX((int)finalPercentage);
            }

            @Override
            public void onPageSelected(int position) {
                
                // Position 2 is the last of the three pages, so the button reads Ready there and
                // Skip elsewhere.
                if (position == 2) {
                    skipBtn.setText("Ready");
                } else {
                    skipBtn.setText("Skip");
                }
                
                pageIndicator.setCurrentItem(position);
            }
            
        });
        

        ViewTreeObserver viewTreeObserver = parallaxBackground.getViewTreeObserver();


        // Waits for a layout pass, when the background view has its size, before assigning the
        // drawable.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {           
                Drawable backgroundDrawable = getResources()
                        .getDrawable(R.drawable.female_tennis_player_group_friends_court);
                
                parallaxBackground.setParallaxMemoryMode(0);
                parallaxBackground.setBackgroundDrawable(backgroundDrawable);
    
                ViewTreeObserver obs = parallaxBackground.getViewTreeObserver();
    
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Removing the listener makes this run only once; removeOnGlobalLayoutListener
                    // exists from API 16, so older devices need the deprecated method.
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
    
            }
        });
    }
    
        
    void setBackgroundX(int scrollPosition) {
        parallaxBackground.setPercent(scrollPosition);
    }   
    
        
    @Override
    @UiThread
    protected void switchToMainActivity() {
        Log.d(TAG, "switchToMainActivity");
        Intent intent = new Intent(this, MainActivity_.class);
        intent.putExtra("identifier", userId);
        startActivity(intent);
        // Finishing keeps this screen off the back stack.
        finish();
    }
    
    @UiThread
    protected void switchToEditProfileActivity(Intent data) {
        Log.d(TAG, "switchToEditProfileActivity");
        Intent intent = new Intent(this, EditProfileActivity_.class);
        // Copies every extra of the starting intent, including action and identifier.
        intent.putExtras(data);
        startActivity(intent);
        finish();
    }

    private class TipsPagerAdapter extends PagerAdapter implements IconPagerAdapter {
    
        /**
         * The two arrays are indexed by page position and must have equal length; getCount uses
         * the image array.
         */
        private int[] pageDrawables = { R.drawable.screen1, R.drawable.screen2,
                R.drawable.screen3 };
        
        private int[] pageHeaders = { R.string.tips_header_one, R.string.tips_header_two,
                R.string.tips_header_three };
        
        
    
        @Override
        public int getIconResId(int index) {
            // Will return a circles.
            return R.drawable.circle_indicator;
        }
        
        @Override
        public int getCount() {
            return pageDrawables.length;
        }
    
        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == (View) o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and then added to the pager at index 0; destroyItem
            // removes the same view.
            View rootView = getLayoutInflater().inflate(R.layout.pager_layout, null);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.tips_bg);
            imageView.setImageResource(pageDrawables[position]);
            
            TextView tipsHeader = (TextView) rootView.findViewById(R.id.tips_header);
            tipsHeader.setText(pageHeaders[position]);
            tipsHeader.setTypeface(tf);
            
            // Odd positions, here only the middle page, align the header to the right.
            if(position % 2 == 1) {
                tipsHeader.setGravity(Gravity.RIGHT);
            }
            
            ((ViewPager) container).addView(rootView, 0);
            
            return rootView;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }
  
}
