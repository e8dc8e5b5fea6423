#!/bin/sh
# Maven's generate-sources step: unpacks the AARs that Maven copied (classes into target/classes,
# test ones into target/test-classes), compiles src/main/res with Debian's aapt and tells
# Robolectric where the resources are.
set -e
cd target
rm -rf aar-x; mkdir -p classes test-classes/com/android/tools generated-sources/r
S=; P=
unpack() { # AAR, classes dir
  d=aar-x/$(basename "$1" .aar); mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S="$S -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ "$p" = androidx.appcompat ] || P="$P:$p"
  fi
}
for a in aar/*.aar; do unpack "$a" classes; done
for a in aar-test/*.aar; do [ -f "aar/${a#aar-test/}" ] || unpack "$a" test-classes; done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $S \
  -J generated-sources/r --custom-package androidx.appcompat --extra-packages "${P#:}" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=com.md.subarena
P
