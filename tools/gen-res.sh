#!/bin/bash
# Called by maven-antrun-plugin in generate-sources. Reads the .aar lists that
# maven-dependency-plugin:build-classpath wrote (Maven's dependency order):
#   target/aar-classpath.txt       runtime-scope aars (the app's libraries)
#   target/aar-test-classpath.txt  all aars incl. test scope (e.g. androidx.test:monitor for Robolectric)
# and produces
#   target/classes/**              classes.jar (+ libs/*.jar) of each runtime aar  -> javac + surefire see them
#   target/test-classes/**         classes of test-only aars                       -> surefire sees them
#   target/generated-sources/r     R.java for com.solbetra and one per library package (--extra-packages)
#   target/resources.ap_           binary resources + compiled manifest for Robolectric
set -euo pipefail
BASEDIR=${1:?basedir}; TARGET=${2:?build dir}
# optional: regex of aar paths whose res/ is NOT given to aapt (classes still unpacked, R still generated)
# e.g. "/androidx/" when androidx aars (pulled by firebase 19+) clash with support-lib 27 attrs
SKIP_RES=${3:-}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

AARS=$TARGET/aars; GEN=$TARGET/generated-sources/r
rm -rf "$AARS" "$GEN"; mkdir -p "$AARS/test" "$GEN" "$TARGET/classes" "$TARGET/test-classes"
read_list() { local -a a=(); IFS=':' read -r -a a < "$1" || true; printf '%s\n' "${a[@]}" | sed '/^$/d'; }
main_aars=$(read_list "$TARGET/aar-classpath.txt")
test_aars=$(read_list "$TARGET/aar-test-classpath.txt" | grep -vxF -f <(echo "$main_aars") || true)

unpack_classes() { # $1 = unpacked aar dir, $2 = destination
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}

for aar in $test_aars; do
  d=$AARS/test/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"; unpack_classes "$d" "$TARGET/test-classes"
done

res_args=(); pkgs=()
for aar in $main_aars; do
  d=$AARS/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"; unpack_classes "$d" "$TARGET/classes"
  if [ -d "$d/res" ] && ! [[ -n "$SKIP_RES" && "$aar" =~ $SKIP_RES ]]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# app res first: leftmost -S wins; aars follow in Maven order (dependents before dependencies)
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"

