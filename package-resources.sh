#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (and target/aar-test), puts their classes on the
# class path and runs aapt once for R (app and library packages) and the binary resource table.
# Usage: package-resources.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
res_args=(-S src/main/res)
packages=()

unpack() { # <aar> <classes folder>
    local dir=$target/aar-unpacked/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
    echo "$dir"
}

for aar in "$target"/aar/*.aar; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar-test/*.aar; do
    if [ -e "$aar" ] && [ ! -e "$target/aar/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes" > /dev/null; fi
done

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$1" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric reads the manifest and the resource table named here.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talrilio.wlp.lgv30
EOF
