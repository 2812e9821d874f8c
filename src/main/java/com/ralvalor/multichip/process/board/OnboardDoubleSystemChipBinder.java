/*
 * Provides one process-wide binder whose chip operations all answer with fixed values: every
 * int-returning device, PIN, application, file, container, key, cipher, digest and MAC call
 * returns 0, XdjaGetCosInfo and getChipParam return null, and listener registration does nothing.
 * The single instance is created lazily by getInstance and kept in a static field that nothing
 * clears, and it holds only the application context. judgeConnectSystemService reports false for
 * any context. No method reads the stored context or changes any state, so the order of calls has
 * no effect on their results.
 */
package com.ralvalor.multichip.process.board;

import android.content.Context;
import android.os.RemoteException;

import com.ralvalor.multichip.param.ChipParam;
import com.ralvalor.multichip.process.IChipParamChangeListener;
import com.ralvalor.multichip.process.SupperChipBinder;
import com.ralvalor.skfapi.BlockCipherParam;
import com.ralvalor.skfapi.DevInfo;
import com.ralvalor.skfapi.EccCipherBlob;
import com.ralvalor.skfapi.EccPrivateKeyBlob;
import com.ralvalor.skfapi.EccPublicKeyBlob;
import com.ralvalor.skfapi.EccSignatureBlob;
import com.ralvalor.skfapi.EnvelopedKeyBlob;
import com.ralvalor.skfapi.FileAttribute;
import com.ralvalor.skfapi.RsaPrivateKeyBlob;
import com.ralvalor.skfapi.RsaPublicKeyBlob;

public class OnboardDoubleSystemChipBinder extends SupperChipBinder {

    /**
     * Set once in the constructor and never read by any method here, so its only effect is to keep
     * the application-level context reachable while the instance exists.
     */
    private Context context;
    /**
     * Volatile so that a thread reading a non-null reference outside the lock also sees the fields
     * the constructor wrote; without it the unlocked first check in getInstance could hand out a
     * partly built object.
     */
    private static volatile OnboardDoubleSystemChipBinder instance;

