/*
 * Serves as the binder that gathers chip information from several content providers and returns it
 * to remote callers. getMultiJniApi first builds a list of chip process names: onboard, TF,
 * bluetooth key and covered card. Which names appear depends on the device model lists, granted
 * permissions and bluetooth state. Each name is mapped to a provider authority, and all of them
 * are queried in parallel on a shared cached thread pool, waiting up to ten seconds on a latch.
 * Results are cached for one second and saved to shared preferences on a pool thread. callMethod
 * offers makeByType, which queries only the process for one requested card type, and a single
 * instance holds the cache, the onboard-chip state and one bluetooth receiver.
 */
package com.ralvalor.multichip;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvalor.jar.forcallprovider.ForCallProvider;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.bluetooth.BluetoothKeyProcessProvider;
import com.ralvalor.multichip.process.bluetooth.BluetoothKeyProcessService;
import com.ralvalor.multichip.process.board.OnboardProcessProvider;
import com.ralvalor.multichip.process.coveredcard.CCProcessProvider;
import com.ralvalor.multichip.process.tfcard.TFProcessProvider;
import com.ralvalor.multichip.utils.PermissionUtil;
import com.ralvalor.multichip.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 跨进程调用协议 提供对外获取各类芯片信息的接口
 *
 */

public class GetMultiJniApiBinder extends IGetMultiJniApi.Stub {
    private static final String NAME_PROCESS_ONBOARD = "onboard";
    private static final String NAME_PROCESS_TF = "TF";
    private static final String NAME_PROCESS_CC = "CC";
    private static final String NAME_PROCESS_BLUETOOTH = "bluetooth";
    
    /**
     * Maps each process name used in this class to the fully qualified class name of its provider;
     * convertToProviderName uses the value both as the component class to look up and as the
     * fallback authority.
     */
    private static HashMap<String, String> providerNameMap = new HashMap<>();
    /**
     * Seconds, not milliseconds: both latch waits pass it with TimeUnit.SECONDS.
     */
    private static final int WAIT_TIMEOUT = 10;
    private static ArrayList<String> hasChipDevList = new ArrayList<>();    // 已知带板载芯片的手机型号
    private static ArrayList<String> hasNotTFDevList = new ArrayList<>();   // 没有TF卡的手机型号
    
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile GetMultiJniApiBinder instance;
    private Context context;
    /**
     * Shared by the parallel provider queries, the single-type query and the save task; a cached
     * pool creates threads as needed and reuses idle ones.
     */
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Elapsed-realtime moment the last full query finished; because it starts at 0, only a first
     * call made within one second of boot would be short-circuited.
     */
    private long lastCall = 0;
    
