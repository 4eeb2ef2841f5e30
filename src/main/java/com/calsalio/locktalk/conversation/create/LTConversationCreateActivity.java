/*
 * Hosts the screen for creating a conversation. onCreate sets up the action bar and status views.
 * After the service binding succeeds with no requests pending, finishedLoading builds the meta and
 * bundle maps and then adds or recovers the LTConversationCreateFragment. A service listener
 * assigned in the constructor reacts to service events. A reply tagged makingNewConversationList
 * that belongs to the current user opens the chat screen, an authentication failure closes this
 * screen, connection-level updates refresh the status bar and the create menu item, and new "amsg"
 * messages trigger an unread recount and a toast.
 */
package com.calsalio.locktalk.conversation.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTBundleMap;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTMetaMap;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.conversation.chat.LTConversationChatActivity;

public class LTConversationCreateActivity extends AROFragmentActivity {

    // Our state Members
    Activity activity;
    LTGlobalVariable app;

    // class Members
    LTMetaMap metaMap;
    LTBundleMap bundleMap;

    // Our View Members
    RelativeLayout rl_statusBar;
    RelativeLayout rl_contentFrame;

    // our Fragment Members
    FragmentManager fragmentManager;
    LTConversationCreateFragment fragment;

    // Menu
    MenuItem mi_create;

    public LTConversationCreateActivity() {
        // eventDispatch is assigned in the constructor, so it already exists before onCreate runs.
        eventDispatch = new AROServiceListener() {
            @Override
            public void newConversationListAction(AROConversationListAction act, AROid objectId, long tag, byte flags) {
                // The listener acts only on a list reply tagged makingNewConversationList whose
                // peerId is the current user.
                if (act != null && tag == LTGlobalVariable.makingNewConversationList) {
                    if (act.peerId.equals(binder.getUserId())) {
                        Intent convChat = new Intent();
                        // The chat intent carries no extras, so the new conversation is handed
                        // over through binder.putConversation.
                        binder.putConversation(act);
                        convChat.setClass(LTConversationCreateActivity.this, LTConversationChatActivity.class);
                        LTConversationCreateActivity.this.startActivity(convChat);
                        // The create screen is finished so that going back from the chat does not
                        // return to it.
                        activity.finish();
                    }
                }
            }

            @Override
            public void serviceLevelHandler(int serviceLevel, boolean deadlinePassed, int code, long tag) {
                // An authentication failure closes the screen, and cancelled events are ignored
                // entirely.
                if (code == LTGlobalVariable.CODE_AUTHENTICATION_FAILED) {
                    activity.finish();

                } else if (code != LTGlobalVariable.CODE_CANCELLED) {
                    if (LTGlobalVariable.isTagConnectionController(tag)) {
                        LTGlobalVariable.updateStatusBar(LTConversationCreateActivity.this, serviceLevel, rl_statusBar,
                                rl_contentFrame);
                        if (fragment != null) {
                            // For example, a ready service level with one added entry enables the
                            // item, while a lower level or an empty added list disables it.
                            if (serviceLevel >= LTGlobalVariable.SERVICE_LEVEL_READY && fragment.added.size() > 0) {
                                mi_create.setEnabled(true);
                            } else {
                                mi_create.setEnabled(false);
                            }
                        }
                    }
                }
            }

            @Override
            public void newConversationAction(final AROConversationAction act, AROid objectId, long tag, byte flags) {
                // Four checks must all pass here: the event flags are not empty, the action tag is
                // "amsg", no requests are pending, and the event is not itself tagged as an
                // unread-count request.
                if (flags != LTGlobalVariable.EVENT_FLAG_EMPTY && act.actionTag.equals("amsg")
                        && binder.getRequestCounter() == 0 && tag != LTGlobalVariable.gettingConversationUnreadMessages) {
                    AROConversationListAction acla = binder.getConvMap(act.convId);
                    // The threshold is the later of the viewed time and the last-cleared time. For
                    // example, a viewed time of 100 and a cleared time of 250 give 250, so
                    // messages from before the clear are not counted.
                    long threshold = Math.max(acla.contributorMap.get(binder.getUserId()).viewedTime, acla.lastCleared);
                    // The request is tagged with gettingConversationUnreadMessages, which is the
                    // same tag the condition above excludes.
                    binder.AROConversation_countUnreadMessagesForContributor(acla.objectId.getNativeHandle(), binder.getUserId()
                            .getNativeHandle(), threshold, LTGlobalVariable.gettingConversationUnreadMessages);

                    // A toast is shown only for a message newer than the user's viewed time that
                    // belongs to a conversation other than the open one. The runnable passed to
                    // the toast opens that conversation.
                    if (binder.getConvMap(act.convId).contributorMap.get(binder.getUserId()).viewedTime < act.timestamp) {
                        if (binder.getConversation() == null || !act.convId.equals(binder.getConversation().objectId)) {

                            Runnable run = new Runnable() {
                                @Override
                                public void run() {
                                    LTGlobalVariable.openConversation(LTConversationCreateActivity.this,
                                            binder.getConvMap(act.convId), true);
                                }
                            };
                            app.showToastWith(activity, 0, "You recieved a new message.", run, R.raw.in_app_notification);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void bindSuccess() {
        // If requests are still outstanding, loading is not finished here.
        if (binder.getRequestCounter() == 0)
            finishedLoading();

        LTGlobalVariable.setStatusBar(binder.getConnectionStatus(), rl_statusBar, rl_contentFrame);
    }

    @Override
    protected void finishedLoading() {
        // Both maps must exist before the fragment is created, because the list adapter reads
        // act.metaMap when it draws rows.
        metaMap = new LTMetaMap(binder);
        bundleMap = new LTBundleMap(binder, activity);
        initFragments();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_child);
        activity = this;

        initActionBar();

        declareView();
    }

    public void initActionBar() {
        // Enable the Up button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        getActionBar().setIcon(R.drawable.icon_lock);
        getActionBar().setTitle(R.string.create_conversation);
    }

    private void declareView() {
        app = (LTGlobalVariable) getApplication();

        // initialize all Views contained in this UI
        rl_statusBar = (RelativeLayout) findViewById(R.id.rl_status_bar);
        rl_contentFrame = (RelativeLayout) findViewById(R.id.content_frame);
    }

    public void initFragments() {
        // Initialize the Content Fragment
        fragmentManager = getSupportFragmentManager();
        // On recreation the existing fragment is kept and taken from the manager.
        if (fragmentManager.findFragmentById(R.id.content_frame) == null) {

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragment = new LTConversationCreateFragment();
            fragmentTransaction.add(R.id.content_frame, fragment);

            fragmentTransaction.commit();
        } else
            fragment = (LTConversationCreateFragment) fragmentManager.findFragmentById(R.id.content_frame);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mi_create = menu.findItem(R.id.create_conversation);
        // The item is disabled each time the menu is prepared, but only when the service is ready,
        // because setEnabled ignores calls at lower levels.
        setEnabled(false);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conv_create_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == R.id.create_conversation) {
            fragment.openCreateConversation();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The item changes only when it has been found and the connection level is at least
     * SERVICE_LEVEL_READY. Otherwise its state is left as it was.
     */
    public void setEnabled(boolean canCreate) {

        if (mi_create != null) {
            if (binder.getConnectionStatus() >= LTGlobalVariable.SERVICE_LEVEL_READY) {
                mi_create.setEnabled(canCreate);
            }
        }

    }
}
