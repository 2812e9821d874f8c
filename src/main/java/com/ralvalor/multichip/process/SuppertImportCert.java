/*
 * Imports certificates and keys into a numbered container on the device reached through
 * SupperJniApiBinder, and answers with an integer code and a text message. importCert wraps the
 * result of importCertOther in a Bundle. importCertOther checks the request, verifies the PIN,
 * creates or reuses the container, writes the data, and finally updates the container's recorded
 * algorithm and type. For a double certificate with certAlg 2, the exchange keys come either raw
 * or inside an enveloped blob: getBean parses that blob, getDecPriKey decrypts it, and
 * writeSM2DoubleCert then writes the public key, private key and both certificates in that order.
 */
package com.ralvalor.multichip.process;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.ralvalor.SafeKey.XDJA_SM2_PRIKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.multichip.jniapi.Arithmetic;
import com.ralvalor.multichip.utils.ConvertUtil;
import com.ralvalor.skfapi.EccCipherBlob;
import com.ralvalor.skfapi.EccPublicKeyBlob;
import com.ralvalor.skfapi.EnvelopedKeyBlob;

import java.util.Arrays;

/**
 * Holds no state; each call works only through the binder and bundle passed in.
 */
public class SuppertImportCert {

    public SuppertImportCert() {
    }

    /**
     * Puts the code from importCertOther under "ret" (0 on success, negative on failure) and its
     * message, which may be empty, under "info".
     */
    public Bundle importCert(SupperJniApiBinder binder, Bundle params) {
        Bundle res = new Bundle();
        Pair<Integer, String> ret = importCertOther(binder, params);

        int errorCode = ret.first;
        String errorMessage = ret.second;

        res.putInt("ret", errorCode);
        res.putString("info", errorMessage);

        return res;
    }

