package com.ralvalor.multichip.param;
parcelable ChipParam;
