/*
 * Holds the app-wide constants (preference keys, ports, request tags, service-level and connection
 * codes) and the helpers screens share: an in-app toast with an action button and optional sound,
 * a typeface cache, image path resolution with downsampled and EXIF-rotated decoding, conversation
 * creation, and a connection status bar. Instance members (toast, screen size, font cache) live on
 * the single Application object; everything else is static. Conversation creation first gathers
 * every participant's public key, then calls the binder from a background thread. The status bar
 * flows from updateStatusBar(act, serviceLevel, ...), which stores a connection state in the
 * binder and then lets animateStatusBar choose between sliding in, sliding out, or setting the bar
 * directly.
 */
package com.calsalio.locktalk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calsalio.android.AROAnimationListener;
import com.calsalio.android.object.AROConversationListAction;
import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.AROMetaRequest;
import com.calsalio.android.object.ARONetworkFeedAction;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.android.object.AROPKey;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.conversation.chat.LTConversationChatActivity;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LTGlobalVariable extends Application
{	
	public static final String SHARED_PREFS_NAME = "com.calsalio.locktalk.prefs";
	public static final String PROPERTY_DID = "device_id";
	public static final String PROPERTY_PKEY = "pKey";
	public static final String PROPERTY_CERT = "cert";
	public static final String PROPERTY_NEED_UPDATE = "needUpdate";
	public static final String PROPERTY_NEED_UPDATE_VERSIONCODE = "versionCode";
	public static final String PROPERTY_PREV_LOGIN = "prevLogin";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_GCM_REG_ID = "gcm_registration_id";

	/**
	 * Evaluated once when the class is initialised and not final, so it stays fixed for the
	 * process unless something reassigns it.
	 */
	public static long DISTANT_FUTURE = System.currentTimeMillis() * 1000L * 2L;
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String SERVER_ADDRESS = "203.0.113.10";
	public static final int HTTP_PORT = 60001;
	public static final int SERVER_PORT = 60217;
	public static final int SEARCH_PORT = 443;
	
	public static final boolean REQUIRES_LICENSE_VALIDATION = true;
	
	public static final int ACTIVITY_TAKEPICTURE = 128;
	public static final int ACTIVITY_IMPORTPICTURE = 132;
    
    public static final long SERV_LVL_CONT = 1;
    public static final long SERV_LVL_CONT_LOAD = 2;
    /**
     * Evaluates to -1; isTagConnectionController accepts this tag and SERV_LVL_CONT (1).
     */
    public static final long SERV_LVL_CONT_EMPTY = SERV_LVL_CONT * -1;
    
    /**
     * Evaluates to 101.
     */
    public static final long SERV_LVL_OBJ_CONT = SERV_LVL_CONT + 100;
    public static final long SERV_LVL_OBJ_CONT_EMPTY = 100;
    public static final long TAG_SEARCH_META =  55;
    public static final long TAG_LOAD_USERRECORD =  66;
    public static final long TAG_LOAD_PICTURE = 88;
	public static final String BROADCAST_FINISHED = "com.calsalio.locktalk.broadcast.finished";
	public static final String BROADCAST_LOGOUT = "com.calsalio.locktalk.broadcast.logout";

    public static final String PROPERTY_CONVERSATION = "conversation";
    public static final String PROPERTY_CONTACTS_TUTORIAL = "contacts_tutorial";
    public static final String PROPERTY_CONVERSATION_TUTORIAL = "conversation_tutorial";
    
    public static final int LISTVIEW_FAST_SCROLL = 30;

    public static final String PROPERTY_ONLINE_TIME = "online_time";
    
	/**
	 * Numeric request tags handed to the binder so results can be routed back;
	 * makingNewConversationList is the tag passed when openCreateConversation creates a
	 * conversation, so the values must stay distinct.
	 */
	public static final long setupProfile = 10;
	public static final long gettingNewProfileFeed = 13;
	public static final long setupPicture = 41;
	
	public static final long friendActions = 25;
	public static final long newFriendActions = 20;
	public static final long gettingNetworkFeedActions = 1;
	public static final long gettingListOfConversation = 30;
	public static final long gettingConversationActions = 31;
	public static final long gettingIncrementalLoading = 32;
	public static final long makingNewConversationList = 33;
	public static final long gettingCountOfConversation = 34;
	public static final long gettingInitialConversationActions = 35;
	public static final long firstLoadListOfConversation = 36;
	public static final long firstConversationUnreadMessages = 37;
	public static final long gettingConversationUnreadMessages = 38;
	public static final long firstConversationContributor = 87;
	
	/**
	 * Distinct powers of two, so several flags fit in one byte; for example FIRST | LAST gives 3.
	 */
	public static final byte EVENT_FLAG_NONE = 0;
	public static final byte EVENT_FLAG_FIRST = 1;
	public static final byte EVENT_FLAG_LAST = 2;
	public static final byte EVENT_FLAG_EMPTY = 4;
	public static final byte EVENT_FLAG_SINGLE = 8;
	
	public static final int CONVERSATION_PAGE_SIZE = 50;
	
	
	public static final int SERVER_EVENT_LOGIN_SUCCEEDED = 0;
	public static final int SERVER_EVENT_IDENTIFICATION_SUCCEEDED = 1;
	public static final int SERVER_EVENT_LOGIN_FAILED =2;
	public static final int SERVER_EVENT_IDENTIFICATION_FAILED = 3;
	public static final int SERVER_EVENT_CHANGE_PW_SUCCEEDED = 6;
	public static final int SERVER_EVENT_CHANGE_PW_FAILED = 7;
	public static final int SERVER_EVENT_PREFS = 8;
	public static final int SERVER_EVENT_PREFS_UPDATE_ACK = 9;
	public static final int SERVER_EVENT_PREFS_UPDATE_ERR = 10;
	
	public static final short ERROR_CODE_UNKNOWN = 0;
	public static final short ERROR_CODE_LOGIN_CREDENTIALS = 1;
	public static final short ERROR_CODE_LOGIN_VERSION = 2;
	
	public static final int OC_SERVICE_LEVEL_STOPPED = 0;
	public static final int OC_SERVICE_LEVEL_PAUSED = 1;
	public static final int OC_SERVICE_LEVEL_STARTED = 2;
	
	/**
	 * Ordered codes: updateStatusBar(act, serviceLevel, ...) relies on 1 through 8 counting as
	 * connecting and 9 or more as online, so new levels must keep this order.
	 */
	public static final int SERVICE_LEVEL_OFFLINE = 0;
	public static final int SERVICE_LEVEL_CONNECTING = 1;
	public static final int SERVICE_LEVEL_CONNECTED = 2;
	public static final int SERVICE_LEVEL_UNSECURING = 3;
	public static final int SERVICE_LEVEL_SECURING = 4;
	public static final int SERVICE_LEVEL_SECURED = 5;
	public static final int SERVICE_LEVEL_GREETED = 6;
	public static final int SERVICE_LEVEL_FRIENDLYGREETED = 7;
	public static final int SERVICE_LEVEL_AUTHENTICATING = 8;
	public static final int SERVICE_LEVEL_READY = 9;
	public static final int SERVICE_LEVEL_OPEN = 10;
	
	public static final int CODE_NEW_PROCESS = 0;
	public static final int CODE_CANCELLED = 1;
	public static final int CODE_AUTHENTICATION_FAILED = 11;
	
	public static final int PROFILE_THUMBNAIL_SIZE = 60;
	
	
	/**
	 * Connection states stored in the binder and drawn by the status bar helpers.
	 */
	public static final int CONNECTION_ONLINE = 0;
	public static final int CONNECTION_OFFLINE = 1;
	public static final int CONNECTION_CONNECTING = 2;

	/**
	 * Strips every non-ASCII character (such as emoji) from the edited text.
	 */
	public static TextWatcher disabledEmojiTextWatcher = new TextWatcher()
	{
		// Matches any single character outside the 7-bit range 0x00 to 0x7F.
		private Pattern unicodeOutliers = Pattern.compile("[^\\x00-\\x7F]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s)
		{
			// A fresh matcher is built after each removal because replace shifts the indices of
			// the remaining text. Scanning restarts from the beginning and the loop ends once no
			// character outside the range is left.
			for (Matcher matcher = unicodeOutliers.matcher(s); matcher.find(); matcher = unicodeOutliers.matcher(s))
			{
				// Writes each match and the current text to standard output.
				System.out.print("Start index: " + matcher.start());
				System.out.print(" End index: " + matcher.end());
				System.out.println(" Found: " + matcher.group());
				System.out.println("s: " + s.toString());
				// Removes the match only if it still lies inside the text.
				if (matcher.start() < s.length() && matcher.end() <= s.length())
				{
					s.replace(matcher.start(), matcher.end(), "");
				}
			}
		}
	};

	public static final Pattern EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        
    /**
     * Kept so that showing a new toast cancels the one before it.
     */
    private Toast toast;
	
    /**
     * Both stay 0 until setPhoneSize is called, and getProfileImageSize reads the width.
     */
    private int phoneWidth;
    private int phoneHeight;
    
	public void setPhoneSize(int width, int height)
	{
    	this.phoneWidth = width;
    	this.phoneHeight = height;
	}
	
	public int getPhoneWidth()
	{
		return this.phoneWidth;
	}
	
	public int getPhoneHeight()
	{
		return this.phoneHeight;
	}    
	          
	/**
	 * Maps a font asset base name to its loaded Typeface.
	 */
	private Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	
	/**
	 * Returns the font asset with the given name, loading it into the cache on first use.
	 */
	public Typeface get(Context c,String name)
	{
		// Locking the whole check-then-put means two threads cannot both load the same font.
		synchronized(cache)
		{
			if(!cache.containsKey(name))
			{
				// The asset file name is the given name plus ".ttf"; for example "title" loads
				// "title.ttf".
				Typeface t=Typeface.createFromAsset(c.getAssets(),String.format("%s.ttf", name));
				cache.put(name,t);
			}
			return cache.get(name);
		}
	}

	/**
	 * Passing raw as 0 means no sound is played.
	 */
	public void showToastWith(final Activity activity, int msgType, String msg, final Runnable run)
	{
		this.showToastWith(activity, msgType, msg, run, 0);
	}
	
	/**
	 * Any nonzero raw plays the same bundled notification sound. msgType 0, 1 or 2 picks the
	 * button icon; other values keep the icon from the layout.
	 */
	public void showToastWith(final Activity activity, int msgType, String msg, final Runnable run, int raw)
	{

		LayoutInflater inflater = activity.getLayoutInflater();
    	if(this.toast != null)
    		this.toast.cancel();
    	if(raw != 0)
    	{
        	// Do in app notification sound here.
    		playNotification(activity, R.raw.in_app_notification);
    	}
		this.toast = new Toast(getApplicationContext());
		
		// Created on the calling thread, so that thread needs a Looper; the click runnable is
		// posted to it.
		final Handler handle = new Handler();
		
		// The root comes from the activity's toast_ll view, which may be absent.
		View layout = inflater.inflate(R.layout.toast_default, (ViewGroup) activity.findViewById(R.id.toast_ll));
		TextView text = (TextView) layout.findViewById(R.id.toast_textview);
		text.setText(msg);
		
		ImageButton toastDo = (ImageButton) layout.findViewById(R.id.toast_button);
		toastDo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancels whatever toast the field holds at click time before posting the caller's
				// action.
				LTGlobalVariable.this.toast.cancel();
				handle.post(run);				
			}
		});
		
		switch (msgType)
		{
			case 0:
				toastDo.setImageResource(R.drawable.icon_send);
				break;
			case 1:
				toastDo.setImageResource(R.drawable.icon_add_contact_grey);
				break;
			case 2:
				toastDo.setImageResource(R.drawable.icon_contacts_grey);
				break;
		}
		
		this.toast.setDuration(Toast.LENGTH_LONG);
		this.toast.setView(layout);
		this.toast.show();
		
    	
	}

	/**
	 * Builds an android.resource URI from the package name and the resource id and plays it on the
	 * notification stream. The player releases itself on completion, and any failure is printed
	 * and swallowed.
	 */
	public static void playNotification(Activity activity, int soundPath)
	{
	    	try {
		        Uri notification = Uri.parse("android.resource://" + activity.getPackageName() + "/" + soundPath);
		        MediaPlayer mp = new MediaPlayer();
		        mp.setDataSource(activity.getBaseContext(), notification);
		        mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		        // A synchronous prepare, so the resource is loaded before start.
		        mp.prepare();
		        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		            @Override
		            public void onCompletion(MediaPlayer mp) {
		                mp.release();
		            }
		        });
		        mp.start();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	}
	
	/**
	 * Screen width minus 80dp. For example, 1080 px at density 3.0 gives 1080 - 240 = 840. The
	 * result depends on setPhoneSize having been called first.
	 */
	public int getProfileImageSize()
	{
    	int width = this.phoneWidth;
    	int padding = LTGlobalVariable.getPixels(TypedValue.COMPLEX_UNIT_DIP, 80);
    	int profileSize = width - padding;
    	return profileSize;
    		
	}

    /**
     * Focuses the text field and selects its text.
     * There is some delay between calling this and the text field actually being selected/focused.
     * @param editText the field to focus
     */
	public void postFocusSelectEditText(final EditText editText) {
        // After 200 ms, a synthetic tap (down then up at 0,0) gives the field focus the way a real
        // touch would, and then all its text is selected.
        editText.postDelayed(new Runnable() {
     
            @Override
            public void run() {
                MotionEvent motionEvent = MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0);

                editText.dispatchTouchEvent(motionEvent);
                motionEvent.recycle();

                motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);

                editText.dispatchTouchEvent(motionEvent);
                motionEvent.recycle();
                editText.selectAll();
                editText.setCursorVisible(true);

            }

        }, 200);
    }
	/**
	 * Uses the system display metrics rather than the app's resources and truncates toward zero;
	 * for example, 80 dip at density 2.0 gives 160.
	 */
	public static int getPixels(int unit, float size)
	{
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (int) TypedValue.applyDimension(unit, size, metrics);
	}
 
	/**
	 * Centre-crops to a square whose side is the shorter dimension. For 400x300 the offset is
	 * (400-300)/2 = 50, giving a 300x300 crop starting at (50,0). The integer division runs before
	 * the float conversion, so an odd difference loses its half pixel.
	 */
	public static Bitmap getSquareBitmap(Bitmap bmp) {
		int bmpWidth = bmp.getWidth();
 		int bmpHeight = bmp.getHeight();
 
 		if (bmpWidth > bmpHeight) {
 			float x = (bmpWidth - bmpHeight) / 2;
 			bmp = Bitmap.createBitmap(bmp, (int)x, 0, bmpHeight, bmpHeight);
 		} else {
 			float y = (bmpHeight - bmpWidth) / 2;
 			bmp = Bitmap.createBitmap(bmp, 0, (int)y, bmpWidth, bmpWidth);
 		}
         
         return bmp;
 	}
    
	/**
	 * Prefers the media DATA path when that file exists. Otherwise it copies the content into a
	 * cache file, and as a last resort returns the URI's own path. A null uri gives null.
	 */
	public static String getPath(Uri uri, Activity act) {
        if( uri == null ) {
            return null;
        }
        
        String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
        Cursor cursor = act.getContentResolver().query(uri, projection, null, null, null);
        boolean copyFile = false;
        if(cursor!=null){
            cursor.moveToFirst();

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if(column_index != -1){
                String fname = cursor.getString(column_index);
                if(fname==null){
                    copyFile = true;
                }
                else{
                    if(!(new File(fname)).exists())
                        copyFile = true;
                }
                if(!copyFile){
                    cursor.close();
                    return fname;
                }
            }

            // no usable file path: copy the content into the cache directory
            int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            cursor.close();
            // The copy happens only when the DISPLAY_NAME column exists; the name itself is not
            // used, and every copy overwrites the same "temporary" file.
            if(nameIndex!=-1)
            {
                InputStream is;
                try {
                    is = act.getContentResolver().openInputStream(uri);

                    File f = new File(act.getCacheDir(),"temporary");
                    OutputStream os = new FileOutputStream(f);
                    byte[] buffer = new byte[1024];
                    int len;

                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    os.close();
                    is.close();

                    return f.getAbsolutePath();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when there is no cursor, no display-name column, or the copy failed.
        return uri.getPath(); 
	}
	
	/**
	 * Does two passes over the file. The first reads only the bounds. Then the scale doubles while
	 * both halved sides stay at or above REQUIRED_SIZE. For 4000x3000 and 500: 2000x1500 gives
	 * scale 2, 1000x750 gives scale 4, and 500x375 stops the loop, so the image decodes at sample
	 * 4 to 1000x750. The EXIF rotation is applied last, and any exception returns null.
	 */
	public static Bitmap decodeFile(File f,int REQUIRED_SIZE){
	    try {
	        //decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        FileInputStream fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();
	        
	        int scale=1;
	        int width_tmp = o.outWidth, height_tmp = o.outHeight;
	        while(true){
	            if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }

	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize=scale;
	        // Older memory-purging hints that newer Android versions ignore.
	        o2.inPurgeable = true; 
	        o2.inInputShareable = true; 
	        FileInputStream fis2 = new FileInputStream(f);
	        Bitmap bmp = BitmapFactory.decodeStream(fis2, null, o2);
	        fis2.close();
	        Matrix mat = LTGlobalVariable.rotateBitmap(f);
	        bmp = Bitmap.createBitmap(bmp, 0, 0, width_tmp, height_tmp, mat, false);
	        return bmp;
	        
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Maps the EXIF orientation to 90, 180 or 270 degrees. Any other value, including the flip
	 * orientations, leaves 0. If the file cannot be read, the identity matrix is returned.
	 */
	public static Matrix rotateBitmap(File f)
	{
		Matrix matrix = new Matrix();
		try {
			ExifInterface exif = new android.media.ExifInterface(f.getPath());
			int rotation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
			int rotationInDegrees = 0;
			if (rotation == android.media.ExifInterface.ORIENTATION_ROTATE_90)
			{
				rotationInDegrees = 90;
			}
			else if (rotation == android.media.ExifInterface.ORIENTATION_ROTATE_180)
			{
				rotationInDegrees = 180;
			}
			else if (rotation == android.media.ExifInterface.ORIENTATION_ROTATE_270)
			{
				rotationInDegrees = 270;
			}
			if(rotation != 0f)
				matrix.preRotate(rotationInDegrees);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return matrix;
	}
	
	/**
	 * Presence status strings.
	 */
	public static final String unknown = "status-unknown";
	public static final String available = "status-available";
	public static final String unavailable = "status-unavailable";
	public static final String busy = "status-busy";
	
	/**
	 * Formats the low 16 bits of versionCode as four uppercase hex digits. For example, 42 gives
	 * "android_002A" and 0x12345 gives "android_2345".
	 */
	public String getOSType()
	{
		int version = this.getPackageVersion();
		return String.format("android_%04X", 0xFFFF & version);
	}

	/**
	 * Returns 0 if the package lookup fails.
	 */
	public int getPackageVersion()
	{
		int version = 0;
		try
		{
			version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException nnfe) {}
		return version;
	}

	/**
	 * With exactly one id and an existing conversation, it opens that conversation and finishes
	 * the activity. Otherwise it appends the user's own id to friendAuthorIds, so the caller's
	 * list grows by one, and then collects one public key per id before creating the conversation.
	 */
	public static void openCreateConversation(final AROFragmentActivity act, final ArrayList<AROid> friendAuthorIds, final String conversationLabel)
	{
		if (friendAuthorIds.size() == 1)
		{
			AROConversationListAction conv = act.binder.convMapContains(friendAuthorIds.get(0));
			if (conv != null)
			{
				openConversation(act, conv, true);
				return;
			}
		}
		friendAuthorIds.add(act.binder.getUserId());

		// Collects the public key of every participant; once all are known the conversation is created
		AROHashedRunnable keyRun = new AROHashedRunnable(0)
		{
			// Sized after the user's own id has been added; slots follow the order of
			// friendAuthorIds.
			long[] keys = new long[friendAuthorIds.size()];
			int count = 0;

			@Override
			public void run(Object result)
			{
				keys[friendAuthorIds.indexOf(((ARONetworkFeedAction) result).authorId)] = ((AROPKey) ((ARONetworkFeedAction) result).value).nativeHandle;
				// Creation starts once the number of callbacks reaches the participant count, so
				// each id must report exactly one key.
				if (++count == friendAuthorIds.size())
				{
					// The HTTP fetch and conversation creation run off the calling thread.
					Thread createThread = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								HttpClient httpclient = new DefaultHttpClient();
								HttpGet httpget = new HttpGet("http://web.service.example:60001/UUID");
								HttpEntity httpEntity = httpclient.execute(httpget).getEntity();
								if (httpEntity != null)
								{
									InputStream inputStream = httpEntity.getContent();
									// The first read from the response fills a 16-byte id buffer
									// that becomes the conversation id.
									byte[] uuid = new byte[16];
									inputStream.read(uuid);
									ArrayList<byte[]> contributors = new ArrayList<byte[]>();
									// Built in the same order as keys, so index i in both refers
									// to the same participant.
									for (int i = 0; i < friendAuthorIds.size(); i++)
									{
										contributors.add(friendAuthorIds.get(i).getNativeHandle());
									}
									act.binder.ARONetworkFeed_createConversationWithPeers(act.binder.getFeedId().getNativeHandle(),
											uuid, contributors, keys, conversationLabel, makingNewConversationList);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
					createThread.start();
				}
			}
		};

		// Cached keys go straight into keyRun, which can finish the collection and start creation
		// inside this loop. Missing keys are requested with a "metaPK" meta request addressed to
		// the user's own feed, the friend's feed, or, failing both, the author id; the boolean
		// records whether a feed id was used.
		for (int i = 0; i < friendAuthorIds.size(); i++)
		{
			ARONetworkFeedAction pkAct = act.binder.getPubKeyForUser(friendAuthorIds.get(i));
			if (pkAct == null)
			{
				AROid feedId = null;
				if (friendAuthorIds.get(i).equals(act.binder.getUserId()))
				{
					feedId = act.binder.getFeedId();
				}
				else
				{
					ARONetworkFeedFriend friend = act.binder.getFriendAROid(friendAuthorIds.get(i));
					if (friend != null)
					{
						feedId = friend.feedID;
					}
				}
				AROMetaRequest req = new AROMetaRequest("metaPK", feedId != null ? feedId : friendAuthorIds.get(i),
						feedId != null, keyRun, 0);
				act.binder.issueMetaRequest(req);
			}
			else
			{
				keyRun.run(pkAct);
			}
		}
	}

	/**
	 * The conversation is put into the binder before the chat activity starts. CLEAR_TOP reuses an
	 * existing chat activity in the task, and closeAct also finishes the caller.
	 */
	public static void openConversation(AROFragmentActivity act, AROConversationListAction conversationListItem, boolean closeAct)
	{
		Intent convChat = new Intent();
		act.binder.putConversation(conversationListItem);
		convChat.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		convChat.setClass(act, LTConversationChatActivity.class);
		act.startActivity(convChat);
		if (closeAct)
		{
			act.finish();
		}
	}

	/**
	 * Does nothing unless the trimmed text is one full email address. When it is, it opens a
	 * mailto chooser whose body includes the user's pin from the binder.
	 */
	public static void sendEmailInvitation(AROFragmentActivity act, EditText edt_search)
	{
		if (!TextUtils.isEmpty(edt_search.getText().toString().trim()))
		{
			Matcher matcher = EMAIL_ADDRESS_REGEX.matcher(edt_search.getText().toString().trim());
			if (matcher.find())
			{
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", edt_search.getText().toString().trim(), null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Add me on LockTalk!");
				emailIntent.putExtra(Intent.EXTRA_TEXT,
						"LockTalk is the first private, peer-to-peer instant messaging application available on both iOS and Android. Everyone has the right to privacy. Ensure yours today with LockTalk Instant Messenger. Check out www.messenger.example. \r\n\r\nMy LockTalk pin is "
						+ act.binder.AROServerConnection_SelfPin() + " - add me!");
				act.startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		}
	}

	/**
	 * Runs on the UI thread. It slides the bar in when it is hidden and the connection is not
	 * online, and slides it out when it is visible, idle and online. In every other case,
	 * including while an animation is still running, it sets the bar directly.
	 */
	public static void animateStatusBar(final AROFragmentActivity act, final View v_statusBar, final View v_content)
	{
		act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The content is anchored below the bar first, and the animation waits for the
				// next layout pass so that the bar's measured height is known.
				if (v_statusBar.getVisibility() == View.GONE && act.binder.getConnectionStatus() != CONNECTION_ONLINE)
				{
					// slide the status bar in from the top
					v_statusBar.setVisibility(View.VISIBLE);
					((RelativeLayout.LayoutParams) v_content.getLayoutParams()).addRule(RelativeLayout.BELOW, v_statusBar.getId());
					v_content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							v_statusBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							updateStatusBar(act.binder.getConnectionStatus(), v_statusBar, v_content);
							// Both views start one bar-height above their laid-out positions and
							// slide down together.
							TranslateAnimation translate = new TranslateAnimation(0.0F, 0.0F, -v_statusBar.getMeasuredHeight(), 0.0F);
							translate.setDuration(200L);
							translate.setInterpolator(new DecelerateInterpolator());
							translate.setAnimationListener(new AROAnimationListener()
							{
								@Override
								public void onAnimationEnd(Animation a)
								{
									v_content.clearAnimation();
									v_statusBar.clearAnimation();
								}
							});
							v_statusBar.startAnimation(translate);
							v_content.startAnimation(translate);
						}
					});
				}
				else if (v_statusBar.getVisibility() == View.VISIBLE && v_statusBar.getAnimation() == null
						&& act.binder.getConnectionStatus() == CONNECTION_ONLINE)
				{
					// show the connected state, then slide the status bar out
					v_statusBar.setVisibility(View.VISIBLE);
					((RelativeLayout.LayoutParams) v_content.getLayoutParams()).addRule(RelativeLayout.BELOW, -1);
					// The bar switches to the connected look before it leaves, and removing the
					// BELOW rule lets the content move up under it on the next layout.
					updateStatusBar(act.binder.getConnectionStatus(), v_statusBar, v_content);
					v_content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							v_content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							TranslateAnimation translate = new TranslateAnimation(0.0F, 0.0F, 0.0F, -v_statusBar.getMeasuredHeight());
							translate.setDuration(200L);
							// The 200 ms start offset keeps the connected message on screen
							// briefly before the bar slides up.
							translate.setStartOffset(200L);
							translate.setInterpolator(new DecelerateInterpolator());
							translate.setAnimationListener(new AROAnimationListener()
							{
								@Override
								public void onAnimationEnd(Animation a)
								{
									v_statusBar.setVisibility(View.GONE);
									v_content.clearAnimation();
									v_statusBar.clearAnimation();
								}
							});
							v_statusBar.startAnimation(translate);
							// The content has already moved up in layout, so starting it one
							// bar-height lower and sliding to 0 makes it appear to follow the bar
							// instead of jumping.
							TranslateAnimation translatedown = new TranslateAnimation(0.0F, 0.0F, v_statusBar.getMeasuredHeight(), 0.0F);
							translatedown.setDuration(200L);
							translatedown.setStartOffset(200L);
							translatedown.setInterpolator(new DecelerateInterpolator());
							v_content.startAnimation(translatedown);
						}
					});
				}
				else
				{
					// Also covers a bar that is still animating, because getAnimation() is then
					// non-null.
					setStatusBar(act.binder.getConnectionStatus(), v_statusBar, v_content);
				}
			}
		});
	}

	/**
	 * Online hides the bar and clears the BELOW anchor with -1; any other state shows the bar and
	 * anchors the content beneath it.
	 */
	public static void setStatusBar(int state, View v_statusBar, View v_content)
	{
		if (state == CONNECTION_ONLINE)
		{
			v_statusBar.setVisibility(View.GONE);
			((RelativeLayout.LayoutParams) v_content.getLayoutParams()).addRule(RelativeLayout.BELOW, -1);
		}
		else
		{
			v_statusBar.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) v_content.getLayoutParams()).addRule(RelativeLayout.BELOW, v_statusBar.getId());
		}
		updateStatusBar(state, v_statusBar, v_content);
	}

	/**
	 * The default branch covers CONNECTION_ONLINE and any unrecognised state, both of which show
	 * the green connected look.
	 */
	public static void updateStatusBar(int state, View v_statusBar, View v_content)
	{
		TextView tv_statusBar = (TextView) v_statusBar.findViewById(R.id.tv_status_message);
		ImageView iv_statusIcon = (ImageView) v_statusBar.findViewById(R.id.iv_status_icon);
		ProgressBar pb_statusIcon = (ProgressBar) v_statusBar.findViewById(R.id.pb_status_icon);
		switch (state)
		{
			case CONNECTION_OFFLINE:
				v_statusBar.setBackgroundResource(R.color.red);
				tv_statusBar.setText("No connection available");
				iv_statusIcon.setImageResource(R.drawable.icon_cancel_white);
				iv_statusIcon.setVisibility(View.VISIBLE);
				pb_statusIcon.setVisibility(View.GONE);
				break;
			case CONNECTION_CONNECTING:
				v_statusBar.setBackgroundResource(R.color.orange);
				tv_statusBar.setText("Connecting to LockTalk Network");
				iv_statusIcon.setImageResource(R.drawable.icon_conv_opt);
				iv_statusIcon.setVisibility(View.GONE);
				pb_statusIcon.setVisibility(View.VISIBLE);
				break;
			default:
				v_statusBar.setBackgroundResource(R.color.green);
				tv_statusBar.setText("Connected!");
				iv_statusIcon.setImageResource(R.drawable.icon_accept_white);
				iv_statusIcon.setVisibility(View.VISIBLE);
				pb_statusIcon.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Maps a service level to a connection state: 1 to 8 is connecting, 9 or more is online, and 0
	 * or a negative value is offline. For example, SERVICE_LEVEL_SECURED (5) gives connecting. The
	 * state is stored in the binder before animating, because animateStatusBar reads it back from
	 * there.
	 */
	public static void updateStatusBar(AROFragmentActivity act, int serviceLevel, View v_statusBar, View v_content)
	{
		int state = CONNECTION_OFFLINE;
		if (serviceLevel >= SERVICE_LEVEL_CONNECTING && serviceLevel < SERVICE_LEVEL_READY)
		{
			state = CONNECTION_CONNECTING;
		}
		if (serviceLevel >= SERVICE_LEVEL_READY)
		{
			state = CONNECTION_ONLINE;
		}
		act.binder.setConnectionStatus(state);
		animateStatusBar(act, v_statusBar, v_content);
	}
	
	/**
	 * True only for tags 1 and -1.
	 */
	public static boolean isTagConnectionController(long tag)
	{
		return (tag == SERV_LVL_CONT_EMPTY || tag == SERV_LVL_CONT);
	}
}
