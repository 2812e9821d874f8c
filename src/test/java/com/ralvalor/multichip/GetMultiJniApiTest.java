/*
 * Checks the IGetMultiJniApi service bound through the manifest: listing a simulated TF card,
 * filtering chips by card type through callMethod, repeating the last list within one second, and
 * how a failing or slow TF provider affects listings. Each test first resets the app's singletons
 * and then binds a fresh binder. After a card is inserted or removed, the clock must pass one
 * second, or the next listing repeats the previous list.
 */
package com.ralvalor.multichip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.tfcard.TFProcessProvider;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetMultiJniApiTest {
    private IGetMultiJniApi api;

    @Before
    public void setUp() throws Exception {
        TestChips.reset();
        // Binding after the reset makes the service build its singletons anew instead of reusing
        // those of an earlier test, since Robolectric keeps static fields between tests.
        api = IGetMultiJniApi.Stub.asInterface(TestChips.bind(IGetMultiJniApi.class.getName()));
    }

    @Test
    public void listsTheTfCardAndChipsOfOneType() throws Exception {
        String cardId = TestChips.insertTfCard();
        // Without this step the listing could repeat a list made before the card was written, and
        // the size check below would fail.
        TestChips.afterOneSecond();

        List<Bundle> chips = api.getMultiJniApi();
        assertEquals(1, chips.size());
        JniApiParam param = chips.get(0).getParcelable("JniApiParam");
        assertEquals(cardId, param.cardId);
        // Type 2 is what the TF card reports here, and it is the same value that makeByType
        // filters on below.
        assertEquals(2, param.chipType);

        Bundle request = new Bundle();
        request.putString("method", "makeByType");
        request.putInt("cardType", 2);
        Bundle tf = api.callMethod(request);
        assertEquals(0, tf.getInt("ret"));
        List<Bundle> tfChips = tf.getParcelableArrayList("BundleList");
        assertEquals(cardId, ((JniApiParam) tfChips.get(0).getParcelable("JniApiParam")).cardId);

        // A type with no matching chip is not an error: ret stays 0 and the list is simply empty.
        request.putInt("cardType", 3);
        Bundle none = api.callMethod(request);
        assertEquals(0, none.getInt("ret"));
        assertTrue(none.getParcelableArrayList("BundleList").isEmpty());

        request.putString("method", "other");
        // A method name that callMethod does not know is answered with -10027 in ret rather than
        // by throwing.
        assertEquals(-10027, api.callMethod(request).getInt("ret"));
    }

    @Test
    public void repeatsTheListWithinOneSecondAndSavesTheChipType() throws Exception {
        String cardId = TestChips.insertTfCard();
        TestChips.afterOneSecond();
        assertEquals(1, api.getMultiJniApi().size());

        TestChips.removeTfCard();
        // The card file is gone, but this call falls within the same second, so the previous
        // one-entry list comes back unchanged.
        assertEquals(1, api.getMultiJniApi().size());
        TestChips.afterOneSecond();
        assertTrue(api.getMultiJniApi().isEmpty());

        // The chip type is saved off the calling thread, so the loop polls up to 100 times at 10
        // ms, about one second, before the final check.
        for (int i = 0; i < 100 && SharedPreferencesUtil.getCardType(TestChips.app(), cardId) != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, SharedPreferencesUtil.getCardType(TestChips.app(), cardId));
    }

    /** The TF provider, failing. */
    public static class FailingTfProvider extends TFProcessProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Throwing on every call makes each request the listing sends to this provider fail.
            throw new IllegalStateException("the TF process failed");
        }
    }

    /** The TF provider, answering after the listing's ten-second wait. */
    public static class LateTfProvider extends TFProcessProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            try {
                // 10.5 s is half a second beyond the listing's ten-second wait, so the listing has
                // already given up when the answer comes.
                Thread.sleep(10500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return super.call(method, arg, extras);
        }
    }

    @Test
    public void aFailingProviderHoldsNoListingUpAndALateOneChangesNoListHandedOut() throws Exception {
        TestChips.insertTfCard();
        Bundle request = new Bundle();
        request.putString("method", "makeByType");
        request.putInt("cardType", 2);

        // Creating the provider under the TF authority makes later listings query this failing
        // provider.
        Robolectric.buildContentProvider(FailingTfProvider.class).create("com.ralvalor.multichip.tf");
        TestChips.afterOneSecond();
        long start = System.currentTimeMillis();
        assertTrue(api.getMultiJniApi().isEmpty());
        assertTrue(api.callMethod(request).getParcelableArrayList("BundleList").isEmpty());
        // The failure must end the wait early: both calls together finish in under 5 s instead of
        // waiting out the ten seconds.
        assertTrue(System.currentTimeMillis() - start < 5000);

        Robolectric.buildContentProvider(LateTfProvider.class).create("com.ralvalor.multichip.tf");
        TestChips.afterOneSecond();
        List<Bundle> chips = api.getMultiJniApi();
        List<Bundle> tfChips = api.callMethod(request).getParcelableArrayList("BundleList");
        // The late answer comes 0.5 s after the wait ends, and this 1 s pause outlasts it, so the
        // checks below show that the answer did not fill lists already handed out.
        Thread.sleep(1000);
        assertTrue(chips.isEmpty());
        assertTrue(tfChips.isEmpty());
    }
}
