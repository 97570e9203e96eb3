/*
 * Robolectric tests of MainActivity's meter pager and function grid under two application setups
 * chosen per test with @Config. They check one pager page per saved meter with its readings, that
 * stopping the activity saves the device list where a fresh BaseApplication.onCreate reads it
 * back, that recreating the activity leaves exactly one DeviceFragment, and the empty state when
 * no meter is saved.
 */
package com.zallenix.bluetoothmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.adapter.DeviceViewpagerAdapter;
import com.zallenix.bluetoothmeter.adapter.FuncGridAdapter;
import com.zallenix.bluetoothmeter.base.BaseApplication;
import com.zallenix.bluetoothmeter.bean.xmlbean.XmlDeviceBean;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.fragment.DeviceFragment;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    private static ActivityController<MainActivity> start() {
        // Prepares the phone before the activity is built, since the activity reads that setup as
        // it starts.
        StartApp.phone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the main looper so work posted while starting has run before the caller looks at
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static String text(View page, int id) {
        View v = page.findViewById(id);
        // A plain TextView gives its text; a ViewGroup gives its children's texts joined in order,
        // which is how a number built from several views, such as meter_number, reads as one
        // string. Every child must then be a TextView.
        if (!(v instanceof ViewGroup)) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            digits.append(((TextView) ((ViewGroup) v).getChildAt(i)).getText());
        }
        return digits.toString();
    }

    public static View page(ViewPager pager, int position) {
        // Returns the view of the fragment the adapter holds for that position; Fragment.getView
        // is null until that fragment's view has been created.
        return ((DeviceViewpagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    @Test
    @Config(application = StartApp.App.class)
    public void startShowsOnePagePerSavedMeterWithReadingsAndButtons() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.device_viewpager);
        // This application's setup saves two meters, so the pager has two pages.
        assertEquals(2, pager.getAdapter().getCount());
        View one = page(pager, 0);
        assertEquals("00035.60", text(one, R.id.meter_number));
        assertEquals("48.5", text(one, R.id.meter_remain));
        assertEquals("元", text(one, R.id.meter_remain_unit));
        assertEquals("阀开", text(one, R.id.meter_valve_text));

        GridView buttons = activity.findViewById(R.id.device_btn_layout);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        FuncGridAdapter adapter = (FuncGridAdapter) buttons.getAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals("立即充值", adapter.getItem(0).getName());
        assertEquals("设备同步", adapter.getItem(3).getName());

        // Moving to page two and idling lets the pager build and fill that page before it is read.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View two = page(pager, 1);
        assertEquals("3", text(two, R.id.meter_remain));
        assertEquals("阀关", text(two, R.id.meter_valve_text));

        // what the app saves on stop is what the next process start reads
        ((DeviceViewpagerAdapter) pager.getAdapter()).getItem(0).getDeviceBean().setRemark("厨房");
        // Stopping is where the device list, with the remark just set, is written.
        controller.pause().stop();
        // Clearing the static list makes the checks below see only what was written, not what is
        // still in memory.
        AppConstant.sXmlBaseBean = null;
        BaseApplication next = new BaseApplication();
        // attachBaseContext is protected, so reflection gives the new application the running
        // one's base context and with it the same stored files.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        // onCreate of the fresh application reloads sXmlBaseBean from storage, as a new process
        // start would.
        next.onCreate();
        List<XmlDeviceBean> saved = AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean();
        assertEquals(2, saved.size());
        assertEquals("厨房", saved.get(0).getRemark());
        assertEquals("20190000000002", saved.get(1).getMeterName());
        assertEquals(3.0, saved.get(1).getRemainMoney(), 0);
    }

    @Test
    @Config(application = StartApp.App.class)
    public void recreatedActivityShowsOneMainScreen() {
        ActivityController<MainActivity> controller = start();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        int screens = 0;
        // Counting DeviceFragment instances catches a restore that adds a second main screen on
        // top of the one the fragment manager brought back.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DeviceFragment) screens++;
        }
        assertEquals(1, screens);
        ViewPager pager = activity.findViewById(R.id.device_viewpager);
        assertEquals("00035.60", text(page(pager, 0), R.id.meter_number));
    }

    @Test
    @Config(application = StartApp.NoMeterApp.class)
    public void startWithoutSavedMeterShowsOneEmptyPageAndNoButtons() {
        MainActivity activity = start().get();
        ViewPager pager = activity.findViewById(R.id.device_viewpager);
        // NoMeterApp saves no meter, yet the pager still shows one page, with an empty reading.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("", text(page(pager, 0), R.id.meter_remain));
        // INVISIBLE, not GONE: the grid keeps its space while hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.device_btn_layout).getVisibility());
        assertTrue(AppConstant.sXmlBaseBean.getDevices().get(0).getDeviceBean().isEmpty());
    }
}
