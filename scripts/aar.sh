#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into target/aar/{main,test}: its classes.jar goes into target/classes or
# target/test-classes. Then aapt packs the manifest and resources (with the AARs' resources that are read at run
# time) into target/runtime.ap_, which Robolectric loads through test_config.properties.
set -euo pipefail
cd target
for scope in main test; do
  out=classes; [ "$scope" = test ] && out=test-classes
  mkdir -p "$out"
  for aar in aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out"; fi
  done
done
# No R is generated for com.torritix.runtime: R.java is the app's own, and res/values/public.xml keeps its ids.
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -S aar/main/work-runtime-*/res -S aar/main/startup-runtime-*/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package androidx.work --extra-packages androidx.startup -J generated-sources/r -F runtime.ap_
echo "android_resource_apk=$PWD/runtime.ap_" > test-classes/com/android/tools/test_config.properties
