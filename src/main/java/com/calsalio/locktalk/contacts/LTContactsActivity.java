/*
 * Hosts the contacts list fragment, keeps the action bar in step with the service, and reacts to
 * service events. onCreate sets the layout, action bar and status-bar views. bindSuccess calls
 * finishedLoading only when the binder has no outstanding requests; finishedLoading then builds
 * the bundle and meta maps and attaches or reuses the list fragment. The menu and the binder can
 * be ready in either order, so onCreateOptionsMenu and finishedLoading each refresh the pending
 * icon and the add-contacts state behind null checks. The listener set in the constructor
 * refreshes the list, the pending view, the status bar and the search dialog, and raises a toast
 * for new messages.
 */
package com.calsalio.locktalk.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTBundleMap;
import com.calsalio.locktalk.LTContactDialog;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTMetaMap;
import com.calsalio.locktalk.LTSearchDialog;
import com.calsalio.locktalk.R;

import java.util.ArrayList;

public class LTContactsActivity extends AROFragmentActivity {
	Activity activity;
	LTGlobalVariable app;
	LayoutInflater inflater;
	ArrayList<ARONetworkFeedFriend> pendingRequests;

	Menu menu;
	MenuItem mi_pending;	// the inbox icon
	MenuItem mi_addContacts;
	View selectedListItem = null;

	/**
	 * Stays null until initFragments runs, so every handler that uses it checks for null first.
	 */
	LTContactsListFragment fragment = null;	// keep ref to child fragment
	LTContactDialog cDialog;
	LTSearchDialog sDialog;
	LTBundleMap bundleMap;
	LTMetaMap metaMap;

	FragmentManager fragmentManager;

