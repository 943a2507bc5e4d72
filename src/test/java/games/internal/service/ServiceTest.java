/*
 * Tests a binder stub and proxy pair by calling the stub in-process, and also a bundle request
 * parser and a counter buffer. Stub answers each transaction with its text plus the code, or with
 * an exception when there is no text, and counts dispatches. Proxy writes one string and sends it
 * with code 3 expecting a reply, or with code 4 expecting none, so the tests can see which calls
 * reach dispatchTransaction.
 */
package games.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import requests.Request;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    static class Stub extends ServiceStub {
        /**
         * Counts only calls that got past the stub's own checks into dispatchTransaction.
         */
        int dispatched;

        Stub() {
            super("svc");
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            dispatched++;
            String text = data.readString();
            // A null text is answered with an exception written into the reply, which the proxy
            // throws on the caller's side.
            if (text == null) {
                reply.writeException(new IllegalArgumentException("no text"));
            } else {
                reply.writeNoException();
                reply.writeString(text + "!" + code);
            }
            return true;
        }
    }

    static class Proxy extends RemoteServiceProxy {
        Proxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        String call(String text) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(text);
            // The reply comes back for this method to read and recycle; send uses
            // transactAndRecycle instead, since it reads nothing.
            Parcel reply = transactAndReadReply(3, data);
            String answer = reply.readString();
            reply.recycle();
            return answer;
        }

        void send(String text) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(text);
            transactAndRecycle(4, data);
        }
    }

    @Test
    public void proxyReachesStubWithItsTokenOnly() throws Exception {
        Stub stub = new Stub();
        assertEquals("hi!3", new Proxy(stub, "svc").call("hi"));
        // A proxy with the wrong descriptor is refused with SecurityException before dispatch, so
        // dispatched stays at 1.
        assertThrows(SecurityException.class, () -> new Proxy(stub, "other").call("hi"));
        assertEquals(1, stub.dispatched);
    }

    @Test
    public void remoteExceptionsComeBackAndBinderCodesSkipDispatch() throws Exception {
        Stub stub = new Stub();
        new Proxy(stub, "svc").send("x");
        assertThrows(IllegalArgumentException.class, () -> new Proxy(stub, "svc").send(null));
        assertThrows(IllegalArgumentException.class, () -> new Proxy(stub, "svc").call(null));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION is answered by the binder itself with the descriptor; dispatched
        // stays at 3, from the x call and the two null ones.
        assertTrue(stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals("svc", reply.readString());
        assertEquals(3, stub.dispatched);
    }

    @Test
    public void requestListParserReadsTheBundlesRequests() {
        RequestListParser parser = new RequestListParser();
        Bundle bundle = new Bundle();
        // Null and empty bundles both give an empty list.
        assertTrue(parser.parseRequests(null).isEmpty());
        assertTrue(parser.parseRequests(bundle).isEmpty());
        Request request = new Request("r1");
        bundle.putParcelableArrayList("requests", new ArrayList<>(List.of(request)));
        assertEquals(List.of(request), parser.parseRequests(bundle));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void counterBufferReportsEachCountOnceThenHoldsNone() throws Exception {
        List<String> reported = new ArrayList<>();
        CounterBuffer buffer = new CounterBuffer() {
            @Override
            protected void onCountFlushed(String id, int count) {
                reported.add(id + "=" + count);
            }
        };
        // counts is private, so reflection fills it directly with two ids.
        Field counts = CounterBuffer.class.getDeclaredField("counts");
        counts.setAccessible(true);
        Map<String, AtomicInteger> map = (Map<String, AtomicInteger>) counts.get(buffer);
        map.put("a", new AtomicInteger(2));
        map.put("b", new AtomicInteger(5));

        // The second flush reports nothing: each count goes out once and its entry is removed.
        buffer.flush();
        buffer.flush();

        assertEquals(2, reported.size());
        assertTrue(reported.contains("a=2") && reported.contains("b=5"));
        assertFalse(map.containsKey("a"));
    }
}
