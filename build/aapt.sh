#!/bin/bash
# Compiles src/main/res with every unpacked AAR's res into the R classes and the resource package
# that Robolectric reads, and puts the AARs' classes on the class path (target/classes, and
# target/test-classes for the test-scoped ones).
set -e
cd "$(dirname "$0")/.."
T=target
args=() packages=()
for file in "$T"/aars/*.aar; do
    dir="${file%.aar}"
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done
for aar in "$T"/aars/*/; do
    [ -d "$aar/res" ] && args+=(-S "$aar/res")
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
for aar in "$T"/aars/*/; do
    dest="$T/classes"
    case "$aar" in *monitor*|*androidx.test*) dest="$T/test-classes";; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest" -x "META-INF/*" >/dev/null || [ $? -eq 11 ]; fi
    done
done
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.elvavel.geoduell
PROPS
