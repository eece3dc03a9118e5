#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the libraries to target/aar: unpacks each AAR, links
# the app's, Capacitor's and the AARs' resources with Debian's aapt v1 (the R classes to
# target/generated-sources/r, the linked resources and assets to target/resources.ap_), puts the
# libraries' classes in target/classes (androidx.test:monitor's in target/test-classes) and tells
# Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/r
rm -rf target/aar-x "$gen"
mkdir -p target/aar-x "$gen" target/classes target/test-classes/com/android/tools
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for lib in target/aar/*; do
    out=target/classes
    case "$lib" in *monitor-*) out=target/test-classes ;; esac
    case "$lib" in
        *.jar) unzip -qo "$lib" -d "$out" -x 'META-INF/*' ;;
        *.aar)
            dir=target/aar-x/$(basename "$lib" .aar)
            unzip -qo "$lib" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
            done
            if [ -d "$dir/res" ] && [ "$out" = target/classes ]; then
                # aapt v1 wants <item type="id"> where newer AARs write <id>.
                find "$dir/res" -name '*.xml' -path '*values*' -exec \
                    sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item name="\1" type="id"/>#g' {} +
                res+=(-S "$dir/res")
                packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
            fi ;;
    esac
done
rm -rf target/assets && mkdir -p target/assets && cp -r src/main/assets/. "$cap/assets/." target/assets/
# Debian's framework (Android 10) has no systemExempted service type yet: aapt gets the manifest without it.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets \
    --extra-packages "$packages" -J "$gen" -F target/resources.ap_
# src/main/java/tv/ralmezo/app/R.java is the app's R; public.xml keeps its ids.
rm -f "$gen/tv/ralmezo/app/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=tv.ralmezo.app
PROPS