    /**
     * Private, so getInstance is the only way to build one; storing getApplicationContext() keeps
     * the application-level context rather than the one passed in, and a null context fails here
     * with a NullPointerException.
     */
    private OnboardDoubleSystemChipBinder(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The context argument matters only on the call that builds the instance; later calls ignore
     * it, e.g. calling with context A and then context B yields one binder holding A's application
     * context.
     */
    public static OnboardDoubleSystemChipBinder getInstance(Context context) {
        // This unlocked check lets every call after creation return without taking the monitor.
        if (instance == null) {
            synchronized (OnboardDoubleSystemChipBinder.class) {
                // Checked again under the lock because two threads can both pass the first check;
                // the second thread to enter sees the first one's instance and does not build
                // another.
                if (instance == null) {
                    instance = new OnboardDoubleSystemChipBinder(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns false for any context, null included, since the argument is never read.
     */
    public static boolean judgeConnectSystemService(Context context) {
        return false;
    }

    /**
     * Returns 0 at once without waiting for any event; szDevName, pulDevNameLen and pulEvent keep
     * whatever the caller put in them.
     */
    public int WaitForDevEvent(byte[] szDevName, int[] pulDevNameLen, int[] pulEvent) throws RemoteException {
        return 0;
    }

    public int CancelWaitForDevEvent() throws RemoteException {
        return 0;
    }

    /**
     * Writes nothing to szNameList or pulSize, so a caller that sizes a buffer from pulSize[0]
     * reads its own starting value, such as 0 from a new int[1].
     */
    public int EnumDev(int bPresent, byte[] szNameList, int[] pulSize) throws RemoteException {
        return 0;
    }

    /**
     * phDdev is not written, so phDdev[0] still holds the caller's value, 0 for a new long[1];
     * that value can then be passed to DisConnectDev or other calls, which also return 0 without
     * looking at it.
     */
    public int ConnectDev(byte[] szName, long[] phDdev) throws RemoteException {
        return 0;
    }

    public int DisConnectDev(long hDev) throws RemoteException {
        return 0;
    }

    public int GetDevState(byte[] szDevName, int[] pulDevState) throws RemoteException {
        return 0;
    }

    public int SetLabel(long hDev, byte[] szLabel) throws RemoteException {
        return 0;
    }

    public int GetDevInfo(long hDev, DevInfo pDevInfo) throws RemoteException {
        return 0;
    }

    public int LockDev(long hDev, int ulTimeOut) throws RemoteException {
        return 0;
    }

    public int UnlockDev(long hDev) throws RemoteException {
        return 0;
    }

    public int Transmit(long hDev, byte[] pbCommand, int ulCommandLen, byte[] pbData, int[] pulDataLen) throws RemoteException {
        return 0;
    }

    public int ChangeDevAuthKey(long hDev, byte[] pbKeyValue, int ulKeyLen) throws RemoteException {
        return 0;
    }

    public int DevAuth(long hDev, byte[] pbAuthData, int ulLen) throws RemoteException {
        return 0;
    }

    /**
     * PIN calls never write pulRetryCount or the GetPINInfo output arrays, and the PIN bytes are
     * not compared with anything.
     */
    public int ChangePIN(long hApplication, int ulPINType, byte[] szOldPin, byte[] szNewPin, int[] pulRetryCount) throws RemoteException {
        return 0;
    }

    public int GetPINInfo(long hApplication, int ulPINType, int[] pulMaxRetryCount, int[] pulRemainRetryCount, int[] pbDefaultPin) throws RemoteException {
        return 0;
    }

    public int VerifyPIN(long hApplication, int ulPINType, byte[] szPIN, int[] pulRetryCount) throws RemoteException {
        return 0;
    }

    public int UnblockPIN(long hApplication, byte[] szAdminPIN, byte[] szNewUserPIN, int[] pulRetryCount) throws RemoteException {
        return 0;
    }

    public int ClearSecureState(long hApplication) throws RemoteException {
        return 0;
    }

    /**
     * The name and PINs are not kept and phApplication is not written, so EnumApplication and
     * OpenApplication answer the same whether or not this ran.
     */
    public int CreateApplication(long hDev, byte[] szAppName, byte[] szAdminPin, int dwAdminPinRetryCount, byte[] szUserPin, int dwUserPinRetryCount, int dwCreateFileRights, long[] phApplication) throws RemoteException {
        return 0;
    }

    public int EnumApplication(long hDev, byte[] szAppName, int[] pulSize) throws RemoteException {
        return 0;
    }

    public int DeleteApplication(long hDev, byte[] szAppName) throws RemoteException {
        return 0;
    }

    public int OpenApplication(long hDev, byte[] szAppName, long[] phApplication) throws RemoteException {
        return 0;
    }

    public int CloseApplication(long hApplication) throws RemoteException {
        return 0;
    }

    public int CreateFile(long hApplication, byte[] szFileName, int ulFileSize, int ulReadRights, int ulWriteRights) throws RemoteException {
        return 0;
    }

    public int DeleteFile(long hApplication, byte[] szFileName) throws RemoteException {
        return 0;
    }

    public int EnumFiles(long hApplication, byte[] szFileList, int[] pulSize) throws RemoteException {
        return 0;
    }

    public int GetFileInfo(long hApplication, byte[] szFileName, FileAttribute pFileInfo) throws RemoteException {
        return 0;
    }

    /**
     * pbOutData and pulOutLen come back unchanged, and any ulOffset or ulSize, negative included,
     * gives the same result; WriteFile likewise keeps none of its data.
     */
    public int ReadFile(long hApplication, byte[] szFileName, int ulOffset, int ulSize, byte[] pbOutData, int[] pulOutLen) throws RemoteException {
        return 0;
    }

    public int WriteFile(long hApplication, byte[] szFileName, int ulOffset, byte[] pbData, int ulSize) throws RemoteException {
        return 0;
    }

    public int CreateContainer(long hApplication, byte[] szContainerName, long[] pbContainer) throws RemoteException {
        return 0;
    }

    public int DeleteContainer(long hApplication, byte[] szContainerName) throws RemoteException {
        return 0;
    }

    public int EnumContainer(long hApplication, byte[] szContainerName, int[] pulSize) throws RemoteException {
        return 0;
    }

    public int OpenContainer(long hApplication, byte[] szContainerName, long[] pbContainer) throws RemoteException {
        return 0;
    }

    public int CloseContainer(long hContainer) throws RemoteException {
        return 0;
    }

    public int GetContainerType(long hContainer, int[] pulContainerType) throws RemoteException {
        return 0;
    }

    public int ImportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int ulCertLen) throws RemoteException {
        return 0;
    }

    public int ExportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int[] pulCertLen) throws RemoteException {
        return 0;
    }

    public int GenRandom(long hDev, byte[] pbRandom, int ulRandomLen) throws RemoteException {
        return 0;
    }

    public int GenExtRSAKey(long hDev, int ulBitsLen, RsaPrivateKeyBlob pBlob) throws RemoteException {
        return 0;
    }

    /**
     * RSA calls leave their key blobs, signature buffers and length arrays as passed, so pBlob
     * still has the fields it had before the call.
     */
    public int GenRSAKeyPair(long hContainer, int ulBitsLen, RsaPublicKeyBlob pBlob) throws RemoteException {
        return 0;
    }

    public int ImportRSAKeyPair(long hContainer, int ulSymAlgId, byte[] pbWrappedKey, int ulWrappedKeyLen, byte[] pbEncryptedData, int ulEncryptedDataLen) throws RemoteException {
        return 0;
    }

    public int RSASignData(long hContainer, byte[] pbData, int ulDataLen, byte[] pbSignature, int[] pulSignLen) throws RemoteException {
        return 0;
    }

    public int RSAVerify(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbData, int ulDataLen, byte[] pbSignature, int ulSignLen) throws RemoteException {
        return 0;
    }

    public int RSAExportSessionKey(long hContainer, int ulAlgId, RsaPublicKeyBlob pPubKey, byte[] pbData, int[] pulDataLen, long[] phSessionKey) throws RemoteException {
        return 0;
    }

    public int ExtRSAPubKeyOperation(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput, int[] pulOutputLen) throws RemoteException {
        return 0;
    }

    public int ExtRSAPriKeyOperation(long hDev, RsaPrivateKeyBlob pRSAPriKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput, int[] pulOutputLen) throws RemoteException {
        return 0;
    }

    public int GenECCKeyPair(long hContainer, int ulAlgId, EccPublicKeyBlob pBlob) throws RemoteException {
        return 0;
    }

    public int ImportECCKeyPair(long hContainer, EnvelopedKeyBlob pEnvelopedKeyBlob) throws RemoteException {
        return 0;
    }

    /**
     * The ECC sign, verify and encrypt calls do not fill any EccSignatureBlob or EccCipherBlob,
     * and ECCVerify and ExtECCVerify return 0 whatever signature they are given.
     */
    public int ECCSignData(long hContainer, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) throws RemoteException {
        return 0;
    }

    public int ECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) throws RemoteException {
        return 0;
    }

    public int ECCExportSessionKey(long hContainer, int ulAlgId, EccPublicKeyBlob pPubKey, EccCipherBlob pData, long[] phSessionKey) throws RemoteException {
        return 0;
    }

    public int ExtECCEncrypt(long hDev, EccPublicKeyBlob pECCPubkeyBlob, byte[] pbPlainText, int ulPlainTextLen, EccCipherBlob pCipherText) throws RemoteException {
        return 0;
    }

    public int ExtECCDecrypt(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, EccCipherBlob pCipherText, byte[] pbPlainText, int[] pulPlainTextLen) throws RemoteException {
        return 0;
    }

    public int ExtECCSign(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) throws RemoteException {
        return 0;
    }

    public int ExtECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) throws RemoteException {
        return 0;
    }

    /**
     * Key-agreement calls write neither phAgreementHandle nor phKeyHandle, so GenerateKeyWithECC
     * receives whatever handle value the caller kept.
     */
    public int GenerateAgreementDataWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, long[] phAgreementHandle) throws RemoteException {
        return 0;
    }

    public int GenerateAgreementDataAndKeyWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pSponsorECCPubKeyBlob, EccPublicKeyBlob pSponsorTempECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, byte[] pbSponsorID, int ulSponsorIDLen, long[] phKeyHandle) throws RemoteException {
        return 0;
    }

