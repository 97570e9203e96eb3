/*
 * Runs Utils.getKey and Utils.getConfig against the MeterServer that StartApp.App starts, waiting
 * for their asynchronous callbacks by pumping the main looper. The tests cover key reuse, renewal
 * after the server expires keys, overlapping fetches sharing one issued key, and getConfig storing
 * the payment type.
 */
package com.zallenix.bluetoothmeter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.zallenix.bluetoothmeter.R;
import com.zallenix.bluetoothmeter.StartApp;
import com.zallenix.bluetoothmeter.activity.RecordActivity;
import com.zallenix.bluetoothmeter.config.AppConstant;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Utils' key and config calls against the server stand-in that the app's main_url points at. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApp.App.class)
public class UtilsKeyTest {

    private static final String METER = "20190000000001";
    private Application app;
    /**
     * Counts getKey callbacks; JUnit makes a fresh instance per test, so it starts at 0 each time.
     */
    private int keys;

    @AfterClass
    public static void stopServer() {
        StartApp.stopServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppConstant.sPayment = -1;
    }

    @Test
    public void aCallUnderAnExpiredKeyGetsANewKeyAndIsRepeated() {
        Utils.getKey(app, METER, true, () -> keys++);
        await(() -> keys == 1);
        String first = AppConstant.sKey;
        assertNotNull(first);
        // With a key already held and the flag false, the callback runs before getKey returns, so
        // keys is 2 without waiting and the key stays the same.
        Utils.getKey(app, METER, false, () -> keys++);
        assertEquals(2, keys);
        assertEquals(first, AppConstant.sKey);

        StartApp.server.expireKeys();
        RecordActivity activity = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("metername", METER)).setup().get();
        ListView records = activity.findViewById(R.id.record_lv);
        // The list gets its one record after the server expired the old key, and sKey has changed,
        // so the app obtained a new key on the way.
        await(() -> records.getAdapter().getCount() == 1);
        assertNotEquals(first, AppConstant.sKey);
    }

    @Test
    public void callsWhileAKeyIsFetchedWaitForThatKey() {
        int before = issuedKeys();
        int[] calls = new int[2];
        // Each test's new application clears sKey, so the first call fetches; the second, made
        // before that answer, must wait on the same fetch rather than ask the server again.
        Utils.getKey(app, METER, false, () -> calls[0]++);
        Utils.getKey(app, METER, false, () -> calls[1]++);
        await(() -> calls[0] + calls[1] == 2);
        assertEquals(1, calls[0]);
        assertEquals(1, issuedKeys() - before);
    }

    @SuppressWarnings("unchecked")
    private static int issuedKeys() {
        // The server's private keys map lists the keys issued per device id; a device with no
        // entry counts 0.
        List<?> keys = ((Map<String, List<?>>) ReflectionHelpers.getField(StartApp.server, "keys")).get(AppConstant.sDevId);
        return keys == null ? 0 : keys.size();
    }

    @Test
    public void getConfigFetchesAKeyAndSetsThePaymentBits() {
        // -2 marks the callback as not yet called, distinct from the -1 reset value and the
        // expected type.
        int[] payment = {-2};
        Utils.getConfig(app, "20190000000002", type -> payment[0] = type);
        await(() -> payment[0] != -2);
        assertEquals(1, payment[0]);
        assertEquals(1, AppConstant.sPayment);
    }

    private static void await(BooleanSupplier done) {
        // Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, so HTTP
        // threads can answer and their posted callbacks run; idle() does not move the looper
        // clock.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
