/*
 * Shows each string as a single-choice row, and checks every row whose text equals curValue. A
 * caller sets the value through setCurValue, then has the list redraw its rows.
 */
package com.solbetro.roprocam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The choices of one setting; the current one is checked.
 */
public class OptionSelectListAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;
    /**
     * Stays null until setCurValue is called. Until then no row is checked, because equals(null)
     * is false.
     */
    private String curValue;

    public OptionSelectListAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * This only stores the value: the rows change when the list redraws them.
     */
    public void setCurValue(String curValue) {
        this.curValue = curValue;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row gets its text and check state set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        // The root view of simple_list_item_single_choice is a CheckedTextView, so the cast holds.
        CheckedTextView text = (CheckedTextView) convertView;
        text.setText(list.get(position));
        // The match is by equal strings, so duplicate choices are all checked.
        text.setChecked(list.get(position).equals(curValue));
        return convertView;
    }
}
