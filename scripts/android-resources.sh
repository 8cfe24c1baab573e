#!/usr/bin/env bash
# Unpacks the project's AAR dependencies and compiles Android resources with aapt (v1).
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin:build-classpath
# has written the lists of AAR files:
#   $TARGET/aars-main.txt  AARs of scope compile/runtime  -> classes into target/classes, res/ to aapt
#   $TARGET/aars-test.txt  AARs of every scope            -> the test-only ones' classes into target/test-classes
# Output: target/generated-sources/r/**/R.java (app package + every library package that has resources)
#         target/resources.ap_ (compiled resources + binary manifest, read by Robolectric)
# Needs: bash, unzip, Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res).
set -euo pipefail

BASEDIR=$1      # ${project.basedir}
TARGET=$2       # ${project.build.directory}
JAVA=$3         # ${java.home}/bin/java
TOOLS_CP=$4     # class path holding com.android.tools.build.jetifier:jetifier-processor
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AAR_DIR=$TARGET/aar
GEN=$TARGET/generated-sources/r

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-resources.sh: '$tool' not found; run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-resources.sh: $FRAMEWORK_RES not found (apt-get install -y android-framework-res)" >&2; exit 1; }

list() { [ -f "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN_AARS < <(list "$TARGET/aars-main.txt")
mapfile -t ALL_AARS < <(list "$TARGET/aars-test.txt")

mkdir -p "$AAR_DIR" "$TARGET/classes" "$TARGET/test-classes"
res_args=(-S "$APP_RES")
packages=()
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)

# .../<group path>/<artifactId>/<version>/<artifactId>-<version>.aar -> <last group part>.<artifactId>-<version>
aar_name() { local v=${1%/*}; local a=${v%/*}; local g=${a%/*}; echo "${g##*/}.$(basename "$1" .aar)"; }

# Third-party AARs may still be built against the old support library (android.support.*):
# jetify them (once) like AGP's android.enableJetifier=true. AndroidX and Material AARs are left alone.
jetify_args=()
for aar in "${ALL_AARS[@]}"; do
  case "$aar" in */androidx/*|*/com/google/android/material/*) continue ;; esac
  name=$(aar_name "$aar")
  [ -f "$AAR_DIR/$name.jetified.aar" ] && [ "$AAR_DIR/$name.jetified.aar" -nt "$aar" ] && continue
  jetify_args+=("$aar" "$AAR_DIR/$name.jetified.aar")
done
if [ ${#jetify_args[@]} -gt 0 ]; then
  echo "jetifying ${#jetify_args[@]} files (inputs and outputs)"
  "$JAVA" -cp "$TOOLS_CP" "$BASEDIR/scripts/Jetify.java" "${jetify_args[@]}"
fi

for aar in "${ALL_AARS[@]}"; do
  name=$(aar_name "$aar")
  out=$AAR_DIR/$name
  src=$aar
  [ -f "$AAR_DIR/$name.jetified.aar" ] && src=$AAR_DIR/$name.jetified.aar
  if [ ! -f "$out/.unpacked" ] || [ "$src" -nt "$out/.unpacked" ]; then
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$src" -d "$out"
    touch "$out/.unpacked"
  fi
  main=false
  for m in "${MAIN_AARS[@]}"; do [ "$m" = "$aar" ] && main=true && break; done
  if $main; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  for jar in "$out/classes.jar" "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  $main || continue
  # resources of a library go to aapt after the app's (the app's win), its package gets an R class
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
  fi
  if [ -s "$out/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_package" ] && [[ " ${packages[*]-} " != *" $pkg "* ]]; then
      packages+=("$pkg")
    fi
  fi
done

# classes.jar entries of AGP-built AARs carry Unix mode 000: unzip makes them unreadable to non-root users
chmod -R u+rwX,go+rX "$TARGET/classes" "$TARGET/test-classes"

# the maker's base library (stubs/lib/com/qyc/library) reads the app's resources through its own R class
packages+=("com.qyc.library")

asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")
extra_args=()
[ ${#packages[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${packages[*]}")")

rm -rf "$GEN" && mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" "${extra_args[@]}" -F "$TARGET/resources.ap_"
