package com.calsalio.locktalk.conversation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

import java.util.ArrayList;

public class LTConversationDrawerAdapter extends BaseAdapter{
	LayoutInflater inflater;
	LTConversationActivity act;
	ArrayList<String> arrayList;
	int pending;
	boolean isConnected;
	class ViewHolder{
		TextView tv_label;
		ImageView new_msg;
		TextView new_msgBadge;
	}

	public LTConversationDrawerAdapter(LTConversationActivity act){
		this.act = act;
		
		arrayList = new ArrayList<>();
		arrayList.add("Personal");
		arrayList.add("Contacts");
		arrayList.add("Add Contact");

		inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public String getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_conversation_drawer, parent, false);
			
			ViewHolder hold = new ViewHolder();
			hold.tv_label = (TextView)convertView.findViewById(R.id.tv_label);
			hold.new_msg = (ImageView)convertView.findViewById(R.id.new_msg);
			hold.new_msgBadge = (TextView)convertView.findViewById(R.id.new_msg_badge);
			
			convertView.setTag(hold);
		}
		
		ViewHolder hold = (ViewHolder)convertView.getTag();
		hold.tv_label.setText(getItem(position));
		hold.new_msgBadge.setVisibility(View.GONE);
		hold.tv_label.setEnabled(true);
		hold.new_msg.setEnabled(true);
		if(position == 0){
			hold.new_msg.setImageResource(R.drawable.selector_icon_prersonal);
		}else if(position == 1){
			if(pending != 0){
				hold.new_msgBadge.setVisibility(View.VISIBLE);
				hold.new_msgBadge.setText(pending < 10 ? pending+"" : "+");
				hold.new_msg.setImageResource(R.drawable.selector_icon_contacts_notification);
			}else{
				hold.new_msgBadge.setVisibility(View.GONE);
				hold.new_msg.setImageResource(R.drawable.selector_icon_contacts);
			}
		}else if(position == 2){
			hold.new_msg.setImageResource(R.drawable.selector_icon_add_contacts);

			hold.tv_label.setEnabled(isConnected);
			hold.new_msg.setEnabled(isConnected);
		}
		return convertView;
	}
	
	public void setPending(int pending){
		this.pending = pending;
		notifyDataSetChanged();
	}

	public void toggleConnection(int connectionStatus){
		// A status of 0 means connected
		isConnected = (connectionStatus == LTGlobalVariable.CONNECTION_ONLINE);
		notifyDataSetChanged();
	}
	
}