    /**
     * Error codes: -2001 missing input; -2002 unsupported version; -2003 bad type, algorithm or
     * dataType, or a missing double-cert part; -2004 PIN refused or exchange private key missing;
     * -2005 container creation failed; -2006 double cert with certAlg 1; -2007 container update
     * failed; -2008 to -2011 failed device writes; -2012 envelope analysis or decryption failed;
     * -2013 any exception. Device return codes go into the message as text.
     */
    public Pair<Integer, String> importCertOther(SupperJniApiBinder binder, Bundle params) {

        try {
            // All eight keys must be present even where a path never reads them, such as dataType
            // for certType 1; envelopedKey, the exchange keys and exchangeCert are checked later,
            // and only on the paths that use them.
            if (!params.containsKey("version")
                    || !params.containsKey("certType")
                    || !params.containsKey("certAlg")
                    || !params.containsKey("signCert")
                    || !params.containsKey("dataType")
                    || !params.containsKey("pin")
                    || !params.containsKey("role")
                    || !params.containsKey("containerNo")) {
                return Pair.create(-2001, "");
            }

            int version = params.getInt("version");

            if (version != 1) {
                return Pair.create(-2002, "Service support version is 1");
            }

            int certType = params.getInt("certType");
            int certAlg = params.getInt("certAlg");

            if ((certType != 1) && (certType != 2)) {
                return Pair.create(-2003, "ImportCert type error: " + certType);
            }

            if ((certAlg != 1) && (certAlg != 2)) {
                return Pair.create(-2003, "ImportCert alg error: " + certAlg);
            }

            String pin = params.getString("pin");
            int role = params.getInt("role");
            // The PIN must pass before any container or file is touched; a nonzero device result
            // becomes the message with code -2004.
            int verifyRet = binder.VerifyPIN(binder.mHandle, role, pin.getBytes(), pin.length());
            if (verifyRet != 0) {
                return Pair.create(-2004, "" + verifyRet);
            }

            int containerNo = params.getInt("containerNo");

            // Example: containerNo 3 gives the name "content 3".
            String containerName = "content " + containerNo;

            SupperHandleContainer handleContainer = new SupperHandleContainer();
            int createRet = handleContainer.createContainer(binder, containerNo, containerName);
            // -23: container already exists
            if (createRet != 0 && createRet != -23) {
                return Pair.create(-2005, "" + createRet);
            }

            if (certType == 2) {
                if (certAlg == 2) {
                    int dataType = params.getInt("dataType");
                    byte[] encPriKey;
                    byte[] pubKey;
                    byte[] encCert;
                    byte[] signCert;
                    // dataType 1 means the exchange key pair arrives as one enveloped blob;
                    // dataType 2 means raw exchangePriKey and exchangePubKey arrays.
                    if (dataType == 1) {
                        byte[] envelopedKeyBlob = params.getByteArray("envelopedKey");
                        if (envelopedKeyBlob == null) {
                            return Pair.create(-2001, "envelopedKey lost.");
                        }
                        EnvelopedKeyBlob blob = getBean(envelopedKeyBlob);
                        if (blob == null) {
                            return Pair.create(-2012, "Analysis EnvelopedKeyBlob error.");
                        }

                        // The envelope is decrypted with the sign private key file of this same
                        // container; if that decryption fails, the request ends with -2012.
                        byte[] signPriFid = Arithmetic.getSignPriKeyFid(containerNo);
                        encPriKey = getDecPriKey(binder, blob, signPriFid);
                        if (encPriKey == null) {
                            return Pair.create(-2012, "Analysis exchangePriKey error.");
                        }

                        pubKey = getPubKey(blob);
                        if (pubKey == null) {
                            return Pair.create(-2012, "Analysis exchangePubKey error.");
                        }

                        encCert = params.getByteArray("exchangeCert");
                        signCert = params.getByteArray("signCert");

                    } else if (dataType == 2) {
                        encPriKey = params.getByteArray("exchangePriKey");
                        pubKey = params.getByteArray("exchangePubKey");
                        encCert = params.getByteArray("exchangeCert");
                        signCert = params.getByteArray("signCert");
                    } else {
                        return Pair.create(-2003, "ImportCert is double cert,but dataType is neither SKF nor NORMAL!");
                    }

                    // writeSM2DoubleCert does the null checks for both data types, so neither
                    // branch checks the arrays it read from the bundle.
                    Pair<Integer, String> tmp = writeSM2DoubleCert(binder, containerNo, pubKey,
                            encPriKey, encCert, signCert);
                    if (tmp.first != 0) {
                        return tmp;
                    }

                } else {
                    return Pair.create(-2006, "");
                }

            } else if (certType == 1) {
                byte[] signCert = params.getByteArray("signCert");
                if (certAlg == 2 || certAlg == 1) {
                    byte[] signFid = new byte[2];
                    signFid[0] = 0x00;
                    // The file id is 0x00 followed by 0x2C plus 7 per container: containerNo 0
                    // gives 0x2C and containerNo 2 gives 0x3A; the byte cast keeps only the low
                    // eight bits.
                    signFid[1] = (byte) (0x2C + 0x07 * containerNo);

                    // A null signCert throws here and ends as -2013 through the catch below.
                    int ret = binder.WriteCert(binder.mHandle, signFid, signCert, signCert.length);
                    if (ret != 0) {
                        return Pair.create(-2011, "" + ret);
                    }

                } else {
                    return Pair.create(-2003, "");
                }
            }

            // Maps the request onto the container record: certAlg 1 becomes 0 and certAlg 2
            // becomes 1; a single certificate becomes type 0 and a double one type 2. This runs
            // only after every write has succeeded.
            int alg = (certAlg == 1) ? 0 : 1;
            int type = (certType == 1) ? 0 : 2;
            int updateRet = handleContainer.updateContainer(binder, containerNo, alg, type);
            if (updateRet != 0) {
                return Pair.create(-2007, "" + updateRet);
            }

            return Pair.create(0, "");

        } catch (Exception e) {
            // Also covers malformed enveloped blobs whose offsets overrun their arrays, which
            // throw while they are parsed.
            e.printStackTrace();
            return Pair.create(-2013, "");
        }
    }

