#!/bin/bash
# Android build steps Maven lacks: unpacks the AAR dependencies (classes onto the class path, res/ to aapt),
# writes R and target/resources.ap_ with Debian's aapt, compiles src/main/proto with protoc, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/proto"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/proto" "$T/test-classes/com/android/tools"

RES=(-S src/main/res)
[ -d stubs/res ] && RES+=(-S stubs/res)
PKGS="cn.jiguang.imui:cn.jiguang.imui.chatinput:com.bumptech.glide"
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${RES[@]}" "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$PKGS" -F "$T/resources.ap_"

shopt -s nullglob
PROTOS=(src/main/proto/*.proto)
if [ ${#PROTOS[@]} -gt 0 ]; then
  protoc -Isrc/main/proto --java_out="$T/generated-sources/proto" "${PROTOS[@]}"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.qf.mayijingbang
EOF
