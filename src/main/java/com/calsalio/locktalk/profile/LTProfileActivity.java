/*
 * Hosts LTProfileFragment and switches the action bar between a viewing mode and an editing mode,
 * where a custom Cancel/Save view replaces the title. The onCreate method builds that custom view.
 * After the service binds, finishedLoading creates the network maps and the fragment and starts
 * any picture upload that was queued before binding. Picking a photo stores it in imageFile, and
 * removeImage marks the current picture for hiding. On Save, saveImage consumes these two fields:
 * it uploads the file on a background thread after fetching 16 bytes from a server, or it hides
 * the current picture action. A service listener set up in the constructor refreshes the status
 * bar, forwards own feed and account actions to the fragment, and shows toasts for friend requests
 * and new messages.
 */
package com.calsalio.locktalk.profile;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calsalio.android.object.AROAccountAction;
import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTBundleMap;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTMetaMap;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.contacts.LTContactsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LTProfileActivity extends AROFragmentActivity implements View.OnClickListener{
	Menu menu;

	LTGlobalVariable app;
	RelativeLayout	 rl_statusBar,
					 rl_contentFrame;

	Activity activity;
	MenuItem edit;
	LTProfileFragment fragment;
	FragmentManager fragmentManager;

	//NETWORK
	LTMetaMap metaMap;
	LTBundleMap bundleMap;
	
	
	/**
	 * Path used as the result for ACTIVITY_TAKEPICTURE in onActivityResult.
	 */
	public String imgPath;
	/**
	 * Upload thread built by saveImage. It is started at once when binder exists; otherwise it
	 * waits here until finishedLoading starts it.
	 */
	Thread threadSend;
	
	/**
	 * Set by a successful picture result and cleared by removeImage or a new edit; saveImage
	 * uploads it when non-null.
	 */
	File imageFile;
	/**
	 * Checked by saveImage only when imageFile is null.
	 */
	boolean removeImage;
	@Override
	protected void bindSuccess() {
		// Loading finishes here only when no requests are pending.
		if(binder.getRequestCounter()==0)
			finishedLoading();
		
		LTGlobalVariable.setStatusBar(binder.getConnectionStatus(),rl_statusBar, rl_contentFrame);
	}

	@Override
	protected void finishedLoading() {
		
		metaMap = new LTMetaMap(binder);
		bundleMap = new LTBundleMap(binder, this);
		initFragments();
		// Starts the queued upload once and clears the field, since starting the same Thread twice
		// throws IllegalThreadStateException.
		if(threadSend!=null){
    		threadSend.start();
    		threadSend=null;
    	}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflating with the action bar's themed context makes the custom view match the action
		// bar's styling.
		LayoutInflater inflater = (LayoutInflater) getActionBar().getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The throwaway LinearLayout lets layout parameters resolve, while attachToRoot false
		// keeps the view unattached.
		final View ab_view = inflater.inflate(R.layout.menu_edit_profile, new LinearLayout(this), false);
		
		final View v_cancel = ab_view.findViewById(R.id.ll_cancel);
		v_cancel.setOnClickListener(this);
		final View v_save = ab_view.findViewById(R.id.ll_save);
		v_save.setOnClickListener(this);
		
		// The custom view is visible only while setActionBar(true) has DISPLAY_SHOW_CUSTOM
		// switched on.
		getActionBar().setCustomView(ab_view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		
		setContentView(R.layout.activity_child);
		activity = this;
		initActionBar();
		declareView();
	}


	/**
	 * Initialize the ActionBar 
	 */
	public void initActionBar(){
		getActionBar().setIcon(R.drawable.icon_lock);
		getActionBar().setTitle("Personal");
	}

	private void declareView() {
		app = (LTGlobalVariable) getApplication();
		rl_statusBar = (RelativeLayout)findViewById(R.id.rl_status_bar);
		rl_contentFrame = (RelativeLayout)findViewById(R.id.content_frame);
	}

	public void initFragments(){
		fragmentManager = getSupportFragmentManager();
	        
		// Avoids adding a second fragment when content_frame already holds one. In that case the
		// fragment field takes the one the manager holds.
		if (fragmentManager.findFragmentById(R.id.content_frame) == null) {
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragment = new LTProfileFragment();
			fragmentTransaction.add(R.id.content_frame, fragment);
			fragmentTransaction.commit();
			// Runs the add at once so the fragment is attached before it is used.
			fragmentManager.executePendingTransactions();
		} else
			fragment = (LTProfileFragment) fragmentManager.findFragmentById(R.id.content_frame);
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.profile_menu, menu);
		this.menu = menu;
		// edit must be set before setActionBar, which toggles its visibility; the menu starts in
		// viewing mode.
		edit = menu.findItem(R.id.edit);
		
		setActionBar(false);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.edit) {
        	// Each edit starts with no picture chosen and none marked for removal.
        	imageFile = null;
        	removeImage = false;
        	fragment.edit();
        	setActionBar(true);
        }

        // Home during editing cancels the edit and consumes the event instead of navigating up.
        if (item.getItemId() ==  android.R.id.home && fragment != null && fragment.editMode) {
        	cancelEdit();
        	return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
	}
	
	// True: editing
	// False: viewing
	protected void setActionBar(final boolean editing){
		if(editing){
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			edit.setVisible(false);
		}else{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
			edit.setVisible(true);
		}
	}
	
	private void cancelEdit(){
		// Without a stored picture, the preview of a picked image is cleared; display() then
		// restores the stored values.
		if(binder.getPictureForUser(binder.getUserId())==null){
			fragment.displayPicture(null);
		}
		fragment.display();
		
		setActionBar(false);
		
	}

	@Override
	public void onClick(final View v) {
		if(v.getId() == R.id.ll_save){
			// saveImage runs first so it reads imageFile and removeImage before the fragment saves
			// and the bar returns to viewing mode.
			saveImage();
			fragment.save();
			setActionBar(false);
		}
		if(v.getId() == R.id.ll_cancel){
			cancelEdit();
			setActionBar(false);
		}
		
		
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {  
            super.onActivityResult(requestCode, resultCode, data);
            
            // For any request code other than the two picture codes, path stays empty.
            String path = "";
            if (requestCode == LTGlobalVariable.ACTIVITY_TAKEPICTURE) {
    			path = imgPath;
            	
        	}else if (requestCode == LTGlobalVariable.ACTIVITY_IMPORTPICTURE){
        		final Uri selectedImageUri = data.getData();
        		path = LTGlobalVariable.getPath(selectedImageUri, this);
        	}
            
            imageFile = new File(path);
            removeImage = false;
            final Bitmap thumbPic = LTGlobalVariable.decodeFile(imageFile, 300);
            // The chosen file is kept even when no preview is shown, because the fragment is
            // absent or not in edit mode.
            if(fragment!=null && fragment.editMode){
            	// The preview is cropped square, then scaled to getPixels(TypedValue.COMPLEX_UNIT_DIP, 60.0F) on each side.
            	final int size = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 60.0F);
            	final Bitmap bmp = Bitmap.createScaledBitmap(LTGlobalVariable.getSquareBitmap(thumbPic), size, size, true);
            	
            	fragment.displayPicture(bmp);
            }
        }
    } 
	
	/**
	 * Marks the current picture for hiding and drops any chosen file, so saveImage takes the hide
	 * branch.
	 */
	public void removeImage(){
		removeImage = true;
		imageFile = null;
	}

	public void saveImage(){
		// A chosen file takes precedence; hiding happens only when no file is chosen.
		if(imageFile!=null){
			threadSend = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						final HttpClient httpclient = new DefaultHttpClient();
						// The response body supplies the 16-byte identifier for the new picture.
						final HttpGet httpget = new HttpGet("http://web.sample-server.example:60001/UUID");
						//Execute and get the response.
						final HttpResponse response = httpclient.execute(httpget);
						final HttpEntity entity = response.getEntity();
						
						if (entity != null) {
						   final InputStream instream = entity.getContent();
						   final byte[] uuid = new byte[16];
						   instream.read(uuid);
						   
						   final ByteArrayOutputStream bStream=new ByteArrayOutputStream();
						   // Decodes the file again on this thread and sends it as a JPEG at
						   // quality 90.
						   final Bitmap thumbPic = LTGlobalVariable.decodeFile(imageFile, 300);
						   thumbPic.compress(Bitmap.CompressFormat.JPEG, 90, bStream);
							
							final AROPicture pic = new AROPicture(uuid, bStream.toByteArray());
							// Posts the picture to the user's own feed with the
							// gettingNewProfileFeed tag.
							binder.ARONetworkFeed_setProfilePicture(binder.getFeedId().getNativeHandle(), pic, LTGlobalVariable.gettingNewProfileFeed);
						}
					} catch (Exception e) { }
				}
			});
			
			// Without a binder, the thread stays in threadSend until finishedLoading starts it.
			if(binder!=null){
	    		threadSend.start();
	    		threadSend=null;
	    	}
		}else if(removeImage){
			// Hides the stored picture action, identified by its timestamp and hash.
			binder.ARONetworkFeed_hideAction(binder.getFeedId().getNativeHandle(), 
					binder.getPictureForUser(binder.getUserId()).timestamp , binder.getPictureForUser(binder.getUserId()).hash , LTGlobalVariable.gettingNewProfileFeed);
		}
	}

	@Override
	public void onBackPressed() {
		// Back during editing cancels the edit rather than leaving the screen.
		if(fragment!=null && fragment.editMode)
			cancelEdit();
		else
			super.onBackPressed();

	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	public LTProfileActivity() {
	// The listener uses activity, fragment, binder, metaMap and the status bar views, which are
	// set only later, in onCreate or finishedLoading.
	eventDispatch = new AROServiceListener() {
		public void serviceLevelHandler(int service_level,boolean deadlinePassed,final int event,final long tag) {
			switch (event) {
			// Authentication failure closes the screen and a cancel is ignored. Any other event
			// refreshes the status bar for connection-controller tags and updates the fragment's
			// connection state.
			case LTGlobalVariable.CODE_AUTHENTICATION_FAILED:
				activity.finish();
				break;
			case LTGlobalVariable.CODE_CANCELLED:
				break;
			default:
				if(LTGlobalVariable.isTagConnectionController(tag)){
					LTGlobalVariable.updateStatusBar(LTProfileActivity.this, service_level, rl_statusBar, rl_contentFrame);
				}
				if(fragment!=null)
					fragment.toggleConnection(binder.getConnectionStatus());
				break;
			}
		}


		public void newFriendAction(final ARONetworkFeedFriend frnd,final AROid objectId, final long tag, final byte flags){
			// Events tagged friendActions and events with empty flags are ignored.
			if(tag == LTGlobalVariable.friendActions ||flags==LTGlobalVariable.EVENT_FLAG_EMPTY)
				return;
			
			
			// Tapping the toast opens the contacts screen and closes this one.
			final Runnable run = new Runnable(){public void run(){
				final Intent contActivity = new Intent();
				contActivity.setClass(activity, LTContactsActivity.class);
				activity.startActivity(contActivity);
				activity.finish();
			}};
			
			// With no requests pending and an unknown user, the event is a new request. With
			// exactly one request pending and a known user, it is an acceptance.
			if(binder.getRequestCounter()==0 && binder.getFriendAROid(frnd.userID)==null){
				//New Friend Request
    			
				if(frnd.request){
					if(frnd.visible==true && frnd.feedID != null)
						app.showToastWith(activity, 1, "You recieved a new friend request.", run);
				}
				
			}else if(binder.getRequestCounter()==1 && binder.getFriendAROid(frnd.userID)!=null){
				//NEW FRIEND ACCEPTED
				if(frnd.feedID != null){
					final ARONetworkFeedAction name = binder.getFirstNameForUser(frnd.userID);
					// When the first name is not cached, it is fetched through metaMap and the
					// toast appears when the result arrives.
					if(name==null){
						final AROHashedRunnable nameRunnable = new AROHashedRunnable(0){
	            			@Override
	            			public void run(Object result) {
	            				app.showToastWith(activity, 2, result.toString()+" has accepted your friend request.", run);
	            			}
	            		};
	    				metaMap.getMeta("metaFirstName", frnd.userID, nameRunnable);
					}else{
						app.showToastWith(activity, 2, name.toString()+" has accepted your friend request.", run);
					}
				
				}
			}
		}
		

		public void newAccountAction(final AROAccountAction action, final long tag) {
			if(fragment!=null){
	    		// Only password-change outcomes reach the fragment.
	    		if(action.type == LTGlobalVariable.SERVER_EVENT_CHANGE_PW_SUCCEEDED || action.type == LTGlobalVariable.SERVER_EVENT_CHANGE_PW_FAILED){
	    			fragment.dialogComfirmation(action);
	    		}
			}
		}


		public void newFeedAction(final ARONetworkFeedAction action,final AROid objectId, final long tag, final byte flags){
			if(action == null)
				return;
			
			// Only the user's own actions are passed on.
			if(binder.getUserId().equals(action.authorId) && fragment!=null){
				// An "mpic" (shown or hidden) refreshes the picture. Every other own action goes to
				// invalidate.
				if(action.field.equals("mpic")){
					fragment.invalidatePicture();
				}else{
					fragment.invalidate(action);
				}
			}
		} 

		
		public void newConversationAction(final AROConversationAction act, final AROid objectId, final long tag, final byte flags){
			if(flags == LTGlobalVariable.EVENT_FLAG_EMPTY)
				return;
			if(act.actionTag.equals("amsg")){			
    			if(binder.getRequestCounter() == 0){
    				// Events tagged gettingConversationUnreadMessages are skipped, and that is the
    				// tag the count request below uses.
    				if(tag != LTGlobalVariable.gettingConversationUnreadMessages){
    	    			final AROConversationListAction acla = binder.getConvMap(act.convId);
    	    			
    	    			// Counts from the later of the user's viewedTime and the conversation's
    	    			// lastCleared; for example, viewed 500 and cleared 800 give 800.
    	    			final long threshold = Math.max(acla.contributorMap.get(binder.getUserId()).viewedTime,acla.lastCleared);
    	    			binder.AROConversation_countUnreadMessagesForContributor(acla.objectId.getNativeHandle(), binder.getUserId().getNativeHandle(), threshold, LTGlobalVariable.gettingConversationUnreadMessages);
    	    			// The toast appears only for a message newer than the user's viewedTime
    	    			// whose conversation is not the one currently open.
    	    			if(binder.getConvMap(act.convId).contributorMap.get(binder.getUserId()).viewedTime < act.timestamp && (binder.getConversation()==null || !act.convId.equals(binder.getConversation().objectId))){
    	    				final Runnable run = new Runnable(){
    	    					public void run(){
    	    						LTGlobalVariable.openConversation(LTProfileActivity.this,binder.getConvMap(act.convId),true);
    	    					}
    	    					
    	    				};
    	    				
    	    				// Tapping opens that conversation; the toast also plays the in-app
    	    				// notification sound.
    	    				app.showToastWith(activity, 0, "You recieved a new message.", run, R.raw.in_app_notification);
    	    				
    	    			}
    				}
    			}
    		}
		}
	
	};
	}
	
}
