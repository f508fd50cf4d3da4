#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (main) and target/test-aars
# (test-only), makes R with Debian's aapt from src/main/res and the AARs' res, puts the AARs'
# classes on Maven's class paths and writes Robolectric's test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar, $2 classes dir
    local d=${1%.aar}
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        unzip -qo "$1" -d "$d"
        for v in "$d"/res/values*/*.xml; do
            sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$v"
        done
    fi
    mkdir -p "$2"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        unzip -qo "$j" -d "$2" -x 'META-INF/*'
    done
}

res=(-S src/main/res)
extra=()
for a in "$t"/aars/*.aar; do
    unpack "$a" "$t/classes"
    d=${a%.aar}
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for a in "$t"/test-aars/*.aar; do
    if [ ! -e "$t/aars/$(basename "$a")" ]; then unpack "$a" "$t/test-classes"; fi
done

mkdir -p "$t/generated-sources/r"
packages=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$fw" -J "$t/generated-sources/r" --custom-package com.telrario.qbankill \
    ${packages:+--extra-packages "$packages"} -F "$t/resources.ap_" >/dev/null

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.telrario.qbankill
PROPS
