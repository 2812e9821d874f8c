/*
 * Tests the covered card, which IGetMultiJniApi lists only when the system property
 * lanbemex.card.id holds a card id, the SIM is ready and the SMS and contacts permissions are
 * granted. Listings and chip calls go through TestChips.asHost, because they wait on services that
 * the app starts; asHost starts those services and runs the main looper until the call returns.
 * The tests cover an SM4 round trip, the cases with no listing, change notifications to a
 * listener, clearing a container that drops the cached CCJniApi, and the manifest putting the card
 * in a process of its own.
 */
package com.ralvalor.multichip.process.coveredcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.IGetMultiJniApi;
import com.ralvalor.multichip.IJniApi;
import com.ralvalor.multichip.MultiChipService;
import com.ralvalor.multichip.TestChips;
import com.ralvalor.multichip.param.JniApiParam;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoveredCardTest {
    /**
     * The two ids differ only in their first sixteen characters, and switching the property from
     * one to the other makes the card look changed.
     */
    private static final String CARD_A = "aaaaaaaaaaaaaaaa0123456789abcdef";
    private static final String CARD_B = "bbbbbbbbbbbbbbbb0123456789abcdef";
    private IGetMultiJniApi api;

    @Before
    public void setUp() throws Exception {
        TestChips.reset();
        api = IGetMultiJniApi.Stub.asInterface(TestChips.bind(IGetMultiJniApi.class.getName()));
        shadowOf(TestChips.app()).grantPermissions("android.permission.READ_SMS", "android.permission.SEND_SMS",
                "android.permission.RECEIVE_SMS", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS");
        shadowOf((TelephonyManager) TestChips.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // System properties live for the whole JVM and Robolectric does not reset them, so
        // tearDown clears this one so that no later test sees it.
        System.setProperty("lanbemex.card.id", CARD_A);
    }

    @After
    public void tearDown() {
        System.clearProperty("lanbemex.card.id");
    }

    private List<Bundle> list() throws Exception {
        TestChips.afterOneSecond();
        // The listing runs on a separate thread while asHost serves the services it starts;
        // calling it directly would block with nothing running them.
        return TestChips.asHost(() -> api.getMultiJniApi());
    }

    private IJniApi coveredCard() throws Exception {
        List<Bundle> chips = list();
        assertEquals(1, chips.size());
        return IJniApi.Stub.asInterface(chips.get(0).getBinder("Binder"));
    }

    private Bundle call(IJniApi chip, Bundle request) throws Exception {
        return TestChips.asHost(() -> chip.callMethod(request));
    }

    /**
     * flag 0 changes the data and flag 1 on that output gives it back, as the round trip below
     * checks, and kID is always 1.
     */
    private static Bundle sm4(byte[] dataIn, int flag) {
        Bundle request = new Bundle();
        request.putString("method", "SM4");
        request.putByteArray("dataIn", dataIn);
        request.putInt("dataLen", dataIn.length);
        request.putInt("flag", flag);
        request.putByte("kID", (byte) 1);
        return request;
    }

    @Test
    public void listsTheCoveredCardAndRunsSm4() throws Exception {
        List<Bundle> chips = list();
        assertEquals(1, chips.size());
        JniApiParam param = chips.get(0).getParcelable("JniApiParam");
        assertEquals(CARD_A, param.cardId);
        // The covered card reports type 8, while the TF card reports 2.
        assertEquals(8, param.chipType);

        IJniApi chip = IJniApi.Stub.asInterface(chips.get(0).getBinder("Binder"));
        // The text is exactly 16 bytes long, one SM4 block.
        byte[] data = "sixteen byte blk".getBytes();
        Bundle encrypted = call(chip, sm4(data, 0));
        assertEquals(0, encrypted.getInt("ret"));
        assertFalse(new String(encrypted.getByteArray("dataOut")).equals("sixteen byte blk"));
        assertArrayEquals(data, call(chip, sm4(encrypted.getByteArray("dataOut"), 1)).getByteArray("dataOut"));
    }

    @Test
    public void noCoveredCardIsListedWithoutSimCardOrPermissions() throws Exception {
        System.clearProperty("lanbemex.card.id");
        assertTrue(list().isEmpty());
        // With no id property, opening the card with a new CCJniApi returns -1.
        assertEquals(-1, (int) TestChips.asHost(() -> CCHandleInit.getInstance(TestChips.app()).openCard(new CCJniApi())));

        System.setProperty("lanbemex.card.id", CARD_A);
        shadowOf((TelephonyManager) TestChips.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertTrue(list().isEmpty());

        // The reset and the new bind drop whatever the earlier listings built, so the missing
        // permission is the only reason left for an empty list.
        TestChips.reset();
        api = IGetMultiJniApi.Stub.asInterface(TestChips.bind(IGetMultiJniApi.class.getName()));
        shadowOf(TestChips.app()).denyPermissions("android.permission.READ_SMS");
        // Clearing the started services first means the null check below shows that this listing
        // started no service at all while READ_SMS is denied.
        shadowOf(TestChips.app()).clearStartedServices();
        assertTrue(list().isEmpty());
        assertNull(shadowOf(TestChips.app()).getNextStartedService());
    }

    @Test
    public void aChangedCardIsReportedToTheListeners() throws Exception {
        IJniApi chip = coveredCard();
        final List<Message> changes = new ArrayList<>();
        Bundle listener = new Bundle();
        listener.putString("method", "SetCardChangeListener");
        listener.putBinder("Binder", new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                changes.add(Message.obtain(msg));
            }
        }).getBinder());
        call(chip, listener);

        System.setProperty("lanbemex.card.id", CARD_B);
        // the binder opens the card again at most every 2 s (Robolectric's clock lets them pass at once)
        while (!CCJniApiBinder.getInstance(TestChips.app()).flag) {
            Thread.sleep(5);
        }
        // After the flag is set, an SM4 call still succeeds, and by then the listener has received
        // exactly one change, carrying CARD_B's id in its info object.
        assertEquals(0, call(chip, sm4(new byte[16], 0)).getInt("ret"));
        assertEquals(1, changes.size());
        assertEquals(CARD_B, new String(((XDJA_DEVINFO) changes.get(0).obj).cardid));
    }

    @Test
    public void aClearedContainerDropsTheCachedApi() throws Exception {
        IJniApi chip = coveredCard();
        Bundle request = new Bundle();
        request.putString("method", "createContainer");
        request.putInt("role", 1);
        request.putString("pin", "111111");
        request.putInt("containerId", 0);
        assertEquals(0, call(chip, request).getInt("ret"));

        // This instance is kept so the checks below can tell whether clearContainer replaced the
        // cache.
        CCJniApi cached = CCCacheManager.getInstance().getCCJniApi(TestChips.app());
        request.putString("method", "clearContainer");
        request.putInt("role", 17);
        // Role 17 is refused with -10000 and the same cached instance stays; role 1 then succeeds
        // and the cache holds a new instance.
        assertEquals(-10000, call(chip, request).getInt("ret"));
        assertSame(cached, CCCacheManager.getInstance().getCCJniApi(TestChips.app()));

        request.putInt("role", 1);
        assertEquals(0, call(chip, request).getInt("ret"));
        assertNotSame(cached, CCCacheManager.getInstance().getCCJniApi(TestChips.app()));

        // the card is reopened under the same id, then under a new one: listings answer the open card's id
        call(chip, sm4(new byte[16], 0));
        // Each pass goes through list(), which moves the clock on, so every listing is built anew;
        // CARD_A appears twice to check a reopen under an unchanged id.
        for (String id : new String[]{CARD_A, CARD_A, CARD_B}) {
            System.setProperty("lanbemex.card.id", id);
            List<Bundle> chips = list();
            assertEquals(1, chips.size());
            assertEquals(id, ((JniApiParam) chips.get(0).getParcelable("JniApiParam")).cardId);
        }
    }

    @Test
    public void theCoveredCardRunsInAProcessOfItsOwn() throws Exception {
        PackageManager pm = TestChips.app().getPackageManager();
        // The provider for the com.ralvalor.multichip.cc authority shares its process with
        // CCProcessService, and that process differs from MultiChipService's.
        String cc = pm.resolveContentProvider("com.ralvalor.multichip.cc", 0).processName;
        assertEquals(cc, pm.getServiceInfo(new ComponentName(TestChips.app(), CCProcessService.class), 0).processName);
        assertNotEquals(cc, pm.getServiceInfo(new ComponentName(TestChips.app(), MultiChipService.class), 0).processName);
    }
}
