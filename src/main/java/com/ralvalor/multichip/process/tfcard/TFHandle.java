/*
 * Tracks algorithm-chip TF cards. Scans each candidate SD path, creating or reusing an
 * XdjaTFBinder cached per path, and reports at most one chip as a Bundle of its binder and
 * ChipParam. A "getChipInfo" start command answers the caller through a CallBackInfo callback and
 * records the caller's binder. A receiver registered once on the application context reacts to
 * media mount, remove and eject events by rescanning, reconciling the tfInfoBundleList cache by
 * uniqueID, and broadcasting action_tf_mounted or action_tf_removed with the cached list under
 * tag_current_tf.
 */
package com.ralvalor.multichip.process.tfcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ralvalor.multichip.CallBackInfo;
import com.ralvalor.multichip.ISkfChip;
import com.ralvalor.multichip.param.ChipParam;
import com.ralvalor.multichip.process.IChipParamChangeListener;
import com.ralvalor.multichip.process.SupperChipBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class TFHandle implements IChipParamChangeListener {
    public static final String action_tf_removed= "com_ralvalor_safekeyservice_tf_removed";
    public static final String action_tf_mounted= "com_ralvalor_safekeyservice_tf_mounted";
    public static final String tag_current_tf="tag_current_safe_tf";

    /**
     * Holds callers' binders from getChipInfo, each added at most once.
     */
    private ArrayList<IBinder> chipParamChangeBinderList = new ArrayList<IBinder>();
    private final String tag = "XdjaTFProcessService";
    /**
     * Cache of the chips last reported. It is replaced on each getChipInfo and reconciled on media
     * events.
     */
    ArrayList<Bundle> tfInfoBundleList = new ArrayList<Bundle>();

    /**
     * Keyed by SD path. Entries are added once and never removed here, so a path keeps its binder
     * after the card is gone.
     */
    private HashMap<String, SupperChipBinder> tfBinderMap = new HashMap<>();
    private static volatile TFHandle instance;
    private boolean tfEventReceiverRegistered = false;

    private TFHandle() {
        super();
    }

    public static  TFHandle getInstance(){
        if(instance == null ){
            synchronized (TFHandle.class){
                if(instance == null ){
                    instance = new TFHandle();
                }
            }
        }
        return instance;
    }


    /**
     * A null intent is ignored, and 0 is returned in every case.
     */
    public int handleOnStartCommand(Context context, Intent intent, int flags, int startId) {
        if(null != intent) {
            actionHandle(context, intent);
            registerTFEventReceiver(context);
        }
        return 0;
    }


    /**
     * The flag keeps the receiver from being registered twice. The "file" scheme is required
     * because media broadcasts carry a file: data URI, and a filter without a scheme would not
     * match them.
     */
    private void registerTFEventReceiver(Context context) {
        if (tfEventReceiverRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addDataScheme("file");
        context.getApplicationContext().registerReceiver(tfCardEventReceiver, intentFilter);
        tfEventReceiverRegistered = true;
        Log.i(tag,"registerTFEventReceiver");
    }

    private void actionHandle(Context context, Intent intent) {
        String actionValue = intent.getAction();

        // An intent with no action throws NullPointerException here.
        if(actionValue.equals("getChipInfo")){
            actionGetChipInfoHandle(context, intent);
        }
    }

    private void actionGetChipInfoHandle(Context context, Intent intent) {
        String latchTag = intent.getStringExtra("latchTag");
        Bundle bundle = intent.getBundleExtra("bundle");
        // The start intent must carry a "bundle" extra holding a "binder" entry.
        IBinder binder = bundle.getBinder("binder");
        Log.v("testBinder", "TF latchTag: " + latchTag);
        try{
            // The scan runs twice, once for the callback and again for the cache, so the two lists
            // can differ if the cards change between the scans.
            tfInfoBundleList = getCurrentTFCardInfo(context);
            CallBackInfo.Stub.asInterface(binder).callBack(latchTag, TFHandle.class.getName(), tfInfoBundleList);
        }catch (RemoteException e){
            e.printStackTrace();
        }
        tfInfoBundleList = getCurrentTFCardInfo(context);
        if(!chipParamChangeBinderList.contains(binder)){
            chipParamChangeBinderList.add(binder);
        }
    }

    @Override
    public void change(ChipParam chipParam) {
    }

    /**
     * 查询当前TF卡中的算法卡，找到第一个未记录的芯片后即返回
     *
     * @return
     */
    public ArrayList<Bundle> getCurrentTFCardInfo(Context context){
        if(null != context){
            registerTFEventReceiver(context);
        }
        ArrayList<Bundle> bundleList = new ArrayList<>();
        List<String> tfcardPaths = TFCardUtils.getSuspicionSDCardPath(context);
        if (tfcardPaths.size() > 0){
            ISkfChip chipBinder = null;
            ChipParam chipParam = null;
            for (String tfcardPath: tfcardPaths) {
                Log.i(tag, "sdcardPath: "+tfcardPath);
                chipBinder = handleChipBinder(context, tfcardPath);
                chipParam = null;
                try {
                    Log.i(tag, "get chip param");
                    chipParam = chipBinder.getChipParam();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if(null != chipParam) {
                    if(!isChipGetted(bundleList, chipParam)){
                        Bundle bundle = new Bundle();
                        bundle.putBinder("Binder", chipBinder.asBinder());
                        bundle.putParcelable("ChipParam", chipParam);
                        bundleList.add(bundle);
                        break;
                    }
                }
            }
        }
        return bundleList;
    }

    /**
     * uniqueID is compared case-insensitively here.
     */
    private boolean isChipGetted(ArrayList<Bundle> bundleList, ChipParam chipParam) {
        ChipParam chipParamInList;
        boolean res = false;
        for (Bundle bundle:bundleList){
            chipParamInList = bundle.getParcelable("ChipParam");
            if(null != chipParamInList){
                if(chipParam.uniqueID.equalsIgnoreCase(chipParamInList.uniqueID)){
                    res = true;
                    break;
                }
            }
        }
        Log.i(tag,"checkChipIsGetted res： "+res);
        Log.i(tag,"bundleList size： "+bundleList.size());
        return  res;
    }

    /**
     * On the first call for a path, a binder is created and registered with this handler as its
     * change listener; later calls reuse it.
     */
    private ISkfChip handleChipBinder(Context context, String tfcardPath) {
        Log.i(tag, "handleChipBinder path: "+tfcardPath);
        SupperChipBinder chipBinder = tfBinderMap.get(tfcardPath);
        Log.i(tag, "handleChipBinder chipBinder: "+chipBinder);
        if(chipBinder == null){
            chipBinder = createSkfChip(context, tfcardPath);
            chipBinder.regist(this);
            tfBinderMap.put(tfcardPath, chipBinder);
        }

        return  chipBinder;
    }


    private SupperChipBinder createSkfChip(Context context, String tfcardPath) {
        return new XdjaTFBinder(context, tfcardPath);
    }


    private BroadcastReceiver tfCardEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(tag, "xdjatfprocessService BroadcastReceiver" );
            // Eject and removed share one handler; mounted is checked separately.
            if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction()) || Intent.ACTION_MEDIA_REMOVED.equals(intent.getAction())) {
                Log.v(tag, "tf卡移除" );
                handleMediaRemoved(context);
            }
            if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                Log.v(tag, "tf卡被挂载" );
                handleMediaMounted(context);
            }
        }
    };
    
    /**
     * Does nothing when no chip was cached. Otherwise it rescans, drops chips that are no longer
     * present, and broadcasts the cache.
     */
    void handleMediaRemoved(Context context) {
        if(tfInfoBundleList.size() > 0){// 之前有TF卡插入
            List<Bundle> currentTFInfoBundleList = getCurrentTFCardInfo(context);
            updateTFInfoInCache(currentTFInfoBundleList);
            Log.i(tag,"handleMediaRemoved, sendTFInfoChangeBroadcast");
            sendTFInfoChangeBroadcast(context, action_tf_removed, tfInfoBundleList);
        }
    }

    /**
     * There are three cases: chips found with an empty cache are added as they are, chips found
     * with a non-empty cache are reconciled, and no chips clears the cache. Each case broadcasts
     * action_tf_mounted, the last with an empty list.
     */
    void handleMediaMounted(Context context) {
        List<Bundle> currentTFInfoBundleList = getCurrentTFCardInfo(context);
        
        if(!currentTFInfoBundleList.isEmpty()){// 有算法卡插入
            if(tfInfoBundleList.isEmpty()){// 之前没有算法卡插入
                tfInfoBundleList.addAll(currentTFInfoBundleList);
                sendTFInfoChangeBroadcast(context, action_tf_mounted, tfInfoBundleList);
            } else {// 之前有算法卡插入
                updateTFInfoInCache(currentTFInfoBundleList);
                sendTFInfoChangeBroadcast(context, action_tf_mounted, tfInfoBundleList);
            }
        } else {// 没有算法卡插入
            tfInfoBundleList.clear();
            sendTFInfoChangeBroadcast(context, action_tf_mounted, new ArrayList<Bundle>(0));
        }
    }
    
    private void sendTFInfoChangeBroadcast(Context context, String action, ArrayList<Bundle> tfInfoBundleList) {
        Intent tfInfoChangeIntent = new Intent();
        tfInfoChangeIntent.setAction(action);
        tfInfoChangeIntent.putParcelableArrayListExtra(tag_current_tf, tfInfoBundleList);
        context.sendBroadcast(tfInfoChangeIntent);

    }
    
    /**
     * 从缓存集合中删除或添加tf芯片信息
     * @param currentTFInfoBundleList
     */
    private void updateTFInfoInCache(List<Bundle> currentTFInfoBundleList) {
        HashMap<String, Bundle> currentInfoMap = new HashMap<String, Bundle>();
        ChipParam chipParam = null;
        for (Bundle bundle :currentTFInfoBundleList ) {
            chipParam = bundle.getParcelable("ChipParam");
            if(null != chipParam) {
                currentInfoMap.put(chipParam.uniqueID, bundle);
            }
        }

        int cacheListSize = tfInfoBundleList.size();
        Bundle bundle = null;
        // 缓存内芯片在当前卡内移除时，删除缓存内芯片的信息
        for(int i = cacheListSize-1; i >= 0; i--) {
            bundle = tfInfoBundleList.get(i);
            chipParam = bundle.getParcelable("ChipParam");
            if(null != chipParam){
                if(null == currentInfoMap.get(chipParam.uniqueID)){
                    tfInfoBundleList.remove(i);
                }
            }
        }

        HashMap<String, Bundle> tfInfoInCacheMap = new HashMap<>();
        for (Bundle bundlein :tfInfoBundleList
                ) {
            chipParam = bundlein.getParcelable("ChipParam");
            if(null != chipParam) {
                tfInfoInCacheMap.put(chipParam.uniqueID, bundlein);
            }
        }

        // 在当前卡中添加缓存内没有的芯片信息
        for (Bundle bundlein :currentTFInfoBundleList
                ) {
            chipParam = bundlein.getParcelable("ChipParam");
            if(null != chipParam) {
                if (null == tfInfoInCacheMap.get(chipParam.uniqueID)) {
                    tfInfoBundleList.add(bundlein);
                }
            }
        }
    }
}
