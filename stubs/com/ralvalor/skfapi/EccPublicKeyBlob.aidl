package com.ralvalor.skfapi;
parcelable EccPublicKeyBlob;
