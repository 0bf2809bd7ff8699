#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and builds the resource package, the assets and
# the R classes of Capacitor and the AARs with Debian's aapt (run by Maven in generate-sources).
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<id name=|<item type="id" name=|' "$d/res/values/values.xml"
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p $t/assets $t/generated-sources/r
cp -r src/main/assets/. $cap/assets/native-bridge.js $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/reader.ap_ --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
