/*
 * Dialog that lists contributors by full name, opening a contact card when a name is tapped and
 * closing when the wrapper is tapped. The constructor stores the activity, binder and both maps,
 * removes the title, makes the window background transparent, sets the layout, and then looks up
 * the views. setVariables adds one row per entry; the meta map fills each name, and rows
 * accumulate if it is called again.
 */
package com.calsalio.locktalk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsalio.android.object.AROConversationContributorAction;
import com.calsalio.android.object.AROid;
import com.calsalio.locktalk.service.LTService;

import java.util.ArrayList;

public class LTContributorDialog extends Dialog implements View.OnClickListener {
	Activity act;
	LayoutInflater inflater;
	LTGlobalVariable app;
	LTService.LTServiceBinder binder;
	LTMetaMap metaMap;
	LTBundleMap bundleMap;
	
	LinearLayout ll_contributor;
	RelativeLayout rl_contributor_wraper;
	
	public LTContributorDialog(Activity activity, LTService.LTServiceBinder bind, LTMetaMap mMap, LTBundleMap bMap) {
		super(activity, R.style.AlertDialogStyle);
		init(activity, bind, mMap, bMap);
	}
	
	private void init(Activity activity, LTService.LTServiceBinder bind, LTMetaMap mMap, LTBundleMap bMap) {
		act = activity;
		binder = bind;
		metaMap = mMap;
		bundleMap = bMap;
		app = (LTGlobalVariable) activity.getApplication();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Window features must be requested before setContentView, which runs two lines later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.setContentView(R.layout.dialog_contributor);
		declareView();
	}
	
	private void declareView() {
		ll_contributor = (LinearLayout) findViewById(R.id.contributor_ll);
		rl_contributor_wraper = (RelativeLayout) findViewById(R.id.contributor_wraper);
		// Tapping anywhere on the wrapper dismisses the dialog through onClick.
		rl_contributor_wraper.setOnClickListener(this);
	}
	
	public void setVariables(ArrayList<AROConversationContributorAction> viewedStamp){
    	for (int i=0; i < viewedStamp.size(); i++) {
    		// Inflated with the list as parent for layout parameters but not attached, since
    		// addView attaches it below.
    		View child = inflater.inflate(R.layout.item_conversation_seen, ll_contributor, false);
    		TextView seen_name = (TextView) child.findViewById(R.id.seen_name);
    		
    		// Held in a final local so each row's listener keeps its own contributor id.
    		final AROid uuid = viewedStamp.get(i).contributorId;
    		
    		seen_name.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A new contact dialog is built per tap, sharing this dialog's binder and
					// maps.
					LTContactDialog cardDialog = new LTContactDialog(act, binder, metaMap, bundleMap);
					cardDialog.showContact(uuid);
				}
			});
    		
    		// The name text is filled by the meta map, which receives the view rather than
    		// returning a name.
    		metaMap.getFullName(uuid, seen_name);
			ll_contributor.addView(child);
    	}
    }

	public void onClick(View v) {
		dismiss();
	}
}
