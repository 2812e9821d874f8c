/*
 * Unlike SKF, where a verified PIN or a passed device authentication opens the rights that key,
 * file and application calls require, no call here keeps or checks any such security state, and
 * every algorithm id it is given (ulAlgId, ulAlgID, ulSymAlgId) is accepted without effect.
 */
package com.ralvalor.skfapi;

import com.ralvalor.SafeKey.SimCard;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * Stand-in (not the vendor's code) for the SKF library, over the simulated cards of
 * {@link com.ralvalor.SafeKey.SimCard}; no real cryptography.
 * <p>
 * Devices are the cards JNIAPI has opened, named by their storage root; a device handle whose card
 * was found gone, and every handle opened under it, answers -1 for good. Each card has the
 * application "SAFEKEY", whose PINs are the card's own (type 1 = user = role 1, type 0 = admin =
 * role 17), and a device authentication key that starts as 16 zero bytes. Every cipher XORs with
 * its key ({@link SimCard#xor}); a key pair's private half equals its public half (RSA modulus, ECC
 * x coordinate), so the two undo each other. Numbers stand right-aligned in the blobs (ECC: 32
 * bytes in the upper half). Digests and MACs are XOR-folds into 32 and 16 bytes. Calls are
 * serialized per instance (the project keeps one).
 */
public class SkfApi {
    public static final int SAR_OK = 0;
    public static final int SAR_FAIL = 0x0A000001;
    public static final int SAR_INVALIDHANDLEERR = 0x0A000005;
    public static final int SAR_INVALIDPARAMERR = 0x0A000006;
    public static final int SAR_BUFFER_TOO_SMALL = 0x0A000020;
    public static final int SAR_PIN_INCORRECT = 0x0A000024;
    public static final int SAR_PIN_LOCKED = 0x0A000025;
    public static final int SAR_APPLICATION_EXISTS = 0x0A00002C;
    public static final int SAR_APPLICATION_NOT_EXISTS = 0x0A00002E;
    public static final int SAR_FILE_ALREADY_EXIST = 0x0A00002F;
    public static final int SAR_FILE_NOT_EXIST = 0x0A000031;
    private static final String DEFAULT_APP = "SAFEKEY";

    private static final int TYPE_RSA = 1;
    private static final int TYPE_ECC = 2;
    private static final byte[] EXPONENT = {0, 1, 0, 1};
    private static final Object DEAD = new Object();
    private static final SecureRandom random = new SecureRandom();
    private static final Map<SimCard, Store> stores = new HashMap<>();

    private final Map<Long, Object> handles = new HashMap<>();
    /** Each handle's device handle, and the one of the handle last looked up. */
    private final Map<Long, Long> devices = new HashMap<>();
    private long device;
    private long nextHandle = 1;

    // ---- devices

    public synchronized int EnumDev(int bPresent, byte[] szNameList, int[] pulSize) {
        // bPresent is ignored and the list is always the opened roots whose card is still there,
        // whereas SKF lists only the present devices when it is true and every supported device
        // when it is false.
        return run(() -> list(SimCard.openedRoots(), szNameList, pulSize));
    }

    public synchronized int ConnectDev(byte[] szName, long[] phDev) {
        return run(() -> {
            String root = name(szName);
            need(slot(phDev));
            SimCard card = found(SimCard.at(root), SAR_FAIL);
            return give(phDev, new Dev(root, card));
        });
    }

    public synchronized int GetDevState(byte[] szDevName, int[] pulDevState) {
        return ok(() -> {
            String root = name(szDevName);
            need(slot(pulDevState));
            pulDevState[0] = SimCard.at(root) != null ? 1 : 0;
        });
    }

    public synchronized int SetLabel(long hDev, byte[] szLabel) {
        return ok(() -> {
            SimCard card = card(hDev);
            byte[] label = cstr(szLabel);
            need(label.length <= 32);
            card.label = label;
        });
    }

    public synchronized int GetDevInfo(long hDev, DevInfo pDevInfo) {
        return ok(() -> {
            SimCard card = card(hDev);
            need(pDevInfo != null);
            pDevInfo.serialNumber = Arrays.copyOf(card.id.getBytes(), 32);
            pDevInfo.reserved = Arrays.copyOf(pDevInfo.serialNumber, 64);
            pDevInfo.label = Arrays.copyOf(card.label, 32);
        });
    }

    public synchronized int LockDev(long hDev, int ulTimeOut) {
        // Only the handle is checked: no lock is taken and the timeout is ignored, whereas SKF
        // gives this caller exclusive use of the device until UnlockDev.
        return ok(() -> card(hDev));
    }

    public synchronized int UnlockDev(long hDev) {
        return LockDev(hDev, 0);
    }

    /** Echoes the command: as much of it as pbData (and pulDataLen, when above 0) holds. */
    public synchronized int Transmit(long hDev, byte[] pbCommand, int ulCommandLen, byte[] pbData, int[] pulDataLen) {
        return ok(() -> {
            card(hDev);
            need(!bad(pbCommand, ulCommandLen) && pbData != null && slot(pulDataLen));
            int len = Math.min(ulCommandLen, pulDataLen[0] > 0 ? Math.min(pulDataLen[0], pbData.length) : pbData.length);
            // SKF sends the command to the device and hands back the device's reply; here the
            // reply is the command's own first bytes.
            System.arraycopy(pbCommand, 0, pbData, 0, len);
            pulDataLen[0] = len;
        });
    }

    public synchronized int ChangeDevAuthKey(long hDev, byte[] pbKeyValue, int ulKeyLen) {
        return ok(() -> {
            SimCard card = card(hDev);
            need(!bad(pbKeyValue, ulKeyLen) && ulKeyLen > 0);
            store(card).authKey = Arrays.copyOf(pbKeyValue, ulKeyLen);
        });
    }

    public synchronized int DevAuth(long hDev, byte[] pbAuthData, int ulLen) {
        return run(() -> {
            SimCard card = card(hDev);
            need(!bad(pbAuthData, ulLen));
            // The auth data is compared with the stored key itself, whereas in SKF it is a random
            // number from GenRandom encrypted under that key.
            return Arrays.equals(store(card).authKey, Arrays.copyOf(pbAuthData, ulLen)) ? SAR_OK : SAR_FAIL;
        });
    }

    // ---- applications and PINs

    public synchronized int CreateApplication(long hDev, byte[] szAppName, byte[] szAdminPin, int dwAdminPinRetryCount,
                                              byte[] szUserPin, int dwUserPinRetryCount, int dwCreateFileRights, long[] phApplication) {
        return run(() -> {
            Map<String, App> apps = store(card(hDev)).apps;
            String name = name(szAppName);
            // dwCreateFileRights is ignored, so CreateFile checks no right to create files in this
            // application, unlike SKF.
            App app = new App(new Pin(null, cstr(szAdminPin), dwAdminPinRetryCount), new Pin(null, cstr(szUserPin), dwUserPinRetryCount));
            need(dwAdminPinRetryCount > 0 && dwUserPinRetryCount > 0 && slot(phApplication));
            need(!apps.containsKey(name), SAR_APPLICATION_EXISTS);
            apps.put(name, app);
            return give(phApplication, app);
        });
    }

    public synchronized int EnumApplication(long hDev, byte[] szAppName, int[] pulSize) {
        return run(() -> list(store(card(hDev)).apps.keySet(), szAppName, pulSize));
    }

    public synchronized int DeleteApplication(long hDev, byte[] szAppName) {
        return ok(() -> forget(found(store(card(hDev)).apps.remove(name(szAppName)), SAR_APPLICATION_NOT_EXISTS)));
    }

    public synchronized int OpenApplication(long hDev, byte[] szAppName, long[] phApplication) {
        return run(() -> {
            Map<String, App> apps = store(card(hDev)).apps;
            String name = name(szAppName);
            need(slot(phApplication));
            return give(phApplication, found(apps.get(name), SAR_APPLICATION_NOT_EXISTS));
        });
    }

    public synchronized int CloseApplication(long hApplication) {
        return ok(() -> {
            app(hApplication);
            handles.remove(hApplication);
        });
    }

    public synchronized int ClearSecureState(long hApplication) {
        // SKF drops here the rights that the application's verified PINs gave; in this stub the
        // call only checks the handle.
        return ok(() -> app(hApplication));
    }

    public synchronized int VerifyPIN(long hApplication, int ulPINType, byte[] szPIN, int[] pulRetryCount) {
        return run(() -> verify(app(hApplication).pin(ulPINType), szPIN, pulRetryCount));
    }

    public synchronized int ChangePIN(long hApplication, int ulPINType, byte[] szOldPin, byte[] szNewPin, int[] pulRetryCount) {
        return run(() -> {
            Pin pin = app(hApplication).pin(ulPINType);
            byte[] value = cstr(szNewPin);
            int ret = verify(pin, szOldPin, pulRetryCount);
            if (ret == SAR_OK) {
                pin.set(value);
            }
            return ret;
        });
    }

    public synchronized int GetPINInfo(long hApplication, int ulPINType, int[] pulMaxRetryCount, int[] pulRemainRetryCount, int[] pbDefaultPin) {
        return ok(() -> {
            Pin pin = app(hApplication).pin(ulPINType);
            need(slot(pulMaxRetryCount) && slot(pulRemainRetryCount) && slot(pbDefaultPin));
            pulMaxRetryCount[0] = pin.max();
            pulRemainRetryCount[0] = pin.left();
            // Fixed at 0; SKF reports here whether the PIN still has its default value.
            pbDefaultPin[0] = 0;
        });
    }

    /** Verifies the admin PIN, then sets the user PIN. */
    public synchronized int UnblockPIN(long hApplication, byte[] szAdminPIN, byte[] szNewUserPIN, int[] pulRetryCount) {
        return run(() -> {
            App app = app(hApplication);
            byte[] value = cstr(szNewUserPIN);
            int ret = verify(app.admin, szAdminPIN, pulRetryCount);
            if (ret == SAR_OK) {
                app.user.set(value);
            }
            return ret;
        });
    }

    // ---- files

    public synchronized int CreateFile(long hApplication, byte[] szFileName, int ulFileSize, int ulReadRights, int ulWriteRights) {
        return ok(() -> {
            App app = app(hApplication);
            String name = name(szFileName);
            need(name.length() <= 32 && ulFileSize >= 0);
            need(!app.files.containsKey(name), SAR_FILE_ALREADY_EXIST);
            // The read and write rights are stored and reported by GetFileInfo, but ReadFile and
            // WriteFile never check them, unlike SKF.
            app.files.put(name, new AppFile(new byte[ulFileSize], ulReadRights, ulWriteRights));
        });
    }

    public synchronized int DeleteFile(long hApplication, byte[] szFileName) {
        return ok(() -> found(app(hApplication).files.remove(name(szFileName)), SAR_FILE_NOT_EXIST));
    }

    public synchronized int EnumFiles(long hApplication, byte[] szFileList, int[] pulSize) {
        return run(() -> list(app(hApplication).files.keySet(), szFileList, pulSize));
    }

    public synchronized int GetFileInfo(long hApplication, byte[] szFileName, FileAttribute pFileInfo) {
        return ok(() -> {
            AppFile file = file(hApplication, szFileName);
            need(pFileInfo != null);
            pFileInfo.fileName = Arrays.copyOf(cstr(szFileName), 32);
            pFileInfo.fileSize = file.data.length;
            pFileInfo.readRights = file.readRights;
            pFileInfo.writeRights = file.writeRights;
        });
    }

    /** Hands back up to ulSize bytes from the offset: as many as the file has there. */
    public synchronized int ReadFile(long hApplication, byte[] szFileName, int ulOffset, int ulSize, byte[] pbOutData, int[] pulOutLen) {
        return run(() -> {
            byte[] data = file(hApplication, szFileName).data;
            need(ulSize >= 0 && ulOffset >= 0 && ulOffset <= data.length);
            return put(Arrays.copyOfRange(data, ulOffset, ulOffset + Math.min(ulSize, data.length - ulOffset)), pbOutData, pulOutLen);
        });
    }

    public synchronized int WriteFile(long hApplication, byte[] szFileName, int ulOffset, byte[] pbData, int ulSize) {
        return ok(() -> {
            byte[] data = file(hApplication, szFileName).data;
            need(!bad(pbData, ulSize) && ulOffset >= 0 && (long) ulOffset + ulSize <= data.length);
            System.arraycopy(pbData, 0, data, ulOffset, ulSize);
        });
    }

    // ---- containers

    public synchronized int CreateContainer(long hApplication, byte[] szContainerName, long[] phContainer) {
        return run(() -> {
            Map<String, Container> containers = app(hApplication).containers;
            String name = name(szContainerName);
            need(slot(phContainer));
            need(!containers.containsKey(name), SAR_FAIL);
            Container c = new Container();
            containers.put(name, c);
            return give(phContainer, c);
        });
    }

    public synchronized int DeleteContainer(long hApplication, byte[] szContainerName) {
        return ok(() -> forget(found(app(hApplication).containers.remove(name(szContainerName)), SAR_FAIL)));
    }

    public synchronized int EnumContainer(long hApplication, byte[] szContainerName, int[] pulSize) {
        return run(() -> list(app(hApplication).containers.keySet(), szContainerName, pulSize));
    }

    public synchronized int OpenContainer(long hApplication, byte[] szContainerName, long[] phContainer) {
        return run(() -> {
            Map<String, Container> containers = app(hApplication).containers;
            String name = name(szContainerName);
            need(slot(phContainer));
            return give(phContainer, found(containers.get(name), SAR_FAIL));
        });
    }

    public synchronized int CloseContainer(long hContainer) {
        return ok(() -> {
            container(hContainer);
            handles.remove(hContainer);
        });
    }

    public synchronized int GetContainerType(long hContainer, int[] pulContainerType) {
        return ok(() -> {
            Container c = container(hContainer);
            need(slot(pulContainerType));
            pulContainerType[0] = c.type;
        });
    }

    /** bSignFlag 1: the sign certificate; else the exchange one. */
    public synchronized int ImportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int ulCertLen) {
        return ok(() -> {
            Container c = container(hContainer);
            need(!bad(pbCert, ulCertLen));
            c.cert[index(bSignFlag)] = Arrays.copyOf(pbCert, ulCertLen);
        });
    }

    public synchronized int ExportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int[] pulCertLen) {
        return run(() -> put(found(container(hContainer).cert[index(bSignFlag)], SAR_FAIL), pbCert, pulCertLen));
    }

    /** The SKF ECCPUBLICKEYBLOB (132 bytes) or RSAPUBLICKEYBLOB (268 bytes) of the key pair. */
    public synchronized int ExportPublicKey(long hContainer, int bSignFlag, byte[] pbBlob, int[] pulBlobLen) {
        return run(() -> put(found(container(hContainer).pub[index(bSignFlag)], SAR_FAIL), pbBlob, pulBlobLen));
    }

    // ---- random and key pairs

    public synchronized int GenRandom(long hDev, byte[] pbRandom, int ulRandomLen) {
        return ok(() -> {
            card(hDev);
            need(!bad(pbRandom, ulRandomLen));
            System.arraycopy(random(ulRandomLen), 0, pbRandom, 0, ulRandomLen);
        });
    }

    public synchronized int GenExtRSAKey(long hDev, int ulBitsLen, RsaPrivateKeyBlob pBlob) {
        return ok(() -> {
            card(hDev);
            byte[] modulus = random(rsaBytes(ulBitsLen));
            need(pBlob != null);
            pBlob.bitLen = ulBitsLen;
            pBlob.modulus = fit(modulus, 256);
            pBlob.publicExponent = EXPONENT.clone();
            pBlob.privateExponent = fit(modulus, 256);
        });
    }

    public synchronized int GenRSAKeyPair(long hContainer, int ulBitsLen, RsaPublicKeyBlob pBlob) {
        return ok(() -> {
            Container c = container(hContainer);
            byte[] modulus = random(rsaBytes(ulBitsLen));
            need(pBlob != null);
            c.set(1, TYPE_RSA, modulus, rsaPub(pBlob, modulus));
        });
    }

    public synchronized int GenECCKeyPair(long hContainer, int ulAlgId, EccPublicKeyBlob pBlob) {
        return ok(() -> {
            Container c = container(hContainer);
            need(pBlob != null);
            randomEcc(pBlob);
            c.set(1, TYPE_ECC, fit(pBlob.xCoordinate, 32), eccBlob(pBlob));
        });
    }

    /** The exchange pair: the session key is the wrapped key XOR the sign key, the key the data XOR the session key. */
    public synchronized int ImportRSAKeyPair(long hContainer, int ulSymAlgId, byte[] pbWrappedKey, int ulWrappedKeyLen,
                                             byte[] pbEncryptedData, int ulEncryptedDataLen) {
        return ok(() -> {
            Container c = container(hContainer);
            need(!bad(pbWrappedKey, ulWrappedKeyLen) && !bad(pbEncryptedData, ulEncryptedDataLen) && ulEncryptedDataLen > 0);
            byte[] session = SimCard.xor(pbWrappedKey, ulWrappedKeyLen, found(c.key[1], SAR_FAIL));
            byte[] key = fit(SimCard.xor(pbEncryptedData, ulEncryptedDataLen, session), Math.min(ulEncryptedDataLen, 256));
            c.set(0, TYPE_RSA, key, rsaPub(new RsaPublicKeyBlob(), key));
        });
    }

    /** As ImportRSAKeyPair, with the cipher blob's cipher as the wrapped key. */
    public synchronized int ImportECCKeyPair(long hContainer, EnvelopedKeyBlob pEnvelopedKeyBlob) {
        return ok(() -> {
            Container c = container(hContainer);
            need(pEnvelopedKeyBlob != null && pEnvelopedKeyBlob.pubKey != null && pEnvelopedKeyBlob.eccCipherBlob != null);
            EccCipherBlob wrapped = pEnvelopedKeyBlob.eccCipherBlob;
            need(!bad(wrapped.cipher, wrapped.cipherLen));
            byte[] session = SimCard.xor(wrapped.cipher, wrapped.cipherLen, found(c.key[1], SAR_FAIL));
            byte[] key = SimCard.xor(fit(pEnvelopedKeyBlob.cbEncryptedPriKey, 32), 32, session);
            c.set(0, TYPE_ECC, key, eccBlob(pEnvelopedKeyBlob.pubKey));
        });
    }

    // ---- signatures and public-key operations

    public synchronized int RSASignData(long hContainer, byte[] pbData, int ulDataLen, byte[] pbSignature, int[] pulSignLen) {
        return run(() -> {
            Container c = container(hContainer);
            need(!bad(pbData, ulDataLen));
            return put(rsaSign(c.signKey(TYPE_RSA), pbData, ulDataLen), pbSignature, pulSignLen);
        });
    }

    public synchronized int RSAVerify(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbData, int ulDataLen, byte[] pbSignature, int ulSignLen) {
        return run(() -> {
            card(hDev);
            need(pRSAPubKeyBlob != null && !bad(pbData, ulDataLen) && !bad(pbSignature, ulSignLen));
            byte[] expected = rsaSign(fit(pRSAPubKeyBlob.modulus, rsaBytes(pRSAPubKeyBlob.bitLen)), pbData, ulDataLen);
            return Arrays.equals(expected, Arrays.copyOf(pbSignature, ulSignLen)) ? SAR_OK : SAR_FAIL;
        });
    }

    public synchronized int ExtRSAPubKeyOperation(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbInput, int ulInputLen,
                                                  byte[] pbOutput, int[] pulOutputLen) {
        return run(() -> {
            card(hDev);
            need(pRSAPubKeyBlob != null && !bad(pbInput, ulInputLen));
            byte[] key = fit(pRSAPubKeyBlob.modulus, rsaBytes(pRSAPubKeyBlob.bitLen));
            return put(SimCard.xor(pbInput, ulInputLen, key), pbOutput, pulOutputLen);
        });
    }

    public synchronized int ExtRSAPriKeyOperation(long hDev, RsaPrivateKeyBlob pRSAPriKeyBlob, byte[] pbInput, int ulInputLen,
                                                  byte[] pbOutput, int[] pulOutputLen) {
        return run(() -> {
            card(hDev);
            need(pRSAPriKeyBlob != null && !bad(pbInput, ulInputLen));
            byte[] key = fit(pRSAPriKeyBlob.privateExponent, rsaBytes(pRSAPriKeyBlob.bitLen));
            return put(SimCard.xor(pbInput, ulInputLen, key), pbOutput, pulOutputLen);
        });
    }

    public synchronized int ECCSignData(long hContainer, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) {
        return ok(() -> {
            Container c = container(hContainer);
            need(!bad(pbData, ulDataLen) && pSignature != null);
            pSignature.r = fit(eccSign(c.signKey(TYPE_ECC), pbData, ulDataLen), 64);
            // s is all zeros, unlike an SKF SM2 signature, where r and s together make the
            // signature; ExtECCVerify compares r alone.
            pSignature.s = new byte[64];
        });
    }

    public synchronized int ECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) {
        return ExtECCVerify(hDev, pECCPubKeyBlob, pbData, ulDataLen, pSignature);
    }

    public synchronized int ExtECCSign(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) {
        return ok(() -> {
            card(hDev);
            need(pECCPriKeyBlob != null && !bad(pbData, ulDataLen) && pSignature != null);
            pSignature.r = fit(eccSign(fit(pECCPriKeyBlob.privateKey, 32), pbData, ulDataLen), 64);
            pSignature.s = new byte[64];
        });
    }

    public synchronized int ExtECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) {
        return run(() -> {
            card(hDev);
            need(pECCPubKeyBlob != null && !bad(pbData, ulDataLen) && pSignature != null);
            byte[] expected = eccSign(fit(pECCPubKeyBlob.xCoordinate, 32), pbData, ulDataLen);
            return Arrays.equals(expected, fit(pSignature.r, 32)) ? SAR_OK : SAR_FAIL;
        });
    }

    public synchronized int ExtECCEncrypt(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbPlainText, int ulPlainTextLen, EccCipherBlob pCipherText) {
        return ok(() -> {
            card(hDev);
            need(pECCPubKeyBlob != null && !bad(pbPlainText, ulPlainTextLen) && pCipherText != null);
            eccEncrypt(fit(pECCPubKeyBlob.xCoordinate, 32), pbPlainText, ulPlainTextLen, pCipherText);
        });
    }

    /** SAR_FAIL when the plain text does not match the cipher blob's hash (a wrong key). */
    public synchronized int ExtECCDecrypt(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, EccCipherBlob pCipherText, byte[] pbPlainText, int[] pulPlainTextLen) {
        return run(() -> {
            card(hDev);
            need(pECCPriKeyBlob != null && pCipherText != null && !bad(pCipherText.cipher, pCipherText.cipherLen));
            byte[] plain = SimCard.xor(pCipherText.cipher, pCipherText.cipherLen, fit(pECCPriKeyBlob.privateKey, 32));
            need(Arrays.equals(fold(plain, plain.length, 32), fit(pCipherText.hash, 32)), SAR_FAIL);
            return put(plain, pbPlainText, pulPlainTextLen);
        });
    }

    // ---- session keys and key agreement

    public synchronized int ECCExportSessionKey(long hContainer, int ulAlgId, EccPublicKeyBlob pPubKey, EccCipherBlob pData, long[] phSessionKey) {
        return run(() -> {
            container(hContainer);
            need(pPubKey != null && pData != null && slot(phSessionKey));
            byte[] session = random(16);
            eccEncrypt(fit(pPubKey.xCoordinate, 32), session, session.length, pData);
            return give(phSessionKey, new Key(session));
        });
    }

    public synchronized int RSAExportSessionKey(long hContainer, int ulAlgId, RsaPublicKeyBlob pPubKey, byte[] pbData, int[] pulDataLen, long[] phSessionKey) {
        return run(() -> {
            container(hContainer);
            need(pPubKey != null && slot(phSessionKey));
            byte[] session = random(16);
            int ret = put(SimCard.xor(session, session.length, fit(pPubKey.modulus, rsaBytes(pPubKey.bitLen))), pbData, pulDataLen);
            return ret != SAR_OK ? ret : give(phSessionKey, new Key(session));
        });
    }

    /** Unwraps (XOR) with the container's exchange key, else its sign key. */
    public synchronized int ImportSessionKey(long hContainer, int ulAlgId, byte[] pbWrapedData, int ulWrapedLen, long[] phKey) {
        return run(() -> {
            Container c = container(hContainer);
            need(!bad(pbWrapedData, ulWrapedLen) && ulWrapedLen > 0 && slot(phKey));
            byte[] key = found(c.key[0] != null ? c.key[0] : c.key[1], SAR_FAIL);
            return give(phKey, new Key(SimCard.xor(pbWrapedData, ulWrapedLen, key)));
        });
    }

    public synchronized int SetSymmKey(long hDev, byte[] pbKey, int ulAlgID, long[] phKey) {
        return run(() -> {
            card(hDev);
            need(pbKey != null && pbKey.length > 0 && slot(phKey));
            return give(phKey, new Key(pbKey.clone()));
        });
    }

    /** The sponsor's side: the handle keeps the sponsor's id for GenerateKeyWithECC. */
    public synchronized int GenerateAgreementDataWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pTempECCPubKeyBlob,
                                                         byte[] pbID, int ulIDLen, long[] phAgreementHandle) {
        return run(() -> {
            container(hContainer);
            need(pTempECCPubKeyBlob != null && !bad(pbID, ulIDLen) && slot(phAgreementHandle));
            randomEcc(pTempECCPubKeyBlob);
            return give(phAgreementHandle, new Agreement(Arrays.copyOf(pbID, ulIDLen)));
        });
    }

    public synchronized int GenerateAgreementDataAndKeyWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pSponsorECCPubKeyBlob,
                                                               EccPublicKeyBlob pSponsorTempECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob,
                                                               byte[] pbID, int ulIDLen, byte[] pbSponsorID, int ulSponsorIDLen, long[] phKeyHandle) {
        return run(() -> {
            container(hContainer);
            need(pTempECCPubKeyBlob != null && !bad(pbID, ulIDLen) && !bad(pbSponsorID, ulSponsorIDLen) && slot(phKeyHandle));
            randomEcc(pTempECCPubKeyBlob);
            // The key is a fold of the sponsor's id followed by this side's id; the public keys
            // that the SKF SM2 agreement computes with are not used, so the same two ids always
            // give the same key.
            return give(phKeyHandle, new Key(agreed(Arrays.copyOf(pbSponsorID, ulSponsorIDLen), pbID, ulIDLen)));
        });
    }

    public synchronized int GenerateKeyWithECC(long hAgreementHandle, EccPublicKeyBlob pECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob,
                                               byte[] pbID, int ulIDLen, long[] phKeyHandle) {
        return run(() -> {
            Agreement agreement = get(hAgreementHandle, Agreement.class);
            need(!bad(pbID, ulIDLen) && slot(phKeyHandle));
            return give(phKeyHandle, new Key(agreed(agreement.sponsorId, pbID, ulIDLen)));
        });
    }

    // ---- symmetric ciphers

    public synchronized int EncryptInit(long hKey, BlockCipherParam EncryptParam) {
        return init(hKey, EncryptParam);
    }

    public synchronized int Encrypt(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen) {
        return crypt(hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen, true);
    }

    public synchronized int EncryptUpdate(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen) {
        return crypt(hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen, false);
    }

    public synchronized int EncryptFinal(long hKey, byte[] pbEncryptedData, int[] pulEncryptedLen) {
        return crypt(hKey, new byte[0], 0, pbEncryptedData, pulEncryptedLen, true);
    }

    public synchronized int DecryptInit(long hKey, BlockCipherParam DecryptParam) {
        return init(hKey, DecryptParam);
    }

    public synchronized int Decrypt(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen) {
        return crypt(hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen, true);
    }

    public synchronized int DecryptUpdate(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen) {
        return crypt(hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen, false);
    }

    public synchronized int DecryptFinal(long hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen) {
        return crypt(hKey, new byte[0], 0, pbDecryptedData, pulDecryptedDataLen, true);
    }

    // ---- digests and MACs

    /** With a public key and an id (SM3 with Z), the id and then the key's x are folded in first. */
    public synchronized int DigestInit(long hDev, int ulAlgID, EccPublicKeyBlob pPubKey, byte[] pucID, int ulIDLen, long[] phHash) {
        return run(() -> {
            card(hDev);
            boolean z = pPubKey != null && pucID != null;
            need(slot(phHash) && !(z && bad(pucID, ulIDLen)));
            Fold digest = new Fold(32, new byte[0]);
            if (z) {
                digest.add(pucID, ulIDLen);
                digest.add(fit(pPubKey.xCoordinate, 32), 32);
            }
            return give(phHash, digest);
        });
    }

    public synchronized int DigestUpdate(long hHash, byte[] pbData, int ulDataLen) {
        return update(hHash, 32, pbData, ulDataLen);
    }

    public synchronized int DigestFinal(long hHash, byte[] pHashData, int[] pulHashLen) {
        return finish(hHash, 32, new byte[0], 0, pHashData, pulHashLen);
    }

    public synchronized int Digest(long hHash, byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen) {
        return finish(hHash, 32, pbData, ulDataLen, pbHashData, pulHashLen);
    }

    public synchronized int MacInit(long hKey, BlockCipherParam pMacParam, long[] phMac) {
        return run(() -> {
            Key key = get(hKey, Key.class);
            need(pMacParam != null && slot(phMac));
            // Only the parameter's presence is checked; the IV that SKF's MAC starts from does not
            // enter the fold.
            return give(phMac, new Fold(16, key.key));
        });
    }

    public synchronized int MacUpdate(long hMac, byte[] pbData, int ulDataLen) {
        return update(hMac, 16, pbData, ulDataLen);
    }

    public synchronized int MacFinal(long hMac, byte[] pbMacData, int[] pulMacDataLen) {
        return finish(hMac, 16, new byte[0], 0, pbMacData, pulMacDataLen);
    }

    public synchronized int Mac(long hMac, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacLen) {
        return finish(hMac, 16, pbData, ulDataLen, pbMacData, pulMacLen);
    }

    public synchronized int CloseHandle(long hHandle) {
        return ok(() -> {
            get(hHandle, Object.class);
            handles.remove(hHandle);
        });
    }

    // ---- helpers

    /** A call's answer: the body's, or the code it stopped with. */
    private static int run(IntSupplier body) {
        try {
            return body.getAsInt();
        } catch (Fail fail) {
            return fail.code;
        }
    }

    private static int ok(Runnable body) {
        return run(() -> {
            body.run();
            return SAR_OK;
        });
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static void need(boolean ok, int code) {
        if (!ok) {
            throw new Fail(code);
        }
    }

    private static void need(boolean ok) {
        need(ok, SAR_INVALIDPARAMERR);
    }

    private static <T> T found(T o, int code) {
        need(o != null, code);
        return o;
    }

    private <T> T get(long handle, Class<T> type) {
        Object o = handles.get(handle);
        need(o != DEAD, SimCard.ERR_GONE);
        need(type.isInstance(o), SAR_INVALIDHANDLEERR);
        device = devices.get(handle);
        if (!(o instanceof Dev)) {
            card(device);
        }
        return type.cast(o);
    }

    /** The card of a device handle; once it is not at the handle's root, the handle answers -1 for good. */
    private SimCard card(long hDev) {
        Dev dev = get(hDev, Dev.class);
        if (SimCard.at(dev.root) != dev.card) {
            handles.put(hDev, DEAD);
            throw new Fail(SimCard.ERR_GONE);
        }
        return dev.card;
    }

    private App app(long handle) {
        return get(handle, App.class);
    }

    private Container container(long handle) {
        return get(handle, Container.class);
    }

    /** Forgets a deleted object's handles. */
    private void forget(Object o) {
        handles.values().removeIf(value -> value == o);
    }

    private AppFile file(long hApplication, byte[] name) {
        return found(app(hApplication).files.get(name(name)), SAR_FILE_NOT_EXIST);
    }

    private int give(long[] slot, Object o) {
        need(slot(slot));
        handles.put(nextHandle, o);
        devices.put(nextHandle, o instanceof Dev ? nextHandle : device);
        slot[0] = nextHandle++;
        return SAR_OK;
    }

    private static Store store(SimCard card) {
        synchronized (stores) {
            return stores.computeIfAbsent(card, Store::new);
        }
    }

    /** SimCard.Pin.verify's answer as SKF's: 0, else the tries left, -10 on the last one, -16 once locked. */
    private static int verify(Pin pin, byte[] value, int[] retry) {
        need(slot(retry));
        int ret = pin.verify(cstr(value));
        retry[0] = pin.left();
        return ret == SimCard.ERR_LOCKED ? SAR_PIN_LOCKED : ret == 0 ? SAR_OK : SAR_PIN_INCORRECT;
    }

    private int init(long hKey, BlockCipherParam param) {
        return ok(() -> {
            Key key = get(hKey, Key.class);
            need(param != null);
            // The parameters are kept but never read: IV, padding and feedback bits have no
            // effect, so output is as long as input, whereas SKF uses them to set the block
            // cipher's mode and padding.
            key.param = param;
            key.pos = 0;
        });
    }

    /** XORs with the key from where the last update stopped; "last" ends the operation. */
    private int crypt(long hKey, byte[] in, int len, byte[] out, int[] outLen, boolean last) {
        return run(() -> {
            Key key = get(hKey, Key.class);
            need(!bad(in, len));
            byte[] stream = new byte[key.key.length];
            for (int i = 0; i < stream.length; i++) {
                stream[i] = key.key[(i + key.pos) % stream.length];
            }
            int ret = put(SimCard.xor(in, len, stream), out, outLen);
            if (ret == SAR_OK) {
                key.pos = last ? 0 : (key.pos + len) % stream.length;
            }
            return ret;
        });
    }

    private int update(long handle, int size, byte[] data, int len) {
        return ok(() -> {
            Fold fold = get(handle, Fold.class);
            need(fold.acc.length == size, SAR_INVALIDHANDLEERR);
            need(!bad(data, len));
            fold.add(data, len);
        });
    }

    private int finish(long handle, int size, byte[] data, int len, byte[] out, int[] outLen) {
        return run(() -> {
            Fold fold = get(handle, Fold.class);
            need(fold.acc.length == size, SAR_INVALIDHANDLEERR);
            need(!bad(data, len));
            Fold result = new Fold(size, fold.key);
            result.acc = fold.acc.clone();
            result.pos = fold.pos;
            result.add(data, len);
            int ret = put(SimCard.xor(result.acc, size, fold.key), out, outLen);
            if (ret == SAR_OK) {
                fold.acc = new byte[size];
                fold.pos = 0;
            }
            return ret;
        });
    }

    private static byte[] fold(byte[] data, int len, int size) {
        Fold fold = new Fold(size, new byte[0]);
        fold.add(data, len);
        return fold.acc;
    }

    private static byte[] agreed(byte[] sponsorId, byte[] id, int idLen) {
        byte[] both = Arrays.copyOf(sponsorId, sponsorId.length + idLen);
        System.arraycopy(id, 0, both, sponsorId.length, idLen);
        return fold(both, both.length, 16);
    }

    private static byte[] rsaSign(byte[] key, byte[] data, int len) {
        return SimCard.xor(fold(data, len, key.length), key.length, key);
    }

    private static byte[] eccSign(byte[] key, byte[] data, int len) {
        return SimCard.xor(fold(data, len, 32), 32, key);
    }

    private static void eccEncrypt(byte[] key, byte[] plain, int len, EccCipherBlob out) {
        out.xXCoordinate = fit(random(32), 64);
        out.yCoordinate = fit(random(32), 64);
        out.hash = fold(plain, len, 32);
        out.cipher = SimCard.xor(plain, len, key);
        out.cipherLen = len;
    }

    private static void randomEcc(EccPublicKeyBlob blob) {
        blob.bitLen = 256;
        blob.xCoordinate = fit(random(32), 64);
        blob.yCoordinate = fit(random(32), 64);
    }

    private static byte[] eccBlob(EccPublicKeyBlob b) {
        return ByteBuffer.allocate(132).order(ByteOrder.LITTLE_ENDIAN).putInt(b.bitLen)
                .put(fit(b.xCoordinate, 64)).put(fit(b.yCoordinate, 64)).array();
    }

    /** Fills the blob with the modulus; answers its SKF RSAPUBLICKEYBLOB (AlgID SGD_RSA, BitLen, Modulus, PublicExponent). */
    private static byte[] rsaPub(RsaPublicKeyBlob b, byte[] modulus) {
        b.bitLen = modulus.length * 8;
        b.modulus = fit(modulus, 256);
        b.publicExponent = EXPONENT.clone();
        return ByteBuffer.allocate(268).order(ByteOrder.LITTLE_ENDIAN).putInt(0x00010000).putInt(b.bitLen)
                .put(fit(b.modulus, 256)).put(fit(b.publicExponent, 4)).array();
    }

    /** The modulus length of an RSA key of that many bits (up to 2048). */
    private static int rsaBytes(int bits) {
        need(bits > 0 && bits % 8 == 0 && bits <= 2048);
        return bits / 8;
    }

    private static byte[] random(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /** The last n bytes of a, right-aligned in n bytes (zeros in front when a is shorter). */
    private static byte[] fit(byte[] a, int n) {
        byte[] out = new byte[n];
        int len = a == null ? 0 : Math.min(a.length, n);
        if (len > 0) {
            System.arraycopy(a, a.length - len, out, n - len, len);
        }
        return out;
    }

    /** The bytes of a C string, up to its first '\0'; a missing or empty one is a bad parameter. */
    private static byte[] cstr(byte[] s) {
        need(s != null);
        int len = 0;
        while (len < s.length && s[len] != 0) {
            len++;
        }
        need(len > 0);
        return Arrays.copyOf(s, len);
    }

    private static String name(byte[] s) {
        return new String(cstr(s));
    }

    private static boolean bad(byte[] data, int len) {
        return data == null || len < 0 || len > data.length;
    }

    private static boolean slot(long[] slot) {
        return slot != null && slot.length > 0;
    }

    private static boolean slot(int[] slot) {
        return slot != null && slot.length > 0;
    }

    private static int index(int signFlag) {
        return signFlag == 1 ? 1 : 0;
    }

    /** Hands back data: sets its length, then copies it when the buffer holds it. */
    private static int put(byte[] data, byte[] out, int[] outLen) {
        need(slot(outLen));
        outLen[0] = data.length;
        if (out == null || out.length < data.length) {
            return SAR_BUFFER_TOO_SMALL;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        return SAR_OK;
    }

    /** The SKF multi-string: each name followed by '\0', then a final '\0'. */
    private static int list(Collection<String> names, byte[] out, int[] size) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String name : names) {
            bytes.writeBytes(name.getBytes());
            bytes.write(0);
        }
        bytes.write(0);
        return put(bytes.toByteArray(), out, size);
    }

    // ---- state

    private record Dev(String root, SimCard card) {
    }

    private record AppFile(byte[] data, int readRights, int writeRights) {
    }

    private record Agreement(byte[] sponsorId) {
    }

    /** Per card, kept across handles: the device authentication key and the applications. */
    private static final class Store {
        byte[] authKey = new byte[16];
        final Map<String, App> apps = new LinkedHashMap<>();

        Store(SimCard card) {
            apps.put(DEFAULT_APP, new App(new Pin(card.pins.get(SimCard.ROLE_ADMIN), null, 0), new Pin(card.pins.get(SimCard.ROLE_USER), null, 0)));
        }
    }

    private static final class App {
        final Pin admin;
        final Pin user;
        final Map<String, AppFile> files = new LinkedHashMap<>();
        final Map<String, Container> containers = new LinkedHashMap<>();

        App(Pin admin, Pin user) {
            this.admin = admin;
            this.user = user;
        }

        /** SKF PIN type 0 = admin, 1 = user. */
        Pin pin(int type) {
            return found(type == 0 ? admin : type == 1 ? user : null, SAR_INVALIDPARAMERR);
        }
    }

    /** The card's own PIN, or one of a created application, kept here by the same rules. */
    private static final class Pin {
        final SimCard.Pin card;
        byte[] value;
        int max;
        int left;

        Pin(SimCard.Pin card, byte[] value, int max) {
            this.card = card;
            this.value = value;
            this.max = max;
            this.left = max;
        }

        int verify(byte[] pin) {
            if (card != null) {
                return card.verify(pin);
            }
            if (left == 0) {
                return SimCard.ERR_LOCKED;
            }
            if (Arrays.equals(value, pin)) {
                left = max;
                return 0;
            }
            return --left == 0 ? SimCard.ERR_PASSWORD : left;
        }

        void set(byte[] pin) {
            if (card != null) {
                card.set(pin);
            } else {
                value = pin.clone();
                left = max;
            }
        }

        int max() {
            return card != null ? card.max : max;
        }

        int left() {
            return card != null ? card.left : left;
        }
    }

    /** Slot 1 holds the sign key pair and certificate, slot 0 the exchange ones. */
    private static final class Container {
        int type;
        final byte[][] key = new byte[2][];
        final byte[][] pub = new byte[2][];
        final byte[][] cert = new byte[2][];

        void set(int slot, int type, byte[] key, byte[] pub) {
            this.type = type;
            this.key[slot] = key;
            this.pub[slot] = pub;
        }

        byte[] signKey(int type) {
            return found(this.type == type ? key[1] : null, SAR_FAIL);
        }
    }

    private static final class Key {
        final byte[] key;
        BlockCipherParam param;
        int pos;

        Key(byte[] key) {
            this.key = key;
        }
    }

    /** An XOR-fold of data into size bytes, XORed with the key at the end (an empty key for digests). */
    private static final class Fold {
        final byte[] key;
        byte[] acc;
        int pos;

        Fold(int size, byte[] key) {
            this.acc = new byte[size];
            this.key = key;
        }

        void add(byte[] data, int len) {
            for (int i = 0; i < len; i++) {
                acc[pos] ^= data[i];
                pos = (pos + 1) % acc.length;
            }
        }
    }
}
