#!/bin/bash
# Called by Maven before compiling: unpacks the AARs copied into target/aar (their classes into
# target/classes), then makes R.java and target/app.ap_ with Debian's aapt from the app's,
# Capacitor's and the AARs' resources. app.torririo.ayurhermes keeps its checked-in R.java.
set -e
cd "$(dirname "$0")/target"
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  [ ! -d $d/res ] && continue
  # aapt v1 against API 29 knows neither the <id/> shorthand nor android:lStar (API 31).
  [ ! -f $d/res/values/values.xml ] || sed -i -e 's/<id name=/<item type="id" name=/' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' $d/res/values/values.xml
  res+=(-S $d/res)
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A ../src/main/assets -A $cap/assets \
  -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages $pkgs -F app.ap_
