/*
 * Shows one user's contact card as a two-faced dialog. The data comes either from a user id, with
 * fields fetched through metaMap and bundleMap callbacks, or from a basic profile object whose
 * values are copied straight in. Callers use showContact, which sets the source, fills the fields
 * and then shows the dialog. Taps and the back key flip between the front (name, work, picture,
 * status label) and the back (contact details or a yes/no prompt) with a two-stage 3D rotation.
 * From the back, the user can send, accept or cancel a friend request through the binder, open a
 * conversation, write an email or dial. isCardFront and isCardFliping are shared between the click
 * handlers and the animation listeners.
 */
package com.calsalio.locktalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.AROBasicUserProfile;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROMetaRequest;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.service.LTService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles every click itself, matching the clicked view by reference in onClick, and handles the
 * back key in onKey.
 */
public class LTContactDialog extends Dialog implements View.OnClickListener, DialogInterface.OnKeyListener{
	Activity act;
	public LinearLayout ll_confirmation, cardFront;
	public RelativeLayout cardBack, rl_email, rl_phone, rl_msg, rl_dialog;
	public LinearLayout ll_businessInfo, ll_contactInfo, ll_label;
	LTGlobalVariable app;
	public ImageView iv_profileImage, iv_email, iv_phone, iv_msg, iv_label;
	public TextView tv_title, tv_work, tv_name, tv_email, tv_phone;
	public TextView tv_pin, tv_label;
	public TextView tv_no, tv_yes, tv_message, tv_details;
	LTService.LTServiceBinder binder;
	/**
	 * Which face is logically showing. It is toggled as soon as a flip starts, so the animation
	 * listeners read the target face, not the old one.
	 */
	boolean isCardFront = true;
	/**
	 * Set true by applyRotation and cleared only when the second half of the flip ends; click
	 * handlers skip starting a new flip while it is true.
	 */
	boolean isCardFliping;
	/**
	 * uuid is the source set by the AROid setter. id is the effective user that setFields resolves
	 * from uuid or abup.uuid, and every click action uses it; it stays null until setFields finds
	 * a source.
	 */
	AROid uuid = null, id;
	LTMetaMap metaMap;
	LTBundleMap bundleMap;
	AROBasicUserProfile abup;
	/**
	 * Dismissed together with this dialog when a request is confirmed or the label is tapped; null
	 * when the four-argument constructor is used.
	 */
	Dialog sDialog;
	
	/**
	 * 
	 * @param act
	 * @param binder
	 * @param meta
	 * @param bundle
	 * @param search : search dialog to close together with this dialog
	 */
	public LTContactDialog(Activity act, LTService.LTServiceBinder binder, 
			LTMetaMap meta, LTBundleMap bundle, Dialog search){
		super(act, R.style.AlertDialogStyle);
		// init never reads sDialog, so it can be assigned after init returns.
		init(act, binder, meta, bundle);
		this.sDialog = search;
	}
	public LTContactDialog(Activity act, LTService.LTServiceBinder binder, 
			LTMetaMap meta, LTBundleMap bundle){
		super(act, R.style.AlertDialogStyle);
		init(act, binder, meta, bundle);
	}
	
