#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the androidx AARs onto the class paths, compiles the
# app's and the AARs' resources with Debian's aapt into the resource apk that Robolectric loads,
# writes each library's R class (the app keeps its given R.java) and Robolectric's test config.
set -eu
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
res=(-S src/main/res)
packages=()
for f in "$T"/aars/test/*.aar; do
    name=$(basename "$f" .aar)
    out=$T/classes
    [ -e "$T/aars/main/$name.aar" ] || out=$T/test-classes
    unzip -qo "$f" -d "$T/aar/$name"
    for jar in "$T/aar/$name/classes.jar" "$T/aar/$name"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ "$out" = "$T/classes" ] || continue
    if [ -d "$T/aar/$name/res" ]; then
        res+=(-S "$T/aar/$name/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -1)")
        find "$T/aar/$name/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/aapt" -F "$T/resources.apk"
rm "$T/generated-sources/aapt/com/valratra/michinobannin/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.valratra.michinobannin
EOF
