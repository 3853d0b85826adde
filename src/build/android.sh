#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun-plugin in generate-sources).
#   $1 = project basedir   $2 = build directory (target)
#   $3 = framework-res.apk (Debian package android-framework-res)
#   $4 = java.home (for the jar tool)
# Needs Debian's aapt:  apt-get install aapt android-framework-res
#
# 1. target/aar-files/*.aar (copied there by maven-dependency-plugin) are unpacked to
#    target/aar/<file name>/, and their classes.jar and libs/*.jar contents are extracted
#    into target/classes, which is on the compile and test class paths.
# 2. aapt compiles src/main/res with every AAR's res as overlays into
#      target/generated-sources/r/**/R.java  (app package + every AAR's package)
#      target/resources.ap_                  (resources.arsc + binary XML + manifest)
# 3. target/test-classes/com/android/tools/test_config.properties tells Robolectric
#    (binary resources mode) where the apk, manifest and assets are.
set -euo pipefail

BASE=$1
TARGET=$2
FRAMEWORK=$3
JAVA_HOME_DIR=${4:-${JAVA_HOME:-}}

JAR=jar
if [ -n "$JAVA_HOME_DIR" ] && [ -x "$JAVA_HOME_DIR/bin/jar" ]; then JAR=$JAVA_HOME_DIR/bin/jar; fi

MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
AAR_FILES=$TARGET/aar-files
AARS=$TARGET/aar
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# ---- 1. unpack AARs -------------------------------------------------------------------
mkdir -p "$AARS" "$CLASSES"
if [ -d "$AAR_FILES" ]; then
  for f in "$AAR_FILES"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    dir=$AARS/$name
    if [ ! -f "$dir/.unpacked" ] || [ "$f" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"
      mkdir -p "$dir"
      (cd "$dir" && "$JAR" xf "$f")
      touch "$dir/.unpacked"
    fi
    # (re-)extract classes each run: cheap, and target/classes may have been cleaned alone
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] || continue
      if [ ! -f "$CLASSES/.aar-$name-$(basename "$j").stamp" ] || [ "$j" -nt "$CLASSES/.aar-$name-$(basename "$j").stamp" ]; then
        (cd "$CLASSES" && "$JAR" xf "$j")
        touch "$CLASSES/.aar-$name-$(basename "$j").stamp"
      fi
    done
  done
  rm -f "$CLASSES/META-INF/MANIFEST.MF"
fi

# ---- 2. aapt ----------------------------------------------------------------------------
manifest_package() {
  # package="..." may sit on any line of the <manifest> start tag
  tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p'
}

APP_PACKAGE=$(manifest_package "$MANIFEST")
mkdir -p "$ASSETS"

STAMP=$TARGET/aapt.stamp
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -d "$GEN" ] \
   && [ -z "$(find "$MANIFEST" "$RES" "$AARS" "$BASE/src/build/android.sh" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "aapt: up to date"
else
  S_ARGS=(-S "$RES")
  # the common-UI module's resources live in this project's res/
  EXTRA=(com.cyvolio.thunder.commonui)
  for d in "$AARS"/*/; do
    d=${d%/}
    [ -d "$d" ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      S_ARGS+=(-S "$d/res")
    fi
    if [ -f "$d/AndroidManifest.xml" ]; then
      p=$(manifest_package "$d/AndroidManifest.xml")
      if [ -n "$p" ] && [ "$p" != "$APP_PACKAGE" ]; then EXTRA+=("$p"); fi
    fi
  done
  EXTRA_JOINED=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)

  rm -rf "$GEN"
  mkdir -p "$GEN"
  aapt package -f -m \
    --auto-add-overlay \
    --no-version-vectors \
    -M "$MANIFEST" \
    -I "$FRAMEWORK" \
    "${S_ARGS[@]}" \
    -A "$ASSETS" \
    -J "$GEN" \
    --extra-packages "$EXTRA_JOINED" \
    -F "$APK"
  touch "$STAMP"
  echo "aapt: R for $APP_PACKAGE + $(echo "$EXTRA_JOINED" | tr ':' ' ')"
fi

# ---- 3. Robolectric test config ----------------------------------------------------------
CFG_DIR=$TARGET/test-classes/com/android/tools
mkdir -p "$CFG_DIR"
cat > "$CFG_DIR/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
EOF
