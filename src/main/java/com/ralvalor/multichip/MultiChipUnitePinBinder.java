/*
 * Caches PINs per card and role for callers over Binder, keyed as the card id plus "#" plus the
 * role, and keeps that cache in line with how the chip answered PIN checks. handlePinResult takes
 * each verification outcome: on success it stores the PIN and records the try count, and on listed
 * failures it drops the cached PIN. getPin releases a cached PIN only when an access check passes
 * and the chip reports no used tries, and it clears the cache otherwise. Every add, change or
 * delete of a cached PIN sends a broadcast carrying the role. getPin and getUsn serialize on the
 * class lock.
 */
package com.ralvalor.multichip;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.datapersistence.DataPersistence;
import com.ralvalor.multichip.errorcode.MultiChipUnitePinErrorCode;
import com.ralvalor.multichip.jniapi.JarJniApiProxy;
import com.ralvalor.multichip.jniapi.JarMultiJniApiManager;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;
import com.ralvalor.unlockcode.UnlockCode;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Process-wide singleton, so every caller shares one cache, one context and one lazily built
 * try-count table.
 */
public class MultiChipUnitePinBinder extends IMultiChipUnitePin.Stub {

    private static final String TAG = "MultiChipUnitePinBinder";

    private static final String ACTION_SAFEPIN_ADD = "com.ralvalor.safepin.action.SAFEPIN_ADD";
    private static final String ACTION_SAFEPIN_DEL = "com.ralvalor.safepin.action.SAFEPIN_DEL";
    private static final String ACTION_SAFEPIN_CHANGED = "com.ralvalor.safepin.action.SAFEPIN_CHANGED";


    /**
     * Interface names passed as the inter argument of handlePinResult, compared ignoring case,
     * which pick the set of error codes that clear the cache.
     */
    private static final String KEY_INTERFACE_JNIAPI = "JNIAPI";
    private static final String KEY_INTERFACE_SKFAPI = "SkfApi";

    // cardType + pinType: max try count
    private Map<String, Integer> cardPinCountMap = null;

    private static final int MULTI_BINDER_ERROR = -60002;

    private Context context;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile MultiChipUnitePinBinder instance;

    private MultiChipUnitePinBinder(Context context) {
        // The application context is kept rather than an activity or service context, which lives
        // beyond any single component; the given context is used only when that is null.
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
    }


    public static MultiChipUnitePinBinder getInstance(Context context) {
        if (context == null) {
            throw new InvalidParameterException("context is null");
        }
        // The first check skips the lock once created; the second, under the class lock, stops two
        // racing threads from each building an instance.
        if (instance == null) {
            synchronized (MultiChipUnitePinBinder.class) {
                if (instance == null) {
                    instance = new MultiChipUnitePinBinder(context);
                }
            }
        }
        return instance;
    }


    /**
     * Always returns 0, whatever the outcome; its only effects are on the PIN cache, the stored
     * try count and broadcasts.
     */
    @Override
    public int handlePinResult(String cardId, int role, byte[] pin, int jniRet,
                               String transitionId, int callingUid, int callingPid, String inter) {
        Log.d(TAG, "getPin,handlePinResult ret: " + jniRet);
        // Any null or empty id, PIN, transition id or interface name makes the call a no-op.
        if (isEmpty(new Object[]{cardId, pin, transitionId, inter})) {
            Log.d(TAG, "getPin,handlePinResult data null ");
            return 0;
        }

        // A zero result means the PIN was accepted, so it is cached and the try count the chip now
        // reports is stored for getPinTryMax.
        if (jniRet == 0) {
            savePinToFile(cardId, role, pin);
            savePinTryCount(cardId, role);
        } else if (KEY_INTERFACE_SKFAPI.equalsIgnoreCase(inter)) {
            // Only these listed result codes from the SKF interface remove the cached PIN; any
            // other failure leaves it.
            if (jniRet == 167772196 || jniRet == 167772197 || jniRet == 167772198 || jniRet == 167772199 || jniRet == 167772202) {
                delPinFromFile(cardId, role);
            }
        } else if (KEY_INTERFACE_JNIAPI.equalsIgnoreCase(inter)) {
            // For the JNI interface, password and key-locked errors plus the two listed codes
            // remove the cached PIN before the range check below.
            if (jniRet == MultiChipUnitePinErrorCode.XKR_PASSWORD || jniRet == MultiChipUnitePinErrorCode.XKR_KEY_LOCKED || jniRet == -31 || jniRet == -32) {
                delPinFromFile(cardId, role);

            } else if (jniRet > 0 || jniRet < getPinTryMax(cardId, role)) {
                delPinFromFile(cardId, role);
            }

        }

        return 0;
    }

