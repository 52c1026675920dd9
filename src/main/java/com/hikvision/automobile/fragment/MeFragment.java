/*
 * Shows the "Me" settings screen as a fragment. It inflates fragment_me, looks up five clickable
 * rows and a red-dot image in findView, and in initView wires each row to open its own activity.
 * initView dereferences the row fields filled by findView, so findView must run on the same root
 * view first. The FAQ and version rows also log a Umeng event, and resume and pause bracket Umeng
 * page tracking. The red dot is shown through showRedDotOnMe, and the download row clears it
 * through the host MainActivity.
 */
package com.hikvision.automobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hikvision.automobile.R;
import com.hikvision.automobile.activity.FAQActivity;
import com.hikvision.automobile.activity.FeedbackActivity;
import com.hikvision.automobile.activity.GeneralActivity;
import com.hikvision.automobile.activity.LocalFileActivity;
import com.hikvision.automobile.activity.MainActivity;
import com.hikvision.automobile.activity.VersionActivity;
import com.hikvision.automobile.base.BaseFragment;
import com.hikvision.automobile.utils.HikLog;
import com.umeng.analytics.MobclickAgent;

public class MeFragment extends BaseFragment {

    /**
     * Red-dot badge; it stays null until findView has run.
     */
    private ImageView ivRedDot;
    private RelativeLayout rlGeneral;
    private RelativeLayout rlHelp;
    private RelativeLayout rlFeedback;
    private RelativeLayout rlDownload;
    private RelativeLayout rlVersion;
    /**
     * Page name for Umeng tracking; onResume and onPause pass this same string, so each page start
     * has a matching end.
     */
    private static final String TAG = MeFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        HikLog.debugLog("fragment", "MeFragment onCreateView");
        return super.onCreateView(inflater, container, R.layout.fragment_me);
    }

    @Override
    public void findView(View rootView) {
        rlGeneral = (RelativeLayout) rootView.findViewById(R.id.rl_general);
        rlHelp = (RelativeLayout) rootView.findViewById(R.id.rl_help);
        rlFeedback = (RelativeLayout) rootView.findViewById(R.id.rl_feedback);
        rlVersion = (RelativeLayout) rootView.findViewById(R.id.rl_version);
        rlDownload = (RelativeLayout) rootView.findViewById(R.id.rl_download);
        ivRedDot = (ImageView) rootView.findViewById(R.id.iv_red_dot_2);
    }

    @Override
    public void initView(View rootView) {
        rlHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts FAQ opens as the Umeng event M_FAQ before the activity starts.
                MobclickAgent.onEvent(getActivity(), "M_FAQ");
                Intent intent = new Intent(getActivity(), FAQActivity.class);
                startActivity(intent);
            }
        });

        rlGeneral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GeneralActivity.class);
                startActivity(intent);
            }
        });
        rlFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });
        rlVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "M_version");
                Intent intent = new Intent(getActivity(), VersionActivity.class);
                startActivity(intent);
            }
        });
        rlDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the local file list also clears the badge through the host activity; the
                // cast requires this fragment to be hosted by MainActivity, otherwise it throws
                // ClassCastException.
                startActivity(new Intent(getActivity(), LocalFileActivity.class));
                ((MainActivity)getActivity()).hideRedDotOnMe();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * 显示红点
     */
    public void showRedDotOnMe(){
        // Guarded so that a call arriving before findView, while the badge is still null, is
        // ignored instead of throwing.
        if(ivRedDot != null){
            ivRedDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏红点
     */
    public void hideRedDotOnMe(){
        // Unlike showRedDotOnMe this has no null check, so it needs findView to have run; GONE
        // also frees the badge's layout space.
        ivRedDot.setVisibility(View.GONE);
    }
}