    /**
     * Keeps the application context so the singleton does not hold a shorter-lived context,
     * falling back to the given one when getApplicationContext returns null.
     */
    private GetMultiJniApiBinder(Context context) {
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * The context passed on the first call is the one kept; contexts passed on later calls are
     * ignored.
     */
    public static GetMultiJniApiBinder getInstance(Context context) {
        if (instance == null) {
            synchronized (GetMultiJniApiBinder.class) {
                if (instance == null) {
                    instance = new GetMultiJniApiBinder(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * Cache of the last full query, read and replaced only inside the synchronized getMultiJniApi.
     */
    List<Bundle> lastResult = new ArrayList<>();
    /**
     * Synchronized on the instance, so a second caller waits for a running query and then gets the
     * cached list if it arrives within a second of that query's completion.
     */
    @Override
    public synchronized List<Bundle> getMultiJniApi() throws RemoteException {
        Log.w("GetAll", " getMultiJniApi start: ");
        long curCall = SystemClock.elapsedRealtime();
        // Calls within one second of the previous completion return the same list instance, which
        // nothing changes once it is handed out.
        if (curCall - lastCall < 1000) {// 1000毫秒内重复调用则返回上次的结果
                return lastResult;
        }
        // This call's own list: a worker that answers after the wait adds to it, not to a list
        // already handed out.
        final List<Bundle> result = new ArrayList<>();
        List<String> chipProcessList = getChipProcessList();
        // One count per listed process; names that map to no provider count down at once, so the
        // wait does not run to the timeout because of them.
        final CountDownLatch latch = new CountDownLatch(chipProcessList.size());
        for (String chipProcess : chipProcessList) {
            final String name = convertToProviderName(chipProcess);
            if (TextUtils.isEmpty(name)) {
                latch.countDown();
                continue;
            }
            cachedThreadPool.execute(new Runnable() {
                
                @Override
                public void run() {
                    // The resolved name is used directly as the provider authority.
                    Uri uri = Uri.parse("content://" + name);
                    ContentResolver contentResolver = context.getContentResolver();
                    // 调用方法
                    Bundle bundleResult = null;
                    try {
                        // Each provider is asked to run its GetJniApiBinder method with an empty
                        // argument and no extras; an exception leaves bundleResult null, so that
                        // provider adds nothing.
                        bundleResult = contentResolver.call(uri, "GetJniApiBinder", "", null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (bundleResult != null) {
                        int ret = bundleResult.getInt("ret");
                        if (ret == 0) {
                            ArrayList<Bundle> bundle = bundleResult.getParcelableArrayList("result");
                            if (bundle != null) {
                                for (Bundle singleBundle : bundle) {
                                    // The class loader must be set before getParcelable so the
                                    // JniApiParam parcelable can be unmarshalled; bundles without
                                    // that entry are skipped.
                                    singleBundle.setClassLoader(JniApiParam.class.getClassLoader());
                                    if (singleBundle.getParcelable("JniApiParam") != null) {
                                        // 多个线程同时写入结果列表
                                        synchronized (result) {
                                            result.add(singleBundle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    latch.countDown();
                }
            });
        }

        //阻塞等待
        try {
            // After ten seconds the method returns whatever has been collected; tasks still
            // running add only to this call's own list afterwards.
            latch.await(WAIT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (result) {
            // Copies under the same lock the workers add under, so a late worker cannot change the
            // list while it is being copied.
            lastResult = new ArrayList<>(result);
        }
        
        // Stamped after the wait, so the one-second window counts from completion: a query ending
        // at 5000 ms serves its cached result to calls made up to 5999 ms.
        lastCall = SystemClock.elapsedRealtime();
        Log.w("GetAll", " getMultiJniApi end: ");
        // A copy is handed to the save thread.
        saveJniApiParam(lastResult);
        return lastResult;
    }
    
    /**
     * Dispatches on the bundle's method string; a null bundle returns null, and a missing method
     * or any method other than makeByType returns ret -10027.
     */
    @Override
    public Bundle callMethod(Bundle bundle) throws RemoteException {
        if (bundle == null) {
            return null;
        }
        if (bundle.containsKey("method")) {
            String method = bundle.getString("method");
            if ("makeByType".equals(method)) {
                return makeByType(bundle);
            }
        }

        Bundle result = new Bundle();
        result.putInt("ret", -10027);
        return result;
    }
    
    /**
     * {
        "method": "makeByType",// 调用的方法名
        "cardType": type, // type: 1 板载, 2 TF, 4 蓝牙, 8 贴膜卡
     }

     ----------------------------------结果----------------------------
     接口的返回值
    {
        "ret": 0,
        "BundleList":  "xxxxx"//bundle对应的字段结构和类
        //[bundle1, bundle2]
     }
     ret:返回码,code
     */
    private Bundle makeByType(Bundle bundle) {
        ArrayList<JniApiParam> paramList = new ArrayList<>();
        // A missing cardType reads as 0, which matches no branch and leaves list null.
        int cardType = bundle.getInt("cardType");
        List<String> list = null;
        // Type codes are 1 onboard, 2 TF, 4 bluetooth key and 8 covered card; for example, 2 on a
        // model not in hasNotTFDevList yields the list [TF].
        if (cardType == 1) {
            list = getOnboardChipProcessList();
        } else if (cardType == 2) {
            list = getTFChipProcessList();
        } else if (cardType == 4) {
            list = getBluekeyChipProcessList();
        } else if (cardType == 8) {
            list = getCoveredCardProcessList();
        }

        String processName = "";
        if (null != list && list.size() > 0) {
            // Only the first entry is used; each per-type list holds at most one name.
            processName = list.get(0);
        }

        Bundle result = new Bundle();
        // ret is 0 in both branches, so an unknown type or an unavailable chip shows only as an
        // empty BundleList.
        if (!TextUtils.isEmpty(processName)) {
            processName = convertToProviderName(processName);
            ArrayList<Bundle> resultList = getMultiJniApiByType(processName);
            result.putInt("ret", 0);
            result.putParcelableArrayList("BundleList", resultList);
        } else {
            result.putInt("ret", 0);
            result.putParcelableArrayList("BundleList", paramList);
        }
        return result;
    }
    
    /**
     * Synchronized, so per-type queries run one at a time; on timeout a copy of what was collected
     * is returned, and what the worker adds later is dropped.
     */
    private synchronized ArrayList<Bundle> getMultiJniApiByType(final String providerName) {
        // Same provider call and filtering as the workers in getMultiJniApi, but with a single
        // latch count for one provider.
        final ArrayList<Bundle> resultList = new ArrayList<>();
        if (TextUtils.isEmpty(providerName)) {
            return resultList;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                Uri uri = Uri.parse("content://" + providerName);
                ContentResolver contentResolver = context.getContentResolver();
                // 调用方法
                Bundle bundleResult = null;
                try {
                    bundleResult = contentResolver.call(uri, "GetJniApiBinder", "", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bundleResult != null) {
                    int ret = bundleResult.getInt("ret");
                    if (ret == 0) {
                        ArrayList<Bundle> bundle = bundleResult.getParcelableArrayList("result");
                        if (bundle != null) {
                            for (Bundle singleBundle : bundle) {
                                singleBundle.setClassLoader(JniApiParam.class.getClassLoader());
                                if (singleBundle.getParcelable("JniApiParam") != null) {
                                    synchronized (resultList) {
                                        resultList.add(singleBundle);
                                    }
                                }
                            }
                        }
                    }
                }
                latch.countDown();
            }
        });

        //阻塞等待
        try {
            latch.await(WAIT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (resultList) {
            return new ArrayList<>(resultList);
        }
    }
    /**
     * 获取所有芯片的进程
     */
    private List<String> getChipProcessList () {
        // The order is onboard, TF, bluetooth key, covered card, so the list holds at most four
        // names and each appears at most once.
        ArrayList<String> result = new ArrayList<>();
        // 获取板载芯片列表
        result.addAll(getOnboardChipProcessList());
        // 获取TF卡芯片列表
        result.addAll(getTFChipProcessList());
        // 获取蓝牙密钥芯片列表
        result.addAll(getBluekeyChipProcessList());
        // 获取贴膜卡芯片列表
        result.addAll(getCoveredCardProcessList());
        return result;
    }

    // 板载
    private static final int FLAG_ONBOARD_CHIP_EXIST = 1;
    private static final int FLAG_ONBOARD_CHIP_NOT_EXIST = -1;
    private static final int FLAG_ONBOARD_CHIP_UNKNOW = 0;
    /**
     * Per-instance cache of whether the onboard chip exists, read and written only in the
     * synchronized getOnboardChipProcessList.
     */
    private int onboardChipIsExist = FLAG_ONBOARD_CHIP_UNKNOW;

    /**
     * 获取板载芯片
     */
    private synchronized List<String> getOnboardChipProcessList() {
        ArrayList<String> list = new ArrayList<>();
        if (onboardChipIsExist == FLAG_ONBOARD_CHIP_NOT_EXIST) {
            return list;
        }
        // Within this class the flag only moves from unknown to exist, so the onboard process is
        // listed on every call; a model in hasChipDevList only skips the model check on later
        // calls.
        if (onboardChipIsExist == FLAG_ONBOARD_CHIP_EXIST) {
            list.add(NAME_PROCESS_ONBOARD);
        } else if (onboardChipIsExist == FLAG_ONBOARD_CHIP_UNKNOW) {
            boolean flag = checkCurDevIsKnownHasChip();
            if (flag) {
                onboardChipIsExist = FLAG_ONBOARD_CHIP_EXIST;
            }
            list.add(NAME_PROCESS_ONBOARD);
        }
        return list;
    }

    /**
     * 获取TF芯片
     */
    private List<String> getTFChipProcessList() {
        String model = Build.MODEL;
        ArrayList<String> result = new ArrayList<>();
        // Matches the exact Build.MODEL string; for example, a device reporting ACTOMA ACE gets no
        // TF entry, and every other model gets one.
        if (hasNotTFDevList.contains(model)) {
            return result;
        }
        result.add(NAME_PROCESS_TF);
        return result;
    }

    /**
     * 获取贴膜卡芯片
     */
    private List<String> getCoveredCardProcessList() {
        ArrayList<String> result = new ArrayList<>();
        List<String> permissions = new ArrayList<>();
        permissions.add("android.permission.READ_SMS");
        permissions.add("android.permission.SEND_SMS");
        permissions.add("android.permission.RECEIVE_SMS");
        permissions.add("android.permission.READ_CONTACTS");
        permissions.add("android.permission.WRITE_CONTACTS");
        // Covered card is listed only when none of these five SMS and contacts permissions is
        // denied; a single denied permission leaves the list empty.
        List<String> deniedPermissions = PermissionUtil.getDeniedPermissions(context, permissions);
        if (deniedPermissions.size() == 0) {
            result.add(NAME_PROCESS_CC);
        }
        return result;
    }

    /**
     * 获取蓝牙密钥芯片
     */
    private List<String> getBluekeyChipProcessList() {
        // Registers the bluetooth state receiver on first use, before the adapter is checked, so
        // it is in place even while bluetooth is off.
        registerBluetoothListener();
        // 获取蓝牙密钥列表
        ArrayList<String> result = new ArrayList<>();
        try {
            // On a device without bluetooth getDefaultAdapter returns null, and the resulting
            // exception is caught below, giving an empty list.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            int state = adapter.getState();
            // Only the off and turning-off states exclude the key; the on and turning-on states
            // both list it.
            if (state == BluetoothAdapter.STATE_OFF
                    || state == BluetoothAdapter.STATE_TURNING_OFF) {
                return result;
            }
            result.add(NAME_PROCESS_BLUETOOTH);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } catch (Throwable e) {
            return result;
        }
        return result;
    }

    // 判断当前型号手机是否是已知的存在板载芯片的手机型号
    private boolean checkCurDevIsKnownHasChip() {
        boolean flag = false;
        String model = Build.MODEL;
        // Exact, case-sensitive match of Build.MODEL against the static list.
        if (hasChipDevList.contains(model)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Stays 0 until the receiver is registered; the guard limits registration to one time per
     * instance.
     */
    private int bluetoothFlag = 0;
    
    private synchronized void registerBluetoothListener() {
        if (bluetoothFlag != 0) {
            return;
        }
        bluetoothFlag = 1;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on the kept context; nothing in this class unregisters it.
        context.registerReceiver(bluetoothReceiver, filter);
    }
    
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which is no bluetooth state, so such intents do nothing.
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            if (BluetoothAdapter.STATE_OFF == blueState) {
                
                // When bluetooth is fully off, an explicit intent stops the bluetooth key process
                // service in this app's own package; all other states are ignored.
                Intent i = new Intent();
                i.setClassName(context.getPackageName(),
                        BluetoothKeyProcessService.class.getName());
                context.stopService(i);
            } 
        }

    };
    static {
        // 添加当前型号手机是已知有板载芯片模组的手机型号
        hasChipDevList.add("ACTOMA ACE");
        hasChipDevList.add("HUAWEI eH880");

        hasNotTFDevList.add("ACTOMA ACE");
        
        // These class names also serve as authorities when no calling package is found.
        providerNameMap.put(NAME_PROCESS_ONBOARD, OnboardProcessProvider.class.getName());
        providerNameMap.put(NAME_PROCESS_TF, TFProcessProvider.class.getName());
        providerNameMap.put(NAME_PROCESS_BLUETOOTH, BluetoothKeyProcessProvider.class.getName());
        providerNameMap.put(NAME_PROCESS_CC, CCProcessProvider.class.getName());
        
    }
    
    private String convertToProviderName(String chipProcess) {
        // Empty input yields an empty name, which both callers treat as having no provider.
        if (TextUtils.isEmpty(chipProcess)) {
            return "";
        }
        // With a package from ForCallProvider.getCallPkg, the provider with the mapped class name
        // in that package is looked up and its declared authority is used. Without a package, or
        // when the lookup fails or gives no authority, the mapped class name is used. For example,
        // TF with package p looks up ComponentName(p, TFProcessProvider's class name).
        String pkgName = ForCallProvider.getCallPkg(context);
        if (TextUtils.isEmpty(pkgName)) {
            return providerNameMap.get(chipProcess);
        }

        PackageManager pm = context.getPackageManager();
        ComponentName cn = new ComponentName(pkgName, providerNameMap.get(chipProcess));
        String authority = "";
        try {
            ProviderInfo pi = pm.getProviderInfo(cn, PackageManager.GET_META_DATA);
            authority = pi.authority;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(authority)) {
            return providerNameMap.get(chipProcess);
        }
        return authority;
    }
    
    /**
     * 使用线程保存所有
     */
    private void saveJniApiParam(List<Bundle> list) {
        final List<Bundle> saveList = new ArrayList<>();
        saveList.addAll(list);
        // Runs on the pool, so getMultiJniApi returns without waiting for the preference writes.
        cachedThreadPool.execute(new Runnable() {

            @Override
            public void run() {
                for (Bundle bundle : saveList) {
                    JniApiParam param = bundle.getParcelable("JniApiParam");
                    if (param != null) {
                        // Stores each param's cardId and chipType through SharedPreferencesUtil,
                        // one entry per bundle in list order.
                        SharedPreferencesUtil.saveCardIdAndType(context, param.cardId, param.chipType);
                    }
                }
            }
        });
    }

}