    /**
     * Writes to the file ids Arithmetic gives for the container. The first failing write stops the
     * sequence, and the writes before it stay on the device.
     */
    private Pair<Integer, String> writeSM2DoubleCert(SupperJniApiBinder binder, int containerNo, byte[] pubKey, byte[] encPriKey, byte[] encCert, byte[] signCert) throws RemoteException {
        if (pubKey == null) {
            return Pair.create(-2003, "exchangePubKey lost.");
        }
        if (encPriKey == null) {
            return Pair.create(-2004, "exchangePriKey lost.");
        }
        if (encCert == null) {
            return Pair.create(-2003, "exchangeCert lost.");
        }
        if (signCert == null) {
            return Pair.create(-2003, "signCert lost.");
        }

        byte[] pubKeyFid = Arithmetic.getExchangePubKeyFid(containerNo);
        XDJA_SM2_PUBKEY xdja_sm2_pubkey = new XDJA_SM2_PUBKEY();
        // pubKey is x followed by y: x is taken from the start and y from offset 32, and each copy
        // takes as many bytes as its target field holds.
        System.arraycopy(pubKey, 0, xdja_sm2_pubkey.x, 0, xdja_sm2_pubkey.x.length);
        System.arraycopy(pubKey, 32, xdja_sm2_pubkey.y, 0, xdja_sm2_pubkey.y.length);
        int ret = binder.WriteSm2PubKey(binder.mHandle, pubKeyFid, xdja_sm2_pubkey);
        if (ret != 0) {
            return Pair.create(-2008, "" + ret);
        }

        byte[] priKeyFid = Arithmetic.getExchangePriKeyFid(containerNo);
        XDJA_SM2_PRIKEY sm2Prikey = new XDJA_SM2_PRIKEY();
        // getDecPriKey returns 64 bytes, the length of the encrypted field, and the key lies in
        // their second half; any other length is read from the start.
        if (encPriKey.length == 64) {     //拷贝后32个字节
            System.arraycopy(encPriKey, 32, sm2Prikey.d, 0, sm2Prikey.d.length);
        } else {    //拷贝前32个字节
            System.arraycopy(encPriKey, 0, sm2Prikey.d, 0, sm2Prikey.d.length);
        }

        ret = binder.WriteSm2PriKey(binder.mHandle, priKeyFid, sm2Prikey);
        if (ret != 0) {
            return Pair.create(-2009, "" + ret);
        }

        byte[] encCertFid = Arithmetic.getExchangeCertFid(containerNo);
        ret = binder.WriteCert(binder.mHandle, encCertFid, encCert, encCert.length);
        if (ret != 0) {
            return Pair.create(-2010, "" + ret);
        }

        byte[] signCertFid = Arithmetic.getSignCertFid(containerNo);
        ret = binder.WriteCert(binder.mHandle, signCertFid, signCert, signCert.length);
        if (ret != 0) {
            return Pair.create(-2011, "" + ret);
        }

        return Pair.create(0, "");
    }

    // byte[] ---> EnvelopedKeyBlob
    private EnvelopedKeyBlob getBean(byte[] skfenv) {
        // Layout read here: version, symmetric algorithm id and bit length at 4 bytes each, the
        // 64-byte encrypted private key at offset 12, a 132-byte public key blob at 76, and the
        // cipher blob at 208.
        if (skfenv == null) {
            return null;
        }

        EnvelopedKeyBlob blob = new EnvelopedKeyBlob();
        int beginIndex = 0;
        int bytesLen = 4;

        // copyOfRange pads with zeros when the input is too short, and throws once the start
        // passes the end; the caller turns that into -2013.
        byte[] bs = Arrays.copyOfRange(skfenv, beginIndex, beginIndex + bytesLen);
        blob.version = ConvertUtil.bytesToInt(bs);
        beginIndex += bytesLen;

        bytesLen = 4;
        bs = Arrays.copyOfRange(skfenv, beginIndex, beginIndex + bytesLen);
        blob.ulSymmAlgID = ConvertUtil.bytesToInt(bs);
        beginIndex += bytesLen;

        bytesLen = 4;
        bs = Arrays.copyOfRange(skfenv, beginIndex, beginIndex + bytesLen);
        blob.ulBits = ConvertUtil.bytesToInt(bs);
        beginIndex += bytesLen;

        bytesLen = 64;
        bs = Arrays.copyOfRange(skfenv, beginIndex, beginIndex + bytesLen);
        blob.cbEncryptedPriKey = bs;
        beginIndex += bytesLen;

        /* ECCPUBLICKEYBLOB */
        bytesLen = 132;
        bs = Arrays.copyOfRange(skfenv, beginIndex, beginIndex + bytesLen);
        blob.pubKey = getEccPublicKeyBlob(bs);

        /* ECCCIPHERBLOB */
        int tmpbeginIndex = beginIndex + bytesLen + 64 + 64 + 32;
        // The cipher blob's length field lies past its x, y and hash fields, at 76 + 132 + 64 + 64
        // + 32 = 368. It is read first so the size of the blob is known before it is cut.
        int tmpbytesLen = 4;
        bs = Arrays.copyOfRange(skfenv, tmpbeginIndex, tmpbeginIndex + tmpbytesLen);
        int cipherLen = ConvertUtil.bytesToInt(bs);
        // beginIndex moves past the public key blob only here, to 208. The cipher blob spans 164
        // fixed bytes plus cipherLen, so cipherLen 16 takes bytes 208 to 387.
        beginIndex += bytesLen;
        bytesLen = 164 + cipherLen;
        bs = Arrays.copyOfRange(skfenv, beginIndex, beginIndex + bytesLen);
        blob.eccCipherBlob = getEccCipherBlob(bs);
        return blob;
    }

