/*
 * Supplies a ViewPager with one page per emoji array in pages. Each page is a GridView backed by
 * an AROEmojiGridAdapter, and every grid writes into the same EditText. Pages are inflated on
 * demand in instantiateItem and removed in destroyItem. The page view is itself the key object, so
 * isViewFromObject only needs identity.
 */
package com.calsalio.locktalk.emoji;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.calsalio.android.emoji.AROEmojiVariable;
import com.calsalio.locktalk.R;

/**
 * One emoji grid page per category, in the order of AROEmojiKeyboard's tab icons: people, nature,
 * objects, places, symbols. A key writes into the given EditText.
 */
public class AROEmojiViewPagerAdapter extends PagerAdapter {

    private Activity act;
    private EditText editText;
    /**
     * Page order is this array's order: getCount is its length, 5, and instantiateItem uses
     * position directly as the index.
     */
    private int[][] pages = {AROEmojiVariable.peopleEmojis, AROEmojiVariable.natureEmojis, AROEmojiVariable.objectEmojis,
            AROEmojiVariable.placeEmojis, AROEmojiVariable.symbolEmojis};

    public AROEmojiViewPagerAdapter(Activity act, EditText editText) {
        this.act = act;
        this.editText = editText;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with attachToRoot false and then added below, because the pager expects
        // instantiateItem to add the page itself and return its key.
        View page = act.getLayoutInflater().inflate(R.layout.emoji_gridview, container, false);
        GridView grid = (GridView) page.findViewById(R.id.emoticons_grid);
        grid.setAdapter(new AROEmojiGridAdapter(act, pages[position], editText));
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
