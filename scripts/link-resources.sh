#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): links the app's resources with those of the
# AARs it uses, as aapt v1 against Debian's framework-res.apk. It writes the R sources of the app
# and of every AAR with resources, target/resources.apk and Robolectric's test_config.properties.
# Maven puts no AAR on a class path, so each AAR's classes.jar is unpacked into the class folders.
# Usage: link-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
aars=$target/aars
r_sources=$target/generated-sources/r
rm -rf "$aars" "$r_sources"
mkdir -p "$aars" "$r_sources" "$target/classes" "$target/test-classes/com/android/tools"

aar_dir() { # AAR: the folder it is unpacked into
  echo "$aars/$(basename "$1" .aar)"
}

unpack() { # AAR, class folder
  local dir
  dir=$(aar_dir "$1")
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
}

res_dirs=()
packages=()
for aar in $(tr ':' ' ' < "$target/aars-main.txt"); do
  unpack "$aar" "$target/classes"
  dir=$(aar_dir "$aar")
  res=$dir/res
  [ -n "$(ls -A "$res" 2>/dev/null)" ] || continue
  # What aapt v1 can't read: <id> tags, and format= on the android: attrs of a declare-styleable.
  sed -i -e 's/<id name=/<item type="id" name=/g' \
         -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$res"/values*/*.xml
  # Ids that a layout names with @id/ before any file declares them with @+id/.
  ids=$(grep -rhoE '"@id/[A-Za-z0-9_]+"' "$res"/layout* 2>/dev/null | sed 's#"@id/\(.*\)"#\1#' | sort -u || true)
  if [ -n "$ids" ]; then
    { echo '<resources>'; for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done; echo '</resources>'; } \
      > "$res/values/forward_ids.xml"
  fi
  res_dirs+=(-S "$res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

# AARs that only the tests use, such as androidx.test:monitor.
for aar in $(tr ':' '\n' < "$target/aars-test.txt" | grep -v -x -F -f <(tr ':' '\n' < "$target/aars-main.txt")); do
  unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -I "$framework" \
  -J "$r_sources" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.bradetia.wifi.led.bulb
EOF
