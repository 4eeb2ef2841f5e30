/*
 * Drives one chat screen from service callbacks. Once the binder has no pending requests,
 * finishedLoading takes the current conversation, builds the meta and bundle maps, sets the title
 * and adds the chat fragment. After that the listener sends actions for this conversation to the
 * fragment. A new message elsewhere triggers an unread-count request and a toast, and connection
 * events update the status bar. The fragment sets imgPath and reads pic; onActivityResult fills
 * pic on a worker thread, then shows the preview on the UI thread.
 */
package com.calsalio.locktalk.conversation.chat;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.calsalio.android.object.AROConversationAction;
import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROPicture;
import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROServiceListener;
import com.calsalio.locktalk.AROFragmentActivity;
import com.calsalio.locktalk.LTBundleMap;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.LTMetaMap;
import com.calsalio.locktalk.R;
import com.calsalio.locktalk.conversation.contributors.LTConversationContributorActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hosts the chat fragment for the conversation the binder holds (binder.getConversation()) and
 * passes it this conversation's actions and contributor changes.
 */
public class LTConversationChatActivity extends AROFragmentActivity {

	// Our state Members
	LTGlobalVariable app;
	/**
	 * Null until finishedLoading. The listener reads it only after fragment != null, and fragment
	 * is assigned after conv in that same call.
	 */
	AROConversationListAction conv;
	// The picture waiting to be sent, and the camera's output file (set by the fragment).
	AROPicture pic;
	String imgPath;

	// class Members
	LTMetaMap metaMap;
	LTBundleMap bundleMap;

	// Our View Members
	ActionBar actionBar;
	RelativeLayout rl_statusBar;
	RelativeLayout rl_contentFrame;

	// our Fragment Members
	LTConversationChatFragment fragment;

	public LTConversationChatActivity() {
		// The listener is set in the constructor so it exists before the service binds.
		eventDispatch = new AROServiceListener() {
			@Override
			public void newConversationAction(final AROConversationAction act, AROid objectId, long tag, byte flags) {
				// Tag 31 carries this screen's first page and live events, tag 32 the older pages.
				// Other tags are the service's own searches and counts.
				if (fragment != null && (tag == LTGlobalVariable.gettingConversationActions || tag == LTGlobalVariable.gettingIncrementalLoading)) {
					// A null action also reaches the fragment; otherwise only actions whose convId
					// matches this screen's conversation do.
					if (act == null || conv.objectId.equals(act.convId))
						fragment.newAction(act, flags, tag);
				}

				// A new message in another conversation shows a toast that opens it, as in the
				// other screens. The unread count is requested with tag 38, which is skipped here.
				if (flags != LTGlobalVariable.EVENT_FLAG_EMPTY && act.actionTag.equals("amsg")
						&& binder.getRequestCounter() == 0 && tag != LTGlobalVariable.gettingConversationUnreadMessages) {
					AROConversationListAction acla = binder.getConvMap(act.convId);
					if (acla.contributorMap.containsKey(binder.getUserId())) {
						// Only messages after both the user's last view and the conversation's
						// last clear are counted, because the later of the two is used as the
						// threshold.
						long threshold = Math.max(acla.contributorMap.get(binder.getUserId()).viewedTime, acla.lastCleared);
						binder.AROConversation_countUnreadMessagesForContributor(acla.objectId.getNativeHandle(), binder.getUserId()
								.getNativeHandle(), threshold, LTGlobalVariable.gettingConversationUnreadMessages);

						// The toast needs a message newer than the user's last view of its
						// conversation, and that conversation must not be the one open in the
						// binder.
						if (acla.contributorMap.get(binder.getUserId()).viewedTime < act.timestamp) {
							if (binder.getConversation() == null || !act.convId.equals(binder.getConversation().objectId)) {
								Runnable run = new Runnable() {
									@Override
									public void run() {
										// The conversation is looked up again when run executes,
										// so the map entry at that moment is opened, not the one
										// seen when the message arrived.
										LTGlobalVariable.openConversation(LTConversationChatActivity.this,
												binder.getConvMap(act.convId), true);
									}
								};
								app.showToastWith(LTConversationChatActivity.this, 0, "You recieved a new message.", run, R.raw.in_app_notification);
							}
						}
					}
				}
			}

			@Override
			public void newConversationContributorAction(AROConversationContributorAction act, AROid objectId, long tag, byte flags) {
				// Tag 87 is the service's initial contributor load. A live change of the current
				// user reloads the chat, which enables or disables input; a change of anyone else
				// adds the leave rows and disables input when no one else is left.
				if (fragment != null && tag != LTGlobalVariable.firstConversationContributor && conv.objectId.equals(objectId)) {
					if (act.contributorId.equals(binder.getUserId())) {
						fragment.refreshConversation();
					} else {
						fragment.checkLeft();
						fragment.checkLastOne();
					}
				}
			}

			@Override
			public void serviceLevelHandler(int serviceLevel, boolean deadlinePassed, int code, long tag) {
				// Code 11 closes the screen and code 1 is ignored.
				if (code == LTGlobalVariable.CODE_AUTHENTICATION_FAILED) {
					finish();
				} else if (code != LTGlobalVariable.CODE_CANCELLED) {
					// Status reports for other tags leave the bar as it is.
					if (LTGlobalVariable.isTagConnectionController(tag)) {
						LTGlobalVariable.updateStatusBar(LTConversationChatActivity.this, serviceLevel, rl_statusBar,
								rl_contentFrame);
					}
				}
			}
		};
	}

