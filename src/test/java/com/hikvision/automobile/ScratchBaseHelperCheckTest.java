package com.hikvision.automobile;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.automobile.activity.GetYoukuTokenActivity;
import com.hikvision.automobile.activity.TimezoneActivity;
import com.hikvision.automobile.adapter.ParamListAdapter;
import com.hikvision.automobile.customview.SharePopupWindow;
import com.hikvision.automobile.model.OptionsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchBaseHelperCheckTest {
    @Test
    public void timezone() {
        TimezoneActivity a = Robolectric.buildActivity(TimezoneActivity.class).setup().get();
        assertEquals("Time Zone", ((TextView) a.findViewById(R.id.tv_base_title)).getText().toString());
        ListView lv = (ListView) a.findViewById(R.id.lv_timezone);
        System.out.println("count " + lv.getAdapter().getCount() + " checked " + lv.getCheckedItemPosition());
        lv.performItemClick(lv.getAdapter().getView(27, null, lv), 27, 27);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.receiverMessage(114, "{\"rval\":0,\"msg_id\":114}");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finishing " + a.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        a.findViewById(R.id.ib_back).performClick();
    }

    @Test
    public void progressTimeout() throws Exception {
        TimezoneActivity a = Robolectric.buildActivity(TimezoneActivity.class).setup().get();
        a.showCustomProgressDialog("wait", 100, false, "timed out");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestHost.idleUntil(() -> "timed out".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View v = new TextView(a);
        a.showCustomDialog(v, R.style.CustomDialog, null, null, null, true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        a.dismissCustomDialog();
        a.dismissCustomDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        a.registerWifiReceiver(null, null);
        a.registerWifiReceiver(null, null);
    }

    @Test
    public void youku() {
        GetYoukuTokenActivity a = Robolectric.buildActivity(GetYoukuTokenActivity.class).setup().get();
        a.findViewById(R.id.btn_youku_token_ok).performClick();
        assertFalse(a.isFinishing());
        ((EditText) a.findViewById(R.id.et_youku_token)).setText("tok");
        a.findViewById(R.id.btn_youku_token_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("tok", shadowOf(a).getResultIntent().getStringExtra("access_token"));
    }

    @Test
    public void popupAndAdapter() {
        TimezoneActivity a = Robolectric.buildActivity(TimezoneActivity.class).setup().get();
        SharePopupWindow p = new SharePopupWindow(a, null);
        p.setImageShare();
        p.showAtLocation(a.findViewById(R.id.lv_timezone), 0, 0, 0);
        assertTrue(p.isShowing());
        assertEquals(View.GONE, p.getContentView().findViewById(R.id.btn_youku_share).getVisibility());
        p.getContentView().findViewById(R.id.btn_share_cancel).performClick();
        assertFalse(p.isShowing());
        List<OptionsModel> l = new ArrayList<>();
        l.add(new OptionsModel("a"));
        l.add(new OptionsModel("b"));
        l.get(1).setStatus(true);
        ParamListAdapter ad = new ParamListAdapter(a, l);
        View row = ad.getView(1, null, new ListView(a));
        assertEquals("b", ((TextView) row.findViewById(R.id.tv_option_name)).getText().toString());
    }
}
