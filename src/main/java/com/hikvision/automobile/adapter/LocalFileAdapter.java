/*
 * Shows a list of GridItemModel files in a RecyclerView, each row with a date-time title, a
 * Glide-loaded thumbnail, a play button for videos and a selection checkbox. onCreateViewHolder
 * makes the adapter the click and long-click listener of each row, and onBindViewHolder makes it
 * the click listener of the checkbox. onClick then sends every tap to the one
 * OnRecyclerViewItemClickListener set through setOnItemClickListener, telling checkbox taps from
 * row taps by view id. The list given to the constructor is kept by reference, and addItem and
 * removeItem change it and notify only the one affected position.
 */
package com.hikvision.automobile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hikvision.automobile.R;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.FileUtil;

import java.util.List;

public class LocalFileAdapter extends RecyclerView.Adapter<LocalFileAdapter.ViewHolder> implements View.OnClickListener
        , View.OnLongClickListener {
    private Context mContext;
    /**
     * Assigned directly from the constructor argument, so changes the caller makes to that list
     * outside addItem and removeItem need their own notify call before they show.
     */
    private List<GridItemModel> mData;
    /**
     * Must be set before the first tap, because onClick calls it without a null check.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public LocalFileAdapter(Context context, List<GridItemModel> data) {
        mContext = context;
        mData = data;
    }


    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_local_file, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GridItemModel item = mData.get(position);
        // The title is the date and time FileUtil derives from the file name with its extension,
        // so the name format decides what is shown.
        holder.tvTitle.setText(FileUtil.getFileDateTime(FileUtil.getFileNameWithType(item.getPath())));
        // Type 3 shows the play button and loads the thumbnail path; the video placeholder covers
        // both loading and a null path.
        if (item.getFileType() == 3) {  // video
            holder.ibPlay.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(item.getThumbPath())
                    .placeholder(R.drawable.img_default_video)
                    .fallback(R.drawable.img_default_video)
                    .into(holder.ivThumb);
        } else {  // image
            if (item.getFileType() == 2) {
                holder.ibPlay.setVisibility(View.GONE);
                // An image uses its thumbnail file if that exists on disk, and otherwise decodes
                // the full image from its own path.
                if (FileUtil.fileExists(item.getThumbPath())) {
                    Glide.with(mContext).load(item.getThumbPath())
                            .placeholder(R.drawable.img_default_image)
                            .fallback(R.drawable.img_default_image)
                            .into(holder.ivThumb);
                } else {
                    Glide.with(mContext).load(item.getPath())
                            .placeholder(R.drawable.img_default_image)
                            .fallback(R.drawable.img_default_image)
                            .into(holder.ivThumb);
                }
            }
        }
        // The checked state is read from the model on every bind, so a recycled checkbox never
        // keeps the previous row's state.
        holder.cbLocal.setChecked(item.isSelected());
        holder.cbLocal.setOnClickListener(this);
        // The holder is stored as the tag so onClick can report the row's current position, which
        // moves without a rebind when addItem or removeItem shifts the rows.
        holder.cbLocal.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    public void addItem(GridItemModel item, int position) {
        mData.add(position, item);
        // position must be in 0..size(); notifying just this insertion lets the RecyclerView
        // animate it and shift the later rows.
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onClick(View v) {
        // Only the checkbox has id cb_local, so the row views registered in onCreateViewHolder
        // fall to the default branch and reach onItemClick.
        switch (v.getId()) {
            case R.id.cb_local:
                mOnItemClickListener.onItemCheck(v, ((ViewHolder) v.getTag()).getAdapterPosition());
                break;

            default:
                mOnItemClickListener.onItemClick(v);
                break;
        }

    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, and onItemLongClick is never called
        // from this adapter.
        return false;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbLocal;
        private ImageView ivThumb;
        private ImageButton ibPlay;
        private TextView tvTitle;

        ViewHolder(View itemView) {
            super(itemView);
            cbLocal = (CheckBox) itemView.findViewById(R.id.cb_local);
            ivThumb = (ImageView) itemView.findViewById(R.id.iv_thumb);
            ibPlay = (ImageButton) itemView.findViewById(R.id.ib_play);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view);

        void onItemLongClick(View view);

        void onItemCheck(View view, int position);
    }


}
