/*
 * Fills a sticky-header grid of recorder files for AlbumFragment, where each cell shows a
 * thumbnail, a time, a download status and an edit-mode checkbox, and cells are grouped under date
 * headers by each item's section. An item's remote type decides what a cell does: event and normal
 * types open HikPlayActivity with the full videoPaths list, the image type opens ImageViewActivity
 * with imagePaths, and any other type gets a plain placeholder. Selection is kept per list index
 * in isSelected, which the checkbox listeners update and count to drive the fragment's title. The
 * three init methods build this state from the current list and have to run again after the list
 * changes.
 */
package com.hikvision.automobile.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.HikPlayActivity;
import com.hikvision.automobile.activity.ImageViewActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.fragment.AlbumFragment;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.AmbaUtil;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.StringUtil;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private final String TAG = StickyGridAdapter.class.getSimpleName();

    private Context mContext;
    /**
     * Kept by reference; getView checks the position against its current size before reading it.
     */
    private List<GridItemModel> list;
    private LayoutInflater mInflater;
    // 保存选中的条目 key为条目索引，value为是否选中
    private HashMap<Integer, Boolean> isSelected = new HashMap<>();
    private AlbumFragment mFragment;
    private boolean isEditMode;
    /**
     * Holds one HTTP URL per list item, in list order and whatever the item's type, and is passed
     * whole to HikPlayActivity together with the tapped file's URL.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * Holds image entries only: local file paths for local images, and HTTP URLs for remote items
     * of AmbaUtil's image type.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();

    /**
     * 构造参数
     */
    public StickyGridAdapter(Context context, List<GridItemModel> list, AlbumFragment mFragment) {
        mContext = context;
        this.mFragment = mFragment;
        this.list = list;
        mInflater = LayoutInflater.from(context);
        initIsSelected();
        initVideoPaths();
        initImagePaths();
    }

    /**
     * 初始化checkbox状态，默认未选中
     */
    public void initIsSelected() {
        // Every index 0..size()-1 must be present before getView or the checkbox listener unboxes
        // a value; stale indexes of a longer list are dropped.
        isSelected.clear();
        for (int i = 0; i < list.size(); i++) {
            isSelected.put(i, false);
        }
    }

    /**
     * 初始化视频路径集合
     */
    public void initVideoPaths() {
        this.videoPaths.clear();
        for (int i = 0; i < list.size(); i++) {
            this.videoPaths.add(AmbaUtil.getHTTPUrl(list.get(i).getPath()));
        }
    }

    /**
     * 初始化图片路径集合
     */
    public void initImagePaths() {
        this.imagePaths.clear();
        for (int i = 0; i < list.size(); i++) {
            // A local image (file type 2 with no remote type) keeps its plain path, and an item
            // whose remote type matches AmbaUtil's image type, ignoring case, becomes an HTTP URL.
            // Because the branches are exclusive, no item is added twice.
            if (list.get(i).getFileType() == 2 && StringUtil.isEmpty(list.get(i).getRemoteType())) {
                this.imagePaths.add(list.get(i).getPath());
            } else if (!StringUtil.isEmpty(AmbaUtil.getInstance().getImgType()) &&
                    AmbaUtil.getInstance().getImgType().equalsIgnoreCase(list.get(i).getRemoteType())) {
                this.imagePaths.add(AmbaUtil.getHTTPUrl(list.get(i).getPath()));
            }
        }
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
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.grid_item, parent, false);
            mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.grid_item);
            // The default image is set only when the cell is created; on later binds Glide or the
            // fallback branch below replaces it.
            mViewHolder.mImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.img_default_image));
            mViewHolder.imgPlay = (ImageView) convertView.findViewById(R.id.btn_play);
            mViewHolder.cbChosen = (CheckBox) convertView.findViewById(R.id.cb_chosen);
            mViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            mViewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Positions past the end of the list return the cell without binding it.
        if (position < list.size()) {
            final String path = list.get(position).getPath();
            String fileName = FileUtil.getFileNameWithType(path);
            String type = list.get(position).getRemoteType();
            String thumbName = list.get(position).getThumbPath();
            // Each tag is a prefix plus the file name, e.g. "status_a.mp4" for a path ending in
            // a.mp4, which ties the cell's views to its file; they are rewritten on every bind
            // because cells are reused.
            mViewHolder.imgPlay.setTag("img_" + FileUtil.getFileNameWithType(path));
            mViewHolder.cbChosen.setTag("cb_" + FileUtil.getFileNameWithType(path));
            mViewHolder.tvStatus.setTag("status_" + FileUtil.getFileNameWithType(path));
            // The remote type is compared with AmbaUtil's event, normal and image types in that
            // order, and an empty or null type always falls to the last branch.
            if (!StringUtil.isEmpty(type) && type.equals(AmbaUtil.getInstance().getEventType())) {
                mViewHolder.imgPlay.setVisibility(View.VISIBLE);
                mViewHolder.imgPlay.setImageResource(R.drawable.btn_play_small_bg);
                // 如果存在于本地eventDownload文件夹表示已经下载过了
                String localPath = Config.EVENT_DOWNLOAD_PATH + fileName;
                if (FileUtil.fileExists(localPath)) {
                    mViewHolder.tvStatus.setText(mContext.getString(R.string.downloaded));
                } else if (FileUtil.fileExists(localPath + "tmp")) {
                    // The player downloads into "<name>tmp" and renames it once complete.
                    mViewHolder.tvStatus.setText(mContext.getString(R.string.downloading));
                } else {
                    mViewHolder.tvStatus.setText("");
                }
                String thumbnailPath = AmbaUtil.getHTTPUrl(thumbName);
                final String fileUrl = AmbaUtil.getHTTPUrl(path);
                // The thumbnail is loaded from the HTTP URL of the remote thumbnail name, and
                // img_screenshot shows while it loads or when the URL is null.
                Glide.with(mContext)
                        .load(thumbnailPath)
                        .placeholder(R.drawable.img_screenshot)
                        .fallback(R.drawable.img_screenshot)
                        .into(mViewHolder.mImageView);

                final ViewHolder holder = mViewHolder;
                // A new listener replaces the old one on each bind, so a reused cell acts on its
                // current item. In edit mode a tap flips the checkbox, which fires the checked
                // listener set further down, and the player is not opened.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) {
                            holder.cbChosen.setChecked(!holder.cbChosen.isChecked());
                            mFragment.updateSelectAllStatus();
                        } else {
                            // Each branch logs a different analytics event name (A_emergency,
                            // A_cycle, A_picture), so plays can be counted per kind.
                            MobclickAgent.onEvent(mContext, "A_emergency");
                            Intent intent = new Intent(mContext, HikPlayActivity.class);
                            intent.putExtra("mediaPath", fileUrl);
                            intent.putStringArrayListExtra("mediaPaths", videoPaths);
                            HikLog.debugLog(TAG, "device:" + fileUrl);
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else if (!StringUtil.isEmpty(type) && type.equals(AmbaUtil.getInstance().getNormalType())) {
                mViewHolder.imgPlay.setVisibility(View.VISIBLE);
                mViewHolder.imgPlay.setImageResource(R.drawable.btn_play_small_bg);
                // 如果存在于本地normalDownload文件夹表示已经下载过了
                String localPath = Config.NORMAL_DOWNLOAD_PATH + fileName;
                // Normal videos show only "downloaded" or nothing; unlike event videos, there is
                // no check for an in-progress tmp file.
                if (FileUtil.fileExists(localPath)) {
                    mViewHolder.tvStatus.setText(mContext.getString(R.string.downloaded));
                } else {
                    mViewHolder.tvStatus.setText("");
                }
                String thumbnailPath = AmbaUtil.getHTTPUrl(thumbName);
                final String fileUrl = AmbaUtil.getHTTPUrl(path);
                Glide.with(mContext)
                        .load(thumbnailPath)
                        .placeholder(R.drawable.img_screenshot)
                        .fallback(R.drawable.img_screenshot)
                        .into(mViewHolder.mImageView);

                final ViewHolder holder = mViewHolder;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) {
                            holder.cbChosen.setChecked(!holder.cbChosen.isChecked());
                            mFragment.updateSelectAllStatus();
                        } else {
                            MobclickAgent.onEvent(mContext, "A_cycle");
                            Intent intent = new Intent(mContext, HikPlayActivity.class);
                            intent.putExtra("mediaPath", fileUrl);
                            intent.putStringArrayListExtra("mediaPaths", videoPaths);
                            HikLog.debugLog(TAG, "device:" + fileUrl);
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else if (!StringUtil.isEmpty(type) && type.equals(AmbaUtil.getInstance().getImgType())) {
                String thumbnailPath = AmbaUtil.getHTTPUrl(thumbName);
                final String fileUrl = AmbaUtil.getHTTPUrl(path);
                HikLog.debugLog(TAG, "img:" + fileUrl);
                Glide.with(mContext)
                        .load(thumbnailPath)
                        .placeholder(R.drawable.img_screenshot)
                        .fallback(R.drawable.img_screenshot)
                        .into(mViewHolder.mImageView);
                mViewHolder.imgPlay.setVisibility(View.GONE);
                // Images are checked against IMG_DOWNLOAD_PATH plus the file name, the same way as
                // the video folders.
                String localPath = Config.IMG_DOWNLOAD_PATH + fileName;
                if (FileUtil.fileExists(localPath)) {
                    mViewHolder.tvStatus.setText(mContext.getString(R.string.downloaded));
                } else {
                    mViewHolder.tvStatus.setText("");
                }

                final ViewHolder holder = mViewHolder;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditMode) {
                            holder.cbChosen.setChecked(!holder.cbChosen.isChecked());
                            mFragment.updateSelectAllStatus();
                        } else {
                            MobclickAgent.onEvent(mContext, "A_picture");
                            Intent intent = new Intent(mContext, ImageViewActivity.class);
                            intent.putExtra("mediaPath", fileUrl);
                            // Images open with imagePaths, which leaves out every video, while the
                            // video branches pass videoPaths.
                            intent.putStringArrayListExtra("mediaPaths", imagePaths);
                            mContext.startActivity(intent);
                        }
                    }
                });
            } else {
                // Items with any other remote type get the default thumbnail, no status and no
                // click listener, so a recycled row keeps nothing of its previous item.
                HikLog.debugLog(TAG, path);
                // Clearing the Glide request first stops a pending load for the cell's previous
                // item from later overwriting the default image.
                Glide.clear(mViewHolder.mImageView);
                mViewHolder.mImageView.setImageResource(R.drawable.img_default_image);
                mViewHolder.imgPlay.setVisibility(View.GONE);
                mViewHolder.tvStatus.setText("");
                convertView.setOnClickListener(null);
            }

            // The time label comes from the path in every branch, including the fallback one.
            mViewHolder.tvName.setText(FileUtil.getFileTime(path));
            mViewHolder.cbChosen.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            // The listener is installed before setChecked below, so that call fires this cell's
            // listener for the current position and not the one left over from the item the cell
            // showed before.
            mViewHolder.cbChosen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    isSelected.put(position, isChecked); // 内部类中使用，必须是final类型
                    // The count walks keys 0..size()-1, so isSelected must hold every index; e.g.
                    // with five items and positions 1 and 3 checked, count is 2 and 2 is passed to
                    // updateEditNumber.
                    int count = 0;
                    for (int i = 0; i < isSelected.size(); i++) {
                        if (isSelected.get(i)) {
                            count++;
                        }
                    }
                    // A non-zero count always updates the number, even outside edit mode. Zero in
                    // edit mode shows the choose prompt with cancel, and zero outside edit mode
                    // puts back the album title with edit.
                    if (mFragment != null && count != 0) {
                        mFragment.updateEditNumber(count);
                    } else if (mFragment != null && count == 0 && isEditMode) {
                        mFragment.updateTitleText(mContext.getString(R.string.edit_choose), mContext.getString(R.string.cancel));
                    } else if (mFragment != null && !isEditMode) {
                        mFragment.updateTitleText(mContext.getString(R.string.album), mContext.getString(R.string.edit));
                    }
                }
            });


            // When the map is empty this is skipped; otherwise the cell takes the saved state for
            // its position, overwriting what a recycled checkbox held.
            if (isSelected.size() > 0) {
                mViewHolder.cbChosen.setChecked(isSelected.get(position));
            }

        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.grid_header, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);

            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }

        // The header shows the item's time as a date in the date_format_en pattern; items with a
        // time of 0 do not set the text.
        if (list.size() > 0 && list.get(position).getTime() != 0) {
            mHeaderHolder.mTextView.setText(FileUtil.parseTimeToYMD(list.get(position).getTime(),
                    mContext.getString(R.string.date_format_en)));
        }
        if (list.size() > 0) {
            int sec = list.get(position).getSection();
            int count = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getSection() == sec) {
                    count++;
                }
            }
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        // The header grid groups items by this id, so items with the same section share one
        // header.
        return list.get(position).getSection();
    }

    private static class ViewHolder {
        ImageView mImageView;
        ImageView imgPlay;
        CheckBox cbChosen;
        TextView tvName;
        TextView tvStatus;
    }

    private static class HeaderViewHolder {
        TextView mTextView;
    }

    /**
     * 获取checkbox状态
     */
    public HashMap<Integer, Boolean> getIsSelected() {
        // Returns the live map, so callers that read or change it see and alter the same state
        // getView and the checkbox listeners use.
        return isSelected;
    }

    public void setIsEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
        // Redraws every visible cell so its checkbox shows or hides; the click handlers read
        // isEditMode when tapped, so they follow the new mode at once.
        notifyDataSetChanged();
    }


}
