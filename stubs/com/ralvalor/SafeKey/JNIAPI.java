/*
 * Card files, PINs and keys changed through these calls live only in the process's SimCard objects
 * and are lost when it ends, whereas the library's calls change the card itself.
 */
package com.ralvalor.SafeKey;

import java.security.SecureRandom;

/**
 * Stand-in (not the vendor's code) for the security card's JNI library, over the simulated card
 * of {@link SimCard}: card type 528, no real cryptography (the ciphers XOR with the key).
 * OpenDevByNameEx finds no card (not enumerated); OpenDevByName(root + "/") opens the card at a
 * storage root. A handle whose card is gone answers -1; a subclass may bind the calls to one card
 * (card, absent).
 */
public class JNIAPI {
    public static final int CARD_TYPE = 528;
    private static final SecureRandom random = new SecureRandom();

    /** The card a handle works on; null when there is none. */
    protected SimCard card(long handle) {
        return SimCard.card(handle);
    }

    /** What a call answers when its handle has no card. */
    protected int absent() {
        return SimCard.ERR_GONE;
    }

    public int OpenDevByNameEx(byte[] name, long[] handle) {
        return -97;
    }

    public int OpenDevByName(byte[] path, long[] handle) {
        long h = SimCard.open(new String(path));
        if (h == 0) {
            return -97;
        }
        handle[0] = h;
        return 0;
    }

    public int EnumDev(int cardType, int[] devNum) {
        devNum[0] = cardType == CARD_TYPE ? SimCard.openedRoots().size() : 0;
        return 0;
    }

    public int GetDevInfo(long handle, XDJA_DEVINFO devInfo) {
        SimCard card = card(handle);
        if (card == null) {
            return absent();
        }
        byte[] id = card.id.getBytes();
        System.arraycopy(id, 0, devInfo.cardid, 0, Math.min(id.length, devInfo.cardid.length));
        devInfo.cardtype = CARD_TYPE;
        // A fixed version string; the library reports the card's own COS version.
        byte[] cosver = "COS 1.0".getBytes();
        System.arraycopy(cosver, 0, devInfo.cosver, 0, cosver.length);
        return 0;
    }

    public int VerifyPIN(long handle, int role, byte[] pin, int pinLen) {
        SimCard card = card(handle);
        if (card == null) {
            return absent();
        }
        SimCard.Pin p = card.pins.get(role);
        if (p == null || pin == null || pinLen > pin.length) {
            return SimCard.ERR_PARAM;
        }
        return p.verify(java.util.Arrays.copyOf(pin, pinLen));
    }

    public int GetPinTryCount(long handle, int role) {
        SimCard card = card(handle);
        if (card == null) {
            return absent();
        }
        SimCard.Pin p = card.pins.get(role);
        return p == null ? SimCard.ERR_PARAM : p.left;
    }

    /** The role-17 PIN is the unlock key: it sets the role's new PIN. */
    public int UnlockPIN(long handle, int role, byte[] key, int keyLen, byte[] newPin, int newPinLen) {
        int ret = VerifyPIN(handle, SimCard.ROLE_ADMIN, key, keyLen);
        if (ret != 0) {
            return ret;
        }
        SimCard.Pin p = card(handle).pins.get(role);
        if (p == null || newPin == null || newPinLen > newPin.length) {
            return SimCard.ERR_PARAM;
        }
        p.set(java.util.Arrays.copyOf(newPin, newPinLen));
        return 0;
    }

    public int CreateFile(long handle, XDJA_FILE file) {
        SimCard card = card(handle);
        if (card == null) {
            return absent();
        }
        synchronized (card) {
            if (card.files.containsKey(SimCard.fid(file.id))) {
                return SimCard.ERR_FILE_EXISTS;
            }
            card.files.put(SimCard.fid(file.id), new byte[file.room]);
        }
        return 0;
    }

    public int ReadFile(long handle, byte[] fid, int pos, int len, byte[] data) {
        SimCard card = card(handle);
        return card == null ? absent() : card.io(fid, pos, len, data, false);
    }

    public int WriteFile(long handle, byte[] fid, int pos, int len, byte[] data) {
        SimCard card = card(handle);
        return card == null ? absent() : card.io(fid, pos, len, data, true);
    }

    public int WriteCert(long handle, byte[] fid, byte[] cert, int len) {
        return WriteFile(handle, fid, 0, len, cert);
    }

    public int WriteSm2PubKey(long handle, byte[] fid, XDJA_SM2_PUBKEY pubKey) {
        byte[] key = new byte[64];
        System.arraycopy(pubKey.x, 0, key, 0, 32);
        System.arraycopy(pubKey.y, 0, key, 32, 32);
        return WriteFile(handle, fid, 0, key.length, key);
    }

