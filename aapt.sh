#!/bin/bash
# Runs Debian's aapt: com.quadevia.tabridge.R, the aars' R classes, and the resource apk that Robolectric reads.
# Usage: aapt.sh <project dir> <build dir> <framework-res.apk>
set -e
base=$1; out=$2; framework=$3
work=$out/aar-res; gen=$out/generated-sources/r
rm -rf "$work" "$gen"; mkdir -p "$work" "$gen" "$out/classes" "$out/test-config/com/android/tools"
res=(); pkgs=(); assets=()
for aar in "$out"/aars/*.aar; do
  d=$work/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out/classes"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads <item type="id" name="x"/>, not the aapt2 form <id name="x"/>
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    p=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    res+=(-S "$d/res")
    # packages whose R already stands in src/main/java keep theirs
    if [ ! -f "$base/src/main/java/${p//.//}/R.java" ]; then pkgs+=("$p"); fi
  fi
done
for a in "$base/src/main/assets" "$base/src/test/assets"; do if [ -d "$a" ]; then assets+=(-A "$a"); fi; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  "${assets[@]}" -I "$framework" -J "$gen" -F "$out/app.ap_" ${extra:+--extra-packages "$extra"}
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.quadevia.tabridge
PROPS
