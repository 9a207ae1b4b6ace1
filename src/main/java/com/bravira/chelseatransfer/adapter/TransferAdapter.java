package com.bravira.chelseatransfer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravira.chelseatransfer.R;
import com.bravira.chelseatransfer.model.BreakingNew;
import com.bravira.chelseatransfer.utils.StringUtility;

import java.util.ArrayList;

/**
 * Shows the feed's rows: a time-slot header (a row without a link) white on blue, a story's
 * headline dark on the list's background.
 */
public class TransferAdapter extends BaseAdapter {

    private final Context context;

    private final int layout;

    private ArrayList<BreakingNew> list;

    public TransferAdapter(Context context, int layout, ArrayList<BreakingNew> list) {
        this.context = context;
        this.layout = layout;
        this.list = list;
    }

    /**
     * Shows the given list. Load-more hands in the list this adapter already holds, so it is taken
     * as it is rather than copied into a cleared one.
     */
    public void updateList(ArrayList<BreakingNew> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BreakingNew getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        BreakingNew item = list.get(position);
        boolean slot = StringUtility.isEmptyString(item.getLink());
        TextView tvContent = row.findViewById(R.id.tvContent);
        tvContent.setText(item.getContent());
        tvContent.setBackgroundResource(slot ? R.color.bg_blue : 0);
        tvContent.setTextColor(slot ? Color.WHITE : Color.BLACK);
        return row;
    }
}
