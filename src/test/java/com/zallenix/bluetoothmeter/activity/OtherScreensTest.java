/*
 * Robolectric tests of the app's smaller screens: opening an account, community search, room and
 * unit binding, the detail list, the service screen and the user-manage fragment. Tests whose
 * screens talk to StartApp.server first start MainActivity so the session key in AppConstant.sKey
 * is fetched. A screen opened for a result is started by hand from the intent its caller asked
 * for, through open, and its answer is handed back to the caller with giveBack. click idles the
 * main looper after each click so posted UI work has run before the next check.
 */
package com.zallenix.bluetoothmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.fragment.UserManageDeviceFragment;
import com.zallenix.bluetoothmeter.util.Security;
import com.zallenix.bluetoothmeter.view.SeatTable;
import com.zallenix.bluetoothmeter.view.nicespinner.NiceSpinner;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class OtherScreensTest {

    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    /** The main screen, where the user starts, fetches the session key these screens send under. */
    private static void startMainScreen() throws InterruptedException {
        StartApp.phone();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Later server calls from these screens are sent under this key, so the test waits until
        // it is set.
        assertTrue(StartApp.runUntil(() -> AppConstant.sKey != null, 10));
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Starts the screen the activity asked for, with the intent it sent. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Peeks rather than takes the pending request, so giveBack can still take it later and
        // answer it.
        ShadowActivity.IntentForResult asked = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, asked.intent).setup().get();
    }

    private static Intent giveBack(Activity from, Activity to) {
        // The opened screen must already have called finish before its result is handed back.
        assertTrue(to.isFinishing());
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // Delivers the opened screen's result code and intent to the caller, as onActivityResult
        // would receive them.
        shadowOf(from).receiveResult(asked.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        return shadowOf(to).getResultIntent();
    }

    @Test
    public void openAccountRefusesEachMissingFieldThenOpensOnServerWithCommunityPicked() throws Exception {
        startMainScreen();
        OpenAccountActivity account = Robolectric.buildActivity(OpenAccountActivity.class).setup().get();
        // Each row holds the toast expected for the first missing field, that field's id and the
        // value then typed in. The rows follow the order in which the screen checks its fields,
        // since each click reports only the first gap. A null value means the field is filled by
        // picking a community in AreaActivity instead of typing.
        Object[][] refusals = {{"您输入的表号不符合规则", R.id.open_meter_name, "58733810001334"},
                {"您没有输入用户姓名", R.id.open_user_name, "王五"},
                {"您没有输入用户地址", R.id.open_user_address, "翠湖花园5栋301"},
                {"您没有选择小区", R.id.open_community, null},
                {"您没有输入手机号", R.id.open_phone_number, "13900000003"}};
        Intent picked = null;
        for (Object[] refusal : refusals) {
            click(account.findViewById(R.id.open_btn));
            assertEquals(refusal[0], ShadowToast.getTextOfLatestToast());
            if (refusal[2] != null) {
                ((EditText) account.findViewById((int) refusal[1])).setText((String) refusal[2]);
                continue;
            }
            click(account.findViewById(R.id.open_community));
            AreaActivity area = open(account, AreaActivity.class);
            ListView list = area.findViewById(R.id.area_lv);
            // The community list loads from the server; index 1 is the second of its two entries.
            assertTrue(StartApp.runUntil(() -> list.getAdapter().getCount() == 2, 10));
            assertEquals("翠湖花园", text(list.getAdapter().getView(1, null, list).findViewById(R.id.item_community_name)));
            list.performItemClick(null, 1, 1);
            // The returned intent is kept so the second account screen below can receive the same
            // pick.
            picked = giveBack(account, area);
            assertEquals("翠湖花园", text(account.findViewById(R.id.open_community)));
        }
        // Still two members: none of the refused attempts reached the server.
        assertEquals(2, StartApp.server.state().getAsJsonArray("members").size());

        // an expired key: the screen fetches a new one and sends again
        StartApp.server.expireKeys();
        // The keys were just expired, so this submit succeeds only if the screen fetches a new key
        // and sends again.
        click(account.findViewById(R.id.open_btn));
        assertTrue(StartApp.runUntil(account::isFinishing, 10));
        assertEquals("开户成功，用户号：100003", ShadowToast.getTextOfLatestToast());
        JsonObject member = StartApp.server.state().getAsJsonArray("members").get(2).getAsJsonObject();
        assertEquals("王五", member.get("name").getAsString());
        assertEquals("13900000003", member.get("mobile").getAsString());
        // The meter entry at index 4 is the one just opened, owned by the new member M0003 and
        // placed in community 2, the pick made above.
        JsonObject meter = StartApp.server.state().getAsJsonArray("meters").get(4).getAsJsonObject();
        assertEquals("58733810001334", meter.get("hardwareID").getAsString());
        assertEquals("M0003", meter.get("owner").getAsString());
        assertEquals(2, meter.get("community").getAsInt());
        assertEquals("翠湖花园5栋301", meter.get("address").getAsString());

        // the same meter again: the server's refusal is shown and the screen stays
        OpenAccountActivity again = Robolectric.buildActivity(OpenAccountActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.open_meter_name)).setText("58733810001334");
        ((EditText) again.findViewById(R.id.open_user_name)).setText("赵六");
        ((EditText) again.findViewById(R.id.open_user_address)).setText("翠湖花园5栋302");
        ((EditText) again.findViewById(R.id.open_phone_number)).setText("13900000004");
        // Hands the earlier pick to the new screen as an AreaActivity result, so its community is
        // set without opening the list again.
        shadowOf(again).receiveResult(new Intent(again, AreaActivity.class), Activity.RESULT_OK, picked);
        click(again.findViewById(R.id.open_btn));
        // The duplicate meter gets the server's refusal toast; the screen stays open and no member
        // is added.
        assertTrue(StartApp.runUntil(() -> "该表已开户".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(again.isFinishing());
        assertEquals(3, StartApp.server.state().getAsJsonArray("members").size());
    }

    @Test
    public void communityDropDownsSearchFieldAndAreaList() throws Exception {
        startMainScreen();
        CommuintyActivity community = Robolectric.buildActivity(CommuintyActivity.class).setup().get();
        NiceSpinner area = community.findViewById(R.id.community_area);
        // The area spinner starts on its first entry; picking index 2 of the three choices changes
        // it while the range spinner keeps its first entry.
        assertEquals("1", text(area));
        click(area);
        ListView choices = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        assertEquals(3, choices.getAdapter().getCount());
        choices.performItemClick(null, 2, 2);
        assertEquals("3", text(area));
        assertEquals("1", text(community.findViewById(R.id.community_range)));

        EditText search = community.findViewById(R.id.community_search_et);
        InputMethodManager ime = (InputMethodManager) community.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clicking the search control focuses the field and shows the keyboard.
        click(community.findViewById(R.id.community_search));
        assertTrue(search.isFocused());
        // Robolectric answers getCurrentFocus only with what it is told; on a phone it is the field
        shadowOf(community).setCurrentFocus(search);
        assertTrue(shadowOf(ime).isSoftInputVisible());
        // The keyboard's search action makes the field unfocusable and hides the keyboard; the
        // search answer is awaited below.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(search.isFocusable());
        assertFalse(shadowOf(ime).isSoftInputVisible());

        // The activity logs the server's answer under its own tag; decoding that answer with
        // Security.desDecode and the session key shows the community list.
        assertTrue(StartApp.runUntil(() -> !ShadowLog.getLogsForTag("CommuintyActivity").isEmpty(), 10));
        String answer = ShadowLog.getLogsForTag("CommuintyActivity").get(0).msg;
        assertTrue(Security.desDecode(answer, AppConstant.sKey).contains("滨江苑"));
    }

    private static void tap(View v, float x, float y) {
        // A down and an up at the same point make one tap; both events carry time 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void newBindPicksRoomOnSeatTableAndUnitInUnitScreen() {
        NewBindActivity bind = Robolectric.buildActivity(NewBindActivity.class).setup().get();
        SeatTable rooms = bind.findViewById(R.id.seatTable);
        View picked = bind.findViewById(R.id.bind_layout);
        // six rooms a floor across the screen, each half as high as wide; row 27 is the 3rd floor
        int cell = bind.getWindowManager().getDefaultDisplay().getWidth() / 6, high = cell / 2;
        // Column two of row 27: x just past one cell width, y just past 27 half-cell heights. With
        // a 480-pixel display, cell is 80 and high 40, so the tap lands at (81, 1081).
        tap(rooms, cell + 1, high * 27 + 1);
        assertEquals("3层2室", text(bind.findViewById(R.id.bind_text)));
        assertEquals(View.VISIBLE, picked.getVisibility());
        // A tap in column five of the top row leaves the picked room's text unchanged.
        tap(rooms, cell * 4 + 1, 1);
        assertEquals("3层2室", text(bind.findViewById(R.id.bind_text)));
        // Tapping the picked room again unpicks it and hides the panel.
        tap(rooms, cell + 1, high * 27 + 1);
        assertEquals(View.INVISIBLE, picked.getVisibility());

        click(bind.findViewById(R.id.bind_unit));
        UnitActivity unit = open(bind, UnitActivity.class);
        click(unit.findViewById(R.id.unit_change));
        GridView buildings = unit.findViewById(R.id.unit_gv);
        assertEquals(View.VISIBLE, buildings.getVisibility());
        // Building index 2 opens the unit popup; after units 0 and then 1 are clicked, its text
        // shows only the last pick.
        buildings.performItemClick(buildings.getChildAt(2), 2, 2);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        GridView units = pop.getContentView().findViewById(R.id.pop_unit_gridview);
        units.performItemClick(null, 0, 0);
        units.performItemClick(null, 1, 1);
        assertEquals("3栋2单元", text(pop.getContentView().findViewById(R.id.pop_unit_text)));
        // Confirm finishes the unit screen with the choice in its unit extra, which the bind
        // screen then shows.
        click(pop.getContentView().findViewById(R.id.pop_unit_confirm));
        assertEquals("3栋2单元", giveBack(bind, unit).getStringExtra("unit"));
        assertEquals("3栋2单元", text(bind.findViewById(R.id.bind_unit)));
    }

    @Test
    public void detailListScaleMarksAndCalendarPopup() {
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        // Idling runs the pending layout, so the progress bar has a measured width for the marks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = detail.findViewById(R.id.detail_lv);
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("2017-10-13", text(row.findViewById(R.id.item_detail_list_date)));
        assertEquals("3", text(row.findViewById(R.id.item_detail_list_total)));
        assertEquals("支付宝", text(row.findViewById(R.id.item_detail_list_recharge)));

        LinearLayout marks = detail.findViewById(R.id.detail_pb_layout);
        int width = detail.findViewById(R.id.detail_pb).getWidth();
        assertTrue(width > 0);
        String[] values = {"0", "180", "260", "500"};
        // Marks stand for 0, 180, 260 and 500 on a 500 scale, and each left margin is the gap from
        // the previous mark scaled to the bar width: width*180/500, then width*(260-180)/500; the
        // first and last carry none. With a 500-pixel bar the margins are 0, 180, 80 and 0.
        int[] margins = {0, width * 180 / 500, width * 80 / 500, 0};
        assertEquals(4, marks.getChildCount());
        for (int i = 0; i < 4; i++) {
            ViewGroup mark = (ViewGroup) marks.getChildAt(i);
            assertEquals(values[i], text(mark.getChildAt(1)));
            // The one-pixel tolerance absorbs integer rounding of the margins.
            assertEquals(margins[i], ((LinearLayout.LayoutParams) mark.getLayoutParams()).leftMargin, 1);
        }

        click(detail.findViewById(R.id.detail_calendar));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // Showing the calendar popup dims the window to half alpha; closing it puts full alpha
        // back.
        assertEquals(0.5f, detail.getWindow().getAttributes().alpha, 0);
        click(pop.getContentView().findViewById(R.id.calendar_serach));
        assertEquals("搜索", ShadowToast.getTextOfLatestToast());
        click(pop.getContentView().findViewById(R.id.calendar_close));
        assertFalse(pop.isShowing());
        assertEquals(1f, detail.getWindow().getAttributes().alpha, 0);
    }

    @Test
    public void serviceBackClosesTheScreen() {
        ServiceActivity service = Robolectric.buildActivity(ServiceActivity.class).setup().get();
        click(service.findViewById(R.id.service_back_layout));
        assertTrue(service.isFinishing());
    }

    @Test
    public void userManageFragmentShowsItsList() {
        // A bare FragmentActivity hosts the fragment, so no other screen content is involved.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UserManageDeviceFragment fragment = new UserManageDeviceFragment();
        // commitNow attaches the fragment at once, so its view exists right after this call.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = fragment.find(R.id.user_manage_lv);
        // The list is the fragment's root view, and it is on screen.
        assertTrue(list == fragment.getView() && list.isShown());
    }
}
