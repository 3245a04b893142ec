/*
 * Runs ApiCaller requests against stub servers that are started before each test and stopped after
 * it. call turns the asynchronous listener into a blocking call: it waits up to 20 seconds for the
 * callback, returns its code and keeps the answer JSON in mAnswer for the test to inspect.
 */
package ru.zenrenix.tmtaxicaller.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import ru.zenrenix.tmtaxicaller.stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ApiCallerTest {
    private StubServers mServers;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private JSONObject mAnswer;

    @Before
    public void startServers() throws Exception {
        mServers = new StubServers(StubServers.DISPATCH_PORT, StubServers.PUSH_PORT, 0, 100).start();
    }

    @After
    public void stopServers() {
        mServers.stop();
    }

    private int call(Consumer<ApiCaller.ResultListener> request) throws InterruptedException {
        // Integer.MIN_VALUE marks that no result has arrived; in that case the await assertion
        // fails before the code is returned.
        final int[] code = {Integer.MIN_VALUE};
        final CountDownLatch done = new CountDownLatch(1);
        request.accept((result, json) -> {
            code[0] = result;
            mAnswer = json;
            done.countDown();
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return code[0];
    }

    @Test
    public void readsServerTimeOverTlsWithBundledCertificate() throws Exception {
        assertEquals(0, call(listener -> ApiCaller.getServerTime(mContext, listener)));
        // The server time is expected under the data object as a string of exactly 14 digits.
        assertTrue(mAnswer.getJSONObject("data").getString(ApiConst.SERVER_TIME_FIELD).matches("\\d{14}"));
    }

    @Test
    public void orderCallWithoutTokenIsRefused() throws Exception {
        assertEquals(ApiConst.AUTH_ERROR, call(listener -> ApiCaller.getOrder(mContext, "1001", null, false, listener)));
    }
}
