/*
 * Serves a TF card's secure element to binder callers by checking arguments and forwarding each
 * call to the static skfApi native wrapper, or to jniapi for the card id, PIN unlocking and COS
 * information. Two device handles are kept: xdjaTFDevHandle comes from jniapi, and tfDevHandle is
 * the skfApi device whose reserved id matches the jniapi card id. openTFDev fills both, in that
 * order, because the match needs the jniapi id first. Device-level calls such as SetLabel,
 * GenRandom or DigestInit substitute tfDevHandle for the caller's hDev, opening lazily through
 * checkTfDevHandle. Most of them also reopen once and retry when the native call returns -1.
 * PIN-changing calls pass an access check by calling uid and pid, then report their outcome
 * through callUnitePin.
 */
package com.ralvalor.multichip.process.tfcard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.AccessControlManager;
import com.ralvalor.multichip.InsideMultiChipUnitePinManager;
import com.ralvalor.multichip.JNIPinManager;
import com.ralvalor.multichip.param.ChipParam;
import com.ralvalor.multichip.param.ErrorCode;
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
import com.ralvalor.skfapi.SkfApi;

public class XdjaTFBinder extends SupperChipBinder {

    /**
     * Log tag, also used by the static initializer, which is why it is static.
     */
    private static final String tag = "XdjaTFBinder";
    /**
     * Supplies the package name for the card path and the first open attempt, the PackageManager,
     * and the AccessControlManager instance.
     */
    private Context context;
    /**
     * Mount root of the TF card as given to the constructor; jniOpenTFDev falls back to opening
     * the device by this path.
     */
    private String tfcardPath;
    /**
     * Package-private file area on the card, built once in the constructor by getTFOperFullPath.
     */
    private String tfcardOperFullPath;
    /**
     * skfApi device handle that all device-level operations use instead of the caller's hDev; -1
     * means not yet obtained. openTFDev assigns it only when an enumerated skfApi device matches
     * the card id, so after a failed open it keeps whatever value it had before.
     */
    private long tfDevHandle = -1;
    /**
     * jniapi device handle used for the card id, PIN unlocking and COS information; -1 until the
     * first successful jniOpenTFDev. Each place that gets -1 back from a jniapi call replaces it
     * after a successful reopen.
     */
    private long xdjaTFDevHandle = -1;

    /**
     * Static, so every XdjaTFBinder instance shares one JNIAPI and one SkfApi wrapper, while the
     * handles above are per instance.
     */
    private static JNIAPI jniapi = new JNIAPI();
    private static SkfApi skfApi = new SkfApi();

    /**
     * Path pieces placed around the package name by getTFOperFullPath.
     */
    private final String tf_oper_path_part1 = "/Android/data/";
    private final String tf_oper_path_part2 = "/files/";

    static {
        // A failure to load the native library is caught and logged so that loading this class
        // itself does not fail here.
        try {
            System.loadLibrary("skfproxy");
        } catch (Throwable e) {
            Log.i(tag, "load skf lib exception");
            e.printStackTrace();
        }
    }

    /**
     * Package-private; built with the card's mount root, for example "/storage/sdcard1".
     */
    XdjaTFBinder(Context context, String tfcardPath) {
        this.context = context;
        // Must run after context is assigned, because getTFOperFullPath reads
        // context.getPackageName().
        this.tfcardOperFullPath = getTFOperFullPath(tfcardPath);
        this.tfcardPath = tfcardPath;
    }

    String getTfcardPath() {
        return tfcardPath;
    }

    /**
     * Concatenates without adding or removing separators, so a root given as "/mnt/ext/" yields
     * "/mnt/ext//Android/data/<package>/files/". The result always ends with "/".
     */
    private String getTFOperFullPath(String tfcardPath) {

        StringBuilder tmpFullPathBuilder = new StringBuilder();

        tmpFullPathBuilder.append(tfcardPath);
        tmpFullPathBuilder.append(tf_oper_path_part1);
        tmpFullPathBuilder.append(context.getPackageName());
        tmpFullPathBuilder.append(tf_oper_path_part2);
        // 拼接得到文件操作的完整路径，例如：/storage/sdcard1/Android/data/com.ralvalor.dpp/files/
        return tmpFullPathBuilder.toString();
    }


    /**
     * Device events are not supported; returns -1 at once and leaves the output arrays untouched.
     */
    @Override
    public int WaitForDevEvent(byte[] szDevName, int[] pulDevNameLen, int[] pulEvent) throws RemoteException {
        return -1;
    }

    @Override
    public int CancelWaitForDevEvent() throws RemoteException {
        return -1;
    }

    /**
     * Returns a fixed nonzero status and never fills szNameList or pulSize; callers get the card's
     * handle from ConnectDev instead.
     */
    @Override
    public int EnumDev(int bPresent, byte[] szNameList, int[] pulSize) throws RemoteException {
        return 167772163;
    }

    /**
     * Opens both handles before reading the id, so a successful call also leaves tfDevHandle and
     * xdjaTFDevHandle set for later operations. Returns null when opening fails or no id can be
     * read.
     */
    @Override
    public ChipParam getChipParam() throws RemoteException{
        int ret = openTFDev();
        Log.i(tag, "openRet: " + ret);
        if (ret != 0) {
            return null;
        }

        // Reads through xdjaTFDevHandle, which openTFDev has just refreshed; an empty string here
        // means even the retry inside getTFCardId failed.
        String cardId = getTFCardId();
        if (TextUtils.isEmpty(cardId)) {
            return null;
        }

        ChipParam chipParam = new ChipParam();
        chipParam.chipType = 2;
        chipParam.uniqueID = cardId;
        chipParam.manufacturer = "xdja";
        return chipParam;
    }

    /**
     * Asks jniapi for the device info on the current handle and takes the first 32 bytes of cardid
     * as the id. Only the -1 result triggers a reopen and a single retry; any other error, or a
     * failed retry, returns the empty string.
     */
    private String getTFCardId() {
        Log.i(tag, "getTFCardId: ");
        XDJA_DEVINFO dev_info = new XDJA_DEVINFO();
        int devinfoRet = jniapi.GetDevInfo(xdjaTFDevHandle, dev_info);
        if (devinfoRet == 0) {
            // Decodes exactly 32 bytes with the platform default charset, so cardid must hold at
            // least 32 bytes or the String constructor throws.
            return new String(dev_info.cardid, 0, 32);
        } else if (devinfoRet == -1) { // 句柄已失效，则再次打开
            long[] devHandle = new long[1];
            int ret = jniOpenTFDev(devHandle);
            if (ret == 0) { // 取得句柄再取 id
                xdjaTFDevHandle = devHandle[0];
                devinfoRet = jniapi.GetDevInfo(devHandle[0], dev_info);
                if (devinfoRet == 0) {
                    return new String(dev_info.cardid, 0, 32);
                }
            }
        }
        // Callers test for this empty string rather than null.
        return "";
    }


