#!/bin/bash
# Compiles res/ and the support libraries' res with aapt: R classes for the app and each library,
# the resource package Robolectric loads, and the libraries' classes unpacked onto the class path.
set -e
target=$1; frameworkres=$2; base=$(cd "$(dirname "$0")/.." && pwd)
res_dirs="-S $base/src/main/res"; packages="com.lorrolor"
for kind in main test; do
  classes="$target/classes"; [ $kind = test ] && classes="$target/test-classes"
  mkdir -p "$classes"
  for f in "$target"/aar/$kind/*.aar; do
    [ -f "$f" ] || continue
    d="$target/aar/$kind/$(basename "$f" .aar)"; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "$f")
    [ -f "$d/classes.jar" ] && (cd "$classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
    [ $kind = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_dirs="$res_dirs -S $d/res"
    [ -s "$d/R.txt" ] && packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  done
done
mkdir -p "$target/generated-sources/r" "$target/r"
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res_dirs -A "$base/src/main/assets" \
  -I "$frameworkres" -J "$target/r" -F "$target/resources.ap_" --custom-package com.lorrolor
# Other owners' settings for the tests (src/test/res: values under qualifiers, no new names) go
# into a second resource package, whose ids must be those of the app's.
mkdir -p "$target/r-test"; test_res=""; [ -d "$base/src/test/res" ] && test_res="-S $base/src/test/res"
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $test_res $res_dirs \
  -A "$base/src/main/assets" -I "$frameworkres" -J "$target/r-test" -F "$target/test-resources.ap_" --custom-package com.lorrolor
cmp -s "$target/r/R.java" "$target/r-test/R.java" || { echo "src/test/res must not add resource names" >&2; exit 1; }
for p in $packages; do
  d="$target/generated-sources/r/${p//.//}"; mkdir -p "$d"
  sed "s/^package .*;/package $p;/" "$target/r/R.java" > "$d/R.java"
done
# AIDL interfaces (src/main/aidl) into Java; Bundle is the one framework parcelable they name.
mkdir -p "$target/generated-sources/aidl"; echo 'parcelable android.os.Bundle;' > "$target/framework.aidl"
for f in $(find "$base/src/main/aidl" -name '*.aidl' 2>/dev/null); do
  aidl -p "$target/framework.aidl" -I "$base/src/main/aidl" -o "$target/generated-sources/aidl" "$f"
done
