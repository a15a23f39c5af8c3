#!/bin/bash
# Unpacks the AARs that copy-dependencies put in target/aars: their classes go to target/classes,
# their resources are merged with the app's by aapt, which writes the R classes to target/gen.
# The androidx AARs are there for Ion's classes alone: their resources clash with the support library's.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res="" packages="com.alrerex.lauferlib"
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ] && [[ $d != aar/androidx.* ]]; then
        res="$res -S $d/res"
        packages="$packages:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
done
aapt package -f -m --auto-add-overlay -J gen -F resources.ap_ -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages"
