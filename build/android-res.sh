#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AndroidX/material AARs,
# puts their classes on the class path, builds the resource package with Debian's aapt and
# generates the libraries' R classes. The app keeps its own R.java (ids pinned by public.xml).
# $1: framework-res.apk to link against.
set -euo pipefail
framework=$1
t=target
aars=$t/aar
res=$t/aar-res
gen=$t/generated-sources/aapt
mkdir -p "$aars" "$res" "$gen" $t/classes $t/test-classes/com/android/tools

unpack() { # $1: aar, $2: where its classes go
  local name dir
  name=$(basename "$1" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$2"
  return 0
}

IFS=: read -ra main < $t/aar-main.txt || true
IFS=: read -ra all < $t/aar-test.txt || true
libs=()
packages=()
for aar in "${main[@]}"; do
  unpack "$aar" $t/classes
  name=$(basename "$aar" .aar)
  [ -d "$aars/$name/res" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$name/AndroidManifest.xml" | head -1)")
  rm -rf "${res:?}/$name"
  mkdir -p "$res/$name"
  for d in "$aars/$name"/res/*; do
    # aapt 1 knows no qualifier past Android 10's framework; leave v31 and above out.
    [[ $(basename "$d") =~ -v(3[1-9]|[4-9][0-9])$ ]] && continue
    cp -r "$d" "$res/$name/"
  done
  # Mechanical fixes for aapt 1 syntax.
  find "$res/$name" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
    s/<attr name="android:lStar"\s*\/>/<attr format="float" name="android_lStar"\/>/g;
    s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
    s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g;' {} +
  find "$res/$name" -name '*.xml' -path '*/layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  libs+=(-S "$res/$name")
done

# AARs only the tests need (androidx.test:monitor, brought by Robolectric).
for aar in "${all[@]}"; do
  [[ " ${main[*]} " == *" $aar "* ]] || unpack "$aar" $t/test-classes
done

extra=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.appcompat | sort -u | paste -sd:)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" --auto-add-overlay \
  -I "$framework" -J "$gen" --custom-package androidx.appcompat --extra-packages "$extra" \
  -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.cyvovik.bydautolock
EOF