    /**
     * Asks the card's proxy for its remaining tries and stores the value only when positive; a
     * proxy that cannot be made, or a zero or negative count, leaves the stored value untouched.
     */
    private void savePinTryCount(String cardid, int role) {
        JarJniApiProxy jarJniApiProxy = getJarJniApiProxy(cardid);
        if (jarJniApiProxy == null) {
            return;
        }
        int ret = jarJniApiProxy.GetPinTryCount(role);

        if (ret > 0) {
            SharedPreferencesUtil.setPinTryCount(context, cardid, role, ret);
        }

    }

    /**
     * The bundle always holds "ret", 0 on success or a non-zero code, and holds "pin" only when
     * ret is 0.
     */
    @Override
    public Bundle getPin(String cardId, int role) throws RemoteException {
        int uid = Binder.getCallingUid();
        int pid = Binder.getCallingPid();

        // A non-zero result from the access check is returned as ret as is, before any card or
        // cache work.
        int control_ret = AccessControlManager.getInstance(context).checkByUidPid(uid, pid, "getPin");
        Bundle bundle = new Bundle();
        if (control_ret != 0) {
            bundle.putInt("ret", control_ret);
            return bundle;
        }
        synchronized (MultiChipUnitePinBinder.class) {
            try {
                // first is 0 when a proxy for the card was made and -1 otherwise; second is true
                // only when remaining tries equal the maximum, so any failed attempt since the
                // last reset blocks release.
                Pair<Integer, Boolean> judgePair = judgePinEnable(context, cardId, role);
                Log.d(TAG, "getPin,judgePinEnable =" + judgePair.second);
                Pair<String, byte[]> pinPair = getCachePin(cardId, role);
                if (judgePair.first != 0 || !Objects.equals(judgePair.second, Boolean.TRUE)) {
                    boolean reject = true;
                    // When no proxy could be made, a card whose stored type is 8 skips the
                    // rejection and falls through to the cache; a proxy made while tries are used
                    // up is still rejected.
                    if (judgePair.first != 0) {
                        int cardType = SharedPreferencesUtil.getCardType(context, cardId);
                        if (cardType == 8) {
                            reject = false;
                        }
                    }
                    if (reject) {
                        bundle.putInt("ret", -1);
                        // On rejection a cached PIN is deleted and a delete broadcast is sent, so
                        // the next request cannot return it either.
                        if (pinPair.second != null) {
                            delPinFromFile(pinPair.first);
                            safePinDelBroadcast(role);
                        }
                        return bundle;
                    }
                }
                if (pinPair.second == null) {
                    bundle.putInt("ret", -1);
                    Log.d(TAG, "getPin,getData failed");
                    return bundle;
                } else {
                    bundle.putInt("ret", 0);
                    // The PIN bytes become a String with the platform default charset.
                    bundle.putString("pin", new String(pinPair.second));
                    return bundle;
                }
            } catch (Exception e) {
                e.printStackTrace();
                bundle.putInt("ret", -1);
                return bundle;
            }
        }
    }


    /**
     * Does nothing and returns 0 when nothing is cached; otherwise returns the store's delete
     * result and broadcasts the deletion.
     */
    private int delPinFromFile(String cardid, int role) {
        int ret = 0;
        Pair<String, byte[]> p = getCachePin(cardid, role);
        if (p != null && !TextUtils.isEmpty(p.first) && p.second != null) {
            ret = delPinFromFile(p.first);
            safePinDelBroadcast(role);
        }

        Log.v(TAG, "delPinFromFile ret = " + ret);
        return ret;
    }


    /**
     * The PIN is always written when a key exists; an add broadcast goes out when nothing was
     * cached before, a change broadcast when the bytes differ, and none when they match.
     */
    private int savePinToFile(String cardid, int role, byte[] pin) {
        int ret = 0;
        Pair<String, byte[]> p = getCachePin(cardid, role);
        if (p != null && !TextUtils.isEmpty(p.first)) {
            ret = savePinToFile(p.first, pin);
            if (p.second == null) {
                safePinAddBroadcast(role);
            } else {
                if (!Arrays.equals(p.second, pin)) {
                    safePinChangedBroadcast(role);
                }
            }
        }
        return ret;
    }


    /**
     * 功    能：安全口令插入广播
     *
     * @param role ：role
     */

