#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips the support library AARs, puts their classes
# on the class paths and makes R and the resource APK (with the assets) with Debian's aapt.
# Arguments: project dir, build dir, folder of the copied AARs, R output dir, framework-res.apk, app package.
set -euo pipefail
base=$1 target=$2 aars=$3 rdir=$4 framework=$5 package=$6
mkdir -p "$target/classes" "$target/test-classes" "$rdir"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  out="$aars/$name"
  if [ ! -f "$out/AndroidManifest.xml" ] || [ "$aar" -nt "$out/AndroidManifest.xml" ]; then
    rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
  # androidx.test (pulled by Robolectric) belongs to the tests only
  classes="$target/classes"; case "$pkg" in androidx.*) classes="$target/test-classes";; esac
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  [ "$classes" = "$target/classes" ] || continue
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then res_args+=(-S "$out/res"); fi
  [ -n "$pkg" ] && packages+=("$pkg")
done
packages+=(com.vallenia.photomontage.design)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  --custom-package "$package" --extra-packages "$extra" \
  -J "$rdir" -F "$target/resources.ap_"
