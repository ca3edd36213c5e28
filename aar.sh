#!/bin/sh
# Run by Maven in generate-sources: puts the classes of each AAR that target/aars.txt lists into
# target/classes, makes R (for this app and each AAR with resources) into $1 and the resources apk,
# and tells Robolectric where that apk is.
set -e
gen=$1
mkdir -p "$gen" target/classes target/test-classes/com/android/tools
res="-S src/main/res"
packages=""
for aar in $(tr ':' ' ' < target/aars.txt); do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res="$res -S $dir/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.apk
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(pwd)/target/resources.apk
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
EOF
