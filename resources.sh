#!/bin/bash
# Unpacks the AAR dependencies and runs aapt over the app's and the libraries' resources.
set -e
cd "$(dirname "$0")"
out=target; aars=$out/aar; gen=$out/generated-sources/r
rm -rf $aars/res $gen; mkdir -p $aars/res $gen $out/classes
res=(-S src/main/res); pkgs=()
for aar in $aars/*.aar; do
  name=$(basename $aar .aar); dir=$aars/res/$name
  mkdir -p $dir && unzip -qo $aar -d $dir
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $out/classes -x 'META-INF/*' >/dev/null
  for jar in $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $out/classes -x 'META-INF/*' >/dev/null; done
  [ -d $dir/res ] && res+=(-S $dir/res)
  pkg=$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2); [ -n "$pkg" ] && pkgs+=($pkg)
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $out/resources.ap_ \
  --extra-packages $(IFS=:; echo "com.mystlukes.play:${pkgs[*]}")
cfg=$out/test-classes/com/android/tools; mkdir -p $cfg
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.ixravio.healthelife_android\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$out/resources.ap_" > $cfg/test_config.properties
# BuildConfig, as Gradle would generate it; $1 = true builds the wellness app.
mkdir -p $gen/com/ixravio/healthelife_android
cat > $gen/com/ixravio/healthelife_android/BuildConfig.java <<EOT
package com.ixravio.healthelife_android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ixravio.healthelife_android";
  public static final boolean IS_WELLNESS_APP = ${1:-false};
  public static final boolean ENABLE_NEW_RELIC = false;
}
EOT
