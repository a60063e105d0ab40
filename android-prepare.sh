#!/usr/bin/env bash
# Build step that Maven runs at generate-sources (see pom.xml): puts the AndroidX AARs' classes on
# the class paths, packages the app's resources with the AARs' by Debian's aapt into the resources
# APK that Robolectric reads, and builds the native stand-ins in stubs/ with gcc.
# Usage: android-prepare.sh JAVA_HOME
set -euo pipefail
java_home=$1
cd "$(dirname "$0")"
out=$PWD/target
rm -rf "$out/aar" "$out/gen-r"
mkdir -p "$out/aar" "$out/gen-r" "$out/classes" "$out/assets" "$out/native" "$out/test-classes/com/android/tools"

resdirs=() packages=()
for aar in "$out"/aars/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt1 reads no aapt2 shorthand <id name="x"/> in values.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resdirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$out/gen-r" \
  --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -encoding UTF-8 -d "$out/classes" $(find "$out/gen-r" -name '*.java')

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=net.velvebex.hoodroid
PROPS

gcc -shared -fPIC -O2 -o "$out/native/libminer.so" stubs/miner.c -Wl,-soname,libminer.so
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/native/libminerbridge.so" stubs/minerbridge.c \
  -L"$out/native" -lminer -Wl,-rpath,'$ORIGIN' -lpthread
