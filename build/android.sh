#!/usr/bin/env bash
# Unpacks the Support Library AARs that Maven copied to $1/aars: their classes go to the class
# paths (the androidx.test ones, which Robolectric needs, to the test classes only), their
# resources are linked with the app's by Debian's aapt into R and $1/app.ap_, and Robolectric is
# pointed at the manifest and that file.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=()
packages=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    case "$(basename "$aar")" in
        androidx.test.*) out="$t/test-classes" ;;
        *) out="$t/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" -J "$t/generated-sources/r" --extra-packages "$extra" \
    -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.mireza.makeupphoto
PROPS