    public int GenerateKeyWithECC(long hAgreementHandle, EccPublicKeyBlob pECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, long[] phKeyHandle) throws RemoteException {
        return 0;
    }

    public int ExportPublicKey(long hContainer, int bSignFlag, byte[] pbBlob, int[] pulBlobLen) throws RemoteException {
        return 0;
    }

    public int ImportSessionKey(long hContainer, int ulAlgId, byte[] pbWrapedData, int ulWrapedLen, long[] phKey) throws RemoteException {
        return 0;
    }

    public int SetSymmKey(long hDev, byte[] pbKey, int ulAlgID, long[] phKey) throws RemoteException {
        return 0;
    }

    /**
     * The Init, single-shot, Update and Final cipher calls return 0 in any order, e.g. Encrypt
     * with no EncryptInit before it, and leave output buffers and lengths unchanged.
     */
    public int EncryptInit(long hKey, BlockCipherParam EncryptParam) throws RemoteException {
        return 0;
    }

    public int Encrypt(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen) throws RemoteException {
        return 0;
    }

    public int EncryptUpdate(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen) throws RemoteException {
        return 0;
    }

    public int EncryptFinal(long hKey, byte[] pbEncryptedData, int[] pulEncryptedLen) throws RemoteException {
        return 0;
    }

