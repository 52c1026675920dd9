/*
 * Turns a list of OptionsModel into rows, each showing the option's name and a radio button that
 * is checked when isStatus is true. The list is kept by reference, so the rows reflect its current
 * contents whenever they are rebuilt. Rows are recycled, with their child views cached in a holder
 * stored in the row's tag.
 */
package com.hikvision.automobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.model.OptionsModel;

import java.util.List;

/**
 * Rows of a setting's options: the option label, with the mark checked on the chosen one.
 */
public class ParamListAdapter extends BaseAdapter {
    private Context mContext;
    private List<OptionsModel> mList;

    public ParamListAdapter(Context context, List<OptionsModel> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public OptionsModel getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with an option when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views looked up once into the holder; a recycled row
        // gets that holder back from its tag and skips the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.param_list_adapter_item, parent, false);
            holder = new ViewHolder();
            holder.tvOptionName = (TextView) convertView.findViewById(R.id.tv_option_name);
            holder.rbOptionChosen = (RadioButton) convertView.findViewById(R.id.rb_option_chosen);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OptionsModel option = mList.get(position);
        holder.tvOptionName.setText(option.getOptionName());
        // Set every time, checked or not, because a recycled row still shows the previous option's
        // state.
        holder.rbOptionChosen.setChecked(option.isStatus());
        return convertView;
    }

    private static class ViewHolder {
        TextView tvOptionName;
        RadioButton rbOptionChosen;
    }
}
