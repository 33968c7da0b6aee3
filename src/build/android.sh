#!/usr/bin/env bash
# Android build step that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# unpacks each AAR dependency's jars onto the class path (main AARs into target/classes, test ones
# into target/test-classes), then has Debian's aapt make the R classes of the app and of every AAR
# that has resources, and the resource apk that Robolectric loads.
set -euo pipefail
base=$1
target=$2
android=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

res=(-S "$base/src/main/res")
# com.sellenor.afriquelive: two app files import its R; com.firebase.ui.auth and com.mobsandgeeks.ui:
# the code names the R of these two unserved libraries, whose resources the app defines itself
packages=com.sellenor.afriquelive:com.firebase.ui.auth:com.mobsandgeeks.ui
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$android/aar-files/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$android/aar/$(basename "$aar" .aar)
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qqo "$jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; }
        done
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
            fi
        fi
    done
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res[@]}" "${assets[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$packages" \
    --output-text-symbols "$android" -F "$android/resources.ap_"

# BuildConfig of a release build
cat > "$target/generated-sources/r/com/sellenor/africanews/BuildConfig.java" <<'EOF'
package com.sellenor.africanews;

/** Made by the build (src/build/android.sh). */
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
EOF
