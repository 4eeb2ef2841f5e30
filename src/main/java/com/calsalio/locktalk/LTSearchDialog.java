/*
 * A dialog that looks a user up by a 6-character PIN or an email address. A search posts the query
 * as JSON on a background thread and parses the reply through LTService. Back on the UI thread, it
 * opens an LTContactDialog when exactly one profile comes back. An email query that does not give
 * exactly one match switches the dialog into invite mode. The sendInvitation flag, shared by the
 * text watcher, searchUser and the result handler, decides whether the button searches or sends an
 * invitation.
 */
package com.calsalio.locktalk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsalio.android.object.AROBasicUserProfile;
import com.calsalio.locktalk.service.LTService;

import java.util.ArrayList;
import java.util.regex.Matcher;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LTSearchDialog extends Dialog {

	AROFragmentActivity act;
	LTService.LTServiceBinder binder;
	LTGlobalVariable app;
	LTMetaMap metaMap;
	LTBundleMap bundleMap;
	TextView tv_title, tv_search;
	TextView tv_msg;
	EditText edt_search;
	public LTContactDialog cDialog;
	ProgressBar pb_loading;
	AROBasicUserProfile userProfile;
	
	/**
	 * Set only after an email search without a single match, and cleared by any edit of the search
	 * text.
	 */
	boolean sendInvitation;

	/**
	 * init shows the dialog before cDialog is assigned; a later search with one match replaces
	 * cDialog with a new contact dialog.
	 */
	public LTSearchDialog(AROFragmentActivity activity, LTService.LTServiceBinder bind, LTMetaMap mMap, LTBundleMap bMap, LTContactDialog cDia) {
		super(activity, R.style.AlertDialogStyle);

		init(activity, bind, mMap, bMap);
		cDialog = cDia;
	}

	private void init(AROFragmentActivity activity, LTService.LTServiceBinder bind, LTMetaMap mMap, LTBundleMap bMap) {
		act = activity;
		binder = bind;
		metaMap = mMap;
		bundleMap = bMap;
		app = (LTGlobalVariable) activity.getApplication();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dialog_add_contacts);
		
		// On screens wider than 350dp the window is fixed to 350dp with wrap-content height;
		// narrower screens keep the layout's own width.
		if (app.getPhoneWidth() > LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 350.0F)) {
			getWindow().setLayout(LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 350.0F),
					WindowManager.LayoutParams.WRAP_CONTENT);
		}

		declareView();
		setVariables();
		// Constructing the dialog therefore also displays it.
		show();
	}

	private void declareView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_msg = (TextView) findViewById(R.id.tv_msg);
		tv_search = (TextView) findViewById(R.id.tv_search);
		edt_search = (EditText) findViewById(R.id.edt_search);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
	}

	private void setVariables() {
		app.postFocusSelectEditText(edt_search);
		
		userProfile = null;
		
		edt_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				//Running when after text is changed
				if (edt_search.getText().length() == 6) {
					tv_search.setTextColor(act.getResources().getColor(R.color.green));
				} else {
					Matcher matcher = LTGlobalVariable.EMAIL_ADDRESS_REGEX.matcher(edt_search.getText().toString());
					if (matcher.find()) {
						tv_search.setTextColor(act.getResources().getColor(R.color.green));
					} else {
						tv_search.setTextColor(act.getResources().getColor(R.color.grey_dark));
					}
				}
				
				// Any edit made in invite mode brings back the search wording, so the next action
				// searches again.
				if (sendInvitation) {
					tv_title.setText(R.string.user_search);
					tv_title.setTextColor(act.getResources().getColor(R.color.grey_dark));
					tv_msg.setText(R.string.enter_pin_or_email);
					tv_search.setText(R.string.search);
					
					sendInvitation = false;
				}
				
			}
			
		});
		
		edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH && tv_search.isEnabled()) {
		        	// Unlike the button, the keyboard action does not check the PIN/email rule
		        	// before searching; like it, it waits while a search is in flight.
		        	searchUser(edt_search, tv_search);
		        }
		        // Returning false leaves the editor action to the default handling.
		        return false;
		    }
		});

		tv_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String query = edt_search.getText().toString();
				// The blank check trims, but the length check does not: " abcde" is six characters
				// and is accepted.
				Matcher matcher = LTGlobalVariable.EMAIL_ADDRESS_REGEX.matcher(query);
				//user can search by email address or by 6 character pin
				if (!TextUtils.isEmpty(query.trim())
						&& (query.length() == 6
						|| matcher.find())) {
					
					InputMethodManager keyboard = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(edt_search.getWindowToken(), 0);
					
					searchUser(edt_search, tv_search);
				}
			}
		});
		
		tv_title.setTypeface(app.get(act, "opensans_semibold"));
		tv_msg.setTypeface(app.get(act, "opensans_light"));
		tv_search.setTypeface(app.get(act, "opensans_semibold"));
	}

	/**
	 * In invite mode this sends an email invitation; when online it starts a background search; in
	 * any other connection state it does nothing.
	 */
	private void searchUser(final EditText edt_search, final TextView tv_search) {
		
		final String query = edt_search.getText().toString();
		// show dialog with contact info
		if (sendInvitation) {
			
			LTGlobalVariable.sendEmailInvitation(act, edt_search);
			
		} else if (binder.getConnectionStatus() == LTGlobalVariable.CONNECTION_ONLINE) {

			// Disabling the button also blocks the keyboard search, which checks isEnabled, until
			// one of the UI callbacks below restores it.
			tv_search.setEnabled(false);
			tv_search.setVisibility(View.INVISIBLE);
			pb_loading.setVisibility(View.VISIBLE);

			Thread search = new Thread(new Runnable() {
				public void run() {
					try {

						String send = "https://search.example:443/p_search";
						DefaultHttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(send);

						// The request body is a one-element JSON array holding {"meta": query}.
						JSONObject jObject = new JSONObject();
						jObject.put("meta", query);
						JSONArray jArray = new JSONArray();
						jArray.put(jObject);

						httppost.setEntity(new StringEntity(jArray.toString()));
						httppost.setHeader("Content-type", "application/json");

						HttpResponse response = httpclient.execute(httppost);
						byte[] searchResponse = EntityUtils.toByteArray(response
								.getEntity());

						final ArrayList<AROBasicUserProfile> userSearch = new ArrayList<AROBasicUserProfile>();

						// Fills userSearch from the raw response bytes, with their length passed
						// explicitly.
						LTService.AROUtil_parseSearchBlockToArray(searchResponse,
								searchResponse.length, userSearch);

						// View changes must run on the UI thread, so the result is handled there.
						act.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								// Only exactly one profile opens the contact dialog. Zero or
								// several results for a non-email query change nothing but the
								// button and spinner.
								if (userSearch.size() == 1) {
									userProfile = userSearch.get(0);

									cDialog = new LTContactDialog(act, binder, metaMap, bundleMap, LTSearchDialog.this);
									cDialog.showContact(userProfile);
									cDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(DialogInterface dialog) {
											// Closing the contact dialog puts focus back on the
											// search field.
											app.postFocusSelectEditText(edt_search);
										}
										
									});
								} else {
									Matcher matcher = LTGlobalVariable.EMAIL_ADDRESS_REGEX.matcher(query);
									if (matcher.find()) {
										tv_title.setText("User Not Found");
										tv_title.setTextColor(act.getResources().getColor(R.color.red));
										tv_msg.setText(R.string.send_invitation);
										tv_search.setText("Invite");
										tv_search.setTextColor(act.getResources().getColor(R.color.green));
										sendInvitation = true;
									}
								}

								// Restores the button and hides the spinner after any result.
								tv_search.setEnabled(true);
								tv_search.setVisibility(View.VISIBLE);
								pb_loading.setVisibility(View.GONE);
							}

						});

					} catch (Exception e) {
						// Any exception from the request, the JSON building or the parsing ends
						// here; only the button and spinner are restored, and no message is shown.
						e.printStackTrace();
						// restore the search button when the request fails
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tv_search.setEnabled(true);
								tv_search.setVisibility(View.VISIBLE);
								pb_loading.setVisibility(View.GONE);
							}
						});
					}
				}
			});
			search.start();

		} 
	}

}
