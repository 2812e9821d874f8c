/*
 * Tests the IMultiChipUnitePin service together with the TF card's ISkfChip binder. A PIN verified
 * through the chip is cached and broadcast, a changed PIN replaces the cached one, and a wrong PIN
 * drops it. Callers whose package is not allowed are refused, and a USN is derived from a card id.
 * setUp inserts a card, lets the clock pass, binds the service and opens the card's application,
 * and every PIN call then uses the handle hApp.
 */
package com.ralvalor.multichip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.multichip.errorcode.MultiChipUnitePinErrorCode;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnitePinTest {
    private IMultiChipUnitePin unitePin;
    private ISkfChip chip;
    private String cardId;
    private long hApp;

    @Before
    public void setUp() throws Exception {
        TestChips.reset();
        cardId = TestChips.insertTfCard();
        TestChips.afterOneSecond();
        unitePin = IMultiChipUnitePin.Stub.asInterface(TestChips.bind(IMultiChipUnitePin.class.getName()));
        chip = TestChips.tfChip();
        // If ConnectDev or OpenApplication returns non-zero, this throws an AssertionError, so no
        // test runs against a card that is not open.
        hApp = TestChips.openApplication(chip);
    }

    private int verify(String pin) throws Exception {
        // Every check uses PIN type 1, and the try count written into the array is discarded.
        return chip.VerifyPIN(hApp, 1, pin.getBytes(), new int[1]);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Collects every broadcast action of the test so far, so contains checks match an event
        // sent at any point, not only the last one.
        for (Intent intent : shadowOf(TestChips.app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void aVerifiedPinIsCachedAndHandedBack() throws Exception {
        assertEquals(0, verify("111111"));

        assertTrue(broadcasts().contains("com.ralvalor.safepin.action.SAFEPIN_ADD"));
        // After a correct PIN the try count saved for this card and PIN type is 5, the same
        // maximum that GetPINInfo reports for the card.
        assertEquals(5, SharedPreferencesUtil.getPinTryCount(TestChips.app(), cardId, 1));
        Bundle pin = unitePin.getPin(cardId, 1);
        assertEquals(0, pin.getInt("ret"));
        assertEquals("111111", pin.getString("pin"));
    }

    @Test
    public void aWrongPinDropsTheCachedPinAndAChangedPinIsBroadcast() throws Exception {
        assertEquals(0, verify("111111"));
        assertEquals(0, chip.ChangePIN(hApp, 1, "111111".getBytes(), "222222".getBytes(), new int[1]));
        assertTrue(broadcasts().contains("com.ralvalor.safepin.action.SAFEPIN_CHANGED"));
        assertEquals("222222", unitePin.getPin(cardId, 1).getString("pin"));

        // The wrong PIN returns 0x0A000024 from the chip, sends SAFEPIN_DEL, and leaves getPin
        // with ret -1 and no PIN.
        assertEquals(0x0A000024, verify("000000"));
        assertTrue(broadcasts().contains("com.ralvalor.safepin.action.SAFEPIN_DEL"));
        Bundle pin = unitePin.getPin(cardId, 1);
        assertEquals(-1, pin.getInt("ret"));
        assertNull(pin.getString("pin"));
    }

    @Test
    public void aCallerThatIsNotAllowedGetsNoPower() throws Exception {
        assertEquals(0, verify("111111"));
        shadowOf(TestChips.app().getPackageManager()).setPackagesForUid(12345, "com.other.app");
        // From here each binder call appears to come from uid 12345, whose only package is
        // com.other.app, so the service and the chip both answer -101, even for the correct PIN.
        ShadowBinder.setCallingUid(12345);

        assertEquals(-101, unitePin.getPin(cardId, 1).getInt("ret"));
        assertEquals(-101, verify("111111"));
        assertEquals(-101, chip.ChangePIN(hApp, 1, "111111".getBytes(), "222222".getBytes(), new int[1]));
    }

    @Test
    public void theUsnIsDerivedFromTheCardId() throws Exception {
        Bundle usn = unitePin.getUsn(cardId);
        assertEquals(0, usn.getInt("ret"));
        // A valid card id gives ret 0 and a USN of exactly 14 decimal digits.
        assertTrue(usn.getString("usn").matches("[0-9]{14}"));

        int empty = unitePin.getUsn("").getInt("ret");
        assertEquals(-20003, empty);
        assertEquals("参数错误", MultiChipUnitePinErrorCode.getErrorInfo(empty));
        int malformed = unitePin.getUsn("not-a-card-id").getInt("ret");
        // A malformed id falls back to -1, whose error text shows the code in hex: ffffffff is -1
        // read as a 32-bit value.
        assertEquals(-1, malformed);
        assertEquals("默认错误[ffffffff]", MultiChipUnitePinErrorCode.getErrorInfo(malformed));
    }
}
