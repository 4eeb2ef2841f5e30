/*
 * Collects a new account's names, email and password, plus optional work, title, phone and
 * picture. Fields are checked as focus leaves them and again on confirm, and then a registration
 * request is posted on a background thread. On a success reply, the signup block, the credentials
 * and an open service level go to AROService, and the listener built in the constructor answers
 * the resulting service-level and login events. When bindSuccess sees no outstanding binder
 * requests, finishedLoading sends the picture and profile metadata, sets a pin-dialog flag and
 * opens the conversation screen. A chosen picture is prepared by a thread parked in threadSend,
 * which starts at once if the binder is bound, or later from bindSuccess.
 */
package com.calsalio.locktalk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalio.android.AROUtil;
import com.calsalio.android.object.AROAccountAction;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.android.object.AROidListAction;
import com.calsalio.android.service.AROService;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.AROActivity;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.conversation.LTConversationActivity;
import com.calsalio.locktalk.service.LTService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The activity is both the click listener for the confirm and picture-caption views and the focus
 * listener for the five validated fields, so both callbacks compare the view against those fields.
 */
public class LTSignUpActivity extends AROActivity implements View.OnClickListener, View.OnFocusChangeListener {
	LTGlobalVariable app;

	Activity activity;

	TextView tv_comfirm;
	TextView tv_picture_caption;
	EditText edt_fname;
	EditText edt_lname;
	EditText edt_email;
	EditText edt_work;
	EditText edt_password;
	EditText edt_repassword;
	ImageView iv_profile_pic;
	EditText edt_title;
	EditText edt_phone;
	RelativeLayout rl_loading;

	String str_fname;
	String str_lname;
	String str_credentials;
	String str_email;
	String str_company;
	String str_password;
	String str_repassword;

	/**
	 * The file path the camera is told to write into, set by getImageUri and read back in
	 * onActivityResult for a camera result.
	 */
	String imgPath;

	/**
	 * The prepared profile picture, or null. It is set on the picture thread and cleared by the
	 * dialog's remove option, and while it is non-null finishedLoading uploads it and the dialog
	 * offers removal.
	 */
	AROPicture pic;