    /**
     * Splits a 132-byte public key blob into a 4-byte bit length and 64-byte x and y fields.
     */
    private EccPublicKeyBlob getEccPublicKeyBlob(byte[] ECCPUBLICKEYBLOB) {
        if (ECCPUBLICKEYBLOB == null) {
            return null;
        }
        EccPublicKeyBlob blob = new EccPublicKeyBlob();

        int beginIndex = 0;
        int bytesLen = 4;

        byte[] bs = Arrays.copyOfRange(ECCPUBLICKEYBLOB, beginIndex, beginIndex + bytesLen);
        blob.bitLen = ConvertUtil.bytesToInt(bs);
        beginIndex += bytesLen;

        bytesLen = 64;
        bs = Arrays.copyOfRange(ECCPUBLICKEYBLOB, beginIndex, beginIndex + bytesLen);
        blob.xCoordinate = bs;
        beginIndex += bytesLen;

        bytesLen = 64;
        bs = Arrays.copyOfRange(ECCPUBLICKEYBLOB, beginIndex, beginIndex + bytesLen);
        blob.yCoordinate = bs;
        return blob;
    }

    /**
     * Reads x and y at 64 bytes each, a 32-byte hash, a 4-byte length, and then that many cipher
     * bytes; a negative length makes the copy throw.
     */
    private EccCipherBlob getEccCipherBlob(byte[] ECCCIPHERBYTES) {
        if (ECCCIPHERBYTES == null) {
            return null;
        }
        EccCipherBlob blob = new EccCipherBlob();

        int beginIndex = 0;
        int bytesLen = 64;
        byte[] bs = Arrays.copyOfRange(ECCCIPHERBYTES, beginIndex, beginIndex + bytesLen);
        blob.xXCoordinate = bs;
        beginIndex += bytesLen;

        bytesLen = 64;
        bs = Arrays.copyOfRange(ECCCIPHERBYTES, beginIndex, beginIndex + bytesLen);
        blob.yCoordinate = bs;
        beginIndex += bytesLen;

        bytesLen = 32;
        bs = Arrays.copyOfRange(ECCCIPHERBYTES, beginIndex, beginIndex + bytesLen);
        blob.hash = bs;
        beginIndex += bytesLen;

        bytesLen = 4;
        bs = Arrays.copyOfRange(ECCCIPHERBYTES, beginIndex, beginIndex + bytesLen);
        blob.cipherLen = ConvertUtil.bytesToInt(bs);
        beginIndex += bytesLen;

        bytesLen = blob.cipherLen;
        bs = Arrays.copyOfRange(ECCCIPHERBYTES, beginIndex, beginIndex + bytesLen);

        blob.cipher = new byte[bytesLen];
        System.arraycopy(bs, 0, blob.cipher, 0, bytesLen);
        return blob;
    }

