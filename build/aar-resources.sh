#!/usr/bin/env bash
# What Android's build tools do with the libraries' resources, done with Debian's aapt (Android 10
# framework): the R classes of the libraries whose code reads its own resources, and the resource
# apk that Robolectric loads the app from. Older aapt reads `<item type="id">` rather than `<id>`,
# and has no android:lStar (API 31), so those lines are rewritten or left out.
# Usage: aar-resources.sh TARGET_DIR MANIFEST ASSETS_DIR R_SOURCE_DIR AAR_NAME...
set -euo pipefail
target=$1 manifest=$2 assets=$3 rsrc=$4
shift 4
framework=/usr/share/android-framework-res/framework-res.apk
args=() packages=()
for name in "$@"; do
  aar="$target/aar/$name.aar"
  rm -rf "$target/aar-res/$name" && mkdir -p "$target/aar-res/$name"
  unzip -qo "$aar" 'res/*' -d "$target/aar-res/$name"
  find "$target/aar-res/$name/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
  args+=(-S "$target/aar-res/$name/res")
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
done
aapt package -m -J "$rsrc" -M "$manifest" "${args[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$framework"
aapt package -f -M "$manifest" "${args[@]}" --auto-add-overlay -A "$assets" -I "$framework" -F "$target/app.apk"
