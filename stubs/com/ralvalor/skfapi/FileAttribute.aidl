package com.ralvalor.skfapi;
parcelable FileAttribute;