	RelativeLayout rl_statusBar;
	RelativeLayout rl_contentFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child);

		initialize();
		declareView();
	}

	public void initialize(){
		activity = this;
		initActionBar();
		app = (LTGlobalVariable) getApplication();

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void bindSuccess(){
		// While the binder still has requests counted, finishedLoading is not called from here,
		// but the status bar is updated either way.
		if (binder.getRequestCounter() == 0){
			finishedLoading();
		}
		LTGlobalVariable.setStatusBar(binder.getConnectionStatus(), rl_statusBar, rl_contentFrame);
	}

	@Override
	protected void finishedLoading(){
		// Both maps are built from the bound binder, so they exist only after loading ends; the
		// search dialog receives them from here.
		bundleMap = new LTBundleMap(binder, this);
		metaMap = new LTMetaMap(binder);

		// The menu may not be inflated yet; in that case onCreateOptionsMenu applies the same
		// updates once the binder is set.
		if (menu != null){
			updateActionBarMenu();
			toggleConnection(binder.getConnectionStatus());
		}

		initFragments();
	}

	public void initActionBar(){
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setIcon(R.drawable.icon_lock);
		getActionBar().setTitle("Contacts");
	}

	private void declareView(){
		rl_statusBar = (RelativeLayout)findViewById(R.id.rl_status_bar);
		rl_contentFrame = (RelativeLayout)findViewById(R.id.content_frame);
	}

	public void updateActionBarMenu(){
		if (binder.pendingSize() > 0) mi_pending.setVisible(true);
		else mi_pending.setVisible(false);
	}

	public void initFragments(){
		fragmentManager = getSupportFragmentManager();

		// A new fragment is added only when the content frame holds none.
		// executePendingTransactions makes the add take effect before this method returns.
		if (fragmentManager.findFragmentById(R.id.content_frame) == null){
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragment = new LTContactsListFragment();
			fragmentTransaction.add(R.id.content_frame, fragment);
			fragmentTransaction.commit();
			fragmentManager.executePendingTransactions();
		}else{
			// A recreated activity takes the fragment the manager restored.
			fragment = (LTContactsListFragment) fragmentManager.findFragmentById(R.id.content_frame);
			fragment.contactAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.contacts_menu, menu);
		this.menu = menu;
		mi_pending = menu.findItem(R.id.pending_contacts);
		mi_addContacts = menu.findItem(R.id.add_contacts);
		// Before binding, the binder is null, and finishedLoading applies these updates later.
		if (binder != null){
			updateActionBarMenu();
			toggleConnection(binder.getConnectionStatus());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){ 
		// There is no return after the toggle, so a pending-item tap also falls through to the
		// else branch and reaches super.onOptionsItemSelected.
		if (item.getItemId() == R.id.pending_contacts) toggleShowPending();

		if (item.getItemId() == R.id.add_contacts){
			sDialog = new LTSearchDialog(this, binder, metaMap, bundleMap, cDialog);
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	private void toggleShowPending(){ if (fragment != null) fragment.toggleShowPending(); }

	@Override
	public void onBackPressed(){
		if (fragment != null){
			// The first back press while the pending list is shown only leaves that view. The next
			// one hides the keyboard for the filter field and then runs the default back handling.
			if (fragment.isShowPending()){
				toggleShowPending();
				return;
			}
			InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			keyboard.hideSoftInputFromWindow(fragment.edt_contactFilter.getWindowToken(), 0);
		}
		super.onBackPressed();
	}

	public void toggleConnection(int connectionStatus){
		// The item is enabled only while the status equals CONNECTION_ONLINE. The null check
		// covers calls made before the menu exists.
		if (mi_addContacts != null) mi_addContacts.setEnabled(connectionStatus == LTGlobalVariable.CONNECTION_ONLINE);
	}

	public LTContactsActivity(){
		// Assigned in the constructor so the listener exists before any binding.
		eventDispatch = new AROServiceListener(){
			@Override
			public void newFriendAction(ARONetworkFeedFriend frnd, AROid objectId, long tag, byte flags){
				// Events flagged EMPTY are ignored.
				if (flags != LTGlobalVariable.EVENT_FLAG_EMPTY){
					if (menu != null) updateActionBarMenu();
					if (fragment != null){
						fragment.invalidateContacts();
						// When the last pending request is gone while the pending list is shown,
						// the view switches back to contacts.
						if (binder.pendingSize() == 0 && fragment.isShowPending()) toggleShowPending();
					}
					// The assignment inside the condition takes the search dialog's contact
					// dialog. As a result, the next search dialog is built with the last contact
					// dialog seen here.
					if (sDialog != null && (cDialog = sDialog.cDialog) != null && cDialog.isShowing()) cDialog.setFields();
				}
			}

			@Override
			public void newFeedAction(ARONetworkFeedAction action, AROid objectId, long tag, byte flags){
				if(action != null){
					// Only changes to the metaStatus or mpic fields refresh the contact list.
					if (action.field.equals("metaStatus") || action.field.equals("mpic")){

						if (fragment != null) fragment.invalidateContacts();
					}
				}
			}

			@Override
			public void serviceLevelHandler(int serviceLevel, boolean deadlinePassed, int code, long tag){
				// A failed authentication closes the activity. For a cancelled code the status bar
				// is left alone, but the add-contacts state is still refreshed below.
				if (code == LTGlobalVariable.CODE_AUTHENTICATION_FAILED){
					activity.finish();
				}else if (code != LTGlobalVariable.CODE_CANCELLED){
					if (LTGlobalVariable.isTagConnectionController(tag)) LTGlobalVariable.updateStatusBar(LTContactsActivity.this, serviceLevel, rl_statusBar, rl_contentFrame);
				}
				toggleConnection(binder.getConnectionStatus());
			}

			@Override
			public void newConversationAction(final AROConversationAction act, AROid objectId, long tag, byte flags){
				// Handles only non-empty "amsg" actions, only when no requests are outstanding,
				// and not for this activity's own unread-count requests.
				if (flags != LTGlobalVariable.EVENT_FLAG_EMPTY && act.actionTag.equals("amsg")
						&& binder.getRequestCounter() == 0 && tag != LTGlobalVariable.gettingConversationUnreadMessages){
					final AROConversationListAction acla = binder.getConvMap(act.convId);
					if (acla.contributorMap.containsKey(binder.getUserId())){
						//req unread msgs count local
						// threshold includes the conversation's clear time
						long threshold = Math.max(acla.contributorMap.get(binder.getUserId()).viewedTime, acla.lastCleared);
						binder.AROConversation_countUnreadMessagesForContributor(acla.objectId.getNativeHandle(), binder.getUserId().getNativeHandle(), threshold, LTGlobalVariable.gettingConversationUnreadMessages);
						// A toast is shown only for a message newer than the user's viewed time,
						// in a conversation that is not the one currently open.
						if (binder.getConvMap(act.convId).contributorMap.get(binder.getUserId()).viewedTime < act.timestamp){
							if ((binder.getConversation() == null || !act.convId.equals(binder.getConversation().objectId))){
								// The toast is given this runnable, which opens the conversation
								// the message belongs to.
								Runnable run =  new Runnable(){
									@Override
									public void run() {
										LTGlobalVariable.openConversation(LTContactsActivity.this, binder.getConvMap(act.convId), true);
									}
								};
								
								app.showToastWith(activity, 0, "You recieved a new message.", run, R.raw.in_app_notification);
							}
						}
					}
				}
			}

			@Override
			public void newConversationListAction(AROConversationListAction act, AROid objectId, long tag, byte flags){
				if (act != null){
					// Opens the list only for replies to the new-conversation request whose peerId
					// is the current user.
					if(tag == LTGlobalVariable.makingNewConversationList && act.peerId.equals(binder.getUserId())) LTGlobalVariable.openConversation(LTContactsActivity.this, act, true); 
				}
			}

		};
	}

}
