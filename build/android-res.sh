#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path and makes the R classes, as an Android build would.
# Called by pom.xml (maven-antrun-plugin): android-res.sh <target dir> <project dir>
set -euo pipefail
target=$1; base=$2
fw=/usr/share/android-framework-res/framework-res.apk
unpack() { # $1 = folder of AARs, $2 = classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); work="$target/aar-x/$name"
    rm -rf "$work"; mkdir -p "$work"; (cd "$work" && jar xf "$aar")
    for j in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -e "$j" ] || continue
      (cd "$2" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
    done
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
# aapt (v1) reads neither <id name=".."/> nor android:lStar: rewrite the AARs' resources.
res_args=(); pkgs=()
for work in "$target"/aar-x/*; do
  [ -f "$work/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    find "$work/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$work/res")
  fi
done
gen="$target/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^app\.belnevex\.vault$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" --extra-packages "$extra" -I "$fw" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.belnevex.vault
PROPS
