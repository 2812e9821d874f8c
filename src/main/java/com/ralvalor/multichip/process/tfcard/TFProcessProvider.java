/*
 * Chip-process provider that builds a new TFJniApiBinder for each candidate storage root on every
 * call; only roots where a card opens and reports device info are listed.
 */
package com.ralvalor.multichip.process.tfcard;

import android.os.Bundle;

import com.ralvalor.multichip.process.SupperProcessProvider;

import java.util.ArrayList;

/**
 * TF卡进程的Provider: 每张找到的TF卡一个JNI API
 */
public class TFProcessProvider extends SupperProcessProvider {

    @Override
    protected ArrayList<Bundle> getJniApiBinders() {
        ArrayList<Bundle> list = new ArrayList<>();
        for (String tfcardPath : TFCardUtils.getSuspicionSDCardPath(getContext())) {
            addJniApiBinder(list, new TFJniApiBinder(getContext(), tfcardPath));
        }
        return list;
    }
}
