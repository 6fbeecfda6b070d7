#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/ (classes onto the class path, res/ into aapt) and
# makes R and the resource package with Debian's aapt (packages aapt, android-framework-res, unzip).
set -euo pipefail
rm -rf target/aar target/test-aar
mkdir -p target/aar target/test-aar target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in target/test-aars/*.aar; do
    unzip -qo "$aar" classes.jar -d target/test-aar
    mv target/test-aar/classes.jar "target/test-aar/$(basename "$aar" .aar).jar"
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)" \
    -J target/generated-sources/r -F target/resources.ap_