    private void safePinAddBroadcast(int role) {
        sendBroadcast(role, ACTION_SAFEPIN_ADD);
    }


    /**
     * 功    能：安全口令删除广播
     *
     * @param role ：role
     */

    private void safePinDelBroadcast(int role) {
        sendBroadcast(role, ACTION_SAFEPIN_DEL);
    }


    /**
     * 功    能：安全口令改变广播
     *
     * @param role ：role
     */
    private void safePinChangedBroadcast(int role) {
        sendBroadcast(role, ACTION_SAFEPIN_CHANGED);
    }


    private void sendBroadcast(int role, String action) {
        // The intent names only an action and the "role" extra, with no package or component set.
        Intent intent = new Intent();
        intent.putExtra("role", role);
        intent.setAction(action);
        Log.d(TAG, "sendBroadcast: " + action + " role: " + role);
        context.sendBroadcast(intent);
    }


    /**
     * 功能：获取缓存中的pin
     */
    private Pair<String, byte[]> getCachePin(String cardId, int role) {
        // For card "abc" and role 1 the key is "abc#1"; an empty card id gives a null key and a
        // pair of nulls.
        String key = getPinKey(role, cardId.getBytes());
        if (key == null) {
            return Pair.create(null, null);
        } else {
            byte[] value = getPinFromFile(key);
            return Pair.create(key, value);
        }
    }


    /**
     * 功    能：获取文件中的pin
     *
     * @param key ：
     * @return key对应的数据
     */

    private byte[] getPinFromFile(String key) {
        return DataPersistence.getInstance(context).getData(key);
    }


    /**
     * 功    能：保存pin到文件
     */
    private int savePinToFile(String key, byte[] pin) {

        return DataPersistence.getInstance(context).addData(key, pin);
    }

    /**
     * 功    能：删除文件中的pin
     */

    private int delPinFromFile(String key) {

        return DataPersistence.getInstance(context).deleteData(key);
    }


    private String getPinKey(int role, byte[] cardId) {
        if (cardId == null || cardId.length == 0) {
            return null;
        } else {
            String result = new String(cardId);
            result = result + "#" + role;

            return result;
        }
    }