	/**
	 * The accept and cancel icons are bounded to a 24dp square, converted to pixels here, so every
	 * status icon has the same size whatever the drawable's own size is.
	 */
	int iconSize = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 24);

	/**
	 * A Thread can be started only once, so every place that starts this thread sets the field
	 * back to null right after.
	 */
	Thread threadSend;
	long timestamp;

	@Override
	protected void bindSuccess() {
		// A picture thread left pending by onActivityResult before the binding is started now.
		if (threadSend != null) {
			threadSend.start();
			threadSend = null;
		}
		// With no requests pending on the binder, the profile step runs at once.
		if (binder.getRequestCounter() == 0) {
			finishedLoading();
		}
	}

	@Override
	protected void finishedLoading() {
		if (pic != null) {
			binder.ARONetworkFeed_setProfilePicture(binder.getFeedId().getNativeHandle(), pic, LTGlobalVariable.gettingNewProfileFeed);
		}
		// Each optional field is sent as a custom meta entry only when its trimmed text is not
		// empty. For example, a work field of three spaces trims to "" and is skipped.
		String work = edt_work.getText().toString().trim();
		if (!TextUtils.isEmpty(work)) {
			binder.ARONetworkFeed_metaCustom(binder.getFeedId().getNativeHandle(), 0, "metaWork", AROUtil.encodeStringToUTF(work), Color.parseColor("#5A5A5A"), LTGlobalVariable.setupProfile);
		}
		String title = edt_title.getText().toString().trim();
		if (!TextUtils.isEmpty(title)) {
			binder.ARONetworkFeed_metaCustom(binder.getFeedId().getNativeHandle(), 0, "metaTitle", AROUtil.encodeStringToUTF(title), Color.parseColor("#5A5A5A"), LTGlobalVariable.setupProfile);
		}
		String phone = edt_phone.getText().toString().trim();
		if (!TextUtils.isEmpty(phone)) {
			binder.ARONetworkFeed_metaCustom(binder.getFeedId().getNativeHandle(), 0, "metaPhone", AROUtil.encodeStringToUTF(edt_phone.getText().toString()), Color.parseColor("#5A5A5A"), LTGlobalVariable.setupProfile);
		}

		// commit writes the flag synchronously, so it is stored before the conversation screen is
		// started.
		getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("signup_pin_dialog", true).commit();

		Intent intent = new Intent();
		intent.setClass(activity, LTConversationActivity.class);
		activity.startActivity(intent);
		// Finishing removes the sign-up screen, so going back from the conversation screen does
		// not return here.
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Restoring imgPath in onCreate makes it available before onActivityResult, which the
		// system delivers after the activity is recreated.
		if (icicle != null)
			imgPath = icicle.getString("imgPath");

		setContentView(R.layout.activity_create_account);

		app = (LTGlobalVariable) getApplication();
		initSignUp();
		setVariables();
		if (threadSend != null) {
			threadSend.start();
			threadSend = null;
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept for the camera's answer, which may reach a recreated screen.
		outState.putString("imgPath", imgPath);
	}

	/**
	 * Must run after setContentView, because findViewById searches that layout. It also sets
	 * activity, which the click handlers and worker threads use.
	 */
	public void initSignUp() {
		activity = this;

		getActionBar().setTitle("Create Account");
		// Get rid of Huge icon
		getActionBar().setIcon(android.R.color.transparent);

		tv_comfirm = (TextView) findViewById(R.id.tv_comfirm);
		iv_profile_pic = (ImageView) findViewById(R.id.iv_profile_picture);
		tv_picture_caption = (TextView) findViewById(R.id.tv_picture_caption);
		edt_fname = (EditText) findViewById(R.id.edt_firstname);
		edt_lname = (EditText) findViewById(R.id.edt_lastname);
		edt_email = (EditText) findViewById(R.id.edt_email);
		edt_work = (EditText) findViewById(R.id.edt_work);
		edt_title = (EditText) findViewById(R.id.edt_title);
		edt_phone = (EditText) findViewById(R.id.edt_phone);
		edt_password = (EditText) findViewById(R.id.edt_password);
		edt_repassword = (EditText) findViewById(R.id.edt_repassword);
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);

	}

	/**
	 * The views must already be found by initSignUp. Work, title and phone get no listeners, so
	 * they are never validated.
	 */
	public void setVariables() {
		tv_comfirm.setOnClickListener(this);
		tv_picture_caption.setOnClickListener(this);
		edt_fname.setOnFocusChangeListener(this);
		edt_fname.addTextChangedListener(new ViewTextWatcher(edt_fname));
		edt_lname.setOnFocusChangeListener(this);
		edt_lname.addTextChangedListener(new ViewTextWatcher(edt_lname));
		edt_email.setOnFocusChangeListener(this);
		edt_email.addTextChangedListener(new ViewTextWatcher(edt_email));
		edt_password.setOnFocusChangeListener(this);
		edt_password.addTextChangedListener(new ViewTextWatcher(edt_password));
		edt_repassword.setOnFocusChangeListener(this);
		edt_repassword.addTextChangedListener(new ViewTextWatcher(edt_repassword));

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			isValid((EditText) v);
		}
	}

	/**
	 * Returns true only when the field passes its rule, and sets a right-hand accept or cancel
	 * icon as a side effect. A view that is none of the five checked fields gets no icon and
	 * returns false.
	 */
	private boolean isValid(EditText v) {
		boolean isValid = false;
		String text = v.getText().toString().trim();

		if (v == edt_fname || v == edt_lname) {
			Drawable status;
			if (TextUtils.isEmpty(text)) {
				status = getResources().getDrawable(R.drawable.icon_cancel);
			}
			else {
				status = getResources().getDrawable(R.drawable.icon_accept);
				isValid = true;
			}
			status.setBounds(0, 0, iconSize, iconSize);
			v.setCompoundDrawables(null, null, status, null);
		}
		if (v == edt_password) {
			Drawable status = null;
			// Checks the trimmed text, so only inner spaces count. For example, "abc de" is six
			// characters but fails for the space, and "abcde" fails for length.
			if (TextUtils.isEmpty(text) || text.contains(" ") || text.length() < 6) {
				status = getResources().getDrawable(R.drawable.icon_cancel);
			}
			else {
				status = getResources().getDrawable(R.drawable.icon_accept);
				isValid = true;
			}
			status.setBounds(0, 0, iconSize, iconSize);
			v.setCompoundDrawables(null, null, status, null);
		}
		if (v == edt_repassword) {
			Drawable status = null;
			// Compares both values after trimming, so "secret1 " confirms "secret1". The length
			// test stops two empty fields from counting as a match.
			if (text.equals(edt_password.getText().toString().trim()) && text.length() >= 6) {
				status = getResources().getDrawable(R.drawable.icon_accept);
				isValid = true;
			}
			else {
				status = getResources().getDrawable(R.drawable.icon_cancel);
			}
			status.setBounds(0, 0, iconSize, iconSize);
			v.setCompoundDrawables(null, null, status, null);
		}
		if (v == edt_email) {
			Drawable status = getResources().getDrawable(R.drawable.icon_cancel);
			if (!TextUtils.isEmpty(text)) {
				// find accepts a match anywhere in the text, not only one covering the whole
				// string.
				Matcher matcher = LTGlobalVariable.EMAIL_ADDRESS_REGEX.matcher(text);
				if (matcher.find()) {
					status = getResources().getDrawable(R.drawable.icon_accept);
					isValid = true;
				}
			}
			status.setBounds(0, 0, iconSize, iconSize);
			v.setCompoundDrawables(null, null, status, null);
		}
		return isValid;
	}

	/**
	 * Clears the status icon on every edit, so a stale verdict does not stay shown until the next
	 * focus change. The confirm field is the one exception, and it shows accept as soon as its raw
	 * text equals the password's.
	 */
	private class ViewTextWatcher implements TextWatcher {
		private EditText view;

		private ViewTextWatcher(EditText view) {
			super();
			this.view = view;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Passing zero resource ids removes all four compound drawables.
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if (view == edt_repassword && edt_repassword.getText().toString().equals(edt_password.getText().toString())) {
				Drawable status = getResources().getDrawable(R.drawable.icon_accept);
				status.setBounds(0, 0, iconSize, iconSize);
				edt_repassword.setCompoundDrawables(null, null, status, null);
			}
		}
	}

	@Override
	public void onClick(View v) {

		if (v == tv_picture_caption) {
			final Dialog dialog = new Dialog(this, R.style.AlertDialogStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.dialog_attach_picture);

			TextView takeNew = (TextView) dialog.findViewById(R.id.tv_attach_new);
			TextView getPic = (TextView) dialog.findViewById(R.id.tv_attach_lib);
			TextView remove = (TextView) dialog.findViewById(R.id.tv_attach_remove);

			remove.setVisibility(View.GONE);
			// Removal is offered only when a picture has already been prepared.
			if (pic != null) remove.setVisibility(View.VISIBLE);

			takeNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Take a picture and pass the output
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// getImageUri also stores imgPath as a side effect, which onActivityResult
					// later needs to find the camera's file.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri(activity));
					// Start the Intent
					activity.startActivityForResult(takePictureIntent, LTGlobalVariable.ACTIVITY_TAKEPICTURE);

					dialog.dismiss();
				}
			});
			getPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), LTGlobalVariable.ACTIVITY_IMPORTPICTURE);

					dialog.dismiss();
				}
			});
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With pic null, finishedLoading uploads no picture, and the caption is shown
					// again in place of the preview.
					pic = null;
					tv_picture_caption.setVisibility(View.VISIBLE);
					iv_profile_pic.setImageResource(0);
				}
			});
			dialog.show();
		}
		else if (v == tv_comfirm) {
			// check all text are correct text format
			isValid(edt_fname);
			isValid(edt_lname);
			isValid(edt_email);
			isValid(edt_password);
			isValid(edt_repassword);
			if (isValid(edt_fname) && isValid(edt_lname)) {
				if (!isValid(edt_email)) {
					Toast.makeText(getBaseContext(), "You must include a valid email", Toast.LENGTH_SHORT).show();
				}
				else if (!isValid(edt_password)) {
					// Because isValid failed, the trimmed password has a space, is empty, or is
					// shorter than six, and an empty password falls into the length message.
					str_password = edt_password.getText().toString().trim();
					if (str_password.contains(" ")) Toast.makeText(getBaseContext(), "Your password cannot contain spaces", Toast.LENGTH_SHORT).show();
					else if (str_password.length() < 6) Toast.makeText(getBaseContext(), "Your password must be at least 6 characters", Toast.LENGTH_SHORT).show();
				}
				else if (!isValid(edt_repassword)) {
					Toast.makeText(getBaseContext(), "Your password does not match.", Toast.LENGTH_SHORT).show();
				}
				else {
					// Disables confirm and shows the loading view so a second request cannot
					// start. Only the failure paths below restore them.
					tv_comfirm.setClickable(false);
					rl_loading.setVisibility(View.VISIBLE);

					str_fname = edt_fname.getText().toString().trim();
					str_lname = edt_lname.getText().toString().trim();
					str_email = edt_email.getText().toString().trim();
					str_password = edt_password.getText().toString().trim();
					str_repassword = edt_repassword.getText().toString().trim();
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								String username, password_hash;
								String firstname, lastname;

								username = str_email;
								firstname = str_fname;
								lastname = str_lname;
								// The password is hashed through LTService before sending, while
								// setCredentials below receives the unhashed password.
								password_hash = LTService.AROUtil_hashStringToString(str_password);

							    String send = "https://app.example:443/p_register";
							    DefaultHttpClient httpclient = new DefaultHttpClient();
							    
							    // Assemble the body
							    HttpPost httppost = new HttpPost(send);
							    
							    JSONObject jObject = new JSONObject();
							    // Each value is URL-encoded before it goes into the JSON. For
							    // example, a space becomes "+" and an apostrophe becomes "%27".
							    jObject.put("username", URLEncoder.encode(username, "UTF-8"));
							    jObject.put("password", URLEncoder.encode(password_hash, "UTF-8"));
							    jObject.put("firstname", URLEncoder.encode(firstname, "UTF-8"));
							    jObject.put("lastname", URLEncoder.encode(lastname, "UTF-8"));
							    
							    // Send the request
							    httppost.setEntity(new StringEntity(jObject.toString()));
							    httppost.setHeader("Content-type", "application/json");
							    
							    HttpResponse response = httpclient.execute(httppost);
							    
						        byte[] output = EntityUtils.toByteArray(response.getEntity());
						        
						        // The first byte of the reply body selects success, and on failure
						        // the second byte selects the message.
						        if(output[0] == (byte)0x31) // '1' - OK
						        {
						        	// On success the views are not reset here. The flow continues
						        	// through the listener's service-level and account events.
						        	AROService.AROUtil_processSignupBlock(output, output.length);
						        	AROService.AROAuthenticator_setCredentials(str_email, str_password);
						        	AROService.AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT);
						        }
						        else
						        {
						        	final String messageText;
						        	if(output[1] == (byte)0x53) // 'S'
						        		messageText = "Server error";
						        	else if(output[1] == (byte)0x55) // 'U'
						        		messageText = "Email in use or invalid format";
						        	else
						        		messageText = "Unknown error";
						        	
						        	// The toast and view changes are posted to the UI thread
						        	// because this code runs on the worker thread.
						        	activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getBaseContext(), messageText, Toast.LENGTH_SHORT).show();
											tv_comfirm.setClickable(true);
											rl_loading.setVisibility(View.GONE);							
										}
						        	});
						        }
							}
							catch (Exception e)
							{
								e.printStackTrace();
								// Views may only be touched on the UI thread
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										tv_comfirm.setClickable(true);
										rl_loading.setVisibility(View.GONE);
									}
								});
							}
						}	
					}).start();
					
					
				}
			}
			else {
				Toast.makeText(getBaseContext(), "You must include a first and last name", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns a file URI for a new JPEG in a folder under the external storage root, creating only
	 * the last folder level if it is missing.
	 */
	public Uri getImageUri(Activity act) {
		// SD CARD ROOT
		String path = Environment.getExternalStorageDirectory() + "/DCIM/LockTalk/";

		File dir = new File(path);
		if (!dir.exists()) dir.mkdir();

		// Create a media file name
		// For unique file name appending current timeStamp with file name
		java.util.Calendar cal = Calendar.getInstance();
		String filename = "";
		// The name has second resolution, for example 15 characters as yyyyMMdd_HHmmss, so two
		// captures in the same second get the same file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		filename = sdf.format(cal.getTime());

		File file = new File(path, filename + ".jpg");

		Uri imgUri = Uri.fromFile(file);

		this.imgPath = imgUri.getPath();

		return imgUri;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Cancelled or failed results are ignored entirely, including the call to super.
		if (resultCode == RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);

			// Create the File where the photo should go

			String path = "";
			// The camera result uses the path chosen before capture, and a gallery result is
			// resolved from its content URI through LTGlobalVariable.getPath. Any other request
			// code leaves the path empty.
			if (requestCode == LTGlobalVariable.ACTIVITY_TAKEPICTURE) {
				path = imgPath;
			}
			else if (requestCode == LTGlobalVariable.ACTIVITY_IMPORTPICTURE) {
				Uri selectedImageUri = intent.getData();
				path = LTGlobalVariable.getPath(selectedImageUri, this);
			}

			final File imageFile = new File(path);

			threadSend = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpClient httpclient = new DefaultHttpClient();

						HttpGet httpget = new HttpGet("http://app.example:60001/UUID");

						// Execute HTTP Get Request
						HttpResponse response = httpclient.execute(httpget);
						HttpEntity httpEntity = response.getEntity();

						if (httpEntity != null) {
							InputStream inputStream = httpEntity.getContent();

							// A single read fills up to 16 bytes from the response, which become
							// the picture's id in AROPicture.
							byte[] uuid = new byte[16];
							inputStream.read(uuid);

							ByteArrayOutputStream bStream = new ByteArrayOutputStream();

							// The file is decoded through LTGlobalVariable.decodeFile and
							// recompressed as a JPEG at quality 90. Those bytes, not the original
							// file, are what is uploaded.
							final Bitmap bitmap = LTGlobalVariable.decodeFile(imageFile, 300);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bStream);
							pic = new AROPicture(uuid, bStream.toByteArray());

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The preview shows a square version of the bitmap, and the
									// caption is hidden so the preview replaces it.
									iv_profile_pic.setImageBitmap(LTGlobalVariable.getSquareBitmap(bitmap));

									tv_picture_caption.setVisibility(View.GONE);
								}
							});
						}

					}
					catch (Exception e) {
					}
				}
			});
			// Without a bound binder the thread stays in threadSend until bindSuccess starts it.
			if (binder != null) {
				threadSend.start();
				threadSend = null;
			}

		}
	}

	public LTSignUpActivity() {
		// The listener is assigned in the constructor so it is in place before any binding can
		// deliver events.
		eventDispatch = new AROServiceListener() {

			@Override
			public void newListAction(AROidListAction listAction, AROid feedId, long networkTag, byte priority) {
				if (listAction != null) {
					if (listAction.actionTag.equals("ApolloNetworkFeed")) {

					}
				}
			}
			
			@Override
			public void newAccountAction(AROAccountAction accountAction, long networkTag)
			{
				// After a successful login, the email is stored as the previous login and the user
				// record is loaded under its tag.
				if(accountAction.type == LTGlobalVariable.SERVER_EVENT_LOGIN_SUCCEEDED)
				{
					SharedPreferences settings = LTSignUpActivity.this.getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					editor.putString(LTGlobalVariable.PROPERTY_PREV_LOGIN, edt_email.getText().toString());
					editor.commit();
					
					binder.AROUserRecord_setNetworkTag(LTGlobalVariable.TAG_LOAD_USERRECORD);
					binder.AROUserRecord_load(LTGlobalVariable.TAG_LOAD_USERRECORD);
				}
			}

			@Override
			public void serviceLevelHandler(int serviceLevel, boolean deadlinePassed, int error, long networkTag) {
				// An authentication failure shows a toast and a cancelled request is ignored. For
				// any other result the network tag tells which stage replied.
				if(error == LTGlobalVariable.CODE_AUTHENTICATION_FAILED)
	                Toast.makeText(getBaseContext(), "Authentication Failed.", Toast.LENGTH_SHORT).show();
				else if(error != LTGlobalVariable.CODE_CANCELLED)
				{
					// This answers the open-level request made after a successful signup. It
					// re-requests the same level under the EMPTY tag so this branch does not fire
					// again, then starts the object controller and stores the email.
					if(networkTag == LTGlobalVariable.SERV_LVL_CONT && serviceLevel == LTGlobalVariable.SERVICE_LEVEL_OPEN)
					{
	                    AROService.AROServerConnection_setServiceLevel(LTGlobalVariable.SERVICE_LEVEL_OPEN, LTGlobalVariable.SERV_LVL_CONT_EMPTY);
	    				binder.setObjectControllerServiceLevel(LTGlobalVariable.OC_SERVICE_LEVEL_STARTED, LTGlobalVariable.SERV_LVL_OBJ_CONT);

	                	SharedPreferences settings = LTSignUpActivity.this.getSharedPreferences(LTGlobalVariable.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();

	    				editor.putString(LTGlobalVariable.PROPERTY_PREV_LOGIN, edt_email.getText().toString());
	    				editor.commit();
					}
					
					if(networkTag == LTGlobalVariable.SERV_LVL_CONT && serviceLevel == LTGlobalVariable.SERVICE_LEVEL_OFFLINE)
						Toast.makeText(getBaseContext(), "No Access to Internet.", Toast.LENGTH_SHORT).show();
					// The object controller's start reply is re-sent under the EMPTY tag, which
					// closes the chain in the same way as the connection branch above.
					if(networkTag == LTGlobalVariable.SERV_LVL_OBJ_CONT && serviceLevel == LTGlobalVariable.OC_SERVICE_LEVEL_STARTED)    				
	    				binder.setObjectControllerServiceLevel(LTGlobalVariable.OC_SERVICE_LEVEL_STARTED, LTGlobalVariable.SERV_LVL_OBJ_CONT_EMPTY);
				}
			}
		};
	}
}
