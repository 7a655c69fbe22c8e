#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of the AAR dependencies (copied to
# target/aar) into target/classes, and has Debian's aapt make R and the resource apk that
# Robolectric loads from the app's and the support libraries' resources.
set -euo pipefail
t="$PWD/target"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r"
for aar in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && jar xf "$d/classes.jar"); fi
done
res=()
for lib in appcompat-v7 support-compat recyclerview-v7 coordinatorlayout; do
    res+=(-S "$t/aar-x/com.android.support.$lib-28.0.0/res")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
