/*
 * Shows a swipeable full-screen gallery of the image URLs passed in the intent, one
 * ImageViewerFragment per page. An indicator reads as page n of count. The starting page comes
 * from the image_index extra, or from STATE_POSITION after a recreate. It is applied only after
 * the adapter and page listener are installed.
 */
package com.qf.mayijingbang.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qf.mayijingbang.R;
import com.qf.mayijingbang.base.BaseApplication;
import com.qf.mayijingbang.fragment.ImageViewerFragment;
import com.qf.mayijingbang.view.HackyViewPager;

import java.util.ArrayList;

public class ShowImageViewActivity extends FragmentActivity {

    private HackyViewPager viewPager;

    /**
     * The page to open: taken from the intent first, then replaced by the saved state when there
     * is one.
     */
    private int currentPosition;

    private TextView indexText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_image_view);

        BaseApplication.getInstance().addActivity(this);

        // Falls back to the first page when image_index is missing.
        currentPosition = getIntent().getIntExtra("image_index", 0);
        ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("image_urls");
        viewPager = findViewById(R.id.viewPager);
        // A null URL list gives a pager with zero pages, because getCount returns 0.
        ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), imageUrls);
        viewPager.setAdapter(adapter);
        indexText = findViewById(R.id.indexText);
        // The first indicator always reads 1 of the count. The page listener rewrites it whenever
        // another page is selected.
        CharSequence text = getString(R.string.viewpager_indicator, 1, viewPager.getAdapter().getCount());
        indexText.setText(text);

        // 更新下标
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions start at 0, so the third of five images passes 3 and 5 to the format
                // string.
                CharSequence text = getString(R.string.viewpager_indicator, position + 1, viewPager.getAdapter().getCount());
                indexText.setText(text);
            }

        });
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("STATE_POSITION");
        }

        viewPager.setCurrentItem(currentPosition);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the visible page so a recreated activity reopens it instead of the intent index.
        outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addActivity call made in onCreate.
        BaseApplication.getInstance().removeActivity(this);
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates in the FragmentManager and detaches them
     * off screen instead of destroying them.
     */
    private class ImagePagerAdapter extends FragmentPagerAdapter {

        public ArrayList<String> imageUrls;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> imageUrls) {
            super(fm);
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for positions below getCount, so the list is non-null here.
            String url = imageUrls.get(position);
            return ImageViewerFragment.newInstance(url);
        }

    }
}
