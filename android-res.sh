#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs that Maven copied to
# target/aars, puts their classes on the class path, and links the app's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and R.java (target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aars/unpacked

res_args=()
packages=(de.elvivio.application de.elvivio.image)
for scope in main test; do
    for aar in $T/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        out=$T/classes
        [ $scope = test ] && out=$T/test-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d $out
        done
        [ $scope = test ] && continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

mkdir -p src/main/assets
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -0 wav -0 mp3 -0 ogg -I $FRAMEWORK -J $T/generated-sources/r \
    -F $T/resources.ap_ --extra-packages "$extra"
