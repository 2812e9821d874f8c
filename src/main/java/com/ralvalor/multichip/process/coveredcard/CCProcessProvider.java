/*
 * Chip-process provider that lists the process's single CCJniApiBinder, only when its
 * getJniApiParam finds a card; otherwise the list is empty.
 */
package com.ralvalor.multichip.process.coveredcard;

import android.os.Bundle;

import com.ralvalor.multichip.process.SupperProcessProvider;

import java.util.ArrayList;

/**
 * 贴膜卡进程的Provider: 打开贴膜卡成功时交出其JNI API
 */
public class CCProcessProvider extends SupperProcessProvider {

    @Override
    protected ArrayList<Bundle> getJniApiBinders() {
        ArrayList<Bundle> list = new ArrayList<>();
        addJniApiBinder(list, CCJniApiBinder.getInstance(getContext()));
        return list;
    }
}
