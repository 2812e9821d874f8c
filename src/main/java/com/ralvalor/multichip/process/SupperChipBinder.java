/*
 * Abstract ISkfChip.Stub binder whose subclasses must supply registering and unregistering of
 * IChipParamChangeListener callbacks.
 */
package com.ralvalor.multichip.process;

import com.ralvalor.multichip.ISkfChip;

public abstract class SupperChipBinder extends ISkfChip.Stub {

  public abstract void regist (IChipParamChangeListener listener);

  public abstract void unRegist(IChipParamChangeListener listener);

}
