/*
 * Chip-process provider whose list is always empty, so a GetJniApiBinder call answers ret 0 with
 * no chips.
 */
package com.ralvalor.multichip.process.bluetooth;

import android.os.Bundle;

import com.ralvalor.multichip.process.SupperProcessProvider;

import java.util.ArrayList;

/**
 * 蓝牙密钥进程的Provider: 尚无蓝牙密钥的实现, 返回空列表
 */
public class BluetoothKeyProcessProvider extends SupperProcessProvider {

    @Override
    protected ArrayList<Bundle> getJniApiBinders() {
        return new ArrayList<>();
    }
}
