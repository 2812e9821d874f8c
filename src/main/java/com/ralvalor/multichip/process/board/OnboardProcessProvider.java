/*
 * Chip-process provider that lists at most one chip, the OnboardDoubleSystemChipBinder singleton,
 * only while judgeConnectSystemService reports a connection.
 */
package com.ralvalor.multichip.process.board;

import android.os.Bundle;

import com.ralvalor.multichip.process.SupperProcessProvider;

import java.util.ArrayList;

/**
 * 板载芯片进程的Provider: 连接到系统服务时交出板载芯片
 */
public class OnboardProcessProvider extends SupperProcessProvider {

    @Override
    protected ArrayList<Bundle> getJniApiBinders() {
        ArrayList<Bundle> list = new ArrayList<>();
        if (OnboardDoubleSystemChipBinder.judgeConnectSystemService(getContext())) {
            Bundle bundle = new Bundle();
            // This bundle carries only "Binder" and no "JniApiParam", so readers that look up the
            // parameter get null for it.
            bundle.putBinder("Binder", OnboardDoubleSystemChipBinder.getInstance(getContext()));
            list.add(bundle);
        }
        return list;
    }
}
