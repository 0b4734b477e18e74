#!/usr/bin/env bash
# Android glue for the Maven build (pom.xml). Run by exec-maven-plugin from the project root:
#   prepare (generate-sources): AAR classes.jar -> target/classes (test AARs -> target/test-classes,
#            compile-only AARs -> target/classes too, removed again by "strip"); aapt v1 makes
#            R.java for the app + every AAR package and target/resources.apk; writes Robolectric's
#            com/android/tools/test_config.properties.
#   strip   (process-classes): deletes the compile-only AAR classes from target/classes.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)

unpack_jars() { # $1 = dir with the copied *.aar files, $2 = where their classes go, [$3 = dir of AARs to skip]
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    if [ -n "${3:-}" ] && [ -f "$3/${a##*/}" ]; then continue; fi
    d="${a%.aar}/"
    if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$a" -d "$d"; fi
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

case "${1:-prepare}" in
prepare)
  unpack_jars $T/aars $T/classes
  unpack_jars $T/aars-test $T/test-classes $T/aars
  if [ -d $T/aars-compile-only ]; then
    rm -rf $T/compile-only-classes
    unpack_jars $T/aars-compile-only $T/compile-only-classes
    cp -r $T/compile-only-classes/. $T/classes/
  fi

  # aapt v1 does not know the <id name="x"/> shorthand that AGP writes into AAR values files
  for f in $T/aars/*/res/values*/*.xml; do
    if grep -q '<id ' "$f"; then sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"; fi
  done

  res=(-S src/main/res)
  pkgs=()
  for d in $T/aars/*/; do
    [ -d "${d}res" ] && res+=(-S "${d}res")
    [ -s "${d}R.txt" ] || continue                      # AAR without resources: no R class
    p=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$p" = "$APP_PACKAGE" ] && continue
    [ -f "src/main/java/${p//.//}/R.java" ] && continue   # hand-written R already in the sources
    pkgs+=("$p")
  done
  pkgs+=(com.elvevio.threeds2.sdk)                       # the project's second own R package
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

  rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
  aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" \
    -J $T/generated-sources/aapt ${extra:+--extra-packages "$extra"} \
    -F $T/resources.apk

  mkdir -p $T/test-classes/com/android/tools
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PACKAGE
PROPS
  ;;
strip)
  if [ -d $T/compile-only-classes ]; then
    (cd $T/compile-only-classes && find . -type f -exec rm -f "../classes/{}" \;)
    find $T/classes -type d -empty -delete
  fi
  ;;
esac
