/*
 * Runs the chat screen for one conversation: a message list fed by callbacks into newAction, an
 * input bar that switches between a send button and a camera button, an attachment panel, a
 * picture preview, a full-screen gallery pager, per-conversation drafts in SharedPreferences, and
 * typing indicators. onCreateView inflates the layout, then declareView binds the views,
 * openConversation builds the adapter and requests the first page, and setVariables wires the
 * listeners and restores the draft; that order matters because each step uses what the one before
 * it created. A single-thread scheduler calls checkForTyping once a second until onDestroyView
 * shuts it down. The host activity holds the shared state: binder, conv and the pending picture
 * act.pic.
 */
package com.calsalio.locktalk.conversation.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.AROUtil;
import com.calsalio.android.emoji.AROEmojiVariable;
import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.LTCameraSurfaceView;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.emoji.AROEmojiKeyboard;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click and touch listener, so onClick tells its sources apart by comparing view
 * identity.
 */
public class LTConversationChatFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Set in onAttach by casting the host, so hosting this fragment in any other activity type
	 * throws a ClassCastException there.
	 */
	LTConversationChatActivity act;
	View view;
	LTConversationChatAdapter	conversationChatAdapter;
	SwipeRefreshLayout swipeRefresh;
	RelativeLayout rl_conv, rl_cameraPreview, rl_allPhotos, rl_previewPicture;
	ImageView iv_previewPicture, iv_removePicture;
	LTCameraSurfaceView sv_cameraPreview;
	ListView lv_conversation;
	LTTouchViewPager vp_gallery;
	RelativeLayout rl_pullUp, rl_attachments, rl_chat, rl_gallery;
	LinearLayout ll_conv;
	ImageButton btn_camera;
	ImageView btn_send;
	EditText edt_message;
	ImageView iv_emoticonsButton;
	AROEmojiKeyboard emojiKeyboard;
	View v_emoticonsCover;
	
	/**
	 * Last text reported as typing; checkForTyping sends a new notice only when the field differs
	 * from it.
	 */
	String PreviousText;
	String user_name;
	/**
	 * 44dp and 66dp, converted to pixels once at construction.
	 */
	int bottomHeight, bottomMargin;
	boolean countVisible;
	ArrayList<AROConversationAction> galleryPictures;
	int galleryPosition;
	boolean gallery;
	boolean listBottom;
	boolean isScrollingUp;
	
	boolean isFeedBusy;
	
	float init_x;
	float init_y;
	int touchPrevY;
	int lastVisibleItem = 0;	
	
	/**
	 * Number of accepted messages after which newAction only appends messages newer than the first
	 * item; pull-to-refresh raises it by one page.
	 */
	int pageSize;
	/**
	 * Messages accepted by newAction since the last open, refresh or own clear.
	 */
	int messageCount;
	/**
	 * Timestamp of the oldest item when an older page was requested, used to put the list back on
	 * that item once the page arrives.
	 */
	long currentItemTime=0;
	
	/**
	 * Author to expiry time. Written by newAction and iterated with removal on the scheduler
	 * thread, hence the concurrent map.
	 */
	Map<AROid, Long> typingMap = new ConcurrentHashMap<AROid, Long>();
	ScheduledExecutorService scheduleTaskExecutor;

	public LTConversationChatFragment() {
		bottomHeight = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 44f);
		bottomMargin = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 66f);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		act = (LTConversationChatActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Paging counters are reset before openConversation because the actions it requests are
		// counted against them in newAction.
		pageSize = LTGlobalVariable.CONVERSATION_PAGE_SIZE;
		messageCount = 0;
		view = inflater.inflate(R.layout.fragment_conversation_chat, container, false);
		declareView(view);
		openConversation();
		setVariables();
		
		// A new executor per view; onDestroyView shuts it down so the repeating task does not
		// outlive the views it reads.
		scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();

		// Checks the typing state every second
		scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
		  @Override
		public void run() {
		    checkForTyping();
		  }
		}, 0, 1, TimeUnit.SECONDS);
		return view;
	}
	
	/**
	 * Re-runs the open and setup steps on the existing views, replacing the adapter, without
	 * inflating again.
	 */
	public void refreshConversation(){
		pageSize = LTGlobalVariable.CONVERSATION_PAGE_SIZE;
		messageCount = 0;
		openConversation();
		setVariables();
		conversationChatAdapter.notifyDataSetChanged();
		
	}

	public void declareView(View view) {
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		lv_conversation = (ListView) view.findViewById(R.id.lv_conversation);
		rl_chat = (RelativeLayout) view.findViewById(R.id.rl_chat);
		rl_conv = (RelativeLayout) view.findViewById(R.id.rl_conv);
		rl_pullUp = (RelativeLayout) view.findViewById(R.id.conv_pull_up);
		ll_conv = (LinearLayout) view.findViewById(R.id.ll_conv);
		rl_attachments = (RelativeLayout) view.findViewById(R.id.rl_attachments);
		rl_cameraPreview = (RelativeLayout) view.findViewById(R.id.rl_camera_preview);
		sv_cameraPreview = (LTCameraSurfaceView) view.findViewById(R.id.sv_camera_preview);
		rl_allPhotos = (RelativeLayout) view.findViewById(R.id.rl_all_photos);
		rl_previewPicture = (RelativeLayout) view.findViewById(R.id.rl_preview_img);
		iv_previewPicture = (ImageView) view.findViewById(R.id.iv_preview_img);
		iv_removePicture = (ImageView) view.findViewById(R.id.iv_remove_img);
		btn_camera = (ImageButton) view.findViewById(R.id.btn_camera);
		btn_send = (ImageView) view.findViewById(R.id.btn_send);
		rl_gallery = (RelativeLayout) view.findViewById(R.id.rl_gallery);
		vp_gallery = (LTTouchViewPager) view.findViewById(R.id.vp_gallery);
		edt_message = (EditText)view.findViewById(R.id.edt_message);
		
		iv_emoticonsButton = (ImageView)view.findViewById(R.id.iv_emoticons_btn);
		v_emoticonsCover = view.findViewById(R.id.footer_for_emoticons);	
		// The emoji keyboard is given the text field and the toggle button so it can insert into
		// the field and cover the footer area.
		emojiKeyboard = new AROEmojiKeyboard(act, view, v_emoticonsCover, edt_message, iv_emoticonsButton);

	}
	
	public void toggleSendAttach(final boolean send){
		toggleSendAttach(send, true);
	}
	
	/**
	 * The enabled state of btn_send doubles as the mode flag: enabled means send mode. With
	 * animation the incoming button slides in by the input bar's measured height while the
	 * outgoing one slides out and is set GONE when its animation ends. Camera click sounds are
	 * muted in send mode because a camera tap is then handled as a send in onClick.
	 */
	public void toggleSendAttach(final boolean send, boolean animated){
		if(send){
			btn_send.setEnabled(true);
			btn_send.setVisibility(View.VISIBLE);
			btn_camera.setSoundEffectsEnabled(false);
			if(animated){
				// Example: with an input bar 120 px tall, the send button moves from y = -120 to 0
				// over 100 ms.
				TranslateAnimation translateSend = new TranslateAnimation(0, 0,
						-ll_conv.getMeasuredHeight(),0);
				translateSend.setDuration(100);
				translateSend.setFillAfter(true);
				btn_send.startAnimation(translateSend);
				
				TranslateAnimation translateCamera = new TranslateAnimation(0, 0,
						0, ll_conv.getMeasuredHeight());
				translateCamera.setDuration(100);
				translateCamera.setFillAfter(true);
				translateCamera.setAnimationListener(new AROAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						btn_camera.setVisibility(View.GONE);
					}
				});
				btn_camera.startAnimation(translateCamera);
			}
			else{
				// fillAfter keeps the last transform of an earlier animation, so it is cleared
				// here or the buttons would stay offset.
				btn_send.clearAnimation();
				btn_camera.clearAnimation();
				btn_camera.setVisibility(View.GONE);
			}
		}
		else{
			// Disabled at once so the watcher and onClick see the new mode, while GONE waits for
			// the slide-out to finish.
			btn_send.setEnabled(false);
			btn_camera.setVisibility(View.VISIBLE);
			btn_camera.setSoundEffectsEnabled(true);
			if(animated){
				TranslateAnimation translateSend = new TranslateAnimation(0, 0,
						0,-ll_conv.getMeasuredHeight());
				translateSend.setDuration(100);
				translateSend.setFillAfter(true);
				translateSend.setAnimationListener(new AROAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						btn_send.setVisibility(View.GONE);
					}
				});
				btn_send.startAnimation(translateSend);
				
				TranslateAnimation translateCamera = new TranslateAnimation(0, 0,
						ll_conv.getMeasuredHeight(), 0);
				translateCamera.setDuration(100);
				translateCamera.setFillAfter(true);
				btn_camera.startAnimation(translateCamera);
			}
			else{
				btn_send.clearAnimation();
				btn_camera.clearAnimation();
				btn_send.setVisibility(View.GONE);
			}
		}
	}

	public void setVariables() {
		// The sender name sent with every message is the current user's first and last name joined
		// by a space.
		user_name = act.binder.getFirstNameForUser(act.binder.getUserId()).toString() + " " +
				act.binder.getLastNameForUser(act.binder.getUserId()).toString();
		swipeRefresh.setColorScheme(R.color.grey_dark_transparent, R.color.grey_dark_transparent, R.color.grey_dark_transparent, R.color.grey_dark_transparent);
		lv_conversation.setOnTouchListener(this);
		rl_cameraPreview.setOnClickListener(this);
		rl_allPhotos.setOnClickListener(this);
		iv_removePicture.setOnClickListener(this);
		btn_camera.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		btn_send.setEnabled(false);

		// The draft is loaded before PreviousText is captured, so checkForTyping does not announce
		// a restored draft as fresh typing.
		load(edt_message);
		PreviousText = edt_message.getText().toString();
		// Toggles only on a change of mode, not on every keystroke, so the slide animation does
		// not replay; a pending picture keeps send mode even with empty text.
		edt_message.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(btn_send.isEnabled() && s.length()==0  && act.pic==null){
					toggleSendAttach(false);
				}
				else if(!btn_send.isEnabled() && (s.length()>0  || act.pic!=null)){
					toggleSendAttach(true);
				}
			}
		});
		
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // load the next page of older messages
                if(conversationChatAdapter.newData.size()>0){
                	// Widening the limit to the current count plus a page lets newAction accept
                	// the older batch. Example: 20 loaded and a page of 20 gives 40.
                	pageSize = messageCount + LTGlobalVariable.CONVERSATION_PAGE_SIZE;
                	currentItemTime = conversationChatAdapter.getItem(0).timestamp;
                	// Asks for one page anchored at the oldest shown item's timestamp and hash;
                	// the tag marks the results as incremental so newAction restores the position
                	// instead of jumping to the bottom.
                	act.binder.AROConversation_enumerateConversationActionsAfterAction(act.conv.objectId.getNativeHandle(), conversationChatAdapter.getItem(0).timestamp,
                		conversationChatAdapter.getItem(0).hash, LTGlobalVariable.CONVERSATION_PAGE_SIZE, 0,LTGlobalVariable.gettingIncrementalLoading);
                }

                // The spinner is stopped straight away; results arrive later through newAction.
                swipeRefresh.setRefreshing(false);
            }
        });
		
		// Restores the mode without animation. A draft of only spaces counts as empty here and
		// leaves camera mode.
		toggleSendAttach(PreviousText.trim().length() > 0 || act.pic!=null, false);
		
		// Anchors the message area above the attachment panel when it shows, or else above the
		// divider.
		if(rl_attachments.getVisibility()==View.GONE)
			((RelativeLayout.LayoutParams) rl_conv.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.v_conv_div);
		else
			((RelativeLayout.LayoutParams) rl_conv.getLayoutParams()).addRule(RelativeLayout.ABOVE, R.id.rl_attachments);
	}

	/**
	 * Each call makes a fresh adapter and requests the newest page with zero timestamp and hash;
	 * the actions come back through newAction.
	 */
	public void openConversation() {
		conversationChatAdapter = new LTConversationChatAdapter((LTConversationChatActivity)getActivity());
		lv_conversation.setAdapter(conversationChatAdapter);
		lv_conversation.setSelection(conversationChatAdapter.getCount()-1);
		
		act.binder.AROConversation_enumerateConversationActionsAfterAction(act.conv.objectId.getNativeHandle(), 0, 0, LTGlobalVariable.CONVERSATION_PAGE_SIZE, 0, LTGlobalVariable.gettingConversationActions);
		
		// Input is disabled when the current user's contributor entry is marked not visible;
		// checkLastOne can disable it also when everyone else has left.
		if(act.conv.contributorMap.containsKey(act.binder.getUserId()) && 
				act.conv.contributorMap.get(act.binder.getUserId()).visible == false)
			toggleBottom(false);
		else
			toggleBottom(true);
		checkLastOne();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on pause keeps the trimmed draft across leaving the screen; load restores it
		// under the same conversation key.
		save(edt_message.getText().toString().trim());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		scheduleTaskExecutor.shutdown();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			init_x = event.getRawX();
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			move(event);
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			up(event);
			v.performClick();
		}

		return false;
	}
	
	/**
	 * Slides each visible row's timestamp column left by a quarter of the finger's horizontal
	 * movement since the previous event. Example: from translation 0, moving 40 px left gives a
	 * step of 10 and a translation of -10; own messages then shift right by 10 / 2.5 = 4 px.
	 * Leftward steps stop once the translation passes -47dp, and the result must stay below zero,
	 * so dragging right never pushes the column past its rest position.
	 */
	public void move(MotionEvent event) {
		for(int i = 0; i < lv_conversation.getChildCount(); i++){
			LTConversationChatAdapter.ViewHolder holder = (LTConversationChatAdapter.ViewHolder) lv_conversation.getChildAt(i).getTag();
			if(holder!=null && holder.ll_conv_timestamp!=null){
				if(holder.ll_conv_timestamp.getTranslationX()>=LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP,-47f)
						|| (init_x - event.getRawX())*0.25 < 0){
					if((holder.ll_conv_timestamp.getTranslationX()<=0 || (init_x - event.getRawX())*0.25 > 0)
							&& holder.ll_conv_timestamp.getTranslationX()-(init_x - event.getRawX())*0.25 < 0){
						float translateX = (float) (holder.ll_conv_timestamp.getTranslationX()-(init_x - event.getRawX())*0.25);
						holder.ll_conv_timestamp.setTranslationX(translateX);
						
						// Child index plus the first visible position maps the row view back to
						// its adapter item.
						AROConversationAction conAction = conversationChatAdapter.getItem(lv_conversation.getFirstVisiblePosition()+i);
						
						if(conAction!=null && conAction.authorId.equals(act.binder.getUserId())){
							holder.tv_message.setTranslationX(-(translateX/2.5f));
							holder.iv_pic_message.setTranslationX(-(translateX/2.5f));							
						}
						// Stored on the adapter so rows bound during the drag can use the same
						// offset.
						conversationChatAdapter.translateX = translateX;
					}			
				}
			}
		}
		// Reset each event so the next step uses only the new movement.
		init_x = event.getRawX();
	}

	/**
	 * Releasing the finger snaps every visible row back to zero, and the shared offset is cleared
	 * so rows bound later start at rest.
	 */
	public void up(MotionEvent event) {
		init_x = 0;
		conversationChatAdapter.translateX = 0;
		for(int i = 0; i < lv_conversation.getChildCount(); i++){
			if(lv_conversation.getChildAt(i)!=null){
				LTConversationChatAdapter.ViewHolder holder = (LTConversationChatAdapter.ViewHolder) lv_conversation.getChildAt(i).getTag();
				if(holder!=null && holder.ll_conv_timestamp!=null){
					holder.ll_conv_timestamp.setTranslationX(0);
					holder.tv_message.setTranslationX(0);
					holder.iv_pic_message.setTranslationX(0);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A camera tap counts as send while send mode is on, since the send button covers it then.
		if(v == btn_send || (v == btn_camera && btn_send.isEnabled())){
			if(!TextUtils.isEmpty(edt_message.getText().toString().trim()) || act.pic!=null){
				if(act.pic!=null){
					act.binder.AROConversation_mergeMessageFromPicture(act.conv.objectId.getNativeHandle(), act.conv.aes256key,
						AROUtil.encodeStringToUTF(edt_message.getText().toString()), act.pic, user_name, LTGlobalVariable.gettingConversationActions);
					// Cleared after the picture is handed to the binder so the next message goes
					// out as plain text.
					act.pic = null;
				}
				else{
					act.binder.AROConversation_mergeMessageFromText(act.conv.objectId.getNativeHandle(), act.conv.aes256key,
							AROUtil.encodeStringToUTF(edt_message.getText().toString()), user_name, LTGlobalVariable.gettingConversationActions);
				}
				btn_camera.setVisibility(View.VISIBLE);
				edt_message.setText(""); 
				save("");
				LTGlobalVariable.playNotification(act, R.raw.in_conversation_self);
				toggleSendAttach(false);
				hidePicture();
				// Returning matters: toggleSendAttach(false) has just disabled send, so the camera
				// branch below would otherwise also open the attachment panel.
				return;
			}
			else
				edt_message.setText("");
		}
		// In camera mode the camera button opens the attachment panel when it is gone and closes
		// it otherwise.
		if(v == btn_camera && btn_camera.getVisibility()==View.VISIBLE && !btn_send.isEnabled()){
			toggleAttachment(rl_attachments.getVisibility()==View.GONE);
		}
		if(v == rl_cameraPreview){
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The capture app writes to the file named by getImageUri, which also records that
            // path in act.imgPath for the activity's result handling.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri(act));
            act.startActivityForResult(takePictureIntent, LTGlobalVariable.ACTIVITY_TAKEPICTURE);
		}
		if(v == rl_allPhotos){
			Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            act.startActivityForResult(Intent.createChooser(intent,"Select Picture"), LTGlobalVariable.ACTIVITY_IMPORTPICTURE);
		}
		// Dropping the picture returns to camera mode only if there is no text, and closes the
		// panel if open.
		if(v == iv_removePicture){
			hidePicture();
			act.pic = null;
			if(TextUtils.isEmpty(edt_message.getText().toString().trim()))
				toggleSendAttach(false);
			if(rl_attachments.getVisibility()==View.VISIBLE)
				toggleAttachment(false);
		}
	}
	
	@SuppressLint("NewApi")
	private void toggleAttachment(boolean open){
		if(open){
			//attachment closed, pull it up
			rl_attachments.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					rl_attachments.getViewTreeObserver().removeOnGlobalLayoutListener(this);

					int convHeight = rl_attachments.getMeasuredHeight();
					TranslateAnimation translatePicture = new TranslateAnimation(0, 0,
							convHeight,0);
					translatePicture.setDuration(120);
					translatePicture.setFillAfter(true);
					translatePicture.setInterpolator(new DecelerateInterpolator());
					rl_attachments.startAnimation(translatePicture);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
						lv_conversation.scrollListBy(convHeight);
					}
				}
			});
			
			rl_attachments.setVisibility(View.VISIBLE);
			rl_conv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					rl_conv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					TranslateAnimation translateConv = new TranslateAnimation(0, 0,
							rl_attachments.getMeasuredHeight(),0);
					translateConv.setDuration(120);
					translateConv.setInterpolator(new DecelerateInterpolator());
					translateConv.setAnimationListener(new AROAnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							((RelativeLayout.LayoutParams) rl_conv.getLayoutParams())
									.addRule(RelativeLayout.ABOVE, R.id.v_conv_div);
						}
					});
					rl_conv.startAnimation(translateConv);
				}
			});
			((RelativeLayout.LayoutParams) rl_conv.getLayoutParams())
					.addRule(RelativeLayout.ABOVE, R.id.rl_attachments);	
			rl_conv.requestLayout();	
			
		}
		else{
			//attachment open, push it down
			final int convHeight = rl_attachments.getMeasuredHeight();
			TranslateAnimation translatePicture = new TranslateAnimation(0, 0,
					0,rl_attachments.getMeasuredHeight());
			translatePicture.setDuration(120);
			translatePicture.setInterpolator(new DecelerateInterpolator());
			rl_attachments.startAnimation(translatePicture);
			
			rl_conv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					rl_conv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					TranslateAnimation translateConv = new TranslateAnimation(0, 0,
							-convHeight, 0);
					translateConv.setDuration(120);
					translateConv.setInterpolator(new DecelerateInterpolator());
					translateConv.setAnimationListener(new AROAnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							rl_attachments.setVisibility(View.GONE);
							((RelativeLayout.LayoutParams) rl_conv.getLayoutParams())
									.addRule(RelativeLayout.ABOVE, R.id.rl_attachments);	
						}
					});
					rl_conv.startAnimation(translateConv);
				}
			});
			((RelativeLayout.LayoutParams) rl_conv.getLayoutParams())
					.addRule(RelativeLayout.ABOVE, R.id.v_conv_div);	
			
			rl_conv.requestLayout();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				lv_conversation.scrollListBy(-convHeight);
			}
		}
	}

	public Uri getImageUri(Activity act) {
		// mkdir creates one level only, so this relies on the DCIM folder existing.
		String dirPath = Environment.getExternalStorageDirectory() + "/DCIM/LockTalk/";
		//A folder to store take picture images
		File dir = new File(dirPath);
		if(!dir.exists()){
			dir.mkdir();
		}
		//Get current date and time for image name
		Calendar c = Calendar.getInstance();
		// Names have one-second resolution, so two captures in the same second map to the same
		// file.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String filename = format.format(c.getTime());
		Uri imgUri = Uri.fromFile(new File(dirPath, filename+".jpg"));
		// Written to the field, not to the parameter of the same name, so the activity can find
		// the captured file later.
		this.act.imgPath = imgUri.getPath();
		return imgUri;
	}
	
	private void mergeViewedAction(){
		// Marks the conversation viewed up to its last update time.
		act.binder.AROConversation_mergeViewedAction(act.conv.objectId.getNativeHandle(), act.conv.lastUpdate, LTGlobalVariable.gettingConversationActions);
	}

	/**
	 * Called once per action in a delivered batch. flags marks a single event or the end of a
	 * batch, and tag identifies the request that produced it. Actions older than the last clear
	 * are ignored; the others are routed by tag: messages, viewed markers, typing notices and
	 * clears.
	 */
	public void newAction(AROConversationAction action, byte flags, long tag) {
		boolean needToCheck = false;
		if(action != null){
			// A single event older than the value the adapter gives for its first item means an
			// earlier message was inserted, so the left state is checked again after adding it.
			if(flags==LTGlobalVariable.EVENT_FLAG_SINGLE && conversationChatAdapter.getCount()>0
					&& action.timestamp<conversationChatAdapter.getItemId(0)){
				needToCheck = true;
			}
		
			if(act.binder!=null && action.timestamp>=act.conv.lastCleared){
				if(action.actionTag.equals("amsg")){
					if(act.conv.contributorMap.containsKey(action.authorId)){
						// Only messages from others can trigger a viewed marker and the incoming
						// sound, and only when they are newer than what the user last viewed.
						if(!action.authorId.equals(act.binder.getUserId())){
							if(act.conv.contributorMap.get(act.binder.getUserId()).viewedTime<action.timestamp){
								mergeViewedAction();
								LTGlobalVariable.playNotification(act, R.raw.in_conversation);
							}
						}
					}
					// Accepts messages until the page limit is reached; after that only messages
					// newer than the first item get in. Example: with pageSize 20 and 20 counted,
					// an older message is dropped and a newer one is added.
					if(messageCount<pageSize || action.timestamp > conversationChatAdapter.getItem(0).timestamp){
						messageCount++;
						if(act.conv.objectId.equals(action.convId)){
							conversationChatAdapter.add(action);
							if(needToCheck)
								checkLeft();
						}
					}
				}
				else if(action.actionTag.equals("avst")){
					if(act.conv.contributorMap.containsKey(action.authorId)){
						// Viewed times only move forward, so a late, older marker does not roll a
						// contributor back.
						if(act.conv.contributorMap.get(action.authorId).viewedTime<action.timestamp){
							act.conv.contributorMap.get(action.authorId).viewedTime = action.timestamp;
						}
						conversationChatAdapter.add(action);
					}
				}
				else if(action.actionTag.equals("atyp")){
					if(act.conv.objectId.equals(action.convId)){
						// Expiry is the action time plus 2,000,000 in the scale of the microsecond
						// clock used by checkForTyping, which keeps the indicator up for about two
						// seconds after the last notice.
						typingMap.put(action.authorId, action.timestamp+2000000);
						conversationChatAdapter.add(action);
					}
				}
				else if(action.actionTag.equals("aclr")){
					// Only the current user's own clear empties the list; if that user has also
					// left the conversation, the screen closes.
					if(action.authorId.equals(act.binder.getUserId())){
						conversationChatAdapter.clearUpTo(action);
						messageCount = 0;
						if(act.conv.contributorMap.containsKey(act.binder.getUserId())
								&& act.conv.contributorMap.get(act.binder.getUserId()).visible == false){
							act.finish();
						}
					}
				}
			}
		}
		// At the end of a batch the feed is free again and the list jumps to the newest message,
		// except after an older page where position is kept.
		if(flags==LTGlobalVariable.EVENT_FLAG_LAST){
			isFeedBusy = false;
			checkLeft();
			if(tag != LTGlobalVariable.gettingIncrementalLoading)
				lv_conversation.setSelection(conversationChatAdapter.getCount()-1);
		}
		// Runs for every action of an older page, so the list stays on the item that was first
		// before the load.
		if(tag == LTGlobalVariable.gettingIncrementalLoading){
			lv_conversation.setSelection(conversationChatAdapter.getItemPosition(currentItemTime));
		}
	}
	
	public void checkLeft(){
		conversationChatAdapter.checkLeft();
	}
	
	/**
	 * Disables input when all contributors but at most one are not visible. Example: 3
	 * contributors with 2 hidden gives 2 >= 2, so input is disabled; an empty map also passes,
	 * since 0 >= -1.
	 */
	public void checkLastOne(){
		int counter = 0;
		for(AROid uuid : act.conv.contributorMap.keySet()){
			AROConversationContributorAction contributor = act.conv.contributorMap.get(uuid);
			if(contributor.visible==false){
				counter++;
			}
		}
		if(counter >= act.conv.contributorMap.size() - 1)
			toggleBottom(false);
	}

	/**
	 * Runs on the scheduler thread. It sends at most one typing notice per second while the text
	 * keeps changing and is not empty, then drops expired typing entries. Adapter changes are
	 * posted to the UI thread, and the catch-all keeps the repeating task alive, since an
	 * exception thrown from a scheduleAtFixedRate task cancels every later run.
	 */
	public void checkForTyping() {
		try {
			if (!edt_message.getText().toString().equals(PreviousText)
					&& edt_message.getText().length() != 0) {
				act.binder.AROConversation_notifyTypingInConversation(act.conv.objectId.getNativeHandle());
				PreviousText = edt_message.getText().toString();
			}
			// Milliseconds times 1000 gives microseconds, the scale the expiry values are compared
			// in.
			long cTime = System.currentTimeMillis()*1000;
			if (conversationChatAdapter!=null) {
				Iterator<Map.Entry<AROid, Long>> it = typingMap.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<AROid, Long> entry = it.next();
					if(cTime >= entry.getValue()){
						final AROid removeId = entry.getKey();
						act.runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								conversationChatAdapter.removeTyping(removeId);	
							}
						});
						it.remove();
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Drafts are keyed by the conversation id, and commit writes synchronously before returning.
	 */
	public void save(String draft) {
		SharedPreferences prefs = act.getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(act.conv.objectId.toString(), draft);
		editor.commit();
	}

	public void load(EditText v) {
		SharedPreferences prefs = act.getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		String draft = prefs.getString(act.conv.objectId.toString(), "");
		if (!TextUtils.isEmpty(draft)) {
			// Emoji spans are rebuilt at the field's line height so restored emoji match typed
			// ones in size.
			SpannableString spannable = AROEmojiVariable.buildEmojiString(draft, act, edt_message.getLineHeight());
			v.setText(spannable);
			btn_send.setEnabled(true);
		}
	}

	/**
	 * Shows the pictures in a pager starting at pos, with a one-based subtitle such as "1 of 5"
	 * for pos 0 of five pictures, and slides the pager up from the bottom edge of the phone.
	 */
	public void openGallery(final ArrayList<AROConversationAction> pictures, final int pos) {
		galleryPictures = pictures;
		galleryPosition = pos;
		LTPictureViewerAdapter apvAdapter = new LTPictureViewerAdapter(act.getApplicationContext(), act.binder, pictures, vp_gallery);
		vp_gallery.setAdapter(apvAdapter);
		vp_gallery.setCurrentItem(pos);
		act.actionBar.setSubtitle((pos+1) + " of " + pictures.size());
		vp_gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				act.actionBar.setSubtitle((position+1) + " of " + pictures.size());
				galleryPosition = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		rl_gallery.setVisibility(View.VISIBLE);
		TranslateAnimation translate = new TranslateAnimation(0, 0, act.app.getPhoneHeight(), 0);
		translate.setDuration(200);
		translate.setInterpolator(new DecelerateInterpolator());
		rl_gallery.startAnimation(translate);
		gallery = true;
		act.openGallery();
	}

	/**
	 * Slides the gallery down off screen and sets it GONE at the end; position -1 marks no open
	 * gallery.
	 */
	public void closeGallery() {
		TranslateAnimation translate = new TranslateAnimation(0, 0, 0, act.app.getPhoneHeight());
		translate.setDuration(200);
		translate.setInterpolator(new DecelerateInterpolator());
		translate.setAnimationListener(new AROAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				rl_gallery.setVisibility(View.GONE);
			}
		});
		rl_gallery.startAnimation(translate);
		galleryPictures = null;
		galleryPosition = -1;
		gallery = false;
	}
	
	/**
	 * Disabling also clears the text so nothing is left ready to send.
	 */
	public void toggleBottom(boolean enabled){
		if(enabled){
			btn_camera.setClickable(true);
			btn_camera.setEnabled(true);
			edt_message.setEnabled(true);
			btn_send.setClickable(true);
			iv_emoticonsButton.setClickable(true);
		}
		else{
			btn_camera.setClickable(false);
			btn_camera.setEnabled(false);
			edt_message.setEnabled(false);
			edt_message.getText().clear();
			btn_send.setClickable(false);
			iv_emoticonsButton.setClickable(false);
		}
	}

	/**
	 * Showing a picture hides the capture choices and switches to send mode at once, since a
	 * picture alone can be sent.
	 */
	public void showPicture(Bitmap thumbPic) {
		iv_previewPicture.setImageBitmap(thumbPic);
		rl_previewPicture.setVisibility(View.VISIBLE);
		rl_cameraPreview.setVisibility(View.GONE);
		rl_allPhotos.setVisibility(View.GONE);
		toggleSendAttach(true,false);
	}

	/**
	 * Restores the capture choices only; callers clear act.pic themselves.
	 */
	public void hidePicture() {
		rl_cameraPreview.setVisibility(View.VISIBLE);
		rl_allPhotos.setVisibility(View.VISIBLE);
		rl_previewPicture.setVisibility(View.GONE);
	}

}
