#!/bin/bash
# Unpacks the AAR dependencies and makes R classes and the resource table with aapt.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res) pkgs=
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# aapt reads <id name=".."/> only in its older form <item type="id" name=".."/>
sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' aar/*/res/values*/*.xml
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -F resources.ap_
