/*
 * Checks that a pager's saved state survives a parcel round trip and that a fresh pager restored
 * from it comes back on the same page once an adapter is set.
 */
package com.android.internal.widget;

import static org.junit.Assert.assertEquals;
import static testing.Parcels.roundTrip;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerSavedStateTest {

    /**
     * Four pages, each a bare View added to the container and returned as its own key, so
     * isViewFromObject is a plain identity check; the scroll test reuses it.
     */
    static class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = new View(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Test
    public void currentPageComesBackThroughCreator() {
        Context context = RuntimeEnvironment.getApplication();
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new Pages());
        pager.setCurrentItem(2, false);

        ViewPager.SavedState got = roundTrip(pager.onSaveInstanceState(), ViewPager.SavedState.CREATOR);
        assertEquals(2, got.position);

        ViewPager restored = new ViewPager(context);
        // State is restored before any adapter is set, so the pager must hold position 2 until
        // setAdapter, which the next assertion checks.
        restored.onRestoreInstanceState(got);
        restored.setAdapter(new Pages());
        assertEquals(2, restored.getCurrentItem());
        // Also covers the creator's array factory.
        assertEquals(2, ViewPager.SavedState.CREATOR.newArray(2).length);
    }
}
