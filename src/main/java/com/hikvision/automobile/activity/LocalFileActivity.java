/*
 * Lists the downloaded .mp4 and .jpg files found by a media scan, opens one in a player or image
 * viewer when tapped, and lets the user tick items and delete them together. Each resume checks
 * storage permission and, once it is granted, rescans. The scan callback rebuilds the shared item
 * list and the separate image and video path lists, then clears any selection. Ticks fill
 * mSelectedPositions, which drives the counter text and the sliding bottom bar. The delete dialog
 * walks those positions to remove each file and its companion files, then rescans and broadcasts
 * "delete_multi".
 */
package com.hikvision.automobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.LocalFileAdapter;
import com.hikvision.automobile.base.BaseActivity;
import com.hikvision.automobile.constant.Config;
import com.hikvision.automobile.model.GridItemModel;
import com.hikvision.automobile.utils.FileUtil;
import com.hikvision.automobile.utils.HikLog;
import com.hikvision.automobile.utils.ImageScanner;
import com.hikvision.automobile.utils.YMComparator;

import easypermissions.EasyPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Receives its own checkbox and button clicks, row taps and ticks from the adapter, and the
 * EasyPermissions grant and denial callbacks.
 */
public class LocalFileActivity extends BaseActivity implements View.OnClickListener, LocalFileAdapter.OnRecyclerViewItemClickListener, EasyPermissions.PermissionCallbacks {
    //UI
    private View rlEmpty;
    private RelativeLayout rlBottomOptions;
    private CheckBox cbSelectAll;
    private TextView tvCount;
    private Button btnBottomDelete;
    private RecyclerView rvLocalFile;
    //Adapter
    private LocalFileAdapter mLocalFileAdapter;
    //DATA
    private List<GridItemModel> mLocalFileList = new ArrayList<>();
    /**
     * Paths of the video items in on-screen order, handed whole to the player together with the
     * tapped path; rebuilt on every scan.
     */
    private ArrayList<String> mVideoPaths = new ArrayList<>();
    /**
     * Paths of the .jpg items in on-screen order, handed whole to the image viewer; rebuilt on
     * every scan.
     */
    private ArrayList<String> mImagePaths = new ArrayList<>();
    /**
     * Positions of the ticked items in mLocalFileList, kept in step with each item's selected
     * flag; they are cleared after every rescan because the rebuilt list need not match the old
     * one.
     */
    private List<Integer> mSelectedPositions = new ArrayList<>();
    /**
     * Set once the user refuses storage, so a resume (as when the permission prompt closes) does
     * not ask again at once.
     */
    private boolean mStorageDenied;
    //TAG
    private static final String TAG = LocalFileActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_file);
        initTitleBar(getString(R.string.download_manage));
        //Init UI
        rlEmpty = findViewById(R.id.layout_local_file_empty);
        ((TextView) rlEmpty.findViewById(R.id.tv_no_file)).setText(getString(R.string.no_downloaded_file));
        rlBottomOptions = (RelativeLayout) findViewById(R.id.rl_bottom_options);
        cbSelectAll = (CheckBox) findViewById(R.id.cb_select_all);
        cbSelectAll.setOnClickListener(this);
        tvCount = (TextView) findViewById(R.id.tv_count);
        btnBottomDelete = (Button) findViewById(R.id.btn_bottom_delete);
        btnBottomDelete.setOnClickListener(this);
        //Init recyclerView
        rvLocalFile = (RecyclerView) findViewById(R.id.rv_local_file);
        rvLocalFile.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same list object that the scan callback clears and refills, so a
        // notify is enough to show new data; assigning a new list to the field would leave the
        // adapter drawing the old one.
        mLocalFileAdapter = new LocalFileAdapter(this, mLocalFileList);
        mLocalFileAdapter.setOnItemClickListener(this);
        rvLocalFile.setAdapter(mLocalFileAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the list is rescanned whenever the page comes back to the
        // foreground. This picks up files added or removed while it was away. Storage is asked
        // for only until the user refuses it on this page.
        checkPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 动态权限检查
     */
    private void checkPermissions() {
        String[] permissionArray = {"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Both read and write are asked for, because the list reads storage and the delete dialog
        // removes files; request code 3 is the one matched in onPermissionsGranted and
        // onPermissionsDenied.
        if (EasyPermissions.hasPermissions(this, permissionArray)) {
            loadLocalFiles();
        } else if (!mStorageDenied) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_write_storage_denied), 3, permissionArray);
        }
    }

    /**
     * 加载本地图片和视频文件
     */
    private void loadLocalFiles() {
        // The scan reports back through the callback, and all rebuilding of the lists happens
        // there rather than in this method.
        ImageScanner mScanner = new ImageScanner(this);
        mScanner.scanMedia(new ImageScanner.ScanMediaCompleteCallBack() {
            @Override
            public void scanComplete(List<File> files) {
                // All three lists are emptied first, so a rescan replaces the previous result
                // instead of appending to it.
                mLocalFileList.clear();
                mImagePaths.clear();
                mVideoPaths.clear();
                GridItemModel mGridItemModel;
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    // Only .mp4 and .jpg files are kept, compared in lower case with Locale.US so
                    // the match does not depend on the device language; for example VID_01.MP4 is
                    // kept and a .txt file is dropped.
                    if (path.toLowerCase(Locale.US).endsWith(".mp4") || path.toLowerCase(Locale.US).endsWith(".jpg")) {
                        long times = file.lastModified();
                        mGridItemModel = new GridItemModel(path, times);
                        mLocalFileList.add(mGridItemModel);
                    }
                }
                if (mLocalFileList.size() > 0) {
                    // The path lists are built after sorting, so their order matches the order of
                    // the rows on screen.
                    Collections.sort(mLocalFileList, new YMComparator());
                    //Get media paths
                    for (GridItemModel item : mLocalFileList) {
                        String path = item.getPath();
                        if (path.toLowerCase(Locale.US).endsWith(".jpg")) {
                            mImagePaths.add(path);
                        }
                        if (path.toLowerCase(Locale.US).endsWith(".mp4")) {
                            mVideoPaths.add(path);
                        }
                    }

                    rlEmpty.setVisibility(View.GONE);
                    mLocalFileAdapter.notifyDataSetChanged();
                } else {
                    // With no files the adapter is not notified here; the unSelectAll call below
                    // does it, so the emptied list is still redrawn.
                    rlEmpty.setVisibility(View.VISIBLE);
                }

                // Runs in both branches: drops positions that referred to the old list, resets
                // every item's selected flag, notifies the adapter and hides the bottom bar.
                unSelectAll();
            }
        });
    }

    /**
     * 显示或隐藏选择菜单
     */
    private void showOrHideSelectionMenu() {
        // The counter text is refreshed with the ticked count even when the bar is about to hide.
        SpannableString ss = new SpannableString(getString(R.string.item_total_num, mSelectedPositions.size()));
        // The green span covers different characters per locale: for a CN locale everything but
        // the first and last character, otherwise everything from the sixth character to the end.
        if (getResources().getConfiguration().locale.getCountry().equals("CN")) {
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.basic_green)), 1, ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.basic_green)), 5, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
        }
        tvCount.setText(ss);

        // The bar is shown only while at least one item is ticked; comparing with its current
        // visibility makes the slide animation play only on a real change, not on every tick.
        boolean shouldBeVisible = mSelectedPositions.size() > 0;
        boolean isVisible = rlBottomOptions.getVisibility() == View.VISIBLE;
        if (shouldBeVisible) {
            // Keeps the select-all box in step with manual ticks; for example ticking the third of
            // three items checks it, and unticking one of them clears it.
            cbSelectAll.setChecked(mSelectedPositions.size() >= mLocalFileList.size());
            if (!isVisible) {
                rlBottomOptions.setVisibility(View.VISIBLE);
                rlBottomOptions.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_appear));
            }
        } else {
            if (isVisible) {
                rlBottomOptions.setVisibility(View.GONE);
                rlBottomOptions.startAnimation(AnimationUtils.loadAnimation(this, R.anim.footer_disappear));
            }
        }
    }

    /**
     * 全选
     */
    private void selectAll() {
        // Clearing first keeps positions from being added twice when select-all is checked again.
        mSelectedPositions.clear();
        for (GridItemModel item : mLocalFileList) {
            item.setSelected(true);
            // Records each item's index, so with n items the list becomes 0 to n-1 in order.
            mSelectedPositions.add(mLocalFileList.indexOf(item));
        }
        mLocalFileAdapter.notifyDataSetChanged();
        showOrHideSelectionMenu();
    }

    /**
     * 取消全选
     */
    private void unSelectAll() {
        // Called both when select-all is unchecked and at the end of every scan.
        mSelectedPositions.clear();

        for (GridItemModel item : mLocalFileList) {
            item.setSelected(false);
        }
        mLocalFileAdapter.notifyDataSetChanged();
        showOrHideSelectionMenu();
    }

    /**
     * 显示删除文件对话框
     */
    private void showDeleteDialog() {
        // Inflated with no parent because the view becomes the content of a custom dialog rather
        // than part of this layout.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_ok_cancel_with_title, null);
        ((TextView) view.findViewById(R.id.confirm_title)).setText(R.string.dialog_title_alert);
        ((TextView) view.findViewById(R.id.confirm_content)).setText(getString(R.string.delete_file_sure_with_number, mSelectedPositions.size()));
        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalFileActivity.this.dismissCustomDialog();
            }
        });
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalFileActivity.this.dismissCustomDialog();
                // The positions still index the list as it stood when the items were ticked; the
                // list is rebuilt only by the loadLocalFiles call after this loop, so each
                // get(position) below reaches the intended item.
                for (int i = 0; i < mSelectedPositions.size(); i++) {
                    int position = mSelectedPositions.get(i);
                    // For each entry this removes the media file, its thumbnail and its GPS file,
                    // plus a cache folder named after the file; the three results are only logged
                    // and do not stop the loop.
                    boolean b1 = FileUtil.deleteFile(new File(mLocalFileList.get(position).getPath()));
                    boolean b2 = FileUtil.deleteFile(new File(mLocalFileList.get(position).getThumbPath()));
                    boolean b3 = FileUtil.deleteFile(new File(FileUtil.getGPSPath(mLocalFileList.get(position).getPath())));
                    FileUtil.deleteFolderFile(Config.CACHE_PATH + FileUtil.getFileName(mLocalFileList.get(position).getPath()));
                    HikLog.debugLog(TAG, "delete file " + b1 + " " + b2 + " " + b3);
                }
                showToastSuccess(LocalFileActivity.this, LocalFileActivity.this.getString(R.string.delete_success));

                // The rescan rebuilds the list from disk and, through unSelectAll, clears the
                // positions just used.
                loadLocalFiles();

                Intent intent = new Intent();
                // Lets other components know that several files were removed at once.
                intent.setAction("delete_multi");
                sendBroadcast(intent);
            }
        });
        showCustomDialog(view, R.style.CustomDialog, null, null, null, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_select_all:
                // The checkbox has already toggled when the click arrives, so its new state picks
                // between select-all and unselect-all.
                if (cbSelectAll.isChecked()) {
                    selectAll();
                } else {
                    unSelectAll();
                }
                break;
            case R.id.btn_bottom_delete:
                showDeleteDialog();
                break;
        }
    }

    /**
     * RecycleView & Adapter
     */
    @Override
    public void onItemClick(View view) {
        // Maps the tapped row view back to its adapter position and so to its model.
        int postion = rvLocalFile.getChildAdapterPosition(view);
        GridItemModel item = mLocalFileList.get(postion);
        String localPath = item.getPath();
        // Each viewer gets the tapped path plus only the paths of its own type, so moving on from
        // a video never lands on an image.
        if (localPath.toLowerCase(Locale.US).endsWith(".mp4")) {
            Intent intent = new Intent(this, HikPlayActivity.class);
            intent.putExtra("mediaPath", localPath);
            intent.putExtra("mediaPaths", mVideoPaths);
            startActivity(intent);
        } else if (localPath.toLowerCase(Locale.US).endsWith(".jpg")) {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("mediaPath", localPath);
            intent.putExtra("mediaPaths", mImagePaths);
            startActivity(intent);
        } else {
            showToastFailure(this, getString(R.string.download_no_application_title));
        }
    }

    @Override
    public void onItemLongClick(View view) {

    }

    @Override
    public void onItemCheck(View view, int position) {
        CheckBox checkBox = (CheckBox) view;
        // The box has already toggled, and its new state decides whether the position is added or
        // removed.
        if (checkBox.isChecked()) {
            mSelectedPositions.add(position);
            mLocalFileList.get(position).setSelected(true);
        } else {
            // Integer.valueOf makes this remove the matching value; a plain int would remove by
            // index instead, so unticking item 5 while only two items are ticked would throw.
            mSelectedPositions.remove(Integer.valueOf(position));
            mLocalFileList.get(position).setSelected(false);
        }
        showOrHideSelectionMenu();
    }

    /**
     * 动态权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 3:
                // Loads the list as soon as the prompt grants storage, without waiting for the
                // next resume.
                loadLocalFiles();
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        List<String> permissionList = new ArrayList<>();
        permissionList.add("android.permission.READ_EXTERNAL_STORAGE");
        permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        switch (requestCode) {
            case 3:
                // Only acts when the user has denied the permissions permanently; a plain denial
                // leaves the page empty until it is opened again.
                mStorageDenied = true;
                // The list passed here names both storage permissions rather than only those in
                // perms.
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this, getString(R.string.permission_write_storage_denied_forever), R.string.sure, R.string.cancel, permissionList);
                break;
        }
    }
}