	@Override
	protected void bindSuccess() {
		// With requests still pending, finishedLoading is not called here.
		if (binder.getRequestCounter() == 0)
			finishedLoading();

		// This runs on every bind, even when loading is still pending, so the bar shows the
		// current connection at once.
		LTGlobalVariable.setStatusBar(binder.getConnectionStatus(), rl_statusBar, rl_contentFrame);
	}

	@Override
	protected void finishedLoading() {
		// The fragment reads conv and both maps when its view is built.
		conv = binder.getConversation();
		// New maps are built each time finishedLoading runs, and nothing from an earlier build is
		// reused.
		metaMap = new LTMetaMap(binder);
		bundleMap = new LTBundleMap(binder, this);
		// This must come after the maps are built, because both title lookups go through metaMap.
		initTitle();
		initFragments();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_child);
		// app is kept for the in-app toast raised by the listener.
		app = (LTGlobalVariable) getApplication();

		initActionBar();

		rl_statusBar = (RelativeLayout) findViewById(R.id.rl_status_bar);
		rl_contentFrame = (RelativeLayout) findViewById(R.id.content_frame);
	}

	public void initActionBar() {
		actionBar = getActionBar();
		// Enable the Up button
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		actionBar.setIcon(R.drawable.icon_lock);
		// The loading text stays until initTitle replaces it after binding finishes.
		actionBar.setTitle(R.string.loading);
	}

	/**
	 * Same title as the conversation list row: in a group the label, or else the others' first
	 * names; otherwise the other person's full name.
	 */
	private void initTitle() {
		// Every contributor except the current user; these are the ids whose names can make up the
		// title.
		ArrayList<AROid> uuids = new ArrayList<AROid>();
		for (AROid uuid : conv.contributorMap.keySet()) {
			if (!uuid.equals(binder.getUserId())) {
				uuids.add(uuid);
			}
		}

		// More than two contributors counts as a group and uses the label or a list of names.
		if (conv.contributorMap.size() > 2) {
			if (conv.label != null) {
				actionBar.setTitle(conv.label);
			} else {
				// Every call to run appends one result and rebuilds the whole title. For example,
				// after results A and then B the title becomes "A, B". The runnable is keyed by
				// the action bar's hashCode.
				metaMap.getMetaGroup("metaFirstName", uuids, new AROHashedRunnable(actionBar.hashCode()) {
					private ArrayList<Object> responses = new ArrayList<Object>();

					@Override
					public void run(Object result) {
						responses.add(result);
						String names = "";
						for (Object resp : responses) {
							// Only the first name goes in without a leading comma, because names
							// is still empty at that point.
							names = new StringBuilder().append(names).append(names.length() > 0 ? ", " + resp : resp).toString();
						}
						actionBar.setTitle(names);
					}
				});
			}
		} else if (uuids.size() > 0) {
			// The first other id's full name is sent to the action bar. If there is no other id,
			// the title stays at loading.
			metaMap.getFullName(uuids.get(0), actionBar);
		}
	}

	public void initFragments() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// On recreation an existing fragment is kept, and the fragment field is not set here.
		if (fragmentManager.findFragmentById(R.id.content_frame) == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragment = new LTConversationChatFragment();
			fragmentTransaction.add(R.id.content_frame, fragment);
			fragmentTransaction.commit();
			// Runs the add at once, so the fragment's list exists before the first action arrives.
			fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Called by the fragment when the picture viewer opens: the emoji popup and the soft keyboard
	 * are closed so they do not cover it.
	 */
	public void openGallery() {
		fragment.emojiKeyboard.dismissEmojiKeyboard();
		InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// hideSoftInputFromWindow needs a token from a view in the window, so the message field's
		// token is used.
		keyboard.hideSoftInputFromWindow(fragment.edt_message.getWindowToken(), 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conv_chat_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up acts like back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.check_contributor) {
			// The contributor screen reads the same binder conversation, so no extra is passed in
			// the intent.
			startActivity(new Intent(this, LTConversationContributorActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back first closes the picture viewer, then the emoji popup, and only then the screen.
		if (fragment != null && fragment.gallery) {
			fragment.closeGallery();
			actionBar.setSubtitle(null);
		} else if (fragment == null || !fragment.emojiKeyboard.dismissEmojiKeyboard()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			// The superclass sees only successful results.
			super.onActivityResult(requestCode, resultCode, data);

			String path = "";
			// 128 is the camera, which wrote to imgPath; 132 is the gallery chooser.
			if (requestCode == LTGlobalVariable.ACTIVITY_TAKEPICTURE) {
				path = imgPath;
			} else if (requestCode == LTGlobalVariable.ACTIVITY_IMPORTPICTURE) {
				// For the gallery the path comes from the Uri in data. For any other request code
				// the path stays empty.
				path = LTGlobalVariable.getPath(data.getData(), this);
			}

			final File imageFile = new File(path);

			// Fetches a 16-byte id from the server, makes the picture from a JPEG at quality 90,
			// then shows it in the fragment's preview. Any failure is swallowed and pic stays as
			// it was.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HttpClient httpclient = new DefaultHttpClient();
						HttpGet httpget = new HttpGet("http://web.service.example:60001/UUID");
						HttpEntity httpEntity = httpclient.execute(httpget).getEntity();

						if (httpEntity != null) {
							InputStream inputStream = httpEntity.getContent();
							byte[] uuid = new byte[16];
							// The first bytes of the response body, up to 16, become the picture's
							// id.
							inputStream.read(uuid);

							ByteArrayOutputStream bStream = new ByteArrayOutputStream();
							// The same decoded bitmap is compressed into the picture's bytes and
							// also shown in the preview.
							final Bitmap thumbPic = LTGlobalVariable.decodeFile(imageFile, 300);
							thumbPic.compress(Bitmap.CompressFormat.JPEG, 90, bStream);
							final AROPicture picture = new AROPicture(uuid, bStream.toByteArray());

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// pic and the preview change together on the UI thread, where
									// the fragment reads them.
									pic = picture;
									fragment.showPicture(thumbPic);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
