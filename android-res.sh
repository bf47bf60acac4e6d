#!/bin/sh
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin has copied
# every AAR to $1/aar/. Needs Debian's aapt and android-framework-res (API 29).
set -eu
T=$1                      # absolute path of target/
command -v aapt >/dev/null || { echo "android-res.sh: run apt-get install -y aapt android-framework-res" >&2; exit 1; }
STAMP=$T/aar/.done
# up to date? (nothing in the pom, this script, the manifest or res/ changed since the last run)
if [ -f "$STAMP" ] && [ -z "$(find pom.xml "$0" src/main/AndroidManifest.xml src/main/res stubs/res -newer "$STAMP")" ]; then
  exit 0
fi
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

RES="" PKGS=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  # the library's classes go where kotlinc and surefire already look
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES="$RES -S $d/res"
    # AARs are made for aapt2; forms that aapt v1 rejects, rewritten: <attr format=".."
    # name="android:x"/> in a styleable, <id name="x"/>, and a layout's @id/ before its @+id/
    sed -i -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$d"/res/values*/*.xml
    sed -i 's/"@id\//"@+id\//g' "$d"/res/layout*/*.xml 2>/dev/null || true
  fi
  PKGS="$PKGS:$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done

# merge app + library resources (app first wins); write R.java for the app and every library package
ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
rm -rf "$T/r"; mkdir "$T/r"      # aapt v1 does not create it
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" -J "$T/r" -F "$T/resources.ap_"
# BuildConfig, as Android's build writes it for the app
printf 'package com.melranor.solsol;\npublic final class BuildConfig {\n  public static final String APPLICATION_ID = "com.melranor.solsol";\n}\n' > "$T/r/BuildConfig.java"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java) "$T/r/BuildConfig.java"

# Robolectric reads this from the test class path (its build-system integration file)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.melranor.solsol
P
touch "$STAMP"
