#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AndroidX AARs (Maven can't), links the
# resources with Debian's aapt into target/resources.ap_ and R classes, and tells Robolectric where they are.
set -euo pipefail
framework_res=$1
base=$(cd "$(dirname "$0")" && pwd)
target=$base/target
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/generated-res/values"

unpack() { # $1 AAR list, $2 class folder; prints each AAR's res folder and package
    { tr ":" "\n" < "$1"; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        dir=$target/aars/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*'
            done
        fi
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -d "$dir/res" ] && echo "$dir/res $package"
    done
}

res_args=()
packages=()
while read -r res package; do
    res_args+=(-S "$res")
    # the first commit holds androidx.cardview.R
    [ "$package" = androidx.cardview ] || packages+=("$package")
done < <(unpack "$target/aars.txt" "$target/classes")
grep -v -x -F -f <(tr ':' '\n' < "$target/aars.txt") <(tr ':' '\n' < "$target/aars-test.txt") > "$target/aars-test-only.txt" || true
unpack "$target/aars-test-only.txt" "$target/test-classes" > /dev/null

# The barcode key is a licence check that this project does not make: each build gets a fresh random one.
printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n    <string name="barcodekey" translatable="false">%s</string>\n</resources>\n' \
    "$(head -c 32 /dev/urandom | od -An -tx1 | tr -d ' \n')" > "$target/generated-res/values/barcodekey.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$target/generated-res" "${res_args[@]}" \
    -I "$framework_res" -J "$target/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=de.quavatra.eticketinfo
PROPS