    /**
     * Packs a cipher blob into the compact form given to SM2DecryptGM: the second half of x, the
     * second half of y, the hash, the 4-byte length from ConvertUtil.intToBytes, and the cipher.
     * With 64-byte coordinates and cipherLen 16, that is 32 + 32 + 32 + 4 + 16 = 116 bytes.
     */
    private byte[] getEccCipherBytes(EccCipherBlob blob) {
        if (blob == null) {
            return null;
        }
        int xCoordinate_Len = blob.xXCoordinate.length / 2;
        int yCoordinate_Len = blob.yCoordinate.length / 2;
        int hash_Len = blob.hash.length;
        int cipher_Len_Len = 4;
        int cipher_Len = blob.cipherLen;

        int cipherBytesLen = xCoordinate_Len + yCoordinate_Len + hash_Len + cipher_Len_Len + cipher_Len;
        byte[] res = new byte[cipherBytesLen];

        int beginIndex = 0;
        int bytesLen = xCoordinate_Len;
        // Copying from offset bytesLen takes the second half, for example bytes 32 to 63 of a
        // 64-byte coordinate.
        System.arraycopy(blob.xXCoordinate, bytesLen, res, beginIndex, bytesLen);
        beginIndex += bytesLen;

        bytesLen = yCoordinate_Len;
        System.arraycopy(blob.yCoordinate, bytesLen, res, beginIndex, bytesLen);
        beginIndex += bytesLen;

        bytesLen = hash_Len;
        System.arraycopy(blob.hash, 0, res, beginIndex, bytesLen);
        beginIndex += bytesLen;

        bytesLen = cipher_Len_Len;
        System.arraycopy(ConvertUtil.intToBytes(blob.cipherLen), 0, res, beginIndex, bytesLen);
        beginIndex += bytesLen;

        // The buffer was sized with blob.cipherLen while this copy uses blob.cipher.length;
        // getEccCipherBlob makes the two equal.
        bytesLen = blob.cipher.length;
        System.arraycopy(blob.cipher, 0, res, beginIndex, bytesLen);
        return res;
    }

    /**
     * Unwraps in two stages: SM2-decrypts the cipher blob with the key at priKeyFid to get a
     * symmetric key, then decrypts the 64-byte encrypted private key with SM1 or SM4, as
     * ulSymmAlgID selects. Returns null on any device failure or unknown algorithm id, and
     * importCertOther reports that as -2012.
     */
    private byte[] getDecPriKey(SupperJniApiBinder binder, EnvelopedKeyBlob blob, byte[] priKeyFid) throws RemoteException {

        byte[] cipherBytes = getEccCipherBytes(blob.eccCipherBlob);
        int[] output = new int[1];
        // The output buffer is as long as the whole ciphertext; output[0] receives the length
        // actually written, and the key is cut to it below.
        byte[] exchangePriKey = new byte[cipherBytes.length];

        int ret = binder.SM2DecryptGM(binder.mHandle, priKeyFid, cipherBytes, cipherBytes.length, exchangePriKey, output);
        if (ret != 0) {
            return null;
        }

        byte[] dec_exchangePriKey = Arrays.copyOf(exchangePriKey, output[0]);

        // The result has the encrypted field's length, 64 bytes after getBean, so
        // writeSM2DoubleCert takes its second half.
        byte[] pPriKey = new byte[blob.cbEncryptedPriKey.length];
        if (blob.ulSymmAlgID == 0x00000101) {//SM1对称密钥解密

            ret = binder.SM1KEY(binder.mHandle, dec_exchangePriKey, blob.cbEncryptedPriKey, blob.cbEncryptedPriKey.length, 0, pPriKey, null);
            if (ret != 0) {
                Log.w("ImportCertLog", "SM1KEY ret = " + ret);
                return null;
            }
        } else if (blob.ulSymmAlgID == 0x00000401) {//SM4对称密钥解密

            ret = binder.SM4KEY(binder.mHandle, dec_exchangePriKey, blob.cbEncryptedPriKey, blob.cbEncryptedPriKey.length, 0, pPriKey, null);
            if (ret != 0) {
                Log.w("ImportCertLog", "SM4KEY ret = " + ret);
                return null;
            }
        } else {

            // An unrecognised algorithm id returns null without logging.
            return null;
        }

        return pPriKey;
    }

    /**
     * Builds x followed by y from the second 32 bytes of each 64-byte coordinate, the 64-byte
     * layout that writeSM2DoubleCert splits at offset 32.
     */
    private byte[] getPubKey(EnvelopedKeyBlob blob) {
        byte[] res = new byte[32 + 32];
        System.arraycopy(blob.pubKey.xCoordinate, 32, res, 0, 32);
        System.arraycopy(blob.pubKey.yCoordinate, 32, res, 32, 32);
        return res;
    }
}
