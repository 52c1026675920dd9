/*
 * Shows the device album as three swipeable pages (event, normal and image files) under a row of
 * tabs, with a sliding underline and one edit button. findView must run before initView, because
 * initView uses the views and pager that findView looks up. mCurrentIndex, set when a page is
 * selected, decides which child gets edit clicks, select-all updates and granted code-2
 * permissions. Wi-Fi and device connection events are passed to every child in mFragmentList.
 * Storage permissions are requested with code 3 each time this fragment becomes visible.
 */
package com.hikvision.automobile.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hikvision.automobile.R;
import com.hikvision.automobile.adapter.CommonFragmentPagerAdapter;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.listener.BackHandlerHelper;
import com.hikvision.automobile.listener.FragmentBackHandler;
import com.hikvision.automobile.utils.HikLog;
import com.umeng.analytics.MobclickAgent;

import easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册
 */
public class AlbumFragment extends BaseFragment implements View.OnClickListener,
            EasyPermissions.PermissionCallbacks ,FragmentBackHandler{

    public final String TAG = AlbumFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private TextView tvTabEvent;
    private TextView tvTabNormal;
    private TextView tvTabImage;
    private ImageView ivTabLine;
    private TextView tvEdit;
    private TextView tvEditCount;

    /**
     * Index of the selected page, 0 to 2. It starts at 0, which matches the pager's first page. It
     * routes calls to the current child and is the base position for the underline while a swipe
     * is in progress.
     */
    private int mCurrentIndex;
    /**
     * Display width in pixels. It stays 0 until initTabLineWidth runs at the end of initView, and
     * the underline width and offsets are thirds of it.
     */
    private int mScreenWidth;
    private CommonFragmentPagerAdapter mFragmentAdapter;
    private AlbumEventFragment mFragmentEvent;
    private AlbumNormalFragment mFragmentNormal;
    private AlbumImageFragment mFragmentImage;
    /**
     * Order matters: index 0 is the event page, 1 the normal page and 2 the image page. The casts
     * in onPageSelected, onClick and onPermissionsGranted rely on that order.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HikLog.debugLog(TAG, "AlbumFragment onCreateView");
        return super.onCreateView(inflater, container, R.layout.fragment_album);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        HikLog.debugLog(TAG, "AlbumFragment setUserVisibleHint "+isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // Nothing is done when the fragment is hidden.
        if (!isVisibleToUser){
            return;
        }
        // The child fragment manager reports no children until the pager has created its pages; in
        // that case the method returns early and no permission is asked.
        List<Fragment> list = getChildFragmentManager().getFragments();
        if (list == null || list.size() <= 0){
            return;
        }
        // Each check requires the child at that position to have the expected type and to be
        // visible itself, so only the page the user is looking at gets its tab whitened and its
        // remote media loaded.
        if (list.get(0) != null && list.get(0).getUserVisibleHint() && list.get(0) instanceof AlbumEventFragment){
            tvTabEvent.setTextColor(Color.WHITE);
            ((AlbumEventFragment)list.get(0)).initRemoteMedia();
        }
        if (list.get(1) != null && list.get(1).getUserVisibleHint() && list.get(1) instanceof AlbumNormalFragment){
            tvTabNormal.setTextColor(Color.WHITE);
            ((AlbumNormalFragment) list.get(1)).initRemoteMedia();
        }
        if (list.get(2) != null && list.get(2).getUserVisibleHint() && list.get(2) instanceof AlbumImageFragment){
            tvTabImage.setTextColor(Color.WHITE);
            ((AlbumImageFragment)list.get(2)).initRemoteMedia();
        }
        // Request code 3 is used here; onPermissionsGranted does nothing further for it, and
        // onPermissionsDenied shows the never-ask-again dialog.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(getActivity(), perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.permission_write_storage_denied),
                    3, perms);
        }
    }

    @Override
    public void findView(View view) {
        tvEdit = (TextView) view.findViewById(R.id.tv_edit);
        tvEdit.setOnClickListener(this);

        tvEditCount = (TextView) view.findViewById(R.id.tv_edit_count);

        tvTabEvent = (TextView) view.findViewById(R.id.tv_tab_event);
        tvTabEvent.setOnClickListener(this);

        tvTabNormal = (TextView) view.findViewById(R.id.tv_tab_normal);
        tvTabNormal.setOnClickListener(this);

        tvTabImage = (TextView) view.findViewById(R.id.tv_tab_image);
        tvTabImage.setOnClickListener(this);
        ivTabLine = (ImageView) view.findViewById(R.id.iv_tab_line);

        mViewPager = (ViewPager) view.findViewById(R.id.view_pager_album);

        // With three pages, a limit of 3 keeps every page alive whatever page is shown, so
        // children keep their state and all stay in the child fragment manager.
        mViewPager.setOffscreenPageLimit(3);
    }

    @Override
    public void initView(View view) {
        // The title shows the album string until a child calls updateEditNumber or
        // updateTitleText.
        tvEditCount.setText(getString(R.string.album));
        // Existing child instances are reused if initView runs again. The list is cleared first,
        // so it never holds more than these three entries.
        if (mFragmentEvent == null){
            mFragmentEvent = new AlbumEventFragment();
        }
        if (mFragmentNormal == null){
            mFragmentNormal = new AlbumNormalFragment();
        }
        if (mFragmentImage == null){
            mFragmentImage = new AlbumImageFragment();
        }

        mFragmentList.clear();
        mFragmentList.add(mFragmentEvent);
        mFragmentList.add(mFragmentNormal);
        mFragmentList.add(mFragmentImage);
        mFragmentAdapter = new CommonFragmentPagerAdapter(getChildFragmentManager(), mFragmentList);
        mViewPager.setAdapter(mFragmentAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The underline's left margin is the current index times one third of the screen,
                // plus or minus the swipe offset times one third. With a 1080 px screen (third
                // 360): on page 0 swiping right with offset 0.5 gives 0 + 180 = 180; on page 1
                // swiping back (position 0, offset 0.25) gives 360 - 0.75 * 360 = 90. Other index
                // and position pairs leave the margin unchanged.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivTabLine.getLayoutParams();
                if (mCurrentIndex == 0 && position == 0){
                    lp.leftMargin = (int)(mCurrentIndex * (mScreenWidth / 3) + positionOffset * (mScreenWidth*1.0 / 3));
                }else if (mCurrentIndex == 1 && position == 0){
                    lp.leftMargin = (int)(mCurrentIndex * (mScreenWidth / 3) - (1 - positionOffset) * (mScreenWidth*1.0 / 3));
                }else if (mCurrentIndex == 1 && position == 1){
                    lp.leftMargin = (int)(mCurrentIndex * (mScreenWidth / 3) + positionOffset * (mScreenWidth*1.0 / 3));
                }else if (mCurrentIndex == 2 && position == 1){
                    lp.leftMargin = (int)(mCurrentIndex * (mScreenWidth / 3) - (1 - positionOffset) * (mScreenWidth*1.0 / 3));
                }
                ivTabLine.setLayoutParams(lp);
            }

            @Override
            public void onPageSelected(int position) {
                // All tabs are greyed first and then only the selected one is whitened.
                // hideOptions closes the edit options of the page that was entered.
                resetTextView();
                switch (position){
                    case 0:
                        tvTabEvent.setTextColor(Color.WHITE);
                        ((AlbumEventFragment)mFragmentList.get(0)).hideOptions();
                        break;
                    case 1:
                        tvTabNormal.setTextColor(Color.WHITE);
                        ((AlbumNormalFragment)mFragmentList.get(1)).hideOptions();
                        break;
                    case 2:
                        tvTabImage.setTextColor(Color.WHITE);
                        ((AlbumImageFragment)mFragmentList.get(2)).hideOptions();
                        break;
                }
                // The index is updated only once a page is selected, so onPageScrolled measures
                // the whole swipe from the previous page.
                mCurrentIndex = position;
            }
        });
        // This must run for the underline to be sized and for mScreenWidth to be non-zero before
        // any swipe moves it.
        initTabLineWidth();
    }

    public void updateEditNumber(int count){
        // Replaces the title with the formatted count of edited files, for example the
        // edit_count_file string with 3 inserted.
        tvEditCount.setText(getString(R.string.edit_count_file, count));
    }

    /**
     * Sets both the title and the edit button text, for example when a child enters or leaves its
     * edit state.
     */
    public void updateTitleText(String title, String tabEdit){
        HikLog.debugLog(TAG, title + " " +tabEdit);
        tvEditCount.setText(title);
        tvEdit.setText(tabEdit);
    }

    /**
     * 更新“全选”状态
     */
    public void updateSelectAllStatus(){
        // Passes the call to the child of the current page only; any other index does nothing.
        switch (mCurrentIndex){
            case 0:
                mFragmentEvent.updateSelectAllStatus();
                break;
            case 1:
                mFragmentNormal.updateSelectAllStatus();
                break;
            case 2:
                mFragmentImage.updateSelectAllStatus();
                break;
        }
    }

    public void showEditText(boolean show){
        if (show){
            tvEdit.setVisibility(View.VISIBLE);
        }else{
            // GONE also removes the button's space from the layout, unlike INVISIBLE.
            tvEdit.setVisibility(View.GONE);
        }
    }

    /**
     * 设置标签下方line宽度为屏幕三分之一
     */
    private void initTabLineWidth() {
        // Reads the real width of the activity's display, so the fragment must be attached to an
        // activity when this runs.
        DisplayMetrics dpMetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(dpMetrics);
        mScreenWidth = dpMetrics.widthPixels;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivTabLine.getLayoutParams();
        // Integer division: 1080 px gives 360, and 1081 px also gives 360.
        lp.width = mScreenWidth / 3;
        ivTabLine.setLayoutParams(lp);
    }

    /**
     * 重置字体颜色
     */
    private void resetTextView() {
        tvTabEvent.setTextColor(ContextCompat.getColor(getActivity(), R.color.basic_light_gray));
        tvTabImage.setTextColor(ContextCompat.getColor(getActivity(), R.color.basic_light_gray));
        tvTabNormal.setTextColor(ContextCompat.getColor(getActivity(), R.color.basic_light_gray));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_edit:
                // Logs the "A_edit" analytics event, then toggles the options of the current
                // page's child.
                MobclickAgent.onEvent(getActivity(), "A_edit");
                switch (mCurrentIndex){
                    case 0:
                        ((AlbumEventFragment)mFragmentList.get(0)).showOrHideOptions();
                        break;
                    case 1:
                        ((AlbumNormalFragment)mFragmentList.get(1)).showOrHideOptions();
                        break;
                    case 2:
                        ((AlbumImageFragment)mFragmentList.get(2)).showOrHideOptions();
                        break;
                }
                break;
            case R.id.tv_tab_event:
                // Only moves the pager. The tab colours and mCurrentIndex change in onPageSelected
                // when the page actually changes.
                mViewPager.setCurrentItem(0, true);
                break;
            case R.id.tv_tab_normal:
                mViewPager.setCurrentItem(1, true);
                break;
            case R.id.tv_tab_image:
                mViewPager.setCurrentItem(2, true);
                break;
        }
    }

    @Override
    public void onWifiConnected() {
        super.onWifiConnected();
        // Each child in mFragmentList is treated as a BaseFragment and handles the event itself,
        // after this fragment's own handling.
        for (Fragment fragment : mFragmentList){
            ((BaseFragment)fragment).onWifiConnected();
        }
    }

    @Override
    public void onWifiDisconnected() {
        super.onWifiDisconnected();
        for (Fragment fragment : mFragmentList){
            ((BaseFragment)fragment).onWifiDisconnected();
        }
    }

    @Override
    public void onWifiDisabled() {
        // Only the base handling runs; the children are not notified of this event.
        super.onWifiDisabled();
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        for (Fragment fragment : mFragmentList){
            ((BaseFragment)fragment).onDeviceDisconnected();
        }
    }

    /**
     * 显示没有连接到wifi和没有连接到设备页面
     */
    public void showNotConnectedLayout(){
        // Walks the children the child fragment manager currently holds, not mFragmentList. The
        // instanceof check skips any child that is not an album file page.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null){
            int size = fragments.size();
            for (int i = 0; i < size; i++){
                Fragment fragment = fragments.get(i);
                if (fragment instanceof BaseAlbumFileFragment){
                    ((BaseAlbumFileFragment)fragment).showNotConnectedLayout();
                }
            }
        }
    }

    /**
     * 隐藏没有连接到wifi和没有连接到设备页面
     */
    public void hideNotConnectedLayout(){
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null){
            int size = fragments.size();
            for (int i = 0; i < size; i++){
                Fragment fragment = fragments.get(i);
                if (fragment instanceof BaseAlbumFileFragment){
                    ((BaseAlbumFileFragment)fragment).hideNotConnectedLayout();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // EasyPermissions reads the result and calls back onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // For code 2, the child of the current page starts its download. Code 3, the storage
        // request made in setUserVisibleHint, needs no further action.
        switch (requestCode){
            case 2:
                ((BaseAlbumFileFragment)mFragmentList.get(mCurrentIndex)).beginDownload();
                break;
            case 3:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Both storage permissions are passed whatever was denied, and codes 2 and 3 show the same
        // dialog if the user chose never to be asked again.
        List<String> mPerms = new ArrayList<>();
        mPerms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        mPerms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (requestCode){
            case 2:
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this,
                        getString(R.string.permission_write_storage_denied_forever),
                        R.string.sure, R.string.cancel, mPerms);
                break;
            case 3:
                EasyPermissions.checkDeniedPermissionsNeverAskAgain(this,
                        getString(R.string.permission_write_storage_denied_forever),
                        R.string.sure, R.string.cancel, mPerms);
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // BackHandlerHelper decides whether this fragment consumes the back press, and its result
        // is returned unchanged.
        return BackHandlerHelper.handleBackPress(this);
    }
}
