package com.ralvalor.skfapi;
parcelable EccCipherBlob;