	private void init(Activity act, LTService.LTServiceBinder binder, 
			LTMetaMap meta, LTBundleMap bundle){
		this.act = act;
		this.binder = binder;
		this.metaMap = meta;
		this.bundleMap = bundle;
		this.app = (LTGlobalVariable) act.getApplication();
		// The title feature has to be requested before setContentView adds content, which is why
		// this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background means only the layout's own backgrounds are drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dialog_contact);
		// On screens wider than getPixels gives for 350 dip, the window is capped at that width;
		// narrower screens keep the style's layout.
		if(app.getPhoneWidth() > LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 350))
			getWindow().setLayout(LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 350), LayoutParams.WRAP_CONTENT);
		
		// declareView must run before setVariables, because the listeners are attached to the
		// views it looks up.
		declareView();
		setVariables();
	}
	
	/**
	 * Every view lookup depends on setContentView having already loaded dialog_contact, otherwise
	 * findViewById would return null.
	 */
	private void declareView(){
		rl_dialog = (RelativeLayout) findViewById(R.id.rl_dialog);
		cardFront = (LinearLayout) findViewById(R.id.card_front);
		cardBack = (RelativeLayout) findViewById(R.id.card_back);
		iv_profileImage  = (ImageView) findViewById(R.id.iv_image);
		tv_name = (TextView) findViewById(R.id.tv_name);
		ll_businessInfo = (LinearLayout) findViewById(R.id.ll_business_info);
		tv_work = (TextView) findViewById(R.id.tv_work);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_details = (TextView) findViewById(R.id.tv_details);
		ll_label = (LinearLayout) findViewById(R.id.ll_label);
		iv_label = (ImageView) findViewById(R.id.iv_label);
		tv_label = (TextView) findViewById(R.id.tv_label);
		ll_contactInfo = (LinearLayout) findViewById(R.id.ll_contact_info);
		rl_msg = (RelativeLayout) findViewById(R.id.rl_msg);
		iv_msg = (ImageView) findViewById(R.id.iv_msg);
		tv_pin = (TextView) findViewById(R.id.tv_pin);
		rl_email = (RelativeLayout) findViewById(R.id.rl_email);
		iv_email = (ImageView) findViewById(R.id.iv_email);
		tv_email = (TextView) findViewById(R.id.tv_email);
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		ll_confirmation = (LinearLayout) findViewById(R.id.ll_confirmation);
		tv_message = (TextView) findViewById(R.id.tv_message);
		tv_no = (TextView) findViewById(R.id.tv_no);
		tv_yes = (TextView) findViewById(R.id.tv_yes);
	}
	
	private void setVariables(){
		setOnKeyListener(this);
		
		// set typeface
		tv_yes.setTypeface(app.get(act, "opensans_semibold"));
		tv_no.setTypeface(app.get(act, "opensans_light"));
		tv_message.setTypeface(app.get(act, "opensans_light"));
		
		// set on click
		cardBack.setOnClickListener(this);
		rl_dialog.setOnClickListener(this);
		tv_details.setOnClickListener(this);
		ll_label.setOnClickListener(this);
		tv_no.setOnClickListener(this);
		tv_yes.setOnClickListener(this);
		rl_msg.setOnClickListener(this);
		rl_email.setOnClickListener(this);
		rl_phone.setOnClickListener(this);
	}

	/**
	 * The two setters are exclusive: each one clears the other source, so setFields fills from
	 * exactly one of them.
	 */
	public void setContributorId(AROid id){
		this.uuid = id;
		abup = null;
	}
	public void setContributorId(AROBasicUserProfile abup){
		this.abup = abup;
		uuid = null;
	}
	
	/**
	 * The order matters here: setFields reads the source set just before, and show comes only once
	 * the fields are primed.
	 */
	public void showContact(AROid id){
		this.setContributorId(id);
		this.setFields();
		this.show();
	}
	public void showContact(AROBasicUserProfile abup){
		this.setContributorId(abup);
		this.setFields();
		this.show();
	}

	/**
	 * The views are distinct, so one tap matches at most one branch. The flip branches read
	 * isCardFront after toggling it, so !isCardFront means "now heading to the back".
	 */
	@Override
	public void onClick(View v) {
		// if cancel friend request
		if((tv_no == v || cardBack == v ) && !isCardFliping){
			// flip card
			if(isCardFront) applyRotation(0, 90);
			else applyRotation(0, -90);
			// The face is toggled right after applyRotation starts. The posted second half reads
			// this new value to choose which face to reveal, and a swapped order would reveal the
			// wrong face.
			isCardFront = !isCardFront;
		}
		// if close
		if(rl_dialog == v) this.dismiss();
		// if show details
		if(tv_details == v){
			// flip card
			if(!isCardFliping){
				if(isCardFront) applyRotation(0, 90);
				else applyRotation(0, -90);
				isCardFront = !isCardFront;
			}
			
			// If a flip was already running, the toggle above was skipped, so the panels are
			// switched only when the back is really the target.
			if(!isCardFront){
				ll_contactInfo.setVisibility(View.VISIBLE);
				ll_confirmation.setVisibility(View.GONE);
			}
		}
		// if add contact
		if(ll_label == v && id != null){
			// close search if not null
			if(sDialog != null) sDialog.dismiss();
			// if not self
			if(!binder.getUserId().equals(id) &&
					// and not friend
					!binder.checkFriendsMap(id)){
				// show confirmation
				if(!isCardFliping){
					if(isCardFront) applyRotation(0, 90);
					else applyRotation(0, -90);
					isCardFront = !isCardFront;
				}
				if(!isCardFront){
					ll_contactInfo.setVisibility(View.GONE);
					ll_confirmation.setVisibility(View.VISIBLE);
				}
				// if have pending request already
				if(binder.checkPendingMap(id)){
					// if is sent to me, accept
					if(binder.getPendingByUserId(id).feedID != null)
						tv_message.setText("Are you sure you want to add this user to your friends?");
					else // if is sent by me, cancel
						tv_message.setText("Are you sure you want to cancel this request?");
				}
				// if not from anyone
				else tv_message.setText("Are you sure you want to send this friend request?");
			}
		}
		// if user confirm message
		if(tv_yes == v){
			// if need to respond friend request
			if(binder.checkPendingMap(id)){
				// The pending entry is held in a final local so the anonymous callback below can
				// still reach its syncId and hash.
				final ARONetworkFeedFriend anff = binder.getPendingByUserId(id);
				// if it's sent to me
				if(binder.getPendingByUserId(id).feedID != null){
					// accept
					ARONetworkFeedAction name = binder.getFirstNameForUser(binder.getUserId());
					// if name not loaded
					if(name == null){
						// When the user's own first name is not loaded yet, a metaFirstName
						// request for the user's own feed runs the respond call in its callback,
						// with the fetched value's text as the name.
						AROMetaRequest q = new AROMetaRequest("metaFirstName", binder.getFeedId(), true, 
								new AROHashedRunnable(1){
									public void run(Object x){
										binder.ARONetworkFeed_friendRespond(binder.getFeedId().getNativeHandle(), x.toString(), true, anff.syncId, anff.hash, LTGlobalVariable.newFriendActions);
									}
								}, 0);
						binder.issueMetaRequest(q);
					}else binder.ARONetworkFeed_friendRespond(binder.getFeedId().getNativeHandle(), name.toString(), true, anff.syncId, anff.hash, LTGlobalVariable.newFriendActions);
				}
				// if it's sent by me
				else{
					// cancel
					binder.ARONetworkFeed_friendRespond(binder.getFeedId().getNativeHandle(), null, false, anff.syncId, anff.hash, LTGlobalVariable.newFriendActions);
				}
			}else{
				// send friend request
				ARONetworkFeedAction name = binder.getFirstNameForUser(binder.getUserId());
				// if name not loaded
				if(name == null){
					// This is the same deferred-name path as above, but for sending a fresh
					// request to id.
					AROMetaRequest q = new AROMetaRequest("metaFirstName", binder.getFeedId(), true, 
							new AROHashedRunnable(1){
								public void run(Object x){
									binder.ARONetworkFeed_friendRequest(binder.getFeedId().getNativeHandle(), id.getNativeHandle(), x.toString(), LTGlobalVariable.newFriendActions);
								}
					}, 0);
					binder.issueMetaRequest(q);
				}else binder.ARONetworkFeed_friendRequest(binder.getFeedId().getNativeHandle(), id.getNativeHandle(), name.toString(), LTGlobalVariable.newFriendActions);
			}
			// close search if not null
			if(sDialog != null) sDialog.dismiss();
			// The dialog is dismissed right after the request is issued; this method does not wait
			// for the name callback.
			dismiss();
		}
		// if go to message
		if(rl_msg == v){
			// A conversation with at most two contributors counts as a one-to-one chat, so the
			// card just flips instead of opening a new conversation.
			AROConversationListAction conv = binder.getConversation();
			// if is from individual conversation
			if(conv != null && conv.contributorMap.size() <= 2){
				// flip card
				if(!isCardFliping){
					if(isCardFront) applyRotation(0, 90);
					else applyRotation(0, -90);
					isCardFront = !isCardFront;
				}
			}
			// if from other source
			else{
				// if friends
				if(!binder.getUserId().equals(id) && binder.checkFriendsMap(id))
					if(!isCardFront){
						// create new conversation
						LTGlobalVariable.openCreateConversation(
								(AROFragmentActivity)act, 
								new ArrayList<AROid>(Arrays.asList(id)), null);
						// This is reached only for a friend while the back is showing. act must be
						// an AROFragmentActivity here, or the cast above throws.
						this.dismiss();
					}
			}
		}
		// if email
		if(rl_email == v){
			// Email needs only "not self" and the back face; unlike phone, no friendship check is
			// made.
			if(!binder.getUserId().equals(id)) // if not self
				if(!isCardFront){ // if from back
					ARONetworkFeedAction email = binder.getEmailForUser(id);
					if(email != null){
						// Uri.fromParts builds a mailto URI from the stored address, and the
						// chooser lets the user pick the mail app.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.toString(), null));
						act.startActivity(Intent.createChooser(emailIntent, "Send email..."));
					}
				}
		}
		// if phone
		if(rl_phone == v){
			// Phone requires friendship, which matches setFields fetching metaPhone only for
			// friends.
			if(!binder.getUserId().equals(id) && // if not self
					binder.checkFriendsMap(id)) // and friends
				if(!isCardFront){ // if from back
					ARONetworkFeedAction phone = binder.getPhoneForUser(id);
					// Blank or whitespace-only numbers are skipped; e.g. " 555 " is trimmed to
					// "555" before it is dialed.
					if(phone != null && !TextUtils.isEmpty(phone.toString().trim())){
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
						phoneIntent.setData(Uri.parse("tel:" + phone.toString().trim()));
						act.startActivity(phoneIntent);
					}
				}
		}
	}
	

	/**
	 * Only the name, email and picture are reset before loading. Work, title, pin and phone keep
	 * whatever an earlier call wrote unless a new value overwrites them.
	 */
	public void setFields(){
		// set default loading
		tv_name.setText(R.string.loading);	
		tv_email.setText(R.string.loading);	
		iv_profileImage.setVisibility(View.GONE);
		// if created by userId
		if(uuid != null){
			// When an id source exists it wins, even if abup is also set.
			id = uuid;
			// name
			metaMap.getFullName(uuid, tv_name);
			// pin
			AROHashedRunnable runPin = new AROHashedRunnable(tv_pin.hashCode()){
				public void run(Object x){
					tv_pin.setText(x.toString());
				}
			};
			metaMap.getMeta("metaPin", uuid, runPin);
			// email
			AROHashedRunnable runEmail = new AROHashedRunnable(tv_email.hashCode()){
				public void run(Object x){
					tv_email.setText(x.toString());
				}
			};
			metaMap.getMeta("metaEmail", uuid, runEmail);
			// work information
			AROHashedRunnable runWork = new AROHashedRunnable(tv_work.hashCode()){
				public void run(Object x){
					// Blank work or title values are ignored, so the view keeps its current text.
					if(!TextUtils.isEmpty(x.toString().trim()))
						tv_work.setText(x.toString());
				}
			};
			metaMap.getMeta("metaWork", uuid, runWork);

			AROHashedRunnable runTitle = new AROHashedRunnable(tv_title.hashCode()){
				public void run(Object x){
					if(!TextUtils.isEmpty(x.toString().trim()))
						tv_title.setText(x.toString());
				}
			};
			metaMap.getMeta("metaTitle", uuid, runTitle);
			// image
			AROHashedRunnable runPicture = new AROHashedRunnable(iv_profileImage.hashCode()){
				public void run(Object x){
					// x is a feed action whose value is an AROPicture holding crop fractions.
					// visible decides whether a picture is shown at all.
					final AROPicture pic = (AROPicture) ((ARONetworkFeedAction)x).value;
					if(((ARONetworkFeedAction)x).visible){
						AROHashedRunnable hashedRunnable = new AROHashedRunnable(iv_profileImage.hashCode()){
							public void run(Object x){
								// if is Bitmap
								if(x != null && Bitmap.class.isInstance(x)){
									iv_profileImage.setVisibility(View.VISIBLE);
									// The crop uses the fractions of the full bitmap: for a
									// 400x300 image with x=0.25, y=0, w=0.5, h=1, it takes the
									// region starting at (100,0) with size 200x300.
									Bitmap bmp = Bitmap.createBitmap((Bitmap) x, (int) (((Bitmap) x).getWidth() * pic.x) , (int) (((Bitmap) x).getHeight() * pic.y), (int) (((Bitmap) x).getWidth() * pic.w), (int) (((Bitmap) x).getHeight() * pic.h));
									bmp = LTGlobalVariable.getSquareBitmap(bmp);
									// The cropped and squared thumbnail is cached against pic
									// before it is displayed.
									binder.putProfileThumbnailCache(pic, bmp);
									iv_profileImage.setImageBitmap(bmp);
									/** set transition animation */
									// alpha
									AlphaAnimation alpha = new AlphaAnimation(0.1f, 1f);
									alpha.setDuration(300);
									// translate
									TranslateAnimation translate = new TranslateAnimation(-LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 95), 0, 0, 0);
									translate.setDuration(300);
									translate.setInterpolator(new DecelerateInterpolator());
									// When the slide ends, the animations are cleared from all
									// three views.
									translate.setAnimationListener(new AROAnimationListener(){
										@Override
										public void onAnimationEnd(Animation animation) {
											iv_profileImage.clearAnimation();
											tv_name.clearAnimation();
											ll_businessInfo.clearAnimation();
										}
									});
									// start animation
									iv_profileImage.startAnimation(alpha);
									tv_name.startAnimation(translate);
									ll_businessInfo.startAnimation(translate);
								}
							}
						};
						bundleMap.getProfileThumbnailBundle(pic, hashedRunnable, iv_profileImage);
					}
					else
						iv_profileImage.setVisibility(View.GONE);
				}
			};
			metaMap.getMetaPicture("mpic", uuid, runPicture, bundleMap);
		}
		// if created by AROBasicUserProfile
		else if(abup != null){
			// The name falls back from the full name to first plus last, then to the first name
			// alone. If none is set, the "loading" text stays.
			id = abup.uuid;
			// name
			if(abup.name != null) tv_name.setText(abup.name.value.toString());
			else if(abup.firstName != null){
				if(abup.lastName != null) tv_name.setText(abup.firstName.value.toString() + " " + abup.lastName.value.toString());
				else tv_name.setText(abup.firstName.value.toString());
			}
			// email
			if(abup.email != null) tv_email.setText(abup.email.value.toString());
			// work information
			if(abup.work != null) tv_work.setText(abup.work.value.toString());
			if(abup.title != null) tv_title.setText(abup.title.value.toString());
			// pin
			if(abup.pin != null) tv_pin.setText(abup.pin.toString());
			// image
			if(abup.picture != null){
				if(abup.picture.visible){
					final AROPicture pic = (AROPicture) abup.picture.value;
					// The picture gets a hint of its owner's id before the thumbnail is requested.
					pic.addUserHint(abup.uuid);
					AROHashedRunnable hashedRunnable = new AROHashedRunnable(iv_profileImage.hashCode()){
						public void run(Object x){
							// if is Bitmap
							if(x != null && Bitmap.class.isInstance(x)){
								iv_profileImage.setVisibility(View.VISIBLE);
								// resize
								int pixels = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 60);
								// This path does not crop. The squared bitmap is scaled to a
								// square of the pixel size for 60 dip with filtering, and that
								// scaled bitmap is what gets cached.
								Bitmap bmp = Bitmap.createScaledBitmap(LTGlobalVariable.getSquareBitmap((Bitmap) x), pixels, pixels, true);
								binder.putProfileThumbnailCache(pic, bmp);
								bmp = LTGlobalVariable.getSquareBitmap(bmp);
								iv_profileImage.setImageBitmap(bmp);
								/** set transition animation */
								// alpha
								AlphaAnimation alpha = new AlphaAnimation(0.1f, 1f);
								alpha.setDuration(300);
								// translate
								TranslateAnimation translate = new TranslateAnimation(-LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 95), 0, 0, 0);
								translate.setDuration(300);
								translate.setInterpolator(new DecelerateInterpolator());
								translate.setAnimationListener(new AROAnimationListener(){
									@Override
									public void onAnimationEnd(Animation animation) {
										iv_profileImage.clearAnimation();
										tv_name.clearAnimation();
										ll_businessInfo.clearAnimation();
									}
								});
								// start animation
								iv_profileImage.startAnimation(alpha);
								tv_name.startAnimation(translate);
								ll_businessInfo.startAnimation(translate);
							}
						}
					};
					bundleMap.getProfileThumbnailBundle(pic, hashedRunnable, iv_profileImage);
				}
				else iv_profileImage.setVisibility(View.GONE);
			}
		}

		// set flag / contact label
		// if self
		if(id != null){
			if(binder.getUserId().equals(id)){
				tv_label.setVisibility(View.VISIBLE);
				tv_label.setText(R.string.you);
				tv_label.setTextColor(act.getResources().getColor(R.color.grey_light));
				iv_label.setVisibility(View.GONE);
			}
			// friends
			else if(binder.checkFriendsMap(id)){
				tv_label.setVisibility(View.GONE);
				iv_label.setVisibility(View.VISIBLE);
				ll_label.setBackgroundColor(act.getResources().getColor(R.color.green_faded));
				iv_label.setImageDrawable(act.getResources().getDrawable(R.drawable.icon_accept));

				// phone on card back
				AROHashedRunnable runPhone = new AROHashedRunnable(tv_phone.hashCode()){
					public void run(Object x){
						if(!TextUtils.isEmpty(x.toString().trim()))
							tv_phone.setText(x.toString());
					}
				};
				metaMap.getMeta("metaPhone", id, runPhone);
			}
			// pending request from me
			else if(binder.checkPendingMap(id) && binder.getPendingByUserId(id).feedID == null){
				tv_label.setText("Pending");
				tv_label.setTextColor(act.getResources().getColor(R.color.grey_dark));
				ll_label.setBackgroundColor(act.getResources().getColor(R.color.grey_dark_transparent));
				tv_label.setVisibility(View.VISIBLE);
				iv_label.setVisibility(View.GONE);
			}
			// not friends
			else{
				tv_label.setVisibility(View.GONE);
				iv_label.setVisibility(View.VISIBLE);
				ll_label.setBackgroundColor(act.getResources().getColor(R.color.green));
				iv_label.setImageDrawable(act.getResources().getDrawable(R.drawable.icon_add_contact_white));
			}
		}
	}
	
	/**
	 * The flip runs in two 80 ms halves. First the visible face rotates from start to end (0 to
	 * ±90); then, on cardFront's message queue, the faces swap and the new face rotates from ∓90
	 * back to 0. The second half's direction comes from isCardFront, not from end.
	 */
	private void applyRotation(float start, float end) {
		// Find the center of the container
		final float centerX = cardFront.getWidth() / 2.0f;
		final float centerY = cardFront.getHeight() / 2.0f;
		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Flip3dAnimation rotation =
				new Flip3dAnimation(start, end, centerX, centerY);
		rotation.setDuration(80);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new AROAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				cardFront.post(new Runnable(){public void run(){
					// Find the center of the container
					final float centerX = cardFront.getWidth() / 2.0f;
					final float centerY = cardFront.getHeight() / 2.0f;
					// Create the second half of the 3D rotation on the now visible side
					Flip3dAnimation rotation;
					// By now the caller has toggled isCardFront, so false means the back is the
					// target. For example, from the front, applyRotation(0, 90) is followed by the
					// back turning from -90 to 0.
					if(!isCardFront){
						// The front becomes INVISIBLE and keeps its layout space, while the back
						// becomes GONE and gives up its space.
						cardFront.setVisibility(View.INVISIBLE);
						cardBack.setVisibility(View.VISIBLE);
						cardBack.requestFocus();
						rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
					}
					else{
						cardBack.setVisibility(View.GONE);
						cardFront.setVisibility(View.VISIBLE);
						cardFront.requestFocus();
						rotation = new Flip3dAnimation(90, 0, centerX, centerY);
					}
					rotation.setDuration(80);
					// Fill-after keeps the final 0° transform on the face once the animation
					// stops.
					rotation.setFillAfter(true);
					rotation.setInterpolator(new DecelerateInterpolator());
					rotation.setAnimationListener(new AROAnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							isCardFliping = false;
						}
					});
					if(!isCardFront) cardBack.startAnimation(rotation);
					else cardFront.startAnimation(rotation);
				}});
			}
		});
		// This runs before the caller toggles isCardFront, so it animates the face currently on
		// screen.
		if(isCardFront) cardFront.startAnimation(rotation);
		else cardBack.startAnimation(rotation);
		// The flag stays true across both halves and is cleared only by the second half's
		// listener.
		isCardFliping = true;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Every back-key event is consumed, both down and up, but only ACTION_UP acts. On the back
		// face it flips to the front with -90, the same as the click handlers; on the front it
		// closes the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_UP)
				// if showing back card, flip to the front
				if(!isCardFront){
					applyRotation(0, -90);
					isCardFront = !isCardFront;
				}
				// if showing front card
				else this.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * An animation that rotates the view on the Y axis between two specified angles.
	 */
	public class Flip3dAnimation extends Animation {
		/**
		 * The angles and pivot are fixed when the animation is built. applyRotation builds a fresh
		 * instance for each half of a flip.
		 */
		private final float mFromDegrees;
		private final float mToDegrees;
		private final float mCenterX;
		private final float mCenterY;

		private Camera mCamera;

		public Flip3dAnimation(float fromDegrees, float toDegrees,
				float centerX, float centerY) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterX = centerX;
			mCenterY = centerY;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The camera is created in initialize and placed at z 30 before any frame is computed.
			mCamera = new Camera();
			mCamera.setLocation(0.0f, 0.0f, 30.0f);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			final float fromDegrees = mFromDegrees;
			// The angle is interpolated linearly between the two ends, e.g. -90 to 0 at
			// interpolatedTime 0.5 gives -45.
			float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Camera camera = mCamera;

			final Matrix matrix = t.getMatrix();

			// save and restore keep each frame's rotation from adding to the camera's state, and
			// getMatrix writes the result into the transformation's matrix.
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// Shifting by minus the center before the rotation and back after it makes the turn
			// pivot on the center. For a 300x200 face that center is (150,100) rather than the
			// top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
