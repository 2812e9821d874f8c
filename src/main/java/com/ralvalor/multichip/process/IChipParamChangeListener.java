/*
 * Single-method callback receiving a ChipParam, registered through SupperChipBinder.
 */
package com.ralvalor.multichip.process;

import com.ralvalor.multichip.param.ChipParam;

/**
 * Desc: 监听ChipParam状态的变化
 */

public interface IChipParamChangeListener {
  public void change(ChipParam chipParam);
}
