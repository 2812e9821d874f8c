package com.ralvalor.skfapi;
parcelable BlockCipherParam;
