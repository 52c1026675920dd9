/*
 * Lays out a strip of image thumbnails from file paths, with an empty spacer cell before the first
 * thumbnail and after the last. Adapter positions are shifted by one: position 0 is the header,
 * positions 1..size() map to mData[position - 1], and position size()+1 is the footer. The
 * constructor sizes the spacers from the screen width and thumbnail dimensions. ViewHolder leaves
 * mImg null for spacers, so onBindViewHolder returns early for them.
 */
package com.hikvision.automobile.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.hikvision.automobile.R;
import com.hikvision.automobile.utils.ScreenUtil;

import java.io.File;
import java.util.List;

public class ThumbGalleryAdapter extends RecyclerView.Adapter<ThumbGalleryAdapter.ViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> mData;
    private OnItemClickListener mOnItemClickListener;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_NORMAL = 2;
    private int mHeaderWidth;
    private int mHeaderHeight;

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImg;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            // The spacer layout has no thumbnail view, so mImg stays null for header and footer
            // holders.
            if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
                return;
            }
            mImg = (ImageView) itemView.findViewById(R.id.iv_thumb_gallery);
        }
    }

    public ThumbGalleryAdapter(Context context, List<String> datas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = datas;
        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        // Each spacer takes half of the screen width a thumbnail leaves free, so the first or last
        // thumbnail can sit centred; e.g. a 1080 px screen and a 200 px thumbnail give (1080 -
        // 200) / 2 = 440 px.
        mHeaderWidth = (screenWidth
                - mContext.getResources().getDimensionPixelSize(R.dimen.thumb_gallery_width)) / 2;
        mHeaderHeight = mContext.getResources().getDimensionPixelSize(R.dimen.thumb_gallery_height);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            //第一个item应该加载Header
            return TYPE_HEADER;
        }
        if (position == mData.size() + 1) {
            //最后一个,应该加载Footer
            return TYPE_FOOTER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // Adds the two spacer cells, so an empty list still has a header and a footer.
        return mData.size() + 2;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ViewHolder holder = null;
        if (viewType == TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.item_thumb_gallery_header, viewGroup, false);
            // The fixed spacer size replaces the inflated layout's own size; header and footer
            // share both the layout and the size.
            view.setLayoutParams(new LinearLayout.LayoutParams(mHeaderWidth, mHeaderHeight));
            holder = new ViewHolder(view, TYPE_HEADER);
        } else if (viewType == TYPE_FOOTER) {
            View view = mInflater.inflate(R.layout.item_thumb_gallery_header, viewGroup, false);
            view.setLayoutParams(new LinearLayout.LayoutParams(mHeaderWidth, mHeaderHeight));
            holder = new ViewHolder(view, TYPE_FOOTER);
        } else if (viewType == TYPE_NORMAL) {
            View view = mInflater.inflate(R.layout.item_thumb_gallery, viewGroup, false);
            holder = new ViewHolder(view, TYPE_NORMAL);
        }

        // null is returned only for an unknown view type, which getItemViewType never produces.
        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        if (getItemViewType(position) == TYPE_HEADER || getItemViewType(position) == TYPE_FOOTER) {
            return;
        }
        // Takes one off the position to skip the header; e.g. adapter position 1 shows mData[0].
        final String path = mData.get(position - 1);
        Glide.with(mContext)
                .load(new File(path))
                .placeholder(R.drawable.img_default_image)
                .fallback(R.drawable.img_default_image)
                .into(viewHolder.mImg);

        // The listener is attached at bind time, so one set after rows are bound reaches only rows
        // bound later. The position it reports is the adapter position, one more than the index
        // into mData.
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(viewHolder.itemView, position);
                }
            });
        }
    }

    /**
     * 创建一个回调接口
     */
    interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * 设置回调监听
     */
    public void setOnItemClickLitener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }
}
