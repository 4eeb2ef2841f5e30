/*
 * Shows an emoji panel in a PopupWindow at the bottom of parentLayout in place of the soft
 * keyboard, and resizes the emoticonsCover spacer to match. A global layout listener measures
 * whether the soft keyboard is up and how tall it is. toggleEmojiPopup uses those values to size
 * the popup, and it grows emoticonsCover to the keyboard height only while the soft keyboard is
 * down. A TabHost of icon tabs and a ViewPager of emoji pages mirror each other's selection. Any
 * dismissal resets the toggle icon and collapses emoticonsCover. Tapping or focusing the EditText
 * closes the panel, and holding the back button repeats the delete key through RepeatListener.
 */
package com.calsalio.locktalk.emoji;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

public class AROEmojiKeyboard {

    private Activity act;
    private View popUpView;
    private PopupWindow popupWindow;
    View parentLayout;
    /**
     * Bottom-anchored spacer whose height switches between paramsKeyboard (keyboard height) and
     * paramsHidden (0).
     */
    View emoticonsCover;
    /**
     * Last measured gap below the visible frame; a drop of more than 50 px from it means the soft
     * keyboard has closed.
     */
    int previousHeightDiffrence = 0;
    boolean isKeyBoardVisible = false;
    /**
     * Starts from R.dimen.keyboard_height and is replaced by the measured soft keyboard height
     * once a gap over 100 px is seen.
     */
    float keyboardHeight;
    ImageView emoticonsButton;
    TabHost emojiTabHost;
    /**
     * One tab icon per pager page, in page order; its five entries cap the number of pages the tab
     * loop can read.
     */
    int[] tabResources = {R.drawable.emoji_smile_selector, R.drawable.emoji_flower_selector, R.drawable.emoji_bell_selector, R.drawable.emoji_car_selector, R.drawable.emoji_questionmark_selector};
    private EditText comment_text;
    LayoutParams paramsKeyboard, paramsHidden;

    public AROEmojiKeyboard(Activity act, View parentLayout, View emoticonsCover, EditText comment_text, ImageView emoticonsButton) {
        this.act = act;
        this.parentLayout = parentLayout;
        this.emoticonsCover = emoticonsCover;
        this.comment_text = comment_text;
        this.emoticonsButton = emoticonsButton;
        // The listener registered here reads paramsKeyboard and popupWindow, which are only
        // created further down in this constructor and in initEmojiKeyboardView.
        checkKeyboardHeight(parentLayout);
        keyboardHeight = act.getResources().getDimension(R.dimen.keyboard_height);
        paramsKeyboard = new LayoutParams(LayoutParams.MATCH_PARENT, (int) keyboardHeight);
        paramsHidden = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        // ensure layout parameters are anchored to the bottom of the parent
        paramsKeyboard.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsHidden.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        initEmojiKeyboardView(parentLayout, keyboardHeight);
    }

