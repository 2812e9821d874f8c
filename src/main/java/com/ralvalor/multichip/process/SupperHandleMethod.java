/*
 * Routes Bundle requests to chip operations through a SupperJniApiBinder, and each result comes
 * back as a Bundle whose "ret" int carries the status. callMethod reads the "method" string and
 * picks one of six operations: USN unlock, certificate import, container creation, SM2 or RSA
 * signing-key generation, or container clearing. Container creation verifies the PIN first and
 * then hands the file work to SupperHandleContainer. The class is a lazily created singleton, and
 * its only field is that instance.
 */
package com.ralvalor.multichip.process;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Pair;

import com.ralvalor.multichip.JNIPinManager;
import com.ralvalor.multichip.jniapi.Arithmetic;

import java.util.ArrayList;
import java.util.Arrays;

public class SupperHandleMethod {
    private SupperHandleMethod() {
    }

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile SupperHandleMethod instance;

    public static SupperHandleMethod getInstance() {
        // The outer null check avoids locking on later calls. The inner check, inside the lock,
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (SupperHandleMethod.class) {
                if (instance == null) {
                    instance = new SupperHandleMethod();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for a null bundle. Otherwise it returns the handler's own bundle for a known
     * method, -10027 in "ret" when "method" is missing or unknown, and -10001 when any Exception
     * escapes a handler.
     */
    public Bundle callMethod(SupperJniApiBinder supperJniApiBinder, Bundle bundle) {
        Bundle returnBundle = new Bundle();
        try {
            if (bundle == null) {
                return null;
            }
            if (bundle.containsKey("method")) {
                String method = bundle.getString("method");
                if ("UnlockPinUseUsn".equals(method)) {
                // 使用USN解锁并修改PIN
                    return UnlockPinUseUsn(supperJniApiBinder, bundle);
                } else if ("importCert".equals(method)) {
                // 导入证书
                    return new SuppertImportCert().importCert(supperJniApiBinder, bundle);
                } else if ("createContainer".equals(method)) {
                // 创建容器
                    return createContainer(supperJniApiBinder, bundle);
                } else if ("genSM2KeyPair".equals(method)) {
                // 生成SM2签名密钥对
                    return genSignSM2KeyPair(supperJniApiBinder, bundle);
                } else if ("genRSAKeyPair".equals(method)) {
                // 生成RSA签名密钥对
                    return genSignRSAKeyPair(supperJniApiBinder, bundle);
                } else if ("clearContainer".equals(method)) {
                // 清楚容器中的证书
                    return clearContainer(supperJniApiBinder, bundle);
                }
            }
            returnBundle.putInt("ret", -10027);
        } catch (Exception e) {
            e.printStackTrace();
            returnBundle.putInt("ret", -10001);
        }
        return returnBundle;
    }

    /**
     * 使用令牌进行解锁并修改原生PIN码
     *
     * @param supperJniApiBinder
     * @param bundle
     * @return
     */
    public Bundle UnlockPinUseUsn(SupperJniApiBinder supperJniApiBinder, Bundle bundle) {
        // Missing keys read as 0 for role and null for the byte arrays, and these are passed on
        // unchanged. The unlock-code key is spelled "usnlockCode".
        int role = bundle.getInt("role");
        byte[] usn = bundle.getByteArray("usn");
        byte[] usnLockCode = bundle.getByteArray("usnlockCode");
        byte[] newPin = bundle.getByteArray("newPin");
        int ret = JNIPinManager.getInstance()
                .XdjaUnlockPinUseUsn(supperJniApiBinder.getApi(), supperJniApiBinder.mHandle, role, usn, usnLockCode, newPin);
        Bundle returnBundle = new Bundle();
        returnBundle.putInt("ret", ret);
        return returnBundle;
    }
    /**
     * 创建容器
     * @param supperJniApiBinder
     * @param bundle
     * @return
     */
    public Bundle createContainer(SupperJniApiBinder supperJniApiBinder, Bundle bundle) {
        Bundle returnBundle = new Bundle();
        int ret = -10001;
        int role = bundle.getInt("role");
        String pin = bundle.getString("pin");
        int containerId = bundle.getInt("containerId");

        // 容器4和6只允许角色4或17操作
        if (containerId == 4 || containerId == 6) {
            if (role != 4 && role != 17) {
                returnBundle.putInt("ret", -15);
                return returnBundle;
            }
        }

        try {
            // A null "pin" throws NullPointerException here, and only callMethod's catch turns
            // that into -10001. A failed verification returns the chip status without touching any
            // container file.
            ret = supperJniApiBinder.VerifyPIN(supperJniApiBinder.mHandle, role, pin.getBytes(), pin.length());
            if (ret != 0) {
                returnBundle.putInt("ret", ret);
            } else {
                // A null or empty containerName is replaced with a default inside
                // SupperHandleContainer.createContainer.
                String containerName = bundle.getString("containerName");
                SupperHandleContainer supperHandleContainer = new SupperHandleContainer();
                ret = supperHandleContainer.createContainer(supperJniApiBinder, containerId, containerName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = -10001;
        }
        returnBundle.putInt("ret", ret);
        return returnBundle;
    }

    /**
     * 生成SM2签名密钥对
     * @param supperJniApiBinder
     * @param bundle
     * @return
     */
    public Bundle genSignSM2KeyPair(SupperJniApiBinder supperJniApiBinder, Bundle bundle) {
        Bundle returnBundle = new Bundle();
        // If the binder throws RemoteException, -10001 stays in "ret", because the catch only
        // logs.
        int ret = -10001;
        int containerId = bundle.getInt("containerId");
        // Arithmetic supplies the file ids for the container's signing key pair; a missing
        // containerId reads as 0.
        byte[] pubbuff = Arithmetic.getSignPubKeyFid(containerId);
        byte[] pribuff = Arithmetic.getSignPriKeyFid(containerId);
        try {
            ret = supperJniApiBinder.GenSM2KeyPair(supperJniApiBinder.mHandle, pubbuff, pribuff,
                  null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        returnBundle.putInt("ret", ret);
        return returnBundle;
    }

    /**
     * 生成RSA签名密钥对
     * @param supperJniApiBinder
     * @param bundle
     * @return
     */
    public Bundle genSignRSAKeyPair(SupperJniApiBinder supperJniApiBinder, Bundle bundle) {
        Bundle returnBundle = new Bundle();
        int ret = -10001;
        int containerId = bundle.getInt("containerId");
        // A missing "bits" reads as 0 and is passed to the chip unchanged.
        int bits = bundle.getInt("bits");
        byte[] pubbuff = Arithmetic.getSignPubKeyFid(containerId);
        byte[] pribuff = Arithmetic.getSignPriKeyFid(containerId);
        try {
            ret = supperJniApiBinder.GenRSAKeyPair(supperJniApiBinder.mHandle, bits, pubbuff, pribuff, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        returnBundle.putInt("ret", ret);
        return returnBundle;
    }

    /**
     * 清楚容器
     * @param supperJniApiBinder
     * @param bundle
     * @return
     */
    public Bundle clearContainer(SupperJniApiBinder supperJniApiBinder, Bundle bundle) {
        Bundle returnBundle = new Bundle();
        int ret;
        byte[] buff = null;

        // The default of -1 makes a missing containerId fail the check below.
        int containerId = bundle.getInt("containerId", -1);
        int role = bundle.getInt("role");
        String pin = bundle.getString("pin", "");
        // Only container 0 with role 1 may be cleared; anything else returns -10000 before any
        // chip call.
        if (containerId != 0 || role != 1) {
            returnBundle.putInt("ret", -10000);
            return returnBundle;
        }
        try {
            byte[] exchangecertfid = Arithmetic.getExchangeCertFid(containerId);
            byte[] signcertfid = Arithmetic.getSignCertFid(containerId);
            byte[] exchangepubfid = Arithmetic.getExchangePubKeyFid(containerId);
            byte[] exchangeprifid = Arithmetic.getExchangePriKeyFid(containerId);
            byte[] signPubfid = Arithmetic.getSignPubKeyFid(containerId);
            byte[] signPrifid = Arithmetic.getSignPriKeyFid(containerId);

            // 1: 证书文件, 2: 密钥文件
            ArrayList<Pair<byte[], Integer>> updates = new ArrayList<>();
            updates.add(Pair.create(exchangecertfid, 0x01));
            updates.add(Pair.create(exchangepubfid, 0x02));
            updates.add(Pair.create(exchangeprifid, 0x02));
            updates.add(Pair.create(signcertfid, 0x01));
            updates.add(Pair.create(signPubfid, 0x02));
            updates.add(Pair.create(signPrifid, 0x02));

            // Certificate files are overwritten with 1536 bytes of 0xff, the room createContainer
            // gives them, and key files with 256 bytes of 0xff.
            byte[] certbuff = new byte[1536];
            byte[] keybuff = new byte[256];
            Arrays.fill(certbuff, (byte) 0xff);
            Arrays.fill(keybuff, (byte) 0xff);

            // The PIN is verified again before every write, and the first failing verify or write
            // returns its status at once. Files overwritten before that point stay overwritten,
            // and the list entry is left unchanged.
            for (Pair<byte[], Integer> element : updates) {
                buff = (element.second == 0x01) ? certbuff : keybuff;
                ret = supperJniApiBinder.VerifyPIN(supperJniApiBinder.mHandle, role, pin.getBytes(), pin.length());
                if (ret != 0) {
                    returnBundle.putInt("ret", ret);
                    return returnBundle;
                }
                ret = supperJniApiBinder.WriteFile(supperJniApiBinder.mHandle, element.first, 0x00, buff.length, buff);
                if (ret != 0) {
                    returnBundle.putInt("ret", ret);
                    return returnBundle;
                }
            }

            // Zeroing the container's five-byte entry in shared file 0x0003 comes last, and this
            // write's status becomes the result. pos is always 0 here, because only container 0
            // passes the check.
            byte[] containerlistid = new byte[5];
            Arrays.fill(containerlistid, (byte) 0x00);
            byte[] containerlistids = new byte[]{0, 0x03};

            int pos = 5 * containerId;
            ret = supperJniApiBinder.WriteFile(supperJniApiBinder.mHandle, containerlistids, pos, 5, containerlistid);
            returnBundle.putInt("ret", ret);
        } catch (RemoteException e) {
            e.printStackTrace();
            returnBundle.putInt("ret", -10001);
        }
        return returnBundle;
    }
}
