#!/usr/bin/env bash
# Resource step, run by Maven before compiling: unzips the classes of each Android archive (AAR)
# that dependency:copy-dependencies put under target/aar, and links src/main/res with each
# archive's res/ through Debian's aapt, writing the R classes and the linked resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar/unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res_args=()
[ -d src/main/res ] && res_args+=(-S src/main/res)
packages=()
for scope in main test; do
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T"/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aar/unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
        # each archive whose classes read an R of their own gets it, with or without res/
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" \
    --custom-package com.torsania.khenshin \
    ${extra:+--extra-packages "$extra"} \
    -F "$T/resources.ap_"

# What Robolectric reads: the manifest and the linked resources, found through test_config.properties.
cp src/main/AndroidManifest.xml "$T/AndroidManifest.xml"