    public void initEmojiKeyboardView(final View parentLayout, final float keyboardHeight) {
        popUpView = act.getLayoutInflater().inflate(R.layout.emoji_keyboard, null);
        final TabWidget emojiTabWidgetView = (TabWidget) popUpView.findViewById(android.R.id.tabs);
        emojiTabWidgetView.setCurrentTab(0);
        AROEmojiViewPagerAdapter emojiViewPagerAdapter = new AROEmojiViewPagerAdapter(act, comment_text);
        emojiTabHost = (TabHost) popUpView.findViewById(android.R.id.tabhost);
        emojiTabHost.setup();
        final ViewPager emojiViewPager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        emojiViewPager.setAdapter(emojiViewPagerAdapter);
        // Swiping the pager selects the matching tab, and selecting a tab moves the pager, so both
        // show the same index.
        emojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                emojiTabWidgetView.setCurrentTab(position);
                emojiTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        emojiTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                emojiViewPager.setCurrentItem(emojiTabHost.getCurrentTab());
            }
        });
        // Builds one tab per pager page, keyed by the icon's resource name. Each tab's content is
        // an empty View because the pages live in the ViewPager and the tabs act only as
        // indicators.
        for (int i = 0; i < emojiViewPagerAdapter.getCount(); i++) {
            TabHost.TabSpec tabSpec = emojiTabHost.newTabSpec(act.getResources().getResourceName(tabResources[i])).setIndicator(createTabView(tabResources[i]));
            tabSpec.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    View view = new View(act);
                    view.setMinimumWidth(0);
                    view.setMinimumHeight(0);
                    return view;
                }
            });
            emojiTabHost.addTab(tabSpec);
        }
        emojiTabHost.setCurrentTab(0);
        // Not focusable, so the EditText keeps input focus while the panel is up.
        popupWindow = new PopupWindow(popUpView, LayoutParams.MATCH_PARENT, (int) keyboardHeight, false);
        // Runs on every dismissal, whatever closed the popup, resetting the button to
        // emoji_keyboard_smile and collapsing emoticonsCover to 0.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                emoticonsButton.setImageResource(R.drawable.emoji_keyboard_smile);
                setLayout(paramsHidden);
            }
        });
        emoticonsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiPopup(popupWindow.isShowing());
            }
        });
        // Tapping or focusing the text field closes the panel.
        comment_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
        comment_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ((hasFocus) && (popupWindow.isShowing())) {
                    popupWindow.dismiss();
                }
            }
        });
        LinearLayout emoticon_backbtn = (LinearLayout) popUpView.findViewById(R.id.emoticon_backbtn);
        ImageView backbtn_iv = (ImageView) popUpView.findViewById(R.id.backbtn_iv);
        // The first delete fires on touch, the next after 1000 ms, then one every 50 ms until
        // release. Each sends a DEL key press to the EditText, deleting before the cursor.
        emoticon_backbtn.setOnTouchListener(new RepeatListener(backbtn_iv, 1000, 50, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                comment_text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        }));
    }

    private void setLayout(LayoutParams params) {
        emoticonsCover.setLayoutParams(params);
        parentLayout.invalidate();
    }

    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The gap is the root view's height minus the bottom of the visible window frame.
                // For example, a 1920 px root with a visible bottom of 1100 gives 820, which is
                // read as an open keyboard of 820 px.
                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = parentLayout.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom);
                // A shrink of more than 50 px, such as from 820 to 0, means the soft keyboard went
                // away, and the emoji panel is closed with it.
                if (previousHeightDiffrence - heightDifference > 50) {
                    popupWindow.dismiss();
                }
                previousHeightDiffrence = heightDifference;
                // Gaps of 100 px or less count as no keyboard. While the soft keyboard is up, the
                // cover stays at 0 because the keyboard already fills that space, and
                // paramsKeyboard takes the new height for later use.
                if (heightDifference > 100) {
                    isKeyBoardVisible = true;
                    keyboardHeight = heightDifference;
                    paramsKeyboard.height = (int) keyboardHeight;
                    setLayout(paramsHidden);
                } else {
                    isKeyBoardVisible = false;
                }

            }
        });
    }

    /**
     * isShowing is the popup's current state, and the call switches to the opposite one.
     */
    public void toggleEmojiPopup(boolean isShowing) {
        if (!isShowing) {
            emoticonsButton.setImageResource(R.drawable.emoji_keyboard);
            // Uses the latest measured keyboard height, so the panel matches the soft keyboard it
            // replaces.
            popupWindow.setHeight((int) keyboardHeight);
            // With the soft keyboard up, the cover stays at 0; otherwise it grows to keyboard
            // height, reserving the bottom space the popup will occupy.
            if (isKeyBoardVisible) {
                setLayout(paramsHidden);
            } else {
                setLayout(paramsKeyboard);
            }
            popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
        } else {
            // Closing the panel with no soft keyboard up hands focus back to the EditText through
            // the application object.
            if (!isKeyBoardVisible) {
                LTGlobalVariable gVar = (LTGlobalVariable) act.getApplication();
                gVar.postFocusSelectEditText(comment_text);
            }
            popupWindow.dismiss();
            setLayout(paramsHidden);
        }
    }

    private View createTabView(int image) {
        // Inflates with emojiTabHost's context, so emojiTabHost must be set before this is called,
        // as it is in initEmojiKeyboardView.
        View view = LayoutInflater.from(emojiTabHost.getContext()).inflate(R.layout.emoji_tab_indicator, null);
        ImageView iv = (ImageView) view.findViewById(R.id.tab_image);
        iv.setImageResource(image);
        return view;
    }

    /**
     * Returns true only when the panel was showing and this call closed it.
     */
    public boolean dismissEmojiKeyboard() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    public boolean isEmojiKeyboardShowing() {
        return popupWindow.isShowing();
    }

    /**
     * Turns a held touch into repeated clicks: one at once, one after initialInterval ms, then one
     * every normalInterval ms until the touch ends. It also swaps imageButton's image for the
     * pressed and released states.
     */
    public static class RepeatListener implements View.OnTouchListener {

        /**
         * Created on the thread that builds the listener and posts to that thread's Looper, so the
         * clicks run there.
         */
        Handler handler = new Handler();

        private int initialInterval;
        final int normalInterval;
        final View.OnClickListener clickListener;
        View downView;

        /**
         * Each tick clears any pending tick with the downView token, reschedules itself
         * normalInterval ms ahead under that token, then clicks, so only one tick is pending at a
         * time. A null downView ends the chain.
         */
        private Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                if (downView == null) {
                    return;
                }

                handler.removeCallbacksAndMessages(downView);
                handler.postAtTime(this, downView, SystemClock.uptimeMillis() + normalInterval);
                clickListener.onClick(downView);
            }
        };
        private ImageView imageButton;

        /**
         * @param imageButton      - The ImageView whose image reflects the pressed state.
         * @param initialInterval  The interval after first click event
         * @param normalInterval   The interval after second and subsequent click
         *                         events
         * @param clickListener    The OnClickListener, that will be called
         *                         periodically
         */
        public RepeatListener(ImageView imageButton, int initialInterval, int normalInterval, View.OnClickListener clickListener) {
            // A null listener or a negative interval is rejected; an interval of 0 is allowed.
            if (clickListener == null) {
                throw new IllegalArgumentException("null runnable");
            }

            if (initialInterval < 0 || normalInterval < 0) {
                throw new IllegalArgumentException("negative interval");
            }

            this.imageButton = imageButton;
            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downView = view;
                    // Drops any chain left from an earlier press before starting a new one.
                    handler.removeCallbacks(handlerRunnable);
                    handler.postAtTime(handlerRunnable, downView, SystemClock.uptimeMillis() + initialInterval);
                    clickListener.onClick(view);
                    imageButton.setImageResource(R.drawable.emoji_delete);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Removing by the downView token cancels the pending tick, and a null downView
                    // makes any tick that still runs return without rescheduling.
                    handler.removeCallbacksAndMessages(downView);
                    downView = null;
                    imageButton.setImageResource(R.drawable.emoji_delete_focused);
                    return true;
            }

            // Other actions, such as moves, are left unhandled.
            return false;
        }
    }

}
