/*
 * Supplies the friend rows of the create-conversation list and the sections used for fast
 * scrolling. init sorts the friends by last name, ignoring case. It then builds alphaIndexer,
 * which maps each uppercased first letter to the first position that starts with it, and a sorted
 * sections array of those letters. getView fills in each row's name and work through the
 * activity's metaMap as the values arrive. Until init runs, the list is empty and both section
 * structures are null.
 */
package com.calsalio.locktalk.conversation.create;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calsalio.android.object.AROHashedRunnable;
import com.calsalio.android.object.ARONetworkFeedFriend;
import com.calsalio.locktalk.LTGlobalVariable;
import com.calsalio.locktalk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/*
 * Class that constructs our contact list view
 */
public class LTConversationCreateAdapter extends BaseAdapter implements SectionIndexer {

    LTConversationCreateActivity act;
    LayoutInflater inflater;
    LTGlobalVariable app;

    ArrayList<ARONetworkFeedFriend> data;

    /**
     * This maps a section letter to the position of the first friend in that section.
     */
    HashMap<String, Integer> alphaIndexer;
    String[] sections;

    public LTConversationCreateAdapter(LTConversationCreateActivity activity) {
        act = activity;
        inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        app = (LTGlobalVariable) act.getApplication();
        // Starting with an empty list makes getCount return 0 before init is called.
        data = new ArrayList<ARONetworkFeedFriend>();
    }

    /*
     * Initialization function here we set the data source, along with the
     * sections that are defined for this adapter
     */
    public void init(ArrayList<ARONetworkFeedFriend> friends) {
        // custom comparator for our list
        Collections.sort(friends, new Comparator<ARONetworkFeedFriend>() {
            @Override
            public int compare(ARONetworkFeedFriend ob1, ARONetworkFeedFriend ob2) {

                // sort the contacts by last name
                String rank1 = act.binder.getLastNameForUser(ob1.userID).toString();
                String rank2 = act.binder.getLastNameForUser(ob2.userID).toString();

                // ascending order
                return rank1.compareToIgnoreCase(rank2);

            }
        });

        // The caller's list was sorted in place and is held by reference, so the caller sees the
        // same order and any later changes.
        data = friends;

        // refresh
        notifyDataSetChanged();

        // Instantiate our sectionindexer
        alphaIndexer = new HashMap<String, Integer>();
        // Init the indexer for each contact
        for (int x = 0; x < data.size(); x++) {

            // pull the first letter of the contacts last name
            // map that to the corresponding index
            String ch = act.binder.getLastNameForUser(data.get(x).userID).toString();
            // This takes the first character of the last name, and an empty name stays empty.
            ch = ch.isEmpty() ? ch : ch.substring(0, 1);

            // Uppercasing lets "smith" and "Smith" share a section. An empty last name keeps an
            // empty section.
            ch = ch.toUpperCase(Locale.getDefault());

            // Because data is sorted, the first hit marks the start of a section. For example,
            // Adams, Baker, Brown gives "A" mapped to 0 and "B" mapped to 1.
            if (!alphaIndexer.containsKey(ch)) {
                alphaIndexer.put(ch, x);
            }
        }

        // Get and sort the sections
        Set<String> sectionLetters = alphaIndexer.keySet();
        // create a list from that set
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

        // The sections sort in natural String order, so an empty-name section comes first.
        Collections.sort(sectionList);

        sections = new String[sectionList.size()];

        sectionList.toArray(sections);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ARONetworkFeedFriend getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_contacts, parent, false);
        }

        // A new holder is made on every call and is not stored as a tag, so the views are looked
        // up each time.
        final ViewHolder hold = new ViewHolder();

        hold.rl_contactBack = (RelativeLayout) convertView.findViewById(R.id.rl_contact_back);
        hold.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);

        hold.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        hold.tv_work = (TextView) convertView.findViewById(R.id.tv_work);

        // Backgrounds and texts are reset because a recycled row may still show the values of an
        // earlier friend.
        hold.rl_contactBack.setBackgroundResource(0);
        hold.rl_contact.setBackgroundResource(0);

        hold.tv_name.setText(R.string.loading);
        hold.tv_work.setText(R.string.no_work);

        act.metaMap.getFullName(getItem(position).userID, hold.tv_name);
        // The work text replaces the no_work placeholder only when it is non-blank once trimmed.
        AROHashedRunnable runWork = new AROHashedRunnable(hold.tv_work.hashCode()) {

            @Override
            public void run(Object work) {
                if (!TextUtils.isEmpty(work.toString().trim())) {
                    hold.tv_work.setText(work.toString());
                }
            }

        };
        act.metaMap.getMeta("metaWork", getItem(position).userID, runWork);

        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {
        // The section index selects a letter from sections, and the letter's first position is
        // looked up in alphaIndexer.
        return alphaIndexer.get(sections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position maps to section 0.
        return 0;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    class ViewHolder {
        RelativeLayout rl_contactBack;
        RelativeLayout rl_contact;

        TextView tv_name;
        TextView tv_work;

    }

}
