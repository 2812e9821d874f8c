/*
 * Tests the TF card process. The TF service's getChipInfo calls back with the chip and its
 * XdjaTFBinder, and SKF calls through that binder act on the simulated card file. The tests also
 * cover PIN try counts and refused arguments, reopening the card after a device call fails, and
 * the mount and remove broadcasts caused by media events, both through the receiver active after
 * the service starts and through the one in the manifest. Each test resets the singletons and
 * inserts its own card.
 */
package com.ralvalor.multichip.process.tfcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.ralvalor.multichip.ISkfChip;
import com.ralvalor.multichip.TestChips;
import com.ralvalor.multichip.param.ChipParam;
import com.ralvalor.skfapi.DevInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TfCardTest {
    @Before
    public void setUp() throws Exception {
        TestChips.reset();
    }

    /**
     * Walks the broadcasts in the order they were sent and keeps the chip list of the last one
     * with the action; it returns null if none matched.
     */
    private static List<Bundle> lastBroadcast(String action) {
        List<Bundle> chips = null;
        for (Intent intent : shadowOf(TestChips.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                chips = intent.getParcelableArrayListExtra("tag_current_safe_tf");
            }
        }
        return chips;
    }

    private static void media(String action) {
        // The intent carries the storage root as a file URI, and idling the main looper delivers
        // it to registered receivers before the test checks anything.
        TestChips.app().sendBroadcast(new Intent(action, Uri.fromFile(TestChips.storageRoot())));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getChipInfoCallsBackWithTheTfChipAndItsSkfBinder() throws Exception {
        String cardId = TestChips.insertTfCard();

        TestChips.ChipInfo info = TestChips.chipInfo();
        assertEquals("latch", info.latchTag);
        assertEquals(TFHandle.class.getName(), info.name);
        assertEquals(1, info.bundles.size());
        ChipParam param = info.bundles.get(0).getParcelable("ChipParam");
        assertEquals(2, param.chipType);
        // uniqueID is the id written into the card file, and chipType 2 matches what the listing
        // reports for TF cards.
        assertEquals(cardId, param.uniqueID);
        assertEquals("xdja", param.manufacturer);
        assertTrue(info.bundles.get(0).getBinder("Binder") instanceof XdjaTFBinder);
    }

    @Test
    public void skfCallsRunOnTheCardThroughTheBinder() throws Exception {
        String cardId = TestChips.insertTfCard();
        ISkfChip chip = TestChips.tfChip();

        long[] handle = new long[1];
        assertEquals(0, chip.ConnectDev("".getBytes(), handle));
        DevInfo devInfo = new DevInfo();
        assertEquals(0, chip.GetDevInfo(handle[0], devInfo));
        // The device serial number read from the card equals the same id.
        assertEquals(cardId, new String(devInfo.serialNumber));
        assertEquals(0, chip.OpenApplication(handle[0], "SAFEKEY".getBytes(), handle));
        long hApp = handle[0];
        assertEquals(0, chip.VerifyPIN(hApp, 1, "111111".getBytes(), new int[1]));

        byte[] data = "file data".getBytes();
        // File f1 is 32 bytes; 9 bytes written at offset 4 end at byte 13, within the file, and
        // the same range reads back unchanged.
        assertEquals(0, chip.CreateFile(hApp, "f1".getBytes(), 32, 0xff, 0xff));
        assertEquals(0, chip.WriteFile(hApp, "f1".getBytes(), 4, data, data.length));
        byte[] read = new byte[data.length];
        int[] readLen = new int[1];
        assertEquals(0, chip.ReadFile(hApp, "f1".getBytes(), 4, data.length, read, readLen));
        assertArrayEquals(data, read);

        byte[] random = new byte[16];
        assertEquals(0, chip.GenRandom(0, random, random.length));
        // The only check is that the 16 bytes are not all zero.
        assertFalse(Arrays.equals(new byte[16], random));
    }

    @Test
    public void pinCallsCountTriesAndBadArgumentsAreRefused() throws Exception {
        TestChips.insertTfCard();
        ISkfChip chip = TestChips.tfChip();
        long hApp = TestChips.openApplication(chip);

        int[] tries = new int[1];
        assertEquals(0x0A000024, chip.VerifyPIN(hApp, 1, "000000".getBytes(), tries));
        // One wrong PIN leaves 4 tries of 5, and GetPINInfo reports the same numbers.
        assertEquals(4, tries[0]);
        int[] max = new int[1];
        int[] left = new int[1];
        assertEquals(0, chip.GetPINInfo(hApp, 1, max, left, new int[1]));
        assertEquals(5, max[0]);
        assertEquals(4, left[0]);
        // PIN type 0 uses an eight-digit PIN; the new value is verified at once to prove the
        // change took effect.
        assertEquals(0, chip.ChangePIN(hApp, 0, "12345678".getBytes(), "87654321".getBytes(), tries));
        assertEquals(0, chip.VerifyPIN(hApp, 0, "87654321".getBytes(), tries));

        // the binder's own bad-argument answer; the stand-in would answer 0x0A000005 (invalid handle)
        assertEquals(167772166, chip.GetPINInfo(0, 1, max, left, new int[1]));
    }

    @Test
    public void aDeviceCallThatGetsMinusOneReopensTheCardOnce() throws Exception {
        String cardId = TestChips.insertTfCard();
        ISkfChip chip = TestChips.tfChip();
        long[] handle = new long[1];
        assertEquals(0, chip.ConnectDev("".getBytes(), handle));

        // The handle from ConnectDev stays in use after the card file is deleted, so the next
        // device call runs into the missing card.
        TestChips.removeTfCard();
        DevInfo devInfo = new DevInfo();
        // reopening finds no card (-97), which the binder answers as 167772212
        assertEquals(167772212, chip.GetDevInfo(handle[0], devInfo));

        // With the file back under the same id, the old handle works again, because the binder
        // reopens the card.
        TestChips.insertTfCard(cardId);
        assertEquals(0, chip.GetDevInfo(handle[0], devInfo));
        assertEquals(cardId, new String(devInfo.serialNumber));
    }

    @Test
    public void mediaEventsAfterTheServiceStartBroadcastTheTfChips() throws Exception {
        // Before any card exists, the callback carries an empty list.
        assertTrue(TestChips.chipInfo().bundles.isEmpty());

        String cardId = TestChips.insertTfCard();
        // Asking the service a second time must not double the mount broadcast checked below.
        TestChips.chipInfo();
        media(Intent.ACTION_MEDIA_MOUNTED);
        // one broadcast an event, however often the service was asked
        assertEquals(1, shadowOf(TestChips.app()).getBroadcastIntents().stream()
                .filter(intent -> TFHandle.action_tf_mounted.equals(intent.getAction())).count());
        List<Bundle> mounted = lastBroadcast(TFHandle.action_tf_mounted);
        assertEquals(1, mounted.size());
        assertEquals(cardId, ((ChipParam) mounted.get(0).getParcelable("ChipParam")).uniqueID);

        TestChips.removeTfCard();
        media(Intent.ACTION_MEDIA_REMOVED);
        // After removal, the removed broadcast carries an empty chip list.
        assertTrue(lastBroadcast(TFHandle.action_tf_removed).isEmpty());
    }

    @Test
    public void theManifestReceiverReachesTheSameHandling() throws Exception {
        String cardId = TestChips.insertTfCard();
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(TestChips.storageRoot()))
                .setPackage(TestChips.app().getPackageName());
        List<ResolveInfo> receivers = TestChips.app().getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver matches; creating it directly and calling onReceive runs
        // only that path, not the receiver the service registers.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(TestChips.app(), intent);

        List<Bundle> mounted = lastBroadcast(TFHandle.action_tf_mounted);
        assertEquals(cardId, ((ChipParam) mounted.get(0).getParcelable("ChipParam")).uniqueID);
    }
}