    public int WriteSm2PriKey(long handle, byte[] fid, XDJA_SM2_PRIKEY priKey) {
        return WriteFile(handle, fid, 0, priKey.d.length, priKey.d);
    }

    /** A new random key pair written to the two files; the keys are handed back where asked. */
    public int GenSM2KeyPair(long handle, byte[] pubFid, byte[] priFid, XDJA_SM2_PUBKEY pubKey, XDJA_SM2_PRIKEY priKey) {
        XDJA_SM2_PUBKEY pub = new XDJA_SM2_PUBKEY();
        XDJA_SM2_PRIKEY pri = new XDJA_SM2_PRIKEY();
        random.nextBytes(pub.x);
        random.nextBytes(pub.y);
        random.nextBytes(pri.d);
        int ret = WriteSm2PubKey(handle, pubFid, pub);
        if (ret == 0) {
            ret = WriteSm2PriKey(handle, priFid, pri);
        }
        if (ret == 0 && pubKey != null) {
            pubKey.x = pub.x;
            pubKey.y = pub.y;
        }
        if (ret == 0 && priKey != null) {
            priKey.d = pri.d;
        }
        return ret;
    }

    public int GenRSAKeyPair(long handle, int bits, byte[] pubFid, byte[] priFid, byte[] pubKey, byte[] priKey) {
        if (bits <= 0 || bits % 8 != 0) {
            return SimCard.ERR_PARAM;
        }
        byte[] pub = new byte[bits / 8];
        byte[] pri = new byte[bits / 8];
        random.nextBytes(pub);
        random.nextBytes(pri);
        int ret = WriteFile(handle, pubFid, 0, pub.length, pub);
        if (ret == 0) {
            ret = WriteFile(handle, priFid, 0, pri.length, pri);
        }
        if (ret == 0 && pubKey != null) {
            System.arraycopy(pub, 0, pubKey, 0, Math.min(pub.length, pubKey.length));
        }
        if (ret == 0 && priKey != null) {
            System.arraycopy(pri, 0, priKey, 0, Math.min(pri.length, priKey.length));
        }
        return ret;
    }

    /**
     * Decrypts a packed SM2 cipher (x 32, y 32, hash 32, cipher length 4 little-endian, cipher)
     * with the private key in fid: the cipher XOR the key.
     */
    public int SM2DecryptGM(long handle, byte[] fid, byte[] dataIn, int dataLen, byte[] dataOut, int[] outLen) {
        SimCard card = card(handle);
        if (card == null) {
            return absent();
        }
        byte[] key = card.key(fid);
        if (key == null) {
            return SimCard.ERR_NO_FILE;
        }
        if (dataIn == null || dataLen < 100 || dataLen > dataIn.length) {
            return SimCard.ERR_PARAM;
        }
        int cipherLen = (dataIn[96] & 0xff) | (dataIn[97] & 0xff) << 8 | (dataIn[98] & 0xff) << 16 | (dataIn[99] & 0xff) << 24;
        if (cipherLen < 0 || 100 + cipherLen > dataLen || cipherLen > dataOut.length) {
            return SimCard.ERR_PARAM;
        }
        byte[] cipher = java.util.Arrays.copyOfRange(dataIn, 100, 100 + cipherLen);
        System.arraycopy(SimCard.xor(cipher, cipherLen, key), 0, dataOut, 0, cipherLen);
        outLen[0] = cipherLen;
        return 0;
    }

    public int SM1KEY(long handle, byte[] key, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte[] iv) {
        return cipher(handle, key, dataIn, dataLen, dataOut);
    }

    public int SM4KEY(long handle, byte[] key, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte[] iv) {
        return cipher(handle, key, dataIn, dataLen, dataOut);
    }

    /** SM4 with the card's own key kID: the card id's bytes XOR kID. */
    public int SM4(long handle, byte[] dataIn, int dataLen, int flag, byte[] dataOut, byte kID, byte[] iv) {
        SimCard card = card(handle);
        if (card == null) {
            return absent();
        }
        byte[] key = card.id.getBytes();
        for (int i = 0; i < key.length; i++) {
            key[i] ^= kID;
        }
        return cipher(handle, key, dataIn, dataLen, dataOut);
    }

    private int cipher(long handle, byte[] key, byte[] dataIn, int dataLen, byte[] dataOut) {
        if (card(handle) == null) {
            return absent();
        }
        if (key == null || dataIn == null || dataOut == null || dataLen < 0 || dataLen > dataIn.length || dataLen > dataOut.length) {
            return SimCard.ERR_PARAM;
        }
        System.arraycopy(SimCard.xor(dataIn, dataLen, key), 0, dataOut, 0, dataLen);
        return 0;
    }
}