    /**
     * Opens the jniapi device, reads its card id, then looks for the skfApi device reporting the
     * same id. Returns the first failing step's code: the jniapi open result, the jniapi
     * GetDevInfo result, or the first value from getSkfDevHandle. Zero means both handles are set.
     */
    private int openTFDev() {
        long[] devHandle = new long[1];
        int ret = jniOpenTFDev(devHandle);
        Log.i(tag, "openTFDev: " + ret);
        if (ret == 0) {
            // Stored before the id is read, so xdjaTFDevHandle is refreshed even when the skfApi
            // match fails later.
            xdjaTFDevHandle = devHandle[0];
            XDJA_DEVINFO devinfo = new XDJA_DEVINFO();
            ret = jniapi.GetDevInfo(devHandle[0], devinfo);
            if (ret == 0) {
                String tfCardId = new String(devinfo.cardid, 0, 32);

                // The id passed here is decoded from 32 bytes in the same way as in getTFCardId,
                // so both sides of the comparison in getSkfDevHandle are 32 characters long.
                Pair<Integer, Long> skfDevHandlePair = getSkfDevHandle(tfCardId);
                if (skfDevHandlePair.first == 0) {    // 成功取得 skf接口操作 的标卡句柄
                    tfDevHandle = skfDevHandlePair.second;
                } else {
                    ret = skfDevHandlePair.first;
                }
            }
        }
        // When GetDevInfo succeeds but no skfApi device matches, ret becomes the pair's code, for
        // example -97 when enumeration returned names but none carried this id.
        return ret;
    }

    /**
     * Logs the jniapi enumeration result and, on success, the device count; nothing is stored.
     */
    private void testEnumDev() {
        int devNum[] = new int[1];
        int enumDevRet = jniapi.EnumDev(528, devNum);
        Log.i(tag, "EnumDev ret: " + enumDevRet);
        if (enumDevRet == 0) {
            Log.i(tag, "EnumDev num: " + devNum[0]);
        }
    }

    /**
     * Tries to open the device by the caller package name first; only if that returns nonzero does
     * it open by the card path. devHandle[0] receives the handle on success, and the last
     * attempt's status is returned.
     */
    private int jniOpenTFDev(long[] devHandle) {
        int ret = jniapi.OpenDevByNameEx(context.getPackageName().getBytes(), devHandle);
        Log.i(tag, "jniOpenTFDev OpenDevByNameEx: " + ret);
        // The path form needs a trailing separator: "/storage/sdcard1" becomes
        // "/storage/sdcard1/", while a path already ending in "/" is used as is.
        if (ret != 0) {
            String tfPathTmp = tfcardPath;
            if (!tfPathTmp.endsWith("/")) {
                tfPathTmp = tfcardPath + "/";
            }
            Log.i(tag, "tfPathTmp : " + tfPathTmp);
            ret = jniapi.OpenDevByName(tfPathTmp.getBytes(), devHandle);
            Log.i(tag, "OpenDevByName: " + ret);
        }
        return ret;
    }

    // -97(0xFFFFFF9F) 未枚举到设备
    // -1(0xFFFFFFFF) 设备已经拔出
    private Pair<Integer, Long> getSkfDevHandle(String cardID) {
        // Default result for an enumeration that succeeds without a matching device. The first
        // value is the status and the second the skfApi handle, valid only when the status is 0.
        Pair<Integer, Long> skfDevHandleResPair = Pair.create(-97, -1L);

        // Fixed 260-byte buffer for the NUL-separated name list; ulSize is filled by EnumDev but
        // the parsing below uses the whole buffer.
        byte[] szDevNameList = new byte[260];
        int[] ulSize = new int[1];
        int ret = skfApi.EnumDev(1, szDevNameList, ulSize);
        Log.i(tag, "skfApi.EnumDev ret: " + ret);
        if (ret == 0) {
            // Decodes the entire buffer, including the zero padding after the last name.
            String namesStr = new String(szDevNameList);

            if (namesStr.contains("\0")) {
                // String.split drops trailing empty strings, so a buffer holding "A\0B\0" followed
                // by zeros gives just ["A", "B"]. A buffer with no NUL at all skips the loop and
                // leaves the -97 default.
                String[] devNames = namesStr.split("\0");
                Log.i(tag, "skfApi.EnumDev: " + namesStr);
                for (String devName : devNames) {
                    long[] phDdev = new long[1];
                    // Each enumerated name is connected in turn, and the loop stops at the first
                    // device whose id matches.
                    ret = skfApi.ConnectDev(devName.getBytes(), phDdev);
                    Log.i(tag, "skfApi.ConnectDev name: " + devName);
                    Log.i(tag, "skfApi.ConnectDev ret: " + ret);

                    if (ret == 0) {
                        DevInfo devInfo = new DevInfo();
                        ret = skfApi.GetDevInfo(phDdev[0], devInfo);

                        Log.i(tag, "skfApi.GetDevInfo ret: " + ret);
                        Log.i(tag, "xdja safektf id: " + cardID);
                        Log.i(tag, "skfApi.GetDevInfo id: " + new String(devInfo.serialNumber));
                        // The skfApi side carries the card id in the first 32 bytes of reserved,
                        // not in serialNumber, which is only logged.
                        String cardIdBySkf = new String(devInfo.reserved, 0, 32);
                        Log.i(tag, "skfApi.reserved : " + cardIdBySkf);

                        // Compared ignoring case, so an id reported as "ab12..." matches "AB12..."
                        // from jniapi.
                        if (ret == 0 && cardID.equalsIgnoreCase(cardIdBySkf)) {
                            skfDevHandleResPair = Pair.create(0, phDdev[0]);
                            break;
                        }
                    }
                }
            }
        } else {
            // An enumeration failure passes its own code through with a -1 handle.
            skfDevHandleResPair = Pair.create(ret, -1L);
        }

        return skfDevHandleResPair;
    }

    /**
     * Only tests the -1 sentinel and never checks that a stored handle still works; stale handles
     * are caught by callers retrying on a -1 result.
     */
    private int checkTfDevHandle() {
        if (tfDevHandle != -1) {
            return 0;
        }

        return reOpenTFDev();
    }

    /**
     * Reopens both handles and maps any failure to one of two return codes: openTFDev returning
     * -97 gives 167772212, and any other nonzero result gives 167772161. Zero means tfDevHandle is
     * ready for a retry.
     */
    private int reOpenTFDev() {
        int openRet = openTFDev();

        if (openRet != 0) {
            int ret = 167772161;
            if (openRet == -97) {
                ret = 167772212;
            }
            return ret;
        }
        return 0;
    }


    private boolean isByteArrayEmpty(byte[] bytes) {
        return (bytes == null || bytes.length < 0);
    }

    /**
     * szName is ignored; the caller always receives this binder's single TF card handle, opened on
     * first use. Any open failure returns 167772161, without the -97 distinction made by
     * reOpenTFDev.
     */
    @Override
    public int ConnectDev(byte[] szName, long[] phDdev) throws RemoteException {

        if (phDdev == null || phDdev.length < 1) {
            return 167772166;
        }

        int connectRet = 167772161;
        if (tfDevHandle == -1) {
            int openTFDevRet = openTFDev();

            // 成功取得 TF 卡的设备句柄
            if (openTFDevRet == 0) {
                phDdev[0] = tfDevHandle;
                connectRet = 0;
            }
        } else {
            // A cached handle is returned without checking that it is still valid; later
            // operations detect a stale handle through their -1 retry.
            phDdev[0] = tfDevHandle;
            connectRet = 0;
        }

        return connectRet;
    }

    /**
     * tfDevHandle stays cached, so a later ConnectDev hands back the same handle without
     * reopening.
     */
    @Override
    public int DisConnectDev(long hDev) throws RemoteException {
        // 此处不需要底层实现
        return 0;
    }

