/*
 * Robolectric tests that drive the chip's command interface as a client would. Each test resets
 * the simulated chips, binds the chip-list interface, inserts a TF card and takes the first listed
 * chip's IJniApi. Commands go through callMethod as method-plus-key bundles, and the results are
 * checked by reading the card's files back with ReadFile. The random generator has a fixed seed,
 * so every run uses the same data.
 */
package com.ralvalor.multichip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.ralvalor.multichip.jniapi.Arithmetic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CardManagementTest {
    /**
     * File ID of the container list: one 5-byte record per container, record n at offset 5n; bytes
     * 0 and 1 hold the container's name file ID.
     */
    private static final byte[] LIST = {0, 3};
    /**
     * A fixed seed keeps keys and certificates the same on every run.
     */
    private final Random random = new Random(4);
    private IJniApi jni;
    private String cardId;

    @Before
    public void setUp() throws Exception {
        // Reset runs before binding, so no chip state carries over between tests.
        TestChips.reset();
        IGetMultiJniApi api = IGetMultiJniApi.Stub.asInterface(TestChips.bind(IGetMultiJniApi.class.getName()));
        // The card is inserted and the clock moved on before the list is read, so get(0) is taken
        // to be that TF card.
        cardId = TestChips.insertTfCard();
        TestChips.afterOneSecond();
        jni = IJniApi.Stub.asInterface(api.getMultiJniApi().get(0).getBinder("Binder"));
    }

    /**
     * keyValues alternate key and value: Integer goes to putInt, String to putString, and anything
     * else is cast to byte[]. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private Bundle call(String method, Object... keyValues) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else {
                bundle.putByteArray(key, (byte[]) value);
            }
        }
        return jni.callMethod(bundle);
    }

    private int ret(String method, Object... keyValues) throws Exception {
        // Bundle.getInt gives 0 for a missing key, so a reply without "ret" reads as success.
        return call(method, keyValues).getInt("ret");
    }

    private int create(int n) throws Exception {
        // Creates container n as role 1 with PIN "111111" and no name.
        return ret("createContainer", "role", 1, "pin", "111111", "containerId", n);
    }

    private Bundle importCert(int certType, int certAlg, int dataType, Object... more) throws Exception {
        // Eight default pairs fill the first 16 slots and extra pairs follow. A later put of the
        // same key replaces the earlier one, so passing "containerNo", 2 overrides the default 1.
        // The default signCert is drawn afresh on each call.
        Object[] keyValues = Arrays.copyOf(new Object[]{"version", 1, "certType", certType, "certAlg", certAlg,
                "dataType", dataType, "pin", "111111", "role", 1, "containerNo", 1, "signCert", bytes(300)}, 16 + more.length);
        System.arraycopy(more, 0, keyValues, 16, more.length);
        return call("importCert", keyValues);
    }

    private byte[] read(byte[] fid, int len) throws Exception {
        byte[] data = new byte[len];
        // Fails the test unless the read returns 0.
        assertEquals(0, jni.ReadFile(0, fid, 0, len, data));
        return data;
    }

    private byte[] record(int n) throws Exception {
        byte[] data = new byte[5];
        // Reads record n of the container list, bytes 5n to 5n + 4.
        assertEquals(0, jni.ReadFile(0, LIST, 5 * n, 5, data));
        return data;
    }

    private byte[] bytes(int len) {
        byte[] data = new byte[len];
        random.nextBytes(data);
        return data;
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats: a 16-byte session xored with a 32-byte key uses only its first 16
            // bytes.
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    @Test
    public void createsAContainerThroughTheListedBinder() throws Exception {
        // 0x36 = 0x28 + 7 * 2
        assertEquals(-20, jni.ReadFile(0, new byte[]{0, 0x36}, 0, 1, new byte[1]));

        assertEquals(0, ret("createContainer", "role", 1, "pin", "111111", "containerId", 2, "containerName", "bar4box"));

        // All seven files of container 2, IDs 0x36 to 0x3C, can be read after creation.
        for (int k = 0; k < 7; k++) {
            read(new byte[]{0, (byte) (0x36 + k)}, 1);
        }
        // the name file: 36 hex characters, the name's byte length, the name in UTF-16LE
        byte[] name = read(new byte[]{0, 0x36}, 37 + 14);
        // "bar4box" is 7 chars, 14 bytes in UTF-16LE.
        assertEquals(14, name[36]);
        assertEquals("bar4box", new String(name, 37, 14, StandardCharsets.UTF_16LE));
        // Record 2 begins with the name file ID {0, 0x36}.
        assertArrayEquals(new byte[]{0, 0x36, 0, 0x24, 0x40}, record(2));

        // a longer name, not only ASCII: 0x3D = 0x28 + 7 * 3
        String longName = "证书容器 of the bar4box";
        assertEquals(0, ret("createContainer", "role", 1, "pin", "111111", "containerId", 3, "containerName", longName));
        // Each of these chars is one UTF-16 unit, so the byte length is 2 × 19 = 38, which fits
        // the single length byte.
        name = read(new byte[]{0, 0x3D}, 37 + 2 * longName.length());
        assertEquals(2 * longName.length(), name[36]);
        assertEquals(longName, new String(name, 37, 2 * longName.length(), StandardCharsets.UTF_16LE));
    }

    @Test
    public void createContainerRefusesAWrongPinAndOtherRolesOnContainers4And6AndUnknownMethods() throws Exception {
        // A wrong PIN gives ret 4 and creates nothing.
        assertEquals(4, ret("createContainer", "role", 1, "pin", "000000", "containerId", 1));
        assertEquals(-15, ret("createContainer", "role", 1, "pin", "111111", "containerId", 4));
        assertEquals(-15, ret("createContainer", "role", 1, "pin", "111111", "containerId", 6));
        // Record 4 stays all zeros, so the refused call wrote nothing.
        assertArrayEquals(new byte[5], record(4));
        // Role 17 with PIN "12345678" may create container 6.
        assertEquals(0, ret("createContainer", "role", 17, "pin", "12345678", "containerId", 6));
        // Byte 1 of record 6 is the name file ID's low byte, 0x28 + 42 = 0x52.
        assertEquals(0x28 + 7 * 6, record(6)[1]);

        // An unknown method name gives -10027.
        assertEquals(-10027, ret("other"));
    }

    @Test
    public void importsASignCertOrADoubleCertFromRawKeys() throws Exception {
        byte[] cert = bytes(300);
        // certType 1, certAlg 1, dataType 0 imports a sign certificate only, here into container
        // 2; success replies with an empty info.
        Bundle single = importCert(1, 1, 0, "containerNo", 2, "signCert", cert);
        assertEquals(0, single.getInt("ret"));
        assertEquals("", single.getString("info"));
        // 0x2C + 14 = 0x3A, the sign certificate file of container 2 (0x28 + 14 + 4).
        assertArrayEquals(cert, read(new byte[]{0, 0x2C + 7 * 2}, 300));
        // record byte 4: bit 7 set for alg 2, bits 3-5 for a single cert, 0-5 for a double one
        assertEquals((byte) 0x78, record(2)[4]);

        byte[] pub = bytes(64), pri = bytes(32), exchangeCert = bytes(200), signCert = bytes(300);
        // certType 2, certAlg 2, dataType 2 writes raw exchange keys and both certificates into
        // the default container 1.
        assertEquals(0, importCert(2, 2, 2, "exchangePubKey", pub, "exchangePriKey", pri,
                "exchangeCert", exchangeCert, "signCert", signCert).getInt("ret"));
        assertArrayEquals(pub, read(Arithmetic.getExchangePubKeyFid(1), 64));
        assertArrayEquals(pri, read(Arithmetic.getExchangePriKeyFid(1), 32));
        assertArrayEquals(exchangeCert, read(Arithmetic.getExchangeCertFid(1), 200));
        assertArrayEquals(signCert, read(Arithmetic.getSignCertFid(1), 300));
        // 0xFF is 0x80 for alg 2, plus 0x3F for a double cert, plus 0x40.
        assertEquals((byte) 0xFF, record(1)[4]);
    }

    private byte[] envelopedKey(int symmAlg, byte[] signPri, byte[] session, byte[] exchangePri, byte[] x, byte[] y) {
        byte[] cipher = xor(session, signPri);
        // Little-endian blob of 372 fixed bytes plus the cipher: version 1, symmAlg, 256, 64 bytes
        // of exchangePri xored with the session, 256, x and y of 64 bytes each, then 64, 64 and 32
        // random bytes, the cipher length and the cipher. 4+4+4+64+4+64+64+64+64+32+4 = 372.
        return ByteBuffer.allocate(372 + cipher.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(1).putInt(symmAlg).putInt(256).put(xor(exchangePri, session))
                .putInt(256).put(x).put(y)
                .put(bytes(64)).put(bytes(64)).put(bytes(32)).putInt(cipher.length).put(cipher).array();
    }

    @Test
    public void importsADoubleCertFromAnEnvelopedKeyBlobWithTheSignKeyGenerated() throws Exception {
        assertEquals(0, create(1));
        // The sign key pair must exist first; its private key, read back, is what the blob's
        // cipher is built from.
        assertEquals(0, ret("genSM2KeyPair", "containerId", 1));
        assertFalse(Arrays.equals(new byte[64], read(Arithmetic.getSignPubKeyFid(1), 64)));
        byte[] signPri = read(Arithmetic.getSignPriKeyFid(1), 32);
        assertFalse(Arrays.equals(new byte[32], signPri));

        // Both symmAlg 0x401 and 0x101 are accepted; 0x201 is refused later with -2012.
        for (int symmAlg : new int[]{0x401, 0x101}) {
            byte[] session = bytes(16), exchangePri = bytes(64), x = bytes(64), y = bytes(64);
            Bundle imported = importCert(2, 2, 1, "exchangeCert", bytes(200),
                    "envelopedKey", envelopedKey(symmAlg, signPri, session, exchangePri, x, y));
            assertEquals(0, imported.getInt("ret"));
            // The chip undoes both xors and keeps only the last 32 bytes of each 64-byte field;
            // the public key is x's tail followed by y's tail.
            assertArrayEquals(Arrays.copyOfRange(exchangePri, 32, 64), read(Arithmetic.getExchangePriKeyFid(1), 32));
            byte[] pub = read(Arithmetic.getExchangePubKeyFid(1), 64);
            assertArrayEquals(Arrays.copyOfRange(x, 32, 64), Arrays.copyOf(pub, 32));
            assertArrayEquals(Arrays.copyOfRange(y, 32, 64), Arrays.copyOfRange(pub, 32, 64));
        }

        assertEquals(0, ret("genRSAKeyPair", "containerId", 1, "bits", 1024));
        // A 1024-bit RSA pair replaces the sign private key file, so its first 128 bytes no longer
        // match the SM2 key padded with zeros.
        assertFalse(Arrays.equals(Arrays.copyOf(signPri, 128), read(Arithmetic.getSignPriKeyFid(1), 128)));
    }

    @Test
    public void importCertAnswersItsErrorCodesWithInfo() throws Exception {
        // Missing fields give -2001 with an empty info.
        Bundle missing = call("importCert", "version", 1, "certType", 1, "certAlg", 1);
        assertEquals(-2001, missing.getInt("ret"));
        assertEquals("", missing.getString("info"));
        // dataType 1 without an envelopedKey also gives -2001, with info naming the missing field.
        Bundle noBlob = importCert(2, 2, 1, "exchangeCert", bytes(200));
        assertEquals(-2001, noBlob.getInt("ret"));
        assertEquals("envelopedKey lost.", noBlob.getString("info"));
        Bundle version = importCert(1, 1, 0, "version", 2);
        assertEquals(-2002, version.getInt("ret"));
        assertEquals("Service support version is 1", version.getString("info"));
        Bundle type = importCert(3, 1, 0);
        assertEquals(-2003, type.getInt("ret"));
        assertEquals("ImportCert type error: 3", type.getString("info"));
        // A wrong PIN gives -2004, with the chip's code 4 as info.
        Bundle pin = importCert(1, 1, 0, "pin", "000000");
        assertEquals(-2004, pin.getInt("ret"));
        assertEquals("4", pin.getString("info"));
        assertEquals(-2006, importCert(2, 1, 2).getInt("ret"));
        // symmAlg 0x201 fails while the exchange key is parsed, giving -2012.
        Bundle symmAlg = importCert(2, 2, 1, "exchangeCert", bytes(200),
                "envelopedKey", envelopedKey(0x201, new byte[32], bytes(16), bytes(64), bytes(64), bytes(64)));
        assertEquals(-2012, symmAlg.getInt("ret"));
        assertEquals("Analysis exchangePriKey error.", symmAlg.getString("info"));
    }

    @Test
    public void clearContainerWipesContainer0ForRole1Only() throws Exception {
        assertEquals(0, create(0));
        assertEquals(0, ret("genSM2KeyPair", "containerId", 0));
        // A container other than 0, or a role other than 1, gives -10000 and leaves record 0 in
        // place.
        assertEquals(-10000, ret("clearContainer", "containerId", 1, "role", 1, "pin", "111111"));
        assertEquals(-10000, ret("clearContainer", "containerId", 0, "role", 17, "pin", "12345678"));
        assertFalse(Arrays.equals(new byte[5], record(0)));

        assertEquals(0, ret("clearContainer", "containerId", 0, "role", 1, "pin", "111111"));
        // After clearing, files k 1 to 6 of container 0 are all 0xFF, 1536 bytes for the two
        // certificate files (k 1 and 4) and 256 for the key files; the record is zeroed.
        for (int k = 1; k < 7; k++) {
            byte[] ff = new byte[k == 1 || k == 4 ? 1536 : 256];
            Arrays.fill(ff, (byte) 0xff);
            assertArrayEquals(ff, read(new byte[]{0, (byte) (0x28 + k)}, ff.length));
        }
        assertArrayEquals(new byte[5], record(0));
    }

    @Test
    public void unlockPinUseUsnSetsTheNewPinForTheCardsUsnOnly() throws Exception {
        // The card's own USN, as text from the unite-PIN interface's getUsn.
        byte[] usn = IMultiChipUnitePin.Stub.asInterface(TestChips.bind(IMultiChipUnitePin.class.getName()))
                .getUsn(cardId).getString("usn").getBytes();

        // A 14-character USN that does not match the card gives -3002 and leaves the PIN
        // unchanged.
        assertEquals(-3002, ret("UnlockPinUseUsn", "role", 1, "usn", "00000000000000".getBytes(),
                "usnlockCode", "12345678".getBytes(), "newPin", "222222".getBytes()));
        assertEquals(0, ret("UnlockPinUseUsn", "role", 1, "usn", usn,
                "usnlockCode", "12345678".getBytes(), "newPin", "222222".getBytes()));
        // The new PIN now verifies for role 1.
        assertEquals(0, jni.VerifyPIN(0, 1, "222222".getBytes(), 6));
    }
}
