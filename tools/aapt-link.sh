#!/usr/bin/env bash
# Links the app's resources with those of its AAR libraries, as Debian's aapt (aapt1) reads them, and makes R.java for the
# app, for com.obrolio.android.nfcservice and for each library package, plus the resource APK Robolectric loads.
#   tools/aapt-link.sh <project dir> <build dir>
set -euo pipefail
project=$1
build=$2
work=$build/aar-res
gen=$build/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen"
sources=()
packages=com.obrolio.android.nfcservice
for aar in "$build"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  (cd "$dir" && unzip -q -o "$aar" 'res/*' AndroidManifest.xml 2>/dev/null) || true
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt1 knows <item type="id"> but not <id>, and no new format for a framework attribute.
  { grep -rlE '<id name=|<attr format="[^"]*" name="android:' "$dir/res" || true; } | xargs -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)">\s*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g'
  # aapt1 wants each id declared before a layout refers to it.
  ids=$(grep -rhoE '"@id/[A-Za-z0-9_]+"' "$dir/res" | sort -u | sed -E 's#"@id/([^"]*)"#\1#' || true)
  if [ -n "$ids" ]; then
    mkdir -p "$dir/res/values"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      for id in $ids; do echo "    <item type=\"id\" name=\"$id\"/>"; done
      echo '</resources>'; } > "$dir/res/values/aapt1_ids.xml"
  fi
  sources+=(-S "$dir/res")
  packages=$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
# The assets: src/main/assets and the configuration-set archives the build zips into <build dir>/assets.
mkdir -p "$build/assets"
[ -d "$project/src/main/assets" ] && cp -r "$project/src/main/assets/." "$build/assets/"
assets=(-A "$build/assets")
aapt package -f -m --auto-add-overlay \
  -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${sources[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$packages" -F "$build/resources.ap_"