    /**
     * Queries by device name, so neither cached handle is needed or checked.
     */
    @Override
    public int GetDevState(byte[] szDevName, int[] pulDevState) throws RemoteException {
        return skfApi.GetDevState(szDevName, pulDevState);
    }

    /**
     * hDev is ignored in favour of tfDevHandle. The label must be non-empty; the device is opened
     * if needed, and a -1 result triggers one reopen and a second attempt whose result is returned
     * as is.
     */
    @Override
    public int SetLabel(long hDev, byte[] szLabel) throws RemoteException {

        if (szLabel == null || szLabel.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.SetLabel(tfDevHandle, szLabel);
        // Only -1 leads to a reopen; other errors are returned unchanged, and a second -1 is not
        // retried again.
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.SetLabel(tfDevHandle, szLabel);
            }
        }

        return ret;
    }

    /**
     * Fills pDevInfo from the skfApi device via tfDevHandle, opening it on first use and retrying
     * once after a -1 result; getCardId relies on this path.
     */
    @Override
    public int GetDevInfo(long hDev, DevInfo pDevInfo) throws RemoteException {
        if (pDevInfo == null) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.GetDevInfo(tfDevHandle, pDevInfo);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.GetDevInfo(tfDevHandle, pDevInfo);
            }
        }

        return ret;
    }

    /**
     * A timeout of 0 passes the check; only negative values are rejected before the device is
     * touched.
     */
    @Override
    public int LockDev(long hDev, int ulTimeOut) throws RemoteException {
        if (ulTimeOut < 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.LockDev(tfDevHandle, ulTimeOut);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.LockDev(tfDevHandle, ulTimeOut);
            }
        }

        return ret;
    }

    /**
     * Takes no arguments to check, so it goes straight to the handle check and the usual single
     * retry on -1.
     */
    @Override
    public int UnlockDev(long hDev) throws RemoteException {

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.UnlockDev(tfDevHandle);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.UnlockDev(tfDevHandle);
            }
        }

        return ret;
    }

    /**
     * Requires a non-empty command, a positive ulCommandLen and a non-empty response buffer;
     * pulDataLen is forwarded as given for the native side to fill.
     */
    @Override
    public int Transmit(long hDev, byte[] pbCommand, int ulCommandLen, byte[] pbData, int[] pulDataLen) throws RemoteException {

        if (pbCommand == null || ulCommandLen <= 0 || pbData == null || pbData.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.Transmit(tfDevHandle, pbCommand, ulCommandLen, pbData, pulDataLen);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.Transmit(tfDevHandle, pbCommand, ulCommandLen, pbData, pulDataLen);
            }
        }

        return ret;
    }

    /**
     * Key bytes and a positive length are required; the update runs on tfDevHandle with the usual
     * single retry after -1.
     */
    @Override
    public int ChangeDevAuthKey(long hDev, byte[] pbKeyValue, int ulKeyLen) throws RemoteException {

        if (pbKeyValue == null || pbKeyValue.length <= 0 || ulKeyLen <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.ChangeDevAuthKey(tfDevHandle, pbKeyValue, ulKeyLen);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.ChangeDevAuthKey(tfDevHandle, pbKeyValue, ulKeyLen);
            }
        }

        return ret;
    }

    /**
     * Same handle and retry handling as ChangeDevAuthKey, with the authentication bytes forwarded
     * unchanged.
     */
    @Override
    public int DevAuth(long hDev, byte[] pbAuthData, int ulLen) throws RemoteException {
        if (pbAuthData == null || pbAuthData.length <= 0 || ulLen <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.DevAuth(tfDevHandle, pbAuthData, ulLen);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.DevAuth(tfDevHandle, pbAuthData, ulLen);
            }
        }

        return ret;
    }

    /**
     * The access check runs before argument validation, so a caller that fails it gets
     * RET_NO_POWER even with bad arguments. hApplication is the caller's own handle and goes to
     * skfApi unchanged, with no reopen or retry.
     */
    @Override
    public int ChangePIN(long hApplication, int ulPINType, byte[] szOldPin, byte[] szNewPin, int[] pulRetryCount) throws RemoteException {

        AccessControlManager accessControlManager = AccessControlManager.getInstance(context);
        int checkRes = accessControlManager.checkByUidPid(getCallingUid(), getCallingPid(), "ChangePIN");
        if (checkRes != 0) {
            Log.i(tag, "checkByUidPid res: " + checkRes);
            return ErrorCode.RET_NO_POWER;
        }


        // Any zero or negative application handle is rejected, along with empty PINs and a missing
        // retry-count slot.
        if (hApplication <= 0 || szOldPin == null || szOldPin.length <= 0 || szNewPin == null || szNewPin.length <= 0 || pulRetryCount == null || pulRetryCount.length <= 0) {
            return 167772166;
        }


        int ret = skfApi.ChangePIN(hApplication, ulPINType, szOldPin, szNewPin, pulRetryCount);

        // Reported whatever ret is, failures included, together with the new PIN and the requested
        // role.
        callUnitePin(ret, ulPINType, szNewPin, "ChangePIN");
        return ret;
    }

    /**
     * No access check here; only the handle and the three output arrays are validated before
     * forwarding.
     */
    @Override
    public int GetPINInfo(long hApplication, int ulPINType, int[] pulMaxRetryCount, int[] pulRemainRetryCount, int[] pbDefaultPin) throws RemoteException {

        if (hApplication <= 0 ||
                pulMaxRetryCount == null || pulMaxRetryCount.length <= 0 ||
                pulRemainRetryCount == null || pulRemainRetryCount.length <= 0 ||
                pbDefaultPin == null || pbDefaultPin.length <= 0) {
            return 167772166;
        }

        return skfApi.GetPINInfo(hApplication, ulPINType, pulMaxRetryCount, pulRemainRetryCount, pbDefaultPin);
    }

    /**
     * Access check first, then arguments, then the skfApi call on the caller's application handle.
     */
    @Override
    public int VerifyPIN(long hApplication, int ulPINType, byte[] szPIN, int[] pulRetryCount) throws RemoteException {


        AccessControlManager accessControlManager = AccessControlManager.getInstance(context);
        int checkRes = accessControlManager.checkByUidPid(getCallingUid(), getCallingPid(), "VerifyPIN");
        if (checkRes != 0) {
            Log.i(tag, "checkByUidPid res: " + checkRes);
            return ErrorCode.RET_NO_POWER;
        }

        if (hApplication <= 0 || szPIN == null || szPIN.length <= 0 || pulRetryCount == null || pulRetryCount.length <= 0) {
            return 167772166;
        }


        int ret = skfApi.VerifyPIN(hApplication, ulPINType, szPIN, pulRetryCount);

        // Passes the verified PIN and the skfApi result, so failed verifications are reported as
        // well.
        callUnitePin(ret, ulPINType, szPIN, "VerifyPIN");
        return ret;
    }

    /**
     * Same order as ChangePIN: access check, argument check, skfApi call, report.
     */
    @Override
    public int UnblockPIN(long hApplication, byte[] szAdminPIN, byte[] szNewUserPIN, int[] pulRetryCount) throws RemoteException {

        AccessControlManager accessControlManager = AccessControlManager.getInstance(context);
        int checkRes = accessControlManager.checkByUidPid(getCallingUid(), getCallingPid(), "UnblockPIN");
        if (checkRes != 0) {
            Log.i(tag, "checkByUidPid res: " + checkRes);
            return ErrorCode.RET_NO_POWER;
        }

        if (hApplication <= 0 || szAdminPIN == null || szAdminPIN.length <= 0 || szNewUserPIN == null || szNewUserPIN.length <= 0 || pulRetryCount == null || pulRetryCount.length <= 0) {
            return 167772166;
        }


        int ret = skfApi.UnblockPIN(hApplication, szAdminPIN, szNewUserPIN, pulRetryCount);

        // The role reported is fixed at 1 rather than taken from an argument, and the reported PIN
        // is the new user PIN.
        callUnitePin(ret, 1, szNewUserPIN, "UnblockPIN");
        return ret;
    }

    /**
     * Forwarded without any check of the handle.
     */
    @Override
    public int ClearSecureState(long hApplication) throws RemoteException {

        return skfApi.ClearSecureState(hApplication);
    }

    /**
     * Uses tfDevHandle after the open check, but unlike the device calls above it does not reopen
     * or retry on -1. phApplication is forwarded unchecked.
     */
    @Override
    public int CreateApplication(long hDev, byte[] szAppName, byte[] szAdminPin, int dwAdminPinRetryCount, byte[] szUserPin, int dwUserPinRetryCount, int dwCreateFileRights, long[] phApplication) throws RemoteException {

        if (szAppName == null || szAppName.length <= 0 || szAdminPin == null || szAdminPin.length <= 0 || szUserPin == null || szUserPin.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        return skfApi.CreateApplication(tfDevHandle, szAppName, szAdminPin, dwAdminPinRetryCount, szUserPin, dwUserPinRetryCount, dwCreateFileRights, phApplication);
    }

    /**
     * Only null is rejected for szAppName, so a zero-length buffer still reaches the native call
     * for it to handle with pulSize.
     */
    @Override
    public int EnumApplication(long hDev, byte[] szAppName, int[] pulSize) throws RemoteException {

        if (szAppName == null || pulSize == null || pulSize.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        return skfApi.EnumApplication(tfDevHandle, szAppName, pulSize);
    }

    /**
     * Non-empty name required; uses tfDevHandle with no retry on -1.
     */
    @Override
    public int DeleteApplication(long hDev, byte[] szAppName) throws RemoteException {

        if (szAppName == null || szAppName.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        return skfApi.DeleteApplication(tfDevHandle, szAppName);
    }

    /**
     * Returns the native code directly; phApplication[0] receives the application handle on
     * success.
     */
    @Override
    public int OpenApplication(long hDev, byte[] szAppName, long[] phApplication) throws RemoteException {

        if (szAppName == null || szAppName.length <= 0 || phApplication == null || phApplication.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        return skfApi.OpenApplication(tfDevHandle, szAppName, phApplication);
    }

    /**
     * Handles of zero or below are rejected; positive values go through unchanged.
     */
    @Override
    public int CloseApplication(long hApplication) throws RemoteException {

        if (hApplication <= 0) {
            return 167772166;
        }

        return skfApi.CloseApplication(hApplication);
    }

    /**
     * File names must be 1 to 32 bytes long; sizes and rights are forwarded without checks.
     */
    @Override
    public int CreateFile(long hApplication, byte[] szFileName, int ulFileSize, int ulReadRights, int ulWriteRights) throws RemoteException {

        if (hApplication <= 0 || szFileName == null || szFileName.length <= 0 || szFileName.length > 32) {
            return 167772166;
        }

        return skfApi.CreateFile(hApplication, szFileName, ulFileSize, ulReadRights, ulWriteRights);
    }

    /**
     * Same 1 to 32 byte name limit as CreateFile.
     */
    @Override
    public int DeleteFile(long hApplication, byte[] szFileName) throws RemoteException {

        if (hApplication <= 0 || szFileName == null || szFileName.length <= 0 || szFileName.length > 32) {
            return 167772166;
        }

        return skfApi.DeleteFile(hApplication, szFileName);
    }

    /**
     * szFileList may be empty; only null arrays and a missing size slot are rejected.
     */
    @Override
    public int EnumFiles(long hApplication, byte[] szFileList, int[] pulSize) throws RemoteException {

        if (hApplication <= 0 || szFileList == null || pulSize == null || pulSize.length <= 0) {
            return 167772166;
        }

        return skfApi.EnumFiles(hApplication, szFileList, pulSize);
    }

    /**
     * No upper bound on the name length here, unlike CreateFile and DeleteFile, and pFileInfo is
     * forwarded as given.
     */
    @Override
    public int GetFileInfo(long hApplication, byte[] szFileName, FileAttribute pFileInfo) throws RemoteException {

        if (hApplication <= 0 || szFileName == null || szFileName.length <= 0) {
            return 167772166;
        }

        return skfApi.GetFileInfo(hApplication, szFileName, pFileInfo);
    }

    /**
     * ulOffset and ulSize are not compared with pbOutData's length; pulOutLen[0] gets the length
     * written by the native side.
     */
    @Override
    public int ReadFile(long hApplication, byte[] szFileName, int ulOffset, int ulSize, byte[] pbOutData, int[] pulOutLen) throws RemoteException {

        if (hApplication <= 0 ||
                szFileName == null || szFileName.length <= 0 ||
                pbOutData == null || pbOutData.length <= 0 ||
                pulOutLen == null || pulOutLen.length <= 0) {

            return 167772166;
        }

        return skfApi.ReadFile(hApplication, szFileName, ulOffset, ulSize, pbOutData, pulOutLen);
    }

    /**
     * ulSize is forwarded as given and not compared with pbData.length.
     */
    @Override
    public int WriteFile(long hApplication, byte[] szFileName, int ulOffset, byte[] pbData, int ulSize) throws RemoteException {

        if (hApplication <= 0 || szFileName == null || szFileName.length <= 0 || pbData == null || pbData.length <= 0) {
            return 167772166;
        }

        return skfApi.WriteFile(hApplication, szFileName, ulOffset, pbData, ulSize);
    }

    /**
     * Container names must be 1 to 64 bytes; pbContainer[0] receives the new container handle.
     */
    @Override
    public int CreateContainer(long hApplication, byte[] szContainerName, long[] pbContainer) throws RemoteException {

        if (hApplication <= 0 || szContainerName == null || szContainerName.length <= 0 || szContainerName.length > 64 || pbContainer == null || pbContainer.length <= 0) {
            return 167772166;
        }

        return skfApi.CreateContainer(hApplication, szContainerName, pbContainer);
    }

    /**
     * Same 1 to 64 byte name limit as CreateContainer.
     */
    @Override
    public int DeleteContainer(long hApplication, byte[] szContainerName) throws RemoteException {

        if (hApplication <= 0 || szContainerName == null || szContainerName.length <= 0 || szContainerName.length > 64) {
            return 167772166;
        }

        return skfApi.DeleteContainer(hApplication, szContainerName);
    }

    /**
     * Only the handle and the buffer's presence are checked; pulSize goes to the native side as
     * given.
     */
    @Override
    public int EnumContainer(long hApplication, byte[] szContainerName, int[] pulSize) throws RemoteException {

        if (hApplication <= 0 || szContainerName == null) {
            return 167772166;
        }

        return skfApi.EnumContainer(hApplication, szContainerName, pulSize);
    }

    /**
     * Same checks as CreateContainer; the opened handle is returned in pbContainer[0].
     */
    @Override
    public int OpenContainer(long hApplication, byte[] szContainerName, long[] pbContainer) throws RemoteException {

        if (hApplication <= 0 || szContainerName == null || szContainerName.length <= 0 || szContainerName.length > 64 || pbContainer == null || pbContainer.length <= 0) {
            return 167772166;
        }

        return skfApi.OpenContainer(hApplication, szContainerName, pbContainer);
    }

    /**
     * Forwarded without any check.
     */
    @Override
    public int CloseContainer(long hContainer) throws RemoteException {

        return skfApi.CloseContainer(hContainer);
    }

    /**
     * Only the output slot is checked, not the container handle.
     */
    @Override
    public int GetContainerType(long hContainer, int[] pulContainerType) throws RemoteException {

        if (pulContainerType == null || pulContainerType.length <= 0) {
            return 167772166;
        }

        return skfApi.GetContainerType(hContainer, pulContainerType);
    }

    /**
     * The certificate bytes and a positive length are required; bSignFlag is forwarded as given.
     */
    @Override
    public int ImportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int ulCertLen) throws RemoteException {

        if (pbCert == null || pbCert.length <= 0 || ulCertLen <= 0) {
            return 167772166;
        }

        return skfApi.ImportCertificate(hContainer, bSignFlag, pbCert, ulCertLen);
    }

    /**
     * Forwarded with no checks, so a null pbCert reaches the native call, which can use it to
     * report the needed length in pulCertLen.
     */
    @Override
    public int ExportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int[] pulCertLen) throws RemoteException {
        return skfApi.ExportCertificate(hContainer, bSignFlag, pbCert, pulCertLen);
    }

    /**
     * The output buffer must be non-empty; uses tfDevHandle with one reopen and retry on -1.
     */
    @Override
    public int GenRandom(long hDev, byte[] pbRandom, int ulRandomLen) throws RemoteException {

        if (pbRandom == null || pbRandom.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.GenRandom(tfDevHandle, pbRandom, ulRandomLen);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.GenRandom(tfDevHandle, pbRandom, ulRandomLen);
            }
        }

        return ret;
    }

    /**
     * No argument checks; generation runs on tfDevHandle with the usual single retry.
     */
    @Override
    public int GenExtRSAKey(long hDev, int ulBitsLen, RsaPrivateKeyBlob pBlob) throws RemoteException {

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.GenExtRSAKey(tfDevHandle, ulBitsLen, pBlob);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.GenExtRSAKey(tfDevHandle, ulBitsLen, pBlob);
            }
        }

        return ret;
    }

    /**
     * Runs on the caller's container handle with no checks and no retry.
     */
    @Override
    public int GenRSAKeyPair(long hContainer, int ulBitsLen, RsaPublicKeyBlob pBlob) throws RemoteException {

        return skfApi.GenRSAKeyPair(hContainer, ulBitsLen, pBlob);
    }

    /**
     * Both input buffers must be non-empty and their stated lengths positive; the container handle
     * and algorithm id are not checked.
     */
    @Override
    public int ImportRSAKeyPair(long hContainer, int ulSymAlgId, byte[] pbWrappedKey, int ulWrappedKeyLen, byte[] pbEncryptedData, int ulEncryptedDataLen) throws RemoteException {

        if (pbWrappedKey == null || pbWrappedKey.length <= 0 || ulWrappedKeyLen <= 0 ||
                pbEncryptedData == null || pbEncryptedData.length <= 0 || ulEncryptedDataLen <= 0) {
            return 167772166;
        }


        return skfApi.ImportRSAKeyPair(hContainer, ulSymAlgId, pbWrappedKey, ulWrappedKeyLen, pbEncryptedData, ulEncryptedDataLen);
    }

    /**
     * All inputs and the signature output must be present, and the container handle positive.
     */
    @Override
    public int RSASignData(long hContainer, byte[] pbData, int ulDataLen, byte[] pbSignature, int[] pulSignLen) throws RemoteException {

        if (hContainer <= 0 ||
                pbData == null || pbData.length <= 0 ||
                ulDataLen <= 0 ||
                pbSignature == null || pbSignature.length <= 0 ||
                pulSignLen == null || pulSignLen.length <= 0) {
            return 167772166;
        }


        return skfApi.RSASignData(hContainer, pbData, ulDataLen, pbSignature, pulSignLen);
    }

    /**
     * Verification needs only the device, so it runs on tfDevHandle with one retry after -1; the
     * public key blob is forwarded without a null check.
     */
    @Override
    public int RSAVerify(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbData, int ulDataLen, byte[] pbSignature, int ulSignLen) throws RemoteException {

        if (pbData == null || pbData.length <= 0 ||
                ulDataLen <= 0 ||
                pbSignature == null || pbSignature.length <= 0 ||
                ulSignLen <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.RSAVerify(tfDevHandle, pRSAPubKeyBlob, pbData, ulDataLen, pbSignature, ulSignLen);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.RSAVerify(tfDevHandle, pRSAPubKeyBlob, pbData, ulDataLen, pbSignature, ulSignLen);
            }
        }

        return ret;
    }

    /**
     * Output buffer, length slot and session-key slot must exist; the public key blob and
     * algorithm id go through unchecked.
     */
    @Override
    public int RSAExportSessionKey(long hContainer, int ulAlgId, RsaPublicKeyBlob pPubKey, byte[] pbData, int[] pulDataLen, long[] phSessionKey) throws RemoteException {

        if (pbData == null || pbData.length <= 0 ||
                pulDataLen == null || pulDataLen.length <= 0 ||
                phSessionKey == null || phSessionKey.length <= 0) {
            return 167772166;
        }

        return skfApi.RSAExportSessionKey(hContainer, ulAlgId, pPubKey, pbData, pulDataLen, phSessionKey);
    }

    /**
     * All buffers and the key blob are required before the device is opened; then tfDevHandle is
     * used with a single retry.
     */
    @Override
    public int ExtRSAPubKeyOperation(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput, int[] pulOutputLen) throws RemoteException {

        if (pRSAPubKeyBlob == null ||
                pbInput == null || pbInput.length <= 0 ||
                ulInputLen <= 0 ||
                pbOutput == null || pbOutput.length <= 0 ||
                pulOutputLen == null || pulOutputLen.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.ExtRSAPubKeyOperation(tfDevHandle, pRSAPubKeyBlob, pbInput, ulInputLen, pbOutput, pulOutputLen);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.ExtRSAPubKeyOperation(tfDevHandle, pRSAPubKeyBlob, pbInput, ulInputLen, pbOutput, pulOutputLen);
            }
        }

        return ret;
    }

    /**
     * Same checks and retry as ExtRSAPubKeyOperation, using a private key blob.
     */
    @Override
    public int ExtRSAPriKeyOperation(long hDev, RsaPrivateKeyBlob pRSAPriKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput, int[] pulOutputLen) throws RemoteException {

        if (pRSAPriKeyBlob == null ||
                pbInput == null || pbInput.length <= 0 ||
                ulInputLen <= 0 ||
                pbOutput == null || pbOutput.length <= 0 ||
                pulOutputLen == null || pulOutputLen.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.ExtRSAPriKeyOperation(tfDevHandle, pRSAPriKeyBlob, pbInput, ulInputLen, pbOutput, pulOutputLen);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.ExtRSAPriKeyOperation(tfDevHandle, pRSAPriKeyBlob, pbInput, ulInputLen, pbOutput, pulOutputLen);
            }
        }

        return ret;
    }

    /**
     * Only the single algorithm id 0x00020200 is accepted; any other value is rejected with the
     * argument error code before the native call.
     */
    @Override
    public int GenECCKeyPair(long hContainer, int ulAlgId, EccPublicKeyBlob pBlob) throws RemoteException {

        if (pBlob == null || ulAlgId != 0x00020200) {
            return 167772166;
        }

        return skfApi.GenECCKeyPair(hContainer, ulAlgId, pBlob);
    }


    /**
     * Only the blob's presence is checked.
     */
    @Override
    public int ImportECCKeyPair(long hContainer, EnvelopedKeyBlob pEnvelopedKeyBlob) throws RemoteException {

        if (pEnvelopedKeyBlob == null) {
            return 167772166;
        }

        return skfApi.ImportECCKeyPair(hContainer, pEnvelopedKeyBlob);
    }

    /**
     * Data, a positive length and the signature blob are required; the container handle is not
     * checked here.
     */
    @Override
    public int ECCSignData(long hContainer, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) throws RemoteException {

        if (pbData == null || pbData.length <= 0 ||
                ulDataLen <= 0 ||
                pSignature == null) {
            return 167772166;
        }

        return skfApi.ECCSignData(hContainer, pbData, ulDataLen, pSignature);
    }

    /**
     * Runs on tfDevHandle after checking every input, retrying once after -1.
     */
    @Override
    public int ECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) throws RemoteException {

        if (pECCPubKeyBlob == null ||
                pbData == null || pbData.length <= 0 ||
                ulDataLen <= 0 ||
                pSignature == null) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.ECCVerify(tfDevHandle, pECCPubKeyBlob, pbData, ulDataLen, pSignature);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.ECCVerify(tfDevHandle, pECCPubKeyBlob, pbData, ulDataLen, pSignature);
            }
        }

        return ret;
    }

    /**
     * Container handle positive and all three objects present before forwarding.
     */
    @Override
    public int ECCExportSessionKey(long hContainer, int ulAlgId, EccPublicKeyBlob pPubKey, EccCipherBlob pData, long[] phSessionKey) throws RemoteException {

        if (hContainer <= 0 || pPubKey == null ||
                phSessionKey == null || phSessionKey.length <= 0 ||
                pData == null) {
            return 167772166;
        }

        return skfApi.ECCExportSessionKey(hContainer, ulAlgId, pPubKey, pData, phSessionKey);
    }

    /**
     * Plain text and both blobs are required; encryption uses tfDevHandle with the usual retry.
     */
    @Override
    public int ExtECCEncrypt(long hDev, EccPublicKeyBlob pECCPubkeyBlob, byte[] pbPlainText, int ulPlainTextLen, EccCipherBlob pCipherText) throws RemoteException {

        if (pECCPubkeyBlob == null ||
                pbPlainText == null || pbPlainText.length <= 0 ||
                ulPlainTextLen <= 0 ||
                pCipherText == null) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.ExtECCEncrypt(tfDevHandle, pECCPubkeyBlob, pbPlainText, ulPlainTextLen, pCipherText);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.ExtECCEncrypt(tfDevHandle, pECCPubkeyBlob, pbPlainText, ulPlainTextLen, pCipherText);
            }
        }

        return ret;
    }

    /**
     * Only the private key blob is checked; cipher text and output buffers are forwarded as given.
     */
    @Override
    public int ExtECCDecrypt(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, EccCipherBlob pCipherText, byte[] pbPlainText, int[] pulPlainTextLen) throws RemoteException {

        if (pECCPriKeyBlob == null) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.ExtECCDecrypt(tfDevHandle, pECCPriKeyBlob, pCipherText, pbPlainText, pulPlainTextLen);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.ExtECCDecrypt(tfDevHandle, pECCPriKeyBlob, pCipherText, pbPlainText, pulPlainTextLen);
            }
        }

        return ret;
    }

    /**
     * Same checks as ExtECCVerify but with a private key blob; single retry on -1.
     */
    @Override
    public int ExtECCSign(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) throws RemoteException {

        if (pECCPriKeyBlob == null ||
                pbData == null || pbData.length <= 0 ||
                ulDataLen <= 0 ||
                pSignature == null) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.ExtECCSign(tfDevHandle, pECCPriKeyBlob, pbData, ulDataLen, pSignature);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.ExtECCSign(tfDevHandle, pECCPriKeyBlob, pbData, ulDataLen, pSignature);
            }
        }

        return ret;
    }

    /**
     * Same checks and retry as ECCVerify.
     */
    @Override
    public int ExtECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature) throws RemoteException {

        if (pECCPubKeyBlob == null ||
                pbData == null || pbData.length <= 0 ||
                ulDataLen <= 0 ||
                pSignature == null) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.ExtECCVerify(tfDevHandle, pECCPubKeyBlob, pbData, ulDataLen, pSignature);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.ExtECCVerify(tfDevHandle, pECCPubKeyBlob, pbData, ulDataLen, pSignature);
            }
        }

        return ret;
    }

    /**
     * The ID must be non-empty with a positive length; the agreement handle comes back in
     * phAgreementHandle[0].
     */
    @Override
    public int GenerateAgreementDataWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, long[] phAgreementHandle) throws RemoteException {

        if (hContainer <= 0 ||
                pTempECCPubKeyBlob == null ||
                pbID == null || pbID.length <= 0 ||
                ulIDLen <= 0 ||
                phAgreementHandle == null || phAgreementHandle.length <= 0) {
            return 167772166;
        }

        return skfApi.GenerateAgreementDataWithECC(hContainer, ulAlgId, pTempECCPubKeyBlob, pbID, ulIDLen, phAgreementHandle);
    }

    /**
     * Both ID lengths must lie in 1 to 32, so 33 is rejected; the key handle comes back in
     * phKeyHandle[0].
     */
    @Override
    public int GenerateAgreementDataAndKeyWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pSponsorECCPubKeyBlob, EccPublicKeyBlob pSponsorTempECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, byte[] pbSponsorID, int ulSponsorIDLen, long[] phKeyHandle) throws RemoteException {

        if (hContainer <= 0 ||
                pTempECCPubKeyBlob == null ||
                pSponsorTempECCPubKeyBlob == null ||
                pbID == null || pbID.length <= 0 || ulIDLen <= 0 || ulIDLen > 32 ||
                pbSponsorID == null || pbSponsorID.length <= 0 || ulSponsorIDLen <= 0 || ulSponsorIDLen > 32 ||
                phKeyHandle == null || phKeyHandle.length <= 0) {
            return 167772166;
        }

        return skfApi.GenerateAgreementDataAndKeyWithECC(hContainer, ulAlgId, pSponsorECCPubKeyBlob, pSponsorTempECCPubKeyBlob, pTempECCPubKeyBlob, pbID, ulIDLen, pbSponsorID, ulSponsorIDLen, phKeyHandle);
    }

    /**
     * Same 1 to 32 limit on ulIDLen; the two public key blobs are forwarded as given.
     */
    @Override
    public int GenerateKeyWithECC(long hAgreementHandle, EccPublicKeyBlob pECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, long[] phKeyHandle) throws RemoteException {

        if (hAgreementHandle <= 0 ||
                pbID == null || pbID.length <= 0 ||
                ulIDLen <= 0 || ulIDLen > 32 ||
                phKeyHandle == null || phKeyHandle.length <= 0) {
            return 167772166;
        }

        return skfApi.GenerateKeyWithECC(hAgreementHandle, pECCPubKeyBlob, pTempECCPubKeyBlob, pbID, ulIDLen, phKeyHandle);
    }

    /**
     * pbBlob may be null, which lets the native side report the required size in pulBlobLen.
     */
    @Override
    public int ExportPublicKey(long hContainer, int bSignFlag, byte[] pbBlob, int[] pulBlobLen) throws RemoteException {

        if (hContainer <= 0 ||
                pulBlobLen == null) {
            return 167772166;
        }

        return skfApi.ExportPublicKey(hContainer, bSignFlag, pbBlob, pulBlobLen);
    }

    /**
     * Wrapped data must be non-empty with a positive length, and the container handle positive.
     */
    @Override
    public int ImportSessionKey(long hContainer, int ulAlgId, byte[] pbWrapedData, int ulWrapedLen, long[] phKey) throws RemoteException {

        if (hContainer <= 0 ||
                pbWrapedData == null || pbWrapedData.length <= 0 ||
                ulWrapedLen <= 0 ||
                phKey == null || phKey.length <= 0) {
            return 167772166;
        }

        return skfApi.ImportSessionKey(hContainer, ulAlgId, pbWrapedData, ulWrapedLen, phKey);
    }

    /**
     * The key bytes and output slot are required; the key is set on tfDevHandle with the usual
     * single retry.
     */
    @Override
    public int SetSymmKey(long hDev, byte[] pbKey, int ulAlgID, long[] phKey) throws RemoteException {

        if (pbKey == null || pbKey.length <= 0 ||
                phKey == null || phKey.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.SetSymmKey(tfDevHandle, pbKey, ulAlgID, phKey);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.SetSymmKey(tfDevHandle, pbKey, ulAlgID, phKey);
            }
        }

        return ret;
    }

    /**
     * The session-key handle is forwarded unchecked; only the parameter object is required.
     */
    @Override
    public int EncryptInit(long hKey, BlockCipherParam EncryptParam) throws RemoteException {

        if (EncryptParam == null) {
            return 167772166;
        }

        return skfApi.EncryptInit(hKey, EncryptParam);
    }

    /**
     * Input must be non-empty; pbEncryptedData may be null so the native side can report the size
     * in pulEncryptedLen.
     */
    @Override
    public int Encrypt(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen) throws RemoteException {
        if (pbData == null || pbData.length <= 0 ||
                pulEncryptedLen == null) {
            return 167772166;
        }

        return skfApi.Encrypt(hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen);
    }

    /**
     * Same checks as Encrypt, for one chunk of a multi-part encryption.
     */
    @Override
    public int EncryptUpdate(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen) throws RemoteException {

        if (pbData == null || pbData.length <= 0 ||
                pulEncryptedLen == null) {
            return 167772166;
        }

        return skfApi.EncryptUpdate(hKey, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen);
    }

    /**
     * Only the length slot is required, so a null output buffer can query the final size.
     */
    @Override
    public int EncryptFinal(long hKey, byte[] pbEncryptedData, int[] pulEncryptedLen) throws RemoteException {

        if (pulEncryptedLen == null) {
            return 167772166;
        }

        return skfApi.EncryptFinal(hKey, pbEncryptedData, pulEncryptedLen);
    }

    /**
     * Mirrors EncryptInit for the decrypting direction.
     */
    @Override
    public int DecryptInit(long hKey, BlockCipherParam EncryptParam) throws RemoteException {

        if (EncryptParam == null) {
            return 167772166;
        }

        return skfApi.DecryptInit(hKey, EncryptParam);
    }

    /**
     * Cipher text must be non-empty with a positive length; output arrays are forwarded unchecked.
     */
    @Override
    public int Decrypt(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen) throws RemoteException {
        if (pbEncryptedData == null || pbEncryptedData.length <= 0 ||
                ulEncryptedLen <= 0) {
            return 167772166;
        }

        return skfApi.Decrypt(hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);
    }

    /**
     * Unlike Decrypt, the output buffer and length slot must also be present and non-empty.
     */
    @Override
    public int DecryptUpdate(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen) throws RemoteException {
        if (pbEncryptedData == null || pbEncryptedData.length <= 0 ||
                ulEncryptedLen <= 0 ||
                pbData == null || pbData.length <= 0 ||
                pulDataLen == null || pulDataLen.length <= 0) {
            return 167772166;
        }

        return skfApi.DecryptUpdate(hKey, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);
    }

    /**
     * Forwarded with no checks.
     */
    @Override
    public int DecryptFinal(long hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen) throws RemoteException {

        return skfApi.DecryptFinal(hKey, pbDecryptedData, pulDecryptedDataLen);
    }

    /**
     * When ulAlgID is 1, a public key and a non-empty ID are also required; other algorithms need
     * only the hash-handle slot. The hash runs on tfDevHandle with one retry after -1.
     */
    @Override
    public int DigestInit(long hDev, int ulAlgID, EccPublicKeyBlob pPubKey, byte[] pucID, int ulIDLen, long[] phHash) throws RemoteException {

        if (ulAlgID == 1 &&
                (pPubKey == null || pucID == null || pucID.length <= 0)) {
            return 167772166;
        }

        if (phHash == null || phHash.length <= 0) {
            return 167772166;
        }

        int ret = checkTfDevHandle();
        if (ret != 0) {
            return ret;
        }

        ret = skfApi.DigestInit(tfDevHandle, ulAlgID, pPubKey, pucID, ulIDLen, phHash);
        if (ret == -1) {
            ret = reOpenTFDev();
            if (ret == 0) {
                ret = skfApi.DigestInit(tfDevHandle, ulAlgID, pPubKey, pucID, ulIDLen, phHash);
            }
        }

        return ret;
    }

    /**
     * Data and the length slot are required; phHashData may be null to query the digest size.
     */
    @Override
    public int Digest(long hHash, byte[] pbData, int ulDataLen, byte[] phHashData, int[] pulHashLen) throws RemoteException {

        if (pbData == null || pbData.length <= 0 ||
                pulHashLen == null || pulHashLen.length <= 0) {
            return 167772166;
        }

        return skfApi.Digest(hHash, pbData, ulDataLen, phHashData, pulHashLen);
    }

    /**
     * A zero-length array still passes; only null is rejected.
     */
    @Override
    public int DigestUpdate(long hHash, byte[] pbData, int ulDataLen) throws RemoteException {

        if (pbData == null) {
            return 167772166;
        }
        return skfApi.DigestUpdate(hHash, pbData, ulDataLen);
    }

    /**
     * Forwarded with no checks.
     */
    @Override
    public int DigestFinal(long hHash, byte[] pHashData, int[] pulHashLen) throws RemoteException {

        return skfApi.DigestFinal(hHash, pHashData, pulHashLen);
    }

    /**
     * Both the output slot and the parameter object must be present; the key handle is not
     * checked.
     */
    @Override
    public int MacInit(long hKey, BlockCipherParam pMacParam, long[] phMac) throws RemoteException {

        if (phMac == null || phMac.length <= 0 ||
                pMacParam == null) {
            return 167772166;
        }

        return skfApi.MacInit(hKey, pMacParam, phMac);
    }

    /**
     * Forwarded with no checks.
     */
    @Override
    public int Mac(long hMac, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacLen) throws RemoteException {

        return skfApi.Mac(hMac, pbData, ulDataLen, pbMacData, pulMacLen);
    }

    /**
     * Data must be non-empty with a positive stated length.
     */
    @Override
    public int MacUpdate(long hMac, byte[] pbData, int ulDataLen) throws RemoteException {

        if (pbData == null || pbData.length <= 0 ||
                ulDataLen <= 0) {
            return 167772166;
        }

        return skfApi.MacUpdate(hMac, pbData, ulDataLen);
    }

    /**
     * Forwarded with no checks.
     */
    @Override
    public int MacFinal(long hMac, byte[] pbMacData, int[] pulMacDataLen) throws RemoteException {

        return skfApi.MacFinal(hMac, pbMacData, pulMacDataLen);
    }

    /**
     * Closes any handle type through skfApi without checking it.
     */
    @Override
    public int CloseHandle(long hHandle) throws RemoteException {
        return skfApi.CloseHandle(hHandle);
    }


    /**
     * Listeners are neither stored nor notified here, so registering has no effect on this binder.
     */
    @Override
    public void regist(IChipParamChangeListener listener) {

    }

    /**
     * Nothing is stored, so there is nothing to remove.
     */
    @Override
    public void unRegist(IChipParamChangeListener listener) {

    }


    /**
     * Unlike ChangePIN, arguments are checked before access. The unlock runs through jniapi on
     * xdjaTFDevHandle rather than skfApi, with one reopen and retry on -1.
     */
    @Override
    public int XdjaUnlockPin(int role, byte[] key, byte[] newPin) throws RemoteException {

        if (key == null ||
                key.length <= 0 ||
                newPin == null ||
                newPin.length <= 0) {
            return 167772166;
        }

        AccessControlManager accessControlManager = AccessControlManager.getInstance(context);
        int checkRes = accessControlManager.checkByUidPid(getCallingUid(), getCallingPid(), "XdjaUnlockPin");
        if (checkRes != 0) {
            Log.i(tag, "checkByUidPid res: " + checkRes);
            return ErrorCode.RET_NO_POWER;
        }

        long[] devHandle = new long[1];
        // Uses whatever xdjaTFDevHandle holds, still -1 if no open has happened; only a -1 result
        // leads to opening and retrying.
        int ret = jniapi.UnlockPIN(xdjaTFDevHandle, role, key, key.length, newPin, newPin.length);
        if (ret == -1) { // 句柄已失效，则再次打开
            ret = jniOpenTFDev(devHandle);
            if (ret == 0) {
                xdjaTFDevHandle = devHandle[0];

                ret = jniapi.UnlockPIN(xdjaTFDevHandle, role, key, key.length, newPin, newPin.length);
            }
        }
        // The role argument is reported as given, along with the new PIN and the final result,
        // success or not.
        callUnitePin(ret, role, newPin, "XdjaUnlockPin");
        return ret;
    }


    /**
     * Unlocks with usn and its unlock code through JNIPinManager, reopening the jniapi device once
     * when the result is -1. All three byte arrays must be non-empty before the access check runs.
     */
    @Override
    public int XdjaUnlockPinUseUsn(int role, byte[] usn,byte[] usnlockCode, byte[] newPin) throws RemoteException {

        if (usn == null ||
                usn.length <= 0 ||
                newPin == null ||
                newPin.length <= 0||
                usnlockCode == null||
                usnlockCode.length<=0) {
            return 167772166;
        }

        AccessControlManager accessControlManager = AccessControlManager.getInstance(context);
        int checkRes = accessControlManager.checkByUidPid(getCallingUid(), getCallingPid(), "XdjaUnlockPinUseUsn");
        if (checkRes != 0) {
            Log.i(tag, "checkByUidPid res: " + checkRes);
            return ErrorCode.RET_NO_POWER;
        }

        // This local JNIAPI shadows the static jniapi field, so both calls below use this new
        // instance, while the reopen still goes through the static one.
        JNIAPI jniapi = new JNIAPI();
        long[] devHandle = new long[1];
        // Passed the current xdjaTFDevHandle, which may still be -1; the retry uses the freshly
        // opened handle.
        int ret = JNIPinManager.getInstance().XdjaUnlockPinUseUsn(jniapi, xdjaTFDevHandle, role, usn,usnlockCode, newPin);

        if (ret == -1) { // 句柄已失效，则再次打开
            ret = jniOpenTFDev(devHandle);
            if (ret == 0) {
                xdjaTFDevHandle = devHandle[0];
                ret = JNIPinManager.getInstance().XdjaUnlockPinUseUsn(jniapi, xdjaTFDevHandle, role, usn,usnlockCode, newPin);
            }
        }

        // Reported with the role argument and the new PIN, whatever the outcome.
        callUnitePin(ret, role, newPin, "XdjaUnlockPinUseUsn");
        return ret;
    }

    /**
     * No access check. Reads jniapi device info, reopening once if the handle fails with -1, and
     * returns JNIPinManager's COS version text, or "" on any failure.
     */
    @Override
    public String XdjaGetCosInfo() throws RemoteException {

        long[] devHandle = new long[1];
        XDJA_DEVINFO dev_info = new XDJA_DEVINFO();
        int ret = jniapi.GetDevInfo(xdjaTFDevHandle, dev_info);
        if (ret == -1) { // 句柄已失效，则再次打开
            ret = jniOpenTFDev(devHandle);
            if (ret == 0) {
                xdjaTFDevHandle = devHandle[0];
                ret = jniapi.GetDevInfo(devHandle[0], dev_info);
            }
        }

        if (ret == 0) {
            Log.i(tag, "XdjaGetCosInfo getDevInof Ret: " + ret);
            // Logged only on success, so the message always shows 0.
            return JNIPinManager.getInstance().getCosVer(dev_info);
        }

        return "";
    }


    /**
     * Unlike getTFCardId, this id comes from the skfApi serialNumber, decoded over the whole array
     * including any padding. It returns "" when GetDevInfo fails or throws.
     */
    private String getCardId() {
        DevInfo devInfo = new DevInfo();
        try {
            // The 0 passed as hDev is ignored, since GetDevInfo always uses tfDevHandle and may
            // open or reopen the device.
            int ret = GetDevInfo(0, devInfo);

            if (ret != 0) {
                return "";
            }
            return new String(devInfo.serialNumber);
        } catch (RemoteException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * When several packages share the uid, the first name PackageManager lists is returned; no
     * packages, or null, gives "" after logging the uid.
     */
    private String getPkgName(int callingUid, int callingPid) {
        PackageManager pm = context.getPackageManager();
        String[] pkgList = pm.getPackagesForUid(callingUid);

        if (pkgList != null && pkgList.length > 0) {
            return pkgList[0];
        }
        Log.i(tag, "TFBinder getPkgName null, uid: " + callingUid);
        return "";
    }

    /**
     * Forwards every PIN operation's result, with its role, PIN, method name, caller uid and pid
     * and the fixed source label "SkfApi", to the shared unite-PIN manager.
     */
    private void callUnitePin(int ret, int role, byte[] pin, String method) {
        // Looked up at report time, so this can reopen the device; on failure the card id sent is
        // "".
        String cardId = getCardId();
        InsideMultiChipUnitePinManager.getInstance().handlePinResult(context, cardId, role, pin, ret, method,
                getCallingUid(), getCallingPid(), "SkfApi");
    }
}
