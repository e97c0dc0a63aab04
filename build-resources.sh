#!/usr/bin/env bash
# Unpacks the support library aars (their classes into target/classes, the test-only ones into
# target/test-classes), then has Debian's aapt make R and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t="${1:-target}"
rm -rf "$t/aar-unpacked"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=()
unpack() { # aar, where its classes go
    local dir="$t/aar-unpacked/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    if [[ -f $dir/classes.jar ]]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
    if [[ -d $dir/res ]]; then
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
    fi
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do
    [[ -f $t/aars/main/$(basename "$aar") ]] || unpack "$aar" "$t/test-classes"
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$(cd "$t" && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=id.pritafen.sulingsunda
PROPERTIES
