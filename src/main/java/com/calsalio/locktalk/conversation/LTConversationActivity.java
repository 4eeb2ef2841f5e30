package com.calsalio.locktalk.conversation;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROService;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTBundleMap;
import com.calsalio.locktalk.LTContactDialog;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTMetaMap;
import com.calsalio.locktalk.LTSearchDialog;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.contacts.LTContactsActivity;
import com.calsalio.locktalk.conversation.chat.LTConversationChatActivity;
import com.calsalio.locktalk.conversation.create.LTConversationCreateActivity;
import com.calsalio.locktalk.login.LTLoginActivity;
import com.calsalio.locktalk.profile.LTProfileActivity;

public class LTConversationActivity extends AROFragmentActivity implements AdapterView.OnItemClickListener{
	
	LTConversationActivity act;
	LTGlobalVariable app;
	
	//Drawer Menu;
	RelativeLayout rl_leftDrawer,rl_statusBar,rl_contentFrame;
	ListView lv_leftDrawer;
	DrawerLayout drawerLayout;
	LTConversationDrawerAdapter drawerAdapter;
	ActionBarDrawerToggle drawerActionBarToggle;

	//Fragments
	FragmentManager fragmentManager;
	
	LTContactDialog cDialog;
	LTSearchDialog sDialog;
	LTMetaMap metaMap;
	LTBundleMap bundleMap;
	
	LTConversationListFragment fragment;
	
	View selectedListItem = null;
	boolean show;
	
	final int REQUEST_EXIT = 0x20;
	final int RESULT_LOGOUT = 0x40;

	private void gotoLogin(){
		act.binder.logout();
		
		Intent intent = new Intent();
		intent.setClass(act, LTLoginActivity.class);
		act.startActivity(intent);
		act.finish();	
	}

	@Override
	protected void bindSuccess() {
		AROService.AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT_EMPTY);

		if(binder.getRequestCounter() == 0){
			if(fragment == null)
				finishedLoading();
			else{
				fragment.invalidate(null);
			}
		}
		
