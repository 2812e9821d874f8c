/*
 * Serves the covered card as chip type 8 through the SupperJniApiBinder base, fetching its
 * CCJniApi from CCCacheManager on every access. Opening goes through CCHandleInit.openCard;
 * selfOpenDev, throttled by canUse to one attempt per 2 seconds, copies the device info into
 * lastDevInfo and notifies registered Messengers when the card id changes. callMethod intercepts
 * SM4, SetCardChangeListener and clearContainer and hands everything else to the base. isDevOnline
 * reopens after error codes -100 or -2 and clears the cache when the card still does not answer,
 * and handleSimAbsent closes the SE service, reports status -1 and kills the process.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.ralvalor.SafeKey.JNIAPI;
import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.multichip.jniapi.JarMultiChipStatusManager;
import com.ralvalor.multichip.param.JniApiParam;
import com.ralvalor.multichip.process.SupperJniApiBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CCJniApiBinder extends SupperJniApiBinder {
	public static final String TAG = "CCJniApiBinderTag";

    private CCJniApi ccJniApi = null;
	private Context context;
	private static volatile CCJniApiBinder instance = null;
	
	/**
	 * Unlike CCHandleInit, a null context returns null instead of throwing.
	 */
	public static CCJniApiBinder getInstance(Context context){
		if(context == null)
			return null;
		if(instance == null){
			synchronized (CCJniApiBinder.class) {
				if(instance == null){
					instance = new CCJniApiBinder(context);
				}
			}
		}
		return instance;
	}
	private CCJniApiBinder(Context context) {
		super(context);
		this.context = context;
	}

	protected JNIAPI getApi(){
        return getCCJniApi();
    }

    /**
     * Looked up again on every call, so once CCCacheManager.clear() runs, the next call gets
     * whatever the cache supplies then.
     */
    private CCJniApi getCCJniApi(){
        ccJniApi = CCCacheManager.getInstance().getCCJniApi(context);

        return ccJniApi;
    }

    /**
     * Returns null when openCard fails for any reason (SIM not ready, null api, timeout or
     * unsupported); otherwise it returns the base result.
     */
    public JniApiParam getJniApiParam() {

        //强制尝试打开设备。
        int ret = CCHandleInit.getInstance(context).openCard(getCCJniApi());
        if( ret!= 0 ){
            return null;
        }
        return super.getJniApiParam();
    }

    /**
     * Snapshot of the last reported card; only its cardid is compared to decide whether listeners
     * are told.
     */
    XDJA_DEVINFO lastDevInfo = new XDJA_DEVINFO();
    @Override
    protected int selfOpenDev() throws RemoteException {
        // devInfo stays null unless this call finds a different card id, so reopening the same
        // card leaves it null. The method returns 0 in every case.
        devInfo = null;
        if(canUse()){
            int ret = CCHandleInit.getInstance(context).openCard(getCCJniApi());
			if(ret == 0){
                XDJA_DEVINFO ccDevInfo = CCHandleInit.getInstance(context).mDevInfo;
                if(!Arrays.equals(lastDevInfo.cardid,ccDevInfo.cardid)
                        ){
                    // The arrays are copied so that a later refill of CCHandleInit.mDevInfo does
                    // not silently change the snapshot sent to listeners.
                    lastDevInfo.cardid = Arrays.copyOf(ccDevInfo.cardid, ccDevInfo.cardid.length);
                    lastDevInfo.cardtype = ccDevInfo.cardtype;
                    lastDevInfo.cosver = Arrays.copyOf(ccDevInfo.cosver, ccDevInfo.cosver.length);
                    lastDevInfo.reserve = ccDevInfo.reserve;
                    devInfo = lastDevInfo;
					notifyListenerChange();
                }
			}
        }
        return 0;
    }

    @Override
    protected boolean isDevOnline(int errcode) throws RemoteException {
        // Only these two codes trigger a reopen. If the probe then returns 0, the caller should
        // repeat its operation, as SM4 does. The reopen inside selfOpenDev is skipped when canUse
        // was already claimed within the last 2 seconds.
        if(errcode == -100 || errcode == -2){
            selfOpenDev();
            CCJniApi ccJniApi1 = (CCJniApi)getApi();
            if(ccJniApi1 != null && ccJniApi1.GetDevInfoPri(0,new XDJA_DEVINFO()) == 0){
                return true;
            }
            //设备已拔出
            CCCacheManager.getInstance().clear();
        }
        return false;
    }

    @Override
    protected int getChipType() {
        return 8;
    }

    /**
     * A bundle without "method", or with an unlisted method, goes to the base exactly as
     * UnlockPinUseUsn does.
     */
    public Bundle callMethod(Bundle bundle) throws RemoteException{


        if(bundle == null)
            return null;

        if(bundle.containsKey("method")){
            String method = bundle.getString("method");
            if("UnlockPinUseUsn".equals(method))
                return super.callMethod(bundle);
            else  if("SM4".equals(method)) {
                return SM4(bundle);
            }else if("SetCardChangeListener".equals(method)){
                return setCardChangeListener(bundle);
            }
            else if("clearContainer".equals(method)){
                // The cache is cleared only when the base call reports ret 0.
                Bundle ret = super.callMethod(bundle);
                if(ret.getInt("ret") == 0){
                    CCCacheManager.getInstance().clear();
                }
                return ret;
            }
        }

        return super.callMethod(bundle);

    }
    /**
     * CC提供保密接口
     */
    private Bundle SM4(Bundle bundle) {
        Bundle results = new Bundle();
        byte[] dataIn = bundle.getByteArray("dataIn");
        int dataLen = bundle.getInt("dataLen");
        int flag = bundle.getInt("flag");
        byte kID = bundle.getByte("kID");
        byte[] IV = bundle.getByteArray("IV");

        int ret = -10001;
        byte[] dataOut = new byte[dataLen];
        int[] MBData = new int[2];


        try {
            ret = getCCJniApi().SM4(dataIn,dataLen,flag,dataOut,MBData,kID,IV);

            if(isDevOnline(ret)){
                ret = getCCJniApi().SM4(dataIn,dataLen,flag,dataOut,MBData,kID,IV);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = -10001;
        }
        results.putInt("ret", ret);

        results.putByteArray("dataOut", dataOut);
        results.putByteArray("IV", IV);
        return results;
    }

    ArrayList<Messenger> messengerList = new ArrayList<>();
	/**
	 * Messengers are appended with no duplicate check, so a binder registered twice is notified
	 * twice. The reply is always an empty Bundle.
	 */
	private synchronized Bundle setCardChangeListener( Bundle param){

        Bundle result = new Bundle();
        IBinder binder = param.getBinder("Binder");
        if(binder != null){
            Messenger messenger = new Messenger(binder);
            messengerList.add(messenger);
        }
        return result;
    }
        volatile Boolean flag = true;
        /**
         * Returns true at most once per 2000 ms window. The first caller clears the flag and
         * starts a thread that restores it after 2 s; for example, calls at 0 s, 1 s and 2.5 s
         * return true, false and true.
         */
        synchronized boolean canUse(){
            if(flag) {
                flag = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(2000);
                        flag = true;
                    }
                }).start();
                return true;
            }

            return false;
        }

	/**
	 * Sends what=1 with lastDevInfo to each live Messenger and drops any whose binder has died,
	 * using iterator.remove so the list can shrink during the loop.
	 */
	private synchronized void notifyListenerChange(){
        Iterator<Messenger> iterator = messengerList.iterator();
        while (iterator.hasNext()) {
            Messenger messenger = iterator.next();
            if(messenger.getBinder().isBinderAlive()){
                Message msg = new Message();
                msg.what = 1;
                msg.obj = lastDevInfo;
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else{
                iterator.remove();
            }
        }
    }

	/**
	 * Steps run in order: clear devInfo, close the SE service, report status -1 for chip type 8,
	 * then exit. An exception in an earlier step skips the exit.
	 */
	void handleSimAbsent() {
		try {
            devInfo = null;
			getCCJniApi().getTMCAPI().CloseSEService();
			JarMultiChipStatusManager.getInstance().sendCardStatus(context, "", 8, -1);
			Log.w(TAG, "Sim state change to absent!Process exit!!!!");
			exitProcess();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	/**
	 * Stops the service first, then kills this process's own pid.
	 */
	private void exitProcess() {
		Intent intent = new Intent(context, CCProcessService.class);
		context.stopService(intent);
		 android.os.Process.killProcess(android.os.Process.myPid());
		 System.exit(0);
	}

}
