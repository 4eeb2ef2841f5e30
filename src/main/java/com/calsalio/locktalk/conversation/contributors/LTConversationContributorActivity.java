/*
 * Shows the people of the binder's current conversation. Each bind updates the status bar. When no
 * requests are pending, finishedLoading takes the conversation, builds the meta and bundle maps
 * and adds the contributor fragment. The listener opens a conversation that this user creates from
 * a contact's options. It also closes the screen on authentication failure and updates the status
 * bar for connection-controller events. The adapter compares each touched row with
 * selectedListItem.
 */
package com.calsalio.locktalk.conversation.contributors;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTBundleMap;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTMetaMap;
import com.calsalio.locktalk.R;

/**
 * Hosts the contributor list of the conversation the binder holds (binder.getConversation()).
 */
public class LTConversationContributorActivity extends AROFragmentActivity {

    // Our state Members
    AROConversationListAction conv;
    /**
     * The adapter compares the touched row with this to decide whether a press only clears the
     * selection or starts a new press.
     */
    View selectedListItem = null;

    // class Members
    LTMetaMap metaMap;
    LTBundleMap bundleMap;

    // Our View Members
    RelativeLayout rl_statusBar;
    RelativeLayout rl_contentFrame;

    public LTConversationContributorActivity() {
        // The listener is set in the constructor so it exists before the service binds.
        eventDispatch = new AROServiceListener() {
            @Override
            public void newConversationListAction(AROConversationListAction act, AROid objectId, long tag, byte flags) {
                // A conversation created from the contact options (tag 33, made by this user) opens
                // the chat and closes this screen.
                if (act != null && tag == LTGlobalVariable.makingNewConversationList && act.peerId.equals(binder.getUserId())) {
                    // Requiring peerId to be this user skips conversations with this tag that
                    // someone else started.
                    LTGlobalVariable.openConversation(LTConversationContributorActivity.this, act, true);
                }
            }

            @Override
            public void serviceLevelHandler(int serviceLevel, boolean deadlinePassed, int code, long tag) {
                if (code == LTGlobalVariable.CODE_AUTHENTICATION_FAILED) {
                    // Authentication failure closes the screen and cancellations are ignored;
                    // other codes only update the status bar for connection-controller tags.
                    finish();
                } else if (code != LTGlobalVariable.CODE_CANCELLED) {
                    if (LTGlobalVariable.isTagConnectionController(tag)) {
                        LTGlobalVariable.updateStatusBar(LTConversationContributorActivity.this, serviceLevel, rl_statusBar,
                                rl_contentFrame);
                    }
                }
            }
        };
    }

    @Override
    protected void bindSuccess() {
        // While requests are pending, nothing is built here and no fragment is added.
        if (binder.getRequestCounter() == 0)
            finishedLoading();

        // The status bar is set on every bind, whether or not loading has finished.
        LTGlobalVariable.setStatusBar(binder.getConnectionStatus(), rl_statusBar, rl_contentFrame);
    }

    @Override
    protected void finishedLoading() {
        // The fragment reads conv and both maps when it builds its rows.
        conv = binder.getConversation();
        metaMap = new LTMetaMap(binder);
        bundleMap = new LTBundleMap(binder, this);
        initFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_child);

        initActionBar();

        rl_statusBar = (RelativeLayout) findViewById(R.id.rl_status_bar);
        rl_contentFrame = (RelativeLayout) findViewById(R.id.content_frame);
    }

    public void initActionBar() {
        // Enable the Up button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        getActionBar().setIcon(R.drawable.icon_lock);
        // The title is fixed and does not depend on the conversation, unlike the chat screen's
        // title.
        getActionBar().setTitle(R.string.people);
    }

    public void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the restored fragment is kept.
        if (fragmentManager.findFragmentById(R.id.content_frame) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content_frame, new LTConversationContributorFragment());
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen, like back.
        if (item.getItemId() == android.R.id.home) {
            // Up calls finish directly and skips onBackPressed.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
