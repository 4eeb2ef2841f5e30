/*
 * Fills a grid with emoji images and, on a tap, writes the tapped emoji into the bound EditText.
 * Each cell's position maps through the int[] of indexes to AROEmojiVariable.emojiMap for its
 * image, and to AROEmojiVariable.spannableForEmojiAtIndex for the inserted text.
 */
package com.calsalio.locktalk.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calsalio.android.emoji.AROEmojiVariable;
import com.calsalio.locktalk.R;

public class AROEmojiGridAdapter extends ArrayAdapter<Integer> {

    private Context context;
    private int[] emoji;
    private EditText editText;

    public AROEmojiGridAdapter(Context context, int[] emoji, EditText editText) {
        super(context, R.layout.emoji_item);
        this.context = context;
        this.emoji = emoji;
        this.editText = editText;
    }

    @Override
    public int getCount() {
        return emoji.length;
    }

    @Override
    public Integer getItem(int position) {
        // Looks up the value at the index stored for this position. getView passes it to
        // setImageResource, so it must be a drawable resource id.
        return AROEmojiVariable.emojiMap.valueAt(emoji[position]);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.emoji_item, null);
            holder.key = (LinearLayout) view.findViewById(R.id.key);
            holder.emoticon = (ImageView) view.findViewById(R.id.item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.emoticon.setImageResource(getItem(position));
        // The listener is set on every call, not only on inflation, because a recycled view may
        // now show a different position.
        holder.key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clamps a missing selection (-1) to 0 and puts the ends in order, so a backwards
                // selection of start 5, end 2 becomes the range 2 to 5.
                int start = Math.min(Math.max(editText.getSelectionStart(), 0), Math.max(editText.getSelectionEnd(), 0));
                int end = Math.max(Math.max(editText.getSelectionStart(), 0), Math.max(editText.getSelectionEnd(), 0));
                // A selected range is deleted first, then the emoji goes in at its start, sized to
                // the EditText's line height.
                if (end - start > 0) {
                    editText.getText().replace(start, end, "", 0, 0);
                    end = start;
                }
                editText.getText().replace(start, end, AROEmojiVariable.spannableForEmojiAtIndex(emoji[position], context, editText.getLineHeight()));
            }
        });
        return view;
    }

    private class ViewHolder {

        LinearLayout key;
        ImageView emoticon;

    }
}
