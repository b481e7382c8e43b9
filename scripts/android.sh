#!/usr/bin/env bash
# Build step (generate-sources): unpacks the aar libraries, makes R and the resources apk with aapt,
# and builds the native IZR decoder stand-in into target/native with the JDK given as $1.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-libs $t/generated-sources/r $t/native $t/aar-x
pkgs=() ; res=()
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  case "$aar" in $t/test-aars/*) out=$t/test-libs ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
  case "$aar" in $t/test-aars/*) continue ;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" \
  -o $t/native/libIZRDecoderExternal.so stubs/izr/IZRDecoderExternal.c