		LTGlobalVariable.setStatusBar(binder.getConnectionStatus(), rl_statusBar,rl_contentFrame);
		drawerAdapter.toggleConnection(binder.getConnectionStatus());
	}

	@Override
	protected void finishedLoading() {
		// Each time mobile app open, check if signed up or not
		// If signed up, display the pin dialog
		SharedPreferences prefs = getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs.getBoolean("signup_pin_dialog",false))
		{
			prefs.edit().putBoolean("signup_pin_dialog",false).commit();
			displaySignUpPinDialog();
		}
		for(AROConversationListAction conv : binder.getWholeConvList()){
			if(conv.contributorMap.containsKey(binder.getUserId()) && conv.lastUpdate > conv.contributorMap.get(binder.getUserId()).viewedTime){
				long threshold = Math.max(conv.contributorMap.get(binder.getUserId()).viewedTime, conv.lastCleared);
				binder.AROConversation_countUnreadMessagesForContributor(conv.objectId.getNativeHandle(),binder.getUserId().getNativeHandle(), threshold, LTGlobalVariable.firstConversationUnreadMessages);			
			}
				
		}
					
		initFragments();
		metaMap = new LTMetaMap(binder);
		bundleMap = new LTBundleMap(binder, act);
		checkPending();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		
		act = this;
		app = (LTGlobalVariable) this.getApplication();
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		app.setPhoneSize(size.x, size.y);
		
		initActionBar();
		declareView();
		setVariables();
		
	}

	private void declareView() {
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		rl_statusBar = (RelativeLayout) findViewById(R.id.rl_status_bar);
		rl_contentFrame = (RelativeLayout) findViewById(R.id.content_frame);
		
		rl_leftDrawer = (RelativeLayout)findViewById(R.id.left_drawer_layout);
		lv_leftDrawer = (ListView)findViewById(R.id.left_drawer);
	}

	private void initActionBar() {
		//Set ActionBar
		ActionBar actionBar = getActionBar();	
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle("");
		actionBar.setIcon(R.drawable.icon_logo);
	}

	private void setVariables() {
		drawerActionBarToggle = new ActionBarDrawerToggle(
				this, 			 /* Host Activity */
				drawerLayout,   	 /* DrawerLayout Object*/
				R.drawable.icon_drawer,
				R.string.drawer_open,
				R.string.drawer_close)
		{
			/** Called when a drawer has settled in a completely closed state. */
			
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
	        }

			/** Called when a drawer has settled in a completely open state. */
		    public void onDrawerOpened(View drawerView) {
		    	super.onDrawerOpened(drawerView);
	    }
		};
		drawerLayout.setDrawerListener(drawerActionBarToggle);
		
		drawerAdapter = new LTConversationDrawerAdapter(this);
		lv_leftDrawer.setAdapter(drawerAdapter);
		lv_leftDrawer.setOnItemClickListener(this);
		
	}

	public void initFragments(){
		fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.content_frame) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            
            fragment = new LTConversationListFragment();
            fragmentTransaction.add(R.id.content_frame, fragment);
            fragmentTransaction.commit();
        }
        else{
        	fragment = (LTConversationListFragment) fragmentManager.findFragmentById(R.id.content_frame);
        	if(fragment != null && fragment.convListAdapter != null)
        		fragment.convListAdapter.notifyDataSetChanged();        		
        }
	}
	
	@Override
	public void onStart(){
		super.onStart();	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conv_menu, menu);
        return true;
    }

	public void onResume(){
		super.onResume();
		
		if(binder != null){
			checkPending();
			binder.putConversation(null);
		}
		
		if(fragment != null)
			fragment.invalidate(null);
		
	}
	
	public void checkPending(){
		int count = 0;
		for(int i=0;i<binder.pendingSize();i++){
			if(binder.getPending(i).feedID != null)
				count++;
		}
		drawerAdapter.setPending(count);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        /* Allow the Drawer to react to the Menu Item click */
        if ( drawerActionBarToggle.onOptionsItemSelected( item ) == false ) {
            int id = item.getItemId();
            if(id == R.id.create_conversation){
        		Intent createConv = new Intent();
        		createConv.setClass(this, LTConversationCreateActivity.class);
        		startActivity(createConv);
        	} else {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent == lv_leftDrawer){
			if(position == 0){
				Intent profileAct = new Intent();
				profileAct.setClass(act, LTProfileActivity.class);
				act.startActivityForResult(profileAct,REQUEST_EXIT);
		
				drawerLayout.closeDrawer(rl_leftDrawer);
				
			}else if(position == 1){
				Intent contactsAct = new Intent();
				contactsAct.setClass(act, LTContactsActivity.class);
				act.startActivity(contactsAct);
				
				drawerLayout.closeDrawer(rl_leftDrawer);

			}else if(position == 2){
				
				// Searching for contacts needs a live connection
				if(binder.getConnectionStatus() == LTGlobalVariable.CONNECTION_ONLINE){

					sDialog = new LTSearchDialog(this, binder, metaMap, bundleMap,cDialog);
					drawerLayout.closeDrawer(rl_leftDrawer);
				}
			}
		}			
	}
	
	private void displaySignUpPinDialog() {
		
		final Dialog d_option = new Dialog(act, R.style.AlertDialogStyle);
		
		// hide title
		d_option.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d_option.setContentView(R.layout.dialog_signup_pin);
		d_option.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Setup components
		TextView tv_title = (TextView) d_option.findViewById(R.id.tv_title);
		TextView tv_message = (TextView) d_option.findViewById(R.id.tv_message);
		TextView tv_pin = (TextView) d_option.findViewById(R.id.tv_pin);
		TextView tv_okay = (TextView) d_option.findViewById(R.id.tv_okay);
		
		tv_pin.setText(act.binder.AROServerConnection_SelfPin());
		
		tv_okay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				d_option.dismiss();
			}
		});

		// Set typeface
		tv_title.setTypeface(app.get(act,"opensans_semibold"));
		tv_message.setTypeface(app.get(act,"opensans_light"));
		tv_pin.setTypeface(app.get(act,"opensans_semibold"));
		tv_okay.setTypeface(app.get(act,"opensans_semibold"));
		
		d_option.show();
		
		// Set width and height of dialog
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = d_option.getWindow();
		lp.copyFrom(window.getAttributes());
		
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);

	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
		drawerActionBarToggle.syncState();
	}
	
	@Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        drawerActionBarToggle.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	} 
	
	@Override
	public void onBackPressed() {
	
		/* HOME */
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
	    
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_EXIT && resultCode == RESULT_LOGOUT)
		{
			AROService.AROServerConnection_setServiceLevelWithDeadline(LTGlobalVariable.SERVICE_LEVEL_OFFLINE, 500, LTGlobalVariable.SERV_LVL_CONT_EMPTY);

			act.binder.setObjectControllerServiceLevel(LTGlobalVariable.OC_SERVICE_LEVEL_STOPPED, LTGlobalVariable.SERV_LVL_OBJ_CONT_EMPTY);
			
			gotoLogin();
		}
	}

	public LTConversationActivity() {
		eventDispatch = new AROServiceListener() {

		@Override
		public void newFeedAction(ARONetworkFeedAction action,
				AROid objectId, long tag, byte flags) {
			if(action != null && tag != LTGlobalVariable.TAG_SEARCH_META && fragment != null)
				fragment.invalidate(null);
		}

		@Override
		public void newFriendAction(ARONetworkFeedFriend frnd, AROid objectId, long tag, byte flags) {

			if (tag == LTGlobalVariable.friendActions)
				return;
			
			if (flags == LTGlobalVariable.EVENT_FLAG_EMPTY)
				return;
			
			checkPending();
			
			Runnable run = new Runnable(){

				@Override
				public void run() {
					Intent contActivity = new Intent();
					contActivity.setClass(act,LTContactsActivity.class);
					act.startActivity(contActivity);
					
					act.finish();
				}
			};
			
			if(binder.getRequestCounter() != 0 || binder.getFriendAROid(frnd.userID) != null){
				//Toast for friend request approval
				if(binder.getRequestCounter() == 1 && binder.getFriendAROid(frnd.userID) != null && frnd.feedID != null){
			
					ARONetworkFeedAction name = binder.getFirstNameForUser(frnd.userID);
					
					if(name == null){
						AROHashedRunnable  nameRunnable = new AROHashedRunnable(0) {
							
							@Override
							public void run(Object result) {
								app.showToastWith(act, 2, result.toString()+" has accepted your friend request.", run);
							}
						};
						metaMap.getMeta("metaFirstName", frnd.userID, nameRunnable);
					}else
						app.showToastWith(act, 2, name.toString()+" has accepted your friend request.", run);
				}
			}else if(binder.getRequestCounter() == 0 && binder.getFriendAROid(frnd.userID) == null){
				//Toast for friend request
				if(frnd.request && frnd.visible && frnd.feedID != null){
					app.showToastWith(act, 1, "You recieved a new friend request.", run);
				}
			}
			
			//Refresh the contact dialog if it is showing
			if(sDialog != null && (cDialog = sDialog.cDialog) != null && cDialog.isShowing())
				cDialog.setFields();
			 
		}

		@Override
		public void newConversationListAction(AROConversationListAction act,
				AROid objectId, long tag, byte flags) {
			if(act != null && tag == LTGlobalVariable.makingNewConversationList && act.peerId.equals(binder.getUserId())){
				Intent convChat = new Intent();
		
				binder.putConversation(act);
				
				convChat.setClass(LTConversationActivity.this, LTConversationChatActivity.class);
				startActivity(convChat);
			}
		}

		@Override
		public void newConversationAction(AROConversationAction act,
				AROid objectId, long tag, byte flags) {

			if(tag == LTGlobalVariable.gettingInitialConversationActions)
				return;
			
			if(flags != LTGlobalVariable.EVENT_FLAG_EMPTY && fragment != null)
				fragment.invalidate(act);
			
			if(flags != LTGlobalVariable.EVENT_FLAG_EMPTY && act.actionTag.equals("amsg")
					&& binder.getRequestCounter() == 0){
				AROConversationListAction acla = binder.getConvMap(act.convId);
				if(acla.contributorMap.containsKey(binder.getUserId())){
					long threshold = Math.max(acla.contributorMap.get(binder.getUserId()).viewedTime, acla.lastCleared);
					binder.AROConversation_countUnreadMessagesForContributor(acla.objectId.getNativeHandle(),binder.getUserId().getNativeHandle(), threshold, LTGlobalVariable.gettingConversationUnreadMessages);		
				}
			}
			
		}

		@Override
		public void newConversationContributorAction(
				AROConversationContributorAction act, AROid objectId,
				long tag, byte flags) {
			
			if(tag != LTGlobalVariable.firstConversationContributor && fragment != null && !act.visible && binder.getUserId().equals(act.contributorId))
				fragment.invalidate(null);
			
		}

		@Override
		public void serviceLevelHandler(int serviceLevel, boolean reverted,
				int serviceLevelAttemptResult, long protocolMessageTag) {
			if (serviceLevelAttemptResult == LTGlobalVariable.CODE_AUTHENTICATION_FAILED)
			{
				gotoLogin();
				return;
			}
			if (serviceLevelAttemptResult != LTGlobalVariable.CODE_CANCELLED )
			{
				if(LTGlobalVariable.isTagConnectionController(protocolMessageTag)){
					LTGlobalVariable.updateStatusBar(act, serviceLevel, rl_statusBar, rl_contentFrame);
				}
				
				if(drawerAdapter != null){
					drawerAdapter.toggleConnection(binder.getConnectionStatus());
				}
			}
		}

	};
	}

}
