/*
 * All the work is done in the constructor. The pager adapter builds one ImageView per page when
 * asked and removes it when the page is destroyed. The thumbnail strip is cleared and rebuilt, and
 * each thumbnail moves the pager to its own index.
 */
package com.ls.tlkj.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

/**
 * A post's pictures: one page each in the pager, and a strip of thumbnails in the scroll view's
 * LinearLayout; tapping a thumbnail turns to its page.
 */
public class PhotoPagerUtils {

    public PhotoPagerUtils(final Context context, final ViewPager viewPager, HorizontalScrollView scrollView, final String[] urls) {
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // urls must be non-null; an empty array gives no pages and no thumbnails.
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page's view itself as the key, so an identity check
                // is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(context).load(urls[position]).into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // The scroll view's first child must be a LinearLayout. Clearing it lets a second call for
        // another post start with an empty strip.
        LinearLayout strip = (LinearLayout) scrollView.getChildAt(0);
        strip.removeAllViews();
        // 64 dp in pixels: at density 2.0 this is 128, which is used both for the layout size and
        // as Picasso's resize target.
        int size = (int) (64 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < urls.length; i++) {
            // A final copy of i for the click lambda, which cannot capture the changing loop
            // variable.
            final int page = i;
            ImageView thumb = new ImageView(context);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            Picasso.with(context).load(urls[i]).resize(size, size).centerCrop().into(thumb);
            thumb.setOnClickListener(v -> viewPager.setCurrentItem(page));
            strip.addView(thumb);
        }
    }
}
