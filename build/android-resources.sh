#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied (classes onto the class path, res/ for aapt)
# and runs Debian's aapt to make R and the resource package Robolectric reads. Work already done
# (AARs unpacked, resources unchanged since the last aapt run) is not repeated.
# Usage (from Maven, generate-sources): build/android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1; target=$2
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=(-S "$base/src/main/res" -S "$base/stubs/res")
packages=me.nereo.multi_image_selector:com.skd.audiowife
unpack() { # $1 = aar, $2 = classes dir
    local name dir
    name=$(basename "$1" .aar); dir=$unpacked/$name
    if [ ! -f "$dir.done" ]; then
        unzip -q -o "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        touch "$dir.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

apk=$target/resources.ap_
if [ -f "$apk" ] && [ -f "$target/generated-sources/r/com/ls/tlkj/R.java" ] && [ -z "$(find "$base/src/main/res" "$base/stubs/res" "$base/src/main/AndroidManifest.xml" -newer "$apk" | head -1)" ]; then
    exit 0
fi
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$apk.tmp" \
    --extra-packages "$packages"
mv "$apk.tmp" "$apk"
