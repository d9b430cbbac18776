#!/usr/bin/env bash
# Run by pom.xml (generate-sources) from the project's root, with Capacitor's src/main as $1.
# Unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes onto the class
# path, their res for aapt), compiles the app's, Capacitor's and the AARs' resources with Debian's
# aapt into target/app.ap_, writes the libraries' R classes, tells Robolectric where the resources
# are, and builds the small APK (versionCode 8) that the update tests download.
set -euo pipefail
cap=$1
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    unzip -q -o "$aar" -d "$dir"
    classes=$t/test-classes
    if [ -e "$t/aars/main/$name.aar" ]; then
        classes=$t/classes
        if [ -d "$dir/res" ]; then
            # aapt 1 rejects <id name="x"/>, and knows no android:lStar (API 31): a local float attr keeps
            # the field R.styleable.ColorStateListItem_android_lStar that core reads.
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I "$framework" -F "$t/app.ap_" -J "$t/generated-sources/r" --extra-packages "$packages"
# The committed src/main/java/com/landevex/app/R.java stays the app's R (res/values/public.xml keeps its ids).
rm "$t/generated-sources/r/com/landevex/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
EOF

mkdir -p "$t/update-apk"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.landevex.app"/>' \
    > "$t/update-apk/AndroidManifest.xml"
aapt package -f -M "$t/update-apk/AndroidManifest.xml" -I "$framework" --version-code 8 --version-name 1.7 \
    -F "$t/update-apk/app-v8.apk"
