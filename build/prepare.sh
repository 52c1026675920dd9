#!/bin/bash
# Build step run by Maven in generate-sources: unpacks the support libraries' AARs, makes R with aapt,
# builds the native media-editor stand-in, makes the platform stand-in's key and Robolectric's test config.
set -e
T=${1:-$PWD/target}
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r $T/native
RES_ARGS=()
PKGS=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -f "$dir/.done" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      case "$name" in
        androidx.test*) unzip -q -o "$dir/classes.jar" -d $T/test-classes ;;
        *) unzip -q -o "$dir/classes.jar" -d $T/classes ;;
      esac
    fi
    touch "$dir/.done"
  fi
  case "$name" in androidx.test*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$EXTRA"

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/native/HikMediaEditor.c -o $T/native/libHikMediaEditor.so

if [ ! -f $T/platform.jks ]; then
  keytool -genkeypair -keystore $T/platform.jks -storepass changeit -keypass changeit -alias platform \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 >/dev/null 2>&1
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.hikvision.automobile
CFG
