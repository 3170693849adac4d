#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AndroidX AARs, puts their classes on the
# class paths (target/classes, test ones in target/test-classes) and links the app's resources
# with the libraries' through Debian's aapt into target/resources.ap_ and the R classes.
# Arguments: framework-res.apk, the main AARs, the test AARs (each a space-separated list).
set -euo pipefail
framework=$1; main_aars=$2; test_aars=$3
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

unpack() { # aar, classes dir; prints the unpacked folder
  local dir="$target/aar/$(basename "$1" .aar)"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  echo "$dir"
}

res_args=(); packages=()
for aar in $main_aars; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the short <id name="x"/> form.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  case "$pkg" in ""|androidx.core|androidx.viewpager) ;; *) packages+=("$pkg") ;; esac
done
for aar in $test_aars; do unpack "$aar" "$target/test-classes" >/dev/null; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" \
  -F "$target/resources.ap_" -J "$target/generated-sources/aapt" \
  --custom-package androidx.core --extra-packages "$extra"
