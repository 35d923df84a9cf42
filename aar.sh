# Build step run by maven-antrun-plugin: unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes in target/classes, makes R and target/app.ap_ with aapt,
# and tells Robolectric where they are.
set -e
cd target
rm -rf aar
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=""
pkgs=""
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi
    done
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S ../src/main/res -S ../stubs/res $res \
    --custom-package priririo.mpc --extra-packages "${pkgs#:}" \
    -J generated-sources/r -F app.ap_
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/app.ap_
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=priririo.mpc
EOF
