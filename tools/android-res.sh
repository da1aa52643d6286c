#!/bin/bash
# android-res.sh BASEDIR BUILDDIR
# Called by the pom (maven-antrun-plugin, phase generate-sources), after
# maven-dependency-plugin copied the AARs to BUILDDIR/aars (main) and BUILDDIR/test-aars (test).
#  1. unpacks every AAR to BUILDDIR/aar/<file-name>/
#  2. unzips its classes.jar (+ libs/*.jar) into BUILDDIR/classes (test-only AARs: BUILDDIR/test-classes),
#     which is how AAR classes get onto Maven's compile and test class paths
#  3. rewrites the few aapt2-only constructs in the AARs' res/ that Debian's aapt (v1) rejects
#  4. runs aapt: R.java for the app + every AAR package, and the binary resource package (.ap_)
#  5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Environment (all optional):
#   AAPT                 aapt binary (default: aapt)
#   ANDROID_JAR          framework-res.apk to link against (default: Debian's API 29 one)
#   EXTRA_R_PACKAGES     colon-separated extra packages to generate R for (besides the AARs' ones)
#   AAR_R_PACKAGE_MAP    space-separated old=new manifest-package renames (for relocated AARs)
#   AAR_NO_CLASSES       space-separated AAR file names (without .aar) whose classes are NOT unzipped
#   R_STUBS              1 (default): every library R becomes a tiny subclass of the app's R (same fields, same ids;
#                        javac then compiles one R instead of ~40 identical 2.5 MB copies); 0: keep aapt's copies
set -euo pipefail
B=$(cd "${1:?basedir}" && pwd); T=${2:?builddir}; mkdir -p "$T"; T=$(cd "$T" && pwd)
AAPT=${AAPT:-aapt}
FW=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
RES=$B/src/main/res
ASSETS=$B/src/main/assets
X=$T/aar; GEN=$T/generated-sources/r; TC=$T/generated-test-resources/robolectric
command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res.sh: $FW missing: apt-get install android-framework-res" >&2; exit 1; }
STAMP=$T/android-res.stamp
CONF="$(ls "$T"/aars "$T"/test-aars 2>/dev/null | tr '\n' ' ')|${AAR_R_PACKAGE_MAP:-}|${AAR_NO_CLASSES:-}|${EXTRA_R_PACKAGES:-}|${R_STUBS:-1}|$FW"
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$CONF" ] && [ -f "$T/resources.ap_" ] && [ -d "$GEN" ] \
   && [ -f "$TC/com/android/tools/test_config.properties" ] \
   && [ -f "$T/classes/META-INF/android-res.unpacked" ] && [ -f "$T/test-classes/META-INF/android-res.unpacked" ] \
   && [ -z "$(find "$MANIFEST" "$RES" "$ASSETS" "${BASH_SOURCE[0]}" -newer "$STAMP" 2>/dev/null | head -1)" ] \
   && [ -z "$(find "$T/aars" "$T/test-aars" -type f -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  echo "android-res.sh: up to date"; exit 0
fi
rm -f "$STAMP"
rm -rf "$X" "$GEN" "$TC"; mkdir -p "$X" "$GEN" "$TC/com/android/tools" "$T/classes" "$T/test-classes"

S=(); PKGS=()
unpack() { # $1=aar $2=class-dir $3=use-res(1/0)
  local aar=$1 n d p; n=$(basename "$aar" .aar); d=$X/$n
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  if [[ " ${AAR_NO_CLASSES:-} " != *" $n "* ]]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
  fi
  [ "$3" = 1 ] || return 0
  p=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  for m in ${AAR_R_PACKAGE_MAP:-}; do [ "$p" = "${m%%=*}" ] && p=${m#*=}; done
  [ -n "$p" ] && PKGS+=("$p")
  if [ -d "$d/res" ]; then
    # (a) drop resource dirs qualified for API 30+ (they reference attrs/colors the API-29 framework lacks)
    find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    # (b) <id name=".."/> -> <item type="id" ../>   (aapt v1 knows no <id> tag)
    # (c) no format= on android:* attrs inside declare-styleable ("already defined" in aapt v1)
    # (d) percentages in <dimen> -> fraction items ("Fraction types not allowed")
    find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr[^>]*name="android:[^"]*"[^>]*)[[:space:]]format="[^"]*"#\1#g' \
      -e 's#(<attr[^>]*)[[:space:]]format="[^"]*"([^>]*name="android:)#\1\2#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
    S+=(-S "$d/res")
  fi
}
shopt -s nullglob
for aar in "$T"/aars/*.aar; do unpack "$aar" "$T/classes" 1; done
for aar in "$T"/test-aars/*.aar; do
  [ -e "$T/aars/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" 0
done
# the jars' META-INF (versions, proguard rules, manifests) and module-info are of no use in the class dirs
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF" "$T/classes/module-info.class" "$T/test-classes/module-info.class"
mkdir -p "$T/classes/META-INF" "$T/test-classes/META-INF"
touch "$T/classes/META-INF/android-res.unpacked" "$T/test-classes/META-INF/android-res.unpacked"
# (e) aapt v1 cannot resolve a forward "@id/x" used before "@+id/x" in the same file: declare every id up front
mkdir -p "$X/_ids/res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$RES" "$X"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$X/_ids/res/values/ids.xml"
S+=(-S "$X/_ids/res")
EXTRA=$(printf '%s\n' "${PKGS[@]}" $(echo "${EXTRA_R_PACKAGES:-}" | tr ':' ' ') | sort -u | paste -sd: -)
A=(); [ -d "$ASSETS" ] && A=(-A "$ASSETS")
CMD=("$AAPT" package -f -m --auto-add-overlay
     -M "$MANIFEST" -S "$RES" "${S[@]}" "${A[@]}" -I "$FW"
     --extra-packages "$EXTRA" -J "$GEN" -F "$T/resources.ap_")
printf '%q ' "${CMD[@]}" > "$T/aapt-command.txt"; echo >> "$T/aapt-command.txt"
"${CMD[@]}"
APP_PKG=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
if [ "${R_STUBS:-1}" = 1 ]; then
  APP_R=$GEN/${APP_PKG//.//}/R.java
  sed -i 's/^    public static final class \([a-z_]*\) {/    public static class \1 {/' "$APP_R"
  TYPES=$(sed -n 's/^    public static class \([a-z_]*\) {.*/\1/p' "$APP_R")
  for p in $(echo "$EXTRA" | tr ':' ' '); do
    [ "$p" = "$APP_PKG" ] && continue
    { echo "/* generated by android-res.sh: the fields of $APP_PKG.R, inherited (same resource table) */"
      echo "package $p;"; echo; echo "public final class R {"; echo "    private R() { }"
      for t in $TYPES; do echo "    public static final class $t extends $APP_PKG.R.$t { private $t() { } }"; done
      echo "}"; } > "$GEN/${p//.//}/R.java"
  done
fi
cat > "$TC/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
P
echo "$CONF" > "$STAMP"
echo "android-res.sh: R for $(echo "$EXTRA" | tr ':' '\n' | wc -l)+1 packages, $(ls "$T"/aars/*.aar | wc -l) AARs -> $T/resources.ap_"
