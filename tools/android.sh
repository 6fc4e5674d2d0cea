#!/bin/bash
# The part of an Android build that Maven lacks: unpacks each AAR's classes (test-only AARs into
# test-classes), links every AAR's res/ and src/main/res with aapt2 against Debian's framework-res,
# writes R.java for the app and each AAR package, and tells Robolectric where the linked resources are.
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")/.."
work=$target/android
if [ -f "$work/stamp" ] && [ -z "$(find pom.xml tools src/main/res src/main/AndroidManifest.xml -newer "$work/stamp")" ]; then
  exit 0
fi
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/flat" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
packages=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  out=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && out=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
  fi
done
aapt2 compile --dir src/main/res -o "$work/flat/zz-app.zip"
# framework-res.apk is API 29; androidx.core needs android:attr/lStar (API 31) under its public id.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$work/lstar/res/values/values.xml"
aapt package -x -f -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -F "$work/lstar.apk"
overlays=()
for flat in "$work"/flat/*.zip; do overlays+=(-R "$flat"); done
aapt2 link -o "$target/resources.ap_" -I "$framework" -I "$work/lstar.apk" \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$target/generated-sources/r" "${overlays[@]}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.garlavio.door
PROPERTIES
touch "$work/stamp"