    public int DecryptInit(long hKey, BlockCipherParam EncryptParam) throws RemoteException {
        return 0;
    }

    public int Decrypt(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen) throws RemoteException {
        return 0;
    }

    public int DecryptUpdate(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen) throws RemoteException {
        return 0;
    }

    public int DecryptFinal(long hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen) throws RemoteException {
        return 0;
    }

    /**
     * Digest calls never write phHash, phHashData or pulHashLen, and the hash handle passed to
     * Digest, DigestUpdate or DigestFinal is not looked up.
     */
    public int DigestInit(long hDev, int ulAlgID, EccPublicKeyBlob pPubKey, byte[] pucID, int ulIDLen, long[] phHash) throws RemoteException {
        return 0;
    }

    public int Digest(long hHash, byte[] pbData, int ulDataLen, byte[] phHashData, int[] pulHashLen) throws RemoteException {
        return 0;
    }

    public int DigestUpdate(long hHash, byte[] pbData, int ulDataLen) throws RemoteException {
        return 0;
    }

    public int DigestFinal(long hHash, byte[] pHashData, int[] pulHashLen) throws RemoteException {
        return 0;
    }

    /**
     * phMac and the MAC output arrays are not written, and Mac, MacUpdate and MacFinal accept any
     * handle value.
     */
    public int MacInit(long hKey, BlockCipherParam pMacParam, long[] phMac) throws RemoteException {
        return 0;
    }

    public int Mac(long hMac, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacLen) throws RemoteException {
        return 0;
    }

    public int MacUpdate(long hMac, byte[] pbData, int ulDataLen) throws RemoteException {
        return 0;
    }

    public int MacFinal(long hMac, byte[] pbMacData, int[] pulMacDataLen) throws RemoteException {
        return 0;
    }

    /**
     * Returns 0 for any handle value, including one never issued or already closed.
     */
    public int CloseHandle(long hHandle) throws RemoteException {
        return 0;
    }

    /**
     * Both unlock calls return 0 whatever role, key, unlock code or new PIN bytes they are given.
     */
    public int XdjaUnlockPin(int role, byte[] key, byte[] newPin) throws RemoteException {
        return 0;
    }

    public int XdjaUnlockPinUseUsn(int role, byte[] usn, byte[] usnlockCode, byte[] newPin) throws RemoteException {
        return 0;
    }

    /**
     * Gives null instead of a string, so a caller that reads the result must handle null.
     */
    public String XdjaGetCosInfo() throws RemoteException {
        return null;
    }

    /**
     * Gives null instead of a ChipParam object.
     */
    @Override
    public ChipParam getChipParam() throws RemoteException {
        return null;
    }

    /**
     * The listener is not stored, so this binder never calls it with a change.
     */
    @Override
    public void regist(IChipParamChangeListener listener) {

    }

    /**
     * There is nothing to remove because regist keeps nothing; a listener never registered, or
     * null, is accepted without error.
     */
    @Override
    public void unRegist(IChipParamChangeListener listener) {

    }
}
