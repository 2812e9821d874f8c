package com.ralvalor.skfapi;
parcelable DevInfo;
