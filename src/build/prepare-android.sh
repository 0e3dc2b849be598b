#!/bin/sh
# Turns the AARs copied by maven-dependency-plugin into something plain Maven can use:
#  - classes.jar (+ libs/*.jar) of compile/runtime AARs  -> target/classes
#  - classes.jar (+ libs/*.jar) of test-only AARs          -> target/test-classes
#  - aapt: R.java for the app + every AAR package that has resources, and a
#    resource apk (binary manifest + resources.arsc + assets) for Robolectric
#  - target/test-classes/com/android/tools/test_config.properties
#  - assets of the app + jquery.min.js staged into target/assets
# Usage: prepare-android.sh <basedir> <build-dir> <app-package>
set -eu
BASE=$(cd "$1" && pwd)
T=$2; case "$T" in /*) ;; *) T="$BASE/$T";; esac
APP_PKG=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}

X="$T/aar-exploded"
GEN="$T/generated-sources/aapt"
APK="$T/resources.ap_"
rm -rf "$X" "$GEN" "$APK"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# unzip <zip> <dir>: unzip if installed (fast), else the JDK's jar tool
if command -v unzip >/dev/null 2>&1; then
  explode() { mkdir -p "$2" && unzip -q -o "$1" -d "$2"; }
else
  explode() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }
fi

# copy the classes of an exploded AAR into $2, without META-INF
add_classes() {
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    s="$1.cls"; rm -rf "$s"; explode "$j" "$s"; rm -rf "$s/META-INF"
    cp -R "$s/." "$2/"; rm -rf "$s"
  done
}

RES_ARGS=""
PKGS=""
for aar in "$T"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  d="$X/main/$(basename "$aar" .aar)"
  explode "$aar" "$d"
  add_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    RES_ARGS="$RES_ARGS -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    PKGS="$PKGS $p"
  fi
done

# AARs that only the test scope brings (e.g. androidx.test:monitor from Robolectric)
for aar in "$T"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aar/main/$(basename "$aar")" ] && continue
  d="$X/test/$(basename "$aar" .aar)"
  explode "$aar" "$d"
  add_classes "$d" "$T/test-classes"
done

EXTRA=$(echo $PKGS | tr ' ' '\n' | sort -u | grep -v "^$APP_PKG\$" | paste -sd: -)
# Stage the assets with jQuery, taken from the org.webjars:jquery package unpacked by Maven.
STAGED="$T/assets"
rm -rf "$STAGED"; mkdir -p "$STAGED/js"
[ -d "$BASE/src/main/assets" ] && cp -R "$BASE/src/main/assets/." "$STAGED/"
find "$T/webjars" -name jquery.min.js -exec cp {} "$STAGED/js/jquery.min.js" \;
ASSETS="-A $STAGED"

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" $RES_ARGS $ASSETS \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$APK"
set +x

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
