#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that target/aar-files holds, puts their
# classes in target/aar-classes, runs Debian's aapt over the app's and the libraries' resources
# (R in target/generated-sources/r, the package in target/resources.ap_) and writes the
# test_config.properties that Robolectric reads to find them.
set -euo pipefail
framework_res=$1
root=$(pwd)
t=$root/target
rm -rf "$t/aars" "$t/aar-classes" "$t/generated-sources/r"
mkdir -p "$t/aars" "$t/aar-classes" "$t/generated-sources/r" "$t/test-config/com/android/tools"

res_args=()
packages=()
for aar in "$t"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$t/aars/$name"
    for jar in "$t/aars/$name/classes.jar" "$t/aars/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/aar-classes" -x 'META-INF/*'
    done
    if [ -d "$t/aars/$name/res" ]; then
        # aapt v1 does not take <id name="x"/> in values files
        find "$t/aars/$name/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$t/aars/$name/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aars/$name/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework_res" -J "$t/generated-sources/r" --extra-packages "$extra" \
    -F "$t/resources.ap_"

cat > "$t/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zalnezo
EOF
