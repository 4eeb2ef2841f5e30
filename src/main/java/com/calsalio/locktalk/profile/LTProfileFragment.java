/*
 * Shows the signed-in user's profile (name, email, pin, work, title, phone and picture) and offers
 * settings, privacy, password change and logout. Most values arrive asynchronously: each view
 * hands an AROHashedRunnable, keyed by that view's hashCode, to the activity's metaMap or
 * bundleMap, and the runnable fills the view when called. The host must be an LTProfileActivity,
 * whose binder, metaMap, bundleMap and imgPath every method uses. Startup runs in order: onAttach
 * stores the activity, onCreate reads the application, and onCreateView binds views and then loads
 * data. The fragment switches between a read-only display() and an editable edit(), and save()
 * sends the edited fields before returning to display().
 */
package com.calsalio.locktalk.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalio.android.AROUtil;
import com.calsalio.android.object.AROAccountAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.AROPicture;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.profile.settings.LTSettingsActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LTProfileFragment extends Fragment implements OnClickListener {
	/**
	 * Host activity, set in onAttach; nearly every method dereferences it, so none of them may run
	 * before the fragment is attached.
	 */
	LTProfileActivity act;
	LTGlobalVariable app;
	
	ImageView iv_profileImage;
	LinearLayout ll_name, ll_options;
	LinearLayout ll_info;
	TextView tv_firstName, tv_lastName, tv_updateImage, tv_removeImage;
	EditText edt_work, edt_title, edt_phone;
	LinearLayout ll_edit;
	TextView tv_email, tv_pin;
	TextView tv_settings, tv_privacy, tv_changePass, tv_logout;
	
	/**
	 * True from edit() until the next display(), which save() also reaches.
	 */
	boolean editMode;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the fragment is attached to any activity other than
		// LTProfileActivity.
		act = (LTProfileActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on act already being set, because onAttach runs before onCreate.
		app = (LTGlobalVariable) act.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		// declareView must run before setVariables, which dereferences every bound view.
		declareView(view);
		setVariables();
		return view;
	}

	public void declareView(View view) {
		iv_profileImage = (ImageView) view.findViewById(R.id.iv_image);
		ll_name = (LinearLayout) view.findViewById(R.id.ll_name);
		tv_firstName = (TextView) view.findViewById(R.id.tv_first_name);
		tv_lastName = (TextView) view.findViewById(R.id.tv_last_name);
		tv_updateImage = (TextView) view.findViewById(R.id.tv_update_image);
		tv_removeImage = (TextView) view.findViewById(R.id.tv_remove_image);
		ll_edit = (LinearLayout) view.findViewById(R.id.ll_edit);
		edt_work = (EditText) view.findViewById(R.id.edt_work);
		edt_title = (EditText) view.findViewById(R.id.edt_title);
		edt_phone = (EditText) view.findViewById(R.id.edt_phone);
		ll_info = (LinearLayout) view.findViewById(R.id.ll_info);
		tv_email = (TextView) view.findViewById(R.id.tv_email);
		tv_pin = (TextView) view.findViewById(R.id.tv_pin);
		ll_options = (LinearLayout) view.findViewById(R.id.ll_options);
		tv_settings = (TextView) view.findViewById(R.id.tv_settings);
		tv_privacy = (TextView) view.findViewById(R.id.tv_privacy);
		tv_changePass = (TextView) view.findViewById(R.id.tv_chg_pass);
		tv_logout = (TextView) view.findViewById(R.id.tv_logout);
	}

	public void setVariables() {
		// One runnable collects both name parts; firstName and lastName are fields of the
		// runnable, so a value from an earlier call is still there when the other part arrives.
		AROHashedRunnable runName = new AROHashedRunnable(tv_firstName.hashCode()) {
			String firstName = null, lastName = null;
			
			@Override public void run(Object result){
				ARONetworkFeedAction meta = (ARONetworkFeedAction) result;
				if(meta.field.equals("metaFirstName"))
					firstName = meta.toString();
				else if(meta.field.equals("metaLastName"))
					lastName = meta.toString();

				// Once both parts are known, the full name is first tried in tv_firstName alone,
				// and the result is judged only after the next layout pass.
				if(firstName != null && lastName != null){
					String name = firstName + " " + lastName;
					tv_firstName.setText(name);
					final TextView view = tv_firstName;
					tv_firstName.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// The listener removes itself first so it acts only once, even though
							// the setText calls below cause further layout passes.
							view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							// Only the first line's ellipsis count is checked. If "Ann Lee" fits,
							// tv_lastName is cleared and the full name stays in one view; if it is
							// truncated, the two parts are split across both views.
							if(view.getLayout().getEllipsisCount(0) > 0){
								if(firstName != null)
									tv_firstName.setText(firstName);
								if(lastName != null)
									tv_lastName.setText(lastName);
							} else
								tv_lastName.setText("");
						}
					});
				}else{
					// With only one part known so far, that part goes into its own view and the
					// other view is left as it was.
					if(firstName != null)
						tv_firstName.setText(firstName);
					if(lastName != null)
						tv_lastName.setText(lastName);
				}
			}
		};
		// runName is written to be called once per name field, telling the fields apart by
		// meta.field.
		act.metaMap.getFullName(act.binder.getUserId(), runName);
		
		gettingData(tv_email, "metaEmail");
		// The pin is read synchronously from the binder, unlike the other fields.
		tv_pin.setText(act.binder.AROServerConnection_SelfPin());
		
		tv_updateImage.setOnClickListener(this);
		tv_removeImage.setOnClickListener(this);
		tv_settings.setOnClickListener(this);
		tv_privacy.setOnClickListener(this);
		tv_changePass.setOnClickListener(this);
		tv_logout.setOnClickListener(this);
		
		display();
		invalidatePicture();
		// Applies the binder's current status, so the password option starts in the right state.
		toggleConnection(act.binder.getConnectionStatus());
	}
	
	/**
	 * Binds one meta field to a view. The view is cast to TextView inside the callback, so v must
	 * be a TextView or a subclass such as EditText, or the cast throws at callback time.
	 */
	public void gettingData(View v, String meta) {
		AROHashedRunnable run = new AROHashedRunnable(v.hashCode()) {
			@Override public void run(Object result) {
		    	 ((TextView) v).setText(result.toString());
		    }
		};
		act.metaMap.getMeta(meta, act.binder.getUserId(), run);
	}
	
	@Override
	public void onClick(View v) {
		// The view checks below are separate ifs that compare by identity, so each click matches
		// at most one branch.
		if(v == tv_updateImage){
			final Dialog d_attach = new Dialog(act, R.style.AlertDialogStyle);
			d_attach.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d_attach.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			d_attach.setContentView(R.layout.dialog_attach_picture);
			
			TextView tv_attach = (TextView) d_attach.findViewById(R.id.tv_attach);
			TextView tv_takeNew = (TextView) d_attach.findViewById(R.id.tv_attach_new);
			TextView tv_getPic = (TextView) d_attach.findViewById(R.id.tv_attach_lib);
			TextView tv_remove = (TextView) d_attach.findViewById(R.id.tv_attach_remove);
			
			// Removal is hidden in this dialog because tv_removeImage handles it through its own
			// confirmation.
			tv_remove.setVisibility(View.GONE);
			
			tv_takeNew.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// getImageUri also writes the target path into act.imgPath, so the activity
					// can find the photo when the camera returns under ACTIVITY_TAKEPICTURE.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri(act));
					act.startActivityForResult(takePictureIntent, LTGlobalVariable.ACTIVITY_TAKEPICTURE);
					d_attach.dismiss();
				}
			});
			
			tv_getPic.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Started through the activity, so the picked image comes back to the
					// activity's result handler under ACTIVITY_IMPORTPICTURE, not to this
					// fragment.
					act.startActivityForResult(Intent.createChooser(intent, "Select Picture"), LTGlobalVariable.ACTIVITY_IMPORTPICTURE);
					d_attach.dismiss();
				}
			});
			tv_attach.setTypeface(app.get(act, "opensans_semibold"));
			tv_takeNew.setTypeface(app.get(act, "opensans_light"));
			tv_getPic.setTypeface(app.get(act, "opensans_light"));
			d_attach.show();
		}
		if(v == tv_removeImage){
			final Dialog d_message = new Dialog(act, R.style.AlertDialogStyle);
			d_message.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d_message.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			d_message.setContentView(R.layout.dialog_message_update);
			
			TextView tv_title = (TextView) d_message.findViewById(R.id.tv_title);
			TextView tv_msg = (TextView) d_message.findViewById(R.id.tv_message);
			TextView tv_yes = (TextView) d_message.findViewById(R.id.tv_update);
			tv_yes.setText("Yes");
			
			TextView tv_no = (TextView) d_message.findViewById(R.id.tv_okay);
			tv_no.setText("No");
			
			tv_no.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					d_message.dismiss();	
				}
			});
			
			tv_title.setText("Remove");
			tv_msg.setText("Are you sure you want to remove your profile image?");
			
			// Confirming removes the image through the activity, shows the placeholder right away
			// and hides the remove link.
			tv_yes.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					act.removeImage();
					displayPicture(null);
					tv_removeImage.setVisibility(View.GONE);
					d_message.dismiss();
				}
			});
			tv_title.setTypeface(app.get(act, "opensans_semibold"));
			tv_msg.setTypeface(app.get(act, "opensans_light"));
			tv_yes.setTypeface(app.get(act, "opensans_semibold"));
			tv_no.setTypeface(app.get(act, "opensans_light"));
			d_message.show();
		}
		if(v == tv_settings){
			Intent intent = new Intent();
			intent.setClass(act, LTSettingsActivity.class);
			act.startActivity(intent);
		}
		if(v == tv_privacy){
			Intent intent = new Intent();
			intent.setClass(act, LTEulaActivity.class);
			act.startActivity(intent);
		}
		if(v == tv_changePass){
			final Dialog d_changePass = new Dialog(act, R.style.AlertDialogStyle);
			d_changePass.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d_changePass.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			d_changePass.setContentView(R.layout.dialog_change_password);
			
			TextView tv_title = (TextView) d_changePass.findViewById(R.id.tv_title);
			TextView tv_currPass = (TextView) d_changePass.findViewById(R.id.tv_curr_pass);
			TextView tv_newPass = (TextView) d_changePass.findViewById(R.id.tv_new_pass);
			TextView tv_newRePass = (TextView) d_changePass.findViewById(R.id.tv_new_re_pass);
			TextView tv_comfirm = (TextView) d_changePass.findViewById(R.id.btn_submit);
			TextView tv_cancel = (TextView) d_changePass.findViewById(R.id.btn_cancel);
			final EditText edt_currentPass = (EditText) d_changePass.findViewById(R.id.edt_curr_pass);
			final EditText edt_newPass = (EditText) d_changePass.findViewById(R.id.edt_new_pass);
			final EditText edt_newRePass = (EditText) d_changePass.findViewById(R.id.edt_new_re_pass);
			edt_newPass.addTextChangedListener(LTGlobalVariable.disabledEmojiTextWatcher);
			edt_newRePass.addTextChangedListener(LTGlobalVariable.disabledEmojiTextWatcher);
			
			tv_cancel.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					d_changePass.dismiss();
				}
			});
			
			tv_comfirm.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// Values are trimmed before checking. The checks run in order (empty field,
					// space, length under 6, mismatch), and the first failure shows a toast and
					// leaves the dialog open. For example, "abc 12" stops at the space check, and
					// "abc12" stops at the length check with 5 characters.
					String str_curpassword = edt_currentPass.getText().toString().trim();
					String str_password = edt_newPass.getText().toString().trim();
					String str_repassword = edt_newRePass.getText().toString().trim();
					if (TextUtils.isEmpty(str_curpassword) || TextUtils.isEmpty(str_password) || TextUtils.isEmpty(str_repassword)) {
						Toast.makeText(act.getApplicationContext(), "You have missed a field.", Toast.LENGTH_SHORT).show(); 
					} else if (str_password.contains(" ")) {
						Toast.makeText(act.getApplicationContext(), "Your password cannot contain spaces", Toast.LENGTH_SHORT).show();
					} else if (str_password.length() < 6) {
						Toast.makeText(act.getApplicationContext(), "Your password must be at least 6 characters", Toast.LENGTH_SHORT).show();
					} else if (!str_password.equals(str_repassword)) { 
						Toast.makeText(act.getApplicationContext(), "Your new password does not match.", Toast.LENGTH_SHORT).show();
					} else {
						// The current password is sent as typed, without trimming, while the new
						// password is the trimmed value. The dialog closes without waiting for the
						// server's answer.
						act.binder.AROServerConnection_changePassword(
								edt_currentPass.getText().toString(), str_password);
						d_changePass.dismiss();
					}
				}
			});
			tv_title.setTypeface(app.get(act, "opensans_semibold"));
			tv_currPass.setTypeface(app.get(act, "opensans_light"));
			tv_newPass.setTypeface(app.get(act, "opensans_light"));
			tv_newRePass.setTypeface(app.get(act, "opensans_light"));
			tv_comfirm.setTypeface(app.get(act, "opensans_semibold"));
			tv_cancel.setTypeface(app.get(act, "opensans_light"));
			d_changePass.show();
		}
		// The logout dialog has three choices: Yes keeps push registration, No unregisters the
		// push token first, and Cancel only closes the dialog.
		if(v == tv_logout){
			final Dialog d_option = new Dialog(act, R.style.AlertDialogStyle);
			d_option.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d_option.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			d_option.setContentView(R.layout.dialog_message_yes_no_cancel);
			
			TextView tv_title = (TextView) d_option.findViewById(R.id.tv_title);
			TextView tv_message = (TextView) d_option.findViewById(R.id.tv_message);
			TextView tv_no = (TextView) d_option.findViewById(R.id.tv_no);
			TextView tv_yes = (TextView) d_option.findViewById(R.id.tv_yes);
			TextView tv_cancel = (TextView) d_option.findViewById(R.id.tv_cancel);
			
			tv_title.setText("Logout");
			tv_message.setText("Do you want to continue to receive push notifications while signed out?");
			
			tv_yes.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// Both logout paths reset calls and clear identity, then finish the activity
					// with result code 64 so the caller can react to the logout.
					d_option.dismiss();
					act.binder.callReset();
					act.binder.clearIdentity();
					act.setResult(64);
					act.finish();
				}
			});
			tv_no.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					act.binder.AROServerConnection_unregisterPushToken();
					d_option.dismiss();
					act.binder.callReset();
					act.binder.clearIdentity();
					act.setResult(64);
					act.finish();
				}
			});
			tv_cancel.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					d_option.dismiss();
				}
			});
			
			tv_title.setTypeface(app.get(act, "opensans_semibold"));
			tv_message.setTypeface(app.get(act, "opensans_light"));
			tv_no.setTypeface(app.get(act, "opensans_semibold"));
			tv_yes.setTypeface(app.get(act, "opensans_semibold"));
			tv_cancel.setTypeface(app.get(act, "opensans_semibold"));
			d_option.show();
		}
	}
	
	/**
	 * Shows the outcome of a password change from action.type; any other type keeps the layout's
	 * own title and message text.
	 */
	public void dialogComfirmation(AROAccountAction action){
		final Dialog d_chgPass = new Dialog(act, R.style.AlertDialogStyle);
		d_chgPass.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d_chgPass.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d_chgPass.setContentView(R.layout.dialog_message);
		
		TextView tv_title = (TextView) d_chgPass.findViewById(R.id.tv_title);
		TextView tv_msg = (TextView) d_chgPass.findViewById(R.id.tv_message);
		TextView tv_okay = (TextView) d_chgPass.findViewById(R.id.tv_okay);
		
		if(action.type == LTGlobalVariable.SERVER_EVENT_CHANGE_PW_SUCCEEDED){
			tv_title.setText("Password Change Succeeded");
			tv_msg.setText("Your password has been successfully changed.");
		}else if(action.type == LTGlobalVariable.SERVER_EVENT_CHANGE_PW_FAILED){
			tv_title.setText("Password Change Failed");
			tv_msg.setText("Make sure you type your current password correctly.");
		}
		
		tv_okay.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				d_chgPass.dismiss();
			}
		});
		tv_title.setTypeface(app.get(act, "opensans_semibold"));
		tv_msg.setTypeface(app.get(act, "opensans_light"));
		tv_okay.setTypeface(app.get(act, "opensans_semibold"));
		d_chgPass.show();
	}

	public Uri getImageUri(Activity act) {
		// The folder sits under external storage at DCIM/LockTalk; mkdir creates only that last
		// level, and its result is not checked.
		String dirPath = Environment.getExternalStorageDirectory() + "/DCIM/LockTalk/";
		File dir = new File(dirPath);
		if(!dir.exists())
			dir.mkdir();
        final Calendar c = Calendar.getInstance(); 
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // Names the file with the pattern yyyyMMdd_HHmmss, so two captures started within the same
        // second get the same name.
        String filename = format.format(c.getTime());
        File file = new File(dirPath, filename + ".jpg");
        Uri imgUri = Uri.fromFile(file);
		// The parameter act shadows the field, so this.act is used here to store the path on the
		// host activity.
		this.act.imgPath = imgUri.getPath();
		return imgUri;
	}
	
	/**
	 * Switches to editing: the name block and option list are hidden, the edit block is shown, and
	 * the three fields can take focus and long-clicks.
	 */
	public void edit() {
		ll_name.setVisibility(View.GONE);
		ll_edit.setVisibility(View.VISIBLE);
		ll_info.setBackgroundResource(0);
		ll_options.setVisibility(View.GONE);
		
		tv_email.setTextColor(act.getResources().getColor(R.color.grey_dark_transparent));
		tv_pin.setTextColor(act.getResources().getColor(R.color.grey_dark_transparent));
		
		edt_work.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_company_focused, 0, 0, 0);
		edt_title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_title_focused, 0, 0, 0);
		edt_phone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_phone_focused, 0, 0, 0);
		
		// Only work and title get a new input type here; phone keeps the type set in the layout.
		edt_work.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
		edt_title.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT);
		edt_work.setFocusable(true);
		edt_work.setFocusableInTouchMode(true);
		edt_work.setLongClickable(true);
		edt_title.setFocusable(true);
		edt_title.setFocusableInTouchMode(true);
		edt_title.setLongClickable(true);
		edt_phone.setFocusable(true);
		edt_phone.setFocusableInTouchMode(true);
		edt_phone.setLongClickable(true);
		
		// The remove link is shown only when the user has a picture and that picture is visible.
		if(act.binder.getPictureForUser(act.binder.getUserId()) != null && act.binder.getPictureForUser(act.binder.getUserId()).visible)
			tv_removeImage.setVisibility(View.VISIBLE);
		else
			tv_removeImage.setVisibility(View.GONE);
		
		editMode = true;
	}

	/**
	 * Returns to read-only mode and reverses every change made by edit().
	 */
	public void display() {
		ll_name.setVisibility(View.VISIBLE);
		ll_edit.setVisibility(View.GONE);
		ll_info.setBackgroundResource(R.drawable.card_shadow);
		ll_options.setVisibility(View.VISIBLE);
		
		tv_email.setTextColor(act.getResources().getColor(R.color.grey_dark));
		tv_pin.setTextColor(act.getResources().getColor(R.color.grey_dark));

		edt_work.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_company, 0, 0, 0);
		edt_title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_title, 0, 0, 0);
		edt_phone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_phone, 0, 0, 0);
		
		// Setting only a flag, with no input class, leaves these fields without a text class while
		// they are read-only.
		edt_work.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edt_title.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edt_work.setFocusable(false);
		edt_work.setFocusableInTouchMode(false);
		edt_work.setLongClickable(false);
		edt_title.setFocusable(false);
		edt_title.setFocusableInTouchMode(false);
		edt_title.setLongClickable(false);
		edt_phone.setFocusable(false);
		edt_phone.setFocusableInTouchMode(false);
		edt_phone.setLongClickable(false);
		
		// Reloads the three fields from the server, so any unsaved text typed in edit mode is
		// replaced.
		gettingData(edt_work, "metaWork");
		gettingData(edt_title, "metaTitle");
		gettingData(edt_phone, "metaPhone");
		
	    InputMethodManager in = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Hides the keyboard that may still be open from edit mode.
	    in.hideSoftInputFromWindow(edt_work.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    
	    invalidatePicture();
	    
	    editMode = false;
	}
	
	/**
	 * Sends each field as a custom meta entry to the user's own feed, UTF-encoded and in the same
	 * grey colour, then switches back to display mode.
	 */
	public void save() {
		String str_business = edt_work.getText().toString();
		String str_title = edt_title.getText().toString();
		String str_phone = edt_phone.getText().toString();
		
		act.binder.ARONetworkFeed_metaCustom(act.binder.getFeedId().getNativeHandle(), 0L, "metaWork", 
				AROUtil.encodeStringToUTF(str_business), Color.parseColor("#5A5A5A"), LTGlobalVariable.setupProfile);
		act.binder.ARONetworkFeed_metaCustom(act.binder.getFeedId().getNativeHandle(), 0L, "metaTitle", 
				AROUtil.encodeStringToUTF(str_title), Color.parseColor("#5A5A5A"), LTGlobalVariable.setupProfile);
		act.binder.ARONetworkFeed_metaCustom(act.binder.getFeedId().getNativeHandle(), 0L, "metaPhone", 
				AROUtil.encodeStringToUTF(str_phone), Color.parseColor("#5A5A5A"), LTGlobalVariable.setupProfile);
		// display() asks the server for the three fields again after the sends.
		display();
	}
	
	/**
	 * Applies a pushed feed update to the matching field; any other field name is ignored.
	 */
	public void invalidate(ARONetworkFeedAction action){
		if(action.field.equals("metaWork"))
			edt_work.setText(action.value.toString());
		else if(action.field.equals("metaTitle"))
			edt_title.setText(action.value.toString());
		else if(action.field.equals("metaPhone"))
			edt_phone.setText(action.value.toString());
	}
	
	/** Display Profile Picture */
	public void displayPicture(Bitmap bmp){
		// A null bitmap shows the placeholder drawable instead.
		if(bmp == null)
			iv_profileImage.setImageResource(R.drawable.image_holder);
		else
			iv_profileImage.setImageBitmap(bmp);
	}
	
	/** Retrieve Profile Picture */
	public void invalidatePicture() {
		// Loads the picture in two stages: first the picture meta, then its thumbnail bundle. If
		// the meta is marked not visible, the placeholder is shown and the second stage is
		// skipped.
		AROHashedRunnable runPicture = new AROHashedRunnable(iv_profileImage.hashCode()) {
			@Override public void run(Object result){
				if(!((ARONetworkFeedAction) result).visible){ displayPicture(null); return; }
				final AROPicture pic = (AROPicture) ((ARONetworkFeedAction) result).value;
				AROHashedRunnable hashedRunnable = new AROHashedRunnable(iv_profileImage.hashCode()) {
					@Override public void run(Object x){
						// A null or non-Bitmap result is ignored, so the current image stays.
						if(x != null && Bitmap.class.isInstance(x)){
							// The thumbnail is 60 dp, converted to pixels by getPixels; the bitmap
							// is cropped square first so the scaling does not stretch it.
							int size = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 60.0F);
							Bitmap bmp = Bitmap.createScaledBitmap(LTGlobalVariable.getSquareBitmap((Bitmap)x), size, size, true);
							// The scaled bitmap is cached in the binder against this picture
							// before it is shown.
							act.binder.putProfileThumbnailCache(pic, bmp);
							iv_profileImage.setImageBitmap(bmp);
						}
					}
				};				
				act.bundleMap.getProfileThumbnailBundle(pic, hashedRunnable, iv_profileImage);
			}
		};
		act.metaMap.getMetaPicture("mpic", act.binder.getUserId(), runPicture, act.bundleMap);
	}

	public void toggleConnection(int connectionStatus) {
		// Enabled only when the status equals CONNECTION_ONLINE; every other status disables
		// password change.
		tv_changePass.setEnabled(connectionStatus == LTGlobalVariable.CONNECTION_ONLINE);
	}
}
