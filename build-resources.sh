#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes where javac and surefire
# look, and runs aapt once to make R (app and libraries) and the resource package Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
unpacked="$target/aars/unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/merged-assets"
resdirs=()
packages=()
for scope in main test; do
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    if [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ]; then continue; fi
    dir="$unpacked/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
      # Debian's aapt (v1) does not take <id name="x"/> in values.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
    fi
    dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
    # robototextview's widgets extend the old support library, which cannot load beside AndroidX.
    [ -f "$dir/classes.jar" ] && (cd "$dest" && unzip -qo "$dir/classes.jar" -x 'META-INF/*' 'com/devspark/robototextview/widget/*' 'com/devspark/robototextview/inflater/*')
    if [ "$scope" = main ]; then
      [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/merged-assets/"
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/merged-assets/"
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  -A "$target/merged-assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_custom_package=com.valronor.elseviercp
PROPS
