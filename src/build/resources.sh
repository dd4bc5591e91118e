#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into target/classes, res for aapt),
# then has aapt make the R classes and the resources APK that Robolectric reads.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/../.."
mkdir -p target/classes target/generated-sources/r
res_dirs=(-S src/main/res)
packages=co.garvezo:com.solvitix.notifications
for aar in target/aar/*.aar target/test-aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [[ $aar == target/test-aar/* ]] && continue
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*' || [ $? -eq 11 ]
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -J target/generated-sources/r -M src/main/AndroidManifest.xml \
    "${res_dirs[@]}" -I "$framework_res" --extra-packages "$packages" -F target/resources.ap_