    /**
     * Returns true at the first null, empty byte array, empty String or empty List; other non-null
     * objects count as filled, and no arguments gives false.
     */
    private boolean isEmpty(Object... objects) {
        Object object = null;

        for (int index = 0; index < objects.length; ++index) {
            object = objects[index];
            if (object == null) {
                return true;
            }

            if (object instanceof byte[] && ((byte[]) object).length == 0) {
                return true;
            }

            if (object instanceof String && ((String)object).length() == 0) {
                return true;
            }

            if (object instanceof List && ((List)object).size() == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 功能描述:通过接口获取USN
     */
    public Bundle getUsn(String cardId) {
        Bundle retBundle = new Bundle();
        // ERROR_PARAM is preset, so an empty card id returns it, and an exception before the first
        // assignment below leaves it in place.
        retBundle.putInt("ret", MultiChipUnitePinErrorCode.ERROR_PARAM);
        if (TextUtils.isEmpty(cardId)) {
            return retBundle;
        }

        synchronized (MultiChipUnitePinBinder.class) {
            try {
                byte[] usn = new byte[14];
                byte[] uid = new byte[10];
                UnlockCode unlock = new UnlockCode();
                Log.d(TAG, "card id : " + cardId.toLowerCase());
                // The card id is lowercased before conversion into the 10-byte uid buffer; a
                // non-zero result is returned as ret with no "usn".
                int ret = unlock.CID2UID(cardId.toLowerCase().getBytes(), uid);
                if (ret != 0) {
                    Log.d(TAG, "CID2UID failed");
                    retBundle.putInt("ret", ret);
                } else {
                    Log.d(TAG, "uid: " + new String(uid));
                    ret = unlock.UID2USN(uid, usn);
                    Log.d(TAG, "usn: " + new String(usn));
                    // "usn" is set from all 14 buffer bytes even when UID2USN fails, and ret
                    // carries that result.
                    retBundle.putString("usn", new String(usn));
                    retBundle.putInt("ret", ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retBundle;
    }

    /**
     * A positive count stored by savePinTryCount wins; otherwise the limit comes from the card
     * type in the device info, and 0 is returned when the proxy or device info is unavailable.
     */
    private int getPinTryMax(String cardid, int role) {
        int ret = SharedPreferencesUtil.getPinTryCount(context, cardid, role);
        if (ret > 0) {
            return ret;
        }

        JarJniApiProxy jarJniApiProxy = getJarJniApiProxy(cardid);
        if (jarJniApiProxy == null) {
            return 0;
        }
        XDJA_DEVINFO xdja_devinfo = new XDJA_DEVINFO();
        ret = jarJniApiProxy.GetDevInfo(xdja_devinfo);
        if (ret != 0) return 0;
        int cardtype = xdja_devinfo.cardtype;

        return getPinTryCountByTypeAndRole(role, cardtype);
    }

    /**
     * Collapses the manager's result into the proxy or null, treating any non-zero status or null
     * proxy as unavailable.
     */
    private JarJniApiProxy getJarJniApiProxy(String cardId) {
        Pair<Integer, JarJniApiProxy> pair = JarMultiJniApiManager.getInstance().make(context, cardId);
        if (pair.first == 0 && pair.second != null) {
            return pair.second;
        }
        return null;
    }

    private Pair<Integer, Boolean> judgePinEnable(Context context, String cardid, int role) {
        Pair<Integer, JarJniApiProxy> proxyPair = JarMultiJniApiManager.getInstance().make(context, cardid);
        if (proxyPair != null && proxyPair.first == 0) {
            int residual = proxyPair.second.GetPinTryCount(role);
            int total = getPinTryMax(cardid, role);
            // Equality with the maximum means no failed tries are pending; when both are 0 the
            // pair still reads as enabled.
            if (residual == total) return Pair.create(0, true);
            else return Pair.create(0, false);
        } else {
            return Pair.create(-1, false);
        }
    }

    /**
     * Keys join card type and role as decimal text, e.g. type 1536 with role 1 gives "15361"; a
     * missing pair returns 0.
     */
    private int getPinTryCountByTypeAndRole(int role, int cardType) {
        if (cardPinCountMap == null) {
            initCardPinCountMap();
        }
        if (cardPinCountMap.containsKey("" + cardType + role)) {
            return cardPinCountMap.get("" + cardType + role);
        }
        return 0;
    }

    private void initCardPinCountMap() {
        // Users get 5 tries and admins 10 for each listed type, except type 1536, which has only a
        // user entry with 6 tries.
        if (cardPinCountMap == null) {
            cardPinCountMap = new HashMap<>();
            cardPinCountMap.put("535" + PinTryConstant.ROLE_USER, PinTryConstant.PIN_TRYCOUNT_DEFAULT);
            cardPinCountMap.put("535" + PinTryConstant.ROLE_ADMIN, PinTryConstant.PIN_TRYCOUNT_ADMIN);
            cardPinCountMap.put("531" + PinTryConstant.ROLE_USER, PinTryConstant.PIN_TRYCOUNT_DEFAULT);
            cardPinCountMap.put("531" + PinTryConstant.ROLE_ADMIN, PinTryConstant.PIN_TRYCOUNT_ADMIN);
            cardPinCountMap.put("512" + PinTryConstant.ROLE_USER, PinTryConstant.PIN_TRYCOUNT_DEFAULT);
            cardPinCountMap.put("512" + PinTryConstant.ROLE_ADMIN, PinTryConstant.PIN_TRYCOUNT_ADMIN);
            cardPinCountMap.put("528" + PinTryConstant.ROLE_USER, PinTryConstant.PIN_TRYCOUNT_DEFAULT);
            cardPinCountMap.put("528" + PinTryConstant.ROLE_ADMIN, PinTryConstant.PIN_TRYCOUNT_ADMIN);
            cardPinCountMap.put("" + PinTryConstant.CARDTYPE_ACRED3 + PinTryConstant.ROLE_USER, PinTryConstant.PIN_TRYCOUNT_ACRED3);
            cardPinCountMap.put("" + 1792 + PinTryConstant.ROLE_USER, PinTryConstant.PIN_TRYCOUNT_DEFAULT);
            cardPinCountMap.put("" + 1792 + PinTryConstant.ROLE_ADMIN, PinTryConstant.PIN_TRYCOUNT_ADMIN);
        }
    }

    /**
     * Role values and per-role try limits used to build the table of keys and counts.
     */
    interface PinTryConstant {
        int PIN_TRYCOUNT_DEFAULT = 5;
        int PIN_TRYCOUNT_ADMIN = 10;
        int PIN_TRYCOUNT_ACRED3 = 6;
        int CARDTYPE_ACRED3 = 1536;
        int ROLE_USER = 1;
        int ROLE_ADMIN = 17;
    }

}
