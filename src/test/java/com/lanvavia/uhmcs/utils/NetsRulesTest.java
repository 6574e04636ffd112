/*
 * Tests NetsLocalTxnCache's matching of cached amounts, and NetsPosService's error text for a bad
 * STAN and for a terminal port that refuses connections.
 */
package com.lanvavia.uhmcs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.lanvavia.uhmcs.AppRun;
import com.lanvavia.uhmcs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetsRulesTest {

    @Test
    public void cachedAmountsMatchByReferenceTransactionIdOrStan() {
        NetsLocalTxnCache.Entry netsPay = new NetsLocalTxnCache.Entry("", "12.50", "netsp", "123456", "", 1L);
        NetsLocalTxnCache.Entry card = new NetsLocalTxnCache.Entry("", "30.00", "netscc", "", "TX-0012", 2L);
        // With no reference or STAN, the card row is found by the digits of its id: 0012 matches
        // TX-0012.
        assertEquals(card, NetsLocalTxnCache.match(Arrays.asList(netsPay, card), null, null, "0012"));
        // 123456 equals the NETS Pay entry's STAN field, so that entry matches even though ABCD
        // matches nothing.
        assertEquals(netsPay, NetsLocalTxnCache.match(Arrays.asList(netsPay, card), null, "123456", "ABCD"));
        // A card id without digits matches no row whose id has none either.
        assertNull(NetsLocalTxnCache.match(Arrays.asList(netsPay, card), null, null, "ABCD"));
    }

    @Test
    public void badStanAndUnreachableTerminalComeBackAsMessages() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a local port with no listener, so
        // the later connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UserUtils.getInstance().setEcrConfig(activity, "127.0.0.1", closedPort, false);
        AtomicReference<String> message = new AtomicReference<>();

        // The result comes back through the callback, so each step waits with AppRun.idleUntil
        // until a message is set.
        new NetsPosService().voidByStan(activity, "12", null, (success, text, response) -> message.set(text));
        AppRun.idleUntil(() -> message.get() != null);
        assertEquals(activity.getString(R.string.nets_stan_invalid), message.get());

        // Clearing the message first makes the second wait stop only on the new text.
        message.set(null);
        new NetsPosService().getLastApproved(activity, (success, text, txn, response) -> {
            assertFalse(success);
            message.set(text);
        });
        AppRun.idleUntil(() -> message.get() != null);
        // The message carries the exception text together with the configured host and port.
        assertEquals(activity.getString(R.string.nets_ecr_error_with_endpoint, "Connection refused", "127.0.0.1", closedPort),
                message.get());
    }
}
